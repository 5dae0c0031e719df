/*
 * Replays a flow path through the symbolic simulator with a detector that never reports anything,
 * so that it can collect explanatory comments and dependency sets as side effects. Before each
 * element runs, the detector records which path element numbers contributed to every lvalue the
 * element defines, in _variableInitializerLocations. On a return statement it also records the
 * contributors of the returned value, and the next method-call assignment picks them up. After
 * each element runs, it adds a comment when the defined variable holds a known integral constant.
 * When a region's value becomes known next to a conditional with a constant control value, it
 * comments on every lvalue that references the region. analyzePath runs the replay and then
 * exports the important expression's contributors and the collected comments to the caller.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExtraPassPresentationProvider {
	/**
	 * Maps each lvalue to the element numbers that contributed to its current value. A new
	 * definition replaces the old set instead of merging into it, and nothing clears this map
	 * between analyzePath calls on the same instance.
	 */
	private HashMap<ILValue, Set<Integer>> _variableInitializerLocations = new HashMap<ILValue, Set<Integer>>();
	/**
	 * Comments gathered during the replay, keyed by element number; analyzePath copies them into
	 * the caller's collection.
	 */
	private ViolationPathComments _comments = new ViolationPathComments();
	/**
	 * Contributors of the most recent return statement's value, which an assignment takes over
	 * when its defining expression is a method call. It stays null before any return and after a
	 * return without a value; addAllIfNonNull then adds nothing.
	 */
	private HashSet<Integer> _returnedValueInitializers = null;
	/**
	 * Gives each temporary a stable number, so it is shown under the same tmp$N name in every
	 * comment.
	 */
	private HashMap<TemporaryVariable, Integer> _temporariesIds = new HashMap<TemporaryVariable, Integer>();
	
	/**
	 * Hooks the simulation callbacks. PathSimulator.process calls preSimulation before the element
	 * executes and postSimulation after it, and regionValueKnown arrives because analyzePath
	 * registers this detector as a listener on the simulation context.
	 */
	private class PresentationViolationDetector extends ForwardViolationDetector {
		protected PresentationViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}
		
		@Override
		public boolean preSimulation(IPathElement element) {
			// Dependencies are recorded first, so that for a return the returned variable's set
			// already includes this element when setReturnedValue reads it.
			fillDependencyElements(getPath());
			if (element instanceof IReturnStatement) {
				setReturnedValue(getPath());
			}
			return super.preSimulation(element);
		}
		
		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);
			// The comment is attempted only after the element has executed, so the constant value
			// read for the defined variable is the one this element produced.
			tryToAddComment(getPath());
		}
		
		@Override
		public void regionValueKnown(Region region, Value value) {
			FlowPath path = getPath();
			// The method looks at the element one position back from the end, which needs at least
			// two elements on the path.
			if (path.getSize() < 2) {
				return;
			}
			IFlowPathElementPointer pointer = path.getElementPointerFromEnd(1);
			IPathElement element = pointer.getPathElement();
			if ((element instanceof IConditional) == false) {
				return;
			}
			ISimpleExpression controlValue = ((IConditional)element).getControlValue();
			Value controlValueValue = USimulationStateReading.getValue(path.getSimulationState(), controlValue);
			// Only a constant control value gives a usable assumption; its value object's toString
			// becomes the text of the condition.
			if (controlValueValue instanceof Constant == false) 
				return;
			
			// Both visible and invisible references to the region are processed, so lvalues that
			// are currently out of scope also get a comment.
			References references = USimulationState.getReferences(path.getSimulationState(), region, IdentifiableComparator.INSTANCE);
			Collection<References.Reference> refs = references.visibleReferences();
			refs.addAll(references.invisibleReferences());
			for (References.Reference reference : refs) {
				ISimpleLValue lValue = reference.getLocalizedReference().getSimpleLValue();
				// The assumption is non-null, so temporaries are skipped here. Because
				// controlValue is a simple expression, its rendering is never null, and unless the
				// element is also a scope start the condition message is used.
				tryToAddComment(pointer, lValue, controlValue, ((Constant)controlValueValue).getValueObject().toString(), path);
				// The lvalue now depends on the conditional's element number plus the recorded
				// contributors of the control value, provided that value is a scoped variable.
				fillDependencyElements(pointer, lValue, controlValue);
			}
		}		
	}
	
	/**
	 * Turns one element into (defined, defining) pairs. An assignment and a method exit each give
	 * one pair. A scope start that directly follows MethodEntering and has a parameter scope gives
	 * one pair per parameter, matched to the call's arguments by position. A return gives
	 * (returned value, null). Every other element gives an empty set. The LinkedHashSet keeps the
	 * parameters in order.
	 */
	private Set<Pair<ISimpleExpression, IExpression>> getTransitions(IFlowPathElementPointer curPointer) {
		Set<Pair<ISimpleExpression, IExpression>> result = new LinkedHashSet<Pair<ISimpleExpression,IExpression>>();
		IPathElement element = curPointer.getPathElement();
		// The first element of a path has no previous element, so a scope start there never
		// produces parameter pairs.
		IPathElement previous = curPointer.getPrevious() == null ? null : curPointer.getPrevious().getPathElement();

		if (element instanceof ISimpleAssignment) {
			ISimpleAssignment definition = (ISimpleAssignment)element;
			result.add(new Pair<ISimpleExpression, IExpression>(definition.getDefinedVariable(), definition.getDefiningExpression()));
		}
		else if (element instanceof MethodExit) {
			MethodExit methodExit = (MethodExit)element;
			result.add(new Pair<ISimpleExpression, IExpression>(methodExit.getDefinedVariable(), methodExit.getDefiningExpression()));
		}
		else if (element instanceof IScopeStart && previous instanceof MethodEntering) {
			IScopeStart scopeStart = (IScopeStart)element;
			VariableVisibilityScope scope = scopeStart.getScope();
			if (scope instanceof MethodParameterScope) {
				MethodParameterScope methodScope = (MethodParameterScope)scope;
				IParameter[] aParameters = methodScope.getParameters();
				MethodEntering methodEntering = (MethodEntering)previous;
				ISimpleExpression[] aExpressions = methodEntering.getMethodCall().getParameters();
				// When the parameter and argument counts differ, no pairs are produced at all,
				// rather than a partial positional match.
				if (aParameters.length == aExpressions.length) {
					for (int i = 0; i<aParameters.length; i++) {
						result.add(new Pair<ISimpleExpression, IExpression>(aParameters[i], aExpressions[i]));
					}
				}
			}
		}
		else if (element instanceof IReturnStatement) {
			result.add(new Pair<ISimpleExpression, IExpression>(((IReturnStatement)element).getReturnedValue(), null));
		}
		
		return result;
	}

	/**
	 * Builds the new contributor set for definedExpression from the current element plus the
	 * contributors of the defining expression's operands. Example: at element 7, a = b + c, with b
	 * known from {2} and c from {3,5}, gives a -> {7,2,3,5}. Unary and cast expressions use
	 * operand 0 only, and a method call uses the last return's contributors. Any other kind, such
	 * as a constant, contributes only the current element.
	 */
	private void fillDependencyElements(IFlowPathElementPointer pointer, ISimpleExpression definedExpression, IExpression definingExpression) {
		// Only lvalues can be keys of the map; any other defined expression is ignored.
		if (definedExpression instanceof ILValue == false) {
			return;
		}
		
		ILValue definedVariable = (ILValue)definedExpression;
		HashSet<Integer> elements = new HashSet<Integer>();
		elements.add(pointer.getElementNumber());

		if (definingExpression instanceof IScopedVariable) {
			addAllIfNonNull(elements, _variableInitializerLocations.get((IScopedVariable)definingExpression));
		} else if (definingExpression instanceof UnaryOperatorExpression) {
			addAllIfNonNull(elements, _variableInitializerLocations.get(((UnaryOperatorExpression)definingExpression).getValues()[0]));
		} else if (definingExpression instanceof BinaryOperatorExpression) {
			addAllIfNonNull(elements, _variableInitializerLocations.get(((BinaryOperatorExpression)definingExpression).getValues()[0]));
			addAllIfNonNull(elements, _variableInitializerLocations.get(((BinaryOperatorExpression)definingExpression).getValues()[1]));
		} else if (definingExpression instanceof CastOperatorExpression) {
			addAllIfNonNull(elements, _variableInitializerLocations.get(((CastOperatorExpression)definingExpression).getValues()[0]));
		} else if (definingExpression instanceof IMethodCall) {
			addAllIfNonNull(elements, _returnedValueInitializers);
		} else if (definingExpression == null) {
			addAllIfNonNull(elements, _variableInitializerLocations.get(definedVariable));
		}
		
		_variableInitializerLocations.put(definedVariable, elements);
	}
	
	private void fillDependencyElements(FlowPath path) {
		IFlowPathElementPointer curPointer = path.getLastElementPointer();
		Set<Pair<ISimpleExpression, IExpression>> transitions = getTransitions(curPointer);
		
		for (Pair<ISimpleExpression, IExpression> transition : transitions) {
			fillDependencyElements(curPointer, transition.getFirst(), transition.getSecond());
		}	
	}
	
	/**
	 * Captures the return element plus the returned variable's contributors. The instanceof check
	 * repeats the caller's check, so the method stays correct when called alone.
	 */
	private void setReturnedValue(FlowPath path) {
		IFlowPathElementPointer pointer = path.getLastElementPointer();
		IPathElement element = pointer.getPathElement();
		if ((element instanceof IReturnStatement) == false) {
			return;
		}
		
		ISimpleExpression value = ((IReturnStatement)element).getReturnedValue();
		if (value == null) {
			_returnedValueInitializers = null;
		} else {
			_returnedValueInitializers = new HashSet<Integer>();
			_returnedValueInitializers.add(pointer.getElementNumber());
			addAllIfNonNull(_returnedValueInitializers, _variableInitializerLocations.get(value));
		}
	}
	
	private void addAllIfNonNull(Set<Integer> destination, Set<Integer> source) {
		if (source != null && destination != null) {
			destination.addAll(source);
		}
	}
	
	/**
	 * Numbers are handed out in first-seen order starting at 0, so the first temporary is tmp$0
	 * and the next is tmp$1. Entries are never removed, so the map size is always the next unused
	 * number.
	 */
	private String getTemporaryVarExpression(TemporaryVariable tempVariable) {
		Integer id = _temporariesIds.get(tempVariable);
		if (id == null) {
			id = _temporariesIds.size();
			_temporariesIds.put(tempVariable, id);
		}
		
		return "tmp$" + Integer.toString(id);
	}
	
	/**
	 * The operand is rendered one level deeper, and a null rendering becomes "unknown". A
	 * rendering that contains a space is wrapped, so "x" gives "(int)x" while an operand rendered
	 * as "(a + b)" gives "(int)((a + b))".
	 */
	private void addPresentationForCast(CastOperatorExpression castExpression, StringBuilder sbResult, FlowPath path, int level) {
		sbResult.append("(").append(castExpression.getTypeOperand().toString()).append(")");
		String sCastExpression = getPresentationForExpression(path, castExpression.getValues()[0], level - 1);
		if (sCastExpression == null) {
			sCastExpression = "unknown";
		}
		if (sCastExpression.contains(" ")) {
			sbResult.append("(").append(sCastExpression).append(")");
		} else {
			sbResult.append(sCastExpression);
		}
	}

	/**
	 * The result is always parenthesized, with spaces around the operator, e.g. "(a + 1)".
	 */
	private void addPresentationForBinary(BinaryOperatorExpression binaryExpression, StringBuilder sbResult, FlowPath path, int level) {
		sbResult.append("(");
		sbResult.append(getPresentationForExpression(path, binaryExpression.getValues()[0], level - 1));
		sbResult.append(" ");
		sbResult.append(binaryExpression.getOperator().toString());
		sbResult.append(" ");
		sbResult.append(getPresentationForExpression(path, binaryExpression.getValues()[1], level - 1));
		sbResult.append(")");
	}
	
	/**
	 * The target is omitted when it is absent or renders empty. Arguments are joined with commas
	 * and no spaces, e.g. "obj.foo(x,1)".
	 */
	private void addPresentationForMethodCall(IMethodCall methodCall, StringBuilder sbResult, FlowPath path, int level) {
		final IExpression targetObject = methodCall.getTargetObject();
		if (targetObject != null) {
			String sTargetObjectValue = getPresentationForExpression(path, targetObject, level - 1);
			if (sTargetObjectValue != null && sTargetObjectValue.length() > 0) {
				sbResult.append(sTargetObjectValue).append('.');
			}
		}
		sbResult.append(methodCall.getTargetMethod().getName());
		sbResult.append('(');
		ISimpleExpression[] aParameters = methodCall.getParameters();
		if (aParameters.length > 0) {
			StringBuilder sbParams = new StringBuilder(aParameters.length * 3);
			for (int i = 0; i < aParameters.length; i++) {
				sbParams.append(',').append(getPresentationForExpression(path, aParameters[i], level - 1));
			}
			sbResult.append(sbParams.substring(1)); // skip first comma
		}
		sbResult.append(')');
	}
	
	/**
	 * level bounds how deep composite expressions are expanded, and each nested call passes level
	 * - 1. At level 0, temporaries become tmp$N and everything else goes to the dumper. At other
	 * levels, simple expressions also go to the dumper, with null mapped to "unknown". Casts,
	 * unaries, binaries and calls are expanded here, and any other expression falls back to
	 * toString.
	 */
	private String getPresentationForExpression(FlowPath path, IExpression expression, int level) {
		if (expression == null) {
			return "unknown";
		}
		if (level == 0) {
			if (expression instanceof TemporaryVariable) {
				return getTemporaryVarExpression((TemporaryVariable)expression);
			}
			return UExpressionDumper.getPresentationForExpression(path, expression);
		}
		if (expression instanceof ISimpleExpression) {
			String sPresentation = UExpressionDumper.getPresentationForExpression(path, (ISimpleExpression)expression);
			return sPresentation == null ? "unknown" : sPresentation;
		}
		StringBuilder sbResult = new StringBuilder();
		if (expression instanceof CastOperatorExpression) {
			addPresentationForCast((CastOperatorExpression)expression, sbResult, path, level);
		} else if (expression instanceof UnaryOperatorExpression) {
			UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)expression;
			sbResult.append(unaryExpression.getOperator().toString());
			sbResult.append(getPresentationForExpression(path, unaryExpression.getValues()[0], level - 1));
		} else if (expression instanceof BinaryOperatorExpression) {
			addPresentationForBinary((BinaryOperatorExpression)expression, sbResult, path, level);
		} else if (expression instanceof IMethodCall) {
			addPresentationForMethodCall((IMethodCall)expression, sbResult, path, level);
		} else {
			sbResult.append(expression.toString());
		}
		return sbResult.toString();
	}

	
	/**
	 * Adds a comment only when definedVariable has a known integral constant value in the
	 * simulation context. The message depends on the case: with no defining expression, a
	 * return-value message (constant or non-constant); for a scope start, a parameter message;
	 * with an assumption, a condition message of kind "condEval"; otherwise an assignment message.
	 */
	private void tryToAddComment(IFlowPathElementPointer pointer, ISimpleExpression definedVariable, IExpression definingExpression, String conditionalAssumption, FlowPath flowPath) {
		BigInteger value = USimulationState.getConstantValueIfIntegral(definedVariable, pointer.getFlowPath().getSimulationContext());
		if (value != null) {
			// Temporaries have no source-level name, so comments on them under a branch assumption
			// are suppressed.
			if (definedVariable instanceof TemporaryVariable && conditionalAssumption != null) {
				return;
			}
			String sDefinedVarPresentation = definedVariable instanceof TemporaryVariable ? getTemporaryVarExpression((TemporaryVariable)definedVariable) : UExpressionDumper.getPresentationForExpression(flowPath, definedVariable);
			// Level 1 expands the top operator only, so operands appear as plain names or tmp$N
			// rather than nested expressions.
			String sDefiningExpression0 = definingExpression == null ? null : getPresentationForExpression(pointer.getFlowPath(), definingExpression, 1);
			String sDefiningExpression1 = value.toString();
			StringBuilder sb = new StringBuilder();
			String sKind;
			if (sDefiningExpression0 == null) {
				if (definedVariable instanceof Constant) {
					sb.append(UFormat.format(Messages.VIOL_COMMENT_X_RET_VALUE_CONST, new Object[] { sDefiningExpression1 }));
				} else {
					sb.append(UFormat.format(Messages.VIOL_COMMENT_X_RET_VALUE_NON_CONST, new Object[] { sDefinedVarPresentation, sDefiningExpression1 }));
				}
				sKind = "valEval";
			}
			else if (pointer.getPathElement() instanceof IScopeStart) {
				sb.append(UFormat.format(Messages.VIOL_COMMENT_X_PARAM_VALUE, new Object[] { sDefinedVarPresentation, sDefiningExpression0 }));
				sKind = "valEval";
			} else if (conditionalAssumption != null) {
				sb.append(UFormat.format(Messages.VIOL_COMMENT_X_CONDITION, new Object[] { sDefiningExpression0, conditionalAssumption }));
				sKind = "condEval";
			} else {
				sb.append(UFormat.format(Messages.VIOL_COMMENT_X_VAR_ASSIGN, new Object[] { sDefinedVarPresentation, sDefiningExpression0 }));
				sKind = "valEval";
			}
			// The computed value is appended only when it differs from the rendered expression.
			// For x = y + 1 with value 5, the comment ends "-> x = 5", while x = 5 gets no suffix.
			if ((!sDefiningExpression1.equals(sDefiningExpression0)) && sDefiningExpression0 != null) {
				sb.append(" -> ").append(sDefinedVarPresentation).append(" = ").append(sDefiningExpression1);
			}
			_comments.append(Integer.valueOf(pointer.getElementNumber()), sb.toString(), sKind);
		}
	}
	
	/**
	 * Comments on every transition of the last element with no assumption, so the condition
	 * message is never produced from here.
	 */
	public void tryToAddComment(FlowPath path) {
		IFlowPathElementPointer curPointer = path.getLastElementPointer();
		Set<Pair<ISimpleExpression, IExpression>> transitions = getTransitions(curPointer);
		
		for (Pair<ISimpleExpression, IExpression> transition : transitions) {
			tryToAddComment(curPointer, transition.getFirst(), transition.getSecond(), null, path);
		}
	}	

	
	/**
	 * The imitator never reports, so simulate returns null and its result is ignored; only the
	 * side effects on this instance's fields matter. After the replay, importantPoints receives
	 * the final contributors of importantExpression, and every collected comment is appended to
	 * comments.
	 */
	public void analyzePath(PathBuildingEnvironment environment, FlowPath path, ISimpleExpression importantExpression,
							final SimulationBasedRuleEnforcer enforcer, Set<Integer> importantPoints, ViolationPathComments comments) {
		IViolationDetectorImitator imitator = new IViolationDetectorImitator() {
			@Override public boolean wouldReportViolation() { return false; }
			
			@Override
			public ViolationDetector createImitatingViolationDetector(FlowPath startPath) {
				ViolationDetector detector = new PresentationViolationDetector(enforcer.createRuleState(startPath));
				// Registering the detector as a listener is what delivers regionValueKnown calls
				// during the replay.
				startPath.getSimulationContext().addListener(detector);
				return detector;
			}
		};

		new PathSimulator(imitator).simulate(Util.createElements(path, 0, -1), environment);
		Set<Integer> impPoints = _variableInitializerLocations.get(importantExpression);
		
		// When the important expression was never defined along the path, there is no entry for it
		// and no points are added.
		if (impPoints != null) {
			for (Integer pointerNumber : impPoints) {
				importantPoints.add(pointerNumber);
			}
		}
		
		for (Integer key : _comments.keySet()) {
			for (ViolationPathElementComment comment : _comments.get(key)) {
				comments.append(key, comment);
			}
		}
	}
}
