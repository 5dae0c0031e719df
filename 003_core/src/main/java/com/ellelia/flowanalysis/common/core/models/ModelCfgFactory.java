package com.ellelia.flowanalysis.common.core.models;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchStatement;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.methodinfo.EmptyMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.cfg.visitor.InvalidCFEsRemover;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelInterpreter;
import com.ellelia.flowanalysis.common.core.repository.InMemorySourceMethodInfo;
import com.ellelia.flowanalysis.common.core.repository.ModelCfgRepositorial;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.MethodDescriptorComparator;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UMethods;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IFakeModelElement;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelElementNotExistsException;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.util.AbstractModelElementsFinder;
import com.ellelia.flowanalysis.common.language.models.util.FakeModelElementsFinder;
import com.ellelia.flowanalysis.common.language.models.util.ModelElementsFinder;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IArchivist;
import com.ellelia.xtest.repository.api.IRetrievalPolicy;
import com.ellelia.xtest.repository.api.IStorePolicy;
import com.ellelia.xtest.repository.api.Locator;
import com.ellelia.xtest.repository.api.RepositoryException;

import java.util.Map;

/**
 * Factory for getting models to build the graph.
 */
public final class ModelCfgFactory implements IMethodInfoProvider {

	public ModelCfgFactory(IArchivist modelsArchivist, IThrownTypesProvider thrownExceptionsProvider) {
		UModelInterpreter.registerInterpreter(ModelAspectId.SIMULATION, new SimulationModelInterpreter());
		AbstractMethodMatcher[] asMatchers = UModels.getModelers(_SUPPORTED_ASPECTS);
		_matchersMap = new IdentityHashMap<ModelAspectId, AbstractMethodMatcher>(_SUPPORTED_ASPECTS.length);
		for (int i = 0; i < _SUPPORTED_ASPECTS.length; ++i) {
			_matchersMap.put(_SUPPORTED_ASPECTS[i], asMatchers[i]);
		}

		if (FalseMethodMatcher.INSTANCE.equals(_matchersMap.get(ModelAspectId.PARAMETER_NON_NULL))) {
			_matchersMap.put(ModelAspectId.PARAMETER_NON_NULL, thrownExceptionsProvider.getArgumentNullExceptionMatcher());
		}

		_modelsArchivist = modelsArchivist;
		_thrownTypesProvider = thrownExceptionsProvider;
	}

	public synchronized IMethodInfo getMethodInfo(final IModelMethod method) {
		try {
			IMethodCfg cfg = create(method);
			if (cfg == null) {
				return EmptyMethodInfo.EMPTY;
			}
			return new InMemorySourceMethodInfo(cfg);
		}
		catch (LocalGraphCreationException e) {
			Logger.INSTANCE.warn(e);
			return EmptyMethodInfo.EXCEPTION;
		}
	}

	public Object getModelProperty(final IModelMethod method, final Object propertyKey) {
		_GET_PROPERTY_PROFILER.start();
		try {
			AbstractMethodMatcher matcher = _matchersMap.get(propertyKey);
			if (matcher == null) {
				return null;
			}
			return matcher.getAssociatedObject(method);
		}
		finally {
			_GET_PROPERTY_PROFILER.stop();
		}
	}

	/**
	 * Creates a control flow graph for given method.
	 * @param method method to create graph for.
	 * @return created control flow graph or 'null' if graph for given method cannot be created.
	 * @throws LocalGraphCreationException if any defect occur.
	 */
	private IMethodCfg create(final IModelMethod method) throws LocalGraphCreationException {
		try {
			ModelCfgRepositorial repositorial = retrieveFromRepository(method);
			if (repositorial == null) {
				return null;
			}
			IRWCfg repositorialCfg = repositorial.getGraph();
			CfgBuilder builder = UCfgBuilder.createBuilderForDeserializedCfg(method, repositorialCfg, null, new ExceptionBlockSourceRangeProvider(null));
			builder.addCfgFlags('\u0001');
			IRWCfg mainCfg = new RWCfg(builder);

			IModelGeneralType[] aThrownTypes = _thrownTypesProvider.getThrownTypes(method);
			final boolean bAdditionThrowsModel = aThrownTypes.length > 0 && !repositorial.isCompletedThrowsModel();
			if (bAdditionThrowsModel) {
				mainCfg.enterTryBlock(null);
				builder.insertToCurrentScope(repositorialCfg);
				mainCfg.append(repositorialCfg);
				mainCfg.enterFinallyBlock(null);
				mainCfg.append(createThrowsCfg(builder, aThrownTypes));
				mainCfg.leaveTryBlock();
			}
			else {
				mainCfg.append(repositorialCfg);
			}

			IMethodCfg controlFlowGraph = builder.getResult("Model", 0, mainCfg); //$NON-NLS-1$
			return controlFlowGraph;
		}
		catch (InternalGraphCreationException e) {
			throw new GraphCreationProblemException(method, e);
		}
	}

	private static void removeCfesWithErrors(IModelMethod method, IRWCfg repositorialCfg) throws GraphCreationProblemException {
		try {
			new UnsupportedCFEsRemover(repositorialCfg, method.getProject()).checkGraph();
		}
		catch (LanguageModelException | InvalidCFEsRemover.ValidationException | USubCfg.CfeRemovalException e) {
			throw new GraphCreationProblemException(method, e);
		}
	}

