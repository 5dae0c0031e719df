package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Can be used to get map of values that are used by instruction on path.
 * Every used value occurring in a tracked set is member of <code>_usedValues</code> on return. 
 */
public class MultipleValueUsageDetector
{	
	/**
	 * This method detects the used values that are contained in tracked sets.
	 * 
	 * @param element represents instruction from path
	 * @param ruleState current ruleState (used to get tracked sets)
	 * 
	 * @return map of detected values to indices of their tracked sets
	 */
	public static Map<ILValue, Integer> getUsedValues(IPathElement element, SimulationBasedRuleEnforcer.RuleState ruleState) {
        // A method exit uses no values, so an empty map is returned without traversal.
        if (element instanceof MethodExit) {
            return new LinkedHashMap<ILValue, Integer>();
        }
		Map<ILValue, Integer> usedValues = new LinkedHashMap<ILValue, Integer>();
		LValuesUsageTraverser usageTraverser = new LValuesUsageTraverser(ruleState, usedValues);
		usageTraverser.traverse(element);
		return usedValues;
	}

	private MultipleValueUsageDetector()
	{}

	
	/**
	 * Responsible for traversing element (instruction) object and detecting lvalues that are contained in tracked sets.
	 */
	private static final class LValuesUsageTraverser {

		private final SimulationBasedRuleEnforcer.RuleState _ruleState;
		private final Map<ILValue, Integer> _usedValues;

		private LValuesUsageTraverser(SimulationBasedRuleEnforcer.RuleState state, Map<ILValue, Integer> usedValues) {
			_ruleState = state;
			_usedValues = usedValues;
		}

		/**
		 * Gets index (starting from zero) of tracked set (which contains region it represents).
		 * 
		 * @param region
		 * @return index (or <code> -1 </code> if tracked set could not be found)
		 */
		private int getTrackedSetIndex(Region region){
			// A null region, which cannot be in any set, gives -1.
			if(region == null){
				return -1;	
			}
			int index = 0; //iterator
			// The index is the position in the tracked set list, so the first set containing the
			// region wins.
			for (TrackedSet trackedSet : _ruleState.getTrackedSetsArrayList()) {
				if (trackedSet.contains(region)) {
						return index;
				}
				index++;
			}
			return -1;
		}

		/**
		 * Gets index (starting from zero) of tracked set which contains the region of the lvalue
		 * or, failing that, the reference target of that region.
		 *
		 * @param lvalue
		 * @return index (or <code> -1 </code> if tracked set could not be found)
		 */
		private int getUsedValuesThatAreInTrackedSet(ILValue lvalue) {
			ISimulationContext context = _ruleState.getSimulationContext();
			PathSimulationState state = context.getSimulationState();
			Region definedRegion = USimulationStateReading.getRegion(state, lvalue);

			int index = getTrackedSetIndex(definedRegion);
			if(index != -1){
				return index;
			}

			// Falls back to the region the lvalue refers to, so a pointer to tracked data also
			// counts as a use.
			Region targetRegion = USimulationStateReading.getReferenceTarget(_ruleState.getSimulationState(), definedRegion);
			index = getTrackedSetIndex(targetRegion);
			if(index != -1){
				return index;
			}
			return -1;
		}

		/**
		 * Method traverse the element and detects all defined and accessed lvalues.
		 * 
		 * @param element
		 */
		private void traverse(IPathElement element) {

			IDefinition definition = UControlFlowElement.getDefinition(element);
			boolean skipAccessed = false;
			if (element instanceof MethodCallPathElement) {
				IMethodCall methodCall = ((MethodCallPathElement)element).getMethodCall();

				// For calls only the path to the target object is visited here, not the target
				// itself; that is done after parameters and the defined variable.
				visitDereferencedAndIndices(methodCall.getTargetObject());

				ISimpleExpression[] parameters = methodCall.getParameters();
				for (ISimpleExpression parameter : parameters) {
					visitUsed(parameter);
				}

				// The defined variable is written, not read, so only the pointers and indices
				// needed to reach it count as used.
				visitDereferencedAndIndices(methodCall.getDefinedVariable());

				ITyped type = methodCall.getTargetObject();
				if (type instanceof ILValue) {
					visitDereferencedAndIndices(type);
					visit((ILValue) type);
				}
				// Calls return here, so the accessed values and definitions below are never
				// visited for them.
				return;

			} else if (definition != null) {
				IExpression definingExpression = definition.getDefiningExpression();
				if (definingExpression instanceof OperatorExpression) {
					Operator operator = ((OperatorExpression)definingExpression).getOperator();
					// Taking an address does not read the operand's value, so the generic accessed
					// values are skipped in favour of the operand alone.
					if (operator == UnaryOperator.ADDRESS) {
						ISimpleExpression expression = definingExpression.getValues()[0];
						if (expression instanceof ILValue) {
							visitDereferencedAndIndices(expression);
							visit((ILValue) expression);
						}
						skipAccessed = true;
					}
				}
			}

			if (!skipAccessed) {
				ISimpleExpression[] accessedValues = element.getCfgElement().getAccessedValues();
				for (ISimpleExpression accessedValue : accessedValues) {
					visitUsed(accessedValue);
				}
			}

			// Defined variables count only through the pointers, parents and indices used to
			// locate them, not as values themselves.
			if (definition == null) {
				return;
			}

			ILValue[] definedVariables = definition.getDefinedVariables();
			for (ILValue definedVariable : definedVariables) {
				visitDereferencedAndIndices(definedVariable);
			}
		}

		/**
		 * Responsible for detecting and adding used value to <code> _usedValues </code> 
		 */
		private void visit(ILValue lvalue) {
			int index = getUsedValuesThatAreInTrackedSet(lvalue);
			if(index != -1){
				// A later visit of the same lvalue overwrites the index, but the map keeps its
				// first insertion order.
				_usedValues.put(lvalue, index);
			}
		}


		/**
		 * This method visit dereferenced expression. If the expression is not <code> ILValue </code> nothing is done.
		 */
		private void visitDereferencedAndIndices(ISimpleExpression expression) {
			if (!(expression instanceof ILValue)) {
				return;
			}

			ILValue lvalue = (ILValue)expression;

			// Dereferencing reads the pointer, so it is treated as a full use.
			if (lvalue instanceof PointerDeref) {
				visitUsed(((PointerDeref)lvalue).getPointer());
			} else if (lvalue instanceof FieldAccess) {
				ILValue parentVariable = ((FieldAccess)lvalue).getParent();
				visit(parentVariable);
				visitDereferencedAndIndices(parentVariable);
			} else if (lvalue instanceof ArrayElementAccess) {
				ILValue array = ((ArrayElementAccess)lvalue).getArray();
				// A true array's storage is part of the lvalue, so it is visited directly;
				// otherwise the base is a pointer value that is read.
				if (array.getType().isArray()) {
					visit(array);
					visitDereferencedAndIndices(array);
				} else {
					visitUsed(array);
				}

				ITyped index = ((ArrayElementAccess)lvalue).getIndex();
				visitUsed(index);
			}
		}

		/**
		 * This method visit used expression. If the expression is not <code> ILValue </code> nothing is done.
		 */
		private void visitUsed(ISimpleExpression expression) {
			// Reading a length counts as using the array itself.
			if (expression instanceof ArrayLengthAccess) {
				expression = ((ArrayLengthAccess) expression).getArray();
			}

			if (!(expression instanceof ILValue)) {
				return;
			}

			ILValue lvalue = (ILValue) expression;
			// Nested pointers and indices are recorded before the lvalue itself.
			visitDereferencedAndIndices(expression);
			visit(lvalue);
		}

	}

}
