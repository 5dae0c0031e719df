/*
 * Reports a possibly null value that the code itself tests shortly before throwing
 * System.ArgumentNullException. The enforcer reuses the .NET null-reference machinery, turns
 * dereference reporting off and installs its own violation detector. At each path element that
 * detector runs the inherited checks. At a throw of that exception it also walks back along the
 * path to the latest assignment of a null comparison that is directly followed by an if. It then
 * takes the region of the compared value and reports when that region may be null and its tracked
 * cause lies at an element other than the check.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.npe.NullPointerRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.HashSet;

/**
 * DotNet ArgumentNullException rule. The rule analyser detects following issues:
 * <p>
 * <ul>
 * <li>Potential null tested shortly before construction of ArgumentNullException.</li>
 * </ul>
 */
public class DotNetArgumentNullRuleEnforcer extends DotNetNullReferenceRuleEnforcer {

	/**
	 * Compared by exact name against the static type of the thrown value, so a differently named
	 * subclass does not match.
	 */
	public final static String SYSTEM_ANE = "System.ArgumentNullException";

	public DotNetArgumentNullRuleEnforcer(DotNetAnParametersManager dotNetNrParametersManager,
			IRuleDescriptor ruleDescriptor) {
		super(dotNetNrParametersManager, ruleDescriptor);
	}
	
	@Override
	protected boolean shouldReportOnDereference() {
		// Dereference reporting is off for this rule; the detector adds the throw-site check
		// instead.
		return false;
	}
	
	@Override
	protected RegionPropagationTraverseAllRuleEnforcer.RegionPropagationTraverseAllVD createViolationDetector(
			SimulationBasedRuleEnforcer.RuleState ruleState) {
		return new ArgumentNullDetector(ruleState);
	}
	
	/**
	 * Declared as an inner class so it can call the enclosing enforcer's canBeNull with the
	 * current rule state.
	 */
	private final class ArgumentNullDetector extends NullPointerRuleEnforcer.NullPointerRuleEnforcerVD {
		
		protected ArgumentNullDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}
		
		private boolean isSystemAneExceptionThrown(ITyped thrownValue) {
			final IModelGeneralType type = thrownValue.getType();
			// getType is used without a null check, so every thrown value must carry a type.
			return type.getName().equals(SYSTEM_ANE);
		}
		
		/**
		 * Tries to find potential nullness check pattern at given CFG element: "assignment to temporary,
		 * conditional that use the temporary". This structure follows:
		 * 
		 * <pre>
		 * {
		 *     var tmp = (a == null); // assignment
		 *     if (tmp) {             // conditional
		 *         throw new SystemAneExceptions(args);
		 *     }
		 * }
		 * </pre>
		 * 
		 * But it is possible that " tmp = (a == null)" has several path elements:
		 * 
		 * <pre>
		 * {
		 * 	   PARAM_POINTER(a) <-- POINTER
		 * 	   ZERO
		 *     tmp = EQ(a:PARAM_POINTER, 0)
		 *     if (tmp) {
		 *     	// ...
		 *     }
		 * }
		 * </pre>
		 * 
		 * So the finding should be done via the pointer
		 * 
		 * @param pointer
		 *            {@link IFlowPathElementPointer}
		 * @return {@link ThrowNullCheckInfo} returned if found nullness check pattern, otherwise null will
		 *         be return.
		 */
		private ThrowNullCheckInfo findNullCheckInfo(IFlowPathElementPointer pointer) {
			final IPathElement currPathElement = pointer.getPathElement();
			// On the last element there is no next element, so the assignment-then-if pair cannot
			// match there.
			final IPathElement nextPathElement = pointer.hasNext() ? pointer.getNext().getPathElement() : null;
			if (currPathElement instanceof ISimpleAssignment && nextPathElement instanceof IIfStatement) {
				ISimpleAssignment assignment = (ISimpleAssignment)currPathElement;
				IExpression expr = assignment.getDefiningExpression();
				// Rejects only this element; the caller keeps walking backwards.
				if (!(expr instanceof BinaryOperatorExpression))
					return null;
				BinaryOperatorExpression expression = (BinaryOperatorExpression)expr;
				ISimpleExpression[] values = expression.getValues();
				// Accepts an equality or inequality with exactly two operands; the branch that
				// leads to the throw is not examined.
				if (values.length == 2 && UOperator.isAnyOf(expression.getOperator(), UOperator.EQUAL_NOT_EQUAL)) {
					ISimpleExpression suspiciousExpr = null;
					// Null may be on either side, as in a == null or null == a; if neither operand
					// is null, suspiciousExpr stays null.
					if (NullReference.INSTANCE.equals(values[1]))
						suspiciousExpr = values[0];
					else if (NullReference.INSTANCE.equals(values[0]))
							suspiciousExpr = values[1];

					Region region = USimulationStateReading.getRegion(getPath().getSimulationState(),
							suspiciousExpr);
					// With no region there is no candidate. The stored element is the assignment,
					// which shouldViolate later compares with the cause element.
					return region != null ? new ThrowNullCheckInfo(region, currPathElement) : null;
				}
			}
			return null;
		}
		

