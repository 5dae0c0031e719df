/*
 * Base for path continuators that share one PathBuildingEnvironment: it builds the initial
 * FlowPath for a start element and wraps subclass path extension so denied types are applied
 * afterwards. The method analysis guide is stored in and read from that environment.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;

/**
 * Common part for all following elements providers.
 *
 */
public abstract class AbstractElementsProvider implements IPathContinuator {

  protected AbstractElementsProvider(PathBuildingEnvironment environment) {
    _environment = environment;
  }

  @Override
  public final void add(FlowPath path, PathBuildingContext context) {
    // The subclass extends the path first, then the context's denied types are applied to the
    // result; add is final so every provider keeps this order.
    add0(path, context);
    context.applyDeniedTypes(path);
  }

  @Override
  public final PathBuildingEnvironment getPathBuildingEnvironment() {
    return _environment;
  }

  @Override
  public void setMethodAnalysisGuide(IMethodAnalysisGuide methodAnalysisGuide) {
    _environment.setMethodAnalysisGuide(methodAnalysisGuide);
  }

  @Override
  public IMethodAnalysisGuide getMethodAnalysisGuide() {
    return _environment.getMethodAnalysisGuide();
  }

  @Override
  public final FlowPath createStartingPath(IControlFlowElement element) {
    PathBuildingEnvironment pathBuildingEnvironment = getPathBuildingEnvironment();
    CallStack initialCallStack = pathBuildingEnvironment.getInitialCallStack();
    IPathElement pathElement;
    // A method call is started by entering its target method; any other element must itself be an
    // IPathElement, or the cast throws ClassCastException.
    if(element instanceof IMethodCall) {
      IMethodCall methodCall = (IMethodCall) element;
      pathElement = new MethodEntering(methodCall, methodCall.getTargetMethod());
    }else {
      pathElement = (IPathElement) element;
    }
    FlowPath result;

    if(initialCallStack != null) {
      result = FlowPath.createPathWithInitializedPathBuildingContext(pathElement, initialCallStack);
    } else {
      result = FlowPath.createPathWithInitializedPathBuildingContext(pathElement);
    }
    // The simulation context is attached before the path-building guide prepares the path for
    // simulation.
    result.setSimulationContext(new PathSimulationContext(result));
    pathBuildingEnvironment.getPathBuildingGuide().prepareForSimulation(result);
    return result;
  }

  protected abstract void add0(FlowPath path, PathBuildingContext context);

  private final PathBuildingEnvironment _environment;
}
