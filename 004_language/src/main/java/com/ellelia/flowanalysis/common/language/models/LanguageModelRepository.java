/*
 * Keeps one process-wide cache of model atoms keyed by their unique key, behind static methods
 * that all reach a lazily created singleton. A lookup first checks the in-memory TreeMap. On a
 * miss, and only when a backing repository has been set, the entry is fetched as text, parsed as
 * JSON, turned into an atom by the configured reader and cached through store. Callers set the
 * repository and reader before relying on that fallback, and cleanUp empties the cache and drops
 * both.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.JsonLangReader;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.repository.api.IRepository;

import java.util.TreeMap;

public class LanguageModelRepository
{
	private TreeMap<String, IModelAtom> indexToAtom = new TreeMap<String, IModelAtom>();

	private IRepository _langRepository;
	private JsonLangReader _langReader;

	/**
	 * Holder idiom: INSTANCE is built on the first call to getInstance, and the JVM's class
	 * initialization makes that thread-safe without explicit locking.
	 */
	private static class JavaLanguageModelRepositorySingletonHolder {
		static final LanguageModelRepository INSTANCE = new LanguageModelRepository();
	}

	private static LanguageModelRepository getInstance() {
		return JavaLanguageModelRepositorySingletonHolder.INSTANCE;
	}

	LanguageModelRepository()
	{

	}

	/**
	 * Stores a given model atom in the repository using atoms key
	 * String as an index.
	 */
	public static void store(IModelAtom modelElement)
	{
		synchronized (LanguageModelRepository.class) {
			if(modelElement != null) {
				// TreeMap.put replaces any atom already stored under the same key; null atoms are
				// silently ignored.
				getInstance().indexToAtom.put(modelElement.getUniqueKey(), modelElement);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <TModel extends IModelAtom> TModel retrieve(String modelElementKey)
	{
		IModelAtom result;
		// The class lock is reentrant, so the nested store call below does not block on it.
		synchronized (LanguageModelRepository.class) {
			result = getInstance().indexToAtom.get(modelElementKey);

			if (result == null && getInstance()._langRepository != null ) {

				String languageElementString =
						getInstance()._langRepository.retrieve(modelElementKey).toString();

				try {
					JSONObject languageElementJson = new JSONObject(languageElementString);
					result = getInstance()._langReader.readObject(languageElementJson);
					LanguageModelRepository.store(result);
				} catch (Exception e) {
					Logger.INSTANCE.error(e);
				}
			}
		}

		// Unchecked cast: because of erasure, a wrong TModel fails only at the caller's
		// assignment, not here.
		return (TModel) result;
	}

	/**
	 * Retrieves model atom object or null from the repository using
	 * atom key string as an index.
	 */
	@SuppressWarnings ("unchecked")
	public static <TModel extends IModelAtom> TModel retrieveButNotRead(String modelElementKey)
	{
		synchronized (LanguageModelRepository.class) {
			return (TModel)getInstance().indexToAtom.get(modelElementKey);
		}
	}

	/**
	 * Returns number of elements in the repository.
	 */
	public static int getSize()
	{
		return getInstance().indexToAtom.size();
	}

	public static void setLangRepository(IRepository langRepository)
	{
		getInstance()._langRepository = langRepository;
	}

	public static void setLangReader(JsonLangReader langReader)
	{
		getInstance()._langReader = langReader;
	}

	public static void cleanUp() {
		getInstance().indexToAtom.clear();
		getInstance()._langRepository = null;
		getInstance()._langReader = null;
	}
}
