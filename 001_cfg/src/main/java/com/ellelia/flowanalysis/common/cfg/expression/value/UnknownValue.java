package com.ellelia.flowanalysis.common.cfg.expression.value;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.id.IdCalculator;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;

/**
 * This class represents an unknown value.
 * The id of this expression is taken from {@link IdCalculator}.
 */
public final class UnknownValue extends Value
{
	private static final long serialVersionUID = 1L;

	/**
     * Type of this value. By default is <b>null</b>.
     */
    private IModelGeneralType _type = null;
    
    /**
     * Creates an unknown value.
     */
    public UnknownValue()
    {
    }
    
	/**
	 * 
	 * Returns <b>true</b> only if <code>v</code> is this very unknown value.
	 */
	@Override
	public boolean equalValue(Value v) {
	    // Two unknown values are interchangeable only if they are the same object, even when their
	    // types match.
	    return this == v;
	}
	
	 /**
     * Returns the id of this expression.
     */
    @Override
    public final int getId()
    {
        // The id comes from the shared calculator rather than from any field, so it is per
        // instance and not stored here.
        return IdCalculator.get().getId(this);
    }
    /**
     * Sets type of this unknown value.
     */
    public void setType(IModelGeneralType type)
    {
        // The type is optional and may stay null.
        _type = type;
    }
    
    /**
     * Gets type of this unknown value.
     */
    public IModelGeneralType getType()
    {
        return _type;
    }
    
    @Override
    public final String toString()
    {
        // Printed as "U" followed by the id, e.g. id 7 gives "U7".
        return Character.toString('U') + getId();
    }
    
    /**
     * Unknown values have no fields to write.
     */
    @Override
    public void processExpression(ICfgProcessor writer)
    {
        
    }
    
	@Override
	public void accept(IExpressionVisitor visitor) {
		visitor.visit(this);	
	}
	
	/**
	 * Clones {@link UnknownValue}.
	 */
	public static UDeepCloning.ElementCloner<UnknownValue> UNKNOWN_VALUE_CLONER = 
			new UDeepCloning.ElementCloner<UnknownValue>();
}
