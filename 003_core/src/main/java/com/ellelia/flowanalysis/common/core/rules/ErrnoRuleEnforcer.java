/*
 * Implements a path rule about errno around calls to errno-setting functions, which are those
 * listed in a model stream or in the additionalErrnoSettingMethods parameter. A call counts as
 * external when its MethodExit comes straight after its MethodEntering. The detector's
 * preSimulation and postSimulation hooks run around each path element and share one
 * ErrnoRuleState. postSimulation records the last external call and, for errno-setting ones, a
 * MethodToBeChecked holding the result variable and the model's constraint value. preSimulation
 * re-simulates cloned paths to decide whether a conditional tests errno or that result, and three
 * boolean parameters switch the three reports, whose message patterns ErrnoPresentationProvider
 * maps to cause and point texts.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.util.UMessage;
import com.ellelia.flowanalysis.common.core.util.UErrno;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.CorrectValueMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

/**
 * Plugs its own detector, per-path state and presentation provider into the base traversal through
 * the three overrides below.
 */
public class ErrnoRuleEnforcer extends
    TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Parameter keys read in the constructor; the first three are booleans and the last is a list of
   * extra method descriptions merged with the model.
   */
  public static final String REPORT_WHEN_ERRNO_IS_NOT_ZERO = "reportWhenErrnoIsNotZero";
  public static final String REPORT_ON_MISSING_ERRNO_CHECK = "reportOnMissingErrnoCheck";
  public static final String REPORT_ON_UNNECESSARY_ERRNO_CHECK = "reportOnUnnecessaryErrnoCheck";
  public static final String ADDITIONAL_ERRNO_SETTING_METHODS = "additionalErrnoSettingMethods";

  private final AbstractMethodMatcher<ModelMethodDescriptor> _errnoMethodsMatcher;
  private final boolean _bViolateWhenErrnoIsNotZero;
  private final boolean _bViolateOnMissingErrnoCheck;
  private final boolean _bViolateOnUnnecessaryErrnoCheck;

  public ErrnoRuleEnforcer(InputStream model, ParameterizableMap parameters,
      IRuleDescriptor descriptor) {
    super(parameters, descriptor);

    // The model stream yields the built-in matcher for the correct-value aspect, mapping each
    // known errno-setting method to its descriptor.
    IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver().getModelersBuilder(new InputStream[] {model});
    AbstractMethodMatcher<ModelMethodDescriptor> builtinMethodMatcher = modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL);
    // User-listed methods become a second matcher of the same aspect, so they are looked up
    // exactly like model methods.
    List<IElementInfo> userMethods = parameters.getListValue(ADDITIONAL_ERRNO_SETTING_METHODS);
    AbstractMethodMatcher<CorrectValueMethodDescriptor> userMethodMatcher = UElementInfo.composeCorrectValueMethodMatcher(
        ModelAspectId.CORRECT_VALUE_MODEL,
        userMethods,
        FAExtensions.getXmlModelElementFactory());

    // An OR composite: a method matches if either matcher knows it; lookups return null for
    // methods neither knows, and every caller below tests the result before use.
    _errnoMethodsMatcher = CompositeOrMethodMatcher.create(new AbstractMethodMatcher[] {builtinMethodMatcher, userMethodMatcher});
    // Pattern 0 is only produced when the first flag is set, pattern 2 only when the third is set,
    // and pattern 1 from postSimulation only when the second is set.
    _bViolateWhenErrnoIsNotZero = parameters.getBooleanValue(REPORT_WHEN_ERRNO_IS_NOT_ZERO);
    _bViolateOnMissingErrnoCheck = parameters.getBooleanValue(REPORT_ON_MISSING_ERRNO_CHECK);
    _bViolateOnUnnecessaryErrnoCheck = parameters.getBooleanValue(REPORT_ON_UNNECESSARY_ERRNO_CHECK);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new ErrnoPresentationProvider(violation);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new ErrnoRuleViolationDetector(state);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath,
      ITrackedSetFactory trackedSetFactory) {
    return new ErrnoRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Inner class so it can read the enforcer's matcher and flags; it casts getState() to
   * ErrnoRuleState, the type createRuleState builds.
   */
  private class ErrnoRuleViolationDetector extends
      TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    private ErrnoRuleViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      ErrnoRuleState ruleState = (ErrnoRuleState) getState();

      // Conditionals are inspected before they are simulated, so the state still reflects the path
      // up to the branch; isThisCheckForError also resets _bErrnoIsEqualZero, so it must run
      // before that flag is read.
      if (element instanceof IConditional) {
        // verifies the check on errno
        if ((_bViolateOnMissingErrnoCheck || _bViolateOnUnnecessaryErrnoCheck)
            && ruleState.isThisCheckForError((IConditional) element)) {
          // The stored size is taken right after an external call's MethodExit was appended, so
          // index size-1 is that MethodExit and size-2 its MethodEntering; -1 means no external
          // call yet. Example: size 12 gives the exit at 11 and the entering at 10.
          if (ruleState._sizeAfterLast3rdPartyMethodCall.intValue() != -1
              && getPath().getElementPointer(
                  ruleState._sizeAfterLast3rdPartyMethodCall.intValue() - 1).getPathElement() instanceof MethodExit) {
            MethodExit methodExit = (MethodExit) getPath().getElementPointer(
                ruleState._sizeAfterLast3rdPartyMethodCall.intValue() - 1).getPathElement();
            IModelMethod targetMethod = methodExit.getTargetMethod();
            // Any descriptor, not only a correct-value one, marks the last call as errno-setting
            // here.
            ModelMethodDescriptor des = _errnoMethodsMatcher.getAssociatedObject(targetMethod);
            if (des != null) {
              // _lastPathElement is set only once the result was used after the call, so an
              // errno-versus-zero test reached afterwards yields pattern 1 naming the pending
              // method.
              if (ruleState._lastPathElement != null
                  && ruleState._bErrnoIsEqualZero) {
                String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                                                 new Object[] {ruleState._methodToBeChecked._method.getName()});
                violateAndContinue(new TraverseAllPathsBeginWithMethodLeaderViolationTransition(
                    ruleState,
                    createViolation(sMessage, ruleState)));
              }
              // Any recognised check after an errno-setting call, reported or not, ends tracking
              // of the pending call so later elements cannot report it again.
              ruleState._methodToBeChecked = null;
              ruleState._lastPathElement = null;
            }
            else if (_bViolateOnUnnecessaryErrnoCheck
                && !"".equals(targetMethod.getName())) {
              // a check on errno follows a function different from errno
              // setting function call
              String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[2],
                                               new Object[] {targetMethod.getName()});
              // Reported at index size-2, the MethodEntering of the non-errno-setting call that
              // the check follows; calls with an empty name are skipped.
              violateAndContinueFlow(sMessage,
                                     ruleState._sizeAfterLast3rdPartyMethodCall.intValue() - 2);
            }
          }
        }
      }

      // Runs before the entered method is simulated, so the errno value read is the one in force
      // at the call.
      if (element instanceof MethodEntering
          && _bViolateWhenErrnoIsNotZero) {
        IModelMethod targetMethod = ((MethodEntering) element).getTargetMethod();
        ModelMethodDescriptor des = _errnoMethodsMatcher.getAssociatedObject(targetMethod);
        if (des instanceof CorrectValueMethodDescriptor) {
          Value actualErrnoValue = ruleState.getErrnoValue(getPath());
          // A null result (errno or its region not found) or an unknown value counts as possibly
          // non-zero and is reported, as does a constant for which isTrue holds; only a constant
          // that is not true passes.
          if (!(actualErrnoValue instanceof PrimitiveConstant)
              || ((PrimitiveConstant) actualErrnoValue).isTrue()) {
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                                             new Object[] {targetMethod.getName()});
            violateAndContinueFlow(sMessage);
          }
        }
      }

      return super.preSimulation(element);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // Base simulation runs first so the path already includes this element when it is inspected.
      super.postSimulation(element);
      ErrnoRuleState ruleState = (ErrnoRuleState) getState();

      // The pending call is examined before a new external call is registered further down, so a
      // second external call reports the earlier pending one before replacing it.
      if (ruleState._methodToBeChecked != null) {
        if (_bViolateOnMissingErrnoCheck) {
          boolean bViolateOnThisElement = false;
          // Also retargets the tracked lvalue when a temporary holding the result is copied, so it
          // has to run on every element while a call is pending.
          boolean bCreateViolationOnThisElement = reportOnThisElement(ruleState._methodToBeChecked._lValue,
                                                                      element);
          // Leaving the parameter scope of the CFG this path started in means the path leaves its
          // starting function while the call is still pending.
          if (element instanceof IScopeEnd
              && ((IScopeEnd) element).getScope() instanceof MethodParameterScope) {
            if (getPath().getFirstPathElement().getCfgElement().getCfg() == ((IScopeEnd) element).getCfg()) {
              bViolateOnThisElement = true;
            }
          }
          // A MethodExit right after a MethodEntering is another external call, so the pending one
          // went unchecked before it.
          if (element instanceof MethodExit
              && getPath().getPathElementFromEnd(1) instanceof MethodEntering) {
            bViolateOnThisElement = true;
          }
          if (bViolateOnThisElement || bCreateViolationOnThisElement) {
            if (bViolateOnThisElement) {
              String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                                               new Object[] {ruleState._methodToBeChecked._method.getName()});
              Violation violation = createViolation(sMessage, ruleState);
              violateAndContinue(new TraverseAllPathsBeginWithMethodLeaderViolationTransition(
                  ruleState, violation));
              ruleState._methodToBeChecked = null;
              ruleState._lastPathElement = null;
            }
            else if (bCreateViolationOnThisElement) {
              // When the result was only used, the first using element is kept so the report path
              // ends there; later uses do not move it.
              if (ruleState._lastPathElement == null) {
                ruleState._lastPathElement = element;
              }
            }
          }
        }
      }

      // Every external call, errno-setting or not, updates the recorded size at the end, which
      // lets preSimulation detect a check after a non-errno call.
      if (element instanceof MethodExit
          && getPath().getPathElementFromEnd(1) instanceof MethodEntering) {
        if (_bViolateOnMissingErrnoCheck || _bViolateOnUnnecessaryErrnoCheck) {
          MethodExit methodExit = (MethodExit) element;
          IModelMethod targetMethod = methodExit.getTargetMethod();
          ModelMethodDescriptor des = _errnoMethodsMatcher.getAssociatedObject(targetMethod);
          if (des instanceof CorrectValueMethodDescriptor) {
            // With a simple constraint and a result variable, the constraint value, the variable's
            // region and a clone of the current path are kept;
            // checkSimulationAfterSettingReturnToConstraintValue later re-simulates from that
            // clone.
            ILValueConstraint constraint = ((CorrectValueMethodDescriptor) des).getReturnValueConstraint();
            ILValue definedVariable = methodExit.getDefinedVariable();
            // 3rd party function sets errno
            if (constraint instanceof LValueSimpleConstraint
                && definedVariable != null) {
              Region definedVariableRegion = USimulationStateReading.getRegion(getPath().getSimulationState(),
                                                                               definedVariable);
              ruleState._methodToBeChecked = new MethodToBeChecked(
                  targetMethod, ((LValueSimpleConstraint) constraint).getValue(),
                  definedVariableRegion, definedVariable);
              ruleState._clonedFlowPathAfter3rdPartyCall = getPath().clone();
            }
            else {
              // Otherwise only the method and result variable are tracked; the null region makes
              // isThisCheckForError skip the return-value test, so only errno tests can match.
              ruleState._methodToBeChecked = new MethodToBeChecked(
                  targetMethod, null, null, definedVariable);
            }
          }
          ruleState._sizeAfterLast3rdPartyMethodCall = getPath().getSize();
        }
      }
    }

    /**
     * Builds a report whose flow path starts at index size-2, the MethodEntering of the last
     * external call, with _lastPathElement passed as the end element; the depth is the current
     * path size.
     */
    private Violation createViolation(String sMessage, ErrnoRuleState ruleState) {
      int depth = getPath().getSize();
      FinishedFlowPath flowPath = new FinishedFlowPath(getFlowPath(
          ruleState,
          ruleState._sizeAfterLast3rdPartyMethodCall.intValue() - 2,
          null,
          null,
          ruleState._lastPathElement));
      Violation violation = new Violation(
          flowPath,
          flowPath.getFlowPath().getFirstElementPointer(),
          ErrnoRuleEnforcer.this,
          sMessage,
          'P');
      violation.setViolationDepth(depth);
      return violation;
    }

    /**
     * Returns true when the element mentions the tracked non-temporary lvalue, or copies a tracked
     * temporary into a single temporary. Example: for t1 = f(); x = t1; if (x < 0), the copy
     * retargets tracking from t1 to x and returns false, and the conditional then returns true
     * through the visitor.
     */
    private boolean reportOnThisElement(ILValue definedVariable,
        IPathElement pathElement) {
      // No result variable was recorded, so no element can count as a use.
      if (definedVariable == null) {
        return false;
      }
      LValueVisitor visitor = new LValueVisitor(definedVariable);
      LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, visitor);
      if (visitor.replaceVariable && pathElement instanceof IDefinition) {
        ILValue[] definedVariables = ((IDefinition) pathElement).getDefinedVariables();
        // Only single-target definitions retarget tracking; with several defined variables the
        // tracked lvalue stays as it was.
        if (definedVariables.length == 1) {
          ((ErrnoRuleState) getState())._methodToBeChecked._lValue = definedVariables[0];
          if (definedVariables[0] instanceof TemporaryVariable) {
            return true;
          }
        }
      }
      return visitor.result;
    }

    /**
     * Records whether the tracked lvalue is among those the traverser passes in, compared with
     * ILValue.equals: a temporary match sets replaceVariable, any other match sets result.
     */
    private class LValueVisitor implements ILValueVisitor {

      boolean result;
      boolean replaceVariable;
      ILValue _definedVariable;

      public LValueVisitor(ILValue definedVariable) {
        this._definedVariable = definedVariable;
      }

      public void visit(ILValue iLValue) {
        if (_definedVariable.equals(iLValue)) {
          if (iLValue instanceof TemporaryVariable) {
            replaceVariable = true;
          }
          else {
            result = true;
          }
        }
      }

    }

  }

  /**
   * Per-path state shared by the detector's hooks: the pending call, the position of the last
   * external call, the post-call snapshot and the flags set while classifying conditionals.
   */
  private class ErrnoRuleState extends RuleState {

    /**
     * Locates the errno global variable for the path; getErrnoValue depends on it.
     */
    private final UErrno.ErrnoLValueRegionVisitor _visitor;

    private ErrnoRuleState(FlowPath path,
        ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);

      _visitor = new UErrno.ErrnoLValueRegionVisitor();
      // Type used to build the integer constant errno is compared with in checkConditional.
      _intType = getSimulationContext().getLanguageDialect().findPrimitive(
          "int");
    }

    /**
     * Cloned right after an errno-setting call with a simple constraint; only read when
     * _methodToBeChecked has a region, which is set in the same step.
     */
    private FlowPath _clonedFlowPathAfter3rdPartyCall = null;
    /**
     * Call whose result or errno still awaits a check; null when nothing is pending.
     */
    private MethodToBeChecked _methodToBeChecked = null;
    private final IModelGeneralType _intType;
    /**
     * Set by isThisCheckForError when the conditional tests errno against zero, and reset on each
     * call to it.
     */
    private boolean _bErrnoIsEqualZero;
    /**
     * First element after the call that used its result; null until then and cleared whenever the
     * pending call is resolved or reported.
     */
    private IPathElement _lastPathElement;
    /**
     * -1 until the first external call on this path; compared with an int literal, so == unboxes
     * it.
     */
    private Integer _sizeAfterLast3rdPartyMethodCall = -1;

    /**
     * Reads errno's value from the given path's state, returning null when the errno variable or
     * its region is not found; the variable itself is located through this state's own path.
     */
    private Value getErrnoValue(FlowPath path) {
      GlobalVariable errnoGlobalVar = _visitor.getErrnoGlobalVar(getPath());
      if (errnoGlobalVar != null) {
        Region errnoRegion = USimulationStateReading.getRegion(
            path.getSimulationState(), errnoGlobalVar);
        if (errnoRegion != null) {
          return USimulationStateReading.getRegionValue(
              path.getSimulationState(), errnoRegion);
        }
      }
      return null;
    }

    /**
     * verifies whether conditional is a check on integer
     */
    private boolean checkConditional(UnknownValue unknownValue,
        ISimpleExpression expression, PathSimulationState pathState,
        BigInteger constraintValue) {
      // The assertion is made on a clone of the current path rather than on it. If assuming errno
      // differs from the constant makes the condition constant, the condition hinges on errno
      // equalling it; with zero, errno != 0 becomes known true.
      FlowPath clonedPath = getPath().clone();
      PathSimulationState clonedState = clonedPath.getSimulationState();

      clonedState.assertNotEquality(
          clonedPath.getSimulationContext(),
          unknownValue,
          IntegerConstant.get(_intType, constraintValue));
      Value newExpressionValue = USimulationStateReading.getValue(
          clonedState,
          expression);
      return newExpressionValue instanceof PrimitiveConstant;
    }

    /**
     * verifies whether conditional is a check of the returned value against
     * the constraint value
     */
    private boolean checkSimulationAfterSettingReturnToConstraintValue(
        IConditional conditional) {
      // Starts from the snapshot taken right after the call, so the assumption applies to the
      // returned value before anything later on the path.
      FlowPath clonedPath = _clonedFlowPathAfter3rdPartyCall.clone();
      PathSimulationState clonedState = clonedPath.getSimulationState();
      Region definedVariableRegion = _methodToBeChecked._definedVariableRegion;
      Value definedVariableValue = USimulationStateReading.getRegionValue(clonedPath.getSimulationState(),
                                                                          definedVariableRegion);
      // A known return value cannot be constrained, so the conditional is not treated as a check
      // of it.
      if (!(definedVariableValue instanceof UnknownValue)) {
        return false;
      }

      IModelGeneralType returnedType = _methodToBeChecked._method.getReturnGeneralType();
      // Assumes the result differs from the model's constraint value, typed by the method's return
      // type; with constraint -1, a later if (r == -1) then simulates to constant false.
      clonedState.assertNotEquality(
          clonedPath.getSimulationContext(),
          (UnknownValue) definedVariableValue,
          IntegerConstant.get(returnedType,
                              _methodToBeChecked._constraintValue));

      // The clone is replayed along the current path; if the replay fails, the conditional is not
      // counted as a check.
      if (new PathValiditySimulator(clonedPath).simulate(getPath(),
                                                         getPathBuildingEnvironment())) {
        Value clonedPathConditionValue = USimulationStateReading.getValue(
            (AbstractSimulationState) clonedPath.getSimulationState(),
            conditional.getControlValue());
        // A constant control value means the branch depends only on whether the result equals the
        // constraint value.
        return clonedPathConditionValue instanceof PrimitiveConstant;
      }
      return false;
    }

    /**
     * verifies whether conditional is a check on errno
     */
    private boolean isThisCheckForError(IConditional conditional) {
      // Cleared first so a true value from an earlier conditional is never read by preSimulation.
      _bErrnoIsEqualZero = false;
      if (_sizeAfterLast3rdPartyMethodCall == -1) {
        return false;
      }
      PathSimulationState state = getPath().getSimulationState();

      ISimpleExpression expression = conditional.getControlValue();
      Value expressionValue = USimulationStateReading.getValue(state,
                                                               expression);
      // A control value that is already known depends on no unknown, so it cannot be a check.
      if (!(expressionValue instanceof UnknownValue)) {
        return false;
      }

      // The errno-versus-zero test is tried first; the return-value test runs only if it fails and
      // a region was recorded.
      Value errnoValue = getErrnoValue(getPath());
      if (errnoValue instanceof UnknownValue
          && checkConditional((UnknownValue) errnoValue,
                              expression,
                              state,
                              BigInteger.ZERO)) {
        _bErrnoIsEqualZero = true;
        return true;
      }
      else if (_methodToBeChecked != null
          && _methodToBeChecked._definedVariableRegion != null
          && checkSimulationAfterSettingReturnToConstraintValue(conditional)) {
        return true;
      }
      return false;
    }

  }

  /**
   * One errno-setting call awaiting a check: the method, its constraint value, the region of its
   * result variable, and the lvalue currently tracked for uses.
   */
  private static final class MethodToBeChecked {

    private final IModelMethod _method;
    private final BigInteger _constraintValue;
    private final Region _definedVariableRegion;
    /**
     * Not final: reportOnThisElement moves it from a temporary to the variable the result is
     * copied into.
     */
    private ILValue _lValue;

    private MethodToBeChecked(IModelMethod method, BigInteger constraintValue,
        Region definedVariableRegion, ILValue lValue) {
      this._method = method;
      this._constraintValue = constraintValue;
      this._definedVariableRegion = definedVariableRegion;
      this._lValue = lValue;
    }

  }

  /**
   * Chooses cause and point texts by the index of the violation's message pattern among the
   * descriptor's patterns; unknown patterns give null.
   */
  private final class ErrnoPresentationProvider extends
      PredefinedPresentationProvider {

    private final String _sMessage;

    public ErrnoPresentationProvider(IViolation violation) {
      super(violation, null, null);
      // Kept because getPresentation receives only an element pointer, not the violation.
      _sMessage = violation.getErrorMessagePattern();
    }

    public String getCauseMessage(IViolation violation) {
      int index = UMessage.getIndexOfMessage(getDescriptor().getErrorMessagePatterns(),
                                             violation.getErrorMessagePattern());
      if (index == 0) {
        return Messages.PATH_START_POINT;
      }
      else if (index == 1) {
        return Messages.ERRNO_NO_CHECK;
      }
      else if (index == 2) {
        return Messages.NOT_ERRNO_SETTING_FUNCTION_CALL;
      }
      return null;
    }

    public String getPointMessage(IViolation violation) {
      int index = UMessage.getIndexOfMessage(getDescriptor().getErrorMessagePatterns(),
                                             violation.getErrorMessagePattern());
      if (index == 0) {
        return Messages.ERRNO_SETTING_FUNCTION_CALL;
      }
      else if (index == 1) {
        return Messages.ERRNO_SETTING_FUNCTION_CALL;
      }
      else if (index == 2) {
        return Messages.ERRNO_UNNECESSARY_CHECK;
      }
      return null;

    }


    public ElementPresentation getPresentation(
        IFlowPathElementPointer pathElementPtr) {
      int index = UMessage.getIndexOfMessage(getDescriptor().getErrorMessagePatterns(),
                                             _sMessage);
      ElementPresentation presentation = super.getPresentation(
          pathElementPtr);
      // For pattern 1 the inherited C and P point descriptions are swapped, with empty detail
      // text; other descriptions and patterns pass through unchanged.
      if (index == 1) {
        if ("C".equals(presentation.getPointDescription())) {
          return new ElementPresentation("P", "");
        }
        else if ("P".equals(presentation.getPointDescription())) {
          return new ElementPresentation("C", "");
        }
      }

      return presentation;
    }
  }

}
