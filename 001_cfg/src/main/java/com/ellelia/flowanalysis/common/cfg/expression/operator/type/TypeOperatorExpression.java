package com.ellelia.flowanalysis.common.cfg.expression.operator.type;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

/**
 * Type instruction, one of the most important instruction, its opertaor kind is <code>Operator.
 * Its main function involves type cast, instance allocation and instance instantiation and destruction.
 */
public class TypeOperatorExpression  extends OperatorExpression {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds a model identifier rather than the type itself; getTypeOperand resolves it on each
	 * call.
	 */
	private final IModelId<IModelGeneralType> _type;
	
	private static final String _TYPE = "type";
	
	/**
	 * Construct TypeOperatorExpression instance from ICfgReadProcessor instance.
	 * @param reader reader for reading expression.
	 */
	public TypeOperatorExpression(ICfgReadProcessor reader) {
		super(reader);
		// Read right after the OperatorExpression fields, the same order processExpression writes
		// them in.
		_type = reader.readModel(_TYPE);
	}
	  /**
	     * Construct an expression instance instance, which is applied to array instance allocation instruction.
	     * @param operator the kind to which the instruction belongs.
	     * @param aValueOperands the labels of operand values, zero length means no operand value.
	     * @param type instructed type.
	     */
	  public TypeOperatorExpression(Operator operator, ISimpleExpression[] aValueOperands, IModelGeneralType type) {
	        super(operator, aValueOperands);
	        // The type is stored by identifier, which is the form written by processModelId.
	        _type =  ModelIdFactory.getModelIdentifier(type);
	  }
	  
	  /**
	     * Get the type operand.
	     * @return; the type operand.
	     */
	  public final IModelGeneralType getTypeOperand() {
	        return _type.getModel();
	  }
	  
	    /* Javadoc inherited from OperatorExpression. */
	  public String toString() {
	        // Subclasses override this; the generic form is the operator followed by the type name
	        // in parentheses.
	        return getOperator().toString() + '(' + UModelGeneralType.getName(_type.getModel()) + ')';
	  }
	  
	    /* Javadoc inherited from Expression. */
	  public void processExpression(ICfgProcessor writer) {
	        super.processExpression(writer);
	        // Subclasses must call this before writing their own fields so readers see the same
	        // key order.
	        writer.processModelId(_type, _TYPE);
	  }

	    /*
	     * Javadoc inherited from IExpression.
	     */
	  public void accept( IExpressionVisitor visitor ) {
	        visitor.visit(this );
	  }
}
