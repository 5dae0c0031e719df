/*
 * Turns a parser dynamic-initialization record into CFG elements and returns the typed value that
 * ends up holding the initialized object. Every public parse overload funnels into the
 * eight-argument form. That form resolves a target lvalue, records it in the context, sets up
 * conditional-temporary guards, and then dispatches on the init kind through the _PARSERS table.
 * Each table entry either supplies only an rvalue to the shared assign-to-target logic in
 * IDynamicInitParser or overrides parse outright. Temporaries are tied to their records through
 * the context's temporaryAdded, so later destructor handling can find them.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstant;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInitVariantConstructor;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNodeVariantInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNodeVariantOperation;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgObjectLifetime;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_constant_repr_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_dynamic_init_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UArrays;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Parser of {@link IEdgDynamicInit}.
 */
public final class DynamicInitParser {

  /**
   * Only static entry points exist, so the class is never instantiated.
   */
  private DynamicInitParser() {
  }

  public static ITyped parse(ICfgBuildingContext ctx,
                             ILValue lValue,
                             IRWCfg lValueCfg,
                             IEdgDynamicInit dynamicInit,
                             IRWCfg subCfg,
                             SourceLocation sourceLocation,
                             ILValue implicitParameter,
                             boolean isTerminalValue)
    throws LanguageModelException, GraphCreationException {
    // A missing record is an internal error, not a silent no-op.
    if (dynamicInit == null) {
      throw new InternalGraphCreationException("Dynamic init is null");
    }
    // A TemporaryVariable passed in by the caller is tied to this record before any parsing
    // happens.
    registerTemporaryIfNeeded(ctx, dynamicInit, lValue);
    // Lookup order when no target is given: first the record's own variable, then the lvalue
    // stored earlier for its master entry. If neither yields a value, lValue stays null and the
    // kind parser decides what to do.
    if (lValue == null) {
      IEdgVariable variable = dynamicInit.getVariable();
      if (variable != null) {
        lValue = ctx.getVariable(variable);
      } else {
        // This only finds a value if the master record already went through this method, because
        // the store step below is what fills it in.
        IEdgDynamicInit masterInit = dynamicInit.getMaster_entry();
        if (masterInit != null) {
          lValue = ctx.getStoredDynamicInitValue(masterInit);
        }
      }
    }
    if (lValue != null) {
      // Storing the target lets later records whose master entry is this one reuse the same
      // lvalue.
      ctx.storeDynamicInitValue(dynamicInit, lValue);
    }
    IEdgObjectLifetime initExprLifetime = dynamicInit.getInit_expr_lifetime();
    // Guards for conditionally created temporaries are set up before the init expression is parsed
    // into subCfg.
    UDestructor.initializeConditionalTemporaryGuards(ctx, initExprLifetime, subCfg);
    try {
      IEdgDynamicInit newInit = getDynamicInit(dynamicInit);
      // Dispatch uses the kind of the possibly unwrapped record, not the original one. The table
      // index is that kind's swig value.
      ITyped result = _PARSERS[newInit.getKind()].parse(ctx, lValue, lValueCfg, newInit, subCfg, sourceLocation, implicitParameter);
      // Whenever a target exists it becomes the result, replacing whatever the kind parser
      // returned, including the null that dik_none returns.
      if (lValue != null) {
        result = lValue;
      }
      // The result is registered against newInit, which may be the unwrapped inner record rather
      // than dynamicInit.
      registerTemporaryIfNeeded(ctx, newInit, result);
      return result;
    } finally {
      // This runs even when parsing throws. It uses the original record's lifetime, not the
      // unwrapped one. Destructions are appended first, and only then is the try block entered.
      UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, subCfg, dynamicInit.getInit_expr_lifetime());
      // Non-terminal values open a try block for the record's lifetime object, while terminal
      // values use the temporary-lifetime variant.
      if (!isTerminalValue) {
        UDestructor.enterTryBlockForLifetimeObjectIfNeeded(ctx, dynamicInit, subCfg);
      } else {
        UDestructor.enterTryBlockForTemporaryLifetime2(ctx, dynamicInit, subCfg);
      }
    }
  }
  
  /**
   * Unwraps exactly one level. For example, a dik_constant record whose constant is ck_aggregate,
   * with an enk_temp_init expression carrying a non-null dynamic init, yields that inner init. A
   * null or a different kind at any step returns the input unchanged.
   */
  public static IEdgDynamicInit getDynamicInit(IEdgDynamicInit dynamicInit) {
    if (dynamicInit.getKind() == a_dynamic_init_kind_tag.dik_constant.swigValue()) {
      IEdgConstant constant = dynamicInit.getConstant();
      if (constant != null && constant.getKind() == a_constant_repr_kind_tag.ck_aggregate.swigValue()) {
        IEdgExprNode expr = constant.getExpr();
        if (expr != null && expr.getKind() == an_expr_node_kind_tag.enk_temp_init.swigValue()) {
          IEdgExprNodeVariantInit exprInit = expr.getInit();
          if (exprInit != null) {
            IEdgDynamicInit newInit = exprInit.getDynamic_init();
            if (newInit != null) {
              return newInit;
            }
          }
        }
      }
    }
    return dynamicInit;
  }
  
  /**
   * Convenience form that treats the value as non-terminal.
   */
  public static ITyped parse(ICfgBuildingContext ctx,
                             ILValue lValue,
                             IRWCfg lValueCfg,
                             IEdgDynamicInit dynamicInit,
                             IRWCfg subCfg,
                             SourceLocation sourceLocation,
                             ILValue implicitParameter)
    throws LanguageModelException, GraphCreationException {
    return parse(ctx, lValue, lValueCfg, dynamicInit, subCfg, sourceLocation, implicitParameter, false);
  }
  
  /**
   * Convenience form with no implicit parameter and a non-terminal value.
   */
  public static ITyped parse(ICfgBuildingContext ctx,
                             ILValue lValue,
                             IRWCfg lValueCfg,
                             IEdgDynamicInit dynamicInit,
                             IRWCfg subCfg,
                             SourceLocation sourceLocation)
    throws LanguageModelException, GraphCreationException {
    return parse(ctx, lValue, lValueCfg, dynamicInit, subCfg, sourceLocation, null);
  }
  
  /**
   * Convenience form with no implicit parameter and an explicit terminal flag.
   */
  public static ITyped parse(ICfgBuildingContext ctx,
                             ILValue lValue,
                             IRWCfg lValueCfg,
                             IEdgDynamicInit dynamicInit,
                             IRWCfg subCfg,
                             SourceLocation sourceLocation,
                             boolean isTerminalValue)
  throws LanguageModelException, GraphCreationException {
    return parse(ctx, lValue, lValueCfg, dynamicInit, subCfg, sourceLocation, null, isTerminalValue);
  }

  /**
   * Only TemporaryVariable instances are registered. Null and other lvalue kinds fail the
   * instanceof check and are ignored.
   */
  private static void registerTemporaryIfNeeded(ICfgBuildingContext context, IEdgDynamicInit dynamicInit, ITyped lValue) {
    if (lValue instanceof TemporaryVariable) {
      context.temporaryAdded(dynamicInit, (TemporaryVariable)lValue);
    }
  }
  
  /**
   * Shared per-kind strategy. Subclasses either override parseRValue and reuse this parse, or
   * replace parse entirely.
   */
  private static abstract class IDynamicInitParser {
    public ITyped parse(ICfgBuildingContext ctx,
                        ILValue lValue,
                        IRWCfg lValueCfg,
                        IEdgDynamicInit dynamicInit,
                        IRWCfg subCfg,
                        SourceLocation sourceLocation,
                        ILValue implicitParameter)
      throws LanguageModelException, GraphCreationException {
      // The rvalue is parsed into subCfg before lValueCfg is appended, so the source is evaluated
      // ahead of the target in the graph.
      ITyped rValue = parseRValue(ctx, dynamicInit, subCfg, sourceLocation);
      registerTemporaryIfNeeded(ctx, dynamicInit, lValue);
      registerTemporaryIfNeeded(ctx, dynamicInit, rValue);
      // Without a target, lValueCfg is never appended and no definition is made; the bare rvalue
      // is returned.
      if (lValue == null) {
        return rValue;
      }
      if (lValueCfg != null) {
        subCfg.append(lValueCfg);
      }
      // When this flag is set and the rvalue is the very same object as the target (identity, not
      // equality), the definition is skipped.
      boolean couldSkipRedundantDefinitions = dynamicInit.getIs_result_for_class_rvalue_question_mark();
      if (couldSkipRedundantDefinitions && lValue == rValue) {
        return lValue;
      }
      if (!couldSkipRedundantDefinitions || lValue != rValue) {
        GraphProducer.createDefinition(ctx, lValue, rValue, true, false, sourceLocation, subCfg);
      }
      return lValue;
    }
    
    /**
     * Subclasses that keep the inherited parse must override this method, or this exception is
     * thrown.
     */
    protected ITyped parseRValue(ICfgBuildingContext ctx, IEdgDynamicInit dynamicInit, IRWCfg subCfg, SourceLocation sourceLocation)
      throws LanguageModelException, GraphCreationException {
      throw new UnsupportedOperationException();
    }
    
  }
  
  /**
   * Fallback for kinds without their own entry; it reports the unsupported kind by name.
   */
  private static final IDynamicInitParser _DEFAULT = new IDynamicInitParser() {
    
    public ITyped parse(ICfgBuildingContext ctx,
                        ILValue lValue,
                        IRWCfg lValueCfg,
                        IEdgDynamicInit dynamicInit,
                        IRWCfg subCfg,
                        SourceLocation sourceLocation,
                        ILValue implicitParameter)
      throws LanguageModelException, GraphCreationException {
      throw new InternalGraphCreationException("dynamic init kind '" + a_dynamic_init_kind_tag.swigToEnum(dynamicInit.getKind()) +
                                               "' is not supported yet.");
    }
    
  };
  
  /**
   * Indexed by the swig value of a_dynamic_init_kind_tag and sized to dik_last.
   */
  private final static IDynamicInitParser[] _PARSERS;
  static {
    _PARSERS = new IDynamicInitParser[a_dynamic_init_kind_tag.dik_last.swigValue()];
    // Every slot is filled with _DEFAULT first, so any kind without an entry below gets the
    // explicit error instead of a null slot.
    UArrays.setValueToAll(_PARSERS, _DEFAULT);
    _PARSERS[a_dynamic_init_kind_tag.dik_constant.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parseRValue(ICfgBuildingContext ctx,
                                IEdgDynamicInit dynamicInit,
                                IRWCfg subCfg,
                                SourceLocation sourceLocation)
        throws LanguageModelException {
        return ConstantParser.parse(ctx, dynamicInit.getConstant(), subCfg);
      }
      
    };
    
    _PARSERS[a_dynamic_init_kind_tag.dik_expression.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parseRValue(ICfgBuildingContext ctx,
                                IEdgDynamicInit dynamicInit,
                                IRWCfg subCfg,
                                SourceLocation sourceLocation)
        throws LanguageModelException {
        return ExpressionParser.parse(ctx, dynamicInit.getExpression(), subCfg);
      }
      
    };
    
    // Non-constant aggregates are read through ConstantParser, the same as dik_constant.
    _PARSERS[a_dynamic_init_kind_tag.dik_nonconstant_aggregate.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parseRValue(ICfgBuildingContext ctx,
                                IEdgDynamicInit dynamicInit,
                                IRWCfg subCfg,
                                SourceLocation sourceLocation)
        throws LanguageModelException {
        return ConstantParser.parse(ctx, dynamicInit.getConstant(), subCfg);
      }
      
    };
    
    // Constructor initialization: the constructor call is built in its own initCfg so it can be
    // wrapped as a whole before being appended to subCfg.
    _PARSERS[a_dynamic_init_kind_tag.dik_constructor.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parse(ICfgBuildingContext ctx,
                          ILValue lValue,
                          IRWCfg lValueCfg,
                          IEdgDynamicInit dynamicInit,
                          IRWCfg subCfg,
                          SourceLocation sourceLocation,
                          ILValue implicitParameter)
        throws LanguageModelException, GraphCreationException {
        IEdgDynamicInitVariantConstructor constructor = dynamicInit.getConstructor();
        if (constructor == null) {
          throw new ParasoftRuntimeException("Constructor isn't known.");
        }
        IEdgRoutine constructorPtr = constructor.getPtr();
        if (constructorPtr == null) {
          throw new ParasoftRuntimeException("Constructor isn't known.");
        }
        ICppModelMethod method = CppMethodFactory.getMethod(constructorPtr, ctx.getParseContext());
        IModelGeneralType declaringGeneralType = method.getDeclaringType().toGeneralType();
        if (lValue == null) {
          // With no target, a fresh temporary of the constructor's declaring class is created and
          // registered against this record.
          lValue = ctx.getBuilder().createTemporaryVariable(declaringGeneralType);
          ctx.temporaryAdded(dynamicInit, (TemporaryVariable)lValue);
        }
        IRWCfg initCfg = new RWCfg(ctx.getBuilder());
        ILValue targetObject = null;
        // For a pointer dereference, the pointer itself becomes the constructor's receiver and no
        // prior definition is emitted.
        if (lValue instanceof PointerDeref) {
          targetObject = ((PointerDeref)lValue).getPointer();
        } else {
          // Otherwise, the target is first defined as unknown only when its type matches the class
          // by binary structure, and then the constructor runs on it.
          if (GraphProducer.compareTypesByBinaryStructure(lValue.getType(), declaringGeneralType)) {
            GraphProducer.createDefinition(ctx, lValue, UnknownValueProvider.getInstance(), sourceLocation, initCfg);
          }
          targetObject = lValue;
        }
        Collection<ITyped> implicitParameters = null;
        // A copy constructor with an implied source gets exactly one implicit argument. It is the
        // supplied implicitParameter if present, otherwise the address of the lambda's variable
        // converted to the first parameter type, otherwise an unknown value of that type.
        if (constructor.getIs_copy_constructor_with_implied_source()) {
          implicitParameters = new ArrayList<ITyped>();
          IEdgVariable lambdaDynamicInitVariable = dynamicInit.getLambdaDynamicInitVariable();
          if (implicitParameter != null) {
            implicitParameters.add(implicitParameter);
          } else if (lambdaDynamicInitVariable != null) {
            implicitParameters.add(OperationParser.createAddressOf(ctx, initCfg, ctx.getVariable(lambdaDynamicInitVariable), sourceLocation, method.getParameterGeneralTypes()[0]));
          } else {
            implicitParameters.add(new UnknownTypedValue(method.getParameterGeneralTypes()[0]));
          }
        }
        // lValueCfg is handed to createMethodCall here rather than appended directly.
        GraphProducer.createMethodCall(ctx, targetObject, lValueCfg, method, constructor.getArgs(), sourceLocation, initCfg, false, null, implicitParameters, false);
        // construction of a global variable inside a method is wrapped in an init guard
        if (lValue instanceof GlobalVariable &&
            ctx instanceof MethodCfgBuildingContext) {
          GlobalVariable globalVariable = (GlobalVariable)lValue;
          // Lifetime-object destructions go inside initCfg before wrapping, so they fall within
          // the init guard.
          UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, initCfg, dynamicInit.getInit_expr_lifetime());
          initCfg = ((MethodCfgBuildingContext)ctx).surroundWithInitGuard(globalVariable, initCfg);
        }
        subCfg.append(initCfg);
        return lValue;
      }
      
    };
    
    // Zero-initialization requires a target. lValueCfg is appended first and the target is defined
    // from DefaultValueProvider; the outer parse then replaces the returned value with the target.
    _PARSERS[a_dynamic_init_kind_tag.dik_zero.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parse(ICfgBuildingContext ctx,
                          ILValue lValue,
                          IRWCfg lValueCfg,
                          IEdgDynamicInit dynamicInit,
                          IRWCfg subCfg,
                          SourceLocation sourceLocation,
                          ILValue implicitParameter)
        throws LanguageModelException, GraphCreationException {
        if (lValueCfg != null) {
          subCfg.append(lValueCfg);
        }
        if (lValue == null) {
          throw new InternalGraphCreationException("LValue of definition is null");
        }
        return GraphProducer.createDefinition(ctx, lValue, DefaultValueProvider.INSTANCE, sourceLocation, subCfg);
      }
      
    };
    
    // No initializer expression. If the record has a lifetime, the target is defined as unknown
    // and lValueCfg is not appended. Otherwise, if a destructor routine exists, it is called on
    // the target, with the virtual flag taken from the routine. If there is neither, nothing is
    // emitted.
    _PARSERS[a_dynamic_init_kind_tag.dik_none.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parse(ICfgBuildingContext ctx,
                          ILValue lValue,
                          IRWCfg lValueCfg,
                          IEdgDynamicInit dynamicInit,
                          IRWCfg subCfg,
                          SourceLocation sourceLocation,
                          ILValue implicitParameter)
        throws LanguageModelException, InternalGraphCreationException {
        IEdgObjectLifetime lifetime = dynamicInit.getLifetime();
        if (lifetime != null) {
          return GraphProducer.createDefinition(ctx, lValue, UnknownValueProvider.getInstance(), sourceLocation, subCfg);
        }
        IEdgRoutine destructor = dynamicInit.getDestructor();
        if (destructor != null) {
          ICppModelMethod method = CppMethodFactory.getMethod(destructor, ctx.getParseContext());
          if (lValueCfg != null) {
            subCfg.append(lValueCfg);
          }
          GraphProducer.createMethodCall(ctx, lValue, lValueCfg, method, null, sourceLocation, subCfg, destructor.getIs_virtual(), null, null, false);
        }
        // Returning null is safe only because the outer parse substitutes a non-null target.
        return null;
      }
      
    };
    
    // A call returning a class via copy constructor. With no target, a temporary of the called
    // method's return type is created and lValueCfg is not appended.
    _PARSERS[a_dynamic_init_kind_tag.dik_call_returning_class_via_cctor.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parse(ICfgBuildingContext ctx,
                          ILValue lValue,
                          IRWCfg lValueCfg,
                          IEdgDynamicInit dynamicInit,
                          IRWCfg subCfg,
                          SourceLocation sourceLocation,
                          ILValue implicitParameter)
        throws LanguageModelException, GraphCreationException {
        CfgBuilder builder = ctx.getBuilder();
        IEdgExprNode expression = dynamicInit.getExpression();
        if (lValue == null) {
          IModelGeneralType type = OperationParser.getCalledMethod(ctx, expression).getReturnGeneralType();
          lValue = builder.createTemporaryVariable(type, sourceLocation);
          ctx.temporaryAdded(dynamicInit, (TemporaryVariable)lValue);
        } else if (lValueCfg != null) {
          subCfg.append(lValueCfg);
        }
        // An operation expression is parsed as a method call that writes straight into lValue, and
        // its result is returned without any separate definition.
        if (expression != null && expression.getKind() == an_expr_node_kind_tag.enk_operation.swigValue()) {
          IEdgExprNodeVariantOperation operation = expression.getOperation();
          if (operation != null) {
            return OperationParser.parseMethodCall(ctx, expression, operation, subCfg, lValue, sourceLocation);
          }
        }
        // Any other expression is parsed as a plain rvalue and then assigned to the target; a null
        // rvalue is an error.
        ITyped rValue = ExpressionParser.parse(ctx, expression, subCfg, false);
        if (rValue == null) {
          throw new LanguageModelException("Null rValue");
        }
        GraphProducer.createDefinition(ctx, lValue, rValue, true, false, sourceLocation, subCfg);
        return lValue;
      }
      
    };
    
    // Lambda initializers take their rvalue from the record's constant.
    _PARSERS[a_dynamic_init_kind_tag.dik_lambda.swigValue()] = new IDynamicInitParser() {
      
      public ITyped parseRValue(ICfgBuildingContext ctx,
                                IEdgDynamicInit dynamicInit,
                                IRWCfg subCfg,
                                SourceLocation sourceLocation)
        throws LanguageModelException {
        return ConstantParser.parse(ctx, dynamicInit.getConstant(), subCfg);
      }
      
    };
    
    _PARSERS[a_dynamic_init_kind_tag.dik_bitwise_copy.swigValue()] = new IDynamicInitParser() {
      
      protected ITyped parseRValue(ICfgBuildingContext ctx,
                                   IEdgDynamicInit dynamicInit,
                                   IRWCfg subCfg,
                                   SourceLocation sourceLocation)
        throws LanguageModelException, GraphCreationException {
        // A captured variable, when present, is copied directly; otherwise the record's expression
        // supplies the value.
        IEdgVariable capturedVariable = dynamicInit.getLambdaDynamicInitVariable();
        return capturedVariable != null ? ctx.getVariable(capturedVariable) : ExpressionParser.parse(ctx, dynamicInit.getExpression(), subCfg);
      }
    };
  }
}
