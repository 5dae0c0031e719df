/*
 * Reports a comparison with -1 on a value that came from a call listed in a check-return model and
 * was then cast. The constructor loads the model into a matcher. The detector's postSimulation
 * sees each simulated path element and sends method exits, single definitions and switches to
 * their handlers. A matched call's result region starts a new tracked set, and that set's list
 * index keys the method name, omitted-element count and path comments kept in EofCompRuleState. A
 * cast of a tracked value extends that set and also marks the result in the default tracked set,
 * and a later comparison or switch case against -1 on a marked region raises a violation for the
 * first tracked set holding it.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class EofCompEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Matches method calls against the check-return model; a non-null associated object marks a call
   * whose result must be tracked.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _checkReturnMatcher;

  public EofCompEnforcer(
      InputStream model,
      ParameterizableMap methodConfigurationDescriptors,
      final IRuleDescriptor ruleDescriptor) {
    super(methodConfigurationDescriptors, ruleDescriptor);
    // The model stream is read with one interpreter, which files entries under CHECK_RETURN_MODEL
    // with the "checkRet" key; the matcher below reads only that aspect.
    final IModelersBuilder<ModelMethodDescriptor> build =
        UModels.buildModel(
            new InputStream[] {model},
            new IModelInterpreter[] {
              new SingleAffectedValueInterpreter(ModelAspectId.CHECK_RETURN_MODEL, "checkRet")
            });

    _checkReturnMatcher =
        new MethodCallMatcher<ModelMethodDescriptor>(
            build.getModeler(ModelAspectId.CHECK_RETURN_MODEL));
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // Highlights the violation's important points and attaches the per-element comments gathered
    // in the rule state, such as the INVALID_CASTING notes.
    return new PredefinedPresentationProvider(
        violation, violation.getImportantPoints(), null, null, violation.getComments());
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState ruleState) {
    return new EofCompViolationDetector(ruleState);
  }

  @Override
  protected RuleState createRuleState(
      FlowPath analyzedPath, ITrackedSetFactory trackedSetFactory) {
    return new EofCompRuleState(analyzedPath, trackedSetFactory);
  }

  /**
   * Per-path state whose three maps are keyed by the tracked-set index that handleMethodExit
   * assigns, so key i in each map describes the i-th tracked set.
   */
  class EofCompRuleState extends RuleState {

    private HashMap<Integer, Integer> _noOfOmittedElements = new HashMap<Integer, Integer>();
    private HashMap<Integer, String> _methodName = new HashMap<Integer, String>();
    private HashMap<Integer, ViolationPathComments> _importantElementsComments =
        new HashMap<Integer, ViolationPathComments>();

    public EofCompRuleState(final FlowPath trace, final ITrackedSetFactory trackedSetFactory) {
      super(trace, trackedSetFactory);
    }

    public void putMethodName(final int key, final String value) {
      _methodName.put(key, value);
    }

    public String getMethodName(final int key) {
      return _methodName.get(key);
    }

    public void putNoOfOmittedElements(final int key, final int value) {
      _noOfOmittedElements.put(key, value);
    }

    /**
     * Creates the comment collection for a tracked set on first use, then appends the text under
     * the element's number; several comments can pile up for the same set.
     */
    public void putImportantElementsComments(
        final Integer key, final IFlowPathElementPointer element, final String importantElements) {
      ViolationPathComments commentsMap = _importantElementsComments.get(key);
      if (commentsMap == null) {
        commentsMap = new ViolationPathComments();
      }
      commentsMap.append(element.getElementNumber(), importantElements);
      _importantElementsComments.put(key, commentsMap);
    }

    public ViolationPathComments getImportantElementsComments(final Integer key) {
      return _importantElementsComments.get(key);
    }

    /**
     * The stored Integer is unboxed, so the key must have been stored first, as handleMethodExit
     * does for each set it creates.
     */
    public int getNoOfOmittedElements(final int key) {
      return _noOfOmittedElements.get(key);
    }

    /**
     * Regions produced by casting a tracked value go into the default tracked set;
     * handleDefinition and handleSwitch test membership here before searching the per-call sets.
     */
    public void addRegionToCastTrackedSet(final Region region) {
      getDefaultTrackedSet().add(region);
    }

    public boolean ifCastTrackedSetContainRegion(final Region region) {
      return getDefaultTrackedSet().contains(region);
    }

    @Override
    public IDeepCloneable deepClone(final IdentityHashMap clones) throws CloneNotSupportedException {
      // Each map is rebuilt so that puts made on the clone and on the original stay apart; Integer
      // and String values are immutable and can be shared.
      final EofCompRuleState cloned = (EofCompRuleState) super.deepClone(clones);
      cloned._noOfOmittedElements = new HashMap<Integer, Integer>();
      for (final Integer key : _noOfOmittedElements.keySet()) {
        cloned._noOfOmittedElements.put(key, _noOfOmittedElements.get(key));
      }
      cloned._methodName = new HashMap<Integer, String>();
      for (final Integer key : _methodName.keySet()) {
        cloned._methodName.put(key, _methodName.get(key));
      }
      cloned._importantElementsComments = new HashMap<Integer, ViolationPathComments>();
      for (final Integer key : _importantElementsComments.keySet()) {
        // Comments are re-appended into a fresh ViolationPathComments per key, because
        // putImportantElementsComments appends into the existing collection; the individual
        // comment objects are reused.
        final ViolationPathComments localElementsComments = new ViolationPathComments();
        for (final Integer element : _importantElementsComments.get(key).keySet()) {
          for (final ViolationPathElementComment comment :
              _importantElementsComments.get(key).get(element)) {
            localElementsComments.append(element, comment);
          }
        }
        cloned._importantElementsComments.put(key, localElementsComments);
      }
      return cloned;
    }
  }

  private class EofCompViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    /**
     * The integer -1, looked for among switch case constants and comparison operands.
     */
    private static final int _EOF = -1;

    protected EofCompViolationDetector(final RuleState ruleState) {
      super(ruleState);
    }

    /**
     * When the called method matches the model, the variable receiving its result gets its own
     * tracked set.
     */
    private void handleMethodExit(final MethodExit methodExit) {
      final EofCompRuleState ruleState = (EofCompRuleState) getState();
      final IMethodDescriptor methodDescriptor =
          _checkReturnMatcher.getAssociatedObject(
              methodExit.getMethodCall(), methodExit.getTargetMethod(), ruleState.getSimulationState());
      if (methodDescriptor != null) {
        final ILValue variable = methodExit.getMethodCall().getDefinedVariable();
        final TrackedSet newTrackedSet = ruleState.addNewTrackedSet();
        newTrackedSet.add(getRegion(variable));
        // Index of the set just added, taken as the last in the list; it keys the name and count
        // stored below.
        final int idx = ruleState.getTrackedSetsArrayList().size() - 1;
        ruleState.putMethodName(idx, methodExit.getTargetMethod().getName());
        // Stores the number of path elements before this exit (size minus one); findAndViolate
        // passes it as the omitted count when this set is reported.
        ruleState.putNoOfOmittedElements(idx, getPath().getSize() - 1);
      }
    }

    private void handleDefinition(final ISingleDefinition definition) {
      final EofCompRuleState ruleState = (EofCompRuleState) getState();
      final IExpression expression = definition.getDefiningExpression();
      // Cast branch, e.g. c = (char) r where r holds a tracked call result.
      if (expression instanceof CastOperatorExpression) {
        final ISimpleExpression val = ((CastOperatorExpression) expression).getValues()[0];
        if (val instanceof ILValue) {
          TrackedSet currentTrackedSet = null;
          // Index 0 is skipped; the search from 1 finds the first per-call set holding the cast
          // operand and attaches to the current element, for that set, a comment naming the source
          // and target types.
          for (int i = 1; i < ruleState.getTrackedSetsArrayList().size(); i++) {
            if (ruleState.getTrackedSetsArrayList().get(i).contains(getRegion((ILValue) val))) {
              currentTrackedSet = ruleState.getTrackedSetsArrayList().get(i);
              final String typeFrom = ((ILValue) val).getType().getName();
              final String typeTo =
                  ((CastOperatorExpression) expression).getTypeOperand().getName();
              ruleState.putImportantElementsComments(
                  i,
                  getPath().getLastElementPointer(),
                  UFormat.format(Messages.INVALID_CASTING, typeFrom, typeTo));
              break;
            }
          }
          // The cast result joins that set so later reports name the same method, and it is marked
          // in the default set, which comparisons and switches check; casting an untracked value,
          // or a cast with no defined variable, adds nothing.
          if (currentTrackedSet != null && definition.getDefinedVariable() != null) {
            final Region region = getRegion(definition.getDefinedVariable());
            currentTrackedSet.add(region);
            ruleState.addRegionToCastTrackedSet(region);
          }
          return;
        }
      } else {
        // Non-cast branch: only a binary comparison with -1 on one side goes on, e.g. c != -1
        // gives idx 0, so values[0] (c) is checked.
        final int idx = getVariableIndex(expression);
        if (idx == -1) {
          return;
        }
        final ISimpleExpression value = ((BinaryOperatorExpression) expression).getValues()[idx];
        if (value instanceof ILValue) {
          final Region region = getRegion((ILValue) value);
          // Only values that went through a cast are reported; comparing an uncast tracked result
          // with -1 raises nothing.
          if (ruleState.ifCastTrackedSetContainRegion(region)) {
            findAndViolate(ruleState, region, value);
          }
        }
      }
    }

    private void handleSwitch(final ISwitchStatement switchStatement) {
      final EofCompRuleState ruleState = (EofCompRuleState) getState();
      // Only the first accessed value, the switch selector, is examined.
      final ISimpleExpression switchSimpleExpression = switchStatement.getAccessedValues()[0];
      if (switchSimpleExpression instanceof ILValue) {
        final Region switchRegion = getRegion((ILValue) switchSimpleExpression);
        if (!ruleState.ifCastTrackedSetContainRegion(switchRegion)) {
          return;
        }
        final SwitchCase[] switchCases = switchStatement.getCases();
        // Each integer case equal to -1 reports, with the case constant as the flagged expression;
        // non-integer constants and other values are ignored.
        for (SwitchCase sCase : switchCases) {
          final Constant caseConstant = sCase.getConstant();
          if (caseConstant instanceof IntegerConstant) {
            final IntegerConstant integerConstant = (IntegerConstant) caseConstant;
            final int intConstantValue = integerConstant.getNumber().intValue();
            if (intConstantValue == _EOF) {
              final Region region = switchRegion;
              findAndViolate(ruleState, region, caseConstant);
            }
          }
        }
      }
    }

    @Override
    public void postSimulation(final IPathElement pathElement) {
      // The base detector handles the element first; then the first type test that matches picks
      // the single handler that runs.
      super.postSimulation(pathElement);
      if (pathElement instanceof MethodExit) {
        handleMethodExit((MethodExit) pathElement);
      } else if (pathElement instanceof ISingleDefinition) {
        handleDefinition((ISingleDefinition) pathElement);
      } else if (pathElement instanceof ISwitchStatement) {
        handleSwitch((ISwitchStatement) pathElement);
      }
    }

    /**
     * Returns the operand index holding the compared value, or -1: [c, -1] gives 0; [-1, c] gives
     * 1; [-1, -1] sets 1 and then resets it to -1; no -1 operand, or an operator outside
     * _OPERATORS, gives -1.
     */
    private int getVariableIndex(final IExpression expression) {
      if (expression instanceof BinaryOperatorExpression) {
        final Operator operator = ((BinaryOperatorExpression) expression).getOperator();
        if (!Arrays.asList(_OPERATORS).contains(operator)) {
          return -1;
        }
        final ISimpleExpression[] values = ((BinaryOperatorExpression) expression).getValues();
        // if -1 is placed at first position, variable will be at second one
        int result = -1;
        if (values[0] instanceof IntegerConstant
            && ((IntegerConstant) values[0]).getValue().intValue() == _EOF) {
          result = 1;
        }
        // if -1 is placed at second position, variable will be at first one
        if (values[1] instanceof IntegerConstant
            && ((IntegerConstant) values[1]).getValue().intValue() == _EOF) {
          result = (result == -1) ? 0 : -1;
        }
        return result;
      }
      return -1;
    }

    /**
     * Reports against the first per-call set, from index 1 upward, that contains the region,
     * filling message pattern 0 with that set's method name and passing its omitted count and
     * comments; a region found in no set produces nothing.
     */
    private void findAndViolate(
        final EofCompRuleState ruleState, final Region regionToFind, final ISimpleExpression value) {
      for (int i = 1; i < ruleState.getTrackedSetsArrayList().size(); i++) {
        final TrackedSet trackedSet = ruleState.getTrackedSetsArrayList().get(i);
        if (trackedSet.contains(regionToFind)) {
          violateAndContinueFlow(
              UFormat.format(
                  EofCompEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                  ruleState.getMethodName(i)),
              value,
              ruleState.getNoOfOmittedElements(i),
              ruleState.getImportantElementsComments(i));
          return;
        }
      }
    }

    /**
     * Equality and ordering comparisons; other operators applied to -1 are not treated as a check.
     */
    private final Operator[] _OPERATORS =
        new Operator[] {
          BinaryOperator.EQUAL,
          BinaryOperator.NOT_EQUAL,
          InequalityOperator.GREATER_THAN,
          InequalityOperator.GREATER_THAN_OR_EQUAL,
          InequalityOperator.GREATER_THAN_OR_EQUAL_IMPLICIT,
          InequalityOperator.LESS_THAN,
          InequalityOperator.LESS_THAN_OR_EQUAL,
          InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT
        };
  }
}
