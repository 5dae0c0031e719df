package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.ClassFieldsDescriptor;
import com.ellelia.flowanalysis.common.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.building.factory.SerializedCfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.Definition;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.SimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.math.BigInteger;
import java.util.Collection;

/**
 * Common logic for building CFGs.
 * This class is shared by builders which need to generate CFGs. As the name prepends it provides 
 * "Universal" helper methods.
 */
public class UCfgBuilder
{
  /**
   * The constructor.
   */
  private UCfgBuilder()
  {
    super();
  }

  /**
   * Creates a builder for building a CFG cutting off a deserialized CFG.
   * 
   * @note The root can be easily found by following the containing block of the leader.
   */
  public static CfgBuilder createBuilderForDeserializedCfg(
    IModelMethod method,
    IRWCfg deserializedCfg,
    ICfgBuildingListener buildingListener,
    IExceptionBlockSourceRangeProvider outmostBlockRangeProvider)
  {
    // The outmost block is found by walking containing blocks up from the leader's block.
    ChangeableBlock outmostBlock = getOutmostBlock(deserializedCfg);
    IScopeBlock scopeBlock = (IScopeBlock)outmostBlock.getExceptionBlock();
    VariableVisibilityScope methodScope;
    // The scope is passed on only when it is a method parameter scope; otherwise the builder gets
    // null.
    if (scopeBlock != null && scopeBlock.getScope() instanceof MethodParameterScope)
    {
      methodScope = scopeBlock.getScope();
    }
    else
    {
      methodScope = null;
    }
    CfgBuilderFactory factory = new SerializedCfgBuilderFactory(outmostBlock);
    CfgBuilder builder = factory.create(method, buildingListener, outmostBlockRangeProvider, methodScope);
    // Only an RWCfg is linked back to the new builder; other IRWCfg types are left as they are.
    if (deserializedCfg instanceof RWCfg)
    {
      ((RWCfg)deserializedCfg).setBuilder(builder);
    }
    return builder;
  }
  
  public static final class ExpressionData
  {
    /**
     * Not final, unlike the other fields, though nothing in this class reassigns it.
     */
    private ISimpleExpression _expression;
    private final IRWCfg _subCfg;
    private final SourceLocation _srcLocation;
    private final boolean _bIsCompilerGenerated;

    /**
     * Create new instance.
     * @param expr Expression
     * @param subCfg SubCFG
     */
    public ExpressionData(ISimpleExpression expr, IRWCfg subCfg, SourceLocation location)
    {
      this(expr, subCfg, location, false);
    }

    /**
     * Create new instance.
     * @param expr Expression
     * @param subCfg SubCFG
     */
    public ExpressionData(
      ISimpleExpression expr,
      IRWCfg subCfg,
      SourceLocation location,
      boolean bIsCompilerGenerated)
    {
      _expression = expr;
      _subCfg = subCfg;
      _srcLocation = location;
      _bIsCompilerGenerated = bIsCompilerGenerated;
    }

    /**
     * Get referenced expression.
     * @return Value
     */
    public ISimpleExpression getExpression()
    {
      return _expression;
    }

    /**
     * @return Returns the location.
     */
    public SourceLocation getSrcLocation()
    {
      return _srcLocation;
    }

    /**
     * Get referenced sub-CFG.
     * @return Value
     */
    public IRWCfg getSubCfg()
    {
      return _subCfg;
    }
  }

  /** Prefix increment and decrement value. */
  private static final BigInteger _INCREMENT_DECREMENT =
    UnaryOperator.INCREMENT._id.or(UnaryOperator.DECREMENT._id);

