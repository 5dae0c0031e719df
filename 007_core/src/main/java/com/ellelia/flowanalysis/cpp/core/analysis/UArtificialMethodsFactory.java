/*
 * Synthesizes control-flow graphs for helper methods used by array new and delete. These are an
 * allocator wrapper, an initializer that runs a constructor on every element, and a finalizer that
 * runs a destructor on every element. Generated graphs are cached in static synchronized maps
 * shared by all parse contexts until clear is called. Each graph is also indexed by its synthetic
 * method for getResult. Every parse context carries its own insertion-ordered set of the graphs it
 * requested. initializeParseContext must install that set before create or any getArray method is
 * called for that context.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopBodyDescriptor;
import com.ellelia.flowanalysis.common.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.UGraphCreationResult;
import com.ellelia.flowanalysis.common.core.repository.UGraphCreationResultFactory;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelElement;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodRealDecorator;
import com.ellelia.flowanalysis.cpp.core.language.NamedCppMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.cache.UUnique;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Factory for graphs of artificial methods.
 */
@SuppressWarnings("nls")
public final class UArtificialMethodsFactory {

	private UArtificialMethodsFactory() {
	}

	/**
	 * Empties only the static caches. Sets already stored in parse contexts keep their graphs.
	 */
	public static void clear() {
		_ARRAY_INITS.clear();
		_ARRAY_ALLOCATORS.clear();
		_ARRAY_FINALIZERS.clear();
		_GRAPH_CREATION_RESULTS.clear();
	}

	/**
	 * Returns every graph this context has requested, in first-request order.
	 */
	public static IGraphCreationResult[] create(ParseContext context) {
		return UGraphCreationResult.toArray(getArtificialMethodGraphs(context));
	}

	/**
	 * Creates at most one wrapper per allocator and caches it across parse contexts. The graph is
	 * added to the context's collection on every call, so a later context that hits the cache
	 * gets it too.
	 */
	public static ICppModelMethod getArrayAllocator(IModelMethod allocator, ParseContext context) throws LanguageModelException, GraphCreationException {
		IGraphCreationResult allocatorGraph = _ARRAY_ALLOCATORS.get(allocator);
		if(allocatorGraph == null) {
			allocatorGraph = createArrayAllocator(allocator, context);
			_ARRAY_ALLOCATORS.put(allocator, allocatorGraph);
		}
		getArtificialMethodGraphs(context).add(allocatorGraph);
		// The cast holds because createArrayAllocator builds its method as a
		// CppMethodRealDecorator declared as ICppModelMethod.
		return (ICppModelMethod)allocatorGraph.getMethod();
	}

	/**
	 * The wrapper copies the allocator's return type, parameter types and parameter names. Its
	 * identifier is the init name prefix followed by the allocator's identifier. The body calls
	 * the allocator with the wrapper's own parameters, stores the value in a temporary, and
	 * returns that temporary.
	 */
	private static IGraphCreationResult createArrayAllocator(IModelMethod allocator, ParseContext context) throws LanguageModelException, GraphCreationException {
		ICppModelMethod method = new CppMethodRealDecorator(new NamedCppMethod(null,
				allocator.getReturnGeneralType(),
				_ALLOCATOR_METHOD_NAME,
				_INIT_METHOD_NAME + allocator.getIdentifier(),
				allocator.getParameterGeneralTypes(),
				allocator.getParameterNames(),
				17448435720L, null, null));
		CfgBuilder builder = CfgBuilderFactory.INSTANCE.create(method, null, null, GraphProducer.createMethodParameterScope(method, method));
		IRWCfg subCfg = new RWCfg(builder);
		subCfg.enterScopeBlock(null);
		TemporaryVariable allocationResult = builder.createTemporaryVariable(allocator.getReturnGeneralType());
		MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(allocator, null, builder.getParameters(), allocationResult);
		// The call result goes into allocationResult, which the following return statement reads.
		subCfg.append(builder.createMethodCall(null, bundle, true));
		subCfg.append(builder.createReturnStatement(null, allocationResult));
		subCfg.leaveScopeBlock();
		IGraphCreationResult result = UGraphCreationResultFactory.create(builder.getResult(context.getLanguage(), context.getLanguageVersion(), subCfg));
		_GRAPH_CREATION_RESULTS.put(method, result);
		return result;
	}

