/*
 * Serializes the identifiers of an array of method CFGs as JSON under a "cfgID" key, one {"id":
 * ...} object per CFG in array order, while a static profiler meter times the call.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.Writer;

/**
 * JSON writer of CFG identifiers.
 */
public class JsonIdsWriter
extends BaseJsonCfgWriter
{
  public void writeCfg(IMethodCfg[] aCfgs, Writer writer) {
    // The meter is stopped in the finally block, so timing ends even when writing throws; any
    // exception is only logged as a warning with its message and is not rethrown.
    _WRITE_CFG_AND_LANGS_ID.start();
    try {
      start(writer);
      _json.key("cfgID");
      _json.array();
      for (int i = 0; i < aCfgs.length; i++) {
        _json.object();
        _json.key("id").value(aCfgs[i].getIdentifier().toString());
        _json.endObject();
      }
      _json.endArray();
      end();
    } catch(Exception e) {
      Logger.INSTANCE.warn(e.getMessage());
    } finally {
      _WRITE_CFG_AND_LANGS_ID.stop();
    }
  }

  private static final PerformanceMeter _WRITE_CFG_AND_LANGS_ID = UProfiler.getMeter("JsonCfgWriter.writeCfgAndLangsId()");
}
