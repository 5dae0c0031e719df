/*
 * Writes the analysis results to a JSON file by hand: an object with an optional faVersion, the
 * sorted results array, then the parseErrors and graphsFailed string arrays. Any failure, I/O or
 * otherwise, is logged instead of thrown, and each write is timed by a shared profiler meter.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PreConditionWriter
{

    public static final PreConditionWriter INSTANCE = new PreConditionWriter();

    private static final PerformanceMeter _WRITE_PROFILER = UProfiler.getImportantMeter("PreConditionWriter.write(JSONObject)"); //$NON-NLS-1$

    public void write(final List<PreconditionOutput> outputs, Set<String> signatureFailedGraphs,
        Set<String> filesWithParseError, final File file)
    {
        try
        {
            _WRITE_PROFILER.start();
            // With no options, Files.newOutputStream creates the file or truncates an existing
            // one; the writer is closed before the finally block stops the meter.
            try (OutputStreamWriter writer =
                new OutputStreamWriter(Files.newOutputStream(file.toPath()), EncodingUtil.getNativeEncoding()))
            {
                writer.write("{\n"); //$NON-NLS-1$
                
                // Sorts in place, so the caller's list is reordered and its elements must be
                // mutually comparable; results appear in the file in this order.
                Collections.sort(outputs);

                // beginning for all rows
                String sIndent = UPreconditionJSONWriter.getNextIndent(""); //$NON-NLS-1$
                // When written, the version field carries its own trailing comma because results
                // always follows.
                if (FAGlobalProperties.INSTANCE.shouldUtaShowFAVersion()) {
                    writer.write(sIndent + UPreconditionJSONWriter.createStringField(
                        IPreconditionKeys.FA_VERSION, FAGlobalProperties.INSTANCE.getFAVersion()) + ",\n");
                }

                UPreconditionJSONWriter.writeArrayInNewLineField(IPreconditionKeys.RESULTS, outputs, sIndent, writer, false);
                writer.write(",\n");
                
                // The sets are copied into lists for the helper, so these arrays follow the sets'
                // iteration order; graphsFailed, the last field, gets no comma.
                writer.write(sIndent + UPreconditionJSONWriter.createStringArrayInNewLineField(IPreconditionKeys.PARSE_ERRORS,
                    new ArrayList<>(filesWithParseError), sIndent) + ",\n");
                
                writer.write(sIndent + UPreconditionJSONWriter.createStringArrayInNewLineField(IPreconditionKeys.GRAPHS_FAILED,
                    new ArrayList<>(signatureFailedGraphs), sIndent) + "\n");
                
                // ending
                writer.write("\n" + "}");
            }
            catch (IOException ioe)
            {
                Logger.INSTANCE.error(ioe);
            }
            finally
            {
                _WRITE_PROFILER.stop();
            }
        }
        catch (Throwable t) {
            // Also catches failures outside the I/O block, such as in sorting or starting the
            // meter, so write never propagates an error.
            Logger.INSTANCE.error(t);
        }
    }
}
