/*
 * Callbacks that receive CFG values one at a time, each paired with a string key, with a separate
 * method per value kind: exception blocks, control flow elements, switch cases, expressions,
 * source locations, scopes, model ids, number types, strings and loop descriptors.
 * ICfgReadProcessor has a keyed read method for most of these kinds.
 */
package com.ellelia.flowanalysis.common.cfg.processor;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.IModelId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public interface ICfgProcessor {
    void processBlock(IExceptionBlock obj, String key);

    void processBlockArray(IExceptionBlock[] objs, String key);

    void processCfeArray(IControlFlowElement[] objs, String key);

    void processCfe(IControlFlowElement obj, String key);

    /**
     * Takes the same element type as processCfe, so the method chosen, not the value, selects how
     * the element is handled.
     */
    void processCfeId(IControlFlowElement obj, String key);

    void processCfeIdArray(IControlFlowElement[] objs, String key);

    void processSwitchCaseArray(SwitchCase[] switches, String key);

    /**
     * The only callback with no key argument.
     */
    void processSwitchCase(SwitchCase switchCase);

    void processExprArray(IExpression[] objs, String key);

    void processExpr(IExpression obj, String key);

    void processSourceLocation(SourceLocation obj, String key);

    void processScope(VariableVisibilityScope obj, String key);

    void processModelIdArray(IModelId<? extends IModelAtom>[] objs, String key);

    void processModelId(IModelId<? extends IModelAtom> obj, String key);

    /**
     * Map values may be any IExpression subtype, so maps of narrower expression types can be
     * passed without copying.
     */
    void processIntExprMap(Map<Integer, ? extends IExpression> map, String key);

    void processBigDecimal(BigDecimal value, String key);

    void processBigInteger(BigInteger value, String key);

    void processBoolean(boolean value, String key);

    void processInt(int value, String key);

    void processLong(long value, String key);

    void processIntArray(int[] objs, String key);

    void processString(String value, String key);

    void processLoopDescriptor(LoopDescriptor descriptor, String key);
}
