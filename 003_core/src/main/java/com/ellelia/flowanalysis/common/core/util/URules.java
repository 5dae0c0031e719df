/*
 * Collects the rule ids of the given rules into a sorted set, dropping empty ids; duplicate ids
 * collapse to one and the order is natural string order.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class URules {

    public static Set<String> getRuleIds(List<Rule> rules) {
        return rules.stream().map(rule -> rule.getRuleDescription().getRuleId()).filter(ruleId -> ruleId.length() > 0)
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
