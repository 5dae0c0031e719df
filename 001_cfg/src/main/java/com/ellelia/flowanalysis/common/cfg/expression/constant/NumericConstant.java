package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * 抽象数值常量。
 *
 */
public abstract class NumericConstant extends PrimitiveConstant implements Comparable<NumericConstant> {

  private static final long serialVersionUID = 1L;

  /**
   * 用指定的数据创建类实例。
   *
   * @param reader 用于加载类实例的数据读取器
   */
  protected NumericConstant(ICfgReadProcessor reader, Object value) {
    // The value is passed through uninterpreted; subclasses decide its concrete type.
    super(reader, value);
  }

  /**
   * 创建具有指定值的常量。
   *
   * @param type  常量产生类型
   * @param value 常量值
   * @param sName 表达式名称，无则可指定为 null
   * @param expression 表达式字符串，无则可指定为 null
   *
   */
  protected NumericConstant(IModelGeneralType type, Number value, String sName, String expression) {
    super(type, value, sName, expression);
  }

  protected NumericConstant(IModelGeneralType type, Number value, String name) {
    super(type, value, name);
  }

  /**
   * 创建一个常量，其值是此常量与指定常量之和。
   *
   * @param other 参加算术运算的另一个常量
   * @return 此常量与 other 常量之和
   *
   */
  public abstract NumericConstant add(NumericConstant other);

  /**
   * 创建一个常量，其值是此常量与指定常量之差。
   *
   * @param other 参加算术运算的另一个常量
   * @return 此常量与 other 常量之差
   *
   */
  public abstract NumericConstant subtract(NumericConstant other);

  /**
   * 创建一个常量，其值是此常量与指定常量之乘积。
   *
   * @param other 参加算术运算的另一个常量
   * @return 此常量与 other 常量之乘积
   *
   */
  public abstract NumericConstant multiply(NumericConstant other);

  /**
   * 创建一个常量，其值是此常量与指定常量之商。
   *
   * @param other 参加算术运算的另一个常量
   * @return 此常量与 other 常量之商
   *
   */
  public abstract NumericConstant divide(NumericConstant other);

  /**
   * 处理此常量与指定常量的相除余数。
   *
   * @param other 与此常量进行相除余数计算的常量
   * @return 此常量与另外给定的 other 常量进行相除后的余数
   *
   */
  public abstract NumericConstant remainder(NumericConstant other);

  /**
   * 若此常量值为正数则返回值 1，为负数则返回值 -1，否则返回值 0。
   *
   * @return 若此常量值为正数则返回值 1，为负数则返回值 -1，否则返回值 0，相互关系为{@code (this < 0 ? -1 : (this == 0 ? 0 : 1))}
   *
   */
  public abstract int signum();

  /**
   * A numeric constant may stand for null exactly when it is zero, matching null pointer constants
   * written as 0.
   */
  @Override
  public final boolean mayRepresentNull() {
    return signum() == 0;
  }

  /**
   * Any non-zero value, negative included, counts as true.
   */
  @Override
  public boolean isTrue() {
    return signum() != 0;
  }

  /**
   * 获取此数值常量的值。
   *
   * @return 常量值
   *
   */
  public final Number getNumber() {
    // The cast relies on subclasses storing a Number as the value object; a reader-built subclass
    // passing another type would fail here.
    return (Number) getValueObject();
  }

  /**
   * 将此常量的每个位按照给定的 other 位数向左移位，移出空出来的位置由零填充。
   *
   * @param other 指示求出值中所包含的每个位需要向左移位的位数
   * @return 此常量中所包含的所有位按照 other 指定个位数向左移位处理的结果常量
   *
   */
  public abstract NumericConstant shiftLeft(IntegerConstant other);

  /**
   * 将此常量的每个位按照给定的 other 位数向右移位，移出空出来的位置用符号位来填充。
   *
   * @param other 指示求出值中所包含的每个位需要向右移位的位数
   * @return 此常量中所包含的所有位按照 other 指定个位数向右移位处理的结果常量
   *
   */
  public abstract NumericConstant shiftRight(IntegerConstant other);

  /**
   * 将此常量的每个位按照给定的 other 指定的位数向右移位,移出空出来的位置用零来填充。
   *
   * @param other 指示求出值中所包含的每个位需要向右移位的位数
   * @return 此常量中所包含的所有位按照 other 指定个位数向右移位处理的结果常量
   *
   */
  public abstract NumericConstant shiftRightUnsigned(IntegerConstant other);

  /**
   * Writes only the inherited state; subclasses append their own fields after this call.
   */
  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
  }
}
