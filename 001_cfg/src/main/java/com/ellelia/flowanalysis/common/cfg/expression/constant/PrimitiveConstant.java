package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Primitive constant including boolean constant and numeric constant.
 *
 */
public abstract class PrimitiveConstant extends Constant {

  private static final long serialVersionUID = 4269946276862195577L;

  /**
   * 用指定的数据创建类实例。
   *
   * @param reader 用于加载类实例的数据读取器
   */
  protected PrimitiveConstant(ICfgReadProcessor reader, Object value) {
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
  protected PrimitiveConstant(IModelGeneralType type, Object value, String sName, String expression) {
    super(type, value, sName, expression);
  }

  /**
   * Variant taking a single name with no expression string.
   */
  protected PrimitiveConstant(IModelGeneralType type, Object value, String name) {
    super(type, value, name);
  }

  /**
   * 创建一个包含此常量之值的相反数的常量。
   *
   * @return A constant whose value is the negation of this constant's value.
   *
   */
  public abstract PrimitiveConstant negate();

  /**
   * 获取此常量的真值。
   *
   * @return 当此常量表示真值时，返回 true
   *
   */
  public abstract boolean isTrue();

  /**
   * 根据指定的类型创建原始类型常量处理的新常量。
   *
   * @param type 原始常量处理之后所产生的常量类型
   * @return 以此常量作为基础进行类型转换处理之后的新常量
   *
   */
  public abstract PrimitiveConstant cast(IModelGeneralType type);

  /**
   * Kept so subclasses have a uniform super call to chain from.
   */
  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
  }

}
