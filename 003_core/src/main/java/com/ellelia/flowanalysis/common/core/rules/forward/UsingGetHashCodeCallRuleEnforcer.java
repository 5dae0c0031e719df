/*
 * Flags GetHashCode calls made inside methods named Equals, then follows the path to see whether
 * two hash results are compared and how that outcome reaches a return. The enforcer picks
 * suspicious points with matchElement, and its matcher and violation detector each receive the
 * per-path UsingGetHashCodeRuleState built by createRuleState. The detector's postSimulation runs
 * once per path element, in order. While the scenario is 0 it records GetHashCode results and
 * waits for a comparison of two of them, which sets the scenario. After that it tracks boolean
 * constants, copies of the comparison result and the first elements of if branches, and checks
 * each return statement against them. Violations use one of three error message patterns from the
 * rule descriptor.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class UsingGetHashCodeCallRuleEnforcer extends ForwardRuleEnforcer {

	/**
	 * Per-path state, read and written only by the detector's postSimulation.
	 */
	private class UsingGetHashCodeRuleState extends RuleState {

		/**
		 * First elements of the then and else branches of the last if statement seen. They are
		 * compared by reference identity and stay null before any if statement, or when a branch
		 * start could not be recorded.
		 */
		private IPathElement _thenFirstElement;
		private IPathElement _elseFirstElement;
		public UsingGetHashCodeRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
			super(startingPath, trackedSetFactory);
			_definedVariables = new Hashtable<ILValue, Boolean>();
		}
		
		/**
		 * Null until the path reaches one of those first elements, then true inside the then
		 * branch and false inside the else branch. Only true or false is ever stored, so once set
		 * it never returns to null, even after the branch ends.
		 */
		private Boolean _isThenBranchActive = null;
		private Boolean isThenBranchActive() {
			return _isThenBranchActive;
		}
		private void setIsThenBranchActive(Boolean isActive) {
			_isThenBranchActive = isActive;
		}
		
		private void setThenFirstElement(IPathElement element) {
			_thenFirstElement = element;
		}
		
		private void setElseFirstElement(IPathElement element) {
			_elseFirstElement = element;
		}
		
		private boolean isThenFirstElement(IPathElement element) {
			return _thenFirstElement == element;
		}
		
		private boolean isElseFirstElement(IPathElement element) {
			return _elseFirstElement == element;
		}
		
		/**
		 * Candidate variable checked at return statements: the comparison result, or the variable
		 * most recently given a known boolean value. After the scenario is set, a definition with
		 * any other kind of right-hand side clears it to null.
		 */
		private ILValue _possibleBadReturnValue;
		private ILValue getPossibleBadRetVal() {
			return _possibleBadReturnValue;
		}
		
		private void setPossibleBadRetVal(ILValue value) {
			_possibleBadReturnValue = value;
		}
		
		// scenarioId tells when the violation should be reported:
		// 0 - no violation scenario detected
		// 1 - GetHashCode results compared with "!="
		// 2 - GetHashCode results compared with "=="
		private int _scenarioId = 0;
		public int getScenarioId() {
			return _scenarioId;
		}
		
		/**
		 * Known boolean constant values per variable, carried through plain copies.
		 */
		private Dictionary<ILValue, Boolean> _boolVariables = new Hashtable<>();
		/**
		 * GetHashCode result variables mapped to whether they have served as a comparison operand:
		 * false when added, true afterwards.
		 */
		private Dictionary<ILValue, Boolean> _definedVariables;
		/**
		 * A redefinition replaces the earlier value, so the last constant assigned on the path
		 * wins; for example, b = true followed by b = false leaves false.
		 */
		public void addBoolVariable(ILValue variable, boolean b) {
			// remove old variable values
			if (contains(_boolVariables.keys(), variable)) {
				_boolVariables.remove(variable);
			}
			
			_boolVariables.put(variable, b);
		}
		
		public Boolean getBoolVariableValue(ILValue value) {
			// Hashtable.get throws on a null key and the candidate return value can be null, hence
			// the guard; an unknown variable also yields null.
			return value == null ? null : _boolVariables.get(value);
		}
		
		public void setScenarioId(int id) {
			_scenarioId = id;
		}
		
		public void addDefinedVariable(ILValue variable) {
			// An existing entry keeps its flag, so re-adding a variable already marked as used
			// does not reset it to false.
			if (!isDefinedVariable(variable)) {
				_definedVariables.put(variable, false);
			}
		}
		
		public boolean isDefinedVariable(ILValue variable) {
			return contains(_definedVariables.keys(), variable);
		}
		
		/**
		 * Flips the flag to true only for variables already added. For example, after
		 * addDefinedVariable(h1), setDefinedVariableUsage(h1) returns true, while
		 * setDefinedVariableUsage(h2) returns false and creates no entry.
		 */
		public boolean setDefinedVariableUsage(ILValue variable) {
			if (_definedVariables.remove(variable) != null) {
				_definedVariables.put(variable, true);
				return true;
			}
			return false;
		}
		
		// util method
		private boolean contains(Enumeration<ILValue> keys, ILValue variable) {
			// Linear scan that matches keys by equals; it consumes the enumeration it receives, so
			// each caller passes a fresh keys().
			while (keys.hasMoreElements()) {
				ILValue elem = keys.nextElement();
				if (elem.equals(variable)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Variables holding a comparison of two GetHashCode results, including plain copies of
		 * such variables.
		 */
		private HashSet<ILValue> _binExprVars = new HashSet<>();
		public void addBinaryExpressionResult(ILValue value) {
			_binExprVars.add(value);
		}
		
		public boolean isBinaryExpressionResult(ILValue value) {
			return _binExprVars.contains(value);
		}
	}
	
	public UsingGetHashCodeCallRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new UsingGetHashCodeRuleState(startingPath, trackedSetFactory);
	}
	
	@Override
	protected IPresentationProvider createPresentationProvider(IViolation violation) {
		// The transitions-tracking provider for the violation is wrapped in a two-pass provider.
		return new TwoPassesPresentationProvider(new TransitionsTrackingSimulationPresentationProvider(violation));
	}
	
	private static String GHC_NAME = "GetHashCode";
	private static String EQUALS_NAME = "Equals";

	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		return this.matchElement(element) != null;
	}

	/**
	 * Checks if the element is a "GetHashCode" call in the "Equals" method.
	 * The algorithm is as follows:
	 * <ol>
	 * <li> get the current method's name from the current element
	 * <li> compare it with "Equals"
	 * <li> test if the current element is a method call
	 * <li> compare the called method's name with "GetHashCode"
	 * <li> return the first variable defined by the call,
	 * so it can be tracked by the rule engine
	 * </ol>
	 */
		private ISimpleExpression matchElement(IPathElement element) {
		// MethodExit elements never match and are rejected before the method name is read through
		// getCfgElement().getCfg().getMethod().
		if(element instanceof MethodExit){
			return null;
		}
		
		final String methodName = element.getCfgElement().getCfg().getMethod().getName();
		IControlFlowElement cfgElement = element.getCfgElement();
		
		// The enclosing method must be named exactly Equals and the callee exactly GetHashCode;
		// String.equals is case-sensitive, so equals or getHashCode do not match.
		if (EQUALS_NAME.equals(methodName) && cfgElement instanceof IMethodCall) {
			IMethodCall methodCall = (IMethodCall) cfgElement;
			IModelMethod targetMethod = methodCall.getTargetMethod();
			// A call whose result defines no variable is not a suspicious point.
			if (GHC_NAME.equals(targetMethod.getName()) && methodCall.getDefinedVariables().length > 0) {
				return methodCall.getDefinedVariables()[0];
			}
		}
		
		return null;
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new ForwardSuspiciousPointMatcher(state) {
			@Override
			public boolean preSimulation(IPathElement element) {
				ISimpleExpression suspiciousExpression = matchElement(element);
				// Only variable results are added to the tracked set; any other expression kind
				// still counts as a suspicious point but tracks nothing.
				if(suspiciousExpression instanceof ILValue){
					this.addTracked(USimulationState.getRegionNoListening(getSimulationContext(), (ILValue)suspiciousExpression));
				}
				return super.preSimulation(element);
			}
		};
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new UsingGetHashCodeViolationDetector(state);
	}

	@Override
	public boolean usesSlices() {
		return true;
	}

	private class UsingGetHashCodeViolationDetector extends ForwardViolationDetector {
		
		protected UsingGetHashCodeViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement pathElement) {
			// The cast holds because createRuleState always builds a UsingGetHashCodeRuleState.
			UsingGetHashCodeRuleState state = (UsingGetHashCodeRuleState) this.getState();
			
			// identify where an if branch starts
			if (state.isThenFirstElement(pathElement)) {
				state.setIsThenBranchActive(true);
			} else if (state.isElseFirstElement(pathElement)) {
				state.setIsThenBranchActive(false);
			}
			
			// If statements are handled only in the else part below, so branch starts are recorded
			// only after a comparison has set the scenario.
			if (state.getScenarioId() == 0) {
				// search for the GetHashCode() method call definition
				if (pathElement instanceof IDefinition) {
					IDefinition def = (IDefinition) pathElement;
					IExpression rhs = def.getDefiningExpression();

					// Any method-call definition ends processing of this element here, whether or
					// not it calls GetHashCode.
					if (rhs instanceof IMethodCall) {
						IMethodCall rhsMethodCall = (IMethodCall) rhs;
						
						// the assignment of the expression from within the
						// GetHashCode
						if (GHC_NAME.equals(rhsMethodCall.getTargetMethod().getName())) {
							ILValue[] definedVars = def.getDefinedVariables();
							
							if (definedVars.length == 0) {
								return;
							}
							
							// Registered with usage false and added to the tracked set so the
							// simulation follows its flow.
							state.addDefinedVariable(definedVars[0]);
							
							// add variable to tracked set
							this.addTracked(USimulationState
									.getRegionNoListening(
											this.getSimulationContext(),
											definedVars[0]));
						}
						return;
					} else if (state.getScenarioId() == 0) {
						if (rhs instanceof BinaryOperatorExpression) {
							BinaryOperatorExpression boe = (BinaryOperatorExpression)rhs;
							ISimpleExpression[] operands = boe.getValues();
							// Only the first two operands are inspected.
							ISimpleExpression lhsOperand = operands[0];
							ISimpleExpression rhsOperand = operands[1];
							
							boolean lhsIsVar = lhsOperand instanceof ILValue && 
									state.isDefinedVariable((ILValue)lhsOperand);
							boolean rhsIsVar = rhsOperand instanceof ILValue && 
									state.isDefinedVariable((ILValue)rhsOperand);
							
							// Both operands must be recorded GetHashCode results, as in c = h1 !=
							// h2 where h1 and h2 come from two GetHashCode calls. A comparison
							// with a constant or with any other variable is ignored.
							if (lhsIsVar == rhsIsVar && lhsIsVar) {
								// Both usage calls always run because &= does not short-circuit,
								// so both operands are marked as used; the result is true only if
								// both were registered.
								boolean isGhsComparison = state
										.setDefinedVariableUsage((ILValue) rhsOperand);
								isGhsComparison &= state
										.setDefinedVariableUsage((ILValue) lhsOperand);
								
								BinaryOperator bo = boe.getBinaryOperator();
								
								// The scenario comes from the operator. Any other operator on two
								// hash results leaves the scenario at 0, though the result is
								// still recorded below.
								if (UOperator.isAnyOf(bo, UOperator.NOT_EQUAL)) {
									state.setScenarioId(1);
								} else if (UOperator.isAnyOf(bo, UOperator.EQUAL)) {
									state.setScenarioId(2);
								}
								
								// The comparison's target variable becomes a binary-expression
								// result and the candidate return value, and it is tracked.
								if (isGhsComparison) {
									ILValue ghsResult = def.getDefinedVariables()[0];
									
									this.addTracked(USimulationState.getRegionNoListening(
											getSimulationContext(), ghsResult));
									
									state.addBinaryExpressionResult(ghsResult);
									
									state.setPossibleBadRetVal(ghsResult);
								}
							}
						}
					}
				}
			} else {
				// check if it's possible that this return statement should be reported as violation
				if (pathElement instanceof IReturnStatement) {
					Boolean isThenActive = state.isThenBranchActive();
					ISimpleExpression returned = ((IReturnStatement) pathElement).getReturnedValue();
					ILValue retVal = null;
					if (returned instanceof ILValue) {
						retVal = (ILValue)returned;
					}
					
					// if the comparison result is the return value
					if (retVal != null && state.isBinaryExpressionResult(retVal)) {
						final String msg = UsingGetHashCodeCallRuleEnforcer.this.getDescriptor()
								.getErrorMessagePatterns()[0];
						this.violate(this.getRegion(retVal),
								UsingGetHashCodeCallRuleEnforcer.this, msg);
					} else {
					
						// Otherwise the verdict depends on the active branch and on the constant
						// held by the candidate variable, which is not necessarily the returned
						// one; outside any recorded branch nothing is reported. For != (scenario
						// 1), any return in the else branch is reported. A return in the then
						// branch is reported only when the candidate is known true; for example,
						// then branch, r = true, return r reports with pattern 1.
						if (state.getScenarioId() == 1) {
							// GetHashCode result comparison to bool expression
							if (isThenActive != null && 
									(!isThenActive || Boolean.
								TRUE.equals(state.getBoolVariableValue(state.getPossibleBadRetVal())))) {
								
								final String msg = UsingGetHashCodeCallRuleEnforcer.this.getDescriptor()
										.getErrorMessagePatterns()[1];
								this.violate(this.getRegion(state.getPossibleBadRetVal()),
										UsingGetHashCodeCallRuleEnforcer.this, msg);
							}
						} else if (state.getScenarioId() == 2) {
							// For == (scenario 2), only a return in the else branch with the
							// candidate known true is reported, using pattern 2; the then branch
							// is never reported here.
							if (isThenActive != null && !isThenActive &&
									Boolean.TRUE.equals(state.getBoolVariableValue(state.getPossibleBadRetVal()))){
								
								final String msg = UsingGetHashCodeCallRuleEnforcer.this.getDescriptor()
										.getErrorMessagePatterns()[2];
								this.violate(this.getRegion(state.getPossibleBadRetVal()),
										UsingGetHashCodeCallRuleEnforcer.this, msg);
							}
						}
					}
				}
				
				/** 
				 * keep track of boolean variables
				 *  and check for binary expressions that get compared
				 */
				if (pathElement instanceof IDefinition) {
					IDefinition def = (IDefinition) pathElement;
					IExpression rhs = def.getDefiningExpression();
					// A boolean constant records the variable's value and makes that variable the
					// candidate.
					if (rhs instanceof BooleanConstant) {
						state.addBoolVariable(def.getDefinedVariables()[0],
							((BooleanConstant)rhs).getValue());
						
						// track defined variable for return statements
						state.setPossibleBadRetVal(def.getDefinedVariables()[0]);
					} else if (rhs instanceof ILValue){
						// A copy of a variable with a known constant carries the value over and
						// moves the candidate to the copy; for example, a = true then b = a makes
						// b known true and the candidate.
						Boolean knownValue = state.
								getBoolVariableValue((ILValue)rhs);
						if (knownValue != null) {
							state.addBoolVariable(def.getDefinedVariables()[0], knownValue);
							state.setPossibleBadRetVal(def.getDefinedVariables()[0]);
						} else {
							// Otherwise a copy of a comparison result is marked as one too, so
							// returning the copy is still caught; the candidate is left unchanged
							// here.
							knownValue = state.isBinaryExpressionResult((ILValue)rhs);
							if (knownValue) {
								ILValue[] lhs = def.getDefinedVariables();
								if (lhs.length > 0) {
									state.addBinaryExpressionResult(lhs[0]);
								}
							}
						}
					} else {
						// Any other right-hand side, such as a call or arithmetic, clears the
						// candidate, so a later return is judged only against constants assigned
						// after it.
						state.setPossibleBadRetVal(null);
					}
				}
				
				// If statement -> State the first elements of each branch
				if (pathElement instanceof IIfStatement) {
					IIfStatement ifStat = (IIfStatement)pathElement;
					
					// Each branch gets a fresh visitor because a visitor keeps only the first
					// element it is given. The recorded elements replace those of any earlier if
					// statement.
					Visitor visitor = new Visitor();
					ifStat.getThenFlowElement().accept(visitor);
					state.setThenFirstElement(visitor.getFirst());
					
					visitor = new Visitor();
					ifStat.getElseFlowElement().accept(visitor);
					state.setElseFirstElement(visitor.getFirst());
				}
				
			}
		}
		
		/**
		 * Records the first element passed to it. A method call records nothing, which leaves
		 * getFirst null, so no path element matches that branch start.
		 */
		private class Visitor implements ICfgElementVisitor {
			IPathElement _first;
			
			public IPathElement getFirst() {
				return _first;
			}
			@Override
			public void visit(ISwitchStatement switchStatement) {
				setFirst(switchStatement);
			}

			@Override
			public void visit(IMethodCall methodCall) {

			}

			@Override
			public void visit(IIfStatement ifStatement) {
				setFirst(ifStatement);
			}

			@Override
			public void visit(IAssert assertElement) {
				setFirst(assertElement);
			}

			@Override
			public void visit(IScopeStart scopeStart) {
				setFirst(scopeStart);
			}

			@Override
			public void visit(IScopeEnd scopeEnd) {
				setFirst(scopeEnd);
			}

			@Override
			public void visit(IAcquireLockElement acquireLockElement) {
				setFirst(acquireLockElement);
			}

			@Override
			public void visit(IReleaseLockElement releaseLockElement) {
				setFirst(releaseLockElement);
			}

			@Override
			public void visit(IThrowStatement throwStatement) {
				setFirst(throwStatement);
			}

			@Override
			public void visit(IReturnStatement returnStatement) {
				setFirst(returnStatement);
			}

			@Override
			public void visit(ISimpleAssignment definition) {
				setFirst(definition);
			}
			
			private void setFirst(IPathElement e) {
				// Later visits never overwrite the element already recorded.
				if (_first == null) {
					_first = e;
				}
			}
			@Override
			public void visit(IJumpInFlow jumpInFlow) {
				setFirst(jumpInFlow);
			}
			@Override
			public void visit(INoOp noOp) {
				setFirst(noOp);
			}
			@Override
			public void visit(IDeallocation deallocation) {
				setFirst(deallocation);
			}
			@Override
			public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
				setFirst(unprocessedCodeElement);
			}
		}
	}
	
}
