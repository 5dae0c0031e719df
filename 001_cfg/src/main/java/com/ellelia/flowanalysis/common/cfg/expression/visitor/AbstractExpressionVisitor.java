/*
 * Maps each expression kind to one of four generic handlers: simple expressions, operator
 * expressions, method calls and value providers. The visit methods for named variables (this
 * references, globals, locals, parameters and static initialization guards) take an extra step
 * through visitINamedVariable, which then forwards to the simple-expression handler. All handlers
 * are empty, so a subclass overrides only the handlers or specific visit methods it cares about,
 * and every other node is passed over without effect. No child expressions are visited, and the
 * class keeps no fields of its own.
 */
package com.ellelia.flowanalysis.common.cfg.expression.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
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
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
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
 * Default implementation of all expression visitor methods; each one forwards
 * to a generic handler for its kind of expression.
 */
public abstract class AbstractExpressionVisitor implements IExpressionVisitor {

	/**
	 * L-value accesses such as array elements, pointer dereferences and field accesses go to the
	 * simple-expression handler; there is no separate l-value handler.
	 */
	@Override
	public void visit(ArrayElementAccess v) {
		visitISimpleExpression(v);
	}

	@Override
	public void visit(ArrayLengthAccess v) {
		visitISimpleExpression(v);
	}

	@Override
	public void visit(PointerDeref v) {
		visitISimpleExpression(v);
	}

	@Override
	public void visit(FieldAccess v) {
		visitISimpleExpression(v);
	}

	/**
	 * Array initializations and allocations count as operator expressions, so overriding
	 * visitOperatorExpression also catches them.
	 */
	@Override
	public void visit(ArrayInitExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);	
	}

	@Override
	public void visit(AllocationExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);	
	}


	/**
	 * Extending casts have their own visit method but share the plain cast's handler, so one
	 * visitOperatorExpression override covers both kinds of cast.
	 */
	@Override
	public void visit(ExtendingCastOperatorExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);	
	}

	@Override
	public void visit(CastOperatorExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);
	}

	@Override
	public void visit(InstanceofOperatorExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);
	}

	@Override
	public void visit(TypeOperatorExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);
	}

	@Override
	public void visit(BinaryOperatorExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);
	}

	@Override
	public void visit(UnaryOperatorExpression operatorExpression) {
		visitOperatorExpression(operatorExpression);
	}

	/**
	 * Constants of every kind land in visitISimpleExpression, just like variables and values.
	 */
	@Override
	public void visit(CharConstant charConst) {
		visitISimpleExpression(charConst);	
	}

	@Override
	public void visit(IntegerConstant intConst) {
		visitISimpleExpression(intConst);	
	}

	/**
	 * Temporaries go straight to visitISimpleExpression and skip visitINamedVariable, so an
	 * override of visitINamedVariable never sees them.
	 */
	@Override
	public void visit(TemporaryVariable temporaryVariable) {
		visitISimpleExpression(temporaryVariable);
	}

	@Override
	public void visit(ThisReference thisReference) {
		// This reference is a named variable; visitINamedVariable forwards it to
		// visitISimpleExpression by default, so an override of visitISimpleExpression sees it once.
		visitINamedVariable(thisReference);
	}

	@Override
	public void visit(BooleanConstant booleanConstant) {
		visitISimpleExpression(booleanConstant);
	}

	@Override
	public void visit(StringConstant stringConstant) {
		visitISimpleExpression(stringConstant);
	}

	@Override
	public void visit(DecimalConstant decimalConstant) {
		visitISimpleExpression(decimalConstant);
	}

	/**
	 * Null references reach this method through NullReference.accept, which calls visit(this) on
	 * the shared NullReference.INSTANCE.
	 */
	@Override
	public void visit(NullReference nullReference) {
		visitISimpleExpression(nullReference);	
	}

	/**
	 * Only the unknown typed value itself is handled; the parameter values it keeps in getValues
	 * are not visited from here.
	 */
	@Override
	public void visit(UnknownTypedValue unknownReturnValue) {
		visitISimpleExpression(unknownReturnValue);
	}

	/**
	 * Each UnknownValue is compared by identity in equalValue, but here it gets the same default
	 * handling as any other simple expression.
	 */
	@Override
	public void visit(UnknownValue unknownValue) {
		visitISimpleExpression(unknownValue);
	}

	/**
	 * Both kinds of method call share visitIMethodCall, so one override covers MethodCall and
	 * ROMethodCall alike.
	 */
	@Override
	public void visit(MethodCall methodCall) {
		visitIMethodCall(methodCall);	
	}

	@Override
	public void visit(ROMethodCall methodCall) {
		visitIMethodCall(methodCall);	
	}

	/**
	 * All three provider kinds go to visitIValueProvider, which the interface also declares, so
	 * callers holding only an IExpressionVisitor can call it directly.
	 */
	@Override
	public void visit(UnknownValueProvider unknownValueProvider) {
		visitIValueProvider(unknownValueProvider);
	}

	@Override
	public void visit(ArrayInitValueProvider arrayInitProvider) {
		visitIValueProvider(arrayInitProvider);
	}
	
	@Override
	public void visit(DefaultValueProvider defaultValueProvider) {
		visitIValueProvider(defaultValueProvider);
	}

	@Override
	public void visit(GlobalVariable globalVariable) {
		// Named variables go to visitINamedVariable, which forwards to visitISimpleExpression by
		// default, so the simple-expression handler runs once per node.
		visitINamedVariable(globalVariable);
	}

	@Override
	public void visit(LocalVariable localVariable) {
		// Same dispatch as for global variables.
		visitINamedVariable(localVariable);
	}

	@Override
	public void visit(Parameter parameter) {
		// Same dispatch as for other named variables.
		visitINamedVariable(parameter);
	}

	
    /**
     * Default action that is used in all named variables.
     * 
     * @param prop the named variable to visit
     */
    @Override
    public void visitINamedVariable(INamedVariable prop) {
    	// Because of this forwarding, an override of visitISimpleExpression also sees named
    	// variables, unless a subclass overrides visitINamedVariable without calling super.
    	visitISimpleExpression(prop);
    }

	/**
	 * Default action that is used in all simple expressions.
	 * 
	 * @param p the expression to visit
	 */
	public void visitISimpleExpression(ISimpleExpression p)
	{
		
	}
	
	/**
	 * IExpressionVisitor does not declare this handler, so it is reached only through the two
	 * method-call visit methods or from subclasses.
	 */
	public void visitIMethodCall(IMethodCall methodCall)
	{
		
	}

	/**
	 * No-op by default; override it to handle every value provider in one place.
	 */
	@Override
	public void visitIValueProvider(IValueProvider provider) {
		
	}
	
	/**
	 * IExpressionVisitor does not declare this handler either; the eight operator visit methods
	 * above are its only callers here.
	 */
	public void visitOperatorExpression(OperatorExpression operatorExpression)
	{
		
	}

	@Override
	public void visit(StaticVariableInitializationGuard initializedGuard) {
		// The guard is treated as a named variable, so it also reaches visitISimpleExpression
		// once by default.
		visitINamedVariable(initializedGuard);
	}



}
