package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.io.InputStream;
import java.util.Map;

/**
 * Provides xml model resources for a language.
 * The implementation also provides {@link TaintedDataCategory} model factory and appropriate
 * enum. 
 */
public interface ILanguageModelProvider {
	
	/**
	 * Get model stream.
	 * 
	 * @param requiredAspects
	 * @param properties
	 * 
	 * @return input streams for appropriate xml model files.
	 * 
	 */
	public InputStream[] getXmlModels(ModelAspectId[] requiredAspects, Map<String, Object> properties);
	
	/**
	 * Enum class of the tainted data categories this language supports.
	 */
	public Class<? extends TaintedDataCategory>  getTaintedDataCategoryEnum();
	
	/**
	 * Builds the tainted data model factory; the filter selects which tainted data entries apply.
	 */
	public LanguageTaintedDataModelFactory createTaintedDataModelFactory(ISimpleMatcher<?> taintedDataFilter);
}
