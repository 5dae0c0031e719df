/*
 * Turns operation nodes of a C/C++ expression tree into control-flow-graph expressions and appends
 * the statements they need to a caller-supplied sub-CFG. The public parse method picks a handler
 * from the _PARSERS table by operator kind. Handlers recurse into ExpressionParser for operands,
 * so operand statements are appended in evaluation order before the statement that uses them. Two
 * pieces of state are shared through the context. One is the "should return address" stack, which
 * handlers push and pop around nested parses. The other is the builder's pending flag set, which
 * is set before a statement is emitted and cleared after.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import static com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag.*;
import static com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_operator_kind_tag.*;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder.ExpressionData;
import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.SimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppArrayGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppByRefModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppEnumDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMemberPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppTypeComparator;
import com.ellelia.flowanalysis.cpp.core.language.TypeParseParameters;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNodeVariantOperation;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgField;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_operator_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.UEdg;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.cpp.util.nls.NLS;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static members: the dispatch table, its handlers and the helpers they share; callers
 * use parse, getCalledMethod and the package-level helpers.
 */
public final class OperationParser {

  // Not instantiable
  private OperationParser() {
  }

  /**
   * Entry point for one operation node. It dispatches by operator kind, then adjusts an l-value
   * result. It returns an unknown typed value of the node's type when the node carries no
   * operation or when the handler fails in any way other than FatalILDataException.
   */
  public static ITyped parse(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IRWCfg subCfg) throws LanguageModelException {
    // A node with no operation variant cannot be dispatched; it gets a placeholder value typed
    // from the node itself.
    final IEdgExprNodeVariantOperation operation = exprNode.getOperation();
    if (operation == null) {
      return GraphProducer.createUnknownTypedValue(ctx, subCfg, CppGeneralTypeFactory.getType(exprNode.getType(),
          ctx.getParseContext()), "Failed to parse operation");
    }
    // The kind is used directly as an index into _PARSERS. A kind at or beyond eok_last throws
    // inside the try block below and so ends up as an unknown value, not an escaped exception.
    final short operationKind = (short)operation.getKind();

    try {
      // Every table slot holds a handler, because the static block fills all of them with _DEFAULT
      // first, so the lookup itself never yields null.
      final ITyped result = _PARSERS[operationKind].parse(ctx, exprNode, operation, subCfg);

      // When the value is discarded, no dereference wrapper is added, and a null result from a
      // handler (for example a void conditional or an unused postfix increment) is passed straight
      // back.
      if (exprNode.getResult_is_not_used() || ctx.getIsUnused()) { // If result is not used it doesn't matter what we actually return
        return result;
      }

      // Skipped in address mode, because there the caller wants the pointer itself. Outside it, a
      // handler that produced a reference or pointer for an l-value operation is read through. The
      // ILValue cast expects such a result to be an l-value.
      if (operation.getReturns_lvalue_instead_of_usual_rvalue() && !ctx.isExpressionShouldReturnAddress()) {
        // An l-value result held as a reference or pointer is dereferenced
        if (result != null) {
          final IModelGeneralType type = result.getType();
          if ((type.isByRef() || type.isPointer())) {
            return PointerDeref.get((ILValue)result);
          }
        }
      }

      return result;
    } catch (FatalILDataException ex) {
      // Fatal data errors are rethrown unchanged so that they escape the catch-all below, which
      // would otherwise turn them into an unknown value.
      throw ex;
    } catch (final Throwable ex) {
      // Catches Throwable, so runtime exceptions and AssertionErrors from handlers also become an
      // unknown value, with the cause passed along.
      return GraphProducer.createUnknownTypedValue(ctx, subCfg,
          CppGeneralTypeFactory.getType(exprNode.getType(), ctx.getParseContext()), "Failed to parse operation", ex);
    }
  }

  /**
   * Resolves the method that a call's callee expression names. A routine node goes straight to the
   * method factory. A variable is treated as a function pointer and yields the first method of its
   * pointee's simple type. An operation recurses into its operands. Any other node kind raises
   * IllegalStateException.
   */
  public static IModelMethod getCalledMethod(
      final ICfgBuildingContext ctx,
      final IEdgExprNode expression)
      throws LanguageModelException,
      GraphCreationException {

    // A null callee is reported as a model error and not as an NPE, so callers see a
    // LanguageModelException.
    if (expression == null) {
      throw new LanguageModelException("Null expression");
    }

    // local/ext function
    if (expression.getKind() == enk_routine.swigValue()) {
      return CppMethodFactory.getMethod(expression.getRoutine(), ctx.getParseContext());
    }

    // function pointer variable
    if (expression.getKind() == enk_variable.swigValue()) {
      // The variable's type must be a pointer; its element type is the function type whose simple
      // type carries the callable method.
      final IModelGeneralType elementType = ctx.getVariable(expression.getVariable()).getType().getElementType();

      if (elementType == null) {
        throw new LanguageModelException("Cannot get element type");
      }
      final IModelType simpleType = elementType.getSimpleType();
      if (simpleType == null) {
        throw new LanguageModelException("Cannot get simple type");
      }
      // Takes method zero without a length check; parseMethodCall performs the same lookup but
      // first checks for exactly one unnamed method.
      return simpleType.getMethods()[ 0 ];
    }

    if (expression.getKind() == enk_operation.swigValue()) {
      if (isStaticMemberFunctionCall(expression)) {
        // For obj.staticFn or ptr->staticFn the operand list is (object, routine), so the object
        // is skipped and the routine is resolved.
        return getCalledMethod(ctx, expression.getOperation().getOperands().getNext());
      } else {
        return getCalledMethod(ctx, expression.getOperation().getOperands());
      }
    }

    // The message names the unhandled node kind, which makes the failing shape visible in logs.
    throw new IllegalStateException(an_expr_node_kind_tag.swigToEnum(expression.getKind()).toString());
  }

  /**
   * Splits binary operators by evaluation semantics. Logical && and || short-circuit and need
   * branching control flow; every other operator is evaluated as a straight sequence of
   * temporaries.
   */
  static ITyped parseBinaryOperator(
      final ICfgBuildingContext ctx,
      final BinaryOperator operator,
      final IEdgExprNode exprNode,
      final IRWCfg subCfg) throws LanguageModelException, GraphCreationException {
    // LOGICAL_OR_AND is a combined mask, so both && and || take the branching path.
    if (UOperator.isAnyOf(operator, UOperator.LOGICAL_OR_AND)) {
      return parseLogicalBinaryOperator(ctx, operator, subCfg, exprNode);
    } else {
      return parseRegularBinaryOperator(ctx, operator, subCfg, exprNode);
    }
  }

  /**
   * Walks down through any number of nested parenthesis nodes and returns the first node that is
   * not a parens operation; for example ((x)) yields x. A null input returns null.
   */
  static IEdgExprNode skipParens(final IEdgExprNode exprNode) {
    IEdgExprNode node = exprNode;
    while (node != null && node.getKind() == enk_operation.swigValue()) {
      final IEdgExprNodeVariantOperation operation = node.getOperation();
      // A node that reports the operation kind but has no operation variant ends the walk there,
      // so the caller gets that node back and not null.
      if (operation == null || operation.getKind() != eok_parens.swigValue()) {
        break;
      }
      node = operation.getOperands();
    }
    return node;
  }

