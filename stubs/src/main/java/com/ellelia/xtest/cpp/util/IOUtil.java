/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Input/output utilities.
 */
public final class IOUtil {

	/**
	 * Receives the lines of a scanned file one by one.
	 */
	public interface ILineProcessor {

		/**
		 * @param line the next line without its line terminator, or null for the end of the file
		 *            (only when the scan was asked to report it)
		 * @return true to go on with the next line, false to stop the scan
		 */
		boolean processLine(String line);
	}

	private IOUtil() {
	}

	/**
	 * Reads the file line by line and hands every line to the processor until the processor
	 * returns false or the file ends.
	 *
	 * @param file file to read
	 * @param sEncoding encoding of the file; null for the platform encoding
	 * @param processor receiver of the lines
	 * @param bReportEnd if true, and the processor did not stop the scan, null is passed to the
	 *            processor once after the last line
	 * @throws IOException if the file cannot be read
	 */
	public static void scanFile(File file, String sEncoding, ILineProcessor processor, boolean bReportEnd)
		throws IOException {
		Charset charset = (sEncoding != null) ? Charset.forName(sEncoding) : Charset.defaultCharset();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), charset))) {
			String sLine = reader.readLine();
			while (sLine != null) {
				if (!processor.processLine(sLine)) {
					return;
				}
				sLine = reader.readLine();
			}
		}
		if (bReportEnd) {
			processor.processLine(null);
		}
	}
}
