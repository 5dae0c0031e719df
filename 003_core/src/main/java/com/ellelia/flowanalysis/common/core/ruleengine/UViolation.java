/*
 * Static helpers that decide whether a violation is infeasible and convert an IViolation into an
 * FAViolation for reporting. A violation counts as infeasible when it has a validation string, but
 * checkInfeasibility still keeps it when the enforcer's preferences ask to show infeasible paths.
 * getFAViolationWithValidation validates the single violation with a NoPathCompletingValidator,
 * filters it by feasibility, then converts it through getFAViolation. getFAViolation registers
 * each built result with the detailed info dumper and returns null on a presentation failure.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.checker.DetailedViolationInfoDumper;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.FlowAnalysisViolationBuilder;
import com.ellelia.flowanalysis.common.core.checker.internal.RuleEnforcerListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NoPathCompletingValidator;
import com.ellelia.flowanalysis.common.core.rules.RuleCheckingContext;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.logging.api.ParasoftLevel;

import java.util.Arrays;

public class UViolation {

  // static class
  private UViolation() {/**/}
  
  /**
   * Any non-null validation string, whatever its content, makes the violation infeasible.
   */
  public static boolean isInfeasible(IViolation violation) {
    return violation.getValidationString() != null;
  }
  
 
	public static void handlePresentationException(IViolation violation, PresentationException e) {
    // Presentation failures of infeasible violations are dropped without logging; only feasible
    // ones are reported at warning level.
    if (!isInfeasible(violation)) {
      ParasoftRuntimeException.handleException(Logger.INSTANCE, e, ParasoftLevel.WARN);
    }
	}  

  /** 
   * Checks whether the Violation is feasible and returns the violation for forwarding it to UI
   * 
   * @param violation
   * @param enforcer
   */
  public static FAViolation getFAViolationWithValidation(Violation violation, IRuleEnforcer enforcer) {
    // Validate the violation to detect infeasible paths.
    new NoPathCompletingValidator(enforcer, false).validate(Arrays.asList(new Violation[] {violation}));
    
    // Skip infeasible violations unless they should be shown
    if (!checkInfeasibility(violation)) {
      if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
        Logger.INSTANCE.debug(UFormat.format("Violation processing canceled due to infeasibility!\n{0}", new Object[] {violation}));
      }
      return null;
    }
    
    FAViolation resultViolation = getFAViolation(violation);
    if (resultViolation != null) {
      RuleEnforcerListener.debugLogViolation(resultViolation, violation);
    }
    return resultViolation;
	}
  
  /**
   * A true result means keep the violation: either infeasible paths are to be shown, or this
   * violation has no validation string.
   */
  public static boolean checkInfeasibility(IViolation originalViolation) {
    IRuleEnforcer ruleEnforcer = originalViolation.getRuleEnforcer();
    RuleCheckingContext context = ruleEnforcer.getContext();
    // check infeasiblitity only if skipping of infeasible flow warnings is set to true
    return context.getPreferences().isShowInfeasiblePaths() || !UViolation.isInfeasible(originalViolation);
  }
 
  public static FAViolation getFAViolation(IViolation violation) {
    FAViolation resultViolation;
    try {
      resultViolation = FlowAnalysisViolationBuilder.createResultFAViolation(violation);
      // A null from the builder is returned as is, without registering anything with the dumper.
      if(resultViolation == null) {
        return null;
      }
    }
    catch (PresentationException e) {
      handlePresentationException(violation, e);
      return null;
    }
    
    // Reached only for a successfully built result, so the dumper never receives a null
    // FAViolation.
    DetailedViolationInfoDumper.getInstance().addViolation(violation, resultViolation);

    return resultViolation;
  }

  /**
   * Shared zero-length array.
   */
  public final static IViolation[] EMPTY = new IViolation[0];
  
  
}
