/*
 * Runs flow analysis over a set of inputs and rules and turns what the rule enforcers detect into
 * reportable results. performFlowAnalysis initializes once per checker instance: extensions, the
 * incremental analysis manager, the scoped method info provider, engine preanalysis and the rule
 * enforcing context. It then calls analyze and afterwards always finalizes incremental analysis.
 * analyze prunes the inputs and duplicate cloned rules, can sort inputs by graph size, and walks
 * the graphs through a pool of runners that fill a shared data pack. It then post-processes,
 * deduplicates and translates those detections into violations, adding setup-problem results. The
 * listener factory, context, data pack and duplicated-description map are instance state carried
 * between these steps.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.location.ISourceLocationTranslator;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.UProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.ICfgLanguageTools;
import com.ellelia.flowanalysis.common.core.ILanguageDialectProvider;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.TimeValidator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.IStringOperations;
import com.ellelia.flowanalysis.common.core.checker.dev.PathsInfoCollector;
import com.ellelia.flowanalysis.common.core.checker.dev.ViolationsLengthLogger;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.standards.IRuleEnforcingTrackerFactory;
import com.ellelia.flowanalysis.common.core.checker.standards.RuleEnforcerRunnersPool;
import com.ellelia.flowanalysis.common.core.checker.standards.RuleEnforcingContext;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.repository.ScopedMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueFullFlowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.core.util.FASetupProblem;
import com.ellelia.flowanalysis.common.core.util.UViolationDumper;
import com.ellelia.flowanalysis.common.core.violation.FlowAnalysisPathElement;
import com.ellelia.flowanalysis.common.core.violation.FlowAnalysisViolation;
import com.ellelia.flowanalysis.common.core.violation.RuleViolation;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.PathElementAnnotation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that performs Flow Analysis on checker level. Upon analysis
 * it uses RuleEnforcers to perform actual checking on nodes of graphs.
 */
public class FlowAnalysisChecker implements IFlowAnalysisChecker {

  /**
   * Built in initialize and reused by analyze when the graphs are visited; it stays null until
   * initialize has run.
   */
  private IListenersFactory _listenerFactory = null;

  /**
   * Receives detections from every runner during visitGraphs; analyze post-processes it into
   * violations and then clears it, so the next analyze starts empty.
   */
  private final RuleEnforcerDataPack _globalRuleEnforcerDataPack = new RuleEnforcerDataPack();

  /**
   * Created by the engine initializer as the last step of initialize and handed to the runners
   * pool.
   */
  private RuleEnforcingContext _context = null;
  /**
   * Set only by performFlowAnalysis after its first initialize returns, so later calls skip
   * initialization; calling initialize directly does not set it.
   */
  private boolean _bInitialized = false;
  /**
   * Raised when visiting graphs throws; finalizeChecker reports the run as failed to incremental
   * analysis and then resets it.
   */
  private boolean _exceptionThrown = false;
  /**
   * Holds only an engine initializer this checker built itself, so cleanUp clears the session
   * caches of that one alone; an initializer passed in by the caller is not stored here.
   */
  private EngineInitializer _engineInitializer = null;

  /**
   * Non-null only when the performance info property is "rule" or "summary"; it then doubles as
   * the path builder listener, and its log is sent as progress detail after analysis.
   */
  private PathsInfoCollector _pathsInfoCollectorPerRule = null;
  /**
   * Maps each kept rule description to clones with the same rule class and parameters;
   * translateViolations repeats every reported violation under those clone ids. Entries are added
   * by filterClonedRules and are never removed in this class.
   */
  private Map<IRuleDescription, List<IRuleDescription>> _additionalDescriptionsMap = new HashMap<>();

  /**
   * Times sortInputs; it is static, so all checker instances share it.
   */
  private final static PerformanceMeter _SORTING_PROFILER = UProfiler.getImportantMeter("sorting inputs");

  /**
   * Handed to whichever graph iterator visitGraphs creates.
   */
  private final IGraphIteratorObserver _graphIteratorObserver;

