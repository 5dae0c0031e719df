package com.ellelia.flowanalysis.common.cfg.expression.operator.type;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Type instance validation operator expression, it checks whether an object is compatible
 * with a specific type, it can represent the instanceof operator in compiled language or
 * the is operator in .NET. 
 */
public class InstanceofOperatorExpression extends TypeOperatorExpression {
	
	  private static final long serialVersionUID = 1L;

	  private static final String _DOTNET_OPERATOR_NAME = "is";
	  
		/**
		 * Construct InstanceofOperatorExpression instance from ICfgReadProcessor instance.
		 * @param reader reader for reading expression.
		 */
	  public InstanceofOperatorExpression(ICfgReadProcessor reader) {
	    super(reader);
	  }
	  
	  /**
	     * Instance validation instruction, such as,
	     * @param valueOperand label of expression being tested.
	     * @param type the type being tested.
	     */
	  public InstanceofOperatorExpression(ISimpleExpression valueOperand, IModelGeneralType type)
	    {
	        // Exactly one value operand, the expression being tested.
	        super(Operator.INSTANCEOF, new ISimpleExpression[]{valueOperand}, type);
	    }
	    
	  
	    /* Javadoc inherited from OperatorExpression. */
	  public String toString() {
	        // Written as operand, operator, type, in infix order.
	        return getValues()[0].toString() + ' ' + getOperatorName() + ' ' + getTypeOperand().getName();
	  }
	  
	    /* Javadoc inherited from Expression. */
	  public void processExpression(ICfgProcessor writer) {
	        // Adds no fields beyond those of TypeOperatorExpression.
	        super.processExpression(writer);
	  }

	    /*
	     * Javadoc inherited from IExpression.
	     */
	  public void accept( IExpressionVisitor visitor ) {
	        visitor.visit(this );
	  }
	    
	  
	    public String getOperatorName() {
	        // The word depends on the dialect of the type operand: "is" for the dotnet dialect,
	        // otherwise the INSTANCEOF operator text.
	        return "dotnet".equals(getTypeOperand().getLanguageDialect().getId()) ? _DOTNET_OPERATOR_NAME : Operator.INSTANCEOF.toString();
	    }
}
