package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flow Analysis Engine Feature Specific Rule Enforcer retriever
 */
public class FARuleEnforcerRetriever extends RuleEnforcerRetriever {

  /**
   * List contains information about failed rules
   */
  private final List<Rule> _rulesFailedToInitialize = new ArrayList<>();

  /**
   * Creates new instance of {@link FARuleEnforcerRetriever}
   *
   * @param context
   *          Flow Analysis Engine feature specific {@link RuleEnforcingContext}
   */
  protected FARuleEnforcerRetriever(RuleEnforcingContext context) {
    super( context );
  }

  /**
   * Checks initialization state and reports a warning to the progress monitor
   * and the log in case when some analysis rules could not be initialized.
   * 
   * @param progressMonitor
   *          - running progress monitor
   */
  public void checkInitializationState(IProgressMonitor progressMonitor) {
    // Nothing is reported when every rule initialized, so a clean run leaves the monitor detail
    // and log untouched.
    if (_rulesFailedToInitialize.size() > 0) {
      String errorMessage = createErrorMessage();
      progressMonitor.currentDetail(errorMessage);
      Logger.INSTANCE.warn(errorMessage);
    }
  }


  /**
   * Process case when rule can not be retrieved
   */
  protected void processRetrieveFailed(Rule rule) {
    // Duplicates are kept; a rule passed twice and failing twice is listed twice in the message.
    _rulesFailedToInitialize.add(rule);
  }

  /*
   * @return error message when initialization of analysis rules failed
   */
  protected String createErrorMessage() {
    StringBuilder message = new StringBuilder();
    message.append(Messages.FARuleEnfrocerRetriver_INITFAILED);
    message.append("\n");
    // Always true when called from checkInitializationState; the check keeps a direct call on an
    // empty list from printing an empty rule header.
    if (_rulesFailedToInitialize.size() > 0) {
      message.append(Messages.FARuleEnfrocerRetriver_RULESINITFAILED)
                             .append("\n");
      for (Rule rule : _rulesFailedToInitialize) {
        message.append(rule.getRuleDescription().getRuleId())
               .append("\n");
      }
    }
    message.append("\n");
    message.append(Messages.FARuleEnfrocerRetriver_CONTINUEANALYSIS);
    return message.toString();
  }
  
  /**
   * Creates initialized instance of this class by analyzing selected analysis
   * rules.
   * 
   * @param context
   *          {@link RuleEnforcingContext} associated with analysis
   * @param rules
   *          - list of selected rules
   * @return - initialized {@link FARuleEnforcerRetriever}
   */
  public static FARuleEnforcerRetriever create(
                                               RuleEnforcingContext context,
                                               Rule[] rules) {
    // The meter is stopped in the finally block, so time is recorded even when collecting throws.
    _RETRIEVE_RULE_ENFORCERS_METER.start();
    try {
      FARuleEnforcerRetriever result = new FARuleEnforcerRetriever( context );
      List<IRuleEnforcer> enforcers = new ArrayList<>();
      List<IRuleEnforcer> additionalEnforcers = new ArrayList<>();
      List<Rule> failedRules = new ArrayList<>();
      // collectEnforcers clears the three lists first, so passing fresh lists here only keeps the
      // result independent of earlier calls.
      collectEnforcers( context, rules, enforcers, additionalEnforcers, failedRules );
      // Failed rules are only recorded here; the warning is reported later by
      // checkInitializationState.
      for (Rule rule : failedRules) {
        result.processRetrieveFailed( rule );
      }
      result.setRuleEnforcers( enforcers.toArray( new IRuleEnforcer[enforcers.size()] ) );
      result.setAdditionalRuleEnforcers( additionalEnforcers.toArray( new IRuleEnforcer[additionalEnforcers.size()] ) );
      return result;
    } finally {
      _RETRIEVE_RULE_ENFORCERS_METER.stop();
    }
  }

