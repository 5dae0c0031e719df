/*
 * Rewrites both sides of a condition by substituting values known from another condition, the one
 * given to the constructor, and by folding simple integer arithmetic. evaluate(Condition) walks
 * each side recursively, and each argument kind has its own overload that evaluates the children
 * and writes the results back into the same object. Results are cached by object identity for the
 * evaluator's lifetime, so a subtree reached twice is evaluated only once. Argument kinds that no
 * branch handles raise a PreconditionException.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentOld;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.ConstArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.UnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.operator.UConditionOperator;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class ArgumentEvaluator{

  /**
   * The known fact used for substitution: its first argument is the value being replaced and its
   * second argument is the replacement.
   */
  private Condition _condition;
  private IPreconditionSettings _settings;
  /**
   * Keyed by identity, not equals, so two equal but distinct argument objects are evaluated and
   * cached separately.
   */
  private IdentityHashMap<Argument, Argument> _evaluatedArguments;

  public ArgumentEvaluator(Condition condition, IPreconditionSettings settings){
    _condition = condition;
    _settings = settings;
    _evaluatedArguments = new IdentityHashMap<Argument, Argument>();
  }

  /**
   * The first side is evaluated before the second, and both share the cache, so a subtree object
   * appearing on both sides gets the same result.
   */
  public void evaluate(Condition condition) throws PreconditionException{
    Argument firstArgumentAfterEvaluation = evaluate(condition.getFirstArgument());
    Argument secondArgumentAfterEvaluation = evaluate(condition.getSecondArgument());

    // Only the first side has its parentheses adjusted to the condition's operator; the second
    // side is stored exactly as evaluated.
    if (firstArgumentAfterEvaluation instanceof ComplexArgument){
      ((ComplexArgument) firstArgumentAfterEvaluation).updateParenthesesIfNeeded(condition.getConditionOperator());
    }

    condition.setFirst(firstArgumentAfterEvaluation);
    condition.setSecond(secondArgumentAfterEvaluation);
  }

  private Argument evaluate(Argument argument) throws PreconditionException{
    if (_evaluatedArguments.containsKey(argument)){
      return _evaluatedArguments.get(argument);
    }

    Argument result = calculateEvaluatedArgument(argument);
    // Caches the result even when it is the unchanged input, so later lookups skip the type
    // dispatch.
    _evaluatedArguments.put(argument, result);
    return result;
  }

  private Argument calculateEvaluatedArgument(Argument argument) throws PreconditionException{
    // Constants are returned before the substitution check, so a constant is never replaced even
    // if it equals the known condition's first side.
    if ((argument instanceof ConstArgument)){
      return argument;
    }

    Argument firstArgument = _condition.getFirstArgument();
    Argument seconArgument = _condition.getSecondArgument();
    ConditionOperator operator = _condition.getConditionOperator();
    // With a known condition "x == 5", any argument equal to x becomes 5. A new-style array
    // element access also matches when it equals the first side with call numbers ignored.
    if (UConditionOperator.isConditionBinaryOperatorEqual(operator)
        && (firstArgument.equals(argument) || isArayElementInitialization(firstArgument, argument))){
      return seconArgument;
    }
    else if (UConditionOperator.isConditionBinaryOperatorNotEqual(operator) && firstArgument.equals(argument)){
      // With a known condition "a != b", an argument equal to a becomes the complex argument "b ==
      // false", built with the language dialect's boolean constant.
      BooleanConstant booleanConstant = UConstant.get(false, _settings.getLanguageDialect());
      return new ComplexArgument(seconArgument, new BooleanConstantArgument(booleanConstant),
          ConditionOperatorFactory.EQUAL);
    }
    // Null references, simple lvalues, class types and this-references have nothing to evaluate
    // and are returned unchanged.
    if (argument instanceof NullReferenceArgument){
      return argument;
    }

    if (argument instanceof SimpleLValueArgument){
      return argument;
    }
    else if (argument instanceof ComplexArgument){
      return evaluate((ComplexArgument) argument);
    }

    if (argument instanceof MethodCallArgument){
      return evaluate((MethodCallArgument) argument);
    }
    else if (argument instanceof FieldAccessArgument){
      return evaluate((FieldAccessArgument) argument);
    }
    else if (argument instanceof PointerDerefArgument){
      return evaluate((PointerDerefArgument) argument);
    }
    else if (argument instanceof ArrayElementAccessArgumentOld){
      return evaluate((ArrayElementAccessArgumentOld) argument);
    }
    else if (argument instanceof ArrayElementAccessArgumentNew){
      return evaluate((ArrayElementAccessArgumentNew) argument);
    }
    else if (argument instanceof ArrayLengthArgument){
      return evaluate((ArrayLengthArgument) argument);
    }
    else if (argument instanceof ArrayInitArgument){
      return evaluate((ArrayInitArgument) argument);
    }
    else if (argument instanceof UnaryOperatorArgument){
      return evaluate((UnaryOperatorArgument) argument);
    }
    else if (argument instanceof AllocationArgument){
      return evaluate((AllocationArgument) argument);
    }
    else if (argument instanceof ClassTypeArgument){
      return argument;
    }
    else if (argument instanceof ThisReferenceArgument){
      return argument;
    }
    // Any argument class not listed above ends evaluation with this exception, naming its
    // presentation, its class and the known condition.
    throw new PreconditionException("Cannot evaluate argument: '" + argument.getPresentation() + "' type of: "
        + argument.getClass().getName() + " with condition: " + _condition.getPresentation());
  }

  private boolean isArayElementInitialization(Argument first, Argument second){
    if (first instanceof ArrayElementAccessArgumentNew
        && second instanceof ArrayElementAccessArgumentNew){
      // Compares with call numbers ignored, so the same element written at a different call still
      // counts as initialized by the known condition.
      return ((ArrayElementAccessArgumentNew) first).equalsIgnoreCallNumbers((ArrayElementAccessArgumentNew) second);
    }
    return false;
  }

  private Argument evaluate(ComplexArgument conditionArgument) throws PreconditionException{
    Argument first = conditionArgument.getFirst();
    Argument second = conditionArgument.getSecond();
    first = evaluate(first);
    second = evaluate(second);

    // Folding applies only when both operands end up as integer constants and the operator is plus
    // or minus: (2 + 3) becomes 5 and (7 - 4) becomes 3, while other operators keep the complex
    // argument.
    if (first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument){
      IntegerConstantArgument firstInteger = (IntegerConstantArgument) first;
      IntegerConstantArgument secondInteger = (IntegerConstantArgument) second;
      if (UConditionOperator.isConditionBinaryOperatorPlus(conditionArgument.getOperator())){
        IntegerConstant constant = UConstant.get(firstInteger.intValue() + secondInteger.intValue(),
            _settings.getLanguageDialect());
        return new IntegerConstantArgument(constant);
      }
      else if (UConditionOperator.isConditionBinaryOperatorMinus(conditionArgument.getOperator())){
        IntegerConstant constant = UConstant.get(firstInteger.intValue() - secondInteger.intValue(),
            _settings.getLanguageDialect());
        return new IntegerConstantArgument(constant);
      }
    }
    // Operands that stay complex get their parentheses updated for this argument's operator, since
    // substitution may have placed a compound expression under it.
    if (first instanceof ComplexArgument){
      ((ComplexArgument)first).updateParenthesesIfNeeded(conditionArgument.getOperator());
    }
    if (second instanceof ComplexArgument){
      ((ComplexArgument)second).updateParenthesesIfNeeded(conditionArgument.getOperator());
    }
    // The same complex argument object is updated and returned, not copied.
    conditionArgument.setFirst(first);
    conditionArgument.setSecond(second);
    return conditionArgument;
  }

  private Argument evaluate(MethodCallArgument methodCallArg) throws PreconditionException{
    Argument targetObject = methodCallArg.getParent();
    // A call with no parent skips evaluation of the target; an evaluated parent replaces the
    // target only when it is a TypedArgument.
    targetObject = targetObject != null ? evaluate(targetObject) : null;
    if (targetObject instanceof TypedArgument){
      methodCallArg.setTargetObject((TypedArgument) targetObject);
    }
    // This runs after the target is evaluated, because a function pointer is recognised only once
    // its target has been rewritten into a dereference of a global.
    tryToSimplifyMethodCallViaKnownFunctionPointer(methodCallArg, targetObject);
    Argument[] currentParams = methodCallArg.getParams();
    int lenght = currentParams.length;
    for (int i = 0; i < lenght; i++){
      // Parameters are written back into the array returned by getParams, so the call object is
      // changed in place.
      currentParams[i] = evaluate(currentParams[i]);
    }
    return methodCallArg;
  }

  private Argument evaluate(FieldAccessArgument fieldAccessArgument) throws PreconditionException{
    Argument parentArgument = evaluate(fieldAccessArgument.getParent());
    if (parentArgument instanceof VariableArgument){
      // The parent is replaced only when the evaluated result is still a variable argument;
      // otherwise the original parent is kept.
      fieldAccessArgument.setParent((VariableArgument) parentArgument);
    }
    return fieldAccessArgument;
  }

  private Argument evaluate(PointerDerefArgument pointerDerefArgument) throws PreconditionException{
    Argument pointerArgument = evaluate(pointerDerefArgument.getParent());
    if (pointerArgument instanceof AddressOfArgument){
      // Dereferencing an address-of cancels out, so *(&a) evaluates to a.
      return ((AddressOfArgument)pointerArgument).getArgument();
    }
    if (pointerArgument instanceof VariableDescriptionArgument){
      pointerDerefArgument.setPointerArgument((VariableDescriptionArgument) pointerArgument);
    }
    return pointerDerefArgument;
  }

  private Argument evaluate(ArrayElementAccessArgumentOld arrayAccessArg) throws PreconditionException{
    Argument arrayArgument = evaluate(arrayAccessArg.getArrayArgument());
    if (arrayArgument instanceof VariableDescriptionArgument){
      // The array side is replaced only with a variable-description result, but the index is
      // always replaced, so an index can fold to a constant.
      arrayAccessArg.setArrayArgument((VariableDescriptionArgument) arrayArgument);
    }
    Argument indexArg = evaluate(arrayAccessArg.getIndexArgument());

    arrayAccessArg.setIndexArgument(indexArg);

    return arrayAccessArg;
  }

  private Argument evaluate(ArrayElementAccessArgumentNew arrayAccessArg) throws PreconditionException{
    Argument arrayArgument = evaluate(arrayAccessArg.getParent());
    if (arrayArgument instanceof VariableDescriptionArgument){
      // Works like the old-style overload, except that the array side is read and written through
      // the parent accessors.
      arrayAccessArg.setParent((VariableDescriptionArgument) arrayArgument);
    }
    Argument indexArg = evaluate(arrayAccessArg.getIndexArgument());

    arrayAccessArg.setIndexArgument(indexArg);

    return arrayAccessArg;
  }

  private Argument evaluate(ArrayLengthArgument arrayLengthArg) throws PreconditionException{
    Argument array = evaluate(arrayLengthArg.getParent());
    // If the evaluated array resolves to an array initialization, its first dimension's length
    // expression replaces the whole length argument.
    Argument argumentLengthOfArray = getArrayLength(array, 0);
    if (argumentLengthOfArray != null){
      return argumentLengthOfArray;
    }
    if (array instanceof VariableArgument){
      arrayLengthArg.setArray((VariableArgument) array);
    }
    return arrayLengthArg;
  }

  private Argument getArrayLength(Argument argument, int index) throws PreconditionException{
    if (argument instanceof ArrayInitArgument){
      ArrayInitArgument arrayInitArgument = (ArrayInitArgument) argument;
      // Each old-style element access stepped through adds one to index, so an access one level
      // deep into an init argument reads its second length value.
      if (index < arrayInitArgument.getLength()){
        return arrayInitArgument.get(index);
      }
      // Reached when the accesses go deeper than the initialization has dimensions; for example,
      // index 2 on a two-dimensional init throws.
      throw new PreconditionException("Canot get length of array.");
    }
    else if (argument instanceof ArrayElementAccessArgumentOld){
      return getArrayLength(((ArrayElementAccessArgumentOld) argument).getArrayArgument(), index + 1);
    }
    // Null tells the caller that no length is known, so it keeps the ArrayLengthArgument.
    return null;
  }

  private Argument evaluate(ArrayInitArgument arrayInitArgument) throws PreconditionException{
    for (int i = 0; i < arrayInitArgument.getLength(); i++){
      Argument value = evaluate(arrayInitArgument.get(i));
      // Each dimension's length expression is evaluated and stored back at the same position.
      arrayInitArgument.set(i, value);
    }
    return arrayInitArgument;
  }

  private Argument evaluate(UnaryOperatorArgument unaryOperatorArgument) throws PreconditionException{
    Argument arg = evaluate(unaryOperatorArgument.getArgument());
    if (arg instanceof VariableDescriptionArgument){
      // The operand is replaced only with a variable-description result; otherwise the original
      // operand stays.
      unaryOperatorArgument.setArgument((VariableDescriptionArgument)arg);
    }
    return unaryOperatorArgument;
  }

  private Argument evaluate(AllocationArgument arg) throws PreconditionException{
    Argument[] currentParams = arg.getParams();
    int lenght = currentParams.length;
    for (int i = 0; i < lenght; i++){
      // Only the constructor parameters are rewritten, in the getParams array; the type and
      // presentation stay as they are.
      currentParams[i] = evaluate(currentParams[i]);
    }
    return arg;
  }

  private void tryToSimplifyMethodCallViaKnownFunctionPointer(MethodCallArgument methodCallArg,
      Argument targetObject) throws PreconditionException{
    // Turns a call through a known function pointer into a direct call: with a pointer named
    // "&method" and signature "(int)", the call becomes "method(int)", loses its target object and
    // drops the function-pointer flag.
    if (methodCallArg.isFuncPtrCall() && isTargetObjectKnownFunctionPointer(targetObject)){
      VariableDescriptionArgument pointerArgument = ((PointerDerefArgument) targetObject).getParent();
      String sSignature = methodCallArg.getMethodSignature();
      String sMethodName = pointerArgument.getName();
      if (sMethodName.startsWith("&")){
        sMethodName = sMethodName.substring(1);
      }
      methodCallArg.setTargetObject(null);
      methodCallArg.setMethodSignature(sMethodName + sSignature);
      methodCallArg.clearFuncPtrCallFlag();
    }
  }

  /**
   * Verifies if the targetObject of method call is a known function pointer - points to method.
   * <br>
   * For example:<br>
   * 
   * <pre>
   * FuncPtr fptr = &method;
   * fptr();
   * </pre>
   * 
   * There is parent of <b>fptr()</b> variable list ClassTypePointerArgument(*) PointerDeref<br>
   * The targetObject is of PointerDerefArgument type with parent VariableDescriptionArgument(&)
   * method
   * 
   * @param targetObject - argument to be verify
   * @return if targetObject of methodCallArgument is known function pointer.
   * @throws PreconditionException 
   */
  private boolean isTargetObjectKnownFunctionPointer(Argument targetObject) throws PreconditionException{
    // Only a dereference can name a known function; any other target, including null, returns
    // false.
    if (!(targetObject instanceof PointerDerefArgument)){
      return false;
    }

    PointerDerefArgument pointerDerefArgument = (PointerDerefArgument) targetObject;
    // The dereferenced pointer qualifies only when UArgument.getKindWithParent reports the kind
    // "Global" for it.
    return "Global".equals(UArgument.getKindWithParent(pointerDerefArgument.getParent()));
  }

}
