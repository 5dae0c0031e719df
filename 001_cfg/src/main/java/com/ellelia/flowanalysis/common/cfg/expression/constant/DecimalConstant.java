package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a decimal type constant expression, such as float/double/decimal.
 *
 * <p>
 * This API is provisional. While it has been designed to be as stable as possible, it may change over time as it is evolved to support more features.
 * Backward compatibility will be maintained insofar as this is possible.
 * Use of API elements marked as provisional is not recommended for use by stable products.
 */
public class DecimalConstant extends NumericConstant {
  private static final long serialVersionUID = 1L; // change this every time this class or any superclass is modified

  /**
   * Creates a instance of DecimalConstant.
   * @param reader The input values
   * @see com.ellelia.flowanalysis.common.cfg.expression.IExpression#processExpression(ICfgProcessor)
   */
  public DecimalConstant(ICfgReadProcessor reader) {
    super(reader, reader.readBigDecimal(_VALUE));
  }

  /**
   * Creates a instance of DecimalConstant.
   * @param type The type of the constant
   * @param value The value of the constant
   * @param name The name of this constant
   * @param expression The toString expression value of the constant
   * @see com.ellelia.flowanalysis.common.cfg.expression.ITyped
   */
  public DecimalConstant(IModelGeneralType type, BigDecimal value, String name, String expression) {
    super(type, value, name, expression);
  }

  /**
   * Creates a instance of DecimalConstant.
   * @param type The type of the constant
   * @param value The value of the constant
   * @param name The name of this constant
   * @see com.ellelia.flowanalysis.common.cfg.expression.ITyped
   */
  public DecimalConstant(IModelGeneralType type, BigDecimal value, String name) {
    super(type, value, name);
  }

  /**
   * Gets a decimal constant expression value.
   * @param type The type of the constant
   * @param value The value of the constant
   */
  public static DecimalConstant get(IModelGeneralType type, BigDecimal value) {
    return get(new DecimalConstant(type, value, null, null));
  }

  /**
   * Gets a decimal constant expression value.
   * @param type The type of the constant
   * @param value The value of the constant
   * @param name The name of this constant
   * @param expression The toString expression value of the constant
   */
  public static DecimalConstant get(IModelGeneralType type, BigDecimal value, String name, String expression) {
    return get(new DecimalConstant(type, value, name, expression));
  }

  public static DecimalConstant get(IModelGeneralType type, BigDecimal value, String name) {
    return get(new DecimalConstant(type, value, name));
  }

  /**
   * Gets a decimal constant expression value, type is double.
   * @param value The value of the constant
   * @param dialect The dialect
   */
  public static DecimalConstant get(BigDecimal value, ILanguageDialect dialect) {
    return get(getDoubleType(dialect), value);
  }

  private static IModelGeneralType getDoubleType(ILanguageDialect dialect) {
    return dialect.findPrimitive("double"); //$NON-NLS-1$
  }

  @Override
  public boolean equalValue(Value value) {
    if (!(value instanceof DecimalConstant)) {
      return false;
    }
    DecimalConstant otherConstant = (DecimalConstant)value;
    // compareTo ignores scale, so 1.0 and 1.00 are equal values here although equals treats them
    // as different keys.
    return getValue().compareTo(otherConstant.getValue()) == 0;
  }

  /**
   * Gets the decimal value of this constant.
   */
  public BigDecimal getValue() {
    return (BigDecimal)super.getValueObject();
  }

  @Override
  public PrimitiveConstant negate() {
    return create(getType(), ((BigDecimal)getNumber()).negate());
  }

  @Override
  public NumericConstant add(NumericConstant other) {
    return create(getType(), getValue().add(getDecimal(other)));
  }

  @Override
  public NumericConstant subtract(NumericConstant other) {
    return create(getType(), getValue().subtract(getDecimal(other)));
  }

  @Override
  public NumericConstant multiply(NumericConstant other) {
    return create(getType(), getValue().multiply(getDecimal(other)));
  }

