/*
 * Builds one composite enforcer for tainted-data checks from a map of boolean parameters.
 * getEnforcer creates a matchers bundle for the full map plus one bundle for each enabled
 * parameter, built from a map where only that parameter is true. Each bundle comes from the
 * tainted-data model factory, with a dummy factory used when none is available.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.matchers.FalseMatcher;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonTaintedDataRule extends CompositeRule {

   public CommonTaintedDataRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
      // The rule always uses the fixed id "BD.COMMON.SECURITY"; only the separator is taken from
      // the given description.
      super(sAnalyzerId, new DummyRuleDescription("BD.COMMON.SECURITY", ruleDescription.getSeparator())); //$NON-NLS-1$
   }

   @Override
   public String[] getErrorMessagePatterns() {
      return null;
   }

   @Override
   public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
      Map<String, Object> paramsMap = params.getMap();
      List<TaintedDataMatchersBundle> paramBundles = new ArrayList<TaintedDataMatchersBundle>();
      // Example: {A=true, B=false, C=true} yields two bundles, from {A=true, B=false, C=false} and
      // {A=false, B=false, C=true}; non-boolean entries also become false in each derived map.
      for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
         if (entry.getValue() instanceof Boolean && ((Boolean)entry.getValue()).booleanValue()) {
            ParameterizableMap result = new ParameterizableMap();
            for (Map.Entry<String, Object> ent : paramsMap.entrySet()) {
               // Entry equality compares key and value, and map keys are unique, so only the
               // current entry is set true.
               if (ent.equals(entry)) {
                  result.setBooleanValue(ent.getKey(), Boolean.TRUE);
               } else {
                  result.setBooleanValue(ent.getKey(), Boolean.FALSE);
               }
            }
            paramBundles.add(getMatchersBundle(result));
         }
      }
      // The enforcer gets the bundle for the full map together with the per-parameter bundles and
      // the original parameters.
      return new CommonTaintedDataRuleEnforcer(getMatchersBundle(params), paramBundles, params, this);
   }

   protected TaintedDataMatchersBundle getMatchersBundle( ParameterizableMap params ) {
      AbstractTaintedDataModelFactory factory = getFactory();
      // A missing factory is logged and replaced by the dummy instance, so bundle building goes on
      // instead of failing.
      if (factory == null) {
         Logger.INSTANCE.warn("Tainted data model factory is null, using dummy instance!"); //$NON-NLS-1$
         factory = AbstractTaintedDataModelFactory.DUMMY_INSTANCE;
      }
      return new TaintedDataMatchersBundle(params, factory, false);
   }

   protected AbstractTaintedDataModelFactory getFactory() {
      return UModels.getTaintedDataModelFactory(FalseMatcher.INSTANCE);
   }
}
