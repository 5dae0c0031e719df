package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References.Reference;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Element presentation provider presenting variables and expressions which are important for the
 * reported violation.
 */
public class ImportantValuesProvider extends TwoPassesPresentationProvider.ElementInformationBuilder
{
  /**
   * Stays false until the violation beginning is presented; after that, elements other than the
   * beginning get only an empty presentation.
   */
  private boolean _causeVisited = false;

  /**
   * Forward simulator for the second pass; it advances the simulation context one element at a
   * time as presentations are calculated.
   */
  private final PathElementSimulator _secondPassSimulator;
  private final BackwardSimulationBasedRuleEnforcer _ruleEnforcer;

  private final ImportantValuesDumper _importantValuesDumper;

  /**
   * Key used for presentation of important values.
   */
  public static final String KEY_IMPORTANT_VALUES = "Important values";

  public ImportantValuesProvider( IViolation violation, BackwardSimulationBasedRuleEnforcer ruleEnforcer )
  {
    // Without a dumper argument, only unknown values and their relations are printed.
    this( violation, ruleEnforcer, new UnknownValueDumper() );
  }

  public ImportantValuesProvider( IViolation violation, 
      BackwardSimulationBasedRuleEnforcer ruleEnforcer, ImportantValuesDumper importantValuesDumper )
  {
    super( violation, BackwardSimulationDirection.INSTANCE );
    _importantValuesDumper = importantValuesDumper;
    _ruleEnforcer = ruleEnforcer;
    // The base class is built for backward direction (first pass), while this simulator runs
    // forward over the same path in the second pass.
    _secondPassSimulator = new PathElementSimulator( ForwardSimulationDirection.INSTANCE );
  }

  /**
   * Prepares the simulation context for the second pass. The forward simulation is then run
   * element by element while the presentation of the elements is calculated.
   */
  @Override
  public final IFlowPathElementPointer getFirstContraryElement( FinishedFlowPath finishedPath )
  {
    // The base class must locate the first contrary element before the context can be prepared to
    // start simulating from it.
    IFlowPathElementPointer firstContraryElementPointer = super.getFirstContraryElement( finishedPath );
    
    FlowPath path = finishedPath.getFlowPath();
    // A fresh presentation rule state is created and the rule information of the finished path is
    // copied into it, so the second pass sees what the first pass recorded.
    SimulationBasedRuleEnforcer.RuleState ruleState = _ruleEnforcer.createPresentationRuleState( path );
    ruleState.copyRuleInformation( (SimulationBasedRuleEnforcer.RuleState) path.getState() );
    PathSimulationContext context = new PathSimulationContext( path );
    // The new context replaces the path's existing one; getCurrentContext reads it from the path,
    // so every later element sees this context.
    path.setSimulationContext( context );
    context.prepareForSimulation( 
        firstContraryElementPointer.getPathElement(), ForwardSimulationDirection.INSTANCE );
    return firstContraryElementPointer;
  }

  @Override
  public final TwoPassesPresentationProvider.ElementInformation createElementInformation( 
      PresentationInformation presentationInformation, IFlowPathElementPointer pathElement )
  {
    // The beginning is presented even after the cause has been visited, so the violation start is
    // never dropped.
    boolean violationBeginning = _violation.getBeginning().equals( pathElement );
    if ( !_causeVisited || violationBeginning )
    {
      Collection<Reference> importantValues = lookUpImportantValues( 
          presentationInformation.defaultTrackedSet().getContainer() );
      if ( violationBeginning )
      {
        _causeVisited = true;
        // The beginning is presented as a cause, keeping the tracked sets but replacing the point
        // description.
        presentationInformation = 
            new PresentationInformation( "C", 
                presentationInformation.trackedSets() );
      }
      return createImportantValuesInfo( presentationInformation, pathElement, importantValues );
    }
    // Elements after the cause still need a BaseElementInformation, because its
    // calculatePresentation advances the forward simulation.
    return new BaseElementInformation( PresentationInformation.EMPTY, pathElement );
  }

  /**
   * Looks up values important to the rule enforcement for given path element. The base 
   * implementation collects the visible references of all regions in the tracked set.
   * 
   * @param trackedSet
   *        tracked set to check
   * @return Important values collection.
   */
  protected Collection<Reference> lookUpImportantValues( Set<Region> trackedSet )
  {
    Collection<Reference> importantValues = new ArrayList<Reference>();
    // The collector reads the state of the current context, so results depend on how far the
    // second-pass simulation has advanced.
    ReferenceCollector referencesCollector = new ReferenceCollector( getCurrentSimulationState(), 
        null, new RegionReferencesDumper.VisibleStateVisitor() );
    for ( Region region : trackedSet )
    {
      // Duplicates are not removed; a region reachable by several references contributes each one.
      importantValues.addAll( referencesCollector.getReferencesCollection( region ) );
    }
    return importantValues;
  }

