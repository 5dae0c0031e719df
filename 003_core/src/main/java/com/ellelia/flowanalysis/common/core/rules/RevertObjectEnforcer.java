package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.LocalVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * Enforcer for rule revertobj.
 */
public class RevertObjectEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * The set of all paths which finish with different value of given ILValue.
   */
  private Map<ILValue, LinkedHashSet<FlowPath>> _differentEndStates = new LinkedHashMap<ILValue, LinkedHashSet<FlowPath>>();
  /**
   * Stores comments for ILValue.
   */
  private Map<ILValue, Pair<Integer, String>> _lValueToComments = new LinkedHashMap<ILValue, Pair<Integer, String>>();
  /**
   * Stores all paths on which a violation was found.
   */
  private Set<FlowPath> _allPaths = new LinkedHashSet<FlowPath>();

  /**
   * Creates an instance of {@link RevertObjectEnforcer}.
   * @param params
   * @param descriptor
   */
  public RevertObjectEnforcer(ParameterizableMap params, IRuleDescriptor descriptor) {
    super(params, descriptor);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), violation.getBeginning()
        .getPathElement(), violation.getComments(), null);
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // Violations are reported only after all paths are built, so getViolation can choose the best
    // covering path among all recorded paths.
    for (Violation violation : getListOfViolations()) {
      reportViolation(violation);
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    // Per-point state must not carry over to the next suspicious point, otherwise violations would
    // be reported again against unrelated paths.
    _differentEndStates.clear();
    _allPaths.clear();
    _lValueToComments.clear();
  }

  /**
   * Builds one violation per call until every tracked L-value has been reported; each getViolation
   * call removes at least one key, so the loop ends.
   */
  private List<Violation> getListOfViolations() {
    List<Violation> list = new ArrayList<Violation>();
    while (_differentEndStates.size() != 0) {
      list.add(getViolation());
    }
    return list;
  }

  /**
   * Greedy choice: picks the path that covers the most still-unreported L-values, and on a tie the
   * shorter path. For example, path A covers x and y with 12 elements and path B covers x and y
   * with 8 elements, so B is chosen and both are reported together.
   */
  private Violation getViolation() {
    int counter = 0;
    List<ILValue> values = new LinkedList<ILValue>();
    FlowPath violationPath = null;

    for (FlowPath path : _allPaths) {
      int localCounter = 0;
      List<ILValue> localValues = new LinkedList<ILValue>();
      for (Iterator<Entry<ILValue, LinkedHashSet<FlowPath>>> iter = _differentEndStates.entrySet().iterator(); iter
          .hasNext();) {
        final Entry<ILValue, LinkedHashSet<FlowPath>> entry = iter.next();
        if (entry.getValue().contains(path)) {
          localCounter++;
          localValues.add(entry.getKey());
        }
      }
      // The null check stops the first path with zero matches from being compared by size; a path
      // is taken on a tie only once a candidate exists.
      if (localCounter > counter
          || (violationPath != null && localCounter == counter && path.getSize() < violationPath.getSize())) {
        counter = localCounter;
        values = new ArrayList<ILValue>(localValues);
        violationPath = path;
      }
      // Each outer iteration creates a fresh localValues list, so clearing it only drops this
      // iteration's contents; values already holds its own copy.
      localValues.clear();
    }

    String message = null;
    ViolationPathComments comments = new ViolationPathComments();
    final FinishedFlowPath finishedFlowPath = new FinishedFlowPath(violationPath);
    /*
     * removes one or several violation(if they have the same violation path)
     */
    if (values.size() == 1) {
      final ILValue value = values.get(0);
      message = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
          UExpressionDumper.getPresentationForExpression(finishedFlowPath.getFlowPath(), value));

      final Pair<Integer, String> comment_pair = _lValueToComments.get(value);
      comments.append(comment_pair.getFirst(), comment_pair.getSecond());

      // Removing the reported L-value shrinks _differentEndStates, which is what ends the loop in
      // getListOfViolations.
      _differentEndStates.remove(value);
    } else {
      final StringBuilder sb = new StringBuilder();
      // Only the last value goes through the expression dumper; earlier ones use toString and are
      // separated by ", ". The message is formatted once, when the last value is reached.
      final ILValue lastValue = values.get(values.size() - 1);

      for (final ILValue value : values) {
        if (value.equals(lastValue)) {
          sb.append(UExpressionDumper.getPresentationForExpression(finishedFlowPath.getFlowPath(), value));
          message = UFormat.format(getDescriptor().getErrorMessagePatterns()[1], sb.toString());
        } else {
          sb.append(value.toString()).append(", ");
        }

        final Pair<Integer, String> comment_pair = _lValueToComments.get(value);
        comments.append(comment_pair.getFirst(), comment_pair.getSecond());
        _differentEndStates.remove(value);
      }
    }
    return new Violation(finishedFlowPath, finishedFlowPath.getFlowPath().getViolationBeginningPointer(), this,
        message, 'P', comments.keySet(), comments);
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new RevertObjecDetector(state);
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath,
                                                                  SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
    return new RevertObjectRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Violation detector.
   */
  class RevertObjecDetector
      extends
      TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    /**
     * Value from the last simulation step. It is used in postSimulation method.
     */
    private Value _preSimulationValue;

    /**
     * Creates an instance of {@link RevertObjecDetector}.
     * @param ruleState
     */
    protected RevertObjecDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    /**
     * A helper method which stores information taken from definition statements.
     * @param defintion
     * @param state
     * @param callStack
     */
    private void handleDefinition(IDefinition defintion, RevertObjectRuleState state,
                                  ArrayList<IMethodVariables> callStack) {
      final ILValue[] definedVariables = defintion.getDefinedVariables();

      /*
       * This rule analyse only the definition of fields
       */
      if (definedVariables.length == 1 && definedVariables[0] instanceof FieldAccess) {
        // The field's value is read before the definition is simulated; postSimulation compares
        // the new value against this one.
        _preSimulationValue = USimulationStateReading.getValue(getPath().getSimulationState(), definedVariables[0]);
        if (_preSimulationValue == null) {
          /*
           * in simulation state, the object might not be allocated, or the field might not be present. If the field
           * itself is used in the defining expression, its value is taken from the simulation context, otherwise an
           * unknown value is used for the comparison in postSimulation
           */
          boolean canCreateValue = false;
          // A self-referencing definition such as f = f + 1 has a meaningful prior value, so it is
          // read from the context. Any other definition compares against an UnknownValue.
          for (final IExpression expression : defintion.getDefiningExpression().getValues()) {
            if (expression.equals(definedVariables[0])) {
              canCreateValue = true;
              break;
            }
          }
          _preSimulationValue = canCreateValue ? USimulationState.getValue(getSimulationContext(), definedVariables[0])
              : new UnknownValue();
        }
        // A comment is attached only when tracking starts, so it points at the first assignment,
        // which is the last path element at this point.
        if (addField((FieldAccess)definedVariables[0], state, callStack)) {
          Pair<Integer, String> comment = new Pair<Integer, String>(getPath().getSize() - 1, UFormat.format(
              Messages.REVOBJ_COMMENT,
              UExpressionDumper.getPresentationForExpression(getPath(), definedVariables[0])));
          state.addComments(definedVariables[0], comment);
        }
      }
    }

    /**
     * A helper method which check if the field value was changed.
     * @param lValue
     * @param firstValue
     * @param lastValue
     * @param element
     * @param state
     */
    private void handleLastValue(ILValue lValue, Value firstValue, Value lastValue, IPathElement element,
                                 RevertObjectRuleState state) {
      // Only scope ends count, and only when the final value differs from the value recorded at
      // the first assignment.
      if (element instanceof IScopeEnd && !firstValue.equals(lastValue)) {
        boolean reportViolation = true;
        final Stack<Integer> assignemntCallStack = state.getAssignmentCallStack(lValue);
        final Stack<Integer> throwStatementCallStack = state.getThrowStatementCallStack();

        /*
         * Reports only paths with a throw statement whose call stack shares no method with the call stack of the
         * first assignment; only the first throw statement is checked
         */
        if (throwStatementCallStack.contains(-1)) {
          for (Integer idx : assignemntCallStack) {
            // Sharing any method frame index with the first assignment means the throw occurred in
            // a method that also did the assignment, so that path is skipped.
            if (idx.intValue() != -1 && throwStatementCallStack.contains(idx)) {
              reportViolation = false;
              break;
            }
          }
        } else {
          reportViolation = false;
        }
        if (reportViolation) {
          _allPaths.add(getPath());
          // Several paths may end with the same L-value changed; they accumulate in insertion
          // order.
          LinkedHashSet<FlowPath> paths = _differentEndStates.get(lValue);
          if (paths == null) {
            paths = new LinkedHashSet<FlowPath>();
          }
          paths.add(getPath());
          _lValueToComments.put(lValue, state.getComments(lValue));
          _differentEndStates.put(lValue, paths);
        }
      }
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      RevertObjectRuleState state = (RevertObjectRuleState)getState();

      final ArrayList<IMethodVariables> callStack = getPath().getSimulationState().getEnvironment()
          .getCallsStackVariables();
      /*
       * To detect throw statement calls stack
       */
      if (element instanceof MethodEntering) { // add index of the current element to the current calls stack
        // The index of the MethodEntering element identifies the frame; MethodExit pops it, so
        // entries and exits must stay balanced along a path.
        state.putIndexToCurrentCallStack(getPath().getSize() - 1);
      }
      if (element instanceof MethodExit) { // remove the last index from the current calls stack
        state.removeLastIndexFromCurrentCallStack();
      }
      if (element instanceof IThrowStatement) {
        state.setThrowStatement();
      }
      if (element.getCfgElement().getSourceLocation() != null && element instanceof IDefinition) {
        handleDefinition((IDefinition)element, state, callStack);
      }

      // End states are checked only at the outermost method's terminal element, never inside
      // callees.
      if (callStack.size() == 1) {
        if (UControlFlowElement.isMethodTerminal(element.getCfgElement())) { // If it is the last simulated element
          for (Iterator<Entry<ILValue, Pair<Value, Value>>> lastValueIterator = state.getLastValueIterator(); lastValueIterator
              .hasNext();) {
            final Entry<ILValue, Pair<Value, Value>> entry = lastValueIterator.next();
            handleLastValue(entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond(), element, state);
          }
        }
        return super.preSimulation(element);
      }
      return super.preSimulation(element);
    }

    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);

      RevertObjectRuleState state = (RevertObjectRuleState)getState();

      if (element instanceof IDefinition) {
        ILValue[] definedVariables = ((IDefinition)element).getDefinedVariables();

        for (ILValue lvalue : definedVariables) {
          if (state.firstValueExist(lvalue)) {
            /*
             * get value from simulation state
             */
            Value value = USimulationStateReading.getValue(getPath().getSimulationState(), lvalue);
            // The value is stored only when it differs from the pre-simulation value, so an
            // unchanged assignment keeps the earlier last value.
            if ((value != null) && (!value.equals(_preSimulationValue))) {
              state.putLastValue(lvalue, value);
            }
          }
        }
      }
    }

    /**
     * A helper method which insert new entry into pair structure.
     * @param field
     * @param state
     * @param callStack
     * @return Is tracking started for an L-value?
     */
    public boolean addField(FieldAccess field, RevertObjectRuleState state, ArrayList<IMethodVariables> callStack) {
      // Only the first assignment starts tracking; later ones only update the last value in
      // postSimulation.
      if (state.firstValueExist(field)) {
        return false;
      }
      for (IMethodVariables modelMethod : callStack) {
        final Region parentRegion = USimulationStateReading.getRegion(getPath().getSimulationState(),
            field.getParent());
        final Region curRegion = modelMethod.getTargetObjectRegion();
        // Fields of an object being constructed in a frame on the stack are not tracked.
        if (modelMethod.getMethod().isConstructor() && curRegion.equals(parentRegion)) {
          return false;
        }
        ScopeVariables scope = ((MethodVariables)modelMethod).getLastVariableScope();
        // Fields reached through an object held in a local variable of any frame are not tracked.
        // The walk goes through enclosing local scopes only.
        while (scope instanceof LocalVariables) {
          if (scope.hasSimpleLValues(parentRegion)) {
            return false;
          }
          scope = scope.getEnclosing();
        }
      }

      // First and last value start equal, so no change is seen until postSimulation records a
      // different value.
      state.putFirstValue(field, this._preSimulationValue);
      return true;
    }
  }

  /**
   * Detect violation context.
   */
  class RevertObjectRuleState extends SimulationBasedRuleEnforcer.RuleState {
    /**
     * Contains first and last assigned values to the field.
     */
    private Map<ILValue, Pair<Value, Value>> _mapValue = new LinkedHashMap<ILValue, Pair<Value, Value>>();
    /**
     * Stores comments for current ILValue.
     */
    private Map<ILValue, Pair<Integer, String>> _comments = new LinkedHashMap<ILValue, Pair<Integer, String>>();
    /**
     * Stores first assignment to the field call stack.
     */
    private Map<ILValue, Stack<Integer>> _firstAssignmentsCallStack = new HashMap<ILValue, Stack<Integer>>();
    /**
     * Stores first throw statement call stack.
     */
    private Stack<Integer> _throwStatementCallStack = new Stack<Integer>();
    /**
     * Stores current call stack.
     */
    private Stack<Integer> _currentCallStack = new Stack<Integer>();

    public RevertObjectRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * @param lValue
     * @return true if the actual lValue is stored.
     */
    public boolean firstValueExist(ILValue lValue) {
      return _mapValue.containsKey(lValue);
    }

    /**
     * Saves the value as first and last value of the field.
     * @param lValue
     * @param firstValue
     */
    public void putFirstValue(ILValue lValue, Value firstValue) {
      _mapValue.put(lValue, new Pair<Value, Value>(firstValue, firstValue));
      // A copy is stored so that later pushes and pops on the current stack do not alter the
      // recorded assignment stack.
      _firstAssignmentsCallStack.put(lValue, (Stack<Integer>)_currentCallStack.clone());
    }

    /**
     * Sets the last value of the field.
     * @param lValue
     * @param lastValue
     */
    public void putLastValue(ILValue lValue, Value lastValue) {
      Pair<Value, Value> pair = _mapValue.get(lValue);
      _mapValue.put(lValue, new Pair<Value, Value>(pair.getFirst(), lastValue));
    }

    /**
     * @return The last value iterator.
     */
    public Iterator<Entry<ILValue, Pair<Value, Value>>> getLastValueIterator() {
      return _mapValue.entrySet().iterator();
    }

    /**
     * Appends the specified index to the current call stack.
     * @param index
     */
    public void putIndexToCurrentCallStack(int index) {
      _currentCallStack.push(index);
    }

    /**
     * Removes last entry from the current call stack.
     */
    public void removeLastIndexFromCurrentCallStack() {
      _currentCallStack.pop();
    }

    /**
     * @param lValue
     * @return Call stack to the specified L value.
     */
    public Stack<Integer> getAssignmentCallStack(ILValue lValue) {
      return _firstAssignmentsCallStack.get(lValue);
    }

    /**
     * Removes previous throw statement call stack and setts the current call stack as the current throw statement call
     * stack.
     */
    public void setThrowStatement() {
      // Keeps the throw found at the shallowest call depth. A deeper or equally deep throw does
      // not replace it, and -1 is appended as the "throw seen" marker.
      if (_throwStatementCallStack.isEmpty() || _currentCallStack.size() < _throwStatementCallStack.size()) {
        _throwStatementCallStack = (Stack<Integer>)_currentCallStack.clone();
        _throwStatementCallStack.push(-1);
      }
    }

    /**
     * @return The first throw statement call stack.
     */
    public Stack<Integer> getThrowStatementCallStack() {
      return _throwStatementCallStack;
    }

    /**
     * A helper method which returns comments associated with current ILValue.
     * @param lValue
     * @return Comments for the specified L value.
     */
    public Pair<Integer, String> getComments(ILValue lValue) {
      return _comments.get(lValue);
    }

    /**
     * A helper method which associates all comments with current ILValue.
     * @param lValue
     * @param comments
     */
    public void addComments(ILValue lValue, Pair<Integer, String> comments) {
      _comments.put(lValue, comments);
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // Each map is rebuilt for the clone so that the branches of a path do not share mutations.
      // The value pairs are shared but are never mutated, since putLastValue replaces them. The
      // stacks are copied because they are pushed and popped.
      RevertObjectRuleState clone = (RevertObjectRuleState)super.deepClone(clones);
      clone._mapValue = new LinkedHashMap<ILValue, Pair<Value, Value>>();
      clone._comments = new LinkedHashMap<ILValue, Pair<Integer, String>>();
      clone._firstAssignmentsCallStack = new HashMap<ILValue, Stack<Integer>>();
      clone._throwStatementCallStack = (Stack<Integer>)_throwStatementCallStack.clone();
      clone._currentCallStack = (Stack<Integer>)_currentCallStack.clone();

      for (Iterator<Entry<ILValue, Pair<Value, Value>>> mapValueIterator = this._mapValue.entrySet().iterator(); mapValueIterator
          .hasNext();) {
        final Entry<ILValue, Pair<Value, Value>> entry = mapValueIterator.next();
        clone._mapValue.put(entry.getKey(), entry.getValue());
      }
      for (Iterator<Entry<ILValue, Pair<Integer, String>>> commentIterator = this._comments.entrySet().iterator(); commentIterator
          .hasNext();) {
        final Entry<ILValue, Pair<Integer, String>> entry = commentIterator.next();
        clone._comments.put(entry.getKey(), entry.getValue());
      }
      for (Iterator<Entry<ILValue, Stack<Integer>>> firstAssignemntIterator = this._firstAssignmentsCallStack
          .entrySet().iterator(); firstAssignemntIterator.hasNext();) {
        final Entry<ILValue, Stack<Integer>> entry = firstAssignemntIterator.next();
        clone._firstAssignmentsCallStack.put(entry.getKey(), (Stack<Integer>)entry.getValue().clone());
      }
      return clone;
    }
  }
}
