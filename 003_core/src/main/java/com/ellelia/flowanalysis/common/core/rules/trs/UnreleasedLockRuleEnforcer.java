/*
 * Reports locks still held when a flow path ends. For each finished path, the path-builder
 * listener takes the thread-data rule state from the path's simulation listener. It then decides
 * whether the ending counts: either a thread terminator, or a scope end at the outermost call
 * frame that is not treated as application termination. It trims trailing elements that have no
 * source location, and getForbiddenLock picks the held locks whose method-call depth fits the
 * allowedExitings parameter. If any lock qualifies, a violation is reported whose cause is the
 * nearest element with a source location at or before the first lock.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Iterator;

public class UnreleasedLockRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer implements IRequiringAdditionalAnalyzerRuleEnforcer
{
  /**
   * Call depth at which a still-held lock is reported; shallower locks are reported only when no
   * call to the method has a source location.
   */
  private final int _allowedExitingsParameterValue;

  public UnreleasedLockRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor ruleDescriptor)
  {
    super(parameters, ruleDescriptor);
    _allowedExitingsParameterValue = parameters.getIntegerValue("allowedExitings");
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation)
  {
    // The cast holds because reportViolation here is only given UnreleasedLockViolation instances;
    // the stored cause becomes the presentation's cause element.
    UnreleasedLockViolation v = (UnreleasedLockViolation) violation;
    return new PredefinedPresentationProvider(v, null, v._cause);
  }

  public static final String ALLOWED_EXITINGS_KEY_NAME = "allowedExitings";

  @Override
  public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer)
  {
  }

  @Override
  public IPathBuilderListener getPathBuilderListener()
  {
    return new PathBuilderListener()
    {
      @Override
      public void pathFinished(FinishedFlowPath path)
      {
        // The state is read before the superclass handles the finished path. It is null unless the
        // listener is a CompositeSimulationListener that contains a ThreadDataViolationDetector,
        // and in that case nothing is reported.
        SimulationBasedRuleEnforcer.RuleState state0 = getRuleState(path.getFlowPath().getSimulationContext().getListener());
        super.pathFinished(path);
        CommonThreadDataRuleEnforcer.ThreadDataRuleState state = (CommonThreadDataRuleEnforcer.ThreadDataRuleState) state0;
        if (state != null)
        {
          FollowingElementsBuilder.FinishedPathIndicator finishingIndicator = path.getFinishingIndicator();
          boolean bApplicationTermination = finishingIndicator != null && 
            finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_TERMINATOR;
          if (!bApplicationTermination)
          {
            // A path that ends in an entry point whose every caller is also an entry point counts
            // as application termination, like an explicit terminator.
            bApplicationTermination = pathEndsInsideEntryPoint(path.getFlowPath());
          }
          boolean bViolation = false;
          // Reaching a thread terminator is always a violation candidate, whatever the termination
          // checks found.
          if (finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR)
          {
            bViolation = true;
          }
          else if(!bApplicationTermination && path.getFlowPath().getLastPathElement() instanceof IScopeEnd)
          {
            // A scope end counts only when exactly one call-stack variable frame remains, so scope
            // ends inside nested calls are ignored.
            if(path.getFlowPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1)
            {
              bViolation = true;
            }
          }
          FinishedFlowPath newFinishedFlowPath = getFinishedFlowPath(path);
          // The method is taken from the trimmed path, so trailing elements without a source
          // location don't decide which method's callers are checked.
          IModelMethod method = newFinishedFlowPath.getFlowPath().getLastPathElement().getCfgElement().getCfg().getMethod();
          String sLock = getForbiddenLock(state, method);
          if (bViolation && sLock != null)
          {
            CommonThreadDataRuleEnforcer.LockInfo lockInfo;
            String sMessage;

            // The list is non-empty here because getForbiddenLock returns null for an empty lock
            // list; the first lock supplies the API note and the position used to find the cause.
            lockInfo = state.getActualLocks().get(0);
            sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
              new Object[]
              {sLock});
            int firstLock = lockInfo.getPathPosition();
            if(lockInfo.getApiNote() != null)
            {
              sMessage = lockInfo.getApiNote() + ": " + sMessage;
            }
            // A violation is reported only when the element at the first lock's position is not an
            // IAcquireLockElement.
            if (!(path.getFlowPath().getElementPointer(firstLock).getPathElement() instanceof IAcquireLockElement))
            {
              UnreleasedLockViolation violation = new UnreleasedLockViolation(newFinishedFlowPath,
                newFinishedFlowPath.getFlowPath().getViolationBeginningPointer(), UnreleasedLockRuleEnforcer.this, sMessage,
                'P', getCause(firstLock, state));
              reportViolation(violation);
            }
          }
        }
      }
    };
  }

  private FinishedFlowPath getFinishedFlowPath(FinishedFlowPath finishedFlowPath)
  {
    // remove last additional elements from path which have no sources
    FlowPath path = finishedFlowPath.getFlowPath();
    IFlowPathElementPointer backPointer = path.getLastElementPointer();
    // The walk stops at the first element with a source location, or at the first element, which
    // is therefore always kept. Example: 10 elements where the last one with a source is number 6
    // gives 10 - 6 - 1 = 3 elements to cut, so 7 are kept.
    while(backPointer.getPathElement().getCfgElement().getSourceLocation() == null && backPointer.hasPrevious())
    {
      backPointer = backPointer.getPrevious();
    }
    int elementsToCut = path.getSize() - backPointer.getElementNumber() - 1;
    if(elementsToCut == 0)
    {
      return finishedFlowPath;
    }
    int newPathSize = finishedFlowPath.getFlowPath().getSize() - elementsToCut;
    FlowPath newPath = new FlowPath(finishedFlowPath.getFlowPath().getFirstPathElement());
    IFlowPathElementPointer pointer = finishedFlowPath.getFlowPath().getFirstElementPointer().getNext();
    // The copy keeps the first newPathSize elements in order and rebuilds the path, since the
    // original FlowPath is left unchanged.
    while(pointer != null && newPath.getSize() < newPathSize)
    {
      newPath.appendLast(pointer.getPathElement());
      pointer = pointer.getNext();
    }
    return new FinishedFlowPath(newPath);
  }

  private CommonThreadDataRuleEnforcer.ThreadDataRuleState getRuleState(ISimulationListener listener)
  {
    if (listener instanceof CompositeSimulationListener)
    {
      // Only the first ThreadDataViolationDetector among the composite's listeners is used.
      for (ISimulationListener l : ((CompositeSimulationListener) listener).getListeners())
      {
        if (l instanceof CommonThreadDataRuleEnforcer.ThreadDataViolationDetector)
        {
          return (CommonThreadDataRuleEnforcer.ThreadDataRuleState)((CommonThreadDataRuleEnforcer.ThreadDataViolationDetector) l).getState();
        }
      }
    }
    return null;
  }

  private String getForbiddenLock(CommonThreadDataRuleEnforcer.ThreadDataRuleState ruleState, IModelMethod method)
  {
    if (ruleState.getActualLocks().size() == 0)
    {
      return null;
    }

    boolean bResult = false;
    StringBuilder sb = new StringBuilder();
    String prefix = ""; //$NON-NLS-1$
    boolean isThereMethodCall = false;
    // This checks whether any call site of the method has a source location; if one does, locks
    // shallower than the allowed depth are no longer reported.
    for(IMethodCall methodCall : getPathBuildingEnvironment().getMethodCallGraph().getMethodCallsToMethod(method))
    {
      if(methodCall.getSourceLocation() != null)
      {
        isThereMethodCall = true;
        break;
      }
    }
    for (CommonThreadDataRuleEnforcer.LockInfo lock : ruleState.getActualLocks())
    {
      int depthLevel = getDepthLevel(lock.getPathPosition(), ruleState);
      // Example with allowedExitings 1: a lock at depth 1 is always listed, a lock at depth 0 is
      // listed only when no call to the method has a source location, and a lock at depth 2 is
      // never listed.
      if ((depthLevel == _allowedExitingsParameterValue || (depthLevel < _allowedExitingsParameterValue && !isThereMethodCall)))
      {
        String expressionDump = UExpressionDumper.getPresentationForExpression(ruleState.getPath(),
          lock.getExpression());
        // The duplicate check is a substring search on the joined text, so an expression whose
        // dump already appears anywhere in it is not appended again.
        if (sb.indexOf(expressionDump) == -1)
        {
          sb.append(prefix);
          prefix = ", "; //$NON-NLS-1$
          sb.append(expressionDump);
        }
        bResult = true;
      }
    }

    return bResult ? sb.toString() : null;
  }

  /**
   * Depth is the number of MethodEntering elements minus the number of MethodExit elements among
   * the first pathIndex elements. The element at pathIndex itself is not counted. Example: for the
   * path [enter, a, enter, lock] with pathIndex 3, the counts go 1, 1, 2, and the loop then stops,
   * giving 2.
   */
  private int getDepthLevel(int pathIndex, SimulationBasedRuleEnforcer.RuleState ruleState)
  {
    int depthLevel = 0;
    int size = 0;
    for (Iterator<IPathElement> it = ruleState.getPath().iterator(); it.hasNext();)
    {
      IPathElement element = it.next();
      if (++size > pathIndex)
      {
        break;
      }
      if (element instanceof MethodEntering)
      {
        depthLevel++;
        continue;
      }
      if (element instanceof MethodExit)
      {
        depthLevel--;
        continue;
      }
    }
    return depthLevel;
  }

  private boolean pathEndsInsideEntryPoint(FlowPath path)
  {
    IModelMethod currentMethod = path.getLastPathElement().getCfgElement().getCfg().getMethod();
    // Returns true only for an entry point whose callers are all entry points too; an entry point
    // with no callers also returns true.
    if(!UFlags.isEntryPoint(currentMethod.getFlags()))
    {
      return false;
    }
    for(IModelMethod methodCaller : this.getPathBuildingEnvironment().getMethodCallGraph().getMethodsCallingMethod(currentMethod))
    {
      if(!UFlags.isEntryPoint(methodCaller.getFlags()))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks back from the acquireLock position and finds the nearest element
   * which exists in source code
   * @param firstLock index of acquireLock element in path
   * @return the nearest element with a source location at or before firstLock
   * (index 0 excluded), or null if there are no such elements
   */
  private IPathElement getCause(int firstLock, SimulationBasedRuleEnforcer.RuleState ruleState)
  {
    while(firstLock > 0)
    {
      IPathElement pathElement = ruleState.getPath().getElementPointer(firstLock).getPathElement();
      if(pathElement.getCfgElement().getSourceLocation() != null)
      {
        return pathElement;
      }
      firstLock--;
    }
    return null;
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state)
  {
    // Violation detection is left to the traversal base's detector; this rule reports its
    // violations from the path-builder listener instead.
    return new TraverseAllPathsBeginWithMethodLeaderViolationDetector(state);
  }

  /**
   * Violation that also carries the source-located element used as the cause when the violation is
   * presented.
   */
  private class UnreleasedLockViolation extends Violation
  {
    private final IPathElement _cause;

    public UnreleasedLockViolation(FinishedFlowPath path, IFlowPathElementPointer beginningPointer,
      IRuleEnforcer ruleEnforcer, String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType,
      IPathElement cause)
    {
      super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType);
      _cause = cause;
    }
  }
}
