/*
 * Answers questions about final fields from maps keyed by field unique keys. Each query first maps
 * the variable to its field through FinalsMapBuilder.getField, and returns null or false when the
 * variable is not a field or the field has no entry. Types are stored as ids and resolved through
 * ULanguageRepository only when asked for.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FinalsMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IFinalsMap;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.Map;
import java.util.Set;

public class CompactFinalsMap implements IFinalsMap {

	/**
	 * The collections passed in are stored, not copied, so later changes made to them by the
	 * caller show through here.
	 */
	private final Map<String, Value> _valueMap;
	private final Map<String, String> _typeMap;
	private final Set<String> _fieldsCreatedOnlyWithConstructors;

	public CompactFinalsMap(Map<String, Value> valueMap, Map<String, String> typeMap,
			Set<String> fieldsCreatedOnlyWithConstructors) {
		_valueMap = valueMap;
		_typeMap = typeMap;
		_fieldsCreatedOnlyWithConstructors = fieldsCreatedOnlyWithConstructors;
	}

	@Override
	public Value getFinalValue(ILValue variable) {
		IModelField field = FinalsMapBuilder.getField(variable);
		if (field != null) {
			return _valueMap.get(field.getUniqueKey());
		}
		return null;
	}

	@Override
	public IModelType getFinalType(ILValue variable) {
		IModelField field = FinalsMapBuilder.getField(variable);
		if (field != null) {
			String sTypeId = _typeMap.get(field.getUniqueKey());
			if (sTypeId != null) {
				return (IModelType) ULanguageRepository.retrieveOrRead(sTypeId);
			}
		}
		return null;
	}

	@Override
	public boolean isFieldFinalCreatedOnlyWithConstructor(ILValue variable) {
		IModelField field = FinalsMapBuilder.getField(variable);
		return field != null && _fieldsCreatedOnlyWithConstructors.contains(field.getUniqueKey());
	}

}
