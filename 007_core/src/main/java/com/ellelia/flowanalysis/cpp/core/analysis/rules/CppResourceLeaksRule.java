/*
 * Adapts the generic resource-leak rule to C++. It supplies model streams for resource-storing
 * calls, the memory resource descriptor and one extra boolean parameter.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceLeaksRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;
import java.util.Map;

public class CppResourceLeaksRule extends ResourceLeaksRule {

 public CppResourceLeaksRule(String sAnalyzerId, IRuleDescription description) {
  super(sAnalyzerId, description);
 }

 /**
  * Four stored-resource models are loaded, one each for the C standard library, POSIX, STL and
  * WinAPI, and fresh streams are opened on every call.
  */
 protected InputStream[] getStoreResourceModelStreams() {
  return new InputStream[]{
    CppCSFARuleStrategy.getModelStream("stored-cstd.xml"),
    CppCSFARuleStrategy.getModelStream("stored-posix.xml"),
    CppCSFARuleStrategy.getModelStream("stored-stl.xml"),
    CppCSFARuleStrategy.getModelStream("stored-winapi.xml")
  };
 }

 protected ResourceMethodDescriptor getMemoryDescriptor(Map descriptorsCache) {
  return CppCSFARuleStrategy.getMemoryDescriptor(descriptorsCache);
 }

 @Override
 protected ParameterizableMap getRuleParametersMap() {
  ParameterizableMap map = super.getRuleParametersMap();
  // Adds "nonMemberMethodsStoreResource" to the parameters inherited from the base rule, reading
  // its boolean value from the test configuration.
  RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "nonMemberMethodsStoreResource");
  return  map;
 }
 
}
