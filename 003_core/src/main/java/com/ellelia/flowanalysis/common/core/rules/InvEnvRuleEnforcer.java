/*
 * Reports a flow violation when a path starts at an entry-point method whose scope has exactly
 * three members, and a tracked variable is later read still holding its starting value after a
 * call that the loaded model matches. The suspicious-point matcher recognises such a method start.
 * It adds the region of the third scope member to the rule state's tracked set and tells the path
 * builder to analyse all methods without exiting them. The violation detector records each tracked
 * region's value the first time it sees it, then waits for a MethodEntering that the model matcher
 * accepts. From then on it compares every named variable read by assignments and calls with its
 * recorded value. An equal value produces a violation through InvEnvViolationTransition, which
 * stores it in the current rule state and in its predecessor.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InvEnvRuleEnforcer extends ForwardRuleEnforcer
{

  public InvEnvRuleEnforcer(InputStream model,
                            ParameterizableMap parameters,
                            IRuleDescriptor descriptor)
  {
    super(parameters, descriptor);
    // The model stream is parsed with one interpreter keyed "checkMethodName" under the
    // CHECK_METHOD_NAME aspect; the modeler for that aspect then backs the call matcher that picks
    // the call after which reads are checked.
    IModelersBuilder<ModelMethodDescriptor> modelersBuilder =
                    UModels.buildModel(new InputStream[] { model },
                                       new IModelInterpreter[] { new SingleAffectedValueInterpreter(ModelAspectId.CHECK_METHOD_NAME,
                                                                                                    "checkMethodName") }); //$NON-NLS-1$
    _envpModifiedMethodMatcher =
                               new MethodCallMatcher<ModelMethodDescriptor>(modelersBuilder.getModeler(ModelAspectId.CHECK_METHOD_NAME));
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state)
  {
    return new InvEnvRuleSPMacher(state);
  }

  private final class InvEnvRuleSPMacher extends ForwardSuspiciousPointMatcher
  {
    protected InvEnvRuleSPMacher( RuleState ruleState)
    {
      super(ruleState);
    }

    @Override
    public boolean preSimulation( IPathElement current)
    {
      // This is the same test as canBeSuspiciousPointImpl: only a method leader that opens the
      // scope of an entry-point method with three members qualifies, and any other element goes
      // straight to the superclass.
      if (UControlFlowElement.isInterestingMethodLeader(current.getCfgElement())
        && isSuspiciousMainMethod(current)) {
        final RuleState ruleState = getState();
        if (!(current instanceof IScopeStart)) {
          return false;
        }
        IScopedVariable[] arguments =
                                    ((IScopeStart)current).getScope().getMembers();
        if (arguments.length != 3) {
          return false;
        }
        // The third member (index 2) is the value whose reads are watched; its region goes into
        // the shared default tracked set, which the detector reads back in postSimulation, and
        // this happens even when the rule is not active for this matcher.
        getState().getDefaultTrackedSet().add(USimulationState.getRegion(getPath().getSimulationContext(),
                                                                         arguments[2]));
        // When active, the path builder is told not to leave methods and to analyse every method,
        // so the matched call and later reads inside callees stay on the path; only then is
        // violation search switched on.
        if (ruleState.isActive(this)) {
          getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
          getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
          ruleState.activateViolationSearch();
        }
      }
      return super.preSimulation(current);
    }

  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state)
  {
    return new InvEnvRuleViolationDetector(state);
  }

  private class InvEnvRuleViolationDetector extends ForwardViolationDetector
  {

    protected InvEnvRuleViolationDetector(RuleState ruleState)
    {
      super(ruleState);
    }

    /**
     * Name of the first matched target method; while it is null every MethodEntering is offered to
     * the model matcher, so only the first match is kept.
     */
    private String _methodName;
    /**
     * Becomes false at the match and is never reset, so from then on every simulated element goes
     * through checkElement.
     */
    private boolean _canUseEnvp = true;
    /**
     * Pointer to the matched call; each violation attaches its explanatory note at this element.
     */
    private IFlowPathElementPointer _importantElement;
    /**
     * Value each tracked region had when first seen; existing entries are never overwritten, so
     * this is the baseline a later read is compared against.
     */
    private Map<Region, Value> _regionToValue= new HashMap<Region, Value>();

    @Override
    public void postSimulation( IPathElement current)
    {
      super.postSimulation(current);
      // This runs on every element and adds only missing keys, so a region added to the tracked
      // set after the detector started is still recorded, with its value at that moment.
      Set<Region> regions = getState().getDefaultTrackedSet().getContainer();
      for (Region region : regions) {
        if (!_regionToValue.containsKey(region)) {
          Value regionValue =
                            USimulationState.getRegionValue(getSimulationContext(),
                                                            region);
          _regionToValue.put(region, regionValue);
        }
      }

      // Matching comes before checking, so the element that triggers the match also passes through
      // checkElement and the matched call's own arguments are compared too.
      if(_methodName == null && current instanceof MethodEntering){
        checkSuspiciousMethodEntering((MethodEntering)current, getPath().getLastElementPointer());
      }
      if(!_canUseEnvp){
        checkElement(current);
      }
    }

    private void checkElement( IPathElement current){
      if(current instanceof ISimpleAssignment){
        // Only accessed values, the ones read, are inspected; for a call these come from its
        // method call expression.
        for (ISimpleExpression value : ((ISimpleAssignment)current).getAccessedValues()) {
          checkISimpleExpression(value);
        }
      } else if(current instanceof MethodEntering){
        for (ISimpleExpression value : ((MethodEntering)current).getMethodCall().getAccessedValues()) {
          checkISimpleExpression(value);
        }
      }
    }

    private void checkISimpleExpression( ISimpleExpression value){
      if(value instanceof NamedVariable){
        Region region = USimulationState.getRegion(getPath().getSimulationContext(), (NamedVariable)value);
        Value regionValue =
                          USimulationState.getRegionValue(getSimulationContext(),
                         region);
        // A variable whose region is not tracked has no baseline and is ignored. Equality means
        // the region still holds its first-seen value, for example a tracked variable passed
        // unchanged to a call after the matched one. Each such read reports again, since violate
        // continues the search.
        if(_regionToValue.get(region) != null && _regionToValue.get(region).equals(regionValue)){
          violate(((NamedVariable)value).getName());
        }
      }else if(value instanceof ArrayElementAccess){
          // For an array element access only the array variable itself is compared, so reading any
          // element of a tracked array counts as a read of that array.
          checkISimpleExpression(((ArrayElementAccess)value).getArray());
      }
    }

    private void checkSuspiciousMethodEntering( MethodEntering methodEntering,
                                                IFlowPathElementPointer pathElemPointer)
    {
      // A non-null descriptor means the model lists this call; the pointer passed in is the path's
      // last element, the MethodEntering just simulated.
      ModelMethodDescriptor des =
                                _envpModifiedMethodMatcher.getAssociatedObject(methodEntering.getMethodCall(),
                                                                               methodEntering.getTargetMethod(),
                                                                               getPath().getSimulationState());
      if (des != null) {
        _importantElement = pathElemPointer;
        _methodName = methodEntering.getTargetMethod().getName();
        _canUseEnvp = false;
      }
    }

    private void violate( String paramName)
    {
      // The note naming the matched method is keyed by the element number of _importantElement,
      // and that same key set becomes the violation's important points.
      ViolationPathComments comments = new ViolationPathComments();
      comments.append(_importantElement.getElementNumber(),
                      UFormat.format(Messages.INVENV_CALL_METHOD,
                                     new Object[] { _methodName }));

      // The descriptor's first error pattern is filled with the variable name as argument 0 and
      // the matched method name as argument 1.
      final String sMessage =
                            UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                                           new Object[] { paramName,
                                                          _methodName });
      // A clone of the current path is wrapped, and the violation begins at that path's violation
      // beginning pointer.
      FinishedFlowPath path =
                            new FinishedFlowPath(this.getState().getPath().clone());
      Violation violation =
                          new Violation(path,
                                        path.getFlowPath().getViolationBeginningPointer(),
                                        InvEnvRuleEnforcer.this, sMessage,
                                        'P', comments.keySet(), comments);
      violateAndContinue(new InvEnvViolationTransition(getState(), violation));
    }

  }

  protected final class InvEnvViolationTransition extends
                                                 RuleListener.ViolationTransition
  {
    private static final long serialVersionUID = 1L;
    private final Violation _violation;

    protected InvEnvViolationTransition( RuleState state,
                                         Violation violation)
    {
      super(state, InvEnvRuleEnforcer.this);
      _violation = violation;
    }

    @Override
    public void apply( RuleState state)
    {
      // The violation is set on the state passed in, then read back from it and copied to the
      // predecessor state captured at construction, when one exists.
      state.getRuleListener().getViolationCheckResult().setViolation(_violation);
      final RuleState predecessor = getState();
      if (predecessor != null) {
        predecessor.getRuleListener()
                   .getViolationCheckResult()
                   .setViolation((Violation)state.getRuleListener()
                                                 .getViolationCheckResult()
                                                 .getViolation());
      }
    }

    @Override
    protected String getErrorMessage()
    {
      // The message pattern is the one stored in the violation built by violate.
      return _violation.getErrorMessagePattern();
    }
  }

  /**
   * Built once in the constructor from the model stream and used by every violation detector this
   * enforcer creates.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _envpModifiedMethodMatcher;

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement statement)
  {
    // This is the same test that preSimulation applies, so the elements accepted here are the ones
    // where tracking of the third member starts.
    return UControlFlowElement.isInterestingMethodLeader(statement.getCfgElement())
      && isSuspiciousMainMethod(statement);
  }

  private boolean isSuspiciousMainMethod( IPathElement element)
  {

    if (!(element instanceof IScopeStart)) {
      return false;
    }
    final IModelMethod startMethod =
                                   ((IScopeStart)element).getScope().getMethod();
    // A scope start whose method lacks the entry-point flag is rejected before its members are
    // counted.
    if (!UFlags.isEntryPoint(startMethod.getFlags())) {
      return false;
    }
    IScopedVariable[] arguments =
                                ((IScopeStart)element).getScope().getMembers();
    if (arguments.length != 3) {
      return false;
    }
    return true;
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation)
  {
    // The violation's own important points and comments are passed through, with null for the two
    // other arguments.
    return new PredefinedPresentationProvider(violation,
                                              violation.getImportantPoints(),
                                              null, null,
                                              violation.getComments());

  }

}
