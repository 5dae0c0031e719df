/*
 * Supplies shared plumbing for presentation providers that build the messages for one finished
 * flow path. Subclasses implement calculatePresentations0, and the public entry point wraps that
 * work in a shared "Rule presentation" profiler. The error message comes from the violation's rule
 * enforcer and receives only the tracked-variables text for the point. The cause, point and
 * tracked-variables messages default to null until a subclass overrides them. A static helper
 * builds a reference dumper for a flow path that hides artificial values and knows that path's
 * temporary variable definitions.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.dumper.TempVarDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Map;

public abstract class AbstractPresentationProvider implements IPresentationProvider {

   private final FinishedFlowPath _path;

   protected AbstractPresentationProvider( FinishedFlowPath path ) {
      _path = path;
   }

   @Override
   public final void calculatePresentations() throws PresentationException {
      _PRESENTATION_PROFILER.start();
      try {
         calculatePresentations0();
      } finally {
         _PRESENTATION_PROFILER.stop();
      }
   }

   @Override
   public String getErrorMessage( IViolation violation, Map<String, String> trackedVariables ) {
      // The rule enforcer gets one string, the value chosen by getPointTrackedVariables, instead
      // of the whole map.
      return violation.getRuleEnforcer().getErrorMessage( violation, getPointTrackedVariables( trackedVariables ) );
   }

   protected String getPointTrackedVariables( Map<String, String> trackedVariables ) {
      // Subclasses may pick another entry. With the default map lookup, a map that has no "Tracked
      // variables" key passes null to the enforcer.
      return trackedVariables.get( "Tracked variables" );
   }

   @Override
   public String getCauseMessage( IViolation violation ) {
      // Null is the default answer here and in the next two methods; subclasses that can describe
      // the violation override them.
      return null;
   }

   @Override
   public String getPointMessage( IViolation violation ) {
      return null;
   }

   @Override
   public String getTrackedVariablesMessage( IViolation violation ) {
      return null;
   }

   /**
    * Called only through calculatePresentations, which times it.
    */
   abstract protected void calculatePresentations0() throws PresentationException;

   protected final FinishedFlowPath getPath() {
      return _path;
   }

   /**
    * Builds a dumper for the given path, which need not be the provider's own path; it is static
    * so it can be used without a provider instance.
    */
   public static ReferenceDumper createReferenceDumper( FlowPath flowPath ) {
      final PathValueDumper valueDumper = new PathValueDumper();
      valueDumper.setHideArtificials( true );
      final TempVarDumper tempVarDumper = valueDumper.getTemporaryVariablesDumper();
      // Temporary variables are resolved against definitions gathered from this flow path, so the
      // dumped text refers to that path's own temporaries.
      tempVarDumper.setTempVarDefinitions( PathValueDumper.createDefinitionsCollector( flowPath ) );
      return new ReferenceDumper( false, valueDumper );
   }

   /**
    * One meter is shared by every provider instance, so it totals presentation time across all
    * paths.
    */
   private static final PerformanceMeter _PRESENTATION_PROFILER = UProfiler.getMeter( "Rule presentation" );

}