  /**
   * Handles a left-associative chain of one operator without recursing per level. Take a+b+c+d,
   * parsed as ((a+b)+c)+d. The loop records d, c and b in that order, each pushed to the front,
   * and then meets the leaf a. It parses a and folds the list front to back: t1=a+b, t2=t1+c,
   * t3=t2+d. It returns t3.
   */
  private static ITyped parseRegularBinaryOperator(
      final ICfgBuildingContext ctx,
      final BinaryOperator operator,
      final IRWCfg subCfg,
      final IEdgExprNode exprNode)
      throws LanguageModelException {
    // Per-level record of the chain. It keeps the right operand plus the result type, the
    // essential and underlying types and the source location of that level's node, so each
    // temporary is typed by its own sub-expression and not by the whole chain.
    class Expression {
      IEdgExprNode _operand = null;
      IModelGeneralType _resultType = null;
      IModelGeneralType _resultMISRACEssentialType = null;
      IModelGeneralType _resultMISRACppUnderlyingType = null;
      SourceLocation _sourceLocation = null;
    }

    // addFirst makes the list run from the innermost level to the outermost, which is the order in
    // which the temporaries must be built.
    final LinkedList<Expression> expressionData = new LinkedList<Expression>();
    IEdgExprNode exprNode2 = exprNode;
    for (;;) {
      final IEdgExprNodeVariantOperation operation = exprNode2.getOperation();

      if (operation == null) {
        throw new LanguageModelException("Null operation");
      }

      final IEdgExprNode leftOperand = operation.getOperands();

      if (leftOperand == null) {
        throw new LanguageModelException("Null operand");
      }

      // The right operand may be null when the node has a single operand; it is stored as is and
      // parsed later.
      final IEdgExprNode rightOperand = leftOperand.getNext();

      final Expression data = new Expression();
      data._operand = rightOperand;
      data._sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode2);
      data._resultType = CppGeneralTypeFactory.getType(exprNode2.getType(), ctx.getParseContext());
      data._resultMISRACEssentialType = CppGeneralTypeFactory.getType(exprNode2.getMISRACEssentialType(), ctx.getParseContext());
      data._resultMISRACppUnderlyingType = CppGeneralTypeFactory.getType(exprNode2.getMISRACppUnderlyingType(), ctx
          .getParseContext());
      // Recorded before deciding whether to descend, so the current level is always part of the
      // fold.
      expressionData.addFirst(data);

      // Descends only while the left child is the same node kind with the same operator kind. A
      // different operator, such as in (a*b)+c, stops the chain, and the left child is parsed as
      // an ordinary operand.
      if (leftOperand.getKind() == exprNode2.getKind()
          && leftOperand.getOperation().getKind() == exprNode2.getOperation().getKind()) {
        // The same operator object is reused for every level, which is valid only because descent
        // requires an identical operator kind.
        exprNode2 = leftOperand;
      } else {
        // The innermost left operand is parsed into its own sub-CFG and appended before any right
        // operand, which keeps left-to-right evaluation order.
        final ExpressionData leftData = parseOperand(ctx, leftOperand);
        ITyped left = (ITyped)leftData.getExpression();
        subCfg.append(leftData.getSubCfg());

        // Each right operand's statements are appended just before the temporary that consumes
        // them. In a+f()+g(), the call f() is emitted before t1 and g() before t2.
        for (final Expression expression : expressionData) {
          final ExpressionData rightData = parseOperand(ctx, expression._operand);
          final ITyped right = (ITyped)rightData.getExpression();
          subCfg.append(rightData.getSubCfg());
          // The BinaryOperatorExpression takes the running left value, so each level's temporary
          // feeds the next level as its left operand.
          final TemporaryVariable var = UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(),
              expression._resultType,
              new BinaryOperatorExpression(operator, left, right), expression._sourceLocation, subCfg);
          // The types come from the level's own node, so t1 in a+b+c gets the types of a+b, not of
          // the full sum.
          var.setMISRACEssentialType(expression._resultMISRACEssentialType);
          var.setMISRACppUnderlyingType(expression._resultMISRACppUnderlyingType);
          left = var;
        }
        // Once the chain has been folded, the outermost temporary is the chain's value; the loop
        // exits only through this return or an exception.
        return left;
      }
    }
  }

  /**
   * Parses one operand into a fresh sub-CFG owned by the caller, so the caller decides where its
   * statements land. A dereference or array-element result is copied into an ordinary-scope
   * temporary so that later operands cannot change the value it read.
   */
  private static ExpressionData parseOperand(final ICfgBuildingContext ctx, final IEdgExprNode operand) {
    final IRWCfg cfg = new RWCfg(ctx.getBuilder());
    // Parse failures inside ExpressionParser surface here as whatever value it returns; nothing is
    // caught at this level.
    ITyped expression = ExpressionParser.parse(ctx, operand, cfg);
    expression = replaceDereferenceByTmpVar(ctx, cfg, expression, operand, false);
    // The location is taken from the operand node, not the enclosing operation.
    return new ExpressionData(expression, cfg, ctx.getRangeFactory().getSourceLocation(operand));
  }

  /**
   * Builds && or || as branching control flow. Each operand is turned into a control value by
   * ConditionalExpressionParser. createLogicalExpression then assigns the result temporary along
   * the short-circuit paths.
   */
  private static ITyped parseLogicalBinaryOperator(
      final ICfgBuildingContext ctx,
      final Operator operator,
      final IRWCfg subCfg,
      final IEdgExprNode exprNode) throws LanguageModelException, GraphCreationException {
    // This is logical "and" or "or" - so we need to have special processing as this is not
    // a normal logical operation - they have to be parsed like if-else statement.
    final IModelGeneralType resultingType = CppGeneralTypeFactory.getType(exprNode.getType(), ctx.getParseContext());
    // The location of the whole logical expression is given to the generated branches, while each
    // operand keeps its own location in its ExpressionData.
    final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
    // The operand list is (left, right); the same variable is reused to step to the right operand
    // below.
    IEdgExprNode operand = exprNode.getOperation().getOperands();
    final ExpressionData[] aExpressionData = new ExpressionData[ 2 ];
    // The left operand's statements stay in its own sub-CFG and are not appended here;
    // createLogicalExpression places them.
    final ConditionalExpressionParser conditionParser = new ConditionalExpressionParser(ctx, operand);
    aExpressionData[ 0 ] = new ExpressionData(conditionParser.getControlValue(), conditionParser.getSubCfg(),
        conditionParser.getSourceLocation());

    operand = operand.getNext();
    // The right operand also gets its own sub-CFG so that it runs only on the path where
    // short-circuiting does not skip it.
    final ConditionalExpressionParser conditionParser1 = new ConditionalExpressionParser(ctx, operand);
    final IRWCfg operandSubCfg = conditionParser1.getSubCfg();
    ITyped operandExpr = conditionParser1.getControlValue();
    final SourceLocation operandLocation = ctx.getRangeFactory().getSourceLocation(operand);
    // Only the right operand is cast to the result type. The cast temporary is appended to that
    // operand's sub-CFG, so it is emitted only when the right side is actually evaluated.
    if (!CppTypeComparator.BINARY_COMPARATOR.compare(resultingType, operandExpr.getType())) {
      operandExpr = UCfgBuilder.createTemporaryVariableDefinition(
          ctx.getBuilder(), resultingType,
          new CastOperatorExpression(operandExpr, resultingType), operandLocation, operandSubCfg);
    }
    // The cast value, not the raw control value, is stored, so the result temporary is assigned a
    // value of its own type.
    aExpressionData[ 1 ] = new ExpressionData(operandExpr, operandSubCfg, operandLocation);

    final CfgBuilder builder = ctx.getBuilder();
    // The result temporary is created before the branches are built because both branches assign
    // to it.
    final TemporaryVariable result = builder.createTemporaryVariable(resultingType);
    result.setMISRACEssentialType(CppGeneralTypeFactory.getType(exprNode.getMISRACEssentialType(), ctx.getParseContext()));
    result
        .setMISRACppUnderlyingType(CppGeneralTypeFactory.getType(exprNode.getMISRACppUnderlyingType(), ctx.getParseContext()));
    // The flag value is passed unchanged to createLogicalExpression; this method returns the
    // temporary that the generated branches define.
    UCfgBuilder.createLogicalExpression(operator, aExpressionData[ 0 ], aExpressionData[ 1 ], builder, subCfg, result, true,
        sourceLocation);
    return result;
  }

  /**
   * Emits a unary prefix operation and captures its value in a temporary. createPrefixExpression
   * may itself append statements; the result is then defined from the expression it returns.
   */
  private static TemporaryVariable createPrefixExpression(
      final ICfgBuildingContext ctx,
      final UnaryOperator operator,
      final ITyped expression,
      final SourceLocation sourceLocation,
      final IRWCfg subCfg,
      final IEdgExprNode exprNode) throws LanguageModelException {
    final CfgBuilder builder = ctx.getBuilder();
    // The resulting temporary is typed from the operand expression, not from the operation node,
    // while the essential and underlying types come from the node.
    final IExpression prefixExpression = UCfgBuilder.createPrefixExpression(operator, expression, builder, subCfg, sourceLocation);
    final TemporaryVariable result =
        UCfgBuilder.createTemporaryVariableDefinition(builder, expression.getType(), prefixExpression, sourceLocation, subCfg);
    // Essential and underlying types are copied from the node onto the temporary because the
    // operand's type alone does not carry them.
    result.setMISRACEssentialType(CppGeneralTypeFactory.getType(exprNode.getMISRACEssentialType(), ctx.getParseContext()));
    result.setMISRACppUnderlyingType(CppGeneralTypeFactory
        .getType(exprNode.getMISRACppUnderlyingType(), ctx.getParseContext()));
    return result;
  }

  /**
   * Parses the single cast operand into subCfg and then builds the cast from the parsed value. A
   * null parse result is passed back as null without emitting a cast.
   */
  static ITyped parseCastExpression(
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final IRWCfg subCfg,
      final IModelGeneralType type,
      final ICfgBuildingContext ctx)
      throws LanguageModelException {
    final IEdgExprNode operand = operation.getOperands();
    // The operand's statements are appended before any cast statement, since the cast consumes the
    // parsed value.
    final ITyped expression = ExpressionParser.parse(ctx, operand, subCfg);
    if (expression == null) {
      return null;
    }
    return parseCastExpression(exprNode, operation, expression, subCfg, type, ctx);
  }

  /**
   * Builds a cast from an already evaluated value. _DYNAMIC_CAST uses this overload to cast a
   * temporary inside its own branch graph. There are three paths: a reference cast of a
   * dereference, a compiler-generated cast, which is dropped when redundant, and a plain cast.
   */
  static ITyped parseCastExpression(
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final ITyped evaluatedExpression,
      final IRWCfg subCfg,
      final IModelGeneralType type,
      final ICfgBuildingContext ctx)
      throws LanguageModelException {
    final IEdgExprNode operand = operation.getOperands();
    // The location may be null; only the compiler-generated path falls back to the operand's
    // location.
    SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
    // For a reference cast of *p, the pointer p is cast to the by-ref form of the target type and
    // then dereferenced again. This keeps the result an l-value that refers to the original object
    // and avoids casting a copied value.
    if (operation.getIs_reference_cast() && evaluatedExpression instanceof PointerDeref) {
      return PointerDeref.get(
          (ILValue)GraphProducer.createCastExpression(ctx, type.getByRefType(),
              ((PointerDeref)evaluatedExpression).getPointer(), sourceLocation, subCfg));
    }

    // don't produce compiler generated casts when they are redundant
    if (operation.getCompiler_generated()) {
      // Compiler-inserted conversions are often no-ops, so those judged redundant are not
      // materialised as temporaries.
      IModelGeneralType expressionType = evaluatedExpression.getType();
      // An enum-typed value is compared through its implementation type, so a conversion from an
      // enum to the same underlying type counts as redundant.
      if (expressionType instanceof CppEnumDecorator) {
        expressionType = ((CppEnumDecorator)expressionType).getImplementation();
      }
      if (UModelGeneralType.isCastRedundant(type, expressionType)) {
        return evaluatedExpression;
      } else {
        if (sourceLocation == null) {
          sourceLocation = ctx.getRangeFactory().getSourceLocation(operand);
        }
        // The pending flag marks the cast statements as compiler generated; it is cleared in
        // finally so an exception cannot leave it on for unrelated later statements.
        ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
        try {
          final ITyped result = GraphProducer.createCastExpression(ctx, type, evaluatedExpression, sourceLocation, subCfg);
          // createCastExpression does not always return a temporary; the node's types are attached
          // only when it does.
          if (result instanceof TemporaryVariable) {
            final TemporaryVariable temp = (TemporaryVariable)result;
            temp
                .setMISRACEssentialType(CppGeneralTypeFactory
                    .getType(exprNode.getMISRACEssentialType(), ctx.getParseContext()));
            temp
                .setMISRACppUnderlyingType(CppGeneralTypeFactory.getType(exprNode.getMISRACppUnderlyingType(), ctx
                    .getParseContext()));
          }
          return result;
        } finally {
          ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
        }
      }
    }
    // Explicit casts are always emitted, even when redundant, and keep the node's location, which
    // may be null.
    return GraphProducer.createCastExpression(ctx, type, evaluatedExpression, sourceLocation, subCfg);
  }

  /**
   * Parses both sides of an assignment: the left as an l-value, then the right as a value. Both
   * write into cfg in that order, so the left side's statements come first. A missing left or
   * right operand raises InternalGraphCreationException.
   */
  static ITyped[] getAssignmentOperands(
      final ICfgBuildingContext ctx,
      final IEdgExprNode operands,
      final IRWCfg cfg)
      throws GraphCreationException {
    final IEdgExprNode leftOperand = operands;
    if (leftOperand == null) {
      throw new InternalGraphCreationException("Cannot get left operand");
    }

    // The right operand is the left operand's sibling; a one-operand assignment node is rejected
    // here.
    final IEdgExprNode rightOperand = leftOperand.getNext();
    if (rightOperand == null) {
      throw new InternalGraphCreationException("Cannot get right operand");
    }

    // Parsing the left side first matters when it has side effects, for example a[i++] = v: the
    // index update is emitted before the value is computed.
    final ILValue lValue = GraphProducer.parseLValue(ctx, leftOperand, cfg);
    ITyped rValue = ExpressionParser.parse(ctx, rightOperand, cfg);

    // An unknown r-value gets the type of the l-value
    if (rValue instanceof UnknownTypedValue) {
      // The unknown value is retyped to the target's type so the later definition sees matching
      // types.
      rValue = new UnknownTypedValue(lValue.getType());
    }

    // Always two elements: index zero is the ILValue target, index one the value.
    return new ITyped[]{lValue, rValue};
  }

  /**
   * Builds access to a named field for s.f (bIndirectStruct false) and p->f (true). The field is
   * looked up by name in the type that owns the field's declaring scope. In address mode a pointer
   * temporary holding &field is returned instead of the access itself.
   */
  private static ILValue getFieldValue(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final IRWCfg subCfg,
      final boolean bIndirectStruct)
      throws GraphCreationException, LanguageModelException {
    // Operands are (structure expression, field node); each missing link is reported separately.
    final IEdgExprNode structureExprNode = operation.getOperands();
    if (structureExprNode == null) {
      throw new LanguageModelException("Operation's operand is null");
    }

    final IEdgExprNode fieldExprNode = structureExprNode.getNext();
    if (fieldExprNode == null) {
      throw new LanguageModelException("Field expr node is null");
    }

    // The field node must carry field metadata; its parent scope yields the owning type below.
    final IEdgField edgField = fieldExprNode.getField();
    if (edgField == null) {
      throw new LanguageModelException("Field is null");
    }

    final IEdgScope edgFfieldParentScope = edgField.getParent_scope();
    if (edgFfieldParentScope == null) {
      throw new LanguageModelException("Field parent scope is null");
    }

    final ILValue structure;
    // For the arrow form the structure operand is a pointer that must be read through before the
    // field can be accessed.
    if (bIndirectStruct) {
      ITyped lValue = ExpressionParser.parse(ctx, structureExprNode, subCfg);
      // A pointer-typed integer constant, such as ((S*)4096)->f, is replaced by a synthetic global
      // named after the address so it can act as an l-value.
      if (lValue instanceof IntegerConstant && UModelGeneralType.isPointerOrByRef(lValue.getType())) {
        lValue = getFakeGlobalVariableForAddress(((IntegerConstant)lValue).getValue(), lValue.getType());
      }
      // A value whose type is already simple is used as the structure directly, without adding an
      // indirection.
      if (lValue.getType().isSimple()) {
        structure = (ILValue)lValue;
      } else {
        // applyIndirectOperation turns the pointer into the pointed-to structure l-value.
        structure = (ILValue)GraphProducer.applyIndirectOperation(ctx, lValue, subCfg);
      }
    } else {
      // For the dot form the parsed operand is cast directly to an l-value; no indirection is
      // added.
      structure = (ILValue)ExpressionParser.parse(ctx, structureExprNode, subCfg);
    }

    // A null name is replaced by an empty string, so findField always receives a non-null name,
    // for example for unnamed members.
    String sFieldName = edgField.getName();
    if (sFieldName == null) {
      sFieldName = ""; //$NON-NLS-1$
    }

    // The owning type comes from the field's declaring scope, not from the operand's static type,
    // so inherited fields resolve against the class that declares them.
    final IEdgType parentType = edgFfieldParentScope.getAssoc_type();
    IModelGeneralType structureType = CppGeneralTypeFactory.getType(parentType, ctx.getParseContext());
    // A pointer or reference owner type is reduced to its element type before the lookup.
    if (UModelGeneralType.isPointerOrByRef(structureType)) {
      structureType = structureType.getElementType();
    }

    // A name missing from the resolved structure type is an internal error, not an unknown value
    // at this level; parse later turns it into one.
    final IModelField field = UModelField.findField(sFieldName, structureType);
    if (field == null) {
      throw new InternalGraphCreationException("Can't find field in structure");
    }

    // The template-class flag of the owning class goes into the type parse parameters used for the
    // field's type.
    final boolean isFieldOfTemplatedClass = parentType.getClass_struct_union().getIs_template_class();
    @SuppressWarnings("restriction")
    final FieldAccess fieldAccess = GraphProducer.getInstanceField(
        field,
        CppGeneralTypeFactory.getType(
            fieldExprNode.getType(),
            new TypeParseParameters(false, false, isFieldOfTemplatedClass),
            ctx.getParseContext()),
        structure);

    // In address mode the caller needs &s.f, so a pointer-typed temporary is defined from ADDRESS
    // applied to the field access.
    if (ctx.isExpressionShouldReturnAddress()) {
      return UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), fieldAccess.getType().getPointerType(),
          new UnaryOperatorExpression(UnaryOperator.ADDRESS, fieldAccess), ctx.getRangeFactory().getSourceLocation(exprNode), subCfg);
    }

    return fieldAccess;
  }

  /**
   * Wraps a constant address in a global variable so code that needs an l-value, such as a field
   * access or dereference, can use it. The name is the address in hexadecimal inside parentheses;
   * for example 4096 gives "(0x1000)" and 255 gives "(0xff)".
   */
  private static GlobalVariable getFakeGlobalVariableForAddress(
      final BigInteger address,
      final IModelGeneralType type) {
    String sName = "(0x" + address.toString(16) + ")"; //$NON-NLS-1$//$NON-NLS-2$

    // The variable gets the given pointer type; the last argument is passed as null.
    return GlobalVariable.getGlobalVariable(type, sName, null);
  }

  /**
   * Builds an array element access from a subscript or pointer-plus node. It honours operand
   * order: C allows i[a] as well as a[i], and the node's pointer_operand_is_second flag says which
   * operand is the pointer.
   */
  private static ArrayElementAccess parseArrayElementAccess(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final IRWCfg subCfg)
      throws LanguageModelException {

    // Only the first operand is null-checked; the second is taken from its sibling link.
    final IEdgExprNode firstOperand = operation.getOperands();
    if (firstOperand == null) {
      throw new LanguageModelException("Null operand");
    }

    final IEdgExprNode secondOperand = firstOperand.getNext();
    final IEdgExprNode arrayExpr;
    final IEdgExprNode indexExpr;
    // For 2[a] the flag is set, so a becomes the array and 2 the index; for a[2] the operands are
    // taken as written.
    if (operation.getPointer_operand_is_second() == false) {
      arrayExpr = firstOperand;
      indexExpr = secondOperand;
    } else {
      arrayExpr = secondOperand;
      indexExpr = firstOperand;
    }

    // The array side is parsed as an l-value before the index, so its statements come first.
    final ILValue array = GraphProducer.parseLValue(ctx, arrayExpr, subCfg);
    ITyped index = ExpressionParser.parse(ctx, indexExpr, subCfg);
    // A boolean index is converted to int, so a[flag] indexes with 0 or 1 as an integer value.
    if (UModelGeneralType.isBoolean(index.getType())) {
      // cast boolean index to int
      final IModelGeneralType intType = ctx.getBuilder().getMethod().getLanguageDialect().findPrimitive("int"); //$NON-NLS-1$
      // The conversion temporary has no source location.
      index = UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), intType, new CastOperatorExpression(index,
          intType), null, subCfg);
    }

    // No temporary is emitted; the access itself is returned so callers can use it as an l-value
    // or take its address.
    final ArrayElementAccess result = ArrayElementAccess.get(array, index);

    return result;
  }

  /**
   * Copies a dereference or array-element expression into a temporary so its value is read at this
   * point. Any other expression is returned unchanged. bFullLifeScope chooses a temporary with
   * full-scope life over an ordinary one.
   */
  public static ITyped replaceDereferenceByTmpVar(
      final ICfgBuildingContext ctx,
      final IRWCfg subCfg,
      ITyped expression,
      final IEdgExprNode node,
      final boolean bFullLifeScope) {
    // Only these two expression forms read memory through an l-value; plain variables and
    // constants keep their identity.
    if (expression instanceof PointerDeref || expression instanceof ArrayElementAccess) {
      if (bFullLifeScope) {
        expression = UCfgBuilder.createTemporaryVariableDefinitionWithFullScopeLife(ctx.getBuilder(), expression.getType(),
            expression, ctx.getRangeFactory().getSourceLocation(node), subCfg);
      } else {
        expression = UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), expression.getType(), expression, ctx
            .getRangeFactory().getSourceLocation(node), subCfg);
      }
    }
    return expression;
  }

  /**
   * Translates unary * and its reference form. It simplifies *(p+i) and *(p-i) into array
   * accesses, turns constant addresses into synthetic globals and leaves pointers unwrapped in
   * several cases before it finally wraps one in PointerDeref.
   */
  private static ITyped parseIndirection(
      final ICfgBuildingContext ctx,
      final IRWCfg subCfg,
      final IEdgExprNode pointerExpr) throws LanguageModelException {
    // A missing operand is a model error reported before any parsing.
    if (pointerExpr == null) {
      throw new LanguageModelException("Null pointer expression");
    }

    // look under parens around dereferenced expression
    if (pointerExpr.getKind() == enk_operation.swigValue()
        && pointerExpr.getOperation().getKind() == eok_parens.swigValue()) {

      // Only one level of parentheses directly around the operand is examined for the
      // simplifications below.
      IEdgExprNode expressionUnderParens = pointerExpr.getOperation().getOperands();
      if (expressionUnderParens.getKind() == enk_operation.swigValue()) {

        IEdgExprNodeVariantOperation operationUnderParens = expressionUnderParens.getOperation();
        if (operationUnderParens != null) {

          // Special case - simplify expressions: *( arr + index ) or *( arr - index)
          if (operationUnderParens.getKind() == eok_padd.swigValue()) {
            // *(p+i) becomes p[i]; the pointer-plus node is handed to parseArrayElementAccess,
            // which also honours i+p operand order.
            return parseArrayElementAccess(ctx, expressionUnderParens, operationUnderParens, subCfg);
          }
          // *(p-i) becomes p[-i]; the negated index keeps the access in array form and avoids
          // emitting a pointer subtraction.
          if (operationUnderParens.getKind() == eok_psubtract.swigValue()) {
            // Operands are taken as (pointer, index) here, without the operand-order check used
            // for addition.
            IEdgExprNode arrayNode = operationUnderParens.getOperands();
            final IEdgExprNode negIndexNode = arrayNode.getNext();

            // The pointer side is parsed as a plain expression and cast to an l-value.
            final ILValue array = (ILValue)ExpressionParser.parse(ctx, arrayNode, subCfg);
            final ITyped index = ExpressionParser.parse(ctx, negIndexNode, subCfg);
            final Object o;
            // A numeric constant index is negated at build time; *(p-3) becomes p[-3] with no
            // extra statement.
            if (index instanceof NumericConstant) {
              o = ((NumericConstant)index).negate();
            } else {
              // A non-constant index gets a temporary holding MINUS index, located at the index
              // node.
              o =
                  UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), index.getType(),
                      new UnaryOperatorExpression(UnaryOperator.MINUS, index), ctx.getRangeFactory().getSourceLocation(negIndexNode),
                      subCfg);
            }
            // The array access is returned without a temporary, so the result stays usable as an
            // l-value.
            return ArrayElementAccess.get(array, (ITyped)o);
          }
        }
      }
    }

    // A constant address is replaced by a fake global variable
    ITyped pointer = ExpressionParser.parse(ctx, pointerExpr, subCfg);
    // A pointer-typed integer constant, such as *(int*)4096, becomes a synthetic global so the
    // dereference has an l-value to work on.
    if (pointer instanceof IntegerConstant && UModelGeneralType.isPointerOrByRef(pointer.getType())) {
      pointer = getFakeGlobalVariableForAddress(((IntegerConstant)pointer).getValue(), pointer.getType());
    }

    // Don't generate PointerDeref on a pointer to member, like in: (&x)->*p = 12;
    final IModelGeneralType pointerType = pointer.getType();
    // For a pointer whose element is a member pointer, the pointer is returned as is;
    // member-pointer handlers apply it themselves.
    if (pointerType.getElementType() instanceof CppMemberPointerGeneralType) {
      return pointer;
    }

    // A reference to an array already denotes the array, so it is returned without wrapping.
    if (pointerType.getElementType() instanceof CppArrayGeneralType
        && pointerType instanceof CppByRefModelGeneralType) {
      // A reference to an array is not dereferenced
      return pointer;
    }

    // In address mode the caller wants the pointer value itself, for example for &*p handled by an
    // enclosing operation.
    if (ctx.isExpressionShouldReturnAddress()) {
      return pointer;
    }

    // An unknown value is passed through, so failure placeholders never get wrapped in
    // PointerDeref.
    if (pointer instanceof UnknownTypedValue) {
      return pointer;
    }

    // Reached only when none of the cases above apply; the cast requires the parsed pointer to be
    // an l-value.
    return PointerDeref.get((ILValue)pointer);
  }

  /**
   * Computes the result of & (with _POINTER_CONVERTER) or of reference binding (with
   * _BYREF_CONVERTER). It avoids new temporaries where the address is already available: &*p gives
   * p, &a[i] gives a+i, and &function gives the function itself.
   */
  private static ITyped parseAddressOf(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final IRWCfg subCfg,
      final ITypeConverter typeConverter) throws LanguageModelException {
    // Parentheses are skipped so &(x) and &x take the same path, including the operation checks
    // below.
    final IEdgExprNode operandExpr = skipParens(operation.getOperands());
    ITyped operand = ExpressionParser.parse(ctx, operandExpr, subCfg);
    final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
    // The converter computes the result type once from the operand type; most branches below use
    // it.
    final IModelGeneralType pointerType = typeConverter.convert(operand.getType());

    // An operation yielding an l-value in place of an r-value is treated first, since its parse
    // result is either a dereference or a simple l-value.
    if (operandExpr.getKind() == enk_operation.swigValue() && operandExpr.getOperation().getReturns_lvalue_instead_of_usual_rvalue()) {
      if (operand instanceof PointerDeref) {
        // &*p collapses to p, so no new statement is emitted.
        return ((PointerDeref)operand).getPointer();
      } else if (operand instanceof SimpleLValue) {
        // A temporary whose address is taken is switched to full-scope life, the same life
        // replaceDereferenceByTmpVar gives when bFullLifeScope is set.
        if (operand instanceof TemporaryVariable) {
          ((TemporaryVariable)operand).setFullScopeLife();
        }
        final ITyped result = createAddressOf(ctx, subCfg, operand, sourceLocation, pointerType);
        // The pending L_FLAG_NO_DEREF is cleared after creating the address temporary, so no flag
        // carries over to later statements.
        ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.L_FLAG_NO_DEREF);
        return result;
      } else {
        // parse catches this exception and turns the operation into an unknown value.
        throw new IllegalStateException("Expected PointerDeref or SimpleLValue."); //$NON-NLS-1$
      }
    }

    // A function designator already acts as its address.
    if (operandExpr.getKind() == enk_routine.swigValue()) {
      // Address of a function is the function itself
      return operand;
    }

    // If operand is pointer deref then address of operator can be ignored
    if (operand instanceof PointerDeref) {
      // &*p where the dereference came from a non-lvalue operation also collapses to p.
      return ((PointerDeref)operand).getPointer();
    }

    // The cast changes only the type: the array's address becomes a pointer-to-array value.
    if (operand.getType().isArray()) {
      // Address of array is the array itself (with proper type cast of course)
      return GraphProducer.createCastExpression(ctx, pointerType, operand, sourceLocation, subCfg);
    }

    // &a[i] becomes a temporary holding a + i with the converted pointer type, avoiding an
    // address-of on an element access.
    if (operand instanceof ArrayElementAccess) {
      final ILValue array = ((ArrayElementAccess)operand).getArray();
      final ITyped index = ((ArrayElementAccess)operand).getIndex();
      // The source location is the address-of node's location.
      return UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), pointerType,
          new BinaryOperatorExpression(BinaryOperator.PLUS, array, index), sourceLocation, subCfg);
    }

    final IModelGeneralType operandType = operand.getType();
    // A Parameter of by-ref type whose element type passParameterByRef accepts already holds an
    // address, so it is returned as is.
    if (operand instanceof Parameter && operandType.isByRef() &&
        AbstractCppModelType.passParameterByRef(operand.getType().getElementType())) {
      /*
       * A parameter passed by value may have a reference type; it already holds the address
       */
      return operand;
    }
    // A wrapped variable is replaced by the variable it wraps before its address is taken.
    operand = operand instanceof VariableWrapper ? ((VariableWrapper)operand).getOriginalVariable() : operand;

    // Address of any other expression should define temporary variable to hold it
    if (operand instanceof FieldAccess && ((FieldAccess)operand).getParent() instanceof PointerDeref &&
        pointerType.isPointer()) {
      // &(p->f) with a pointer result sets L_FLAG_NO_DEREF on the address statement about to be
      // emitted.
      ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.L_FLAG_NO_DEREF);
    }
    // All remaining operands get a temporary defined as ADDRESS of the operand.
    final ITyped result = createAddressOf(ctx, subCfg, operand, sourceLocation, pointerType);
    // The flag is cleared on every exit through this path, whether or not it was set above.
    ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.L_FLAG_NO_DEREF);
    return result;
  }

  /**
   * Defines a temporary of the given pointer type holding the address of operand; the va_start and
   * va_copy handlers use it to pass a va_list by address.
   */
  public static ITyped createAddressOf(
      final ICfgBuildingContext ctx,
      final IRWCfg subCfg,
      final ITyped operand,
      final SourceLocation sourceLocation,
      final IModelGeneralType pointerType) {
    return UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), pointerType,
        new UnaryOperatorExpression(UnaryOperator.ADDRESS, operand),
        sourceLocation, subCfg);
  }

  /**
   * Parses an expression with the address-mode flag pushed, so handlers such as subscript, field
   * and indirection return pointers instead of l-values when replaceByAddress is true.
   */
  private static ITyped parsePointer(
      final ICfgBuildingContext ctx,
      final IRWCfg subCfg,
      final IEdgExprNode exprNode,
      final boolean replaceByAddress) {
    // The push and the pop in finally must pair up; the stack is shared by every nested parse in
    // the same context.
    ctx.pushExpressionShouldReturnAddress(replaceByAddress);
    try {
      return ExpressionParser.parse(ctx, exprNode, subCfg, false);
    } finally {
      ctx.popExpressionShouldReturnAddress();
    }
  }

  /**
   * Handles calls through a pointer to member function, in both dot and arrow forms. The operand
   * list is (pointer-to-method, object, arguments...). The callee is the single method of the
   * pointer's pointee type, and the object goes into the call as a single-element list.
   */
  private static ITyped parsePointerToMethodCall(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final IRWCfg subCfg,
      final boolean takeAddress)
      throws LanguageModelException {
    // call through a pointer to member function on the target object
    final IEdgExprNode pointerToMethodNode = operation.getOperands();
    if (pointerToMethodNode == null) {
      throw new LanguageModelException("Cannot get operation's first operand");
    }
    // The object is the sibling of the member pointer; call arguments follow the object.
    final IEdgExprNode targetObjectNode = pointerToMethodNode.getNext();
    // The member pointer is parsed first, so its statements precede the object's.
    final ITyped pointerToMethod = ExpressionParser.parse(ctx, pointerToMethodNode, subCfg);

    // The pointer's element type must be a function type with a simple type that holds the method.
    final IModelGeneralType elementType = pointerToMethod.getType().getElementType();
    if (elementType == null) {
      throw new LanguageModelException("Cannot get element type");
    }
    final IModelType simpleType = elementType.getSimpleType();
    if (simpleType == null) {
      throw new LanguageModelException("Cannot get simple type");
    }

    // Method zero is taken as the target without checking the method count.
    final ICppModelMethod targetMethod = (ICppModelMethod)simpleType.getMethods()[ 0 ];

    // takeAddress is true for the dot form and false for the arrow form, so only the dot form
    // parses the object in address mode.
    final ITyped targetObject = parsePointer(ctx, subCfg, targetObjectNode, takeAddress);

    // Arguments start after the object node; the member pointer acts as the call's target value.
    return GraphProducer.createMethodCall(
        ctx, pointerToMethod, null, targetMethod, targetObjectNode.getNext(), ctx.getRangeFactory().getSourceLocation(exprNode),
        subCfg, true, null, Collections.singletonList(targetObject), false);
  }

  /**
   * Handles .* and ->* on data members. The operand order is (object, pointer-to-field), the
   * reverse of the method-call form. The access is modelled as a call through the member pointer;
   * its l-value result is read through unless address mode is active.
   */
  private static ITyped parsePointerToFieldAccess(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IEdgExprNodeVariantOperation operation,
      final IRWCfg subCfg,
      final boolean takeAddress)
      throws LanguageModelException {
    // get and parse operands
    final IEdgExprNode targetObjectNode = operation.getOperands();
    // Only the object operand is null-checked; the member pointer is its sibling.
    if (targetObjectNode == null) {
      throw new LanguageModelException("Cannot get targetObjectNode");
    }
    // The object is parsed before the member pointer, so its statements come first.
    final IEdgExprNode pointerToFieldNode = targetObjectNode.getNext();

    // takeAddress is true for .* and false for ->*, the same split as for member-function calls.
    final ITyped targetObject = parsePointer(ctx, subCfg, targetObjectNode, takeAddress);

    final ITyped pointerToField = ExpressionParser.parse(ctx, pointerToFieldNode, subCfg);

    // check validity of parsed data
    final IModelGeneralType pointerType = pointerToField.getType();
    // The member pointer's element type must resolve to a simple type whose methods array is not
    // empty.
    final IModelGeneralType elementType = pointerType.getElementType();
    if (elementType == null) {
      throw new LanguageModelException("Cannot get element type");
    }
    final IModelType simpleType = elementType.getSimpleType();
    if (simpleType == null) {
      throw new LanguageModelException("Cannot get simple type");
    }
    // Method zero of the member pointer's type is the target of the call below.
    final IModelMethod method = simpleType.getMethods()[ 0 ];

    // do the work
    final ILValue pointerToFieldOnObject = GraphProducer.createMethodCall(ctx, pointerToField, null,
        (ICppModelMethod)method, null, ctx.getRangeFactory().getSourceLocation(exprNode), subCfg, true, null,
        Collections.singletonList(targetObject), true);
    // In address mode the l-value from the call is returned as is; the caller uses it as an
    // address.
    if (ctx.isExpressionShouldReturnAddress()) {
      return pointerToFieldOnObject;
    }
    // Outside address mode the result is dereferenced to yield the member's value.
    return PointerDeref.get(pointerToFieldOnObject);
  }

  /**
   * Parses a sibling list of expressions in order into subCfg. A null first operand gives an empty
   * array.
   */
  private static ITyped[] parseArguments(final ICfgBuildingContext ctx, IEdgExprNode operand, final IRWCfg subCfg) {
    final List<ITyped> parameterValues = new ArrayList<ITyped>();
    // Each argument's statements are appended in list order.
    while (operand != null) {
      parameterValues.add(ExpressionParser.parse(ctx, operand, subCfg));
      operand = operand.getNext();
    }
    // The array keeps the source order of the arguments.
    return parameterValues.toArray(new ITyped[parameterValues.size()]);
  }

  /**
   * Handler table indexed by operator kind and sized to eok_last; the static block fills every
   * slot.
   */
  private static final IOperationParser[] _PARSERS = new IOperationParser[eok_last.swigValue()];

  /**
   * Fallback for operator kinds without a handler. It returns an unknown value named after the
   * operator kind and still parses every operand, so their side effects and calls appear in the
   * CFG.
   */
  private static final IOperationParser _DEFAULT = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws GraphCreationException, LanguageModelException {
      // The message names the enum of the operation kind, so logs show which operator fell
      // through.
      final ITyped result = GraphProducer.createUnknownTypedValue(ctx, subCfg, CppGeneralTypeFactory.getType(exprNode
          .getType(), ctx.getParseContext()), "Operation kind '" + an_expr_operator_kind_tag.swigToEnum(operation.getKind())
          + "' is not supported yet.");

      // Parse all operands
      IEdgExprNode operand = operation.getOperands();
      // Operand values are discarded; only the statements they append to subCfg matter.
      while (operand != null) {
        ExpressionParser.parse(ctx, operand, subCfg);
        operand = operand.getNext();
      }
      return result;
    }
  };

  /**
   * Handles logical negation and the other unary logical operators. The operand is reduced to a
   * control value by ConditionalExpressionParser, and its statements are appended before the
   * prefix temporary that applies the operator.
   */
  private static final IOperationParser _UNARY_LOGICAL = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws GraphCreationException, LanguageModelException {
      final ConditionalExpressionParser conditionalParser = new ConditionalExpressionParser(ctx, operation.getOperands());
      // The condition's statements must be appended before createPrefixExpression emits the
      // temporary that reads the control value.
      subCfg.append(conditionalParser.getSubCfg());
      // The kind is mapped to the model operator through UCppOperator.
      final UnaryOperator operator = UCppOperator.toUnaryLogicalOperator((short)operation.getKind());
      // The source location is the whole expression's location, not the operand's.
      return createPrefixExpression(ctx, operator, conditionalParser.getControlValue(),
          ctx.getRangeFactory().getSourceLocation(exprNode), subCfg, exprNode);
    }
  };

  /**
   * Handles ++, -- and the other unary arithmetic operators. Prefix forms update the l-value and
   * return it. Postfix forms keep the old value in a temporary when the result is used. Everything
   * else becomes a prefix temporary.
   */
  private static final IOperationParser _UNARY_ARITHMETIC = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws LanguageModelException {
      final IEdgExprNode operand = operation.getOperands();
      // The mapped model operator is used for both prefix and postfix forms below.
      final UnaryOperator operator = UCppOperator.toUnaryArithmeticOperator((short)operation.getKind());

      final short operatorKind = (short)operation.getKind();
      final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
      final CfgBuilder builder = ctx.getBuilder();

      // Prefix increment and decrement return the updated variable itself, not a copy, so ++x can
      // act as an l-value.
      if (UCppOperator.isPrefixIncrement(operatorKind) || UCppOperator.isPrefixDecrement(operatorKind)) {
        final ILValue result = GraphProducer.parseLValue(ctx, operand, subCfg);

        // The expression returned by createPrefixExpression is not used; its statements in subCfg
        // perform the update.
        UCfgBuilder.createPrefixExpression(operator, result, builder, subCfg, sourceLocation);
        return result;
      } else if (UCppOperator.isPostfixIncrement(operatorKind) || UCppOperator.isPostfixDecrement(operatorKind)) {
        // Postfix forms also need the operand as an l-value because it is written back.
        final ILValue expression = GraphProducer.parseLValue(ctx, operand, subCfg);
        final IModelGeneralType expressionType = expression.getType();

        // No temporary is created when the result is discarded; null is then returned, and parse
        // passes it through.
        final ILValue result =
            exprNode.getResult_is_not_used() ? null : builder.createTemporaryVariable(expressionType);

        // For a boolean operand both postfix ++ and -- are modelled as: keep the old value, then
        // set the variable to true. With b=false, r=b++ gives r=false and b=true.
        if (UModelGeneralType.isBoolean(expressionType)) {
          // Boolean postfix increment or decrement keeps the old value as result
          // and sets the variable to 'true'
          if (result != null) {
            // The old value is copied before the store below, so the result reflects the value
            // before the update.
            subCfg.append(builder.createDefinition(result, expression, true, sourceLocation));
          }
          // The store uses a true boolean constant of the operand's own type.
          subCfg.append(builder.createDefinition(expression, BooleanConstant.get(expressionType, true), false, sourceLocation));
        } else {
          // createPostfixExpression receives the result temporary, which may be null, and emits
          // the update itself.
          UCfgBuilder.createPostfixExpression(operator, expression, builder, subCfg, sourceLocation, result, true);
        }
        return result;
      } else {
        // Generate simple operator.
        ITyped expression = ExpressionParser.parse(ctx, operand, subCfg);

        // A bool operand of a plain unary operator, such as -flag, is promoted to int first, so
        // the operator applies to an integer.
        if (expression.getType().equals(CppLanguage.BOOL_TYPE)) {
          // The conversion has no source location.
          expression = GraphProducer.createCastExpression(ctx, CppLanguage.INT_TYPE, expression, null, subCfg);
        }
        // The resulting temporary's type comes from the promoted operand, int in the bool case.
        return createPrefixExpression(ctx, operator, expression, sourceLocation, subCfg, exprNode);
      }
    }
  };

  /**
   * Handles plain assignment: both sides are parsed by getAssignmentOperands, target first, and
   * one definition statement is emitted.
   */
  private static final IOperationParser _SIMPLE_ASSIGNMENT = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws GraphCreationException {
      final ITyped[] operands = getAssignmentOperands(ctx, operation.getOperands(), subCfg);

      // The value returned by createDefinition is the value of the assignment expression.
      return GraphProducer.createDefinition(ctx, (ILValue)operands[ 0 ], operands[ 1 ], false, false,
          ctx.getRangeFactory().getSourceLocation(exprNode), subCfg);
    }
  };

  /**
   * Handles compound assignments such as a op= b as a = (type of a)(a' op b). Here a' is a
   * converted to b's type when a is primitive and the operator is not a shift.
   */
  private static final IOperationParser _COMPOUND_ASSIGNMENT = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws GraphCreationException {
      // The compound kind maps to the plain binary operator; for example /= maps to division.
      final BinaryOperator operator = UCppOperator.toCompoundAssignOperator((short)operation.getKind());

      // Target and value are parsed in that order, so the target's side effects come first.
      final ITyped[] operands = getAssignmentOperands(ctx, operation.getOperands(), subCfg);
      // The original l-value is kept separately because operands[0] may be replaced by a cast
      // below.
      ILValue lValue = (ILValue)operands[ 0 ];
      final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);

      // A primitive l-value is cast to the type of the r-value
      // e.g. int a; float b; a /= b;
      if (lValue.getType().isPrimitive() && !UOperator.isAnyOf(operator, UOperator.LEFT_SHIFT.or(UOperator.RIGHT_SHIFT))) {
        // Shifts should return first type
        operands[ 0 ] = GraphProducer.createCastExpression(ctx, operands[ 1 ].getType(), operands[ 0 ], sourceLocation, subCfg);
      }

      // The temporary's type is operands[0]'s type: the value's type after the conversion, or the
      // target's own type for shifts and non-primitive targets. With int a, float b and a /= b,
      // the temporary is a float holding (float)a / b.
      final TemporaryVariable temporaryVariable = UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), operands[ 0 ]
          .getType(),
          new BinaryOperatorExpression(operator, operands), sourceLocation, subCfg);

      // the temporary result is cast back to the l-value type
      return GraphProducer.createDefinition(ctx, lValue,
          GraphProducer.createCastExpression(ctx, lValue.getType(), temporaryVariable, null, subCfg), false, false,
          sourceLocation, subCfg);
    }
  };

  /**
   * Handles every non-assignment binary operator listed by UCppOperator; parseBinaryOperator then
   * picks branching or straight-line code.
   */
  private static final IOperationParser _BINARY = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws GraphCreationException, LanguageModelException {
      // The mapped operator is shared by every level of a chain of the same operator.
      final BinaryOperator operator = UCppOperator.toBinaryOperator((short)operation.getKind());

      return parseBinaryOperator(ctx, operator, exprNode, subCfg);
    }
  };

  /**
   * Shared handler for plain, bool and derived-class casts; the target type is the node's own
   * type.
   */
  private static final IOperationParser _CAST = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg) throws LanguageModelException {
      // Delegates to the overload that parses the operand first.
      return parseCastExpression(exprNode, operation, subCfg,
          CppGeneralTypeFactory.getType(exprNode.getType(), ctx.getParseContext()), ctx);
    }
  };

  /**
   * Models dynamic_cast as a runtime type test with two branches. The operand is copied into a
   * full-scope temporary, and a boolean temporary holds "temp instanceof T". On success the result
   * is the cast temporary; on failure it is the default value for pointer targets, while reference
   * targets get a throw.
   */
  private static final IOperationParser _DYNAMIC_CAST = new IOperationParser() {
    @Override
    public ITyped parse(
        final ICfgBuildingContext ctx,
        final IEdgExprNode exprNode,
        final IEdgExprNodeVariantOperation operation,
        final IRWCfg subCfg)
        throws LanguageModelException {
      // Every statement emitted while the handler runs carries the dynamic-cast flag; finally
      // clears it even if a step throws.
      ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.L_FLAG_DYNAMIC_CAST);
      try {
        final IModelGeneralType type =
            CppGeneralTypeFactory.getType(exprNode.getType(), ctx.getParseContext());
        final IEdgExprNode operand = operation.getOperands();
        final SourceLocation exprLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
        final SourceLocation operandLocation = ctx.getRangeFactory().getSourceLocation(operand);
        // The operand is evaluated once; both the type test and the cast read the copy, not the
        // original expression.
        final ITyped expression = ExpressionParser.parse(ctx, operand, subCfg);
        // The copy has full-scope life because it is read in the test and again inside the success
        // branch.
        final TemporaryVariable temp = ctx.getBuilder().createTemporaryVariableWithFullScopeLife(expression.getType());
        // The copy statement alone also gets an initial-assignment flag, cleared in its own
        // finally right after.
        ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.L_FLAG_DYNAMIC_CAST_INITIAL_ASSIGNMENT);
        try {
          subCfg.append(ctx.getBuilder().createDefinition(temp, expression, true, operandLocation));
        } finally {
          ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.L_FLAG_DYNAMIC_CAST_INITIAL_ASSIGNMENT);
        }
        // The type test compares the copied value against the target type from the node.
        final InstanceofOperatorExpression instanceofExpression = new InstanceofOperatorExpression(temp, type);
        // The control value is a boolean temporary so the if statement has a simple condition.
        final ILValue controlValue =
            ctx.getBuilder().createTemporaryVariable(CppLanguage.get().getPrimitiveBoolean());
        // The test is appended to subCfg before the if statement that reads it.
        subCfg.append(ctx.getBuilder().createDefinition(controlValue, instanceofExpression, true, operandLocation));
        // The result temporary is typed with the target type and located at the whole expression.
        final ILValue result = ctx.getBuilder().createTemporaryVariable(type, exprLocation);
        final RWCfg trueGraph = new RWCfg(ctx.getBuilder());
        // The success branch casts the copy through parseCastExpression, so compiler-generated and
        // reference-cast rules still apply.
        final ITyped trueValue = parseCastExpression(exprNode, operation, temp, trueGraph, type, ctx);
        // The definition of the result is appended to the success graph only.
        GraphProducer.createDefinition(ctx, result, trueValue, true, false, exprLocation, trueGraph);
        final RWCfg falseGraph = new RWCfg(ctx.getBuilder());
        // A failed pointer cast yields the default value; a failed reference cast yields a throw
        // statement, which ends that branch.
        if (type.isPointer()) {
          GraphProducer.createDefinition(ctx, result, DefaultValueProvider.INSTANCE, exprLocation, falseGraph);
        } else {
          // The thrown value is an unknown value of BAD_CAST_TYPE.
          falseGraph.append(ctx.getBuilder().createThrowStatement(exprLocation,
              new UnknownTypedValue(CppLanguage.BAD_CAST_TYPE)));
        }
        // Both branch graphs are attached to one if statement appended after the test.
        subCfg.append(UCfgBuilder.createIfStatement(controlValue, trueGraph, falseGraph, ctx.getBuilder(), exprLocation));
        // The result temporary is returned whether or not the failure branch can assign it.
        return result;
      } finally {
        ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.L_FLAG_DYNAMIC_CAST);
      }
    }
  };

  /**
   * Result-type rule for &: T becomes T*.
   */
  private static final ITypeConverter _POINTER_CONVERTER = new ITypeConverter() {
    @Override
    public IModelGeneralType convert(final IModelGeneralType arg) {
      return arg.getPointerType();
    }
  };

  /**
   * Result-type rule for reference binding. A reference T& becomes T*&, via the element's pointer
   * type; any other T becomes T&. When getPointerType gives null, null is returned.
   */
  private static final ITypeConverter _BYREF_CONVERTER = new ITypeConverter() {
    @Override
    public IModelGeneralType convert(IModelGeneralType arg) {
      if (arg.isByRef()) {
        // For int& this gives int* before the by-ref step.
        arg = arg.getElementType().getPointerType();
      }
      return arg == null ? null : arg.getByRefType();
    }
  };

  /**
   * Contract for every table handler: it appends the operation's statements to subCfg in
   * evaluation order and returns the operation's value, or null for void or discarded results.
   */
  private static interface IOperationParser {

    public ITyped parse(
        ICfgBuildingContext ctx,
        IEdgExprNode exprNode,
        IEdgExprNodeVariantOperation operation,
        IRWCfg subCfg)
        throws GraphCreationException, LanguageModelException;

  }

  static {
    // Every slot is first given _DEFAULT so kinds without a handler degrade to an unknown value.
    // The assignments below run in order, so the group assignments at the end override any earlier
    // entry for the same kind.
    UArrays.setValueToAll(_PARSERS, _DEFAULT);

    // Handles cond ? a : b as an if statement. The condition is evaluated into subCfg. Each branch
    // is parsed into its own graph and, for non-void results, assigns a shared result temporary.
    // For void expressions the branches only run their side effects and the handler returns null.
    _PARSERS[eok_question.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        // Operands are (condition, then, else) as a sibling chain.
        final IEdgExprNode controlValue = operation.getOperands();
        final ConditionalExpressionParser conditionParser = new ConditionalExpressionParser(ctx, controlValue);
        // Condition statements are appended at once, ahead of the if statement built at the end.
        subCfg.append(conditionParser.getSubCfg());
        final ITyped controlExpression = conditionParser.getControlValue();
        final IEdgExprNode thenExprNode = controlValue.getNext();
        final IEdgExprNode elseExprNode = thenExprNode.getNext();

        // Starting result type; it may be refined from the branch types below.
        IModelGeneralType resultType = CppGeneralTypeFactory.getType(exprNode.getType(), ctx.getParseContext());
        final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
        final CfgBuilder builder = ctx.getBuilder();
        final IRWCfg thenCfg = new RWCfg(builder);
        final IRWCfg elseCfg = new RWCfg(builder);
        // When the conditional yields an l-value, both branches are parsed in address mode, so
        // each yields a pointer. The push is popped in finally.
        ctx.pushExpressionShouldReturnAddress(operation.getReturns_lvalue_instead_of_usual_rvalue());
        ITyped thenExpr;
        ITyped elseExpr;
        try {
          // Each branch gets its own graph so its side effects run only on its path.
          thenExpr = ExpressionParser.parse(ctx, thenExprNode, thenCfg, false);
          elseExpr = ExpressionParser.parse(ctx, elseExprNode, elseCfg, false);
        } finally {
          ctx.popExpressionShouldReturnAddress();
        }
        // Stays null for void conditionals, and null is then returned.
        ITyped result = null;
        if (!resultType.isVoid()) {
          // attempt to optimize when result is not used and both then and else expression
          // are exactly the same expression (edg-wise) : a ? c : c
          if (thenExpr == elseExpr && exprNode.getResult_is_not_used()) {
            // When both branches produced the same object and the value is unused, that object is
            // returned and no temporary is created; the if statement is still built.
            result = thenExpr;
          } else {
            IModelGeneralType thenType = thenExpr.getType();
            IModelGeneralType elseType = elseExpr.getType();

            // Equal branch types become the result type directly.
            if (thenType.equals(elseType)) {
              resultType = thenType;
            } else {
              // In address mode one branch may come back as a pointer and the other as a plain
              // value. For cond ? p : x with p of type int* and x of type int, x is replaced by a
              // temporary &x so both sides are int*.
              if (operation.getReturns_lvalue_instead_of_usual_rvalue()) {
                // The comparison strips typedefs, cv-qualifiers and atomic from both sides, so a
                // const int value matches an int* branch.
                if (UModelGeneralType.isArrayOrPointerOrByRef(thenType)
                    && ((UModelGeneralType.stripTypedefsVolatileConstAndAtomic(elseType).equals(UModelGeneralType
                        .stripTypedefsVolatileConstAndAtomic(thenType.getElementType()))))) {
                  // The address temporary lives in the else graph, so it is evaluated only on that
                  // path.
                  elseExpr =
                      UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), elseType.getPointerType(),
                          new UnaryOperatorExpression(UnaryOperator.ADDRESS, elseExpr), (SourceLocation)null, elseCfg);
                  elseType = elseExpr.getType();
                } else if (UModelGeneralType.isArrayOrPointerOrByRef(elseType)
                    && ((UModelGeneralType.stripTypedefsVolatileConstAndAtomic(thenType).equals(UModelGeneralType
                        .stripTypedefsVolatileConstAndAtomic(elseType.getElementType()))))) {
                  // The mirror case: the then branch is the plain value and gets an address
                  // temporary in the then graph.
                  thenExpr =
                      UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), thenType.getPointerType(),
                          new UnaryOperatorExpression(UnaryOperator.ADDRESS, thenExpr), (SourceLocation)null, thenCfg);
                  thenType = thenExpr.getType();
                }
              }

              // Types are compared again after the possible address conversion.
              if (thenType.equals(elseType)) {
                resultType = thenType;
              } else {
                // Differing types are reconciled against the node's declared type by
                // evaluateResultType.
                resultType = evaluateResultType(thenType, elseType, resultType);
              }

            }
            // The result temporary is located at the whole conditional.
            final TemporaryVariable var = builder.createTemporaryVariable(resultType, sourceLocation);
            var.setMISRACEssentialType(CppGeneralTypeFactory.getType(exprNode.getMISRACEssentialType(), ctx.getParseContext()));
            var
                .setMISRACppUnderlyingType(CppGeneralTypeFactory.getType(exprNode.getMISRACppUnderlyingType(), ctx.getParseContext()));
            result = var;
            // Each branch defines the result in its own graph, using that branch's source
            // location.
            GraphProducer.createDefinition(ctx, (ILValue)result, thenExpr, true, false,
                ctx.getRangeFactory().getSourceLocation(thenExprNode), thenCfg);
            GraphProducer.createDefinition(ctx, (ILValue)result, elseExpr, true, false,
                ctx.getRangeFactory().getSourceLocation(elseExprNode), elseCfg);
          }
        } else {
          // A void branch with no statements gets a no-op, so each side of the if statement holds
          // at least one node.
          if (thenCfg.isEmpty()) {
            thenCfg.append(builder.createNoOp(ctx.getRangeFactory().getSourceLocation(thenExprNode)));
          }

          if (elseCfg.isEmpty()) {
            elseCfg.append(builder.createNoOp(ctx.getRangeFactory().getSourceLocation(elseExprNode)));
          }
        }

        // The if statement joins the condition value with both graphs; subCfg already holds the
        // condition's statements.
        subCfg.append(UCfgBuilder.createIfStatement(controlExpression, thenCfg, elseCfg, builder, sourceLocation));
        return result;
      }

      // Reconciles two branch types that are already stripped of qualifiers, in a fixed order of
      // cases. Equal types, pointer-like pairs compared on their element types, simple types
      // raised to a common supertype, void, and enum implementations are tried in turn. Anything
      // else logs a warning and falls back to the expected type.
      private IModelGeneralType evaluateResultTypeStripped(
          final IModelGeneralType first,
          final IModelGeneralType second,
          final IModelGeneralType expectedCompatibleType) throws LanguageModelException {
        if (first.equals(second)) {
          return first;
        }

        // Two array, pointer or reference types recurse on their element types, and the answer is
        // made a pointer again. The expected type's element type guides the recursion.
        if (UModelGeneralType.isArrayOrPointerOrByRef(first) && UModelGeneralType.isArrayOrPointerOrByRef(second)) {
          return evaluateResultType(first.getElementType(), second.getElementType(), expectedCompatibleType
              .getElementType()).getPointerType();
        }

        // Two class-like simple types are reconciled through their supertypes.
        if (first.isSimple() && second.isSimple()) {
          return evaluateSimpleType(first, second, expectedCompatibleType);
        }

        // If either side is void, void is the result.
        if (first.isVoid()) {
          return first;
        }
        if (second.isVoid()) {
          return second;
        }
        // An enum is replaced by its implementation type and the pair is tried again; for a
        // second-side enum the arguments are swapped.
        if (first instanceof CppEnumDecorator) {
          return evaluateResultTypeStripped(((CppEnumDecorator)first).getImplementation(), second, expectedCompatibleType);
        }
        if (second instanceof CppEnumDecorator) {
          return evaluateResultTypeStripped(((CppEnumDecorator)second).getImplementation(), first, expectedCompatibleType);
        }
        Logger
            .INSTANCE.warn(
                NLS.bind("Failed to evaluate result type for {0} and {1} compatible with {2}", //$NON-NLS-1$
                    new Object[]{first, second, expectedCompatibleType}));
        // The fallback keeps the conditional typed as the node declares.
        return expectedCompatibleType;
      }

      // Raises each simple type to the type in its hierarchy that matches the expected type. Both
      // must land on the same type under the full comparator; for example classes D1 and D2
      // deriving from B, with expected B, give B.
      private IModelGeneralType evaluateSimpleType(
          final IModelGeneralType first,
          final IModelGeneralType second,
          final IModelGeneralType expectedCompatibleType) throws LanguageModelException {
        final IModelType firstSimpleType = first.getSimpleType();
        final IModelType secondSimpleType = second.getSimpleType();
        final IModelType expectedSimpleType = expectedCompatibleType.getSimpleType();

        // findCompatible throws when no supertype matches, which aborts the whole conditional.
        final IModelType firstCompatible = findCompatible(firstSimpleType, expectedSimpleType);
        final IModelType secondCompatible = findCompatible(secondSimpleType, expectedSimpleType);

        if (CppTypeComparator.FULL_COMPARATOR.compare(firstCompatible, secondCompatible)) {
          return firstCompatible.toGeneralType();
        } else {
          // Mismatching results throw; parse turns this into an unknown value for the operation.
          throw new IllegalStateException();
        }
      }

      // Returns the type itself when it matches the target under the binary comparator, else the
      // first match in getAllSupertypes order. It throws IllegalStateException when nothing
      // matches.
      private IModelType findCompatible(
          final IModelType type,
          final IModelType compatibleType) throws LanguageModelException {
        if (CppTypeComparator.BINARY_COMPARATOR.compare(type, compatibleType)) {
          return type;
        }
        final IModelType[] typeArray = type.getAllSupertypes();
        for (int i = 0; i < typeArray.length; i++) {
          final IModelType candidate = typeArray[ i ];
          if (CppTypeComparator.BINARY_COMPARATOR.compare(candidate, compatibleType)) {
            return candidate;
          }
        }
        // Reached only when neither the type nor any supertype matches.
        throw new IllegalStateException();
      }

      // The identity check runs before stripping; after stripping, typedefs, cv-qualifiers and
      // atomic no longer cause a mismatch.
      private IModelGeneralType evaluateResultType(
          IModelGeneralType first,
          IModelGeneralType second,
          final IModelGeneralType expectedCompatibleType) throws LanguageModelException {
        if (first.equals(second)) {
          return first;
        }

        // Both sides are stripped the same way so that, for example, const T and T compare equal
        // in the next step.
        first = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(first);
        second = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(second);

        return evaluateResultTypeStripped(first, second, expectedCompatibleType);
      }
    };

    // Built-in & uses the pointer rule for its result type.
    _PARSERS[eok_address_of.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        return parseAddressOf(ctx, exprNode, operation, subCfg, _POINTER_CONVERTER);
      }
    };

    // Reference binding shares the address-of logic but uses the by-ref rule for its result type.
    _PARSERS[eok_reference_to.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        return parseAddressOf(ctx, exprNode, operation, subCfg, _BYREF_CONVERTER);
      }
    };

    // Handles the comma operator. Every operand except the last is evaluated for side effects, and
    // the last one's value is the result; for (a, b, c), a and b are evaluated and c is returned.
    _PARSERS[eok_comma.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) {
        IEdgExprNode operand = operation.getOperands();
        // A missing operand list is handed to ExpressionParser as null, so that parser decides the
        // result.
        if (operand == null) {
          return ExpressionParser.parse(ctx, operand, subCfg);
        }

        // Process all subexpressions but the last one
        while (operand.getNext() != null) {
          // parseAndUse is used for all operands but the last, each with its own source location.
          ExpressionParser.parseAndUse(ctx, subCfg, operand, ctx.getRangeFactory().getSourceLocation(operand));
          operand = operand.getNext();
        }

        // Process last subexpression
        return ExpressionParser.parse(ctx, operand, subCfg);
      }
    };

    // Ordinary function calls go through parseMethodCall with no assignment target.
    _PARSERS[eok_call.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws LanguageModelException {
        return parseMethodCall(ctx, exprNode, operation, subCfg);
      }
    };

    // Arrow member calls share parseMethodCall, which finds the object after the routine operand.
    _PARSERS[eok_points_to_member_call.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws LanguageModelException {
        return parseMethodCall(ctx, exprNode, operation, subCfg);
      }
    };

    // Dot member calls also use parseMethodCall, which replaces a dereferenced object by its
    // pointer.
    _PARSERS[eok_dot_member_call.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws LanguageModelException {
        return parseMethodCall(ctx, exprNode, operation, subCfg);
      }
    };

    // Dot calls through a member function pointer parse the object in address mode.
    _PARSERS[eok_dot_pm_call.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws LanguageModelException {
        return parsePointerToMethodCall(ctx, exprNode, operation, subCfg, true);
      }
    };

    // Arrow calls through a member function pointer use the object value, which is already a
    // pointer.
    _PARSERS[eok_points_to_pm_call.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws LanguageModelException {
        return parsePointerToMethodCall(ctx, exprNode, operation, subCfg, false);
      }
    };

    // Plain and reference indirection share one handler, since both just read through a pointer.
    _PARSERS[eok_ref_indirect.swigValue()] = _PARSERS[eok_indirect.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws LanguageModelException {
        final IEdgExprNode pointerExpr = operation.getOperands();
        return parseIndirection(ctx, subCfg, pointerExpr);
      }
    };

    // Explicit casts use the shared cast handler.
    _PARSERS[eok_cast.swigValue()] = _CAST;

    // Conversions to bool are built as ordinary casts to the node's type.
    _PARSERS[eok_bool_cast.swigValue()] = _CAST;

    // s.f reads the structure directly.
    _PARSERS[eok_dot_field.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        return getFieldValue(ctx, exprNode, operation, subCfg, false);
      }
    };

    // p->f reads through the pointer first.
    _PARSERS[eok_points_to_field.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        return getFieldValue(ctx, exprNode, operation, subCfg, true);
      }
    };

    // Class r-value adjustment has no effect on the graph; the operand's value is returned.
    _PARSERS[eok_class_rvalue_adjust.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
      }
    };

    // L-value adjustment is likewise passed through to the operand.
    _PARSERS[eok_lvalue_adjust.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
      }
    };

    // Models va_start(ap, last) as a call to a synthesized two-parameter method. ap is passed by
    // address because the call initialises it; last is passed as parsed.
    _PARSERS[eok_va_start.swigValue()] = new IOperationParser() {

      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        // These names become the parameter names of the synthesized method; there must be at least
        // as many values as names.
        final String[] asParameterNames = new String[]{"ap", "last"}; //$NON-NLS-1$ //$NON-NLS-2$
        final IEdgExprNode operand = operation.getOperands(); // this is parameter: va_list ap
        final ITyped firstOperand = ExpressionParser.parse(ctx, operand, subCfg);
        // The address temporary is emitted before the second operand is parsed, so its statement
        // comes first.
        final ITyped[] aParameterValues =
            new ITyped[]{
                createAddressOf(ctx, subCfg, firstOperand, null, firstOperand.getType().getPointerType()),
                ExpressionParser.parse(ctx, operand.getNext(), subCfg)};
        // The return type comes from the node; a void node produces no return temporary.
        return createMethodCall(ctx, exprNode, subCfg, "va_start", asParameterNames, aParameterValues); //$NON-NLS-1$
      }
    };

    // Models va_arg as a call whose single named parameter is ap. All operands are parsed and
    // passed, while the signature takes its type from the first value only.
    _PARSERS[eok_va_arg.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws LanguageModelException {
        final String[] asParameterNames = new String[]{"ap"}; //$NON-NLS-1$
        // Every operand in the list is parsed, in order.
        final ITyped[] aParameterValues = parseArguments(ctx, operation.getOperands(), subCfg);
        return createMethodCall(ctx, exprNode, subCfg, "va_arg", asParameterNames, aParameterValues); //$NON-NLS-1$
      }
    };

    // Models va_copy(dest, src): dest is passed by address so the call can write it, and src is
    // passed as parsed.
    _PARSERS[eok_va_copy.swigValue()] = new IOperationParser() {

      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        final String[] asParameterNames = new String[]{"dest", "src"}; //$NON-NLS-1$ //$NON-NLS-2$
        final IEdgExprNode operand = operation.getOperands(); // this is parameter: va_list dest
        final ITyped firstOperand = ExpressionParser.parse(ctx, operand, subCfg);
        // The address of dest is emitted before src is parsed.
        final ITyped[] aParameterValues =
            new ITyped[]{
                createAddressOf(ctx, subCfg, firstOperand, null, firstOperand.getType().getPointerType()),
                ExpressionParser.parse(ctx, operand.getNext(), subCfg)};
        return createMethodCall(ctx, exprNode, subCfg, "va_copy", asParameterNames, aParameterValues); //$NON-NLS-1$
      }
    };

    // Models va_end(ap) as a one-argument call passing ap by value.
    _PARSERS[eok_va_end.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        final String[] asParameterNames = new String[]{"ap"}; //$NON-NLS-1$
        final ITyped firstOperand = ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
        return createMethodCall(ctx, exprNode, subCfg, "va_end", asParameterNames, new ITyped[]{firstOperand}); //$NON-NLS-1$
      }
    };

    // Conversion to a base class emits no cast; the operand value is returned unchanged, unlike
    // derived-class casts, which use _CAST.
    _PARSERS[eok_base_class_cast.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        final IEdgExprNode operand = operation.getOperands();

        return ExpressionParser.parse(ctx, operand, subCfg);
      }
    };

    // Subscript yields the element as an l-value, or in address mode a pointer temporary holding
    // array + index.
    _PARSERS[eok_subscript.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws LanguageModelException {
        final ArrayElementAccess result = parseArrayElementAccess(ctx, exprNode, operation, subCfg);
        // The pointer temporary has the element's pointer type, so &a[i] inside an address-mode
        // parse yields a+i.
        if (ctx.isExpressionShouldReturnAddress()) {
          final ILValue array = result.getArray();
          final ITyped index = result.getIndex();
          return UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), result.getType().getPointerType(),
              new BinaryOperatorExpression(BinaryOperator.PLUS, array, index),
              ctx.getRangeFactory().getSourceLocation(exprNode), subCfg);
        }
        return result;
      }
    };

    // Handles p->~T() for a type with no real destructor. The pointed-to value is copied into a
    // temporary flagged VACUOUS_DESTRUCTOR, which records the call.
    _PARSERS[eok_points_to_vacuous_destructor_call.swigValue()] = new IOperationParser() {

      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
        final IEdgExprNode operand = operation.getOperands();
        // The pointer operand is cast to an l-value and dereferenced, so the copy reads the
        // object.
        ITyped result = PointerDeref.get((ILValue)ExpressionParser.parse(ctx, operand, subCfg));
        // The flag is set only around the single temporary definition and cleared right after it.
        ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.VACUOUS_DESTRUCTOR);
        result =
            UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), result.getType(), result,
                ctx.getRangeFactory().getSourceLocation(exprNode), subCfg);
        ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.VACUOUS_DESTRUCTOR);
        return result;
      }

    };

    // The dot form of a vacuous destructor call copies the object value directly, with no
    // dereference.
    _PARSERS[eok_dot_vacuous_destructor_call.swigValue()] = new IOperationParser() {

      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        final IEdgExprNode operand = operation.getOperands();
        // The operand is parsed first; only the copy statement gets the flag.
        ITyped result = ExpressionParser.parse(ctx, operand, subCfg);
        ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.VACUOUS_DESTRUCTOR);
        result =
            UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), result.getType(), result,
                ctx.getRangeFactory().getSourceLocation(exprNode), subCfg);
        ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.VACUOUS_DESTRUCTOR);
        return result;
      }

    };

    // Handles obj.staticMember: the object expression is evaluated for its side effects and its
    // value is discarded.
    _PARSERS[eok_dot_static.swigValue()] = new IOperationParser() {

      @Override
      public ITyped parse(
          ICfgBuildingContext ctx,
          IEdgExprNode exprNode,
          IEdgExprNodeVariantOperation operation,
          IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        // the value is parsed, but the result is the static member access
        final IEdgExprNode value = operation.getOperands();
        if (value == null) {
          throw new LanguageModelException("value is null");
        }
        final IEdgExprNode staticMemberAccess = value.getNext();
        if (staticMemberAccess == null) {
          throw new LanguageModelException("staticMemberAccess is null");
        }
        // Parsing the object first keeps its statements before the member access.
        ExpressionParser.parse(ctx, value, subCfg);
        return ExpressionParser.parse(ctx, staticMemberAccess, subCfg);
      }

    };

    // Handles ptr->staticMember: the pointer is read through into a temporary, so the dereference
    // appears in the CFG before the static member is accessed.
    _PARSERS[eok_points_to_static.swigValue()] = new IOperationParser() {

      @Override
      public ITyped parse(
          ICfgBuildingContext ctx,
          IEdgExprNode exprNode,
          IEdgExprNodeVariantOperation operation,
          IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        final IEdgExprNode pointer = operation.getOperands();
        if (pointer == null) {
          throw new LanguageModelException("pointer is null");
        }
        final IEdgExprNode staticMemberAccess = pointer.getNext();
        // we need one dereference to make sure pointer has valid value
        final ITyped indirection = GraphProducer.applyIndirectOperation( ctx, ExpressionParser.parse(ctx, pointer, subCfg), subCfg );
        // The temporary has the pointed-to type; it is defined but never returned.
        final TemporaryVariable indirectionResult = ctx.getBuilder().createTemporaryVariable( indirection.getType() );
        // The definition is located at the whole expression.
        subCfg.append( ctx.getBuilder().createDefinition( indirectionResult, indirection, true, ctx.getRangeFactory().getSourceLocation( exprNode ) ) );
        
        // The value is the static member itself, parsed as an ordinary expression.
        return ExpressionParser.parse(ctx, staticMemberAccess, subCfg);
      }

    };

    // Derived-class conversions use the ordinary cast handler, so a cast statement is emitted.
    _PARSERS[eok_derived_class_cast.swigValue()] = _CAST;
    // Array-to-pointer decay. A constant operand, such as a string literal, gets an explicit
    // address temporary; any other array is returned as is and used where a pointer is expected.
    _PARSERS[eok_array_to_pointer.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        final IEdgExprNode array = operation.getOperands();
        final ITyped pointer = ExpressionParser.parse(ctx, array, subCfg);

        // Only constant nodes take the address path; variables and other arrays skip it.
        if (array.getKind() == enk_constant.swigValue()) {
          // The temporary's type is the pointer to the constant's type.
          return UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), pointer.getType().getPointerType(),
              new UnaryOperatorExpression(UnaryOperator.ADDRESS, pointer),
              ctx.getRangeFactory().getSourceLocation(exprNode), subCfg);
        } else {
          return pointer;
        }
      }
    };

    // Parentheses are transparent: the inner operand is parsed with the same extra flag
    // parsePointer passes.
    _PARSERS[eok_parens.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse(ctx, operation.getOperands(), subCfg, false);
      }
    };

    // Handles an l-value cast such as (float&)i as *(float*)&i, reading the same storage as
    // another type. When the source and target types match after reference stripping, the cast is
    // dropped.
    _PARSERS[eok_lvalue_cast.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        final IEdgExprNode operands = operation.getOperands();
        final IEdgType sourceType = operands != null ? operands.getType() : null;
        final IEdgType typeCastTo = exprNode.getType();
        // UEdg.unref is applied to both types, so a cast between T and T& counts as the same type.
        if (sourceType != null && UEdg.unref(sourceType).equals(UEdg.unref(typeCastTo))) {
          // a cast to the same type is dropped
          return ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
        }

        // All temporaries below share the node's location.
        final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
        final ITyped castedValue = ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
        // The address temporary has a pointer type built from the operand's own type.
        final ITyped castedPointer =
            UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), castedValue.getType().getPointerType(),
                new UnaryOperatorExpression(UnaryOperator.ADDRESS, castedValue), sourceLocation, subCfg);

        // The target pointer type is built from the node's type by getPointerBasedOnType.
        final IModelGeneralType castResultType =
            CppGeneralTypeFactory.getPointerBasedOnType(exprNode.getType(), ctx.getParseContext());
        final ITyped castResult =
            UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), castResultType, new CastOperatorExpression(
                castedPointer, castResultType), sourceLocation, subCfg);
        // Dereferencing the converted pointer gives an l-value of the target type over the same
        // storage.
        return PointerDeref.get((ILValue)castResult);
      }
    };

    // A reference cast is passed through: the operand's value is returned with no cast statement.
    _PARSERS[eok_ref_cast.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        // ref_cast is passed through
        return ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
      }
    };

    /*
     * C++ only operators
     */
    _PARSERS[eok_pm_base_class_cast.swigValue()] = new IOperationParser() {
      // Conversions of member pointers between base and derived classes do not change the pointer
      // value in this model, so the operand is returned unchanged.
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
      }
    };

    _PARSERS[eok_pm_derived_class_cast.swigValue()] = new IOperationParser() {
      // The derived-class form of the member-pointer conversion is also passed through.
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse(ctx, operation.getOperands(), subCfg);
      }
    };

    // .* on a data member parses the object in address mode, since the object is given by value.
    _PARSERS[eok_pm_field.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws LanguageModelException {
        // pm-field is *field access - behaves like a function call on pointer-to-field indirected on
        // data structure
        return parsePointerToFieldAccess(ctx, exprNode, operation, subCfg, true);
      }
    };

    // ->* on a data member uses the object operand directly, since it is already a pointer.
    _PARSERS[eok_pm_points_to_field.swigValue()] = new IOperationParser() {
      @Override
      public ITyped parse(
          final ICfgBuildingContext ctx,
          final IEdgExprNode exprNode,
          final IEdgExprNodeVariantOperation operation,
          final IRWCfg subCfg)
          throws LanguageModelException {
        // pm-field is *field access - behaves like a function call on pointer-to-field indirected on
        // data structure
        return parsePointerToFieldAccess(ctx, exprNode, operation, subCfg, false);
      }
    };
    // <<< C++ only section

    _PARSERS[eok_dynamic_cast.swigValue()] = _DYNAMIC_CAST;
    // Pointer and reference dynamic_cast share _DYNAMIC_CAST; whether the failure branch assigns
    // the default value or throws depends only on whether the target type is a pointer.
    _PARSERS[eok_ref_dynamic_cast.swigValue()] = _DYNAMIC_CAST;

    /*
     * Unary operators, eg. logical, arithmetic, etc
     */
    UArrays.setValueToElements(_PARSERS, _UNARY_LOGICAL, UCppOperator.getUnaryLogicalOperators());
    // These groups are assigned after all individual entries, so a kind listed here gets the group
    // handler even if it was set earlier in this block.
    UArrays.setValueToElements(_PARSERS, _UNARY_ARITHMETIC, UCppOperator.getUnaryArithmeticOperators());

    /*
     * Assignments, Simple or Compound e.g. A = B,
     */
    UArrays.setValueToElements(_PARSERS, _SIMPLE_ASSIGNMENT, UCppOperator.getSimpleAssignmentOperators());
    // Both assignment groups are set together; the simple group comes first, so a kind listed in
    // both ends up with the compound handler.
    UArrays.setValueToElements(_PARSERS, _COMPOUND_ASSIGNMENT, UCppOperator.getCompoundAssignmentOperators());

    /*
     * Binary operators
     */
    UArrays.setValueToElements(_PARSERS, _BINARY, UCppOperator.getBinaryOperators());
  }

  /**
   * Maps an operand type to the result type of an address-taking operation; it lets parseAddressOf
   * serve both & and reference binding.
   */
  private static interface ITypeConverter {

    IModelGeneralType convert(IModelGeneralType arg);

  }

  /**
   * Convenience form with no assignment target and no fallback location.
   */
  static ITyped parseMethodCall(final ICfgBuildingContext ctx, final IEdgExprNode exprNode, final IEdgExprNodeVariantOperation operation, final IRWCfg subCfg) throws LanguageModelException {
    return parseMethodCall(ctx, exprNode, operation, subCfg, null, null);
  }

  /**
   * Builds a call from the operand list (callee, [object], arguments...). The callee can be a
   * direct routine, a static member reached through obj.f or p->f, or a function pointer value.
   * After the callee form is settled, operand points at the last callee or object node, and the
   * arguments start at its sibling.
   */
  static ITyped parseMethodCall(
      final ICfgBuildingContext ctx, 
      final IEdgExprNode exprNode, 
      final IEdgExprNodeVariantOperation operation, 
      final IRWCfg subCfg,
      final ILValue lhs,
      final SourceLocation outerResultLocation) throws LanguageModelException {
    // workout where method is pointed at
    boolean bAreOverridenTargetsAllowed = operation.getIs_virtual_call();
    // The first operand must be present; a null one throws when its kind is read, and parse turns
    // that into an unknown value.
    IEdgExprNode operand = operation.getOperands();
    final boolean bCompilerGenerated = operation.getCompiler_generated();

    final short operandKind = (short)operand.getKind();
    
    // A node without a location uses the caller-supplied outer location, which may also be null.
    SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
    if ( sourceLocation == null ) {
      sourceLocation = outerResultLocation;
    }

    // Stays null for static and free functions, so no object is passed to the call.
    ITyped targetObject = null;
    final ICppModelMethod targetMethod;
    if (operandKind == enk_routine.swigValue()) { 
      // A call to __builtin_expect(x, hint) is reduced to x: only the first argument is parsed and
      // returned, and the hint is never evaluated.
      if( operand.getRoutine() != null && "__builtin_expect".equals( operand.getRoutine().getName() ) ) {
        /*
         * Just parse first argument (instead of creating artificial method call)
         */
        return ExpressionParser.parse(ctx, operand.getNext(), subCfg);
      }

      // The routine is resolved through the same factory getCalledMethod uses.
      targetMethod = CppMethodFactory.getMethod(operand.getRoutine(), ctx.getParseContext());

      // if method is not static get object that it should be called upon
      if (!UFlags.isStatic(targetMethod.getFlags())) {
        // For a non-static member the object follows the routine, so operand moves to it and the
        // arguments then start after the object.
        operand = operand.getNext();
        targetObject = ExpressionParser.parse(ctx, operand, subCfg);

        // in case of eok_dot_member_call a PointerDeref target object
        // is replaced by its pointer
        if (operation.getKind() == eok_dot_member_call.swigValue()
            && targetObject instanceof PointerDeref) {
          // obj.f() whose object parsed as *p passes p, so the call receives the object's address
          // and not a copy.
          PointerDeref pointerDeref = (PointerDeref)targetObject;
          targetObject = pointerDeref.getPointer();
        }

        // an array target object is dereferenced to its first element
        if (targetObject.getType().isArray()) {
          // An array object is dereferenced to its first element, which matches the decay of
          // a[0].f().
          targetObject = PointerDeref.get((ILValue)targetObject);
        }
        
        // use the original variable instead of its wrapper
        if( targetObject instanceof VariableWrapper ) {
          // A wrapped variable is replaced by the variable it wraps, so the call refers to the
          // variable itself.
          targetObject = ((VariableWrapper) targetObject).getOriginalVariable();
        }
      }
    } else if ( isStaticMemberFunctionCall(operand) ) {
      // The operation's operands are (object or pointer, routine).
      IEdgExprNode lvalue = operand.getOperation().getOperands();
      // A plain variable object needs no evaluation; any other expression is parsed for its side
      // effects, and its value is discarded.
      if ( lvalue.getKind() != enk_variable.swigValue() ) {
        // variable should be parsed - maybe it's an expression
        ExpressionParser.parse(ctx, lvalue, subCfg);
      }
      final IEdgExprNode routineOperand = lvalue.getNext();
      // A static member call whose second operand is not a routine node raises AssertionError,
      // which parse turns into an unknown value.
      if ( routineOperand.getKind() != enk_routine.swigValue() ) {
        throw new AssertionError("Second operand is not reference to a static member function");
      }
      // No target object is set, so the static member is called like a free function.
      targetMethod = CppMethodFactory.getMethod( routineOperand.getRoutine(), ctx.getParseContext() );
    } else {
      // target object is not simple function but function pointer,
      // so not only we have to identify target object, but target object to be functional unit.
      targetObject = ExpressionParser.parse(ctx, operand, subCfg);

      final IModelGeneralType elementType;
      // The callee value's type decides how the function type is found.
      final IModelGeneralType type = targetObject.getType();

      // A member pointer type is used as the function type itself; any other callee is treated as
      // a pointer, and its element type is used.
      if (type instanceof CppMemberPointerGeneralType) { // C++
        elementType = type;
      } else {
        elementType = type.getElementType();
      }

      if (elementType == null) {
        throw new LanguageModelException("Cannot get element type");
      }
      final IModelType simpleType = elementType.getSimpleType();
      if ( simpleType == null ) {
        throw new AssertionError(elementType.getName() + " is not simple.");
      }
      final IModelMethod[] aMethods = simpleType.getMethods();

      // A callable function type is expected to expose exactly one method with an empty name; any
      // other shape is rejected.
      if (aMethods.length == 1 && "".equals(aMethods[ 0 ].getName())) {
        targetMethod = (ICppModelMethod)aMethods[ 0 ];
      } else {
        throw new AssertionError("Target object is not a function pointer, as was expected");
      }

      // Calls through a pointer may reach any matching override, so the flag is set regardless of
      // the virtual-call marker.
      bAreOverridenTargetsAllowed = true;
    }
    // Arguments start at the sibling of the last callee or object node; lhs, when given, receives
    // the call's result.
    return GraphProducer.createMethodCall(ctx, targetObject, null, targetMethod, operand.getNext(), sourceLocation,
        subCfg, bAreOverridenTargetsAllowed, lhs, null,
        bCompilerGenerated);
  }
  
  /**
   * True only for an operation node whose kind is dot-static or points-to-static, that is obj.f or
   * p->f naming a static member.
   */
  private static boolean isStaticMemberFunctionCall(final IEdgExprNode operand) {
    if (operand.getKind() != enk_operation.swigValue()) {
      return false;
    }
    final IEdgExprNodeVariantOperation operation = operand.getOperation();
    if (operation == null) {
      return false;
    }
    // A node with the operation kind but no operation variant returns false above.
    final short kind = (short)operation.getKind();
    return kind == eok_dot_static.swigValue() || kind == eok_points_to_static.swigValue();
  }

  /**
   * Emits a call to a method synthesized from a name, for constructs without a real declaration
   * such as va_start. Parameter types are the types of the first asParameterNames.length values,
   * and every value is passed as an argument. A return temporary is created unless the node's type
   * is void.
   */
  private static ITyped createMethodCall(
      final ICfgBuildingContext ctx,
      final IEdgExprNode exprNode,
      final IRWCfg subCfg,
      final String sMethodName,
      final String[] asParameterNames,
      final ITyped[] aParameterValues) throws LanguageModelException {
    // The node's type becomes the synthesized method's return type.
    final IModelGeneralType returnType =
        CppGeneralTypeFactory.getType(exprNode.getType(), ctx.getParseContext());
    // The signature has one type per name, taken from the value at the same index.
    final IModelGeneralType[] aParameterTypes = new IModelGeneralType[asParameterNames.length];
    for (int i = 0; i < aParameterTypes.length; ++i) {
      aParameterTypes[ i ] = aParameterValues[ i ].getType();
    }
    // The flag argument is passed as the literal 9L; the same name and signature are fetched or
    // created through getOrCreateMethod.
    final ICppModelMethod targetMethod =
        CppMethodFactory.getOrCreateMethod(null, returnType, sMethodName, null, aParameterTypes, asParameterNames,
            9L, null, null);
    final TemporaryVariable returnedValueTarget;
    // Void calls get no return temporary, and null is then returned to the caller.
    if (((Object)returnType).equals(CppLanguage.VOID_TYPE)) {
      returnedValueTarget = null;
    } else {
      returnedValueTarget = ctx.getBuilder().createTemporaryVariable(returnType);
      returnedValueTarget
          .setMISRACEssentialType(CppGeneralTypeFactory.getType(exprNode.getMISRACEssentialType(), ctx.getParseContext()));
      returnedValueTarget.setMISRACppUnderlyingType(CppGeneralTypeFactory.getType(exprNode.getMISRACppUnderlyingType(), ctx
          .getParseContext()));
    }
    // The bundle carries no target object, since these calls are free functions.
    final MethodCall.ComponentsBundle bundle =
        new MethodCall.ComponentsBundle(targetMethod, null, aParameterValues, returnedValueTarget);
    final SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(exprNode);
    // The call statement is appended after any statements the argument values needed, which
    // callers have already emitted.
    subCfg.append(ctx.getBuilder().createMethodCall(sourceLocation, bundle, true, false));
    // The caller uses this temporary as the value of the construct; it is null for void ones.
    return returnedValueTarget;
  }

}
