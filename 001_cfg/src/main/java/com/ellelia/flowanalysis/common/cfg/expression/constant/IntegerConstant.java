/*
 * Represents an arbitrary-precision integer constant tied to a model type, and folds arithmetic,
 * bitwise, shift and cast operations on it into new constants. Values enter through the
 * constructors, where castValue wraps a negative value for an unsigned type into the type's range.
 * The result of each operation keeps this constant's type. The static get methods share instances
 * through a synchronized HashMap keyed by value, name, expression and the two MISRA types, and
 * readResolve sends deserialized objects through the same map. processExpression and the reader
 * constructor exchange the value and the MISRA type ids under the same string keys.
 */
package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.xtest.common.UObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Objects;

/**
 * 整型常量。支持任意精度的值。
 *
 */
public class IntegerConstant extends NumericConstant {

  private static final long serialVersionUID = 1L;
  /**
   * Model identifiers for the MISRA-C essential type and the MISRA-C++ underlying type.
   * Constructors that take no such types store the identifier built from a null model, and both
   * fields take part in cache key equality.
   */
  private final IModelId<IModelGeneralType> _misracEssentialType;
  private final IModelId<IModelGeneralType> _misracppUnderlyingType;

  /**
   * 用指定的数据创建类实例。
   *
   * @param reader 用于加载类实例的数据读取器
   */
  public IntegerConstant(ICfgReadProcessor reader) {
    // The value and the two MISRA ids are read under the same keys that processExpression writes,
    // so renaming a key breaks round-tripping of stored data.
    super(reader, reader.readBigInteger(_VALUE));
    _misracEssentialType = reader.readModel(_MISRA_C_ESSENTIAL_TYPE);
    _misracppUnderlyingType = reader.readModel(_MISRA_CPP_UNDERLYING_TYPE);
  }

  /**
   * 创建具有指定值的常量。
   *
   * @param type  常量的产生类型
   * @param value 常量值
   * @param sName 表达式名称，无则可指定为 null
   * @param expression 表达式字符串，无则可指定为 null
   *
   */
  protected IntegerConstant(IModelGeneralType type, BigInteger value, String sName, String expression) {
    // Only a negative value of an unsigned type is wrapped here; a positive value beyond the
    // type's maximum, or any value of a signed type, is stored unchanged.
    super(type, castUnsignedValueOverflow(value, type), sName, expression);
    _misracEssentialType = ModelIdFactory.getModelIdentifier((IModelGeneralType) null);
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier((IModelGeneralType) null);
  }

  /**
   * 创建具有指定值的常量。
   *
   * @param type  常量的产生类型
   * @param mcetype 常量的 MISRA-C 基本类型
   * @param mcpputype 常量的 MISRA-C++ 底层类型
   * @param value 常量值
   * @param sName 表达式名称，无则可指定为 null
   * @param expression 表达式字符串，无则可指定为 null
   *
   */
  protected IntegerConstant(IModelGeneralType type, IModelGeneralType mcetype, IModelGeneralType mcpputype,
      BigInteger value, String sName, String expression) {
    super(type, castUnsignedValueOverflow(value, type), sName, expression);
    _misracEssentialType = ModelIdFactory.getModelIdentifier(mcetype);
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier(mcpputype);
  }

  protected IntegerConstant(IModelGeneralType type, BigInteger value, String name) {
    super(type, castUnsignedValueOverflow(value, type), name);
    _misracEssentialType = ModelIdFactory.getModelIdentifier((IModelGeneralType) null);
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier((IModelGeneralType) null);
  }

  /**
   * The cast holds because every constructor passes a BigInteger as the value object.
   */
  public BigInteger getValue() {
    return (BigInteger) super.getValueObject();
  }

  public final IModelGeneralType getMISRACEssentialType() {
    return _misracEssentialType.getModel();
  }

  public final IModelGeneralType getMISRACppUnderlyingType() {
    return _misracppUnderlyingType.getModel();
  }

  /**
   * 创建一个常量，其值是此常量之值的相反数。
   *
   * @return 此常量的相反数
   *
   */
  @Override
  public PrimitiveConstant negate() {
    // Built directly rather than through get, so the result is not cached and carries no name,
    // expression or MISRA types. For an unsigned type, a negated positive value is wrapped back
    // into range by the constructor.
    return new IntegerConstant(getType(), getValue().negate(), null);
  }

