/*
 * Reports lock releases on regions the current path never acquired. On entering a modelled acquire
 * call, the locked regions go into the first empty tracked set; a later release must remove its
 * region from some tracked set, and a condition wait needs the region still tracked. If the lock
 * simulator finds the last acquire failed, that set is cleared, and after each acquire returns,
 * LockSimulator sets constraints on the exit. Messages raised on elements without a source
 * location are held in the rule state and reported at the next element that has one.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgFlags;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.rules.ILockSimulatorRuleStateExtension;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.LockSimulator;
import com.ellelia.flowanalysis.common.core.rules.LockSimulatorRuleStateExtension;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Rule enforcer based on the lock simulator that reports releasing locks which
 * are not held. Lock acquire, release and condition wait functions are read
 * from the configured models.
 */
public class ReverseLockRuleEnforcer
  extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

  /**
   * The three matchers come from the mutex models built by the multithreading parameters, keyed by
   * the open, close and condition-wait aspects.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _lockAcquireMatcher;
  private final AbstractMethodMatcher<ModelMethodDescriptor> _lockReleaseMatcher;
  private final AbstractMethodMatcher<ModelMethodDescriptor> _waitCondLockMatcher;
               /**
                * Nesting depth of ReverseLockRuleState.deepClone calls; it is shared by every
                * state of this enforcer, so only the outermost clone copies the lock simulator
                * extension.
                */
               int _deepClonelevel= 0;
  
  private static final String _LOCK_GUARD          = "std::lock_guard"; //$NON-NLS-1$
  private static final String _CONDITION_VARIABLE  = "std::condition_variable"; //$NON-NLS-1$
  
  public ReverseLockRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                           ParameterizableMap parameters,
                           IRuleDescriptor descriptor )
  {

    super( parameters, descriptor ); 

    IModelersBuilder<ModelMethodDescriptor> locksModelers = 
      multiThreadingParams.getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ) );

    _lockAcquireMatcher = locksModelers.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    _lockReleaseMatcher = locksModelers.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
    _waitCondLockMatcher =  locksModelers.getModeler( ModelAspectId.WAIT_COND_LOCK_MODEL );
  }


  @Override
  protected ViolationDetector createViolationDetector(RuleState ruleState)
  {
    return new ReverseLockViolationDetector(ruleState);
  }



  @Override
  protected RuleState createRuleState(FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory)
  {
    return new ReverseLockRuleState( startingPath, trackedSetFactory ); 
  }
  
  
  
  private class ReverseLockViolationDetector
  extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    protected ReverseLockViolationDetector(RuleState ruleState)
    {
      super(ruleState);
    }
    /**
     * If the last lock attempt (e.g. try_lock) turned out to be unsuccessful,
     * forgets the regions tracked for it.
     */
    private void handlePossibleUnsuccessfulLock()
    {
      ReverseLockRuleState state = (ReverseLockRuleState)getState();
      if( new LockSimulator().wasLastLockUnsuccessful(
        state._extension, getPath(), getPathBuildingEnvironment() ))
      {
        state._extension.setLastPath( null );
        ArrayList<TrackedSet> trackedSets = state.getTrackedSetsArrayList();
        // The index is checked against the current set count; -1 means the last acquire tracked no
        // region, so nothing is cleared.
        if( state._lastLockSetIndex >= 0 && state._lastLockSetIndex < trackedSets.size() ){
          TrackedSet set = trackedSets.get( state._lastLockSetIndex );
          set.clear();
        }
        // Reset so the same failed acquire clears its set at most once.
        state._lastLockSetIndex = -1;
      }
    }
    
    
    
    private boolean isItGoodPlaceToViolate()
    {      
      IModelMethod method  =  getPath().getLastPathElement().getCfgElement().getCfg().getMethod();
      // Elements inside a method matched by the release model never report a violation.
      if(  ReverseLockRuleEnforcer.this._lockReleaseMatcher.match( method ))
        return false;
      
      int callStackSize =  getPath().getSimulationState().getEnvironment().getCallsStackVariables().size();
      // Size 1 means the element is in the starting method, where any unmatched release is
      // reported; size 2 allows one level into a code-model method, unless it is a destructor of a
      // type other than std::lock_guard.
      if (callStackSize == 1)
      {
        return true;
      }
      else if (callStackSize == 2 && UCfgFlags.isCodeModel( getPath().getLastPathElement().getCfgElement().getCfg())&& !isCodeModelMethodWithImpossibleRevlockViolation(method))
      {      
        return true;
      }
      return false;
    }
    private boolean isCodeModelMethodWithImpossibleRevlockViolation(IModelMethod method)
    {
      // For example, a std::lock_guard destructor at stack depth 2 can still report, while any
      // other type's destructor cannot.
      return ( UFlags.isDestructor(method.getFlags())&&!_LOCK_GUARD.equals(UModelType.getFullyQualifiedName(method.getDeclaringType())));
    }
    
    private void setMessageForCodeModelViolation(MethodExit methodExit)
    {
      IMethodCall methodCall = methodExit.getMethodCall();
      ITyped target = methodCall.getTargetObject();
      ReverseLockRuleState state = (ReverseLockRuleState)getState();
      if (target != null)
      {
        // For std::condition_variable the message names the first argument dereferenced rather
        // than the condition variable object; with no target object the pending message stays
        // unchanged.
        if((_CONDITION_VARIABLE).equals(UModelType.getFullyQualifiedName(methodCall.getTargetMethod().getDeclaringType()))){
          state._sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[1], new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), ((ILValue)methodCall.getDescriptor().getParameters()[0]).getPointerDeref())} );
        }else{
        state._sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[1], new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), target)} );
        }
      }
    }
    
    
    @Override 
    public boolean preSimulation( IPathElement pathElement )
    {
      // Runs first so a failed acquire from the previous element is forgotten before any release
      // below is checked against the tracked sets.
      handlePossibleUnsuccessfulLock();
      ReverseLockRuleState state = ((ReverseLockRuleState)getState());
      // A pending message is rewritten with the second pattern at the exit of a call whose graph
      // is not a code model, naming the object the call was made on.
      if( state._sMessage != null && pathElement instanceof MethodExit && !UCfgFlags.isCodeModel( pathElement.getCfgElement().getCfg())) 
        setMessageForCodeModelViolation((MethodExit)pathElement);
      // The pending message is reported once, at the first element with a source location, and
      // then cleared.
      if( state._sMessage != null &&  pathElement.getCfgElement().getSourceLocation() != null){
        violateAndContinueFlow( state._sMessage );
        state._sMessage = null;
      }
 
      if ( !(pathElement instanceof MethodEntering) ){
        return super.preSimulation( pathElement );
      }

      MethodEntering methodEntering   = (MethodEntering)pathElement;
      IModelMethod methodModel        = methodEntering.getTargetMethod();




      ModelMethodDescriptor methodDescriptor =
        _lockAcquireMatcher.getAssociatedObject( methodModel );

      if( methodDescriptor != null ){
        List<ISimpleExpression> affectedElements = UAffectedElement.getAffectedElements(
          methodDescriptor,
          methodEntering.getMethodCall(),
          getState() );

        Set<Region> regions =
          UAffectedElement.getRegions( affectedElements, getState() );

        // Reset on each acquire so a failed attempt can only clear the set filled by this call;
        // with no regions the index stays -1.
        state._lastLockSetIndex = -1;
        if( regions.size() > 0 ){
          TrackedSet lockSet = state.getFirstEmptyTrackedSet();
          lockSet.addAll( regions );
          state._lastLockSetIndex = state.getTrackedSetsArrayList().indexOf( lockSet );
        }
      
      }
      
      

      methodDescriptor =
        _lockReleaseMatcher.getAssociatedObject( methodModel );
      // newAcquire becomes true whenever the release model does not match, even if the wait model
      // misses too; the descriptor is then null and the block below is skipped.
      boolean newAcquire = false;
      if(methodDescriptor == null){
        methodDescriptor =
          _waitCondLockMatcher.getAssociatedObject( methodModel );
          newAcquire = true;
      }
      if( methodDescriptor != null ){
        List<ISimpleExpression> affectedElements = UAffectedElement.getAffectedElements(
          methodDescriptor,
          methodEntering.getMethodCall(),
          getState() );

        Iterator<ISimpleExpression> iter = affectedElements.iterator();
        while( iter.hasNext() ){
          ISimpleExpression unBoxedExpr = iter.next();

          Region region = UAffectedElement.getRegion( unBoxedExpr, (ReverseLockRuleState)getState() );
          if( region == null ){
            continue;
          }
          boolean bViolate = true;
          // For a release the region is removed from the first tracked set holding it; for a wait
          // it must be held but stays tracked. Either way, no set holding it means a violation.
          for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ){
            if (!newAcquire)
            {
              if( trackedSet.remove( region ) ){               
                bViolate = false;
                break;
              }
            } 
            else if (newAcquire)
            {
              if( trackedSet.contains( region ) ){               
                bViolate = false;
                break;
              }
            }
          }
          // The depth check comes after the set update, so a release is still removed from its set
          // even where no violation may be reported.
          if (isItGoodPlaceToViolate()!=true)
          {
            bViolate = false;
          }
          
          if( bViolate ){
            String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), unBoxedExpr)} );
            // Without a source location the message is kept for a later element; a second message
            // raised before then overwrites the first.
            if( pathElement.getCfgElement().getSourceLocation() == null ){
              state._sMessage = sMessage;              
            }else {
              violateAndContinueFlow( sMessage );
            }
          }
        }
      }
        return super.preSimulation(pathElement);
    }
    
    @Override
    public void postSimulation( IPathElement pathElement )
    {
      super.postSimulation( pathElement );
 
      if( pathElement instanceof MethodExit ){
        MethodExit methodExit = (MethodExit)pathElement;
        IModelMethod methodModel        = methodExit.getTargetMethod();

        ModelMethodDescriptor methodDescriptor = 
          _lockAcquireMatcher.getAssociatedObject( methodModel );

        if( methodDescriptor != null ){
          // Only exits of acquire methods add constraints, and only after the parent has simulated
          // the element.
          LockSimulator.setConstraints(
          methodExit,
          methodDescriptor,
          ((ReverseLockRuleState)getState())._extension,
          getPath() );
        }
      }
    }
  }



  private class ReverseLockRuleState
  extends RuleState
  {
    /**
     * Each state keeps its own lock simulator data; deepClone copies it only at the outermost
     * clone level.
     */
    private ILockSimulatorRuleStateExtension _extension = new LockSimulatorRuleStateExtension();
    private String _sMessage = null;
    private int _lastLockSetIndex = -1;
    public ReverseLockRuleState( FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory )
    {
      super( path, trackedSetFactory );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException
    {
      ReverseLockRuleState clone =  (ReverseLockRuleState)super.deepClone( clones );

      // The counter lives on the enclosing enforcer, so a nested deepClone reached through
      // super.deepClone sees level 2 and leaves clone._extension as super.deepClone set it.
      _deepClonelevel++;
      if( _deepClonelevel == 1 ){
        clone._extension = (ILockSimulatorRuleStateExtension)_extension.deepClone( clones );
      }
      _deepClonelevel--;
      return clone;
    }
  }
}
