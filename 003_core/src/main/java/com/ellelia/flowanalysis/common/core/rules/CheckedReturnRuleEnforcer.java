/*
 * Shared region-tracking tests for rules that require a method result to be checked before use.
 * Each test works on the rule state's default tracked set of memory regions. Most tests widen both
 * the tracked regions and the regions of the expressions under test to include their subregions,
 * then look for any overlap. Subclasses call isTrackedRegionChecked, isTrackedRegionUsed and
 * isTrackedRegionReturned to classify a path element, and addAffectedToTracked to follow the value
 * through assignments. Calls to methods in the validatingMethods list count as checks rather than
 * uses.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class CheckedReturnRuleEnforcer extends ForwardRuleEnforcer {

    private static final String  VALIDATING_METHODS      = "validatingMethods";
    
    /**
     * Built from the validatingMethods parameter. A call to a matching method counts as a check of
     * its tracked arguments or target, and its arguments are not counted as uses.
     */
    private AbstractMethodMatcher<?> _validatingMethodMatcher = null;

    public CheckedReturnRuleEnforcer(ParameterizableMap checkerParams, IRuleDescriptor descriptor) {
        super(checkerParams, descriptor);
        List<IElementInfo> validatingMethods = checkerParams.getListValue(VALIDATING_METHODS);
        _validatingMethodMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.VALIDATING_METHOD_MODEL, validatingMethods, null, "", FAExtensions.getXmlModelElementFactory());
    }
    
    protected boolean isValidatingMethod(IModelMethod mm) {
        return _validatingMethodMatcher.match(mm);
    }
    
    /**
     * First collects every tracked region together with its subregions. It then expands each
     * ILValue in the list the same way and returns true on the first shared region. Expressions
     * that are not ILValues are skipped, and an empty list gives false. For example, if a struct s
     * is tracked and the list holds s.f, the region of s.f lies among s's subregions, so the
     * result is true.
     */
    private boolean isTrackedRegionAffected(SimulationBasedRuleEnforcer.RuleState ruleState,
                                    ISimulationContext context,
                                    List<ISimpleExpression> lValues) {
        
        TrackedSet tracked = ruleState.getDefaultTrackedSet();
        
        Set<Region> checkedRegions = new HashSet<Region>();
        final Set<Region> trackedRegions = tracked.getSnapshotSet();
        
        for (Iterator<Region> regIter=trackedRegions.iterator(); regIter.hasNext();) {
            Region region = regIter.next();
            USimulationState.getRegionWithSubRegions(context, region, checkedRegions);
        }
        
        for (Iterator<ISimpleExpression> iter = lValues.iterator(); iter.hasNext();)
        {
            ISimpleExpression lValue = iter.next();
            if(lValue instanceof ILValue) {
                final Set<Region> usedRegions = USimulationState.getRegionWithSubRegions(context, (ILValue)lValue);
                for (Iterator<Region> usedIter = usedRegions.iterator(); usedIter.hasNext();) {
                    Region region = usedIter.next();
                    if(checkedRegions.contains(region)) {
                        return true;    //variable is still tracked
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Only throw and return statements add a value to test. Any other element leaves the list
     * empty, which makes the result false.
     */
    protected boolean isTrackedRegionReturned(SimulationBasedRuleEnforcer.RuleState ruleState,
                                                 ISimulationContext context,
                                                 IPathElement pathElement) {
        List<ISimpleExpression> list = new ArrayList<ISimpleExpression>();
        if(pathElement instanceof IThrowStatement) {
            IThrowStatement returnStmt = (IThrowStatement)pathElement;
            list.add(returnStmt.getThrownValue());
        } else if(pathElement instanceof IReturnStatement) {
            IReturnStatement returnStmt = (IReturnStatement)pathElement;
            list.add(returnStmt.getReturnedValue());
        }
        if(isTrackedRegionAffected(ruleState, context, list)) {
            return true;    //variable is still tracked
        }
        return false;
    }
    
    /**
     * Builds the list of expressions this element reads. Dereferences, array accesses and field
     * accesses are added only when their own region is not already tracked. An array access always
     * adds its index, so a tracked value used as an index counts as a use. A method entry also
     * adds its arguments, unless the target is a validating method, and its target object.
     */
    protected boolean isTrackedRegionUsed(SimulationBasedRuleEnforcer.RuleState ruleState,
                                    ISimulationContext context,
                                    IPathElement pathElement) {
        List<ISimpleExpression> list = new ArrayList<ISimpleExpression>();
        // Takes the CFG element's accessed values as an array and walks them through a list view.
        for (Iterator<ISimpleExpression> valIter=Arrays.asList(pathElement.getCfgElement().getAccessedValues()).iterator();valIter.hasNext();) {
            ISimpleExpression val = valIter.next();
            if(val instanceof PointerDeref) {
                Region region = USimulationState.getRegion(context, (PointerDeref) val);
                if(!ruleState.getDefaultTrackedSet().contains(region)) {
                    list.add(val);
                }
                if(!ruleState.getDefaultTrackedSet().contains(region)) {
                    list.add(val);
                }
            } else if(val instanceof ArrayElementAccess) {
                ArrayElementAccess elementAccess = (ArrayElementAccess)val;
                list.add(elementAccess.getIndex());
                Region region = USimulationState.getRegion(context, (ArrayElementAccess) val);
                if(!ruleState.getDefaultTrackedSet().contains(region)) {
                    list.add(val);
                }
            } else if(val instanceof FieldAccess) {
                Region region = USimulationState.getRegion(context, (FieldAccess) val);
                if(!ruleState.getDefaultTrackedSet().contains(region)) {
                    list.add(val);
                }
            }
        }
        
        // For a validating method, the arguments are left out of the list because
        // isTrackedRegionChecked already treats that call as a check.
        if(pathElement instanceof MethodEntering) {
            MethodEntering methodEntering = (MethodEntering) pathElement;
            IMethodCall methodCall = methodEntering.getMethodCall();
            if(!isValidatingMethod(methodEntering.getTargetMethod())) {
                for (Iterator<ISimpleExpression> iter = Arrays.asList(methodCall.getParameters()).iterator(); iter.hasNext();)
                {
                    list.add(iter.next());
                }
            }
            //the call target counts as used as well
            list.add(methodCall.getTargetObject());
        }
        return isTrackedRegionAffected(ruleState, context, list);
    }
    
    /**
     * Three shapes count as a check. The first is a definition whose value is a comparison (an
     * inequality, or == or !=) with a tracked operand. The second is a conditional whose control
     * value is itself tracked. The third is a call to a validating method with a tracked argument
     * or target object. Any other element returns false.
     */
    protected boolean isTrackedRegionChecked(SimulationBasedRuleEnforcer.RuleState ruleState,
                                    ISimulationContext context,
                                    IPathElement ps) {
            
            TrackedSet tracked = ruleState.getDefaultTrackedSet();
            
            Set<Region> checkedRegions = new HashSet<Region>();
            final Set<Region> trackedRegions = tracked.getSnapshotSet();
            
            for (Iterator<Region> iter=trackedRegions.iterator(); iter.hasNext();) {
                Region region = iter.next();
                USimulationState.getRegionWithSubRegions(context, region, checkedRegions);
            }
            
            if(ps instanceof IDefinition) {
                IDefinition defs = (IDefinition)ps;
                IExpression definition = defs.getDefiningExpression();
                
                // Only binary comparisons qualify. For example, ok = (r != 0) is a check of r,
                // while sum = r + 1 returns false here.
                if(!(definition instanceof BinaryOperatorExpression)) {
                    return false;
                }
                
                BinaryOperatorExpression binExpr = (BinaryOperatorExpression) definition;
                BinaryOperator binOp = binExpr.getBinaryOperator();
                if (!(binOp instanceof InequalityOperator) &&
                    !UOperator.isAnyOf(binOp, UOperator.EQUAL_NOT_EQUAL))
                 {
                    return false;
                }
                
                for (Iterator<ISimpleExpression> vit = Arrays.asList(binExpr.getValues()).iterator(); vit.hasNext();) {
                    ISimpleExpression sexp = vit.next();
                    if(sexp instanceof ILValue) {
                        Region region = USimulationState.getRegion(context, (ILValue)sexp);
                        if(checkedRegions.contains(region)) {
                            return true;    //variable is still tracked
                        }
                    }
                }
            } else if(ps instanceof IConditional) {
                IConditional cond = (IConditional)ps;
                // A branch on a value that is not an ILValue, such as a constant, cannot be a
                // check of a tracked region.
                ISimpleExpression condVal = cond.getControlValue();
                if(!(condVal instanceof ILValue)) {
                    return false;
                }
                Region region = USimulationState.getRegion(context, (ILValue)condVal);
                // Unlike the other branches, this one looks for the exact region in the tracked
                // set, without expanding subregions.
                return ruleState.getDefaultTrackedSet().contains(region);
            } else if(ps instanceof  MethodEntering) {
                MethodEntering methodEntering = (MethodEntering) ps;
                if(!isValidatingMethod(methodEntering.getTargetMethod())) {
                    return false;
                }
                
                IMethodCall methodCall = methodEntering.getMethodCall();
                
                for (Iterator<ISimpleExpression> it = Arrays.asList(methodCall.getParameters()).iterator(); it.hasNext();) {
                    ISimpleExpression expr = it.next();
                    if(expr instanceof ILValue) {
                        Region region = USimulationState.getRegion(context, (ILValue)expr);
                        if(checkedRegions.contains(region)) {
                            return true; 
                        }
                    }
                }
                // The target object is tested as well, so calling a validating method on a tracked
                // object also counts as a check.
                if(methodCall.getTargetObject() instanceof ILValue) {
                    Region region = USimulationState.getRegion(context, (ILValue)methodCall.getTargetObject());
                    if(checkedRegions.contains(region)) {
                        return true;
                    }
                }
                
            }
            return false;
        }
    
    /**
     * Propagates tracking through copies. When the right-hand side of a simple assignment reads a
     * tracked region, the region of the assigned variable is added to the tracked set. For
     * example, after r = call(), the assignment x = r makes x tracked, so a later check of x also
     * clears r's obligation, because clearing empties the whole set.
     */
    protected void addAffectedToTracked(SimulationBasedRuleEnforcer.RuleState ruleState,
                                    ISimulationContext context,
                                    IPathElement pathElement) {
        if(pathElement instanceof ISimpleAssignment) {
            List<ISimpleExpression> list = new ArrayList<ISimpleExpression>();
            ISimpleAssignment bassign = (ISimpleAssignment)pathElement;
            list.clear();
            for (Iterator<ISimpleExpression> eit = Arrays.asList(bassign.getDefiningExpression().getValues()).iterator(); eit.hasNext();) {
                list.add(eit.next());
            }
            
            if(isTrackedRegionAffected(ruleState, context, list)) {
                ruleState.getDefaultTrackedSet().add(USimulationState.getRegion(context, bassign.getDefinedVariable()));   
            }
        }
    }

}
