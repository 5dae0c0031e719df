/*
 * Flags a shared object that one path touches inside two separate critical sections, for example
 * when a lock is released and taken again between two uses. A violation detector sees each path
 * element before and after simulation. Lock and unlock elements update the lock bookkeeping kept
 * in a CriticalSectionRuleState. Other lvalues used by the top-level method are resolved to
 * simulation regions and checked against regions already used in an earlier, closed critical
 * section. A violation records the path and computes a per-element marking for display. The
 * presentation provider later reads that marking back by element number.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on the CommonThreadDataRuleEnforcer given through setAdditionalAnalyzer for the current
 * lock set and for the matchers that recognise lock and unlock calls, so that analyzer must be set
 * before any path is traversed.
 */
public class DifferentCriticalSectionsUsageRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer implements IRequiringAdditionalAnalyzerRuleEnforcer
{

  /**
   * Lvalues already reported, shared across every path of one enforcement run, so each variable
   * yields at most one violation until finalizeEnforce clears the set.
   */
  private Set<ILValue> _violatedVariables = new HashSet<ILValue>();

  public DifferentCriticalSectionsUsageRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor)
  {
    super(parameters, descriptor);
  }

  protected ViolationDetector createViolationDetector(RuleState state)
  {
    return new DifferentCriticalSectionsViolationDetector(state);
  }

  /**
   * The cast throws ClassCastException if the supplied analyzer is not a
   * CommonThreadDataRuleEnforcer.
   */
  public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer)
  {
    _commonThreadDataRuleEnforcer = (CommonThreadDataRuleEnforcer)additionalAnalyzer;
  }

  /**
   * Three tracked sets are requested, which is the number of sets CriticalSectionRuleState reads
   * by position.
   */
  protected String[] getTrackedSetsKeys()
  {
    return new String[]{"lockedRegions", "objectsUsedInCurrentCriticalSection", "excludedObjects"};
  }

  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory)
  {
    return new CriticalSectionRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Clearing after the superclass finishes lets a variable be reported again in the next
   * enforcement run.
   */
  public void finalizeEnforce()
  {
    super.finalizeEnforce();
    _violatedVariables.clear();
  }

  public IPresentationProvider getPresentationProvider(IViolation violation)
  {
    return new CriticalSectionViolationPresentationProvider(violation);
  }

  private class DifferentCriticalSectionsViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {

    protected DifferentCriticalSectionsViolationDetector(RuleState ruleState)
    {
      super(ruleState);
    }

    /**
     * Runs the same checks as postSimulation, so both the state before and the state after
     * simulating the element are inspected.
     */
    public boolean preSimulation(IPathElement element)
    {
      boolean bResult = super.preSimulation(element);

      // Runs before the element check so that a failed lock attempt, which leaves no lock held,
      // first empties the current critical section.
      checkIfUnsuccessfulLock();

      CriticalSectionRuleState ruleState = (CriticalSectionRuleState)getState();

      checkPathElement(element, ruleState);

      return bResult;
    }

    public void postSimulation(IPathElement element)
    {
      super.postSimulation(element);

      checkIfUnsuccessfulLock();
      CriticalSectionRuleState ruleState = (CriticalSectionRuleState)getState();
      checkPathElement(element, ruleState);
    }

    /**
     * A failed lock attempt with no locks held means no critical section is open, so objects
     * gathered for the current one are dropped. Otherwise they would be moved into the
     * closed-section set at the next release.
     */
    private void checkIfUnsuccessfulLock()
    {
      if(_commonThreadDataRuleEnforcer.wasUnsuccessfulLockFound() && _commonThreadDataRuleEnforcer.getActualLocks().isEmpty()) {
        ((CriticalSectionRuleState)getState()).objectsUsedInCurrentCriticalSection().clear();
      }
    }

    /**
     * Lock elements are skipped. Unlock elements close a section. Other elements have their
     * lvalues checked, but only at the top-level method. The lock and unlock handling comes before
     * the depth test, so locks taken or released in callees still change the state.
     */
    private void checkPathElement(IPathElement element, CriticalSectionRuleState ruleState)
    {
      // The depth is the call stack size. When the element is itself the top of the stack it
      // counts at the caller's depth: a stack of size 1 whose top is this element gives level 0.
      int level = getPath().getForwardContext().getCallStack().size();
      if(level > 0 && getPath().getForwardContext().getCallStack().peekElement().equals(element)) {
        level--;
      }

      // An element that acquires a lock is not a use of data, so nothing else is checked for it.
      if(getLockedObjects(element, getPath(), getState()).size() > 0) {
        return;
      }
      // Each released lock expression that is an lvalue with a known region is passed to
      // releasedLock. Non-lvalue expressions and unresolved regions are ignored.
      List<ISimpleExpression> unlockedObjects = getUnlockedObjects(element, getPath(), getState());
      if(unlockedObjects.size() > 0) {
        Iterator<ISimpleExpression> iter = unlockedObjects.iterator();
        while(iter.hasNext()) {
          ISimpleExpression expression = iter.next();
          if(!(expression instanceof ILValue)) {
            continue;
          }
          Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)expression);
          if(region != null) {
            ruleState.releasedLock(region);
          }
        }
        return;
      }
      // Only elements whose depth after the adjustment is zero get their lvalues checked.
      if(level > 0) {
        return; // only elements of the top-level method are inspected
      }

      LValueTraverser.DEFAULT_INSTANCE.traverse(element, new ILValueVisitor()
      {
        public void visit(ILValue value)
        {
          // Temporaries are local to the simulation and never count as shared data.
          if(value instanceof TemporaryVariable) {
            return;
          }
          Region usedRegion = null;
          // A field of this yields its own region. A field of any other object yields null here,
          // and its parent is visited instead.
          if(value instanceof FieldAccess) {
            usedRegion = checkField((FieldAccess)value);
          }

          // A dereference is judged by the pointer it reads through, so the checks below apply to
          // the pointer lvalue.
          if(value instanceof PointerDeref) {
            value = ((PointerDeref)value).getPointer();
          }

          // Globals and by-ref or pointer parameters are checked by their own region.
          if(value instanceof GlobalVariable || (value instanceof Parameter && (value.getType().isByRef() || value.getType().isPointer()))) {
            usedRegion = USimulationStateReading.getRegion(getSimulationContext().getSimulationState(), value);
          } else if(value instanceof Parameter && !value.getType().isPrimitive()) {
            // Assigning a non-primitive parameter in this element excludes both its region and,
            // for a scalar, the object it refers to. Later uses of that object are never reported,
            // because isObjectUsedCorrectly accepts excluded regions.
            if(element instanceof ISimpleAssignment
                && ((ISimpleAssignment)element).getDefinedVariable().equals(value)) {
              Region region = USimulationStateReading.getRegion(getSimulationContext().getSimulationState(), value);
              ((CriticalSectionRuleState)getState()).markObjectAsExcluded(region);

              region = getReferenceTargetIfCan(value);
              if(region != null) {
                ((CriticalSectionRuleState)getState()).markObjectAsExcluded(region);
              }
            } else {
              // Reading a non-primitive parameter checks the object it refers to rather than the
              // parameter slot.
              usedRegion = getReferenceTargetIfCan(value);
            }
          }

          // isObjectUsedCorrectly also records the region in the current critical section, so it
          // must be called even when the later conditions would skip the report.
          if(usedRegion != null && !((CriticalSectionRuleState)getState()).isObjectUsedCorrectly(usedRegion)
              && !_violatedVariables.contains(value) && !isExcludedLockStrategy(value)) {
            String sPresentation = UExpressionDumper.getPresentationForExpression(getPath(), value);
            // Values with no printable presentation are neither reported nor remembered as
            // violated.
            if(sPresentation != null && !sPresentation.isEmpty()) {
              _violatedVariables.add(value);
              violateAndContinue(new CriticalSectionViolationTransition(getState(), DifferentCriticalSectionsUsageRuleEnforcer.this, value));
            }
          }

        }

        // Recurses outward through chains such as a.b.c until it reaches this or a non-field
        // lvalue, which visit then handles.
        private Region checkField(FieldAccess value)
        {
          ILValue parent = value.getParent();
          if(parent instanceof PointerDeref) {
            parent = ((PointerDeref)parent).getPointer();
          }
          if(parent instanceof ThisReference) {
            return USimulationStateReading.getRegion(getSimulationContext().getSimulationState(), value);
          }
          // The parent is checked through visit, so a field reached through a parameter or global
          // is reported under that parameter or global.
          visit(parent);
          return null;
        }
      });
    }

    /**
     * Returns the target of a reference held in a scalar region. For an unresolved or compound
     * region it returns null, which means nothing is checked.
     */
    private Region getReferenceTargetIfCan(ILValue value)
    {
      Region region = USimulationStateReading.getRegion(getSimulationContext().getSimulationState(), value);
      if(region instanceof ScalarRegion) {
        return USimulationStateReading.getReferenceTarget(getSimulationContext().getSimulationState(), region);
      }
      return null;
    }

  }

  /**
   * Hook for subclasses. Returning true stops a value from being reported. Here no value is
   * excluded.
   */
  protected boolean isExcludedLockStrategy(ILValue value)
  {
    return false;
  }

  /**
   * Turns a detected use into a CriticalViolation when the rule listener applies the transition,
   * capturing the path at that moment.
   */
  private class CriticalSectionViolationTransition extends RuleListener.ViolationTransition
  {
    private static final long serialVersionUID = 1L;
    ILValue _violatedValue;

    protected CriticalSectionViolationTransition(RuleState ruleState, IRuleEnforcer enforcer, ILValue violatedValue)
    {
      super(ruleState, enforcer);
      _violatedValue = violatedValue;
    }

    /**
     * The path is cloned so the violation keeps the elements up to the offending use, even if
     * traversal of the live path continues.
     */
    public void apply(RuleState ruleState)
    {
      FinishedFlowPath finishedFlowPath = new FinishedFlowPath(getState().getPath().clone());
      // Positions are counted from 0 in iteration order, matching the element numbers
      // CriticalViolation later looks up.
      Set<Integer> trackedElements = new HashSet<Integer>();
      IFlowPathIterator iterator = finishedFlowPath.getFlowPath().iterator();
      int index = -1;

      while(iterator.hasNext()) {
        IPathElement element = iterator.next();
        index++;
        // Method exits are left out even when they mention the variable, so only real uses are
        // marked.
        if(containsUsageOfTrackedVariable(element) && !(element instanceof MethodExit)) {
          trackedElements.add(index);
        }
      }

      // The variable text feeds the first error message pattern and is kept for the point and
      // cause messages.
      String sVariable = UExpressionDumper.getPresentationForExpression(finishedFlowPath.getFlowPath(), _violatedValue);
      CriticalViolation violation = new CriticalViolation(finishedFlowPath, DifferentCriticalSectionsUsageRuleEnforcer.this, UFormat
          .format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{sVariable}), sVariable, trackedElements);
      ruleState.getRuleListener().getViolationCheckResult().setViolation(violation);
    }

    /**
     * True if any lvalue in the element equals the violated value. Nested lvalues are reached
     * through the traverser.
     */
    private boolean containsUsageOfTrackedVariable(IPathElement pathElement)
    {
      LValueVisitor visitor = new LValueVisitor();
      LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, visitor);
      return visitor.result;
    }

    private class LValueVisitor implements ILValueVisitor
    {
      boolean result;

      public void visit(ILValue value)
      {
        if(_violatedValue.equals(value)) {
          result = true;
        }
      }

    }
  }

  /**
   * Supplied by setAdditionalAnalyzer. The detector, rule state and lock lookups all read it.
   */
  private CommonThreadDataRuleEnforcer _commonThreadDataRuleEnforcer;

  /**
   * Precomputes one ElementPresentation per path element when it is constructed, and the
   * presentation provider reads these back by index.
   */
  private class CriticalViolation extends Violation
  {
    private List<ElementPresentation> _elementPresentations = null;
    private final String _sVariable;

    public CriticalViolation(FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern, String sVariable, Set<Integer> trackedElements)
    {
      super(path, path.getFlowPath().getViolationBeginningPointer(), ruleEnforcer, sErrorMessagePattern, 'P');
      _sVariable = sVariable;
      analyzePath(path.getFlowPath(), trackedElements);
    }

    /**
     * Walks the path in order, keeping the names of locks currently held so each use can be shown
     * as inside or outside a section.
     */
    private void analyzePath(FlowPath path, Set<Integer> trackedElements)
    {
      _elementPresentations = new ArrayList<ElementPresentation>();
      IFlowPathElementPointer pathElement;
      Set<String> locks = new HashSet<String>();
      for(IFlowPathIterator it = path.iterator(); it.hasNext();) {
        it.next();
        pathElement = it.getPointerToLastReturned();
        _elementPresentations.add(getPresentation(pathElement, (RuleState)path.getState(), locks, trackedElements));
      }
    }

    /**
     * Lock and unlock names update the held set before the source location test, so elements with
     * no source still change which locks count as held.
     */
    private ElementPresentation getPresentation(IFlowPathElementPointer pathElementPointer, RuleState ruleState, Set<String> locks, Set<Integer> trackedElements)
    {
      String presentation = "N";
      String comment = null;

      String lockName = getLockName(pathElementPointer, ruleState);
      if(lockName != null) {
        locks.add(lockName);
      }
      String unlockName = getUnlockName(pathElementPointer, ruleState);
      if(unlockName != null) {
        locks.remove(unlockName);
      }

      if(pathElementPointer.getPathElement().getCfgElement().getSourceLocation() == null) {
        return new ElementPresentation("N", "");
      }

      // The last element is the offending use and is always marked P. Lock and unlock elements get
      // "!" with a comment naming the lock.
      if(pathElementPointer.getElementNumberFromEnd() == 0) {
        presentation = "P";
      } else if(lockName != null) {
        presentation = "!";
        comment = UFormat.format(Messages.DIFFCS_Locking, new Object[]{lockName});
      } else if(unlockName != null) {
        presentation = "!";
        comment = UFormat.format(Messages.DIFFCS_Unlocking, new Object[]{unlockName});
      } else if(trackedElements.contains(pathElementPointer.getElementNumber())) {
        // A tracked use is marked C while some lock is held and "!" when no lock is held. For
        // example, after "lock m; use x; unlock m; use x", the first use is C and the second is P.
        presentation = locks.isEmpty() ? "!" : "C";
      }

      ElementPresentation result = new ElementPresentation(presentation, new LinkedHashMap<String, String>(), true, pathElementPointer.getPathElement()
          .getCfgElement());
      if(comment != null) {
        result.appendComment(comment);
      }
      return result;
    }

    /**
     * When several objects are locked at once only the first one, in insertion order, is named.
     */
    private String getLockName(IFlowPathElementPointer pathElementPointer, RuleState ruleState)
    {
      Map<ISimpleExpression, String> lockedObjects = getLockedObjects(pathElementPointer.getPathElement(), pathElementPointer.getFlowPath(), ruleState);

      return lockedObjects.size() > 0 ? UExpressionDumper.getPresentationForExpression(getPath().getFlowPath(), (IExpression)lockedObjects.entrySet()
          .iterator().next().getKey()) : null;
    }

    private String getUnlockName(IFlowPathElementPointer pathElementPointer, RuleState ruleState)
    {
      List<ISimpleExpression> unlockedObjects = getUnlockedObjects(pathElementPointer.getPathElement(), pathElementPointer.getFlowPath(), ruleState);

      return unlockedObjects.size() > 0 ? UExpressionDumper.getPresentationForExpression(getPath().getFlowPath(), unlockedObjects
          .get(0)) : null;
    }
  }

  /**
   * Keys are the locked expressions. The value is the API note of a matched resource method, or
   * null for a plain acquire element.
   */
  private Map<ISimpleExpression, String> getLockedObjects(IPathElement element, FlowPath path, RuleState state)
  {
    Map<ISimpleExpression, String> result = new LinkedHashMap<ISimpleExpression, String>();
    if(element instanceof IAcquireLockElement) {
      result.put(((IAcquireLockElement)element).getLocked(), null);
    }
    if(element instanceof MethodEntering) {
      MethodEntering methodEntering = (MethodEntering)element;
      ModelMethodDescriptor methodDescriptor = CommonThreadDataUtil.getModelMethodDescriptor(_commonThreadDataRuleEnforcer.getLockAcquireMatcher(),
          element, path.getSimulationState());
      // Only matched methods with a ResourceMethodDescriptor count as lock calls. Each affected
      // argument becomes a locked object.
      if(methodDescriptor instanceof ResourceMethodDescriptor) {
        String apiNote = ((ResourceMethodDescriptor)methodDescriptor).getApiNote();
        for(ISimpleExpression affectedSimpleExpresion : UAffectedElement.getAffectedElements(methodDescriptor, methodEntering.getMethodCall(), state)) {
          result.put(affectedSimpleExpresion, apiNote);
        }
      }
    }
    return result;
  }

  /**
   * Collects the expressions released by a plain release element or by the exit of a method
   * matched as a lock release.
   */
  private List<ISimpleExpression> getUnlockedObjects(IPathElement element, FlowPath path, RuleState state)
  {
    List<ISimpleExpression> result = new ArrayList<ISimpleExpression>();
    if(element instanceof IReleaseLockElement) {
      result.add(((IReleaseLockElement)element).getLocked());
    }
    // A MethodExit is cast to MethodCallPathElement to read the call whose affected arguments are
    // released.
    if(element instanceof MethodExit) {
      MethodCallPathElement methodCallPathElement = (MethodCallPathElement)element;
      ModelMethodDescriptor methodDescriptor = CommonThreadDataUtil.getModelMethodDescriptor(_commonThreadDataRuleEnforcer.getLockReleaseMatcher(),
          element, path.getSimulationState());
      if(methodDescriptor != null) {
        result.addAll(UAffectedElement.getAffectedElements(methodDescriptor, methodCallPathElement.getMethodCall(), state));
      }
    }
    return result;
  }

  /**
   * The markings were all computed in CriticalViolation, so calculatePresentations0 has nothing to
   * do.
   */
  private class CriticalSectionViolationPresentationProvider extends AbstractPresentationProvider
  {
    private final CriticalViolation _violation;

    protected CriticalSectionViolationPresentationProvider(IViolation violation)
    {
      super(violation.getPath());
      _violation = (CriticalViolation)violation;
    }

    protected void calculatePresentations0() throws PresentationException
    {
    }

    /**
     * The element number indexes the list built in path order by analyzePath.
     */
    public ElementPresentation getPresentation(IFlowPathElementPointer pathElement)
    {
      return _violation._elementPresentations.get(pathElement.getElementNumber());
    }

    public String getPointMessage(IViolation violation)
    {
      return UFormat.format(getDescriptor().getDefaultPointMessage(), new Object[]{_violation._sVariable});
    }

    public String getCauseMessage(IViolation violation)
    {
      return UFormat.format(getDescriptor().getDefaultCauseMessage(), new Object[]{_violation._sVariable});
    }
  }

  /**
   * Keeps three tracked sets per path. The excluded set holds assigned parameters. The current set
   * holds regions used while locks are held. The closed set holds regions used in critical
   * sections that have ended.
   */
  private class CriticalSectionRuleState extends SimulationBasedRuleEnforcer.RuleState
  {

    public CriticalSectionRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory)
    {
      super(path, trackedSetFactory);
    }

    private TrackedSet excludedObjects()
    {
      return getTrackedSetsArrayList().get(0);
    }

    private TrackedSet objectsUsedInCurrentCriticalSection()
    {
      return getTrackedSetsArrayList().get(1);
    }

    private TrackedSet lockedRegions()
    {
      return getTrackedSetsArrayList().get(2);
    }

    /**
     * First removes the lock object itself from the current set. Only when no lock remains held
     * does the current set move into the closed set, so nested locks close a single section.
     */
    private void releasedLock(Region region)
    {
      checkIfWasAddedToUsedObjects(region, new ArrayList<Region>());
      if(_commonThreadDataRuleEnforcer.getActualLocks().size() == 0) {
        lockedRegions().addAll(objectsUsedInCurrentCriticalSection().getContainer());
        objectsUsedInCurrentCriticalSection().clear();
      }
    }

    /**
     * Removes the region, the regions that refer to it, and recursively any compound region
     * containing them from the current set. The checked list stops the recursion from revisiting
     * regions when they form cycles.
     */
    private void checkIfWasAddedToUsedObjects(Region region, List<Region> checkedRegions)
    {
      // Nothing to remove, and this return also ends the recursion early once the set empties.
      if(objectsUsedInCurrentCriticalSection().isEmpty()) {
        return;
      }
      objectsUsedInCurrentCriticalSection().remove(region);
      Collection<Region> refferingRegions = USimulationStateReading.getReferringRegions(getSimulationState(), region);
      objectsUsedInCurrentCriticalSection().removeAll(refferingRegions);
      if(objectsUsedInCurrentCriticalSection().isEmpty()) {
        return;
      }

      Iterator iterator = getSimulationState().getRegions().iterator();
      while(iterator.hasNext()) {
        Region parentRegion = (Region)iterator.next();
        // Every compound region in the simulation state is scanned, so the cost grows with the
        // state size on each level of recursion.
        if(!parentRegion.equals(region) && !checkedRegions.contains(parentRegion)
            && parentRegion instanceof CompoundRegion) {
          CompoundRegion cmpRegion = (CompoundRegion)parentRegion;
          Collection<Region> subRegions = new ArrayList<Region>(cmpRegion.getSubRegions());
          removeParentFromSubRegionList(cmpRegion, subRegions);
          // A compound counts as containing the region if one of its subregions, without its
          // #parent link, is the region or refers to it.
          if(subRegions.contains(region) || !Collections.disjoint(subRegions, refferingRegions)) {
            checkedRegions.add(cmpRegion);
            checkIfWasAddedToUsedObjects(cmpRegion, checkedRegions);
          }
        }
      }
    }

    /**
     * Drops the subregion stored under the #parent fake field, so a child's back link does not
     * make it look like a container of its parent. Only the first such key is removed.
     */
    private void removeParentFromSubRegionList(CompoundRegion cmpRegion, Collection<Region> subRegions)
    {
      Set keys = cmpRegion.getSubRegionKeys();
      Iterator iterKeys = keys.iterator();
      while(iterKeys.hasNext()) {
        Object key = iterKeys.next();
        if(!(key instanceof FakeModelField)) {
          continue;
        }
        FakeModelField fakeField = (FakeModelField)key;
        if(fakeField.getIdentifier().equals("#parent")) {
          Region parent = cmpRegion.getSubRegion(key);
          subRegions.remove(parent);
          break;
        }
      }
    }

    protected void markObjectAsExcluded(Region region)
    {
      excludedObjects().add(region);
    }

    /**
     * Regions are recorded only while a lock is held, and each region at most once.
     */
    private void addObject(Region region)
    {
      if(_commonThreadDataRuleEnforcer.getActualLocks().size() > 0
          && !objectsUsedInCurrentCriticalSection().contains(region)) {
        objectsUsedInCurrentCriticalSection().add(region);
      }
    }

    /**
     * No held lock, or an excluded region, always counts as correct. Otherwise the use is wrong
     * only if the region appeared in an earlier closed section.
     */
    protected boolean isObjectUsedCorrectly(Region region)
    {
      if(_commonThreadDataRuleEnforcer.getActualLocks().isEmpty()) {
        return true;
      }
      if(excludedObjects().contains(region)) {
        return true;
      }
      // A correct use is recorded in the current section, so a later section that touches the same
      // region will report it.
      boolean bResult = !lockedRegions().contains(region);

      if(bResult) {
        addObject(region);
      }
      return bResult;
    }
  }
}
