/*
 * Records, for each loop, the iteration at which the loop's body on the current path first grows
 * past a configured element count, and exposes it to the superclass through compareToNthIteration.
 * preSimulate is the only writer: it marks an oversized loop, turns that mark into an iteration
 * number when the next iteration starts, and drops both once the body is back within the limit.
 * The shared INSTANCE keeps this state across every context it is given.
 */
package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.xtest.common.containers.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ElementsLimitsLoopSimulationExecutor extends NewLoopSimulationExecutor {

  public static final ElementsLimitsLoopSimulationExecutor INSTANCE = new ElementsLimitsLoopSimulationExecutor();

  /**
   * Read once when the class loads, so later changes to the property do not reach this executor.
   */
  private static final int ELEMENTS_LIMIT = FAGlobalProperties.INSTANCE.getSimpleLoopsElementLimits();

  /**
   * Maps a loop to its recorded iteration number; an entry appears only when a marked loop reaches
   * the first element of an iteration.
   */
  private Map<LoopDescriptor, Integer> _loopDescToNthIteration = new HashMap<>();
  /**
   * Loops whose body exceeded the limit but whose iteration number is not yet recorded;
   * setNthIteration moves a loop from here into the map.
   */
  private Set<LoopDescriptor> _loopDescOfNextIterationIsNth = new HashSet<>();

  private ElementsLimitsLoopSimulationExecutor() {
    super();
  }

  @Override
  protected int compareToNthIteration(int comingLoopIteration,
                                      LoopDescriptor descriptor) {
    // With nothing recorded it returns -1, so every coming iteration is treated as earlier than
    // the recorded one.
    Integer nthIteration = _loopDescToNthIteration.get(descriptor);
    if (nthIteration == null) {
      return -1;
    } else {
      return Integer.compare(comingLoopIteration, nthIteration);
    }
  }

  @Override
  public void preSimulate(ISimulationContext context) {
    IControlFlowElement current = context.getCurrentElement()
        .getPathElement().getCfgElement();
    LoopDescriptor loopDescriptor = current.getLoopDescriptor();
    // Elements outside any loop return here without calling super.preSimulate.
    if (loopDescriptor == null) {
      return;
    }

    // For example, a path of size 120 with the loop beginning at index 100 gives 20 elements; with
    // a limit of 15 the loop is marked instead of cleared.
    if (isLoopElementsInLimits(context, loopDescriptor)) {
      clearMaps(loopDescriptor);
    } else if (!isNthIterationSet(loopDescriptor)) {
      setNextItartionNth(loopDescriptor);
    }

    // Runs after the marking, so a loop marked on this element is recorded at once if this element
    // also starts an iteration.
    if (isFirstElementOfLoopIteration(context, loopDescriptor)) {
      if (isNextIterationNth(loopDescriptor)) {
        setNthIteration(context, loopDescriptor);
      }
    }

    super.preSimulate(context);
  }

  private boolean isNthIterationSet(LoopDescriptor loopDescriptor) {
    return _loopDescToNthIteration.containsKey(loopDescriptor);
  }

  private boolean isLoopElementsInLimits(ISimulationContext context,
                                         LoopDescriptor loopDescriptor) {
    Pair<Integer, IPathElement> beginigInfo = context
        .getLoopBeginigInfo(loopDescriptor);
    if (beginigInfo == null) {
      return true; // not in this loop in current path
    }
    int loopSize = context.getFlowPathSize()
        - beginigInfo.getFirst();
    return loopSize <= ELEMENTS_LIMIT;
  }

  private void setNextItartionNth(LoopDescriptor loopDescriptor) {
    _loopDescOfNextIterationIsNth.add(loopDescriptor);
  }

  private boolean isFirstElementOfLoopIteration(ISimulationContext context,
                                                LoopDescriptor loopDescriptor) {
    Pair<Integer, IPathElement> beginigInfo = context
        .getLoopBeginigInfo(loopDescriptor);
    if (beginigInfo == null) {
      return false;
    } else {
      IPathElement current = context.getCurrentElement()
          .getPathElement();
      return beginigInfo.getSecond().equals(current);
    }
  }

  private boolean isNextIterationNth(LoopDescriptor loopDescriptor) {
    return _loopDescOfNextIterationIsNth.contains(loopDescriptor);
  }

  private void setNthIteration(ISimulationContext context,
                               LoopDescriptor loopDescriptor) {
    int comingLoopIteration = getLoopIterationWhichIsAboutToStart(
        context, loopDescriptor);
    _loopDescToNthIteration.put(loopDescriptor,
                                comingLoopIteration);
    _loopDescOfNextIterationIsNth.remove(loopDescriptor);
  }

  private void clearMaps(LoopDescriptor descriptor) {
    _loopDescToNthIteration.remove(descriptor);
    _loopDescOfNextIterationIsNth.remove(descriptor);
  }
}
