/*
 * Keeps the simulation state of one FlowPath: the current element pointer, masked loop flags,
 * per-loop-header iteration counts, recorded loop beginnings and a composite simulation listener.
 * prepareForSimulation resets the loop state before a run and seeds it when the first element is a
 * while-loop header. countLoopHeader and getLoopIteration track how often each header has been
 * passed. storeLoopData and restoreLoopData push and pop the loop counters and beginnings as a
 * stack, so nested work can start empty and the outer state can then be resumed. deepClone copies
 * every map and stack, so a clone's loop state changes apart from the original's.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.loops.ElementsLimitsLoopSimulationExecutor;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.core.analyser.loops.LoopExecutorChooser;
import com.ellelia.flowanalysis.common.core.analyser.loops.LoopSimulationExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.DefaultSimulationGuide;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IModification;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationGuide;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PathSimulationContext implements ISimulationContext, IDeepCloneable {

  /**
   * Path whose simulation state this context exposes; its current size is the position recorded
   * for loop beginnings.
   */
  private FlowPath _path;

  private IFlowPathElementPointer _current;
  
  /**
   * Current element's flags masked with _LOOP_FLAGS_; prepareForSimulation sets it to 0 unless it
   * seeds a while-loop header.
   */
  private long _loopFlags = 0;

  /**
   * Counts per loop header; a header with no entry has not been counted, which getLoopIteration
   * reports as -1.
   */
  private Map<IIfStatement, Integer> _loopCounters = new HashMap<IIfStatement, Integer>();
  
  /**
   * addListener and removeListener each build a new composite from the current listener array
   * before changing it.
   */
  private CompositeSimulationListener _listener = new CompositeSimulationListener(new ISimulationListener[0]);

  /**
   * Nesting depth of apply calls; _appliedModifications is cleared only when it drops back to 0.
   */
  private int _modificationApplyDepth = 0;

  /**
   * Modifications already applied during the current outermost apply, so one re-queued by a nested
   * modification is not applied twice.
   */
  private final HashSet<IModification> _appliedModifications = new HashSet<IModification>();

  /**
   * Stack of counter maps pushed by storeLoopData and popped by restoreLoopData.
   */
  private List<Map<IIfStatement, Integer>> _storedLoopCounters = new ArrayList<Map<IIfStatement, Integer>>();

  /**
   * For each loop, the path size when the loop was first recorded and the element recorded there.
   */
  private Map<LoopDescriptor, Pair<Integer, IPathElement>> _loopBeginnings = new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();

  /**
   * Stack of loop-beginning maps, kept in step with _storedLoopCounters.
   */
  private List<Map<LoopDescriptor, Pair<Integer, IPathElement>>> _storedLoopBeginnigs = new ArrayList<Map<LoopDescriptor, Pair<Integer, IPathElement>>>();

  /**
   * Mask of the loop related flags of a control flow element
   */
  private static final long _LOOP_FLAGS_ = 0x4221L;
  
  public PathSimulationContext(FlowPath path) {
    _path = path;
  }

  //
  // ISimulationContext
  //
  
  public void prepareForSimulation(IPathElement firstElement) {
    // The path's simulation state is prepared first; only then is the loop bookkeeping left from
    // an earlier run cleared.
    getSimulationState().prepareForSimulation(firstElement, this);

    _loopCounters.clear();
    _loopBeginnings.clear();
    _loopFlags = 0;

    IControlFlowElement cfgElement = firstElement.getCfgElement();
    if (!UControlFlowElement.checkFlag(cfgElement, UCfeFlags.LOOP_CONDITION) 
        && cfgElement.getLoopDescriptor() != null) // it's a "while loop header"
    {
      IIfStatement loopHeader = cfgElement.getLoopDescriptor().getLoopHeader();
      // For a header that is not do-while, flags are taken from the first element and the header
      // is counted once, so its iteration count starts at 1.
      if (loopHeader != null && !UControlFlowElement.isDoWhile(loopHeader)) {
        initalizeLoopFlags(firstElement);
        countLoopHeader(loopHeader);
      }
    }

    for (ISimulationListener l : _listener.getListeners()) {
      if (l instanceof LoopSimulationExecutor.LoopConditionExecutor) { // remove listeners added for collecting modifications during analysis of one particular path
        _listener.remove(l);
        }
    }
  }


  public PathSimulationState getSimulationState() {
    return _path.getSimulationState();
  }

  public void setCurrentElement(IFlowPathElementPointer current) {
    _current = current;
  }

  public IFlowPathElementPointer getCurrentElement() {
    return _current;
  }

  public long getLoopFlags() {
    return _loopFlags;
  }

  /**
   * Keeps only the loop-related bits of the element's flags, stores them and returns them.
   */
  public long initalizeLoopFlags(IPathElement element) {
    _loopFlags = element.getCfgElement().getFlags() & _LOOP_FLAGS_;     
    return _loopFlags;
  }

  /**
   * A header seen for the first time is stored with 1; each later call adds one.
   */
  public void countLoopHeader(IIfStatement ifStatement) {
    Integer counter = _loopCounters.get(ifStatement);
    if (counter == null)
      counter = 0;
    counter++;
    _loopCounters.put(ifStatement, counter);
  }

  public void setLoopBeginning(LoopDescriptor loopDescriptor,IPathElement element) {
    // Beginnings are recorded only under ElementsLimitsLoopSimulationExecutor and for a non-null
    // descriptor.
    if (!(getLoopExecutor() instanceof ElementsLimitsLoopSimulationExecutor) || loopDescriptor == null)
      return;
    
    // Only the first beginning per loop is kept; later calls leave the recorded path size
    // unchanged.
    if (_loopBeginnings.containsKey(loopDescriptor))
      return;
    
    Pair<Integer, IPathElement> value = new Pair<Integer, IPathElement>(_path.getSize(), element);
    _loopBeginnings.put(loopDescriptor , value);
  }
  
  /**
   * Returns the count from countLoopHeader, or -1 if the header was never counted or its counter
   * was removed.
   */
  public int getLoopIteration(IIfStatement ifStatement)
  {
    Integer counter = _loopCounters.get(ifStatement);
    if (counter == null)
      return -1;
    return counter;
  }
  
  public Pair<Integer, IPathElement> getLoopBeginigInfo(LoopDescriptor loopDescriptor) {
    Pair<Integer, IPathElement> value = _loopBeginnings.get(loopDescriptor);
    if (value == null)
      return null;

    return value;
  }
  
  /**
   * Drops every counter whose header equals the given one, so the next countLoopHeader call for it
   * starts again at 1.
   */
  public void removeLoopCounters(IIfStatement ifStatement)
  {
    Iterator<IIfStatement> iterator = _loopCounters.keySet().iterator();
    while (iterator.hasNext()) {
      IIfStatement loopHeader = iterator.next();
      if (loopHeader.equals(ifStatement)) {
        iterator.remove();
      }
    }
  }


  /**
   * Depends on setCurrentElement having been called, since the dialect comes from the current
   * element.
   */
  public ILanguageDialect getLanguageDialect() {
    IFlowPathElementPointer currentElement = getCurrentElement();
    return FAExtensions.getLanguageDialect(currentElement);
  }

  public void addListener(ISimulationListener listener) {
    _listener = new CompositeSimulationListener(_listener.getListeners());
    _listener.add(listener);
  }

  public void removeListener(ISimulationListener listener) {
    _listener = new CompositeSimulationListener(_listener.getListeners());
    _listener.remove(listener);    
  }
  
  
  public void removeRuleListeners() {
    // A list is built from the listener array before the loop, and removeListener swaps _listener,
    // so the iteration runs over this list and not over the composite being changed.
    List<ISimulationListener> listeners = Arrays.asList(_listener.getListeners());
    for (ISimulationListener listener : listeners) {
      if (listener instanceof RuleListener)
        removeListener(listener);
    }
  }
  public ISimulationListener getListener() {
    return _listener;
  }

  /**
   * Polls the queue until it is empty; a modification receives the same queue and may add more,
   * which this loop then applies. For example, queue [A]: A adds B and A, so B is applied and the
   * second A is skipped.
   */
  public void apply(Modifications modifications) {
    _modificationApplyDepth++;
    try {
      IModification next;
      while ((next = modifications.poll()) != null) {
        if(_appliedModifications.add(next)) {
          next.apply(this, modifications);
        }
      }
    } finally {
      _modificationApplyDepth--;
      // Only the outermost call clears the set, so nested apply calls made by modifications share
      // one set of applied modifications.
      if(_modificationApplyDepth == 0) {
        _appliedModifications.clear();
      }
    }
  }

  @Override
  public ISimulationGuide getGuide() {
    return DefaultSimulationGuide.INSTANCE;
  }

  public com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable deepClone(
      IdentityHashMap clones) throws CloneNotSupportedException {
    
    // The clone is registered in clones before anything else is looked up, and the path's clone is
    // taken from clones, so the path is expected to be cloned through the same map first.
    PathSimulationContext clone = (PathSimulationContext)clone();
    clones.put(this, clone);
    clone._path = (FlowPath)clones.get(_path);
    // Maps and Pairs are copied, but keys and path elements are shared with the original.
    clone._loopCounters = new HashMap<IIfStatement, Integer>(_loopCounters);
    clone._loopBeginnings = new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();
    for (Map.Entry<LoopDescriptor, Pair<Integer, IPathElement>> entry : _loopBeginnings.entrySet()) {
      clone._loopBeginnings.put(entry.getKey(), new Pair<Integer, IPathElement>(entry.getValue().getFirst(), entry.getValue().getSecond()));
    }
    
    clone._storedLoopCounters = new ArrayList<Map<IIfStatement, Integer>>();
    for (Map<IIfStatement, Integer> map : _storedLoopCounters) {
      clone._storedLoopCounters.add(new HashMap(map));
    }
    
    clone._storedLoopBeginnigs = new ArrayList<Map<LoopDescriptor, Pair<Integer, IPathElement>>>();
    for (Map<LoopDescriptor, Pair<Integer, IPathElement>> map : _storedLoopBeginnigs) {
      Map<LoopDescriptor, Pair<Integer, IPathElement>> clonedMap = new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>(); 
      for (Map.Entry<LoopDescriptor, Pair<Integer, IPathElement>> entry : map.entrySet()) {
        clonedMap.put(entry.getKey(), new Pair<Integer, IPathElement>(entry.getValue().getFirst(), entry.getValue().getSecond()));
      }
      clone._storedLoopBeginnigs.add(clonedMap);
    }

    
    // The listener is cloned through the same clones map, so objects already cloned are reused.
    clone._listener = UDeepCloning.getClone(clones, _listener);
    return clone;
  }
  
  public String toString() {
    return "Path: " + _path; //$NON-NLS-1$
  }

  public ILoopExecutor getLoopExecutor() {
    // The executor is chosen from this context on every call, not cached.
    return LoopExecutorChooser.getLoopExecutor(this);
  }

  /**
   * Saves the current counters and beginnings, then clears them so the following simulation starts
   * with no loop data.
   */
  public void storeLoopData() {
    _storedLoopCounters.add(new HashMap(_loopCounters));
    _loopCounters.clear();
    Map<LoopDescriptor, Pair<Integer, IPathElement>> clonedMap = new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();
    for (Map.Entry<LoopDescriptor, Pair<Integer, IPathElement>> entry : _loopBeginnings.entrySet()) {
      clonedMap.put(entry.getKey(), new Pair<Integer, IPathElement>(entry.getValue().getFirst(), entry.getValue().getSecond()));
    }
    
    _storedLoopBeginnigs.add(clonedMap); 
    _loopBeginnings.clear();
  }


  /**
   * Pops the most recent saved maps; with nothing saved, the current data stays. After two stores
   * and one restore, the maps saved by the second store are active again.
   */
  public void restoreLoopData() {
    if(_storedLoopCounters.size() != 0) {
      _loopCounters = _storedLoopCounters.get(_storedLoopCounters.size() - 1);
      _storedLoopCounters.remove(_storedLoopCounters.size() - 1);
    }
    if(_storedLoopBeginnigs.size() != 0) {
      _loopBeginnings = _storedLoopBeginnigs.get(_storedLoopBeginnigs.size() - 1);
      _storedLoopBeginnigs.remove(_storedLoopBeginnigs.size() - 1);
    }
  }

  public int getFlowPathSize() {
    return _path.getSize();
  }

}