	/**
	 * Cached per constructor like the allocator; the graph is added to the current context on
	 * every call.
	 */
	public static IModelMethod getArrayInitializer(IModelMethod constructor, ParseContext context) throws LanguageModelException, GraphCreationException {
		IGraphCreationResult initializer = _ARRAY_INITS.get(constructor);
		if(initializer == null) {
			initializer = createArrayInitializer(constructor, context);
			_ARRAY_INITS.put(constructor, initializer);
		}
		getArtificialMethodGraphs(context).add(initializer);
		return initializer.getMethod();
	}

	/**
	 * Nested array types are first reduced to unbounded dimensions with typedefs and qualifiers
	 * stripped. For example, a const 3x4 array of T and a 5x4 array of T share one finalizer per
	 * destructor. The graph is added to the context on every call; the collection is a set, so
	 * repeats collapse.
	 */
	public static IModelMethod getArrayFinalizer(IModelGeneralType type, IModelMethod destructor, ParseContext context) throws LanguageModelException, GraphCreationException {
		// Normalizing first makes equivalent array spellings map to one cache key and one
		// generated method.
		IModelGeneralType arrayType = getUnboundedArrayWithoutTypedefs(type);
		ArrayFinalizerKey key = new ArrayFinalizerKey(arrayType, destructor);
		IGraphCreationResult result = _ARRAY_FINALIZERS.get(key);
		if(result == null) {
			result = createArrayFinalizer(arrayType, destructor, context);
			_ARRAY_FINALIZERS.put(key, result);
		}
		getArtificialMethodGraphs(context).add(result);
		return result.getMethod();
	}

	/**
	 * Null for any method not generated here, and for all methods after clear.
	 */
	public static IGraphCreationResult getResult(IModelMethod method) {
		Object result = _GRAPH_CREATION_RESULTS.get(method);
		return result != null ? (IGraphCreationResult)result : null;
	}

	/**
	 * A fresh LinkedHashSet per context keeps one context's requests separate from another's,
	 * although the graphs themselves are shared through the caches.
	 */
	public static void initializeParseContext(ParseContext parseContext) {
		parseContext.setProperty(_GRAPHS, new LinkedHashSet<>());
	}

	/**
	 * Recurses through each array level and rebuilds it as an unbounded one-dimensional array.
	 * Only the innermost element type is stripped of typedefs, volatile, const and atomic. For
	 * example, const int[3][4] becomes int[][]. A null at the innermost level propagates out as
	 * null.
	 */
	private static IModelGeneralType getUnboundedArrayWithoutTypedefs(IModelGeneralType type) {
		if(type.isArray()) {
			IModelGeneralType modelGeneralType = getUnboundedArrayWithoutTypedefs(type.getComponentType());
			return modelGeneralType != null ? modelGeneralType.getArrayType(IModelGeneralType.UNBOUNDED_ONE_DIMENSIONAL_ARRAY) : null;
		} else {
			return UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
		}
	}

