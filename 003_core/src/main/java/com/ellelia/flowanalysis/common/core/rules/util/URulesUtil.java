package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;

import java.math.BigDecimal;

/**
 * Helpers shared by rule enforcers.
 */
public final class URulesUtil {

  private URulesUtil() {
    // utility class
  }

  /**
   * Tells whether an operation may change the value it works on. It does not when one of its
   * operands currently holds the non-changing value given for its position, e.g. x + 0 or x * 1.
   *
   * @param simulationState state to read the operand values from
   * @param expression the operation
   * @param aNonChangingOperands for each operand position, the value that leaves the result
   *          unchanged, or null when no value of that operand does
   * @return false if some operand has its non-changing value, true otherwise
   */
  public static boolean isChangingOperation(AbstractSimulationState simulationState,
                                            ValueOperatorExpression expression,
                                            Number[] aNonChangingOperands) {
    ISimpleExpression[] aOperands = expression.getValues();
    // The loop stops at the shorter array. Operands without a given position are always taken as
    // possibly changing.
    for (int i = 0; i < aOperands.length && i < aNonChangingOperands.length; i++) {
      Number nonChanging = aNonChangingOperands[i];
      if (nonChanging == null) {
        continue;
      }
      Value value = USimulationStateReading.getValue(simulationState, aOperands[i]);
      // Only an operand whose value is a numeric constant can make the operation non-changing. An
      // operand of unknown value counts as changing.
      if (value instanceof NumericConstant && isEqual(((NumericConstant)value).getNumber(), nonChanging)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tells whether the given region is read by the element: one of the lvalues accessed by the
   * element denotes the region, or, when {@code bThroughReference} is set, refers to it.
   */
  public static boolean isUsedRegionOnElemene(IPathElement element, final Region region,
                                              final AbstractSimulationState simulationState,
                                              final boolean bThroughReference) {
    if (region == null) {
      return false;
    }
    // This is a one-element array so the anonymous visitor can set the result.
    final boolean[] aUsed = {false};
    ILValueVisitor visitor = new ILValueVisitor() {

      @Override
      public void visit(ILValue lvalue) {
        // Once a use is found, the remaining lvalues are skipped.
        if (aUsed[0]) {
          return;
        }
        Region usedRegion = USimulationStateReading.getRegion(simulationState, lvalue);
        if (usedRegion == null) {
          return;
        }
        // With bThroughReference, an lvalue whose region refers directly to the given region also
        // counts.
        if (region.equals(usedRegion)
            || (bThroughReference
                && region.equals(USimulationStateReading.getReferenceTarget(simulationState, usedRegion)))) {
          aUsed[0] = true;
        }
      }
    };
    for (ISimpleExpression accessed : element.getCfgElement().getAccessedValues()) {
      accessed.visitAllLValues(visitor);
      // The method stops at the first accessed value that reads the region.
      if (aUsed[0]) {
        return true;
      }
    }
    return false;
  }

  private static boolean isEqual(Number first, Number second) {
    try {
      // Values are compared through their decimal text, so equal numbers of different Number types
      // match, e.g. Integer 1 and Double 1.0 ("1" and "1.0"). compareTo ignores scale, which
      // equals would not.
      return new BigDecimal(first.toString()).compareTo(new BigDecimal(second.toString())) == 0;
    } catch (NumberFormatException e) {
      // NaN and infinities have no decimal form; they equal only themselves.
      return first.equals(second);
    }
  }
}
