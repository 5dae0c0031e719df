package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents a boolean constant expression
 * <p>
 * This API is provisional. While it has been designed to be as stable as possible, it may change over time as it is evolved to support more features.
 * Backward compatibility will be maintained insofar as this is possible.
 * Use of API elements marked as provisional is not recommended for use by stable products.
 */
public class BooleanConstant extends PrimitiveConstant {
  private static final long serialVersionUID = 1L; // change this every time this class or any superclass is modified

  /**
   * Creates a instance of BooleanConstant.
   * @param reader The input values
   * @see com.ellelia.flowanalysis.common.cfg.expression.IExpression#processExpression(ICfgProcessor)
   */
  public BooleanConstant(ICfgReadProcessor reader) {
    // The value is read before the superclass reads type, name and expression, so a writer must
    // emit the value after those fields; processExpression keeps that order by calling super
    // first.
    super(reader, Boolean.valueOf(reader.readBoolean(_VALUE)));
  }

  /**
   * Creates a private instance of BooleanConstant.
   * @param type The type
   * @param value The value
   * @param name The name
   */
  private BooleanConstant(IModelGeneralType type, Object value, String name) {
    super(type, value, name);
  }

  /**
   * Creates a private instance of BooleanConstant with expression.
   */
  private BooleanConstant(IModelGeneralType type, boolean value, String name, String expression) {
    super(type, Boolean.valueOf(value), name, expression);
  }

  /**
   * Gets the value of the boolean constant expression.
   * @return boolean
   */
  public boolean getValue() {
    return ((Boolean)getValueObject()).booleanValue();
  }

  /**
   * Negation keeps the type and goes through the cache, so negating true yields the shared false
   * constant of the same type.
   */
  @Override
  public PrimitiveConstant negate() {
    return get(getType(), !getValue());
  }

  @Override
  public boolean isTrue() {
    return getValue();
  }

  /**
   * Gets a boolean constant expression value.
   * @param type The type
   * @param value The value
   */
  public static BooleanConstant get(IModelGeneralType type, boolean value) {
    return get(new BooleanConstant(type, value, null, null));
  }

  /**
   * Gets a boolean constant expression value.
   * @param type The type
   * @param value The value
   * @param name The name
   */
  public static BooleanConstant get(IModelGeneralType type, boolean value, String name) {
    return get(new BooleanConstant(type, Boolean.valueOf(value), name));
  }

  /**
   * Gets a boolean constant expression value.
   * @param type The type
   * @param value The value
   * @param name The name
   * @param expression The toString expression value
   */
  public static BooleanConstant get(IModelGeneralType type, boolean value, String name, String expression) {
    return get(new BooleanConstant(type, value, name, expression));
  }

  /**
   * Clears the cache of boolean constants.
   */
  public static synchronized void clearCache() {
    // Only the shared map is emptied; instances already handed out stay valid but are no longer
    // returned by later get calls.
    _BOOLEAN_CONSTANTS.clear();
  }

  @Override
  public PrimitiveConstant cast(IModelGeneralType type) {
    return UConstant.getLogicalConstant(type, getValue());
  }

  /**
   * Deserialization replaces the read object with the cached instance, keeping one shared object
   * per unnamed constant after a round trip.
   */
  protected Object readResolve() {
    // support for custom serialization from Serializable
    return get(this);
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
    writer.processBoolean(getValue(), _VALUE);
  }

  public static BooleanConstant get(BooleanConstant constant) {
    // only store the constants without name and expression
    if (constant.getName() == null && constant.getExpression() == null) {
      // putIfAbsent returns the entry already cached, or null when this constant was stored, so
      // concurrent callers all end up with one shared instance per type and value.
      BooleanConstant result = _BOOLEAN_CONSTANTS.putIfAbsent(constant, constant);
      if (result == null) {
        result = constant;
      }
      return result;
    }
    return constant;
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  private static final ConcurrentHashMap<BooleanConstant, BooleanConstant> _BOOLEAN_CONSTANTS = new ConcurrentHashMap<BooleanConstant, BooleanConstant>();
  private static final String _VALUE = "value"; //$NON-NLS-1$
}
