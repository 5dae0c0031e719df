package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathLengthValidator;
import com.ellelia.flowanalysis.common.core.checker.PathBuilderFactory;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds the rule enforcers retrieved for one analysis run and sets them up with the
 * {@link RuleEnforcingContext}: each enforcer gets its own path-building environment and shares
 * the path builder factory and the rule runner factory of the context. Subclasses decide which
 * enforcers are retrieved.
 */
public class RuleEnforcerRetriever {

  private final RuleEnforcingContext _context;

  /** Main enforcers, the entry points of the analysis. */
  private IRuleEnforcer[] _ruleEnforcers = IRuleEnforcer.EMPTY;

  /** Enforcers run beneath a main enforcer as its sub enforcers. */
  private IRuleEnforcer[] _additionalRuleEnforcers = IRuleEnforcer.EMPTY;

  private boolean _bInitialized = false;

  protected RuleEnforcerRetriever(RuleEnforcingContext context) {
    _context = context;
  }

  public final RuleEnforcingContext getContext() {
    return _context;
  }

  /**
   * The array is kept as given. Set it before the first getter call, because enforcers set later
   * are never initialized.
   */
  protected final void setRuleEnforcers(IRuleEnforcer[] ruleEnforcers) {
    _ruleEnforcers = ruleEnforcers;
  }

  protected final void setAdditionalRuleEnforcers(IRuleEnforcer[] additionalRuleEnforcers) {
    _additionalRuleEnforcers = additionalRuleEnforcers;
  }

  /**
   * @return the main enforcers, initialized with the context
   */
  public final IRuleEnforcer[] getRuleEnforcers() {
    initializeEnforcers();
    return _ruleEnforcers;
  }

  /**
   * @return the additional (sub) enforcers, initialized with the context
   */
  public final IRuleEnforcer[] getAdditionalRuleEnforcers() {
    initializeEnforcers();
    return _additionalRuleEnforcers;
  }

  /**
   * Initializes every enforcer once. Additional enforcers go first, because a main enforcer
   * collects what it needs from its sub enforcers while it is initialized.
   */
  private synchronized void initializeEnforcers() {
    if (_bInitialized) {
      return;
    }
    // The flag is set before setup begins. A call made again on this thread during setup (the lock
    // is reentrant), or any later call, returns at once and never initializes again.
    _bInitialized = true;
    IFAPreferences preferences = _context.getPreferences();
    // One path builder factory and one path length validator are shared by every enforcer of this
    // retriever.
    IPathBuilderFactory pathBuilderFactory =
      new PathBuilderFactory(_context.getListenersFactory(), _context.getProgressMonitor(), preferences,
                             new PathLengthValidator(preferences.getMaxPathLength()));
    // An identity map means an enforcer listed twice, or listed in both arrays, is initialized
    // only once, whatever its equals says.
    Map<IRuleEnforcer, Boolean> initialized = new IdentityHashMap<IRuleEnforcer, Boolean>();
    for (IRuleEnforcer enforcer : _additionalRuleEnforcers) {
      initializeEnforcer(enforcer, pathBuilderFactory, initialized);
    }
    for (IRuleEnforcer enforcer : _ruleEnforcers) {
      initializeEnforcer(enforcer, pathBuilderFactory, initialized);
    }
  }

  private void initializeEnforcer(IRuleEnforcer enforcer, IPathBuilderFactory pathBuilderFactory,
                                  Map<IRuleEnforcer, Boolean> initialized) {
    // put returns the earlier value, which is non-null only for an enforcer already handled.
    if (initialized.put(enforcer, Boolean.TRUE) != null) {
      return;
    }
    // Simulation based enforcers build paths guided by the simulated values.
    PathBuildingEnvironment environment = _context.getPathBuildingEnvironmentFactory()
      .getUniquePathBuildingEnvironment(enforcer instanceof SimulationBasedRuleEnforcer,
                                        enforcer.getMethodInfoProvider());
    enforcer.initialize(_context.getRuleCheckingContext(), environment, pathBuilderFactory,
                        _context.getRuleRunnerFactory());
  }
}