  @Override
  public NumericConstant divide(NumericConstant other) {
    // The integer digit count comes from log10 of the magnitude; 123.4 gives 2 plus 1, so 3
    // digits.
    int thisRealScale = (int)Math.log10(Math.abs(getValue().doubleValue())) + 1;
    int thisPrivateScale = getValue().scale();
    // Each operand contributes the larger of its integer digits and its own scale; for 123.4 that
    // is max(3, 1) = 3.
    int thisScale = thisRealScale > thisPrivateScale ? thisRealScale : thisPrivateScale;
    BigDecimal divisor = getDecimal(other);
    int divisorRealScale = (int)Math.log10(Math.abs(divisor.doubleValue())) + 1;
    int divisorPrivateScale = divisor.scale();
    int divisorScale = divisorRealScale > divisorPrivateScale ? divisorRealScale : divisorPrivateScale;
    // The quotient keeps the sum of both scales with half-up rounding; 123.4 / 2 uses scale 3 + 1
    // = 4 and gives 61.7000.
    return create(getType(), getValue().divide(getDecimal(other), thisScale + divisorScale, BigDecimal.ROUND_HALF_UP));
  }

  @Override
  public NumericConstant remainder(NumericConstant other) {
    // The remainder is computed in double precision, so digits beyond double precision are lost.
    return create(getType(), BigDecimal.valueOf(getValue().doubleValue()%getDecimal(other).doubleValue()));
  }

  @Override
  public int signum() {
    return getValue().signum();
  }

  @Override
  public NumericConstant shiftLeft(IntegerConstant other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public NumericConstant shiftRight(IntegerConstant other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public NumericConstant shiftRightUnsigned(IntegerConstant other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PrimitiveConstant cast(IModelGeneralType type) {
    if (UModelGeneralType.isBoolean(type)) {
      return BooleanConstant.get(type, isTrue());
    }

    if (UModelGeneralType.isFloatingPointType(type)) {
      BigDecimal bigDecimal = getValue();
      Double doubleValue = bigDecimal.doubleValue();
      // A value beyond the double range becomes the largest finite double of the same sign instead
      // of infinity.
      if(doubleValue.equals(Double.POSITIVE_INFINITY)){
        return get(type, new BigDecimal(Double.MAX_VALUE));
      }
      if(doubleValue.equals(Double.NEGATIVE_INFINITY)){
        return get(type, new BigDecimal(-Double.MAX_VALUE));
      }
      return get(type, getValue());
    }
    TypeRange range = new TypeRange(type);
    // The fraction is dropped toward zero, then the result is clamped to the target range; 300.7
    // cast to a type whose max is 127 gives 127.
    BigInteger integer = getValue().toBigInteger();
    BigInteger max = range.getMax();
    if(integer.compareTo(max) == 1){
      integer = max;
    }else{
      BigInteger min = range.getMin();
      if(integer.compareTo(min) == -1){
        integer = min;
      }
    }
    
    return IntegerConstant.get(type, integer);
  }

  /**
   * Clears the cache of decimal constants.
   */
  public static synchronized void clearCache() {
    _DECIMAL_CONSTANTS.clear();
  }

  /**
   * Arithmetic results are built here; subclasses override this so results keep their own class.
   */
  protected NumericConstant create(IModelGeneralType type, BigDecimal value) {
    // Results of arithmetic are new objects that bypass the cache.
    return new DecimalConstant(type, value, null, null);
  }

  public static BigDecimal getDecimal(NumericConstant constant) {
    if (constant instanceof IntegerConstant) {
      // Integer operands are widened exactly to a BigDecimal with scale 0; any other operand must
      // be a DecimalConstant or the cast fails.
      return new BigDecimal(((IntegerConstant)constant).getValue());
    }
    return ((DecimalConstant)constant).getValue();

  }

  @Override
  public int compareTo(NumericConstant other) {
    return getValue().compareTo(getDecimal(other));
  }

  protected Object readResolve() {
    // support for custom serialization from Serializable
    return get(this);
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
    writer.processBigDecimal(getValue(), _VALUE);
  }

  /**
   * The whole map access is synchronized because the backing HashMap is not thread safe; unlike
   * the boolean cache, named constants are cached as well.
   */
  public synchronized static DecimalConstant get(DecimalConstant constant) {
    DecimalConstant cachedObject = _DECIMAL_CONSTANTS.get(constant);
    if (cachedObject != null) {
      return cachedObject;
    }
    _DECIMAL_CONSTANTS.put(constant, constant);
    return constant;
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  private static final Map<DecimalConstant, DecimalConstant> _DECIMAL_CONSTANTS = new HashMap<DecimalConstant, DecimalConstant>();

  private static final String _VALUE = "value"; //$NON-NLS-1$
}
