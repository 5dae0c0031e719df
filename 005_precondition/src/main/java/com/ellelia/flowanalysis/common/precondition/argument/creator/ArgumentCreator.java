/*
 * Turns control-flow expressions into precondition Argument objects by recursive dispatch on the
 * expression's runtime type, with every sub-expression going back through the public getArgument,
 * so method calls and array element accesses can be served from the per-thread ArgumentCache.
 * Method and constructor calls also register their arguments on the trace held by the data pack,
 * numbered by the trace stack size at creation, and this references are read from or pushed onto
 * the data pack's this-reference stack. Failures are logged and usually yield null, which the
 * enclosing builders pass upward as their own null; an unrecognized expression kind yields
 * InvalidArgument instead. Because a cache hit skips createArgument, a cached method call is put
 * on the trace only on its first build per thread until the cache is cleared.
 */
package com.ellelia.flowanalysis.common.precondition.argument.creator;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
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
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentProvider;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.presentation.UPresentation;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.MinusUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.provider.ThisReferenceArgumentStack;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class ArgumentCreator {
  /**
   * Supplies the trace, the this-reference stack and known array element accesses used while
   * building.
   */
  private ConditionCreatorDataPack _creatorDataPack;
  /**
   * Supplies the language dialect used for integer constants and integer types.
   */
  private IPreconditionSettings _settings;


  public ArgumentCreator(ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings) {
    super();
    _creatorDataPack = creatorDataPack;
    _settings = settings;
  }

  /**
   * Looks in the cache only for keys whose useCache is true; on a miss it builds the argument and
   * stores it only when non-null, so a failed build is attempted again on the next request instead
   * of being remembered.
   */
  public Argument getArgument(ExpressionInfo expressionInfo) {
    Argument result = null;
    if(expressionInfo.useCache()) {
      result = ArgumentCache.INSTANCE.get(expressionInfo);
    }

    if (result == null) {
      result = createArgument(expressionInfo.getExpression(), expressionInfo.getCfeElementIndex());
      if(result != null && expressionInfo.useCache()) {
        ArgumentCache.INSTANCE.put(expressionInfo, result);
      }
    }
    return result;
  }

  /**
   * Each recursive step goes through here with the outer index, so nested method calls and array
   * element accesses are cached under the same element index as the expression that contains them.
   */
  private Argument getArgument(IExpression expression, int cfeElementIndex) {
    return getArgument(new ExpressionInfo(expression, cfeElementIndex));
  }

  // NOTE: should not be visible outside to cache added expressions
  private Argument createArgument(IExpression expression, int cfeElementIndex) {
    // A null expression gives null, not InvalidArgument.
    if (expression == null) {
      Logger.INSTANCE.warn("UTA null expression");
      return null;
    } else if (expression instanceof ThisReference) {
      return createArgument((ThisReference) expression);
    } else if (expression instanceof Constant) {
      return createArgument((Constant) expression);
    } else if (expression instanceof BinaryOperatorExpression) {
      return createArgument((BinaryOperatorExpression) expression, cfeElementIndex);
    } else if (expression instanceof InstanceofOperatorExpression) {
      return createArgument((InstanceofOperatorExpression) expression, cfeElementIndex);
    } else if(expression instanceof IMethodCall) {
      return createArgument((IMethodCall)expression, cfeElementIndex);
    } else if (expression instanceof CastOperatorExpression) {
      return createArgument((CastOperatorExpression) expression, cfeElementIndex);
    } else if (expression instanceof UnaryOperatorExpression) {
      return createArgument((UnaryOperatorExpression) expression, cfeElementIndex);
    } else if (expression instanceof FieldAccess) {
      return createArgument((FieldAccess) expression, cfeElementIndex);
    } else if (expression instanceof ArrayElementAccess) {
      return createArgument((ArrayElementAccess) expression, cfeElementIndex);
    } else if (expression instanceof ArrayLengthAccess) {
      return createArgument((ArrayLengthAccess) expression, cfeElementIndex);
    } else if (expression instanceof PointerDeref) {
      return createArgument((PointerDeref) expression, cfeElementIndex);
    } else if (expression instanceof ArrayInitExpression) {
      return createArgument((ArrayInitExpression) expression, cfeElementIndex);
    } else if (expression instanceof ILValue) {
      return new SimpleLValueArgument((ILValue) expression);
    } else if (expression instanceof NullReference) {
      return NullReferenceArgument.INSTANCE;
    } else if (expression instanceof AllocationExpression) {
      return createArgument((AllocationExpression) expression);
    } else if (expression instanceof TypeOperatorExpression) {
      return createArgument((TypeOperatorExpression) expression);
    }
    // Unrecognized kinds yield the shared InvalidArgument rather than null.
    Logger.INSTANCE.warn("UTA not supported expression: " + expression.getClass());
    return InvalidArgument.INSTANCE;
  }

  /**
   * Returns null both when building fails and when the result is not a VariableArgument, so
   * callers cannot tell the two cases apart; createTypedArgument below filters the same way for
   * TypedArgument.
   */
  private VariableArgument createVariableArgument(IExpression expression, int cfeElementIndex) {
    Argument argument = getArgument(expression, cfeElementIndex);
    return (argument instanceof VariableArgument) ? (VariableArgument) argument : null;
  }

  private TypedArgument createTypedArgument(IExpression expression, int cfeElementIndex) {
    Argument argument = getArgument(expression, cfeElementIndex);
    return (argument instanceof TypedArgument) ? (TypedArgument) argument : null;
  }

  /**
   * Integer values go through UConstant.get with the dialect from the settings before wrapping;
   * string, decimal and boolean constants are wrapped directly, and any other constant class gives
   * null.
   */
  public Argument createArgument(Constant constant) {
    if (constant instanceof IntegerConstant) {
      IntegerConstant intConst = (IntegerConstant) constant;
      return new IntegerConstantArgument(UConstant.get(intConst.getValue(), _settings.getLanguageDialect()));
    } else if (constant instanceof StringConstant) {
      return new StringConstantArgument((StringConstant) constant);
    } else if (constant instanceof DecimalConstant) {
      return new DecimalConstantArgument((DecimalConstant) constant);
    } else if (constant instanceof BooleanConstant) {
      return new BooleanConstantArgument((BooleanConstant) constant);
    }
    Logger.INSTANCE.warn("UTA not supported constant: " + constant.getClass());
    return null;
  }

  // TODO: refactor to use dispatchers
  private Argument createArgument(BinaryOperatorExpression binaryExpression, int cfeElementIndex) {
    // Only two-operand expressions are accepted; any other operand count gives null.
    if (binaryExpression.getValues().length != 2) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
    Argument first = getArgument(binaryExpression.getValues()[0], cfeElementIndex);
    Argument second = getArgument(binaryExpression.getValues()[1], cfeElementIndex);
    Operator operator = binaryExpression.getOperator();
    // Both operands are built before this check, and a null operand or an operator that is not a
    // BinaryOperator gives null.
    if (first != null && second != null && operator instanceof BinaryOperator) {

      // An AssignOperator is replaced by what its stripAssignment returns, so the factory lookup
      // receives that operator and never the assignment form.
      operator = operator instanceof BinaryOperator.AssignOperator
          ? ((BinaryOperator.AssignOperator) operator).stripAssignment() : operator;
      final ConditionOperator conditionOperator = ConditionOperatorFactory.getInstance()
          .getOperator((BinaryOperator) operator);
      // TODO: use factory without relation to IArgument
      return new ComplexArgument(first, second, conditionOperator);
    }
    Logger.INSTANCE.warn("UTA cannot create argument!");
    return null;

  }

  /**
   * Only the first value is converted; the tested type becomes a TypeConstantArgument, and the
   * pair is joined with the INSTANCEOF condition operator.
   */
  private Argument createArgument(InstanceofOperatorExpression instOfExpression, int cfeElementIndex) {

    Argument argument = getArgument(instOfExpression.getValues()[0], cfeElementIndex);
    if (argument == null) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
    final IModelGeneralType type = instOfExpression.getTypeOperand();
    TypeConstantArgument typeArgument = new TypeConstantArgument(type);

    return new ComplexArgument(argument, typeArgument, ConditionOperatorFactory.INSTANCEOF);
  }

  private Argument createArgument(IMethodCall methodCall, int cfeElementIndex) {
    // Constructor calls are routed to allocation handling and never reach the trace's method-call
    // registration below.
    if (methodCall.getTargetMethod().isConstructor()) {
      return createAllocationArgument(methodCall, cfeElementIndex);
    }

    Trace trace = _creatorDataPack.getTrace();

    // A null target object, as checked in createTargetObjectArgument, gives a null target
    // argument.
    TypedArgument targetObjectArgument = createTargetObjectArgument(methodCall.getTargetObject(), cfeElementIndex);
    Argument[] params = createParamArguments(methodCall, cfeElementIndex);
    // The call number is the trace stack size at the moment of creation.
    int callNumber = trace.getTraceStackSize();
    MethodCallArgument methodCallArgument = new MethodCallArgument(targetObjectArgument, params, methodCall, callNumber);
    /*
     * SPLIT: On exit from an entered method the call is stored as the current entered method
     * so the trace can be split at the proper place.
     */
    if(_creatorDataPack.isMethodExitFromEnteredMethod()) {
      trace.setCurrentEnteredMethod(methodCallArgument);
    } else {
      trace.putMethodCallArgument(methodCallArgument);
    }

    return methodCallArgument;
  }

  /**
   * Presentation is "new " followed by the call's presentation; the type comes from the call's
   * target object, and the constructor call is attached before the result is put on the trace.
   */
  private Argument createAllocationArgument(IMethodCall ctorCall, int cfeElementIndex) {
    StringBuilder sbPresentation = new StringBuilder();
    sbPresentation.append("new").append(" ")
                  .append(UPresentation.getMethodCallPresentation(ctorCall));
    Trace trace = _creatorDataPack.getTrace();
    Argument[] params = createParamArguments(ctorCall, cfeElementIndex);
    int callNumber = trace.getTraceStackSize();
    IModelGeneralType type = ctorCall.getTargetObject().getType();
    AllocationArgument result = new AllocationArgument(type, sbPresentation.toString(), params, callNumber);
    result.setCtorMethodCall(ctorCall);
    _creatorDataPack.getTrace().putAllocationArgument(result);
    return result;
  }

  private Argument[] createParamArguments(IMethodCall methodCall, int cfeElementIndex) {
    int paramSize = methodCall.getParameters().length;
    // No parameters gives the shared Argument.EMPTY instead of a new array.
    if (paramSize == 0) {
      return Argument.EMPTY;
    }
    Argument[] params = new Argument[paramSize];
    for (int i = 0; i < paramSize; i++) {
      ISimpleExpression param = methodCall.getParameters()[i];
      // A parameter that fails to convert stays null in the array, and the call argument is still
      // built.
      params[i] = getArgument(param, cfeElementIndex);
    }
    return params;
  }

  // TODO: rewrite to dispatchers
  private TypedArgument createTargetObjectArgument(ITyped targetObject, int cfeElementIndex) {
    if (targetObject == null) {
      return null;
    } else if (targetObject.getType().isPointer()) {
      PointerDeref pointerDeref = ((ILValue) targetObject).getPointerDeref();
      return createTypedArgument(pointerDeref, cfeElementIndex);
    }
    return createTypedArgument(targetObject, cfeElementIndex);
  }

  /**
   * A cast returns the argument of its single operand, so the cast type is not kept; any other
   * operand count gives null.
   */
  private Argument createArgument(CastOperatorExpression castExpr, int cfeElementIndex) {
    ISimpleExpression[] values = castExpr.getValues();
    if (values.length != 1) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
    return getArgument(values[0], cfeElementIndex);
  }

  /**
   * Increment and decrement become the operand plus or minus an integer constant 1, unary plus and
   * NOT return the operand unchanged, and address-of, minus and complement wrap the operand; for
   * example an INCREMENT on x yields ComplexArgument(x, 1, PLUS).
   */
  private Argument createArgument(UnaryOperatorExpression unaryExpr, int cfeElementIndex) {
    ISimpleExpression[] values = unaryExpr.getValues();
    if (values.length != 1) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
    UnaryOperator operator = unaryExpr.getUnaryOperator();
    Argument argument = getArgument(values[0], cfeElementIndex);
    if (argument == null) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }

    // TODO: some unary operator expr is complex
    if (operator.equals(UnaryOperator.DECREMENT)) {
      IntegerConstantArgument second = UArgumentCreator.createIntConstArgument(1, _settings);
      return new ComplexArgument(argument, second, ConditionOperatorFactory.MINUS);
    }
    if (operator.equals(UnaryOperator.INCREMENT)) {
      IntegerConstantArgument second = UArgumentCreator.createIntConstArgument(1, _settings);
      return new ComplexArgument(argument, second, ConditionOperatorFactory.PLUS);

    }
    if (operator.equals(UnaryOperator.PLUS)) {
      return argument;
    }
    // NOT returns the operand itself, so the negation is not recorded in the resulting argument.
    if (UOperator.isAnyOf(operator, UOperator.NOT)) {
      return argument;
    }

    // The wrapping operators below need a TypedArgument operand; any other operand gives null.
    if (!(argument instanceof TypedArgument)) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
    VariableDescriptionArgument varDescArg = (VariableDescriptionArgument) argument;
    if (operator.equals(UnaryOperator.ADDRESS)) {
      return new AddressOfArgument(varDescArg);
    }
    if (operator.equals(UnaryOperator.MINUS)) {
      return new MinusUnaryOperatorArgument(varDescArg);
    }
    if (UOperator.isAnyOf(operator, UOperator.COMPLEMENT)) {
      return new ComplementUnaryOperatorArgument(varDescArg);
    }

    // An unknown unary operator falls back to the bare operand rather than null.
    Logger.INSTANCE.warn("UTA not supported unary operator: "+ operator);
    return argument;
  }

  /**
   * The parent must build to a VariableArgument; a parent that fails or yields another kind of
   * argument gives null.
   */
  private Argument createArgument(FieldAccess fieldAccess, int cfeElementIndex) {
    VariableArgument parent = createVariableArgument(fieldAccess.getParent(), cfeElementIndex);
    if (parent == null) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
    return new FieldAccessArgument(parent, fieldAccess);

  }

  /**
   * A by-reference pointer is treated as the referenced value itself, so the dereference adds no
   * wrapper; any other pointer must build to a TypedArgument to be wrapped in a
   * PointerDerefArgument.
   */
  private Argument createArgument(PointerDeref pointerDeref, int cfeElementIndex) {
    ILValue pointer = pointerDeref.getPointer();
    if (pointer.getType().isByRef()) {
      return getArgument(pointer, cfeElementIndex);
    } else {
      TypedArgument pointerArg = createTypedArgument(pointer, cfeElementIndex);
      if (pointerArg != null) {
        return new PointerDerefArgument(pointerArg, pointerDeref);
      }
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }
  }

  private Argument createArgument(ArrayElementAccess arrayElementAccess, int cfeElementIndex) {
    // if index is known variable we should use value of that variable not
    // variable in array access
    if(!(arrayElementAccess.getIndex() instanceof IntegerConstant) ) {
      // The data pack may replace the access with a known one; accesses whose index is an
      // IntegerConstant are never swapped.
      arrayElementAccess = _creatorDataPack.swapToKnownArrayElementAccessIfExist(arrayElementAccess);
    }
    ILValue array = arrayElementAccess.getArray();
    ITyped index = arrayElementAccess.getIndex();
    // The array must build to a TypedArgument and the index to any argument, or null is returned.
    TypedArgument arrayArgument = createTypedArgument(array, cfeElementIndex);
    if (arrayArgument == null) {
      Logger.INSTANCE.warn("UTA cannot create argument!");
      return null;
    }

    Argument indexArgument = getArgument(index, cfeElementIndex);
    if (indexArgument == null) {
      Logger.INSTANCE.warn("UTA cannot create index argument!");
      return null;
    }

    IModelGeneralType arrayAccessType;

    IModelGeneralType arrayArgumentType = arrayArgument.getType();
    // Pointer and by-ref array types give the accessed element's type through getElementType,
    // other array types through getComponentType.
    if (arrayArgumentType.isPointer() || arrayArgumentType.isByRef()) {
      arrayAccessType = arrayArgumentType.getElementType();
    } else {
      arrayAccessType = arrayArgumentType.getComponentType();
    }

    return ArrayElementAccessArgumentProvider.createArrayElementAccessArgument(arrayArgument, indexArgument,
                                                                               arrayAccessType, _creatorDataPack);
  }

  private Argument createArgument(ArrayLengthAccess arrayLengthAccess, int cfeElementIndex) {
    ILValue array = arrayLengthAccess.getArray();
    // ArrayLengthArgument receives null as its array when the array does not build to a
    // VariableArgument.
    VariableArgument arrayArg = createVariableArgument(array, cfeElementIndex);

    // The length is typed as the integer type of the configured dialect.
    IModelGeneralType intType = UTypes.getIntegerType(_settings.getLanguageDialect());
    return new ArrayLengthArgument(arrayArg, intType);
  }

  /**
   * A single element that fails makes the whole initializer null; an empty initializer gives an
   * ArrayInitArgument with no values.
   */
  private Argument createArgument(ArrayInitExpression arrayInitExpr, int cfeElementIndex) {
    ISimpleExpression[] values = arrayInitExpr.getValues();

    Argument[] argumentValues = new Argument[values.length];

    for (int i = 0; i < values.length; i++) {
      Argument argumentValue = getArgument(values[i], cfeElementIndex);
      if (argumentValue == null) {
        Logger.INSTANCE.warn("UTA cannot create argument!");
        return null;
      }
      argumentValues[i] = argumentValue;
    }

    return new ArrayInitArgument(argumentValues, arrayInitExpr.getTypeOperand());
  }

  /**
   * Only the CLASS operator is supported, becoming a ClassTypeArgument of the type operand; other
   * type operators give null.
   */
  private Argument createArgument(TypeOperatorExpression expression) {
    Operator operator = expression.getOperator();
    if (operator.equals(Operator.CLASS)) {
      return new ClassTypeArgument(expression.getTypeOperand());
    }
    Logger.INSTANCE.warn("UTA not supported type operator: " + operator);
    return null;
  }


  /**
   * Reuses the this argument on top of the data pack's stack: an empty stack gets a new one pushed
   * and returned, a top of a different type is popped and replaced when
   * UModelGeneralType.isAssignableFrom(current type, top type) holds, and in every other case
   * UDeepCloning.getClone of the top is returned instead of the stacked object itself.
   */
  private Argument createArgument(ThisReference thisReference) {
    ThisReferenceArgumentStack thisRefArgStack = _creatorDataPack.getThisReferenceArgumentStack();
    Argument thisReferenceArgument = _creatorDataPack.getThisReferenceArgumentStack().peekThisReferenceArgumentFromStack();
    if (thisReferenceArgument == null) {
      return thisRefArgStack.createAndPushOnStackThisReferenceArgument(thisReference);
    }
    if (thisReferenceArgument instanceof ThisReferenceArgument) {
      ThisReferenceArgument thisArg = (ThisReferenceArgument) thisReferenceArgument;
      IModelGeneralType thisArgumentOnTopOfStackType = thisArg.getType();
      IModelGeneralType currentThisReferenceType = thisReference.getType();
      // Equal types keep the stacked argument and fall through to the clone below.
      if (!thisArgumentOnTopOfStackType.equals(currentThisReferenceType)) {
        if (UModelGeneralType.isAssignableFrom(currentThisReferenceType, thisArgumentOnTopOfStackType)) {
          thisRefArgStack.popThisReferenceArgumentFromStack(); // remove old, pushing new one
          return thisRefArgStack.createAndPushOnStackThisReferenceArgument(thisReference);
        }
      }
    }
    return UDeepCloning.getClone(thisReferenceArgument);
  }

  // TODO: tests
  protected Argument createArgument(AllocationExpression allocationExpression) {
    StringBuilder sb = new StringBuilder();
    sb.append("new").append(" ");
    sb.append(UModelGeneralType.getName(allocationExpression.getTypeOperand()));
    sb.append("()");
    String sPresentation = sb.toString();
    return createAllocationExpressionArgument(allocationExpression, sPresentation, new Argument[0]);
  }

  /**
   * Creates the allocation argument of the given presentation and constructor parameters and puts
   * it on the trace.
   */
  protected AllocationArgument createAllocationExpressionArgument(AllocationExpression allocationExpression,
      String sPresentation, Argument[] params) {
    IModelGeneralType type = allocationExpression.getTypeOperand();
    // For the cpp dialect the argument gets the pointer type of the allocated type, matching a C++
    // new expression that yields a pointer; other dialects keep the type operand as is.
    if("cpp".equals(type.getLanguageDialect().getId())){
      type = type.getPointerType();
    }
    // The call number is the trace stack size at creation, as for method calls.
    AllocationArgument result = new AllocationArgument(type,
                                                       sPresentation,
                                                       params,
                                                       _creatorDataPack.getTrace().getTraceStackSize()
                                                       );
    _creatorDataPack.getTrace().putAllocationArgument(result);
    return result;
  }
}
