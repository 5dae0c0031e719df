package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.core.violation.IPathElementAnnotationKind;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

/**
 * Util class with static helper methods to create string representation of
 * flow analysis violation
 */
public class UViolationDumper {

    private static final String _ANNOTATION_DELIMITER = "  *** ";
    private static final String _LEVEL_DELIMITER = "   ";
    private static final String _DUMP_DELIMITER = "_";

    /**
     * Returns string representation of flow analysis violation
     * 
     * @param result
     *          violation
     * @return string representation of violation
     */
    public static String getStringRepresentation(IRuleViolation result) {
        StringBuilder builder = new StringBuilder();
        // The rule id always comes first in brackets, so the dump starts with it even when there
        // is no location.
        builder.append("[").append(result.getRuleId()).append("] "); //$NON-NLS-1$ //$NON-NLS-2$

        IResultLocation location = result.getResultLocation();

        // Violations without a location skip the "name (line): " prefix, and the message follows
        // the rule id directly.
        if (location != null)
        {
            builder.append(result.getResultLocation().getTestableInput().getName()).append(" (") //$NON-NLS-1$ 
                .append(result.getResultLocation().getSourceRange().getStartLine()).append("): "); //$NON-NLS-1$
        }

        // The message is trimmed so that stray whitespace does not shift the line separator that
        // ends the header line.
        builder.append(result.getMessage().trim());
        builder.append(IStringConstants.LINE_SEPARATOR);

        // Only flow analysis violations carry a path. Plain rule violations end after the header
        // line.
        if (result instanceof IFlowAnalysisViolation) {
            for (IFlowAnalysisPathElement pathElement : ((IFlowAnalysisViolation)result).getPathElements())
                dumpFlowAnalysisPathElement(pathElement, builder, 0);
        }

        return builder.toString();
    }

    /**
     * Adds dump for single path element of flow analysis violation  
     * 
     * @param pathElement path element to be dumped
     * @param builder string builder containing dump of violation (or part of the violation)
     * @param level nesting level of path element 
     */
    private static void dumpFlowAnalysisPathElement(
            IFlowAnalysisPathElement pathElement,
            StringBuilder builder,
            int level) {

        // CAUSE and POINT annotations are written on their own lines before the element, so they
        // read as headings for it.
        for (IPathElementAnnotation annotation : pathElement.getAnnotations()) {
            if ((IPathElementAnnotationKind.CAUSE.equals(annotation.getKind()))
                    || (IPathElementAnnotationKind.POINT.equals(annotation.getKind())))
            {
                builder.append(annotation.getMessage()).append(IStringConstants.LINE_SEPARATOR);
            }
        }

        String sIdentifier = pathElement.getType().getIdentifier();
        builder.append(sIdentifier);
        // Pads identifiers shorter than two characters to two columns. A one-character identifier
        // "x" becomes "x ". Longer identifiers get no padding, and their columns then shift.
        for (int i = 0; i < 2 - sIdentifier.length(); i++)
            builder.append(" "); //$NON-NLS-1$
        builder.append(_LEVEL_DELIMITER);
        // Each nesting level adds one more delimiter, so children are indented one step deeper
        // than their parent.
        for (int i = 0; i < level; i++)
            builder.append(_LEVEL_DELIMITER);

        // Elements without a location print only their description.
        if (pathElement.getLocation() == null) {
            builder.append(pathElement.getDescription());
        } else {
            builder.append(SourceUtil.annotateSourceRange(
                    pathElement.getLocation().getTestableInput().getName(),
                    pathElement.getLocation().getSourceRange().getStartLine(),
                    pathElement.getDescription()));
        }

        // All remaining annotation kinds are appended inline after the element text. The test is
        // the exact negation of the one above, so each annotation is printed exactly once.
        for (IPathElementAnnotation annotation : pathElement.getAnnotations()) {
            if (!((IPathElementAnnotationKind.CAUSE.equals(annotation.getKind()))
                    || (IPathElementAnnotationKind.POINT.equals(annotation.getKind()))))
            {
                builder.append(_ANNOTATION_DELIMITER).append(annotation.getMessage());
            }
        }
        builder.append(IStringConstants.LINE_SEPARATOR);

        // Children are dumped depth-first, right after their parent's line.
        for (IFlowAnalysisPathElement child : pathElement.getChildren())
            dumpFlowAnalysisPathElement(child, builder, level + 1);
    }

