package com.ellelia.flowanalysis.common.cfg.expression.operator.type;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * The instruction will inspect the type of the object being allocated,
 * it contains a type and an expression which will
 * instantiate an instance of the type.
 */
public class AllocationExpression extends TypeOperatorExpression {
	  private static final long serialVersionUID = 1L;
	  private final IValueProvider _valueProvider;
	  private static final String _VALUE_PROVIDER = "valueProvider";
	  
		/**
		 * Construct AllocationExpression instance from ICfgReadProcessor instance.
		 * @param reader reader for reading expression.
		 */
	  public AllocationExpression(ICfgReadProcessor reader) {
	    	super(reader);
	    	// Read after super(reader) to keep the same order as processExpression writes the key.
	    	_valueProvider = (IValueProvider) reader.readExpression(_VALUE_PROVIDER);
	  }

	  /**
	     * Type allocation instruction such as,
	     * @param type the instance type.
	     * @param valueProvider instance initializer, when there is no instance initializer
	     *          or default initializer for the specified <code>type,
	     *          this argument is <code>null
	     *  
	     */
	  public AllocationExpression(IModelGeneralType type, IValueProvider valueProvider) {
	        // No value operands means the allocation is not of an array.
	        this(type, valueProvider, USimpleExpression.EMPTY);
	  }

	  /**
	     * Type allocation instruction such as,
	     * @param type the instance type.
	     * @param valueProvider instance initializer, when there is no instance initializer
	     *          or default initializer for the specified <code>type,
	     *          this argument is <code>null
	     * @param aValueOperands the dimension lengths of the array, zero length means not array.
	     * 
	     */
	  protected AllocationExpression(IModelGeneralType type, IValueProvider valueProvider, ISimpleExpression[] aValueOperands) {
	        // For arrays the value operands are the dimension lengths, left to right.
	        super(Operator.NEW, aValueOperands, type);
	        _valueProvider = valueProvider;
	    }

	  /**
	     * Get value provider, such as instance initializer.
	     * @return instance initializer, and when there is no instance initializer or default initializer,
	     *         the return value is <code>null.
	     */
	  public final IValueProvider getValueProvider() {
	        return _valueProvider;
	  }

	    /* Javadoc inherited from OperatorExpression. */
	  public String toString() {
	    // Shows only the type; dimension lengths and the initializer are not printed.
	    return Operator.NEW.toString() + ' ' + getTypeOperand().getName();
	  }

	    /* Javadoc inherited from Expression. */
	  public void processExpression(ICfgProcessor writer) {
	        super.processExpression(writer);
	        // The provider may be null, so the writer must accept a null expression under this
	        // key.
	        writer.processExpr(_valueProvider, _VALUE_PROVIDER);
	  }

	    /* Javadoc inherited from IExpression. */
	  public void accept(IExpressionVisitor visitor) {
	        visitor.visit(this);
	  }
}