  public FlowAnalysisChecker(IGraphIteratorObserver graphIteratorObserver) {
    _graphIteratorObserver = graphIteratorObserver;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterable<IResult> performFlowAnalysis(IAggregatedGraphsRepository graphsRepository,
                                               Collection<ITestableInput> inputsToAnalyze,
                                               Rule[] aRules,
                                               IResultsServiceContext tcContext,
                                               IFlowAnalysisLanguageFactory languageFactory,
                                               IIncrementalAnalysisToolsFactory incrementalAnalysisFactory,
                                               IStringOperations stringOperations,
                                               ICfgLanguageTools cfgLanguageTools,
                                               ISimulatorExtension simulatorExtension,
                                               GarbageCollector garbageCollector,
                                               IProgressMonitor progress,
                                               IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory,
                                               ISourceLocationTranslator sourceLocationTranslator,
                                               boolean bParallel,
                                               IFAProperties flowAnalysisProperties,
                                               EngineInitializer engineInitializer,
                                               ILanguageDialectProvider langDialectProvider) {
    // Of 100 progress units, 10 go to first-time initialization and analyze hands 90 to
    // visitGraphs.
    try {
      progress.startTask(100L);
      // Later calls reuse the listener factory and context built on the first call, so their
      // initialization-related arguments are not used.
      if (!_bInitialized) {
        initialize(graphsRepository,
                   tcContext,
                   languageFactory,
                   incrementalAnalysisFactory,
                   stringOperations,
                   cfgLanguageTools,
                   simulatorExtension,
                   garbageCollector,
                   progress.subTask(10L),
                   ruleEnforcingTrackerFactory,
                   flowAnalysisProperties,
                   engineInitializer,
                   inputsToAnalyze,
                   langDialectProvider);
        // Set only after initialize returns, so if initialize throws, the next call tries to
        // initialize again.
        _bInitialized = true;
      }
      return analyze(graphsRepository, inputsToAnalyze, aRules, progress, bParallel, tcContext,
                     sourceLocationTranslator);
    } finally {
      // Runs even when initialization or analysis throws, so incremental analysis is told every
      // time that the run ended, and whether it succeeded.
      finalizeChecker(progress);
      progress.endTask();
    }
  }

  /**
   * Initializes the extensions, the incremental analysis and the rule enforcing context.
   */
  public void initialize(final IAggregatedGraphsRepository graphsRepository,
                                IResultsServiceContext tcContext,
                                final IFlowAnalysisLanguageFactory languageFactory,
                                final IIncrementalAnalysisToolsFactory incrementalAnalysisFactory,
                                final IStringOperations stringOperations,
                                final ICfgLanguageTools cfgLanguageTools,
                                final ISimulatorExtension simulatorExtension,
                                final GarbageCollector garbageCollector,
                                final IProgressMonitor progress,
                                final IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory,
                                IFAPreferences faProperties,
                                EngineInitializer engineInitializer,
                                Collection<ITestableInput> inputsToAnalyze,
                                ILanguageDialectProvider langDialectProvider) {
    progress.startTask();
    // Progress logging is suppressed under unit testing, here and in analyze.
    if (!UTesting.isUnitTesting()) {
      Logger.INSTANCE.info("Flow Analysis: initialize() begins");
    }
    // Registers the language tools, simulator extension and garbage collector globally before
    // anything below uses the engine.
    FAExtensions.initialize(stringOperations, incrementalAnalysisFactory, cfgLanguageTools, simulatorExtension,
                            garbageCollector, langDialectProvider);
    // The manager gets the repository, is initialized, and is then told which inputs this analysis
    // covers.
    IncrementalAnalysisManager.setGraphsRepository(graphsRepository);
    IncrementalAnalysisManager.initialize();
    IncrementalAnalysisManager.getInstance().analysisStarted(tcContext, inputsToAnalyze);
    // Also decides whether paths info is collected, which analyze reads later.
    _listenerFactory = getListenerFactory(ruleEnforcingTrackerFactory);
    boolean bEngineNeedsInitialization = false;
    // With no initializer from the caller, a production initializer is built from the language
    // factory and preferences and marked for preanalysis; a supplied initializer skips
    // preanalysis.
    if (engineInitializer == null) {
      // The check and the assignment to _engineInitializer run under this checker's lock.
      synchronized (this) {
        if (engineInitializer == null) {
          engineInitializer = new ProductionEngineInitializer(languageFactory, faProperties);
          // Kept so cleanUp can clear the session caches of this initializer.
          _engineInitializer = engineInitializer;
          bEngineNeedsInitialization = true;
        }
      }
    }
    final ScopedMethodInfoProvider smiProvider = Configuration.getScopedMethodInfoProvider();
    // The provider is given the repository before preanalysis and context creation, which follow.
    smiProvider.initialize(graphsRepository);
    if (bEngineNeedsInitialization) {
      // Preanalysis runs only for an initializer built here.
      engineInitializer.performPreanalysis(tcContext, progress.subTask(), graphsRepository);
    }
    // The context is rebuilt on every initialize from the listener factory made above, whether or
    // not preanalysis ran.
    _context = engineInitializer.createRuleEnforcingContext(_listenerFactory, progress.subTask());
    progress.endTask();
  }

  /**
   * Removes in place from the caller's collection every input whose name is not in the configured
   * limit-file list; when that property is null every input stays. The collection must support
   * Iterator.remove. Example: with the list {"a.c"}, inputs a.c and b.c leave only a.c.
   */
  private void filterInputsToAnalyze(Collection<ITestableInput> inputsToAnalyze) {
    String[] aFiles = FAGlobalProperties.INSTANCE.getSuspiciousPointSearchLimitFile();
    if (aFiles == null) {
      return;
    }
    // A set gives constant-time name lookups while the inputs are iterated.
    Set<String> files = new HashSet<>(Arrays.asList(aFiles));
    Iterator<ITestableInput> iter = inputsToAnalyze.iterator();
    while (iter.hasNext()) {
      if (!files.contains(iter.next().getName())) {
        iter.remove();
      }
    }
  }

  /**
   * Keeps one rule for each group that shares an original description, a rule class and enforcer
   * parameters, and records the dropped descriptions under the kept one. Example: ids A, A.1 and
   * A.2 share one original, class and parameters, so A is kept and A.1 and A.2 are mapped to A's
   * description.
   */
  private Rule[] filterClonedRules(Rule[] aRules) {
    List<Rule> result = new ArrayList<>();
    // sort by rule ID (to always process cloned rules in the same order
    // and to always leave the same original rules)
    Arrays.sort(aRules, new Comparator<Rule>() {

      @Override
      public int compare(Rule rule1, Rule rule2) {
        return rule1.getRuleDescription().getRuleId().compareTo(rule2.getRuleDescription().getRuleId());
      }
    });
    // organize rules by original description
    Map<IRuleDescription, List<Rule>> rulesByOrigDescription = new LinkedHashMap<>();
    for (Rule rule : aRules) {
      IRuleDescription origDescription = rule.getRuleDescription();
      // A cloned description is grouped under its original; a plain description is its own key.
      if (origDescription instanceof IClonedRuleDescription) {
        IClonedRuleDescription clonedDescripton = (IClonedRuleDescription)origDescription;
        origDescription = clonedDescripton.getOriginal();
      }
      List<Rule> rules = rulesByOrigDescription.get(origDescription);
      if (rules == null) {
        rules = new ArrayList<>();
        rulesByOrigDescription.put(origDescription, rules);
      }
      rules.add(rule);
    }
    // find and remove same rules
    for (Map.Entry<IRuleDescription, List<Rule>> entry : rulesByOrigDescription.entrySet()) {
      List<Rule> rules = entry.getValue();
      // A lone rule in its group has nothing to compare against and is kept as is.
      if (rules.size() == 1) {
        result.add(rules.get(0));
      } else {
        // there are cloned rules
        Map<Pair<String, ParameterizableMap>, List<IRuleDescription>> descriptionsMap = new HashMap<>();
        for (Rule rule : rules) {
          ParameterizableMap params = rule.getEnforcer().getRuleParameters();
          Pair<String, ParameterizableMap> key = new Pair<>(rule.getClass().getName(), params);
          List<IRuleDescription> descriptions = descriptionsMap.get(key);
          if (descriptions == null) {
            descriptions = new ArrayList<>();
            descriptionsMap.put(key, descriptions);
            result.add(rule);
          }
          descriptions.add(rule.getRuleDescription());
        }
        // Only keys listing more than one description create a map entry; the first description is
        // the kept rule's and the sublist view holds the clones.
        for (List<IRuleDescription> descriptions : descriptionsMap.values()) {
          if (descriptions.size() > 1) {
            IRuleDescription baseRule = descriptions.get(0);
            List<IRuleDescription> duplicatedRules = descriptions.subList(1, descriptions.size());
            _additionalDescriptionsMap.put(baseRule, duplicatedRules);
            for (IRuleDescription duplicatedRule : duplicatedRules) {
              Logger.INSTANCE
                .debug(UFormat.format("Duplicated rule disabled: {0} ({1})",
                                      new Object[] {duplicatedRule.getRuleId(), baseRule.getRuleId()}));
            }
          }
        }
      }
    }
    return result.toArray(new Rule[result.size()]);
  }

  /**
   * Analyzes the given inputs with the given rules and returns the found results.
   */
  public Iterable<IResult> analyze(IAggregatedGraphsRepository graphsRepository,
                                   Collection<ITestableInput> inputsToAnalyze,
                                   Rule[] aRules,
                                   IProgressMonitor progress,
                                   boolean bParallel,
                                   IParasoftServiceContext context,
                                   ISourceLocationTranslator sourceLocationTranslator) {
    // Both filters mutate their input: the inputs are pruned in place, and the rules are sorted
    // and deduplicated before anything else uses them.
    filterInputsToAnalyze(inputsToAnalyze);
    aRules = filterClonedRules(aRules);
    if (!UTesting.isUnitTesting()) {
      Logger.INSTANCE.info("Flow Analysis: analyze() begins");
    }
    // When paths info is collected, it learns every remaining rule id and which of those belong to
    // composite rules.
    if (_pathsInfoCollectorPerRule != null) {
      List<String> availableRules = new ArrayList<>();
      List<String> compositeRules = new ArrayList<>();
      for (Rule rule : aRules) {
        availableRules.add(rule.getRuleDescription().getRuleId());
        if (rule instanceof CompositeRule) {
          compositeRules.add(rule.getRuleDescription().getRuleId());
        }
      }
      _pathsInfoCollectorPerRule.setAvailableRulesId(availableRules);
      _pathsInfoCollectorPerRule.setCompositeRulesId(compositeRules);
    }
    Collection<IResult> results = new ArrayList<>();
    // sortInputs returns a new list, so only the local reference changes and the caller's
    // collection keeps its order.
    if (FAGlobalProperties.INSTANCE.sortInputsByCfgCount()) {
      inputsToAnalyze = sortInputs(inputsToAnalyze, graphsRepository);
    }
    try {
      visitGraphs(graphsRepository, inputsToAnalyze, aRules, progress.subTask(90L), context, _listenerFactory,
                  _context, bParallel);
    } catch (RuntimeException e) {
      Logger.INSTANCE.error(e);
      _exceptionThrown = true;
      throw e;
    } finally {
      if (!UTesting.isUnitTesting()) {
        Logger.INSTANCE.info("Flow Analysis: analyze() ends");
      }
      // The context is cast to IResultsServiceContext, so callers must pass one;
      // performFlowAnalysis passes its results service context.
      Map<String, List<FAViolation>> faViolations = postProcessRules((IResultsServiceContext)context);
      if (FAGlobalProperties.INSTANCE.showViolationLength()) {
        ViolationsLengthLogger.writeViolationsLength(faViolations);
      }
      results.addAll(translateViolations(faViolations, sourceLocationTranslator));
      // Cleared after translation so this run's detections do not reach the next analyze call.
      _globalRuleEnforcerDataPack.clear();
      DetailedViolationInfoDumper.getInstance().dumpViolations();
      if (_pathsInfoCollectorPerRule != null) {
        progress.currentDetail(_pathsInfoCollectorPerRule.getLog(), MessageSeverity.NORMAL);
      }
    }

    // Timeout and bad-property setup problems are added only outside unit tests.
    if (!UTesting.isUnitTesting()) {
      Logger.INSTANCE.info("Flow Analysis: reporting " + results.size() + " violations");

      TimeValidator.logStatistics();
      // Timeouts are reported by default unless the property turns reporting off, and only when at
      // least one timeout occurred and the log is not locked.
      if (UProperties.getBoolean("flowanalysis.report.timeouts.setup.problems", true)) {
        int numberOfTimeouts = TimeValidator.getNumberOfTimeouts();
        if (numberOfTimeouts > 0 && !TimeValidator.isLoggLocked()) {
          String[] messages = TimeValidator.getMessages();
          FASetupProblem timeoutSetup =
            new FASetupProblem("TimeoutSetupProblem",
                                 UFormat.format(Messages.FaTimeouts_HEADER, new Object[] {numberOfTimeouts}), messages,
                                 0);
          ((Collection)results).add(timeoutSetup);
        }
      }

      // Each property with a wrong value becomes a setup problem with value[0] in the header. A
      // detail message is built only when the array has exactly two entries; otherwise the single
      // message slot stays null.
      Set<String> keys = UProperties.getWrongValueMap().keySet();

      for (String key : keys) {
        String[] value = UProperties.getWrongValueMap().get(key);
        String[] messages = new String[1];
        if (value.length == 2) {
          messages[0] = UFormat.format(Messages.FaBadValue_MESSAGE, new Object[] {value[1]});
        }
        FASetupProblem timeoutSetup =
          new FASetupProblem("BadPropertiesSetupProblem", UFormat
            .format(Messages.FaBadValue_HEADER, new Object[] {key, value[0]}), messages, 1);
        ((Collection)results).add(timeoutSetup);
      }
      AlwaysSameValueFullFlowRuleEnforcer.CancelledPathsStatsCollector.logStatistics();
    }
    return results;
  }

  /**
   * Performs all needed processing on rule enforcers (e.g. aggregating detections of different
   * rules).
   *
   * @param context
   *            needed for showing info messeges
   * @return violations grouped by rule id
   */
  private Map<String, List<FAViolation>> postProcessRules(IResultsServiceContext context) {
    return _globalRuleEnforcerDataPack.postProcess(context);
  }

  /**
   * Translates violations data passed in the <code>violationData</code> parameter into final
   * results that can be reported by the Test Configuration.
   *
   * @param violationData
   *            violations grouped by rule id
   * @param translator
   *            source location translator
   * @return the final set of results to add to global list of violations from this checker
   */
  private List<IResult> translateViolations(Map<String, List<FAViolation>> violationData,
                                            ISourceLocationTranslator translator) {
    List<IResult> resultsToAdd = new ArrayList<>();

    // With a dump file configured, an XML document with a Violations root collects each reported
    // violation. If getting the document throws, a warning is logged, the document stays null, and
    // no file is written.
    String sDumpViolationFile = FAGlobalProperties.INSTANCE.getDumpViolationFile();
    Document dumpViolationsDocument = null;
    Node node = null;
    if (sDumpViolationFile != null) {
      try {
        dumpViolationsDocument = XMLUtil.getCleanXmlDocument();
        node = dumpViolationsDocument.createElement("Violations");
        dumpViolationsDocument.appendChild(node);
      } catch (XMLException e) {
        Logger.INSTANCE.warn("Exception during writing violations to file " + sDumpViolationFile);
      }
    }

    // Each rule id's violations are handled in turn: those without a result location are dropped,
    // and so is any later violation whose duplicate dump string matches an earlier one for the
    // same rule.
    for (Map.Entry<String, List<FAViolation>> entry : violationData.entrySet()) {
      List<FAViolation> violations = entry.getValue();
      int violsWithNoDupCount = violations.size();
      int translatedViolsCount = 0;
      int finalCount = 0;
      Set<String> stringRepresantations = new HashSet<>();
      List<IRuleDescription> additionalRuleDescriptions = new ArrayList<>();
      // Clone descriptions are found by comparing this entry's rule id with each kept
      // description's id; if several match, the last one iterated wins.
      for (Map.Entry<IRuleDescription, List<IRuleDescription>> ent : _additionalDescriptionsMap.entrySet()) {
        if (entry.getKey().equals(ent.getKey().getRuleId())) {
          additionalRuleDescriptions = ent.getValue();
        }
      }
      for (FAViolation violation : violations) {
        IRuleViolation xtestViolation = translateViolation(violation, violation.getRuleId(), translator);
        if (xtestViolation != null) {
          ++translatedViolsCount;
          // Set.add returns false for a repeat, so only the first violation with a given dump
          // string is reported, dumped to XML and copied for the clone ids.
          if (stringRepresantations.add(UViolationDumper.getDumpForDuplicates(xtestViolation))) {
            resultsToAdd.add(xtestViolation);
            ++finalCount;
            dumpViolation(violation, dumpViolationsDocument, node);
            for (IRuleDescription additionalRuleDescription : additionalRuleDescriptions) {
              // Each copy is translated from the same violation under a clone's rule id, so the
              // xor in translateViolation gives it a different id.
              resultsToAdd.add(translateViolation(violation, additionalRuleDescription.getRuleId(), translator));
            }
          }
        }
      }
      // nodup is the incoming count, translated leaves out those without a location, and final
      // also leaves out duplicates. Example: 5 violations, one without a location and two with
      // equal dumps, log 5, 4 and 3.
      Logger.INSTANCE.debug(UFormat.format("Flow Analysis: Violations for {0} - nodup: {1}, translated: {2}, final: {3}",
                                           new Object[] {entry.getKey(), violsWithNoDupCount, translatedViolsCount,
                                                         finalCount}));
      for (IRuleDescription additionalRuleDescription : additionalRuleDescriptions) {
        Logger.INSTANCE.debug(UFormat.format("Flow Analysis: Additional violations for clone of {0} rule {1} : {2}",
                                             new Object[] {entry.getKey(), additionalRuleDescription.getRuleId(),
                                                           finalCount}));
      }
    }
    if (dumpViolationsDocument != null) {
      writeViolationsFile(sDumpViolationFile, dumpViolationsDocument);
    }
    return resultsToAdd;
  }

  /**
   * Does nothing when there is no dump root. The path dump is read as alternating lines, a file
   * followed by a cfeId, and each pair becomes one PathElement, while a trailing unpaired line is
   * ignored. Example: lines f1, 7, f2, 9 give elements (f1, 7) and (f2, 9).
   */
  private void dumpViolation(FAViolation faViolation, Document document, Node node) {
    if (node == null) {
      return;
    }
    Element violElement = document.createElement("Violation");
    Node violNode = node.appendChild(violElement);
    violElement.setAttribute("rule", faViolation.getRuleId());
    violElement.setAttribute("id", Integer.toString(faViolation.getId()));
    String[] aLines = faViolation.getPathDump().split(IStringConstants.LINE_SEPARATOR);
    for (int i = 1; i < aLines.length; i += 2) {
      Element pathElement = document.createElement("PathElement");
      violNode.appendChild(pathElement);
      pathElement.setAttribute("file", aLines[i - 1]);
      pathElement.setAttribute("cfeId", aLines[i]);
    }
  }

  /**
   * Creates missing parent directories, serializes the document in memory, then prints it into the
   * file, replacing any earlier content. Any failure only logs a warning and is not rethrown.
   */
  private void writeViolationsFile(String sDumpViolationFile, Document document) {
    File file = new File(sDumpViolationFile).getAbsoluteFile();
    file.getParentFile().mkdirs();
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      XMLUtil.writeXmlDocument(document, outputStream);
      try (PrintWriter out = new PrintWriter(file.getAbsolutePath())) {
        out.println(outputStream);
      }
    } catch (Exception e) {
      Logger.INSTANCE.warn("Exception during writing violations to file " + sDumpViolationFile);
    }
  }