  /**
   * 将此常量中的所有位进行逐位求反。
   *
   * @return 此常量中所有位被求反后的结果常量
   *
   */
  public IntegerConstant not() {
    // BigInteger.not gives -(v+1), so the result is wrapped with castValue. For example, with an
    // unsigned range of 0..255 and range size 256, not of 5 is -6, which is below the minimum, so
    // adding 256 gives 250.
    return new IntegerConstant(getType(), castValue(getValue().not(), getType()), null);
  }

  /**
   * 创建一个常量，其值是此常量与指定常量之和。
   *
   * @param other 参加算术运算的另一个整型常量
   * @return 此常量与 other 常量之和
   *
   */
  @Override
  public NumericConstant add(NumericConstant other) {
    // A decimal operand converts this value to a DecimalConstant of the other operand's type and
    // delegates to it. Any other operand is cast to IntegerConstant, and the sum keeps this
    // constant's type, with no wrapping of positive overflow.
    if (other instanceof DecimalConstant) {
      return toDecimal(other.getType()).add(other);
    } else {
      return new IntegerConstant(getType(), getValue().add(((IntegerConstant) other).getValue()), null);
    }
  }

  /**
   * 创建一个常量，其值是此常量与指定常量之差。
   *
   * @param other 参加算术运算的另一个整型常量
   * @return 此常量与 other 常量之差
   *
   */
  @Override
  public NumericConstant subtract(NumericConstant other) {
    if (other instanceof DecimalConstant) {
      return toDecimal(other.getType()).subtract(other);
    } else {
      return new IntegerConstant(getType(), getValue().subtract(((IntegerConstant) other).getValue()), null);
    }
  }

  /**
   * 创建一个常量，其值是此常量与指定常量之乘积。
   *
   * @param other 参加算术运算的另一个整型常量
   * @return 此常量与 other 常量之乘积
   *
   */
  @Override
  public NumericConstant multiply(NumericConstant other) {
    if (other instanceof DecimalConstant) {
      return toDecimal(other.getType()).multiply(other);
    } else {
      return new IntegerConstant(getType(), getValue().multiply(((IntegerConstant) other).getValue()), null);
    }
  }

  /**
   * 创建一个常量，其值是此常量与指定常量之商。
   *
   * @param other 参加算术运算的另一个整型常量
   * @return 此常量与 other 常量之商
   *
   */
  @Override
  public NumericConstant divide(NumericConstant other) {
    if (other instanceof DecimalConstant) {
      return toDecimal(other.getType()).divide(other);
    } else {
      // BigInteger.divide truncates toward zero, and a zero divisor surfaces as an
      // ArithmeticException from BigInteger.
      return new IntegerConstant(getType(), getValue().divide(((IntegerConstant) other).getValue()), null);
    }
  }

  /**
   * 处理此常量与指定常量的相除余数。
   *
   * @param other 与此常量进行相除余数计算的常量
   * @return 此常量与另外给定的 other 常量进行相除后的余数
   *
   */
  @Override
  public NumericConstant remainder(NumericConstant other) {
    if (other instanceof DecimalConstant) {
      return toDecimal(other.getType()).remainder(other);
    } else {
      // BigInteger.remainder takes the sign of the dividend, so -7 remainder 3 gives -1.
      return new IntegerConstant(getType(), getValue().remainder(((IntegerConstant) other).getValue()), null);
    }
  }

  /**
   * Compares the dialect id of this constant's type with "java" and "dotnet".
   */
  private boolean isJavaOrDotnet() {
    return "java".equals(getType().getLanguageDialect().getId())
        || "dotnet".equals(getType().getLanguageDialect().getId());
  }

  /**
   * Java and .NET mask the distance to the type width: 32-bit types keep the low five bits, so a
   * shift of 33 becomes 1, and 64-bit types keep six bits. The size 8 check is compared against
   * getSize in bytes.
   */
  private int getShiftValue(IntegerConstant val) {
    // Java and .NET mask the shift distance according to the type size; otherwise it is clamped.
    if (isJavaOrDotnet()) {
      // intValue keeps only the low 32 bits of the distance before masking, so a distance of
      // 2^32+1 masks to 1.
      if (getType().getSize() == 4) {
        return val.getValue().intValue() & 0x1F;
      } else if (getType().getSize() == 8) {
        return val.getValue().intValue() & 0x3F;
      }
    }
    // Other dialects, and Java or .NET types of other sizes, clamp the distance to
    // -MAX_SHIFT..MAX_SHIFT, so 150 becomes 100 and -150 becomes -100. A negative distance makes
    // BigInteger.shiftLeft shift right and shiftRight shift left.
    int shifted = val.getValue().intValue();
    shifted = Math.min(shifted, MAX_SHIFT);
    shifted = Math.max(shifted, -MAX_SHIFT);
    return shifted;
  }

