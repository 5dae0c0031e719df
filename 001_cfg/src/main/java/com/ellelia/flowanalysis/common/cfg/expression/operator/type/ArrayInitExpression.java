package com.ellelia.flowanalysis.common.cfg.expression.operator.type;

import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Array instance allocation instruction, it has arbitrary dimension lengths from left to right.
 */
public class ArrayInitExpression extends AllocationExpression {
	
	private static final long serialVersionUID = 1L;
	private final boolean _bDeallocationRequired;
	private static final String _IS_DEALLOCATION_REQUIRED = "isDeallocationReq";
	
	/**
	 * Construct ArrayInitExpression instance from ICfgReadProcessor instance.
	 * @param reader reader for reading expression.
	 */
	public ArrayInitExpression(ICfgReadProcessor reader) {
			super(reader);
			// Read last, after the type and value provider fields written by the superclasses.
			_bDeallocationRequired =  reader.readBoolean(_IS_DEALLOCATION_REQUIRED);	
	}
	
	  /**
	     * Array allocation instruction, such as,
	     * @param type array type, with <code>IModelGeneralType.ARRAY</code> type kind.
	     * @param aDimensionLengths dimension lengths of array, from left to right.
	     */
	  public ArrayInitExpression(IModelGeneralType type, ITyped[] aDimensionLengths) {
	        // Defaults to no explicit deallocation and no initializer.
	        this(type, aDimensionLengths, false, null);
	  }

	  /**
	     * Array allocation instruction, such as,
	     * @param type array type, with <code>IModelGeneralType.ARRAY</code> type kind.
	     * @param aDimensionLengths dimension lengths of array, from left to right.
	     * @param valueProvider initializer, when there is no initializer or default initializer for the specified
	     *           <code>type</code>, this argument is <code>null</code>.
	     */
	  public ArrayInitExpression(IModelGeneralType type, ITyped[] aDimensionLengths,
	                            IValueProvider valueProvider)
	  {
	        this(type, aDimensionLengths, false, valueProvider);
	  }

	  /**
	     * Array allocation instruction, such as,
	     * @param type array type, with <code>IModelGeneralType.ARRAY</code> type kind.
	     * @param aDimensionLengths dimension lengths of array, from left to right.
	     * @param bDeallocationRequired should originally allocated memory explicitly deallocated.
	     * @param valueProvider initializer, when there is no initializer or default initializer for the specified
	     *           <code>type</code>, this argument is <code>null</code>.
	     */
	  public ArrayInitExpression(IModelGeneralType type, ITyped[] aDimensionLengths,
	                            boolean bDeallocationRequired, IValueProvider valueProvider)
	  {
	        // The dimension lengths become the value operands of the NEW operator.
	        super(type, valueProvider, aDimensionLengths);
	        _bDeallocationRequired = bDeallocationRequired;
	  }
	  
	    /**
	     * Check whether originally allocated memory need to be explicitly deallocated.
	     * @return whether originally allocated memory need to be explicitly deallocated.
	     */
	  public final boolean isDeallocationRequired() {
	        return _bDeallocationRequired;
	  }
  
	  /**
	  * Get dimension lengths of array, it is suitable to multi-dimensional array or single-dimensional array.
	  * @param lengthType type used for describing length of array, such as signed int or unsigned long.
	  * @param arrayType the array type, its type kind is IModelGeneralType.ARRAY.
	  * @return dimension lengths of array, from left to right.
	  */
	  public static ITyped[] getDimensionLengths(IModelGeneralType lengthType, IModelGeneralType arrayType) {
		  // Collects one length per nested array level, outermost first.
		  Collection<IntegerConstant> dimensionLengths = new ArrayList<IntegerConstant>();
	        // Stops at the first non-array component or at an array type with no declared
	        // dimensions, so an unsized array yields an empty result.
	        while (arrayType.isArray() && (arrayType.getDimensions().length > 0)) {
	        	// Only the first entry of getDimensions is taken at each level; the loop descends
	        	// into the component type for the next one. For an int[3][4] this gives {3, 4} if
	        	// each level reports its own size first.
	        	dimensionLengths.add(IntegerConstant.get(lengthType, BigInteger.valueOf(arrayType.getDimensions()[0])));
	        	arrayType = arrayType.getComponentType();
	       }
	        return dimensionLengths.toArray(new ITyped[dimensionLengths.size()]);
	  }
	  
	    /* Javadoc inherited from Expression. */
	public void processExpression(ICfgProcessor writer) {
			super.processExpression(writer);
			// Must follow super.processExpression so the order matches the reader constructor.
			writer.processBoolean(_bDeallocationRequired, _IS_DEALLOCATION_REQUIRED);
	}

	    /* Javadoc inherited from IExpression. */
	public void accept(IExpressionVisitor visitor) {
			visitor.visit(this);
	}
}
