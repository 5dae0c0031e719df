package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;

/**
 * Represents a known index array element access operation.
 */
public final class KnownIndexArrayElementAccessOperation extends ArrayElementAccessOperation {

  /**
   * The index is fixed at construction, so every copy of this operation addresses the same element
   * regardless of simulation state.
   */
  private final IntegerConstant _indexValue;

  /**
   * Constructs the known index array element access operation with the given
   * array type and index constant.
   */
  public KnownIndexArrayElementAccessOperation( RefineableGeneralType arrayType, IntegerConstant indexValue ) {
    super( arrayType );
    _indexValue = indexValue;
  }

  @Override
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * The simulation state is ignored because the index is a known constant rather than a value
   * resolved along the path.
   */
  @Override
  public Value getIndexValue( PathSimulationState simulationState ) {
    return _indexValue;
  }

  /**
   * Returns the index constant of this operation.
   */
  public IntegerConstant getIndexConstant() {
    return _indexValue;
  }

  /**
   * The copy shares the same array type and index constant objects; only the operation itself is
   * new.
   */
  @Override
  protected ArrayElementAccessOperation createCopy() {
    return new KnownIndexArrayElementAccessOperation( getArrayType(), _indexValue );
  }

}
