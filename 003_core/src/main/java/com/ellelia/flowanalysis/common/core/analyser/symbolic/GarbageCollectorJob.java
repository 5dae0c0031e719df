/*
 * Removes regions, values and facts from the simulation state once nothing keeps them alive.
 * Removal is mutually recursive. Removing a region tears down its structure fields or array
 * elements, drops its stored value and tries to remove that value. Removing a value drops any
 * region reference it holds and, for unknown values, its facts, its type and its inequality-graph
 * vertex. Removing a fact queues removal of each value it mentions. Each step first checks usage
 * and stops early when the item is still needed.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.math.MutableBoolean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link GarbageCollectorJob} class is responsible of deletion of unused regions, facts and values. 
 * The need for instantiation of GarbageCollectorJob from outside of <code>GarbageCollector</code>
 * class is minimal, therefore the constructor of this class has protected visibility.
 */
public class GarbageCollectorJob {

   //
   // Constructors
   //

   protected GarbageCollectorJob( ISimulationContext context, ISimpleLValue variableToRemove) {
      _context = context;
      _variableToRemove = variableToRemove;
      _visitor = new CompoundRegionRemover();
      _usageDetector = new ValueUsageDetector( context);
   }


   //
   // Protected members
   //


   protected final void removeRegion( Region region) {
      // Stops early for a region that is a bound sub-region, has a location, or is held by
      // lvalues. Otherwise its fields or elements are torn down, listeners are told, and its
      // stored value is removed.
      if( isUsed( region)) {
         return;
      }

      region.accept( _visitor);
      
      _context.getListener().regionRemoval( region);

      // The region's value is taken out of the map before the removal is attempted. removeValue
      // can still keep the value if the usage detector reports it in use.
      Value value = getSimulationState()._regionValueMap.remove( region);
      if( value != null) {
    	  removeValue( value);
      }
   }

   protected boolean isUsed( Region region) {
      // A region with any recorded sub-region binding is kept, whatever its plain usage says.
      return UCollection.isNonEmpty( getSimulationState().getSubRegionBindings( region)) || isPlainRegionUsed( region);
   }

   protected boolean isPlainRegionUsed( Region region) {
      // Any entry in the region–location map means some location still addresses the region, so it
      // is kept.
      if( getSimulationState()._regionLocationMap.containsKey( region)) {
         return true;
      }

      // A region held by lvalues counts as used. One case differs: when the job names a variable
      // and that variable is bound to this very region, the bindings count only if the guide's
      // canBeRemoved returns true. For example, removing x whose region is R: R has lvalues, x is
      // non-null and bound to R, so R is used exactly when canBeRemoved(R) is true.
      return getSimulationState().getSimpleLValueTable().hasSimpleLValues( region) &&
    		 (_variableToRemove == null || getSimulationState().getSimpleLValueTable().getRegion( _variableToRemove) != region || _context.getGuide().canBeRemoved( region));
   }


   //
   // Private members
   //
   
   private ISimulationContext _context = null;
   /**
    * Null unless the job was created to remove a specific variable.
    */
   private ISimpleLValue _variableToRemove = null;
   /**
    * A single visitor is reused for every region this job removes. Being an inner class, it calls
    * back into this job's removeRegion and removeValue.
    */
   private final IRegionVisitor _visitor;
   private final ValueUsageDetector _usageDetector;

   private void addInequalities( Set<Value> greater, Set<Value> less, InequalityOperator combinedInequality,
         Set<Pair<Pair<Value, Value>, InequalityOperator>> inequalities) {
      // Builds the cross product of the two sets with one operator. For example, greater {a, b}
      // and less {c} add (a, c) and (b, c). Each pair is ordered (greater, less).
      for( Value value1 : greater) {
         for( Value value2 : less) {
            inequalities.add( new Pair<>( new Pair<>( value1, value2), combinedInequality));
         }
      }
   }