  /**
   * 将此常量的每个位按照给定的 other 位数向左移位，移出空出来的位置由零填充。
   *
   * @param other 指示求出值中所包含的每个位需要向左移位的位数
   * @return 此常量中所包含的所有位按照 other 指定个位数向左移位处理的结果常量
   *
   */
  @Override
  public NumericConstant shiftLeft(IntegerConstant other) {
    // The shifted value is not wrapped to the type width here, so shifting 1 left by 40 in a
    // signed type keeps 2^40. The constructor wraps the result only when the type is unsigned and
    // the result is negative.
    return new IntegerConstant(getType(), getValue().shiftLeft(getShiftValue(other)), null);
  }

  /**
   * 将此常量的每个位按照给定的 other 位数向右移位，移出空出来的位置用符号位来填充。
   *
   * @param other 指示求出值中所包含的每个位需要向右移位的位数
   * @return 此常量中所包含的所有位按照 other 指定个位数向右移位处理的结果常量
   *
   */
  @Override
  public NumericConstant shiftRight(IntegerConstant other) {
    // BigInteger.shiftRight rounds toward negative infinity, so -5 shifted right by 1 gives -3.
    return new IntegerConstant(getType(), getValue().shiftRight(getShiftValue(other)), null);
  }

  /**
   * Computes a logical right shift of a negative value by subtracting 2^(size+1), shifting, then
   * masking with 2^(size-shiftBy)-1. For l=-1, size=8, shiftBy=1: opener is 512, opened is -513,
   * shifted is -257, mask is 511>>2=127, and the result is 127, the same as 0xFF>>>1.
   */
  public BigInteger shiftRight(BigInteger l, int size, int shiftBy) {
    // If it is non-negative, just shift it right.
    if (l.signum() >= 0) {
      return l.shiftRight(shiftBy);
    }

    // Otherwise, offset it by 2^(size+1) before shifting.
    final BigInteger opener = BigInteger.ONE.shiftLeft(size + 1);
    BigInteger opened = l.subtract(opener);

    // Clear the sign-filled high bits.
    BigInteger mask = opener.subtract(BigInteger.ONE).shiftRight(shiftBy + 1);
    return opened.shiftRight(shiftBy).and(mask);
  }

  /**
   * 将此常量的每个位按照给定的 other 指定的位数向右移位，移出空出来的位置用零来填充。
   *
   * @param other 指示求出值中所包含的每个位需要向右移位的位数
   * @return 此常量中所包含的所有位按照 other 指定个位数向右移位处理的结果常量
   *
   */
  @Override
  public NumericConstant shiftRightUnsigned(IntegerConstant other) {
    int shiftBy = getShiftValue(other);
    // The width in bits is the type size times the dialect's bits per byte, so a 4-byte type with
    // 8-bit bytes gives 32.
    int size = getType().getSize() * getType().getLanguageDialect().getSizeOfByte();
    return new IntegerConstant(getType(), shiftRight(getValue(), size, shiftBy), null);
  }

  /**
   * 将此常量中所包含的所有位的值与 other 指定的值进行逐位的与操作。
   *
   * @param other 另一个整型常量
   * @return 能够表示此常量中所包含的所有位上的值与 other 值分别在相同位上进行与操作后的结果常量
   *
   */
  public IntegerConstant and(IntegerConstant other) {
    // Unlike or and xor, the result of and is not passed through castValue; the constructor still
    // wraps it when the type is unsigned and the result is negative.
    return new IntegerConstant(getType(), getValue().and(other.getValue()), null);
  }

  /**
   * 将此常量中所包含的所有位的值与 other 指定的值进行逐位的或操作。
   *
   * @param other 另一个整型常量
   * @return 能够表示此常量中所包含的所有位上的值与 other 值分别在相同位上进行或操作后的结果常量
   *
   */
  public IntegerConstant or(IntegerConstant other) {
    return new IntegerConstant(getType(), castValue(getValue().or(other.getValue()), getType()), null);
  }

  /**
   * 将此常量中所包含的所有位的值与 other 指定的值进行逐位的异或操作。
   *
   * @param other 另一个整型常量
   * @return 能够表示此常量中所包含的所有位上的值与 other 值分别在相同位上进行异或操作后的结果常量
   *
   */
  public IntegerConstant xor(IntegerConstant other) {
    return new IntegerConstant(getType(), castValue(getValue().xor(other.getValue()), getType()), null);
  }

