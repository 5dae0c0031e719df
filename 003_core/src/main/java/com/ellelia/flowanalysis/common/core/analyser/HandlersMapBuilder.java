/*
 * Collects, over every analysed graph, calls that register a method as a handler, grouped by the
 * handler type from the matched model descriptor. analyzeGraph builds the matcher lazily through
 * init and getModelersBuilder, then walks the graph's elements in iteration order. Cast
 * assignments fill a per-graph map from variable to referenced method. Each matched call resolves
 * its affected parameters to a method by a cpp or dotnet rule, and handleHandler files the call.
 * Both result maps grow across graphs and are never cleared, so getResult reflects every graph
 * analysed so far.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelMethodReferenceType;
import com.ellelia.flowanalysis.common.language.IModelReferenceMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.HandlerRequirementsDescriptor;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptorFactory;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelRedefinitionException;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.HandlerRequirementsInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HandlersMapBuilder implements IPreAnalyseLogic2 {
    /**
     * Language-specific handler models, loaded from the classpath and added to the common HANDLER
     * models; other languages get only the common ones.
     */
    private static final String _HANDLERS_MODELS_LOCATION_CPP = "/com/ellelia/flowanalysis/common/core/analyser/models/handlersCpp.xml"; //$NON-NLS-1$
    private static final String _HANDLERS_MODELS_LOCATION_DOTNET = "/com/ellelia/flowanalysis/common/core/analyser/models/handlersDotnet.xml"; //$NON-NLS-1$

    /**
     * Handler type to every registration call seen in any graph; linked collections keep
     * first-seen order and drop a call already present.
     */
    private final Map<String, Set<IMethodCall>> _handlers = new LinkedHashMap<String, Set<IMethodCall>>();
    private final Map<IModelMethod, Map<String, Set<IMethodCall>>> _handlersForMethod = new LinkedHashMap<IModelMethod, Map<String, Set<IMethodCall>>>();
    /**
     * Stays null until init runs on the first analyzeGraph; isNextElementDelegateRemove relies on
     * it being set.
     */
    private AbstractMethodMatcher<IModelDescriptor> _handlerMatcher = null;
    /**
     * Variable defined by a cast of a method-reference value, mapped to that method; reset at the
     * start of each graph.
     */
    private final Map<ILValue, IModelMethod> _castedReferenceMethods = new HashMap<ILValue, IModelMethod>();

    /**
     * The body runs only once per instance, so the matcher built for the first graph's language is
     * reused for every later graph. An unknown language leaves location null.
     */
    private void init(String sLanguage) {
        if (_handlerMatcher != null) {
            return;
        }

        String location = null;
        if ("cpp".equals(sLanguage)) { //$NON-NLS-1$
            location = _HANDLERS_MODELS_LOCATION_CPP;
        } else if ("dotnet".equals(sLanguage)) { //$NON-NLS-1$
            location = _HANDLERS_MODELS_LOCATION_DOTNET;
        }
        // The factory keeps only the HANDLER aspect of each method's descriptors, so the matcher
        // yields that descriptor or null.
        _handlerMatcher = getModelersBuilder(location).getModeler(new IModelDescriptorFactory<IModelDescriptor>() {
            @Override
            public IModelDescriptor createDescriptor(IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap) {
                return descriptorsMap.get(ModelAspectId.HANDLER);
            }
        });
    }

    /**
     * Combines XML model streams, the predefined API groups enabled in preferences (as the group
     * matcher), and custom thread-creating functions decoded from test configuration properties
     * for each active custom API index.
     */
    private ModelersBuilder<IModelDescriptor> getModelersBuilder(String handlersModelsLocation) {
        ArrayList<InputStream> modelInputStreams = new ArrayList<InputStream>(Arrays.asList(UModels.getXmlModels(ModelAspectId.HANDLER)));
        if (handlersModelsLocation != null) {
            modelInputStreams.add(HandlersMapBuilder.class.getResourceAsStream(handlersModelsLocation));
        }

        final List<IElementInfo> elements = new ArrayList<IElementInfo>();
        ISimpleMatcher<?> groupMatcher = UTableViewer
                .visitCustomApisAndGetActivePredefinedApisMatcher("com.ellelia.xtest.checker.flowanalysis.multithreading.apis", new UTableViewer.IApiInfoVisitor() { //$NON-NLS-1$
                    @Override
                    public void visitActiveApi(IElementInfo apiInfo, int apiIndex) {
                        elements.addAll(UTableViewer.decodePrefStoreDescriptor(FAGlobalProperties.INSTANCE.getTestConfigProperties()
                                .getProperty(UFlowAnalysisPreferences.getThreadCreatingFunctionsPreferenceKey(apiIndex)), false));
                    }

                    @Override
                    public void visitPredefinedApi(IElementInfo apiInfo) {
                        // NOP
                    }
                });

        IModelInterpreter[] interpreters = { new HandlerRequirementsInterpreter() };
        ModelersBuilder<IModelDescriptor> modelersBuilder = new ModelersBuilder<IModelDescriptor>(interpreters, (ISimpleMatcher) groupMatcher);
        UModels.readModelDefinitions(modelersBuilder, modelInputStreams.toArray(new InputStream[0]));
        MatchedMethodPattern[] customMethods = UTableViewer.createMatchedMethodPatternsFromPrefStoreDescriptor(elements);

        // Pairs customMethods[i] with elements.get(i), so the patterns must come out one per
        // element in the same order. Each custom function gets type thread_entry, parameter
        // requirements from its element, and return and this lvalue descriptors from its
        // affectsReturnedValue and affectsThisObject flags.
        for (int i = 0; i < customMethods.length; i++) {
            try {
                ElementInfo element = (ElementInfo) elements.get(i);
                IModelDescriptor descriptor = new HandlerRequirementsDescriptor(ModelAspectId.HANDLER,
                        UElementInfo.getParametersDescriptorsProvider(element),
                        MethodDescriptor.getLValueDescriptor(element.affectsReturnedValue()),
                        MethodDescriptor.getLValueDescriptor(element.affectsThisObject()), "thread_entry");
                modelersBuilder.addMethod(customMethods[i], descriptor);
            } catch (ModelRedefinitionException e) {
                Logger.INSTANCE.error(e);
            }
        }

        return modelersBuilder;
    }

    /**
     * Wraps the accumulated maps; later analyzeGraph calls keep adding to them, so call this after
     * all graphs.
     */
    public IHandlersMap getResult() {
        return new HandlersMap(_handlers, _handlersForMethod);
    }

    /**
     * Nothing to prepare: the matcher needs a language id, which only a graph supplies in
     * analyzeGraph.
     */
    @Override
    public void preInitialize(IParasoftServiceContext context, IProgressMonitor progress) throws InitializationFailedException {

    }

    @Override
    public void analyzeGraph(IMethodCfg graph, IProgressMonitor progressMonitor) throws InitializationFailedException {
        String sLanguage = graph.getMethod().getLanguageDialect().getId();
        init(sLanguage);
        // Casts from the previous graph are dropped so they can't resolve parameters here. A cast
        // is seen only if its assignment comes before the call in iteration order.
        _castedReferenceMethods.clear();

        for (IControlFlowElement element : graph) {
            if (element instanceof ISimpleAssignment) {
                handleAssignment((ISimpleAssignment) element);
            } else if (element instanceof IMethodCall) {
                IMethodCall methodCall = (IMethodCall) element;
                // Calls with no descriptor (null) or another descriptor kind are skipped.
                IModelDescriptor desc = _handlerMatcher.getAssociatedObject(methodCall.getTargetMethod());
                if (!(desc instanceof HandlerRequirementsDescriptor)) {
                    continue;
                }
                HandlerRequirementsDescriptor handlerDescriptor = (HandlerRequirementsDescriptor) desc;
                String sType = handlerDescriptor.getType();
                ISimpleExpression[] aParameters = methodCall.getParameters();
                // Each affected typed parameter is resolved on its own, so one call can be filed
                // under several methods. Example: type T with a parameter resolving to M adds the
                // call to _handlersForMethod[M][T] and _handlers[T]. Languages other than cpp and
                // dotnet record nothing.
                for (int i = 0; i < aParameters.length; i++) {
                    if (handlerDescriptor.getParameterDescriptor(i).isAffected() && aParameters[i] instanceof ITyped) {
                        if ("cpp".equals(sLanguage)) { //$NON-NLS-1$
                            handleCppHandler(methodCall, (ITyped) aParameters[i], sType);
                        } else if ("dotnet".equals(sLanguage)) { //$NON-NLS-1$
                            handleDotnetHandler(methodCall, (ITyped) aParameters[i], sType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records v -> m for v = (cast) x when the first cast operand's simple type is a method
     * reference to m; a later cast to the same v replaces m.
     */
    private void handleAssignment(ISimpleAssignment assignment) {
        if (!(assignment.getDefiningExpression() instanceof CastOperatorExpression)) {
            return;
        }
        CastOperatorExpression castExpression = (CastOperatorExpression) assignment.getDefiningExpression();
        if (!(castExpression.getValues()[0] instanceof ITyped)) {
            return;
        }
        IModelType type = ((ITyped) castExpression.getValues()[0]).getType().getSimpleType();
        if (!(type instanceof IModelMethodReferenceType)) {
            return;
        }
        IModelReferenceMethod method = ((IModelMethodReferenceType) type).getMethod();
        _castedReferenceMethods.put(assignment.getDefinedVariable(), method);
    }

    /**
     * Files the call under sType both in the method's own map and in _handlers. The method's entry
     * is created before the null check, so a null call still leaves the method with an empty type
     * map.
     */
    private void handleHandler(IModelMethod method, IMethodCall methodCall, String sType) {
        Map<String, Set<IMethodCall>> value = _handlersForMethod.get(method);
        if (value == null) {
            value = new LinkedHashMap<String, Set<IMethodCall>>();
            _handlersForMethod.put(method, value);
        }

        if (methodCall == null) {
            return;
        }

        Set<IMethodCall> calls = value.get(sType);
        if (calls == null) {
            calls = new LinkedHashSet<IMethodCall>();
            value.put(sType, calls);
        }
        calls.add(methodCall);

        Set<IMethodCall> allCalls = _handlers.get(sType);
        if (allCalls == null) {
            allCalls = new LinkedHashSet<IMethodCall>();
            _handlers.put(sType, allCalls);
        }
        allCalls.add(methodCall);
    }

    /**
     * Only a parameter whose element type is a member pointer to a method records anything.
     */
    private void handleCppHandler(IMethodCall methodCall, ITyped parameter, String sType) {
        IModelGeneralType type = parameter.getType().getElementType();
        if (type instanceof IMemberPointerGeneralType && ((IMemberPointerGeneralType) type).getPointedMember() instanceof IModelMethod) {
            IModelMethod method = (IModelMethod) ((IMemberPointerGeneralType) type).getPointedMember();
            handleHandler(method, methodCall, sType);
        }
    }

    /**
     * True only when the directly following flow element is a matched handler call of type
     * delegate_remove; any element in between gives false.
     */
    private boolean isNextElementDelegateRemove(IMethodCall methodCall) {
        IControlFlowElement next = methodCall.getNextFlowElement();
        if (!(next instanceof IMethodCall)) {
            return false;
        }

        IMethodCall nextMethodCall = (IMethodCall) next;
        IModelDescriptor desc = _handlerMatcher.getAssociatedObject(nextMethodCall.getTargetMethod());
        if (!(desc instanceof HandlerRequirementsDescriptor)) {
            return false;
        }

        HandlerRequirementsDescriptor handlerDescriptor = (HandlerRequirementsDescriptor) desc;
        return "delegate_remove".equals(handlerDescriptor.getType());
    }

    /**
     * A registration directly followed by delegate_remove is not recorded. Otherwise the method
     * comes from an UnknownTypedValue's pointed method, then a cast recorded for this exact
     * parameter (it is the map key), then the parameter's own method reference type; if none
     * applies, nothing is recorded.
     */
    private void handleDotnetHandler(IMethodCall methodCall, ITyped parameter, String sType) {
        if (isNextElementDelegateRemove(methodCall)) {
            return;
        }
        if (parameter instanceof UnknownTypedValue) {
            IModelMethod method = ((UnknownTypedValue) parameter).getPointedMethod();
            handleHandler(method, methodCall, sType);
        } else {
            Object o;
            IModelType type = parameter.getType().getSimpleType();
            o = _castedReferenceMethods.get(parameter);
            if (o == null && type instanceof IModelMethodReferenceType) {
                o = ((IModelMethodReferenceType) type).getMethod();
            }
            if (o != null) {
                handleHandler((IModelMethod) o, methodCall, sType);
            }
        }
    }

    @Override
    public void postInitialize(IProgressMonitor progressMonitor) throws InitializationFailedException {
    }

    /**
     * Only the type-to-calls map is dumped, not the per-method map.
     */
    @Override
    public void dumpPreanalysisData(PreanalysisDumper dumper) {
        dumper.startDumpingAnalyser("HandlersMapBuilder_results"); //$NON-NLS-1$
        dumper.sortAndDumpMap(_handlers, "Handlers_map"); //$NON-NLS-1$
        dumper.endDumpingAnalyser();
    }

}
