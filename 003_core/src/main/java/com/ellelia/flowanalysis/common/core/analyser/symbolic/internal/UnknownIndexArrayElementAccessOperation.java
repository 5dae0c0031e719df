/*
 * Array element access whose index is not a constant but is reached through references to the
 * region holding it. The index value is read from the current path simulation state when asked,
 * and visitors are sent to the overload for this type.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

/**
 * Applies to array access with unknown index, but with the region of that index known.
 */
public final class UnknownIndexArrayElementAccessOperation extends ArrayElementAccessOperation {

  public UnknownIndexArrayElementAccessOperation(RefineableGeneralType arrayType,
      References referencesToIndex) {
    super(arrayType);
    this._referencesToIndex = referencesToIndex;
  }

  @Override
  public void accept(IRegionOperationVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Value getIndexValue(PathSimulationState simulationState) {
    // Uses only the first visible reference; an empty set makes next() throw
    // NoSuchElementException.
    final References.Reference ref =
        _referencesToIndex.visibleReferences().iterator().next();
    final Region indexRegion = ref.getLocalizedReference().getRegion(simulationState);
    return simulationState.getValue(indexRegion);
  }

  public References getReferencesToIndex() {
    return _referencesToIndex;
  }

  @Override
  protected ArrayElementAccessOperation createCopy() {
    // The copy shares the same References object instead of duplicating it.
    return new UnknownIndexArrayElementAccessOperation(getArrayType(), _referencesToIndex);
  }

  private final References _referencesToIndex;
}
