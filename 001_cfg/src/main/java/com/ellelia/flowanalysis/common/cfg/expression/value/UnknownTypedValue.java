package com.ellelia.flowanalysis.common.cfg.expression.value;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

import java.util.Arrays;

/**
 * This class represents an unknown value of a given type, optionally
 * tied to the method it is returned from.
 */
public class UnknownTypedValue extends Value implements ITyped
{
	private static final long serialVersionUID = 1L;
	private final IModelId<IModelGeneralType> _type;
	private ISimpleExpression[] _values;
	private final IModelId<IModelMethod> _pointedMethod;
	
    /**
     * A string that represents type value in serialization of {@link UnknownTypedValue}.
     */
    private static final String _TYPE = "type"; //$NON-NLS-1$
    
    /**
     * A string that represents values array in serialization of {@link UnknownTypedValue}.
     */
    private static final String _VALUES = "values"; //$NON-NLS-1$
    
    /**
     * A string that represents method field in serialization of {@link UnknownTypedValue}.
     */
    private static final String _METHOD = "method"; //$NON-NLS-1$
    /**
     * Creates the object where all information are taken from 
     * the given reader.
     */
    public UnknownTypedValue(ICfgReadProcessor reader)
    {
        _type = reader.readModel(_TYPE);
        // The values are read before the method id, and the order must match the names used in
        // processExpression for the same fields.
        copyValuesAndAddThis(reader.readExpressionArray(_VALUES, ISimpleExpression.class));
        _pointedMethod = reader.readModel(_METHOD);
    }
    
    /**
     * @param type the return type of the method or the type of the field;
     * must not be <b>null</b>
     */
    public UnknownTypedValue(IModelGeneralType type)
    {
        // No parameter values and no pointed method.
        this(type, USimpleExpression.EMPTY, null);
    }
    
    /**
     * @param type the return type of the method or the type of the field;
     * must not be <b>null</b>
     * @param pointedMethod the method from which the value is returned
     */
    public UnknownTypedValue(IModelGeneralType type, IModelMethod pointedMethod)
    {
         this(type, USimpleExpression.EMPTY, pointedMethod);
    }
    
    /**
     * @param type the return type of the method or the type of the field;
     * must not be <b>null</b>
     * @param values the parameter values that are used for the calculation 
     * of this value; must not be <b>null</b>
     */
    public UnknownTypedValue(IModelGeneralType type, ISimpleExpression[] values)
    {
        this(type, values, null);
    }
    
    /**
     * @param type the return type of the method or the type of the field;
     * must not be <b>null</b>
     * @param values the parameter values that are used for the calculation
     * of this value; must not be <b>null</b>
     * @param pointedMethod the method from which the value is returned
     */
    public UnknownTypedValue(IModelGeneralType type, ISimpleExpression[] values, IModelMethod pointedMethod)
    {
        _type = ModelIdFactory.getModelIdentifier(type);
        copyValuesAndAddThis(values);
        _pointedMethod = ModelIdFactory.getModelIdentifier(pointedMethod);
    }
    
    /**
     * Stores this value first, followed by the given values.
     */
    private void copyValuesAndAddThis(ISimpleExpression[] values)
    {
        // The array is one longer than the input so this value can sit at index 0; an empty input
        // gives an array holding only this value.
        _values = new ISimpleExpression[values.length+1];
        // Slot 0 always holds this value, and processExpression relies on that by skipping index 0
        // when writing, so a read-back value never stores itself twice.
        _values[0] = this;
        for (int i = 1; i < _values.length; i++) {
            _values[i] = values[i-1];   
        }
    }
    /**
     * Returns the parent values of this expression.
     */
    @Override
    public ISimpleExpression[] getValues()
    {
        // The values are set in every constructor, so this branch only matters if _values was
        // never assigned, for example on a path that bypasses the constructors.
        if (_values == null)
        {
            return  super.getValues();
        }
        return _values;
    }
    
    @Override
    public boolean equalValue(Value v)
    {
        // Equality is delegated to equals, so two unknown typed values are interchangeable only as
        // far as equals says they are.
        return this.equals(v);
    }
    
    /**
     * Returns the id of this expression.
     */
    @Override
    public int getId()
    {
        // The id depends only on the type name, so all unknown values of the same type share an
        // id; a type "int" gives "int".hashCode() for every such value.
        return _type.getModel().getName().hashCode();
    }
    
    /**
     * Returns the type of the value.
     */
    @Override
    public final IModelGeneralType getType()
    {
        return _type.getModel();
    }
    @Override
    public String toString()
    {
        return "Unknown Typed Value hc:" + hashCode() + ", id:" + getId() + ", type:" + getType(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    
    /**
     * Writes the fields of this expression in a given context (writer).
     */
    @Override
    public void processExpression(ICfgProcessor writer)
    {
        writer.processModelId(_type, _TYPE);
        // Index 0 is this value itself and is rebuilt by the reading constructor, so only the
        // parameter values from index 1 on are written.
        writer.processExprArray(Arrays.copyOfRange(_values, 1, _values.length), _VALUES);
        writer.processModelId(_pointedMethod, _METHOD);
    }
    
	@Override
	public void accept(IExpressionVisitor visitor) {
		visitor.visit(this);	
	}
	
    /**
     * Returns the pointed method
     */
    public IModelMethod getPointedMethod()
    {
        // Throws if _pointedMethod is null, depending on what ModelIdFactory returns for a null
        // method.
        return _pointedMethod.getModel();
    }
}