  /**
   * Notifies the incremental analysis that the analysis has finished.
   */
  public void finalizeChecker(IProgressMonitor progress) {
    // Reports success unless analyze flagged an exception, then resets the flag so the next run
    // starts out as successful.
    IncrementalAnalysisManager.getInstance().analysisFinished(!_exceptionThrown, progress);
    _exceptionThrown = false;
  }

  public boolean foundErrorDuringIncrementalAnalysis() {
    return IncrementalAnalysisManager.getInstance().foundErrorDuringIncrementalAnalysis();
  }

  /**
   * Releases the method info provider and the engine caches.
   */
  public void cleanUp() {
    // A progress monitor that ignores progress is used. Global engine caches are cleared every
    // time, session caches only for an initializer this checker created.
    IProgressMonitor monitor = EmptyProgressMonitor.getInstance();
    Configuration.getScopedMethodInfoProvider().finalizeProvider(monitor, true);
    EngineInitializer.cleanGlobalCaches();
    if (_engineInitializer != null) {
      _engineInitializer.cleanSessionCaches(monitor);
    }
  }

  /**
   * Creates an instance of listeners factory that should be used for obtaining
   * listeners during rule enforcing.
   *
   * @param theRuleEnforcingTrackerFactory
   *            factory for Rule Enforcing Tracker's
   * @return listener factory that should be used for obtaining listeners during rule enforcing
   */
  private IListenersFactory getListenerFactory(final IRuleEnforcingTrackerFactory theRuleEnforcingTrackerFactory) {
    // Side effect: the values "rule" and "summary" create a new paths info collector; any other
    // value, null included, leaves the field unchanged.
    final String outputPerformanceInfo = FAGlobalProperties.INSTANCE.getOutputPerformanceInfo();
    if ("rule".equals(outputPerformanceInfo) || "summary".equals(outputPerformanceInfo)) {
      _pathsInfoCollectorPerRule = new PathsInfoCollector(outputPerformanceInfo);
    }

    // Each createRuleEnforcingListener call asks the tracker factory for a tracker.
    // createPathBuilderListeners reads the field on every call and returns either the shared
    // collector or the empty array.
    return new IListenersFactory() {

      public IRuleEnforcingListener createRuleEnforcingListener() {
        return theRuleEnforcingTrackerFactory.createRuleEnforcingTracker();
      }

      public IPathBuilderListener[] createPathBuilderListeners() {
        if (_pathsInfoCollectorPerRule == null) {
          return IPathBuilderListener.EMPTY;
        }
        return new IPathBuilderListener[] { _pathsInfoCollectorPerRule };
      }

    };
  }

