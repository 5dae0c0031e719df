package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

/**
 * Interface for rule descriptors. A descriptor contains all static information
 * about a rule, test cases, properties and creates an instance of
 * {@link IRuleEnforcer}.
 * 
 */
public interface IRuleDescriptor {

   /**
    * Key for default tracked variables message for causing element.
    * {@link #getDefaultCauseMessage()} for more details.
    */
   String KEY_TRACKED_LIST = "Tracked variables"; //$NON-NLS-1$

   /**
    * Returns default message for rule (to use if {@link IModelRule} is not
    * defined or is empty)
    */
   String getDefaultCauseMessage();

   /**
    * Returns default message for rule (to use if {@link IModelRule} is not
    * defined or is empty) for element being point which caused violation
    * 
    * @return default message for rule
    */
   String getDefaultPointMessage();

   /**
    * Returns default message for rule (to use if {@link IModelRule} is not
    * defined or is empty) for element being additional important point
    * 
    * @return default message for rule
    */
   String getDefaultRuleAdditionalImportantPointMessage();

   /**
    * Method for defining variables to show in each path element as part of
    * violation message. Additional informations defined on rule inside model
    * are always shown together with variables.
    * <p>
    * The value of this list represents messages to be shown for each element in
    * cause of violation. The corresponding keys are only for user
    * identification. They can be ordered freely (for example alphabetically) by
    * putting them together inside {@link LinkedHashMap}.
    * <p>
    * If more than 2 messages are provided for some element then message with
    * greater index is thrown (for example 1 rule has 3 and another only 2 for
    * the same path element).<br>
    * If the fewer message is provided for some element than others are joined
    * with the last provided one (for example 1 rule has 3 and another only 1
    * for the same path element).
    * <p>
    * This mechanism exist to pass information about all defined and tracked
    * variables to message for each element. One entry of returned map contains
    * messages for all elements about one group of defined/tracked variables.
    * 
    * @return map with identification and messages for each element for list of
    *         variables
    */
   LinkedHashMap<String, String> getTrackedVariablesMessages();

   /**
    * Gets the error message patterns of this rule.
    */
   String[] getErrorMessagePatterns();

   /**
    * Gets the information if this rule use violation validation.
    */
   boolean usesViolationValidation();

   /**
    * Gets the {@link IRuleDescription} of this rule.
    */
   IRuleDescription getRuleDescription();

   /**
    * Gets the identifier of the analyzer.
    */
   String getAnalyzerId();

   /**
    * Builds and gets method information provider.
    */
   IMethodInfoProvider getMethodInfoProvider();

   /**
    * Creates the new {@link RuleEnforcerData} for current rule.
    * 
    * @return {@link RuleEnforcerData}, shouldn't be {@code null}
    */
   RuleEnforcerData<?> createNewRuleData();

   /**
    * Gets the creation order of {@link IRuleDescriptor}.
    */
   int getDecriptorOrdinalNumber();
}
