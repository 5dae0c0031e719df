/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs an external process and waits for it to end. The standard output and error of the process
 * are read all the time (so the process never blocks on a full pipe) and go to the writers set
 * for them and/or to the standard output and error of this process. Unless set otherwise, both
 * are echoed to this process.
 */
public class ProcessRunner {

	private final List<String> _commandLine;
	private final File _workingDir;
	private final Map<String, String> _environment;
	@SuppressWarnings("unused")
	private final Properties _preferences;

	private final StreamTarget _stdout = new StreamTarget(System.out);
	private final StreamTarget _stderr = new StreamTarget(System.err);

	/**
	 * @param commandLine program and its arguments
	 * @param workingDir working directory of the process; null for that of this process
	 * @param environment variables added to (or replacing those in) the environment of this
	 *            process; null to add none
	 * @param preferences preferences of the run (kept for the host's process settings; this
	 *            stand-in reads none of them)
	 */
	public ProcessRunner(List<String> commandLine, File workingDir, Map<String, String> environment,
		Properties preferences) {
		_commandLine = new ArrayList<String>(commandLine);
		_workingDir = workingDir;
		_environment = environment;
		_preferences = preferences;
	}

	/**
	 * Sets where the standard output of the process goes.
	 *
	 * @param writer receives the output; null for none
	 * @param bEcho if true the output is also printed to the standard output of this process
	 * @param bCloseWriter if true the writer is closed when the process has ended
	 */
	public void setStdoutWriter(Writer writer, boolean bEcho, boolean bCloseWriter) {
		_stdout.set(writer, bEcho, bCloseWriter);
	}

	/**
	 * Sets where the standard error of the process goes.
	 *
	 * @param writer receives the output; null for none
	 * @param bEcho if true the output is also printed to the standard error of this process
	 * @param bCloseWriter if true the writer is closed when the process has ended
	 */
	public void setStderrWriter(Writer writer, boolean bEcho, boolean bCloseWriter) {
		_stderr.set(writer, bEcho, bCloseWriter);
	}

	/**
	 * Starts the process and waits until it has ended and all its output has been read.
	 *
	 * @return exit code of the process
	 * @throws IOException if the process cannot be started
	 * @throws InterruptedException if this thread is interrupted while waiting; the process is
	 *             then destroyed
	 */
	public int runProcess() throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(_commandLine);
		if (_workingDir != null) {
			builder.directory(_workingDir);
		}
		if (_environment != null) {
			builder.environment().putAll(_environment);
		}
		Process process = builder.start();
		process.getOutputStream().close();
		Thread stdoutPump = _stdout.startPump(process.getInputStream(), "stdout"); //$NON-NLS-1$
		Thread stderrPump = _stderr.startPump(process.getErrorStream(), "stderr"); //$NON-NLS-1$
		try {
			int exitCode = process.waitFor();
			stdoutPump.join();
			stderrPump.join();
			return exitCode;
		} catch (InterruptedException e) {
			process.destroy();
			throw e;
		} finally {
			_stdout.finish();
			_stderr.finish();
		}
	}

	/**
	 * Where one output stream of the process goes.
	 */
	private static final class StreamTarget {

		private final PrintStream _echoStream;
		private Writer _writer = null;
		private boolean _bEcho = true;
		private boolean _bCloseWriter = false;
		private volatile boolean _bWriterBroken = false;

		StreamTarget(PrintStream echoStream) {
			_echoStream = echoStream;
		}

		void set(Writer writer, boolean bEcho, boolean bCloseWriter) {
			_writer = writer;
			_bEcho = bEcho;
			_bCloseWriter = bCloseWriter;
		}

		Thread startPump(final InputStream stream, String sName) {
			Thread pump = new Thread(() -> pump(stream), "ProcessRunner " + sName); //$NON-NLS-1$
			pump.setDaemon(true);
			pump.start();
			return pump;
		}

		private void pump(InputStream stream) {
			char[] aBuffer = new char[4096];
			try (Reader reader = new InputStreamReader(stream, Charset.defaultCharset())) {
				int read;
				while ((read = reader.read(aBuffer)) >= 0) {
					if ((_writer != null) && !_bWriterBroken) {
						try {
							_writer.write(aBuffer, 0, read);
						} catch (IOException e) {
							// the rest of the output is still read, so the process does not block
							_bWriterBroken = true;
						}
					}
					if (_bEcho) {
						synchronized (_echoStream) {
							_echoStream.print(new String(aBuffer, 0, read));
						}
					}
				}
			} catch (IOException e) {
				// the process has gone; what was read so far has been passed on
			}
		}

		void finish() {
			if (_bEcho) {
				_echoStream.flush();
			}
			if (_writer == null) {
				return;
			}
			try {
				if (_bCloseWriter) {
					_writer.close();
				} else {
					_writer.flush();
				}
			} catch (IOException e) {
				// nothing more can be written
			}
		}
	}
}
