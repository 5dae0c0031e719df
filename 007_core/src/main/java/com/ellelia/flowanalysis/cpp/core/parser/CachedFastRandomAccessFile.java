/*
 * Gives random read access to a binary data file by loading the whole file into one byte array and
 * decoding values from that array. initialize must be called once before any read: it sizes and
 * fills the buffer, fixes the length limits used by the bounds checks, and chooses the byte order
 * from the first two bytes. The read methods then decode from the shared buffer and the shared
 * endianness flag. close releases the buffer and the stream and logs the size and the time elapsed
 * since initialize.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Optimized version of FastRandomAccessFile. Whole file being read to memory and kept until it is closed.
 */
public class CachedFastRandomAccessFile implements IRandomAccessFile {
  
  private final File _file;
  private FileInputStream _fis = null;
  private int _length = 0;
  /**
   * Cached limits for the bounds checks. For a 10-byte file, readInt accepts offsets 0..6 and
   * readUnsignedShort accepts offsets 0..8.
   */
  private int _lengthMinus2 = 0;
  private int _lengthMinus4 = 0;
  
  private byte[] _buffer = null;
  /**
   * Set by initialize from the magic bytes. It decides the byte order used by readInt and
   * readUnsignedShort.
   */
  private boolean _isLittleEndian = true;

  /**
   * Set in initialize, so the time logged by close covers the period from initialize to close.
   */
  private long _startTime = 0;
  
  /**
   * Constructor.
   */
  public CachedFastRandomAccessFile(final File file) throws IOException {
    _file = file;
    
    // throw exception if file cannot be open for read access
    _fis = new FileInputStream(file);
  }

  @Override
  public void initialize(final byte magic1, final byte magic2) throws IOException {
    _startTime = System.currentTimeMillis();
    
    // check file length 
    _length = (_file.length() > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)_file.length();
    // At least two bytes are needed so the magic check below can index _buffer[0] and _buffer[1].
    if (_length < 2) {
      throw new IOException("Cannot read data from file");
    }
    
    // load to memory
    _buffer = new byte[_length];
    // A single read call is expected to fill the whole array; a short read is reported as an error
    // rather than retried.
    int readed = _fis.read(_buffer);
    if (readed < 0) {
      throw new IOException("Unexpected EOF reading data from file.");
    }
    else if (readed < _length) {
      throw new IOException("Data reading failed, only " + readed + " bytes readed out of " + _length);
    }
    
    // init work fields
    _lengthMinus2 = _length - 2;
    _lengthMinus4 = _length - 4;
    
    // check magic number 
    final byte m1 = _buffer[0];
    final byte m2 = _buffer[1];
    // Bytes in the given order mean the file's byte order matches the little-endian decoding;
    // bytes swapped mean big-endian; any other pair rejects the file.
    if (m1 == magic1 && m2 == magic2) {
      _isLittleEndian = true;
    }
    else if (m1 == magic2 && m2 == magic1) {
      _isLittleEndian = false;
    }
    else {
      throw new IOException("Invalid magic number");
    }
  }

  @Override
  public File getFile() {
    return _file;
  }
  
  @Override
  public void close() {
    // Makes repeated close calls a no-op.
    if (_fis == null) {
      return; // file already closed
    }
    // clean work fields
    _buffer = null;
    
    // close file
    try {
      _fis.close();
    }
    catch (IOException e) {
      // warning when close cannot succeed
      Logger.INSTANCE.warn("Unexpected problem when closing file", e);
    }
    finally {
      // The statistics are logged in finally, so they are written even when closing the stream
      // fails.
      _fis = null;
      
      // log statistics
      StringBuilder sb = new StringBuilder();
      sb.append("CachedFastRandomAccessFile statistics for: ").append(_file.getAbsolutePath()).append('\n');
      sb.append("size=").append(_length).append(", reading time=").append(System.currentTimeMillis() - _startTime);
      Logger.INSTANCE.debug(sb.toString());
    }
  }
  
  @Override
  public int readInt(final int offset) throws IOException {
    // The offset must leave room for four bytes. Multi-byte values are decoded by masking each
    // byte with 255 to drop sign extension before shifting.
    if ((offset < 0) || (offset > _lengthMinus4)) {
      throw new IOException("Invalid offset");
    }

    int retVal; 
    if (_isLittleEndian) {
      // Little-endian example: bytes 01 02 03 04 at offset give 0x04030201.
      retVal = ((_buffer[offset + 3] & 255) << 24) 
                  | ((_buffer[offset + 2] & 255) << 16)
                    | ((_buffer[offset + 1] & 255) << 8)
                      | ((_buffer[offset + 0] & 255) << 0);
    }
    else {
      retVal = ((_buffer[offset + 0] & 255) << 24) 
                  | ((_buffer[offset + 1] & 255) << 16)
                    | ((_buffer[offset + 2] & 255) << 8)
                      | ((_buffer[offset + 3] & 255) << 0);
    }

    return retVal;
  }
  
  @Override
  public int readUnsignedShort(final int offset) throws IOException {
    if ((offset < 0) || (offset > _lengthMinus2)) {
      throw new IOException("Invalid offset");
    }

    int retVal; 
    if (_isLittleEndian) {
      retVal = ((_buffer[offset + 1] & 255) << 8)
                | ((_buffer[offset + 0] & 255) << 0);
    }
    else {
      retVal = ((_buffer[offset + 0] & 255) << 8)
                | ((_buffer[offset + 1] & 255) << 0);
    }

    return retVal;
  }
  
  @Override
  public byte readByte(final int offset) throws IOException {
    if ((offset < 0) || (offset >= _length)) {
      throw new IOException("Invalid offset");
    }
    return _buffer[offset];
  }
  
  @Override
  public String readString(final int offset) throws IOException {
    return readString(offset, true);
  }
  
  @Override
  public String readCString(final int offset) throws IOException {
    return readString(offset, false);
  }
  
  /**
   * Strings are stored as a 4-byte length prefix followed by that many bytes. readString decodes
   * them as UTF-8; readCString maps each byte to the char with the same value 0..255. A zero
   * length returns an empty string, and a negative length throws.
   */
  private String readString(final int offset, final boolean isUtf8) throws IOException {
    final int length = readInt(offset);
    final int startOffset = offset + 4;
    
    if (length > 0) {
      // The comparison is written as startOffset > _length - length rather than startOffset +
      // length > _length, which avoids int overflow for large lengths. Example: with a file length
      // of 10 and offset 0, a length of 6 gives startOffset 4, and 4 > 4 is false, so bytes 4..9
      // are read.
      if (startOffset > (_length - length)) {
        throw new IOException("Invalid string length: offset=" + startOffset + " length=" + length);
      }
      
      if (isUtf8) {
        // UTF-8 string
        return new String(_buffer, startOffset, length, "UTF-8");
      }
      else {
        // single byte character string
        final char[] cbuffer = new char[length];
        for (int i = 0; i < length; i++) {
          cbuffer[i] = (char)(_buffer[startOffset + i] & 255);
        }
        return new String(cbuffer);
      }
    }
    else if (length < 0) {
      // invalid
      throw new IOException("Invalid string length");
    }
    else {
      // empty string
      return "";
    }
  }
  
}
