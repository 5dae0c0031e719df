/*
 * Collects every node of an argument tree into a list in post-order. Each override first calls the
 * inherited traversal, which visits the node's sub-arguments, and only then appends the node
 * itself. Children therefore always precede their parent, and the argument that accept was first
 * called on ends up last. One list is shared across all visits and is never cleared, so reusing an
 * instance accumulates results from several trees. A node reached twice is added twice.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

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
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.MinusUnaryOperatorArgument;

import java.util.ArrayList;
import java.util.List;

public class AllArgumentCollector extends ArgumentTraverserVisitor implements IArgumentCollectorVisitor {

	/**
	 * Grows with every visited node for the lifetime of the collector.
	 */
	private List<Argument> _arguments = new ArrayList<Argument>();

	@Override
	public List<Argument> getArguments() {
		// The live list is returned, not a copy, so a caller who changes it changes the
		// collector's contents.
		return _arguments;
	}

	@Override
	public void visitAddressOfArgument(AddressOfArgument argument) {
		// Calling super before adding puts the operand ahead of its address-of node: for an
		// operand x the list gains [x, &x].
		super.visitAddressOfArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitComplexArgument(ComplexArgument argument) {
		// For a complex argument with first part a and second part b, the list gains [a, b,
		// complex] in that order.
		super.visitComplexArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitArrayElementAccessArgumentOld(ArrayElementAccessArgumentOld argument) {
		// The array subtree is added first, then the index subtree, then the access node.
		super.visitArrayElementAccessArgumentOld(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew argument) {
		super.visitArrayElementAccessArgumentNew(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitPointerDerefArgument(PointerDerefArgument argument) {
		super.visitPointerDerefArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitArrayLengthArgument(ArrayLengthArgument argument) {
		super.visitArrayLengthArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitFieldAccessArgument(FieldAccessArgument argument) {
		super.visitFieldAccessArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitMethodCallArgument(MethodCallArgument argument) {
		// Parameters appear only when the inherited traversal visits them, which depends on a
		// global property. The target, if any, is always added before the call itself.
		super.visitMethodCallArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitArrayInitArgument(ArrayInitArgument argument) {
		// Elements are added in index order, followed by the initialiser.
		super.visitArrayInitArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitComplementUnaryOperatorArgument(ComplementUnaryOperatorArgument argument) {
		super.visitComplementUnaryOperatorArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitMinusUnaryOperatorArgument(MinusUnaryOperatorArgument argument) {
		super.visitMinusUnaryOperatorArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitNullReferenceArgument(NullReferenceArgument argument) {
		// Leaf arguments have nothing to descend into, so the super call adds nothing and only the
		// node itself is appended.
		super.visitNullReferenceArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitBooleanConstantArgument(BooleanConstantArgument argument) {
		super.visitBooleanConstantArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitDecimalConstantArgument(DecimalConstantArgument argument) {
		super.visitDecimalConstantArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitIntegerConstantArgument(IntegerConstantArgument argument) {
		super.visitIntegerConstantArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitStringConstantArgument(StringConstantArgument argument) {
		super.visitStringConstantArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitTypeArgument(TypeConstantArgument argument) {
		super.visitTypeArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitAllocationArgument(AllocationArgument argument) {
		// Allocation parameters are collected only under the same global property that governs
		// method-call parameters; the allocation node itself is always added.
		super.visitAllocationArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitClassTypeArgument(ClassTypeArgument argument) {
		super.visitClassTypeArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitSimpleLValueArgument(SimpleLValueArgument argument) {
		super.visitSimpleLValueArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitThisReferenceArgument(ThisReferenceArgument argument) {
		super.visitThisReferenceArgument(argument);
		_arguments.add(argument);
	}

	@Override
	public void visitInvalidArgument(InvalidArgument argument) {
		super.visitInvalidArgument(argument);
		// Invalid arguments are collected like every other kind of argument, so callers must
		// filter them out if they are not wanted.
		_arguments.add(argument);
	}

}
