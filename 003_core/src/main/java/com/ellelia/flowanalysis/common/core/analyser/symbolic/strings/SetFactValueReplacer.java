/*
 * Replaces values inside an n-ary expression fact, forwarding the replacements, fact and context
 * to its superclass. The four integer constants match, in order, the operands SetMethodProcessor
 * puts into its fact: destination, result size, input size and trailing zero.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFactValueReplacer;

public class SetFactValueReplacer extends NAryExpressionFactValueReplacer {

    //TODO change to enums

    public static final int DESTINATION = 0;

    public static final int SIZE_AFTER_SET = 1;

    public static final int MAXIMUM_SIZE = 2;

    public static final int ZERO_TERMINATED_VALUE = 3;

    public SetFactValueReplacer(Modifications replacements, NAryExpressionFact fact, ISimulationContext context) {
        super(replacements, fact, context);
    }

    @Override
    protected void onFactChanged() {
        //TODO implement
    }

    @Override
    protected void replaceLeftHandSide(Value newValue) {
        //TODO implement 
    }

}
