/*
 * Decides whether flow analysis may run under the license service of a given context, and both
 * checks return true right away during unit testing. The service check accepts either the
 * "Flow-Analysis" or the "Flow-Analysis-Data" feature. The configuration check needs exactly one
 * feature, chosen by the global UTA property. When the needed feature is missing and a console is
 * given, it writes a high-severity message, and in rules mode it also reports a setup problem
 * listing the enabled rule ids.
 */
package com.ellelia.flowanalysis.common.core.license;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.util.FASetupProblem;
import com.ellelia.flowanalysis.common.core.util.URules;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.List;

public class UFALicense {
  public static boolean isFlowAnalysisServiceLicensed(IParasoftServiceContext ctx) {
    if(UTesting.isUnitTesting()) {
      return true;
    }
    
    ILicenseService licenseService = ServiceUtil.getLicenseService(ctx);
    // A missing license service counts as unlicensed rather than failing.
    return licenseService != null
        && (licenseService.isEnabled("Flow-Analysis") || licenseService.isEnabled("Flow-Analysis-Data"));
  }

  public static boolean isFlowAnalysisConfigurationLicensed(IParasoftServiceContext ctx, IConsole out, String sAnalyzerName,
      List<Rule> enabledRules) {
    if (UTesting.isUnitTesting()) {
      return true;
    }

    boolean bLicensed = false;
    ILicenseService licenseService = ServiceUtil.getLicenseService(ctx);
    // In UTA mode only "Flow-Analysis-Data" counts; holding the "Flow-Analysis" feature alone
    // still yields false.
    if(FAGlobalProperties.INSTANCE.isUtaEnabled()) {
      if(licenseService != null && (licenseService.isEnabled("Flow-Analysis-Data"))) {
        bLicensed = true;
      }
      else if(out != null) {
        out.writeln(UFormat.format(Messages.FA_DATA_NOT_LICENSED, new Object[] {sAnalyzerName}), MessageSeverity.HIGH);
      }
    }
    else {
      if(licenseService != null && licenseService.isEnabled("Flow-Analysis")) {
        bLicensed = true;
      }
      else if(out != null) {
        out.writeln(UFormat.format(Messages.FA_RULES_NOT_LICENSED, new Object[] {sAnalyzerName}), MessageSeverity.HIGH);
        // The setup problem is reported only in rules mode, only with a console present, and only
        // if the context accepts results.
        if(ctx instanceof IResultsServiceContext) {
          ISetupResult problem = new FASetupProblem("NoLicenseSetupProblem",
              Messages.FA_NOT_LICENSED_SETUP_PROBLEM, new String[] {UString.join(", ", URules.getRuleIds(enabledRules))}, 1);
          ((IResultsServiceContext)ctx).reportSetupResult(problem);
        }
      }
    }
    return bLicensed;
  }
}
