/*
 * Decorates another method info provider and caches its method infos in a MethodInfoRepository.
 * Model property lookups pass straight through without caching. finalizeProvider clears and drops
 * the repository, and it drops the decorated provider except under unit testing.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.dev.UTesting;

public class CachingMethodInfoProvider implements IMethodInfoProvider {

  public CachingMethodInfoProvider( IMethodInfoProvider decoratedProvider ) {
    _decoratedProvider = decoratedProvider;
    this.setRepository( new MethodInfoRepository() );
  }

  public IMethodInfo getMethodInfo( IModelMethod method ) {
    IMethodInfo result = _repository.retrieve( method );
    // A null from the repository counts as a miss: the decorated provider is asked, and its answer
    // is stored for later calls.
    if( result == null ) {
      result = _decoratedProvider.getMethodInfo( method );
      _repository.store( method, result );
    }
    return result;
  }

  public Object getModelProperty( IModelMethod method, Object propertyKey ) {
    return _decoratedProvider.getModelProperty( method, propertyKey );
  }

  final protected MethodInfoRepository getRepository() {
    return _repository;
  }

  final public void setRepository( MethodInfoRepository repository ) {
    _repository = repository;
  }

  public void finalizeProvider() {
    if( _repository != null ) {
      _repository.clear();
      _repository = null;
    }
    // Under unit testing the decorated provider is kept, so getModelProperty still delegates after
    // finalizing.
    if( !UTesting.isUnitTesting() ) {
      _decoratedProvider = null;
    }
  }

  private IMethodInfoProvider _decoratedProvider;
  private MethodInfoRepository _repository = null;
}
