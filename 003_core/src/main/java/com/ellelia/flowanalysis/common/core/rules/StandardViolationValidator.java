package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.validator.UCfgValidator;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Valiates violations found during the static analysis process.
 * @see IViolationValidator
 */
public abstract class StandardViolationValidator implements IViolationValidator {

  /**
   * Denotes rule-enforcer that owns this validator.
   */
  private final IRuleEnforcer _enforcer;
  
  /**
   * Collects statistics about paths verifying.
   */
  private PerformanceMeter _pathsVerifyingPerformanceMeter = null;

  /**
   * Construct new instance for given rule enforcer.
   * @param enforcer rule enforcer.
   */
  protected StandardViolationValidator(IRuleEnforcer enforcer) {
    _enforcer = enforcer;
    _pathsVerifyingPerformanceMeter = URuleEnforcer.getMeter(_enforcer, "validation"); //$NON-NLS-1$
  }

  /**
   * When one-element-path violations are not to be completed and early notification is on, they
   * are reported at once and removed from the list, so only the rest go on to path validation.
   */
  public final void validate(List<Violation> violations) {
    if (!_enforcer.getContext().completeOneElementPathViolations()) {
      for (Iterator<Violation> itViolations = violations.iterator(); itViolations.hasNext();) {
        Violation violation = itViolations.next();
        if (violation.isOneElementPathViolation() && notifyAboutFoundViolations()) {
          _enforcer.notifyViolationFound(violation);
          itViolations.remove();
        }
      }
    }
    // An empty list, either from the start or after the removals above, skips the meters and the
    // completer altogether.
    if (violations.isEmpty()) {
      return;
    }
    // Both meters are stopped in the finally block, so a failing validation still closes the
    // timing.
    _TOTAL_COMPLETION.start();
    _pathsVerifyingPerformanceMeter.start();
    try {
      performValidation(violations);
    }
    finally {
      _pathsVerifyingPerformanceMeter.stop();
      _TOTAL_COMPLETION.stop();
    }
  }
  
  public boolean validate(IControlFlowElement element) {
    // An unprocessed code element fails validation unless its kind is 2 and assembly code
    // reporting is enabled; only that one case goes on to the control flow graph check.
    if (element instanceof IUnprocessedCodeElement && 
        (((IUnprocessedCodeElement)element).getKind() != 2 || 
         _enforcer.getContext().getPreferences().isAssemblyCodeReportingDisabled())) {
      Logger.INSTANCE.debug("Validation error: unprocessed code element found."); //$NON-NLS-1$
      return false;
    }

    // A non-null result is the reason the element is invalid; it is logged and validation fails.
    String sTemp = UCfgValidator.validateCfe(element.getCfg(), element);
    if (sTemp != null) {
      Logger.INSTANCE.debug(sTemp);
      return false;
    }
    return true;
  }

