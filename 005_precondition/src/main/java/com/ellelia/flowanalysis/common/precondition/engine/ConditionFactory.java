/*
 * Turns the branch taken at a conditional CFG element, as well as single definitions and return
 * statements, into conditions over arguments. An if yields one equality with a boolean constant,
 * and an assert yields its control value equal to true. A switch yields either the matching case
 * equality or, for the default branch, an inequality with every case constant. Arguments are built
 * by UArgumentCreator with the shared data pack, mostly for the index just before the current path
 * index. An argument that cannot be built aborts with PreconditionException in the conditional
 * paths, while the sub-condition methods return null instead.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.creator.ExpressionInfo;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates {@link Condition} or {@link List<Condition>} from elements of CFG.
 */
public class ConditionFactory
{
  private ConditionCreatorDataPack _dataPack;
  private IPreconditionSettings _settings;

  public ConditionFactory( final ConditionCreatorDataPack dataPack, final IPreconditionSettings settings )
  {
    _dataPack = dataPack;
    _settings = settings;
  }

  /**
   * element is the CFG element reached after the conditional, which tells which branch was taken;
   * any conditional kind other than switch, if or assert throws.
   */
  public List<Condition> createConditions( final IConditional conditional, final IControlFlowElement element )
    throws PreconditionException
  {
    if( conditional instanceof ISwitchStatement ) {
      return createConditions( (ISwitchStatement)conditional, element );
    } else if( conditional instanceof IIfStatement ) {
      final Condition condition = createCondition( (IIfStatement)conditional, element );
      final List<Condition> result = new ArrayList<Condition>();
      result.add( condition );
      return result;
    } else if( conditional instanceof IAssert ) {
      // An assert contributes one condition stating that its control value equals the dialect's
      // true constant; the reached element is not consulted.
      final ISimpleExpression controlValue = conditional.getControlValue();
      final BooleanConstant constant = UConstant.get( true, _settings.getLanguageDialect() );
      final Argument first = UArgumentCreator.createArgument( controlValue,
                                                              _dataPack.getCurrentPathIndex() - 1,
                                                              _dataPack,
                                                              _settings );
      final Argument second = new BooleanConstantArgument( constant );
      final Condition condition = new Condition( first,
                                                 second,
                                                 ConditionOperatorFactory.EQUAL,
                                                 conditional.getSourceLocation() );
      final List<Condition> result = new ArrayList<Condition>();
      result.add( condition );
      return result;
    } else {
      throw new PreconditionException( "Not supported conditional: " + conditional.getClass() );
    }
  }

  private List<Condition> createConditions( final ISwitchStatement switchStatement,
                                            final IControlFlowElement previousElement )
    throws PreconditionException
  {
    // The control value and every case constant are built for the path index just before the
    // current one.
    final int prevPathIndex = _dataPack.getCurrentPathIndex() - 1;
    final Argument argument = UArgumentCreator.createArgument( switchStatement.getControlValue(),
                                                               prevPathIndex,
                                                               _dataPack,
                                                               _settings );
    if( argument == null ) {
      throw new PreconditionException( "Cannot create argument from control value. " + switchStatement.toString() );
    }
    // Reaching the default target means no case matched, so the default-branch method builds an
    // inequality with every case constant.
    if( switchStatement.getDefaultFlowElement().equals( previousElement ) ) {
      return createConditionsFromDefaultBranch( argument, switchStatement, switchStatement.getCases() );
    }
    // Cases are scanned in declaration order, and each constant is built before its target is
    // compared. A constant that cannot be built therefore throws even when a later case would have
    // matched. If no case targets the reached element, an exception is thrown after the loop.
    for( final SwitchCase switchCase : switchStatement.getCases() ) {
      final Argument constantValue = UArgumentCreator.createArgument( switchCase.getConstant(),
                                                                      prevPathIndex,
                                                                      _dataPack,
                                                                      _settings );
      if( constantValue == null ) {
        throw new PreconditionException( "Cannot create constant value for swichCase" + switchStatement.toString() );
      }
      if( switchCase.getFlowElement().equals( previousElement ) ) {
        final List<Condition> result = new ArrayList<Condition>();
        result.add( new Condition( argument,
                                   constantValue,
                                   ConditionOperatorFactory.EQUAL,
                                   switchCase.getSourceLocation() ) );
        return result;
      }
    }
    throw new PreconditionException( "Cannot create any conditions. " + switchStatement.toString() );
  }

