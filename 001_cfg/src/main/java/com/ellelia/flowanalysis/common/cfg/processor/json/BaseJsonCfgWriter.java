/*
 * startCfgs opens the document, writes the input path and opens a cfgs array that endCfgs later
 * closes along with the document, so subclasses write CFG entries between the two calls.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.util.json.BaseJsonWriter;
import com.ellelia.xtest.common.api.IFileTestableInput;

import java.io.Writer;

public abstract class BaseJsonCfgWriter extends BaseJsonWriter {

    protected final void startCfgs(IFileTestableInput in, Writer out) {
        start(out);

        _json.key   ("input");
        // The path is unified by the shared PathMapper first.
        _json.value (PathMapper.getInstance().unifyPath(in.getFileLocation().getAbsolutePath()));
        _json.key   ("cfgs");
        _json.array ();
    }

    protected final void endCfgs() {
        _json.endArray  ();
        end             ();
    }
}
