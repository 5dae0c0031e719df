/*
 * Shared C++ base for not-initialized-usage enforcers that decides, for each region, whether it is
 * tracked and whether it is reported, based on whether its type is atomic. Both decisions rely on
 * the inherited shouldReportOnAtomicType and shouldReportOnNonAtomicType, so subclasses change the
 * behaviour by overriding those two. isFunctionPointerType lets subclasses recognise a pointer
 * whose element type is a C++ function pointer type.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.NotInitializedUsageRuleEnforcerNew;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerGeneralType;

import java.io.InputStream;

public abstract class CppAbstractNotInitializedUsageRuleEnforcer
  extends NotInitializedUsageRuleEnforcerNew {

  public CppAbstractNotInitializedUsageRuleEnforcer(
      ParameterizableMap parameterizableMap, IRuleDescriptor ruleDescriptor,
      InputStream storeAtomicModelStream) {
    super(parameterizableMap, ruleDescriptor, storeAtomicModelStream);
  }

  /**
   * A region of non-atomic type containing at least one atomic field is
   * always tracked. Otherwise tracking depends on whether the rule reports on
   * atomic or on non-atomic types.
   * 
   * @return true if the region should be tracked for this rule.
   */
  protected boolean shouldTrackNotInitializedRegion(Region region) {
    final IModelGeneralType modelType = URegion.getInitType(region);
    // A region with no init type is never tracked, whatever the report settings say.
    if (null == modelType) {
      return false;
    }

    final boolean bRegionIsAtomic = UModelGeneralType.isAtomic(modelType);
    final boolean bContainsAtomicField =
      UModelGeneralType.containsAtomicField(modelType);
    if (!bRegionIsAtomic && bContainsAtomicField) {
      return true;
    }
    return bRegionIsAtomic ? shouldReportOnAtomicType() : shouldReportOnNonAtomicType();
  }

  /**
   * Unlike shouldTrackNotInitializedRegion, this reads atomicity from the region itself and also
   * consults the simulation state, so a field region inside an atomic struct counts as atomic even
   * when its own type is not.
   */
  protected boolean shouldReportOnRegionType(Region region, PathSimulationState pss) {
    // Subregions of atomic structs are treated as atomic.
    if (!URegion.isRegionTypeAtomic(region) &&
        !URegion.isSubRegionOfAtomicStructRegion(region, pss)) {
      return shouldReportOnNonAtomicType();
    }
    return shouldReportOnAtomicType();
  }

  protected boolean isFunctionPointerType(IModelGeneralType type) {
    // Only a pointer whose element type is a function pointer type counts; any other type,
    // including null, fails the instanceof test and yields false.
    if (type instanceof CppPointerGeneralType) {
      CppPointerGeneralType pointerType = (CppPointerGeneralType) type;
      IModelGeneralType elementType = pointerType.getElementType();
      return elementType instanceof CppFunctionPointerGeneralType;
    }
    return false;
  }

}
