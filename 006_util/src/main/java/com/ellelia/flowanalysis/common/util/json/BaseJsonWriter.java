/*
 * Writes one JSON object through a JSONWriter: start opens it, the process methods add key and
 * value pairs, and end closes and flushes it. Each process method leaves the pair out for null,
 * false, zero or empty input. Numbers and booleans are passed as String.valueOf text, which
 * matches BaseJsonReader: its numeric and boolean reads parse strings and return 0 or false when a
 * key is missing.
 */
package com.ellelia.flowanalysis.common.util.json;

import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.json.JSONWriter;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

/**
 * Base JSON writer using {@link JSONWriter}.
 */
public abstract class BaseJsonWriter {

  /**
   * Null until start runs, so start must come before every process call and before end.
   */
  protected JSONWriter _json = null;

  protected final void start(Writer writer) {
    _json = new JSONWriter(writer);
    _json.object();
  }

  protected final void end() {
    _json.endObject();
    _json.flush();
  }

  /**
   * A null key writes a bare value, and the array methods rely on this for their elements; null
   * elements are skipped.
   */
  public final void processString(String sValue, String sKey) {
    if (sValue == null) {
      return;
    }
    processKey(sKey);
    _json.value(sValue);
  }

  public final void processStringCollection(Collection<String> sCollection, String sKey) {
    if (UCollections.isEmpty(sCollection)) {
      return;
    }
    processKey(sKey);
    _json.array();
    for (String value : sCollection) {
      processString(value, null);
    }
    _json.endArray();
  }

  public final void processStringArray(String[] sArray, String sKey) {
    if (UArrays.isEmpty(sArray)) {
      return;
    }
    processKey(sKey);
    _json.array();
    for (String value : sArray) {
      processString(value, null);
    }
    _json.endArray();
  }

  public final void processBoolean(boolean value, String sKey) {
    if (value) {
      processKey(sKey);
      _json.value(String.valueOf(value));
    }
  }

  /**
   * processInt(0, "n") writes nothing, while processInt(7, "n") writes key "n" with the text "7".
   */
  public final void processInt(int value, String sKey) {
    if (value != 0) {
      processKey(sKey);
      _json.value(String.valueOf(value));
    }
  }

  public final void processIntArray(int[] values, String sName) {
    if (UArrays.isEmpty(values)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (int value : values) {
      _json.value(String.valueOf(value));
    }
    _json.endArray();
  }

  public final void processIntCollection(Collection<Integer> sCollection, String sKey) {
    if (UCollections.isEmpty(sCollection)) {
      return;
    }
    processKey(sKey);
    _json.array();
    for (int value : sCollection) {
      // A null element throws on unboxing.
      _json.value(String.valueOf(value));
    }
    _json.endArray();
  }

  public final void processLong(long value, String sKey) {
    if (value != 0L) {
      processKey(sKey);
      _json.value(String.valueOf(value));
    }
  }

  /**
   * compareTo ignores scale, so 0.00 is skipped just like 0.
   */
  public void processBigDecimal(BigDecimal value, String sName) {
    if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
      return;
    }
    processString(value.toString(), sName);
  }

  public void processBigInteger(BigInteger value, String sName) {
    if (value == null || value.compareTo(BigInteger.ZERO) == 0) {
      return;
    }
    processString(value.toString(), sName);
  }

  /**
   * Pass null only inside an open array, where values need no key.
   */
  protected final void processKey(String sKey) {
    if (sKey != null) {
      _json.key(sKey);
    }
  }
}
