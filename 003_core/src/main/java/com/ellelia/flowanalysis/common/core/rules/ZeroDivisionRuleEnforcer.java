/*
 * Reports divisions whose divisor is a literal zero or simulates to the numeric constant zero,
 * and, in sensitive mode, divisors whose constraints still allow zero. The detector checks each
 * element before simulation. It matches a suspicious division, optionally ignores divisors not
 * typed as floating point, reads and unwraps the divisor's value, and picks one of three message
 * patterns. Each violation carries a fresh imitator: a forward detector that repeats only the
 * definite-zero checks and records whether the last element it saw would be reported. Definite
 * findings pass true as bReducePath, sensitive-mode findings pass false.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.IViolationDetectorImitator;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.math.BigInteger;

public class ZeroDivisionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Parameter key; when it is absent from the map, sensitive mode is off.
   */
  public static final String PARAM_SENSITIVE_MODE = "sensitiveMode"; //$NON-NLS-1$

  private final boolean _sensitiveMode;
  /**
   * Comes from the constructor's caller, not from the parameter map; when true, only divisors
   * typed as floating point are examined.
   */
  private final boolean _shouldCheckOnlyFloatingPointDivision;

  public ZeroDivisionRuleEnforcer( ParameterizableMap parameters,
                                   IRuleDescriptor descriptor,
                                   boolean shouldCheckOnlyFloatingPointDivision ) {
    super( parameters, descriptor );
    _sensitiveMode = parameters.getBooleanValue( PARAM_SENSITIVE_MODE ) != null
      ? ( parameters.getBooleanValue( PARAM_SENSITIVE_MODE ).booleanValue() )
      : false;
    _shouldCheckOnlyFloatingPointDivision = shouldCheckOnlyFloatingPointDivision;
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new ZeroDivisionViolationDetector( state );
  }

  /**
   * Starting states for this rule are built as TraverseAllPathsBeginWithMethodLeaderRuleState.
   */
  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath,
                                                                   SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
    return new TraverseAllPathsBeginWithMethodLeaderRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null, null,
                                               violation.getComments() );
  }

  /**
   * Replays a path and answers whether this rule would still flag it. The flag belongs to this
   * imitator instance and is written by every detector it creates.
   */
  private class ZeroDivisionViolationDetectorImitator implements IViolationDetectorImitator {
    private boolean _bWouldReportViolation = false;

    @Override
    public boolean wouldReportViolation() {
      return _bWouldReportViolation;
    }

    @Override
    public ViolationDetector createImitatingViolationDetector( FlowPath startPath ) {
      return new ForwardViolationDetector( ZeroDivisionRuleEnforcer.this.createRuleState( startPath ) ) {
        @Override
        public boolean preSimulation( IPathElement element ) {
          // The flag is cleared on every element, so wouldReportViolation reflects only the most
          // recent element simulated, not the whole path.
          _bWouldReportViolation = false;

          ISimpleExpression divisor = UDivisionByZero.matchSuspiciousDivision( element );
          if( divisor == null ) {
            return super.preSimulation( element );
          }

          // In floating-point-only mode, divisors without a floating-point type are passed
          // through.
          if( _shouldCheckOnlyFloatingPointDivision && !isFloatingPointType( divisor ) ) {
            return super.preSimulation( element );
          }

          if( UConstant.isZero( divisor ) ) {
            _bWouldReportViolation = true;
            return super.preSimulation( element );
          }

          // Read from the path's simulation state. There is no sensitive-mode branch here, so only
          // a literal zero or a value resolving to constant zero sets the flag.
          Value divisorValue = USimulationStateReading.getValue( getPath().getSimulationState(), divisor );

          // For nullable-typed divisors, the raw value is replaced by what
          // tryToGetValueOfNullableType extracts through the simulation context; the cast requires
          // the divisor to be an ILValue here.
          if( BinaryExpressionProcessor.isNullableType( divisor ) ) {
            divisorValue = BinaryExpressionProcessor.tryToGetValueOfNullableType( (ILValue)divisor,
                                                                                  getSimulationContext(),
                                                                                  divisorValue );
          }

          if( divisorValue instanceof NumericConstant && UConstant.isZero( (NumericConstant)divisorValue ) ) {
            _bWouldReportViolation = true;
          }

          return super.preSimulation( element );
        }
      };
    }
  }

  /**
   * Detector that reports this rule's violations. Checks run in a fixed order, and the first match
   * reports and returns, so a divisor yields at most one violation per element.
   */
  private final class ZeroDivisionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected ZeroDivisionViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Each violation gets a new imitator, so replays for different violations never share the
     * would-report flag.
     */
    private void violate( String sMessage, ISimpleExpression divisor, boolean bReducePath ) {
      Violation violation = ZeroDivisionRuleEnforcer.this.createViolation( ZeroDivisionRuleEnforcer.this, bReducePath,
                                             new ZeroDivisionViolationDetectorImitator(), divisor, sMessage,
                                             getPath() );
      addViolation( violation );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      ISimpleExpression divisor = UDivisionByZero.matchSuspiciousDivision( element );
      if( divisor == null ) {
        return super.preSimulation( element );
      }

      if( _shouldCheckOnlyFloatingPointDivision && !isFloatingPointType( divisor ) ) {
        return super.preSimulation( element );
      }

      // A literal zero divisor uses pattern 1 as the message, unformatted.
      if( UConstant.isZero( divisor ) ) {
        violate( ZeroDivisionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1], divisor, true );
        return super.preSimulation( element );
      }

      // If the value resolves to NumericConstant zero, e.g. d after d = 0, pattern 0 is reported
      // with the divisor's text.
      Value divisorValue = USimulationState.getValue( getSimulationContext(), divisor );
      if( BinaryExpressionProcessor.isNullableType( divisor ) ) {
        divisorValue = BinaryExpressionProcessor.tryToGetValueOfNullableType( (ILValue)divisor,
                                                                              getSimulationContext(), divisorValue );
      }
      if( divisorValue instanceof NumericConstant ) {
        if( UConstant.isZero( (NumericConstant)divisorValue ) ) {
          String sDivisor = UExpressionDumper.getPresentationForExpression( getPath(), divisor );
          violate( UFormat.format( ZeroDivisionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] { sDivisor } ), divisor,
                   true );
          return super.preSimulation( element );
        }
      }

      // In sensitive mode, an unknown divisor is replaced by its last cast value. Pattern 2 is
      // reported when the constraint divisor != 0 can be broken, e.g. an unknown divisor whose
      // known constraints still admit zero.
      if( _sensitiveMode ) {
        ILValueConstraint constraint = new LValueSimpleConstraint( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL, BigInteger.ZERO );

        if( divisorValue instanceof UnknownValue ) {
          divisorValue = ULValueConstraint.getLastCastValue( getState(), (UnknownValue)divisorValue );
        }

        if( ULValueConstraint.canConstraintBeBroken( getState(), divisorValue, constraint ) ) {
          String sDivisor = UExpressionDumper.getPresentationForExpression( getPath(), divisor );
          violate( UFormat.format( ZeroDivisionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[2], new Object[] { sDivisor } ), divisor,
                   false );
          return super.preSimulation( element );
        }
      }

      // Every branch returns the superclass result, so reporting never changes how simulation
      // proceeds.
      return super.preSimulation( element );
    }
  }

  /**
   * Only expressions implementing ITyped can qualify; an untyped divisor counts as not floating
   * point and is skipped in floating-point-only mode.
   */
  private boolean isFloatingPointType( ISimpleExpression expression ) {
    if( expression instanceof ITyped ) {
      if( UModelGeneralType.isFloatingPointType( ( (ITyped)expression ).getType() ) ) {
        return true;
      }
    }
    return false;
  }

}
