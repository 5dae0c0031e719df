package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.Collection;

/**
 * Interface used to visit refined method calls {@linkplain IPathBuildingGuide#visitMethodCallsToMethod}
 * and to evaluate these calls with parameters from a specified path.
 */
public interface IRefinedMethodCallVisitor {

  /**
   * The visit is forwarded for a single method call.
   *
   * @param methodCall the method's call which is refined
   * @param receiverTypes the possible receiver types
   * @param refinedMethod the refined method
   */
  void visit( IMethodCall methodCall, Collection<IModelType> receiverTypes, IModelMethod refinedMethod );
}