  private void performValidation(List<Violation> violations) {
    int numViolations = violations.size();

    // in each instruction, a special response: CANCEL_PATH_INVALID
    // means: no need even to try to check statuses
    // null here means 'not known yet'
    List<Set<PathBuildingInstruction>> listOfResponseSets = new ArrayList<Set<PathBuildingInstruction>>();

    // Entry i of the response list belongs to violation i. A violation with an invalid element
    // gets the fixed CANCEL_PATH_INVALID status here, and null means its status is not known yet.
    for (int i = 0; i < numViolations; i++) {
      if (!validateCFEs(violations.get(i))) {
        // one element is invalid: swallow the path and proceed directly to results analyses
        listOfResponseSets.add(Collections.singleton(PathBuildingInstruction.CANCEL_PATH_INVALID));
      }
      else {
        listOfResponseSets.add(null);
      }
    }

    IPathBeginningCompleter pathBeginningCompleter = getPathBeginningCompleter();

    // Without a completer every pending violation gets an empty status set, so checkViolations
    // reports only those already marked invalid, and the rest are then notified as found.
    if (pathBeginningCompleter == null) {
      // No completer was found, so any must't be incomplete
      for (int i = 0; i < listOfResponseSets.size(); i++) {
        if (listOfResponseSets.get(i) == null) {
          listOfResponseSets.set(i, new HashSet<PathBuildingInstruction>());
        }
      }
      checkViolations(violations, listOfResponseSets);
      if (notifyAboutFoundViolations()) {
        List<Violation> foundViolations = new ArrayList<Violation>();
        for (int i = 0; i < numViolations; i++) {
          if (listOfResponseSets.get(i).isEmpty()) {
            foundViolations.add(violations.get(i));
          }
        }
        notifyViolationsFound(foundViolations);
      }
      return;
    }

    //preparing array of listeners to choose those ones for active verifying

    final IPathBuilderListener[] responseListeners = new IPathBuilderListener[numViolations];
    int listenerCount = 0;    // how many path-verifying listeners there are

    for (int i = 0; i < numViolations; i++) {
      if (listOfResponseSets.get(i) == null) { // there is no information yet
        final Set<PathBuildingInstruction> c = new HashSet<PathBuildingInstruction>();
        listOfResponseSets.set(i, c);

        // Each listener writes into its own violation's status set, so cancellations during path
        // completion end up on the right violation.
        responseListeners[i] = new PathBuilderListener() {
          public void pathBuildingCancelled(
              IPathGrowthListener cancellingValidator,
              PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {

            c.add(cancellingStatus);
          }

          public void pathCancelled(FlowPath path,
              IPathGrowthListener cancellingValidator,
              PathBuildingInstruction cancellingStatus) {

            c.add(cancellingStatus);
          }
        };

        listenerCount++;
      }
    }

    // Only violations with a listener are passed to the completer. Index j of the shorter arrays
    // maps back to the j-th non-null entry of responseListeners. For example, with listeners at 0
    // and 2, index 1 maps to violation 2.
    Violation[] truncatedViolationsArray = new Violation[listenerCount];
    IPathBuilderListener[] truncatedListenersArray = new IPathBuilderListener[listenerCount];
    int index = 0;
    for (int i = 0; i < numViolations; i++) {
      if (responseListeners[i] != null) {
        truncatedViolationsArray[index] = violations.get(i);
        truncatedListenersArray[index] = responseListeners[i];
        index++;
      }
    }

    Collection<IViolation> violationListWithPath = null;
    violationListWithPath = pathBeginningCompleter.completePath(truncatedViolationsArray,
        truncatedListenersArray);  // the path is found here ...

    // now read the listeners info to get statuses

    if (violationListWithPath == null) {
      // No full path found
      for (int i = 0; i < numViolations; i++) {
        if (responseListeners[i] != null) {
          listOfResponseSets.get(i).add(PathBuildingInstruction.CANCEL_PATH_INFEASIBLE);
          // but we don't check the info that this is for the given violation's
          // completion tracking,
          // the dedicated listeners take care of it
        }
      }
      checkViolations(violations, listOfResponseSets);
      return;
    }
    else {
      // A path was found
      index = 0;

      // index walks the shorter array in step with i, and it only advances where a listener
      // exists, which keeps the two arrays aligned.
      for (int i = 0; i < numViolations; i++) {
        if (responseListeners[i] != null) {
          if (!violationListWithPath.contains(truncatedViolationsArray[index])) {
            // Incorrect completion state was reported
            if (listOfResponseSets.get(i).isEmpty()) {
              listOfResponseSets.get(i).add(PathBuildingInstruction.CANCEL_PATH_INFEASIBLE);
            }
          }
          else {
            // Completion succeeded, so any statuses recorded along the way are dropped and an
            // empty set marks the violation as valid.
            listOfResponseSets.set(i, new HashSet<PathBuildingInstruction>());
            // this mean the path will not be broken
          }
          index++;
          // matching the violation and its completion state if successful listener was set
        }
      }
      checkViolations(violations, listOfResponseSets);
    }
  }

  /**
   * Notifies all violations about found.
   * @param violations violations to check.
   */
  private void notifyViolationsFound(List<Violation> violations) {
    for (IViolation violation : violations) {
      getEnforcer().notifyViolationFound(violation);
    }
  }

  /**
   * Returns path-beginning completer.
   * @return path-beginning completer or null if there is no completer capable of completing found violations.
   */
  protected abstract IPathBeginningCompleter getPathBeginningCompleter();

  /**
   * Returns <b>true</b> if an until this moment found (not completed on the "collect" stage)
   * {@link Violation} should be presented to the user faster - soon after 2nd phase.<br>
   * Returns <b>false</b> if violations of this kind should be shown only after complete path verification on 3rd phase.<br>
   * The default implementation returns <b>true</b>.<br>
   * Subclasses may overwrite this method and implement a custom decision mechanism.
   * @return <b>true</b> if an until this moment found and not completed but not disproved violation should be shown faster to the user.
   */
  public boolean notifyAboutFoundViolations() {
    return true;
  }
  
  /**
   * Method called to get information if invalid violation should be presented to the user.<br>
   * The default implementation returns <b>true</b>.<br>
   * Subclasses may overwrite this method and implement a custom decision mechanism.<br>
   * 
   * @param violation invalid violation
   * @param validationStatuses violation validation statuses
   * @return result of check if invalid violation should be presented to the user
   */
  protected boolean shouldHideInvalid(Violation violation, Set<PathBuildingInstruction> validationStatuses) {
    return true;
  }

  /**
   * Checks if obtained information invalidates found violations.
   * @param violations violations to check.
   * @param results list of results of validation for each violation.
   */
  private void checkViolations(List<Violation> violations, List<Set<PathBuildingInstruction>> results) {
    // results must have one entry per violation, and every entry must be non-null by now. An empty
    // set means the violation is valid and it is skipped.
    int lenresults = violations.size();
    for (int i = 0; i < lenresults; i++) {
      Set<PathBuildingInstruction> result = results.get(i);
      if (!result.isEmpty()) {
        Violation violation = violations.get(i);
        String sValidationStatus = PathBuildingInstruction.combineStatusDescriptions(result);
        // Log incomplete path information.
        StringBuilder s = new StringBuilder("Violation validation finished with: "); //$NON-NLS-1$
        s.append(sValidationStatus);
        s.append(" for rule " + violation.getRuleEnforcer().getDescriptor().getRuleDescription().getRuleId()); //$NON-NLS-1$
        s.append(" for violation point: " + violation.getEnd().getPathElement()); //$NON-NLS-1$
        Logger.INSTANCE.info(s.toString());

        // Despite the name, a true result here makes the violation be reported, carrying its
        // validation string.
        if (shouldHideInvalid(violation, result)) {
          violation.setValidationString(sValidationStatus);
          getEnforcer().notifyViolationFound(violation);
        }
      }
    }
  }

  private boolean validateCFEs(Violation violation) {
    // Only the beginning of the path is checked; a single invalid element rejects the whole
    // violation.
    Iterator itPathElems = violation.getBeginning().iterator();
    while (itPathElems.hasNext()) {
      IPathElement pathElement = (IPathElement)itPathElems.next();
      if (!validate(pathElement.getCfgElement())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns rule enforcer.
   * @return rule enforcer.
   */
  protected final IRuleEnforcer getEnforcer() {
    return _enforcer;
  }
  
  private static final PerformanceMeter _TOTAL_COMPLETION = UProfiler.getMeter( "Total path verifying" ); //$NON-NLS-1$
}
