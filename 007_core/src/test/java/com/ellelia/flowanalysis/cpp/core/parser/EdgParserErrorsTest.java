package com.ellelia.flowanalysis.cpp.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.cpp.core.IFlowAnalyzerConsts;
import com.ellelia.xtest.cpp.frontend.FrontEnd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An IL data file that the reader cannot take stops the parse with a ParseException that says why,
 * in the words of the parser's message bundle, instead of giving graphs read from a wrong layout.
 * Each file is one the front-end wrote, with one header field spoilt.
 */
class EdgParserErrorsTest {

  /**
   * Every message opens with this line, and the cause follows it.
   */
  private static final String CANNOT_READ = "Cannot read the analysis data file.\n"; //$NON-NLS-1$

  @TempDir
  Path _dir;

  private File _ilData;

  @BeforeEach
  void writeILData() throws Exception {
    UTesting.setUnitTesting();
    File source = Files.writeString(_dir.resolve("sample.c"), "int f(int x)\n{\n  return x;\n}\n").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
    _ilData = _dir.resolve("il.data").toFile(); //$NON-NLS-1$
    // Every test starts from a file the front-end wrote without error, so only the spoilt byte can
    // make the parse fail.
    assertEquals(0, FrontEnd.run(source,
      List.of(IFlowAnalyzerConsts.OPT_FA_IL_DATA_OUTPUT_FILE.getPsrcFormat(_ilData.getAbsolutePath()))));
  }

  @Test
  void missingFileIsReportedAsNonExistent() {
    File missing = _dir.resolve("missing.data").toFile(); //$NON-NLS-1$
    assertEquals(CANNOT_READ + "The analysis data file " + missing + " does not exist", parseError(missing)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void wrongMagicIsRefused() throws Exception {
    spoil(0, 'X');
    assertEquals(CANNOT_READ + "Invalid magic number", parseError(_ilData)); //$NON-NLS-1$
  }

  @Test
  void otherFormatVersionIsRefused() throws Exception {
    spoil(2, ILDataReader.VERSION + 1); // the low byte of the little-endian version
    assertEquals(CANNOT_READ + "The analysis data file " + _ilData + " has an unsupported format version", //$NON-NLS-1$ //$NON-NLS-2$
      parseError(_ilData));
  }

  @Test
  void fileTableLongerThanSupportedIsCorrupted() throws Exception {
    // Offset 4 keeps the byte the front-end wrote, so the length is at least 0x8000 whatever that
    // byte is.
    spoil(5, 0x80); // file-name table length 0x8000 > Short.MAX_VALUE
    assertEquals(CANNOT_READ + "The analysis data file " + _ilData + " is corrupted", parseError(_ilData)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Overwrites one byte in place and keeps the file length. Only the low 8 bits of the value are
   * written.
   */
  private void spoil(int offset, int value) throws Exception {
    byte[] bytes = Files.readAllBytes(_ilData.toPath());
    bytes[offset] = (byte)value;
    Files.write(_ilData.toPath(), bytes);
  }

  /**
   * Fails the test if the parse returns normally. The listener overrides nothing.
   */
  private static String parseError(File ilData) {
    EdgParser parser = new EdgParser(new ParseContext(null), new AbstractParserListener() {
      // no events are expected
    });
    return assertThrows(ParseException.class, () -> parser.parse(ilData)).getMessage();
  }
}
