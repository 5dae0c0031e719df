/*
 * Collects the rule state of each RuleListener held by a path's CompositeSimulationListener, and
 * returns an empty list when the simulation context holds any other kind of listener.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;

import java.util.ArrayList;
import java.util.List;

public class UCompositeRule
{

    public static List<SimulationBasedRuleEnforcer.RuleState> getRuleStates(FlowPath path)
    {
        if (!(path.getSimulationContext().getListener() instanceof CompositeSimulationListener)) {
            return new ArrayList<SimulationBasedRuleEnforcer.RuleState>();
        }

        CompositeSimulationListener listener = (CompositeSimulationListener)path.getSimulationContext().getListener();
        ISimulationListener[] listeners = listener.getListeners();
        // Sized for every listener, though only RuleListener entries are added, so the result may
        // be shorter than the listener array.
        List<SimulationBasedRuleEnforcer.RuleState> result = new ArrayList<SimulationBasedRuleEnforcer.RuleState>(listeners.length);

        // Listeners that are not RuleListener, such as other simulation listeners, are skipped.
        for (ISimulationListener compositeListener : listener.getListeners()) {
            if (compositeListener instanceof RuleListener) {
                RuleListener ruleListener = (RuleListener)compositeListener;
                result.add(ruleListener.getState());
            }
        }
        return result;
    }
}
