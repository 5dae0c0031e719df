/*
 * Typed expression from which further lvalues are derived: a pointer dereference, an access to a
 * given field, or an element access by a typed index; EMPTY is a shared zero-length array.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.language.IModelField;

public interface ILValue extends ITyped {

  public static final ILValue[] EMPTY = new ILValue[0];

  public PointerDeref getPointerDeref();

  public FieldAccess getFieldAccess(IModelField field);

  public ArrayElementAccess getArrayElementAccess(ITyped indexExpression);

}