		// Try to find suspicious null check
		private ThrowNullCheckInfo findNullCheckInfo() {
			//Check if path before throw contains "if(x==null)":
			IFlowPathElementPointer pointer = getPath().getLastElementPointer();
			// Runs from the last element back to the start of the path, so the match nearest
			// before the throw wins; returns null if no element matches.
			while (pointer != null) {
				ThrowNullCheckInfo nullCheckInfo = findNullCheckInfo(pointer);
				if (nullCheckInfo != null) {
					return nullCheckInfo;
				}
				pointer = pointer.getPrevious();
			}
			return null;
		}

		private boolean shouldViolate(TrackedSet trackedSet, ThrowNullCheckInfo throwNullCheckInfo) {
			// A report needs a tracked set for the region, and the enclosing enforcer must judge
			// the region possibly null in the current state.
			if (trackedSet != null
					&& DotNetArgumentNullRuleEnforcer.this.canBeNull(throwNullCheckInfo._nullCheckedRegion, getState())) {
				// A tracked set without a CAUSE_POINTER entry is never reported.
				if (!trackedSet.containsKey("CAUSE_POINTER")) {
					return false;
				}
				IFlowPathElementPointer causeElementPointer = (IFlowPathElementPointer)trackedSet
						.getValue("CAUSE_POINTER");
				IPathElement causeElement = causeElementPointer.getPathElement();
				// A cause at the comparison assignment itself is not reported; only a cause at a
				// different element is.
				if (causeElement.equals(throwNullCheckInfo._nullCheckElement)) {
					return false;
				}
				return true;
			}
			return false;
		}

		protected void preSimulation(IThrowStatement throwStatementElement) {
			if (!isSystemAneExceptionThrown(throwStatementElement.getThrownValue())) {
				return;
			}
			ThrowNullCheckInfo throwNullCheckInfo = findNullCheckInfo();
			if (throwNullCheckInfo == null) {
				return;
			}
			// A new empty HashSet is passed for every throw, so nothing carries over between
			// throws through this argument.
			TrackedSet trackedSet = getDangerousTrackedSet(throwNullCheckInfo._nullCheckedRegion,
					new HashSet<>());
			if (shouldViolate(trackedSet, throwNullCheckInfo)) {
				violate(throwNullCheckInfo._nullCheckedRegion, trackedSet);
			}
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// The inherited checks run first and their result is returned unchanged; the throw
			// check only adds reports.
			boolean result = super.preSimulation(element);
			if (element instanceof IThrowStatement) {
				this.preSimulation((IThrowStatement)element);
			}
			return result;
		}

		/**
		 * Pairs the region tested against null with the assignment element that holds the test;
		 * both are set once in the constructor.
		 */
		private class ThrowNullCheckInfo  {
	
			private IPathElement _nullCheckElement;
			
			private Region _nullCheckedRegion;
	
			public ThrowNullCheckInfo(Region nullCheckedRegion, IPathElement nullCheckElement) {
				this._nullCheckElement = nullCheckElement;
				this._nullCheckedRegion = nullCheckedRegion;
			}
		}
	}
}
