/*
 * Decides, for each method call met on a flow path, whether the precondition analysis follows the
 * call into the callee. enterToMethods caches one answer per path id next to the call element it
 * was computed for, and getPenalty turns that answer into 0 or Integer.MAX_VALUE. The decision
 * itself is an ordered chain of checks in calculateEnterToMethods, ending in a call strategy that
 * needs the path state to be a PreconditionRuleState. allowPathWithoutMethodEntering answers false
 * for every call.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.guide;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.State;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelReferenceMethod;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard.UMethodSignatureWildcardMatcherCreator;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.IMethodCallStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.SourceAndBinaryMethodCallStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;

import java.util.HashMap;
import java.util.Map;

public class PreconditionMethodAnalysisGuide implements IMethodAnalysisGuide {

  /**
   * Created once per guide; it gets the final say on a call only after every cheaper check has
   * passed.
   */
  private final IMethodCallStrategy _methodCallStrategy =
      new SourceAndBinaryMethodCallStrategy();

  private final IPreconditionSettings _settings;
  private final IMatcher<IModelMethod> _excludedStaticMethodPatterns;
  /**
   * Keyed by path id; the answer is reused only for the call element it was computed for.
   */
  private Map<Integer, Boolean> _enterToMethodsCashe =
      new HashMap<Integer, Boolean>();
  /**
   * Shares its path-id keys with the answer map and holds the element each cached answer belongs
   * to.
   */
  private final Map<Integer, MethodCallPathElement> _enterToMethodsCasheElements =
      new HashMap<Integer, MethodCallPathElement>();

  public PreconditionMethodAnalysisGuide(IPreconditionSettings settings) {
    _settings = settings;
    _excludedStaticMethodPatterns =
        UMethodSignatureWildcardMatcherCreator.createExcludedMethodPatterns();
  }

  @Override
  public boolean enterToMethods(FlowPath path,
      MethodCallPathElement methodCallPathElement) {
    Boolean bShouldEnter = _enterToMethodsCashe.get(path.getId());
    // The element check uses reference identity, so a path that reaches a different call object,
    // even an equal one, recomputes; both maps are then overwritten, so only the latest call per
    // path is remembered.
    if (bShouldEnter == null
        || _enterToMethodsCasheElements.get(path.getId()) != methodCallPathElement) {
      bShouldEnter = calculateEnterToMethods(path, methodCallPathElement);
      _enterToMethodsCashe.put(path.getId(), bShouldEnter);
      _enterToMethodsCasheElements.put(path.getId(), methodCallPathElement);
    }
    return bShouldEnter;
  }

  @Override
  public int getPenalty(FlowPath path,
      MethodCallPathElement methodCallPathElement) {
    // A call is either free to enter or given the largest possible penalty, with nothing in
    // between.
    if (enterToMethods(path, methodCallPathElement)) {
      return 0;
    }
    return Integer.MAX_VALUE;
  }

  private boolean calculateEnterToMethods(FlowPath path,
      MethodCallPathElement methodCallPathElement) {
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    boolean bTargetMethodIsReferenceMethod =
        UCfeFlags.testFlag(methodCallPathElement.getCfgElement(),
            UCfeFlags.METHOD_REFERENCE_GENERATED_CODE)
            || targetMethod instanceof IModelReferenceMethod;

    // Method references are entered before any other check, even with no CFG identifier or when
    // they match an excluded pattern.
    if (bTargetMethodIsReferenceMethod) {
      return true;
    }

    if (_settings.shouldEnterToCodeModel()
        && isCallToMethodFromCodeModel(targetMethod)) {
      return true;
    }

    // With no CFG identifier the callee has no graph to walk, so it is not entered.
    if (!Configuration.existCfgIdentifier(targetMethod)) {
      return false;
    }

    if (_excludedStaticMethodPatterns.matches(targetMethod)) {
      return false;
    }

    State state = path.getState();

    // A guide used with another kind of rule state logs a warning and refuses every call that
    // reaches this point, instead of failing on the cast.
    if (!(state instanceof PreconditionRuleState)) {
      Logger.INSTANCE.warn("PreconditionMethodAnalysisGuide "
          + "is used out of context of PreconditionRuleState");
      return false;
    }
    return _methodCallStrategy.matchEnterToMethod(methodCallPathElement,
        (PreconditionRuleState) state);
  }

  @Override
  public boolean allowPathWithoutMethodEntering(FlowPath path,
      MethodCallPathElement methodCallPathElement) {
    return false;
  }

  private boolean isCallToMethodFromCodeModel(IModelMethod targetMethod) {
    IMethodInfo methodInfo =
        Configuration.getScopedMethodInfoProvider().getMethodInfo(targetMethod);
    // True only when every CFG the scoped method info provider lists for the target is code-model;
    // the caller also requires the settings flag.
    return UCfg.areAllMethodCfgsCodeModel(methodInfo.getCfgs());
  }
}