  /**
   * Creates the rule enforcer runners pool and iterates over the graphs of the inputs.
   */
  private void visitGraphs(IAggregatedGraphsRepository graphsManager,
                           Collection<ITestableInput> inputsToAnalyze,
                           Rule[] rules,
                           IProgressMonitor progress,
                           IParasoftServiceContext serviceContext,
                           IListenersFactory listenerFactory,
                           RuleEnforcingContext context,
                           boolean bRunParallel) {
    // The pool writes its detections into the shared data pack that analyze post-processes once
    // the iteration returns.
    RuleEnforcerRunnersPool runnerPool =
      new RuleEnforcerRunnersPool(rules, listenerFactory, context, _globalRuleEnforcerDataPack, progress.subTask());
    IParallelIterator iterator;
    // Graph-level iteration needs both the caller's flag and the global property; otherwise the
    // inputs iterator is used and is given the flag.
    if (bRunParallel && FAGlobalProperties.INSTANCE.parallelizeByGraphs()) {
      iterator = new ParallelGraphsIterator(graphsManager, runnerPool, _graphIteratorObserver);
    } else {
      iterator = new ParallelInputsIterator(graphsManager, runnerPool, _graphIteratorObserver, bRunParallel);
    }
    iterator.iterateInputs(inputsToAnalyze, progress, serviceContext);
  }

