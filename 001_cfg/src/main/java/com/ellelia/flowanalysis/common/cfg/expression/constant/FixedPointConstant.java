package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.math.BigDecimal;

/**
 * This class represents a fixed-point constant.
 * 
 */
public class FixedPointConstant extends DecimalConstant {

  private static final long serialVersionUID = 7227604148532298141L;

  /**
   * Creates an instance of FixedPointConstant.
   * @param reader The input values
   * @see com.ellelia.flowanalysis.common.cfg.expression.IExpression#processExpression(ICfgProcessor)
   */
  public FixedPointConstant(ICfgReadProcessor reader) {
    super(reader);
  }

  /**
   * Constructor
   * @param type The fixed type of the constant
   * @param value The value of the constant
   */
  public FixedPointConstant(IModelGeneralType type, BigDecimal value) {
    super(type, value, null, null);
  }

  /**
   * Shifts are not defined here and return null, where the parent class throws instead.
   */
  @Override
  public NumericConstant shiftLeft(IntegerConstant other) {
    return null;
  }

  @Override
  public NumericConstant shiftRight(IntegerConstant other) {
    return null;
  }

  @Override
  public NumericConstant shiftRightUnsigned(IntegerConstant other) {
    return null;
  }

  /**
   * Overrides the method of {@link DecimalConstant} so that results of
   * arithmetic operations stay {@link FixedPointConstant}.
   */
  @Override
  protected NumericConstant create(IModelGeneralType type, BigDecimal value) {
    // Keeps arithmetic results fixed-point; these results are not cached.
    return new FixedPointConstant(type, value);
  }

  /**
   * Converts the constant to a stream.
   * @param writer The writer will accept the input values
   */
  @Override
  public void processExpression(ICfgProcessor writer ) {
    // Writes the same fields as the parent class, so the stream form matches DecimalConstant.
    super.processExpression(writer);
  }
}
