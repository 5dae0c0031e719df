package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UArrays;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Simulation listener that groups other listeners.
 */

public final class CompositeSimulationListener implements ISimulationListener, IDeepCloneable
{
  //
  // members
  //

  /**
   * Listeners being called when particular simulation's event occurs.
   */
  private ISimulationListener[] _listeners;

  /**
   * Set of contained listeners implemented as ViolationDetectors, filled only
   * when there is more than one of them. Those rules require from simulation's
   * user to set its state under <code>Path</code> on which simulation is
   * performed.
   */
  private Set<ViolationDetector> _violationDetectors = null;

  //
  // methods
  //

  /**
   * Creates a new instance of the class.
   *
   * @param listeners    list of listeners to be called when particular
   *                     simulation's event occurs (must not be
   *                     <code>null</code> nor cannot contain
   *                     <code>null</code> elements)
   */
  public CompositeSimulationListener(ISimulationListener[] listeners)
  {
    // The array is kept, not copied, so later changes by the caller show here. add and remove
    // replace the array instead of changing it in place.
    _listeners = listeners;
    // Must run in every constructor; trySetCorrectRuleState relies on _violationDetectors being
    // non-null.
    computeViolationDetectors();
  }


  public CompositeSimulationListener(Collection<ISimulationListener> listeners)
  {
    this(listeners.toArray(new ISimulationListener[listeners.size()]));
  }


  @Override
  public void preInitialization(IPathElement pathElement)
  {
    for (ISimulationListener listener: _listeners) {
      // Before each listener is called, a detector's own state is put back on its path, because
      // detectors can share a path.
      trySetCorrectRuleState(listener);
      listener.preInitialization(pathElement);
    }
  }


