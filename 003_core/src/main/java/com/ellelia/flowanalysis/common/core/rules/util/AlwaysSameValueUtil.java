/*
 * Static helpers for a rule that reports conditions whose value is the same on every simulated
 * path. getMainConditionsMap chooses the conditionals to check and maps each one to the sorted set
 * of CFG element indices that compute its control value. It follows temporaries backwards through
 * single-predecessor chains and across branch merges. With the no-if option it also wraps returns,
 * throws and assignments in dummy conditionals, then folds overlapping sets so that only the outer
 * conditions remain. simulate collects, in a map shared across calls, the distinct constants each
 * conditional evaluates to, and getMessage turns one recorded value into report text and violation
 * data.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueDummyConditional;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.presentation.SimpleExpressionDumper;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

public class AlwaysSameValueUtil {
    public static final String VIOLATE_ON_INNER_CONDITIONS = "violateOnInnerConditions"; //$NON-NLS-1$
    public static final String VIOLATE_ON_CONSTANT_CONDITION = "violateOnConstantCondition"; //$NON-NLS-1$
    public static final String EXCEPT_INFINITE_LOOPS = "exceptInfiniteLoops"; //$NON-NLS-1$
    public static final String EXCEPT_DO_WHILE_FALSE_LOOPS = "exceptDoWhileFalseLoops"; //$NON-NLS-1$
    public static final String VIOLATE_ON_NO_IF = "violateOnNoIf"; //$NON-NLS-1$

    /**
     * Mask of element flags. shouldAnalyze rejects any element that carries at least one of these
     * flags before it makes any other check. The field is public and not final, so code outside
     * this class can reassign it.
     */
    public static long FLAGS_EXCLUDING_VIOLATIONS = 279223207936L;
    
    /**
     * Decides whether an element may be reported. Flagged elements and most compiler-generated
     * elements are rejected. Non-conditionals, and conditionals whose control value is not a
     * primitive constant, are accepted. Constant loop conditions are accepted unless the matching
     * loop option disables them.
     */
    public static boolean shouldAnalyze(IControlFlowElement element, boolean violateOnInfiniteLoops, boolean violateOnDoWhileFalseLoops) {
        if (UCfeFlags.isAnyOf(element, FLAGS_EXCLUDING_VIOLATIONS)) {
            return false;
        }

        // Compiler-generated elements are skipped, with one exception: a simple assignment whose
        // defining expression is a cast is still analysed.
        if (UCfeFlags.testFlag(element, UCfeFlags.COMPILER_GENERATED) &&
                (!(element instanceof ISimpleAssignment) ||
                !(((ISimpleAssignment)element).getDefiningExpression() instanceof CastOperatorExpression)))
        {
            return false;
        }
        
        if (!(element instanceof IConditional)) {
            return true;
        }
        
        final IConditional conditional = (IConditional) element;
        
        ISimpleExpression controlValue = conditional.getControlValue();
        if (!(controlValue instanceof PrimitiveConstant)) {
            return true;
        }
        
        // When both loop options are on, no loop exemption can apply, so there is no need to
        // inspect the constant.
        if (violateOnInfiniteLoops && violateOnDoWhileFalseLoops) {
            return true;
        }
        
        PrimitiveConstant constant = (PrimitiveConstant)controlValue;
        
        if (conditional instanceof IIfStatement && UCfeFlags.testFlag(conditional, UCfeFlags.LOOP_CONDITION)) {
            String sExpr = constant.getExpression();
            // The exemption only applies when the constant's source text is absent, "0" or "1". A
            // loop condition written any other way is still analysed.
            if (sExpr == null || "0".equals(sExpr) || "1".equals(sExpr)) { //$NON-NLS-1$ //$NON-NLS-2$
                if (constant.isTrue() && !violateOnInfiniteLoops) {
                    return false;
                }
                // For example, a do-while whose loop condition is the constant false returns false
                // here when violateOnDoWhileFalseLoops is off. A true constant returns false
                // earlier when violateOnInfiniteLoops is off.
                if (!constant.isTrue() && UControlFlowElement.isDoWhile((IIfStatement) conditional) && !violateOnDoWhileFalseLoops) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Builds the report text for a conditional that always took the single value `value` on path
     * p, and records the variable text, the evaluation and the constant marker in violationData.
     */
    public static String getMessage(IConditional conditional,
                                    FlowPath p,
                                    PrimitiveConstant value,
                                    String[] aMessages,
                                    AlwaysSameValueRuleEnforcerData.ViolationData violationData)
    {
        int index = 0;
        
        // Message slot 0 is used for a computed control value and slot 1 for a literal constant,
        // so aMessages needs two entries whenever constants can occur.
        if (conditional.getControlValue() instanceof Constant) {
            index = 1;
        }
        
        String presentationExpression;
        if (conditional instanceof AlwaysSameValueDummyConditional) {
            presentationExpression = SimpleExpressionDumper.getPresentationForExpression(p, ((AlwaysSameValueDummyConditional)conditional).getExpressionForMessage(), null);
        } else {
            presentationExpression = SimpleExpressionDumper.getPresentationForExpression(p, conditional.getControlValue(), null);
        }
        // If no presentation text can be built, the method returns null before touching
        // violationData.
        if (presentationExpression == null) {
            return null;
        }
        // For a constant, its own source text, when present, replaces the generated presentation.
        if (conditional.getControlValue() instanceof Constant) {
            String constantExpression = ((Constant)conditional.getControlValue()).getExpression();
            presentationExpression = constantExpression == null ? presentationExpression : constantExpression;
            violationData.setConstantValue(true);
        }
        
        violationData.setVariable(presentationExpression);
        
        String sMessage;
        // A switch reports the constant's value object as text. An if reports true or false. The
        // same text is stored as the evaluation.
        if (conditional instanceof ISwitchStatement) {
            sMessage = UFormat.format(aMessages[index],
                    new Object[] {
                            presentationExpression,
                            value.getValueObject().toString() });
            violationData.setEvaluation(value.getValueObject().toString());
        } else {
            sMessage = UFormat.format(aMessages[index],
                    new Object[] {
                            presentationExpression,
                            Boolean.valueOf(value.isTrue()) });
            violationData.setEvaluation(Boolean.toString(value.isTrue()));
        }
        
        return sMessage;
    }
    
    /**
     * Copies p element by element into a new path. The first element creates the path with an
     * initialised building context and takes over p's state, and later elements are appended in
     * order. An empty p yields null.
     */
    public static FlowPath getSimpleFlowPath(FlowPath p) {
        FlowPath result = null;
        
        for (Iterator it = p.iterator(); it.hasNext();) {
            IPathElement pe = (IPathElement) it.next();
            if (result == null) {
                result = FlowPath.createPathWithInitializedPathBuildingContext(pe);
                result.setState(p.getState());
            } else {
                result.appendLast(pe);
            }
        }
        
        return result;
    }
    
    /**
     * Records each distinct constant seen for a conditional. A map of size 1 means every call so
     * far produced the same constant, and its FlowPath is a copy of the first path that produced
     * it. Size 2 or more means the value varies, and later calls return at once.
     */
    public static void simulate(Map<IConditional, Map<PrimitiveConstant, FlowPath>> possibleEvaluations, IConditional conditional, ISimulationContext simulationContext) {
        Map<PrimitiveConstant, FlowPath> values = possibleEvaluations.get(conditional);
        if (values == null) {
            values = new HashMap<PrimitiveConstant, FlowPath>();
            possibleEvaluations.put(conditional, values);
        }
        
        if (values.size() > 1) {
            // Nothing more to do
            return;
        }
        
        ISimpleExpression controlValue = conditional.getControlValue();
        Value value = USimulationState.getValue(simulationContext, controlValue);
        
        if (value instanceof PrimitiveConstant) {
            final PrimitiveConstant constant = (PrimitiveConstant)value;
            // Example: true on the first path stores {true: copy of path}. A second true leaves
            // the map unchanged. A later false adds {false: null}, giving size 2.
            if (values.size() == 0) {
                values.put(constant, getSimpleFlowPath(simulationContext.getCurrentElement().getFlowPath()));
            } else {
                PrimitiveConstant oldValue = values.entrySet().iterator().next().getKey();
                if (!oldValue.equals(constant)) {
                    values.put(constant, null);
                }
            }
        } else {
            // Adding both booleans makes the size at least 2, so the conditional can no longer be
            // reported as constant.
            final ILanguageDialect langDialect = simulationContext.getLanguageDialect();
            // Value is not constant: treat both boolean outcomes as possible
            values.put(BooleanConstant.get(langDialect.getPrimitiveBoolean(), true), null);
            values.put(BooleanConstant.get(langDialect.getPrimitiveBoolean(), false), null);
        }
        
    }

    /**
     * If the defining expression reads exactly one distinct temporary, that temporary is returned
     * so the trace can continue through it. For example, t2 = t1 + 3 gives t1. If it reads none or
     * several temporaries, temp is returned unchanged, which callers treat as the end of the
     * chain.
     */
    private static ISimpleExpression substituteDefinedVariable(ISingleDefinition cfe, ISimpleExpression temp) {
        Set<TemporaryVariable> rightTemps = new HashSet<>();
        for (ISimpleExpression right : cfe.getDefiningExpression().getValues()) {
            if (right instanceof TemporaryVariable) {
                rightTemps.add((TemporaryVariable)right);
            }
        }

        final ISimpleExpression nextTemp;
        if (rightTemps.size() == 1) {
            nextTemp = rightTemps.iterator().next();
        } else {
            nextTemp = temp;
        }
        return nextTemp;
    }

    /**
     * Walks backwards while there is exactly one predecessor and adds every element passed to
     * result, whether or not it is related to temp. On reaching the definition of temp, it
     * switches to the single temporary that definition reads, or stops there. It returns the
     * element where it stopped and the last temporary traced, and it mutates result.
     */
    private static Pair<IControlFlowElement,ISimpleExpression> addElementsUpToTemporaryVariableDefinition(ISimpleExpression temp, Set<Integer> result, IControlFlowElement element) {
        while (element.getPreviousFlowElements().length == 1) {
            element = element.getPreviousFlowElements()[0];
            result.add(element.getCfg().getCfeIndex(element));
            if (!(element instanceof ISingleDefinition)) {
                continue;
            }
            final ISingleDefinition cfe = (ISingleDefinition) element;
            if (!temp.equals(cfe.getDefinedVariable())) {
                continue;
            }

            final ISimpleExpression nextTemp = substituteDefinedVariable(cfe, temp);
            if (temp.equals(nextTemp)) {
                return new Pair(element, temp);
            } else {
                temp = nextTemp;
            }
        }
        return new Pair(element, temp);
    }

    /**
     * Collects the indices of the element and of the elements feeding its control value. A merge,
     * where the control temporary is assigned on several IF_CONTROL branches, pulls in the whole
     * branching region back to its first if.
     */
    private static Set<Integer> getElements(IControlFlowElement element, ISimpleExpression controlValue) {
        // A TreeSet keeps indices ascending. removeInnerConditions relies on the first one it
        // iterates being the smallest.
        Set<Integer> result = new TreeSet<>();
        result.add(element.getCfg().getCfeIndex(element));
        if (element instanceof ISimpleAssignment) {
            final ISimpleAssignment assignment = (ISimpleAssignment) element;
            // An assignment stands for its own condition. If it reads no single temporary, the
            // substitute equals its own defined variable and only the assignment itself is
            // returned.
            controlValue = substituteDefinedVariable(assignment, assignment.getDefinedVariable());
            if (controlValue.equals(assignment.getDefinedVariable())) {
                return result;
            }
        }

        if (!(controlValue instanceof TemporaryVariable)) {
            return result;
        }
        TemporaryVariable temp = (TemporaryVariable)controlValue;
        Pair<IControlFlowElement,ISimpleExpression> pair = addElementsUpToTemporaryVariableDefinition(temp, result, element);
        element = pair.getFirst();

        boolean complexIf = false;
        for (IControlFlowElement prev : element.getPreviousFlowElements()) {
            // complexIf is true when the stopping element is a merge, meaning a predecessor
            // defines the traced temporary under IF_CONTROL.
            complexIf |= prev instanceof ISingleDefinition && pair.getSecond().equals(((ISingleDefinition) prev).getDefinedVariable()) && UControlFlowElement.checkFlag(prev, UCfeFlags.IF_CONTROL);
        }

        if (!complexIf) {
            return result;
        }

        // Breadth-first backward walk from the merge's predecessors. added makes each element
        // enter the queue at most once, and visited holds the elements expanded in earlier rounds.
        Queue<IControlFlowElement> actualElements = new LinkedList<IControlFlowElement>();
        Set<IControlFlowElement> added = new HashSet<IControlFlowElement>();
        Set<IControlFlowElement> visited = new HashSet<IControlFlowElement>();
        for (IControlFlowElement prev : element.getPreviousFlowElements()) {
            result.add(element.getCfg().getCfeIndex(prev));
            actualElements.add(prev);
            added.add(prev);
        }

        boolean changed = true;
        // The walk runs round by round until one element remains or a round makes no progress.
        while (changed && actualElements.size() > 1) {
            changed = false;
            int size = actualElements.size();
            Set<IControlFlowElement> addVisited = new HashSet<IControlFlowElement>();
            while (--size >= 0) {
                IControlFlowElement act = actualElements.poll();
                if (act instanceof IIfStatement) {
                    IIfStatement ifStatement = (IIfStatement) act;
                    // An if is expanded only once both its branches have been expanded, so the
                    // walk cannot climb past a branch that still has unvisited elements below it.
                    if (!visited.contains(ifStatement.getThenFlowElement()) || !visited.contains(ifStatement.getElseFlowElement())) {
                        actualElements.add(act);
                        continue;
                    }
                }
                changed = true;
                addVisited.add(act);
                for (IControlFlowElement prev : act.getPreviousFlowElements()) {
                    if (added.add(prev)) {
                        result.add(element.getCfg().getCfeIndex(prev));
                        actualElements.add(prev);
                    }
                }
            }
            // Visited grows only at the end of a round. An if whose branches both finished in this
            // round therefore waits until the next round.
            visited.addAll(addVisited);
        }
        if (actualElements.size() == 1 && actualElements.peek() instanceof IIfStatement) {
            IIfStatement firstIf = (IIfStatement) actualElements.poll();
            if (firstIf.getControlValue() instanceof TemporaryVariable) {
                addElementsUpToTemporaryVariableDefinition((TemporaryVariable)firstIf.getControlValue(), result, firstIf);
            }
        } else {
            // An empty queue, a stalled round with several elements left, or a single element that
            // is not an if all end here.
            Logger.INSTANCE.error(element);
            throw new UnsupportedOperationException();
        }
        return result;
    }

    /**
     * The dummy's index set is computed from the dummy's control value, with the wrapped element
     * as the starting point.
     */
    private static void addDummyConditional(IControlFlowElement element, Map<IConditional, Set<Integer>> conditionToElements) {
        AlwaysSameValueDummyConditional dummyConditional = new AlwaysSameValueDummyConditional(element);
        conditionToElements.put(dummyConditional, getElements(element, dummyConditional.getControlValue()));
    }

    private static void addDummyConditionals(IMethodCfg cfg, boolean bViolateOnInfiniteLoops, boolean bViolateOnDoWhileFalseLoops, Map<IConditional, Set<Integer>> conditionToElements, Set<Integer> discardedConditionalsIndices) {
        // This snapshot is taken before the loop, so dummies added below do not stop later
        // elements from getting their own dummy. removeInnerConditions resolves those overlaps
        // afterwards.
        Set<Integer> conditionToElementsValues = new HashSet<Integer>();
        // Get set of values from map
        conditionToElements.entrySet().forEach(entry -> {
            conditionToElementsValues.addAll(entry.getValue());
        });
        for (IControlFlowElement element : cfg) {
            int index = element.getCfg().getCfeIndex(element);
            // The non-empty predecessor check matters because allMatch on an empty stream is true,
            // which would wrap every entry element.
            if (!conditionToElementsValues.contains(index) &&
                !discardedConditionalsIndices.contains(index) &&
                shouldAnalyze(element, bViolateOnInfiniteLoops, bViolateOnDoWhileFalseLoops) &&
                element.getPreviousFlowElements().length != 0)
            {
                // A return or throw qualifies when every incoming edge is an IF_CONTROL definition
                // of the very temporary it returns or throws, that is, a value chosen by
                // branching.
                if (element instanceof IReturnStatement) {
                    final IReturnStatement returnStatement = (IReturnStatement) element;
                    ISimpleExpression returnedValue = returnStatement.getReturnedValue();
                    if (returnedValue != null && Arrays.stream(element.getPreviousFlowElements()).allMatch(prev -> UCfeFlags.testFlag(prev, UCfeFlags.IF_CONTROL) &&
                        prev instanceof ISingleDefinition && ((ISingleDefinition) prev).getDefinedVariable() instanceof TemporaryVariable &&
                        returnedValue.equals(((ISingleDefinition) prev).getDefinedVariable())))
                    {
                        addDummyConditional(returnStatement, conditionToElements);
                        continue;
                    }
                }
                if (element instanceof IThrowStatement) {
                    final IThrowStatement throwStatement = (IThrowStatement) element;
                    ISimpleExpression thrownValue = throwStatement.getThrownValue();
                    if (Arrays.stream(element.getPreviousFlowElements()).allMatch(prev -> UCfeFlags.testFlag(prev, UCfeFlags.IF_CONTROL) &&
                        prev instanceof ISingleDefinition && ((ISingleDefinition) prev).getDefinedVariable() instanceof TemporaryVariable &&
                        thrownValue.equals(((ISingleDefinition) prev).getDefinedVariable())))
                    {
                        addDummyConditional(throwStatement, conditionToElements);
                        continue;
                    }
                }
                // An assignment qualifies when each incoming IF_CONTROL definition is read by its
                // expression, or when it computes a relational comparison directly.
                if (element instanceof ISimpleAssignment) {
                    final ISimpleAssignment definition = (ISimpleAssignment) element;
                    IExpression definingExpression = definition.getDefiningExpression();
                    if (Arrays.stream(definition.getPreviousFlowElements()).allMatch(prev -> UCfeFlags.testFlag(prev, UCfeFlags.IF_CONTROL) &&
                        prev instanceof ISingleDefinition && ((ISingleDefinition) prev).getDefinedVariable() instanceof TemporaryVariable &&
                        Arrays.asList(definingExpression.getValues()).contains(((ISingleDefinition) prev).getDefinedVariable())))
                    {
                        addDummyConditional(definition, conditionToElements);
                        continue;
                    }
                    if (definingExpression instanceof BinaryOperatorExpression) {
                        final BinaryOperatorExpression bop = (BinaryOperatorExpression) definingExpression;
                        if (UOperator.isAnyOf(bop.getOperator(), UOperator.BINARY_RELATIONAL)) {
                            addDummyConditional(definition, conditionToElements);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only the outermost conditions. For example, entry {3,4} inside other {3,4,5,6} is
     * dropped. For a partial overlap such as entry {2,3} and other {3,5}, 2 < 3, so other becomes
     * {2,3,5} and entry is dropped.
     */
    private static void removeInnerConditions(Map<IConditional, Set<Integer>> conditionToElements) {
        Iterator<Map.Entry<IConditional, Set<Integer>>> iter = conditionToElements.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<IConditional, Set<Integer>> entry = iter.next();
            boolean remove = false;
            for (Map.Entry<IConditional, Set<Integer>> other : conditionToElements.entrySet()) {
                // Identical sets pass the containsAll test, so neither entry removes the other.
                if (!other.getKey().equals(entry.getKey()) && !Collections.disjoint(entry.getValue(), other.getValue()) &&
                    !entry.getValue().containsAll(other.getValue()))
                {
                    if (other.getValue().containsAll(entry.getValue())) {
                        remove = true;
                        continue;
                    }
                    // The entry that starts earlier is merged into the other and dropped. When the
                    // entry starts later, both stay, and the other may absorb it on its own turn.
                    if (entry.getValue().iterator().next() < other.getValue().iterator().next()) {
                        other.getValue().addAll(entry.getValue());
                        remove = true;
                    }
                }
            }
            // Removal waits until the inner loop over the same entry set has finished, and removed
            // entries take no part in later comparisons.
            if (remove) {
                iter.remove();
            }
        }
    }

    /**
     * Returns the conditionals to check, each with its element indices. The order of the steps
     * matters: real conditionals are gathered first so that dummies avoid their elements, and
     * nesting is resolved only once the dummies exist.
     */
    public static Map<IConditional, Set<Integer>> getMainConditionsMap(IMethodCfg cfg, boolean bViolateOnInfiniteLoops, boolean bViolateOnDoWhileFalseLoops, boolean bViolateOnNoIf) {
        Map<IConditional, Set<Integer>> conditionToElements = new HashMap<IConditional, Set<Integer>>();
        Set<Integer> discardedConditionalsIndices = new HashSet<Integer>();
        // Excluded if and switch statements, and every other kind of conditional, have their
        // element sets recorded as discarded so that no dummy is later created inside them.
        for (IControlFlowElement element : cfg) {
            if (element instanceof IIfStatement || element instanceof ISwitchStatement) {
                final IConditional conditional = (IConditional) element;
                if (shouldAnalyze(conditional, bViolateOnInfiniteLoops, bViolateOnDoWhileFalseLoops)) {
                    conditionToElements.put(conditional, getElements(conditional, conditional.getControlValue()));
                } else {
                    discardedConditionalsIndices.addAll(getElements(conditional, conditional.getControlValue()));
                }
            } else if (element instanceof IConditional) {
                final IConditional conditional = (IConditional) element;
                discardedConditionalsIndices.addAll(getElements(conditional, conditional.getControlValue()));
            }
        }

        if (bViolateOnNoIf) {
            addDummyConditionals(cfg, bViolateOnInfiniteLoops, bViolateOnDoWhileFalseLoops, conditionToElements, discardedConditionalsIndices);
        }
        removeInnerConditions(conditionToElements);
        Iterator<Map.Entry<IConditional, Set<Integer>>> iter = conditionToElements.entrySet().iterator();

        // Drop conditionals that have a successor flagged with 8192
        while (iter.hasNext()) {
            Map.Entry<IConditional, Set<Integer>> entry = iter.next();
            // The break after remove ensures that each entry is removed at most once.
            for (IControlFlowElement element : entry.getKey().getPossibleNextFlowElements()) {
                if (UCfeFlags.testFlag(element, UCfeFlags.IF_CONTROL)) {
                    iter.remove();
                    break;
                }
            }
        }

        return conditionToElements;
    }
}
