/*
 * Reports when the same unknown value lands in the buffered parameter of two or more modelled
 * method calls on one path. Models read from the given streams mark which parameter of a method is
 * buffered. At each MethodExit, the detector reads that argument's value; if it is unknown, it
 * compares it with the values stored earlier on the path and then appends it. A repeat is reported
 * at once when the exit element has a source location; otherwise the report waits until a later
 * element that has one. Per-path lists live in MultipleBufferRuleState and are copied on deep
 * clone, so branches do not share them.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelElement;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rule which reports when the same unknown value is found in the buffered parameter of
 * more than one modelled method call on a path.
 *
 * @see UModels
 */
public class MultipleBufferRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    /**
     * Maps a method call to its buffered-parameter model descriptor, built once from the model
     * streams.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _bufferedParamMatcher;

    public MultipleBufferRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] modelUrls) {
        super(parameters, descriptor);

        // A single interpreter reads the "buffered_param" aspect, so the built model holds only
        // the BUFFERED_PARAM modeler that the matcher uses.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[1];
        aModelInterpreters[0] = new SimpleModelAspectInterpreter(ModelAspectId.BUFFERED_PARAM, "buffered_param");
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(modelUrls, aModelInterpreters);
        _bufferedParamMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.BUFFERED_PARAM));
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new MultipleBufferViolationDetector(state);
    }

    /**
     * Swapped in so each path carries the suspicious-value lists that postSimulation needs.
     */
    @Override
    protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
        return new MultipleBufferRuleState(startingPath, trackedSetFactory);
    }

    private final class MultipleBufferViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
        private MultipleBufferViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        public void postSimulation(IPathElement element) {
            super.postSimulation(element);
            
            MultipleBufferRuleState state = (MultipleBufferRuleState) getState();

            // A report held back from an element without a source location is issued at the first
            // later element that has one, and then the pending slot is cleared.
            if(state._delayedViolationIndex != -1 && element.getCfgElement().getSourceLocation() != null){
            	violateAndContinueFlow(state._delayedViolationMessage, state._noOfOmittedElements.get(state._delayedViolationIndex));
            	state._delayedViolationMessage = null;            	
            	state._delayedViolationIndex = -1;
            }
            	
            
            PathSimulationState pathState = getPath().getSimulationState();
            // Only method exits are checked, when the call has finished and its argument values
            // can be read.
            if (!(element instanceof MethodExit)) {
                return;
            }
            IMethodCall methodCall = ((MethodExit) element).getMethodCall();
            ModelMethodDescriptor descriptor = _bufferedParamMatcher.getAssociatedObject(methodCall, methodCall.getTargetMethod(), pathState);
            // A null result, such as for a call without a model or without a single buffered
            // argument, ends the check.
            ISimpleExpression expresion = UAffectedElement.getSingleAffectedElement(descriptor, methodCall, state);
            if (expresion == null) {
                return;
            }
            Value value = USimulationStateReading.getValue(pathState, expresion);
            // Only unknown values count as suspicious; known values are never compared or stored.
            if (value instanceof UnknownValue) {
                String sMessage = null;
                for(int i = 0; i< state._suspiciousValues.size(); i++){
                	// Slots already reported hold null and never match again, so each earlier call
                	// is reported at most once.
                	if(value.equals(state._suspiciousValues.get(i))){
                        // The message depends only on this call's value, so it is built once even
                        // when several earlier slots match.
                        if(sMessage == null)
                        	sMessage = getMessage(expresion, value);
                        if(element.getCfgElement().getSourceLocation() != null){
                        	violateAndContinueFlow(sMessage, state._noOfOmittedElements.get(i));	
                        }else{
                        	// Only one report can be pending; if several slots match here, the
                        	// last matching index is kept.
                        	state._delayedViolationIndex =  i;
                        	state._delayedViolationMessage = sMessage;
                        }
                        	
                		// The slot is cleared instead of removed, keeping its index aligned with
                		// _noOfOmittedElements.
                		state._suspiciousValues.set(i, null);
                	}                	
                }
                
                // Records the current path index, for example 6 when the path holds 7 elements,
                // together with the value at the same list position.
                state._noOfOmittedElements.add(getPath().getSize() - 1);
                state._suspiciousValues.add((UnknownValue) value);
            }
        }

        /**
         * Names the buffer through a visible variable whose region refers to the value, falling
         * back to the call's argument expression.
         */
        private String getMessage(ISimpleExpression expresion, Value value) {
            PathSimulationState pathState = getPath().getSimulationState();
            LValueRegionVisitor visitor = new LValueRegionVisitor(pathState.getReferringRegions(value));

            // Globals are visited before the call-stack variables, so a matching global is
            // preferred.
            pathState.getEnvironment().globals().visitSimpleLValueRegionPairs(visitor);

            for (IMethodVariables vars : pathState.getEnvironment().getCallsStackVariables()) {
                vars.visitSimpleLValueRegionPairs(visitor);
            }

            // The custom dumper qualifies global variables with their enclosing element.
            String sPresentation = UExpressionDumper.getPresentationForExpression(getPath(), visitor._var != null ? visitor._var : expresion, new MultipleBufferValueDumper());

            return UFormat.format(MultipleBufferRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[]{ sPresentation });
        }

        /**
         * Searches each visited variable's region and its sub-regions for one among the regions
         * that refer to the value.
         */
        private final class LValueRegionVisitor implements ISimpleLValueRegionVisitor {
            private final Collection<Region> _regions;
            private ILValue _var = null;

            LValueRegionVisitor(Collection<Region> regions) {
                _regions = regions;
            }

            public void visit(ISimpleLValue variable, Region region) {
                // The first visit that finds a match fixes the result; every later visit returns
                // at once.
                if (_var != null) {
                    return;
                }

                Map<Region, ILValue> regionMap = new HashMap<Region, ILValue>();
                RegionsUtil.getRegionWithSubRegions(getSimulationContext(), region, variable, regionMap);
                Iterator<Map.Entry<Region, ILValue>> iter = regionMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Region, ILValue> entry = iter.next();

                    // Temporaries are skipped because they are not useful names for the message.
                    if (entry.getValue() instanceof TemporaryVariable) {
                        continue;
                    }

                    if (_regions.contains(entry.getKey())) {
                        _var = entry.getValue();
                    }
                }
            }
        }
    }

    private static final class MultipleBufferValueDumper extends PathValueDumper {
        /**
         * For example, a global named buf inside an element with identifier Config shows as
         * Config.buf; without an enclosing element only buf is shown.
         */
        protected String dumpGlobalVariable(GlobalVariable var) {
            IModelElement element = var.getEnclosingElement();

            if (element != null) {
                return element.getIdentifier() + '.' + var.getName();
            } else {
                return var.getName();
            }
        }
    }

    private class MultipleBufferRuleState extends RuleState {
        /**
         * Path indices of earlier buffered calls, kept at the same positions as _suspiciousValues.
         */
        private List<Integer> _noOfOmittedElements = new ArrayList<Integer>();
        private List<UnknownValue> _suspiciousValues = new ArrayList<UnknownValue>();
        /**
         * Index into both lists of a report held back until an element with a source location; -1
         * means none is pending.
         */
        private int _delayedViolationIndex = -1;
        private String _delayedViolationMessage = null;

        public MultipleBufferRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
            super(path, trackedSetFactory);
        }

        public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        	MultipleBufferRuleState clone = (MultipleBufferRuleState) super.deepClone(clones);
            // New lists are made so that values added on one branch stay off the other; the
            // UnknownValue objects in them are shared.
            clone._noOfOmittedElements = new ArrayList<Integer>(_noOfOmittedElements);
            clone._suspiciousValues = new ArrayList<UnknownValue>(_suspiciousValues);

            return clone;
        }
    }
}
