package com.ellelia.flowanalysis.common.cfg.location;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Simple utility methods that return source representations of a node or edge in CFG.
 *
 */
public final class SourceUtil {

  /**
   * Per-thread cache of the last file read, so consecutive lookups in one file do not reread it.
   */
  private static class FileHandler {
    private File _file;
    private String _sEncoding;
    private final StringBuilder _sb;

    private FileHandler() {
      _file = null;
      _sEncoding = null;
      _sb = new StringBuilder();
    }
    
    private void readSource( File file, String sEncoding )
      throws IOException
    {
      _GET_SOURCE_METER.start();
      try {
        _sb.setLength(0);
        _file = file;
        _sEncoding = sEncoding;
        // The whole file is decoded at once; the offsets from LineInfo count characters in this
        // same decoding, so both sides must use the same encoding.
        _sb.append(new String(Files.readAllBytes(file.toPath()), Charset.forName(sEncoding)));
      } finally {
        _GET_SOURCE_METER.stop();
      }
    }
    
    public String getSource( int offset, int length, File file, String sEncoding ) 
      throws IOException
    {
      // Expects non-null file and encoding; getEncoding in this class always supplies a non-null
      // encoding to it.
      if( !file.equals(_file) || !sEncoding.equals(_sEncoding) ) {
        readSource(file, sEncoding);
      }
      
      // A range past the end of the text, for example when the file changed after the table was
      // cached, yields null instead of throwing.
      if( _sb.length() < offset + length ) {
        return null;
      } 
      
      return _sb.substring(offset, offset + length);
    }
  }
  
  /**
   * ThreadLocal means the reusable StringBuilder is never shared between threads.
   */
  private static ThreadLocal<FileHandler> _INSTANCE = new ThreadLocal<FileHandler>(){
     @Override
    protected FileHandler initialValue() 
    {
      return new FileHandler();
    }
  };
  
  /**
   * Read once at class load, from the system property or environment variable, so it does not
   * change during a run.
   */
  public static final boolean B_SHOW_MULTIPLE_LINES = "true".equalsIgnoreCase( USystem.getPropOrEnv( "BD_SHOW_MULTIPLE_LINES" ) ); //$NON-NLS-1$ //$NON-NLS-2$

  private static final String _SOURCE_NA_MESSAGE = "Source N/A";

  private static final int _ELLIPSIS_LENGTH = "...".length();
  
  private static final PerformanceMeter _GET_SOURCE_METER = UProfiler.getMeter("SourceUtil.getSource");

  private SourceUtil()
  {
  }

  /**
   * Returns the source code for the given source range.
   * The source is cached in the source location.
   *
   * @param sourceLocation The source offset range.
   * @return The source code or <code>null</code>.
   */
  public static String getSource( SourceLocation sourceLocation )
  {
    return sourceLocation == null ? null : sourceLocation.getSource();
  }

  /**
   * Returns the source code for the given source range.
   *
   * @param sourceLocation The source location.
   * @return The source code or <code>null</code>.
   */
  public static String computeSource( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return null;
    }
    
    File file = sourceLocation.getFile();

    try {
      String encoding = getEncoding(sourceLocation);
      int[] offsetAndLength = LineInfo.computeOffsetAndLength(sourceLocation, encoding);
      if( offsetAndLength == null ) {
        return null;
      }
      
      return _INSTANCE.get().getSource(offsetAndLength[0], offsetAndLength[1], file, encoding);
    } catch( Exception e ) {
      Logger.INSTANCE.warn( "Could not get source for: " + sourceLocation.toString(), e );
    }

