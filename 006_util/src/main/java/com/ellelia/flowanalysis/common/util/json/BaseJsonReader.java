package com.ellelia.flowanalysis.common.util.json;

import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Base reader based on {@link JSONObject}.
 */
public abstract class BaseJsonReader {

  /**
   * Stack of JSON objects whose top is the object every read method looks up keys in; the
   * constructor pushes the parsed root, so it is never empty unless a subclass pops it.
   */
  protected Stack<JSONObject> _jsonObjectStack = new Stack<JSONObject>();

  /**
   * Parses the whole document at once, so malformed JSON fails here rather than on a later read.
   */
  protected BaseJsonReader(String sJson) { _jsonObjectStack.push(new JSONObject(sJson)); }

  /** Reads the {@link BigDecimal} value of a key using conversion via String. */
  public BigDecimal readBigDecimal(String sId) {
    final String sValue = readString(sId);
    // A missing key yields zero, which matches the writer omitting zero values; a present but
    // non-numeric value throws NumberFormatException.
    return sValue != null ? new BigDecimal(sValue) : BigDecimal.ZERO;
  }

  /** Reads the {@link BigInteger} value of a key using conversion via String. */
  public BigInteger readBigInteger(String sId) {
    final String sValue = readString(sId);
    return sValue != null ? new BigInteger(sValue) : BigInteger.ZERO;
  }

  /** Reads the {@code byte} value of a key using conversion via String. */
  public byte readByte(String sId) {
    final String sValue = readString(sId);
    // Values outside -128..127 throw NumberFormatException rather than wrapping.
    return sValue != null ? Byte.parseByte(sValue) : 0;
  }

  /** Reads the {@code boolean} value of a key using conversion via String. */
  public boolean readBoolean(String sId) {
    final String sValue = readString(sId);
    // Any text other than "true", ignoring case, reads as false, the same as a missing key.
    return sValue != null ? Boolean.parseBoolean(sValue) : false;
  }

  /** Reads the {@code long} value of a key using conversion via String. */
  public long readLong(String sId) {
    final String sValue = readString(sId);
    return sValue != null ? Long.parseLong(sValue) : 0L;
  }

  /** Reads the {@code int} value of a key using conversion via String. */
  public int readInt(String sId) {
    final String sValue = readString(sId);
    // Values beyond the int range throw NumberFormatException, so a number written by processLong
    // cannot be read back here.
    return sValue != null ? Integer.parseInt(sValue) : 0;
  }

  /** Reads the array of {@code int} values of a key. */
  public int[] readIntArray(String sId) {
    final JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      // A missing key reads as an empty array, matching the writer skipping empty arrays.
      return new int[0];
    }
    final int[] aResult = new int[cfgArray.length()];
    for (int i = 0; i < cfgArray.length(); i++) {
      aResult[i] = cfgArray.getInt(i);
    }
    return aResult;
  }

  /** Reads the set of {@code int} values of a key. */
  public Set<Integer> readIntSet(String sId) {
    final JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      // The empty result is a plain HashSet while a filled one keeps element order; either one is
      // mutable.
      return new HashSet<>();
    }
    // Keeps the first occurrence of each duplicate in array order.
    final Set<Integer> result = new LinkedHashSet<>();
    for (int i = 0; i < cfgArray.length(); i++) {
      result.add(cfgArray.getInt(i));
    }
    return result;
  }

  /** Reads the {@link String} value of a key. */
  public String readString(String sId) {
    // A missing key gives null, which the scalar readers turn into their zero or false default.
    return UString.weakIntern(currentObj().optString(sId, null));
  }

  /** Reads the array of {@link String} values of a key. */
  public String[] readStringArray(String sId) {
    final JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      // A missing key returns a shared constant array, so callers must not write into it.
      return UString.EMPTY;
    }
    final String[] aResult = new String[cfgArray.length()];
    for (int i = 0; i < cfgArray.length(); i++) {
      aResult[i] = UString.weakIntern(cfgArray.getString(i));
    }
    return aResult;
  }

  /** Reads the set of {@link String} values of a key. */
  public Set<String> readStringSet(String sId) {
    final JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      return new HashSet<>();
    }
    final Set<String> result = new LinkedHashSet<>();
    for (int i = 0; i < cfgArray.length(); i++) {
      result.add(UString.weakIntern(cfgArray.getString(i)));
    }
    return result;
  }

  /**
   * Top of the stack; throws EmptyStackException if the stack has been emptied.
   */
  protected JSONObject currentObj() { return _jsonObjectStack.peek(); }
}
