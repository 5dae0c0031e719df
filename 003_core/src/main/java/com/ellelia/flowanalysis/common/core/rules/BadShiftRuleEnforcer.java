/*
 * Flags left and right shifts in simple assignments whose shifted operand is negative, whose shift
 * count is negative or not below the bit width of the shifted operand, or whose left shift exceeds
 * the largest value of the shifted type. When a path holds a single element, the detector first
 * scans every element of the method's control flow graph and checks shifts whose operands are
 * integral constants themselves. Then, element by element during path simulation, it checks each
 * shift against simulated values and the inequalities graph. Each check is switched on by its own
 * boolean parameter, and messageIndex ties each error pattern to its parameter.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.math.BigInteger;

public class BadShiftRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Bits per byte, cached for the whole class; -1 means not yet read, and the first getSizeOfByte
   * call fills it from the dialect of the element it is given.
   */
  private static long _sizeOfByte = -1;

  public BadShiftRuleEnforcer(
      ParameterizableMap parameters,
      IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    _shouldViolateOnNegativeShifted = parameters.getBooleanValue(VIOLATE_ON_NEGATIVE_SHIFTED);
    _shouldViolateOnNegativeShift = parameters.getBooleanValue(VIOLATE_ON_NEGATIVE_SHIFT);
    _shouldViolateOnTooBigShift = parameters.getBooleanValue(VIOLATE_ON_TOO_BIG_SHIFT);
    _shouldViolateOnOverflow = parameters.getBooleanValue(VIOLATE_ON_OVERFLOW);
    // The unsigned-overflow parameter may be absent; null is treated as false.
    Boolean shouldViolateOnUnsignedOverflow = parameters.getBooleanValue(VIOLATE_ON_UNSIGNED_OVERFLOW);
    _shouldViolateOnUnsignedOverflow = shouldViolateOnUnsignedOverflow == null ? false : shouldViolateOnUnsignedOverflow.booleanValue();
    String lhsBitSizeStrategy = parameters.getStringValue(LHS_BIT_SIZE_STRATEGY);
    // A missing strategy becomes the empty string, which matches neither MC nor MCPP, so
    // getShiftedTypeSize falls back to the declared type.
    _lhsBitSizeStrategy = lhsBitSizeStrategy == null ? "" : lhsBitSizeStrategy;
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new PredefinedPresentationProvider(
        violation,
        violation.getImportantPoints(),
        null,
        null,
        violation.getComments());
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new BadShiftDetector(state);
  }

  /**
   * Returns the binary expression only when the element is a simple assignment defined by a binary
   * operator that is a left or right shift; otherwise null. Both the per-element check and the
   * static scan use it to pick out shifts.
   */
  private BinaryOperatorExpression matchShiftExpression(IPathElement element) {
    if (!(element instanceof ISimpleAssignment)) {
      return null;
    }
    IExpression definingExpression = ((ISimpleAssignment)element).getDefiningExpression();
    if (!(definingExpression instanceof BinaryOperatorExpression)) {
      return null;
    }
    BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression)definingExpression;
    Operator operator = binaryOperatorExpression.getOperator();
    if (!UOperator.isAnyOf(operator, _SHIFT_IDS)) {
      return null;
    }
    return binaryOperatorExpression;
  }

  /**
   * Runs the checks for one rule state; violations are attached to the current path, or to a
   * single element for the static scan.
   */
  private final class BadShiftDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    public BadShiftDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement element) {

      /*
       * this code detects static violations, has to be called once, thus:
       */
      if (getPath().getSize() == 1) {
        // At the start of a path, report violations visible from constant operands alone, across
        // the whole graph.
        analyzeCfgToGetStaticViolations();
      }

      /*
       * keep only shift elements
       */
      BinaryOperatorExpression binaryOperatorExpression =
          matchShiftExpression(element);
      if (binaryOperatorExpression == null) {
        // Elements that are not shifts take the normal simulation step unchanged.
        return super.preSimulation(element);
      }

      RuleState state = getState();
      PathSimulationState pathSimulationState = state.getSimulationState();
      boolean bViolated = false;

      Operator operator = binaryOperatorExpression.getOperator();
      // get constant, if any
      ISimpleExpression shiftedExpression = binaryOperatorExpression.getValues()[0]; // first is shifted value
      // The shifted operand is read from the simulation state; shiftedInteger stays null unless
      // that value is an integral constant.
      Value shiftedValue = USimulationStateReading.getValue(pathSimulationState, shiftedExpression);
      BigInteger shiftedInteger = USimulationState.getConstantValueIfIntegral(
          shiftedValue, getSimulationContext());

      // now for shift expression
      ISimpleExpression shiftExpression = binaryOperatorExpression.getValues()[1]; // second is shift value
      // skip shifts whose operands are both constants
      if (shiftedExpression instanceof Constant && shiftExpression instanceof Constant) {
        // Shifts with two constant operands are not checked here; the static scan skips them too.
        return super.preSimulation(element);
      }
      Value shiftValue = USimulationStateReading.getValue(pathSimulationState, shiftExpression);
      BigInteger shiftInteger = USimulationState.getConstantValueIfIntegral(
          shiftValue, getSimulationContext());

      // Both widths stay zero when the shifted operand is not typed.
      BigInteger shiftedTypeSize = BigInteger.ZERO;
      BigInteger shiftedTypeSizeForPotentialOverflow = BigInteger.ZERO;
      boolean bUnsignedShiftedType = false;
      if (shiftedExpression instanceof ITyped) {
        ITyped typedShiftedExpression = (ITyped)shiftedExpression;
        IModelGeneralType typeShifted = typedShiftedExpression.getType();
        bUnsignedShiftedType = UModelGeneralType.isUnsigned(typeShifted);
        // The width for the too-big test uses the strategy's type, while the overflow width on the
        // next line uses the declared type; for example, a 4-byte type with 8 bits per byte gives
        // 32.
        shiftedTypeSize = calculateSizeInBits(getShiftedTypeSize(typedShiftedExpression), getSizeOfByte(element));
        shiftedTypeSizeForPotentialOverflow = calculateSizeInBits(typeShifted.getSize(), getSizeOfByte(element));
      }

      if (shiftedInteger != null) {
        // A known negative shifted value reports pattern 4 with the value, for example -1.
        if (shiftedInteger.compareTo(BigInteger.ZERO) == -1) {
          bViolated |=
              violateIfShould(
                  shiftedExpression,
                  UFormat.format(getDescriptor().getErrorMessagePatterns()[4], new Object[]{shiftedInteger.toString()}),
                  4);
        }
      }
      else {
        // Without a constant, the shifted value is compared with an int zero; only a proven
        // LESS_THAN reports pattern 5, and an unknown ordering reports nothing.
        IModelGeneralType intType = ULanguage.getInt(getSimulationContext().getLanguageDialect());
        NumericConstant zero = UConstant.getZero(intType);
        InequalityOperator ineqOperator = state.getSimulationState().getInequalitiesGraph().compare(
            shiftedValue, zero);
        if (ineqOperator == InequalityOperator.LESS_THAN) {
          bViolated |=
              violateIfShould(
                  shiftedExpression,
                  getDescriptor().getErrorMessagePatterns()[5],
                  5);
        }
      }

      if (shiftInteger != null) {
        // Negative constant counts report pattern 0; otherwise a count equal to or above the width
        // reports pattern 2, for example a count of 32 on a 32-bit operand.
        if (shiftInteger.compareTo(BigInteger.ZERO) == -1) {
          bViolated |=
              violateIfShould(
                  shiftExpression,
                  UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{shiftInteger.toString()}),
                  0);
        }
        else if (shiftInteger.compareTo(shiftedTypeSize) >= 0) {
          bViolated |=
              violateIfShould(
                  shiftExpression,
                  UFormat.format(getDescriptor().getErrorMessagePatterns()[2], new Object[]{shiftInteger.toString(),
                      shiftedTypeSize.toString()}),
                  2);
        }
      }
      else {
        // The int type is taken from the dialect of the method that holds the path's first
        // element.
        IControlFlowElement cfe = state.getPath().getFirstPathElement().getCfgElement();

        IModelGeneralType intType = ULanguage.getInt(cfe.getCfg().getMethod().getLanguageDialect());
        NumericConstant zero = UConstant.getZero(intType);
        InequalityOperator ineqOperator = state.getSimulationState().getInequalitiesGraph().compare(
            shiftValue, zero);
        if (ineqOperator == InequalityOperator.LESS_THAN) {
          bViolated |=
              violateIfShould(
                  shiftExpression,
                  getDescriptor().getErrorMessagePatterns()[1],
                  1);
        }

        // The largest allowed count is width minus one, for example 31 for 32 bits; a count proven
        // greater reports pattern 3.
        NumericConstant maxShift = IntegerConstant.get(
            intType,
            BigInteger.valueOf(shiftedTypeSize.intValue() - 1));
        ineqOperator = state.getSimulationState().getInequalitiesGraph().compare(
            shiftValue, maxShift);
        if (ineqOperator == InequalityOperator.GREATER_THAN) {
          bViolated |=
              violateIfShould(
                  shiftExpression,
                  UFormat.format(getDescriptor().getErrorMessagePatterns()[3], new Object[]{shiftedTypeSize.toString()}),
                  3);
        }
      }

      // The overflow test runs only for left shifts, only when enabled, only for signed types
      // unless unsigned overflow is also enabled, and only if no earlier check on this element
      // reported.
      if (_shouldViolateOnOverflow &&
          (!bUnsignedShiftedType || _shouldViolateOnUnsignedOverflow) && !bViolated) {
        if (UOperator.isAnyOf(operator, UOperator.LEFT_SHIFT)) {

          if (shiftedValue != null && shiftValue != null) {
            // Non-constant operands are replaced by their highest lower bound in the inequalities
            // graph, so the test uses the largest value each operand is known to reach at least;
            // if either bound is missing the test is skipped.
            if (shiftedInteger == null && shiftedValue instanceof UnknownValue) {
              shiftedInteger = state.getSimulationState().getInequalitiesGraph().getHighestLowerBound(
                  (UnknownValue)shiftedValue);
            }
            if (shiftInteger == null && shiftValue instanceof UnknownValue) {
              shiftInteger = state.getSimulationState().getInequalitiesGraph().getHighestLowerBound(
                  (UnknownValue)shiftValue);
            }

            if (shiftedInteger != null && shiftInteger != null) {

              // Example: a signed 32-bit operand 1 shifted by 31 gives 2^31, which exceeds the
              // maximum 2^31 - 1; an unsigned operand has maximum 2^32 - 1, so the same shift does
              // not report.
              BigInteger shiftResult = shiftedInteger.shiftLeft(shiftInteger.intValue());

              // calculate maximal value for the shifted type, if it is unsigned we can use all bits
              // otherwise we have to omit one for sign
              BigInteger maxValue =
                  BigInteger.valueOf(2).pow(
                      shiftedTypeSizeForPotentialOverflow.intValue() - (bUnsignedShiftedType ? 0 : 1)).subtract(
                          BigInteger.ONE);

              if (shiftResult.compareTo(maxValue) > 0) {
                // The result is not needed because no later check reads bViolated.
                violateIfShould(shiftExpression, getDescriptor().getErrorMessagePatterns()[6], 6);
              }
            }
          }
        }
      }
      // Simulation always continues through the parent, whether or not a violation was reported.
      return super.preSimulation(element);
    }

    /**
     * Multiplies the byte size by bits per byte; zero or negative sizes give zero, so callers read
     * zero as unknown width.
     */
    private BigInteger calculateSizeInBits(int size, long sizeOfByte) {
      BigInteger result = BigInteger.ZERO;
      if (size > 0) {
        result = BigInteger.valueOf(size * sizeOfByte);
      }
      return result;
    }

    /**
     * With MC, integer constants and temporary variables use their MISRA C essential type; with
     * MCPP, their MISRA C++ underlying type. Other expressions, other strategies and null lookups
     * use the declared type, and the size is returned in bytes.
     */
    private int getShiftedTypeSize(ITyped typed) {
      IModelGeneralType type = null;
      if (MC.equals(_lhsBitSizeStrategy)) {
        if (typed instanceof IntegerConstant) {
          type = ((IntegerConstant)typed).getMISRACEssentialType();
        }
        else if (typed instanceof TemporaryVariable) {
          type = ((TemporaryVariable)typed).getMISRACEssentialType();
        }
      }
      else if (MCPP.equals(_lhsBitSizeStrategy)) {
        if (typed instanceof IntegerConstant) {
          type = ((IntegerConstant)typed).getMISRACppUnderlyingType();
        }
        else if (typed instanceof TemporaryVariable) {
          type = ((TemporaryVariable)typed).getMISRACppUnderlyingType();
        }
      }
      if (type == null) {
        type = typed.getType();
      }
      return type.getSize();
    }

    /**
     * Reports against the whole current path.
     */
    private boolean violateIfShould(ISimpleExpression expression, String sErrorMessage, int messageIndex) {
      return violateIfShould(expression, sErrorMessage, messageIndex, null);
    }

    private boolean violateIfShould(ISimpleExpression expression, String sErrorMessage, int messageIndex,
        IPathElement singleElementToReport) {
      // Maps each message index to the parameter that enables it: 0 and 1 for negative counts, 2
      // and 3 for too-big counts, 4 and 5 for negative shifted values, 6 for overflow. Any other
      // index never reports. The return value says whether a violation was added.
      boolean bShouldViolate = false;
      switch (messageIndex) {
        case 0:
        case 1:
          bShouldViolate = _shouldViolateOnNegativeShift;
          break;
        case 2:
        case 3:
          bShouldViolate = _shouldViolateOnTooBigShift;
          break;
        case 4:
        case 5:
          bShouldViolate = _shouldViolateOnNegativeShifted;
          break;
        case 6:
          bShouldViolate = _shouldViolateOnOverflow;
          break;
      }
      if (bShouldViolate) {
        Violation violation = BadShiftRuleEnforcer.this.createViolation(
            BadShiftRuleEnforcer.this,
            false,
            null,
            expression,
            sErrorMessage,
            singleElementToReport != null ? new FlowPath(singleElementToReport) : getPath());
        addViolation(violation);
      }
      return bShouldViolate;
    }

    /**
     * detects static violations
     */
    private void analyzeCfgToGetStaticViolations() {
      // Iterates every element of the graph that holds the path's last element, not just the
      // elements on the path.
      for (IControlFlowElement cfgElement : getPath().getLastPathElement().getCfgElement().getCfg()) {
        IPathElement pathElement = UPathElement.getElement(cfgElement);
        /*
         * keep only shift elements
         */
        BinaryOperatorExpression binaryOperatorExpression = matchShiftExpression(pathElement);
        if (binaryOperatorExpression == null) {
          continue;
        }
        // get constant, if any
        ISimpleExpression shiftedExpression = binaryOperatorExpression.getValues()[0]; // first is shifted value
        // Constants are read from the expressions themselves rather than from simulation state, so
        // only patterns 4, 0 and 2 can be reported here; the others need the inequalities graph.
        BigInteger shiftedInteger = USimulationState.getConstantValueIfIntegral(shiftedExpression, getSimulationContext());

        // now for shift
        ISimpleExpression shiftExpression = binaryOperatorExpression.getValues()[1]; // second is shift value
        // skip shifts whose operands are both constants
        if (shiftedExpression instanceof Constant && shiftExpression instanceof Constant) {
          continue;
        }
        BigInteger shiftInteger = USimulationState.getConstantValueIfIntegral(shiftExpression, getSimulationContext());

        BigInteger shiftedTypeSize = BigInteger.ZERO;
        if (shiftedExpression instanceof ITyped) {
          ITyped typedShiftedExpression = (ITyped)shiftedExpression;
          shiftedTypeSize = calculateSizeInBits(getShiftedTypeSize(typedShiftedExpression), getSizeOfByte(pathElement));
        }

        if (shiftedInteger != null) {
          if (shiftedInteger.compareTo(BigInteger.ZERO) == -1) {
            violateIfShould(
                shiftedExpression,
                UFormat.format(getDescriptor().getErrorMessagePatterns()[4], new Object[]{shiftedInteger.toString()}),
                4, pathElement);
          }
        }
        if (shiftInteger != null) {
          if (shiftInteger.compareTo(BigInteger.ZERO) == -1) {
            violateIfShould(
                shiftExpression,
                UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{shiftInteger.toString()}),
                0, pathElement);
          }
          else if (shiftInteger.compareTo(shiftedTypeSize) >= 0) {
            // Each static report is tied to the single shift element rather than to the path that
            // triggered the scan.
            violateIfShould(
                shiftExpression,
                UFormat.format(getDescriptor().getErrorMessagePatterns()[2], new Object[]{shiftInteger.toString(),
                    shiftedTypeSize.toString()}), 2, pathElement);
          }
        }
      }
    }

  }

  /**
   * Per-check switches and the width strategy, fixed at construction and read through the outer
   * instance by the detector.
   */
  private final boolean _shouldViolateOnNegativeShifted;
  private final boolean _shouldViolateOnNegativeShift;
  private final boolean _shouldViolateOnTooBigShift;
  private final boolean _shouldViolateOnOverflow;
  private final boolean _shouldViolateOnUnsignedOverflow;
  private final String _lhsBitSizeStrategy;

  private static final String VIOLATE_ON_NEGATIVE_SHIFTED = "violateOnNegativeShifted"; //$NON-NLS-1$
  private static final String VIOLATE_ON_NEGATIVE_SHIFT = "violateOnNegativeShift"; //$NON-NLS-1$
  private static final String VIOLATE_ON_TOO_BIG_SHIFT = "violateOnTooBigShift"; //$NON-NLS-1$
  private static final String VIOLATE_ON_OVERFLOW = "violateOnOverflow"; //$NON-NLS-1$
  private static final String VIOLATE_ON_UNSIGNED_OVERFLOW = "violateOnUnsignedOverflow"; //$NON-NLS-1$
  private static final String LHS_BIT_SIZE_STRATEGY = "lhsBitSizeStrategy"; //$NON-NLS-1$
  /**
   * Values of the width-strategy parameter that select the MISRA C or MISRA C++ type lookup.
   */
  private static final String MC = "MC"; //$NON-NLS-1$
  private static final String MCPP = "MCPP"; //$NON-NLS-1$

  /**
   * Combined identifier of both shift operators, matched with UOperator.isAnyOf.
   */
  private static final BigInteger _SHIFT_IDS = UOperator.LEFT_SHIFT.or(UOperator.RIGHT_SHIFT);

  private static long getSizeOfByte(IPathElement element) {
    // Only the first caller's dialect is read; later calls return the cached value whatever
    // element they pass.
    if (_sizeOfByte == -1) {
      ILanguageDialect langDialect = FAExtensions.getLanguageDialect(element);
      _sizeOfByte = langDialect.getSizeOfByte();
    }
    return _sizeOfByte;
  }

}
