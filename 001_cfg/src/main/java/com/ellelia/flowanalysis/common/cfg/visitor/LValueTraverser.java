package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;

/**
 * Class simplifying the process of traversing all lvalues for CFE.
 */
public final class LValueTraverser implements ILValueTraverser
{
	/**
	 * Interface which guides the process of traversing lvalues.
	 */
	public interface ILValueTraverserGuide
	{
		/**
		 * Returns <code>true</code> if on each RHS lvalue should be visited only its parents.
		 * "Parents" means in this context: for lvalue a.b.c: a.b, a
		 * 
		 * @param pe Path element which contains lvalues to visit
		 * @return <code>true</code> if on each RHS parent lvalues should be visited, but visitor
		 *         won't be applied to them.
		 */
		public boolean shouldVisitOnlyRhsParentLValues(IPathElement pe);

		/**
		 * Returns <code>true</code> if on each LHS lvalue should be visited only its parents.
		 * "Parents" means in this context: for lvalue a.b.c: a.b, a
		 * 
		 * @return <code>true</code> if on each LHS parent lvalue should be visited, but visitor
		 *         won't be applied to them.
		 */
		public boolean shouldVisitOnlyLhsParentLValues();
	}

	/**
	 * Instance of <code>ILValueTraverser</code> which uses default guide, which does not specify
	 * if only parents of the lvalues should be visited.
	 */
	public static final ILValueTraverser DEFAULT_INSTANCE = new LValueTraverser(new ILValueTraverserGuide()
	{
		public boolean shouldVisitOnlyLhsParentLValues()
		{
			return false;
		}

		public boolean shouldVisitOnlyRhsParentLValues(IPathElement pe)
		{
			return false;
		}
	});

	private final ILValueTraverserGuide _lValueTraverserGuide;

	public LValueTraverser(ILValueTraverserGuide lValueTraverserGuide)
	{
		_lValueTraverserGuide = lValueTraverserGuide;
	}

	public final void traverse(IPathElement pe, ILValueVisitor visitor)
	{
		// Accessed values are visited before the defined variables, so a visitor sees reads ahead
		// of writes for the same element.
		visitAccessedValues(pe, visitor);
		IDefinition definition = UControlFlowElement.getDefinition(pe);
		if (definition != null)
			visitDefinedVariable(definition, visitor);
	}

	private void visitAccessedValues(IPathElement pe, ILValueVisitor visitor)
	{
		IControlFlowElement cfgElement = pe.getCfgElement();

		ISimpleExpression[] accessedValues = cfgElement.getAccessedValues();
		int len = accessedValues.length;
		if (len == 0)
			return;
		// The guide is asked only when there is at least one accessed value.
		boolean bRight = _lValueTraverserGuide.shouldVisitOnlyRhsParentLValues(pe);

		if (bRight)
		{
			for (int i = 0; i < len; i++)
			{
				// In parent-only mode the accessed lvalues themselves are not visited, only their
				// prefixes; for a.b.c that is a.b and a.
				accessedValues[i].visitParentLValues(visitor);
			}
			// The target object of a method call is still visited in full, since parent-only mode
			// would otherwise skip the call receiver.
			if (cfgElement instanceof IMethodCall)
			{
				ITyped target = ((IMethodCall)cfgElement).getTargetObject();
				if (target instanceof ILValue)
					visitor.visit((ILValue)target);
			}
		}
		else
		{
			for (int i = 0; i < len; i++)
			{
				accessedValues[i].visitAllLValues(visitor);
			}
		}
	}

	private void visitDefinedVariable(IDefinition definition, ILValueVisitor visitor)
	{
		ILValue[] definedVariables = definition.getDefinedVariables();

		ILValue lVal;
		for (int i = 0, len = definedVariables.length; i < len; i++)
		{
			lVal = definedVariables[i];
			// The guide is asked once per defined variable, and each one is visited either through
			// its parents only or with all its lvalues.
			if (_lValueTraverserGuide.shouldVisitOnlyLhsParentLValues())
				lVal.visitParentLValues(visitor);
			else
				lVal.visitAllLValues(visitor);
		}
	}
}
