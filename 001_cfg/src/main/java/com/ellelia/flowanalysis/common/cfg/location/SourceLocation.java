/*
 * Holds a position in a source file: start and end line with column offsets, plus the encoding
 * used to read it. It fetches the text it covers on first request and keeps it. The shorter
 * constructors end the range at column 0 of the next line. Equality and hashing ignore the
 * encoding.
 */
package com.ellelia.flowanalysis.common.cfg.location;

import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.File;
import java.io.Serializable;

/**
 * Represents a source position: file, positioned in source.
 *
 */
public class SourceLocation implements Serializable {

  private static final long serialVersionUID = 6009614392911889334L;

  private File _file = null;
  private int _startLine = -1;
  private int _startLineOffset = -1;
  private int _endLine = -1;
  private int _endLineOffset = -1;
  private String _encoding;
  
  /**
   * A separate flag is kept so that a null result is also remembered and the source is not fetched
   * again.
   */
  private boolean _bSourceInitialized = false;
  private String _sSource = null;

  public SourceLocation( File file, String encoding, int startLine, int startLineOffset, int endLine, int endLineOffset )
  {
    _file = file;
    _startLine = startLine;
    _startLineOffset = startLineOffset;
    _endLine = endLine;
    _endLineOffset = endLineOffset;
    _encoding = encoding;
  }

  public SourceLocation( File file, String encoding, int line )
  {
    this(file, encoding, line, 0, line+1, 0 );
  }

  public SourceLocation( File file, String encoding, int line, int lineOffset )
  {
    this(file, encoding, line, lineOffset, line+1, 0 );
  }

  public File getFile()
  {
    return _file;
  }

  public int getStartLine()
  {
    return _startLine;
  }

  public int getStartLineOffset()
  {
    return _startLineOffset;
  }
  
  public int getEndLine()
  {
    return _endLine;
  }

  public int getEndLineOffset()
  {
    return _endLineOffset;
  }
  
  public String getEncoding() {
    return _encoding;
  }

  public String getSource()
  {
    if( !_bSourceInitialized )
    {
      // The text comes from SourceUtil and goes through the global strings pool. No lock is held,
      // so concurrent first calls may compute it more than once.
      _sSource = GlobalObjectPools.INSTANCE.strings().get(SourceUtil.computeSource(this));
      _bSourceInitialized = true;
    }
    
    return _sSource;
  }

  @Override
  public String toString()
  {    
    // A null encoding prints as an empty field. The file must be non-null, because getAbsolutePath
    // is called on it.
    String encoding  = _encoding != null ? _encoding : ""; //$NON-NLS-1$
    return UFormat.format( "{0}-({1})-({2}:{3}-{4}:{5})",
                           new Object[]{ _file.getAbsolutePath(), 
                                         encoding, 
                                         _startLine,
                                         _startLineOffset,
                                         _endLine, 
                                         _endLineOffset } ); 
 
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof SourceLocation )
    {
      SourceLocation other = (SourceLocation) obj;
      // The encoding is not compared, which keeps this consistent with hashCode.
      return  other._startLine == this._startLine && other._startLineOffset == this._startLineOffset &&
          other._endLine == this._endLine && other._endLineOffset == this._endLineOffset &&
          other._file.equals(_file);
    }
    
    // Any other type falls back to identity, so the result is always false here.
    return super.equals( obj );
  }

  @Override
  public int hashCode()
  {
    int hash = _startLine;
    hash = hash*31 + _startLineOffset;
    hash = hash*31 + _endLine;
    hash = hash*31 + _endLineOffset;
    hash = hash*31 + _file.hashCode();
    return hash;
  }
  
  public static final SourceLocation[] EMPTY = new SourceLocation[0];
}
