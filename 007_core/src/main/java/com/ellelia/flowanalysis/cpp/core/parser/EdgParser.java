/*
 * Drives parsing of one IL data file and reports its structure to a single IParserListener through
 * a fixed sequence of callbacks. parse records the file and, when a header exists, the language
 * and standard version in the shared ParseContext, then opens an ILDataReader. When the header
 * offset is non-zero it emits model-unit start, scope start, one method-definition event per
 * routine, scope finish and model-unit finish, in that order. Failures are converted to
 * ParseException, and the reader is closed and the profiler meter stopped in every case.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.File;
import java.io.IOException;

/*
 * C++ IL data parser implementation.
 */
public class EdgParser {
  
  private final ParseContext _parseContext;
  private final IParserListener _parserListener;
  
  /**
   * Constructor.
   */
  public EdgParser(final ParseContext parseContext, final IParserListener parserListener) {
    _parseContext = parseContext;
    _parserListener = parserListener;
  }

  /**
   * Get parse context
   * @return parse context
   */
  public ParseContext getParseContext() {
    return _parseContext;
  }

  /**
   * Parse data
   * @param ilDataFile
   * @throws ParseException
   */
  public void parse(final File ilDataFile) throws ParseException {
    // The meter is static, so timings from every EdgParser instance accumulate in the same meter.
    _PARSE_PM.start();
    
    ILDataReader ilDataReader = null;
    try {
      // save ilDataFile
      _parseContext.setProperty("IL_DATA_FILE", ilDataFile);
      
      // create and initialize ILDataReader
      ilDataReader = new ILDataReader(ilDataFile);
      ilDataReader.initialize();
      
      // check IEdgIlHeader record availability
      final int ilHeaderOffset = ilDataReader.getILHeaderOffset();
      // A header offset of zero means no header record. parse then returns without any listener
      // callback, although IL_DATA_FILE is already set in the context.
      if (ilHeaderOffset != 0) {
        EdgWrappers.IEdgIlHeader ilHeader = new FileEdgWrappers.FileEdgIlHeader(ilDataReader, ilHeaderOffset);
        
        // save context properties
        _parseContext.setProperty("LANGUAGE", ilHeader.isCplusPlus() ? "C++" : "C");
        _parseContext.setProperty("STD_VERSION", ilHeader.getStdVersion());
        
        // parsing IL data
        buildCfgGraphs(ilHeader);
      }
    }
    catch (IOException e) {
      Logger.INSTANCE.warn(e);
      // Read failures are logged and reported with the data-file-unreadable message. Any other
      // Throwable, including a FatalILDataException escaping from a routine, is wrapped as the
      // cause of a ParseException.
      throw new ParseException(Messages.BD_DATA_FILE_CANNOT_READ, e.getMessage());
    }
    catch (final Throwable fe) {
      throw new ParseException(fe);
    }
    finally {
      if (ilDataReader != null) {
        // Closing in finally releases the file whether parsing succeeds or fails.
        ilDataReader.close();
      }

      _PARSE_PM.stop();
    }
  }
  
  /*
   * Parse IEdgIlHeader from ILDataFile.
   */
  private void buildCfgGraphs(final EdgWrappers.IEdgIlHeader ilHeader) {
    // If an exception leaves parseRoutines, the two finish callbacks below are not called.
    _parserListener.parseModelUnitStarted(_parseContext, ilHeader);
    _parserListener.parseModelUnitScopeStarted(_parseContext, ilHeader);
    
    // parse routines
    parseRoutines(ilHeader);
    
    _parserListener.parseModelUnitScopeFinished(_parseContext, ilHeader);
    _parserListener.parseModelUnitFinished(_parseContext, ilHeader);
  }
  
  /*
   * Parse all routines in IL data file.
   */
  private void parseRoutines(final EdgWrappers.IEdgIlHeader ilHeader) {
    final int numberOfRoutines = ilHeader.getNumberOfMethods();
    // visit all routines
    for (int i = 0; i < numberOfRoutines; i++) {
      parseRoutine(ilHeader.getMethodNumber(i));
    }
  }

  /*
   * Parse routine from IL data file.
   */
  private void parseRoutine(final EdgWrappers.IEdgRoutine routine) {
    try {
      // Failures inside one routine are logged and parsing moves on to the next routine. Only
      // FatalILDataException is rethrown, which stops the loop in parseRoutines and ends the whole
      // parse.
      _parserListener.parseMethodDefinition(_parseContext, routine);
    } 
    catch (final FatalILDataException fe) {
      throw fe;
    }
    catch (final Throwable t) {
      Logger.INSTANCE.warn(t);
    }
  }

  private static final PerformanceMeter _PARSE_PM = UProfiler.getMeter(EdgParser.class.getSimpleName()+".parse");

}
