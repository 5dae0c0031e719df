package com.ellelia.flowanalysis.common.cfg.expression.operator.cast;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Type cast operator expression,<code>CastOperatorExpression</code> can be used to represent
 * the explicit type cast and implicit type cast in the source code.
 */
public class CastOperatorExpression extends TypeOperatorExpression {

	  private static final long serialVersionUID = 1L;
	  
		/**
		 * Construct CastOperatorExpression instance from ICfgReadProcessor instance.
		 * @param reader reader for reading expression.
		 */
	 public CastOperatorExpression(ICfgReadProcessor reader){
	  super(reader);
	 }
	 
	 /**
	  * Construct CastOperatorExpression instance from valueOperand and destType.
	  * @param valueOperand label of expression being casted.
	  * @param destType the type being casted to
	  */
	 public CastOperatorExpression(ISimpleExpression valueOperand, IModelGeneralType destType){
	  // The operand array always has exactly one element, so toString and UCastExpression can
	  // index element zero.
	  super(Operator.CAST, new ISimpleExpression[]{valueOperand}, destType);
	 }

	    /* Javadoc inherited from OperatorExpression. */
	   public String toString() {
	    // Prints the destination type in parentheses before the operand, as a cast is written in
	    // source.
	    return '(' + getTypeOperand().getName() + ')' + getValues()[0];
	   }

	    /* Javadoc inherited from Expression. */
		public void processExpression(ICfgProcessor writer) {
			// Writes nothing beyond what TypeOperatorExpression writes, so the reader constructor
			// needs no extra fields.
			super.processExpression(writer);
		}

	    /* Javadoc inherited from IExpression. */
		public void accept(IExpressionVisitor visitor) {
			visitor.visit(this);
		}
}
