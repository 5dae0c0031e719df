/*
 * Configures the freed-resource-use checks for resources. The model is built from the given
 * streams with a resource interpreter, and null is passed as the third superclass argument. A
 * single traverser guide, built from the given default-values factory, governs comparisons with
 * default values. Both hooks return true, so the superclass checks ignore self references and
 * repeated freeing of the same resource.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.ResourceModelInterpreter;

import java.io.InputStream;

/**
 * Rule enforcer for the Closed Resource Usage rule.
 * Self references and duplicated freeing are ignored.
 */
public class ClosedResourceUsageRuleEnforcer extends FreedResourceUseRuleEnforcer {

   public ClosedResourceUsageRuleEnforcer(ParameterizableMap parameters,
                                          IRuleDescriptor descriptor,
                                          InputStream[] modelUrls,
                                          IDefaultValuesFactory defaultValuesValidator) {
      super(parameters, descriptor, null, UModels.buildModel(modelUrls , 
                                                               new ResourceModelInterpreter()),
            new LValueTraverser.ILValueTraverserGuide[] { new IncorrectUsageRuleEnforcer.IgnoreComparingWithDefaultValue(defaultValuesValidator) });
   }
   
   @Override
   protected boolean isSelfReferenceIgnored() {
      return true;
   }

   @Override
   protected boolean isDuplicatedFreeingIgnored() {
      return true;
   }
}
