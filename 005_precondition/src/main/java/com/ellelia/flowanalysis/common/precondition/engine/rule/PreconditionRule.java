/*
 * Defines the precondition rule under the id "UTA". Enforcement is done by a
 * PreconditionRuleEnforcer built from the settings given to the constructor. The rule data ignores
 * both processing and merging, so nothing is collected through it. Its post-processor only tells
 * the current results controller that the rule has finished, and it reports no violations.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.parser.PreConditionDescription;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.precondition.io.output.controller.IPreconditionResultsController;
import com.ellelia.flowanalysis.common.precondition.io.output.controller.PreconditionResultsControllerFactory;

import java.util.Collections;
import java.util.List;

public class PreconditionRule  extends Rule {

    private final IPreconditionSettings _preconditionSettings;

    public PreconditionRule(IPreconditionSettings preconditionSettings) {
        super( "UTA", new PreConditionDescription());
        _preconditionSettings = preconditionSettings;
    }

    public String[] getErrorMessagePatterns() { return null; }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // A new enforcer is built on each call and receives the settings and this rule; params is
        // not used.
        return new PreconditionRuleEnforcer( _preconditionSettings, this );
    }

    public boolean usesViolationValidation() { return false; }

    public RuleEnforcerData<Object> createNewRuleData() {
        return new PreconditionRuleData();
    }

    /**
     * Its processData and merge do nothing, so its only effect is to supply the post-processor
     * below.
     */
    private class PreconditionRuleData extends RuleEnforcerData<Object> {
        private static final long serialVersionUID= 4293836445164779182L;

        public PreconditionRuleData() {
            super(new PreconditionRulePostProcessor());
        }

        @Override
        public void processData(Object data) {}

        @Override
        public void merge(RuleEnforcerData<Object> other) {}
    }

    private static class PreconditionRulePostProcessor implements IRulePostProcessor {
        private static final long serialVersionUID= 5218387582540311768L;

        public PreconditionRulePostProcessor() {
        }

        @Override
        public List<FAViolation>  postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData ) {
            // The controller comes from the factory's shared instance, so the notification reaches
            // whichever controller that factory returns at this moment.
            final IPreconditionResultsController controller = PreconditionResultsControllerFactory.INSTANCE.getController();
            controller.onRuleFinished();

            //For now return empty violations
            return Collections.emptyList();
        }
    }
}