  /**
   * Solve logical expression in CFG and return it's result.
   * @param operator Logical operator. Must be one of: {@link BinaryOperator#CONDITIONAL_AND} or
   *          {@link BinaryOperator#CONDITIONAL_OR}.
   * @param expr0 First expression
   * @param expr1 Second expression
   * @param builder CFG builder
   * @param parentGraph Current method sub-CFG
   * @param lValue result of the expression (composed boolean expression)
   */
  @SuppressWarnings("null")
  public static void createLogicalExpression(
    Operator operator,
    final ExpressionData expr0,
    final ExpressionData expr1,
    CfgBuilder builder,
    IRWCfg parentGraph,
    ILValue lValue,
    boolean isDeclaration,
    SourceLocation elementLocation)
  {
    // we need to <ensure> the evaluation semantics for expressions
    // "A cond_and B" and "C cond_or D" which is:
    // if result of A is "false" then B will not be evaluated,
    // if result of A is "true" then B must be evaluated,
    // also if result of B is true then cond_and will be true
    // if B is false then cond_and will be false
    // if C is true then cond_or will be true
    // if C is false then D must be evaluated
    // to ensure such semantics we set the following combination of control expressions:
    // for A and B: boolean x; if(A){if(B)x=true;else x=false;}else {x=false;} => x -> result of A and
    // B
    // for C or D: boolean x; if(C){x=true;}else{if(D)x=true; else x=false;} => x -> result of C or D

    final boolean isLogicalAnd = operator == BinaryOperator.CONDITIONAL_AND;
    // Flag 8192 is set only while the two result definitions are created, so it marks just those
    // two elements.
    builder.setFlagsToBeAppended(UCfeFlags.IF_CONTROL);
    Definition trueDefinition =
      builder.createDefinition(lValue, UConstant.getLogicalConstant(lValue.getType(), true), isDeclaration);
    Definition falseDefinition =
      builder.createDefinition(lValue, UConstant.getLogicalConstant(lValue.getType(), false), isDeclaration);
    builder.clearFlagsToBeAppended(UCfeFlags.IF_CONTROL);

    if (lValue instanceof TemporaryVariable && elementLocation != null)
    {
      ((TemporaryVariable)lValue).setSourceLocation(elementLocation);
    }
    
    // The first operand's sub-graph runs before its test, so its side effects always happen.
    parentGraph.append(expr0._subCfg);
    // The no-op is the entry to the second operand: reached when an AND's first operand is true or
    // an OR's is false; otherwise the result is set at once and the second operand never runs.
    SimpleFlowElement dummyElement = builder.createNoOp(null);
    SourceLocation location0 = expr0._srcLocation != null ? expr0._srcLocation : elementLocation;
    if (expr0._bIsCompilerGenerated)
    {
      // Flag 1024 is set around the branch for a compiler-generated operand only, and cleared
      // right after so later elements are not marked.
      builder.setFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
    }
    if (isLogicalAnd)
    {
      parentGraph.append(
        builder.createIfStatement(location0, expr0._expression, dummyElement, falseDefinition));
    }
    else
    {
      parentGraph.append(
        builder.createIfStatement(location0, expr0._expression, trueDefinition, dummyElement));
    }
    if (expr0._bIsCompilerGenerated)
    {
      builder.clearFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
    }

    // The no-op is made a terminal so the second operand's sub-graph appended next is joined after
    // it.
    parentGraph.addTerminal(dummyElement);

    parentGraph.append(expr1._subCfg);
    SourceLocation location1 = expr1._srcLocation != null ? expr1._srcLocation : elementLocation;
    if (expr1._bIsCompilerGenerated)
    {
      builder.setFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
    }
    parentGraph.append(
      builder.createIfStatement(location1, expr1._expression, trueDefinition, falseDefinition));
    if (expr1._bIsCompilerGenerated)
    {
      builder.clearFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
    }
    // Both result definitions are the exits; the graph ends open at either one.
    parentGraph.addTerminal(trueDefinition);
    parentGraph.addTerminal(falseDefinition);
  }
  