  /**
   * Returns null when the violation's source location cannot be translated; translateViolations
   * counts such violations as dropped.
   */
  private IRuleViolation translateViolation(FAViolation violation, String ruleId, ISourceLocationTranslator translator) {
    IResultLocation resultLocation = translator.toResultLocation(violation.getSourceLocation());
    if (resultLocation == null) {
      return null;
    }
    FAViolationDescriptorDumper dumper = violation.getDescriptorDumper();
    // Descriptors are post-processed in place before the description dump and before the report
    // type is chosen.
    FAViolationElementDescriptor[] aDescriptors = postProcessDescriptors(violation.getElementDescriptors());
    UViolationDescriptors.dumpViolationDescription(aDescriptors, dumper);
    Map<String, String> attributes = new HashMap<>(violation.getAttributes());
    // A single descriptor with no children and no comments is reported as a plain rule violation
    // without a path; anything else becomes a flow analysis violation with translated path
    // elements.
    if (shouldBeReportedAsSAViolation(violation, aDescriptors)) {
      return buildSAViolation(ruleId, violation.getAnalyzerId(), violation.getLanguageId(),
                              violation.getNamespace(), resultLocation, attributes, violation.getMessage());
    } else {
      // The id is the violation id xored with the rule id's hash, so the same violation under
      // another rule id gets another id. Example: id 5 with a hash of 3 gives 6.
      return buildFAViolation(violation.getId() ^ ruleId.hashCode(), ruleId, violation.getAnalyzerId(),
                              violation.getLanguageId(), violation.getNamespace(), resultLocation,
                              translator.toResultLocation(violation.getCauseLocation()), attributes,
                              violation.getMessage(), translateDescriptors(aDescriptors, violation, translator));
    }
  }

