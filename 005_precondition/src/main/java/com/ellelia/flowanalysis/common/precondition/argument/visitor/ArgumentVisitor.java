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
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.MinusUnaryOperatorArgument;

/**
 * Default IArgumentVisitor implementation, with empty default logic.
 *
 */
public abstract class ArgumentVisitor implements IArgumentVisitor {

    /**
     * Every visit method here is a no-op, so a subclass overrides only the argument kinds it cares
     * about. Nothing descends into child arguments, so a subclass that needs the whole tree must
     * walk it itself or extend the traverser.
     */
    @Override
	public void visitComplexArgument(ComplexArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitNullReferenceArgument(NullReferenceArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitArrayInitArgument(ArrayInitArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitBooleanConstantArgument(BooleanConstantArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitDecimalConstantArgument(DecimalConstantArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitIntegerConstantArgument(IntegerConstantArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitStringConstantArgument(StringConstantArgument argument) {
        // nothing to do by default
    }
    
    /**
     * The method name is visitTypeArgument, not visitTypeConstantArgument, so an override written
     * with the longer name adds a new method and is never called through the interface.
     */
    @Override
    public void visitTypeArgument(TypeConstantArgument argument) {
        // nothing to do by default
    }

    /**
     * The Old and New array element access kinds each have their own method, so handling one does
     * not cover the other.
     */
    @Override
	public void visitArrayElementAccessArgumentOld(ArrayElementAccessArgumentOld argument) {
        // nothing to do by default
    }

    @Override
    public void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew argument) {
        // nothing to do by default
    }
    
    @Override
	public void visitPointerDerefArgument(PointerDerefArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitAllocationArgument(AllocationArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitArrayLengthArgument(ArrayLengthArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitClassTypeArgument(ClassTypeArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitFieldAccessArgument(FieldAccessArgument argument) {
        // nothing to do by default
    }

    /**
     * Doing nothing here means the callee, its target object and its parameters are all left
     * unvisited.
     */
    @Override
	public void visitMethodCallArgument(MethodCallArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitSimpleLValueArgument(SimpleLValueArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitThisReferenceArgument(ThisReferenceArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitAddressOfArgument(AddressOfArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitComplementUnaryOperatorArgument(ComplementUnaryOperatorArgument argument) {
        // nothing to do by default
    }

    @Override
	public void visitMinusUnaryOperatorArgument(MinusUnaryOperatorArgument argument) {
        // nothing to do by default
    }

    /**
     * Invalid arguments also fall through silently, so a subclass that must notice them has to
     * override this method.
     */
    @Override
    public void visitInvalidArgument(InvalidArgument argument) {
        // nothing to do by default
    }

}
