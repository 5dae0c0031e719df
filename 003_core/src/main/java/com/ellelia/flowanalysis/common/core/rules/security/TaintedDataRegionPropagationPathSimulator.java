/*
 * Simulates a sequence of path elements for the tainted-data security rule, letting a violation
 * detector prepare for each element before it is visited. The constructor sets up a one-element
 * checker as the executor and creates a detector bound to the given enforcer and rule state.
 * createStartingPath builds a flow path and its simulation context from a first element. simulate
 * then extends that path element by element and processes each one, stopping at the first failure.
 * Each process call records loop and current-element state in the context, then runs loop
 * pre-simulation, detector preparation, the element visit and loop simulation, in that order.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.List;

public class TaintedDataRegionPropagationPathSimulator extends PathElementSimulator {

    private final OneElementChecker _executor;
    
    private final CommonTaintedDataRuleEnforcer.TaintedDataViolationDetector _violationDetector;
    
    public TaintedDataRegionPropagationPathSimulator(SimulationBasedRuleEnforcer.RuleState state, CommonTaintedDataRuleEnforcer enforcer) {
        // The checker is kept in a field as well as handed to setExecutor, so process can call
        // visit on it directly.
        _executor = new OneElementChecker(createPathElementExecutor());
        setExecutor(_executor);
        
        // Inner-class creation ties the detector to this enforcer instance.
        _violationDetector = enforcer.new TaintedDataViolationDetector(state);
    }

    public CommonTaintedDataRuleEnforcer.TaintedDataViolationDetector getViolationDetector() {
        return _violationDetector;
    }
    
    @Override
    public boolean process(ISimulationContext context, IFlowPathElementPointer pathElement) {
        IPathElement element = pathElement.getPathElement();
        try {
            ILoopExecutor loopExecutor = context.getLoopExecutor();
            LoopDescriptor loopDescriptor = element.getCfgElement().getLoopDescriptor();
            context.setLoopBeginning(loopDescriptor, element);
            // Set current element in context.
            context.setCurrentElement(pathElement);
            initializeSimulationContext(context, pathElement);
            
            prepareElementForSimulation();
            loopExecutor.preSimulate(context);
            // Let the violation detector prepare before simulation.
            _violationDetector.preSimulation(element);
            _executor.visit(element);
            loopExecutor.simulate(context);
            return true;
        } catch (Throwable ex) {
            Logger.INSTANCE.warn("Exception during presentation run for BD-SECURITY rule: " + ex); //$NON-NLS-1$
            return false;
        }
    }
    
    public static FlowPath createStartingPath(IPathElement element){
        FlowPath result = FlowPath.createPathWithInitializedPathBuildingContext(element);
        // Create a simulation context for new element.
        result.setSimulationContext(new PathSimulationContext(result));
        USimulationContext.prepareForSimulation(result);
        return result;
    }
    
    public void simulate(FlowPath path, List<IPathElement> elements, PathBuildingEnvironment environment) {
        // The first element is not appended but processed as the path's current last element. For
        // [a, b, c], a is processed as it stands, then b and c are each added before processing.
        boolean bFirst = true;
        for (IPathElement element : elements) {
            if (bFirst) {
                bFirst = false;
            } else {
                path.addLast(element);
            }
            
            if (!process(path.getSimulationContext(), path.getLastElementPointer())) {
                break;
            }
        }
    }
}
