/*
 * Gives random read access to a binary data file through a bounded cache of fixed-size pages, each
 * 2^pageBitSize bytes, read on demand with RandomAccessFile. initialize must run first: it sets
 * the length limits and creates the page lookup table and the pool of at most maxPageCount
 * buffers, then chooses the byte order from the first two bytes. Every read maps an offset to a
 * page through getBufferBytes, which loads missing pages and evicts the least recently accessed
 * buffer once the pool is full. Values that straddle a page border are assembled from two pages.
 * Decoded strings are cached by offset until the instance is discarded.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Reimplementation of class RandomAccessFile with additional paging mechanism. It is aimed for fast random access.
 */
public class FastRandomAccessFile implements IRandomAccessFile {

  /**
   * Single cached page of the file.
   */
  public class Buffer {
    /**
     * Buffer is an inner, non-static class, so each page array takes its size from the enclosing
     * file's page size.
     */
    public final byte[] bytes = new byte[_pageSize];
    public int bufferId = -1;
    /**
     * Holds the value of the shared _accessTime counter at this buffer's last use. The smallest
     * value marks the eviction candidate.
     */
    public long lastAccessTime = 0;
  }

  private final File _file;
  private RandomAccessFile _raFile = null;
  private final int _pageBitSize;
  private final int _maxPageCount;
  private final int _pageSize;
  private final int _pageOffsetMask;
  private final int _pageSizeMinus4;
  
  private int _length = 0;
  private int _lengthMinus2 = 0;
  private int _lengthMinus4 = 0;
  
  /**
   * Indexed by page number; an entry is null when that page is not currently held in any buffer.
   */
  private Buffer[] _offsetToBufferTable = null;
  private Buffer[] _buffers = null;
  private int _buffersCount = 0;
  
  /**
   * Incremented on every page access. It serves both as the logical clock for eviction and as the
   * access count that close logs.
   */
  private long _accessTime = 0;
  private long _readPages = 0;
  
  /**
   * Maps the offset of a string's length prefix to its decoded string. Both decodings share this
   * pool, so whichever string was stored first for an offset is returned later.
   */
  private Map<Integer, String> _pool = new HashMap<Integer, String>();
  
  private boolean _isLittleEndian = true;
  
  private long _startTime = 0;
  
  /**
   * Constructor.
   */
  public FastRandomAccessFile(final File file, final int pageBitSize, final int maxPageCount) throws IOException {
    _file = file;
    
    // throw exception if file cannot be open for read access
    _raFile = new RandomAccessFile(file, "r");
    
    // init paging fields
    _pageBitSize = pageBitSize;
    _maxPageCount = maxPageCount;
    // Example: a pageBitSize of 12 gives pages of 4096 bytes, a mask of 4095, and 4092 as the last
    // in-page offset where an int fits whole.
    _pageSize = 1 << _pageBitSize;
    _pageOffsetMask = _pageSize - 1; 
    _pageSizeMinus4 = _pageSize - 4;
  }

  @Override
  public void initialize(final byte magic1, final byte magic2) throws IOException {
    _startTime = System.currentTimeMillis();
    
    // check file length 
    _length = (_file.length() > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)_file.length();
    // Only an empty file is rejected here. A 1-byte file fails later, in readByte(1), with an
    // invalid offset error.
    if (_length == 0) {
      throw new IOException("Cannot read data from file");
    }
    
    // init work fields
    _lengthMinus2 = _length - 2;
    _lengthMinus4 = _length - 4;
  
    // Number of pages, rounded up. With 4096-byte pages, a length of 4096 gives 1 page and a
    // length of 4097 gives 2.
    _offsetToBufferTable = new Buffer[((_length - 1) >> _pageBitSize) + 1];
    _buffers = new Buffer[_maxPageCount];
    
    // check magic number 
    final byte m1 = readByte(0);
    final byte m2 = readByte(1);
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
    if (_raFile == null) {
      return; // file already closed
    }

    // close file
    try {
      _raFile.close();
    }
    catch (IOException e) {
      // warning when close cannot succeed
      Logger.INSTANCE.warn("Unexpected problem when closing file", e);
    }
    finally {
      _raFile = null;
      
      // clean work fields
      _buffersCount = 0;
      
      if (_offsetToBufferTable != null) {
        for (int i = 0; i < _offsetToBufferTable.length; i++) {
          _offsetToBufferTable[i] = null;
        }
        _offsetToBufferTable = null;
      }
      if (_buffers != null) {
        for (int i = 0; i < _buffers.length; i++) {
          _buffers[i] = null;
        }
        _buffers = null;
      }

      // log statistics
      Logger.INSTANCE.debug(new Object() {
        @Override
        public String toString() {
          StringBuilder sb = new StringBuilder();
          sb.append("FastRandomAccessFile statistics for: ").append(_file.getAbsolutePath()).append('\n');
          sb.append("size=").append(_length).append(", reading time=").append(System.currentTimeMillis() - _startTime);
          sb.append(", accesses=").append(_accessTime).append('\n');
          sb.append("read pages=").append(_readPages).append(", size of the read pages=").append(_readPages * _pageSize);
          sb.append('\n');
          return sb.toString();
        }
      });
    }
  }

