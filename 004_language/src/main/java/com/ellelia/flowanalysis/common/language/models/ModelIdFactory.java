package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.xtest.common.UArrays;

import java.util.LinkedHashMap;

/**
 * Manufactures objects (model identifiers) representing element of language model.
 */
public class ModelIdFactory {

    /**
     * Private constructor to prevent instantiation
     */
    private ModelIdFactory() {
        // empty body (not used)
    }

    /**
     * Refer to model through its identifier
     * 
     * @param modelElement model element
     * @return model identifier
     * @see com.ellelia.flowanalysis.common.language.IModelAtom#getUniqueKey()
     */
    @SuppressWarnings({"cast", "unchecked"})
    public static <TModel extends IModelAtom> IModelId<TModel> getModelIdentifier(final TModel modelElement) {
        // Null elements share the single NULL instance instead of each getting a new empty
        // identifier.
        if (modelElement == null) {
            return (IModelId<TModel>)ModelId.NULL;
        }
        return new ModelId<TModel>(modelElement);
    }

    /**
     * Model discovered in external repository by identifier
     * 
     * @param sKey model identifier
     * @return model identifier
     * @see com.ellelia.flowanalysis.common.language.IModelAtom#getUniqueKey()
     */
    @SuppressWarnings("unchecked")
    public static <TModel extends IModelAtom> IModelId<TModel> getModelIdentifier(final String sKey) {
        if (sKey == null) {
            return ModelId.NULL;
        }
        // Identifiers built from keys are cached per key, so repeated lookups return the same
        // object; access to the plain map is synchronized on this class, but the repository is
        // asked outside that lock, since the repository calls back here under its own lock.
        IModelId<TModel> modelId;
        synchronized (ModelIdFactory.class) {
            modelId = _modelsIdCache.get(sKey);
        }
        if (modelId != null) {
            return modelId;
        }
        // The element is looked up without reading its model; when none is found, the identifier
        // holds only the key and resolves it later in getModel.
        TModel modelAtom = LanguageModelRepository.<TModel> retrieveButNotRead(sKey);
        if (modelAtom == null) {
            modelId = new ModelId<TModel>(sKey);
        } else {
            modelId = new ModelId<TModel>(sKey, modelAtom);
        }
        synchronized (ModelIdFactory.class) {
            // An identifier stored by another thread meanwhile wins, so one key keeps one object.
            IModelId<TModel> stored = _modelsIdCache.putIfAbsent(sKey, modelId);
            return stored != null ? stored : modelId;
        }
    }

    /**
     * @param modelElementsArray model elements
     * @return array with model identifiers
     */
    @SuppressWarnings("unchecked")
    public static <TModel extends IModelAtom> IModelId<TModel>[] getArrayOfModelIdentifiers(TModel[] modelElementsArray) {
        // Null or empty input gets the shared EMPTY array, so callers must not write into the
        // result.
        if (UArrays.isEmpty(modelElementsArray)) {
            return IModelId.EMPTY;
        }
        IModelId<TModel>[] listOfIDentifiers = new IModelId[modelElementsArray.length];
        for (int i = 0; i < modelElementsArray.length; i++) {
            // Null entries map to NULL, and each element gets a new, uncached identifier.
            listOfIDentifiers[i] = getModelIdentifier(modelElementsArray[i]);
        }
        return listOfIDentifiers;
    }

    /**
     * Get identifiers for specified model elements keys.
     * 
     * @param asKeys model element keys
     * @return array with model identifiers
     */
    @SuppressWarnings("unchecked")
    public static <TModel extends IModelAtom> IModelId<TModel>[] getArrayOfModelIdentifiers(String[] asKeys) {
        if (UArrays.isEmpty(asKeys)) {
            return IModelId.EMPTY;
        }
        IModelId<TModel>[] listOfIDentifiers = new IModelId[asKeys.length];
        for (int i = 0; i < asKeys.length; i++) {
            listOfIDentifiers[i] = getModelIdentifier(asKeys[i]);
        }
        return listOfIDentifiers;
    }

    /**
     * The cache only grows until clear is called; entries are kept in insertion order.
     */
    @SuppressWarnings("rawtypes")
    static LinkedHashMap<String, IModelId> _modelsIdCache = new LinkedHashMap<String, IModelId>();

    /**
     * Clears the cache of model identifiers.
     */
    public static synchronized void clear() {
        // Only key-built identifiers are dropped; objects handed out before keep working.
        _modelsIdCache.clear();
    }
}