  private boolean shouldBeReportedAsSAViolation(FAViolation violation, FAViolationElementDescriptor[] aDescriptors) {
    return aDescriptors.length == 1
           && aDescriptors[0].getChildren().length == 0 && aDescriptors[0].getComments().getSize() == 0;
  }

  private RuleViolation buildSAViolation(String sRuleId, String sAnalyzerId,
                                         String sLanguageId, String sNamespace,
                                         IResultLocation resultLocation, Map<String, String> attributes,
                                         String sMessage) {
    return new RuleViolation(sRuleId, sAnalyzerId, sLanguageId, sNamespace, resultLocation, attributes, sMessage);
  }

  private FlowAnalysisViolation buildFAViolation(int id, String sRuleId,
                                                 String sAnalyzerId, String sLanguageId, String sNamespace,
                                                 IResultLocation resultLocation, IResultLocation causeLocation,
                                                 Map<String, String> attributes, String sMessage,
                                                 IFlowAnalysisPathElement[] aElementDescriptors) {
    return new FlowAnalysisViolation(id, sRuleId, sAnalyzerId, sLanguageId, sNamespace, resultLocation, causeLocation,
                                     attributes, sMessage, aElementDescriptors);
  }

  private IFlowAnalysisPathElement[] translateDescriptors(FAViolationElementDescriptor[] descriptors,
                                                          FAViolation violation, ISourceLocationTranslator translator) {
    // The output keeps the input order and length; children are handled by the mutual recursion
    // with translateDescriptor.
    IFlowAnalysisPathElement[] aResult = new IFlowAnalysisPathElement[descriptors.length];
    for (int i = 0; i < descriptors.length; ++i) {
      aResult[i] = translateDescriptor(descriptors[i], violation, translator);
    }
    return aResult;
  }

