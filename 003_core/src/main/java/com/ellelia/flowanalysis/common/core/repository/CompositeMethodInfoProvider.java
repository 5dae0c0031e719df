package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class CompositeMethodInfoProvider implements IMethodInfoProvider {

  /**
   * Provider used for this CompositeMethodInfoProvider instance, in order of preference
   */
  IMethodInfoProvider[] _providers;

  public CompositeMethodInfoProvider(IMethodInfoProvider methodInfoProvider,
                                     IMethodInfoProvider fallbackMethodInfoProvider) {
    // The first provider is preferred, the second is a fallback.
    _providers = new IMethodInfoProvider[2];
    _providers[0] = methodInfoProvider;
    _providers[1] = fallbackMethodInfoProvider;
  }

  /**
   * The array is used directly and must hold at least one provider, or the lookups below throw.
   */
  public CompositeMethodInfoProvider(IMethodInfoProvider[] providers) {
    _providers = providers;
  }

  /**
   * Returns the method info of the first provider that returns exactly one CFG; if no provider
   * does, the method info of the first provider is returned.
   */
  @Override
  public IMethodInfo getMethodInfo(IModelMethod method) {
    IMethodInfo info = _providers[0].getMethodInfo( method );
    for (int i = 1; i < _providers.length; i++) {
      // A result with exactly one CFG is treated as unambiguous; otherwise the next provider is
      // tried, falling back to the first provider's info.
      if (info.getCfgs().length == 1) {
        break;
      }
      IMethodInfo overloadInfo = _providers[i].getMethodInfo( method );
      if (overloadInfo.getCfgs().length == 1) {
        info = overloadInfo;
        break;
      }
    }
    return info;
  }

  /**
   * Returns the first non-null property found in the providers, in order of preference
   */
  @Override
  public Object getModelProperty(IModelMethod method, Object key) {
    int i = 0;
    Object property = null;
    // The do-while always queries provider 0 and stops at the first non-null property.
    do {
      property = _providers[i].getModelProperty( method, key );
      i++;
    } while (property == null && i < _providers.length);
    return property;
  }

}
