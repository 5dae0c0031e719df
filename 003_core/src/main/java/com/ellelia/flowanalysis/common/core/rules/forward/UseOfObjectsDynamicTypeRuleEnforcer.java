/*
 * Forward rule that takes the object an analysed method runs on and reports uses of that object's
 * dynamic type reached while simulating from the method's first element: virtual calls through it,
 * and, if a subclass enables them, dynamic casts and typeid on it. The suspicious point matcher
 * picks the start element, records the declaring class name and seeds the tracked set with the
 * receiver's region. The violation detector then checks each path element against that tracked set
 * and reports through one of four message patterns. The rule state holds the stack depth of the
 * last virtual-call report; until the path exits that call, the other checks are skipped.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

public abstract class UseOfObjectsDynamicTypeRuleEnforcer extends ForwardRuleEnforcer
{
  /**
   * Read once from the parameters; when true, virtual calls are reported only if the called method
   * is abstract.
   */
  private final boolean _bReportAbstractCallsOnly;
  /**
   * Declaring class of the method where tracking started; it fills the last placeholder of every
   * message and stays null until the matcher activates.
   */
  private String _sAnalyzedClassName = null;

  /**
   * Parameter keys; of these, only the abstract-only flag is read in this class, by the
   * constructor.
   */
  public static final String PARAM_REPORT_CALLS_TO_VIRTUAL_METHODS = "reportCallsToVirtualMethods";
  public static final String PARAM_REPORT_ABSTRACT_ONLY = "reportAbstractCallsOnly";
  public static final String PARAM_REPORT_USES_OF_DYNAMIC_CAST = "reportUsesOfDynamicCast";
  public static final String PARAM_REPORT_USES_OF_TYPEID = "reportUsesOfTypeid";

  protected UseOfObjectsDynamicTypeRuleEnforcer(ParameterizableMap parameters)
  {
    super(parameters);
    _bReportAbstractCallsOnly = parameters.getBooleanValue(PARAM_REPORT_ABSTRACT_ONLY);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state)
  {
    return new UOODTSuspiciousPointMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state)
  {
    return new UOODTViolationDetector(state);
  }

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation)
  {
    return new AllReferencesSimulationPresentationProvider(violation);
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath,
          SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory)
  {
    return new UOODTRuleState(startingPath, trackedSetFactory);
  }

  /**
   * A start point needs all three: a method the subclass accepts, the element that leads that
   * method, and a known source location so a report can point somewhere.
   */
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElem)
  {
    return canContainSuspiciousPoint(pathElem.getCfgElement().getCfg().getMethod())
            && UControlFlowElement.isMethodLeader(pathElem.getCfgElement())
            && (pathElem.getCfgElement().getSourceLocation() != null);
  }

  @Override
  public boolean usesSlices()
  {
    return true;
  }

  /**
   * Subclasses choose which methods are analysed; this is the first test in
   * canBeSuspiciousPointImpl.
   */
  @Override
  public abstract boolean canContainSuspiciousPoint(IModelMethod method);

  /*
   * Overridable hooks
   *
   */

  protected boolean shouldStopSimulation(IPathElement aElement)
  {
    return false;
  }

  /**
   * On by default, unlike the dynamic cast and typeid checks below, which a subclass must enable.
   */
  protected boolean shouldCheckVirtualMethodCalls()
  {
    return true;
  }

  protected boolean shouldCheckUseOfDynamicCast()
  {
    return false;
  }

  protected boolean shouldCheckUseOfTypeid()
  {
    return false;
  }

  /*
   * Suspicious point matcher
   *
   */

  private class UOODTSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher
  {
    protected UOODTSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState)
    {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement pathElem)
    {
      // The setup below runs only when this element qualifies and the matcher is active in the
      // state; otherwise it only defers to the superclass.
      if (UseOfObjectsDynamicTypeRuleEnforcer.this.canBeSuspiciousPoint(pathElem))
      {
        final SimulationBasedRuleEnforcer.RuleState state = getState();
        if (state.isActive(this))
        {
          // Kept on the enclosing enforcer, so every detector message reports the class of the
          // method where tracking last started.
          _sAnalyzedClassName = pathElem.getCfgElement().getCfg().getMethod().getDeclaringType().getName();

          // the region of the object the analysed method is called on
          Region thisRegion = state.getSimulationState().getEnvironment().getCallsStackVariables().get(0).getTargetObjectRegion();
          setTrackedRegion(thisRegion);

          // Both guides are set on the enforcer's shared path-building environment, so they affect
          // all later path building: exiting uses DONT_EXIT and analysis uses ALL_METHODS.
          UseOfObjectsDynamicTypeRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
          UseOfObjectsDynamicTypeRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
        }
      }
      return super.preSimulation(pathElem);
    }

    /**
     * Goes into the default tracked set, which isTrackedRegion in the detector reads.
     */
    private void setTrackedRegion(Region thisRegion)
    {
      addTracked(thisRegion);
    }
  }

  /*
   * Violation Detector
   *
   */

  private class UOODTViolationDetector extends ForwardViolationDetector
  {
    protected UOODTViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState)
    {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement aPathElement)
    {
      // Stops this path before any check or depth bookkeeping is done.
      if (UseOfObjectsDynamicTypeRuleEnforcer.this.shouldStopSimulation(aPathElement))
        return false;

      // A depth of 0 means no virtual-call report is open; while one is open, entering, cast and
      // typeid checks are all skipped, so nested elements of a reported call add no further
      // reports.
      if (getRuleState().getVirtualCallViolationStackDepth() == 0)
      {
        checkMethodEntering(aPathElement);
        checkDynamicCastUsage(aPathElement);
        checkTypeidUsage(aPathElement);
      }

      // Runs even while checks are suppressed, because this is what clears the recorded depth.
      checkMethodExit(aPathElement);

      return true; // ... continue processing
    }

    private void checkMethodEntering(IPathElement pathElem)
    {
      if (UseOfObjectsDynamicTypeRuleEnforcer.this.shouldCheckVirtualMethodCalls())
      {
        if (pathElem instanceof MethodEntering)
        {
          MethodEntering methodEnteringElement = (MethodEntering)pathElem;
          IMethodCall methodCall = methodEnteringElement.getMethodCall();
          IModelMethod calledMethod = methodEnteringElement.getTargetMethod();

          // Non-null only for a virtual call whose receiver resolves to the tracked region; the
          // abstract-only setting may also reject it.
          ITyped violatedObject = getViolationObjectForMethodCall(methodCall, calledMethod);
          if (violatedObject != null)
          {
            String errorMessagePattern = getMethodCallErrorMessagePattern(calledMethod);
            // Placeholders: {0} the called method name, {1} the receiver expression, {2} the
            // analysed class name.
            String sMsg = UFormat.format(errorMessagePattern,
                    new Object[] {calledMethod.getName(), violatedObject, _sAnalyzedClassName});
            reportViolation(sMsg);
            // Records the current depth so later checks stay suppressed until the matching exit.
            getRuleState().setVirtualCallViolationStackDepth(getCurrentStackDepth());
          }
        }
      }
    }

    private void checkMethodExit(IPathElement pathElem)
    {
      if (pathElem instanceof MethodExit)
      {
        // Clears suppression at a MethodExit whose depth is one less than the recorded value; for
        // example, recorded 3 and exit seen at depth 2 resets to 0, while an exit at depth 3 from
        // a deeper call leaves it set.
        if (getCurrentStackDepth()+1 == getRuleState().getVirtualCallViolationStackDepth())
        {
          getRuleState().setVirtualCallViolationStackDepth(0);
        }
      }
    }

    private void checkDynamicCastUsage(IPathElement pathElem)
    {
      if (UseOfObjectsDynamicTypeRuleEnforcer.this.shouldCheckUseOfDynamicCast())
      {
        if (pathElem instanceof ISingleDefinition)
        {
          ISingleDefinition definition = (ISingleDefinition)pathElem;
          // Only definitions flagged as the first assignment of a dynamic cast result are checked.
          if (isDynamicCastInitialAssignment(definition))
          {
            ITyped violation = getViolationObjectForDynamicCastExpression(definition.getDefiningExpression());
            if (violation != null)
            {
              String errorMessagePattern = getDynamicCastErrorMessagePattern();
              // Placeholders: {0} the expression that reaches the tracked object, {1} the analysed
              // class name.
              String sMsg = UFormat.format(errorMessagePattern,
                      new Object[] {violation, _sAnalyzedClassName});
              reportViolation(sMsg);

            }
          }
        }
      }
    }

    private void checkTypeidUsage(IPathElement pathElem)
    {
      if (UseOfObjectsDynamicTypeRuleEnforcer.this.shouldCheckUseOfTypeid())
      {
        if (pathElem instanceof ISingleDefinition)
        {
          ISingleDefinition definition = (ISingleDefinition)pathElem;
          if (isUseOfTypeidElement(definition))
          {
            ITyped violation = getViolationObjectForTypeidExpression(definition.getDefiningExpression());
            if (violation != null)
            {
              String errorMessagePattern = getTypeidErrorMessagePattern();
              // Same two placeholders as the dynamic cast message.
              String sMsg = UFormat.format(errorMessagePattern,
                      new Object[] {violation, _sAnalyzedClassName});
              reportViolation(sMsg);
            }
          }
        }
      }
    }

    /**
     * Descriptor patterns are indexed by kind: 0 non-abstract virtual call, 1 abstract virtual
     * call, 2 dynamic cast, 3 typeid; the descriptor must supply at least four.
     */
    private String getMethodCallErrorMessagePattern(IModelMethod calledMethod)
    {
      boolean bIsAbstract = UFlags.isAbstract(calledMethod.getFlags());
      String[] asErrorMessagePatterns = UseOfObjectsDynamicTypeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns();
      return bIsAbstract ? asErrorMessagePatterns[1] : asErrorMessagePatterns[0];
    }

    private String getDynamicCastErrorMessagePattern()
    {
      String[] asErrorMessagePatterns = UseOfObjectsDynamicTypeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns();
      return asErrorMessagePatterns[2];
    }

    private String getTypeidErrorMessagePattern()
    {
      String[] asErrorMessagePatterns = UseOfObjectsDynamicTypeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns();
      return asErrorMessagePatterns[3];
    }

    private ITyped getViolationObjectForMethodCall(IMethodCall methodCall, IModelMethod calledMethod)
    {
      // Both must hold: the method is virtual in the model and this call site carries the
      // CALL_VIRTUAL flag.
      if (UFlags.isVirtual(calledMethod.getFlags()) &&
              UCfeFlags.testFlag(methodCall, UCfeFlags.CALL_VIRTUAL))
      {
        if (_bReportAbstractCallsOnly && !UFlags.isAbstract(calledMethod.getFlags()))
        {
          return null;
        }

        if (!isExpressionReferenceToTrackedRegion(methodCall.getTargetObject()))
        {
          return null;
        }

        return methodCall.getTargetObject();
      }
      return null;
    }

    /**
     * A pointer-typed operand is tested directly; otherwise a dereference is tested through the
     * pointer it reads, and that pointer is returned. Any other form yields null.
     */
    private ITyped getViolationObjectForDynamicCastExpression(IExpression expr)
    {
      if (!(expr instanceof ITyped))
      {
        return null;
      }
      ITyped typedExpr = (ITyped)expr;

      IModelGeneralType exprType = typedExpr.getType();
      if (exprType.isPointer())
      {
        if (isExpressionReferenceToTrackedRegion(typedExpr))
        {
          return typedExpr;
        }
      }
      else if (expr instanceof PointerDeref)
      {
        ITyped derefExpr = ((PointerDeref)typedExpr).getPointer();
        if (isExpressionReferenceToTrackedRegion(derefExpr))
        {
          return derefExpr;
        }
      }
      return null;
    }

    private ITyped getViolationObjectForTypeidExpression(IExpression expr)
    {
      if (!(expr instanceof ITyped))
      {
        return null;
      }
      ITyped typedExpr = (ITyped)expr;

      // Only the dereference form counts here; a pointer operand that is not dereferenced is never
      // reported.
      if (expr instanceof PointerDeref)
      {
        ITyped derefExpr = ((PointerDeref)typedExpr).getPointer();
        if (isExpressionReferenceToTrackedRegion(derefExpr))
        {
          return derefExpr;
        }
      }
      return null;
    }

    /**
     * Non-lvalues cannot name a region and return false; lvalues are resolved against the current
     * simulation context, so the answer depends on the simulated state at this element.
     */
    private boolean isExpressionReferenceToTrackedRegion(IExpression expr)
    {
      if (!(expr instanceof ILValue))
      {
        return false;
      }
      Region targetObjectRegion = USimulationState.getRegion(getSimulationContext(), (ILValue)expr);
      return isTrackedRegion(targetObjectRegion);
    }

    private boolean isDynamicCastInitialAssignment(ISingleDefinition singleDefinition)
    {
      return UCfeFlags.testFlag(singleDefinition, UCfeFlags.L_FLAG_DYNAMIC_CAST_INITIAL_ASSIGNMENT);
    }

    private boolean isUseOfTypeidElement(ISingleDefinition singleDefinition)
    {
      return UCfeFlags.testFlag(singleDefinition, UCfeFlags.L_FLAG_USE_OF_TYPEID);
    }

    private boolean isTrackedRegion(Region region)
    {
      // A null region, such as an lvalue that cannot be resolved, counts as untracked.
      return (region != null) && getState().getDefaultTrackedSet().contains(region);
    }

    private void reportViolation(String sMsg)
    {
      // Reports with the preformatted message and lets simulation carry on along the path.
      violateAndContinue(new UOODTViolationTransition(getState(), sMsg));
    }

    private int getCurrentStackDepth()
    {
      // Depth is the size of the forward context's call stack for the current path;
      // setVirtualCallViolationStackDepth stores this value and checkMethodExit compares against
      // it.
      return getPath().getForwardContext().getCallStack().size();
    }

    private UOODTRuleState getRuleState()
    {
      return (UOODTRuleState)getState();
    }
  }

  /*
   * Violation Transition
   *
   */

  private class UOODTViolationTransition extends RuleListener.ViolationTransition
  {
    private static final long serialVersionUID = -6460149391493996108L;

    /**
     * Message is formatted before the transition is built, so getErrorMessage only returns it.
     */
    private final String _sMessage;

    private UOODTViolationTransition(SimulationBasedRuleEnforcer.RuleState ruleState, String sMessage)
    {
      super(ruleState, UseOfObjectsDynamicTypeRuleEnforcer.this);
      _sMessage = sMessage;
    }

    @Override
    protected String getErrorMessage()
    {
      return _sMessage;
    }
  }

  /*
   * Rule State
   *
   */

  private class UOODTRuleState extends SimulationBasedRuleEnforcer.RuleState
  {
    /**
     * Zero doubles as the value for no open virtual-call report; the detector stores nonzero
     * depths here and clears them at the matching exit.
     */
    private int _virtualCallViolationStackDepth = 0;

    private UOODTRuleState(FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory)
    {
      super(startingPath, trackedSetFactory);
    }

    private int getVirtualCallViolationStackDepth()
    {
      return _virtualCallViolationStackDepth;
    }

    private void setVirtualCallViolationStackDepth(int stackDepth)
    {
      _virtualCallViolationStackDepth = stackDepth;
    }
  }
}
