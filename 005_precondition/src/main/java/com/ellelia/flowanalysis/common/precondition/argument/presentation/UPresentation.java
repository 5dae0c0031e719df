package com.ellelia.flowanalysis.common.precondition.argument.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * This class should handle all the calls related to presentation by forwarding them to
 * appropriate language-specific provider.
 */
public class UPresentation
{
  private static final IPreconditionPresentationProvider _DEFAULT = new DefaultPreconditionPresentationProvider();
  /**
   * Plain static HashMap with no synchronisation, so registrations should finish before lookups
   * start on other threads; a later put for the same ID replaces the earlier provider.
   */
  private static final Map<String, IPreconditionPresentationProvider> _PROVIDERS = new HashMap<String, IPreconditionPresentationProvider>();

  /**
   * Placeholder text and line number used where a value cannot be determined.
   */
  public static final String UNKNOWN = "?";
  public static final int UNKNOWN_LINE = -1;

  /**
   * Sets the provider.
   *
   * @param sLanguageId_p The ID of language.
   * @param preconditionPresentationProvider_p The provider.
   */
  public static void setProvider(String sLanguageId_p, IPreconditionPresentationProvider preconditionPresentationProvider_p)
  {
    _PROVIDERS.put(sLanguageId_p, preconditionPresentationProvider_p);
  }

  /**
   * Falls back to the default provider for any unregistered ID, so callers never receive null.
   */
  private static IPreconditionPresentationProvider getProvider(String sLanguageId_p)
  {
    IPreconditionPresentationProvider provider = _PROVIDERS.get(sLanguageId_p);
    return (provider != null) ? provider : _DEFAULT;
  }

  /**
   * Returns the presentation of method call.
   *
   * @param methodCall_p The method call.
   * @return The presentation.
   */
  public static String getMethodCallPresentation(IMethodCall methodCall_p)
  {
    IModelMethod targetMethod = methodCall_p.getTargetMethod();
    // The provider is chosen by the target method's dialect, not by the caller's.
    return getProvider(targetMethod.getLanguageDialect().getId()).getMethodCallPresentation(methodCall_p);
  }

  /**
   * Returns the presentation of type.
   *
   * @param type_p The type.
   * @return The presentation.
   */
  public static String getTypePresentation(IModelGeneralType type_p)
  {
    return getProvider(type_p.getLanguageDialect().getId()).getTypePresentation(type_p);
  }

  /**
   * Pretty print extra space.
   *
   * @param sb_p StringBuilder to print.
   */
  public static void prettyPrintSpace(StringBuilder sb_p)
  {
    // Adds the space only when the global pretty-print setting is on, so condition text differs
    // with configuration.
    if (FAGlobalProperties.INSTANCE.shouldUtaPrettyPrintConditions())
      sb_p.append(" ");
  }

}
