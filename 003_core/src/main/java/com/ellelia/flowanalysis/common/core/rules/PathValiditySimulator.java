/*
 * Replays a flow path element by element to see whether it can still be simulated. The constructor
 * strips rule listeners from the path's simulation context, so the replay runs without them. Each
 * element is appended to the held path and simulated; any failure, including a thrown exception,
 * yields false.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.NextFlowElementsProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.PathAppender;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;

public class PathValiditySimulator extends PathElementSimulator
{

  /**
   * Built once and installed as the simulator's executor in the constructor.
   */
  private OneElementChecker                            _executor = new OneElementChecker(createPathElementExecutor());
  private final FlowPath/*                            */_path;

  public PathValiditySimulator(FlowPath path)
  {
    setExecutor(_executor);
    _path = path;
    if(_path != null)
    {
      _path.getSimulationContext().removeRuleListeners();
    }
  }

  @Override
  public boolean process(ISimulationContext ctx, IFlowPathElementPointer elementPointer)
  {
    // Order matters: loop beginning and current element are set, the context is initialised and
    // the element prepared before the loop pre-simulation, the visit and the loop simulation. Any
    // Throwable is caught and turned into false.
    IPathElement element = elementPointer.getPathElement();
    try
    {
      ILoopExecutor loopExec = ctx.getLoopExecutor();
      LoopDescriptor loopDescriptor = element.getCfgElement().getLoopDescriptor();
      ctx.setLoopBeginning(loopDescriptor, element);
      ctx.setCurrentElement((elementPointer));
      initializeSimulationContext(ctx, elementPointer);
      prepareElementForSimulation();
      loopExec.preSimulate(ctx);
      _executor.visit(element);
      loopExec.simulate(ctx);
      return true;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  public boolean simulate(FlowPath destPath, PathBuildingEnvironment environment)
  {
    // Elements are taken from destPath by position, so the held path must match destPath's
    // beginning. Example: held size 3, destination size 5 gives index 5 - 3 - 1 = 1 from the end,
    // the fourth element; each success grows the held path by one.
    while(_path.getSize() < destPath.getSize())
    {
      IFlowPathElementPointer elementToAdd = destPath.getElementPointerFromEnd(destPath.getSize() - _path.getSize() - 1);
      if(!simulate(elementToAdd.getPathElement(), environment))
      {
        return false;
      }
    }
    return true;
  }

  public boolean simulate(IPathElement element, PathBuildingEnvironment environment)
  {
    // A new appender is built per element from the environment; a refused append stops the process
    // before simulation.
    PathAppender appender = new PathAppender(new NextFlowElementsProvider(environment));
    if(!appender.append(_path, element))
    {
      return false;
    }
    if(!process(_path.getSimulationContext(), _path.getLastElementPointer()))
    {
      return false;
    }
    return true;
  }
}
