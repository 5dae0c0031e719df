/*
 * Reports method calls whose index argument cannot lie inside the collection they access, checking
 * each method entry reached during path simulation. The constructor builds a method model from the
 * given stream with a single collection-index interpreter and keeps the matcher for that aspect. A
 * detector is created for each rule state. For each method entry it matches the called method,
 * finds the receiver's collection region and size value, then checks each modelled index argument.
 * A numeric bound check runs first; a check on recorded inequality facts runs only when that
 * reports nothing and both values are unknown. Every path ends by returning the base class's
 * preSimulation result.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class CollectionOutOfBoundsRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Maps called methods to descriptors naming their index arguments; built once in the constructor
   * and read by every detector, since the detector is an inner class.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _collectionIndexMatcher;

  public CollectionOutOfBoundsRuleEnforcer( InputStream model, ParameterizableMap params, IRuleDescriptor descriptor ) {
    super( params, descriptor );
    // The one interpreter tags the COLLECTION_INDEX aspect under the key "collectionIndex", and
    // the same aspect id is used below to fetch the matcher.
    IModelersBuilder<ModelMethodDescriptor> builder =
      UModels.buildModel( new InputStream[] { model },
                          new IModelInterpreter[] {
                            new SingleAffectedValueInterpreter( ModelAspectId.COLLECTION_INDEX, "collectionIndex" ) } );
    _collectionIndexMatcher = builder.getModeler( ModelAspectId.COLLECTION_INDEX );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    // A new detector per rule state, so checks on one path do not see another path's simulation
    // state.
    return new CollectionOutOfBoundsViolationDetector( state );
  }

  private final class CollectionOutOfBoundsViolationDetector
    extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    CollectionOutOfBoundsViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // Only method entries are examined; every other element goes straight to the base detector.
      if( element instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)element;
        IMethodCall methodCall = methodEntering.getMethodCall();
        IModelMethod calledMethod = methodCall.getTargetMethod();
        // A null descriptor means the called method is not modelled as an indexed access, so
        // nothing is checked.
        ModelMethodDescriptor descriptor = _collectionIndexMatcher.getAssociatedObject( calledMethod );
        if( descriptor == null ) {
          return super.preSimulation( element );
        }
        PathSimulationState simulationState = getState().getSimulationState();
        Region targetRegion = USimulationStateReading.getTargetObjectRegion( methodCall, simulationState );
        // If the receiver region holds a reference, the referenced region is used, so the size is
        // read from the collection actually pointed to.
        Region referencedRegion = USimulationStateReading.getReferenceTarget( simulationState, targetRegion );
        // check after reference taking
        Region collectionRegion = referencedRegion != null ? referencedRegion : targetRegion;
        // Null when the simulation has no size recorded for that region; without a size no bound
        // can be checked.
        Value collectionSizeValue = simulationState.getCollectionSize( collectionRegion );
        if( collectionSizeValue == null ) {
          return super.preSimulation( element );
        }
        // index arguments of the call
        List<ISimpleExpression> affectedElements = UAffectedElement.getAffectedElements( descriptor,
                                                                                         methodCall,
                                                                                         getState() );
        // Each modelled index argument is checked on its own, so a call with several index
        // arguments can report more than once.
        for( ISimpleExpression indexParamExpression : affectedElements ) {
          Value indexParamValue = USimulationStateReading.getValue( simulationState, indexParamExpression );
          // An argument whose value the simulation cannot read is skipped rather than treated as a
          // violation.
          if( indexParamValue == null ) {
            continue;
          }
          // lower bound for index is greater than upper bound for size
          if( !tryToViolateForIncorrectIndexValue( methodCall.getTargetObject(),
                                                   collectionSizeValue,
                                                   indexParamValue,
                                                   simulationState ) ) {
            // "If both values are unknown" - check facts about their relations
            if( indexParamValue instanceof UnknownValue && collectionSizeValue instanceof UnknownValue ) {
              // Reached only when the numeric check reported nothing, so the same argument is
              // never reported by both checks.
              tryToViolateForUnknownValues( methodCall.getTargetObject(),
                                            (UnknownValue)collectionSizeValue,
                                            (UnknownValue)indexParamValue,
                                            simulationState );
            }
          }
        }
      }
      return super.preSimulation( element );
    }

    /**
     * First looks up the index directly in the size's fact map and counts a violation when its
     * stored shift is zero or more. Otherwise it pairs every zero-shift entry of the size's facts
     * with every zero-shift entry of the index's facts and asks the inequality graph whether
     * index-side value >= size-side value. At most one report is made per call, using message
     * pattern 2 with only the collection's presentation.
     */
    private void tryToViolateForUnknownValues( ITyped collectionObject,
                                               UnknownValue collectionSizeValue,
                                               UnknownValue indexParamValue,
                                               PathSimulationState simulationState ) {
      // check if have facts "index value >= size value"
      Map<UnknownValue, Integer> collectionSizefacts = UOverflowRules.getUsefulFacts( collectionSizeValue,
                                                                                      simulationState,
                                                                                      true );
      // Null when the size's facts hold nothing about this index value.
      Integer shift = collectionSizefacts.get( indexParamValue );
      boolean bViolate = shift != null && shift.intValue() >= 0;
      if( !bViolate ) {
        Map<UnknownValue, Integer> indexFacts = UOverflowRules.getUsefulFacts( indexParamValue,
                                                                               simulationState,
                                                                               true );
        for( Map.Entry<UnknownValue, Integer> collectionsEntry : collectionSizefacts.entrySet() ) {
          // get strict information (without constant)
          if( collectionsEntry.getValue().intValue() != 0 ) {
            continue;
          }
          for( Map.Entry<UnknownValue, Integer> indexEntry : indexFacts.entrySet() ) {
            // get strict information (without constant)
            if( indexEntry.getValue().intValue() != 0 ) {
              continue;
            }
            // if such information exists - violation found
            if( simulationState.getInequalitiesGraph().checkInequality( InequalityOperator.GREATER_THAN_OR_EQUAL,
                                                                        indexEntry.getKey(),
                                                                        collectionsEntry.getKey() ) == Boolean.TRUE ) {
              bViolate = true;
            }
          }
        }
      }
      if( bViolate ) {
        String sCollectionObject = UExpressionDumper.getPresentationForExpression( getPath(), collectionObject );
        violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[ 2 ],
                                                new Object[] { sCollectionObject } ) );
      }
    }

    /**
     * Compares the lowest possible index with the largest possible size and returns true only when
     * it reported, which tells the caller to skip the fact check. Example: size at most 3 gives a
     * largest valid index of 2; a minimum index of 5 makes 2 < 5, so a violation is reported.
     */
    private boolean tryToViolateForIncorrectIndexValue( ITyped collectionObject,
                                                        Value collectionSizeValue,
                                                        Value indexParamValue,
                                                        PathSimulationState simulationState ) {
      Integer minimumIndex = UOverflowRules.getLowestIntFromValue( indexParamValue, simulationState );
      Integer maximumCollectionSize = UOverflowRules.getHighestIntFromValue( collectionSizeValue, simulationState );
      // If either bound is unknown no decision is made and false is returned.
      if( ( minimumIndex != null ) && ( maximumCollectionSize != null ) ) {
        // The largest valid index is one less than the largest possible size.
        Integer maximumPossibleIndex = maximumCollectionSize.intValue() - 1;
        if( Integer.compare( maximumPossibleIndex, minimumIndex ) < 0 ) {
          // The index's upper bound is used only to format the message, so it may be null here.
          Integer maximumIndex = UOverflowRules.getHighestIntFromValue( indexParamValue, simulationState );
          String sIndexPresentation = prepareIndexPresentation( minimumIndex, maximumIndex );
          String sCollectionObject = UExpressionDumper.getPresentationForExpression( getPath(), collectionObject );
          // A value of -1 means the size is at most 0, so the collection is empty and pattern 1
          // omits the largest valid index; otherwise pattern 0 includes it as a third argument.
          if( maximumPossibleIndex.intValue() == -1 ) {
            violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[ 1 ],
                                                    new Object[] { sCollectionObject, sIndexPresentation } ) );
          } else {
            violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[ 0 ],
                                                    new Object[] { sCollectionObject,
                                                                   sIndexPresentation,
                                                                   maximumPossibleIndex.toString() } ) );
          }
          return true;
        }
      }
      return false;
    }

    /**
     * Gives one number when the upper bound is unknown or equals the lower, ">= min" when the
     * upper bound is Integer.MAX_VALUE, else a range. Example: min 5 and max 9 give "[5...9]"; min
     * 5 and max 5 give "5".
     */
    private String prepareIndexPresentation( Integer minimumIndex, Integer maximumIndex ) {
      String sIndexRange = minimumIndex.toString();
      if( maximumIndex != null ) {
        if( maximumIndex.equals( Integer.MAX_VALUE ) ) {
          sIndexRange = ">= " + minimumIndex.toString();
        } else if( !minimumIndex.equals( maximumIndex ) ) {
          sIndexRange = "[" + minimumIndex.toString() + "..." + maximumIndex.toString() + "]";
        }
      }
      return sIndexRange;
    }
  }
}
