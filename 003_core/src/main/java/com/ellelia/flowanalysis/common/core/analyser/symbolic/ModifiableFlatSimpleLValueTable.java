/*
 * Adds writes to the flat table's map from simple L-values to regions; several L-values may share
 * a region. setRegion replaces any previous region of an L-value and removeVariable deletes its
 * entry, while deepClone rebuilds the map through the shared clones map.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Flat simple L-value table which allows to modify data.
 */
public class ModifiableFlatSimpleLValueTable
extends FlatSimpleLValueTable
implements IModifiableSimpleLValueTable {

  public ModifiableFlatSimpleLValueTable() {
    super();
  }

  public ModifiableFlatSimpleLValueTable( final int initialSize ) {
    super( initialSize );
  }

  @Override
  public final boolean setRegion( final ISimpleLValue simpleLValue, final Region region ) {
    // Unconditional put, so the result is always true.
    _simpleLValueRegionMap.put( simpleLValue, region );
    return true;
  }

  @Override
  public final Region removeVariable( final ISimpleLValue simpleLValue ) {
    return _simpleLValueRegionMap.remove( simpleLValue );
  }

  /**
   * The clone is registered before its map is rebuilt, so references back to this table resolve to
   * the clone.
   */
  @Override
  public IDeepCloneable deepClone( final IdentityHashMap clones ) throws CloneNotSupportedException {
    final ModifiableFlatSimpleLValueTable clone = (ModifiableFlatSimpleLValueTable)super.clone();
    clones.put( this, clone );

    // Deep clone the L-value-region bidirectional map.
    clone._simpleLValueRegionMap = (IBidirectionalMapN1)BidirectionalMapN1.createLinkedMapForHostingNElements_4( _simpleLValueRegionMap.size() );
    // Keys are cloned by ElementCloner and regions by Region.CLONER through the shared clones map,
    // so a region also reached from other cloned state maps to the same clone.
    UDeepCloning.cloneEntries(
      clones,
      _simpleLValueRegionMap,
      clone._simpleLValueRegionMap,
      new UDeepCloning.ElementCloner(),
      Region.CLONER );

    return clone;
  }

  @Override
  public String toString() {
    return _simpleLValueRegionMap.toString();
  }
}
