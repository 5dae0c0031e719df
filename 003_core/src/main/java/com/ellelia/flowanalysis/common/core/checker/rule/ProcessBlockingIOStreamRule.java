/*
 * Defines a create-and-call rule built on the process XML models. A call that matches their
 * open-resource model starts tracking, and each close-resource method in the same models becomes
 * an expected follow-up call. The builder is created once in the constructor, and both
 * getInitialMethodCallMatchers and getExpectedCallsMatcher read from it, so they always see the
 * same model set. allExpectedCallsNeedToBeReached returns true.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CreateAndCallRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.ResourceModelInterpreter;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ProcessBlockingIOStreamRule extends CreateAndCallRule {

  private final IModelersBuilder<ModelMethodDescriptor> _builder;
  
  public ProcessBlockingIOStreamRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
    // The builder combines the process XML models with a ResourceModelInterpreter that uses
    // EMPTY_FILTER.
    _builder = UModels.buildModel(
        UModels.getXmlModels(ModelAspectId.PROCESS_MODEL),
        new ResourceModelInterpreter(ResourceModelInterpreter.EMPTY_FILTER));
  }

  @Override
  protected Collection<IMethodCallMatcher<? extends Object>> getInitialMethodCallMatchers() {
    ArrayList<IMethodCallMatcher<? extends Object>> initialCallsMatchers = new ArrayList<IMethodCallMatcher<? extends Object>>();
    // Only one initial matcher exists, the one for the builder's open-resource modeler.
    initialCallsMatchers.add(new MethodCallMatcher<>(_builder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL)));
    return initialCallsMatchers;
    
  }

  @Override
  protected CreateAndCallRuleEnforcer.ExpectedCallPointMatcher getExpectedCallsMatcher() {
    List<CreateAndCallRuleEnforcer.MatcherAndMethodName> matchers = new ArrayList<CreateAndCallRuleEnforcer.MatcherAndMethodName>();
    MatchedMethodPattern[] patterns = _builder.getDefinedModelMethods(ModelAspectId.CLOSE_RESOURCE_MODEL);
    // Each close pattern becomes its own matcher. Example: two close patterns yield two
    // MatcherAndMethodName entries, and zero patterns yield an empty list.
    for (MatchedMethodPattern pattern : patterns) {
      // Each single-entry map pairs one pattern with its own name, so every matcher reports the
      // name of the method it matched.
      HashMap<MatchedMethodPattern, String> map = new HashMap<MatchedMethodPattern, String>();
      map.put(pattern, pattern.getName());
      AbstractMethodMatcher<String> methodMatcher = UMethodMatcher.createMethodMatcher(map);
      matchers.add(new CreateAndCallRuleEnforcer.MatcherAndMethodName(
          new MethodCallMatcher<String>(methodMatcher), pattern.getName()));
    }
    return new CreateAndCallRuleEnforcer.ExpectedCallPointMatcher(matchers);
  }

  @Override
  protected boolean allExpectedCallsNeedToBeReached() {
    // Every expected close call is required, not just one of them.
    return true;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { 
        Messages.PBIOS_MESSAGE_0_MULTIPLE, 
        Messages.PBIOS_MESSAGE_0_SINGLE };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PBIOS_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.PBIOS_POINT;
  }
}
