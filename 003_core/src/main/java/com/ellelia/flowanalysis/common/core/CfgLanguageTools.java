/*
 * Implements the CFG language-tool facade with generic rules. Branch convergence is read from
 * predecessor flags, and artificial methods are filtered out. Virtual methods are matched by
 * comparing method descriptors, and the risk of unchecked exceptions is scored from a method's
 * properties. findMatchingVirtualMethod fills the call target's type arguments into the reference
 * method's parameter types before it searches the target type.
 */
package com.ellelia.flowanalysis.common.core;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IMethodFilter;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.MethodDescriptorComparator;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UMethods;

import java.util.Iterator;
import java.util.Map;

public class CfgLanguageTools implements ICfgLanguageTools {

  @Override
  public boolean isBranchConvergenceForAndOrOrOperator(IControlFlowElement[] aPreviousFlowElements) {
    // Returns true as soon as any predecessor carries the IF_CONTROL flag, so an empty array
    // yields false.
    for(int i = 0; i < aPreviousFlowElements.length; ++i) {
      if(UCfeFlags.testFlag(aPreviousFlowElements[i], UCfeFlags.IF_CONTROL)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isGuardDefinition(IControlFlowElement cfe) {
    return false;
  }


  @Override
  public IDefaultValuesFactory getDefaultValuesFactory() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMethodFilter getMethodFilter() {
    return ArtificalMethodFilter.INSTANCE;
  }

  /**
   * Accepts every method whose flags are not marked artificial; the protected constructor and
   * shared INSTANCE mean getMethodFilter hands out this one stateless filter.
   */
  public static class ArtificalMethodFilter implements IMethodFilter {

    @Override
    public boolean accept(IModelMethod method) {
      return !UFlags.isArtificial(method.getFlags());
    }

    protected ArtificalMethodFilter() {}

    public static final IMethodFilter INSTANCE = new ArtificalMethodFilter();
  }

  @Override
  public boolean isMatchingVirtualMethod(IModelMethod reference, IModelMethod candidate) {
    return UMethods.isSimilar(new MethodDescriptorComparator(reference),
        new MethodDescriptorComparator(candidate));
  }

  @Override
  public IModelMethod findMatchingVirtualMethod(CallTarget target) throws LanguageModelException {
    IModelMethod reference = target.getMethod();
    IModelType type = target.getType();

    IModelType declaringType = reference.getDeclaringType();
    // When the call target's type is the method's own declaring type, no override lookup is needed
    // and the reference is returned unchanged.
    if(declaringType.equals(type)) {
      return reference;
    }

    Map<Integer, IModelGeneralType> typeParametersMap = target.getTypeParameterTypes();
    Iterator<Map.Entry<Integer, IModelGeneralType>> it = typeParametersMap.entrySet().iterator();
    IModelGeneralType orginalGenerics[] = reference.getParameterGeneralTypes();
    IModelGeneralType genericsToReplace[] = reference.getParameterGeneralTypes();
    // Each map key is a parameter index, and the entry's type replaces the declared general type
    // at that position.
    while(it.hasNext()) {
      Map.Entry<Integer, IModelGeneralType> entry = it.next();
      genericsToReplace[entry.getKey()] = entry.getValue();
    }
    MethodDescriptorComparator modelDesc = new MethodDescriptorComparator(reference.getName(),
        reference.getDeclaringType(), reference.getFlags(), orginalGenerics, genericsToReplace);
    // The search runs against the call target's type, using the reference's name, declaring type
    // and flags plus both the original and the substituted parameter types.
    IModelMethod matchingMethod = UMethods.findSimilarMethod(type, modelDesc);

    return matchingMethod;
  }

  @Override
  public int canThrowUncheckedExceptions(IModelMethod method) {
    int result = 0;
    // Binary methods get the top score 3 at once. Otherwise one point is added for a missing CFG
    // and one for a virtual method, so a virtual method without a CFG scores 2 and a non-virtual
    // one with a CFG scores 0.
    if(method.isBinary()) {
      return 3; // can throw everything from this moment
    }

    if(!Configuration.isCfgAvailable(method)) {
      ++result;
    }
    if(UFlags.isVirtual(method.getFlags())) {
      ++result;
    }

    return result;
  }

}
