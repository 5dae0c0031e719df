/*
 * Static helpers that turn symbolic references and values into short strings for state dumps.
 * Reference dumping prefers the visible references of a References set and falls back to the
 * invisible ones, shown in brackets. References are ordered by a comparator that puts those free
 * of arithmetic first and shorter traversal paths before longer ones. Each reference string comes
 * from the caller's ReferenceDumper and is collected into a case-insensitive sorted set.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping;

import com.ellelia.flowanalysis.common.cfg.dumper.ExpressionDumper;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References.Reference;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public final class USimulationStateDumping {

    private USimulationStateDumping() {
    }

    public static String dumpReferences(ReferenceDumper dumper, References references) {
        // Defaults: invisible references may be shown, and arithmetic references are not filtered.
        return dumpReferences(dumper, references, true, false);
    }

    public static String dumpReferences(ReferenceDumper dumper,
                                        References references,
                                        boolean bNeedInvisible,
                                        boolean filterArithmetics) {
        Collection<Reference> visibleReferences = references.visibleReferences();
        // Visible references win; the invisible set is consulted only when no visible reference
        // exists.
        if (! visibleReferences.isEmpty()) {
            return getReferencesCollectionDump(dumper, visibleReferences, filterArithmetics);
        }
        if (bNeedInvisible) {
            // The brackets mark that the listed references are invisible ones.
            return '[' + getReferencesCollectionDump(dumper, references.invisibleReferences(), filterArithmetics) + ']';
        }

        // With no visible references and no request for invisible ones, the result is null rather
        // than an empty string.
        return null;
    }

    public static String getReferencesCollectionDump(ReferenceDumper dumper,
                                                      Collection<Reference> references,
                                                      boolean filterArithmetics) {
        List<Reference> sortedReferences = new ArrayList<Reference>(references);
        // Sorting first matters for the break below: once sorted, every reference after the first
        // arithmetic one also has arithmetic in its path.
        Collections.sort(sortedReferences, _REFERENCE_COMPARATOR);
        // A case-insensitive TreeSet drops dumps that differ only in case and returns them in
        // alphabetical order, not in reference order.
        Collection<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Reference reference : sortedReferences) {
            // With filtering on, an arithmetic reference is used only while nothing has been
            // collected yet; once one string is in the set, the first arithmetic reference ends
            // the loop. If all references are arithmetic, only the first one that gets added is
            // kept.
            if (filterArithmetics && !result.isEmpty() && reference.containsArithmeticOperationInTraversalPath()) {
                break;
            }
            String referenceDump = dumper.dumpReference(reference);
            // A null dump is skipped, and so is a dump starting with * when the same text without
            // the star is already present. For example, *x is dropped once x is in the set, but an
            // *x seen before x stays.
            if (referenceDump != null &&
                (!referenceDump.startsWith("*") //$NON-NLS-1$
                 || !result.contains(referenceDump.substring(1)))) {
                result.add(referenceDump);
            }
        }
        // Null when every reference was skipped.
        if (result.isEmpty()) {
            return null;
        }

        return UCollection.dumpNotEmptyCollection(result);
    }

    public static String getValueDump(Value value) {
        if (value == null) {
            // A missing value is shown as the text null instead of failing.
            return "null"; //$NON-NLS-1$
        }

        return _DUMPER.dump(value);
    }

    /**
     * Expression dumper whose value-provider hook returns null.
     */
    private static final ExpressionDumper _DUMPER = new ExpressionDumper() {
                                                      protected String dumpValueProvider(IValueProvider expression) {
                                                          return null;
                                                      }
                                                  };

    private static final Comparator<Reference> _REFERENCE_COMPARATOR = new Comparator<Reference>() {

                                                                         public int compare(Reference r1, Reference r2) {
                                                                             // Arithmetic references sort after non-arithmetic
                                                                             // ones. Within the same group the shorter traversal
                                                                             // path comes first: paths of length 1 and 3 give 1 -
                                                                             // 3 = -2, which places the first ahead.
                                                                             if (r1.containsArithmeticOperationInTraversalPath()
                                                                                 && !r2.containsArithmeticOperationInTraversalPath()) {
                                                                                 return 1;
                                                                             }
                                                                             else if (!r1.containsArithmeticOperationInTraversalPath()
                                                                                      && r2.containsArithmeticOperationInTraversalPath()) {
                                                                                 return -1;
                                                                             }

                                                                             return r1.getTraversalPath().size() - r2.getTraversalPath().size();
                                                                         }
                                                                     };

}