  /**
   * Returns <code>true</code> only if all contained listeners return
   * <code>true</code>.
   * @param pathElement the path element about to be simulated
   *
   * @return <code>true</code> only if all contained listeners return
   * <code>true</code>
   */
  @Override
  public boolean shouldPerformSimulation(IPathElement pathElement)
  {
    // Stops at the first listener that refuses, so the later listeners are not asked.
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      if (!listener.shouldPerformSimulation(pathElement)) {
        return false;
      }
    }
    return true;
  }


  /**
   * Returns <code>true</code> if at least one of the contained listeners
   * returns <code>true</code>. Otherwise, returns <code> false</code>.
   * 
   * @return <code>true</code> if at least one of the contained listeners
   * returns <code>true</code>. Otherwise, returns <code> false</code>.
   */
  @Override
  public boolean shouldNotApplyNewCastFacts()
  {
    // Stops at the first listener that returns true; the rest are not called.
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      if (listener.shouldNotApplyNewCastFacts()) {
        return true;
      }
    }
    return false;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean preSimulation(IPathElement pathElement)
  {
    boolean all = true;

    // Keeps going after a false so every listener still gets its pre-simulation call.
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      if (!listener.preSimulation(pathElement)) {
        all = false;
      }
    }

    return all;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void regionAssignment(Region lhsRegion, Value memoryValue, RegionAssignmentInfo additionalInfo)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.regionAssignment(lhsRegion, memoryValue, additionalInfo);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void structureAllocation(StructureRegion structureRegion, IValueProvider generationProvider)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.structureAllocation(structureRegion, generationProvider);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void arrayAllocation(ArrayRegion arrayRegion, IValueProvider generationProvider)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.arrayAllocation(arrayRegion, generationProvider);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void scalarAllocation(ScalarRegion scalarRegion, IValueProvider generationProvider)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.scalarAllocation(scalarRegion, generationProvider);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void deallocation(Region region)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.deallocation(region);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void regionValueKnown(Region region, Value value)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.regionValueKnown(region, value);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void regionCopy(Region source, Region target)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.regionCopy(source, target);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void copyTracking(Region source, Region target)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.copyTracking(source, target);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void preRegionRemoval(Region region)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.preRegionRemoval(region);
    }
  }

  @Override
  public void regionRemoval(Region region)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.regionRemoval(region);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void preFormulaFactFound(Region lhsRegion, Formula formula)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.preFormulaFactFound(lhsRegion, formula);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void formulaFactFound(Region lhsRegion, Formula formula)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.formulaFactFound(lhsRegion, formula);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.assignmentInLoopFound(lhsRegion, dependency, simpleAssignment);
    }
  }


  @Override
  public void unknownArrayIndexAssignedInLoop(ArrayRegion arrayRegion)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.unknownArrayIndexAssignedInLoop(arrayRegion);
    }
  }


  @Override
  public void unknownValueAssignedInNthLoopIteration(Region region)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.unknownValueAssignedInNthLoopIteration(region);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void postSimulation(IPathElement pathElement)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.postSimulation(pathElement);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void referenceIsAboutToBeDereferenced(Value referenceValue)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.referenceIsAboutToBeDereferenced(referenceValue);
    }
  }


  @Override
  public void methodModelSimulation(MethodCallPathElement methodCallPathElement)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.methodModelSimulation(methodCallPathElement);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void assertionFound(Value leftCondition, Operator operator, Value rightCondition)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.assertionFound(leftCondition, operator, rightCondition);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void loopContextChanged(ISimulationContext context, IPathElement previous, IPathElement current,
                                 long previousLoopFlags, long currentLoopFlags)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.loopContextChanged(context, previous, current, previousLoopFlags, currentLoopFlags);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void preDetachedSimulation()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.preDetachedSimulation();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void postDetachedSimulation()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.postDetachedSimulation();
    }
  }


  /**
   * Adds the passed listener to the list of contained listeners. It is
   * effective only if the list does not already contain the passed listener.
   *
   * @param listener    listener to be added to the list
   *
   * @return <code>true</code> if the passed listener was added to the
   *         list; <code>false</code> if the passed listener is
   *         already contained in the list
   */
  public boolean add(ISimulationListener listener)
  {
    /* Added listener cannot be already added! */

    if (UArrays.contains(_listeners, listener)) {
      return false;
    }

    // computeViolationDetectors must run again after any change to the listener array.
    _listeners = UArrays.add(_listeners, listener);

    computeViolationDetectors();

    return true;
  }


  /**
   * Removes the passed listener from the list of contained listeners. It is
   * effective only if the list contains the passed listener.
   *
   * @param listener    listener to be removed from the list
   *
   * @return <code>true</code> if the passed listener was removed from the
   *         list; <code>false</code> if the passed listener was not found
   *         in the list
   */
  public boolean remove(ISimulationListener listener)
  {
    /* Removed listener must be added first! */

    final int index = UArrays.indexOf(_listeners, listener);
    if (index == -1) {
      return false;
    }

    _listeners = UArrays.remove(_listeners, index);

    computeViolationDetectors();

    return true;
  }


  /**
   * Returns all contained listeners.
   *
   * @return listeners
   */
  public ISimulationListener[] getListeners()
  {
    return _listeners;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones)
    throws CloneNotSupportedException
  {
    // A shallow clone first, then the listener array is rebuilt so the clone does not share it
    // with the original.
    final CompositeSimulationListener clone = (CompositeSimulationListener)super.clone();

    clone._listeners = new ISimulationListener[_listeners.length];
    for (int i = 0; i < _listeners.length; ++i) {
      // The clones map is shared, so a listener reached twice maps to a single clone.
      clone._listeners[i] = UDeepCloning.tryClone(clones, _listeners[i]);
    }
    // The detector set is recomputed so that it refers to the cloned detectors, not the original
    // ones.
    clone.computeViolationDetectors();

    return clone;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    for (ISimulationListener listener: _listeners) {
      sb.append(listener).append(IStringConstants.LINE_SEPARATOR);
    }
    return sb.toString();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void errorInvalidCast()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.errorInvalidCast();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void errorArrayOutOfBounds()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.errorArrayOutOfBounds();
    }
  }


  @Override
  public void errorDivisionByZero(ISimpleExpression divisor)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.errorDivisionByZero(divisor);
    }
  }


  @Override
  public void errorNullPointerDereference(Region reference)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.errorNullPointerDereference(reference);
    }
  }


  @Override
  public void errorNumberFormat()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.errorNumberFormat();
    }
  }


  /**
   * The set is filled only when two or more detectors exist. A single detector owns its path
   * alone, so its state never needs restoring.
   */
  private void computeViolationDetectors()
  {
    final Set<ViolationDetector> rules = new HashSet<ViolationDetector>();
    for (ISimulationListener listener: _listeners) {
      if (listener instanceof ViolationDetector) {
        ViolationDetector rule = (ViolationDetector)listener;
        rules.add(rule);
      }
    }
    _violationDetectors = new HashSet<ViolationDetector>();
    if (rules.size() > 1) {
      _violationDetectors = rules;
    }
  }


  private void trySetCorrectRuleState(ISimulationListener listener)
  {
    // Lookup goes through ViolationDetector equals and hashCode, and the set is always non-null
    // once a constructor has run.
    if (_violationDetectors.contains(listener)) {
      final ViolationDetector rule = (ViolationDetector)listener;
      /* set correct state on path element */
      rule.getPath().setState(rule.getState());
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void initializeReference(Region from, Region to)
  {
    for (ISimulationListener listener: _listeners) {
      // State is restored here before the call, as in the other callbacks.
      trySetCorrectRuleState(listener);
      listener.initializeReference(from, to);
    }
  }


  /**
   * {@inheritDoc}
   */
  public void inequalitiesGraphUpdated()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.inequalitiesGraphUpdated();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void regionDereferenced(Region unconvertedPointer)
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.regionDereferenced(unconvertedPointer);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void simulationError()
  {
    for (ISimulationListener listener: _listeners) {
      trySetCorrectRuleState(listener);
      listener.simulationError();
    }
  }

}