  /**
   * Creates info container which will hold important values found for the element.
   */
  protected TwoPassesPresentationProvider.ElementInformation createImportantValuesInfo( 
      PresentationInformation presentationInformation, IFlowPathElementPointer pathElement, 
      Collection<Reference> importantValues )
  {
    return new ImportantValuesElementInformation( pathElement, presentationInformation, 
        importantValues );
  }

  /*
   * ------------------------------- Inner classes ------------------------------------------------
   */

  /**
   * Base class for element information provided by implementations of class 
   * <code>ImportantValuesProvider</code>. It runs the forward simulation of the element during the
   * second pass.
   */
  protected class BaseElementInformation extends TwoPassesPresentationProvider.ElementInformation
  {
    /**
     * The pointer to dumped element.
     */
    protected final IFlowPathElementPointer _pathElement;

    BaseElementInformation( PresentationInformation presentation, 
        IFlowPathElementPointer pathElement )
    {
      super( presentation );
      _pathElement = pathElement;
    }

    /**
     * Uses {@link #_presentation} to create the presentation. The forward simulation state is 
     * prepared for next element calculation. In case of simulation exception, the violation is set
     * to infeasible path.
     */
    @Override
    public final ElementPresentation calculatePresentation( 
        TwoPassesPresentationProvider.ElementInformation previousInformation, 
        TwoPassesPresentationProvider.ElementInformation nextInformation ) 
            throws PresentationException
    {
      // The presentation is calculated before the element is simulated, so it shows the state as
      // it stands before this element runs.
      ElementPresentation presentation = calcPresentation(); 
      try
      {
        _secondPassSimulator.process( getCurrentContext(), _pathElement );
      }
      catch( ElementSimulatorException e )
      {
        // Mark the path as invalid if any exception is thrown during the process of simulation.
        ((Violation)_violation ).setValidationString( 
            PathBuildingInstruction.CANCEL_PATH_INFEASIBLE.getDescription() );
        // The validation string is set before the exception propagates, so the violation stays
        // marked as infeasible even if the caller drops the exception.
        throw new PresentationException( e );
      }
      return presentation;
    }

    /**
     * Provides presentation calculation. Allows subclasses to calculate presentation based on
     * already set up element information fields.
     */
    protected ElementPresentation calcPresentation()
    {
      return ElementPresentation.getEmptyPresentation();
    }
  }

  /**
   * The element information calculating the values important for the reported violation taken from
   * simulation state during first pass.
   */
  protected class ImportantValuesElementInformation extends BaseElementInformation
  {
    /**
     * Important value references collected during first pass. 
     */
    private final Collection<Reference> _importantValues;

    /**
     * @param pathElement
     *        pointer to path element which is to be described with presentation
     * @param presentation
     *        presentation information from previous pass 
     * @param importantValues
     *        references calculated from tracked regions found on first pass.
     */
    public ImportantValuesElementInformation(IFlowPathElementPointer pathElement,
        PresentationInformation presentation, Collection<Reference> importantValues)
    {
      super( presentation, pathElement );
      _importantValues = importantValues;
    }
    
    /**
     * Calculates presentation for {@link #_pathElement}, using {@link #_presentation} as formula.
     */
    @Override
    protected final ElementPresentation calcPresentation()
    {
      // Matches the "C" presentation set for the beginning in createElementInformation; no values
      // are dumped there.
      if ( _violation.getBeginning().equals( _pathElement ) )
      {
        return new ElementPresentation( "C", "" );
      }
      
      String pointDescription = _presentation.getPointDescription();
      LinkedHashMap<String, String> tracked = calculateTrackedVars();

      // Not a cause and no one wants to be commented -> empty presentation
      if ( pointDescription == "N" && tracked.size() == 0 )
      {
        return ElementPresentation.getEmptyPresentation();
      }
      ElementPresentation presentation = new ElementPresentation( pointDescription, tracked );
      presentation.appendComments( _presentation.getAnnotations() );
      return presentation;
    }

    /**
     * Calculates the values that are possibly dumped in the edge. This map contains at most one 
     * element. Allow subclasses refinement of the method.
     */
    protected LinkedHashMap<String, String> calculateTrackedVars()
    {
      LinkedHashMap<String, String> tracked = new LinkedHashMap<String, String>();
      String trackedVariables = _importantValuesDumper.dump( _importantValues, 
          getCurrentSimulationState(), _dumper );
      // An empty dump adds no entry, so the map has either zero entries or exactly one.
      if ( UString.isNonEmpty( trackedVariables ) )
      {
        tracked.put( getTrackedValuesKey(), trackedVariables );
      }
      return tracked;
    }

    /**
     * Allows overriding the key used for the tracked values.
     */
    protected String getTrackedValuesKey()
    {
      // The first key of the presentation information is used.
      return _presentation.getKey( 0 );
    }
  }

  protected final ISimulationContext getCurrentContext()
  {
    // Reads the context installed by getFirstContraryElement; before that call this returns
    // whatever context the path held.
    return _violation.getPath().getFlowPath().getSimulationContext();
  }

  protected final PathSimulationState getCurrentSimulationState()
  {
    return getCurrentContext().getSimulationState();
  }

}
