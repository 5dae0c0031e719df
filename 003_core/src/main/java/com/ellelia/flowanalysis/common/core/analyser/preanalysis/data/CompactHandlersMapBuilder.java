/*
 * Collects, from each compact control-flow graph passed to analyzeGraph, the method calls that
 * install a callback (exit, terminate, unexpected, new-handler and signal handlers, plus thread
 * entry functions), grouped by handler kind together with the index of the argument holding the
 * callback. Each call is resolved to its target method through CompactLanguageElementsCache and
 * matched by name, parameter count and, for the C++ thread constructor, its containing type. Which
 * thread APIs are honoured is read once in the constructor from the test configuration, both as a
 * set of disabled predefined APIs and as a list of user-defined thread-creating functions.
 * getResult wraps the collected map in a CompactHandlersMap, and dumpPreanalysisData turns each
 * recorded call back into a full control-flow element for output.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.PropertyInfo;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.HandlerRequirementsInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "nls" })
public class CompactHandlersMapBuilder implements ICompactPreanalysisBuilder
{

   // Handler kind ("exit", "terminate", "unexpected", "new", "signal", "thread_entry") to the
   // calls found for it, each mapped to the zero-based index of the argument that carries the
   // callback.
   private final Map<String, Map<ICompactMethodCall, Integer>> _handlers;
   private final IAggregatedGraphsRepository _graphsRepository; 
   // Entries decoded from the preferences of active custom thread APIs; each is read for a "name"
   // pattern and a one-based "paramsn" value in analyzeGraph.
   private final List<IElementInfo> _customThreadCreatingFunctions;
   // Ids of predefined thread APIs switched off in the configuration; analyzeGraph compares them
   // with "THREADS_H", "POSIX", "WINAPI" and "CPP11_THREAD".
   private final Set<String> _disabledThreadAPIs;

   public CompactHandlersMapBuilder(IAggregatedGraphsRepository graphsRepository) {
      _handlers = new HashMap<>();
      _customThreadCreatingFunctions = new ArrayList<>();
      _disabledThreadAPIs = new HashSet<>();
      _graphsRepository = graphsRepository;
      // Must run here, before any analyzeGraph call, because the two thread-API collections it
      // fills are what the matching in analyzeGraph consults.
      initTestConfigurationSettings();
   }

   private void add(ICompactMethodCall call, String sType, int parameterIndex) {
      Map<ICompactMethodCall, Integer> calls = _handlers.get(sType);
      if(calls == null) {
         calls = new HashMap<ICompactMethodCall, Integer>();
         _handlers.put(sType, calls);
      }
      // If the same call is added again, the first argument index stays and later ones are
      // ignored.
      calls.putIfAbsent(call, parameterIndex);
   }

   @Override
   public void analyzeGraph(ICompactCfg compactCfg) {

      for(ICompactMethodCall call : compactCfg.getMethodCalls()) {

         // Calls whose target is not in the cache are skipped and never appear in any handler
         // kind.
         ICompactMethod method = CompactLanguageElementsCache.INSTANCE.getMethod(call.getTargetBinaryMethodUniqueId());
         if(method == null) {
            continue;
         }

         String sName = method.getName();

         // The pattern accepts "atexit" and "at_quick_exit"; for these single-parameter registrars
         // and the next three, the recorded index is length - 1, i.e. 0.
         if(sName.matches("at(_quick_)?exit") && method.getParameterTypes().length == 1) {
            add(call, "exit", method.getParameterTypes().length - 1);
            continue;
         }
         if("set_terminate".equals(sName) && method.getParameterTypes().length == 1) {
            add(call, "terminate", method.getParameterTypes().length - 1);
            continue;
         }
         if("set_unexpected".equals(sName) && method.getParameterTypes().length == 1) {
            add(call, "unexpected", method.getParameterTypes().length - 1);
            continue;
         }
         if("set_new_handler".equals(sName) && method.getParameterTypes().length == 1) {
            add(call, "new", method.getParameterTypes().length - 1);
            continue;
         }
         // Accepts "signal", "ssignal", "__signal" and "__ssignal" with two parameters; the
         // handler is the last one, so 2 - 1 gives index 1.
         if(sName.matches("(__)?(s)?signal") && method.getParameterTypes().length == 2) {
            add(call, "signal", method.getParameterTypes().length - 1);
            continue;
         }
         // Thread entry indices are fixed per API: thrd_create's function is argument 1 of 3,
         // while pthread_create and CreateThread both pass it as argument 2.
         if(!_disabledThreadAPIs.contains("THREADS_H") && sName.matches("thrd_create")
            && method.getParameterTypes().length == 3) {
            add(call, "thread_entry", 1);
            continue;
         }
         if(!_disabledThreadAPIs.contains("POSIX") && sName.matches("pthread_create")
            && method.getParameterTypes().length == 4) {
            add(call, "thread_entry", 2);
            continue;
         }
         if(!_disabledThreadAPIs.contains("WINAPI") && sName.matches("CreateThread")
            && method.getParameterTypes().length == 6) {
            add(call, "thread_entry", 2);
            continue;
         }
         if(!_disabledThreadAPIs.contains("CPP11_THREAD")) {
            // Any constructor with at least one parameter stops processing at the continue below,
            // whether or not its type is a thread, so the user-defined thread functions are not
            // tried for constructors while this API is enabled.
            if(UFlags.isConstructor(method.getFlags()) && method.getParameterTypes().length > 0) {
               String methodContainingType = method.getContainingType();
               if(methodContainingType != null) {
                  ICompactType type = CompactLanguageElementsCache.INSTANCE.getType(method.getContainingType());
                  // Matches "std::thread" as well as "std::__1::thread" or "std::__cxx11::thread";
                  // the callable is the constructor's first argument, hence index 0.
                  if(type.getFullyQualifiedName().matches("std::(__[0-9]*::)?(__cxx11::)?thread")) {
                     add(call, "thread_entry", 0);
                  }
               }
               continue;
            }
         }
         // Only reached for calls no earlier rule claimed; the first user entry whose name pattern
         // matches wins because of the break.
         for(IElementInfo userCustomMethod : _customThreadCreatingFunctions) {
            Map<String, PropertyInfo> prooperties = userCustomMethod.getAllProperties();
            String userCustomMethodName = prooperties.get("name").getRawValue();
            // "paramsn" is one-based, so a configured value of 3 gives argument index 2.
            Integer userCustomMethodParameterIndex = Integer.parseInt(prooperties.get("paramsn").getRawValue()) - 1;
            // The configured name is used as a regular expression on the method name, and the
            // parameter count is only required to be at least the computed index.
            if(sName.matches(userCustomMethodName)
               && method.getParameterTypes().length >= userCustomMethodParameterIndex) {
               add(call, "thread_entry", userCustomMethodParameterIndex);
               break;
            }
         }
      }
   }

   private void initTestConfigurationSettings() {
      final ISimpleMatcher groupMatcher = UTableViewer
         .visitCustomApisAndGetActivePredefinedApisMatcher("com.ellelia.xtest.checker.flowanalysis.multithreading.apis",
            new UTableViewer.IApiInfoVisitor() {

               @Override
               public void visitActiveApi(IElementInfo apiInfo, int apiIndex) {
                  // For each active custom API, the property stored under that API's index is
                  // decoded into element descriptions and appended to the user-defined thread
                  // functions.
                  _customThreadCreatingFunctions.addAll(UTableViewer.decodePrefStoreDescriptor(
                     FAGlobalProperties.INSTANCE.getTestConfigProperties()
                        .getProperty(UFlowAnalysisPreferences.getThreadCreatingFunctionsPreferenceKey(apiIndex)),
                     false));
               }

               @Override
               public void visitPredefinedApi(IElementInfo apiInfo) {
                  // Predefined APIs that are active leave no trace; only inactive ones are
                  // remembered, by id, so analyzeGraph can skip their rule.
                  if(!apiInfo.isActive()) {
                     _disabledThreadAPIs.add(apiInfo.getId());
                  }
               }
            });

      // The group matcher returned by the visit above is passed to the modelers builder together
      // with a single HandlerRequirementsInterpreter; model definitions are then read with an
      // empty array of input streams.
      final IModelInterpreter[] interpreters = new IModelInterpreter[] { new HandlerRequirementsInterpreter() };
      ModelersBuilder<IModelDescriptor> modelersBuilder = new ModelersBuilder<IModelDescriptor>(interpreters,
         groupMatcher);

      UModels.readModelDefinitions(modelersBuilder, new InputStream[0]);
   }

   @Override
   public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
      // do nothing
   }

   // Hands the builder's graph repository and handler map to a new CompactHandlersMap; call it
   // after every graph has gone through analyzeGraph.
   public IHandlersMap getResult() {
      return new CompactHandlersMap(_graphsRepository, _handlers);
   }

   @Override
   public void dumpPreanalysisData(PreanalysisDumper dumper) {
      dumper.startDumpingAnalyser("HandlersMapBuilder_results");
      // Same handler kinds as the collected map, but each set of calls becomes an array of full
      // control-flow elements in the order the call map iterates.
      Map<String, IControlFlowElement[]> handlers = new HashMap<>();
      for(Map.Entry<String, Map<ICompactMethodCall, Integer>> entry : this._handlers.entrySet()) {
         IControlFlowElement[] aElements = new IControlFlowElement[entry.getValue().size()];
         int index = 0;
         for(ICompactMethodCall compactMethodCall : entry.getValue().keySet()) {
            ICompactCfg compactCfg = compactMethodCall.getCompactCfg();
            // A full CFG is looked up by an identifier rebuilt from the compact graph's method
            // identifier, version and element count; the call's index then selects its element in
            // that CFG.
            ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(
               compactCfg.getMethodIdentifier(), compactCfg.getVersion(), compactCfg.getNoOfElements());
            aElements[index++] = _graphsRepository.retrieve(cfgIdentifier).getCfe(compactMethodCall.getIndex());
         }
         handlers.put(entry.getKey(), aElements);
      }

      dumper.sortAndDumpMap(handlers, "Handlers_map");
      dumper.endDumpingAnalyser();
   }

}