  /**
   * Collects rule enforcers
   * 
   * @param context Current rule-enforcing context.
   * @param aRules Rules whose check is enabled
   * @param enforcers Collected main enforcers.
   * @param additionalEnforcers Collected additional analyzers.
   * @param failedRules Rules whose enforcer has not been successfully retrieved
   */
  @SuppressWarnings( "deprecation" )
  public static void collectEnforcers(
                                      RuleEnforcingContext context,
                                      Rule[] aRules,
                                      List<IRuleEnforcer> enforcers,
                                      List<IRuleEnforcer> additionalEnforcers,
                                      List<Rule> failedRules )
  {
    // All three output lists are cleared, so anything the caller put in them beforehand is
    // discarded.
    enforcers.clear();
    additionalEnforcers.clear();
    failedRules.clear();
    // The merge preference picks between one shared composite entry point and one entry point per
    // additional analyzer.
    if (context.getPreferences().isRulesMergeEnabled()) {
    	collectEnforcersWithRulesMerged(context, aRules, enforcers, additionalEnforcers, failedRules);
    } else {
    	collectEnforcersWithRulesNotMerged(context, aRules, enforcers, additionalEnforcers, failedRules);
    }
  }
  
  /**
   * Builds at most one main composite enforcer; every later composite rule and each distinct
   * additional analyzer becomes a sub enforcer of it.
   */
  private static void collectEnforcersWithRulesMerged( RuleEnforcingContext context,
                                                       Rule[] aRules,
                                                       List<IRuleEnforcer> enforcers,
                                                       List<IRuleEnforcer> additionalEnforcers,
                                                       List<Rule> failedRules )
  {
    CompositeRule traverseAllPathsMainRule = null;
    IRuleEnforcer traverseAllPathsMainRuleEnforcer = null;

    // Keyed by the analyzer's class name, so two rules returning different instances of the same
    // analyzer class share the first instance and its enforcer.
    Map<String, Pair<CompositeRule, IRuleEnforcer>> additionalAnalyzers
                                               = new HashMap<String, Pair<CompositeRule, IRuleEnforcer>>();
    // A linked set keeps insertion order and drops an enforcer added twice, so sub enforcers are
    // attached once each, in rule order.
    Set<IRuleEnforcer> subEnforcers = new LinkedHashSet<IRuleEnforcer>();
    for (int i = 0; i < aRules.length; i++) {
      Rule rule = aRules[i];
      try {
        // all composite sub rules are common for main composite rule
        // every other additional analyzer is used by performed composite sub analyzers in common
        IRuleEnforcer enforcer = rule.getEnforcer();
        CompositeRule additionalAnalyzer = rule.getAdditionalAnalyzer();
        IRuleEnforcer additionalAnalyzerEnforcer = null;
        if (additionalAnalyzer != null) {
          String sAdditionalRule = additionalAnalyzer.getClass().getTypeName();
          Pair<CompositeRule, IRuleEnforcer> pair = additionalAnalyzers.get(sAdditionalRule);
          // create one instance of additional analyzer
          if (pair == null) {
            // getEnforcer is called once per analyzer class; later rules reuse the cached
            // enforcer.
            additionalAnalyzerEnforcer = additionalAnalyzer.getEnforcer();
            additionalAnalyzers.put( sAdditionalRule, new Pair<CompositeRule, IRuleEnforcer>(
                                     additionalAnalyzer, additionalAnalyzerEnforcer ) );
          } else {
            // get previously created additional analyzer
            additionalAnalyzer = pair.getFirst();
            additionalAnalyzerEnforcer = pair.getSecond();
          }
          setCommonAnalyzer( enforcer, additionalAnalyzerEnforcer );
        }
        if (rule instanceof CompositeRule) { // composite rule as an entry point
          // Only the first composite rule becomes the main entry point; its choice decides where
          // later ones attach.
          if (traverseAllPathsMainRule == null) { // first or only one
            // The shared additional analyzer becomes the entry point and the composite rule itself
            // runs beneath it as a sub enforcer.
            if (additionalAnalyzer != null) { // use additional analyzer to make work simple
              traverseAllPathsMainRule = additionalAnalyzer;
              traverseAllPathsMainRuleEnforcer = additionalAnalyzerEnforcer;
              additionalEnforcers.add(enforcer);
              subEnforcers.add(enforcer);
            } else {
              traverseAllPathsMainRule = (CompositeRule)rule;
              traverseAllPathsMainRuleEnforcer = enforcer;
            }
            enforcers.add(traverseAllPathsMainRuleEnforcer);
          } else {
            // support the second set of additional rules
            if (additionalAnalyzerEnforcer != null
                && !subEnforcers.contains(additionalAnalyzerEnforcer)
                && !enforcers.contains(additionalAnalyzerEnforcer)) {
              subEnforcers.add(additionalAnalyzerEnforcer);
              additionalEnforcers.add(additionalAnalyzerEnforcer);
            }
            subEnforcers.add(enforcer);
            additionalEnforcers.add(enforcer);
          }
        } else {
          enforcers.add(enforcer);
        }
      } catch (Throwable e) { // skip failed rule
        Logger.INSTANCE.warn(e);
        failedRules.add(rule);
      }
    }
    // Null when no composite rule was seen or the first one failed; then subEnforcers is always
    // empty and nothing is attached.
    if (traverseAllPathsMainRuleEnforcer != null) { 
      // if composite rule is used, collected sub enforcers are attached to the main enforcer
      traverseAllPathsMainRuleEnforcer.getSubEnforcers().addAll(subEnforcers); 
    }
  }
  
