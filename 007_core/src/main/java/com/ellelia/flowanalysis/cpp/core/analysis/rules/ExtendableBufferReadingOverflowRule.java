/*
 * Defines a C++ buffer-reading overflow rule that gets its extension from a pluggable strategy.
 * getEnforcer builds a generic overflow enforcer over the reading model, the strategy's extension
 * and the parameters. It then points the enforcer's descriptor, cause dumper and initial allowed
 * index interval back at this rule, and supplies reading-specific source messages.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractBoundsCheckingRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BufferOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ExtendableBufferReadingOverflowRule extends AbstractBoundsCheckingRule
{
  public ExtendableBufferReadingOverflowRule(String sAnalyzerId,
      IRuleDescription description, IExtensionStrategy strategy,
      MessageDumpingContext context,
      String sImportantValuesId)
  {
    // The base rule receives the reading index-value message, the important-values id, the
    // strategy, the dumping context and an infinite interval.
    super(sAnalyzerId, description, Messages.BUFFER_READING_OVERFLOW_RULE_INDEX_VALUE,
        sImportantValuesId, strategy, context, UIntegerInterval.INFINITE_INTERVAL);
  }

  public IRuleEnforcer getEnforcer(final ParameterizableMap params)
  {
    // Each call creates a new enforcer and requests the model stream again.
    return new BufferOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream(
        "bd-pbugs-overfrd.xml"), getExtension(params), params)
    {
      @Override
      public IRuleDescriptor getDescriptor()
      {
        return ExtendableBufferReadingOverflowRule.this;
      }

      @Override
      protected String getIndexDefinedMessage()
      {
        return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_INDEX;
      }

      @Override
      protected String getArraySizeKnownMessage()
      {
        return Messages.BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
      }
      
      @Override
      protected String getIndexTaintedMessage()
      {
        return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
      }
      
      // Cause dumping uses the context the rule was constructed with.
      @Override
      protected MessageDumpingContext getViolationCauseDumper()
      {
        return ExtendableBufferReadingOverflowRule.this.getDumpingContext();
      }
      
      // Delegates, so the enforcer uses the interval held by the rule.
      protected IntegerInterval getInitialAllowedIndexesInterval()
      {
        return ExtendableBufferReadingOverflowRule.this.getInitialAllowedIndexesInterval();
      }
    };
  }
  
  @Override
  public String[] getErrorMessagePatterns()
  {
    // One pattern reports the overflow in bytes and the other in elements.
    return new String[] { Messages.BUFFER_READING_OVERFLOW_RULE_MESSAGE_BYTES,
        Messages.BUFFER_READING_OVERFLOW_RULE_MESSAGE_ELEMENTS };
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_INDEX;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.BUFFER_OVERFLOW_RULE_POINT;
  }
  
  /**
   * Findings of this rule go through violation validation.
   */
  @Override
  public boolean usesViolationValidation()
  {
    return true;
  }
}
