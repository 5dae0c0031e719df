/*
 * Removes duplicate violations, keeping one representative per group, and decides whether a
 * violation is shadowed by a shorter path. handleDuplicates groups violations by a key built from
 * hashes of their point, cause and message, each part optional, then narrows each group through a
 * fixed chain of tie-breaking filters and returns one survivor per group. When points are used,
 * violations with longer paths are first removed from the caller's list whenever a one-element
 * violation has the same point element. canViolationBeRemoved works on its own and compares flow
 * paths by last element and length.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.FAViolationDescriptorDumper;
import com.ellelia.flowanalysis.common.core.checker.UViolationDescriptors;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class UViolationComparer {
    
    /**
     * Pairs a violation with three int hashes. Equality and hashCode use only those hashes, and a
     * part that is switched off stays 0, so it never separates two violations.
     */
    private static class ViolationInfo {
        
        private final FAViolation _violation;

        private int _pointHashCode = 0;
        private int _causeHashCode = 0;
        private int _messageHashCode = 0;

        private ViolationInfo(FAViolation violation, boolean bUsePoint, boolean bUseCause, boolean bUseMessage, Set<SourceLocation> badPointSourceLocations, Set<SourceLocation> badCauseSourceLocations) {
            _violation = violation;
            
            if( bUsePoint ){
                // If a violation's reported location is in the bad set, meaning some violation
                // reported it while its element's CFG location differed, the location's hash is
                // used instead of the element's identity. Violations reported at such a location
                // then group together even when their elements differ.
                _pointHashCode = badPointSourceLocations.contains(violation.getSourceLocation()) ? violation.getSourceLocation().hashCode() : getHashCodeForPathElement(violation.getPointElement());
            }
            if( bUseCause ){
                _causeHashCode = badCauseSourceLocations.contains( violation.getCauseLocation()) ? violation.getCauseLocation().hashCode() : getHashCodeForPathElement(violation.getCauseElement());
            }
            
            if( bUseMessage ) {
                _messageHashCode = violation.getMessage().hashCode();
            }
        }
        
        /**
         * Identifies an element by its CFG identifier and CFE id. For method-call elements, the
         * call's CFG and id are used, together with a MethodEntering flag, so the entering element
         * and other elements of the same call hash differently.
         */
        private int getHashCodeForPathElement(IPathElement element) {
            final IControlFlowElement cfe = element.getCfgElement();

            if( !(element instanceof MethodCallPathElement)) {
                return Objects.hash(cfe.getCfg().getIdentifier(), UControlFlowElement.getCfeId(cfe));
            }

            final MethodCallPathElement mcElement = (MethodCallPathElement)element;
            final IMethodCall methodCall = mcElement.getMethodCall();
            final int cfeId;
            // For a call's success or failure branch element, the id of its single predecessor is
            // used when there is exactly one; otherwise the call's own id is used.
            if( UCfeFlags.testFlag(cfe, UCfeFlags.FUNCTION_SUCCESS ) ||
                UCfeFlags.testFlag(cfe, UCfeFlags.FUNCTION_FAILED) ) {
                IControlFlowElement[] prevElements = cfe.getPreviousFlowElements();
                cfeId = prevElements.length == 1 ? UControlFlowElement.getCfeId(prevElements[0]) : UControlFlowElement.getCfeId(methodCall);
            } else {
                cfeId = UControlFlowElement.getCfeId(methodCall);
            }
            return Objects.hash(element instanceof MethodEntering, methodCall.getCfg().getIdentifier(), cfeId);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ViolationInfo)) {
                return false;
            }
            ViolationInfo other = (ViolationInfo) obj;
            // Equality rests on hash values alone, so two violations whose part hashes collide
            // count as duplicates.
            return _pointHashCode == other._pointHashCode && _causeHashCode == other._causeHashCode && _messageHashCode == other._messageHashCode;
        }

        @Override
        public int hashCode() {
            return Objects.hash( _pointHashCode, _causeHashCode, _messageHashCode);
        }
    }

    /**
     * Maps a violation to a value that is compared within a group; the smallest value wins.
     */
    interface IViolationFilter<T> {

        T countValue(FAViolation violation);
    }
    
    /**
     * Changes the caller's list in place. Example: a violation with path size 1 at point P removes
     * every violation with path size above 1 at P; with bUseMessage, only those with the same
     * message are removed.
     */
    private static void removeLongViolationsIfOneLineExist( List<FAViolation> violations, boolean bUseMessage ){
        // filter out long violations if short one with the same point element exist
        List<FAViolation> oneElementViolations = violations.stream().filter(violation -> violation.getPathSize() == 1 ).collect(Collectors.toList());
            
        oneElementViolations.forEach(oneElementviol ->
            violations.removeIf( viol -> (viol.getPathSize() > 1) && oneElementviol.getPointElement().equals(viol.getPointElement()) && (!bUseMessage || oneElementviol.getMessage().equals(viol.getMessage()))));
        
    }

    /**
     * The map key is the ViolationInfo hashCode, and each list holds the violations sharing that
     * key in input order.
     */
    private static Map<Integer, List<ViolationInfo>> groupViolations(List<FAViolation> violations, boolean bUsePoint, boolean bUseCause, boolean bUseMessage) {        

        if( bUsePoint ){
            removeLongViolationsIfOneLineExist( violations, bUseMessage );
        }
        
        // First pass: collect reported locations that differ from the CFG location of their point
        // or cause element. Only violations that have both elements take part, matching the second
        // pass.
        Set<SourceLocation> badPointSourceLocations = new HashSet<>();
        Set<SourceLocation> badCauseSourceLocations = new HashSet<>();

        for( FAViolation violation: violations ) {
            IPathElement pointElement = violation.getPointElement();
            IPathElement causeElement = violation.getCauseElement();
            
            if( pointElement != null && causeElement != null ){
                if( violation.getSourceLocation() != null &&
                    !violation.getSourceLocation().equals(violation.getPointElement().getCfgElement().getSourceLocation()) ) {
                     badPointSourceLocations.add(violation.getSourceLocation()); 
                }
                if( violation.getCauseLocation() != null && 
                    !violation.getCauseLocation().equals(violation.getCauseElement().getCfgElement().getSourceLocation()) ) {
                     badCauseSourceLocations.add(violation.getCauseLocation()); 
                }
            }
        }

        // group duplicates
        final Map<Integer, List<ViolationInfo>> bestMap = new HashMap<>();
        // Second pass: violations are bucketed by key. The bad sets must be complete first,
        // because every ViolationInfo consults them.
        for( final FAViolation violation: violations ) {
            final IPathElement pointElement  = violation.getPointElement();
            final IPathElement causeElement  = violation.getCauseElement();
            final SourceLocation pointLocation = violation.getSourceLocation();
            final SourceLocation causeLocation = violation.getCauseLocation();

            // violations without point or cause element are only logged and skipped
            if( pointElement == null || causeElement == null ) {
                Logger.INSTANCE.debug("Found violation with null causeElement/pointElement");
                Logger.INSTANCE.debug(pointElement);
                Logger.INSTANCE.debug(causeElement);
                Logger.INSTANCE.debug(pointLocation);
                Logger.INSTANCE.debug(causeLocation);
                Logger.INSTANCE.debug( violation.getRuleId() );
                continue;
            }
                     
            final ViolationInfo violationInfo = new ViolationInfo(violation, bUsePoint, bUseCause, bUseMessage, badPointSourceLocations, badCauseSourceLocations);
            final int hash = violationInfo.hashCode();
            List<ViolationInfo> list = bestMap.get(hash);
            if (list == null) {
                list = new ArrayList<>();
                bestMap.put(hash,  list);
            }
            list.add(violationInfo);
        }
                
        return bestMap;
    }

    /**
     * A null o2 means no best value yet, so it returns -1 and the first value always becomes the
     * best. Integers compare by subtraction and strings lexicographically; any other type counts
     * as a tie. Example: values 3 then 1 give -1, then 1-3=-2, so 1 replaces 3.
     */
    private static int compare(Object o1, Object o2) {
        if (o2 == null) {
            return -1;
        }
        if (o1 instanceof Integer) {
            return ((Integer) o1).intValue() - ((Integer) o2).intValue();
        }
        if (o1 instanceof String) {
            return ((String) o1).compareTo((String) o2);
        }
        return 0;
    }

    
    /**
     * Filters run in the given order over every group. Each keeps only the members with the
     * smallest value, so a later filter only breaks ties left by earlier ones. Example: penalties
     * 1, 0, 0 leave two members for the length filter. A group never empties, because its first
     * member always starts the best list.
     */
    private static void filter(Map<Integer, List<ViolationInfo>> bestMap,  IViolationFilter<?>... filters) {
        for( IViolationFilter<?> filter: filters) {
            for( Map.Entry<Integer, List<ViolationInfo>> entry: bestMap.entrySet() ) {
                // A single-member group is already decided, and it also skips the descriptor dumps
                // of later filters.
                if( entry.getValue().size() == 1 ) {
                    continue;
                }
                final List<ViolationInfo> bests = new ArrayList<>();
                Object best = null;
                for( ViolationInfo info: entry.getValue() ) {
                    final Object value  = filter.countValue(info._violation);
                    final int compare = compare(value, best);
                    if(  compare < 0 ) {
                        bests.clear();
                        bests.add(info);
                        best = value;
                    } else if( compare == 0 ) {
                        bests.add(info);
                    }
                }
                // Replacing a value through the entry is allowed while iterating a HashMap's entry
                // set, as the key set does not change.
                entry.setValue(bests);
            }
        }
    }
    
    public static List<FAViolation> handleDuplicates(List<FAViolation> violations, boolean bUsePoint, boolean bUseCause, boolean bUseMessage)
    {                      
        Map<Integer, List<ViolationInfo>> bestMap = groupViolations(violations, bUsePoint, bUseCause, bUseMessage);
        // Tie-breaking order: fewer location penalties, fewer element descriptors, shorter
        // message, smallest message text, smallest dump of the first descriptor, then smallest
        // full dump.
        filter( bestMap, _penaltyFilter, _lengthFilter, _messageLengthFilter, _messageFilter, _simpleDescriptorDumperFilter, _descriptorDumperFilter );

        List<FAViolation> filteredResults = new ArrayList<>();
        for( Map.Entry<Integer, List<ViolationInfo>> entry: bestMap.entrySet() ) {
            // Any tie left after all filters goes to the earliest surviving member in input order.
            // The result follows HashMap iteration order, not input order.
            filteredResults.add( entry.getValue().iterator().next()._violation );
        }
        
        return filteredResults;
    }
    
    // the shortest path ending in the same element is the best
    public static boolean canViolationBeRemoved(IViolation violation, List<IViolation> violations, int index) {
        // Only the flow path matters here, through its last element and its size.
        FlowPath path = violation.getPath().getFlowPath();
        int i = -1;

        // i tracks each candidate's position so that it can be compared with index, the position
        // of the violation being tested.
        for( IViolation  candidate: violations ){
            i++;

            FlowPath p = candidate.getPath().getFlowPath();
            if( !path.getLastPathElement().equals(p.getLastPathElement()) ){
                continue;
            }else if( path.getSize() > p.getSize() ){
                return true;
            }else if( path.getSize() == p.getSize() ){
                // With equal length, only a candidate at a later position removes this one, so
                // among equal duplicates the last one survives. The violation itself, at i equal
                // to index, never counts.
                if( i > index ){
                    return true;
                }
            }
        }
        return false;
    }
    
    // smaller is better
    private static final IViolationFilter<Integer> _penaltyFilter = new IViolationFilter<Integer>() {

        @Override
        public Integer countValue(FAViolation violation) {
            int penalty = 0;
            // One penalty point is added for each of point and cause whose reported location
            // differs from its element's CFG location, giving 0 to 2.
            if( !UObject.equals(violation.getSourceLocation(), violation.getPointElement().getCfgElement().getSourceLocation()) ) {
                penalty++;
            }
            if( !UObject.equals(violation.getCauseLocation(), violation.getCauseElement().getCfgElement().getSourceLocation()) ) {
                penalty++;
            }
            return penalty;
        }
        
    };

    private static final IViolationFilter<Integer> _lengthFilter = new IViolationFilter<Integer>() {

        @Override
        public Integer countValue(FAViolation violation) {
            return countLength(violation.getElementDescriptors());
        }
        
        // Counts recursively with nested children. Example: one descriptor with two childless
        // children counts 3.
        private int countLength( FAViolationElementDescriptor[] aDescriptors ) {
            int counter = 0;
            // counts the descriptors together with all their nested children
            for( FAViolationElementDescriptor descriptor: aDescriptors ){
                counter += countLength(descriptor.getChildren()) + 1;
            }
            return counter;
        }
    };
    
    private static final IViolationFilter<Integer> _messageLengthFilter = new IViolationFilter<Integer>() {

        @Override
        public Integer countValue(FAViolation violation) {
            // Prefers the shorter message.
            return violation.getMessage().length();
        }        
    };
    
    private static final IViolationFilter<String> _messageFilter = new IViolationFilter<String>() {
        @Override
        public String countValue(FAViolation violation) {
            // Prefers the lexicographically smallest message.
            return violation.getMessage();
        }
    };
    
    private static final IViolationFilter<String> _simpleDescriptorDumperFilter = new IViolationFilter<String>() {
        @Override
        public String countValue(FAViolation violation) {
            FAViolationDescriptorDumper dumper = violation.getDescriptorDumper();
            // Dumps only the descriptor at index 0, so each compared violation needs at least one
            // element descriptor.
            UViolationDescriptors.dumpViolationDescription(new FAViolationElementDescriptor[] {violation.getElementDescriptors()[0]} , dumper);
            return dumper.dump();
        }
    };

    private static final IViolationFilter<String> _descriptorDumperFilter = new IViolationFilter<String>() {
        @Override
        public String countValue(FAViolation violation) {
            FAViolationDescriptorDumper dumper = violation.getDescriptorDumper();
            // Dumps all descriptors as the final tie-breaker.
            UViolationDescriptors.dumpViolationDescription(violation.getElementDescriptors() , dumper);
            return dumper.dump();
        }
    };
}
