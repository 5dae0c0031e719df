package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelMethodVisitor;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.Collection;

/**
 * Interface used to visit refined methods {@linkplain IPathBuildingGuide#visitPossibleCallTargets}
 * and to evaluate these methods with parameters from a specified path.
 */
public interface IRefinedMethodVisitor extends IModelMethodVisitor {

  /**
   * Each call receives one candidate target method together with the receiver types under which it
   * is reached.
   */
  void visit( IModelMethod method, Collection<IModelType> receiverTypes );

}
