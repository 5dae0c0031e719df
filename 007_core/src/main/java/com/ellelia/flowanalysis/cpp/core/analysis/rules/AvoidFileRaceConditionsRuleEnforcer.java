/*
 * Reports a file-name argument of a modelled open-file function that refers to a file already seen
 * earlier on the analysed path. After each method exit is simulated, the call is matched against
 * the model, and the matched value's memory region is found, along with its literal text when the
 * region points to a string constant. The first sighting starts a tracked set in the rule state
 * holding the region, the name and the path position. A later sighting of a tracked region or of
 * the same literal name raises a violation that refers back to that position.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.InputStream;

public class AvoidFileRaceConditionsRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

  /**
   * Tracked-set key for the path size minus one at the first sighting; this value is later handed
   * to the violation as its omitted-element count.
   */
  private static final String NO_OF_OMITTED_ELEMENTS = "noOfOmittedElements"; //$NON-NLS-1$
  /**
   * Tracked-set key for the literal file name, stored only when one was resolved.
   */
  private static final String FILE_NAME = "fileName"; //$NON-NLS-1$
  private final IMethodCallMatcher<ModelMethodDescriptor> _fopenFileFunctionMatcher;

  protected AvoidFileRaceConditionsRuleEnforcer( final InputStream model, final ParameterizableMap parameters,
    final IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );
    // The model is read from the single given stream, with "file_name" mapped to the
    // OPEN_FILE_NAME aspect. The unchecked warning comes from the raw interpreter array.
    @SuppressWarnings("unchecked")
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
            new IModelInterpreter[] { new SimpleModelAspectInterpreter(ModelAspectId.OPEN_FILE_NAME, "file_name") }); //$NON-NLS-1$

    _fopenFileFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.OPEN_FILE_NAME));
  }

  @Override
  protected ViolationDetector createViolationDetector( final SimulationBasedRuleEnforcer.RuleState state )
  {
    return new AvoidTOCTOURaceConditionsViolationDetector( state );
  }

  private class AvoidTOCTOURaceConditionsViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {

    protected AvoidTOCTOURaceConditionsViolationDetector( final SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public void postSimulation( final IPathElement element )
    {
      super.postSimulation( element );
      // Only method exits are examined, and the parent's postSimulation always runs first.
      if( element instanceof MethodExit )
      {
        MethodExit methodExit = (MethodExit) element;
        final SimulationBasedRuleEnforcer.RuleState ruleState = getState();
        AbstractAffectedElementListener fopenFileFunctionMatchListener = new AbstractAffectedElementListener()
        {

          @Override
          public void performAction( ILValue value, Region region )
          {
            // Without a region, e.g. for a literal file name as in fopen( "file.txt", "w" ),
            // the region is looked up through the dereferenced pointer.
            if( region == null )
            {
              // A null region whose value is not a pointer dereference stays null.
              if( value instanceof PointerDeref )
              {
                value = ( (PointerDeref) value ).getPointer();

                region = USimulationStateReading.getRegion( ruleState.getSimulationState(), value );
              }
            }
            String fileNameStringConstant = null;
            // The literal name is taken only when the region is scalar and refers to a region
            // whose value is a string constant. Otherwise the comparison falls back to regions
            // alone.
            if( region instanceof ScalarRegion )
            {
              ScalarRegion scalar = (ScalarRegion) region;
              final Region referenceTargetRegion =
                  USimulationStateReading.getReferenceTarget( getSimulationContext().getSimulationState(), scalar );
              if( referenceTargetRegion != null )
              {
                final Value referenceTargetRegionValue =
                    USimulationStateReading.getRegionValue( getSimulationContext().getSimulationState(),
                        referenceTargetRegion );
                // Widening to Object first keeps the instanceof test and the cast legal even if
                // the compiler treats Value and StringConstant as unrelated types.
                if( (Object) referenceTargetRegionValue instanceof StringConstant )
                {
                  StringConstant arrayRegionValueStringConstant = (StringConstant) (Object) referenceTargetRegionValue;
                  // Surrounding whitespace is trimmed, so names that differ only in it compare
                  // equal.
                  fileNameStringConstant = UString.toSourceCodeString(
                      arrayRegionValueStringConstant.getStringValue().trim(), false );
                }
              }
            }
            // This is null when no tracked set holds this region yet.
            TrackedSet trackedSet = ruleState.getFirstContainsTrackedSet( region );
            // A new tracked set is started when nothing is known about the region and there is no
            // literal, or when there is a literal that is not yet tracked. A literal name
            // therefore matches by text even across different regions, while a region already
            // tracked without a literal counts as a repeat.
            if( ( trackedSet == null && fileNameStringConstant == null ) ||
                ( fileNameStringConstant != null &&
                    !isFileNameInTrackedSet( fileNameStringConstant, ruleState ) ) )
            {
              trackedSet = ruleState.addNewTrackedSet();
              trackedSet.add( region );
              if( fileNameStringConstant != null )
              {
                trackedSet.addValue( FILE_NAME, fileNameStringConstant );
              }
              // For example, a path of 7 elements stores 6 here.
              trackedSet.addValue( NO_OF_OMITTED_ELEMENTS, getPath().getSize() - 1 );
            }
            else
            {
              // The message names the literal when it is known and otherwise the expression text.
              // The count comes from the set holding the same name, or else from the set holding
              // the region.
              violateAndContinueFlow(
                  UFormat
                      .format(
                          getDescriptor().getErrorMessagePatterns()[0],
                          new Object[]
                          { fileNameStringConstant != null ?
                              fileNameStringConstant :
                                UExpressionDumper
                                    .getPresentationForExpression( getPath(),
                                    value )
                          } ),
                  ( fileNameStringConstant != null ?
                      getNoOfOmmitedElementsForFileName( fileNameStringConstant, ruleState ) :
                        (Integer) trackedSet.getValue( NO_OF_OMITTED_ELEMENTS ) ).intValue() );
            }
          }
        };
        // The listener only takes effect when it is invoked through this utility with the matcher
        // and the exited call.
        UAffectedElement.invokeActionOnAffectedElement( _fopenFileFunctionMatcher, methodExit.getMethodCall(), ruleState,
            fopenFileFunctionMatchListener );
      }
    }

    /**
     * Searches linearly over all tracked sets; sets started only from a region have no name and
     * are skipped.
     */
    private boolean isFileNameInTrackedSet( final String fileName, final SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      for( TrackedSet trackedSet : ruleState.getTrackedSetsArrayList() )
      {
        String trackedSetValue = (String) trackedSet.getValue( FILE_NAME );
        if( trackedSetValue != null && fileName.equals( trackedSetValue ) )
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns the count from the first set with a matching name. The 0 fallback is not reached
     * from postSimulation, which calls this only after isFileNameInTrackedSet has found the name.
     */
    private Integer getNoOfOmmitedElementsForFileName( final String fileName, final SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      for( TrackedSet trackedSet : ruleState.getTrackedSetsArrayList() )
      {
        String trackedSetValue = (String) trackedSet.getValue( FILE_NAME );
        if( trackedSetValue != null && fileName.equals( trackedSetValue ) )
        {
          return (Integer) trackedSet.getValue( NO_OF_OMITTED_ELEMENTS );
        }
      }
      return 0;
    }
  }
}