   /**
    * Collects the inequalities that pass through the value's vertex so they can be re-asserted
    * between its neighbours once the vertex is gone. It returns an empty set when the value has no
    * vertex.
    */
   private Set<Pair<Pair<Value, Value>, InequalityOperator>> getChangesToInequalitiesGraphBeforeValueRemoval( UnknownValue value) {
      Set<Pair<Pair<Value, Value>, InequalityOperator>> inequalities = new LinkedHashSet<>();

      InequalitiesGraph graph = getSimulationState().getInequalitiesGraph();
      Vertex<InequalitiesGraphVertexValue> vertex = graph.getDag().getVertex( new UnknownValueVertexValue( value));
      if( vertex == null) {
         return inequalities;
      }

      Set<Value> strictGreater = new LinkedHashSet<>();
      Set<Value> strictLess = new LinkedHashSet<>();
      Set<Value> notStrictGreater = new LinkedHashSet<>();
      Set<Value> notStrictLess = new LinkedHashSet<>();
      // Sources of incoming edges go into the less sets, targets of outgoing edges into the
      // greater sets. Each edge is split by whether its operator is strict.
      for( IEdge<InequalitiesGraphVertexValue> incomingEdge : vertex.incoming()) {
         if( InequalitiesGraph.getInequalityOperator( incomingEdge).isStrict()) {
            strictLess.add( incomingEdge.source().value().getValue());
         } else {
            notStrictLess.add( incomingEdge.source().value().getValue());
         }
      }
      for( IEdge<InequalitiesGraphVertexValue> outcomingEdge : vertex.outgoing()) {
         if( InequalitiesGraph.getInequalityOperator( outcomingEdge).isStrict()) {
            strictGreater.add( outcomingEdge.target().value().getValue());
         } else {
            notStrictGreater.add( outcomingEdge.target().value().getValue());
         }
      }

      // A combined relation is strict when either leg is strict. For example, a < v and v <= b
      // give b > a. Only two non-strict legs give >=.
      addInequalities( strictGreater, strictLess, InequalityOperator.GREATER_THAN, inequalities);
      addInequalities( strictGreater, notStrictLess, InequalityOperator.GREATER_THAN, inequalities);
      addInequalities( notStrictGreater, strictLess, InequalityOperator.GREATER_THAN, inequalities);
      addInequalities( notStrictGreater, notStrictLess, InequalityOperator.GREATER_THAN_OR_EQUAL, inequalities);         
      return inequalities;
   }
   
   /**
    * Removes an unknown value, unless more than one fact still ties it down. The value's single
    * fact, or else its type's single fact, is removed along with it.
    */
   void forceRemoveValue( UnknownValue value) {
      IFact fact = null;
      Collection<IFact> valueFacts = getSimulationState().getFacts( value);
      // Facts on more than one value may be dropped here first. This can leave exactly one fact,
      // which allows the removal to go ahead.
      valueFacts = filterDeadFacts( value, valueFacts);
      if( valueFacts != null && valueFacts.isEmpty() == false) {
         if( valueFacts.size() > 1) {
            return;
         } else {
            fact = valueFacts.iterator().next();
         }
      }

      RefineableGeneralType valueType = getSimulationState().getValueType( value);
      if( valueType == null) {
    	  removeFactAndValue( value, fact);
         return;
      }

      Collection<IFact> typeFacts = getSimulationState().getTypeFacts( valueType);
      if( typeFacts.isEmpty()) {
    	  removeFactAndValue( value, fact);
         return;
      }

      // The value has its own fact and its type also has facts, so it is kept.
      if( fact != null) {
         return;
      }
      if( typeFacts.size() > 1) {
         return;
      }

      // The value has no fact of its own and its type has exactly one fact, so that type fact is
      // removed together with the value.
      IFact typeFact = typeFacts.iterator().next();
      removeFactAndValue( value, typeFact);
   }

   void removeRegionWithReference( Region region) {
      // The reference is dropped first. While the region still has a location entry, removeRegion
      // would treat it as used and return without removing it.
      Value reference = getSimulationState().getReference( region);
      if( reference != null) {
    	  removeReference( reference);
      }

      removeRegion( region);
   }

