/*
 * Rewrites precondition arguments so that a field read on a boxed Java wrapper object becomes a
 * call to that wrapper's unboxing method, for example intValue() for java.lang.Integer.
 * postProcess walks each condition's two arguments through tryToReplaceArgument. That method
 * recurses into complex arguments, method-call and allocation parameters, and array indexes. It
 * returns null when nothing at that level is replaced. Replacements are written back into the
 * existing Condition and argument objects in place, and each new method-call argument is
 * registered in the Trace. The class is a stateless singleton, apart from its fixed type-to-method
 * map.
 */
package com.ellelia.flowanalysis.common.precondition.engine.post;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ComplexArgument;
import com.ellelia.flowanalysis.common.precondition.argument.FieldAccessArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;

import java.util.HashMap;
import java.util.List;

public class BoxedTypesReplacement {
    
    /**
     * Keys are fully qualified wrapper class names, and values are the unboxing-method signatures
     * placed into the generated MethodCallArgument.
     */
    private BoxedTypesReplacement() {
        _typeToMethod.put("java.lang.Integer","intValue()");
        _typeToMethod.put("java.lang.Boolean","booleanValue()");
        _typeToMethod.put("java.lang.Byte","byteValue()");
        _typeToMethod.put("java.lang.Character","charValue()");
        _typeToMethod.put("java.lang.Double","doubleValue()");
        _typeToMethod.put("java.lang.Float","floatValue()");
        _typeToMethod.put("java.lang.Long","longValue()");
        _typeToMethod.put("java.lang.Short","shortValue()");
    }
    
    public static BoxedTypesReplacement get() {
        return INSTANCE;
    }
    
    /**
     * The list is walked from last to first. No condition is added or removed, so the order only
     * changes the order in which new method-call arguments reach the trace.
     */
    public void postProcess(List<Condition> conditions,
            Trace trace) {
        
        int size = conditions.size();

        for (int i = size - 1; i >= 0; i--) {
            Condition condition = conditions.get(i);
            postProcess(condition, trace);
        }
    }

    private void postProcess(Condition condition, Trace trace) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
        Argument newFirst = tryToReplaceArgument(first, trace);
        Argument newSecond = tryToReplaceArgument(second, trace);
        // A null result means the argument was left as is. For complex, call, allocation and array
        // arguments the same object comes back already mutated, so resetting it is harmless.
        if (newFirst != null) {
            condition.setFirst(newFirst);
        }
        if (newSecond != null) {
            condition.setSecond(newSecond);
        }
    }

    private Argument tryToReplaceArgument(Argument argument, Trace trace) {
        if (argument instanceof FieldAccessArgument) {
            return tryToReplaceFieldAccessArgument((FieldAccessArgument) argument, trace);
        }
        if (argument instanceof ComplexArgument) {
            return tryToReplaceConditionArgument((ComplexArgument) argument, trace);
        }
        if (argument instanceof MethodCallArgument) {
            return tryToReplaceMethodCallArgument((MethodCallArgument) argument, trace);
        }
        if (argument instanceof ArrayElementAccessArgumentNew) {
            return tryToReplaceArrayElementAccessArgument ((ArrayElementAccessArgumentNew) argument, trace);
        }
        if (argument instanceof AllocationArgument) {
            return tryToReplaceAllocationArgument((AllocationArgument) argument, trace);
        }
        // Other argument kinds, such as constants and plain l-values, are never rewritten and are
        // not descended into.
        return null;
    }

    /**
     * The wrapper type comes from the underlying l-value's parent. If the parent's type is, say,
     * java.lang.Integer, the result is a call of "intValue()" on the argument-level parent, typed
     * as the original field access. A non-wrapper parent returns null and the parent itself is not
     * searched further.
     */
    private Argument tryToReplaceFieldAccessArgument(FieldAccessArgument fieldAccessArgument, Trace trace) {
        FieldAccess fieldAccess = fieldAccessArgument.getFieldAccess();
        ILValue parentValue = fieldAccess.getParent();
        IModelGeneralType parentValueType = parentValue.getType();
        String sParentValueTypeName = parentValueType.getName();
        String sMethodSigneture = _typeToMethod.get(sParentValueTypeName);
        if (sMethodSigneture == null) {
            return null;
        }
        MethodCallArgument mcArg = new MethodCallArgument (fieldAccessArgument.getParent(), sMethodSigneture, fieldAccessArgument.getType());
        // The new argument is registered in the trace so later trace lookups can find it.
        trace.putMethodCallArgument(mcArg);
        return mcArg;
    }
    
    private Argument tryToReplaceConditionArgument(ComplexArgument conditionArgument, Trace trace) {
        Argument first = conditionArgument.getFirst();
        Argument second = conditionArgument.getSecond();
        Argument newFirst = tryToReplaceArgument(first, trace);
        Argument newSecond = tryToReplaceArgument(second, trace);
        if (newFirst != null) {
            conditionArgument.setFirst(newFirst);
        }
        if (newSecond != null) {
            conditionArgument.setSecond(newSecond);
        }
        // The complex argument is always returned, even when neither side changed.
        return conditionArgument;
    }

    private Argument tryToReplaceMethodCallArgument(MethodCallArgument methodCallArgument, Trace trace) {
        Argument[] params = tryToReplaceParameters(methodCallArgument.getParams(), trace);
        methodCallArgument.setParams(params);
        return methodCallArgument;
    }
    
    private Argument tryToReplaceAllocationArgument(AllocationArgument allocationArgument, Trace trace) {
        Argument[] params = tryToReplaceParameters(allocationArgument.getParams(), trace);
        allocationArgument.setParams(params);
        return allocationArgument;
    }

    /**
     * The params array is updated in place and the same array is returned, so the setParams call
     * that follows stores the same array.
     */
    private Argument[] tryToReplaceParameters(Argument[] params, Trace trace) {
        for (int i = 0; i < params.length; i++) {
            Argument newArgument = tryToReplaceArgument(params[i], trace); 
            if (newArgument != null) {
                params[i] = newArgument;
            }
        }
        return params;
    }
    
    /**
     * Only the index is rewritten; the array being indexed is left untouched.
     */
    private Argument tryToReplaceArrayElementAccessArgument(ArrayElementAccessArgumentNew argument, Trace trace) {
        Argument indexArgument = argument.getIndexArgument();
        Argument newIndexArgument = tryToReplaceArgument(indexArgument, trace);
        if (newIndexArgument != null) {
            argument.setIndexArgument(newIndexArgument);
        }
        return argument;
    }
    /**
     * Filled once in the private constructor and only read afterwards.
     */
    private HashMap<String, String> _typeToMethod = new HashMap<String, String>();

    /**
     * Eagerly created at class load, so get() never returns null.
     */
    private static final BoxedTypesReplacement INSTANCE = new BoxedTypesReplacement();
}
