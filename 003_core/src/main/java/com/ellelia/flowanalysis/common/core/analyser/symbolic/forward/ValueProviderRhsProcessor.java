/*
 * Supplies the assignment simulator for right-hand sides that are value providers.
 * UDefinitionSimulator picks it only after the simple, operator, cast and allocation cases fail to
 * match.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ValueProviderAssignmentSimulator;

/**
 * Processes {@link IValueProvider} expressions.
 *
 */
public final class ValueProviderRhsProcessor implements IRhsProcessor {
    private ValueProviderRhsProcessor() {
    }

    /**
     * {@inheritDoc}
     *
     * @return <code>ValueProviderAssignmentSimulator</code> for the value provider expression.
     */
    @Override
    public IAssignmentSimulator process(IExpression expression, ISimulationContext context) {
        // The cast holds because this processor is chosen only for IValueProvider expressions; a
        // new simulator is made on each call.
        return new ValueProviderAssignmentSimulator((IValueProvider) expression);
    }

    public static final ValueProviderRhsProcessor INSTANCE = new ValueProviderRhsProcessor();
}
