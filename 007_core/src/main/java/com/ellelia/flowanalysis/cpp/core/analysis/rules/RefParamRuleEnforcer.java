/*
 * Flags pointer parameters of non-virtual methods with C++ linkage that get dereferenced, unless
 * the pointer is also used in arithmetic, indexed as an array, passed to a call whose body is not
 * simulated, or seen to break a not-zero constraint. The path traversal calls preSimulation for
 * each element. On the second path element every parameter gets a tracked set holding its pointer
 * region, and later elements either record a candidate violation on the first dereference or clear
 * the set and switch reporting off for that parameter. Candidates and report flags live on the
 * enforcer and are shared by all paths, while the per-path dereference flags live in the cloned
 * rule state. postBuildPaths reports the candidates that are left, and each finished suspicious
 * point resets the shared lists.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.CppMemberPointerGeneralType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class RefParamRuleEnforcer
	extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	// One entry per method parameter, indexed like the tracked sets
	private List<Violation> _violations = new ArrayList<Violation>();
	/**
	 * Per-parameter switch. Once it is false for index i on any path, nothing is reported for that
	 * parameter, because this list belongs to the enforcer and is not cloned with the rule state.
	 */
	private List<Boolean> _reportViolations = new ArrayList<Boolean>();
	/**
	 * Constraint "value != 0", tested against each tracked region in checkBrokenConstraints.
	 */
	private final LValueSimpleConstraint _notZeroConstraint = new LValueSimpleConstraint(
	LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL, BigInteger.ZERO);
	
	public RefParamRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new RefParamViolationDetector(state);
	}
	
	private final class RefParamViolationDetector
		extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		private RefParamViolationDetector(RuleState ruleState) {
			super(ruleState);
		}
		
		/**
		 * Appends one slot to _derefFound, _violations and _reportViolations for each parameter,
		 * so index i in every list and in getTrackedSetsArrayList refers to parameter i. The first
		 * parameter reuses the default tracked set and each later one gets a new set. Example: for
		 * f(int* p, int n), set 0 holds p's region and set 1 stays empty, so n can never match.
		 */
		private void addTracked(final IPathElement spe) {
			final RefParamRuleState state = (RefParamRuleState)getState();
			boolean firstParam = true;
			for (final IParameter param : getPath().getFirstPathElement().getCfgElement().getCfg().getParameterScope().getParameters()) {
				final TrackedSet ts = firstParam ? state.getDefaultTrackedSet() : state.addNewTrackedSet();
				firstParam = false;
				state._derefFound.add(false);
				_violations.add(null);
				_reportViolations.add(true);
				final IModelGeneralType type = param.getType();
				// Member pointers and non-pointer types stay untracked, and a pointer with no
				// region in the current simulation state also leaves its set empty.
				if (type.isPointer() && !(type.getElementType() instanceof CppMemberPointerGeneralType)) {
					final Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), param);
					if (region != null) {
						ts.add(region);
					}
				}
			}
		}

		/**
		 * Clears every tracked set that holds the region and turns reporting off for that set's
		 * parameter; a null region does nothing.
		 */
		private void removeTracked(final Region region) {
			if (region == null) return;
			int reportViolationsIndex = -1;
			for (final TrackedSet ts : getState().getTrackedSetsArrayList()) {
				reportViolationsIndex++;
				if (ts.contains(region)) {
					_reportViolations.set(reportViolationsIndex, false);
					ts.clear();
				}
			}
		}
		
		/**
		 * Records at most one candidate violation per parameter, on the first dereference of a
		 * tracked region while reporting is still on, storing a clone of the current path with a
		 * message built from the parameter and method names.
		 */
		private void checkDereference(final ILValue lvalue) {
			final RefParamRuleState state = (RefParamRuleState)getState();
			final FlowPath path = getPath();
			int reportViolationsIndex = -1;
			final Region region = USimulationStateReading.getRegion(path.getSimulationState(), lvalue);
			for (final TrackedSet ts : state.getTrackedSetsArrayList()) {
				reportViolationsIndex++;
				// All four conditions must hold: the region is tracked, reporting is still on,
				// there has been no dereference yet on this path, and no candidate is already
				// stored from an earlier path.
				if (ts.contains(region) && _reportViolations.get(reportViolationsIndex) && !state._derefFound.get(reportViolationsIndex) && null == _violations.get(reportViolationsIndex)) {
					state._derefFound.set(reportViolationsIndex, true);
					final IMethodCfg cfg = path.getFirstPathElement().getCfgElement().getCfg();
					final IParameter param = cfg.getParameterScope().getParameters()[reportViolationsIndex];
					// The flag is set before this check, so a parameter that is not a Parameter is
					// marked as dereferenced without producing a message.
					if (!(param instanceof Parameter)) continue;
					final String msg = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {((Parameter)param).getName(), cfg.getMethod().getName()});
					final Violation v = new Violation(new FinishedFlowPath(path.clone()), RefParamRuleEnforcer.this, msg);
					_violations.set(reportViolationsIndex, v);
				}
			}
			// When the dereferenced value is itself a dereference, as *pp inside **pp, its pointer
			// pp is checked as well, so every level of indirection is tested against the tracked
			// sets.
			if (lvalue instanceof PointerDeref) {
				checkDereference(((PointerDeref)lvalue).getPointer());
			}
		}
		
		/**
		 * Covers dereferences that occur in a definition: writing through a pointer, calling a
		 * method on an lvalue object, and passing a dereferenced pointer as a call argument.
		 */
		private void checkDereference(final ISingleDefinition sd) {
			if (sd.getDefinedVariable() instanceof PointerDeref) {
				checkDereference(((PointerDeref)sd.getDefinedVariable()).getPointer());
			}
			final IExpression expr = sd.getDefiningExpression();
			if (expr instanceof IMethodCall) {
				final ITyped object = ((IMethodCall)expr).getTargetObject();
				if (object instanceof ILValue) {
					checkDereference((ILValue)object);
				}
				for (final ISimpleExpression param : ((IMethodCall)expr).getParameters()) {
					if (param instanceof PointerDeref) {
						checkDereference(((PointerDeref)param).getPointer());
					}
				}
			}
		}
		
		/**
		 * Only ++ and -- on an lvalue, and +, -, +=, -= with lvalue operands, count as pointer
		 * arithmetic. Any tracked operand region stops reporting for its parameter. Example: p + 1
		 * clears p's set, while an operator such as * leaves the sets alone.
		 */
		private void checkPointerArithmetic(final IExpression expr) {
			if (expr instanceof UnaryOperatorExpression) {
				final UnaryOperatorExpression uoe = (UnaryOperatorExpression)expr;
				if (!(uoe.getOperator() == UnaryOperator.INCREMENT || uoe.getOperator() == UnaryOperator.DECREMENT)) return;
				if (!(uoe.getValues()[0] instanceof ILValue)) return;
				removeTracked(USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)uoe.getValues()[0]));
			} else if (expr instanceof BinaryOperatorExpression) {
				final BinaryOperatorExpression boe = (BinaryOperatorExpression)expr;
				if (!(boe.getOperator() == BinaryOperator.PLUS || boe.getOperator() == BinaryOperator.MINUS
						|| boe.getOperator() == BinaryOperator.PLUS_ASSIGN || boe.getOperator() == BinaryOperator.MINUS_ASSIGN)) return;
				// Both operands are checked because the pointer may stand on either side, as in 1
				// + p.
				for (int i = 0; i < 2; ++i) {
					if (boe.getValues()[i] instanceof ILValue) {
						removeTracked(USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)boe.getValues()[i]));
					}
				}
			}
		}
		
		/**
		 * Every lvalue argument of such a call is untracked, since what the callee does with it is
		 * not simulated.
		 */
		private void check3rdPartyCall(final ISimpleExpression[] params) {
			for (final ISimpleExpression param : params) {
				if (param instanceof ILValue) {
					removeTracked(USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)param));
				}
			}
		}
		
		private void checkArrayAccess(final ArrayElementAccess aea) {
			removeTracked(USimulationStateReading.getRegion(getPath().getSimulationState(), aea.getArray()));
		}
		
		/**
		 * Skips sets that are empty, already switched off, or already dereferenced on this path.
		 * Otherwise, the first region whose not-zero constraint is broken in the current state
		 * clears the set and stops reporting for that parameter.
		 */
		private void checkBrokenConstraints() {
			final RefParamRuleState state = (RefParamRuleState)getState();
			int reportViolationsIndex = -1;
			for (final TrackedSet ts : state.getTrackedSetsArrayList()) {
				reportViolationsIndex++;
				if (ts.isEmpty() || !_reportViolations.get(reportViolationsIndex) || state._derefFound.get(reportViolationsIndex)) continue;
				for (final Region region : ts) {
					if (ULValueConstraint.isConstraintBroken(state, region, _notZeroConstraint)) {
						_reportViolations.set(reportViolationsIndex, false);
						ts.clear();
						break;
					}
				}
			}
		}
		
		/**
		 * Only methods with C++ linkage that are not virtual are analysed; all others fall
		 * straight through to the base traversal.
		 */
		private boolean isThisImportantMethod() {
			final IModelMethod method = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
			return UFlags.isCppLinkage(method.getFlags()) && !UFlags.isVirtual(method.getFlags());
		}
		
		@Override
		public boolean preSimulation(final IPathElement spe) {
			if (!isThisImportantMethod()) return super.preSimulation(spe);
			// Parameters are registered once, right after the method leader
			if (getPath().getSize() == 2) {
				addTracked(spe);
			}
			if (spe.getCfgElement() instanceof ISingleDefinition)
			{
				final ISingleDefinition isd = (ISingleDefinition)spe.getCfgElement();
				checkDereference(isd);
				checkPointerArithmetic(isd.getDefiningExpression());
				if (isd.getDefinedVariable() instanceof ArrayElementAccess) {
					checkArrayAccess((ArrayElementAccess)isd.getDefinedVariable());
				}
			}
			// Reads of *p or a[i] anywhere in the element are handled here, not only those in
			// definitions.
			for (final ISimpleExpression lval : spe.getCfgElement().getAccessedValues()) {
				if (lval instanceof PointerDeref) {
					checkDereference(((PointerDeref)lval).getPointer());
				} else if (lval instanceof ArrayElementAccess) {
					checkArrayAccess((ArrayElementAccess)lval);
				}
			}
			// A MethodExit directly preceded by a MethodEntering means the callee's body was not
			// simulated, so its arguments are treated as escaping.
			if (spe instanceof MethodExit && getPath().getElementPointerFromEnd(1).getPathElement() instanceof MethodEntering) {
				check3rdPartyCall(((MethodExit)spe).getMethodCall().getParameters());
			}
			// Runs after the dereference checks, so once a parameter is marked dereferenced on
			// this path, a broken constraint no longer switches its reporting off.
			checkBrokenConstraints();
			return super.preSimulation(spe);
		}
		
	}
	
	@Override
	protected RuleState createRuleState(final FlowPath path, final SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
		return new RefParamRuleState(path, trackedSetFactory);
	}
	
	private class RefParamRuleState
		extends RuleState {
		
		/**
		 * Per-path flag for each parameter, indexed like the tracked sets. Unlike the enforcer's
		 * lists, it is copied in deepClone, so branches do not share it.
		 */
		private List<Boolean> _derefFound = new ArrayList<Boolean>();
		
		private RefParamRuleState(final FlowPath path, final SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public IDeepCloneable deepClone(final IdentityHashMap clones)
		throws CloneNotSupportedException {
			final RefParamRuleState clone = (RefParamRuleState)super.deepClone(clones);
			// A fresh list is needed so that setting a flag on one branch leaves the other
			// branch's flags unchanged.
			clone._derefFound = new ArrayList<Boolean>(_derefFound);
			return clone;
		}
		
	}
	
	@Override
	public IPresentationProvider getPresentationProvider(final IViolation violation) {
		return new PredefinedPresentationProvider(violation, null, null, null, null, true, false);
	}
	
	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();
		// A candidate is reported only if no path switched its parameter's reporting off.
		for (int i = 0; i < _reportViolations.size(); ++i) {
			if (_reportViolations.get(i) && null != _violations.get(i)) {
				reportViolation(_violations.get(i));
			}
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(
			IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Clearing both lists resets the per-parameter indices before the next suspicious point,
		// where addTracked appends fresh slots.
		_reportViolations.clear();
		_violations.clear();
	}
	
}