    return null;
  }

  /**
   * Same as {@code getSource(sourceLocation)}, but if the end location is not
   * the beginning of a line, the range is extended up to the beginning of
   * the following line.
   * 
   * @param sourceLocation The source location.
   * @param bInOneLine If set, comments are stripped and whitespace is collapsed.
   * 
   * @return The source code or <code>null</code>.
   */
  public static String getSourceExpandedToTheEndOfTheLine(SourceLocation sourceLocation, boolean bInOneLine)
  {
    if(sourceLocation == null) {
      return null;
    }

    // Shift to next line
    SourceLocation sl = sourceLocation;
    // An end column of 0 already ends at a line start; otherwise the end moves to column 0 of the
    // next line.
    if(sourceLocation.getEndLineOffset() != 0) {
      File file = sourceLocation.getFile();
      String encoding = getEncoding(sourceLocation);
      sl = new SourceLocation( file, encoding, sourceLocation.getStartLine(), sourceLocation.getStartLineOffset(), sourceLocation.getEndLine()+1, 0);
    }

    String sSource = getSource(sl);
    
    if(bInOneLine && sSource != null) {
      sSource = UString.stripComments(sSource);
      sSource = UString.replaceWhitespacesBySpace(sSource, true);
    }
    
    return sSource;
  }
  
  /**
   * The order is: the encoding set on the location, then a BOM found in the file, then the global
   * default.
   */
  private static String getEncoding(SourceLocation sourceLocation) {
    if( sourceLocation.getEncoding() != null ) {
      return sourceLocation.getEncoding();
    }
    if( sourceLocation.getFile() == null ){
      return FAGlobalProperties.INSTANCE.getEncoding();
    }
    String encoding = guessBOMEncoding( sourceLocation.getFile() );
    if( encoding != null ){
      // char set read from BOM takes priority over the global default
      return encoding;
    }
    return FAGlobalProperties.INSTANCE.getEncoding();
  }
  
  /**
   * Reads exactly four bytes, so a file shorter than that throws EOFException, which is logged,
   * and the method returns null.
   */
  private static String guessBOMEncoding( File file ) {
    DataInputStream dis = null;
    try {
      int[] bom = new int[4];
      dis = new DataInputStream( new FileInputStream( file ) );
      bom[0] = dis.readUnsignedByte();
      bom[1] = dis.readUnsignedByte();
      bom[2] = dis.readUnsignedByte();
      bom[3] = dis.readUnsignedByte();
      if( bom[0] == 0xef && bom[1] == 0xbb && bom[2] == 0xbf ) {
        return "UTF-8"; //$NON-NLS-1$
      }
      else if( bom[0] == 0xff && bom[1] == 0xfe || 
          bom[0] == 0xfe && bom[1] == 0xff || 
          bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == 0xfe && bom[3] == 0xff ) {
        return "UTF-16"; //$NON-NLS-1$
      }
    } catch( IOException e ) {
      Logger.INSTANCE.warn(e.getMessage());
    } finally {
      IOUtils.close(dis);
    }
    return null;
  }

  /**
   * Returns the source reference string with the file-position reference.
   *
   * Useful for describing a source-code location detected by a problem.
   *
   * @param sourceLocation The source range.
   * @return The location String or "Source N/A".
   */
  public static String getAnnotatedSourceReference( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return _SOURCE_NA_MESSAGE;
    }
    String sSource = getSourceReference( sourceLocation );
    return annotateSourceRange( sourceLocation, sSource );
  }

  /**
   * If {@link #B_SHOW_MULTIPLE_LINES} is set, returns the shortened source text
   * from {@code sourceLocation} converted into one line, where sub-sequences of
   * whitespace characters are either replaced with spaces or only single char
   * if there is one. Shortening is done by measuring string length of resulting
   * source text.
   * Returned value may not be shorter if string length wouldn't be long enough 
   * to justify taking the beginning and ending of the string.
   * Otherwise returns the first line of the source.
   *
   * @param sourceLocation The start and end offsets.
   * @return The affected part of the source code reduced to a single line.
   */
  public static String getSourceReference( SourceLocation sourceLocation ) {
    // The multi-line mode keeps the first 120 characters, adds "...", and keeps nothing from the
    // end.
    return B_SHOW_MULTIPLE_LINES ? shortenIfLong( getSourceInOneLine(sourceLocation), 120, 0 ) : getFirstLineOfSource(sourceLocation);
  }

  /**
   * Returns a human readable representation of the source code for the given source range.<br>
   * This prints a String like the following: <code>Point.java (65): void setX(int x)</code>
   *
   * @param sourceLocation The source range.
   * @return The String representation.
   */
  public static String createSourceRangeString( SourceLocation sourceLocation )
  {
    return annotateSourceRange( sourceLocation  , SourceUtil.getSource( sourceLocation ) );
  }

  /**
   * Returns a human readable representation of the source code for the given source range.<br>
   * This prints a String like the following: <code>Point.java (65): void setX(int x)</code>
   *
   * @param sourceLocation The source range.
   * @param sSource The source code.
   * @return The String representation.
   */
  public static String annotateSourceRange( SourceLocation sourceLocation, String sSource )
  {
    // Throws if the location or its file is null.
    return annotateSourceRange( sourceLocation.getFile().getName(), sourceLocation.getStartLine(), sSource );
  }

  /**
   * Returns a human readable representation of the source code for the given source range.<br>
   * This prints a String like the following: <code>Point.java (65): void setX(int x)</code>
   *
   * @param sFileName The file name.
   * @param line The beginning line.
   * @param sSource The source code.
   * @return The String representation.
   */
  public static String annotateSourceRange( String sFileName, int line, String sSource )
  {
    StringBuilder sbResult = new StringBuilder( sFileName );
    sbResult.append( " (" ).append( line ).append( "): " ); //$NON-NLS-1$
    if( sSource != null )
    {
      sSource = sSource.trim();
      sbResult.append( sSource );
    }
    else
    {
      sbResult.append( "null" ); //$NON-NLS-1$
    }

    return sbResult.toString();
  }

  /**
   *
   * Returns source converted into one line, where comments are stripped and
   * sub-sequences of whitespace characters are either replaced with spaces or
   * only single char if there is one.
   *
   *
   * @param sourceLocation The start and end offsets.
   * @return The affected part of the source code reduced to a single line.
   */
  public static String getSourceInOneLine( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return _SOURCE_NA_MESSAGE;
    }
    String sSource = getSource( sourceLocation );
    if( sSource == null ) {
      return _SOURCE_NA_MESSAGE;
    }
    sSource = UString.stripComments( sSource );
    return UString.replaceWhitespacesBySpace( sSource, true );
  }
  
  /**
   * Takes a string and, if it is long enough, returns an abbreviated version of it:
   * create a new reduced length string consisting of a concatenation of 
   * beginLength long beginning part of {@code sOriginal},
   * the string "..." and the last endLength long part of {@code sOriginal}. 
   *  
   * @param sOriginal String to be tested against abbreviating.
   * @return String prepared (together with input data) for abbreviating purpose.
   */
  public static String shortenIfLong( String sOriginal, int beginLength, int endLength ) {
    int length = sOriginal.length();
    // The result is only shortened when it saves space. For example, with a begin length of 120
    // and an end length of 0, a string of length 123 or more becomes 120 characters plus "...",
    // 123 in total.
    if( length < beginLength + endLength + _ELLIPSIS_LENGTH ) {
      return sOriginal;
    }
    String begin = sOriginal.substring( 0, beginLength );
    // With an end length of 0 this is the empty string.
    String end = sOriginal.substring( length - endLength, length );
    return begin + "..." + end;
  }
  
  private static String getFirstLineOfSource( SourceLocation sourceLocation ) {
    String sSource;
    // Assumes a non-null location; unlike the public getters, it does not check for null.
    int line = sourceLocation.getStartLine();
    if( line != sourceLocation.getEndLine() ){
      // Cuts the range to its first line, from the start column to the next line, before reading
      // the text.
      sSource = getSource( new SourceLocation( sourceLocation.getFile(), sourceLocation.getEncoding(), line, sourceLocation.getStartLineOffset() ) );
    } else {
      sSource = getSource( sourceLocation );
    }
    
    if( sSource == null ) {
      return _SOURCE_NA_MESSAGE;
    }
    return UString.replaceWhitespacesBySpace( sSource, true );
  }
  
  /**
   * Creates a new SourceLocation from the first line of given {@code sourceLocation}.
   * If argument is a SourceLocation spanning several lines, the 'new'
   * SourceLocation starts at the start line and start line offset of 'old'
   * and ends at the beginning of the following line. Method returns the
   * {@code sourceLocation} if its start and end lines are the same.
   * 
   * @param sourceLocation
   * @return SourceLocation covering only first line of {@code sourceLocation}.
   */
  public static SourceLocation getFirstLineSourceLocation( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return null;
    }
    int line = sourceLocation.getStartLine();
    if( line != sourceLocation.getEndLine() ){
      return new SourceLocation( sourceLocation.getFile(), sourceLocation.getEncoding(), line, sourceLocation.getStartLineOffset() );
    } else {
      return sourceLocation;
    }
  }
  /**
   * Creates a new SourceLocation from the last line of given {@code sourceLocation}.
   * If argument is a SourceLocation spanning several lines, the 'new'
   * SourceLocation starts at the beginning of the end line of 'old'
   * and ends at the beginning of the following line. Method returns the
   * {@code sourceLocation} if its start and end lines are the same.
   * 
   * @param sourceLocation
   * @return SourceLocation covering only last line of {@code sourceLocation}. 
   */
  public static SourceLocation getLastLineSourceLocation( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return null;
    }
    int line = sourceLocation.getEndLine();
    if( line != sourceLocation.getStartLine() ){
      // The new location starts at column 0 of the end line, so the original end column is
      // dropped.
      return new SourceLocation( sourceLocation.getFile(), sourceLocation.getEncoding(), line, 0 );
    } else {
      return sourceLocation;
    }
  }
}
