/*
 * Interned l-value for indexing into an array expression. The get method wraps every new object in
 * a WeakPool and returns whatever the pool's add hands back. HashEntity supplies the pool's notion
 * of equality, built from the array and index expressions. Serialization writes the array and the
 * index under named keys. readResolve routes a deserialized copy back through the pool.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cache.WeakPool;
import com.ellelia.xtest.common.cache.IUnique;

public final class ArrayElementAccess extends LValue implements IUnique {
  private static final long serialVersionUID = 1L;

  /**
   * Both fields are mutable through setters, and HashEntity hashes their current values, so
   * changing them changes this object's pool key.
   */
  private ILValue _array;
  private ITyped _index;

  private static final WeakPool<ArrayElementAccess> _WEAK_POOL = new WeakPool<ArrayElementAccess>();

  private ArrayElementAccess(ILValue array, ITyped index) {
    _array = array;
    _index = index;
  }

  public static ArrayElementAccess get( ILValue array,
                                        ITyped index)
  {
    // A fresh object is always built first, and the pool decides which instance is returned.
    return get(new ArrayElementAccess(array, index));
  }

  public ITyped getIndex() {
    return _index;
  }

  public void setIndex(ITyped index) {
    _index = index;
  }

  public ILValue getArray() {
    return _array;
  }

  public void setArray(ILValue array) {
    _array = array;
  }
  

  @Override
  public IModelGeneralType getType() {
    // Computed from the array's current type on every call, so it follows setArray.
    return UModelGeneralType.getArrayElementType(_array.getType());
  }

  @Override
  public String toString() {
    return _array.toString() + '[' + _index.toString() + ']';
  }

  @Override
  public void visitParentLValues(ILValueVisitor visitor) {
      // Index l-values are visited before the array's own chain.
      _index.visitAllLValues(visitor);
      _array.visitAllLValues(visitor);
  }

  public Object getHashEntity() {
    // A new key object is created on each call; two keys are equal when their outer array and
    // index are equal.
    return new HashEntity();
  }
  
  private final class HashEntity {

  @Override
  public boolean equals(Object obj) {
  if (this == obj) {
    return true;
  }

  if (!(obj instanceof HashEntity)) {
    return false;
  }

  ArrayElementAccess other = ((HashEntity)obj).getOuter();

  return ArrayElementAccess.this._array.equals( other._array 
             )
      && ArrayElementAccess.this._index.equals( other._index 
             );
  }

  @Override
  public int hashCode() {
  // The hash is combined with XOR from the same two fields that equals compares, which keeps it
  // consistent with equals.
  return ArrayElementAccess.this._array.hashCode()
      ^ ArrayElementAccess.this._index.hashCode();
  }

  private ArrayElementAccess getOuter() {
    return ArrayElementAccess.this;
  }
  }

  @SuppressWarnings("unused")
  protected Object readResolve() {
    // Replaces a deserialized copy with the pooled instance.
    return get(this);
  }

  /**
   * The class-level lock serialises concurrent additions to the shared pool.
   */
  public static synchronized ArrayElementAccess get(ArrayElementAccess arrayElementAccess)
  {
    return _WEAK_POOL.add(arrayElementAccess);
  }

  /**
   * This constructor does not consult the pool; it reads the keys that processExpression writes.
   */
  public ArrayElementAccess(ICfgReadProcessor reader) {
    _array = (ILValue) reader.readExpression(_ARRAY);
    _index = (ITyped) reader.readExpression(_INDEX);
  }

  private static final String _ARRAY = "array";

  private static final String _INDEX = "index";

  @Override
  public void processExpression(ICfgProcessor writer) {
    // The array is written before the index under the same keys the reader constructor uses.
    writer.processExpr(_array, _ARRAY);
    writer.processExpr(_index, _INDEX);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }

}
