/*
 * Models a region built from keyed sub-regions, where each TKey maps to a child Region, and holds
 * a refineable general type and a value provider. Sub-regions are kept in a linked map whose keys
 * are matched through the comparator the subclass passes in. Deep cloning replaces the type and
 * the sub-region map with clones taken from the clones table passed through the whole cloning
 * pass.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.MapWithComparator;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class CompoundRegion <TKey>
   extends Region
{

  ///////////////////////////////////////
  // public interface

  protected CompoundRegion( RefineableGeneralType type, IObjectComparator<TKey> subRegionsComparator )
  {
    _type = type;
    // The linked map starts with capacity 4, keeps insertion order for iteration, and matches keys
    // through the given comparator.
    _keySubRegionMap = MapWithComparator.createLinkedHashMap( 4, subRegionsComparator );
  }

  public final RefineableGeneralType getGeneralType()
  {
    return _type;
  }

  public final void setValueProvider( IValueProvider valueProvider )
  {
    _valueProvider = valueProvider;
  }

  public final IValueProvider getValueProvider()
  {
    return _valueProvider;
  }

  public final Set<TKey> getSubRegionKeys()
  {
    return _keySubRegionMap.keySet();
  }

  public final Set<Map.Entry<TKey, Region>> getSubRegionsEntrySet()
  {
    return _keySubRegionMap.entrySet();
  }

  public final Collection<Region> getSubRegions()
  {
    return _keySubRegionMap.values();
  }

  /**
   * Returns null when no sub-region is stored under the key, as Map.get does.
   */
  public final Region getSubRegion( TKey subRegionKey )
  {
    return _keySubRegionMap.get( subRegionKey );
  }

  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
  {
    // The superclass produces the clone. The type and sub-region map are then swapped for clones
    // looked up or made in the same clones table.
    CompoundRegion<TKey> clone = (CompoundRegion<TKey>)super.deepClone( clones );

    clone._type = UDeepCloning.getClone( clones, _type );
    clone._keySubRegionMap = UDeepCloning.getClone( clones, _keySubRegionMap );

    return clone;
  }

  /**
   * Returns true so deep cloning copies this region rather than reusing the original object.
   */
  public boolean needsCloning()
  {
    return true;
  }

  /**
   * Setting a key that is already present replaces its region. Returns the region stored before,
   * or null if there was none.
   */
  public final Region setSubRegion( TKey subRegionKey, Region region )
  {
    return _keySubRegionMap.put( subRegionKey, region );
  }

  public final Region removeSubRegion( TKey subRegionKey )
  {
    // Returns the removed region, or null if the key had no sub-region.
    return _keySubRegionMap.remove( subRegionKey );
  }


  ///////////////////////////////////////
  // private fields

  private IValueProvider _valueProvider = UnknownValueProvider.getInstance();
  private RefineableGeneralType _type = null;
  private MapWithComparator<TKey,Region> _keySubRegionMap;

}
