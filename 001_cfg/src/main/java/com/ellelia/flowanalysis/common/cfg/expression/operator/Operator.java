/*
 * Base of all operators. Each operator is registered by its presentation id in a shared static map
 * and gets a BigInteger id with a single set bit. Ids double with each construction, so families
 * of operators can be OR-ed into one mask and tested with AND, as UOperator does. Only the
 * presentation id is serialized, and readResolve maps it back to the registered instance. For that
 * reason equals and hashCode can stay by identity.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator;

import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class Operator implements Serializable {

	private static final long serialVersionUID = 1L;
/**
 * Transient, so a deserialized object has no id of its own until readResolve replaces it with the
 * registered operator.
 */
public final transient BigInteger _id;
  private final transient String _presentation;
  private final String _presentationId;

  protected Operator(String presentation, String presentationId) {
    _presentation = presentation;
    _presentationId = presentationId;
    _id = getNextOperatorId();
    // A second operator with the same presentation id fails during construction, which keeps the
    // map one-to-one.
    if (_OPERATORS.put(presentationId, this) != null)
      throw new ParasoftRuntimeException(
          "_OPERATORS already contains object with presentationId = " + presentationId); //$NON-NLS-1$
  }

  protected Operator(String presentation) {
    this(presentation, presentation);
  }

  @Override
  public final String toString() {
    return _presentation;
  }

  public final String getPresentationId() {
    return _presentationId;
  }

  /**
   * Operators without a negated form keep this default and throw.
   */
  public Operator negate() {
    throw new UnsupportedOperationException("Operator " + _presentation + " doesn't support negation"); //$NON-NLS-1$//$NON-NLS-2$
  }
  
  protected Object readResolve() {
    return UOperator.getOperator(_presentationId);
  }

  /**
   * Next bit to hand out. Static fields initialize in textual order, so this field and the map
   * must stay above the constants that use them in their constructors.
   */
  private static BigInteger _ID = BigInteger.ONE;
  static final Map<String, Operator> _OPERATORS = new HashMap<String, Operator>();
  public static final Operator ASSIGN = new Operator("="); //$NON-NLS-1$
  public static final Operator CAST = new Operator("cast"); //$NON-NLS-1$
  public static final Operator INSTANCEOF = new Operator("instanceof"); //$NON-NLS-1$
  public static final Operator CLASS = new Operator(".class"); //$NON-NLS-1$
  public static final Operator NEW = new Operator("new"); //$NON-NLS-1$
  public static final Operator EQUALS = new Operator("equals"); //$NON-NLS-1$

  @Override
  public boolean equals(Object obj) {
    // Identity equality, consistent with one registered instance per presentation id.
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
  public boolean shouldExecuteEmptyMethod() {
    return false;
  }

  /**
   * Synchronized so that two threads cannot receive the same bit. The constants of this class are
   * built first: ASSIGN gets 1, CAST 2, INSTANCEOF 4, and so on.
   */
  private static synchronized BigInteger getNextOperatorId() {
    BigInteger id = _ID;
    _ID = _ID.shiftLeft(1);
    return id;
  }
}
