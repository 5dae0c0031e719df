/*
 * Adds DOT edge labels for the outgoing branches of if and switch elements, and renders a finished
 * DOT file to PNG by running the Graphviz dot program. The label methods only write the bracketed
 * attribute text, so the caller writes the edge itself before calling them.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.USystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The class implements common methods for converting Control Flow Graphs to
 * DOT scripts.
 */
public class UDumper {

    /**
     * Labels the edge "then" only when next equals the then-element. Every other successor is
     * labelled "else".
     */
    public static void dumpIfStatement(Writer out, IIfStatement ifStatement, IControlFlowElement next)
    throws IOException
    {
        if( next.equals(ifStatement.getThenFlowElement()) ) {
            out.write(" [ label=\"then\" ]"); //$NON-NLS-1$
        } else {
            out.write(" [ label=\"else\" ]"); //$NON-NLS-1$
        }
        return;
    }

    /**
     * The default successor is tested first. Otherwise the first case whose flow element equals
     * next supplies the label. If no case matches, nothing is written and the edge stays
     * unlabelled.
     */
    public static void dumpSwitchStatement(Writer out, ISwitchStatement switchStatement, IControlFlowElement next)
    throws IOException
    {
        if( !next.equals(switchStatement.getDefaultFlowElement()) ) {
            for( SwitchCase c : switchStatement.getCases() ) {
                if( next.equals(c.getFlowElement()) ) {
                    // The case constant is converted to source-code string form before it is
                    // placed inside the quoted DOT label.
                    out.write(" [ label=\"case " + UString.toSourceCodeString(c.getConstant().toString(), false) + ":\" ]"); //$NON-NLS-1$
                    break;
                }
            }
        } else {
            out.write(" [ label=\"default:\" ]"); //$NON-NLS-1$
        }
        return;
    }

    public static void runDotExec( OutputStreamWriter dotOut, File pngFile, File dotGraphFile ) throws IOException, InterruptedException {
        // Flushes dotOut so its buffered text is written out before the external process starts.
        dotOut.flush();

        String sExec = USystem.isWindowsOS() ? "dot.exe" : "dot";
        // The working directory is the PNG's parent directory and only bare file names are passed,
        // so the DOT file must be in that same directory. The executable name differs on Windows.
        Process process = Runtime.getRuntime().exec(new String[] { sExec, "-Tpng", "-o", pngFile.getName(), dotGraphFile.getName() }, null , pngFile.getParentFile()); //$NON-NLS-1$ //$NON-NLS-2$

        (new ProcessOutputConsumer(process.getInputStream())).start();
        (new ProcessOutputConsumer(process.getErrorStream())).start();

        // Blocks until dot exits; its exit code is not checked. The two consumer threads started
        // above drain stdout and stderr so the process cannot stall on a full pipe.
        process.waitFor();
    }

    /**
     * Reads its stream line by line and discards everything until end of stream. Read errors end
     * the thread quietly.
     */
    public static class ProcessOutputConsumer extends Thread {
        private final InputStream _inputStream;

        ProcessOutputConsumer(InputStream inputStream ) {
            _inputStream = inputStream;
        }

        @Override
		public void run() {
            try (BufferedReader is = new BufferedReader( new InputStreamReader(_inputStream, EncodingUtil.getNativeEncoding()) )) {
                while( is.readLine() != null );
            } catch( IOException e ) {
                // ignore
            }
        }

    }

}
