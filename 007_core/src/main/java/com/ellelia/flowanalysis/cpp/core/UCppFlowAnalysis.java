package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for Flow Analysis engine.
 */
public class UCppFlowAnalysis {

  private UCppFlowAnalysis() {}

  /**
   * Returns the array of enabled rules for Flow Analysis.
   *
   * @param context
   *            configuration context
   * @return array of enabled rules
   */
  public static Rule[] getEnabledRules(final ITestConfigurationServiceContext context) {
    return CppCSFARuleStrategy.INSTANCE.getEnabledRules(context);
  }

  /**
   * Filters all accepted file testable inputs out of the given scope.
   *
   * @param scope
   *            given scope of testables
   * @return filtered iterable collection of testables
   */
  public static Iterable<IFileTestableInput> filterScope(final Iterable<? extends ITestableInput> scope) {
    final List<IFileTestableInput> filteredInputs = new ArrayList<IFileTestableInput>();
    for (final ITestableInput input : scope) {
      if (input instanceof IFileTestableInput) {
        // Only file inputs that the scope accepts are kept; all other inputs are dropped.
        if (ScopeAttributes.isAccepted(input)) {
          filteredInputs.add((IFileTestableInput)input);
        }
      }
    }
    return filteredInputs;
  }

  /**
   * Prepares a file location oriented map of file testable inputs for given scope.
   *
   * @param scope
   *            given scope of testables
   * @return filtered map of file locations and testables
   */
  public static Map<File, IFileTestableInput> prepareTestablesMap(final Iterable<? extends ITestableInput> scope) {
    final Map<File, IFileTestableInput> inputs = new HashMap<File, IFileTestableInput>();
    for (final ITestableInput input : scope) {
      if (input instanceof IFileTestableInput) {
        if (ScopeAttributes.isAccepted(input)) {
          final IFileTestableInput fileInput = (IFileTestableInput)input;
          // If two inputs share a file location, the later one replaces the earlier one.
          inputs.put(fileInput.getFileLocation(), fileInput);
        }
      }
    }
    return inputs;
  }

  /**
   * Prepares a file identifiers oriented map of file testable inputs for given
   * scope.
   * @param scope
   *            given scope of testables
   * @return filtered map of file identifiers and testables
   */
  public static Map<String, IFileTestableInput> prepareIdsToTestablesMap(final Iterable<? extends ITestableInput> scope) {
    final Map<String, IFileTestableInput> inputs = new HashMap<>();
    for (final ITestableInput input : scope) {
      if (input instanceof IFileTestableInput) {
        if (ScopeAttributes.isAccepted(input)) {
          final IFileTestableInput fileInput = (IFileTestableInput)input;
          // If two inputs share an identifier, the later one replaces the earlier one.
          inputs.put(CppModelFileFactory.getIdentifier(fileInput), fileInput);
        }
      }
    }
    return inputs;
  }

  /**
   * Filters all rule violations out of the given collection of results.
   *
   * @param results
   *            collection of input results
   * @return filtered list of rule violations
   */
  public static List<IRuleViolation> filterViolations(final Iterable<IResult> results) {
    final List<IRuleViolation> violations = new ArrayList<IRuleViolation>();
    for (final IResult result : results) {
      if (result instanceof IRuleViolation) {
        violations.add((IRuleViolation)result);
      }
    }
    return violations;
  }

  /**
   * Identifiers of rules treated as licensed regardless of the license check.
   */
  private static Set<String> _ENABLED_LICENSED_RULES = null;

  /**
   * Allows to enable licenses for given rules.
   *
   * @param ruleIds
   *            set of active rules identifiers
   */
  public static void setEnabledLicensedRules(final Collection<String> ruleIds) {
    // The collection is copied, so changing it later does not affect the set; each call replaces
    // the previous set.
    _ENABLED_LICENSED_RULES = new HashSet<String>(ruleIds);
  }

  /**
   * Checks if rule was licensed by configuration context.
   *
   * @param context
   *            configuration context
   * @param rule
   *            rule description
   * @return <code>true</code> if rule is licensed
   */

  public static boolean isRuleLicensed(final ITestConfigurationServiceContext context, final IRuleDescription rule) {
    // Under unit testing every rule counts as licensed, before any other check runs.
    if (UTesting.isUnitTesting()) {
      return true;
    }
    // Rules enabled through setEnabledLicensedRules skip the license service.
    if ((_ENABLED_LICENSED_RULES != null) && _ENABLED_LICENSED_RULES.contains(rule.getRuleId())) {
      return true;
    }
    if (URuleLicense.isRuleLicensed(context, rule)) {
      return true;
    }
    return false;
  }
}
