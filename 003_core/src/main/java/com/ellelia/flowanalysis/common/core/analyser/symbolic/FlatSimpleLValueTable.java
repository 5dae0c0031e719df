/*
 * Keeps one N-to-1 bidirectional map from simple lvalues to regions, so a region is found from an
 * lvalue and all lvalues bound to a region are found from the region. Every public method here
 * only reads the map. The field is protected, so any binding changes come from subclasses.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMapN1;

import java.util.Map;

/**
 * {@link ISimpleLValueTable} implementation, which keeps track of mapping between
 * single lvalue and {@link Region} instance.
 */
public class FlatSimpleLValueTable implements ISimpleLValueTable { 


   //
   // Protected members
   //
   
   protected IBidirectionalMapN1<ISimpleLValue, Region> _simpleLValueRegionMap = null;


   //
   // Constructors
   //


   public FlatSimpleLValueTable() {
      // Delegates to the sized constructor with a default capacity of 8 bindings.
      this( _DEFAULT_INITIAL_SIZE);
   }


   public FlatSimpleLValueTable(int initialSize) {
      // The map is the table's only state. The factory sizes it for the expected number of
      // elements.
      _simpleLValueRegionMap = BidirectionalMapN1.createLinkedMapForHostingNElements_4(initialSize);
   }


   //
   // Public interface - implements ISimpleLValueTable
   //


   @Override
   public final int size(){
      return _simpleLValueRegionMap.size();
   }

   
   @Override
   public final void visitSimpleLValueRegionPairs( final ISimpleLValueRegionVisitor visitor) {
      // Passes each lvalue–region pair of the forward map to the visitor, one call per bound
      // lvalue.
      for( Map.Entry<ISimpleLValue,Region> entry : _simpleLValueRegionMap.entrySet()) {
         visitor.visit( entry.getKey(), entry.getValue());
      }
   }


   @Override
   public final boolean hasSimpleLValues(Region region) {
      // Uses the reverse side of the map. A region counts as bound when at least one lvalue maps
      // to it. This expects getKeys to give an empty collection for an unbound region.
      return !_simpleLValueRegionMap.getKeys( region).isEmpty();
   }


   @Override
   public final void visitSimpleLValues( final ISimpleLValueVisitor visitor, Region region) {
      for( ISimpleLValue lvalue : _simpleLValueRegionMap.getKeys( region)) {
         visitor.visitSimpleLValue( lvalue);
      }
   }


   @Override
   public final Region getRegion( ISimpleLValue simpleLValue) {
      // Forward lookup. Several lvalues may return the same region, because the map is N-to-1.
      return _simpleLValueRegionMap.get( simpleLValue);
   }


   //
   // Private constants
   //

   private static final int _DEFAULT_INITIAL_SIZE = 8;

}