	private ModelCfgRepositorial retrieveFromRepository(final IModelMethod method) throws GraphCreationProblemException {
		if (_modelsArchivist == null) {
			return null;
		}

		final GraphCreationProblemException[] exception = new GraphCreationProblemException[1];
		ModelCfgRepositorial result;
		try {
			IModelType type = method.getDeclaringType();
			result = tryRetrieveFromRepository(method, type);
			if ((result == null) && (UFlags.isVirtual(method.getFlags()))) {
				result = UMethods.findAmongSupertypes(type, new MethodDescriptorComparator(method),
					new AbstractMethodMatcher<ModelCfgRepositorial>() {
						@Override
						public ModelCfgRepositorial getMaskedAssociatedObject(IModelMethod modelMethod, IModelType modelType) {
							try {
								return tryRetrieveFromRepository(modelMethod, modelType);
							}
							catch (LanguageModelException | RepositoryException | GraphCreationProblemException e) {
								exception[0] = new GraphCreationProblemException(modelMethod, e);
								return null;
							}
						}
					});
			}
			if (exception[0] != null) {
				throw exception[0];
			}
		}
		catch (final LanguageModelException e) {
			throw new GraphCreationProblemException(method, e);
		}
		catch (final RepositoryException e) {
			throw new GraphCreationProblemException(method, e);
		}
		return result;
	}

	/**
	 * Creates a flow graph that throws the global exception instance of one of the given exception types.
	 * @param builder builder used to create the flow elements
	 * @param aThrownTypes types of thrown exceptions
	 * @return flow graph which throws one of the exception instances.
	 */
	private static IRWCfg createThrowsCfg(CfgBuilder builder, IModelGeneralType[] aThrownTypes) {
		IRWCfg result = new RWCfg(builder);
		IRWCfg switchBodyCfg = new RWCfg(builder);
		ILanguageDialect dialect = aThrownTypes[0].getLanguageDialect();
		SwitchStatement switchStatement = builder.createSwitchStatement(null, UValue.getUnknownIntegerValue(dialect));
		switchBodyCfg.setLeader(switchStatement);
		for (int i = 0; i < aThrownTypes.length; ++i) {
			IModelGeneralType thrownType = aThrownTypes[i];
			ILValue thrownVariable = GlobalVariable.getGlobalVariable(thrownType, _EXCEPTION_INSTANCE_NAME, thrownType.getSimpleType());
			IRWCfg caseCfg = new RWCfg(builder);
			caseCfg.append(builder.createThrowStatement(null, thrownVariable));
			switchStatement.addCaseFlowElement(UConstant.get(i, thrownType.getLanguageDialect()), caseCfg.getLeader(), null);
			switchBodyCfg.append(caseCfg);
		}
		ControlFlowElement defaultFlowElement = builder.createNoOp(null);
		switchStatement.setDefaultFlowElement(defaultFlowElement, false);
		switchBodyCfg.append(defaultFlowElement);
		result.append(switchBodyCfg);
		return result;
	}

	private ModelCfgRepositorial tryRetrieveFromRepository(IModelMethod method, IModelType type) throws LanguageModelException, RepositoryException, GraphCreationProblemException {
		Locator locator = ULocator.getLocatorForModeledMethod(ModelCfgRepositorial.class, method, type);
		ModeledGraphRetrivalPolicy policy = new ModeledGraphRetrivalPolicy(method.getProject());
		ModelCfgRepositorial result = (ModelCfgRepositorial) _modelsArchivist.retrieve(locator, policy);
		LanguageModelException exception = policy.getException();
		if (exception != null) {
			throw exception;
		}
		if(result != null) {
			removeCfesWithErrors(method, result.getGraph());
			return result;
		} else {
			return null;
		}
	}

	public static final class ModeledGraphRetrivalPolicy implements IRetrievalPolicy {

		public ModeledGraphRetrivalPolicy(IModelProject project) {
			_modelElementsFactory = new ModelElementsFinder(project);
			_project = project;
		}

		public Object resolveObject(final Object obj) {
			if (obj instanceof IFakeModelElement) {
				((IFakeModelElement) obj).setProject(_project);
				return obj;
			}
			try {
				return _modelElementsFactory.lookup(obj);
			}
			catch (ModelElementNotExistsException e) {
				// do nothing
			}
			catch (LanguageModelException e) {
				_exception = e;
			}
			return obj;
		}

		public LanguageModelException getException() {
			return _exception;
		}

		private final AbstractModelElementsFinder _modelElementsFactory;
		private final IModelProject _project;
		private LanguageModelException _exception = null;
	}

	public static final class ModeledGraphStorePolicy implements IStorePolicy {

		private ModeledGraphStorePolicy() {
			// intentionally empty
		}

		public Object replaceObject(final Object obj) {
			if (obj instanceof IModelProject) {
				return null;
			}
			try {
				return _SERIALIZABLE_ELEMENTS_FINDER.lookup(obj);
			}
			catch (LanguageModelException e) {
			  throw new ParasoftRuntimeException(e);
			}
		}

		public static final ModeledGraphStorePolicy INSTANCE = new ModeledGraphStorePolicy();

		private static final AbstractModelElementsFinder _SERIALIZABLE_ELEMENTS_FINDER = new FakeModelElementsFinder();
	}

	private final IArchivist _modelsArchivist;
	private final Map<ModelAspectId, AbstractMethodMatcher> _matchersMap;
	private final IThrownTypesProvider _thrownTypesProvider;
	
	private static final ModelAspectId[] _SUPPORTED_ASPECTS = {
		ModelAspectId.RETURN_NON_NULL,
		ModelAspectId.PARAMETER_NON_NULL,
		ModelAspectId.SIMULATION,
		ModelAspectId.CONST_MODEL,
		ModelAspectId.FORCEANALYSIS_METHOD,
		ModelAspectId.STRING_FORMAT
	};

	private static final PerformanceMeter _GET_PROPERTY_PROFILER = UProfiler.getMeter("ModelCfgFactory.getProperty"); //$NON-NLS-1$
	private static final String _EXCEPTION_INSTANCE_NAME = "!INSTANCE"; //$NON-NLS-1$
}
