/*
 * Base for l-value expressions that lazily caches the l-values derived from them. Each instance
 * keeps one pointer dereference and a growing list of field accesses, so repeated requests return
 * the same objects. The cache holder is created on first use with double-checked locking on a
 * volatile field, and it is transient, so it is rebuilt after deserialization. Array element
 * accesses are not cached here but go through ArrayElementAccess's pool. visitAllLValues visits
 * this node and then the parent chain through the subclass hook visitParentLValues.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.simple.SimpleExpression;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelField;

public abstract class LValue extends SimpleExpression implements ILValue {
    private static final long serialVersionUID = 1L;

    /**
     * Lazily created holder of the child expressions of an LValue.
     */
    private static class Children {
        /**
         * Volatile is needed for the double-checked creation below to publish a fully built
         * PointerDeref.
         */
        private volatile PointerDeref _pointerDeref = null;
        /**
         * Guarded only by the synchronized getFieldAccess, not by volatile.
         */
        private FieldAccess[] _fieldAccesses = null;
        
        PointerDeref getPointerDeref( LValue parent) {
          if (_pointerDeref == null) {
            synchronized (this) {
              if (_pointerDeref == null) {
                _pointerDeref = new PointerDeref(parent);
              }
            }
          }
          
          return _pointerDeref;
        }
        
        /**
         * Performs a linear scan by field equality, and the array grows by one slot per new field:
         * a third distinct field copies two entries and stores the new access at index 2.
         */
        synchronized FieldAccess getFieldAccess( LValue parent,
                                          IModelField field)
        {
          
          if (_fieldAccesses == null) {
            // The first request creates a one-element array holding the new access.
            _fieldAccesses =
                        new FieldAccess[]{new FieldAccess(field, parent)};
            return _fieldAccesses[0];
          }
          
          int length = _fieldAccesses.length;
          
          for (int i = 0; i < length; i++) {
            FieldAccess fieldAccess = _fieldAccesses[i];
            if (fieldAccess.getField().equals(field)) {
              return fieldAccess;
            }
          }
          
          // Copy then replace, all while holding the lock, so no other caller sees a partly filled
          // array.
          FieldAccess[] newArray = new FieldAccess[length + 1];
          System.arraycopy(_fieldAccesses, 0, newArray, 0, length);
          
          _fieldAccesses = newArray;
          
          FieldAccess fieldAccess = new FieldAccess(field, parent);
          _fieldAccesses[length] = fieldAccess;
          
          return fieldAccess;
        }
    }

    /**
     *  Equality of cache keys is defined by equality of their types.
     */
    protected class CacheKey {
    
        @Override
        public int hashCode() {
            return getType().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Comparing getClass values keeps keys of different CacheKey subclasses unequal.
            if(obj == null || !getClass().equals(obj.getClass())) {
                return false;
            }
            LValue rhs = ((CacheKey)obj).getOuter();
            return getType().equals(rhs.getType());
        }

        /**
         * Returns outer class of this object.
         */
        private LValue getOuter() {
            return LValue.this;
        }
    }

    /**
     * Transient, so it is null after deserialization, and getChildren recreates it on demand.
     */
    private transient volatile Children _children = null;

    @Override
    public final void visitAllLValues(ILValueVisitor visitor) {
        // Final and self-first: subclasses customise only which parents are visited, never this
        // ordering.
        visitor.visit(this);
        visitParentLValues(visitor);
    }

    @Override
    public int getId() {
      // The default id is the type name's hash; subclasses combine it with more data.
      return getType().getName().hashCode();
    }

    @Override
    public PointerDeref getPointerDeref() {
      return getChildren().getPointerDeref(this);
    }

    @Override
    public FieldAccess getFieldAccess(IModelField field) {
      return getChildren().getFieldAccess(this, field);
    }

    @Override
    public ArrayElementAccess getArrayElementAccess(ITyped index) {
        // Not cached per l-value; interning is left to ArrayElementAccess's pool.
        return ArrayElementAccess.get(this, index);
    }
    
    private Children getChildren() {
        // Double-checked locking on this instance, relying on the volatile field.
        if (_children == null) {
            synchronized (this) {
                if (_children == null) {
                    _children = new Children();
                }
            }
        }
        
        return _children;
    }
}
