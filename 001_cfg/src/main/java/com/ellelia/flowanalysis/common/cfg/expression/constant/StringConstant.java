/*
 * Represents a string constant together with a length measured in units of the type size, backed
 * by a synchronized cache of shared instances. The three-argument get divides the given length by
 * the type size and returns an equal cached instance when one exists. The two-argument get,
 * substring and append build uncached instances whose length is the character count divided by the
 * type size. The reader constructor and processExpression exchange the value and the already
 * divided length under the same keys.
 */
package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.HashMap;
import java.util.Map;

/**
 * String常量
 *
 */
public class StringConstant extends Constant {

  private static final long serialVersionUID = 1L;

  /**
   * 用指定的数据创建类实例。
   *
   * @param reader 用于加载类实例的数据读取器
   */
  public StringConstant(ICfgReadProcessor reader) {
    // The length is read as stored, already divided by the type size, so it is not divided again.
    super(reader, reader.readString(_VALUE));
    _length = reader.readInt(_LENGTH);
  }

  private StringConstant(IModelGeneralType type, String sValue, int length) {
    super(type, sValue, null, null);
    // Integer division: a length of 8 with a 2-byte type gives 4, and a type size of zero throws
    // ArithmeticException.
    _length = length / type.getSize();
  }

  /**
   * 创建一个 StringConstant 实例。
   *
   * @param type    常量的产生类型
   * @param sValue  常量所对应的String对象
   * @return 一个 StringConstant 常量实例
   *
   */
  public static StringConstant get(IModelGeneralType type, String sValue) {
    // Not cached; the character count is passed as the length that the constructor divides.
    return new StringConstant(type, sValue, sValue.length());
  }

  /**
   * 根据指定的参数，创建或取出一个String常量对象。
   *
   * @param type    常量的产生类型
   * @param sValue  获取常量所对应的String对象
   * @param length  长度，除以类型大小后作为字符串长度
   * @return 一个String常量对象
   *
   */
  public static synchronized StringConstant get(IModelGeneralType type, String sValue, int length) {
    // The candidate serves as its own key, so lookup depends on Constant's equals and hashCode.
    // This method and clearCache are both static synchronized, so they share the class lock.
    StringConstant constant = new StringConstant(type, sValue, length);
    StringConstant cachedObject = _STRING_CONSTANTS.get(constant);
    if (cachedObject != null) {
      return cachedObject;
    }
    _STRING_CONSTANTS.put(constant, constant);
    return constant;
  }

  /**
   * 获得字符串数据。
   *
   * @return 获得字符串数据
   *
   */
  public String getStringValue() {
    return (String) getValueObject();
  }

  /**
   * 获得字符串的长度。
   *
   * @return 字符串的长度
   *
   */
  public int getLength() {
    return _length;
  }

  /**
   * 从该字符串中提取部分字符返回一个新的字符串。
   *
   * @param beginIndex 从这该字符串中提取部分字符的起始位置
   * @param endIndex 提取部分字符的结束位置
   * @return 该字符串中指定范围内容的字符构成的新字符串
   *
   */
  public StringConstant substring(int beginIndex, int endIndex) {
    String sString = getStringValue();
    int length = sString.length();

    // An end index past the string is clamped to its length, and a range covering the whole string
    // returns this constant. So "abc" with 0..5 returns this, and 1..5 gives "bc". An out-of-range
    // begin index throws from String.substring.
    if (endIndex >= length) {
      endIndex = length;
      if (beginIndex == 0) {
        return this;
      }
    }
    return get(getType(), sString.substring(beginIndex, endIndex));
  }

  /**
   * 获得该字符串与参数指定字符串连接后的新字符串。
   *
   * @param appendix 附在字符串尾部的附加字符串
   * @return 当前字符串与附加字符串的合并后新字符串
   *
   */
  public StringConstant append(String appendix) {
    return get(getType(), (String) getValueObject() + appendix);
  }

  @Override
  public String toString() {
    // replaceAll treats TERMINATOR as a regular expression and shows each match as "<end of
    // string>".
    return '(' + getType().getName() + ')' + getStringValue().replaceAll(TERMINATOR, "<end of string>");
  }

  public static synchronized void clearCache() {
    _STRING_CONSTANTS.clear();
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);

    writer.processString(getStringValue(), _VALUE);
    // Writes the divided length, which the reader constructor reads back directly.
    writer.processInt(_length, _LENGTH);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  public static String TERMINATOR = "\0";

  // cache of shared StringConstant instances
  private static final Map<StringConstant, StringConstant> _STRING_CONSTANTS
      = new HashMap<StringConstant, StringConstant>();

  private final int _length;

  private static final String _VALUE = "value";
  private static final String _LENGTH = "length";

}