  private IFlowAnalysisPathElement translateDescriptor(FAViolationElementDescriptor descriptor,
                                                       FAViolation violation, ISourceLocationTranslator translator) {
    // Children are translated before this element's annotations are built, so the whole subtree is
    // converted depth first.
    IFlowAnalysisPathElement[] aChildren = translateDescriptors(descriptor.getChildren(), violation, translator);
    List<IPathElementAnnotation> annotations = new ArrayList<>();
    appendAnnotations(annotations, descriptor, violation);
    return new FlowAnalysisPathElement(descriptor.getElementDescription(),
                                       translator.toResultLocation(descriptor.getSourceLocation()),
                                       descriptor.getAttributes(), aChildren, descriptor.getType().getKind(),
                                       descriptor.getType(), descriptor.getType().isImportant(),
                                       descriptor.getType().getThrownTypes(),
                                       descriptor.getType().getThrowingMethodPresentation(),
                                       annotations);
  }

  /**
   * Applies postprocessing to element descriptors. It sets properties of every descriptor to empty
   * map if the previous descriptor has the same properties.
   */
  private static FAViolationElementDescriptor[]
    postProcessDescriptors(FAViolationElementDescriptor[] aDescriptors) {
    // Compares each descriptor's properties with the last kept properties at the same level, and a
    // repeat gets an empty map unless its kind is B or P. Children run through their own chain in
    // the recursive call. Example: {x=1}, {x=1}, {x=2} at one level become {x=1}, {}, {x=2}.
    LinkedHashMap<String, String> prevProperties = null;
    for (FAViolationElementDescriptor descriptor : aDescriptors) {
      if (prevProperties != null && prevProperties.equals(descriptor.getProperties()) && !needsProperties(descriptor)) {
        descriptor.setProperties(new LinkedHashMap<String, String>());
      } else {
        prevProperties = descriptor.getProperties();
      }
      postProcessDescriptors(descriptor.getChildren());
    }
    return aDescriptors;
  }

