package com.ellelia.flowanalysis.common.cfg.expression.provider;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value provider that always returns {@link UnknownTypedValue}
 * objects of the right type.
 */
public final class UnknownValueProvider extends AbstractValueProvider  {

    private static final long serialVersionUID = 5741071042715092733L;
    
    private UnknownValueProvider() { }
    
    /**
     * Returns the universal instance.
     */
    public static AbstractValueProvider getInstance() {
        return INSTANCE;
    }
    
    public String toString() {
        return "UnknownValueProvider"; //$NON-NLS-1$
    }
    
    /**
     * Deserialization returns the singleton; the transient cache is not restored with it.
     */
    protected Object readResolve() {
        return INSTANCE;
    }

    //for persistence of unknown value provider
    @Override
    public void processExpression(ICfgProcessor writer) {
        // nothing to do
    }

    @Override
    protected Value getValueInternal(IModelGeneralType unqualifiedType) {
        // Caches one UnknownTypedValue per type, so repeated requests for a type return the same
        // object while the type is still referenced.
        UnknownTypedValue result = _values.get(unqualifiedType);
        
        if (result == null) {
            result = new UnknownTypedValue(unqualifiedType);
            _values.put(unqualifiedType, result); 
        }
        
        return result;
    }

    @Override
    public void accept(IExpressionVisitor visitor){
        visitor.visit(this);
    }
    
    /**
     * Single instance
     */
    private static final AbstractValueProvider INSTANCE = new UnknownValueProvider();

    /**
     * Only mutable part of this object.  All other state is final
     */
    private final transient Map<IModelGeneralType, UnknownTypedValue> _values = 
        Collections.synchronizedMap(
                new WeakHashMap<IModelGeneralType, UnknownTypedValue>());
}
