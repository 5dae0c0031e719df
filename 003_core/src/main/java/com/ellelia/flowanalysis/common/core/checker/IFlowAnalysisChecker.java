/*
 * Declares the service entry point that runs flow analysis of the given rules over a collection of
 * testable inputs. It returns the produced results as an Iterable. Everything one run needs is
 * passed in on each call rather than held by the interface: the graph repository, language
 * factory, incremental tools, string operations, simulator extension, garbage collector, progress
 * monitor, tracker factory, location translator, properties, initializer and dialect provider.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.location.ISourceLocationTranslator;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAProperties;
import com.ellelia.flowanalysis.common.core.ICfgLanguageTools;
import com.ellelia.flowanalysis.common.core.ILanguageDialectProvider;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.IStringOperations;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.standards.IRuleEnforcingTrackerFactory;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Collection;

public interface IFlowAnalysisChecker extends IParasoftService {

    /**
     * The incremental-tools factory and the isIncrementalAnalysisExecution flag are separate
     * parameters, so the flag states the kind of run while the factory supplies its tools. Results
     * come back through the returned Iterable, built with the given result context.
     */
    public Iterable<IResult> performFlowAnalysis(
            IAggregatedGraphsRepository repository,
            Collection<ITestableInput> input, 
            Rule[] rules,
            IResultsServiceContext resultCreatorContext, 
            IFlowAnalysisLanguageFactory flowfactory,
            IIncrementalAnalysisToolsFactory incrementalToolsFactory,
            IStringOperations stringOps, 
            ICfgLanguageTools cfgLanguageTools,
            ISimulatorExtension simulatorExtenson,
            GarbageCollector gc,
            IProgressMonitor monitor,
            IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory,
            ISourceLocationTranslator locationTranslator,
            boolean isIncrementalAnalysisExecution,
            IFAProperties faProperties,
            EngineInitializer initializer,
            ILanguageDialectProvider dialectProvider);
}
