/*
 * Path-sensitive enforcer that reports C++ smart pointers constructed for a single object from
 * storage known to be an array. It keeps regions in two tracked sets, raw pointers to arrays and
 * smart pointers holding arrays, and updates them after each path element is simulated.
 * postSimulation adds raw pointers defined from array expressions. At method exits it records
 * array smart pointer creations, checks non-array smart pointer constructors, and then moves
 * regions between the sets through the transition and propagation models. All seven method-call
 * matchers are built in the constructor from one model stream.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;

public class CppArrPtrRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Each matcher wraps the modeler for one model aspect and, for a matching call, yields the
   * descriptor that names a single affected value of that call.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _smartPointerCreateMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _sizeMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _smartPointerConstructorMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _rawPointerTransitionMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _smartPointerTransitionMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _propagateFromMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _propagateToMatcher;

  /**
   * Tracked sets contain two set of regions:
   * <ul>
   * <li>First set contains raw pointer regions which point to arrays.</li>
   * <li>Second set contains smart pointer regions which hold arrays. In case
   * one of the tracked regions is passed to a constructor of a non-array smart
   * pointer, then violation is reported.</li>
   * </ul>
   */
  private static final int _RAW_POINTER_INDEX = 0;
  private static final int _SMART_POINTER_INDEX = 1;

  public CppArrPtrRuleEnforcer(
      InputStream model,
      ParameterizableMap parameterizableMap, IRuleDescriptor ruleDescriptor){
    super(parameterizableMap, ruleDescriptor);
    // Each interpreter pairs an aspect id with a string key; the builder then supplies one modeler
    // per aspect id, and each matcher is made from one of those modelers.
    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[7];
    aModelInterpreters[0] = new SingleAffectedValueInterpreter(
        ModelAspectId.SMART_POINTER, "smart_pointer");
    aModelInterpreters[1] = new SingleAffectedValueInterpreter(
        ModelAspectId.SIZE_MODEL, "size");
    aModelInterpreters[2] = new SingleAffectedValueInterpreter(
        ModelAspectId.SMART_POINTER_CONSTRUCTOR, "smart_pointer_constructor");
    aModelInterpreters[3] = new SingleAffectedValueInterpreter(
        ModelAspectId.RAW_POINTER_TRANSITION, "raw_pointer_transition");
    aModelInterpreters[4] = new SingleAffectedValueInterpreter(
        ModelAspectId.SMART_POINTER_TRANSITION, "smart_pointer_transition");
    aModelInterpreters[5] = new SingleAffectedValueInterpreter(
        ModelAspectId.PROPAGATE_FROM, "propagate_from");
    aModelInterpreters[6] = new SingleAffectedValueInterpreter(
        ModelAspectId.PROPAGATE_TO, "propagate_to");

    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{ model },
        aModelInterpreters);
    _smartPointerCreateMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.SMART_POINTER));
    _sizeMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.SIZE_MODEL));
    _smartPointerConstructorMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.SMART_POINTER_CONSTRUCTOR));
    _rawPointerTransitionMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.RAW_POINTER_TRANSITION));
    _smartPointerTransitionMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.SMART_POINTER_TRANSITION));
    _propagateFromMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.PROPAGATE_FROM));
    _propagateToMatcher = new MethodCallMatcher(
        builder.getModeler(ModelAspectId.PROPAGATE_TO));
  }

  @Override
  protected ViolationDetector createViolationDetector(
      RuleState ruleState) {
    // Each rule state gets its own detector, which makes sure both tracked sets exist before
    // traversal starts.
    return new CppArrPtrViolationDetector(ruleState);
  }

  private class CppArrPtrViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected CppArrPtrViolationDetector(RuleState ruleState) {
      super(ruleState);
      // Sets are added only while fewer than two exist, so a state that already has both keeps its
      // contents, and indices 0 and 1 are valid afterwards.
      while (getState().getTrackedSetsArrayList().size() < 2) {
        getState().addNewTrackedSet();
      }
    }

    /**
     * Both matchers are checked against the same call. If either fails to match, both elements are
     * null, so callers never see a half-filled pair; otherwise each descriptor resolves to one
     * affected element of the call, such as the size argument and the created pointer.
     */
    private Pair<ISimpleExpression, ISimpleExpression>
        getPairOfAffectedElements(
            MethodExit methodExit,
            IMethodCallMatcher<ModelMethodDescriptor> matcher1,
            IMethodCallMatcher<ModelMethodDescriptor> matcher2) {
      IMethodCall call = methodExit.getMethodCall();
      PathSimulationState state = getPath().getSimulationState();
      IModelMethod targetMethod = call.getTargetMethod();
      ModelMethodDescriptor descriptor1 = matcher1.getAssociatedObject(call,
          targetMethod, state);
      ModelMethodDescriptor descriptor2 = matcher2.getAssociatedObject(call,
          targetMethod, state);
      if (descriptor1 == null || descriptor2 == null) {
        return new Pair<ISimpleExpression, ISimpleExpression>(null, null);
      } else {
        return new Pair<ISimpleExpression, ISimpleExpression>(
            UAffectedElement.getSingleAffectedElement(descriptor1, call,
                getState()),
            UAffectedElement.getSingleAffectedElement(descriptor2, call,
                getState()));
      }
    }

    // Check array smart pointer creation
    // std::unique_ptr<std::string[]>
    // up1(new std::string[ARRAY_SIZE]);
    private void checkArrayPointerCreation(MethodExit methodExit) {
      Pair<ISimpleExpression, ISimpleExpression> expressions = getPairOfAffectedElements(
          methodExit, _sizeMatcher, _smartPointerCreateMatcher);
      ISimpleExpression sizeExpression = expressions.getFirst();
      ISimpleExpression pointerExpression = expressions.getSecond();

      // The pointer is tracked only if the size element is primitive-typed and the pointer is an
      // lvalue. The all-null pair returned for a non-matching call fails both instanceof tests, so
      // such calls are ignored.
      if ((sizeExpression instanceof ITyped
          && (((ITyped) sizeExpression).getType().isPrimitive())
          && (pointerExpression instanceof ILValue))) {
        Region region = USimulationStateReading.getRegion(
            getPath().getSimulationState(), (ILValue) pointerExpression);
        if (region != null) {
          // The created smart pointer's region joins set 1, so passing it later to a non-array
          // smart pointer constructor is reported.
          getState().getTrackedSetsArrayList().get(_SMART_POINTER_INDEX)
              .add(region);
        }
      }
    }

    /**
     * Handles smart pointer constructors and uses the declaring template's first type argument to
     * tell array from single-object pointers. Copy constructors, non-C++ declaring types and types
     * without type arguments are skipped.
     */
    private void checkSinglePointerCreation(final MethodExit methodExit) {
      final IMethodCall call = methodExit.getMethodCall();
      IModelMethod targetMethod = call.getTargetMethod();
      if ((targetMethod.getFlags() & UFlags.L_FLAG_COPY_CONSTRUCTOR) > 0L) {
        return;
      }
      IModelType declaringType = targetMethod.getDeclaringType();
      if (!(declaringType instanceof AbstractCppModelType)) {
        return;
      }
      IModelGeneralType[] aTypeArguments = ((AbstractCppModelType) declaringType).getTypeArguments();
      if (aTypeArguments.length < 1) {
        return;
      }
      
      // bArray is final so the listener below can read it; for std::unique_ptr<std::string[]> the
      // first type argument is an array, so bArray is true.
      final boolean bArray = aTypeArguments[0].isArray();
      UAffectedElement.invokeActionOnAffectedElement(
          _smartPointerConstructorMatcher, call, getState(), false,
          new AbstractAffectedElementListener() {
            // Receives the value that the constructor model marks as affected, together with its
            // region.
            public void performAction(ILValue value, Region region) {
              // For a single-object smart pointer, a region contained in a tracked set, or a value
              // of array type, is a violation. Reporting continues the flow, so later elements are
              // still checked.
              if (!bArray) {
                TrackedSet firstTs = getState().getFirstContainsTrackedSet(region);
                if (firstTs != null || value.getType().isArray()) {
                  // The first error pattern gets one argument: the printed target object of the
                  // constructor call, which is the smart pointer being built.
                  String sMessage = UFormat.format(getDescriptor()
                      .getErrorMessagePatterns()[0], new Object[]{ UExpressionDumper
                      .getPresentationForExpression(getPath(), call.getTargetObject()) });
                  violateAndContinueFlow(sMessage);
                }
                return;
              }
              // For an array smart pointer, the constructed object is tracked only when its
              // argument is a raw pointer already in set 0; its region then joins set 1 so that
              // later transitions and propagation can follow it.
              TrackedSet firstTs = getState().getTrackedSetsArrayList().get(_RAW_POINTER_INDEX);
              if (firstTs.contains(region)) {
                Region targetRegion = USimulationStateReading.getTargetObjectRegion(
                    call, getPath().getSimulationState());
                if (targetRegion != null) {
                  getState().getTrackedSetsArrayList().get(_SMART_POINTER_INDEX).add(targetRegion);
                }
              }
            }
          });
    }

    /**
     * Carries tracking across a call. When matcher1's element resolves to a region in set index1,
     * the region of matcher2's element is added to set index2, and this method never removes
     * anything. With the transition matchers, for example, a smart pointer in set 1 puts the raw
     * pointer it yields into set 0.
     */
    private void propagate(MethodExit methodExit,
        IMethodCallMatcher<ModelMethodDescriptor> matcher1,
        IMethodCallMatcher<ModelMethodDescriptor> matcher2, int index1,
        int index2) {
      Pair<ISimpleExpression, ISimpleExpression> expressions = getPairOfAffectedElements(
          methodExit, matcher1, matcher2);
      ISimpleExpression expression1 = expressions.getFirst();
      ISimpleExpression expression2 = expressions.getSecond();

      // Both elements must be lvalues with resolvable regions; otherwise the call leaves the sets
      // unchanged.
      if (!((expression1 instanceof ILValue) && (expression2 instanceof ILValue))) {
        return;
      }
      PathSimulationState state = getPath().getSimulationState();
      Region region1 = USimulationStateReading.getRegion(state, (ILValue) expression1);
      Region region2 = USimulationStateReading.getRegion(state, (ILValue) expression2);
      if (region1 == null || region2 == null) {
        return;
      }

      TrackedSet firstTs1 = getState().getTrackedSetsArrayList().get(index1);
      if (firstTs1.contains(region1)) {
        TrackedSet trackedSet = getState().getTrackedSetsArrayList().get(index2);
        trackedSet.add(region2);
      }

    }

    /**
     * True for an array initializer, an array-typed expression, or a plus expression with an
     * array-typed operand, as in p = arr + 2, where p then points into array storage.
     */
    private boolean isThisArrayElementDefinition(IExpression expression) {
      if (expression instanceof ArrayInitExpression) {
        return true;
      }
      if (expression instanceof ITyped
          && ((ITyped) expression).getType().isArray()) {
        return true;
      }
      if (expression instanceof BinaryOperatorExpression) {
        BinaryOperatorExpression binaryExpresion =
          (BinaryOperatorExpression) expression;
        if (BinaryOperator.PLUS.equals(binaryExpresion.getBinaryOperator())) {
          for (ISimpleExpression subExpression : binaryExpresion.getValues()) {
            if (subExpression instanceof ITyped && 
              ((ITyped) subExpression).getType().isArray()) {
              return true;
            }
          }
        }
      }

      return false;
    }

    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      // Only definitions of pointer-typed variables are considered, and a definition without a
      // defined variable is skipped; the pointer's region joins set 0 only when it resolves.
      if (element instanceof ISingleDefinition) {
        ISingleDefinition definition = ((ISingleDefinition) element);
        ILValue definedVariable = definition.getDefinedVariable();
        if (definedVariable != null 
          && definedVariable.getType().isPointer()) {
          // Check pointer definition from an array expression.
          if (isThisArrayElementDefinition(definition.getDefiningExpression())) {
            Region region = USimulationStateReading.getRegion(getPath()
                .getSimulationState(), definedVariable);
            if (region != null) {
              getState().getTrackedSetsArrayList().get(_RAW_POINTER_INDEX)
                  .add(region);
            }
          }
        }
      }
      // All four steps run at every method exit, and each does nothing unless its matchers accept
      // the call. Because creation runs first, regions it adds to set 1 are already visible to the
      // propagation steps for the same call.
      if (element instanceof MethodExit) {
        MethodExit methodExit = (MethodExit) element;
        // Check array smart pointer creation
        checkArrayPointerCreation(methodExit);
        // Check single smart pointer creation
        checkSinglePointerCreation(methodExit);
        // Transition and Propagation
        propagate(methodExit, _smartPointerTransitionMatcher,
            _rawPointerTransitionMatcher, _SMART_POINTER_INDEX, _RAW_POINTER_INDEX);
        propagate(methodExit, _propagateFromMatcher, _propagateToMatcher,
            _SMART_POINTER_INDEX, _SMART_POINTER_INDEX);
      }
    }
  }
}
