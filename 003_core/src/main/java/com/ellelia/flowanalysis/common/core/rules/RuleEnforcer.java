/*
 * Base for rule checks that search a control flow element for violations, collect them per
 * suspicious point, validate them and pass them to a listener. initialize must run first, because
 * enforce uses the context, meters and time validator it stores. enforce runs the subclass search
 * in enforce0 under profiling and error logging, and always calls finalizeEnforce afterwards. For
 * each suspicious point, notifySuspiciousPointFound clears the collected list, reportViolation
 * adds to it, and notifySuspiciousPointAnalysisFinished validates and clears it. Listener,
 * finalize and point events are passed on to the sub enforcers; the static helpers format error
 * messages and mark violations whose pattern has unfilled placeholders.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.id.IdCalculator;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.DummyValidator;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.ITimeValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.TimeValidator;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class RuleEnforcer implements IRuleEnforcer {

  protected RuleEnforcer(ParameterizableMap parameters) {
    // The enforcer keeps its own ParameterizableMap, filled by copyFrom from the caller's map,
    // rather than holding the caller's map object.
    _parameters = new ParameterizableMap();
    _parameters.copyFrom(parameters);
  };

  protected RuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    this(parameters);
    _descriptor = descriptor;
  }

  @Override
  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  @Override
  public boolean canContainSuspiciousPoint(IModelMethod method) {
    return true;
  }

  /**
   * An exception from the subclass check is logged as an error and the element is treated as not
   * suspicious, so callers get false instead of an exception.
   */
  public final boolean canBeSuspiciousPoint(IPathElement element) {
    try {
      return canBeSuspiciousPointImpl(element);
    }
    catch (Exception e) {
      Logger.INSTANCE.error("Exception in canBeSuspiciousPoint()", e);
      return false;
    }
  }

  abstract protected boolean canBeSuspiciousPointImpl(IPathElement element);

  public boolean allowOverridingMethodsForSuspiciousPoint() {
    return false;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Provides access to enforcer parameters.
   */
  public final ParameterizableMap getRuleParameters() {
    return _parameters;
  }

  /**
   * Checks if the enforcer should report violations that could not be validated.
   */
  public final boolean reportUnvalidatedViolations() {
    // Worked out on the first call and cached. Rules that don't use violation validation always
    // report; the others read PARAM_REPORT_UNVALIDATED_VIOLATIONS once, so parameter changes after
    // the first call are not seen.
    if (_reportUnvalidatedViolations == null) {
      if (getDescriptor().usesViolationValidation())
        _reportUnvalidatedViolations = _parameters.getBooleanValue(PARAM_REPORT_UNVALIDATED_VIOLATIONS);
      else
        _reportUnvalidatedViolations = Boolean.TRUE;
    }
    return _reportUnvalidatedViolations.booleanValue();
  }

  /**
   * The same listener is set on every sub enforcer, so violations from nested checks reach this
   * one listener.
   */
  public final void setListener(IRuleListener listener) {
    _listener = listener;
    for (IRuleEnforcer subEnforcer : _subEnforcers) {
      subEnforcer.setListener(listener);
    }
  }

  public final IRuleListener getListener() {
    return _listener;
  }

  /**
   * Stores the context and environment and sets up the time validator and the meters that enforce
   * starts and stops; calling enforce before this leaves those fields null.
   */
  public void initialize(RuleCheckingContext context, PathBuildingEnvironment environment, IPathBuilderFactory forwardPathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory) {
    // can be extended in children if needed

    _context = context;
    _pathBuildingEnvironment = environment;

    int timeoutTime = context.getHotSpotTimeoutTimeValue();
    int timeoutTicks = context.getHotSpotTimeoutTicksValue();

    // Timing is off through DummyValidator only when both values are -1; if just one of them is
    // -1, TimeValidator still receives that -1.
    if (timeoutTime == -1 && timeoutTicks == -1)
      _timeValidator = DummyValidator.INSTANCE;
    else
      _timeValidator = new TimeValidator(timeoutTime, timeoutTicks);

    _overallMeter = URuleEnforcer.getRuleMeter(this);
    _violationSearchMeter = URuleEnforcer.getViolationSearchMeter(this);
  }

  public final RuleCheckingContext getContext() {
    return _context;
  }

  public final PathBuildingEnvironment getPathBuildingEnvironment() {
    return _pathBuildingEnvironment;
  }

  /**
   * Returns a tailored error message.
   * 
   * @param violation violation
   * @param pointTrackedVariables tracked variables description inserted into the message
   * @return string containing error message.
   */
  public String getErrorMessage(IViolation violation, String pointTrackedVariables) {
    // By default the pattern is returned unformatted; only subclasses that turn this switch on get
    // placeholders {0} to {2} filled.
    if (!shouldInsertPointTrackedVariablesToErrorMessage()) {
      return violation.getErrorMessagePattern();
    }

    // Slot 0 holds the tracked variables, slot 1 the cause message and slot 2 the violation point
    // message; slots 1 and 2 stay null when the path has no state.
    String[] messageParams = new String[] {
        pointTrackedVariables, null, null };

    // The flow path state is cast to SimulationBasedRuleEnforcer.RuleState, so this path expects
    // states of that type.
    SimulationBasedRuleEnforcer.RuleState state = (SimulationBasedRuleEnforcer.RuleState) violation.getPath().getFlowPath().getState();

    if (state != null) {
      String causeMessage = state.getCauseMessage();
      if (causeMessage == null) {
        // getDefaultCauseMessage returns null in this class, so without an override a missing
        // cause still leaves slot 1 null; the same holds for slot 2.
        causeMessage = getDefaultCauseMessage();
      }
      messageParams[1] = causeMessage;

      String violationPointMessage = state.getViolationPointMessage();
      if (violationPointMessage == null) {
        violationPointMessage = getDefaultViolationPointMessage();
      }
      messageParams[2] = violationPointMessage;
    }

    // Example: with no state the params are {vars, null, null}; a pattern using {1} then fails
    // isMessageCorrect, and the violation gets the #BADMSG marker in its validation string.
    return getErrorMessage(violation, messageParams);
  }

  /**
   * Returns the default cause message used when the rule state provides none.
   */
  public String getDefaultCauseMessage() {
    return null;
  }

  /**
   * Returns the default violation point message used when the rule state provides none.
   */
  public String getDefaultViolationPointMessage() {
    return null;
  }

  /**
   * Returns the {@link IMethodInfoProvider} of this enforcer's rule descriptor.
   */
  public IMethodInfoProvider getMethodInfoProvider() {
    return this.getDescriptor().getMethodInfoProvider();
  }

  // /////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Seeks violations for the given control flow element and finalizes the enforcement afterwards.
   */
  public final void enforce(IControlFlowElement cfe, IProgressMonitor progressMonitor) {
    // start overall enforcer profiling
    _overallMeter.start();
    // Both meters cover the whole call, finalizeEnforce included. The search phase then gets 100
    // minus the hot spot timeout validation part; for example, a validation part of 30 leaves 70.
    _TOTAL_ENFORCING.start();

    // start violation search phase
    _timeValidator.startViolationSearchPhase(getDescriptor(), cfe, 100 - _context.getHotSpotTimeoutValidationPart());
    // Any Throwable from the search, Errors included, is logged as a warning with the rule id and
    // not rethrown.
    try {
      enforce0(cfe, progressMonitor);
    }
    catch (Throwable thr) {
      Logger.INSTANCE.warn("Rule " + getDescriptor().getRuleDescription().getRuleId() + " enforce unexpected error", thr);
    }
    finally {
      // finalizeEnforce runs even after a failed search, and its own failures are also only
      // logged; the inner finally stops both meters in every case.
      try {
        finalizeEnforce();
      } catch (Throwable thr) {
        Logger.INSTANCE.warn("Rule " + getDescriptor().getRuleDescription().getRuleId() + " finalizing enforce unexpected error", thr);
      }
      finally {
        // finish enforcer profiling
        _overallMeter.stop();
        _TOTAL_ENFORCING.stop();
      }
    }
  }

  abstract protected void enforce0(IControlFlowElement cfe, IProgressMonitor progressMonitor);

  /**
   * The default only passes the call on to every sub enforcer, so an override that skips super
   * leaves them unfinalized.
   */
  public void finalizeEnforce() {
    for (final IRuleEnforcer enforcer : _subEnforcers) {
      enforcer.finalizeEnforce();
    }
  }

  /**
   * Should be called in rule checker when violation point is reached.
   */
  public final void reportViolation(IViolation reportedViolation) {
    // Holds the violation until notifySuspiciousPointAnalysisFinished validates it; the cast means
    // only Violation instances are accepted.
    _foundViolations.add((Violation) reportedViolation);
  }

  /**
   * Should be called in rule checker after a detection of a violation.
   */
  public final boolean notifyViolationFound(IViolation violation) {
    // A RuntimeException from the listener is logged and turned into false, with the violation
    // text logged only in debug verbose mode; Errors still propagate.
    try {
      notifyViolationFoundUnsafe(violation);
      return true;
    }
    catch (RuntimeException exception) {
      if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
        Logger.INSTANCE.warn(UFormat.format("Error in notifyViolationFound(..) for violation: {0}", new Object[] {
            violation
        }), exception);
      }
      else {
        Logger.INSTANCE.warn("Error in notifyViolationFound(..)", exception);
      }
      return false;
    }
  }

  /**
   * Listener exceptions pass through, and the notify meter stops either way; setListener must have
   * been called first.
   */
  public final void notifyViolationFoundUnsafe(IViolation violation) {
    _TOTAL_NOTIFY.start();
    try {
      _listener.violationFound(violation);
    }
    finally {
      _TOTAL_NOTIFY.stop();
    }
  }

  /**
   * New marker found hook method. May be used to perform initialization before marker analysis
   */
  public void notifySuspiciousPointFound(IControlFlowElement suspiciousPoint, FlowPath suspiciousPath) {
    // Order matters: the subclass hook runs first, then violations left from the previous point
    // are dropped, then the incremental environment and the sub enforcers that are RuleEnforcer
    // instances are told about the new point.
    notifySuspiciousPointFound0(suspiciousPoint, suspiciousPath);

    // clear information about found violations
    _foundViolations.clear();

    getPathBuildingEnvironment().getIncrementalAnalysisEnvironment().hotSpotFound();

    for (final IRuleEnforcer enforcer : _subEnforcers) {
      if (enforcer instanceof RuleEnforcer) {
        ((RuleEnforcer) enforcer).notifySuspiciousPointFound(suspiciousPoint, suspiciousPath);
      }
    }
  }

  /**
   * Invoked after the suspicious point analysis; validates the violations collected for the point
   * and notifies the sub enforcers.
   */
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    // The completion phase is timed apart from the search phase started in enforce. The finally
    // block makes sure the incremental environment hears that the hot spot ended even when
    // validation throws; that exception then skips the sub enforcers and IdCalculator.
    try {
      // start time validation check for the completion phase
      _timeValidator.startViolationCompletionPhase();

      completeFoundViolations();
    }
    finally {
      getPathBuildingEnvironment().getIncrementalAnalysisEnvironment().hotSpotAnalysisFinished();
    }

    for (final IRuleEnforcer enforcer : _subEnforcers) {
      if (enforcer instanceof RuleEnforcer) {
        ((RuleEnforcer) enforcer).notifySuspiciousPointAnalysisFinished(suspiciousPoint);
      }
    }

    IdCalculator.get().suspiciousPointAnalysisFinished();
  }

  public static String getErrorMessage(IViolation violation, Object[] aMessageParams) {
    return getErrorMessage(violation, violation.getErrorMessagePattern(), aMessageParams);
  }

  /**
   * A pattern that uses a placeholder whose parameter is null marks the violation: #BADMSG is
   * appended to its validation string, or becomes the whole string when there is none, and is
   * never added twice. The message is still formatted and returned.
   */
  public static String getErrorMessage(IViolation violation, String sErrorMessagePattern, Object[] aMessageParams) {
    if (!isMessageCorrect(sErrorMessagePattern, aMessageParams)) {
      String validationString = violation.getValidationString();
      if (validationString != null) {
        if (!StringUtil.isSubString(validationString, _BADMSG_INFEASIBLE_SUFFIX, true)) {
          violation.setValidationString(validationString + _BADMSG_INFEASIBLE_SUFFIX);
        }
      }
      else {
        violation.setValidationString(_BADMSG_INFEASIBLE_SUFFIX);
      }
    }
    return UFormat.format(sErrorMessagePattern, aMessageParams);
  }

  /**
   * Returns the violation validator of this enforcer, creating it on first use.
   * 
   * @return violation validator
   */
  public final IViolationValidator getViolationValidator() {
    // Created on the first call through the subclass factory and reused after that.
    if (_violationValidator == null)
      _violationValidator = createViolationValidator();
    return _violationValidator;
  }

  /**
   * Indicates if user specified an aggressive mode.
   */
  public final boolean isAggressiveMode() {
    // A missing aggressiveMode parameter counts as false.
    return Boolean.TRUE.equals(_parameters.getBooleanValue("aggressiveMode"));
  }

  protected final ITimeValidator getTimeValidator() {
    return _timeValidator;
  }

  public boolean usesSlices() {
    return false;
  }

  abstract protected IViolationValidator createViolationValidator();

  protected void notifySuspiciousPointFound0(IControlFlowElement suspiciousPoint, FlowPath suspiciousPath) {
  }

  /**
   * Validates the violations found for the current suspicious point and clears them.
   */
  private void completeFoundViolations() {
    try {
      // The list is cleared even when validation throws, so the next suspicious point starts with
      // no leftover violations.
      getViolationValidator().validate(_foundViolations);
    }
    finally {
      _foundViolations.clear();
    }
  }

  /**
   * Returns false when the placeholder of a null parameter appears in the pattern. Example: params
   * {"x", null} give false with "Use {0} at {1}" and true with "Use {0}"; placeholders beyond the
   * array length are not checked.
   */
  protected static boolean isMessageCorrect(String sErrorMessagePattern, Object[] aMessageParams) {
    for (int i = 0; i < aMessageParams.length; i++) {
      if (aMessageParams[i] == null) {
        if (sErrorMessagePattern.indexOf("{" + i + '}') >= 0) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean shouldBuildLinearPathBeforeSuspiciousPoint() {
    return true;
  }

  public List<IRuleEnforcer> getSubEnforcers() {
    return _subEnforcers;
  }

  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return false;
  }

  protected final PerformanceMeter getViolationSearchMeter() {
    return _violationSearchMeter;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Rule parameter for reporting violations that cannot be validated.
   */
  public static final String PARAM_REPORT_UNVALIDATED_VIOLATIONS = "reportUnvalidatedViolations";

  /**
   * Marker added to a violation's validation string when its message pattern has an unfilled
   * placeholder.
   */
  protected static final String _BADMSG_INFEASIBLE_SUFFIX = "#BADMSG";

  // total enforcer profiler
  private static final PerformanceMeter _TOTAL_ENFORCING = UProfiler.getImportantMeter("RuleEnforcer.enforce");
  // profiler for sending notification about violation to the listener
  private static final PerformanceMeter _TOTAL_NOTIFY = UProfiler.getMeter("RuleEnforcer.notifyViolationFound");

  private IRuleListener _listener = null;
  /**
   * Null until reportUnvalidatedViolations first computes it.
   */
  private Boolean _reportUnvalidatedViolations;

  private IViolationValidator _violationValidator = null;

  // overall performance meter
  private PerformanceMeter _overallMeter = null;
  private PerformanceMeter _violationSearchMeter = null;

  private PathBuildingEnvironment _pathBuildingEnvironment = null;
  private RuleCheckingContext _context = null;

  /**
   * DummyValidator when both hot spot timeouts are -1, otherwise a TimeValidator; null before
   * initialize.
   */
  private ITimeValidator _timeValidator = null;

  /**
   * Cleared both when a new point is found and after validation, whether or not validation
   * succeeds.
   */
  protected final ArrayList<Violation> _foundViolations = new ArrayList<Violation>(); // Found violations for the single hot spot

  private ParameterizableMap _parameters = null;

  private IRuleDescriptor _descriptor = null;

  /**
   * Receives listener, finalize and suspicious point events from this enforcer; getSubEnforcers
   * returns this list itself, not a copy.
   */
  private List<IRuleEnforcer> _subEnforcers = new ArrayList<IRuleEnforcer>();

}
