/*
 * Reports array definitions whose size expressions, on some simulated path, may be zero or
 * negative or may have no upper bound. The check covers each single definition of an array
 * variable that is initialised by an ArrayInitExpression. For each one, the detector reads every
 * dimension's simulated value and tests it against a greater-than-zero constraint; for unknown
 * values it also searches the inequalities graph for an upper bound. The two findings choose one
 * of three message patterns, and a violation is added on a clone of the current path. The
 * reportOnUnknownUpperLimit parameter decides whether being less than another unknown value counts
 * as a bound.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.math.BigInteger;

public class VlaSizeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * When true, an unknown dimension counts as bounded only if the inequalities graph gives it a
   * lowest upper bound; being less than another unknown value is not enough.
   */
  private final boolean _bReportOnUnknownValueUpperLimits;

  public VlaSizeRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );

    // booleanValue() is called on the result directly, so the parameter map must supply this key.
    _bReportOnUnknownValueUpperLimits =
      parameters.getBooleanValue( REPORT_ON_UNKNOWN_UPPER_LIMIT_PARAM ).booleanValue();
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new VlaSizeRuleViolationDetector( state );
  }

  private class VlaSizeRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected VlaSizeRuleViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof ISingleDefinition ) {
        ISingleDefinition definitionElement = (ISingleDefinition)element;
        ILValue definedVariable = definitionElement.getDefinedVariable();
        if( definedVariable == null ) {
          return super.preSimulation( element );
        }

        IModelGeneralType definedVarType = definedVariable.getType();
        if( definedVarType.isArray() ) {
          IExpression definingExpression = definitionElement.getDefiningExpression();
          if( definingExpression instanceof ArrayInitExpression ) {
            ISimpleExpression[] dimensions = ((ArrayInitExpression)definingExpression).getValues();
            // Each dimension is checked on its own, so a multidimensional array can yield one
            // violation per faulty dimension.
            for( ISimpleExpression dimension : dimensions ) {
              checkDimension( definedVariable, dimension );
            }
          }
        }
      }
      return super.preSimulation( element );
    }

    private void checkDimension( ILValue lValue, ISimpleExpression dimension ) {
      Value value = USimulationStateReading.getValue( getPath().getSimulationState(), dimension );
      // Dimensions whose value the simulation cannot resolve are skipped silently.
      if( value == null ) {
        return;
      }

      boolean bLessThanZero = false;
      boolean bNoUpperLimit = false;

      // The constraint is strictly greater than zero, so a dimension that may be exactly zero also
      // sets bLessThanZero.
      if( ULValueConstraint.canConstraintBeBroken( getState(), value, _GREATER_THAN_ZERO ) ) {
        bLessThanZero = true;
      }

      // Only unknown values are tested for a bound; a known value never sets bNoUpperLimit.
      if( value instanceof UnknownValue && !isValueHasUpperLimit( (UnknownValue)value ) ) {
        bNoUpperLimit = true;
      }

      // Picks the pattern: both findings use index 2, only a possible non-positive size uses index
      // 0, and only a missing bound uses index 1; with neither finding there is no violation. E.g.
      // an unknown n that may be zero and has no bound gives pattern 2.
      String sMessagePattern = null;
      if( bLessThanZero && bNoUpperLimit ) {
        sMessagePattern = VlaSizeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[2];
      } else if( bLessThanZero ) {
        sMessagePattern = VlaSizeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0];
      } else if( bNoUpperLimit ) {
        sMessagePattern = VlaSizeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1];
      }

      if( sMessagePattern != null ) {
        // The violation gets its own clone of the path, separate from the path this detector keeps
        // simulating. The message placeholders take the variable's text first and the dimension's
        // text second.
        FlowPath path = getPath().clone();

        String sMessage = UFormat.format( sMessagePattern, new Object[] {
          UExpressionDumper.getPresentationForExpression( getPath(), lValue ),
          UExpressionDumper.getPresentationForExpression( getPath(), dimension ) } );
        Violation violation = new Violation( new FinishedFlowPath( path ),
                                             path.getViolationBeginningPointer(),
                                             VlaSizeRuleEnforcer.this,
                                             sMessage,
                                             'P' );
        addViolation( violation );
      }
    }

    /**
     * Uses three tiers. A lowest upper bound from the inequalities graph always counts. In strict
     * mode nothing else does. Otherwise an outgoing less-type edge to another unknown value also
     * counts, e.g. n < m with m unknown. No vertex for the value, or no such edge, means
     * unbounded.
     */
    private boolean isValueHasUpperLimit( UnknownValue unknownValue ) {
      SimulationBasedRuleEnforcer.RuleState ruleState =
        getState();
      InequalitiesGraph ineqGraph = ruleState.getSimulationState().getInequalitiesGraph();
      if( ineqGraph.getLowestUpperBound( unknownValue ) != null ) {
        return true;
      }

      if( _bReportOnUnknownValueUpperLimits ) {
        return false;
      }

      Vertex<InequalitiesGraphVertexValue> vertex =
        ineqGraph.getDag()
          .getVertex( new UnknownValueVertexValue( unknownValue ) );
      if( vertex != null ) {
        for( IEdge<InequalitiesGraphVertexValue> outgoingEdge : vertex.outgoing() ) {
          // Only edges whose target is itself an unknown value are considered; constant neighbours
          // are skipped.
          InequalitiesGraphVertexValue targetVertexValue = outgoingEdge.target().value();
          Value targetVertexVal = targetVertexValue.getValue();
          if( !(targetVertexVal instanceof UnknownValue) ) {
            continue;
          }

          InequalityOperator operator = InequalitiesGraph.getInequalityOperator( outgoingEdge );
          if( operator.isLessType() ) {
            return true;
          }
        }
      }

      return false;
    }

  }

  /**
   * The size > 0 constraint shared by every dimension check.
   */
  private final static ILValueConstraint _GREATER_THAN_ZERO =
    new LValueSimpleConstraint( LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN, BigInteger.ZERO );

  /**
   * Parameter key read once in the constructor.
   */
  public static String REPORT_ON_UNKNOWN_UPPER_LIMIT_PARAM = "reportOnUnknownUpperLimit";
}
