package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References.Reference;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Uses information about tracked region saved by the rule in order to deduct important values.
 * It dumps values with both tracked values and important values.
 */
public class TrackedAndImportantValuesProvider<BRS extends BackwardSimulationBasedRuleEnforcer.BackwardRuleState> 
  extends ImportantValuesProvider
{
  /**
   * References computed from the regions saved in the state of the violation.
   */
  protected Collection<Reference> _trackedRegions = new ArrayList<Reference>();
  /**
   * Cast unchecked from the path state; a state of another BackwardRuleState type fails only when
   * it is used as BRS.
   */
  protected final BRS         _state;

  public TrackedAndImportantValuesProvider( IViolation violation, 
      BackwardSimulationBasedRuleEnforcer ruleEnforcer )
  {
    this( violation, ruleEnforcer, new ImportantValuesDumper.FilterArithmeticValuesDumper() );
  }

  /**
   * The cast below cannot be checked because of type erasure.
   */
  @SuppressWarnings( "unchecked" )
  public TrackedAndImportantValuesProvider( IViolation violation, 
      BackwardSimulationBasedRuleEnforcer ruleEnforcer, ImportantValuesDumper importantValuesDumper )
  {
    super( violation, ruleEnforcer, importantValuesDumper );
    _state = (BRS)violation.getPath().getFlowPath().getState();
  }

  /**
   * Looks up important values on the tracked set. References of regions holding the tracked value
   * are kept separately as tracked regions. Fake regions are skipped when the tracked set has more
   * than one region, unless the region is the only reference to the tracked value.
  *
  * @param trackedSet
  *        tracked set to check
  * @return Important values collection.
  */
  @Override
  protected final Collection<Reference> lookUpImportantValues( Set<Region> trackedSet )
  {
    final Collection<Reference> trackedRegions = new ArrayList<Reference>();
    Collection<Reference> importantValues = new ArrayList<Reference>();
    // Counted before any region is skipped, so fake regions are judged against the full set size.
    int trackedRegionsCount = trackedSet.size();

    PathSimulationState simulationState = getCurrentSimulationState();
    Value trackedValue = simulationState.getValue( _state.getTrackedRegion() );
    // A null tracked value means no region counts as tracked unless its own value is also null,
    // because UObject.equals compares the two values.
    boolean multipleTrackedValueReferences = ( null != trackedValue )
        ? simulationState.getReferringRegions( trackedValue ).size() > 1
        : false;
    ReferenceCollector referenceCollector = new ReferenceCollector( simulationState, 
        null, new RegionReferencesDumper.VisibleStateVisitor() );

    for ( Region trackedRegion : trackedSet )
    {
      // The comparison is by value, so every region that currently holds the tracked value counts
      // as tracked, not only the saved region.
      final boolean tracked = UObject.equals( trackedValue, simulationState.getValue( trackedRegion ) );
      final boolean onlyReferenceToTrackedValue = ! multipleTrackedValueReferences && tracked;
      // Example: with a set of {fake F, real R}, F is dropped unless it holds the tracked value
      // and that value has only one referring region; a set of just {F} always keeps F.
      if ( FakeRegionsFactory.isFake( trackedRegion ) && trackedRegionsCount > 1 && 
          ! onlyReferenceToTrackedValue )
      {
        continue;
      }
      Collection<Reference> visibleReferences = 
          referenceCollector.getReferencesCollection( trackedRegion );
      if ( tracked )
      {
        trackedRegions.addAll( visibleReferences );
      }
      else
      {
        importantValues.addAll( visibleReferences );
      }
    }
    // Stored as a field side effect; createImportantValuesInfo reads it, so it must run after this
    // lookup for the same element.
    _trackedRegions = trackedRegions;
    return importantValues;
  }

  @Override
  protected TwoPassesPresentationProvider.ElementInformation createImportantValuesInfo( 
      PresentationInformation presentationInformation,
      IFlowPathElementPointer pathElement, Collection<Reference> importantValues )
  {
    // _trackedRegions belongs to the provider and is overwritten by each lookup, so the collection
    // from the latest lookup is passed here.
    return new BoundsCheckingElementInfo( pathElement, presentationInformation, importantValues, 
        _trackedRegions );
  }

  /*
   * ------------------------------- Inner classes ------------------------------------------------
   */

  /**
   * The element information calculating the values important for the reported violation taken from
   * simulation state during first pass, along with the tracked values.
   */
  public class BoundsCheckingElementInfo extends ImportantValuesElementInformation
  {
    private final Collection<Reference> _tracked;

    /**
     * @param pathElement
     *        pointer to path element which is to be described with presentation
     * @param presentation
     *        presentation information from previous pass 
     * @param importantValues
     *        references calculated from tracked regions found on first pass.
     * @param tracked
     *        references of regions holding the tracked value
     */
    public BoundsCheckingElementInfo( IFlowPathElementPointer pathElement, 
        PresentationInformation presentation, Collection<Reference> importantValues, 
        Collection<Reference> tracked )
    {
      super( pathElement, presentation, importantValues );
      _tracked = tracked;
    }

    @Override
    protected final LinkedHashMap<String, String> calculateTrackedVars()
    {
      // Tracked values go in first under the presentation's key, and important values follow under
      // KEY_IMPORTANT_VALUES, so the map has at most two entries in that order.
      LinkedHashMap<String, String> tracked = new LinkedHashMap<String, String>();
      String trackedStr = dumpTrackedValues();
      if ( UString.isNonEmpty( trackedStr ) )
      {
        tracked.put( _presentation.getKey( 0 ), trackedStr );
      }
      tracked.putAll( super.calculateTrackedVars() );
      return tracked;
    }

    @Override
    protected final String getTrackedValuesKey()
    {
      // Gives important values a fixed key so they do not collide with the tracked values stored
      // under getKey( 0 ).
      return KEY_IMPORTANT_VALUES;
    }

    /**
     * Dumps the tracked values. Calls {@link TrackedAndImportantValuesProvider#_dumper} to dump
     * tracked values.
     * 
     * @return String representation of tracked values.
     */
    protected String dumpTrackedValues()
    {
      return USimulationStateDumping.getReferencesCollectionDump( 
          _dumper, _tracked, true );
    }
  }
}
