/*
 * Adds three C++ switches to the dynamic-type-use rule enforcer. Each is read once, as a boolean
 * from the rule's parameter map, when the object is built. Subclasses ask the protected query
 * methods whether to check virtual method calls, dynamic_cast uses and typeid uses.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.forward.UseOfObjectsDynamicTypeRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public abstract class CppUseOfObjectsDynamicTypeRuleEnforcer extends UseOfObjectsDynamicTypeRuleEnforcer {

  private final boolean _bReportCallsToVirtualMethods;
  private final boolean _bReportUsesOfDynamicCast;
  private final boolean _bReportUsesOfTypeid;

  /**
   * The flags are final and set only here, so a changed configuration needs a new enforcer
   * instance.
   */
  protected CppUseOfObjectsDynamicTypeRuleEnforcer(ParameterizableMap parameters)  {
    super(parameters);
    _bReportCallsToVirtualMethods = parameters.getBooleanValue("reportCallsToVirtualMethods");
    _bReportUsesOfDynamicCast = parameters.getBooleanValue("reportUsesOfDynamicCast");
    _bReportUsesOfTypeid = parameters.getBooleanValue("reportUsesOfTypeid");
  }

  protected boolean shouldCheckVirtualMethodCalls() {
    return _bReportCallsToVirtualMethods;
  }

  protected boolean shouldCheckUseOfDynamicCast() {
    return _bReportUsesOfDynamicCast;
  }

  protected boolean shouldCheckUseOfTypeid() {
    return _bReportUsesOfTypeid;
  }
}
