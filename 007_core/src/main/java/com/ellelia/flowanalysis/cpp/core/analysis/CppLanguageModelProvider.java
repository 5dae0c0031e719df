/*
 * Provides the C++ language models to the flow analysis. For the simulation aspect it opens the
 * strings and collections simulation XML files from the classpath, and it supplies a buffered
 * thrown-types provider, while it returns null for the tainted-data category, the tainted-data
 * model factory and the CFG models. Stream loading goes through loadModels, which skips and logs
 * any file it cannot find.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.core.analyser.BufferedThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.checker.IFALanguageModelProvider;
import com.ellelia.flowanalysis.common.core.models.ThrownTypesProvider;
import com.ellelia.flowanalysis.common.language.models.ILanguageModelProvider;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelInputStreamWrapper;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.repository.api.IArchivist;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CppLanguageModelProvider implements IFALanguageModelProvider, ILanguageModelProvider{
	
	/**
	 * Resource path prefix, absolute within the classpath because it starts with a slash; the file
	 * names below are appended to it.
	 */
	private static final String _MODELS_LOCATION         = "/com/ellelia/flowanalysis/cpp/core/analysis/models/";
	private static final String _STRING_METHODS_SIMULATION_FILE = "strings_simulation.xml";
	private static final String _COLLECTIONS_SIMULATION_FILE = "collections_simulation.xml";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.models.ILanguageModelProvider#getXmlModels(com.ellelia.flowanalysis.common.language.models.ModelAspectId[],
	 * java.util.Map)
	 */
	@Override
	public InputStream[] getXmlModels(ModelAspectId[] aspects, Map<String, Object> parameters) {
		
		List<InputStream> files = new ArrayList<InputStream>();
		// The aspects are copied into a mutable list because the list from Arrays.asList alone
		// does not support remove.
		List<ModelAspectId> aspectsList = new ArrayList<ModelAspectId>(Arrays.asList(aspects));
		
		// remove returns true only when SIMULATION was present, so the two model files are loaded
		// just for that aspect; other aspects add no streams.
		if (aspectsList.remove(ModelAspectId.SIMULATION)) {
			files.addAll(loadModels(new String[]{_STRING_METHODS_SIMULATION_FILE}));
			files.addAll(loadModels(new String[]{_COLLECTIONS_SIMULATION_FILE}));
		}
		// The streams are returned open and nothing here closes them; a missing file just shortens
		// the array, possibly to length zero.
		return files.toArray(new InputStream[files.size()]);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.checker.IFALanguageModelProvider#getTaintedDataCategoryEnum()
	 */
	@Override
	public Class<? extends TaintedDataCategory> getTaintedDataCategoryEnum() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.checker.IFALanguageModelProvider#createTaintedDataModelFactory(com.ellelia.xtest.common.matchers.ISimpleMatcher)
	 */
	@Override
	public LanguageTaintedDataModelFactory createTaintedDataModelFactory(ISimpleMatcher<?> groupMatcher) {
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.checker.IFALanguageModelProvider#getThrownTypesProvider()
	 */
	@Override
	public IThrownTypesProvider getThrownTypesProvider() {
		// Each call wraps a new ThrownTypesProvider in a new buffering layer, so buffered state is
		// not shared between callers.
		return new BufferedThrownTypesProvider(new ThrownTypesProvider());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.checker.IFALanguageModelProvider#getCfgModels()
	 */
	@Override
	public IArchivist getCfgModels() {
		return null;
	}
	
	private List<InputStream> loadModels(String[] sModelFileNames) {
	    List<InputStream> streams = new ArrayList<InputStream>();
	    
	    for (String sAnnotionsModelFileName : sModelFileNames) {
	    	String sAnnotationsModelFile = _MODELS_LOCATION + sAnnotionsModelFileName;
	    	// getResourceAsStream resolves the absolute path through this class and returns null
	    	// when the resource is absent.
	    	InputStream stream = this.getClass().getResourceAsStream(sAnnotationsModelFile);
	    	
	    	if (stream != null) {
	    		// The wrapper keeps the full resource path alongside the stream.
	    		streams.add(new ModelInputStreamWrapper(sAnnotationsModelFile, stream));
	    	} else {
	    		Logger.INSTANCE.warn("Unable to read model file: " + sAnnotionsModelFileName);
	    	}
	    }
	    return streams;
	}
}
