package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;

import java.io.Serializable;
import java.util.List;

/**
 * Base interface for all post-processing on {@link RuleEnforcerData}.
 * <p>
 * The main usage of this post-processors to manage representation of found
 * {@link FAViolation} before passing them to user. This is extremely advantaged
 * to group similar violations, clear not intstresting data, etc.
 */
public interface IRulePostProcessor extends Serializable {

   /**
    * Post-processes rule data. In the most simple form should return the
    * violations from the provided data with or without some changes, but can
    * also decide to throw completely new data - if log report should be
    * customized.
    */
   List<FAViolation> postProcessRuleData(String ruleId, RuleEnforcerData<?> data);
}
