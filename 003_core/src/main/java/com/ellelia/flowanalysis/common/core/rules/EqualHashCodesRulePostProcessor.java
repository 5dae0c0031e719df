/*
 * Turns the data collected by EqualHashCodesRuleEnforcerData into the rule's final violation list.
 * Violations under false are copied, and each one that matches a violation under true is dropped.
 * For example, false holding A and B with true holding A' that matches A yields [B].
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EqualHashCodesRulePostProcessor implements IRulePostProcessor
{
    private static final long            serialVersionUID = 6184433881053595411L;

    /**
     * returns the violations stored under 'false', without those that match a violation stored under 'true'
     */
    @Override
    public List< FAViolation > postProcessRuleData( String sRuleId, RuleEnforcerData< ? > ruleData )
    {
        // A fresh list is built, so removals here leave the collected data untouched.
        List< FAViolation > filteredViolations = new ArrayList<>();
        EqualHashCodesRuleEnforcerData data = (EqualHashCodesRuleEnforcerData) ruleData;
        // add all violations stored under 'false'
        if( data.getViolations().get( false ) != null )
        {
            filteredViolations.addAll( data.getViolations().get( false ) );
        }

        if( data.getViolations().get( true ) != null )
        {
            for( FAViolation violation : data.getViolations().get( true ) )
            {
                // Every copy matching this violation is removed, duplicates included; the work
                // grows with the product of the two list sizes.
                filteredViolations.removeIf( viol -> isItSameViolationReportedByBothEnforcers( viol, violation ) );
            }
        }

        return filteredViolations;
    }

    /**
     * A match needs equal locations plus equal cause and point elements.
     */
    private boolean isItSameViolationReportedByBothEnforcers( FAViolation checkedViolation, FAViolation newViolation )
    {

        return checkedViolation.areLocationsEqual( newViolation )
               && checkedViolation.getCauseElement().equals( newViolation.getCauseElement() )
               && checkedViolation.getPointElement().equals( newViolation.getPointElement() );
    }
}
