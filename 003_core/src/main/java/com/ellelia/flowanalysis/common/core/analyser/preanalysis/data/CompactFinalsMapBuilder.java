/*
 * Merges the final-field records of many compact CFGs into one finals map. A value or type
 * survives only while every record agrees, and one record made outside constructors clears the
 * constructor-only flag for good. Call analyzeGraph for each graph, then getResult, which wraps
 * the collected maps and also sets them as Environment's finals map. dumpPreanalysisData writes
 * the same maps for inspection.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactFinalField;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CompactFinalsMapBuilder implements ICompactPreanalysisBuilder {

	private Map<String, Value> _valueMap = new LinkedHashMap<String, Value>();
	private Map<String, String> _typeMap = new LinkedHashMap<String, String>();
	private Set<String> _fieldsCreatedOnlyWithConstructors = new HashSet<String>();
	private Set<String> _fieldsCreatedNotWithConstructors = new HashSet<String>();
	private Set<String> _fieldsWithAmbigousValues = new HashSet<String>();
	private Set<String> _fieldsWithAmbiguousTypes = new HashSet<String>();

	/**
	 * A conflicting value marks the field ambiguous and leaves it out of the map, and later values
	 * are ignored; equal values leave a single entry.
	 */
	private void addFieldValue(String sFieldId, Value value) {
		if (_fieldsWithAmbigousValues.contains(sFieldId)) {
			return;
		}
		Value previousValue = _valueMap.remove(sFieldId);
		if (previousValue != null && !value.equals(previousValue)) {
			_fieldsWithAmbigousValues.add(sFieldId);
			return;
		}
		_valueMap.put(sFieldId, value);
	}

	/**
	 * The same rule applied to type ids, compared as strings.
	 */
	private void addFieldType(String sFieldId, String sTypeId) {
		if (_fieldsWithAmbiguousTypes.contains(sFieldId)) {
			return;
		}
		String sPreviousTypeId = _typeMap.remove(sFieldId);
		if (sPreviousTypeId != null && !sTypeId.equals(sPreviousTypeId)) {
			_fieldsWithAmbiguousTypes.add(sFieldId);
			return;
		}
		_typeMap.put(sFieldId, sTypeId);
	}

	private void addFieldDefinition(String sFieldId, boolean createdOnlyWithConstructor) {
		if (_fieldsCreatedNotWithConstructors.contains(sFieldId)) {
			return;
		}

		if (createdOnlyWithConstructor) {
			_fieldsCreatedOnlyWithConstructors.add(sFieldId);
		} else {
			_fieldsCreatedNotWithConstructors.add(sFieldId);
			_fieldsCreatedOnlyWithConstructors.remove(sFieldId);
		}
	}

	@Override
	public void analyzeGraph(ICompactCfg compactCfg) {
		for (ICompactFinalField compactFinalField : compactCfg.getFinalFields()) {
			String sFieldId = compactFinalField.getId();
			Value value = compactFinalField.getValue();
			String sTypeId = compactFinalField.getTypeId();
			boolean isFieldCreatedOnlyWithConstructor = compactFinalField.isFieldCreatedOnlyWithConstructor();
			// A record without a value makes the field ambiguous across all graphs, and removes
			// any value stored from earlier graphs.
			if (value != null) {
				addFieldValue(sFieldId, value);
			} else {
				_fieldsWithAmbigousValues.add(sFieldId);
				_valueMap.remove(sFieldId);
			}
			// A missing type id, unlike a missing value, does not make the type ambiguous; the
			// field keeps whatever type the other graphs agreed on.
			if (sTypeId != null) {
				addFieldType(sFieldId, sTypeId);
			}
			addFieldDefinition(sFieldId, isFieldCreatedOnlyWithConstructor);
		}

	}

	@Override
	public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
		//NTD
	}

	/**
	 * The builder's own collections are passed as they are, so analyzing more graphs afterwards
	 * changes the returned map. Environment's finals map is set here as a side effect.
	 */
	public IFinalsMap getResult() {
		IFinalsMap finalsMap = new CompactFinalsMap(_valueMap, _typeMap, _fieldsCreatedOnlyWithConstructors);
		Environment.setFinalsMap(finalsMap);
		return finalsMap;
	}

	@Override
	public void dumpPreanalysisData(PreanalysisDumper dumper) {
		dumper.startDumpingAnalyser("FinalsMapBuilder_results"); //$NON-NLS-1$
		// Keys and type ids are resolved to model atoms so the dump shows fields and types rather
		// than id strings; the dumper sorts them before writing.
		Map<IModelAtom, Value> valueMap = new LinkedHashMap<IModelAtom, Value>();
		Iterator<Map.Entry<String, Value>> iterValue = _valueMap.entrySet().iterator();
		while (iterValue.hasNext()) {
			Map.Entry<String, Value> entry = iterValue.next();
			valueMap.put(ULanguageRepository.retrieveOrRead(entry.getKey()), entry.getValue());
		}
		dumper.sortAndDumpMap(valueMap, "Value_map"); //$NON-NLS-1$

		Map<IModelAtom, IModelAtom> typeMap = new LinkedHashMap<IModelAtom, IModelAtom>();
		Iterator<Map.Entry<String, String>> iterType = _typeMap.entrySet().iterator();
		while (iterType.hasNext()) {
			Map.Entry<String, String> entry = iterType.next();
			typeMap.put(ULanguageRepository.retrieveOrRead(entry.getKey()),
					ULanguageRepository.retrieveOrRead(entry.getValue()));
		}
		dumper.sortAndDumpMap(typeMap, "Type_map"); //$NON-NLS-1$

		Set<IModelAtom> fieldsCreatedOnlyWithConstructors = new LinkedHashSet<IModelAtom>();
		for (String fieldId : _fieldsCreatedOnlyWithConstructors) {
			fieldsCreatedOnlyWithConstructors.add(ULanguageRepository.retrieveOrRead(fieldId));
		}
		dumper.sortAndDumpCollection(fieldsCreatedOnlyWithConstructors, "Fields_created_with_constructors"); //$NON-NLS-1$

		dumper.endDumpingAnalyser();
	}

}
