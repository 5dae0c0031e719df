/*
 * Builds instanceof preconditions for casts found along a flow path. For the current element,
 * findCastOperation looks for two patterns. The first is an explicit cast that defines a single
 * value. The second is the first element inside an entered method, where the call target must be
 * an instance of the method's declaring type. Each candidate becomes a CastOperation, which drops
 * casts that cannot fail or are not handled, then builds a Condition that pairs the cast value,
 * read at a recorded path index, with a type constant under INSTANCEOF. shouldCreateConditions and
 * createConditionsForPointerToElement each run the same search again.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.analyser.IFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class InstanceofConditionsCreator extends BaseConditionsCreator {
	private IPreconditionSettings _settings;

	public InstanceofConditionsCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	@Override
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack creatorDataPack) {
		// Conditions are wanted as soon as one candidate passes its shouldCreateCondition filters.
		return findCastOperation(pointerToElement, creatorDataPack).size() > 0;
	}

	@Override
	protected List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack)
			throws PreconditionException {
		List<Condition> results = new ArrayList<>();
		List<CastOperation> castOperations = findCastOperation(pointerToElement, creatorDataPack);
		for (CastOperation castOperation : castOperations) {
			// The source location is always the current element's, even when the target value
			// comes from the method entry two elements back.
			SourceLocation sourceLocation = pointerToElement.getPathElement().getCfgElement().getSourceLocation();
			Condition condition = castOperation.createCondition(sourceLocation, creatorDataPack, _settings);
			// A null condition ends the loop at once: the conditions built so far are returned and
			// any remaining cast operations are dropped.
			if (condition == null) {
				return results;
			}
			results.add(condition);
		}
		return results;
	}

	private List<CastOperation> findCastOperation(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack dataPack) {
		IPathElement currentElement = pointerToElement.getPathElement();
		IPathElement prevElement = null;
		IPathElement prevPrevElement = null;

		// Looks back at most two elements; near the start of the path prevElement or
		// prevPrevElement stay null, and the instanceof tests below then fail.
		if (pointerToElement.hasPrevious()) {
			IFlowPathElementPointer prevPointerToElement = pointerToElement.getPrevious();
			prevElement = prevPointerToElement.getPathElement();
			if (prevPointerToElement.hasPrevious()) {
				prevPrevElement = prevPointerToElement.getPrevious().getPathElement();
			}
		}

		List<CastOperation> conditionInfos = new ArrayList<>();
		// The sequence MethodEntering, IScopeStart, current element marks the first element inside
		// the entered method's body.
		if (prevElement instanceof IScopeStart && prevPrevElement instanceof MethodEntering) {
			CastOperation conditionInfo = findConditionInfo((MethodEntering) prevPrevElement, pointerToElement.getFlowPath().getSimulationState(), dataPack);
			if (conditionInfo != null && conditionInfo.shouldCreateCondition()) {
				conditionInfos.add(conditionInfo);
			}
		}

		if (currentElement instanceof ISingleDefinition) {
			CastOperation conditionInfo = findCastedOperation((ISingleDefinition) currentElement, dataPack);
			if (conditionInfo != null && conditionInfo.shouldCreateCondition()) {
				conditionInfos.add(conditionInfo);
			}
		}
		return conditionInfos;
	}

	/**
	 * Treats a call on an object as an implied cast of that object to the called method's
	 * declaring type; returns null when no check applies.
	 */
	private CastOperation findConditionInfo(MethodEntering methodEntering, PathSimulationState state, ConditionCreatorDataPack dataPack) {
		IMethodCall methodCall = methodEntering.getMethodCall();
		ITyped targetObject = methodCall.getTargetObject();
		IModelMethod modelMethod = methodEntering.getTargetMethod();
		IModelType declaringType = modelMethod.getDeclaringType();
		// The MethodEntering sits two positions before the current element, so the target is read
		// there; for example, at current index 10 the target is read at index 8.
		int prevPrevPathIndex = dataPack.getCurrentPathIndex() - 2;
		if (!((targetObject instanceof ILValue)) || targetObject instanceof ThisReference) {
			return null;
		}
		if (declaringType == null) {
			return null;
		}
		// A target whose type the finals map already fixes, either directly or through a global
		// holding the same value, needs no check.
		if (isFinalFieldReferenceWithSetType((ILValue) targetObject, state)) {
			return null;
		}
		// Every class extends java.lang.Object, so a method declared there implies no type
		// constraint.
		if (isJavaLangObjectType(declaringType)) {
			return null;
		}
		// Anonymous declaring types and lambda methods still yield a candidate, but through
		// IncorectCastOperation, whose condition gets markAsIncorrect.
		if (UFlags.isAnonymous(declaringType.getFlags()) || UFlags.isLambdaMethod(modelMethod.getFlags())) {
			return new IncorectCastOperation((ILValue) targetObject, prevPrevPathIndex, declaringType.toGeneralType());
		}
		return new CastOperation((ILValue) targetObject, prevPrevPathIndex, declaringType.toGeneralType());
	}
	
	private boolean isJavaLangObjectType(IModelType type) {
		return type.getFullyQualifiedName().equals("java.lang.Object");
	}

	/**
	 * True when the finals map has a type for the target, or when the first global whose region
	 * holds the same simulated value passes this same test, checked recursively.
	 */
	private boolean isFinalFieldReferenceWithSetType(ILValue targetObject, PathSimulationState state) {
		IFinalsMap finalsMap = state.getEnvironment().getFinalsMap();
		if (finalsMap.getFinalType(targetObject) != null) {
			return true;
		}
		// For a GlobalVariable only the direct finals lookup counts, which also ends the recursion
		// when the matched global is one.
		if (targetObject instanceof GlobalVariable) {
			return false;
		}
		final Value valueOfTargetObject = USimulationStateReading.getValue(state, targetObject);
		if (valueOfTargetObject == null) {
			return false;
		}
		
		// Find a global whose region holds the same value as the target object and check that global instead.
		AtomicReference<ISimpleLValue> matchedReference = new AtomicReference<>(null);
		// The anonymous visitor can only write through an effectively final holder, hence the
		// AtomicReference.
		ISimpleLValueTable globals = state.getEnvironment().globals();
		globals.visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
			@Override
			public void visit(ISimpleLValue variable, Region region) {
				// After a match, the remaining pairs are skipped, so the first match in visit
				// order is kept.
				if (matchedReference.get() != null) {
					return;
				}
				Value regionValue = USimulationStateReading.getRegionValue(state, region);
				if (valueOfTargetObject.equals(regionValue)) {
					matchedReference.set(variable);
				}
			}
		});
		if (matchedReference.get() != null) {
			return isFinalFieldReferenceWithSetType((ILValue) matchedReference.get(), state);
		}

		return false;
	}

	/**
	 * For a definition like x = (T) y, records y, the current path index and T; returns null if
	 * the expression is not a cast or y is not an lvalue.
	 */
	private CastOperation findCastedOperation(ISingleDefinition singleDefinition, ConditionCreatorDataPack dataPack) {
		IExpression expression = singleDefinition.getDefiningExpression();
		if (expression instanceof CastOperatorExpression) {
			CastOperatorExpression castOperatorExpression = (CastOperatorExpression) expression;
			ILValue castedValue = getCastedValue(castOperatorExpression);
			IModelGeneralType castedToType = castOperatorExpression.getTypeOperand();
			return castedValue != null ? new CastOperation(castedValue, dataPack.getCurrentPathIndex(), castedToType) : null;
		}
		return null;
	}

	private ILValue getCastedValue(CastOperatorExpression castOperatorExpression) {
		// Only a cast with exactly one operand that is an lvalue counts; a constant or any other
		// simple expression gives null.
		if (castOperatorExpression.getValues().length != 1) {
			return null;
		}
		ISimpleExpression expression = castOperatorExpression.getValues()[0];
		return expression instanceof ILValue ? (ILValue) expression : null;
	}

	private static class CastOperation {
		private ILValue _castedValue;
		private int _pathIndex;
		private IModelGeneralType _castedToType;

		public CastOperation(ILValue castedValue, int pathIndex, IModelGeneralType castedToType) {
			_castedValue = castedValue;
			_pathIndex = pathIndex;
			_castedToType = castedToType;
		}

		/**
		 * The null test comes first because the later tests dereference _castedToType.
		 */
		protected boolean shouldCreateCondition() {
			if (_castedToType == null) {
				return false;
			}
			if (isCastOnPrimitiveTypes()) {
				return false;
			}
			// A cast to the same type or to a supertype cannot fail, so it needs no check.
			if (isCastToBaseOrSuperType()) {
				return false;
			}
			if (isCastFromGenericType()) {
				return false;
			}
			if (isCastToFunctionPointerType()) {
				return false;
			}
			return true;
		}

		/**
		 * Reads the argument for the value at _pathIndex rather than at the current index, which
		 * matters for the method-entry case.
		 */
		protected Condition createCondition(SourceLocation sourceLocation, ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings)
				throws PreconditionException {
			Argument first = UArgumentCreator.createArgument(_castedValue, _pathIndex, creatorDataPack, settings);
			Argument second = new TypeConstantArgument(_castedToType);
			return new Condition(first, second, ConditionOperatorFactory.INSTANCEOF, sourceLocation);
		}

		private boolean isCastOnPrimitiveTypes() {
			return isPrimitive(_castedValue.getType()) || isPrimitive(_castedToType);
		}

		/**
		 * Pointer layers are unwrapped recursively, so a pointer to a primitive counts as
		 * primitive; null counts as not primitive.
		 */
		private boolean isPrimitive(IModelGeneralType modelGeneralType) {
			if (modelGeneralType == null) {
				return false;
			}
			if (modelGeneralType.isPointer()) {
				return isPrimitive(modelGeneralType.getElementType());
			}
			return modelGeneralType.isPrimitive();
		}

		private boolean isCastFromGenericType() {
			IModelGeneralType castedFromType = _castedValue.getType();
			return castedFromType.isTypeParameter();
		}

		/**
		 * If either side has no simple type, the cast is not treated as an upcast and the check is
		 * kept.
		 */
		private boolean isCastToBaseOrSuperType() {
			IModelType castedToSimpleType = getSimpleType(_castedToType);
			IModelType castedFromSimpleType = getSimpleType(_castedValue.getType());

			if (castedFromSimpleType != null && castedToSimpleType != null) {
				if (castedToSimpleType.equals(castedFromSimpleType)) {
					return true;
				}
				for (IModelType superType : castedFromSimpleType.getAllSupertypes()) {
					if (superType.equals(castedToSimpleType)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}

		private boolean isCastToFunctionPointerType() {
			return _castedToType instanceof IMemberPointerGeneralType;
		}

		/**
		 * Removes by-ref, const and pointer layers in any nesting order; for example, a by-ref to
		 * a const pointer to T ends with T's simple type.
		 */
		private IModelType getSimpleType(IModelGeneralType type) {
			if (type.isByRef()) {
				return getSimpleType(type.getElementType());
			}
			if (UModelGeneralType.isConst(type)) {
				return getSimpleType(type.getNonConstType());
			}
			if (type.isPointer()) {
				return getSimpleType(type.getElementType());
			}
			return type.getSimpleType();
		}
	}

	/**
	 * Behaves like CastOperation, except that every condition it builds is marked through
	 * markAsIncorrect.
	 */
	private static class IncorectCastOperation extends CastOperation {
		public IncorectCastOperation(ILValue castedValue, int pathIndex, IModelGeneralType castedToType) {
			super(castedValue, pathIndex, castedToType);
		}

		@Override
		protected Condition createCondition(SourceLocation sourceLocation, ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings)
				throws PreconditionException {
			Condition condition = super.createCondition(sourceLocation, creatorDataPack, settings);
			condition.markAsIncorrect();
			return condition;
		}
	}
}