  /**
   * Create definition for prefix expression (++expr or --expr). 
   * @param operator Operator, type of operation.
   * @param operand First operand
   * @param builder CFG builder
   * @param parentGraph Parent graph
   * @param sourceLocation Expression source location
   * @return <CODE>operand</CODE> when prefix is incrementation or decrementation
   *         otherwise returns new Operator value
   */
  public static IExpression createPrefixExpression(
    UnaryOperator operator,
    ISimpleExpression operand,
    CfgBuilder builder,
    IRWCfg parentGraph,
    SourceLocation sourceLocation)
  {
    // Unary plus leaves the value unchanged, so no element is built.
    if (operator == UnaryOperator.PLUS)
    {
      return operand;
    }
    else
    {
      IExpression unaryOperatorExpression = new UnaryOperatorExpression(operator, operand);
      // For ++x or --x the operand is rewritten before use and the operand itself is the value;
      // other operators return the expression unevaluated. The cast to ILValue assumes the operand
      // is assignable.
      if (UOperator.isAnyOf(operator, _INCREMENT_DECREMENT))
      {
        parentGraph.append(
          builder.createDefinition((ILValue)operand, unaryOperatorExpression, false, sourceLocation));
        return operand;
      }
      return unaryOperatorExpression;
    }
  }

  /**
   * Create definition for postfix expression (expr++ or expr--). 
   * @param operator Operator, type of operation.
   * @param operand First operand
   * @param builder CFG builder
   * @param parentGraph Parent graph
   * @param sourceLocation Expression source location
   * @param lValue
   * @param bIsDeclaration 
   */
  public static void createPostfixExpression(
    UnaryOperator operator,
    ISimpleExpression operand,
    CfgBuilder builder,
    IRWCfg parentGraph,
    SourceLocation sourceLocation,
    ILValue lValue,
    boolean bIsDeclaration)
  {
    // The old value is copied into lValue before the update, giving x++ its pre-increment result;
    // with a null lValue only the update is made.
    if (lValue != null)
    {
      parentGraph.append(builder.createDefinition(lValue, operand, bIsDeclaration, sourceLocation));
    }
    IExpression operatorExpression = new UnaryOperatorExpression(operator, operand);
    // The cast assumes the operand is assignable.
    parentGraph.append(builder.createDefinition((ILValue)operand, operatorExpression, false, sourceLocation));
  }

  /**
   * @param controlValue
   * @param thenSubCFG
   * @param elseSubCFG
   * @param builder
   * @param sourceLocation
   * @return the generated sub CFG, with the leader as start and the tail to be still open.
   */
  public static IRWCfg createIfStatement(
    ISimpleExpression controlValue,
    IRWCfg thenSubCFG,
    IRWCfg elseSubCFG,
    CfgBuilder builder,
    SourceLocation sourceLocation)
  {
    return createIfStatement(controlValue, thenSubCFG, elseSubCFG, builder, sourceLocation, false, false, false);
  }

  /**
   * @param controlValue
   * @param thenSubCFG
   * @param elseSubCFG
   * @param builder
   * @param sourceLocation
   * @return the generated sub CFG.
   */
  public static IRWCfg createConstExprIfStatement(
    ISimpleExpression controlValue,
    IRWCfg thenSubCFG,
    IRWCfg elseSubCFG,
    CfgBuilder builder,
    SourceLocation sourceLocation)
  {
    return createIfStatement(controlValue, thenSubCFG, elseSubCFG, builder, sourceLocation, false, false, true);
  }
  
  /**
   * @param controlValue
   * @param thenSubCFG
   * @param elseSubCFG
   * @param builder
   * @param sourceLocation
   * @param bIsConstExprIf
   * @return the generated sub CFG.
   */
  public static IRWCfg createIfStatement(
    ISimpleExpression controlValue,
    IRWCfg thenSubCFG,
    IRWCfg elseSubCFG,
    CfgBuilder builder,
    SourceLocation sourceLocation,
    boolean bIsLoopCondition,
    boolean bPreConditionLoop,
    boolean bIsConstExprIf)
  {
    // A missing branch becomes a no-op graph, so the if element always has two targets and both
    // branches add terminals.
    if (thenSubCFG == null)
    {
      thenSubCFG = builder.createNoOpCfg(null);
    }
    if (elseSubCFG == null)
    {
      elseSubCFG = builder.createNoOpCfg(null);
    }
    @SuppressWarnings("null")
    ControlFlowElement thenCFE = thenSubCFG.getLeader();
    @SuppressWarnings("null")
    ControlFlowElement elseCFE = elseSubCFG.getLeader();
    ControlFlowElement ifCFE = builder.createIfStatement(sourceLocation, controlValue, thenCFE, elseCFE);
    // Loop conditions get flags 0x20 and 0x4000; a condition tested after the body, when
    // bPreConditionLoop is false, also gets 0x1000000000.
    if (bIsLoopCondition)
    {
      ifCFE.setFlags(ifCFE.getFlags() | UCfeFlags.LOOP_CONDITION | UCfeFlags.LOOP_BRANCH);
      if (!bPreConditionLoop)
      {
        ifCFE.setFlags(ifCFE.getFlags() | UCfeFlags.LOOP_POST_CONDITION);  
      }
    }
    if(bIsConstExprIf)
    {
      ifCFE.setFlags(ifCFE.getFlags() | UCfeFlags.CONSTEXPR_IF_CONDITION);
    }
    // The result starts at the if element and ends at the union of both branch terminals, left
    // open for the caller to append to.
    IRWCfg ifBodySubGraph = new RWCfg(builder);
    ifBodySubGraph.setLeader(ifCFE);
    Collection<IPossibleTerminal> terminals = ifBodySubGraph.getTerminalsCollection();
    terminals.addAll(thenSubCFG.getTerminalsCollection());
    terminals.addAll(elseSubCFG.getTerminalsCollection());
    return ifBodySubGraph;
  }
  
