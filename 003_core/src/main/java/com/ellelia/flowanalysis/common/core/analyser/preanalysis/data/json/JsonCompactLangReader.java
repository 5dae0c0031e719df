/*
 * Turns JSON text into compact method, type and general-type records and adds each to a
 * CompactLanguageElementsCache under its own id. Both public methods look under the keys methods,
 * types and genTypes of the current object, in that order. readCompactLang expects an array of
 * objects under each key, as the collection form of JsonCompactLangWriter.writeLang writes them,
 * while readCompactLangFromOneJson expects one object under each key, as the single-element forms
 * write them. Each record object is pushed onto the inherited _jsonObjectStack so that the private
 * read helpers take their fields from it, and is then popped.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json;

import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactLanguageElementsCache;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.CompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.CompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.CompactType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.json.BaseJsonReader;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Set;

/**
 * Parser for compact language
 */
public class JsonCompactLangReader extends BaseJsonReader {

  /**
   * Constructor
   *
   * @param sJson json for parsing
   */
  public JsonCompactLangReader(String sJson) {
    super(sJson);
  }

  /**
   * A key that is absent is skipped, so input with none of the three keys leaves the cache
   * untouched; every array element must be a JSON object because getJSONObject is used to fetch
   * it.
   */
  public void readCompactLang(CompactLanguageElementsCache cache) {
    _READ_LANG.start();
    try {
      JSONArray methods = currentObj().optJSONArray("methods");
      if (methods != null) {
        int methodsCount = methods.length();
        for (int i = 0; i < methodsCount; i++) {
          // Makes this element the source for the readString, readLong and array reads inside
          // readMethod.
          _jsonObjectStack.push(methods.getJSONObject(i));
          ICompactMethod method = readMethod();
          cache.addMethod(method.getId(), method);
          // Restores the outer object so the later currentObj() lookups of types and genTypes see
          // the root rather than the last method.
          _jsonObjectStack.pop();
        }
      }
      JSONArray types = currentObj().optJSONArray("types");
      if (types != null) {
        int typesCount = types.length();
        for (int i = 0; i < typesCount; i++) {
          _jsonObjectStack.push(types.getJSONObject(i));
          ICompactType type = readType();
          cache.addType(type.getId(), type);
          _jsonObjectStack.pop();
        }
      }
      JSONArray generalTypes = currentObj().optJSONArray("genTypes");
      if (generalTypes != null) {
        int genarlTypesCount = generalTypes.length();
        for (int i = 0; i < genarlTypesCount; i++) {
          _jsonObjectStack.push(generalTypes.getJSONObject(i));
          ICompactGeneralType generalType = readGeneralType();
          cache.addGeneralTypes(generalType.getId(), generalType);
          _jsonObjectStack.pop();
        }
      }
    } finally {
      // Stops the meter even when a read or a cache insert throws.
      _READ_LANG.stop();
    }
  }

  /**
   * Uses the same keys and order as readCompactLang, but each key holds one object rather than an
   * array, so at most one method, one type and one general type are added per call.
   */
  public void readCompactLangFromOneJson(CompactLanguageElementsCache cache) {
    _READ_LANG.start();
    try {
      JSONObject methodObject = currentObj().optJSONObject("methods");
      if (methodObject != null) {
        _jsonObjectStack.push(methodObject);
        ICompactMethod method = readMethod();
        cache.addMethod(method.getId(), method);
        _jsonObjectStack.pop();
      }
      JSONObject typeObject = currentObj().optJSONObject("types");
      if (typeObject != null) {
        _jsonObjectStack.push(typeObject);
        ICompactType type = readType();
        cache.addType(type.getId(), type);
        _jsonObjectStack.pop();
      }
      JSONObject generalTypeObject = currentObj().optJSONObject("genTypes");
      if (generalTypeObject != null) {
        _jsonObjectStack.push(generalTypeObject);
        ICompactGeneralType generalType = readGeneralType();
        cache.addGeneralTypes(generalType.getId(), generalType);
        _jsonObjectStack.pop();
      }
    } finally {
      _READ_LANG.stop();
    }
  }

  /**
   * The key names mirror JsonCompactLangWriter.processMethod; the constructor takes the two id
   * arrays before the container, namespace, binary flag and flags, unlike the order they are read
   * here.
   */
  private ICompactMethod readMethod() {
    String sUniqueId = readString("id");
    String sName = readString("name");
    String sIdentifier = readString("mId");

    boolean isBinary = readBoolean("isBinary");
    long flags = readLong("flags");
    String[] parameterTypesIds = readStringArray("paramTypes");
    String[] typeParametersIds = readStringArray("typeParams");
    String containingType = readString("contType");
    String containingNamespace = readString("contNamesp");

    return new CompactMethod(sUniqueId, sName, sIdentifier, parameterTypesIds, typeParametersIds, containingType, containingNamespace, isBinary, flags);
  }

  /**
   * superTypes and methods are read as sets of ids, and typeParams as an array.
   */
  private ICompactType readType() {
    String id = readString("id");
    String sFullyQualifiedName = readString("fqname");
    Set<String> superTypes = readStringSet("superTypes");
    Set<String> methods = readStringSet("methods");
    String containingType = readString("contType");
    String containingNamespace = readString("contNamesp");
    String[] typeParameters = readStringArray("typeParams");
    long flags = readLong("flags");

    return new CompactType(id, sFullyQualifiedName, superTypes, methods, containingType, containingNamespace, typeParameters, flags);
  }

  /**
   * Reads four booleans, the dimensions array and five related-type ids, and passes them to
   * CompactGeneralType in the order they were read.
   */
  private ICompactGeneralType readGeneralType() {
    String sId = readString("id");
    boolean isPrimitive = readBoolean("isPrimitive");
    boolean isByRef = readBoolean("isByRef");
    boolean isPointer = readBoolean("isPointer");
    boolean isTypeParameter = readBoolean("isTypeParam");
    int[] aDimensions = readIntArray("dimensions");
    String sElementType = readString("elementType");
    String sNonConstType = readString("nonConstType");
    String sSimpleType = readString("simpleType");
    String sComponentType = readString("componentType");
    String sTypedefBaseType = readString("typedefType");

    return new CompactGeneralType(sId, isPrimitive, isByRef, isPointer, isTypeParameter, aDimensions, sElementType, sNonConstType, sSimpleType, sComponentType, sTypedefBaseType);
  }

  /**
   * One meter is shared by both public read methods, so their timings add up under a single name.
   */
  private static final PerformanceMeter _READ_LANG = UProfiler.getMeter("JsonCompactLangReader.readLang()");
}