  private static void appendAnnotations(List<IPathElementAnnotation> annotations,
                                        FAViolationElementDescriptor descriptor, FAViolation violation) {
    // Annotations are added in a fixed order: cause for kinds C and B, thrown types, tracked
    // variables, element comments, then point for kinds P and B.
    char type = descriptor.getType().getKind();
    if (type == 'C' || type == 'B') {
      String sCauseMessage = violation.getCauseMessage();
      if (UString.isNonEmpty(sCauseMessage)) {
        annotations.add(new PathElementAnnotation(sCauseMessage, "cause"));
      }
    }
    String sThrownTypes = descriptor.getType().getThrownTypes();
    if (sThrownTypes != null) {
      // The value "throwStatement" selects the generic message; any other non-null value is
      // formatted together with the throwing method's presentation.
      if ("throwStatement".equals(sThrownTypes)) {
        annotations.add(new PathElementAnnotation(Messages.Annotations_Throws_Generic, "except"));
      } else {
        annotations.add(new PathElementAnnotation(UFormat
        .format(Messages.Annotations_Throws,
                  new Object[] {descriptor.getType().getThrowingMethodPresentation(),
                                descriptor.getType().getThrownTypes()}),
        "except"));
      }
    }
    // Only properties whose key has a tracked-variable message become var annotations, written as
    // message, colon and value; properties emptied in postProcessDescriptors add none.
    for (Map.Entry<String, String> trackedVar : descriptor.getProperties().entrySet()) {
      String sKey = violation.getTrackedVariablesMessages().get(trackedVar.getKey());
      if (sKey != null) {
        annotations.add(new PathElementAnnotation(sKey + ": " + trackedVar.getValue(), "var"));
      }
    }
    for (ViolationPathElementComment comment : descriptor.getComments()) {
      annotations.add(new PathElementAnnotation(comment.getMessage(), comment.getKind()));
    }
    if (type == 'P' || type == 'B') {
      String sPointMessage = violation.getPointMessage();
      if (UString.isNonEmpty(sPointMessage)) {
        annotations.add(new PathElementAnnotation(sPointMessage, "point"));
      }
    }
  }

  /**
   * Kinds B and P keep repeated properties, so their elements still carry var annotations.
   */
  private static boolean needsProperties(FAViolationElementDescriptor descriptor) {
    switch (descriptor.getType().getKind()) {
    case 'B':
    case 'P':
      return true;
    default:
      return false;
    }
  }

  /**
   * Returns a new list ordered by each input's total element count, largest first, with ties
   * broken by name; the argument itself is not reordered. The profiler is stopped even when
   * counting throws.
   */
  private static Collection<ITestableInput> sortInputs(Collection<ITestableInput> inputs,
                                                       IAggregatedGraphsRepository graphsRepository) {
    try {
      _SORTING_PROFILER.start();
      List<ITestableInput> sortedInputs = new ArrayList<>(inputs);
      Map<ITestableInput, Integer> inputsToCfeNumberMap = new HashMap<>();
      for (ITestableInput input : sortedInputs) {
        // An input's count is the sum of getNumOfElements over its identifiers; for example,
        // identifiers with 10 and 5 elements give 15.
        List<ICfgIdentifier> identifiers = Arrays.asList(graphsRepository.retrieveIdentifiers(input));
        inputsToCfeNumberMap
          .put(input, identifiers.stream().mapToInt(ICfgIdentifier::getNumOfElements).sum());
      }
      Collections.sort(sortedInputs, new CfeNumberComparator(inputsToCfeNumberMap));
      return sortedInputs;
    } finally {
      _SORTING_PROFILER.stop();
    }
  }

  /**
   * Orders inputs by descending element count and breaks ties by ascending name. Inputs missing
   * from the map count as 0. Example: a(15), b(20) and c(15) sort as b, a, c.
   */
  static final class CfeNumberComparator
    implements Comparator<ITestableInput> {

    Map<ITestableInput, Integer> _inputsToCfeNumberMap;

    CfeNumberComparator(Map<ITestableInput, Integer> inputsToCfeNumberMap) {
      _inputsToCfeNumberMap = inputsToCfeNumberMap;
    }

    @Override
    public int compare(ITestableInput input0, ITestableInput input1) {
      int count0 = getCfeNumber(input0);
      int count1 = getCfeNumber(input1);
      if (count0 == count1) {
        return input0.getName().compareTo(input1.getName());
      } else {
        // Subtracting count0 from count1 makes the input with the larger count come first.
        return count1 - count0;
      }
    }

    private int getCfeNumber(ITestableInput input) {
      Integer count = _inputsToCfeNumberMap.get(input);
      return count != null ? count.intValue() : 0;
    }
  }

}