  private List<Condition> createConditionsFromDefaultBranch( final Argument controValue,
                                                             final ISwitchStatement switchStatement,
                                                             final SwitchCase[] switchCases )
    throws PreconditionException
  {
    // One controlValue != constant condition is made per case, so an empty case array gives an
    // empty list.
    final List<Condition> result = new ArrayList<Condition>();
    for( final SwitchCase switchCase : switchCases ) {
      final Argument constantValue = UArgumentCreator.createArgument( switchCase.getConstant(),
                                                                      _dataPack.getCurrentPathIndex() - 1,
                                                                      _dataPack,
                                                                      _settings );
      if( constantValue == null ) {
        throw new PreconditionException( "Cannot create constant value for swichCase" + switchCase.toString() );
      }
      result.add( new Condition( controValue,
                                 constantValue,
                                 ConditionOperatorFactory.NOT_EQUAL,
                                 switchCase.getSourceLocation() ) );
    }
    // The list is reversed, so cases 1, 2, 3 give the conditions != 3, != 2, != 1 in that order.
    Collections.reverse( result );
    return result;
  }

  /**
   * Elements flagged as generated success or failure checks are handled first; otherwise the if's
   * control value is compared with a boolean constant.
   */
  private Condition createCondition( final IIfStatement ifStatement, final IControlFlowElement element )
    throws PreconditionException
  {
    final Condition result = tryToCreateConditionForFakeGeneratedIfStatement( element );
    if( result != null ) {
      return result;
    }
    final ISimpleExpression controlValue = ifStatement.getControlValue();
    final Argument argument = UArgumentCreator.createArgument( controlValue,
                                                               _dataPack.getCurrentPathIndex() - 1,
                                                               _dataPack,
                                                               _settings );
    if( argument == null ) {
      throw new PreconditionException( "Cannot create argument from control value. " + ifStatement.toString() );
    }
    // True when the reached element is the then target and false for any other element; for
    // example, reaching the else target of if (x) yields x == false.
    final boolean bValueOfControlValue = ifStatement.getThenFlowElement().equals( element );
    final BooleanConstant constant = UConstant.get( bValueOfControlValue, _settings.getLanguageDialect() );
    final Argument argumentOfControlValue = new BooleanConstantArgument( constant );

    return new Condition( argument,
                          argumentOfControlValue,
                          ConditionOperatorFactory.EQUAL,
                          ifStatement.getSourceLocation() );
  }

  /**
   * Relates the call currently entered in the trace to the value it returns, as call ==
   * returnedValue. Returns null when there is no entered method call or the returned value gives
   * no argument.
   */
  public Condition createSubCondition( final IReturnStatement returnStatement )
    throws PreconditionException
  {
    final MethodCallArgument first = _dataPack.getTrace().getCurrentEnteredMethod();
    final Argument second = UArgumentCreator.createArgument( returnStatement.getReturnedValue(),
                                                             _dataPack,
                                                             _settings );
    if( first == null || second == null ) {
      return null;
    }
    return new Condition( first,
                          second,
                          ConditionOperatorFactory.EQUAL,
                          returnStatement.getSourceLocation() );
  }