   void removeValue( Value value) {
      if( _usageDetector.isUsed( value)) {
         return;
      }

      // A value that references a region may release that region here, before any unknown-value
      // cleanup.
      removeReference( value);

      if( value instanceof UnknownValue) {
         UnknownValue unknownValue = (UnknownValue)value;
         forceRemoveValue( unknownValue);
      }
   }

   void removeFact( final IFact fact, final Modifications modifications) {
      // Unlinks the fact from each unknown value it mentions. The removal of each value is queued
      // rather than done at once, so it runs only when the queue is applied, after all of its
      // links to this fact are gone.
      fact.visitValues( new IUnknownValueVisitor() {

         @Override
         public void visitUnknownValue( UnknownValue value) {
            getSimulationState().getValueFactsMap().remove( value, fact);
            modifications.add( new ValueRemoveModification( value));
         }
      });
   }


   //
   // Private members
   //


   private final class CompoundRegionRemover extends RegionVisitorAdapter {

      @Override
      public void visitStructureRegion(StructureRegion region) {
         // Removes every sub-region binding of the structure. Each binding is unlinked before its
         // field is removed, so this binding no longer counts toward the field's usage in isUsed.
         final SubRegionBindingMap subregionBindings = getSimulationState()._subRegionBindingMap;
         subregionBindings.removeSubRegions(region, new SubRegionBindingMap.ISubRegionBindingRemovalVisitor() {
            @Override
            public void visit(SubRegionBinding binding) {
            	Region fieldRegion = binding.getRegion();
               subregionBindings.removeSubRegion(binding.getContainingRegion(), fieldRegion);
               // A field bound to its own containing region is not removed again. This prevents
               // recursing into the structure that is already being removed.
               if ( !fieldRegion.equals( binding.getContainingRegion())) {
            	   removeRegion( fieldRegion);
               }
            }
         });
      }

      @Override public void visitArrayRegion(final ArrayRegion region) {
         final SimulationState state = getSimulationState();
         final SubRegionBindingMap subRegionBindings = state._subRegionBindingMap;
         // First pass: removes the index of every element binding from the index-to-arrays map,
         // before any element or index is removed in the second pass.
         for (Region subRegion : region.getSubRegions()) {
            Collection<SubRegionBinding> bindings = subRegionBindings.getSubRegionBindings(subRegion);
            for (SubRegionBinding binding : bindings) {
               if (binding instanceof ArrayElementBinding) {
                  Value index = ((ArrayElementBinding) binding).getIndex();
                  state._indexArraysMap.remove(index);
               }
            }
            
         }
         
         subRegionBindings.removeSubRegions(region, new SubRegionBindingMap.ISubRegionBindingRemovalVisitor() {
            @Override public void visit(SubRegionBinding binding) {
               // Only element bindings are torn down. Other bindings of the array are passed over.
               if (!(binding instanceof ArrayElementBinding)) {
                  return;
               }
               
               Value index = ((ArrayElementBinding) binding).getIndex();
               Region elementRegion = binding.getRegion();
               state.getReference(elementRegion);
               subRegionBindings.removeSubRegion(binding.getContainingRegion(), elementRegion);
               // The element region is removed before its index value. removeValue keeps the index
               // if the usage detector still reports it in use.
               removeRegion(elementRegion);
               removeValue(index);
            }
         });
         
         int dimensionsNumber = region.getLengthsCount();
         // Each dimension length is offered for removal. For an unknown length, the entry linking
         // it to this array region is first dropped from the value-facts map.
         for (int i = 0; i < dimensionsNumber; ++i) {
            Value length = region.getLength(i);
            if (length instanceof UnknownValue) {
               UnknownValue unknownValue = (UnknownValue) length;
               state._valueFactsMap.remove(unknownValue, region);
            }

            removeValue(length);
         }
      }
   }

   /**
    * Deferred removal of one value, queued by removeFact. apply ignores its context argument and
    * runs removeValue on the enclosing job, using the job's own context.
    */
   private final class ValueRemoveModification implements IModification{

      private final UnknownValue _value;


      private ValueRemoveModification( UnknownValue value) {
         _value = value;
      }


      @Override
      public void apply( ISimulationContext context, Modifications modifications) {
         removeValue( _value);
      }
   }

