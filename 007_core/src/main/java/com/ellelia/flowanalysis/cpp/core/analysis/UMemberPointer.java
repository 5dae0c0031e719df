/*
 * Builds and caches model types for C++ pointers to functions, member functions and fields, turns
 * them into typed global-variable values, and creates a small control-flow graph for each
 * function-pointer type that calls the pointed method. During parsing, the nested listener puts
 * two insertion-ordered maps into the parse context when a unit's scope starts. The type getters
 * look up or fill those maps. When the unit finishes, the collected types are added to the parsed
 * file and the maps are removed. The getters therefore work only between those two listener
 * events, while graphs made by create stay in a static cache until clear is called.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphNotAvailableException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.result.ExceptionGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.UGraphCreationResult;
import com.ellelia.flowanalysis.common.core.repository.UGraphCreationResultFactory;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppModelTypeDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerToFieldGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.AbstractParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgField;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgIlHeader;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.UArrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds static helpers only; the private constructor stops anyone from creating an instance.
 */
public final class UMemberPointer
{
  private UMemberPointer()
  {
  }

  /**
   * Derives the class type from the routine itself via get, then wraps the pointer type of the
   * result in a global variable named after that type, with no initializer.
   */
  public static ITyped getFunctionPointer(IEdgRoutine routine, ICfgBuildingContext ctx) throws
                                                                                        LanguageModelException
  {
    IModelGeneralType type = get(routine, ctx);
    return GlobalVariable.getGlobalVariable(type.getPointerType(), type.getName(), null);
  }

  /**
   * Works like getFunctionPointer, except that the caller supplies the class type instead of
   * having it derived from the routine's type.
   */
  public static ITyped getPointerToMethod(ICfgBuildingContext ctx, IEdgRoutine routine,
                                          AbstractCppModelType baseType) throws LanguageModelException
  {
    IModelGeneralType type = getPtrToMethod(ctx, routine, baseType);
    return GlobalVariable.getGlobalVariable(type.getPointerType(), type.getName(), null);
  }

  public static ITyped getPointerToField(IEdgField field, AbstractCppModelType baseType,
                                         ICfgBuildingContext ctx) throws LanguageModelException
  {
    IModelGeneralType type = getPtrToField(field, baseType, ctx);
    return GlobalVariable.getGlobalVariable(type.getPointerType(), type.getName(), null);
  }

  public static class ParserListener
    extends AbstractParserListener
  {
    @Override
    public void parseModelUnitScopeStarted(ParseContext context, IEdgIlHeader ilHeader)
    {
      // Each unit gets fresh maps. Being LinkedHashMaps, they hand types to addTypes in the order
      // the getters created them.
      context.setProperty(_EDG_ROUTINES_TO_FPTR_TYPES, new LinkedHashMap<IEdgRoutine, CppModelTypeDecorator>());
      context.setProperty(_EDG_FIELDS_TO_TYPES, new LinkedHashMap<IEdgField, CppModelTypeDecorator>());
    }

    @Override
    public void parseModelUnitFinished(ParseContext context, IEdgIlHeader ilHeader)
    {
      Map<IEdgRoutine, CppModelTypeDecorator> edgRoutinesToFprTypes = (Map<IEdgRoutine, CppModelTypeDecorator>)context
        .getProperty(_EDG_ROUTINES_TO_FPTR_TYPES);
      Map<IEdgField, CppModelTypeDecorator> edgFieldsToTypes = (Map<IEdgField, CppModelTypeDecorator>)context
        .getProperty(_EDG_FIELDS_TO_TYPES);
      // Adds every type cached by getPtrToMethod and getPtrToField during this unit to the parsed
      // file at once.
      context.getParsedFile().addTypes(AbstractCppModelType.toArray(edgRoutinesToFprTypes.values()));
      context.getParsedFile().addTypes(AbstractCppModelType.toArray(edgFieldsToTypes.values()));

      // Removing the maps means a later unit cannot reuse them. Any getter called after this point
      // finds no map in the context.
      context.removeProperty(_EDG_FIELDS_TO_TYPES);
      context.removeProperty(_EDG_ROUTINES_TO_FPTR_TYPES);
    }
  }

  /**
   * Skips types whose flags share any bit with the mask. For the rest, a graph is added only when
   * the general type is a function pointer. The returned array can therefore be shorter than the
   * unit's type list, or empty.
   */
  public static IGraphCreationResult[] create(IModelUnit modelUnit, ParseContext parseContext)
  {
    IModelType[] types = modelUnit.getTypes();
    // The type count is an upper bound on the number of graphs.
    Collection<IGraphCreationResult> graphs = new ArrayList<IGraphCreationResult>(types.length);
    for (IModelType type : types) {
      if ((type.getFlags() & _INTERFACE_OR_ABSTRACT) == 0L) {
        IModelGeneralType generalType = type.toGeneralType();
        if (generalType instanceof CppFunctionPointerGeneralType) {
          graphs.add(getCachedGraph((CppFunctionPointerGeneralType)generalType, parseContext));
        }
      }
    }
    return UGraphCreationResult.toArray(graphs);
  }

