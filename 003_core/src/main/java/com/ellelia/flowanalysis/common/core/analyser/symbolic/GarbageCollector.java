/*
 * Shared, stateless entry point, exposed through INSTANCE, for removing regions, values and facts
 * from a simulation. Each public method starts a shared performance meter, builds a fresh
 * GarbageCollectorJob through the overridable createJob, and passes the request to the matching
 * job method. The try/finally stops the meter even when the job throws. Only removeFact wraps the
 * caller's context in an EmptyListenerSimulationContext before building its job.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Garbage collector figures out, which not relevant leaking values, facts and regions could be
 * removed.
 */
public class GarbageCollector {

   // Public static fields

   public static final GarbageCollector INSTANCE = new GarbageCollector();

   
   // Public methods

   public final void removeRegionWithReference( Region region, ISimulationContext context) {
      _PROFILER.start();
      
      try {
         // A null variable means no lvalue binding is treated specially when the job decides
         // whether the region is still used.
         GarbageCollectorJob job = createJob( context, null);
         job.removeRegionWithReference( region);
      } finally {
         _PROFILER.stop();
      }
   }

   /**
    * The variable handed to the job changes how the job judges lvalue bindings to this variable's
    * own region in isPlainRegionUsed.
    */
   public final void removeRegion( Region region, ISimulationContext context, ISimpleLValue variableToRemove) {
	  _PROFILER.start();
	  
      try {
    	  GarbageCollectorJob job = createJob( context, variableToRemove);
    	  job.removeRegion( region);
      } finally {
    	  _PROFILER.stop();
      }
   }

   public final void removeRegion( Region region, ISimulationContext context) {
      removeRegion(region, context, null);
   }

   public final void removeValue( Value value, ISimulationContext context) {
      _PROFILER.start();
      
      try {
         GarbageCollectorJob job = createJob( context, null);
         job.removeValue( value);
      } finally {
         _PROFILER.stop();
      }
   }


   public final void forceRemoveValue( UnknownValue value, ISimulationContext context) {
      _PROFILER.start();
      
      try {
         GarbageCollectorJob job = createJob( context, null);
         job.forceRemoveValue( value);
      } finally {
         _PROFILER.stop();
      }
   }


   public final void removeFact( IFact fact, Modifications modifications, ISimulationContext context) {
      _PROFILER.start();

      try {
         // The job runs against the wrapping context rather than the caller's. The caller's
         // modifications queue receives the value removals that removing the fact triggers.
         EmptyListenerSimulationContext emptyListenerContext = new EmptyListenerSimulationContext( context);
         GarbageCollectorJob garbageCollectorJob = createJob( emptyListenerContext, null);
         garbageCollectorJob.removeFact( fact, modifications);
      } finally {
         _PROFILER.stop();
      }
   }

   /**
    * Protected factory, so subclasses can supply a different job. A new job per call means no
    * state carries over between requests.
    */
   protected GarbageCollectorJob createJob( ISimulationContext context, ISimpleLValue variableToRemove) {
      return new GarbageCollectorJob( context, variableToRemove);
   }


   //
   // Private members
   //


   private static final PerformanceMeter _PROFILER = UProfiler.getMeter( "Garbage collector");

}
