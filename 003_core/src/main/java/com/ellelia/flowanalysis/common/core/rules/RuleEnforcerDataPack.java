/*
 * Stores one RuleEnforcerData per rule id in a map, and every access to it is synchronized on that
 * map. initializeRule and setRuleEnforcerData fill the map, merge folds in another pack's entries,
 * and postProcess turns each rule's data into violations through that data's post processor.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.Util;
import com.ellelia.flowanalysis.common.core.util.FASetupProblem;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleEnforcerDataPack implements Serializable {
  private static final long serialVersionUID = -5787755520955002660L;

  public void initializeRule(IRuleDescriptor rule) {
    synchronized (_ruleEnforcerData) {
      // Data is created only when the id is absent, so data already gathered or merged for the
      // rule is kept.
      if (!_ruleEnforcerData.containsKey(rule.getRuleDescription().getRuleId())) {
        _ruleEnforcerData.put(rule.getRuleDescription().getRuleId(), rule.createNewRuleData());
      }
    }
  }

  public void setRuleEnforcerData(String sRuleId, RuleEnforcerData ruleEnforcerData) {
    synchronized (_ruleEnforcerData) {
      _ruleEnforcerData.put(sRuleId, ruleEnforcerData);
    }
  }

  @SuppressWarnings("unchecked")
  public void merge(RuleEnforcerDataPack other) {

    if (other == null) {
      return;
    }
    // The other pack is locked first, then this one for each entry. Ids new to this pack take the
    // other pack's data object itself; for existing ids, that object is merged into the data
    // already held.
    synchronized (other._ruleEnforcerData) {
      for (Map.Entry<String, RuleEnforcerData> entry : other._ruleEnforcerData.entrySet()) {
        synchronized (_ruleEnforcerData) {
          if (!_ruleEnforcerData.containsKey(entry.getKey())) {
            _ruleEnforcerData.put(entry.getKey(), entry.getValue());
          }
          else {
            _ruleEnforcerData.get(entry.getKey()).merge(entry.getValue());
          }
        }
      }
    }
  }

  public RuleEnforcerData getRuleEnforcerData(String sRuleId) {
    RuleEnforcerData data;
    synchronized (_ruleEnforcerData) {
      data = _ruleEnforcerData.get(sRuleId);
    }
    return data;
  }

  @SuppressWarnings("unchecked")
  public Map<String, List<FAViolation>> postProcess( IResultsServiceContext context ) {
    // The whole post processing runs under the map lock, so no rule data can be added or merged
    // while it runs.
    synchronized (_ruleEnforcerData) {
      Map<String, List<FAViolation>> result = new HashMap<>();
      for (Map.Entry<String, RuleEnforcerData> entry : _ruleEnforcerData.entrySet()) {
        String sRuleId = entry.getKey();
        try {
          RuleEnforcerData ruleData = entry.getValue();
          List<FAViolation> violations = ruleData.getRulePostProcessor().postProcessRuleData( sRuleId, ruleData );
          // Only rules with a non-empty violation list appear in the result.
          if( violations.size() > 0 ) {
            result.put( sRuleId, violations );
          }
        }catch( Throwable thr ){
          // A failing rule, Errors included, is logged with its message and one stack line and
          // reported to the context as a setup problem; the loop then goes on to the next rule.
          String sMessage =  sRuleId + " exception thrown during postprocessing: " + thr.getMessage();
          if( thr.getStackTrace().length > 0 )
            sMessage += IStringConstants.LINE_SEPARATOR + Util.getFirstParasoftStackTraceLine(thr.getStackTrace());
          
          Logger.INSTANCE.error( sMessage );
          FASetupProblem setupProblem = new FASetupProblem( "PostProcessProblem", UFormat.format(
              com.ellelia.flowanalysis.common.core.util.Messages.FaPostProcessProblem, new Object[] { sRuleId }), new String[0], 1 );
          context.reportSetupResult( setupProblem );
        }
      } // for
      
      return result;
    }
  }

  public void clear() {
    synchronized (_ruleEnforcerData) {
      _ruleEnforcerData.clear();
    }
  }

  private final Map<String, RuleEnforcerData> _ruleEnforcerData = new HashMap<String, RuleEnforcerData>();
}