  /**
   * Empties the static graph cache that all callers share; without this, graphs persist across
   * units.
   */
  public static void clear()
  {
    _FUNCTION_POINTER_GRAPHS.clear();
  }

  /**
   * Get cached graph or creates a new CFG that represent call of pointed member.
   */
  private static IGraphCreationResult getCachedGraph(CppFunctionPointerGeneralType generalType,
                                                     ParseContext parseContext)
  {
    // The cache is keyed by the pointed method, so two function-pointer types that point to the
    // same method share one graph.
    IModelMethod pointedMethod = (IModelMethod)generalType.getPointedMember();
    IGraphCreationResult cachedGraph = _FUNCTION_POINTER_GRAPHS.get(pointedMethod);
    // Failed results are cached too, so an ExceptionGraphCreationResult is returned again on later
    // calls without retrying.
    if (cachedGraph != null) {
      return cachedGraph;
    } else {
      IGraphCreationResult graph = createGraph(generalType, parseContext);
      _FUNCTION_POINTER_GRAPHS.put(pointedMethod, graph);
      return graph;
    }
  }

  private static IGraphCreationResult createGraph(CppFunctionPointerGeneralType generalType,
                                                  ParseContext parseContext)
  {
    ICppModelMethod pointedMethod = (ICppModelMethod)generalType.getPointedMember();
    // The first method of the pointer's simple type gives the signature of the synthesized graph,
    // including the receiver parameter when the pointed method needs one.
    IModelMethod method = generalType.getSimpleType().getMethods()[0];
    // A missing pointed member is reported as a GraphNotAvailableException result rather than
    // thrown.
    if (pointedMethod == null) {
      String sMessage = "Graph requested for abstract method.";
      Logger.INSTANCE.warn(sMessage);
      return new ExceptionGraphCreationResult(new GraphNotAvailableException(method, "Graph requested for abstract method."));
    }

    try {
      // The parameter scope is built from the signature method, so builder.getParameters returns
      // that method's parameters.
      CfgBuilder builder = CfgBuilderFactory.INSTANCE.create(method, null, null, GraphProducer
        .createMethodParameterScope(method, method));
      IRWCfg subCfg = new RWCfg(builder);
      IModelGeneralType returnGeneralType = pointedMethod.getReturnGeneralType();

      ITyped targetObject = null;
      IParameter[] parameters = builder.getParameters();
      // For an instance method with parameters (obj, a, b), obj becomes the call target and the
      // call receives (a, b). For static or lambda methods, all parameters are passed and the
      // target stays null.
      if (!UFlags.isStatic(pointedMethod.getFlags()) && !UFlags.isLambdaMethod(pointedMethod.getFlags())) {
        targetObject = parameters[0];
        parameters = UArrays.remove(parameters, 0);
      }

      // The virtual flag of the pointed method decides how the generated call is dispatched.
      boolean isVirtual = UFlags
        .isVirtual(((IModelMethod)generalType.getPointedMember()).getFlags());
      // A void method needs only the call, with no result variable and no return statement.
      if (returnGeneralType.isVoid()) {
        MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(pointedMethod, targetObject,
                                                                             parameters, null);
        subCfg.append(builder.createMethodCall(null, bundle, true, isVirtual));
      } else {
        // The temporary is created inside a scope block and before the bundle that references it.
        // The call writes into it, the return reads it, and the block is closed only after the
        // return.
        subCfg.enterScopeBlock(null);
        // Create temporary variable for returning value
        TemporaryVariable returnValue = builder.createTemporaryVariable(returnGeneralType);

        // call method
        MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(pointedMethod, targetObject,
                                                                             parameters, returnValue);
        subCfg.append(builder.createMethodCall(null, bundle, true, isVirtual));

        // return statement
        subCfg.append(builder.createReturnStatement(null, returnValue));
        subCfg.leaveScopeBlock();
      }

      // The graph is finished with the parse context's language and language version.
      return UGraphCreationResultFactory.create(builder.getResult(parseContext.getLanguage(),
                                                                  parseContext.getLanguageVersion(), subCfg));
    } catch (LocalGraphCreationException | InternalGraphCreationException e) {
      Logger.INSTANCE.warn(e);
      return new ExceptionGraphCreationResult(new GraphCreationProblemException(method, e));
    }
  }

  /**
   * Creates function pointer type model from routine model.
   */
  private static CppSimpleGeneralType get(IEdgRoutine routine, ICfgBuildingContext ctx)
    throws LanguageModelException
  {
    if (routine == null) {
      throw new LanguageModelException("routine is null");
    }

    // Derives the class type by following the routine type's general type to its element type and
    // then its simple type. A cast exception results if that type is not an AbstractCppModelType.
    AbstractCppModelType baseType = (AbstractCppModelType)CppGeneralTypeFactory.getType(routine.getType(),
      ctx.getParseContext()).getElementType().getSimpleType();
    return getPtrToMethod(ctx, routine, baseType);
  }

