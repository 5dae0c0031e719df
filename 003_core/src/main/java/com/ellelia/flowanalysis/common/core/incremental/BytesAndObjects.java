/*
 * A serializable holder pairing a byte array with an object array; the getters return the stored
 * arrays themselves, not copies.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.xtest.common.IConstants;

import java.io.Serializable;

public final class BytesAndObjects implements Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] _bytes;
  private final Object[] _objects;

  public BytesAndObjects( byte[] bytes, Object[] objects ) {
    _bytes = bytes;
    _objects = objects;
  }

  public byte[] getBytes() {
    return _bytes;
  }

  public Object[] getObjects() {
    return _objects;
  }

  /**
   * One shared instance for the empty case, so every user gets the same arrays and must not modify
   * them.
   */
  public static final BytesAndObjects EMPTY = new BytesAndObjects( IConstants.EMPTY_BYTE_ARRAY, new Object[] {} );
}
