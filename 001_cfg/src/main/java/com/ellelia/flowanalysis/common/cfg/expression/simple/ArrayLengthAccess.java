/*
 * Represents reading the length of an array held in an lvalue, and carries the result type as a
 * model identifier. It is built either from parts or from a CFG reader, written back under the
 * same two field names, and exposes the array to lvalue and expression visitors.
 */
package com.ellelia.flowanalysis.common.cfg.expression.simple;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

public class ArrayLengthAccess extends SimpleExpression implements ITyped
{
	// Members
	private static final long serialVersionUID = 1L;

	private final ILValue _arrayVariable;
	
	private final IModelId<IModelGeneralType> _type;
	

	public ArrayLengthAccess(ICfgReadProcessor reader)
	{
		// Fields are read under the same names processExpression writes them with.
		this._arrayVariable = (ILValue) reader.readExpression(_ARRAY);
		_type = reader.readModel(_TYPE);
	}

	public ArrayLengthAccess(IModelGeneralType type, ILValue array)
	{
		this._type = ModelIdFactory.getModelIdentifier(type);
		this._arrayVariable = array;
	}

	@Override
	public final IModelGeneralType getType()
	{
		return _type.getModel();
	}

	@Override
	public int getId()
	{
		// XORs the hash of the type's name with the array's id, so the same array and type name
		// always give the same id; a name hash of 5 and an array id of 3 give 6.
		return _type.getModel().getName().hashCode() ^ _arrayVariable.getId();
	}

	public final ILValue getArray()
	{
		return _arrayVariable;
	}
	
	@Override
	public void visitParentLValues(ILValueVisitor visitor)
	{
		// This expression's parent lvalues are all lvalues inside the array expression.
		_arrayVariable.visitAllLValues(visitor);
	}
	
	@Override
	public void accept(IExpressionVisitor visitor)
	{
		visitor.visit(this);
	}
	
	@Override
	public void processExpression(ICfgProcessor writer)
	{
		writer.processExpr(_arrayVariable, _ARRAY);
		writer.processModelId(_type, _TYPE);
	}
	
	private static final String _ARRAY = "array"; //$NON-NLS-1$
	
	private static final String _TYPE = "type"; //$NON-NLS-1$
}