  /**
   * Each rule with an additional analyzer calls getEnforcer on it again, so two rules sharing an
   * analyzer class get separate main enforcers.
   */
  private static void collectEnforcersWithRulesNotMerged( RuleEnforcingContext context,
                                                          Rule[] aRules,
                                                          List<IRuleEnforcer> enforcers,
                                                          List<IRuleEnforcer> additionalEnforcers,
                                                          List<Rule> failedRules )
  {
    for (Rule rule : aRules) {
      try {
        IRuleEnforcer enforcer = rule.getEnforcer();
        CompositeRule additionalAnalyzer = rule.getAdditionalAnalyzer();
        if (additionalAnalyzer != null) {
          IRuleEnforcer additionalAnalyzerEnforcer = additionalAnalyzer.getEnforcer();
          enforcers.add(additionalAnalyzerEnforcer);
          additionalEnforcers.add(enforcer);
          List<IRuleEnforcer> subEnforcers = new ArrayList<IRuleEnforcer>();
          subEnforcers.add(enforcer);
          additionalAnalyzerEnforcer.getSubEnforcers().addAll(subEnforcers);
          setCommonAnalyzer(enforcer, additionalAnalyzerEnforcer);
        } else {
          enforcers.add(enforcer);
        }
      } catch (Throwable e) { // skip failed rule
        Logger.INSTANCE.warn(e);
        failedRules.add(rule);
      }
    }
  }
  
  /**
   * Enforcers that do not implement the interface ignore the analyzer silently.
   */
  private static void setCommonAnalyzer(IRuleEnforcer enforcer, IRuleEnforcer additionalAnalyzerEnforcer) {
    if (enforcer instanceof IRequiringAdditionalAnalyzerRuleEnforcer) {
      ((IRequiringAdditionalAnalyzerRuleEnforcer)enforcer).setAdditionalAnalyzer(additionalAnalyzerEnforcer);
    }
  }

  /** Profiler meter for retrieving rule enforcers */
  private static final PerformanceMeter _RETRIEVE_RULE_ENFORCERS_METER =
    UProfiler.getMeter("RuleEnforcerRunner.retrieveRuleEnforcers");
}
