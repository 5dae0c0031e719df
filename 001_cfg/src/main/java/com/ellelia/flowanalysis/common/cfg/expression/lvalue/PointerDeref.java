/*
 * L-value for dereferencing a pointer l-value. One instance per pointer is cached by
 * LValue.getPointerDeref, and get and readResolve both return that instance. The resulting type is
 * the pointee for pointers and by-reference types, and otherwise the array element type. Equality
 * and hashing depend only on the pointer expression.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * L-value expression which represents dereference operation on pointer expression.
 */
public class PointerDeref extends LValue {
  private static final long serialVersionUID = 1L;
  
    /**
     * Pointer expression.
     */
    private ILValue _pointer;

    /*
     * Use get() to obtain the instance cached by the pointer expression.
     */
    public PointerDeref(ILValue pointer) {
        // Public, but it bypasses the pointer's cache.
        _pointer = pointer;
    }

    /**
     * Creates a pointer dereference.
     * @param pointer Pointer.
     * @return A new pointer dereference.
     */
    public static PointerDeref get( ILValue pointer) {
        return pointer.getPointerDeref();
    }

    @Override
    public String toString() {
        return '*' + _pointer.toString();
    }

    @Override
    public int getId() {
        // Adding 31 separates this id from the plain type-name id of the base class.
        return super.getId() + 31;
    }

    public final ILValue getPointer() {
      return _pointer;
    }

    public final void setPointer (ILValue pointer) {
      _pointer = pointer;
    }

    @Override
    public IModelGeneralType getType() {
        IModelGeneralType pt = _pointer.getType();
        // Pointers and by-reference types yield their element type; any other type is treated as
        // an array, so dereferencing an array gives its element type.
        if (UModelGeneralType.isPointerOrByRef(pt)) {
            return pt.getElementType();
        }
        return UModelGeneralType.getArrayElementType(pt);
    }

    @Override
    public void visitParentLValues( ILValueVisitor visitor) {
        getPointer().visitAllLValues(visitor);
    }
    
    @Override
    public int hashCode(){
      // Built from the same pointer expression that equals compares.
      return 37 + this._pointer.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
      // Requires an exact class match, so a subclass instance never equals a PointerDeref.
      if(obj == null || !getClass().equals(obj.getClass())) {
          return false;
      }
      return this._pointer.equals( ((PointerDeref)obj)._pointer);
    }
    @SuppressWarnings("unused")
    protected Object readResolve() {
      // Replaces a deserialized copy with the pointer's cached dereference.
      return _pointer.getPointerDeref();
    }
    
    private static final String _PTR = "ptr";

    public PointerDeref(ICfgReadProcessor reader) {
      // Reads the pointer under the same key that processExpression writes.
      _pointer = (ILValue) reader.readExpression(_PTR);
    }

    @Override
    public void processExpression(ICfgProcessor writer) {
      writer.processExpr(_pointer, _PTR);
    }

    @Override
    public void accept(IExpressionVisitor visitor) {
      visitor.visit(this);
    }
}
