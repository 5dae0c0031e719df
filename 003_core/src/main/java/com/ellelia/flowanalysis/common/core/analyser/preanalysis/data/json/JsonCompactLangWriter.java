package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json;

import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.json.BaseJsonWriter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.Writer;
import java.util.Collection;

/**
 * Saves compact language elements into JSON format
 */
public class JsonCompactLangWriter extends BaseJsonWriter {

  /**
   * Saves compact language elements into JSON format.
   *
   * @param methods - methods to be serialized
   * @param types - types to be serialized
   * @param generalTypes - general types to be serialized
   * @param writer - output writer
   */
  public void writeLang(Collection<ICompactMethod> methods, Collection<ICompactType> types, Collection<ICompactGeneralType> generalTypes, Writer writer) {
    // Writes the keys in the order methods, types, genTypes, each followed by an array. An empty
    // collection still writes an empty array, which the reader treats as zero elements.
    _WRITE_LANG.start();
    try {
      start(writer);
      processKey("methods");
      _json.array();
      for (ICompactMethod method : methods) {
        processMethod(method);
      }
      _json.endArray();
      processKey("types");
      _json.array();
      for (ICompactType type : types) {
        processType(type);
      }
      _json.endArray();
      processKey("genTypes");
      _json.array();
      for (ICompactGeneralType generalType : generalTypes) {
        processGeneralType(generalType);
      }
      _json.endArray();
      end();
    } finally {
      _WRITE_LANG.stop();
    }
  }

  /**
   * Saves compact language elements into JSON format.
   *
   * @param method - method object to be serialized
   * @param writer - output writer
   */
  public void writeLang(ICompactMethod method, Writer writer) {
    // Writes a single object under "methods" instead of an array, so only
    // JsonCompactLangReader.readCompactLangFromOneJson can read it back.
    _WRITE_LANG.start();
    try {
      start(writer);
      processKey("methods");
      processMethod(method);
      end();
    } finally {
      _WRITE_LANG.stop();
    }
  }

  /**
   * Saves compact language elements into JSON format.
   *
   * @param generalType - type object to be serialized
   * @param writer - output writer
   */
  public void writeLang(ICompactGeneralType generalType, Writer writer) {
    // Writes a single object under "genTypes"; it pairs with readCompactLangFromOneJson.
    _WRITE_LANG.start();
    try {
      start(writer);
      processKey("genTypes");
      processGeneralType(generalType);
      end();
    } finally {
      _WRITE_LANG.stop();
    }
  }

  /**
   * Saves compact language elements into JSON format.
   *
   * @param type - type object to be serialized
   * @param writer - output writer
   */
  public void writeLang(ICompactType type, Writer writer) {
    // Writes a single object under "types"; it pairs with readCompactLangFromOneJson.
    _WRITE_LANG.start();
    try {
      start(writer);
      processKey("types");
      processType(type);
      end();
    } finally {
      _WRITE_LANG.stop();
    }
  }

  /**
   * Each key here must match a key read in JsonCompactLangReader.readMethod. Key order inside the
   * object does not matter to the reader.
   */
  private void processMethod(ICompactMethod method) {
    _json.object();

    processString(method.getId(), "id");
    processString(method.getName(), "name");
    processString(method.getIdentifier(), "mId");
    processLong(method.getFlags(), "flags");
    processBoolean(method.isBinary(), "isBinary");
    processString(method.getContainingType(), "contType");
    processString(method.getContainingNamespace(), "contNamesp");
    processStringArray(method.getParameterTypes(), "paramTypes");
    processStringArray(method.getTypeParameters(), "typeParams");

    _json.endObject();
  }

  /**
   * Each key here must match a key read in JsonCompactLangReader.readType.
   */
  private void processType(ICompactType type) {
    _json.object();

    processString(type.getId(), "id");
    processString(type.getFullyQualifiedName(), "fqname");
    processString(type.getContainingType(), "contType");
    processString(type.getContainingNamespace(), "contNamesp");
    processStringCollection(type.getMethods(), "methods");
    processStringCollection(type.getSuperTypes(), "superTypes");
    processLong(type.getFlags(), "flags");

    _json.endObject();
  }

  /**
   * Each key here must match a key read in JsonCompactLangReader.readGeneralType.
   */
  private void processGeneralType(ICompactGeneralType generalType) {
    _json.object();

    processString(generalType.getId(), "id");
    processBoolean(generalType.isPrimitive(), "isPrimitive");
    processBoolean(generalType.isByRef(), "isByRef");
    processBoolean(generalType.isPointer(), "isPointer");
    processBoolean(generalType.isTypeParameter(), "isTypeParam");
    processIntArray(generalType.getDimensions(), "dimensions");
    processString(generalType.getElementTypeId(), "elementType");
    processString(generalType.getNonConstTypeId(), "nonConstType");
    processString(generalType.getSimpleTypeId(), "simpleType");
    processString(generalType.getComponentTypeId(), "componentType");
    processString(generalType.getTypedefBaseTypeId(), "typedefType");

    _json.endObject();
  }

  private static final PerformanceMeter _WRITE_LANG = UProfiler.getMeter("JsonCompactLangWriter.writeLang()");
}
