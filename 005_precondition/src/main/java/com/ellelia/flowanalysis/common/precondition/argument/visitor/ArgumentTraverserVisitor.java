/*
 * Depth-first traversal base for argument trees. Each composite visit calls accept(this) on its
 * sub-arguments in a fixed order, and each leaf visit does nothing. Subclasses override a visit
 * and call super to keep descending; an override that skips super cuts off that whole subtree.
 * Parameters of method calls and allocations are visited only when a global property is set, and
 * that property is read on every such visit.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ArrayInitArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ArrayLengthArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ClassTypeArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ComplexArgument;
import com.ellelia.flowanalysis.common.precondition.argument.FieldAccessArgument;
import com.ellelia.flowanalysis.common.precondition.argument.InvalidArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.NullReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.PointerDerefArgument;
import com.ellelia.flowanalysis.common.precondition.argument.SimpleLValueArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ThisReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentOld;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.MinusUnaryOperatorArgument;

public abstract class ArgumentTraverserVisitor implements IArgumentVisitor {

	@Override
	public void visitAddressOfArgument(AddressOfArgument argument) {
		// An address-of argument wraps a single operand, and the traversal descends into it.
		argument.getArgument().accept(this);
	}

	@Override
	public void visitComplexArgument(ComplexArgument argument) {
		// First before second; subclasses that record nodes inherit this order.
		argument.getFirst().accept(this);
		argument.getSecond().accept(this);
	}

	@Override
	public void visitArrayElementAccessArgumentOld(ArrayElementAccessArgumentOld argument) {
		// The array expression is visited before the index, matching the order in the new-form
		// visit below.
		argument.getArrayArgument().accept(this);
		argument.getIndexArgument().accept(this);
	}

	@Override
	public void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew argument) {
		argument.getParent().accept(this);
		argument.getIndexArgument().accept(this);
	}

	@Override
	public void visitPointerDerefArgument(PointerDerefArgument argument) {
		argument.getParent().accept(this);
	}

	@Override
	public void visitArrayLengthArgument(ArrayLengthArgument argument) {
		argument.getParent().accept(this);
	}

	@Override
	public void visitFieldAccessArgument(FieldAccessArgument argument) {
		argument.getParent().accept(this);
	}

	@Override
	public void visitMethodCallArgument(MethodCallArgument argument) {
		// A call may have no target object. In that case the target is skipped, but the parameters
		// are still considered.
		TypedArgument targetObjArg = argument.getParent();
		if (targetObjArg != null) {
			targetObjArg.accept(this);
		}
		// The global property is read on each visit, so changing it between traversals changes
		// which nodes are reached. Parameters are visited in list order.
		if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			for (Argument param : argument.getParams()) {
				param.accept(this);
			}
		}
	}

	@Override
	public void visitArrayInitArgument(ArrayInitArgument argument) {
		// Elements are visited by position from 0 to getLength() - 1, so an empty initialiser
		// visits nothing.
		for (int i = 0; i < argument.getLength(); i++) {
			Argument arrayLenghtArg = argument.get(i);
			arrayLenghtArg.accept(this);
		}
	}

	@Override
	public void visitComplementUnaryOperatorArgument(ComplementUnaryOperatorArgument argument) {
		argument.getArgument().accept(this);
	}

	@Override
	public void visitMinusUnaryOperatorArgument(MinusUnaryOperatorArgument argument) {
		argument.getArgument().accept(this);
	}

	@Override
	public void visitAllocationArgument(AllocationArgument argument) {
		// An allocation has no target object, so without the global property none of its
		// sub-arguments are visited.
		if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			for (Argument param : argument.getParams()) {
				param.accept(this);
			}
		}
	}

	/**
	 * This visit and the constant, type, class-type, lvalue, this and invalid visits below are
	 * leaves with nothing to descend into, so they do nothing.
	 */
	@Override
	public void visitNullReferenceArgument(NullReferenceArgument argument) {
	}

	@Override
	public void visitBooleanConstantArgument(BooleanConstantArgument argument) {
	}

	@Override
	public void visitDecimalConstantArgument(DecimalConstantArgument argument) {
	}

	@Override
	public void visitIntegerConstantArgument(IntegerConstantArgument argument) {
	}

	@Override
	public void visitStringConstantArgument(StringConstantArgument argument) {
	}

	@Override
	public void visitTypeArgument(TypeConstantArgument argument) {
	}

	@Override
	public void visitClassTypeArgument(ClassTypeArgument argument) {
	}

	@Override
	public void visitSimpleLValueArgument(SimpleLValueArgument argument) {
	}

	@Override
	public void visitThisReferenceArgument(ThisReferenceArgument argument) {
	}

	@Override
	public void visitInvalidArgument(InvalidArgument argument) {
	}

}
