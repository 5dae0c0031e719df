package com.ellelia.flowanalysis.common.cfg.expression.value;

import com.ellelia.flowanalysis.common.cfg.expression.simple.SimpleExpression;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;

/**
 * This class is a base class of all values in the intermediate representation.
 */
public abstract class Value extends SimpleExpression
{    
    /**
     * Base of all values; subclasses decide value equality through equalValue.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Values have no parent l-values, so nothing is visited.
     * 
     * @param v the visitor for l-values
     */
    @Override
    public void visitParentLValues(ILValueVisitor v)
    {
    }
    
    /**
     * Returns <b>true</b> if this value is equal to other value <code>v</code>.
     * 
     * <p>
     * Two values x and y satisfy x.equalValue(y) if they can be used
     * interchangeably in a program.
     * 
     */
    public abstract boolean equalValue(Value v);
    
    /**
     * Get key that allows to look for a value by value equality.
     * The default implementation returns the value itself.
     * 
     */
    
    public Object getValueEqualityKey()
    {
        // Subclasses that share values across instances override this so equal values map to the
        // same key; by default only the same object matches.
        return this;
    }

}
