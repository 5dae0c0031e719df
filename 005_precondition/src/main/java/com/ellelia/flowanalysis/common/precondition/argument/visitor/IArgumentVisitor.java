/*
 * Declares one visit method per argument kind; an argument hands itself to the matching method
 * through accept(this), as ArrayInitArgumentChecker does for a call's parent. ArgumentVisitor
 * implements every method with an empty body, so its subclasses override only the kinds they
 * handle, and a method added here must also be added there.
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
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.MinusUnaryOperatorArgument;

public interface IArgumentVisitor {

    void visitComplexArgument(ComplexArgument argument);

    void visitNullReferenceArgument(NullReferenceArgument argument);

    /**
     * ArrayInitArgumentChecker sets its flag here after the inherited handling runs, and never
     * clears it, so one hit anywhere decides the result.
     */
    void visitArrayInitArgument(ArrayInitArgument argument);

    void visitBooleanConstantArgument(BooleanConstantArgument argument);

    void visitDecimalConstantArgument(DecimalConstantArgument argument);

    void visitIntegerConstantArgument(IntegerConstantArgument argument);

    void visitStringConstantArgument(StringConstantArgument argument);
    
    /**
     * The name breaks the visitXxxArgument pattern of the others; an override named after
     * TypeConstantArgument would never be called.
     */
    void visitTypeArgument(TypeConstantArgument argument);

    /**
     * The Old and New array element access forms have separate methods, and
     * TopLevelTraceArgumentCollectorVisitor collects only the New form.
     */
    void visitArrayElementAccessArgumentOld(ArrayElementAccessArgumentOld argument);

    void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew argument);

    void visitPointerDerefArgument(PointerDerefArgument argument);

    /**
     * MethodCallArgumentMatcher overrides this to compare the allocation's constructor call,
     * without invoking the inherited version.
     */
    void visitAllocationArgument(AllocationArgument argument);

    void visitArrayLengthArgument(ArrayLengthArgument argument);

    void visitClassTypeArgument(ClassTypeArgument argument);

    void visitFieldAccessArgument(FieldAccessArgument argument);

    /**
     * Overrides decide what else gets visited: ArrayInitArgumentChecker visits only the parent,
     * while MethodCallArgumentCollector and MethodCallArgumentMatcher call the inherited version
     * first.
     */
    void visitMethodCallArgument(MethodCallArgument argument);

    void visitSimpleLValueArgument(SimpleLValueArgument argument);

    void visitThisReferenceArgument(ThisReferenceArgument argument);

    void visitAddressOfArgument(AddressOfArgument argument);

    void visitComplementUnaryOperatorArgument(ComplementUnaryOperatorArgument argument);

    void visitMinusUnaryOperatorArgument(MinusUnaryOperatorArgument argument);

    void visitInvalidArgument(InvalidArgument argument);

}