  /**
   * Arrays have specific constructor type so this method cannot be
   * used for array creation.
   * 
   * @param parentGraph
   * @param builder
   * @param constructor
   * @param aParameterValues
   * @param elementLocation
   * @return the instance which is initialized.
   */
  public static TemporaryVariable appendNewObjectCreation(
    IRWCfg parentGraph,
    CfgBuilder builder,
    IModelMethod constructor,
    ISimpleExpression[] aParameterValues,
    SourceLocation elementLocation)
  {
    IModelGeneralType resultGeneralType = constructor.getDeclaringType().toGeneralType();
    return appendNewObjectCreation(parentGraph, builder, constructor, aParameterValues, resultGeneralType, null, elementLocation, true);
  }

  /**
   * @param parentGraph
   * @param builder
   * @param constructor
   * @param aParameterValues
   * @param resultGeneralType
   * @param valueProvider
   * @param sourceLocation
   * @param bSourceForTemporary 
   * @return the instance which is initialized.
   */
  public static TemporaryVariable appendNewObjectCreation(
    IRWCfg parentGraph,
    CfgBuilder builder,
    IModelMethod constructor,
    ISimpleExpression[] aParameterValues,
    IModelGeneralType resultGeneralType,
    IValueProvider valueProvider,
    SourceLocation sourceLocation, boolean bSourceForTemporary)
  {
    // When bSourceForTemporary is false the temporary has no source location, though the
    // definition and call still keep theirs.
    SourceLocation tmpSource = bSourceForTemporary ? sourceLocation : null; 
    TemporaryVariable allocatedVariable = builder.createTemporaryVariable(resultGeneralType, tmpSource);
    IExpression allocatrionExpression = new AllocationExpression(resultGeneralType, valueProvider);
    // Allocation is defined before the constructor call so the call receives the new temporary as
    // its target; the temporary is returned as the created object.
    parentGraph.append(builder.createDefinition(allocatedVariable, allocatrionExpression, true, sourceLocation));
    MethodCall.ComponentsBundle bundle = 
      new MethodCall.ComponentsBundle(constructor, allocatedVariable, aParameterValues, null);
    ControlFlowElement methodCall = builder.createMethodCall(sourceLocation, bundle, false, false);
    parentGraph.append(methodCall);
    return allocatedVariable;
  }

  /**
   * @param cfgBuilder CFG builder
   * @param type type for temporary result 
   * @param expression source expression for result
   * @param sourceLocation source location for definition
   * @param subCfg sub-CFG to which temporary definition need to be appended
   * @return [temporary variable <-- source expression]
   */
  public static TemporaryVariable createTemporaryVariableDefinition(
    CfgBuilder cfgBuilder,
    IModelGeneralType type,
    IExpression expression,
    SourceLocation sourceLocation,
    IRWCfg subCfg)
  {
    return createTemporaryVariableDefinition(cfgBuilder, type, expression, sourceLocation, subCfg, null);
  }

