/*
 * Turns a line-and-column source range into a character offset and length within the decoded text
 * of a file. Each file is decoded with an encoding and split into lines. The lines become an array
 * of running character counts, which is cached in a shared concurrent map under the file and
 * encoding. computeOffsetAndLength then indexes that array with the range's 1-based line numbers.
 */
package com.ellelia.flowanalysis.common.cfg.location;

import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UIO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class that computes global source offset/length of nodes in CFG.
 *
 */
public final class LineInfo {
  
  /**
   * The key pairs a file with its encoding, because the same bytes can decode to different
   * character counts. Either part may be null, since equality and hashing use the null-tolerant
   * Objects helpers.
   */
  private static class Key {
    
    private final File _file;
    private final String _sEncoding;

    private Key(File file, String sEncoding) {
      _file = file;
      _sEncoding = sEncoding;
    }
    
    @Override
    public boolean equals( Object o ) {
      if( !(o instanceof Key) ) {
        return false;
      }
      Key other = (Key)o;
      return Objects.equals(_file, other._file) && 
             Objects.equals(_sEncoding, other._sEncoding);
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(_file, _sEncoding);
    }
  }
  
  /**
   * Entries stay for the life of the class, so a file that is already cached is not read again,
   * even if it changes on disk.
   */
  private static ConcurrentHashMap<Key, int[]> _result = new ConcurrentHashMap<>();
  
  private LineInfo() {}

  public static int[] computeOffsetAndLength( SourceLocation range,
                                              String sEncoding )
    throws IOException
  {
    int[] aResult = null;

    int[] aLineEnds = lineEndOffsets(range, sEncoding);
    // The start-line check is strict because aLineEnds[startLine] is read below. The end line only
    // needs aLineEnds[endLine-1].
    if( range != null && aLineEnds.length > range.getStartLine()
        && aLineEnds.length >= range.getEndLine() ) {
      aResult = new int[2];
      // Make sure that start line offset is valid one,
      // use trick of start line offset pseudo column
      int offset;
      int end;
      
      // If the start column lies inside the start line, the given bounds are used. Otherwise only
      // the whole start line is returned, from its first character to the start of the next line.
      if (range.getStartLineOffset() < aLineEnds[range.getStartLine()] - aLineEnds[range.getStartLine() - 1] ){
        offset = aLineEnds[range.getStartLine() - 1] + range.getStartLineOffset();
        end = aLineEnds[range.getEndLine() - 1] + range.getEndLineOffset();
      }else{
        offset = aLineEnds[range.getStartLine() - 1];
        end = aLineEnds[range.getStartLine()];
      }

      aResult[0] = offset;
      aResult[1] = end - offset;
    }

    return aResult;
  }

  private static int[] lineEndOffsets( SourceLocation range, String sEncoding )
    throws IOException
  {
    if( range == null ) {
      return new int[0];
    }
    return lineEndOffsets(range.getFile(), sEncoding);
  }
  
  private static int[] lineEndOffsets( File file, String sEncoding )
    throws IOException
  {
    Key key = new Key(file, sEncoding);
    // Two threads may both miss and both compute the table. putIfAbsent keeps the first one
    // stored.
    if (_result.containsKey(key)){
      return _result.get(key);
    }
    int[] aResult = computeResult(key);
    _result.putIfAbsent(key, aResult);
    return aResult;
  }
  
  private static int[] computeResult(Key key)
    throws IOException
  {
    String[] asLines = toLines(key._file, key._sEncoding);
    // first item on 0 index is 0
    int aiLineEndOffsets[] = new int[asLines.length + 1];
    aiLineEndOffsets[0] = 0;
    int char_count = 0;
    // Slot n-1 ends up holding where 1-based line n starts, and slot n where it ends.
    for( int i = 0; i < asLines.length; ++i ) {
      char_count += asLines[i].length();
      aiLineEndOffsets[i + 1] = char_count; 
    }
    
    return aiLineEndOffsets;
  }

  private static String[] toLines( File file, String sEncoding )
    throws IOException
  {
    if( file == null ) {
      return UString.EMPTY;
    }
    
    FileInputStream fileStream = null;
    try {
      fileStream = new FileInputStream(file);
      byte[] byteArray = UIO.toByteArray(new BufferedInputStream(fileStream));
      // With no encoding, the bytes are decoded with the native encoding, while the cache key
      // keeps a null encoding.
      if( sEncoding != null ) {
        return UIO.toLines(new String(byteArray, sEncoding), true);
      }
      return UIO.toLines(new String(byteArray, EncodingUtil.getNativeEncoding()), true);
    }finally {
      // The file stream is closed even when reading or decoding throws.
      UIO.close(fileStream);
    }  
  }
}
