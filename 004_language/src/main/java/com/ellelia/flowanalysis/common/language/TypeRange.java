/*
 * Derives the integer value range of a model type from its size, the dialect's bits per byte and
 * whether it is unsigned.
 */
package com.ellelia.flowanalysis.common.language;

import java.math.BigInteger;

public class TypeRange {
   private final boolean _bUnsigned;
   private final int _bits;

   private final BigInteger _rangeSize;
   private final BigInteger _min;
   private final BigInteger _max;

   public TypeRange(IModelGeneralType type) {
      _bUnsigned = UModelGeneralType.isUnsigned(type);
      _bits = type.getSize() * type.getLanguageDialect().getSizeOfByte();
      _rangeSize = BigInteger.ONE.shiftLeft(_bits);
      // For example, a 1-byte type with 8-bit bytes has a range size of 256. It gives max 255 if
      // unsigned, or 127 if signed.
      _max = _bUnsigned ? _rangeSize.subtract(BigInteger.ONE)
            : _rangeSize.shiftRight(1).subtract(BigInteger.ONE);
      // With 8 bits, min is 255-256+1 = 0 when unsigned and 127-256+1 = -128 when signed.
      _min = _max.subtract(_rangeSize).add(BigInteger.ONE);
   }

   public BigInteger getRangeSize() {
      return _rangeSize;
   }

   public BigInteger getMin() {
      return _min;
   }

   public BigInteger getMax() {
      return _max;
   }

   public int getBits() {
      return _bits;
   }

   public boolean isUnsigned() {
      return _bUnsigned;
   }
}
