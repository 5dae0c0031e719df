package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * A {@linkplain SubRegionBinding sub-region binding} that binds an {@link ArrayRegion} and a
 * sub-region which stands for the array's element at a specified index.
 * 
 */
public final class ArrayElementBinding extends SubRegionBinding {

  /**
   * Index expression of the array element represented by this binding. It is deep cloned together
   * with this binding if it is {@link IDeepCloneable}.
   * 
   */
  private Value _index = null;

  /**
   * Create an array element binding
   * 
   * @param index
   *          An index expression of the array element to be represented.
   * @param arrayRegion
   *          The <code>arrayRegion</code> to which the array element was bound.
   * @param elementRegion
   *          The bound array element. Must not be <code>null</code>.
   * @throws IllegalStateException
   *           If <code>elementRegion</code> is <code>null</code>
   */
  public ArrayElementBinding(
      final Value index, final ArrayRegion arrayRegion,
      final Region elementRegion) {
    // The super call must come first in Java, so the null check below runs only after the
    // superclass has already received the element region.
    super(elementRegion, arrayRegion);

    // check preconditions
    if (elementRegion == null)
      throw new IllegalStateException("contract violation: elementRegion is null");

    // The index may be null; nothing here checks it.
    _index = index;
  }

  /**
   * Get the array region containing the array to which the array element was bound. Shortcut for
   * <code>(ArrayRegion) getContainingRegion()</code>.
   * 
   * @return The array region
   */
  public ArrayRegion getContainingArrayRegion() {
    return (ArrayRegion) getContainingRegion();
  }

  /**
   * Get the index expression of the array element represented by this binding.
   * 
   * @return The index expression
   */
  public Value getIndex() {
    return _index;
  }

  @Override
  public Object getSubRegionKey() {
    // Bindings are told apart by their index value, so two bindings with equal indices share a
    // key.
    return getIndex();
  }

  @Override
  public IDeepCloneable deepClone(final IdentityHashMap clones) throws CloneNotSupportedException {
    // The superclass clone copies the reference to the original index, which is replaced below.
    final ArrayElementBinding clone = (ArrayElementBinding) super.deepClone(clones);
    // A non-cloneable index stays shared between the original and the clone.
    if (_index instanceof IDeepCloneable) {
      // Goes through the clone map so an index shared with other cloned objects maps to a single
      // clone.
      clone._index =
          (Value) UDeepCloning.getClone(clones, (IDeepCloneable) _index);
    }
    return clone;
  }

  @Override
  public String toString() {
    // The result looks like "array{index=element}".
    return getContainingRegion().toString() + '{' + _index + '=' + getRegion() + '}';
  }
}