  /**
   * @param cfgBuilder CFG builder
   * @param type type for temporary result 
   * @param expression source expression for result
   * @param sourceLocation source location for definition
   * @param subCfg sub-CFG to which temporary definition need to be appended
   * @param temporaryVariableSourceLocation source location for temporary variable 
   * @return [temporary variable <-- source expression]
   */
  public static TemporaryVariable createTemporaryVariableDefinition(
    CfgBuilder cfgBuilder,
    IModelGeneralType type,
    IExpression expression,
    SourceLocation sourceLocation,
    IRWCfg subCfg,
    SourceLocation temporaryVariableSourceLocation) 
  {
    TemporaryVariable result = cfgBuilder.createTemporaryVariable(type, temporaryVariableSourceLocation);
    subCfg.append(cfgBuilder.createDefinition(result, expression, true, sourceLocation));
    return result;
  }

  /**
   * @param cfgBuilder CFG builder
   * @param type type for temporary result 
   * @param expression source expression for result
   * @param sourceLocation source location for definition
   * @param subCfg sub-CFG to which temporary definition need to be appended
   * @return [temporary variable <-- source expression]
   */
  public static TemporaryVariable createTemporaryVariableDefinitionWithFullScopeLife(
    CfgBuilder cfgBuilder,
    IModelGeneralType type,
    IExpression expression,
    SourceLocation sourceLocation,
    IRWCfg subCfg)
  {
    // Unlike createTemporaryVariableDefinition, no source location is given to the temporary
    // itself.
    TemporaryVariable result = cfgBuilder.createTemporaryVariableWithFullScopeLife(type);
    subCfg.append(cfgBuilder.createDefinition(result, expression, true, sourceLocation));
    return result;
  }


  public static ChangeableBlock getOutmostBlock(ICfg cfg)
  {
    // The cast assumes the leader is a ControlFlowElement. The walk stops one level below the
    // root, whose containing block is null.
    ChangeableBlock result = ((ControlFlowElement)cfg.getLeader()).getChangeableBlock();
    while (!isOutmostBlock(result))
    {
      result = result.getContainingBlock();
    }
    return result;
  }

  public static boolean isOutmostBlock(ChangeableBlock block)
  {
    // A block is outmost when its parent has no parent. The block and its parent must both be
    // non-null, or this throws NullPointerException.
    return block.getContainingBlock().getContainingBlock() == null;
  }

  /**
   * @param currentBlock 
   * @return {@link CatchBlock} in which <code>currentBlock</code> is nested. If there is no nesting {@link CatchBlock} then <code>null</code> is returned
   */
  public static CatchBlock getCurrentCatchBlock(IExceptionBlock currentBlock)
  {
    IExceptionBlock exceptionBlock = currentBlock;
    // Walks outward; a null start or no catch on the way returns null.
    while (exceptionBlock != null) 
    {
      if (exceptionBlock instanceof CatchBlock)
      {
        return (CatchBlock)exceptionBlock;
      }
      exceptionBlock = exceptionBlock.getContainingBlock();
    }
    return null;
  }

  /**
   * Finds {@link FieldAccess} to parent in case of inner or local class.
   */
  public static ILValue findParentField(CfgBuilder builder, IModelType declaringType)
  {
    IModelType type = builder.getMethod().getDeclaringType();
    ILValue parent = builder.getThisReference();
    // With no declaring type the this reference is returned unchanged.
    if (type == null)
    {
      return parent;
    }
    // Each step goes out one enclosing instance, chaining field accesses from this, until the
    // current type is assignable to declaringType. A null declaringType returns this directly.
    while (declaringType != null && !declaringType.isAssignableFrom(type))
    {
      IModelField enclosingInstance = ClassFieldsDescriptor.getDescriptor(type).getEnclosingInstanceAccessor();
      // With no enclosing instance accessor the walk stops and the access built so far is
      // returned, which may not reach declaringType.
      if (enclosingInstance == null)
      {
        break;
      }
      parent = FieldAccess.getInstanceFieldAccess(enclosingInstance, parent);
      type = type.getDeclaringType();
      if (type == null)
      {
        break;
      }
    }
    return parent;
  }

}
