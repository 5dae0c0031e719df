/*
 * Shared helpers for the mutex rules: one finds the model descriptor a matcher associates with a
 * method-call path element, and the other tests whether a region is a recursive mutex by its
 * structure type name.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

public class CommonThreadDataUtil {
 
  /**
   * Type names are compared exactly and case-sensitively against the region's general type name.
   */
  private static final String RECURSIVE_MUTEX = "recursive_mutex";
  private static final String RECURSIVE_TIMED_MUTEX = "recursive_timed_mutex";

  /**
   * Returns null for any element that is not a method call; otherwise a new MethodCallMatcher
   * wraps the given matcher on every call, and callers treat a null result as no match.
   */
  public static ModelMethodDescriptor getModelMethodDescriptor(AbstractMethodMatcher<ModelMethodDescriptor> matcher, IPathElement pathElement, PathSimulationState state) {
    if (!(pathElement instanceof MethodCallPathElement)) {
      return null;
    }
    
    MethodCallMatcher<ModelMethodDescriptor> methodMatcher = new MethodCallMatcher<ModelMethodDescriptor>(matcher);

    ModelMethodDescriptor methodDescriptor = methodMatcher.getAssociatedObject(((MethodCallPathElement)pathElement).getMethodCall(), ((MethodCallPathElement)pathElement).getTargetMethod(), state);

    return methodDescriptor;
  }
  
  /**
   * Returns true only for a StructureRegion whose type name, read with getName(false), equals one
   * of the two recursive mutex names; any other region, including null, gives false.
   */
  public static boolean isRecursive(Region region) {
    if (region instanceof StructureRegion) {
      RefineableGeneralType generalType = ((StructureRegion) region).getGeneralType();
      String type = generalType.getName(false);
      if (RECURSIVE_MUTEX.equals(type) || RECURSIVE_TIMED_MUTEX.equals(type)) {
        return true;
      }
    }
    return false;
  }

  
}
