package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.math.BigInteger;

/**
 * This class represents a character constant expression.
 * <p>
 * This API is provisional. While it has been designed to be as stable as possible, it may change over time as it is evolved to support more features.
 * Backward compatibility will be maintained insofar as this is possible.
 * Use of API elements marked as provisional is not recommended for use by stable products.
 */
public class CharConstant extends IntegerConstant {
  private static final long serialVersionUID = 1L; // change this every time this class or any superclass is modified

  /**
   * Creates a instance of CharConstant.
   * @param reader The input values
   * @see com.ellelia.flowanalysis.common.cfg.expression.IExpression#processExpression(ICfgProcessor)
   */
  public CharConstant(ICfgReadProcessor reader) {
    super(reader);
  }

  /**
   * Creates a instance of CharConstant.
   * @param type The integer type of the constant
   * @param value The value of the constant
   * @see com.ellelia.flowanalysis.common.cfg.expression.ITyped
   */
  public CharConstant(IModelGeneralType type, BigInteger value) {
    // Delegates with isNamed false, which ends in a constant with no name and no expression.
    this(type, value, false);
  }

  /**
   * Creates a instance of CharConstant.
   * @param type The integer type of the constant
   * @param value The value of the constant
   * @param isNamed Indicate whether this constant is named constant
   */
  public CharConstant(IModelGeneralType type, BigInteger value, boolean isNamed) {
    // isNamed does not affect the result; the constant is always built with a null name and
    // expression.
    this(type, value, null, null);
  }

  /**
   * Creates a instance of CharConstant.
   * @param type The integer type of the constant
   * @param value The value of the constant
   * @param name The name of this constant
   * @param expression The toString expression value of the constant
   */
  public CharConstant(IModelGeneralType type, BigInteger value, String name, String expression) {
    super(type, value, name, expression);
  }

  /**
   * Adds nothing to the inherited output, so a char constant is written exactly like an integer
   * constant and read back by the reader constructor.
   */
  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
