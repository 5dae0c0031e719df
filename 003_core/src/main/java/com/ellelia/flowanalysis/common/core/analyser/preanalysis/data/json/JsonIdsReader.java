/*
 * Pulls the id field out of each object in an array stored under a key the caller chooses on the
 * current JSON object. readId pushes each element onto _jsonObjectStack, reads its id string and
 * pops it again, so the result keeps the element order. When the key is missing it returns the
 * shared UString.EMPTY array instead of building a new one.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json;

import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.json.BaseJsonReader;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Parser for compact CFG and compact lang elements
 */
public class JsonIdsReader extends BaseJsonReader {

  /**
   * Constructor
   *
   * @param sJson json for parsing
   */
  public JsonIdsReader(String sJson) {
    super(sJson);
  }

  public String[] readId(String sKey) {
    _READ_ID.start();
    try {
      JSONArray idArray = currentObj().optJSONArray(sKey);
      if (idArray == null) {
        return UString.EMPTY;
      }
      String[] result = new String[idArray.length()];
      for (int i = 0; i < idArray.length(); i++) {
        JSONObject idObject = idArray.getJSONObject(i);
        _jsonObjectStack.push(idObject);
        result[i] = readString("id");
        _jsonObjectStack.pop();
      }
      return result;
    } finally {
      _READ_ID.stop();
    }
  }

  private static final PerformanceMeter _READ_ID = UProfiler.getMeter("JsonCompactCfgReader.readId()");
}
