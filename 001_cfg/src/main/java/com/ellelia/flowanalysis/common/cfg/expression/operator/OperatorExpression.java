/*
 * Base for expressions made of one operator applied to an array of simple operand expressions. The
 * reader constructor looks up the operator by the presentation id stored under "opId" and reads
 * the operands. processExpression writes those same two keys. The id mixes the hash of the
 * operator's text with the operand ids.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

import java.io.Serializable;

public abstract class OperatorExpression implements IExpression, Serializable {

	private static final long serialVersionUID = 1L;
private final Operator _operator;
  /**
   * Held as given and not copied; getValues returns this same array to callers.
   */
  private ISimpleExpression[] _aValueOperands = null;
  
  private static final String _OPERANDS = "operands";
  private static final String _OP_ID = "opId";

  @SuppressWarnings("unchecked")
  protected OperatorExpression(ICfgReadProcessor reader) {
    // Yields null for an unknown id. An operator is also found only once its class has been
    // initialized and has registered it.
    _operator = Operator._OPERATORS.get(reader.readString(_OP_ID));
    _aValueOperands = reader.readExpressionArray(_OPERANDS, ISimpleExpression.class);
  }

  protected OperatorExpression(Operator operator, ISimpleExpression[] aValueOperands) {
    _operator = operator;
    _aValueOperands = aValueOperands;
  }

  public final Operator getOperator() {
    return _operator;
  }

  @Override
  public final ISimpleExpression[] getValues() {
    return _aValueOperands;
  }

  /**
   * Computes and returns id of the operation as xor of the operator's and values' ids.
   */
  @Override
  public int getId() {
    ISimpleExpression[] aValues = getValues();
    // Uses toString, the presentation, not the presentation id. XOR ignores order and cancels
    // repeats: a-b and b-a share an id, and x op x gets just the operator's hash, the same as with
    // no operands.
    int id = getOperator().toString().hashCode();
    for (int i = 0; i < aValues.length; i++) {
      id ^= aValues[i].getId();
    }
    return id;
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    // The operator is written by presentation id so the reader constructor can find it in the
    // registry again.
    writer.processString(_operator.getPresentationId(), _OP_ID);
    writer.processExprArray(_aValueOperands, _OPERANDS);
  }
}
