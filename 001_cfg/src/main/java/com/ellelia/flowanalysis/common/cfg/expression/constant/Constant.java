package com.ellelia.flowanalysis.common.cfg.expression.constant;

import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.xtest.common.UObject;

/**
 * A constant is a special type of value that is immutable and cannot change.
 * <p>
 * This API is provisional. While it has been designed to be as stable as possible, it may change over time as it is evolved to support more features.
 * Backward compatibility will be maintained insofar as this is possible.
 * Use of API elements marked as provisional is not recommended for use by stable products.
 */
public abstract class Constant extends Value implements ITyped {
  private static final long serialVersionUID = 1L; // change this every time this class or any superclass is modified

  /**
   * Creates a instance of Constant.
   * @param reader The input values
   * @see com.ellelia.flowanalysis.common.cfg.expression.IExpression#processExpression(ICfgProcessor)
   */
  protected Constant(ICfgReadProcessor reader, Object value) {
    super();
    _valueObject = value;
    _type = reader.readModel(_TYPE);
    _name = reader.readString(_NAME);
    _expression = reader.readString(_EXPRESSION);
  }

  /**
   * Creates an instance of Constant.
   * @param type The type
   * @param value The value
   * @param name The name
   * @param expression The expression
   */
  protected Constant(IModelGeneralType type, Object value, String name, String expression) {
    super();
    _type = ModelIdFactory.getModelIdentifier(type);
    _valueObject = value;
    _name = name;
    _expression = expression;
  }
  
  /**
   * Creates an instance of Constant.
   * @param type The type
   * @param value The value
   * @param name The name
   */
  protected Constant(IModelGeneralType type, Object value, String name) {
    super();
    _type = ModelIdFactory.getModelIdentifier(type);
    _valueObject = value;
    _name = name;
    _expression = null;
  }
  /**
   * Gets the value object of this constant.
   */
  public final Object getValueObject() {
    return _valueObject;
  }

  @Override
  public String toString() {
    // An explicit expression text wins; otherwise the form is the type name in parentheses
    // followed by the value, for example "(int)5".
    if (_expression != null) {
      return _expression;
    }
    return '(' + getType().getName() + ')' + String.valueOf(getValueObject());
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }

    // Exact class match keeps constants of different subclasses unequal even when type and value
    // match, for example a CharConstant and an IntegerConstant.
    if (other != null && other.getClass() == getClass()) {
      Constant constant = (Constant)other;
      return _type.equals(constant._type) && _valueObject.equals(constant._valueObject) && UObject.equals(_name, constant._name) && UObject.equals(_expression, constant._expression);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Only the name joins the hash, not the expression; this stays consistent with equals because
    // equal constants also have equal expressions.
    int result = _type.hashCode() ^ _valueObject.hashCode();
    if (_name != null) {
      result ^= _name.hashCode();
    }
    return result;
  }

  @Override
  public int getId() {
    // The id comes from the value text alone, so constants of different types with the same value
    // share an id.
    return _valueObject.toString().hashCode();
  }

  @Override
  public final IModelGeneralType getType() {
    return _type.getModel();
  }

  @Override
  public boolean equalValue(Value value) {
    // A numeric constant equals a boolean when its int value is 1 for true or 0 for false, so 1
    // matches true and 2 matches neither.
    if (this instanceof NumericConstant && value instanceof BooleanConstant) {
      return (((NumericConstant)this).getNumber().intValue() == (((BooleanConstant)value).isTrue() ? 1 : 0));
    }
    if (this instanceof BooleanConstant && value instanceof NumericConstant) {
      return (((NumericConstant)value).getNumber().intValue() == (((BooleanConstant)this).isTrue() ? 1 : 0));
    }
    if (value instanceof Constant) {
      return _valueObject.equals(((Constant)value).getValueObject());
    }
    return false;
  }

  @Override
  public Object getValueEqualityKey() {
    return _valueObject;
  }

  public final String getName() {
    return _name;
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    // The value itself is written by each subclass after these three fields, matching the read
    // order in the reader constructor.
    writer.processModelId(_type, _TYPE);
    writer.processString(_name, _NAME);
    writer.processString(_expression, _EXPRESSION);
  }

  public String getExpression() {
    return _expression;
  }

  private final Object                           _valueObject;
  private final IModelId<IModelGeneralType>      _type;
  private final String                                  _name;
  private final String                                  _expression;

  private static final String                           _TYPE = "type"; //$NON-NLS-1$
  private static final String                           _NAME = "name"; //$NON-NLS-1$
  private static final String                           _EXPRESSION = "expression"; //$NON-NLS-1$
}
