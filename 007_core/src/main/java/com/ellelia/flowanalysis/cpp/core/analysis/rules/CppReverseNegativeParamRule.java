/*
 * Sets up the generic reverse negative-parameter rule for C++ from the "api-negparam.xml" model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ReverseNegativeParamRule;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppReverseNegativeParamRule extends ReverseNegativeParamRule {
 public CppReverseNegativeParamRule(String sAnalyzerId, IRuleDescription ruleDescription){
   super(sAnalyzerId, ruleDescription, new InputStream[]{
     CppCSFARuleStrategy.getModelStream("api-negparam.xml")});
 }
}
