/*
 * Flags flow paths where a buffer filled by a call matched through the STREAM_BUFFER model is
 * later used by another call while that filling call may have returned zero, unless an integer
 * constant was first stored into the buffer. After each path element is simulated, the detector
 * reacts in one of two ways. At a matched call's exit, it records the buffer region in a tracked
 * set with the method name and path position. It also asks the rule state to keep a cloned path
 * whose return value is forced to zero. At later non-entering calls, each touched lvalue in a
 * tracked set is reported once, if that zero-return clone still simulates as valid against the
 * current path.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.PathValiditySimulator;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class ResetStringOnFgetsFailureEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Built from the model's STREAM_BUFFER modeler. It locates the buffer argument at a call's exit
   * and also excludes the matched call itself from the use check.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> fgetsBufferMatcher;
  /**
   * Tracked-set value keys. METHOD holds the target method name shown in the message.
   * NO_OF_OMITTED_ELEMENTS holds the path size minus one at the call exit, later passed to
   * violateAndContinueFlow.
   */
  private static final String METHOD = "method"; //$NON-NLS-1$
  private static final String NO_OF_OMITTED_ELEMENTS = "noOfOmittedElements"; //$NON-NLS-1$

  /**
   * The model stream is interpreted with the "buffer" aspect so that the matcher can identify
   * which argument of a matched call is the buffer.
   */
  public ResetStringOnFgetsFailureEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);

    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
        new IModelInterpreter[] { new SimpleModelAspectInterpreter(ModelAspectId.STREAM_BUFFER, "buffer") }); //$NON-NLS-1$
    this.fgetsBufferMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.STREAM_BUFFER));
  }

  protected ViolationDetector createViolationDetector(RuleState state) {
    return new ResetStringOnFgetsFailureViolationDetector(state);
  }

  protected RuleState createRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
    return new ResetStringOnFgetsFailureRuleState(path, trackedSetFactory);
  }

  private class ResetStringOnFgetsFailureViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected ResetStringOnFgetsFailureViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      // The base detector's handling runs first, so the checks below read the simulation state it
      // leaves.
      super.postSimulation(pathElement);
      ResetStringOnFgetsFailureRuleState ruleState = (ResetStringOnFgetsFailureRuleState) getState();
      //DEFINING FGETS:
      if (pathElement instanceof MethodExit) {
        final MethodExit methodExit = (MethodExit) pathElement;
        UAffectedElement.invokeActionOnAffectedElement(fgetsBufferMatcher, methodExit.getMethodCall(), ruleState, new AbstractAffectedElementListener() {
          @Override
          public void performAction(ILValue foundValue, Region foundRegion) {
            // The lvalue receiving the call's result. Its region is what fgetsCalled forces to
            // zero in a cloned path.
            ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
            Region definedVariableRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), definedVariable);
            
            // Reusing a set that already holds this buffer means a repeated call on the same
            // buffer refreshes its method name and position instead of tracking it twice.
            TrackedSet trackedSet = ruleState.getFirstContainsTrackedSet(foundRegion);
            
            if (trackedSet == null) {
              trackedSet = ruleState.getFirstEmptyTrackedSet();
            }
            trackedSet.add(foundRegion);
            trackedSet.addValue(METHOD, methodExit.getMethodCall().getTargetMethod().getName());
            // Example: if the path holds 7 elements at this exit, 6 is stored.
            trackedSet.addValue(NO_OF_OMITTED_ELEMENTS, getPath().getSize() - 1);
            ruleState.fgetsCalled(definedVariableRegion, foundRegion);
          }
        });
      }
      //CLEARING STRINGS:
      else if (pathElement instanceof IDefinition) {
        IDefinition definition = (IDefinition) pathElement;
        // Only the first defined variable of the definition is examined.
        ILValue definedVariable = definition.getDefinedVariables()[0];
        // For a write such as *buf = 0, the pointer buf is used instead, so its region can match
        // the buffer region recorded at the call exit.
        if(definedVariable instanceof PointerDeref) {
          PointerDeref pointerDeref = (PointerDeref)definedVariable;
          definedVariable = pointerDeref.getPointer();
        }
        Region definedVariableRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), definedVariable);
        for (TrackedSet trackedSet : ruleState.getTrackedSetsArrayList()) {
          if (trackedSet.contains(definedVariableRegion)) {
            IExpression definingExpression = definition.getDefiningExpression();
            // Only the first value of the defining expression is resolved, using the simulation
            // context's state.
            ISimpleExpression foundExpression = definingExpression.getValues()[0];
            Value value = USimulationStateReading.getValue(getSimulationContext().getSimulationState(), foundExpression);
            // Any integer constant counts as a reset, not only zero. The whole set is emptied,
            // including any other regions and values it held.
            if (value instanceof IntegerConstant) {
              trackedSet.clear();
              trackedSet.clearValues();
            }
          }
        }
      }
      //USING STRINGS AFTER FGETS FAILURE:
      if (pathElement instanceof MethodCallPathElement && !(pathElement instanceof MethodEntering)) {
        MethodCallPathElement callPathElement = (MethodCallPathElement) pathElement;
        IMethodCall call = callPathElement.getMethodCall();

        // The filling call itself never counts as a use of its own buffer.
        if (fgetsBufferMatcher.match(call, call.getTargetMethod())) {
          return;
        }
        // Every lvalue appearing in the call element is visited and looked up by its simulated
        // region.
        LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, new ILValueVisitor() {
          public void visit(ILValue value) {
            Region foundValueRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), value);
            TrackedSet trackedSet = null;
            // Reporting needs both conditions: the region must still be tracked, and some region
            // of its set must have a zero-return clone that simulates as valid on this path.
            if ((trackedSet = ruleState.getFirstContainsTrackedSet(foundValueRegion)) != null && ruleState.shouldViolate(trackedSet)) {
              // Error pattern 0 is filled with the expression's presentation and the recorded
              // method name. The stored position is passed as the omitted-element count.
              violateAndContinueFlow(
                  UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                                 new Object[] { UExpressionDumper.getPresentationForExpression(getPath(), value), trackedSet.getValue(METHOD) } ),
                  (Integer)trackedSet.getValue(NO_OF_OMITTED_ELEMENTS));
              trackedSet.remove(foundValueRegion); //don't report twice
              // This drops the method name and position for the whole set, not only for the
              // removed region.
              trackedSet.clearValues();
            }
          }
        });

      }
    }
  }

  /**
   * Extends the rule state with the zero-return scenarios recorded per buffer region.
   */
  private class ResetStringOnFgetsFailureRuleState extends RuleState {

    /**
     * Maps a buffer region to a path clone in which the filling call's return region holds zero. A
     * later call on the same buffer overwrites the entry.
     */
    private Map<Region, FlowPath> regionToFlowPath = new HashMap<Region, FlowPath>();

    public ResetStringOnFgetsFailureRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * A scenario is recorded only when the return region is scalar and its current value is
     * UnknownValue. The zero is typed with the region's own type.
     */
    private void fgetsCalled(Region definedRegion, Region foundRegion) {
      Value currentValue = USimulationStateReading.getRegionValue(getSimulationState(), definedRegion);

      if ((currentValue instanceof UnknownValue) && (definedRegion instanceof ScalarRegion)) {
        FlowPath clone = getPath().clone();
        IModelGeneralType returnType = ((ScalarRegion) definedRegion).getType();
        Value zeroValue = IntegerConstant.get(returnType, BigInteger.ZERO);
        
        clone.getSimulationState().setValue(definedRegion, zeroValue);
        regionToFlowPath.put(foundRegion, clone);
      }
    }

    /**
     * Returns true as soon as any region in the set has a recorded clone for which
     * PathValiditySimulator.simulate on the current path and environment returns true. It returns
     * false for an empty set or when no region has a clone.
     */
    private boolean shouldViolate(TrackedSet trackedSet) {
      for (Region region : trackedSet) {
        if (regionToFlowPath.containsKey(region)) {
          PathValiditySimulator simulator = new PathValiditySimulator(regionToFlowPath.get(region));
          if (simulator.simulate(getPath(), getPathBuildingEnvironment())) {
            return true;
          }
        }
      }
      return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clonedObjects) throws CloneNotSupportedException {
      // The map is copied so each cloned state can add entries independently. The FlowPath values
      // themselves are shared between the copies.
      ResetStringOnFgetsFailureRuleState clone = (ResetStringOnFgetsFailureRuleState) super.deepClone(clonedObjects);
      clone.regionToFlowPath = new HashMap<Region, FlowPath>(this.regionToFlowPath);

      return clone;
    }

  }

}
