/*
 * Recognises a condition whose first argument is a one-parameter call to a method whose identifier
 * starts with java.lang.String.equals, with a string constant on one side of the call, and whose
 * second argument is a boolean constant. The constructor visits the first argument to record the
 * non-constant side, then derives the comparison outcome from the boolean and the operator. match
 * succeeds only when all three pieces were found and the outcome agrees with the expected one.
 */
package com.ellelia.flowanalysis.common.precondition.condition.matcher;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.ArgumentVisitor;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;

public class VarEqualToStringConstantMatcher extends ArgumentVisitor {
  public VarEqualToStringConstantMatcher(Condition condition) {
    condition.getFirstArgument().accept(this);

    _comparisionResult = getComparisionResult(condition);
  }

  /**
   * Maps the boolean constant through the operator: s.equals("a") != false yields true, and ==
   * false yields false; a non-boolean second argument or any other operator yields null, which
   * makes match fail.
   */
  private Boolean getComparisionResult(Condition condition) {
    Argument secondArg = condition.getSecondArgument();

    if (!(secondArg instanceof BooleanConstantArgument)) {
      return null;
    }

    boolean returnComparisionResult = ((BooleanConstantArgument) secondArg).getValue();
    ConditionOperator conditionOperator = condition.getConditionOperator();

    if (conditionOperator.equals(ConditionOperatorFactory.EQUAL)) {
      return returnComparisionResult;
    }

    if (conditionOperator.equals(ConditionOperatorFactory.NOT_EQUAL)) {
      return !returnComparisionResult;
    }

    return null;
  }

  public boolean varArgMatch(VarEqualToStringConstantMatcher otherMatcher) {
    return _varArg.equals(otherMatcher._varArg);
  }

  @Override
  public void visitMethodCallArgument(MethodCallArgument mcArg) {
    IMethodCall methodCall = mcArg.getMethodCall();

    if (methodCall == null) {
      return;
    }

    IModelMethod targetMethod = methodCall.getTargetMethod();
    String sMethodIdentifier = targetMethod.getIdentifier();
    Argument parent = mcArg.getParent();

    if (parent == null) {
      return;
    }

    Argument[] params = mcArg.getParams();

    if (params.length != 1) {
      return;
    }

    if (sMethodIdentifier.startsWith("java.lang.String.equals")) {
      _bMatchEqualMethodOnStringType = true;
    }

    // For "abc".equals(x) the parameter x is the variable side, and for x.equals("abc") the
    // receiver is; when both are constants the first branch wins, and when neither is, _varArg
    // stays null.
    if (parent instanceof StringConstantArgument) {
      _varArg = params[0];
    } else if (params[0] instanceof StringConstantArgument) {
      _varArg = parent;
    }
  }

  public boolean match(boolean expectedComparisionResult) {
    return _bMatchEqualMethodOnStringType && _varArg != null && _comparisionResult != null
        && expectedComparisionResult == _comparisionResult;
  }

  private Argument _varArg;
  private boolean _bMatchEqualMethodOnStringType;
  private Boolean _comparisionResult;
}