  /**
   * 若此常量值为正数则返回值 1，为负数则返回值 -1，否则返回值 0。
   *
   * @return 此常量值的符号
   *
   */
  @Override
  public int signum() {
    return getValue().signum();
  }

  /**
   * Each get overload builds a candidate and returns the equal cached instance if one exists, so
   * the returned object may not be the one just built.
   */
  public static IntegerConstant get(IModelGeneralType type, BigInteger value) {
    return get(new IntegerConstant(type, value, null));
  }

  public static IntegerConstant get(IModelGeneralType type, BigInteger value, String sName, String expression) {
    return get(new IntegerConstant(type, value, sName, expression));
  }

  public static IntegerConstant get(IModelGeneralType type, IModelGeneralType mcetype, IModelGeneralType mcpputype,
      BigInteger value, String sName, String expression) {
    return get(new IntegerConstant(type, mcetype, mcpputype, value, sName, expression));
  }

  public static IntegerConstant get(IModelGeneralType type, BigInteger value, String name) {
    return get(new IntegerConstant(type, value, name));
  }

  /**
   * Empties the shared cache. Constants obtained earlier stay usable, but later get calls register
   * fresh shared instances.
   */
  public static void clearCache() {
    _INTEGER_CONSTANTS.clear();
  }

  @Override
  public PrimitiveConstant cast(IModelGeneralType type) {
    // A boolean target takes isTrue, and a floating-point target takes the exact value as a
    // BigDecimal. A target whose size is zero or less returns this constant unchanged. Otherwise
    // the value is wrapped into the target range and fetched through the cache.
    if (UModelGeneralType.isBoolean(type)) {
      return BooleanConstant.get(type, isTrue());
    }
    if (UModelGeneralType.isFloatingPointType(type)) {
      return DecimalConstant.get(type, new BigDecimal(getValue()), null);
    }
    if (type.getSize() <= 0) {
      return this;
    }
    return get(type, castValue(getValue(), type));
  }

  public PrimitiveConstant cast(IModelGeneralType type, ExtendingCastOperatorExpression.Extension extension) {
    if (UModelGeneralType.isBoolean(type)) {
      return BooleanConstant.get(type, isTrue());
    }
    if (UModelGeneralType.isFloatingPointType(type)) {
      return DecimalConstant.get(type, new BigDecimal(getValue()), null);
    }
    if (type.getSize() <= 0) {
      return this;
    }

    // Only a widening cast with zero extension bypasses castValue: the two's-complement bytes are
    // right-aligned in a zero-filled array, so extra high bytes are zero rather than sign-filled.
    // For example, -1 in a 1-byte type gives byte FF, which becomes 00 00 00 FF in 4 bytes and
    // reads back as 255.
    if (getType().getSize() < type.getSize() && extension == ExtendingCastOperatorExpression.Extension.Zero) {
      byte[] array = toByteArray();
      byte[] newValue = new byte[type.getSize()];
      int len = Math.min(array.length, newValue.length);
      System.arraycopy(array, array.length - len, newValue, newValue.length - len, len);
      return get(type, new BigInteger(newValue));
    }
    return get(type, castValue(getValue(), type));
  }

  /**
   * Returns the value's two's-complement bytes sign-extended to the type size. When
   * BigInteger.toByteArray already needs at least that many bytes, its array is returned as is;
   * for example, 255 in a 1-byte type gives the two bytes 00 FF.
   */
  private byte[] toByteArray() {
    byte[] result = new byte[getType().getSize()];
    byte[] bigIntByteArray = getValue().toByteArray();
    if (result.length <= bigIntByteArray.length) {
      return bigIntByteArray;
    }
    System.arraycopy(bigIntByteArray, 0, result, result.length - bigIntByteArray.length, bigIntByteArray.length);
    if (((bigIntByteArray[0] >> 7) & 1) == 1) {
      // 最高位为1，即该数为负数时，结果高位填充1
      int len = result.length - bigIntByteArray.length;
      for (int i = 0; i < len; i++) {
        result[i] = -1;
      }
    }
    return result;
  }

  /**
   * Wraps the value into the type's range modulo the range size. remainder keeps the sign of the
   * value, then a single add or subtract of the range size brings it between min and max. With min
   * -128, max 127 and size 256, 200 becomes -56 and -300 becomes -44.
   */
  private static BigInteger castValue(BigInteger value, IModelGeneralType type) {
    if (type.getSize() <= 0) {
      return value;
    }
    final TypeRange range = new TypeRange(type);
    final BigInteger valueRangeSize = range.getRangeSize();
    final BigInteger maxValue = range.getMax();
    final BigInteger minValue = range.getMin();

    value = value.remainder(valueRangeSize);

    if (value.compareTo(maxValue) == 1) {
      value = value.subtract(valueRangeSize);
    } else if (value.compareTo(minValue) == -1) {
      value = value.add(valueRangeSize);
    }

    return value;
  }

