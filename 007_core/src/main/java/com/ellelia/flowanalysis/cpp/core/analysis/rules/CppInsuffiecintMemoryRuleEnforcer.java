/*
 * Simulates paths that begin at a method and checks that memory from configured allocating
 * functions is large enough for the type later written through it. When a matched call is entered,
 * the constant values of its affected parameters are multiplied into a size, which is pushed with
 * its expression on a stack. On the call's exit the size is popped and the returned region is
 * tracked beside it. A definition through a tracked region whose type size exceeds the tracked
 * size yields a violation. Region reassignments drop regions from tracking, and the state is
 * deep-cloned so branching paths keep separate lists and stacks.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.containers.SerializablePair;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Rule implementation checks memory allocation.
 */
public class CppInsuffiecintMemoryRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Parameter key under which CppInsufficientMemoryRule stores the allocating-function list that
   * the constructor reads.
   */
  public static final String ALLOCATING_FUNCTIONS = "allocatingFunctions";

  /**
   * Maps a call's target method to its configured descriptor; getAssociatedObject yields null for
   * methods not in the list, and postSimulation ignores such calls.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _sizeMatcher;;

  /**
   * Construct rule enforcer.
   * 
   * @param parameters
   *          parameters
   * @param descriptor
   *          rule descriptor
   */
  CppInsuffiecintMemoryRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);

    // Methods which result memory Allocation  
    @SuppressWarnings("unchecked")
    List<IElementInfo> allocatingFunctions = parameters.getListValue(ALLOCATING_FUNCTIONS);
    // Matches user methods against the configured list, and the descriptor found tells which
    // parameters count toward the allocated size.
    _sizeMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.USER_METHODS, allocatingFunctions, null, "",
      FAExtensions.getXmlModelElementFactory());
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new CppInsuffiecintMemoryVD(state);
  }
  
  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
    return new CppInsufficientMemoryRuleState(startingPath, trackedSetFactory);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The presentation reuses the violation's own important points and comments rather than
    // building new ones.
    return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null, null,
      violation.getComments());
  }

  /**
   * Rule violation detection test algorithm
   */
  private class CppInsuffiecintMemoryVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    private CppInsuffiecintMemoryVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // The base class runs first, so pathState already reflects this element when values and
      // regions are read below.
      super.postSimulation(element);

      CppInsufficientMemoryRuleState state = (CppInsufficientMemoryRuleState)getState();
      PathSimulationState pathState = getSimulationContext().getSimulationState();

      if(element instanceof MethodCallPathElement) {
        // Check for call of some allocation function.
        IMethodDescriptor methodDescriptor = _sizeMatcher.getAssociatedObject(((MethodCallPathElement)element).getTargetMethod());
        if(methodDescriptor == null) {
          return;
        }

        if(element instanceof MethodEntering) {
          // A non-empty stack means an allocating call is still open. Pushing -1 keeps one stack
          // entry per entering, so the nested call's exit pops this entry and tracks nothing.
          if(state._stack.size() > 0) {
            // Do not usually consider memory allocation functions' parameter.
            state.updateStack(-1, null);
            return;
          }

          // Multiply all the affected integer parameters of the found method.
          final MethodEntering methodEntering = (MethodEntering)element;
          final ISimpleExpression[] aParams = methodEntering.getMethodCall().getParameters();

          // Starts at 1 so that a function with no affected parameters yields size 1 with a null
          // expression. For example, constant arguments 4 and 8 give 32, and the expression is the
          // last constant multiplied in.
          BigInteger size = BigInteger.ONE;
          ISimpleExpression sizeExpression = null;
          
          for (int i = 0; i < aParams.length; i++) {
            if (methodDescriptor.getParameterDescriptor(i).isAffected()) {
              Value val = USimulationStateReading.getValue(pathState, aParams[i]);
              // Once any affected argument is not an integer constant, size becomes -1 and stays
              // -1, because the guard sends every later argument to the else branch.
              if (val instanceof IntegerConstant && !size.equals(BigInteger.valueOf(-1))) {
                size = size.multiply(((IntegerConstant) val).getValue());
                sizeExpression = aParams[i];
              }
              else {
                size = BigInteger.valueOf(-1);
              }
            }
          }
          
          // intValue truncates, so the round trip fails when the product does not fit an int. For
          // example, 65536 * 65536 = 2^32 has intValue 0, so -1 is pushed and the allocation is
          // not tracked.
          if(BigInteger.valueOf(size.intValue()).equals(size))
            state.updateStack(size.intValue(), sizeExpression);
          else
            state.updateStack(-1, null);
        }
        else if(element instanceof MethodExit) {
          // Add tracked object to the array of allocated memory.
          state.addTracked(USimulationStateReading.getRegion(pathState, ((MethodExit)element).getDefinedVariable()));
        }
      }
      else if(element instanceof ISingleDefinition) {  // Check for assignments of cplex objects.
        // Only definitions through a value whose type has an element type are checked; other
        // definitions return early.
        ILValue definedVariable = ((ISingleDefinition) element).getDefinedVariable();
        if(definedVariable == null) {
          return;
        }

        IModelGeneralType type = definedVariable.getType().getElementType();
        if(type == null) {
          return;
        }

        // This is the size of the pointed-to element type, which is compared against each recorded
        // allocation size.
        int size = type.getSize();
        Region region = USimulationStateReading.getRegion(pathState, definedVariable);

        /*
         * The MemoryRegion "region" is compared with all the regions in all TrackedSets
         * from "trackedRegions" which contain the MemoryRegions of previously allocated memory.
         * If "region" is equal or includes one of those tracked MemoryRegions
         * the allocated size is compared with the assigned size. Then, if the assigned size is bigger
         * a violation is reported.
         */
        for(int i = 0; i < state._allocatedSizes.size(); i++) {
          // Index i pairs an allocation size, its size expression and its tracked set.
          // Short-circuit evaluation means clearIfContains runs only when the allocation is
          // smaller, as when 4 was allocated and the type size is 8.
          if(state._allocatedSizes.get(i) < size && state.getTrackedSetsArrayList().get(i).clearIfContains(region)) {
              // The message pattern receives the allocated size, the type and its size, in that
              // order.
              String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                  new Object[] {state._allocatedSizes.get(i), type, size});
              // The violation points at the size expression recorded for that allocation, which is
              // null when the function had no affected parameters.
              Violation violation = CppInsuffiecintMemoryRuleEnforcer.this.createViolation(CppInsuffiecintMemoryRuleEnforcer.this, false, null, state._sizeExpressions.get(i), sMessage, getPath());
              addViolation(violation);
          }
        }
      }
    }
    
    @Override
    public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
      super.regionAssignment(region, value, info);
      
      CppInsufficientMemoryRuleState state = (CppInsufficientMemoryRuleState)getState();

      // Every tracked set is told to drop the newly assigned region, so a region that receives a
      // new value is no longer compared with an earlier allocation.
      for(TrackedSet trackedSet : state.getTrackedSetsArrayList()) {
        trackedSet.clearIfContains(region);
      }
    }

  }

  /**
   * State for violation detection
   */
  private class CppInsufficientMemoryRuleState extends SimulationBasedRuleEnforcer.RuleState {
    /**
     * The entries of _allocatedSizes and _sizeExpressions line up by index with the tracked sets
     * that received a region.
     */
    private List<Integer> _allocatedSizes = new ArrayList<Integer>();
    private List<ISimpleExpression> _sizeExpressions = new ArrayList<ISimpleExpression>();
    /**
     * Holds one (size, expression) entry per entered allocating call that has not yet exited, and
     * -1 marks an entry whose allocation is not tracked.
     */
    private Stack<SerializablePair<Integer,ISimpleExpression>> _stack = new Stack<SerializablePair<Integer,ISimpleExpression>>();

    private CppInsufficientMemoryRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    private void updateStack(int size, ISimpleExpression sizeExpression) {
      _stack.add(new SerializablePair<Integer,ISimpleExpression>(size, sizeExpression));
    }

    private void addTracked(Region region) {
      // This requires a prior updateStack from the matching entering; popping an empty Stack
      // throws EmptyStackException.
      SerializablePair<Integer,ISimpleExpression> top = _stack.pop();
      if(top.getFirst() == -1) {
        return;
      }
      
      // A new set is created only when every existing set already has a size. Otherwise the last
      // set, which has no size yet, is reused, so set and size indexes stay aligned.
      if(getTrackedSetsArrayList().size() == _allocatedSizes.size()) {
        addNewTrackedSet();
      }

      getTrackedSetsArrayList().get(getTrackedSetsArrayList().size() - 1).add(region);
      _allocatedSizes.add(top.getFirst());
      _sizeExpressions.add(top.getSecond());
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      CppInsufficientMemoryRuleState clone = (CppInsufficientMemoryRuleState)super.deepClone(clones);
      // The lists and the stack pairs are copied so that a cloned branch can add or pop entries
      // without changing the original path's state.
      clone._allocatedSizes = new ArrayList<Integer>(_allocatedSizes);
      clone._sizeExpressions = new ArrayList<ISimpleExpression>(_sizeExpressions);
      Stack<SerializablePair<Integer,ISimpleExpression>> copyStack = new Stack<SerializablePair<Integer,ISimpleExpression>>();
      for(SerializablePair<Integer,ISimpleExpression> pair : _stack)
        copyStack.add(new SerializablePair<Integer,ISimpleExpression>(pair.getFirst(), pair.getSecond()));
      clone._stack = copyStack;
      return clone;
    }

  }

}