    /**
     * Returns string representation of flow analysis violation. Additional delimiter is inserted between values to avoid
     * comparing of values concatenated together without delimiters. For example:<br>
     * {@code aaa+bbb} is not the same as {@code aa+abbb}.  
     * 
     * @param result violation to be dumped
     * @return string representation of violation
     */
    public static String getDumpForDuplicates(IRuleViolation result) {
        StringBuilder builder = new StringBuilder();

        // The fields that decide identity come first, then the locations of all path elements. The
        // readable dump is appended last, so any difference in message text or annotations also
        // makes two dumps differ.
        dumpBaseViolationDetailsForForDuplicates(result, builder);

        if (result instanceof IFlowAnalysisViolation) {
            for (IFlowAnalysisPathElement pathElement : ((IFlowAnalysisViolation)result)
                .getPathElements())
                dumpFlowAnalysisPathElementForDuplicates(pathElement, builder);
        }

        // The full readable representation is appended too. Two violations therefore count as
        // duplicates only when their printed forms also match.
        builder.append(_DUMP_DELIMITER).append(getStringRepresentation(result));

        return builder.toString();
    }

    /**
     * Adds base violation data - values, which can affect if two flow analysis violations are same or
     * not.
     * 
     * @param violation flow analysis violation to be dumped
     * @param builder string builder containing dump of violation (or part of the violation)
     */
    private static void dumpBaseViolationDetailsForForDuplicates(
            IRuleViolation violation,
            StringBuilder builder) {

        // Every value is preceded by a delimiter, so adjacent values cannot merge into an
        // ambiguous string.
        builder.append(_DUMP_DELIMITER).append(violation.getRuleId());
        builder.append(_DUMP_DELIMITER).append(violation.getMessage());

        dumpLocationForDuplicates(violation.getResultLocation(), builder);
    }

    /**
     * Adds dump of single path element of flow analysis violation. 
     * 
     * @param pathElement path element of flow analysis violation
     * @param builder string builder containing dump of violation (or part of the violation)
     */
    private static void dumpFlowAnalysisPathElementForDuplicates(
            IFlowAnalysisPathElement pathElement,
            StringBuilder builder) {

        dumpLocationForDuplicates(pathElement.getLocation(), builder);

        for (IFlowAnalysisPathElement child : pathElement.getChildren())
            dumpFlowAnalysisPathElementForDuplicates(child, builder);
    }

    /**
     * Adds dump of location
     * 
     * @param location to be dumped
     * @param builder string builder containing dump of location
     */
    private static void dumpLocationForDuplicates(IResultLocation location, StringBuilder builder) {
        // A null location adds nothing at all. A path element without a location therefore adds no
        // marker to the dump.
        if (location != null) {
            ITestableInput testable = location.getTestableInput();
            // The file location's hash code is used instead of its full text, so that part of the
            // key stays short. Inputs that are not file-based contribute no file part, only the
            // source range.
            if (testable instanceof IFileTestableInput) {
                builder.append(_DUMP_DELIMITER).append(
                    ((IFileTestableInput)testable).getFileLocation().hashCode());
            }
            // The full range, both start and end line with their offsets, is included, so two
            // violations on the same line but in different columns are kept apart.
            builder.append(_DUMP_DELIMITER).append(location.getSourceRange().getStartLine());
            builder.append(_DUMP_DELIMITER).append(location.getSourceRange().getStartLineOffset());
            builder.append(_DUMP_DELIMITER).append(location.getSourceRange().getEndLine());
            builder.append(_DUMP_DELIMITER).append(location.getSourceRange().getEndLineOffset());
        }
    }
}