  @Override
  public int readInt(final int offset) throws IOException {
    if ((offset < 0) || (offset > _lengthMinus4)) {
      throw new IOException("Invalid offset");
    }
    
    int pageOffset = offset & _pageOffsetMask;

    byte bytes[];
    // When the int does not fit in one page, its four bytes are copied in file order into a
    // temporary array and decoded from index 0. Example with 4096-byte pages: an offset whose
    // in-page position is 4094 takes two bytes from the first page and two from the next.
    if (pageOffset <= _pageSizeMinus4) {
      bytes = getBufferBytes(offset);
    }
    else {
      bytes = new byte[4];
      byte bytes1[] = getBufferBytes(offset); 
      byte bytes2[] = getBufferBytes(offset + 4);
      if ((bytes1 == null) || (bytes2 == null)) { 
        return -1;
      }
      
      if (pageOffset == (_pageSize - 2)) {
        bytes[0] = bytes1[pageOffset];
        bytes[1] = bytes1[pageOffset + 1];
        bytes[2] = bytes2[0];
        bytes[3] = bytes2[1];
      }
      else if (pageOffset == (_pageSize - 1)) {
        bytes[0] = bytes1[pageOffset];
        bytes[1] = bytes2[0];
        bytes[2] = bytes2[1];
        bytes[3] = bytes2[2];
      }
      else {   // pageOffset = _pageSize - 3 
        bytes[0] = bytes1[pageOffset];
        bytes[1] = bytes1[pageOffset + 1];
        bytes[2] = bytes1[pageOffset + 2];
        bytes[3] = bytes2[0];
      }
      pageOffset = 0;
    }
    
    if (bytes == null) {
      return -1;
    }
    
    int retVal;
    if (_isLittleEndian) {
      retVal = ((bytes[pageOffset + 3] & 255) << 24) 
                  | ((bytes[pageOffset + 2] & 255) << 16)
                    | ((bytes[pageOffset + 1] & 255) << 8)
                      | ((bytes[pageOffset + 0] & 255) << 0);
    }
    else {
      retVal = ((bytes[pageOffset + 0] & 255) << 24) 
                  | ((bytes[pageOffset + 1] & 255) << 16)
                    | ((bytes[pageOffset + 2] & 255) << 8)
                      | ((bytes[pageOffset + 3] & 255) << 0);
    }

    return retVal;
  }
  
  /**
   * Copies srcBytes[from..to) into destBytes starting at index idx.
   */
  private static void copyFromPage(
      final byte[] srcBytes, final int from, final int to, final byte[] destBytes, int idx) {
    
    for (int i=from; i<to; i++) {
      destBytes[idx++] = srcBytes[i];
    }
  }
  
  @Override
  public int readUnsignedShort(final int offset) throws IOException {
    if ((offset < 0) || (offset > _lengthMinus2)) {
      throw new IOException("Invalid offset");
    }
    
    final int pageOffset = offset & _pageOffsetMask;

    byte bytes[];
    int pagePtr;
    // Only the last byte of a page makes a short span two pages; that byte and the first byte of
    // the next page are copied into a 2-byte array.
    if (pageOffset == _pageOffsetMask) {
      bytes = new byte[2];
      bytes[0] = getBufferBytes(offset)[_pageOffsetMask];
      bytes[1] = getBufferBytes(offset + 1)[0];
      pagePtr = 0;
    }
    else {
      bytes = getBufferBytes(offset);
      pagePtr = pageOffset;
    }
    
    if (bytes == null) {
      return -1;
    }
    
    int retVal; 
    if (_isLittleEndian) {
      retVal = ((bytes[pagePtr + 1] & 255) << 8)
                | ((bytes[pagePtr + 0] & 255) << 0);
    }
    else {
      retVal = ((bytes[pagePtr + 0] & 255) << 8)
                | ((bytes[pagePtr + 1] & 255) << 0);
    }

    return retVal;
  }
  
