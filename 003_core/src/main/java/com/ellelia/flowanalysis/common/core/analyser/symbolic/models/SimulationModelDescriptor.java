/*
 * Describes how to simulate a modeled method: an operator, a table mapping each operand slot to a
 * call parameter or the return value, a matching table of accessors that read a Value from that
 * region, and flags that steer the simulation. Processors pass the current frame's variables to
 * getOperandValue or getOperandRegion to resolve slots. Equality and hashing cover only the
 * operator, the operand and accessor tables, and the trailing-null flag.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.models;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.language.models.AbstractModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;

import java.util.Arrays;

public class SimulationModelDescriptor extends AbstractModelDescriptor {

  /**
   * Reads a Value out of an operand region in a given context, with one accessor per operand slot.
   */
  interface IOperandValueAccessor {

    Value getValue(Region region, ISimulationContext context);
  }

  /**
   * aOperands and aAccessors are indexed by the same slot number, so their lengths are expected to
   * match.
   */
  public SimulationModelDescriptor(Operator operator, int[] aOperands, IOperandValueAccessor[] aAccessors,
      boolean shouldAddTrailingNull, boolean shouldNotDereferenceNullPtrZeroSize, boolean thisValueIsAffected,
      boolean shouldTreatAsUpperBound, boolean shouldChangeSizeOnlyIfTooSmall, boolean bConstructor) {
    _aOperands = aOperands;
    _aAccessors = aAccessors;
    _operator = operator;
    _shouldAddTrailingNull = shouldAddTrailingNull;
    _shouldNotDereferenceNullPtrZeroSize = shouldNotDereferenceNullPtrZeroSize;
    _thisValueIsAffected = thisValueIsAffected;
    _shouldTreatAsUpperBound = shouldTreatAsUpperBound;
    _shouldChangeSizeOnlyIfTooSmall = shouldChangeSizeOnlyIfTooSmall;
    _bConstructor = bConstructor;
  }

  @Override
  public ModelAspectId getModelAspectId() {
    return ModelAspectId.SIMULATION;
  }

  /**
   * Get values of parameters passed to the method.
   */
  public Value[] getOperandValues(IMethodVariables variables, ISimulationContext context) {
    final Value[] aResult = new Value[_aOperands.length];
    for (int i = 0; i < _aOperands.length; ++i) {
      // Entries may be null where a slot is out of range or has no accessor.
      aResult[i] = getOperandValue(i, variables, context);
    }
    return aResult;
  }

  /**
   * Get value of paramater number i.
   * 
   * @param number the parameter number specifying the parameter for which one wishes to get the value
   * @return the value of parameter number i
   */
  public Value getOperandValue(int number, IMethodVariables variables, ISimulationContext context) {
    // Slots past the end of the table yield null rather than an exception.
    if (_aOperands.length <= number)
      return null;
    // Desired value is the return value.
    if (_aOperands[number] == -1)
      return _aAccessors[number].getValue(variables.getReturnedRegion(), context);
    // Desired value is the value of a parameter.
    final Region[] aParameters = variables.getActualParameterRegions();
    // A null accessor for a parameter slot yields null; otherwise, if slot 1 maps to parameter 2,
    // aParameters[2] is read through accessor 1.
    if (_aAccessors[number] == null) {
      return null;
    }
    return _aAccessors[number].getValue(aParameters[_aOperands[number]], context);
  }

  /**
   * Get the parameter specified by the provided parameter number. If the parameter number is -1, the returned region is
   * the return parameter of the method call.
   */
  public Region getOperandRegion(IMethodVariables variables, int operandIndex) {
    // Unlike getOperandValue, this does no range check, so an out-of-range slot or parameter index
    // throws ArrayIndexOutOfBoundsException.
    if (_aOperands[operandIndex] == -1) {
      return variables.getReturnedRegion();
    }
    return variables.getActualParameterRegions()[_aOperands[operandIndex]];
  }

  public Operator getOperator() {
    return _operator;
  }

  public int getOperandsCount() {
    return _aOperands.length;
  }

  public boolean shouldAddTrailingNullToResult() {
    return _shouldAddTrailingNull;
  }

  public boolean shouldNotDereferenceNullPtrZeroSize() {
    return _shouldNotDereferenceNullPtrZeroSize;
  }

  public boolean isThisValueIsAffected() {
    return _thisValueIsAffected;
  }

  public boolean shouldTreatAsUpperBound() {
    return _shouldTreatAsUpperBound;
  }

  public boolean shouldChangeSizeOnlyIfTooSmall() {
    return _shouldChangeSizeOnlyIfTooSmall;
  }

  public boolean isConstructor() {
    return _bConstructor;
  }


  @Override
  public boolean equals(Object obj) {
    // Requires the exact same runtime class, so a subclass instance never equals a base instance.
    if (obj == null || !getClass().equals(obj.getClass()))
      return false;
    final SimulationModelDescriptor other = (SimulationModelDescriptor) obj;
    // Accessors are compared element by element with their own equals.
    return (_operator.equals(other._operator)) && (_shouldAddTrailingNull == other._shouldAddTrailingNull)
        && Arrays.equals(_aOperands, other._aOperands) && Arrays.equals(_aAccessors, other._aAccessors);
  }

  @Override
  public int hashCode() {
    int result = _operator.hashCode();
    // The hashes of the fields that equals compares are combined with XOR, plus one when the
    // trailing-null flag is set, so equal descriptors hash alike.
    result ^= Arrays.hashCode(_aOperands);
    result ^= Arrays.hashCode(_aAccessors);
    if (_shouldAddTrailingNull) {
      result++;
    }
    return result;
  }

  private final Operator _operator;

  /**
   * Each entry is a parameter index into the actual parameter regions, or -1 for the returned
   * region.
   */
  private final int[] _aOperands;

  private final IOperandValueAccessor[] _aAccessors;

  private final boolean _shouldAddTrailingNull;

  private final boolean _shouldNotDereferenceNullPtrZeroSize;

  private final boolean _thisValueIsAffected;

  private final boolean _shouldTreatAsUpperBound;

  private final boolean _shouldChangeSizeOnlyIfTooSmall;

  private final boolean _bConstructor;
}