   private void removeReference( Value referenceValue) {
      // A location is returned only when the value was a reference. Its target region is released
      // only if no remaining reference maps to the location recorded for that region.
      Location location = getSimulationState().removeReference( referenceValue);
      if( location != null) {
         Region region = location.getReferenceTarget();
         if( region != null) {
            Map<Region,ILocation> regionLocationMap = getSimulationState().getRegionLocationMap();
            ILocation otherLocation = regionLocationMap.get( region);
            if( getSimulationState().getReferenceLocationMap().containsValue( otherLocation) == false) {
               regionLocationMap.remove( region);
               removeRegion( region);
            }
         }
      }
   }

   private void removeFactAndValue( UnknownValue value, IFact fact) {
      Set<Pair<Pair<Value, Value>, InequalityOperator>> inequalities = null;

      // The bridging inequalities are computed only when a fact is removed along with the value,
      // and they must be read before the graph drops the vertex. Without a fact, the inequalities
      // through the value are simply lost.
      if( fact != null) {
         inequalities = getChangesToInequalitiesGraphBeforeValueRemoval( value);
      }

      InequalitiesGraph inequalitiesGraph = getSimulationState().getInequalitiesGraph();
      inequalitiesGraph.removeValue( value);      
      if( fact != null) {
         for( Pair<Pair<Value, Value>, InequalityOperator> inequality : inequalities) {
        	 inequalitiesGraph.assertInequality( _context, inequality.getFirst().getFirst(),
               inequality.getFirst().getSecond(), inequality.getSecond());
         }
      }

      // The value's type and that type's facts entry are removed, whatever the type is.
      RefineableGeneralType type = getSimulationState().getValueTypeMap().remove( value);
      getSimulationState().getTypeFactsMap().remove( type);

      if( fact != null) {
         // Removing the fact last queues removal of the fact's other values. That queue is applied
         // at once.
         removeFact( fact);
      }
   }

   private void removeFact( IFact fact) {
      // A fresh queue, applied through the context straight away, so the fact's value removals
      // finish before this returns.
      Modifications modifications = new Modifications();
      removeFact( fact, modifications);
      _context.apply( modifications);
   }

   private Collection<IFact> filterDeadFacts( final UnknownValue value, Collection<IFact> valueFacts) {
      // Filtering only happens when there are two or more facts. The list is copied so that
      // removing from it leaves the state's own collection untouched.
      if( valueFacts != null && valueFacts.size() > 1) {
         valueFacts = new ArrayList<>( valueFacts);
         for( Iterator<IFact> iterator = valueFacts.iterator(); iterator.hasNext();) {
            final IFact fact = iterator.next();

            // Mutable holders, because the anonymous visitor can only capture effectively final
            // locals.
            final MutableBoolean shouldBeRemoved = new MutableBoolean( true);
            final int[] valuesCount = new int[] { 0 };
            fact.visitValues( new IUnknownValueVisitor() {

               @Override
               public void visitUnknownValue( UnknownValue anotherValue) {
                  if( anotherValue.equals( value) == false) {
                     // Once another value keeps the fact alive, the remaining values are neither
                     // counted nor checked.
                     if( shouldBeRemoved.getValue() == false) {
                        return;
                     }

                     valuesCount[0]++;
                     if( _usageDetector.isUsed( anotherValue) || getSimulationState().getFacts( anotherValue).isEmpty() == false) {
                        shouldBeRemoved.setValue( false);
                     }

                     return;
                  }
               }
            });

            // A fact is dead only if it names at least one other value and every checked other
            // value is unused and has no facts. A fact naming only this value is always kept. For
            // example, with facts F1(v, w) and F2(v, u), where w is unused and has no facts, F1 is
            // removed and F2 is left.
            if( shouldBeRemoved.getValue() && valuesCount[0] > 0) {
               iterator.remove();
               removeFact( fact);
            }
         }
      }

      return valueFacts;
   }

   /**
    * Read through the context on each call rather than cached.
    */
   protected SimulationState getSimulationState() {
      return _context.getSimulationState();
   }

}
