/*
 * Base rule listener for detectors that follow memory regions through tracked sets kept in the
 * shared rule state. A region copy is forwarded to the transfer provider once per tracked set.
 * copyTracking carries tracking forward only for sets that already contain the source region. A
 * path stays worth following while no cancelling instruction is set and at least one tracked set
 * is non-empty. An optional entering-method extension can force method bodies to be analysed, and
 * deepClone carries it over through the shared clone map.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public abstract class ViolationDetector extends RuleListener {

   /**
    * shouldProcessMethodBody reads this without a null check, so it must be set before method
    * bodies are considered.
    */
   private EnteringMethodExtension _extension;

   protected ViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
      super( state );
   }

   @Override
   public void regionCopy( Region from, Region to ) {
      ITransferProvider transferProvider = getTransferProvider();
      for ( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
         transferProvider.regionCopy( trackedSet, from, to );
      }
   }

   @Override
   public void copyTracking( Region from, Region to ) {
      for ( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
         if ( trackedSet.contains( from ) ) {
            trackedSet.copyForward( from, to );
         }
      }
   }

   @Override
   public PresentationInformation getPresentation() {
      // Without a violation, the fixed key "N" is used in place of the point description.
      String regionKey = hasViolation() ? this.getPointDescription() : "N";
      return new PresentationInformation( regionKey, getPresentationTrackedSet() );
   }

   protected abstract String getPointDescription();

   @Override
   public boolean shouldProcessFurther() {
      if (isCancelingInstruction()) {
         return false;
      }
      // When every tracked set is empty, nothing is left to follow and the path need not grow
      // further.
      for ( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
         if ( !trackedSet.isEmpty() ) {
            return true;
         }
      }
      return false;
   }

   @Override
   public Boolean shouldProcessMethodBody() {
      final Boolean shouldProcess = _extension.shouldProcessMethodBody();
      // Only an explicit TRUE from the extension overrides. FALSE or null falls back to the
      // inherited decision.
      if (shouldProcess != null && shouldProcess) {
         // Extension requires processing the body despite the normal body-processing rules.
         return Boolean.TRUE;
      }
      return super.shouldProcessMethodBody();
   }
   
   /**
    * Returns the simulated value of whichever region the container's iterator yields first, or
    * null for an empty set.
    */
   protected final Value getFirstTrackedValue( TrackedSet trackedSet ) {
      Value retval = null;
      if ( !trackedSet.isEmpty() ) {
         Region trackedRegion = trackedSet.getContainer().iterator().next();
         retval = getState().getSimulationState().getValue( trackedRegion );
      }
      return retval;
   }
   
   public void setEnteringMethodExtension(
      final EnteringMethodExtension extension) {
      _extension = extension;
   }
   
   @Override
   public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // The extension is looked up through the clone map, so detectors cloned in the same pass
      // share one extension copy.
      final ViolationDetector clone = (ViolationDetector)super.deepClone(clones);
      if (this._extension != null) {
         clone._extension = UDeepCloning.getClone(clones, this._extension);
      }
      return clone;
   }
   
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj);
   }
   
   @Override
   public int hashCode() {
      return super.hashCode();
   }

}