	/**
	 * For a constructor T(int a, char b), this builds init(T[] array, int a, char b) returning
	 * T[]. Its body calls the constructor on every element with a and b, then returns the array
	 * parameter.
	 */
	private static IGraphCreationResult createArrayInitializer(IModelMethod constructor, ParseContext context) throws LanguageModelException, GraphCreationException {
		IModelType declaringType = constructor.getDeclaringType();
		AbstractCppGeneralType elementType = (AbstractCppGeneralType) declaringType.toGeneralType();
		IModelGeneralType arrayType = elementType.getArrayType(IModelGeneralType.UNBOUNDED_ONE_DIMENSIONAL_ARRAY);
		IModelGeneralType[] aParameterTypes = UArrays.prepend(arrayType, constructor.getParameterGeneralTypes());
		String[] asParameterNames = UArrays.prepend(_ARRAY_PARAMETER_NAME, constructor.getParameterNames());
		ICppModelMethod method = new CppMethodRealDecorator(new NamedCppMethod(null, arrayType, _INIT_METHOD_NAME, _INIT_METHOD_NAME + constructor.getIdentifier(), aParameterTypes, asParameterNames, 17448435720L, null, null));
		CfgBuilder builder = CfgBuilderFactory.INSTANCE.create(method, null, null, GraphProducer.createMethodParameterScope(method, method));
		IParameter[] aParameters = builder.getParameters();
		IParameter paramArray = aParameters[0];
		// Drops the prepended array parameter so that only the constructor's own arguments are
		// passed to each call.
		ISimpleExpression[] parameters = new ISimpleExpression[aParameters.length - 1];
		System.arraycopy(aParameters, 1, parameters, 0, parameters.length);
		IRWCfg subCfg = new RWCfg(builder);
		subCfg.enterScopeBlock(null);
		subCfg.append(createLoopWithMethodCall(builder, paramArray, arrayType, constructor, parameters, 0));
		subCfg.append(builder.createReturnStatement(null, paramArray));
		subCfg.leaveScopeBlock();
		IGraphCreationResult result = UGraphCreationResultFactory.create(builder.getResult(context.getLanguage(), context.getLanguageVersion(), subCfg));
		_GRAPH_CREATION_RESULTS.put(method, result);
		return result;
	}

	/**
	 * Builds nested counting loops, one for each array dimension in arrayType. At a non-array type
	 * it emits a single call of targetMethod on targetObject, discarding the result. For T[][] at
	 * depth 0, the outer counter i0 runs while it is less than the length of array. The inner
	 * counter i1 runs over array[i0], and the method is called on array[i0][i1].
	 */
	private static IRWCfg createLoopWithMethodCall(CfgBuilder builder, ILValue targetObject, IModelGeneralType arrayType, IModelMethod targetMethod,
			ISimpleExpression[] parameters, int depth) throws GraphCreationException, LanguageModelException {
		if(!arrayType.isArray()) {
			IRWCfg subCfg = new RWCfg(builder);
			MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(targetMethod, targetObject, parameters, null);
			subCfg.append(builder.createMethodCall(null, bundle, false));
			return subCfg;
		}
		// Appending the depth keeps counter names distinct between nested loops.
		ILValue loopVariable = builder.createLocalVariable(CppLanguage.INT_TYPE, _COUNTER_VARIABLE_NAME + depth, 0);
		IRWCfg initCfg = new RWCfg(builder);
		initCfg.append(builder.createDefinition(loopVariable, UConstant.getZero(CppLanguage.INT_TYPE), true));
		IRWCfg updateCfg = new RWCfg(builder);
		updateCfg.append(builder.createDefinition(loopVariable, new UnaryOperatorExpression(UnaryOperator.INCREMENT, loopVariable), false));
		ILValue controlValue = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
		IRWCfg controlValueCfg = new RWCfg(builder);
		// The loop test compares the counter with the current dimension's length, taken from
		// targetObject at this depth.
		controlValueCfg.append(builder.createDefinition(controlValue, new BinaryOperatorExpression(InequalityOperator.LESS_THAN, loopVariable, new ArrayLengthAccess(arrayType, targetObject)), true));
		IRWCfg loopBody = createLoopWithMethodCall(builder, ArrayElementAccess.get(targetObject, loopVariable), arrayType.getComponentType(),
				targetMethod, parameters, depth + 1);
		// The loop's else part is an empty NoOp, so leaving the loop does nothing extra.
		NoOp elseEmptyBlock = builder.createNoOp(null);
		LoopBodyDescriptor descriptor = new LoopBodyDescriptor(builder, initCfg, controlValue, controlValueCfg, updateCfg, loopBody, elseEmptyBlock, null, true);
		return descriptor.getLoopGraph();
	}

