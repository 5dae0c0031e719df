/*
 * Fills the given map with the starting region and every region reachable from it, each paired
 * with an lvalue expression that names it. Scalar regions of by-ref, pointer, array or simple type
 * are followed through their reference targets, and the lvalue is dereferenced only at pointer
 * steps. The region reached is then expanded recursively through structure fields (skipping
 * FakeModelField entries) and through array elements with typed indices. The map also serves as
 * the visited set, so cycles end and the first lvalue recorded for a region is kept.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.IModelField;

import java.util.Iterator;
import java.util.Map;

public class RegionsUtil {
  public static void getRegionWithSubRegions(ISimulationContext simContext, Region region, ILValue curLValue, Map<Region, ILValue> regions) {
    // This visited check stops recursion on cyclic structures and keeps the lvalue stored first.
    if(regions.containsKey(region)){
      return;
    }
    regions.put(region, curLValue);

    // 指针或引用
    while (region instanceof ScalarRegion) {
      ScalarRegion scalarRegion = (ScalarRegion)region;
      if (scalarRegion.getType().isByRef() || scalarRegion.getType().isPointer() || scalarRegion.getType().isArray() || scalarRegion.getType().isSimple()) {
        Region newRegion = USimulationStateReading.getReferenceTarget(simContext.getSimulationState(), scalarRegion);
        // The chain stops on a missing target or a self-reference; the type tested on the next
        // pass is that of the newly reached region.
        if(newRegion != null && !newRegion.equals(region)){
          region = newRegion;
          if(regions.containsKey(region)){
            // A target that is already known ends the whole call, so its sub-regions are not
            // expanded again here.
            return;
          }
          if (scalarRegion.getType().isPointer()) {
            // Only pointers change the access expression; references, arrays and simple types keep
            // the same lvalue for their target.
            curLValue = curLValue.getPointerDeref();
          }
          regions.put(region, curLValue);
        } else {
          break;
        }
      } else{
        break;
      }
    }
    // 结构体递归
    if (region instanceof StructureRegion) {
      StructureRegion structureRegion = (StructureRegion)region;
      for (Iterator<Map.Entry<IModelField, Region>> it = structureRegion.getSubRegionsEntrySet().iterator(); it.hasNext();) {
        Map.Entry<IModelField, Region> entry = it.next();
        if (entry.getKey() instanceof FakeModelField) {
          continue;
        }
        getRegionWithSubRegions(simContext, entry.getValue(), curLValue.getFieldAccess(entry.getKey()), regions);
      }
    }
    // 数组递归
    else if (region instanceof ArrayRegion) {
      ArrayRegion arrayRegion = (ArrayRegion)region;
      for (Iterator<Map.Entry<Value, Region>> it = arrayRegion.getSubRegionsEntrySet().iterator(); it.hasNext();) {
        Map.Entry<Value, Region> entry = it.next();
        Value index = entry.getKey();
        // Indices that are not ITyped are skipped because ArrayElementAccess.get needs a typed
        // index.
        if (!(index instanceof ITyped))
          continue;
        getRegionWithSubRegions(simContext, entry.getValue(),
            ArrayElementAccess.get(curLValue, (ITyped)index), regions);
      }
    }
  }

}