  @Override
  public byte readByte(final int offset) throws IOException {
    if ((offset < 0) || (offset >= _length)) {
      throw new IOException("Invalid offset");
    }

    final byte[] buffer = getBufferBytes(offset);
    // The low bits of the offset select the byte within its page.
    return buffer[offset & _pageOffsetMask];
  }
  
  /*
   * Read UTF-8 string at specified offset.
   */
  @Override
  public String readString(final int offset) throws IOException {
    return readString(offset, true);
  }
  
  /*
   * Read 8 bit char string at specified offset.
   */
  @Override
  public String readCString(final int offset) throws IOException {
    return readString(offset, false);
  }

  /*
   * Read string at specified offset.
   */
  private String readString(final int offset, final boolean isUtf8) throws IOException {
    // search in pools
    String s;
    // A cached string is returned without reading its length prefix again.
    if ((s = _pool.get(offset)) != null) {
      return s;
    }
    
    final int length = readInt(offset);
    final int startOffset = offset + 4;
    if (length > 0) {
      // normal string
      if ((startOffset > (_length - length)) || (length > _pageSize)) {
        // invalid string length
        throw new IOException("Invalid string length: offset=" + startOffset + " length=" + length);
      }
      
      byte[] bytes;
      int pageOffset;
      pageOffset = startOffset & _pageOffsetMask;
      // Example with 4096-byte pages: startOffset 4090 with length 10 copies 6 bytes from the
      // first page and 4 from the next, since startOffset + length = 4100 lies on that next page.
      if ((pageOffset + length) > _pageSize) {
        // string cross page border
        bytes = new byte[length];

        byte[] firstPage = getBufferBytes(startOffset); 
        copyFromPage(firstPage, pageOffset, _pageSize, bytes, 0);
        int copiedLength = (_pageSize - pageOffset);
        
        byte[] secondPage = getBufferBytes(startOffset + length); 
        copyFromPage(secondPage, 0, length - copiedLength, bytes, copiedLength);
        pageOffset = 0;
      }
      else {
        bytes = getBufferBytes(startOffset);
      }

      if (isUtf8) {
        // UTF-8 string
        s = new String(bytes, pageOffset, length, "UTF-8");
        // The key is the offset of the length prefix, the same value looked up at the top of the
        // method. Empty strings are not pooled.
        _pool.put(startOffset - 4, s);
        return s;
      }
      else {
        // single byte character string
        final char[] cbuffer = new char[length];
        for (int i = 0; i < length; i++) {
          cbuffer[i] = (char)(bytes[pageOffset + i] & 255);
        }

        s = new String(cbuffer);
        _pool.put(startOffset - 4, s);
        return s;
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
  
  /*
   * Get buffer with bytes from specified offset.
   */
  private byte[] getBufferBytes(final int offset) throws IOException {
    // The page number is the offset shifted right by the page bit size. Example: offset 10000 with
    // 12 bits is page 2, which is read from file position 8192.
    Buffer buffer = _offsetToBufferTable[offset >> _pageBitSize];
    if (buffer == null) {
      // Buffers are allocated lazily until maxPageCount exist; after that, loading a new page
      // reuses an existing one.
      if (_buffersCount < _maxPageCount) {
        // create new buffer
        buffer = new Buffer();
        // set buffer ID
        buffer.bufferId = offset >> _pageBitSize;
        // maintain tables
        _offsetToBufferTable[buffer.bufferId] = buffer;
        _buffers[_buffersCount] = buffer;
        _buffersCount++;
      }
      else {
        // compute buffer to reuse
        long minAccessTime = Long.MAX_VALUE;
        // find least recently accessed buffer
        for (int i = 0; i < _maxPageCount; i++) {
          // A linear scan picks the buffer with the oldest access stamp. Its old page is unmapped
          // before the buffer is reassigned, so the table never points two pages at the same
          // buffer.
          if ((_buffers[i] != null) && (_buffers[i].lastAccessTime < minAccessTime)) {
            buffer = _buffers[i];
            minAccessTime = buffer.lastAccessTime;
          }
        }
        
        // reuse buffer
        if (buffer == null) {
          throw new IOException("Buffer is null");
        }
        // maintain tables
        _offsetToBufferTable[buffer.bufferId] = null;
        // set buffer ID
        buffer.bufferId = offset >> _pageBitSize;
        // maintain tables
        _offsetToBufferTable[buffer.bufferId] = buffer;
      }
      // set buffer content
      _raFile.seek(buffer.bufferId << _pageBitSize);
      // A single read call fills the page array. For the last page of the file, the bytes past the
      // end of the file are not filled by the file's data.
      _raFile.read(buffer.bytes);
      _readPages++;
    }

    // set access time
    buffer.lastAccessTime = ++_accessTime;
    return buffer.bytes;
  }
  
}