	/**
	 * The finalizer returns void and takes one array parameter. Its name carries the dimension
	 * count, and its identifier adds the destructor's identifier, so each pairing of dimensions
	 * and destructor gets a distinct method. The destructor is called on every element with no
	 * arguments.
	 */
	private static IGraphCreationResult createArrayFinalizer(IModelGeneralType arrayType, IModelMethod destructor, ParseContext context) throws LanguageModelException, GraphCreationException {
		int numberOfDimensions = UModelGeneralType.getNumberOfDimensionsInArray(arrayType);
		IModelGeneralType[] parameterTypes = new IModelGeneralType[] { arrayType };
		String[] parameterNames = new String[] { _ARRAY_PARAMETER_NAME };
		ICppModelMethod method = new CppMethodRealDecorator(new NamedCppMethod(null, CppLanguage.VOID_TYPE, _FINALIZE_METHOD_NAME + numberOfDimensions,
				_FINALIZE_METHOD_NAME + numberOfDimensions + destructor.getIdentifier(), parameterTypes, parameterNames, 17448435720L, null, null));
		CfgBuilder builder = CfgBuilderFactory.INSTANCE.create(method, null, null, GraphProducer.createMethodParameterScope(method, method));
		IRWCfg subCfg = new RWCfg(builder);
		subCfg.enterScopeBlock(null);
		subCfg.append(createLoopWithMethodCall(builder, builder.getParameters()[0], arrayType, destructor, USimpleExpression.EMPTY, 0));
		subCfg.leaveScopeBlock();
		IGraphCreationResult result = UGraphCreationResultFactory.create(builder.getResult(context.getLanguage(), context.getLanguageVersion(), subCfg));
		_GRAPH_CREATION_RESULTS.put(method, result);
		return result;
	}

	/**
	 * Keyed by allocator method; each value is the wrapper graph built for it.
	 */
	private static final Map<IModelMethod, IGraphCreationResult> _ARRAY_ALLOCATORS = Collections.synchronizedMap(new HashMap<>());
	private static final Map<IModelMethod, IGraphCreationResult> _ARRAY_INITS = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by the normalized array type together with the destructor, as built in
	 * getArrayFinalizer.
	 */
	private static final Map<ArrayFinalizerKey, IGraphCreationResult> _ARRAY_FINALIZERS = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Indexes every generated graph by its synthetic method, which is what getResult reads.
	 */
	private static final Map<ICppModelMethod, IGraphCreationResult> _GRAPH_CREATION_RESULTS = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Unchecked cast of the set installed by initializeParseContext.
	 */
	private static Collection<IGraphCreationResult> getArtificialMethodGraphs(ParseContext context) {
		return (Collection<IGraphCreationResult>)context.getProperty(_GRAPHS);
	}

	/**
	 * Holds a LinkedHashSet, which keeps graphs in the order of their first request and ignores
	 * duplicates added by repeated lookups.
	 */
	private static final String _GRAPHS = "ARTIFICIAL_METHODS_GRAPHS"; //$NON-NLS-1$

	/**
	 * Names for synthetic parameters, counters and methods, made by getArtificialEntityName to
	 * mark them as artificial.
	 */
	private static final String _ARRAY_PARAMETER_NAME = UModelElement.getArtificialEntityName("array");
	private static final String _COUNTER_VARIABLE_NAME = UModelElement.getArtificialEntityName("i");
	private static final String _ALLOCATOR_METHOD_NAME = UModelElement.getArtificialEntityName("operator new[]");
	private static final String _INIT_METHOD_NAME = UModelElement.getArtificialEntityName("init");
	private static final String _FINALIZE_METHOD_NAME = UModelElement.getArtificialEntityName("finalize");
	private static final long _METHOD_FLAGS = 268566536L;


	/**
	 * Equality and hash use UUnique on both the array type and the destructor. Only another
	 * ArrayFinalizerKey of exactly this class can be equal. The hash XORs the two component
	 * hashes, so it stays consistent with equals.
	 */
	private static class ArrayFinalizerKey {

		public ArrayFinalizerKey(IModelGeneralType type, IModelMethod method) {
			_type = type;
			_method = method;
		}

		@Override
		public boolean equals(Object other) {
			if(other.getClass() != ArrayFinalizerKey.class) {
				return false;
			} else {
				ArrayFinalizerKey otherKey = (ArrayFinalizerKey)other;
				return UUnique.equals(_type, otherKey._type) && UUnique.equals(_method, otherKey._method);
			}
		}

		@Override
		public int hashCode() {
			return UUnique.hashCode(_type) ^ UUnique.hashCode(_method);
		}

		private final IModelGeneralType _type;
		private final IModelMethod _method;
	}

}
