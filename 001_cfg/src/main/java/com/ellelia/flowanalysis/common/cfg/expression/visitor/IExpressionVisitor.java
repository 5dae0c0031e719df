package com.ellelia.flowanalysis.common.cfg.expression.visitor;

import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.CharConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;

/**
 * Interface for the visitor pattern for expressions.
 */
public interface IExpressionVisitor {

	/**
	 * Handling for array element accesses
	 * 
	 * @param v the access to visit
	 */
	public void visit(ArrayElementAccess v);

	/**
	 * Handling for pointer dereferences
	 * 
	 * @param v the dereference to visit
	 */
	public void visit(PointerDeref v);

	/**
	 * Handling for field accesses
	 * 
	 * @param v the access to visit
	 */
	public void visit(FieldAccess v);

	/**
	 * Handling for array length accesses
	 * 
	 * @param v the access to visit
	 */
	public void visit(ArrayLengthAccess v);

	/**
	 * Handling for array initialization expressions
	 */
	public void visit(ArrayInitExpression operatorExpression);

	/**
	 * Handling for allocation expressions
	 */
	public void visit(AllocationExpression operatorExpression);

	/**
	 * Handling for extending cast expressions
	 */
	public void visit(ExtendingCastOperatorExpression operatorExpression);

	/**
	 * Handling for cast expressions
	 *
	 */
	public void visit(CastOperatorExpression operatorExpression);

	/**
	 * Handling for instanceof expressions
	 */
	public void visit(InstanceofOperatorExpression operatorExpression);

	/**
	 * Handling for type operator expressions
	 */
	public void visit(TypeOperatorExpression operatorExpression);

	/**
	 * Handling for binary operator expressions
	 */
	public void visit(BinaryOperatorExpression operatorExpression);

	/**
	 * Handling for unary operator expressions
	 */
	public void visit(UnaryOperatorExpression operatorExpression);

	/**
	 * Default handling for constant value
	 * 
	 * @param charConst the char constant to visit
	 */
	public void visit(CharConstant charConst);

	/**
	 * Default handling for constant value
	 * 
	 * @param intConst the int constant to visit
	 */
	public void visit(IntegerConstant intConst);

	/**
	 * Default handling for temporary variables
	 * 
	 * @param temporaryVariable the temporary to visit
	 */
	public void visit(TemporaryVariable temporaryVariable);

	/**
	 * Default handling for thisReference
	 * 
	 * @param thisReference the this reference to visit
	 */
	public void visit(ThisReference thisReference);

	/**
	 * Default handling for boolean constants
	 * 
	 * @param booleanConstant the boolean constant to visit
	 */
	public void visit(BooleanConstant booleanConstant);

	/**
	 * Default handling for string constants
	 * 
	 * @param stringConstant the string constant to visit
	 */
	public void visit(StringConstant stringConstant);

	/**
	 * Default handling for decimal numbers constants
	 * 
	 * @param decimalConstant the decimal constant to visit
	 */
	public void visit(DecimalConstant decimalConstant);

	/**
	 * Default handling for null references
	 * 
	 * @param nullReference the null reference to visit
	 */
	public void visit(NullReference nullReference);

	/**
	 * Default handling for unknown typed values
	 * 
	 * @param unknownReturnValue the unknown typed value to visit
	 */
	public void visit(UnknownTypedValue unknownReturnValue);

	/**
	 * Default handling for unknown values
	 * 
	 * @param defaultValue the unknown value to visit
	 */
	public void visit(UnknownValue defaultValue);


	/**
	 * Default handling for called method symbols.
	 * 
	 * @param calledMethod the called method to visit
	 */
	public void visit(MethodCall calledMethod);

	/**
	 * Default handling for called method symbols.
	 * 
	 * @param calledMethod the called method to visit
	 */
	public void visit(ROMethodCall calledMethod);

	/**
	 * Default handling for unknown value provider.
	 * 
	 * @param unknownValueProvider the unknown value provider to visit
	 */
	public void visit(UnknownValueProvider unknownValueProvider);

	/**
	 * Default handling for array init value providers.
	 * 
	 * @param arrayInitKey the array init value provider to visit
	 */
	public void visit(ArrayInitValueProvider arrayInitKey);
	
	/**
	 * Default handling for default value providers.
	 * 
	 * @param defaultValueProvider the default value provider to visit
	 */
	public void visit(DefaultValueProvider defaultValueProvider);

	/**
	 * Default handling for value providers.
	 * 
	 * @param viProvider the value provider to visit
	 */
	public void visitIValueProvider(IValueProvider viProvider);
	
	/**
	 * Default handling for global variables
	 * 
	 * @param globalVariable the global variable to visit
	 */
	public void visit(GlobalVariable globalVariable);
	
	/**
	 * Default handling for local variables
	 * 
	 * @param localVariable the local variable to visit
	 */
	public void visit(LocalVariable localVariable);
	
	/**
	 * Default handling for parameters
	 * 
	 * @param parameter the parameter to visit
	 */
	public void visit(Parameter parameter);

	/**
	 * Default implementation of each INamedVariable.
	 * 
	 * @param prop the named variable to visit
	 */
	public void visitINamedVariable(INamedVariable prop);

	/**
	 * Default handling for static variable initialization guards
	 * 
	 * @param initializedGuard the guard to visit
	 * 
	 */
	public void visit(StaticVariableInitializationGuard initializedGuard);

	
}