  private static BigInteger castUnsignedValueOverflow(BigInteger value, IModelGeneralType type) {
    return UModelGeneralType.isUnsigned(type) && value.signum() == -1 ? castValue(value, type) : value;
  }

  /**
   * Built directly and not cached; DecimalConstant.getDecimal supplies the decimal form of this
   * constant.
   */
  private DecimalConstant toDecimal(IModelGeneralType type) {
    return new DecimalConstant(type, DecimalConstant.getDecimal(this), null);
  }

  @Override
  public int compareTo(NumericConstant other) {
    // Against a decimal, this value is promoted to the other operand's type. Integer comparison
    // looks only at the values and ignores types, names and MISRA types.
    if (other instanceof DecimalConstant) {
      return toDecimal(other.getType()).compareTo(other);
    } else {
      IntegerConstant otherConstant = (IntegerConstant) other;
      return getValue().compareTo(otherConstant.getValue());
    }
  }

  /**
   * Java serialization calls readResolve after deserializing, so a deserialized constant is
   * replaced by the equal cached instance, or registered as that instance if none exists.
   */
  protected Object readResolve() {
    return get(this);
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    // The superclass fields are written first; the three entries here use the keys that the reader
    // constructor reads back.
    super.processExpression(writer);

    writer.processBigInteger(getValue(), _VALUE);
    writer.processModelId(_misracEssentialType, _MISRA_C_ESSENTIAL_TYPE);
    writer.processModelId(_misracppUnderlyingType, _MISRA_CPP_UNDERLYING_TYPE);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * The lookup and the put run under one lock on a plain HashMap, so a concurrent put is never
   * observed mid-update. The first instance stored for a key wins.
   */
  public static IntegerConstant get(IntegerConstant constant) {
    // The key wraps the constant itself, so equality and hash are computed from its name,
    // expression and MISRA types on each lookup.
    final IntegerConstantCacheKey key = new IntegerConstantCacheKey(constant);
    synchronized (_INTEGER_CONSTANTS) {
      IntegerConstant result = _INTEGER_CONSTANTS.get(key);
      if (result == null) {
        _INTEGER_CONSTANTS.put(key, constant);
        result = constant;
      }
      return result;
    }
  }

  /**
   * Cache key that adds name, expression and both MISRA types to the constant's own equals.
   * Constants with equal values but different metadata are therefore cached separately.
   */
  private static class IntegerConstantCacheKey {

    private final IntegerConstant _constant;

    public IntegerConstantCacheKey(IntegerConstant constant) {
      _constant = constant;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) {
        return true;
      } else if ((other == null) || (other.getClass() != getClass())) {
        return false;
      }
      IntegerConstantCacheKey otherKey = (IntegerConstantCacheKey) other;
      return _constant.equals(otherKey._constant) && UObject.equals(_constant.getName(), otherKey._constant.getName())
          && UObject.equals(_constant.getExpression(), otherKey._constant.getExpression())
          && UObject.equals(_constant.getMISRACEssentialType(), otherKey._constant.getMISRACEssentialType())
          && UObject.equals(_constant.getMISRACppUnderlyingType(), otherKey._constant.getMISRACppUnderlyingType());
    }

    @Override
    public int hashCode() {
      // The hash covers the same five components that equals compares, which keeps the two
      // consistent for HashMap lookups.
      return Objects.hash(_constant, _constant.getName(), _constant.getExpression(),
          _constant.getMISRACEssentialType(), _constant.getMISRACppUnderlyingType());
    }
  }

  /**
   * Shared cache filled by get; it only grows until clearCache empties it.
   */
  private static final HashMap<IntegerConstantCacheKey, IntegerConstant> _INTEGER_CONSTANTS
      = new HashMap<IntegerConstantCacheKey, IntegerConstant>();

  private static final String _VALUE = "value";

  private static final String _MISRA_C_ESSENTIAL_TYPE = "mcetype";
  private static final String _MISRA_CPP_UNDERLYING_TYPE = "mcpputype";

  /**
   * Bound on the absolute shift distance that getShiftValue applies when no width mask is used.
   */
  private static final int MAX_SHIFT = 100;
}
