/*
 * Receives rule engine callbacks and routes data to per-rule collectors in the shared
 * RuleEnforcerDataPack, looked up by rule id. A found violation is converted to an FAViolation
 * while a profiling meter runs. It is dropped if conversion yields null or the infeasibility check
 * fails. Otherwise it is optionally dumped to the debug log and passed to ruleEnforcerDataFound
 * under its rule id. Both callbacks therefore end in processData.
 */
package com.ellelia.flowanalysis.common.core.checker.internal;

import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.ViolationDumper;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

public class RuleEnforcerListener implements IRuleListener {

  private final RuleEnforcerDataPack _ruleEnforcerDataPack;

  public RuleEnforcerListener(final RuleEnforcerDataPack ruleEnforcerDataPack) {

    _ruleEnforcerDataPack = ruleEnforcerDataPack;
  }

  @Override
  public void ruleEnforcerDataFound(final String sRuleId, final Object ruleData) {

    // The result is used without a null check, so the pack must return data for every rule id it
    // receives.
    _ruleEnforcerDataPack.getRuleEnforcerData(sRuleId).processData(ruleData);
  }

  @Override
  public final void violationFound(final IViolation violation) {

    final FAViolation resultViolation;
    // Stopping in finally keeps the meter balanced even when conversion throws.
    try {
      _PROFILER.start();

      resultViolation = UViolation.getFAViolation(violation);
    }
    finally {
      _PROFILER.stop();
    }
    if (resultViolation == null) {
      return;
    }
    // A false result discards the violation. The check runs after conversion, so time spent
    // converting dropped violations is still measured.
    if (!UViolation.checkInfeasibility(violation)) {
      if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
        Logger.INSTANCE.debug(UFormat.format("Violation processing canceled due to infeasibility!\n{0}", new Object[] { violation }));
      }
      return;
    }

    debugLogViolation(resultViolation, violation);

    ruleEnforcerDataFound(resultViolation.getRuleId(), resultViolation);
  }

  public static void debugLogViolation(final FAViolation violation, final IViolation originalViolation) {

    // The dump is built only with verbose debug logging on, so normal runs skip the formatting
    // work.
    if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
      StringBuilder sb = new StringBuilder("VIOLATION FOUND: ");
      new ViolationDumper(true, true).dump(violation, sb);
      sb.append(IStringConstants.LINE_SEPARATOR).append(originalViolation);
      Logger.INSTANCE.debug(sb.toString());
    }
  }

  /**
   * One meter is shared by all listener instances.
   */
  private static final PerformanceMeter _PROFILER = UProfiler.getMeter("FA violation building");

}
