/*
 * Static helpers that build, test, print and compare constant expressions. The numeric factories
 * choose a decimal or an integer constant depending on whether the requested type is floating
 * point. Logical constants fall back to integer 1 or 0 when the stripped type is not boolean. The
 * dialect-based getters resolve the dialect's primitive boolean or its "int" primitive before
 * delegating to the constant classes' own get methods. Numeric comparison goes through one private
 * compare that widens integers to BigDecimal for mixed pairs and returns -2 when the answer is
 * unknown, so isLess, isEqual and isGreater all return false then.
 */
package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.math.UMath;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Help class for work with constants
 */
public final class UConstant {

  private UConstant() {}

  /**
   * Creates logical true or false constant of provided type.
   * @param type is an input type that is used to define output constant type
   * @param value is value for constant
   * @return logical constant
   */
  public static PrimitiveConstant getLogicalConstant( IModelGeneralType type,
                                                      boolean value )
  {
    // Qualifiers and typedefs are stripped so that an aliased or qualified boolean is still
    // recognised, and the stripped type is the one given to the constant.
    type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type );
    if( UModelGeneralType.isBoolean( type ) ) {
      return BooleanConstant.get( type, value );
    }
    else {
      // Any non-boolean type gets integer 1 for true and 0 for false.
      return IntegerConstant.get( type, value ? BigInteger.ONE : BigInteger.ZERO );
    }
  }

  /**
   * A null or non-Constant expression fails the instanceof test and yields false.
   */
  public static boolean isReferenceConstant( ISimpleExpression simpleExpression ) {
    return (simpleExpression instanceof Constant) &&
                  ((Constant)simpleExpression).getType().isReference();
  }

  public static boolean isZero( NumericConstant numericConstant ) {
      return UMath.isZero( numericConstant.getNumber());
  }

  /**
   * Compares through BigInteger.ZERO.equals, so a null value gives false rather than an exception.
   */
  public static boolean isZero( IntegerConstant integerConstant ) {
    return BigInteger.ZERO.equals( integerConstant.getValue() );
  }

  public static boolean isZero( IExpression value ) {
      // Any expression that is not a NumericConstant, including null, is reported as non-zero; the
      // cast selects the NumericConstant overload.
      return value instanceof NumericConstant && isZero(( NumericConstant )value );
  }

  /**
   * A non-null name takes precedence over the value, so a named constant prints as its name.
   */
  public static String dumpConstant(Constant constant, boolean bAddQuotes ) {
    String name = constant.getName();
    if (name != null) {
      return name;
    }

    return dumpConstantValue(constant, bAddQuotes );
  }

  public static String dumpConstantValue(Constant constant, boolean bAddQuotes ) {
    Object valueObject = constant.getValueObject();

    if (constant instanceof StringConstant) {
        return UString.toSourceCodeString((String) valueObject, bAddQuotes );
    }

    if (constant instanceof CharConstant) {
      // The char's value is held as a BigInteger; casting its int to char keeps the low 16 bits,
      // so 65 prints as A, or as 'A' when quotes are requested.
      String sChar = Character.toString((char)((BigInteger)valueObject).intValue());
      // Encoding is done without quotes so that the single quotes, rather than string quotes, are
      // added next.
      String sEncodedChar = UString.toSourceCodeString(sChar, false);
      return    bAddQuotes ? UString.addQuotes(sEncodedChar, '\'') : sEncodedChar;
    }

    // Every other constant prints through its value object's toString.
    return valueObject.toString();
  }

  /**
   * Creates zero value constant with atMostType type.
   */
  public static NumericConstant getZero( IModelGeneralType atMostType ) {
    // A floating-point type gets BigDecimal zero, and any other type gets integer zero.
    return UModelGeneralType.isFloatingPointType( atMostType )
                 ? (NumericConstant)DecimalConstant.get( atMostType, BigDecimal.ZERO )
                 : (NumericConstant)IntegerConstant.get( atMostType, BigInteger.ZERO );
  }

  /**
   * Creates 1 value constant with atMostType type.
   */
  public static NumericConstant getOne( IModelGeneralType atMostType ) {
    return UModelGeneralType.isFloatingPointType( atMostType )
                 ? (NumericConstant)DecimalConstant.get( atMostType, BigDecimal.valueOf( 1 ) )
                 : (NumericConstant)IntegerConstant.get( atMostType, BigInteger.ONE );
  }

  /**
   * Creates -1 value constant with atMostType type.
   */
  public static NumericConstant getMinusOne( IModelGeneralType atMostType ) {
    return UModelGeneralType.isFloatingPointType( atMostType )
                 ? (NumericConstant)DecimalConstant.get( atMostType, BigDecimal.valueOf( -1 ) )
                 : (NumericConstant)IntegerConstant.get( atMostType, BigInteger.valueOf( -1 ) );
  }

  public static int getIntValue(NumericConstant numericConstant ) {
    // Narrowing goes through Number.intValue, so fractional parts and out-of-range values are not
    // preserved.
    return numericConstant.getNumber().intValue();
  }

  /**
   * Returns <code>true</code> if provided constant is 1
   */
  public static boolean isOne(NumericConstant constant) {
    // The test is done in double, so integer 1 and decimal 1.00 both count as one.
    return constant.getNumber().doubleValue() == 1.0;
  }

  public static boolean isFalse( Value v ) {
      // Only primitive constants can be false, so any other value, including null, gives false; a
      // false result here does not mean the value is true.
      return v instanceof PrimitiveConstant && !( ( PrimitiveConstant )v ).isTrue();
  }

  /**
   * Returns boolean constant for boolean value and provided dialect
   */
  public static BooleanConstant get(boolean b, ILanguageDialect dialect) {
    return BooleanConstant.get(dialect.getPrimitiveBoolean(), b);
  }

  /**
   * Converts non boolean constant to boolean constant
   */
  public static Constant getBooleanValueConstant( Constant constant ) {
    // Constants that are already boolean are returned unchanged.
    if( UModelGeneralType.isBoolean(constant.getType()) ) {
      return constant;
    }

    // Any constant that isZero does not report as zero maps to true: integer 5 gives true and 0
    // gives false, typed with the dialect's primitive boolean.
    return get( !isZero( constant ), constant.getType().getLanguageDialect() );
  }

  /**
   * Returns int constant for provided value and dialect
   */
  public static IntegerConstant get(BigInteger value, ILanguageDialect dialect) {
    return IntegerConstant.get(getIntegerType(dialect), value);
  }

  /**
   * Returns int constant for provided value and dialect
   */
  public static IntegerConstant get(int value, ILanguageDialect dialect) {
     // Widening to long before building the BigInteger keeps the sign, so -1 stays -1.
     return get(BigInteger.valueOf((long)value), dialect);
  }

  /**
   * Returns integer zero constant for provided dialect
   */
  public static IntegerConstant getZero(ILanguageDialect dialect) {
    return get(BigInteger.ZERO, dialect);
  }

  /**
   * Returns integer type constant for provided dialect
   */
  public static IModelGeneralType getIntegerType(ILanguageDialect dialect) {
    return dialect.findPrimitive("int");
  }

  /**
   * Returns -1, 0 or 1 from the compareTo calls below, which document exactly those values, or -2
   * as a marker for "unknown".
   */
  private static int compare(NumericConstant numericConstant0, NumericConstant numericConstant1) {
      if (   numericConstant0 == null // unknown value
          || numericConstant1 == null) {
        return -2;
      }

      if (   numericConstant0 instanceof DecimalConstant
          && numericConstant1 instanceof DecimalConstant) {
          // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
          return ((DecimalConstant)numericConstant0).getValue()
                      .compareTo(((DecimalConstant)numericConstant1).getValue());
      }

      if (   numericConstant0 instanceof DecimalConstant
          && numericConstant1 instanceof IntegerConstant) {
        // The integer is converted exactly to BigDecimal before the comparison.
        return ((DecimalConstant)numericConstant0).getValue()
               .compareTo(new BigDecimal(((IntegerConstant)numericConstant1).getValue()));
      }

      if (   numericConstant0 instanceof IntegerConstant
          && numericConstant1 instanceof DecimalConstant) {
        // The decimal is the receiver here, so the sign is negated to restore argument order:
        // integer 2 against decimal 2.5 gives 2.5.compareTo(2) = 1, which becomes -1, meaning 2 <
        // 2.5.
        return -1 * //reverse result sign
          ((DecimalConstant)numericConstant1).getValue()
          .compareTo(new BigDecimal(((IntegerConstant)numericConstant0).getValue()));
      }

      if (   numericConstant0 instanceof IntegerConstant
          && numericConstant1 instanceof IntegerConstant) {
      return ((IntegerConstant)numericConstant0).getValue()
             .compareTo(((IntegerConstant)numericConstant1).getValue());
      }

      // A NumericConstant that is neither a decimal nor an integer is also treated as unknown.
      return -2;
    }

  public static boolean isLess(NumericConstant constA, NumericConstant constB) {
    // Because of the -2 marker, !isLess does not imply greater-or-equal when either side is null
    // or of another kind.
    return compare(constA, constB) == -1;
  }

  public static boolean isEqual(NumericConstant constA, NumericConstant constB) {
    return compare(constA, constB) == 0;
  }

  public static boolean isGreater(NumericConstant constA, NumericConstant constB) {
    return compare(constA, constB) == 1;
  }
}
