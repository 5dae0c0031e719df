/*
 * Forwards each method it defines, including toString, to one wrapped ISimulationContext, so a
 * subclass can override single calls and still get the wrapped behaviour for the rest. The adapter
 * keeps no state of its own. Current element, loop flags and counters, listeners, stored loop data
 * and loop beginnings all live in the wrapped context, so changes made through the adapter and
 * through the wrapped context are seen by both. Several adapters can be stacked, each wrapping the
 * previous one.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.xtest.common.containers.Pair;

/**
 * Simulation context which wraps another simulation context.
 */
public class SimulationContextAdapter implements ISimulationContext {

  /**
   * The wrapped context; every call below reads or changes its state, not state held here.
   */
  private final ISimulationContext _adaptee;

  /**
   * Constructor.
   */
  public SimulationContextAdapter(ISimulationContext decorated) {
    this._adaptee = decorated;
  }

  /**
   * {@inheritDoc}
   */
  public PathSimulationState getSimulationState() {
    return _adaptee.getSimulationState();
  }

  /**
   * {@inheritDoc}
   */
  public void setCurrentElement(IFlowPathElementPointer current) {
    _adaptee.setCurrentElement(current);
  }

  /**
   * {@inheritDoc}
   */
  public IFlowPathElementPointer getCurrentElement() {
    return _adaptee.getCurrentElement();
  }

  /**
   * {@inheritDoc}
   */
  public long getLoopFlags() {
    return _adaptee.getLoopFlags();
  }

  /**
   * {@inheritDoc}
   */
  public long initalizeLoopFlags(IPathElement element) {
    // The flags are created and kept by the wrapped context, so a later getLoopFlags through
    // either object returns them.
    return _adaptee.initalizeLoopFlags(element);
  }

  /**
   * {@inheritDoc}
   */
  public void countLoopHeader(IIfStatement header) {
    _adaptee.countLoopHeader(header);
  }

  /**
   * {@inheritDoc}
   */
  public void removeLoopCounters(IIfStatement header) {
    _adaptee.removeLoopCounters(header);
  }

  /**
   * {@inheritDoc}
   */
  public int getLoopIteration(IIfStatement header) {
    return _adaptee.getLoopIteration(header);
  }

  /**
   * {@inheritDoc}
   */
  public ISimulationListener getListener() {
    return _adaptee.getListener();
  }

  /**
   * {@inheritDoc}
   */
  public void apply(Modifications modifications) {
    _adaptee.apply(modifications);
  }

  /**
   * {@inheritDoc}
   */
  public ISimulationGuide getGuide() {
    return _adaptee.getGuide();
  }

  /**
   * {@inheritDoc}
   */
  public ILanguageDialect getLanguageDialect() {
    return _adaptee.getLanguageDialect();
  }

  /**
   * Forwarded so that a wrapped context prints the same as the bare one, for example in
   * SimulationRuntimeException's verbose output.
   */
  @Override
  public String toString() {
    return _adaptee.toString();
  }

  /**
   * {@inheritDoc}
   */
  public void addListener(ISimulationListener listener) {
    // Listeners are registered on the wrapped context, so they also receive events raised by code
    // that holds the wrapped context directly.
    _adaptee.addListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  public void removeListener(ISimulationListener listener) {
    _adaptee.removeListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  public void removeRuleListeners() {
    _adaptee.removeRuleListeners();
  }

  /**
   * {@inheritDoc}
   */
  public void prepareForSimulation(IPathElement firstElement) {
    _adaptee.prepareForSimulation(firstElement);
  }

  /**
   * Gives subclasses the wrapped context itself, so an override can still call the undecorated
   * behaviour; final so subclasses cannot redirect it.
   */
  protected final ISimulationContext getDecoratedContext() {
    return this._adaptee;
  }

  /**
   * {@inheritDoc}
   */
  public ILoopExecutor getLoopExecutor() {
    return _adaptee.getLoopExecutor();
  }

  /**
   * {@inheritDoc}
   */
  public void storeLoopData() {
    _adaptee.storeLoopData();
  }

  /**
   * {@inheritDoc}
   */
  public void restoreLoopData() {
    _adaptee.restoreLoopData();
  }

  /**
   * The calls below carry no javadoc but forward in the same way as the rest.
   */
  public int getFlowPathSize() {
    return _adaptee.getFlowPathSize();
  }

  /**
   * Returns the wrapped context's pair of an Integer and a path element for the given loop,
   * unchanged.
   */
  public Pair<Integer, IPathElement> getLoopBeginigInfo(LoopDescriptor loop) {
    return _adaptee.getLoopBeginigInfo(loop);
  }

  public void setLoopBeginning(LoopDescriptor loop, IPathElement loopBeginning) {
    _adaptee.setLoopBeginning(loop, loopBeginning);
  }
}
