package com.ellelia.flowanalysis.common.cfg.expression.value;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;

/**
 * This class represents Null reference value.
 */
public class NullReference extends Value
{
   
	private static final long serialVersionUID = 1L;
	
	/**
     * Creates the null reference object.
     */
    private NullReference()
    {
    }
    /**
     * Returns the id of this expression.
     */
    @Override
    public int getId()
    {
        // A fixed id shared by every null reference, since there is only one instance.
        return Integer.MAX_VALUE;
    }
    /**
     * Calculates either this value may represent null.
     */
    @Override
    public boolean mayRepresentNull()
    {
        return true;
    }
    @Override
    public boolean equalValue(Value v)
    {
        // Only the single shared instance counts as null, so equality is an identity check.
        return v == INSTANCE;
    }
    protected Object readResolve()
    {
        
        // Deserialization would create a second object; returning the shared instance keeps the
        // identity test in equalValue valid for null values read back from a stream.
        return INSTANCE;
    }
	@Override
	public void accept(IExpressionVisitor visitor) {
		visitor.visit(this);	
	}
	@Override
	public void processExpression(ICfgProcessor writer) {
		//this is just a null reference no need to write anything
	}
    
	/**
	 * An instance of NullReference, represents null reference.
	 * 
	 */
    public static final NullReference INSTANCE = new NullReference();
}
