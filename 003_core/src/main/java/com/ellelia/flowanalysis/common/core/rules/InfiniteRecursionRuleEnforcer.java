/*
 * Reports a method as infinitely recursive when no path simulated from its entry reaches one of
 * its own terminal elements or is cancelled, and at least one call back into it was recorded. The
 * suspicious point matcher fires at each non-generated method leader, records that method's CFG,
 * resets the shared flags and opens the violation path. The detector then follows calls into every
 * method and appends each recursive call it meets to the violation path. Once paths are built,
 * postBuildPaths reads the shared flags and the violation path to decide whether to report.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

public class InfiniteRecursionRuleEnforcer extends ForwardRuleEnforcer
{
  public InfiniteRecursionRuleEnforcer(ParameterizableMap properties, IRuleDescriptor descriptor)
  {
    super( properties, descriptor );
    // The listener records whether the path builder cancelled any path. It is reset for each
    // analysed method and read as a reason to treat the method as possibly terminating.
    _pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
  }

  public IPathBuilderListener getPathBuilderListener()
  {
    return _pathBuilderListener;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state )
  {
    return new InfiniteRecursionSuspiciousPointMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state )
  {
    return new InfiniteRecursionViolationDetector( state );
  }

  public IPresentationProvider getPresentationProvider( IViolation violation )
  {
    // The violation path may hold several recursive call sites found on different paths, so it is
    // shown by a presenter built for multiple paths that share one cause.
    return new MultiplePathsWithSameCausePresentationProvider( violation.getPath() );
  }

  protected void postBuildPaths()
  {
    super.postBuildPaths();

    // A cancelled path leaves open whether the method can return, so it counts as a terminating
    // path and suppresses the report.
    if( !_bWasAnyPathOk && _pathBuilderListener.isAnyPathCancelled() )
    {
      _bWasAnyPathOk = true;
    }

    // The violation path grows only through the detector's pairs of call and exit elements. A size
    // of exactly 1 is treated as no recorded call, and then nothing is reported even though no
    // path was ok.
    if( !_bWasAnyPathOk && _violationPath.getSize() != 1 )
    {
      // The first message pattern receives the analysed method's name.
      String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[] { _methodCfg.getMethod()
          .getName() } );
      Violation violation = new Violation( _violationPath, _violationPath.getViolationBeginningPointer(), this,
          sMessage, 'P' );
      reportViolation( violation );
    }
  }


  public boolean canBeSuspiciousPointImpl( IPathElement pathElement )
  {
    IControlFlowElement cfele = pathElement.getCfgElement();
    // Generated code is excluded, so only methods with real source start a search.
    return (UControlFlowElement.isMethodLeader( cfele ) && !UCfeFlags.testFlag( cfele, UCfeFlags.GENERATED_CODE ));
  }

  private final class InfiniteRecursionSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher
  {
    InfiniteRecursionSuspiciousPointMatcher(RuleState ruleState)
    {
      super(ruleState);
    }

    public boolean preSimulation(IPathElement pathElement)
    {
      // A new search starts only at elements accepted by the enforcer's suspicious-point test, and
      // only while this matcher is active in the rule state.
      if (InfiniteRecursionRuleEnforcer.this.canBeSuspiciousPoint(pathElement))
      {
        RuleState state = getState();
        if (state.isActive(this))
        {
          // The CFG, the ok flag, the listener flag and the violation path are read by the
          // detector from the first element on. They must be reset before the search is activated,
          // or the previous method's result would carry over into this one.
          _methodCfg = pathElement.getCfgElement().getCfg();
          _bWasAnyPathOk = false;
          _pathBuilderListener.resetAnyPathCancelled();
          _violationPath = FlowPath.createPathWithInitializedPathBuildingContext( pathElement );
          state.activateViolationSearch();
        }
      }
      return super.preSimulation(pathElement);
    }
  }

  private final class InfiniteRecursionViolationDetector extends ForwardViolationDetector
  {
    private boolean _bViolationFound = false;

    InfiniteRecursionViolationDetector(RuleState ruleState)
    {
      super(ruleState);
      // Every called method is analysed and the exit guide is set not to exit, so recursion
      // reached through intermediate calls is also found.
      InfiniteRecursionRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
      InfiniteRecursionRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
    }

    /**
     * Does a linear scan with equals over every element of the path; it keeps the same call from
     * being appended twice.
     */
    private boolean contains( FlowPath path, IPathElement element )
    {
      for ( IFlowPathIterator it = path.iterator(); it.hasNext(); )
      {
        Object current = it.next();
        if ( element.equals( current ) )
          return true;
      }
      return false;
    }

    public boolean preSimulation( IPathElement pathElem )
    {
      _bViolationFound = false;

      if( pathElem instanceof MethodEntering )
      {
        MethodEntering methodEntering = (MethodEntering) pathElem;
        // Folds in cancellations seen so far, so that once any path was cancelled, later recursive
        // calls are no longer recorded.
        _bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();

        IModelMethod currentMethod = _methodCfg.getMethod();
        if( currentMethod.equals( methodEntering.getTargetMethod() ) && !_bWasAnyPathOk )
        {
          // Swaps in the last method entering on the current path that has a source location, so
          // the report points at real code. When there is none, the element gets default handling
          // and, by returning here, skips the termination check below.
          methodEntering = RecursiveFunctionRuleEnforcer.getLastEnterWithSourceLocation( getPath(), methodEntering );
          if( methodEntering == null )
          {
            return super.preSimulation(pathElem);
          }

          //the reported method invocation may occur many times in the current path,
          //so it is added to the violation path only once
          if ( !contains( _violationPath, pathElem ) )
          {
            _violationPath.addLast( methodEntering );
            _violationPath.addLast( new MethodExit( methodEntering.getMethodCall(), methodEntering.getTargetMethod() ) );
          }

          // The flag covers only the current element; shouldProcessFurther then stops this path at
          // the recursive call.
          _bViolationFound = true;
        }
      }

      // termination tracking
      IControlFlowElement cfe = pathElem.getCfgElement();
      // Only a terminal element of the analysed method itself proves a way out; terminals of
      // called methods do not count.
      if( cfe.getCfg().equals( _methodCfg ) )
      {
        if( UControlFlowElement.isMethodTerminal( cfe ) )
        {
          _bWasAnyPathOk = true;
        }
      }

      return true;
    }

    public boolean shouldProcessFurther()
    {
      _bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();
      // A path stops at a canceling instruction, at a recursive call, or as soon as any path is
      // known to terminate or was cancelled. A single way out already rules out the report, so no
      // further path is needed after that.
      return !isCancelingInstruction() && !_bWasAnyPathOk && !_bViolationFound;
    }
  }

  /**
   * CFG of the method whose leader started the current search; each entered method and each
   * terminal element is compared against it.
   */
  private IMethodCfg _methodCfg = null;
  /**
   * Shared by the matcher, the detector and postBuildPaths. It becomes true once any path reached
   * the analysed method's terminal or was cancelled, and from then on it disables both recording
   * and the report.
   */
  private boolean _bWasAnyPathOk = false;
  private NotifyCancelledPathsPathBuilderListener _pathBuilderListener = null;
  /**
   * Holds the starting point plus each distinct recursive call with its exit; it becomes the
   * reported path.
   */
  private FlowPath _violationPath = null;
}
