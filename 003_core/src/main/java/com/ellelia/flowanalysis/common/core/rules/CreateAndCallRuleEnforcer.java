/*
 * Reports objects that come from a matched initial call but are lost before the expected calls
 * have been made on them. When a matched initial call stores its result, the referenced region is
 * added to one tracked set per expected call. A later matched expected call on that object removes
 * the region from its sets. If the region is still in any set when it is removed, copied over or
 * reassigned, a violation lists the missing calls. Tracked sets form consecutive groups, one group
 * per creation, with as many sets as there are expected matchers; the groups run parallel to the
 * text and position lists in the rule state. An unused result of a matched initial call whose exit
 * has no thrown types is reported at once, and objects passed to a binary method stop being
 * tracked.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates/gets something, and after call suitable methods.
 */
public class CreateAndCallRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
  /**
   * Matchers for the creating calls; only the first one that matches a given exit is acted on.
   */
  private final Collection<IMethodCallMatcher<? extends Object>> _initialCallsMatchers;
  /**
   * Ordered expected calls; the position of each matcher in the list is also the offset of its
   * tracked set inside every creation group.
   */
  private final ExpectedCallPointMatcher _expectedCallsMatchers;
  /**
   * When true, an expected call clears only its own set in each group, so every expected call must
   * happen; when false, any one expected call clears the object from all sets.
   */
  private final boolean _allExpectedCallsNeedToBeReached;

  public CreateAndCallRuleEnforcer(ParameterizableMap parameters,
                           IRuleDescriptor descriptor,
                           Collection<IMethodCallMatcher<? extends Object>> initialCallsMatchers,
                           ExpectedCallPointMatcher expectedCallsMatchers,
                           boolean allExpectedCallsNeedToBeReached)
  {
    super(parameters, descriptor);
    _initialCallsMatchers = initialCallsMatchers;
    _expectedCallsMatchers = expectedCallsMatchers;
    _allExpectedCallsNeedToBeReached = allExpectedCallsNeedToBeReached;
  }

  /**
   * Supplies the state subclass that also records, for each creation, its source text and path
   * position.
   */
  @Override
  protected RuleState createRuleState(FlowPath path,
      ITrackedSetFactory trackedSetFactory)
  {
    return new CreateAndCallRuleState(path, trackedSetFactory);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState ruleState)
  {
    return new CreateAndCallViolationDetector(ruleState);
  }

  /**
   * Hooks simulation events: creations and expected calls are handled after each method exit, and
   * each event that overwrites or drops a region is first checked for unfinished calls.
   */
  private class CreateAndCallViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    protected CreateAndCallViolationDetector(RuleState ruleState)
    {
      super(ruleState);
    }

    /**
     * Runs the binary-method check before the superclass pre-simulation of the same element.
     */
    @Override
    public boolean preSimulation(IPathElement element)
    {
      if (element instanceof MethodEntering) {
        checkIfPassedToBinaryMethod(element);
      }

      return super.preSimulation(element);
    }

    /**
     * A binary target cannot be followed, so the reference target of each argument l-value is
     * removed from all tracked sets and will not be reported later.
     */
    private void checkIfPassedToBinaryMethod(IPathElement element)
    {
      MethodEntering methodEntering = (MethodEntering) element;
      if (methodEntering.getTargetMethod().isBinary())
      {
        // simply reset everything
        ILValueVisitor visitor = new ILValueVisitor()
        {
          public void visit(ILValue value)
          {
            // Arguments with no region or no reference target are skipped.
            Region region = USimulationStateReading.getRegion(getState().getSimulationState(), value);
            if (region != null)
            {
              // Tracking is keyed by the object the argument refers to, not by the variable
              // holding it.
              region = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region);
              if (region != null)
              {
                for (TrackedSet trackedSet : getState().getTrackedSetsArrayList())
                {
                  trackedSet.remove(region);
                }
              }
            }
          }
        };
        for (ISimpleExpression simpleExpression : methodEntering.getMethodCall().getParameters())
        {
          simpleExpression.visitAllLValues(visitor);
        }
      }
    }

    /**
     * Only method exits matter; an exit consumed as an initial call is not also tried as an
     * expected call.
     */
    public void postSimulation(IPathElement element)
    {
      if (element instanceof MethodExit)
      {
        MethodExit methodExit = (MethodExit)element;
        if (handleInitialMethodCall(methodExit)) return;
        handleSecondMethodCall(methodExit);
      }
    }

    /**
     * Finds the first expected matcher that accepts the exit, resolves the call's target object to
     * a region and clears that region from the matching tracked sets.
     */
    private void handleSecondMethodCall(MethodExit methodExit)
    {
      int factor = _expectedCallsMatchers._matchers.size();
      for (int i = 0; i < factor; ++i) {
        MatcherAndMethodName matcherAndName = _expectedCallsMatchers._matchers.get(i);
        if (matcherAndName._matcher.match(methodExit.getMethodCall(),
            methodExit.getTargetMethod(), getState().getSimulationState()))
        {
          ITyped typed = methodExit.getMethodCall().getTargetObject();
          // For a field access target, the region is looked up from the pointer of its
          // dereference.
          if (typed instanceof FieldAccess)
          {
            typed = ((FieldAccess) typed).getPointerDeref().getPointer();
          }
          if (typed instanceof ILValue)
          {
            Region region = USimulationStateReading.getRegion(getState().getSimulationState(), (ILValue) typed);
            region = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region);
            if (region != null)
            {
              if (_allExpectedCallsNeedToBeReached)
              {
                // Example with three expected calls and two creations: the sets are 0-2 and 3-5,
                // and a match on matcher 1 clears sets 1 and 4.
                for (int j = i; j < getState().getTrackedSetsArrayList().size(); j += factor)
                {
                  getState().getTrackedSetsArrayList().get(j).remove(region);
                }
              }
              else
              {
                // Any one expected call satisfies the object, so it leaves every group.
                for (TrackedSet trackedSet : getState().getTrackedSetsArrayList())
                {
                  trackedSet.remove(region);
                }
              }
            }
          }

          // Stops at the first matching expected matcher, even when the target had no region.
          return;
        }
      }
    }

    /**
     * Returns true only when the exit was consumed as an initial call, either by starting to track
     * its stored result or by reporting an unused result. False lets the exit be tried as an
     * expected call.
     */
    private boolean handleInitialMethodCall(MethodExit methodExit)
    {
      CreateAndCallRuleState ruleState = (CreateAndCallRuleState)getState();
      for (IMethodCallMatcher<? extends Object> matcher : _initialCallsMatchers)
      {
        if (matcher.match(methodExit.getMethodCall(),
            methodExit.getTargetMethod(), ruleState.getSimulationState()))
        {
          ILValue definedVariable = methodExit.getDefinedVariable();
          // The result counts only when the call defines a variable and is not flagged as having
          // its return value unused.
          if (definedVariable != null
              && !UCfeFlags.testFlag(methodExit.getMethodCall(), UCfeFlags.RETURN_VALUE_UNUSED))
          {
            // A result stored into a parameter is not tracked, and the exit falls through to
            // expected-call handling.
            if (definedVariable instanceof Parameter) break; // no support for scoped
            if (definedVariable instanceof FieldAccess)
            {
              definedVariable = ((FieldAccess) definedVariable).getPointerDeref().getPointer();
            }
            Region region = USimulationStateReading.getRegion(ruleState.getSimulationState(), definedVariable);
            region = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), region);
            // When there is no reference target nothing is tracked, but the exit is still treated
            // as consumed.
            if (region != null)
            {
              ruleState.addTracked(region, UExpressionDumper.getPresentationForExpression(getPath(), definedVariable));
            }

            return true;
          }
          else if (methodExit.getThrownTypes().length == 0)
          {
            // we can generate raw-style message, we known that we handle the method call
            String sPresentation = SourceUtil.getSourceInOneLine(methodExit.getMethodCall().getSourceLocation());
            // Trims a trailing semicolon from the one-line call source, then shortens the text for
            // the message.
            if (sPresentation.endsWith(";")) sPresentation = sPresentation.substring(0, sPresentation.length() - 1);
            sPresentation = SourceUtil.shortenIfLong(sPresentation, 60, 20);

            StringBuilder messageBuilder = new StringBuilder();
            for (MatcherAndMethodName matcherAndName : _expectedCallsMatchers._matchers)
            {
              messageBuilder.append(matcherAndName._name);
              messageBuilder.append(", ");
            }
            // Drops the final ", " separator, so names A and B read "A, B".
            messageBuilder.delete(messageBuilder.length() - 2, messageBuilder.length());

            // Pattern 0 is used when more than one call is expected and pattern 1 for a single
            // one; the arguments are the call text and the joined names.
            String violationMessage
                = UFormat.format(getDescriptor().getErrorMessagePatterns()[_expectedCallsMatchers._matchers.size() > 1 ? 0 : 1],
                    new Object[] {sPresentation, messageBuilder.toString()});
            // Reported at the index of the path's last element.
            violateAndContinueFlow(violationMessage, getPath().getSize() - 1);
            return true;
          }
          // A matched exit that throws and has no used result is neither tracked nor reported.
          break;
        }
      }

      return false;
    }

    /**
     * For each creation group whose sets still hold the region, reports the expected calls not yet
     * made on it. A region held in several groups yields several violations.
     */
    private void checkRegionLost(Region region)
    {
      CreateAndCallRuleState ruleState = (CreateAndCallRuleState)getState();
      int factor = _expectedCallsMatchers._matchers.size();
      // Steps over whole groups only; with two expected calls and four sets, j takes 0 and 2.
      for (int j = 0; j + factor <= getState().getTrackedSetsArrayList().size(); j += factor)
      {
        List<String> missingMethodsCalls = new ArrayList<String>();
        for (int i = j; i < j + factor; ++i)
        {
          TrackedSet set = getState().getTrackedSetsArrayList().get(i);
          if (set.contains(region))
          {
            // tracked sets are grouped per creation, one set per expected call
            missingMethodsCalls.add(_expectedCallsMatchers._matchers.get(i - j)._name);
          }
        }

        // Groups whose sets no longer hold the region produce nothing.
        if (missingMethodsCalls.size() > 0)
        {

          StringBuilder messageBuilder = new StringBuilder();
          for (String missingCall : missingMethodsCalls)
          {
            messageBuilder.append(missingCall);
            messageBuilder.append(", ");
          }
          messageBuilder.delete(messageBuilder.length() - 2, messageBuilder.length());

          // Picks the pattern as for an unused result, but by the number of missing calls. The
          // object text and report position come from index j / factor, the creation that formed
          // this group.
          String violationMessage
              = UFormat.format(getDescriptor().getErrorMessagePatterns()[missingMethodsCalls.size() > 1 ? 0 : 1],
                  new Object[] {ruleState._sPresentations.get(j / factor), messageBuilder.toString()});
          violateAndContinueFlow(violationMessage, ruleState._noOfOmittedElements.get(j / factor));
        }
      }
    }

    /**
     * Each overridden event checks its region before the superclass handles the same event.
     */
    @Override
    public void regionRemoval(Region region)
    {
      checkRegionLost(region);
      super.regionRemoval(region);
    }

    /**
     * A copy overwrites the target, so the target's pending calls are checked, not the source's.
     */
    @Override
    public void regionCopy(Region source, Region target)
    {
      checkRegionLost(target);
      super.regionCopy(source, target);
    }

    @Override
    public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment)
    {
      checkRegionLost(lhsRegion);
      super.assignmentInLoopFound(lhsRegion, dependency, simpleAssignment);
    }

    @Override
    public void formulaFactFound(Region lhsRegion, Formula formula)
    {
      checkRegionLost(lhsRegion);
      super.formulaFactFound(lhsRegion, formula);
    }

    @Override
    public void regionAssignment(Region region, Value value, RegionAssignmentInfo info)
    {
      checkRegionLost(region);
      super.regionAssignment(region, value, info);
    }
  }

  /**
   * Extends the rule state with two lists indexed by creation number, kept in step with the
   * tracked-set groups.
   */
  public class CreateAndCallRuleState extends RuleState
  {
    /**
     * Source text of each tracked object, used as the first message argument.
     */
    private List<String> _sPresentations = new ArrayList<String>();
    /**
     * Path position recorded at each creation, used as the violation position when that object is
     * lost.
     */
    private List<Integer> _noOfOmittedElements = new ArrayList<Integer>();

    public CreateAndCallRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory)
    {
      super(path, trackedSetFactory);
    }

    /**
     * Opens a new group for the region. The creation index is the number of earlier creations;
     * sets are added until the list covers the group, and the region goes into each set of that
     * group.
     */
    private void addTracked(Region region, String sPresentation)
    {
      int index = _noOfOmittedElements.size();
      int factor = _expectedCallsMatchers._matchers.size();
      // Example: with three expected calls, the third creation has index 2 and needs nine sets, so
      // sets 6 to 8 receive the region.
      while (getTrackedSetsArrayList().size() < (index + 1) * factor)
      {
        addNewTrackedSet();
      }
      for (int i = index * factor; i < (index + 1) * factor; ++i)
      {
        getTrackedSetsArrayList().get(i).add(region);
      }

      _sPresentations.add(sPresentation);
      // Appended last, so the list size read at the start of the next call gives that call's
      // index.
      _noOfOmittedElements.add(getPath().getSize() - 1);
    }

    /**
     * Gives the clone its own copies of both lists, so entries added to the clone do not appear in
     * the original.
     */
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones)
        throws CloneNotSupportedException
    {
      CreateAndCallRuleState state = (CreateAndCallRuleState)super.deepClone(clones);
      state._sPresentations = new ArrayList<String>();
      state._sPresentations.addAll(_sPresentations);

      state._noOfOmittedElements = new ArrayList<Integer>();
      state._noOfOmittedElements.addAll(_noOfOmittedElements);

      return state;
    }
  }

  /**
   * Pairs an expected-call matcher with the name shown in messages.
   */
  public static class MatcherAndMethodName
  {
    private final String _name;
    private final IMethodCallMatcher<String> _matcher;

    public MatcherAndMethodName(IMethodCallMatcher<String> matcher, String name)
    {
      _name = name;
      _matcher = matcher;
    }
  }

  /**
   * Combines the expected matchers into one matcher that accepts a call when any of them does; the
   * enforcer also reads its list directly for the per-matcher tracked sets.
   */
  public static class ExpectedCallPointMatcher implements IMethodCallMatcher<String>
  {
    private final List<MatcherAndMethodName> _matchers;
    public ExpectedCallPointMatcher(List<MatcherAndMethodName> matchers)
    {
      _matchers = matchers;
    }

    public boolean match(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState)
    {
      for (MatcherAndMethodName matcher : _matchers)
      {
        if (matcher._matcher.match(methodCall, targetMethod, simulationState))
        {
          return true;
        }
      }

      return false;
    }

    public boolean match(IMethodCall methodCall, IModelMethod targetMethod)
    {
      for (MatcherAndMethodName matcherAndName : _matchers)
      {
        if (matcherAndName._matcher.match(methodCall, targetMethod))
        {
          return true;
        }
      }

      return false;
    }

    /**
     * Returns the first non-null associated object across the matchers in list order, or null.
     */
    public String getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState)
    {
      for (MatcherAndMethodName matcherAndName : _matchers)
      {
        String result = matcherAndName._matcher.getAssociatedObject(methodCall, targetMethod, simulationState);
        if (result != null) return result;
      }

      return null;
    }

    public String getAssociatedObject(IModelMethod targetMethod)
    {
      for (MatcherAndMethodName matcherAndName : _matchers)
      {
        String result = matcherAndName._matcher.getAssociatedObject(targetMethod);
        if (result != null) return result;
      }

      return null;
    }
  }
}
