/*
 * Checks that each heap region in C++ code is freed the same way it was allocated, along every
 * path that starts at a method's leader. After each path element is simulated, the detector sends
 * it to one of three handlers. Assignments from new, new[] or a copy of a tagged pointer record
 * the region with an array, non-array or allocation-function tag. Deallocations and calls to
 * modeled free functions compare that tag with the kind of release and report a mismatch. The
 * per-path rule state holds the tracked sets and the tags, and it is cloned as paths branch.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CppProperResourceDeallocationRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
 // indicates that resource is an array
 private static final String _ARRAY=            "array";
 
 // indicates that resource is NOT an array
 private static final String _NON_ARRAY=        "nonArray";
 
 // indicates that resource is allocated by allocation function
 private static final String _ALLOCATION_FUNCTION = "allocationFunction";
 
 /**
  * Built once from the model stream; matches calls that the model lists as freeing memory.
  */
 private final IMethodCallMatcher<ModelMethodDescriptor> _freeFunctionMatcher;
 /**
  * Matches calls that the model lists as allocating memory; regions they affect get the
  * allocation-function tag.
  */
 private final IMethodCallMatcher<ModelMethodDescriptor> _allocationFunctionMatcher;

 protected CppProperResourceDeallocationRuleEnforcer(ParameterizableMap params, IRuleDescriptor enforcerDescriptor, InputStream model) {
   super(params, enforcerDescriptor);
   // The same model stream is read for two aspects, "freeMemory" and "allocation", and each
   // becomes the source of one matcher below.
   IModelersBuilder<ModelMethodDescriptor> modelersBuilder = UModels.buildModel(new InputStream[]{model}, new IModelInterpreter[]{
       new SimpleModelAspectInterpreter(ModelAspectId.FREE_MEMORY_MODEL, "freeMemory"),
       new SimpleModelAspectInterpreter(ModelAspectId.ALLOCATION_MODEL, "allocation")
   });
   _freeFunctionMatcher = new MethodCallMatcher(modelersBuilder.getModeler(ModelAspectId.FREE_MEMORY_MODEL));
   _allocationFunctionMatcher = new MethodCallMatcher(modelersBuilder.getModeler(ModelAspectId.ALLOCATION_MODEL));
 }

 protected ViolationDetector createViolationDetector(RuleState state) {
  return new CppProperResourceDeallocationVD(state);
 }
 
 protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
  return new ProperResourceDeallocationRuleState(startingPath, trackedSetFactory);
 }
 
 private class CppProperResourceDeallocationVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

  protected CppProperResourceDeallocationVD(RuleState ruleState) {
   super(ruleState);
  }

  /**
   * Tags the assigned variable's region by the defining expression: new[] gives array, plain new
   * gives non-array, and a copy of a tracked variable inherits that variable's tag. For example, p
   * = new int[4] tags p's region as array, and a later q = p tags q's region as array too.
   */
  private void handleAssignment(ISimpleAssignment assignment) {
   ProperResourceDeallocationRuleState ruleState = (ProperResourceDeallocationRuleState)getState();
   
   IExpression definingExpression =  assignment.getDefiningExpression();
   ILValue definedVariable = assignment.getDefinedVariable();
   Region definedVariableRegion = USimulationStateReading.getRegion(getState().getSimulationState(), definedVariable);
   // With no region for the target, nothing is tracked.
   if (definedVariableRegion != null) {
    if (definingExpression instanceof ArrayInitExpression) {
     ArrayInitExpression initExpression = (ArrayInitExpression)assignment.getDefiningExpression();
     Operator op = initExpression.getOperator();
     if (Operator.NEW.equals(op)) {
      // The index of the last path element is stored with the region. Later it is passed as the
      // omitted-elements count when a violation is reported; a path of size 5 stores 4.
      ruleState.addRegionToTrackedSet(definedVariableRegion, getPath().getSize() - 1,_ARRAY);
     }
    } else if (definingExpression instanceof AllocationExpression) {
     AllocationExpression allocationExpression = (AllocationExpression)definingExpression;
     Operator op = allocationExpression.getOperator();
     if (Operator.NEW.equals(op)) {
      ruleState.addRegionToTrackedSet(definedVariableRegion, getPath().getSize() - 1, _NON_ARRAY);
     }
    } else {
     // Only the first value of the expression is checked for a copied variable; an expression with
     // no values tags nothing.
     if(definingExpression.getValues().length>0){
      ISimpleExpression value = definingExpression.getValues()[0];
      if (value instanceof ILValue) {
       ILValue lValue = (ILValue)value;
       Region definingVariableRegion = USimulationStateReading.getRegion(getSimulationContext()
         .getSimulationState(), lValue);
       // The new region gets the source region's current tag, so a pointer copied several times
       // keeps the tag from the first allocation.
       if(ruleState.isRegionTracked(definingVariableRegion)){
        ruleState.addRegionToTrackedSet(definedVariableRegion, getPath().getSize() - 1, ruleState.getType(definingVariableRegion));
       }
      }
     }
    }
   }
  }

  /**
   * For each variable that a delete or delete[] accesses, finds the allocation tag and reports
   * when the kind of release does not match it.
   */
  private void handleDeallocation(IDeallocation deallocation) {
   ProperResourceDeallocationRuleState ruleState = (ProperResourceDeallocationRuleState)getState();
   ISimpleExpression[] accessedValues = deallocation.getAccessedValues();
   for (ISimpleExpression accessedValue : accessedValues) {
    if (accessedValue instanceof ILValue) {
     ILValue lValue = (ILValue)accessedValue;
     Region region = USimulationStateReading.getRegion(getState().getSimulationState(), lValue);
     String type = ruleState.getType(region);
     // When the variable's own region has no tag, the first tagged region that also refers to the
     // same target is used. This catches freeing through an alias that was never assigned
     // directly.
     if(type==null) {
      Region objectRegion = USimulationStateReading.getReferenceTarget(getState().getSimulationState(),region);
      Collection<Region>aliases = USimulationStateReading.getReferringRegions(getState().getSimulationState(),objectRegion);
      for (Region r:aliases) {
       type = ruleState.getType(r);
       if(type!=null){
        break;
       }
      }
     }
     // A tag alone is not enough: the accessed region must still be in a tracked set. The tag map
     // keeps entries after removal.
     if (ruleState.isRegionTracked(region) && type!=null) {
      // flag 8 marks an array deallocation
      if((type.equals(_ARRAY) && !UControlFlowElement.checkFlag(deallocation, UCfeFlags.DEALLOCATION_ARRAY)) 
        ||(type.equals(_NON_ARRAY) && UControlFlowElement.checkFlag(deallocation, UCfeFlags.DEALLOCATION_ARRAY))
        || (type.equals(_ALLOCATION_FUNCTION))){ 
       // Reports for new[] freed by delete, new freed by delete[], or any allocation-function
       // region freed by delete or delete[]. The message is formatted from pattern 0 with the
       // freed expression.
       violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{
         UExpressionDumper.getPresentationForExpression(getPath(),
           accessedValue) }), ruleState.getOmittedElements(region));
      }
      // The tracked set is cleared whether or not a violation was reported, so a later release of
      // the same region is not checked again on this path.
      ruleState.removeRegion(region);
     }
    }
   }
  }
  
  /**
   * On return from a call, a modeled free function applied to a region from new or new[] is
   * reported. Then any region a modeled allocation function affects is tagged. The free check runs
   * first, so a call matching both models reports only tags set before it.
   */
  private void handleMethodExit(MethodExit methodExit) {
   final ProperResourceDeallocationRuleState ruleState = (ProperResourceDeallocationRuleState)getState();
   final IMethodCall methodCall = methodExit.getMethodCall();
   UAffectedElement.invokeActionOnAffectedElement(_freeFunctionMatcher, methodCall, getState(), false, new AbstractAffectedElementListener() {
    public void performAction(ILValue lValue, Region region) {
     String type = ruleState.getType(region);
     if (ruleState.isRegionTracked(region) && type!=null && !_ALLOCATION_FUNCTION.equals(type)) { 
      violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{
        UExpressionDumper.getPresentationForExpression(getPath(),
          lValue) }), ruleState.getOmittedElements(region));
     }
    }
   });
   UAffectedElement.invokeActionOnAffectedElement(_allocationFunctionMatcher, methodCall, getState(), false, new AbstractAffectedElementListener() {
    public void performAction(ILValue lValue, Region region) {
     // No Operator check here: every region the allocation matcher reports is tagged, and a delete
     // of it is reported later.
     ruleState.addRegionToTrackedSet(region, getPath().getSize()-1, _ALLOCATION_FUNCTION);
    }
   });
  }

  /**
   * The base processing runs before the handlers, and each element goes to at most one of them.
   */
  public void postSimulation(IPathElement element) {
   super.postSimulation(element);
   if (element instanceof ISimpleAssignment) {
    handleAssignment((ISimpleAssignment)element);
   } else if (element instanceof IDeallocation) {
    handleDeallocation((IDeallocation)element);
   } else if (element instanceof MethodExit) {
    handleMethodExit((MethodExit)element);
   }
  }
 }
 
 /**
  * Holds, for one path, the tracked regions with their stored path sizes and a separate map from
  * region to allocation tag.
  */
 private class ProperResourceDeallocationRuleState extends RuleState {


  public ProperResourceDeallocationRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
   super(path, trackedSetFactory);
  }
  
  private static final String PATH_SIZE = "pathSize"; //$NON-NLS-1$
  
  /**
   * removeRegion does not remove entries from this map, so getType can return a tag for a region
   * that is no longer tracked.
   */
  private Map<Region,String> _regionToStringMap = new HashMap<Region,String>();

  /**
   * Each region takes the first empty tracked set, so every tracked region has its own set holding
   * only it and its path size.
   */
  public void addRegionToTrackedSet(Region region, int pathSize, String type) {
   TrackedSet trackedSet = getFirstEmptyTrackedSet();
   trackedSet.add(region);
   trackedSet.addValue(PATH_SIZE, pathSize);
   _regionToStringMap.put(region, type);
  }
  
  public boolean isRegionTracked(Region region) {
   for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
    if (trackedSet.contains(region)) {
     return true;
    }
   }
   return false;
  }
  
  /**
   * Returns the path size stored with the region's set, or 0 when the region is not tracked.
   */
  public int getOmittedElements(Region region) {
   for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
    if (trackedSet.contains(region)) {
     return ((Integer)trackedSet.getValue(PATH_SIZE)).intValue();
    }
   }
   return 0;
  }
  
  public String getType(Region region){
   return _regionToStringMap.get(region);
  }

  /**
   * Clears every set that contains the region; the cleared sets can then be reused by
   * getFirstEmptyTrackedSet.
   */
  public void removeRegion(Region region) {
   for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
    if (trackedSet.contains(region)) {
     trackedSet.clear();
    }
   }
  }
  
  /**
   * The tag map is copied into a new HashMap so tags added on one branch do not appear on another.
   * The Region keys themselves are shared.
   */
  public IDeepCloneable deepClone(IdentityHashMap visited) throws CloneNotSupportedException{
   ProperResourceDeallocationRuleState clone = (ProperResourceDeallocationRuleState)super.deepClone(visited);
   clone._regionToStringMap = new HashMap<Region, String>(this._regionToStringMap);
   return clone;
  }
 }
}
