/*
 * Holds compact methods, types and general types in three concurrent maps keyed by unique key. A
 * lookup that misses locally tries to load the element as JSON from a repository when the global
 * JCS storage property is enabled. The loaded elements go into the shared INSTANCE. Builders fill
 * their own instances, and addResults merges such an instance into INSTANCE.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonCompactLangReader;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.repository.api.IRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompactLanguageElementsCache {

  private final Map<String, ICompactMethod>      _methods;
  private final Map<String, ICompactType>        _types;
  private final Map<String, ICompactGeneralType> _generalTypes;

  /**
   * Source for readCompactLangElement. It must be set through setCompactLangRepository before any
   * lookup misses while storage is enabled, or the retrieve call dereferences null.
   */
  private IRepository                            _compactLangRepository;

  public CompactLanguageElementsCache() {
    _methods = new ConcurrentHashMap<String, ICompactMethod>();
    _types = new ConcurrentHashMap<String, ICompactType>();
    _generalTypes = new ConcurrentHashMap<String, ICompactGeneralType>();
  }

  public void addMethod(String methodUniqueKey, ICompactMethod compactMethod) {
    _methods.put(methodUniqueKey, compactMethod);
  }

  /**
   * Returns the live map, not a copy, so changes made through it affect this cache.
   */
  public Map<String, ICompactMethod> getMethods() {
    return _methods;
  }

  /**
   * On a miss, one repository read is tried and the local map checked again. A key that is still
   * absent returns null, and every later miss repeats the read.
   */
  public ICompactMethod getMethod(String uniqeKey) {
    ICompactMethod result = _methods.get(uniqeKey);
    if (result == null) {
      readCompactLangElement(uniqeKey);
      result = _methods.get(uniqeKey);
    }

    return result;
  }

  public boolean containsMethod(String uniqueKey) {
    return _methods.containsKey(uniqueKey);
  }

  public void addType(String typeUniqueKey, ICompactType compactType) {
    _types.put(typeUniqueKey, compactType);
  }

  public Map<String, ICompactType> getTypes() {
    return _types;
  }

  public ICompactType getType(String uniqeKey) {
    ICompactType result = _types.get(uniqeKey);
    if (result == null) {
      readCompactLangElement(uniqeKey);
      result = _types.get(uniqeKey);
    }

    return result;
  }

  public boolean containsType(String typeId) {
    return _types.containsKey(typeId);
  }

  public void addGeneralTypes(String generalTypeId, ICompactGeneralType compactGeneralType) {
    _generalTypes.put(generalTypeId, compactGeneralType);
  }

  public Map<String, ICompactGeneralType> getGeneralTypes() {
    return _generalTypes;
  }

  public ICompactGeneralType getGeneralType(String uniqeKey) {
    ICompactGeneralType result = _generalTypes.get(uniqeKey);
    if (result == null) {
      readCompactLangElement(uniqeKey);
      result = _generalTypes.get(uniqeKey);
    }

    return result;
  }

  public boolean containsGeneralType(String generalTypeId) {
    return _generalTypes.containsKey(generalTypeId);
  }

  /**
   * Returns without reading when storage is off.
   */
  private void readCompactLangElement(String langId) {
    if (!FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
      return;
    }

    Object json = _compactLangRepository.retrieve(langId);
    if (json != null) {
      // Parse failures are logged and swallowed, leaving the caller with null. Errors from
      // retrieve itself are outside the try and propagate.
      try {
        JsonCompactLangReader reader = new JsonCompactLangReader(json.toString());
        // The reader fills INSTANCE, so the retry in the getters sees the loaded element only when
        // this object is INSTANCE.
        reader.readCompactLangFromOneJson(CompactLanguageElementsCache.INSTANCE);
      } catch (Exception e) {
        Logger.INSTANCE.error("Cannot load compact lang JSON " + e);
      }
    }
  }

  /**
   * Copies every entry of this cache into INSTANCE, replacing records already stored under the
   * same keys.
   */
  public void addResults() {
    CompactLanguageElementsCache.INSTANCE._methods.putAll(_methods);
    CompactLanguageElementsCache.INSTANCE._types.putAll(_types);
    CompactLanguageElementsCache.INSTANCE._generalTypes.putAll(_generalTypes);
  }

  public void setCompactLangRepository(IRepository compactLangRepository) {
    _compactLangRepository = compactLangRepository;
  }

  /**
   * Process-wide shared cache that builders and matcher models look up.
   */
  public static CompactLanguageElementsCache INSTANCE = new CompactLanguageElementsCache();
}
