/*
 * Filters the findings gathered by the always-same-value rule before they are reported. Entries
 * keyed by plain path elements and entries keyed by conditionals are split into two ordered maps.
 * A count of how often each source location occurs among the plain entries drives the filtering of
 * both maps. For each map, the erase step drops constant-value findings when they are not wanted,
 * drops findings whose occurrence count differs from the count of their CFG's start location, and
 * then collapses repeats of the same point, variable and evaluation. The remaining violations are
 * keyed by point element and passed through the point-and-message duplicate handler.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRuleEnforcerData.ViolationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AlwaysSameValueRulePostProcessor implements IRulePostProcessor {

    private static final long serialVersionUID = -7565833016370535024L;

    /**
     * Private so that INSTANCE, which readResolve also returns, is the only instance.
     */
    private AlwaysSameValueRulePostProcessor() {}

    @Override
    public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
        AlwaysSameValueRuleEnforcerData data = (AlwaysSameValueRuleEnforcerData)ruleData;
        // The flag is passed to eraseUnnecessaryTemplateViolations, where it decides whether
        // constant-value findings survive; when false they are removed before any other filtering.
        boolean readOnly = data.reportOnConstantConditions();
        // Insertion-ordered so removeTemplateDuplicates keeps the first occurrence in the original
        // order; the merge function never fires because the keys come from an existing map's entry
        // set. The list values are the same list objects held by that map, so later removeIf calls
        // shrink them in place.
        Map<IPathElement, List<ViolationData>> flowViolations =
            data.getViolations().entrySet().stream().filter(entry -> {
                return !(entry.getKey() instanceof IConditional);
            }).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(),
                (first, second) -> first, LinkedHashMap::new));
        Map<IPathElement, List<ViolationData>> simpleViolations =
            data.getViolations().entrySet().stream().filter(entry -> {
                return entry.getKey() instanceof IConditional;
            }).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(),
                (first, second) -> first, LinkedHashMap::new));
        // Counts plain entries per source location and skips elements with no location; for
        // example, three plain entries whose elements share location L give L -> 3. Both erase
        // calls read this count, including the call for the conditional map.
        Map<SourceLocation, Integer> countMap = new HashMap<>();
        for (Map.Entry<IPathElement, List<ViolationData>> entry : flowViolations.entrySet()) {
            SourceLocation location = entry.getKey().getCfgElement().getSourceLocation();
            if (location != null) {
                Integer val = countMap.getOrDefault(location, 0);
                countMap.put(location, val + 1);
            }
        }
        eraseUnnecessaryTemplateViolations(flowViolations, countMap, readOnly);
        eraseUnnecessaryTemplateViolations(simpleViolations, countMap, readOnly);
        Map<IPathElement, FAViolation> map = new LinkedHashMap<>();
        // Built after both erase calls and keyed by point element, so when two violations share a
        // point, the later one replaces the earlier one in the result.
        for (Map.Entry<IPathElement, List<ViolationData>> entry : data.getViolations().entrySet()) {
            for (ViolationData violationData : entry.getValue()) {
                map.put(violationData.getViolation().getPointElement(),
                    violationData.getViolation());
            }
        }
        return DuplicateHandler.POINT_MESSAGE.handleDuplicatesImpl(new ArrayList<>(map.values()));
    }

    /**
     * Counts how often each (point location, variable, evaluation) triple appears, over every
     * entry with a known location; findings whose point has no location are skipped. It runs
     * before constant findings are removed, so their occurrences are counted too.
     */
    private Map<Key, Integer> collectCountData(
        Map<IPathElement, List<ViolationData>> violations) {
        Map<Key, Integer> keyToCountMap = new HashMap<>();
        for (Map.Entry<IPathElement, List<ViolationData>> entry : violations.entrySet()) {
            SourceLocation location = entry.getKey().getCfgElement().getSourceLocation();
            if (location == null) {
                continue;
            }
            for (ViolationData violationData : entry.getValue()) {
                FAViolation violation = violationData.getViolation();
                SourceLocation pointLocation =
                    violation.getPointElement().getCfgElement().getSourceLocation();
                if (pointLocation == null) {
                    continue;
                }
                Key key =
                    new Key(pointLocation, violationData.getVariable(), violationData.getEvaluation());
                Integer actValue = keyToCountMap.getOrDefault(key, 0);
                keyToCountMap.put(key, actValue + 1);
            }
        }
        return keyToCountMap;
    }

    /**
     * Keeps a finding only if its triple occurs exactly as often as its CFG's start location
     * occurs in countMap. For example, with a count of 3, a triple seen 3 times stays and one seen
     * twice is removed. Entries without a location, a start location or a count are left alone.
     */
    private void removeViolationsIfCountDoesNotMatch(
        Map<IPathElement, List<ViolationData>> violations, Map<SourceLocation, Integer> countMap,
        Map<Key, Integer> keyToCountMap) {
        for (Map.Entry<IPathElement, List<ViolationData>> entry : violations.entrySet()) {
            SourceLocation location = entry.getKey().getCfgElement().getSourceLocation();
            SourceLocation startLocation =
                entry.getKey().getCfgElement().getCfg().getLeader().getSourceLocation();
            if (location == null || startLocation == null
                || !countMap.containsKey(startLocation)) {
                continue;
            }
            int count = countMap.get(startLocation);
            entry.getValue().removeIf(violationData -> {
                // A start location seen once gives nothing to compare against, so every finding of
                // that entry stays.
                if (count == 1) {
                    return false;
                }
                SourceLocation pointLocation =
                    violationData.getViolation().getPointElement().getCfgElement()
                        .getSourceLocation();
                if (pointLocation == null) {
                    return false;
                }
                Key key =
                    new Key(pointLocation, violationData.getVariable(), violationData.getEvaluation());
                // Unboxes the stored Integer for a numeric comparison; the key is present because
                // collectCountData counted every finding that passes the location checks above.
                return keyToCountMap.get(key) != count;
            });
        }
    }

    /**
     * Collects the triples of non-constant findings in entries whose start location occurs more
     * than once; removeTemplateDuplicates uses them to drop constant findings with the same
     * triple.
     */
    private Set<Key> collectKeys(Map<IPathElement, List<ViolationData>> violations,
        Map<SourceLocation, Integer> countMap) {
        Set<Key> templateAndNonConstantKeys = new HashSet<>();
        for (Map.Entry<IPathElement, List<ViolationData>> entry : violations.entrySet()) {
            SourceLocation location = entry.getKey().getCfgElement().getSourceLocation();
            SourceLocation startLocation =
                entry.getKey().getCfgElement().getCfg().getLeader().getSourceLocation();
            if (location == null || startLocation == null
                || !countMap.containsKey(startLocation)) {
                continue;
            }
            int count = countMap.get(startLocation);
            if (count == 1) {
                continue;
            }
            entry.getValue().forEach(violationData -> {
                if (!violationData.isConstantValue()) {
                    SourceLocation pointLocation =
                        violationData.getViolation().getPointElement().getCfgElement()
                            .getSourceLocation();
                    if (pointLocation != null) {
                        templateAndNonConstantKeys.add(new Key(pointLocation,
                            violationData.getVariable(), violationData.getEvaluation()));
                    }
                }
            });
        }
        return templateAndNonConstantKeys;
    }

    /**
     * Within entries whose start-location count is above one, removes a constant finding when a
     * non-constant finding has the same triple, and otherwise keeps only the first finding per
     * triple. visitedKeys spans all entries, so a triple met in an earlier entry removes its
     * repeats in later entries, in map order.
     */
    private void removeTemplateDuplicates(Map<IPathElement, List<ViolationData>> violations,
        Map<SourceLocation, Integer> countMap, Set<Key> templateAndNonConstantKeys) {
        Set<Key> visitedKeys = new HashSet<>();
        for (Map.Entry<IPathElement, List<ViolationData>> entry : violations.entrySet()) {
            SourceLocation location = entry.getKey().getCfgElement().getSourceLocation();
            SourceLocation startLocation =
                entry.getKey().getCfgElement().getCfg().getLeader().getSourceLocation();
            if (location == null || startLocation == null
                || !countMap.containsKey(startLocation)) {
                continue;
            }
            int count = countMap.get(startLocation);
            if (count == 1) {
                continue;
            }
            entry.getValue().removeIf(violationData -> {
                SourceLocation pointLocation =
                    violationData.getViolation().getPointElement().getCfgElement()
                        .getSourceLocation();
                if (pointLocation == null) {
                    return false;
                }
                Key key =
                    new Key(pointLocation, violationData.getVariable(), violationData.getEvaluation());
                if (violationData.isConstantValue() && templateAndNonConstantKeys.contains(key)) {
                    return true;
                }
                // add returns false for a triple already seen, which removes the repeat.
                return !visitedKeys.add(key);
            });
        }
    }

    /**
     * The order matters: counts are taken before constant findings are dropped, mismatches are
     * removed before the keys are collected, and duplicates are collapsed last against those keys.
     */
    private void eraseUnnecessaryTemplateViolations(
        Map<IPathElement, List<ViolationData>> violations, Map<SourceLocation, Integer> countMap,
        boolean violateOnConstantConditions) {
        Map<Key, Integer> keyToCountMap = collectCountData(violations);
        if (!violateOnConstantConditions) {
            for (Map.Entry<IPathElement, List<ViolationData>> entry : violations.entrySet()) {
                entry.getValue().removeIf(violationData -> {
                    return violationData.isConstantValue();
                });
            }
        }
        removeViolationsIfCountDoesNotMatch(violations, countMap, keyToCountMap);
        Set<Key> templateAndNonConstantKeys = collectKeys(violations, countMap);
        removeTemplateDuplicates(violations, countMap, templateAndNonConstantKeys);
    }

    /**
     * Identifies a finding across repeated occurrences by point location, variable name and
     * evaluation text; callers build a Key only with a non-null location.
     */
    private static class Key {
        private final SourceLocation _location;
        private final String _sVariable;
        private final String _sEvaluation;

        private Key(SourceLocation location, String sVariable, String sEvaluation) {
            _location = location;
            _sVariable = sVariable;
            _sEvaluation = sEvaluation;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key)obj;
            return _location.equals(other._location) && _sVariable.equals(other._sVariable)
                && _sEvaluation.equals(other._sEvaluation);
        }

        @Override
        public int hashCode() {
            return Objects.hash(_location, _sVariable, _sEvaluation);
        }

    }

    /**
     * Serialization hook that returns the shared INSTANCE, so a deserialized processor becomes the
     * singleton again.
     */
    protected Object readResolve() {
        return INSTANCE;
    }

    public static AlwaysSameValueRulePostProcessor INSTANCE = new AlwaysSameValueRulePostProcessor();
}
