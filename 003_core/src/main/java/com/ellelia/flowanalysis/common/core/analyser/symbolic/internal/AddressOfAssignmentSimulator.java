/*
 * Assigns the address of an operand to a target region and, where possible, fixes the length of
 * the array that the new address points to. The superclass first evaluates the address, stores it
 * in the target and notifies the listener. The pointed-to region is then read back from the
 * simulation state. If it is an array region whose length is still unknown, an equality fact binds
 * that length to a constant. The constant comes from the field's layout for field accesses, or
 * from a type conversion for any other typed operand.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigInteger;

/**
 * Simulator for calculating and assigning the address of an operand.
 * 
 */
public final class AddressOfAssignmentSimulator extends AbstractValueAssignmentSimulator {

  /**
   * Operand whose address is taken; its kind also selects how the array length is inferred.
   */
  private final ISimpleExpression _operand;

  public AddressOfAssignmentSimulator(final ISimpleExpression operand) {
    super(RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.ADDRESS_OF));
    _operand = operand;
  }

  @Override
  public void simulate(ISimulationContext context, Region targetRegion) {
    // This must run first so the target already holds the new address before its reference target
    // is read back.
    super.simulate(context, targetRegion);
    // String constants and untyped operands get no length inference.
    if (!(this._operand instanceof StringConstant)
        && this._operand instanceof ITyped) {
      final PathSimulationState simulationState = context.getSimulationState();
      final Region targetReferenceTarget =
          USimulationStateReading.getReferenceTarget(simulationState, targetRegion);
      if (targetReferenceTarget instanceof ArrayRegion) {
        final ArrayRegion arrayRegion = (ArrayRegion) targetReferenceTarget;
        SimulationDirection.executeEmptyStringAssignment(context, arrayRegion);
        final Value length = arrayRegion.getLength();
        // A length that is already known is left untouched; only an unknown length receives an
        // equality fact.
        if (length instanceof UnknownValue) {
          if (this._operand instanceof FieldAccess) {
            final FieldAccess fieldAccess = (FieldAccess) this._operand;
            final IModelField field = fieldAccess.getField();
            // Bytes from the field's start to the end of its declaring type, e.g. a type size of
            // 16 and an offset of 4 give 12.
            long size =
                field.getDeclaringType().toGeneralType().getSize() -
                field.getOffset();
            long targetComponentTypeSize =
                UModelGeneralType.getArrayComponentSize(arrayRegion
                    .getGeneralType().getInitialComponentType());
            // A component size of -1 skips inference; otherwise division truncates, so both 12 / 4
            // and 13 / 4 give length 3.
            if (targetComponentTypeSize != -1) {
              long arraySize = size / targetComponentTypeSize;
              USimulationStateMerging.setEquals(length,
                  UConstant.get(BigInteger.valueOf(arraySize),
                      context.getLanguageDialect()), context);
            }
          } else {
            // Other operands derive the length by converting their type into one dimension of the
            // array's component type.
            int targetArraySize =
                UModelGeneralType.convertArrayDimension(1,
                    ((ITyped) this._operand).getType(), arrayRegion
                        .getGeneralType().getInitialComponentType());
            USimulationStateMerging.setEquals(length,
                UConstant.get(targetArraySize, context.getLanguageDialect()),
                context);
          }
        }
      }
    }
  }

  @Override
  protected Value getValueToAssign(final ISimulationContext context,
      final Region targetRegion) {
    // The address depends only on the operand; targetRegion is not consulted.
    return USimulationState.getAddressOf(context, _operand);
  }
}