  /**
   * @see com.ellelia.flowanalysis.cpp.core.analysis.UMemberPointer#get(IEdgRoutine,
   *      ICfgBuildingContext)
   */
  private static CppSimpleGeneralType getPtrToMethod(ICfgBuildingContext context, IEdgRoutine routine,
                                                     AbstractCppModelType baseType)
    throws LanguageModelException
  {
    // Precondition: the listener must have put this map into the parse context for the current
    // unit.
    @SuppressWarnings("unchecked")
    Map<IEdgRoutine, CppModelTypeDecorator> edgRoutinesTpFprTypes = (Map<IEdgRoutine, CppModelTypeDecorator>)context
      .getParseContext().getProperty(_EDG_ROUTINES_TO_FPTR_TYPES);

    // A routine already seen in this unit returns the general type of its cached decorator, so the
    // same type is not built twice.
    CppModelTypeDecorator cachedType = edgRoutinesTpFprTypes.get(routine);
    if (cachedType != null) {
      return cachedType.toGeneralType();
    }

    // The base type's first method supplies the return type, parameter types and names. The base
    // type must therefore have at least one method.
    IModelMethod method = baseType.getMethods()[0];
    ICppModelMethod pointedMethod = CppMethodFactory.getMethod(routine,
                                                                                context.getParseContext());

    // Create function pointer type
    long methodFlags = createMethodFlags(method);

    CppSimpleGeneralType result = new CppFunctionPointerModelType(context.getParseContext(), method
      .getReturnGeneralType(), method.getParameterGeneralTypes(), method.getParameterNames(), methodFlags,
                                                                  new AbstractCppModelType[] { baseType },
                                                                  17L, pointedMethod).toGeneralType();
    result = CppGeneralTypeFactory.getSimpleGeneralType(result);
    // The size comes from the routine's own type, not from the base type.
    result.setSize(routine.getType().getSize());
    // Caches the simple type of the factory's result, so later lookups return that same instance.
    edgRoutinesTpFprTypes.put(routine, result.getSimpleType());
    return result;
  }

  /**
   * Field counterpart of getPtrToMethod, using the same per-unit caching and the same first-method
   * precondition, but it sets no size on the result.
   */
  public static CppSimpleGeneralType getPtrToField(IEdgField field, AbstractCppModelType baseType,
                                                   ICfgBuildingContext ctx)
  {
    @SuppressWarnings("unchecked")
    Map<IEdgField, CppModelTypeDecorator> edgFieldsToTypes = (Map<IEdgField, CppModelTypeDecorator>)ctx
      .getParseContext().getProperty(_EDG_FIELDS_TO_TYPES);
    CppModelTypeDecorator cachedType = edgFieldsToTypes.get(field);
    if (cachedType != null) {
      return cachedType.toGeneralType();
    }

    IModelMethod method = baseType.getMethods()[0];
    CppPointerToFieldGeneralType.CppPointerToFieldModelType pointerToField = new CppPointerToFieldGeneralType.CppPointerToFieldModelType(
      ctx.getParseContext(), method.getReturnGeneralType(), method.getParameterGeneralTypes(),
      method.getParameterNames(), 17L, new AbstractCppModelType[] { baseType }, 17L,
      CppGeneralTypeFactory.getModelField(field, ctx.getParseContext()));

    CppSimpleGeneralType type = pointerToField.toGeneralType();
    type = CppGeneralTypeFactory.getSimpleGeneralType(type);
    edgFieldsToTypes.put(field, type.getSimpleType());
    return type;
  }

  /**
   * ORs 0x11 with only the varargs bit of the method. For example, a varargs method yields 0x11
   * plus that bit, and any other method yields exactly 0x11.
   */
  private static long createMethodFlags(IModelMethod method) throws LanguageModelException
  {
    return 0x11L | (method.getFlags() & UFlags.L_FLAG_VARARGS);
  }

  /**
   * A static synchronized map, so individual get and put calls are thread-safe; it lives until
   * clear is called.
   */
  private static final Map<IModelMethod, IGraphCreationResult> _FUNCTION_POINTER_GRAPHS = Collections
    .<IModelMethod, IGraphCreationResult> synchronizedMap(new HashMap<IModelMethod, IGraphCreationResult>());

  /**
   * Context property keys under which the listener stores the per-unit maps.
   */
  private static final String _EDG_ROUTINES_TO_FPTR_TYPES = "EDG_ROUTINES_TO_FPR_TYPES";
  private static final String _EDG_FIELDS_TO_TYPES = "EDG_FIELDS_TO_TYPES";
  /**
   * Flag mask used by create to skip types.
   */
  private static final long _INTERFACE_OR_ABSTRACT = 96L;
}
