/*
 * Turns positions reported by the EDG parser wrappers for statements, source ranges, expressions
 * and variables into SourceLocation objects, limited to files in the inputs map. Each public
 * overload reduces its input to a start/end IEdgSourcePosition pair, and the private
 * extractor-based method then builds the location, first from orig coordinates and then from
 * non-orig ones. MacrosData, read from the ParseContext property "MACROS_DATA", shrinks locations
 * inside functional macro use lines to a bare line and rejects ranges that leave a define range.
 * The class also rewrites mangled names that hold an anonymous-namespace token, putting an
 * absolute file path in its place.
 */
package com.ellelia.flowanalysis.cpp.core.language.utils;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.configuration.utils.UFileEncoding;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.cpp.core.MacrosData;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.EdgPosition;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDeclPositionSupplement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNodeVariantOperation;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgSourcePosition;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgSourceRange;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgStatement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_operator_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.util.IntRange;
import com.ellelia.xtest.cpp.util.UObject;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CppSourceRangeFactory {

    /**
     * _file is the file under analysis: it is the fallback identifier in getFileIdentifier and the
     * reference in isPositionFromDifferentFile, while inputsMap decides which files may yield a
     * location at all.
     */
    public CppSourceRangeFactory(File file, Map<File, IFileTestableInput> inputsMap, ParseContext context) {
        _file = file;
        _inputsMap = inputsMap;
        _context = context;
    }

    public SourceLocation getSourceLocation(IEdgStatement edgStatement) {
        if (edgStatement == null) {
            return null;
        }

        return getSourceLocation(edgStatement.getPosition(), edgStatement.getEnd_position());
    }

    public SourceLocation getSourceLocation(IEdgSourceRange edgSourceRange) {
        if (edgSourceRange == null) {
            return null;
        }
        return getSourceLocation(edgSourceRange.getStart(), edgSourceRange.getEnd());
    }

    /**
     * The orig positions are tried first; the non-orig positions are used
     * only if at least one of the positions has an orig position.
     */
    public SourceLocation getSourceLocation(IEdgSourcePosition startInfo, IEdgSourcePosition endInfo) {
        if (startInfo != null && endInfo != null) {
            EdgPosition startPosition = startInfo.getPosition();
            // When the same position object is passed as both ends, as the single-position
            // overload does, start's EdgPosition is reused rather than fetched a second time.
            EdgPosition endPosition = endInfo.equals(startInfo) ? startPosition : endInfo.getPosition();

            SourceLocation origLocation = getSourceLocation(startPosition, endPosition, ISourcePositionExtractor.ORIG);
            if (origLocation != null) {
                return origLocation;
            }

            if (!startPosition.hasOrigPosition() && !endPosition.hasOrigPosition()) {
                return null;
            }

            return getSourceLocation(startPosition, endPosition, ISourcePositionExtractor.NON_ORIG);
        } else {
            return null;
        }
    }

    /**
     * Tries a chain of sources in order: the initializer range, the identifier range, the
     * declarator range, and for a structured binding the container variable, by recursion;
     * edgVariable must be non-null because it is dereferenced at once.
     */
    public SourceLocation getInitializerSourceLocation(IEdgVariable edgVariable) {
        SourceLocation sourceLocation = getSourceLocation(edgVariable.getInitializer_range());
        if (sourceLocation == null) {
            IEdgDeclPositionSupplement declPosInfo = edgVariable.getDecl_pos_info();
            if (declPosInfo != null) {
                sourceLocation = getSourceLocation(declPosInfo.getIdentifier_range());
                if (sourceLocation == null) {
                    sourceLocation = getSourceLocation(declPosInfo.getDeclarator_range());
                }
            }
        }

        if (sourceLocation == null && edgVariable.getIs_struct_binding()) {
            sourceLocation = getInitializerSourceLocation(edgVariable.getStructBindingContainer());
        }

        return sourceLocation;
    }

    /**
     * An expression's own range wins; without one, a unary, cast or parenthesis operation borrows
     * its operand's location, and a points-to field access may borrow the field's location.
     */
    public SourceLocation getSourceLocation(IEdgExprNode edgExprNode) {
        if (edgExprNode == null) {
            return null;
        }

        IEdgSourceRange exprSourceRange = edgExprNode.getExpr_range();
        if (exprSourceRange != null) {
            SourceLocation sourceLocation = getSourceLocation(exprSourceRange);
            if (sourceLocation != null) {
                return sourceLocation;
            }
        }

        // Inline source range of operands
        if (edgExprNode.getKind() == an_expr_node_kind_tag.enk_operation.swigValue()) {
            IEdgExprNodeVariantOperation operation = edgExprNode.getOperation();
            an_expr_operator_kind_tag kind = an_expr_operator_kind_tag.swigToEnum(operation.getKind());
            if (_OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.contains(kind)) {
                // getOperands gives the first operand, and the call recurses, so nested wrappers
                // unwind: for &(int)x with no ranges on & or the cast, the result is the location
                // of x.
                return getSourceLocation(operation.getOperands());
            } else if (kind == an_expr_operator_kind_tag.eok_points_to_field) {
                // we only built location if:
                // the object expression has empty location
                IEdgExprNode objectExpression = operation.getOperands();
                // If the object expression does resolve, this branch returns nothing and the
                // method ends with null rather than with the object's location.
                if (getSourceLocation(objectExpression) == null) {
                    // and the field expression can build location
                    IEdgExprNode fieldExpression = objectExpression.getNext();
                    return getSourceLocation(fieldExpression);
                }
            }
        }

        return null;
    }

    public SourceLocation getSourceLocation(IEdgSourcePosition edgSourcePosition) {
        return getSourceLocation(edgSourcePosition, edgSourcePosition);
    }

    public boolean isPositionFromDifferentFile(IEdgSourcePosition position) {
        if (position == null) {
            // A null position is treated as being in the current file.
            return false;
        }
        File file = position.getPosition().file;
        return !UObject.equals(_file, file);
    }

    /**
     * Only the first regex match picks the token, but String.replace then swaps every literal copy
     * of that exact token for the file path; a differently spelled second token in the same name
     * is left as it is.
     */
    public String fixMangledName(String mangledName, IEdgSourcePosition position, ParseContext context) {
        // This cheap substring test skips the regex for most names.
        if (mangledName == null || !mangledName.contains(_GLOBAL_N)) {
            return mangledName;
        }
        Matcher matcher = _PATTERN.matcher(mangledName);
        if (matcher.find()) {
            String sNewIdentifier = getFileIdentifier(position, context);
            String sToReplace = mangledName.substring(matcher.start(), matcher.end());
            // Use plain replacement of all occurrences of a given string literal instead of regex
            return mangledName.replace(sToReplace, sNewIdentifier);
        } else {
            return mangledName;
        }
    }

    /**
     * Uses the position's file only when it is one of the inputs; in every other case, including a
     * null position or file, it uses the analyzed file's absolute path.
     */
    private String getFileIdentifier(IEdgSourcePosition position, ParseContext context) {
        if (position != null) {
            File file = position.getPosition().file;
            if (file != null && _inputsMap.containsKey(file)) {
                return file.getAbsolutePath();
            }
        }
        return _file.getAbsolutePath();
    }

    /**
     * The extractor picks either the orig or the non-orig fields of both positions, so a single
     * call never mixes the two coordinate sets.
     */
    private SourceLocation getSourceLocation(
        EdgPosition startPosition, EdgPosition endPosition, ISourcePositionExtractor extractor) {
        File startFile = extractor.getFile(startPosition);
        File endFile = extractor.getFile(endPosition);
        if (startFile == null && endFile == null) {
            return null;
        }

        final File file;
        if (startFile == null) {
            startPosition = endPosition;
            file = endFile;
        } else if (endFile == null) {
            endPosition = startPosition;
            endFile = startFile;
            file = startFile;
        } else {
            file = startFile;
        }

        // Positions in files outside the inputs map, such as system headers, give no location.
        if (!_inputsMap.containsKey(file)) {
            return null;
        }

        // The pooled File instance is the one used for the input lookup, the macro data queries
        // and the returned location.
        File resolvedFile = GlobalObjectPools.INSTANCE.files().get(file);
        IFileTestableInput input = _inputsMap.get(resolvedFile);
        final String encoding = UFileEncoding.getEncoding(input);
        int startPositionLineNumber = extractor.getLine(startPosition);
        // An end column of 0 is handled as having no column data, so only the start line is
        // reported.
        if (extractor.getColumn(endPosition) == 0) {
            return new SourceLocation(resolvedFile, encoding, startPositionLineNumber);
        }

        MacrosData macroUses = getMacrosData();
        // Inside a functional macro use line, columns are dropped and only the line is kept,
        // before the same-file check is made.
        if (macroUses.isInFunctionalMacroUseLine(resolvedFile, startPositionLineNumber)) {
            return new SourceLocation(resolvedFile, encoding, startPositionLineNumber);
        }
        // The collapse above set endFile equal to file when one side was missing, so only ranges
        // whose two ends really lie in different files stop here.
        if (!file.equals(endFile)) {
            // The start and end location are not in the same file
            return null;
        }

        int endPositionLineNumber = extractor.getLine(endPosition);
        IntRange[] defineRanges = macroUses.getDefineRanges(resolvedFile);
        // A range that starts inside a define range but ends outside it is rejected; one that
        // merely ends inside a define range is not.
        for (int i = 0; i < defineRanges.length; i++) {
            if (defineRanges[i].contains(startPositionLineNumber) && !defineRanges[i].contains(endPositionLineNumber)) {
                // The macro use cross the define or undef
                return null;
            }
        }

        if (endPositionLineNumber < startPositionLineNumber) {
            // Assertion error
            return new SourceLocation(resolvedFile, encoding, startPositionLineNumber);
        }

        // Columns are read only now, after every line-only exit has been passed.
        int startPositionColumnNumber = extractor.getColumn(startPosition);
        int endPositionColumnNumber = extractor.getColumn(endPosition);

        if (endPositionLineNumber == startPositionLineNumber && endPositionColumnNumber < startPositionColumnNumber) {
            // Assertion error
            return new SourceLocation(resolvedFile, encoding, startPositionLineNumber);
        }
        return new SourceLocation(
            resolvedFile, encoding, startPositionLineNumber, startPositionColumnNumber - 1,
            endPositionLineNumber, endPositionColumnNumber);
    }

    /**
     * The context must hold a MacrosData under "MACROS_DATA" whenever a location with a nonzero
     * end column is built; a null here would fail with a NullPointerException at the first macro
     * query.
     */
    private MacrosData getMacrosData() {
        return (MacrosData)_context.getProperty("MACROS_DATA");
    }

    private static final String _GLOBAL_N = "_GLOBAL__N__";
    /**
     * Matches digits, the _GLOBAL__N__ marker, more digits, an underscore, one of two name forms,
     * "_c" or "_cpp", an underscore and exactly eight letters or digits.
     */
    private static final Pattern _PATTERN =
        Pattern.compile("[0-9]+" + _GLOBAL_N + "[0-9]+_(Par[0-9a-zA-Z]+_tmp|ParaSoft[0-9a-zA-Z_]+)_c(pp)?_[0-9a-zA-Z]{8}");

    private final File _file;
    private final Map<File, IFileTestableInput> _inputsMap;
    private final ParseContext _context;

    // operators which are checked, and can have source range derived from one of their children
    private static final Set<an_expr_operator_kind_tag> _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED =
        new HashSet<an_expr_operator_kind_tag>();
    static {
        // Filled once when the class loads and only read afterwards, by the membership test in the
        // expression overload.
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_address_of);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_reference_to);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_indirect);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_ref_indirect);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_lvalue_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_ref_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_lvalue_adjust);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_class_rvalue_adjust);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_base_class_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_derived_class_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_pm_base_class_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_pm_derived_class_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_dynamic_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_ref_dynamic_cast);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_array_to_pointer);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_dot_vacuous_destructor_call);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_points_to_vacuous_destructor_call);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_assume);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_parens);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_negate);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_unary_plus);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_complement);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_not);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_xconj);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_real_part);
        _OPERATORS_FOR_WHICH_SR_CAN_BE_INLINED.add(an_expr_operator_kind_tag.eok_imag_part);
    }

    /*
     * Interface used to hide EdgPosition get details (orig vs non-orig)
     */
    private interface ISourcePositionExtractor {

        File getFile(EdgPosition position);


        int getLine(EdgPosition position);


        int getColumn(EdgPosition position);

        /**
         * Reads the orig fields, which the public range method tries first.
         */
        ISourcePositionExtractor ORIG = new ISourcePositionExtractor() {

            @Override
            public File getFile(EdgPosition position) {
                return position.origFile;
            }


            @Override
            public int getLine(EdgPosition position) {
                return position.origLine;
            }


            @Override
            public int getColumn(EdgPosition position) {
                return position.origColumn;
            }
        };

        /**
         * Reads the plain file, line and column fields; the public range method uses it only after
         * the orig attempt has failed.
         */
        ISourcePositionExtractor NON_ORIG = new ISourcePositionExtractor() {

            @Override
            public File getFile(EdgPosition position) {
                return position.file;
            }


            @Override
            public int getLine(EdgPosition position) {
                return position.line;
            }


            @Override
            public int getColumn(EdgPosition position) {
                return position.column;
            }
        };
    }
}