  public Condition createSubCondition( final ISingleDefinition definition )
    throws PreconditionException
  {
    final ILValue definedVariable = definition.getDefinedVariable();
    final ExpressionInfo expressionInfo = getExpressionInfo( definition );
    Argument first = UArgumentCreator.createArgument( definedVariable, _dataPack, _settings );
    Argument second = UArgumentCreator.createArgument( expressionInfo, _dataPack, _settings );
    if( first == null || second == null ) {
      return null;
    }
    // For a by-reference variable defined from an address-of argument, the address-of wrapper is
    // dropped so the condition relates the variable to the operand itself.
    if( definedVariable.getType().isByRef() && second instanceof AddressOfArgument ) {
      second = ( (AddressOfArgument)second ).getArgument();
    }
    // A defining expression that is a unary NOT gives !=, and any other expression gives ==.
    ConditionBinaryOperator operator = getBinaryOperator( expressionInfo.getExpression() );
    return new Condition( first,
                          second,
                          operator,
                          definition.getSourceLocation() );
  }

  /**
   * Prefers expression info recorded earlier. For a value-provider expression it uses the
   * assignment recorded for the defined variable, and for an allocation into a temporary variable
   * it uses the constructor data recorded for that variable. When neither lookup finds anything,
   * it wraps the defining expression with the current index, moved back to the matching method
   * entry if it sits on a method exit.
   */
  private ExpressionInfo getExpressionInfo( ISingleDefinition definition )
  {
    ILValue definedVariable = definition.getDefinedVariable();
    IExpression expression = definition.getDefiningExpression();
    ExpressionInfo result = null;
    if( expression instanceof IValueProvider ) {
      result = _dataPack.findTempVariableAssignToValue( definedVariable );
    } else if( definedVariable instanceof TemporaryVariable ) {
      if( expression instanceof AllocationExpression ) {
        result = _dataPack.getCtorData( (TemporaryVariable)definedVariable );
      }
    }
    if( result != null ) {
      return result;
    } else {
      int cfeIndex = _dataPack.swapIfIsIndexOfMethodExit( _dataPack.getCurrentPathIndex() );
      return new ExpressionInfo( expression, cfeIndex );
    }
  }

  private ConditionBinaryOperator getBinaryOperator( IExpression expression )
  {
    if( expression instanceof UnaryOperatorExpression ) {
      if( UOperator.isAnyOf( ( (UnaryOperatorExpression)expression ).getUnaryOperator(), UOperator.NOT ) ) {
        return ConditionOperatorFactory.NOT_EQUAL;
      }
    }
    return ConditionOperatorFactory.EQUAL;
  }

  /**
   * Returns null, so createCondition falls back to the control value, when the element carries
   * neither flag or is not a single definition whose defining expression is a method call.
   */
  private Condition tryToCreateConditionForFakeGeneratedIfStatement( IControlFlowElement cfe )
    throws PreconditionException
  {
    // FUNCTION_FAILED is tested before FUNCTION_SUCCESS, so it wins when both are set.
    ConditionBinaryOperator operator = null;
    // flags set on elements that stand for generated equality / inequality checks
    if( UCfeFlags.testFlag( cfe, UCfeFlags.FUNCTION_FAILED ) ) {
      operator = ConditionOperatorFactory.EQUAL;
    } else if( UCfeFlags.testFlag( cfe, UCfeFlags.FUNCTION_SUCCESS ) ) {
      operator = ConditionOperatorFactory.NOT_EQUAL;
    }
    if( operator == null ) {
      return null;
    }
    IExpression expr = cfe instanceof ISingleDefinition ? ( (ISingleDefinition)cfe ).getDefiningExpression() : null;
    IMethodCall methodCall = expr instanceof IMethodCall ? (IMethodCall)expr : null;
    if( methodCall == null ) {
      // support only method calls for now
      return null;
    }

    // The first argument is built from the call expression itself and compared with an integer
    // zero constant: call == 0 for the failure flag, call != 0 for the success flag.
    Argument first = UArgumentCreator.createArgument( expr, _dataPack, _settings );
    Argument second = UArgumentCreator.createZeroIntConstArgument( _settings );
    return new Condition( first, second, operator, cfe.getSourceLocation() );
  }
}
