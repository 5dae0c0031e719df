package com.ellelia.flowanalysis.common.cfg.expression.operator.cast;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Type cast operator expression, ExtendingCastOperatorExpression can be used to represent
 * the <code> bit-extension opertaion in the source code.
 */
public class ExtendingCastOperatorExpression extends CastOperatorExpression {
	
	private static final long serialVersionUID = 1L;
	private Extension _extension;
	private static final String _EXT = "ext";
   
	/**
    * Construct ExtendingCastOperatorExpression instance from an ICfgReadProcessor instance.
    * @param reader reader for reading expression.
    */
   public ExtendingCastOperatorExpression(ICfgReadProcessor reader) {
	   super(reader);
       // Must read after super(reader) so the key order matches processExpression; an unknown
       // stored value gives a null extension.
       _extension = Extension.get(reader.readInt(_EXT));
   }
   
   public ExtendingCastOperatorExpression(ISimpleExpression valueOperand, IModelGeneralType destType, Extension extension) {
       super(valueOperand, destType);
       _extension = extension;
  }
  
  public Extension getExtensionType() {
    return _extension;
  }


  /* Javadoc inherited from OperatorExpression. */
  public String toString() {
        // The extension kind is left out, so this text equals that of a plain cast with the same
        // operand and type.
        return '(' + getTypeOperand().getName() + ')' + getValues()[0];
  }

   /* Javadoc inherited from Expression. */
   public void processExpression(ICfgProcessor writer) {
       super.processExpression(writer);
       // Written after the superclass fields, matching the read order in the reader constructor; a
       // null extension throws here.
       writer.processInt(_extension._value,_EXT);
   }
  
   /* Javadoc inherited from IExpression. */
   public void accept (IExpressionVisitor visitor) {
       visitor.visit(this);
   }
  
   public enum Extension {
      Zero((byte)0), LasBit((byte)1), Unknown((byte)2);
      
      /**
       * Maps a stored number back to its constant; any number other than 0, 1 or 2 yields null
       * rather than an exception.
       */
      static Extension get(int number) {
         switch(number) {
         case 0: return Zero;
         case 1: return LasBit;
         case 2: return Unknown;
         default: return null;
         }
      }
      
      /**
       * The number that is serialized; it must stay equal to the case labels in get so values
       * round-trip.
       */
      private final byte _value;
      private Extension(byte b) {
      	_value = b;
      }
   }
}
