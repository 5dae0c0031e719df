/*
 * Collects equality/hash-code violations in a map keyed by a Boolean, with lists for both true and
 * false created up front. processData folds one batch into these lists under the instance lock,
 * and the public merge folds in another instance's map. The post processor then reads the finished
 * map through getViolations.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EqualHashCodesRuleEnforcerData extends RuleEnforcerData< Map< Boolean, List< FAViolation > > >
{
    private static final long                serialVersionUID = -3660408057847873019L;
    private final Map< Boolean, List< FAViolation > > _violations;

    {
        // An anonymous HashMap subclass whose initializer pre-fills both keys with empty lists, so
        // the merge methods can append without a presence check.
        _violations = new HashMap< Boolean, List< FAViolation > >() {
            private static final long serialVersionUID = 480926068142582326L;
            {
                put( true, new ArrayList< FAViolation >() );
                put( false, new ArrayList< FAViolation >() );
            }
        };
    }

    public EqualHashCodesRuleEnforcerData( IRulePostProcessor rulePostProcessor )
    {
        super( rulePostProcessor );
    }

    /**
     * Each incoming key must be true or false, because the existing list is fetched and appended
     * to directly.
     */
    private synchronized void merge( Map< Boolean, List< FAViolation > > data )
    {
        for( var entry : data.entrySet() )
        {
            _violations.get( entry.getKey() ).addAll( entry.getValue() );
        }
    }

    @Override
    public void processData( Map< Boolean, List< FAViolation > > data )
    {
        merge( data );
    }

    @Override
    public void merge( RuleEnforcerData< Map< Boolean, List< FAViolation > > > ruleData )
    {
        // Any other RuleEnforcerData subtype fails this cast with a ClassCastException.
        EqualHashCodesRuleEnforcerData otherData = (EqualHashCodesRuleEnforcerData) ruleData;
        for( var entry : otherData.getViolations().entrySet() )
        {
            if( _violations.containsKey( entry.getKey() ) )
            {
                _violations.get( entry.getKey() ).addAll( entry.getValue() );
            }
            else
            {
                // A key missing here is stored with the other instance's own list object, so both
                // maps then share that list.
                _violations.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    public Map< Boolean, List< FAViolation > > getViolations()
    {
        return _violations;
    }

}
