/*
 * Region for a structure or class value, whose sub-regions are keyed by IModelField. Two fields
 * count as the same key when their names match and their declaring and general types are
 * binary-equal, so fields from different but binary-equal type objects reach the same sub-region.
 * The region is built from a simple RefineableGeneralType; a missing simple type is logged as a
 * warning and an incomplete type as a debug message, but the region is still created.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Map;

/**
 * Structure or class region.
 */
public final class StructureRegion extends CompoundRegion<IModelField> {

  public StructureRegion(IModelGeneralType generalType,
                         IModelType simpleType,
                         boolean isDefined) {
    // The incompleteness check must run before the other constructor, and Java allows no statement
    // before this(...), so it is placed in the static helper createSimple.
    this(createSimple(generalType, simpleType, isDefined));
  }

  public StructureRegion(RefineableGeneralType type) {
    super(type, new IObjectComparator<IModelField>() {

      // The hash uses only the name, so fields that equals treats as the same always share a hash;
      // fields with the same name but different types only collide.
      public int hashCode(IModelField element) {
        return element.getName().hashCode();
      }

      public boolean equals(IModelField first, IModelField second) {
        return first.getName().equals(second.getName())
               && UModelGeneralType.binaryEqualTypes(first.getDeclaringType(),
                                                     second.getDeclaringType())
               && UModelGeneralType.binaryEqualTypes(first.getGeneralType(),
                                                     second.getGeneralType());
      }

    });

    if (type.getSimpleType() == null) {
      // Only logs; the region is still built and getType will then return null.
      Logger.INSTANCE.warn("PR72438: type of structure region should be simple");
    }
  }

  @Override
  public final void accept(IRegionVisitor regionVisitor) {
    regionVisitor.visitStructureRegion(this);
  }

  @Override
  public Region createSimilarRegion(AbstractSimulationState simulationState) {
    // Creation is left to the simulation state, which receives this region's general type.
    return simulationState.createStructureRegion(getGeneralType());
  }

  public Region getFieldRegion(IModelField field) {
    return getSubRegion(field);
  }

  public final RefineableType getType() {
    return getGeneralType().getSimpleType();
  }

  /**
   * Returns the first sub-region, in entry-set order, whose field has offset 0, or null if no such
   * field has a sub-region. When several fields have offset 0, which one is returned depends on
   * that order.
   */
  public Region getFirstFieldRegion() {
    for (Map.Entry<IModelField, Region> entry : getSubRegionsEntrySet()) {
      if (entry.getKey().getOffset() == 0) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static RefineableGeneralType createSimple(IModelGeneralType generalType,
                                                    IModelType simpleType,
                                                    boolean isDefined) {

    // An incomplete type is only logged at debug level; the simple general type is still built
    // from it.
    if (UFlags.isIncomplete(simpleType.getFlags())) {
      Logger.INSTANCE.debug(UFormat.format("PR72438: type of structure region is incomplete:", //$NON-NLS-1$
                                           simpleType));
    }

    return RefineableGeneralType.createSimple(generalType, simpleType, isDefined);
  }

}
