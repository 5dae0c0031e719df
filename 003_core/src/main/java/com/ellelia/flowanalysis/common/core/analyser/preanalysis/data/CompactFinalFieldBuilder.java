/*
 * Collects three facts about each final field from single definitions seen one at a time: its one
 * type, its one constant value, and whether every definition passed
 * FinalsMapBuilder.isThisConstructorDefinition. Each fact is kept only while all definitions
 * agree. The first disagreement or unknown result moves the field into an ambiguous set, and later
 * definitions are then ignored for that fact. getFinalFields turns whatever survives into
 * CompactFinalField records keyed by unique keys.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactFinalField;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinalsMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactFinalField;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CompactFinalFieldBuilder {

	/**
	 * Ambiguous sets are sticky: once a field is in one, the matching add method returns at once,
	 * so its type or value never comes back into the maps.
	 */
	private Set<IModelField> _fieldsWithAmbiguousTypes = new HashSet<IModelField>();
	private Set<IModelField> _fieldsWithAmbigousValues = new HashSet<IModelField>();
	private Set<IModelField> _fieldsCreatedOnlyWithConstructors = new HashSet<IModelField>();
	private Set<IModelField> _fieldsCreatedNotWithConstructors = new HashSet<IModelField>();

	private Map<IModelField, IModelType> _typesMap = new HashMap<IModelField, IModelType>();
	private Map<IModelField, Value> _valuesMap = new HashMap<IModelField, Value>();

	private Map<IModelField, IModelType> getTypesMap() {
		return Collections.unmodifiableMap(_typesMap);
	}

	private Map<IModelField, Value> getValuesMap() {
		return Collections.unmodifiableMap(_valuesMap);
	}

	/**
	 * Three passes give each field one record. The first covers fields with a known type, whose
	 * value may be null. The second covers fields with only a known value, whose type is null. The
	 * third covers fields with neither fact that were defined outside a constructor; they get no
	 * type, no value and the flag false. A field that is ambiguous in both type and value and
	 * defined only in constructors gets no record.
	 */
	public Set<ICompactFinalField> getFinalFields() {
		Set<ICompactFinalField> result = new HashSet<ICompactFinalField>();
		Map<IModelField, IModelType> typesMap = getTypesMap();
		Map<IModelField, Value> valuesMap = getValuesMap();
		Set<IModelField> processedFields = new HashSet<IModelField>(typesMap.size());
		for (IModelField field : typesMap.keySet()) {
			String type = typesMap.get(field).getUniqueKey();
			Value value = valuesMap.get(field);
			boolean isFieldCreatedOnlyWithConstructor = _fieldsCreatedOnlyWithConstructors.contains(field);
			result.add(new CompactFinalField(field.getUniqueKey(), type, value, isFieldCreatedOnlyWithConstructor));
			processedFields.add(field);
		}
		for (IModelField field : valuesMap.keySet()) {
			if (processedFields.contains(field)) {
				continue;
			}
			String type = typesMap.get(field) != null ? typesMap.get(field).getUniqueKey() : null;
			Value value = valuesMap.get(field);
			boolean isFieldCreatedOnlyWithConstructor = _fieldsCreatedOnlyWithConstructors.contains(field);
			result.add(new CompactFinalField(field.getUniqueKey(), type, value, isFieldCreatedOnlyWithConstructor));
			processedFields.add(field);
		}
		for (IModelField field : _fieldsCreatedNotWithConstructors) {
			if (processedFields.contains(field)) {
				continue;
			}
			result.add(new CompactFinalField(field.getUniqueKey(), null, null, false));
		}
		return result;
	}

	public void process(ISingleDefinition definition) {
		// Default field definitions take no part in any of the three facts.
		if (UControlFlowElement.isFieldDefaultDefinition(definition)) {
			return;
		}
		IModelField field = FinalsMapBuilder.getField(definition.getDefinedVariable());
		if (field != null && UFlags.isFinal(field.getFlags())) {
			addFieldType(field, definition);
			addFieldConstant(field, definition);
			addFieldDefinition(field, definition);
		}
		return;
	}

	/**
	 * Literals and null come back as they are. A reference to another final field returns the
	 * value already recorded for it, so that field's definitions must have been processed first,
	 * or the result is null. A binary operation is evaluated only when both operands fold to
	 * primitive constants: with A recorded as 3, A + 2 folds to the operator's result for 3 and 2.
	 * Anything else gives null, which the caller treats as ambiguous.
	 */
	private Value getConstant(IExpression expression) {
		if (expression instanceof Constant || expression instanceof NullReference) {
			return (Value) expression;
		}
		if (expression instanceof ILValue) {
			IModelField referenceField = FinalsMapBuilder.getField((ILValue) expression);
			if (referenceField != null) {
				return _valuesMap.get(referenceField);
			}
			return null;
		}
		if (expression instanceof BinaryOperatorExpression) {
			BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression) expression;
			ISimpleExpression[] aValues = binaryExpression.getValues();
			Value leftConstant = getConstant(aValues[0]);
			Value rightConstant = getConstant(aValues[1]);
			if (leftConstant instanceof PrimitiveConstant && rightConstant instanceof PrimitiveConstant) {
				return binaryExpression.getBinaryOperator().evaluate((PrimitiveConstant) leftConstant,
						(PrimitiveConstant) rightConstant);
			}
		}
		return null;
	}

	private void addFieldConstant(IModelField field, ISingleDefinition assignment) {
		if (_fieldsWithAmbigousValues.contains(field)) {
			return;
		}
		// The old value is removed first and put back only when the new one matches, so a conflict
		// leaves nothing behind. For example, 5 then 5 keeps 5, while 5 then 6 marks the field
		// ambiguous and drops the value.
		Value previousConstant = _valuesMap.remove(field);
		Value newConstant = getConstant(assignment.getDefiningExpression());

		if (newConstant == null || previousConstant != null && !newConstant.equals(previousConstant)) {
			_fieldsWithAmbigousValues.add(field);
			return;
		}
		_valuesMap.put(field, newConstant);
	}

	private void addFieldType(IModelField field, ISingleDefinition definition) {
		if (_fieldsWithAmbiguousTypes.contains(field)) {
			return;
		}
		IModelType previousType = _typesMap.remove(field);
		IModelType newType = getType(definition.getDefiningExpression());

		if (newType == null || previousType != null && !newType.equals(previousType)) {
			_fieldsWithAmbiguousTypes.add(field);
			return;
		}
		_typesMap.put(field, newType);
	}

	private void addFieldDefinition(IModelField field, ISingleDefinition assignment) {
		if (_fieldsCreatedNotWithConstructors.contains(field)) {
			return;
		}

		// One definition outside a constructor moves the field for good into the
		// not-only-constructors set and out of the only-constructors set.
		if (FinalsMapBuilder.isThisConstructorDefinition(assignment)) {
			_fieldsCreatedOnlyWithConstructors.add(field);
		} else {
			_fieldsCreatedNotWithConstructors.add(field);
			_fieldsCreatedOnlyWithConstructors.remove(field);
		}
	}

	/**
	 * A type is known only for a reference to another final field that has a recorded type, or for
	 * a temporary variable of simple type; anything else gives null and makes the field's type
	 * ambiguous.
	 */
	private IModelType getType(IExpression expression) {
		if (expression instanceof ILValue) {
			IModelField referenceField = FinalsMapBuilder.getField((ILValue) expression);
			if (referenceField != null) {
				return _typesMap.get(referenceField);
			}
		}
		if (expression instanceof TemporaryVariable) {
			ITyped typed = (ITyped) expression;
			if (typed.getType().isSimple()) {
				return typed.getType().getSimpleType();
			}
		}
		return null;
	}
}
