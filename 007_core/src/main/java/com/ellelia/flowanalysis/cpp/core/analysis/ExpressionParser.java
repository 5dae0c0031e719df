/*
 * Translates expression nodes from the C++ front end's intermediate tree into control-flow-graph
 * elements, and returns the typed value that stands for each expression's result. A static table
 * indexed by node kind maps each kind to a handler. Kinds without their own handler fall back to
 * one that yields an unknown value of the node's type. Handlers call back into parse for
 * subexpressions and append definitions, calls, branches and throws to the sub-graph they are
 * given, while the building context carries shared state such as address mode, the unused-result
 * flag and the variable that receives a statement expression's value. parseAndUse sits on top for
 * expressions evaluated only for their effects.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_constant_repr_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_dynamic_init_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_special_function_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_operator_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.UArrays;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExpressionParser {

  /**
   * Holds only static members, so the private constructor keeps instances from being created.
   */
  private ExpressionParser() {}

  /**
   * Parses an expression evaluated in statement position and, when its result is a computed
   * expression rather than a temporary or a plain value, defines a temporary from it in subCfg so
   * the evaluation still shows up in the graph. Node kinds and operator kinds in the ignored sets
   * already append their own elements while they are parsed, so their results are left unbound.
   */
  public static void parseAndUse( final ICfgBuildingContext ctx,
                                  final IRWCfg subCfg,
                                  EdgWrappers.IEdgExprNode expr,
                                  SourceLocation sourceLocation ) {
    // Parentheses are stripped first so that both the parse and the kind checks below work on the
    // inner node rather than on the parenthesis wrapper.
    expr = OperationParser.skipParens( expr );

    ITyped result = parse( ctx, expr, subCfg );

    // A null result means the handler produced no value, as delete, throw or a missing sizeof or
    // lifetime record do, so there is nothing to bind.
    if( result == null ) {
      return;

    }

    int expressionKind = expr.getKind();

    if( _IGNORED_EXPRESSIONS.contains( expressionKind ) ) {
      return;
    }

    // For operation nodes the operator kind decides. For example, `x = y`, `f()` or `i++` have
    // already appended their definition or call, so their result is not defined into a temporary
    // again.
    if( expressionKind == an_expr_node_kind_tag.enk_operation.swigValue() ) {
      int kind = expr.getOperation().getKind();
      if( _IGNORED_OPERATIONS.contains( kind ) ) {
        return;

      }
    }
    // Anything else, such as the binary expression for `a + b`, becomes `tmp = a + b` in subCfg
    // even though the value is then dropped.
    if( !(result instanceof TemporaryVariable) && !( result instanceof Value ) ) {
      UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(), result.getType(), result, sourceLocation, subCfg );
    }
  }

  /**
   * Dispatches exprNode to the handler registered for its kind. When
   * resetExpressionShouldReturnAddress is true, a value-not-address setting is pushed for the
   * duration of the call and the unused flag is taken from the node. The finally block pops the
   * setting and restores the caller's unused flag, so nested parses do not leak this state
   * outward.
   */
  public static ITyped parse( ICfgBuildingContext ctx,
                              final EdgWrappers.IEdgExprNode exprNode,
                              IRWCfg subCfg,
                              boolean resetExpressionShouldReturnAddress ) {
    // Saved before the try so that the finally block can restore it whether the handler returns or
    // throws.
    boolean bUnused = ctx.getIsUnused();
    try {
      // The kind is used directly as an index into _PARSERS. A kind at or beyond enk_last would
      // raise ArrayIndexOutOfBoundsException, which the Throwable catch below turns into an
      // unknown value.
      short exprNodeKind = (short)exprNode.getKind();
      if( resetExpressionShouldReturnAddress ) {
        ctx.pushExpressionShouldReturnAddress( false );
        ctx.setIsUnused( exprNode.getResult_is_not_used() );
      }
      return _PARSERS[exprNodeKind].parse( ctx, exprNode, subCfg );

    }
    catch( FatalILDataException e ) {
      // FatalILDataException is rethrown unchanged so that it reaches callers instead of being
      // turned into an unknown value like every other failure.
      throw e;

    }
    catch( Throwable e ) {
      // Any other failure, including the AssertionError and LanguageModelException thrown by
      // handlers, degrades this one expression to an unknown value of its type, and building
      // continues.
      return getUnknownTypedValue( exprNode, ctx, subCfg, e, "Failed to parse expression" );

    }
    finally {
      if( resetExpressionShouldReturnAddress ) {
        ctx.popExpressionShouldReturnAddress();
        ctx.setIsUnused( bUnused );
      }
    }
  }

  /**
   * Builds an unknown value of the node's type, carrying the message and the cause. If the node's
   * type cannot be mapped into the model, a warning is logged and the dialect's int primitive is
   * used, so a value can still be returned.
   */
  public static ITyped getUnknownTypedValue( final EdgWrappers.IEdgExprNode exprNode,
                                             final ICfgBuildingContext ctx,
                                             final IRWCfg subCfg,
                                             final Throwable e,
                                             final String message ) {
    IModelGeneralType type;
    try {
      type = CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() );

    }
    catch( LanguageModelException lme ) {
      Logger.INSTANCE.warn( "Unable to get type for node, setting int type" );
      type = ctx.getBuilder().getLanguageDialect().findPrimitive( "int" );

    }
    return GraphProducer.createUnknownTypedValue( ctx, subCfg, type, message, e );
  }

  /**
   * Default entry point. It always resets address mode and the unused flag around the handler
   * call.
   */
  public static ITyped parse( ICfgBuildingContext ctx,
                              EdgWrappers.IEdgExprNode exprNode,
                              IRWCfg subCfg ) {
    return parse( ctx, exprNode, subCfg, true );
  }

  /**
   * Expression node kinds whose results parseAndUse never binds to a temporary. It is filled at
   * the end of the static initializer.
   */
  private static final Set<Integer> _IGNORED_EXPRESSIONS = new HashSet<Integer>();
  /**
   * Operator kinds of enk_operation nodes whose results parseAndUse never binds. It is filled at
   * the end of the static initializer.
   */
  private static final Set<Integer> _IGNORED_OPERATIONS = new HashSet<Integer>();

  /**
   * One handler per node kind. It appends whatever elements the expression needs to subCfg and
   * returns the value representing the result, or null when there is none.
   */
  private static interface IExpressionParser {

    ITyped parse( ICfgBuildingContext ctx,
                  EdgWrappers.IEdgExprNode exprNode,
                  IRWCfg subCfg )
      throws GraphCreationException, LanguageModelException;

  }

  /**
   * Indexed by the swigValue of an_expr_node_kind_tag, so the valid indexes run from zero up to
   * one below enk_last.
   */
  private static final IExpressionParser[] _PARSERS = new IExpressionParser[an_expr_node_kind_tag.enk_last.swigValue()];

  /**
   * Fallback for node kinds without a dedicated handler. It yields an unknown value of the node's
   * type, with a message naming the kind.
   */
  private static final IExpressionParser _DEFAULT = new IExpressionParser() {

    @Override
    public ITyped parse( ICfgBuildingContext ctx,
                         EdgWrappers.IEdgExprNode exprNode,
                         IRWCfg subCfg )
      throws LanguageModelException {
      return GraphProducer.createUnknownTypedValue(
        ctx,
        subCfg,
        CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() ),
        "Expression node kind '" + an_expr_node_kind_tag.swigToEnum( exprNode.getKind() ) + "' is not supported yet." );
    }
  };

  static {
    // Every slot gets the fallback first, so no lookup ever finds null. The assignments below then
    // overwrite the kinds that have real handling.
    UArrays.setValueToAll( _PARSERS, _DEFAULT );

    _PARSERS[an_expr_node_kind_tag.enk_operation.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx,
                           EdgWrappers.IEdgExprNode exprNode,
                           IRWCfg subCfg )
        throws LanguageModelException {
        return OperationParser.parse( ctx, exprNode, subCfg );
      }
    };

    // Looks up the model variable for the node. When the context asks for an address, `tmp = &var`
    // with the variable's pointer type is defined in subCfg and that temporary is returned.
    // Otherwise the variable is returned as wrapped by the context.
    _PARSERS[an_expr_node_kind_tag.enk_variable.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx,
                           EdgWrappers.IEdgExprNode exprNode,
                           IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException {
        INamedVariable variable = ctx.getVariable( exprNode.getVariable() );
        if( ctx.isExpressionShouldReturnAddress() ) {
          return UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(),
                                                                variable.getType().getPointerType(),
                                                                new UnaryOperatorExpression( UnaryOperator.ADDRESS, variable ), null, subCfg );
        }
        return ctx.wrap( variable );
      }
    };

    // The node's own contents are not consulted here; the result is always the builder's this
    // reference.
    _PARSERS[an_expr_node_kind_tag.enk_param_ref.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx,
                           EdgWrappers.IEdgExprNode exprNode,
                           IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException {
        return ctx.getBuilder().getThisReference();
      }
    };

    // A null constant is an internal error. A constant with an attached expression is parsed
    // through that expression in two cases: when it is an address constant that does not wrap
    // typeid, and when it is an aggregate or void constant. Every other constant, and any constant
    // without an expression, goes to ConstantParser.
    _PARSERS[an_expr_node_kind_tag.enk_constant.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx,
                           EdgWrappers.IEdgExprNode exprNode,
                           IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException {
        EdgWrappers.IEdgConstant constant = exprNode.getConstant();
        if( constant == null ) {
          throw new InternalGraphCreationException( "Constant is null" );

        }
        EdgWrappers.IEdgExprNode constantExpr = constant.getExpr();
        if( constantExpr != null ) {
          int constantKind = constant.getKind();

          // Address constants that wrap a typeid node are excluded, so they reach ConstantParser
          // instead of the typeid handler.
          if( ( constantKind == a_constant_repr_kind_tag.ck_address.swigValue() ) &&
              ( constantExpr.getKind() != an_expr_node_kind_tag.enk_typeid.swigValue() ) ) {
            return ExpressionParser.parse( ctx, constantExpr, subCfg );

          }
          if( ( constantKind == a_constant_repr_kind_tag.ck_aggregate.swigValue() ) ||
              ( constantKind == a_constant_repr_kind_tag.ck_void.swigValue() ) ) {
            return ExpressionParser.parse( ctx, constantExpr, subCfg );

          }
        }
        return ConstantParser.parse( ctx, exprNode.getConstant(), subCfg );

      }
    };

    // Handles a temporary-initialisation node. A zero dynamic init gives the temporary the default
    // value and dik_none gives it an unknown value. Any other dynamic-init kind is handed whole to
    // DynamicInitParser, and that result is returned without a temporary being created or
    // registered here.
    _PARSERS[an_expr_node_kind_tag.enk_temp_init.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx,
                           EdgWrappers.IEdgExprNode exprNode,
                           IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException {
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( exprNode );
        EdgWrappers.IEdgExprNodeVariantInit init = exprNode.getInit();
        if( init == null ) {
          throw new InternalGraphCreationException( "Init is null" );

        }
        EdgWrappers.IEdgDynamicInit dynamicInit = init.getDynamic_init();
        if( dynamicInit == null ) {
          throw new InternalGraphCreationException( "DynamicInit is null" );

        }
        short kind = (short)dynamicInit.getKind();
        IValueProvider valueProvider = null;
        if( kind == a_dynamic_init_kind_tag.dik_zero.swigValue() ) {
          valueProvider = DefaultValueProvider.INSTANCE;
        }
        else if( kind == a_dynamic_init_kind_tag.dik_none.swigValue() ) {
          valueProvider = UnknownValueProvider.getInstance();
        }
        // The type is looked up before the null check below, but it is only used by the zero and
        // none cases.
        IModelGeneralType type = CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() );
        if( valueProvider == null ) {
          return DynamicInitParser.parse( ctx, null, null, dynamicInit, subCfg, sourceLocation );

        }
        // When the node's type is a pointer or reference to a simple type, the temporary takes the
        // element type instead. For example, a reference-to-int node yields an int temporary
        // holding the value.
        IModelGeneralType elementType = type.getElementType();
        if( UModelGeneralType.isPointerOrByRef( type ) && ( elementType instanceof CppSimpleGeneralType ) ) {
          type = elementType;

        }
        TemporaryVariable var = UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(), type, valueProvider, sourceLocation, subCfg );
        // The node's MISRA essential and underlying types are copied onto the temporary.
        var.setMISRACEssentialType( CppGeneralTypeFactory.getType( exprNode.getMISRACEssentialType(), ctx.getParseContext() ) );
        var.setMISRACppUnderlyingType( CppGeneralTypeFactory.getType( exprNode.getMISRACppUnderlyingType(), ctx.getParseContext() ) );

        // The temporary is registered with the context under its dynamic initializer, and only
        // then does UDestructor open the try block for its lifetime.
        ctx.temporaryAdded( dynamicInit, var );
        UDestructor.enterTryBlockForTemporaryLifetime( ctx, dynamicInit, subCfg );

        return var;
      }
    };
    // Creates a temporary of the closure type, with the node's MISRA types, and parses the
    // lambda's dynamic init with that temporary as target. The temporary is then defined from the
    // resulting expression. The value returned is the lambda expression itself, not the temporary.
    _PARSERS[an_expr_node_kind_tag.enk_lambda.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        TemporaryVariable targetObject = ctx.getBuilder().createTemporaryVariable( CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() ) );
        targetObject.setMISRACEssentialType( CppGeneralTypeFactory.getType( exprNode.getMISRACEssentialType(), ctx.getParseContext() ) );
        targetObject.setMISRACppUnderlyingType( CppGeneralTypeFactory.getType( exprNode.getMISRACppUnderlyingType(), ctx.getParseContext() ) );
        EdgWrappers.IEdgDynamicInit dynamicInit = exprNode.getLambdaInit();
        ITyped lambdaExpression = DynamicInitParser.parse( ctx, targetObject, null, dynamicInit, subCfg, null, true );
        ctx.getBuilder().createDefinition( targetObject, lambdaExpression, true, null );
        return lambdaExpression;
      }
    };
    // Lowers a statement expression. The context's result variable is pointed at a fresh temporary
    // while the block is parsed, so the block's value lands there. The previous result variable is
    // then put back, and the temporary is returned.
    _PARSERS[an_expr_node_kind_tag.enk_statement.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        TemporaryVariable temporaryVariable = ctx.getBuilder().createTemporaryVariable( CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() ) );
        temporaryVariable.setMISRACEssentialType( CppGeneralTypeFactory.getType( exprNode.getMISRACEssentialType(), ctx.getParseContext() ) );
        temporaryVariable.setMISRACppUnderlyingType( CppGeneralTypeFactory.getType( exprNode.getMISRACppUnderlyingType(), ctx.getParseContext() ) );
        LValue oldResult = ctx.getVariableForResult();
        ctx.setVariableForResult( temporaryVariable );
        StatementParser.parseBlockStatement( ctx, exprNode.getStatement(), subCfg );

        ctx.setVariableForResult( oldResult );
        return temporaryVariable;
      }
    };

    // A missing sizeof record yields null. sizeof applied to a type yields an unknown value with a
    // message. For sizeof applied to an expression, the operand is parsed into subCfg and
    // GraphProducer.parseRuntimeSizeof builds a result of the node's type from it.
    _PARSERS[an_expr_node_kind_tag.enk_sizeof.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        EdgWrappers.IEdgExprNodeVariantSizeofInfo sizeof = exprNode.getSizeof_info();
        if( sizeof == null ) {
          return null;

        }
        else if( sizeof.getIs_type() ) {
          return GraphProducer.createUnknownTypedValue( ctx, subCfg, CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() ),
                                                        "runtime sizeof is not supported for types" );

        }
        EdgWrappers.IEdgExprNode expr = sizeof.getExpr();
        return GraphProducer.parseRuntimeSizeof( ctx, CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() ),
                                                 ExpressionParser.parse( ctx, expr, subCfg ), ctx.getRangeFactory().getSourceLocation( expr ), subCfg );

      }
    };

    // Dispatches a new/delete node, using its supplement, to the delete or new handling below. A
    // missing supplement is an internal error.
    _PARSERS[an_expr_node_kind_tag.enk_new_delete.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx,
                           EdgWrappers.IEdgExprNode exprNode,
                           IRWCfg subCfg )
        throws GraphCreationException, LanguageModelException {
        // The location is computed once and passed to whichever branch runs.
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( exprNode );

        EdgWrappers.IEdgNewDeleteSupplement info = exprNode.getNew_delete();
        if( info == null ) {
          throw new InternalGraphCreationException( "Info is null" );

        }

        if( !info.getIs_new() ) {
          return parseDeleteOperator( ctx, info, subCfg, sourceLocation );
        }

        return parseNewOperator( ctx, exprNode, subCfg, sourceLocation, info );
      }

      /**
       * Parses new operator for both array and single object allocation.
       *
       * @return Expression representing the allocated array or object.
       */
      private ITyped parseNewOperator( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg, SourceLocation sourceLocation, EdgWrappers.IEdgNewDeleteSupplement info )
        throws LanguageModelException, GraphCreationException {
        ParseContext parseContext = ctx.getParseContext();
        IModelGeneralType exprType = CppGeneralTypeFactory.getType( exprNode.getType(), parseContext );
        CfgBuilder builder = ctx.getBuilder();

        IModelGeneralType type = CppGeneralTypeFactory.getType( info.getType(), parseContext );
        // Array form: the storage is obtained first and bound to arrayVariable, and then elements
        // are optionally initialised, either from an aggregate constant or through a per-element
        // constructor.
        if( type.isArray() ) {
          ILValue arrayVariable;
          // Placement new, other than the nothrow form, calls the allocation routine itself with
          // the size argument. A routine whose name does not end in "[]" is replaced by an
          // artificial array allocator derived from it.
          if( info.getPlacement_new() && !isNoThrow( info.getArg() ) ) {
            ICppModelMethod targetMethod = CppMethodFactory.getMethod( info.getRoutine(), parseContext );
            // use the array form of the allocator
            if( !targetMethod.getName().endsWith( "[]" ) ) {
              targetMethod = UArtificialMethodsFactory.getArrayAllocator( targetMethod, parseContext );
            }
            arrayVariable = GraphProducer.createMethodCall( ctx, null, null, targetMethod, info.getSize(), sourceLocation, subCfg, false, null, new ArrayList<ITyped>(), false );
          }
          else {
            // Without a user allocation routine, the storage is an ArrayInitExpression whose
            // length comes from createArrayAllocation.
            ArrayInitExpression arrayAllocation = createArrayAllocation( ctx, subCfg, info, type );
            if( isNoThrow( info.getArg() ) ) {
              // adds to CFG:
              // boolean tmp = <unknown>;
              // if( tmp ) { array = new T[n]; } else { array = 0; }
              TemporaryVariable tmp = UCfgBuilder
                .createTemporaryVariableDefinition( builder, CppLanguage.BOOL_TYPE, UnknownValueProvider.getInstance().getValue( CppLanguage.BOOL_TYPE ), null, subCfg );
              // arrayVariable is a temporary of the new-expression's pointer type, assigned on
              // both branches of the unknown condition.
              arrayVariable = builder.createTemporaryVariable( exprType, sourceLocation );
              RWCfg thenCfg = new RWCfg( builder );
              thenCfg.append( builder.createDefinition( arrayVariable, arrayAllocation, true, sourceLocation ) );
              RWCfg elseCfg = new RWCfg( builder );
              elseCfg.append( builder.createDefinition( arrayVariable, UConstant.getZero( exprType ), true, sourceLocation ) );
              subCfg.append( UCfgBuilder.createIfStatement( tmp, thenCfg, elseCfg, builder, sourceLocation ) );
            }
            else {
              arrayVariable = UCfgBuilder.createTemporaryVariableDefinition( builder, exprType, arrayAllocation, sourceLocation, subCfg );
            }
          }
          // constructor stays null unless a non-constant aggregate initializer names a constructor
          // for each element.
          EdgWrappers.IEdgDynamicInitVariantConstructor constructor = null;
          EdgWrappers.IEdgDynamicInit dynamicInit = info.getDynamic_init();
          if( dynamicInit != null ) {
            // Only one shape of non-constant aggregate is accepted: an aggregate constant with a
            // single ck_init_repeat entry, whose repeated constant is a dynamic init that resolves
            // to a constructor call, so every element is built by the same constructor. Any other
            // shape raises AssertionError, which parse turns into an unknown value.
            if( dynamicInit.getKind() == a_dynamic_init_kind_tag.dik_nonconstant_aggregate.swigValue() ) {
              EdgWrappers.IEdgConstant constant = dynamicInit.getConstant();
              if( constant.getKind() != a_constant_repr_kind_tag.ck_aggregate.swigValue() ) {
                throw new AssertionError( "unsupported kind of constant for dik_nonconstant_aggregate/dik_constant for array allocation: " + constant.getKind() );

              }
              EdgWrappers.IEdgConstantVariantAggregate aggregate = constant.getAggregate();
              EdgWrappers.IEdgConstant firstConstant = aggregate.getFirst_constant();
              // The first and last constants must be the same object, meaning the aggregate holds
              // exactly one entry.
              if( !firstConstant.equals( aggregate.getLast_constant() ) ||
                  ( firstConstant.getKind() != a_constant_repr_kind_tag.ck_init_repeat.swigValue() ) ) {
                throw new AssertionError( "unsupported kind of dik_nonconstant_aggregate->ck_aggregate for array allocation" );

              }
              EdgWrappers.IEdgConstant initConstant = firstConstant.getInit_repeat().getConstant();
              if( initConstant.getKind() != a_constant_repr_kind_tag.ck_dynamic_init.swigValue() ) {
                throw new AssertionError( "unsupported kind of dik_nonconstant_aggregate->ck_aggregate->ck_init_repeat for array allocation" );

              }
              EdgWrappers.IEdgDynamicInit elementDynamicInit = initConstant.getDynamic_init();
              elementDynamicInit = DynamicInitParser.getDynamicInit( elementDynamicInit );
              if( elementDynamicInit.getKind() != a_dynamic_init_kind_tag.dik_constructor.swigValue() ) {
                throw new AssertionError( "unsupported kind of dynamic init of" + "dik_nonconstant_aggregate->ck_aggregate->ck_init_repeat for array allocation: " +
                                          elementDynamicInit.getKind() );

              }
              constructor = elementDynamicInit.getConstructor();
            }
            else {
              // Otherwise only a dik_constant initializer holding an aggregate constant is
              // accepted. Its elements are written into arrayVariable by ConstantParser, and no
              // constructor call follows.
              if( dynamicInit.getKind() != a_dynamic_init_kind_tag.dik_constant.swigValue() ) {
                throw new AssertionError( "unsupported kind of dynamic initializer for array allocation: " + dynamicInit.getKind() );

              }
              EdgWrappers.IEdgConstant constant = dynamicInit.getConstant();
              if( ( constant == null ) || ( constant.getKind() != a_constant_repr_kind_tag.ck_aggregate.swigValue() ) ) {
                throw new AssertionError( "unsupported constant for array allocation" );

              }
              ConstantParser.parseArrayInitImpl( ctx, constant, subCfg, arrayVariable, null, null, null );
            }
          }
          // Without a per-element constructor, the allocated pointer itself is the result.
          if( constructor == null ) {
            return arrayVariable;
          }
          // The constructor becomes a call to an artificial array initializer derived from it. The
          // array is passed first, followed by the constructor's own arguments as parsed by
          // GraphProducer.addParameters.
          ICppModelMethod method = CppMethodFactory.getMethod( constructor.getPtr(), parseContext );
          IModelMethod arrayInitializer = UArtificialMethodsFactory.getArrayInitializer( method, parseContext );
          Collection<ISimpleExpression> parameters = new ArrayList<ISimpleExpression>();
          // array is always hidden first parameter
          parameters.add( (ISimpleExpression)arrayVariable );
          GraphProducer.addParameters( parameters, method, constructor.getArgs(), ctx, subCfg );
          // The initializer call's result goes into a fresh temporary of the expression type, and
          // that temporary, not arrayVariable, is returned.
          TemporaryVariable returnedVariable = builder.createTemporaryVariable( exprType );
          MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle( arrayInitializer,
                                                                                null,
                                                                                USimpleExpression.toArray( parameters ),
                                                                                returnedVariable );
          MethodCall methodCall = builder.createMethodCall( null, bundle, false );
          subCfg.append( methodCall );
          return returnedVariable;
        }

        // Single-object form. With no initializer, createAllocation is called without one.
        EdgWrappers.IEdgDynamicInit dynamicInit = info.getDynamic_init();
        if( dynamicInit == null ) {
          return createAllocation( ctx, sourceLocation, info, exprType, type, subCfg, null );

        }
        // A zero initializer, as in value-initialising a scalar, is folded into the allocation
        // expression as a default value rather than parsed as a separate initialisation.
        if( dynamicInit.getKind() == a_dynamic_init_kind_tag.dik_zero.swigValue() ) {
          return UCfgBuilder.createTemporaryVariableDefinition( builder, exprType, new AllocationExpression( type, DefaultValueProvider.INSTANCE ), sourceLocation, subCfg );

        }

        return createAllocation( ctx, sourceLocation, info, exprType, type, subCfg, dynamicInit );
      }

      // Allocates one object in one of three ways: placement new other than nothrow, nothrow new,
      // or plain new. Whenever dynamicInit is present, it is parsed against `*pointer`, and the
      // last element appended to the receiving graph is flagged NEW_ALLOCATION_INITIALIZER.
      private ILValue createAllocation( ICfgBuildingContext ctx,
                                        SourceLocation sourceLocation,
                                        EdgWrappers.IEdgNewDeleteSupplement info,
                                        IModelGeneralType exprType,
                                        IModelGeneralType resultType,
                                        IRWCfg subCfg,
                                        EdgWrappers.IEdgDynamicInit dynamicInit )
        throws LanguageModelException, GraphCreationException {
        if( info.getPlacement_new() && !isNoThrow( info.getArg() ) ) {
          ICppModelMethod targetMethod = CppMethodFactory.getMethod( info.getRoutine(), ctx.getParseContext() );
          // placement new taking a single void* placement argument
          IModelGeneralType[] aTypes = targetMethod.getParameterGeneralTypes();
          // For an operator new taking (size, void*), the object lives at the placement address.
          // The arguments are evaluated, and the second one is returned as the result without any
          // allocation call. For example, `new (buf) T(x)` returns the parsed `buf` and constructs
          // `*buf`.
          if( ( aTypes.length == 2 ) && aTypes[1].isPointer() && aTypes[1].getElementType().isVoid() ) {
            // in this kind of overloaded placement new only 2nd param is needed (placement object)
            List<ISimpleExpression> parameters = new ArrayList<>();
            GraphProducer.addParameters( parameters, targetMethod, info.getSize(), ctx, subCfg );
            // Index 1 is the void* placement argument, matching aTypes[1] checked above.
            ILValue placementTarget = (ILValue)parameters.get( 1 );
            IRWCfg allocatedObjectCfg = new RWCfg( ctx.getBuilder() );
            if( dynamicInit != null ) {
              DynamicInitParser.parse( ctx, PointerDeref.get( placementTarget ), allocatedObjectCfg, dynamicInit, subCfg, sourceLocation );
              // flag the last appended element of the allocation
              UCfeFlags.setFlag( (ControlFlowElement)subCfg.backwardIterator().next(),
                                 UCfeFlags.NEW_ALLOCATION_INITIALIZER, true );
            }
            return placementTarget;
          }
          // other placement new: call the allocation function
          ILValue allocatedMemory = GraphProducer.createMethodCall( ctx, null, null, targetMethod,
                                                                    info.getSize(), sourceLocation, subCfg,
                                                                    false, null, null, false );
          // A null result from the allocation call is treated as an internal error.
          if( allocatedMemory == null ) {
            throw new InternalGraphCreationException( "Cannot create allocation" );

          }
          IRWCfg allocatedObjectCfg = new RWCfg( ctx.getBuilder() );
          // The raw memory is cast to pointer-to-result type inside allocatedObjectCfg. That graph
          // is handed to DynamicInitParser together with the initializer, or appended to subCfg
          // directly when there is none.
          ILValue value = (ILValue) GraphProducer.createCastExpression( ctx, resultType.getPointerType(), allocatedMemory, null, allocatedObjectCfg );
          if( dynamicInit != null ) {
            DynamicInitParser.parse( ctx, PointerDeref.get( value ), allocatedObjectCfg, dynamicInit, subCfg, sourceLocation );
            // flag the last appended element of the allocation
            UCfeFlags.setFlag( (ControlFlowElement)subCfg.backwardIterator().next(),
                               UCfeFlags.NEW_ALLOCATION_INITIALIZER, true );
          }
          else {
            subCfg.append( allocatedObjectCfg );

          }
          return value;
        }
        else if( isNoThrow( info.getArg() ) ) {
          // adds to CFG:
          // boolean tmp = <unknown>;
          // if( tmp ) { result = new T(...); <dynamic_init> } else { result = 0; }
          CfgBuilder builder = ctx.getBuilder();

          // The allocated object's contents start unknown; any initializer is parsed separately in
          // the then-branch.
          AllocationExpression allocation = new AllocationExpression( resultType, UnknownValueProvider.getInstance() );
          // whether the allocation succeeds is unknown
          TemporaryVariable tmp = UCfgBuilder
            .createTemporaryVariableDefinition( builder, CppLanguage.BOOL_TYPE, UnknownValueProvider.getInstance().getValue( CppLanguage.BOOL_TYPE ), null, subCfg );
          // result is first defined as unknown in subCfg, and is then redefined on each branch:
          // the allocation, plus initializer, on the then-branch and zero on the else-branch.
          TemporaryVariable result = UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(), exprType, UnknownValueProvider.getInstance(), sourceLocation, subCfg );
          RWCfg thenCfg = new RWCfg( builder );
          thenCfg.append( builder.createDefinition( result, allocation, true, sourceLocation ) );
          if( dynamicInit != null ) {
            // The initializer goes into thenCfg, so it runs only on the branch where the
            // allocation succeeded. That is why the flag is set on thenCfg's last element rather
            // than subCfg's.
            DynamicInitParser.parse( ctx, PointerDeref.get( result ), null, dynamicInit, thenCfg, sourceLocation );
            // flag the last appended element of the allocation
            UCfeFlags.setFlag( (ControlFlowElement)thenCfg.backwardIterator().next(),
                               UCfeFlags.NEW_ALLOCATION_INITIALIZER, true );
          }
          RWCfg elseCfg = new RWCfg( builder );
          elseCfg.append( builder.createDefinition( result, UConstant.getZero( exprType ), true, sourceLocation ) );
          subCfg.append( UCfgBuilder.createIfStatement( tmp, thenCfg, elseCfg, builder, sourceLocation ) );
          return result;

        }
        else {
          // Plain new. The definition `var = new T` is built into allocatedObjectCfg rather than
          // subCfg, and that graph is then passed on or appended as in the cast case above.
          IRWCfg allocatedObjectCfg = new RWCfg( ctx.getBuilder() );
          TemporaryVariable var = UCfgBuilder.createTemporaryVariableDefinition(
                                                                                 ctx.getBuilder(),
                                                                                 exprType,
                                                                                 new AllocationExpression( resultType, UnknownValueProvider.getInstance() ),
                                                                                 sourceLocation,
                                                                                 allocatedObjectCfg );
          if( dynamicInit != null ) {
            DynamicInitParser.parse( ctx, PointerDeref.get( var ), allocatedObjectCfg, dynamicInit, subCfg, sourceLocation );
            // flag the last appended element of the allocation
            UCfeFlags.setFlag( (ControlFlowElement)subCfg.backwardIterator().next(),
                               UCfeFlags.NEW_ALLOCATION_INITIALIZER, true );
          }
          else {
            subCfg.append( allocatedObjectCfg );

          }
          return var;
        }
      }

      // Derives the element count from the first dimension. A known length, for example 4 for `new
      // T[4]`, becomes an int constant. An unknown length (-1) with one-byte elements uses the
      // whole size expression as the count, since bytes and elements coincide. Otherwise
      // parseSizeExpression pulls the count out of the byte-size expression. The resulting
      // elements start unknown.
      private ArrayInitExpression createArrayAllocation( ICfgBuildingContext ctx, IRWCfg subCfg, EdgWrappers.IEdgNewDeleteSupplement info, IModelGeneralType type )
        throws LanguageModelException {
        int[] dimensions = type.getDimensions();
        // Missing dimensions raise LanguageModelException, which parse turns into an unknown
        // value.
        if( ( dimensions == null ) || ( dimensions.length < 1 ) ) {
          throw new LanguageModelException( "Cannot obtain length of the array allocation" );

        }
        int len = dimensions[0];
        int elementSize = type.getComponentType().getSize();
        ITyped length;
        if( len != -1 ) {
          length = IntegerConstant.get( CppLanguage.INT_TYPE, BigInteger.valueOf( len ) );

        }
        //  for elementSize == 1 parse whole size expression as a correct array size
        else if( elementSize == 1 ) {
          length = ExpressionParser.parse( ctx, info.getSize(), subCfg );

        }
        //  parse size expression
        else {
          length = parseSizeExpression( ctx, subCfg, info.getSize() );

        }
        return new ArrayInitExpression( type, new ITyped[]{ length }, true, UnknownValueProvider.getInstance() );

      }

      // Walks a byte-size expression down to its element count. Casts are skipped recursively, and
      // for a multiplication the node returned by getOperands, the left operand, is parsed as the
      // count. For example, a cast of `n * 8` yields `n`. Anything else is parsed whole, and a
      // null size gives a null length.
      private ITyped parseSizeExpression( ICfgBuildingContext ctx, IRWCfg subCfg, EdgWrappers.IEdgExprNode size ) throws AssertionError {
        if( size == null ) {
          return null;

        }

        EdgWrappers.IEdgExprNode node = size;
        if( size.getKind() == an_expr_node_kind_tag.enk_operation.swigValue() ) {

          EdgWrappers.IEdgExprNodeVariantOperation operation = size.getOperation();
          // skip dummy cast
          if( ( operation != null ) && ( operation.getKind() == an_expr_operator_kind_tag.eok_cast.swigValue() ) ) {

            return parseSizeExpression( ctx, subCfg, operation.getOperands() );

          }
          // array size is left operand of multiply operation
          else if( ( operation != null ) && ( operation.getKind() == an_expr_operator_kind_tag.eok_multiply.swigValue() ) ) {

            node = operation.getOperands();

          }
        }
        return ExpressionParser.parse( ctx, node, subCfg );
      }

      // Parses the pointer operand and passes it through
      // OperationParser.replaceDereferenceByTmpVar. When a dynamic init is present, the destructor
      // work is collected into dtorCfg under the GENERATED_FOR_DELETE_OPERATION flag, and the
      // finally block clears that flag even if parsing throws. The deallocation is appended in
      // every case. The method returns null, so parseAndUse binds nothing.
      private ITyped parseDeleteOperator( ICfgBuildingContext ctx, EdgWrappers.IEdgNewDeleteSupplement info, IRWCfg subCfg, SourceLocation sourceLocation )
        throws LanguageModelException, GraphCreationException {
        ITyped deallocatedObject = ExpressionParser.parse( ctx, info.getArg(), subCfg );
        deallocatedObject = OperationParser.replaceDereferenceByTmpVar( ctx, subCfg, deallocatedObject, info.getArg(), true );
        CfgBuilder builder = ctx.getBuilder();
        boolean bArray = info.getArray_delete();
        EdgWrappers.IEdgDynamicInit dynamicInit = info.getDynamic_init();
        if( dynamicInit != null ) {
          builder.setFlagsToBeAppended( UCfeFlags.GENERATED_FOR_DELETE_OPERATION );

          IRWCfg dtorCfg = new RWCfg( builder );
          try {
            // Array delete calls an artificial array finalizer over an unbounded one-dimensional
            // array of the pointer's element type, built from the element destructor.
            if( bArray ) {
              // delete [] obj
              EdgWrappers.IEdgRoutine destructor = dynamicInit.getDestructor();
              // Array delete with no destructor routine leaves dtorCfg empty, so no null check is
              // emitted and only the deallocation follows.
              if( destructor != null ) {
                ICppModelMethod destructorMethod = CppMethodFactory.getMethod( destructor, ctx.getParseContext() );
                IModelGeneralType elementType = deallocatedObject.getType().getElementType();
                if( elementType == null ) {
                  throw new LanguageModelException( "Cannot get element type of the deallocated object" );

                }
                IModelMethod arrayFinalizer = UArtificialMethodsFactory.getArrayFinalizer( elementType.getArrayType( IModelGeneralType.UNBOUNDED_ONE_DIMENSIONAL_ARRAY ),
                                                                                           destructorMethod, ctx.getParseContext() );
                MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle( arrayFinalizer, null, new ISimpleExpression[]{ (ISimpleExpression)deallocatedObject }, null );
                dtorCfg.append( ctx.getBuilder().createMethodCall( sourceLocation, bundle, false ) );

              }
            }
            else {
              // delete obj
              DynamicInitParser.parse( ctx, (ILValue)deallocatedObject, null, dynamicInit, dtorCfg, sourceLocation );
            }
          }
          finally {
            builder.clearFlagsToBeAppended( UCfeFlags.GENERATED_FOR_DELETE_OPERATION );

          }

          // The pointer-not-zero test is defined under TEMPORARIES_USED_LATER, and that flag is
          // cleared right after, so only this definition carries it.
          if( !dtorCfg.isEmpty() ) {
            // destruction runs only for a non-null pointer:
            // boolean tmp = pointer != 0;
            // if( tmp ) { <destructor> }
            builder.setFlagsToBeAppended( UCfeFlags.TEMPORARIES_USED_LATER );
            TemporaryVariable controlValue = UCfgBuilder
              .createTemporaryVariableDefinition( builder, CppLanguage.BOOL_TYPE,
                                                  new BinaryOperatorExpression( BinaryOperator.NOT_EQUAL,
                                                                                deallocatedObject,
                                                                                DefaultValueProvider.INSTANCE.getValue( deallocatedObject.getType() ) ), null, subCfg );
            builder.clearFlagsToBeAppended( UCfeFlags.TEMPORARIES_USED_LATER );

            subCfg.append( UCfgBuilder.createIfStatement( controlValue, dtorCfg, null, builder, null ) );

          }
        }
        subCfg.append( builder.createDeallocation( deallocatedObject, bArray, sourceLocation ) );
        return null;
      }

      // Returns true only when the argument list holds exactly one node, a variable named
      // "nothrow", optionally wrapped in one reference-to operation. `new (std::nothrow) T`
      // matches. A list whose first node has a next argument, such as `(buf, std::nothrow)`, does
      // not.
      private boolean isNoThrow( EdgWrappers.IEdgExprNode arg ) {
        if( ( arg != null ) && arg.getNext() == null && arg.getKind() == an_expr_node_kind_tag.enk_operation.swigValue() ) {

          EdgWrappers.IEdgExprNodeVariantOperation op = arg.getOperation();
          // nothrow may be passed through a reference
          if( ( op != null ) && ( op.getKind() == an_expr_operator_kind_tag.eok_reference_to.swigValue() ) ) {

            arg = op.getOperands();

          }
        }
        if( ( arg != null ) && arg.getNext() == null && arg.getKind() == an_expr_node_kind_tag.enk_variable.swigValue() ) {

          EdgWrappers.IEdgVariable var = arg.getVariable();
          return ( var != null ) && "nothrow".equals( var.getName() );
        }
        return false;
      }
    };

    //adding temporary's destructor if needed
    _PARSERS[an_expr_node_kind_tag.enk_object_lifetime.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        // A missing lifetime record yields null. Guards for conditional temporaries are set up
        // before the inner expression is parsed, and destructions for objects whose lifetime ends
        // here are appended after it.
        EdgWrappers.IEdgExprNodeVariantObjectLifeTime objectLifetime = exprNode.getObject_lifetime();
        if( objectLifetime == null ) {
          return null;

        }
        EdgWrappers.IEdgObjectLifetime expressionLifetime = objectLifetime.getPtr();

        UDestructor.initializeConditionalTemporaryGuards( ctx, expressionLifetime, subCfg );

        ITyped result = ExpressionParser.parse( ctx, objectLifetime.getExpr(), subCfg );
        if( ( !( result instanceof ISimpleLValue ) ) && ( result != null ) ) {
          IModelGeneralType type = result.getType();
          if( type == null ) {
            throw new LanguageModelException( "type == null" );

          }
          // A field-access result is copied into a temporary before the destructions are appended,
          // so the returned value is read ahead of them in the graph.
          if( result instanceof FieldAccess ) {
            SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( exprNode );
            // Falls back to the inner expression's location when the lifetime node has none.
            if( sourceLocation == null ) {
              sourceLocation = ctx.getRangeFactory().getSourceLocation( objectLifetime.getExpr() );

            }
            result = UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(), result.getType(), result, sourceLocation, subCfg );
          }
        }
        UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, subCfg, expressionLifetime );
        return result;
      }
    };

    _PARSERS[an_expr_node_kind_tag.enk_throw.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        // throw Foo();
        // throw;
        EdgWrappers.IEdgThrowSupplement throwInfo = exprNode.getThrow_info();
        SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( exprNode );

        ILValue thrownValue = null;
        // No throw record means a bare rethrow. Outside any catch block, a void temporary defined
        // as unknown stands in as the thrown value.
        if( throwInfo == null ) {
          // rethrow case!
          CatchBlock catchBlock = UCfgBuilder.getCurrentCatchBlock( ctx.getBuilder().getCurrentBlock() );
          if( catchBlock == null ) {
            thrownValue = ctx.getBuilder().createTemporaryVariable( CppLanguage.VOID_TYPE );
            ctx.getBuilder().createDefinition( thrownValue, new UnknownTypedValue( CppLanguage.VOID_TYPE ), true );

          }
          else {
            // rethrow the parameter of the enclosing catch block
            CatchBlockParameterScope parameterScope = catchBlock.getParameterScope();
            // Inside a catch block, the block's parameter is rethrown, dereferenced when it has
            // reference type.
            thrownValue = parameterScope.getParameter();
            if( thrownValue.getType().isByRef() ) {
              // rethrow the referenced object
              thrownValue = thrownValue.getPointerDeref();

            }
          }
        }
        else {
          // For `throw expr`, a temporary of the thrown type is created and initialised by
          // DynamicInitParser, with the trailing true passed through.
          thrownValue = ctx.getBuilder().createTemporaryVariable( CppGeneralTypeFactory.getType( throwInfo.getType(), ctx.getParseContext() ) );
          DynamicInitParser.parse( ctx, thrownValue, null, throwInfo.getDynamic_init(), subCfg, sourceLocation, true );

        }
        // The throw statement is appended before UDestructor.parseReturnTemporary is called on the
        // thrown temporary's dynamic init. The handler returns null, so parseAndUse binds nothing.
        subCfg.append( ctx.getBuilder().createThrowStatement( sourceLocation, thrownValue ) );
        if( ( throwInfo != null ) && ( thrownValue instanceof TemporaryVariable ) ) {
          // process the thrown temporary
          UDestructor.parseReturnTemporary( ctx, throwInfo.getDynamic_init(), subCfg );

        }
        return null;
      }
    };

    // A function-name expression becomes a function pointer. A lambda entry point is first
    // replaced by the lambda's call routine. A null routine raises LanguageModelException, which
    // parse turns into an unknown value.
    _PARSERS[an_expr_node_kind_tag.enk_routine.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws LanguageModelException {

        EdgWrappers.IEdgRoutine routine = exprNode.getRoutine();

        if( routine == null ) {
          throw new LanguageModelException( "Null routine" );

        }

        if( routine.getSpecial_kind() == a_special_function_kind_tag.sfk_lambda_entry_point.swigValue() ) {
          routine = routine.getLambdaCall();

        }

        return UMemberPointer.getFunctionPointer( routine, ctx );
      }
    };
    // The typeid operand, if any, is parsed and bound to a temporary whose definition carries
    // L_FLAG_USE_OF_TYPEID, so its evaluation appears in the graph; the finally block clears the
    // flag even on failure. The typeid result itself is an unknown value of the node's type.
    _PARSERS[an_expr_node_kind_tag.enk_typeid.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws LanguageModelException {
        EdgWrappers.IEdgExprNode typeidExpression = exprNode.getTypeIdExpression();

        if( typeidExpression != null ) {
          ITyped typeidArgument = ExpressionParser.parse( ctx, typeidExpression, subCfg );

          if( typeidArgument != null ) {
            CfgBuilder builder = ctx.getBuilder();
            try {
              builder.setFlagsToBeAppended( UCfeFlags.L_FLAG_USE_OF_TYPEID );
              UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(), typeidArgument.getType(), typeidArgument, ctx.getRangeFactory().getSourceLocation( exprNode ), subCfg );

            }
            finally {
              builder.clearFlagsToBeAppended( UCfeFlags.L_FLAG_USE_OF_TYPEID );

            }
          }
        }
        IModelGeneralType type = CppGeneralTypeFactory.getType( exprNode.getType(), ctx.getParseContext() );
        return (ITyped)UnknownValueProvider.getInstance().getValue( type );

      }
    };

    // A C11 generic selection is parsed as the expression it resolved to.
    _PARSERS[an_expr_node_kind_tag.enk_c11_generic.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse( ctx, exprNode.getGenericResultExpression(), subCfg );

      }
    };

    // A deferred constant evaluation is parsed through the expression it wraps.
    _PARSERS[an_expr_node_kind_tag.enk_const_eval_deferred.swigValue()] = new IExpressionParser() {

      @Override
      public ITyped parse( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode exprNode, IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
        return ExpressionParser.parse( ctx, exprNode.getConstEvalDeferredWrappedExpression(), subCfg );

      }
    };

    // Lifetime and throw nodes append their own elements and return either null or values they
    // have already placed, so parseAndUse never binds them.
    _IGNORED_EXPRESSIONS.add( an_expr_node_kind_tag.enk_object_lifetime.swigValue() );
    _IGNORED_EXPRESSIONS.add( an_expr_node_kind_tag.enk_throw.swigValue() );

    // Assignments, comma, the call forms, ref_indirect, increments and decrements, and the
    // pointer-to-member field accesses are skipped by parseAndUse, and their results are not
    // defined into a temporary.
    _IGNORED_OPERATIONS.addAll( UCppOperator.getCompoundAssignmentOperators() );
    _IGNORED_OPERATIONS.addAll( UCppOperator.getSimpleAssignmentOperators() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_comma.swigValue() );

    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_call.swigValue() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_dot_member_call.swigValue() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_points_to_member_call.swigValue() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_dot_pm_call.swigValue() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_points_to_pm_call.swigValue() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_ref_indirect.swigValue() );

    _IGNORED_OPERATIONS.addAll( Arrays.asList( new Integer[]{
      an_expr_operator_kind_tag.eok_pre_incr.swigValue(),
      an_expr_operator_kind_tag.eok_pre_decr.swigValue(),
      an_expr_operator_kind_tag.eok_post_incr.swigValue(),
      an_expr_operator_kind_tag.eok_post_decr.swigValue()
    } ) );

    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_pm_points_to_field.swigValue() );
    _IGNORED_OPERATIONS.add( an_expr_operator_kind_tag.eok_pm_field.swigValue() );
  }
}
