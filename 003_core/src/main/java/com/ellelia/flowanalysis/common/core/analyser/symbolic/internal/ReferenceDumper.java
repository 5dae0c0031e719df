package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.dumper.ExpressionDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.TempVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.messages.Messages;
import com.ellelia.flowanalysis.common.cfg.messages.UMessageFormatter;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.LocalizedReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ParameterReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReturnedRegionReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimpleLValueReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.TargetObjectReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ThrownRegionReference;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.util.ISpeciallyNamedField;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Simple expression dumper.
 */
public class ReferenceDumper implements IRegionOperationVisitor, IReferenceVisitor {

  /**
   * Fixed at construction; when true, every pointer field selection is dumped with '->' regardless
   * of the declared reference type.
   */
  private final boolean _bMarkReferences;
  private final LValueDumper _lValueDumper;
  /**
   * Rebuilt by each dumpReference call; set to null by a visitor when an operation cannot be
   * dumped, which ends the dump with a null result.
   */
  private StringBuffer _sbResult = null;
  private References.Reference _reference = null;
  protected String _referenceDump = null;
  // True iff the value pointed by the reference is its address.
  private boolean _bAddress = false;
  /**
   * Set after an arithmetic operation was appended, so the next operator first wraps the whole
   * dump in parentheses; e.g. "p+1" followed by "[2]" becomes "(p+1)[2]".
   */
  private boolean _shiftedPointer = false;
  /**
   * Separator to write before the next non-empty field name; it is cleared once a field name is
   * appended, and stays pending across fields with empty names.
   */
  private String _pendingAccessor = null;

  public ReferenceDumper(final boolean bMarkReferences, final LValueDumper lValueDumper) {
    _bMarkReferences = bMarkReferences;
    _lValueDumper = lValueDumper;
  }

  /**
   * @param reference Reference to be dumped.
   * @return String with the text representation of the reference <code>reference</code> or
   *         <code>null</code> if <code>reference</code> could not be dumped.
   */
  public String dumpReference(final References.Reference reference) {
    // The dumper keeps per-dump state in fields, so one instance must not dump two references at
    // the same time; nested dumps use fresh instances.
    _reference = reference;
    _shiftedPointer = false;
    _sbResult = new StringBuffer();
    final LocalizedReference localizedReference = _reference.getLocalizedReference();
    final ISimpleLValue simpleLValue = localizedReference.getSimpleLValue();
    // First dump the referenced SimpleLValue
    _referenceDump = null;
    localizedReference.accept(this);
    // If the reference is a temporary variable obtained from a unary operator '&' at the given program point
    // then the SimpleLValue dump() method has marked it as an address. If a longer traversal path is requested
    // and the SimpleLValue has a non-identifier expression then the pointer dereference must be added.

    if (simpleLValue != null) {
      // Only set when there is a simple lvalue; otherwise the previous value of the flag is kept.
      _bAddress = isTempVarDefinedAsAddress(simpleLValue, _reference.getTraversalPath().size() > 0);
      // A null dump ends the call only when a simple lvalue exists; otherwise the string "null"
      // would be appended.
      if (_referenceDump == null) {
        return null;
      }
    }
    _sbResult.append(_referenceDump);

    // Traverse the _traversalPath
    final Collection<IRegionOperation> traversalPath = _reference.getTraversalPath();
    for (final IRegionOperation operation : traversalPath) {
      if (operation instanceof KnownIndexArrayElementAccessOperation) {
        final KnownIndexArrayElementAccessOperation knownArrayElementAccess =
          (KnownIndexArrayElementAccessOperation)operation;
        // The index is narrowed to int, so the index constant is assumed to fit in int range.
        final int index = knownArrayElementAccess.getIndexConstant().getValue().intValue();
        final boolean isDotnet =
          "dotnet".equals(knownArrayElementAccess.getIndexConstant().getType().getLanguageDialect().getId());

        List<String> elements;
        final String sCurrentResult = _sbResult.toString();
        // An interpolated string such as $"a {x} b" is split into its parts, so index 1 selects
        // "x".
        if (isDotnet && sCurrentResult.startsWith("$\"") && sCurrentResult.endsWith("\"")) {
          elements = getDotnetStringElements(sCurrentResult);
        }
        else {
          elements = getArrayIndexElement(sCurrentResult);
          // For dotnet, falls back to '+' and then to '&' as separators when comma splitting
          // yields a single element.
          if (isDotnet && elements.size() == 1) {
            elements = getArrayIndexElement(sCurrentResult, '+');
          }
          if (isDotnet && elements.size() == 1) {
            elements = getArrayIndexElement(sCurrentResult, '&');
          }
        }
        // Element shortcut: when the current dump lists several elements, the element text itself
        // is returned and any remaining path operations are skipped.
        if (elements.size() > 1 && index < elements.size()) {
          return elements.get(index);
        }
        else if (isItVarArgs(knownArrayElementAccess, localizedReference) && index < elements.size()) {
          return elements.get(index);
        }
      }
      // Array accesses that do not hit a shortcut are still dumped as subscripts by the visitor
      // below.
      operation.accept(this);
      if (_sbResult == null) {
        // Dump of one of the operations failed.
        return null;
      }
    }
    return _sbResult.toString();
  }

  /**
   * True for a varargs parameter, or for a temporary passed as the last argument of a varargs call
   * returned by getMethodCall.
   */
  private boolean isItVarArgs(KnownIndexArrayElementAccessOperation operation, LocalizedReference localizedReference) {
    // if element access represents accessing var args parameter
    if (localizedReference instanceof ParameterReference
        && ((ParameterReference)localizedReference).isVarargParam()) {
      return true;
    }
    final ISimpleLValue simpleLValue = localizedReference.getSimpleLValue();
    final MethodCallPathElement element = getMethodCall();
    if (element != null && simpleLValue instanceof TemporaryVariable) {

      final IModelMethod method = element.getTargetMethod();

      if (!UFlags.isVarargs(method.getFlags())) {
        return false;
      }
      // The varargs parameter is always the last declared parameter, so its index is the parameter
      // count minus one.
      int varAragsParamNum = method.getParameterGeneralTypes().length - 1;

      return simpleLValue.equals(element.getMethodCall().getParameters()[varAragsParamNum]);
    }
    return false;
  }

  /**
   * Always returns null here, so the temporary-variable branch of isItVarArgs runs only when a
   * subclass overrides this.
   */
  public MethodCallPathElement getMethodCall() {
    return null;
  }

  public static List<String> getArrayIndexElement(final String variables) {
    return getArrayIndexElement(variables, ',');
  }

  /**
   * Returns the list of comma-separated values in <code>variables</code>, ignoring commas in parenthesis or inside
   * string-literal quotes. Also, ignores opening and closing parentheses inside string-literal quotes so that balancing
   * is not off, and ignores escaped quotes inside string literals.
   *
   * @return A vector of string, each representing the comma-separated values.
   */
  public static List<String> getArrayIndexElement(String variables, final char delimiter) {
    // Braces are removed only at the very start and end, so "{a, b}" splits into "a" and "b".
    variables = removeCurlyBraces(variables);

    final List<String> resultList = new ArrayList<>();
    int bracketsLevel = 0;
    StringBuilder sbCurrentString = new StringBuilder();
    boolean bInsideStringLiteral = false;

    for (int index = 0; index < variables.length(); index++) {
      final char c = variables.charAt(index);

      // A trailing backslash at the end of the input is kept alone.
      if (c == '\\') {
        // Keep the backslash together with the escaped character so that escaped quotes don't toggle string literals.
        sbCurrentString.append(c);
        if (index + 1 < variables.length()) {
          index++;
          sbCurrentString.append(variables.charAt(index));
        }
      }
      else if (c == '"') {
        if (bInsideStringLiteral) {
          sbCurrentString.append(c);
          bInsideStringLiteral = false;
        }
        else {
          sbCurrentString.append(c);
          bInsideStringLiteral = true;
        }
      }
      else if (bInsideStringLiteral) {
        sbCurrentString.append(c);
      }
      else if (c == delimiter) {
        if (bracketsLevel == 0) {
          resultList.add(sbCurrentString.toString().trim());
          sbCurrentString = new StringBuilder();
        }
        else {
          sbCurrentString.append(c);
        }
      }
      else if (c == '(') {
        bracketsLevel++;
        sbCurrentString.append(c);
      }
      else if (c == ')') {
        // Unbalanced ')' makes the level negative, after which delimiters are no longer split on.
        bracketsLevel--;
        sbCurrentString.append(c);
      }
      else {
        sbCurrentString.append(c);
      }
    }

    // A trailing empty element is dropped, but empty elements between delimiters are kept as "".
    final String sLastString = sbCurrentString.toString().trim();
    if (!sLastString.isEmpty()) {
      resultList.add(sLastString);
    }

    return resultList;
  }

  /**
   * Given '{"foo"}' or '{"foo, bar"}' returns '"foo"' or '"foo, bar"' respectively.
   */
  private static String removeCurlyBraces(String string) {
    // Each brace is removed independently, so "{a" becomes "a" even without a closing brace.
    if (string.startsWith("{")) {
      string = string.substring(1, string.length());
    }
    if (string.endsWith("}")) {
      string = string.substring(0, string.length() - 1);
    }
    return string;
  }


  /**
   * Splits an interpolated format string like '$"text {arg}"' into its literal text parts and the contents of its
   * top-level braces, in order of appearance.
   *
   * @param argument Interpolated format string including the leading '$"' and the trailing '"'.
   * @return list of format string parts
   */
  public static List<String> getDotnetStringElements(final String argument) {
    final List<String> argumentList = new ArrayList<>();
    // The caller must pass at least '$' plus the two quotes; the first two and the last characters
    // are stripped.
    final String substring = argument.substring(2, argument.length() - 1);
    String stringToAdd = "";
    int bracketCounter = 0;
    int counter = 0;
    for (final char c : substring.toCharArray()) {
      if (c == '{') {
        // Text before a '{' is flushed only at top level, when a later '}' exists and the brace is
        // not doubled; the charAt look-ahead throws when '{' is the last character.
        if (bracketCounter == 0 && !stringToAdd.equals("")
            && substring.indexOf("}", counter) != -1
            && substring.charAt(counter + 1) != '{') {
          argumentList.add(stringToAdd);
          stringToAdd = "";
        }
        bracketCounter++;
      }
      else if (c == '}') {
        // Brace characters are never copied into elements; only their contents are kept.
        bracketCounter--;
        if (bracketCounter == 0) {
          argumentList.add(stringToAdd);
          stringToAdd = "";
        }
      }
      else {
        stringToAdd += c;
      }
      // The literal text after the last brace is added once the final character is reached.
      if (counter == substring.length() - 1 && !stringToAdd.equals("")) {
        argumentList.add(stringToAdd);
      }
      counter++;
    }
    return argumentList;
  }

  @Override
  public void visit(final ParameterReference parameterReference) {
    _referenceDump = UFormat.format(_PARAMETER_PATTERN,
      new Object[] { String.valueOf(parameterReference.getParameterIndex()) });
  }

  @Override
  public void visit(final ReturnedRegionReference returnedRegionReference) {
    _referenceDump = UMessageFormatter.formatReturnedValueName(returnedRegionReference.getMethod());
  }

  @Override
  public void visit(final SimpleLValueReference simpleLValueReference) {
    _referenceDump = _lValueDumper.getValueName(simpleLValueReference.getSimpleLValue());
  }

  @Override
  public void visit(final TargetObjectReference targetObjectReference) {
    _referenceDump = targetObjectReference.getThisReferenceName();
  }

  @Override
  public void visit(final ThrownRegionReference thrownRegionReference) {
    _referenceDump = Messages.THROWN_VALUE;
  }

  @Override
  public void visit(final PointerDereference pointerDereference) {
    // A dereference of an address cancels out by removing the leading '&' rather than adding '*'.
    if (_bAddress) {
      deleteAddress();
    }
    else {
      addCastToPointerTargetType(pointerDereference);
      if (pointerDereference.isArraySelection()) {
        // After pointer arithmetic, the parenthesised sum is prefixed with the data-at text
        // instead of getting "[]".
        if (addParenthesisForShiftedPointer()) {
          _sbResult.insert(0, Messages.DATA_AT);
        }
        else if (!_sbResult.toString().endsWith("[]")) {
          // Empty array selection is often displayed by current dumping algorithm when symbolic analysis knows about
          // the pointer but (apparently) it does not know anything about the content of the array being pointed at.
          // If the array subscripting was already added from the known reference (e.g. a string constant) or another
          // operator which already added the pointer dereference then don't add it again.
          _sbResult.append("[]");
        }
      }
      else {
        addParenthesisForShiftedPointer();
        _sbResult.insert(0, "*");
      }
    }
  }

  private void deleteAddress() {
    // Assumes the dump starts with the address operator text written for the temporary, whose
    // length is removed.
    _sbResult.delete(0, _ADDRESS_LENGTH);
    _bAddress = false;
  }

  private void addCastToPointerTargetType(final PointerDereference pointerDereference) {
    if (pointerDereference.isArraySelection()) {
      // Casts to pointers of arrays ('x[] *') are interesting only if the original question was about the first element
      // of the array ( '**(x[] *)' ) and if this was the case then the addParenthesisForShiftedPointer() call would
      // return true and it wouldn't get to this place. Anyway there is no point in such pointers to arrays since
      // the only other use of pointer to array is when its subscripted which is already displayed.
      return;
    }

    final IModelGeneralType pointerType = pointerDereference.getReferenceType();
    if (pointerType.isReference()) {
      // References don't use regular pointers. For a reference '&x' the reference dump contains '&x' and then (because
      // they're references) this is again dereferenced with PointerDereference. `*(&x) ` is the same as '`(&x) ' so it
      // is better to use `(&x)` than `(int *)(&x)`. Also, the target type for a reference is not correct (first
      // reference - second reference). For instance, for 'class A{}; class B: public A{}; ' following is provided
      // for constructing 'const A &ra = b': '*(&b)' dumps, first reference constructed and element type is B,
      // while target type is A. It is clearer to display '&b'.
      return;
    }
    final IModelGeneralType declaredTargetType = pointerType.getElementType();
    if (declaredTargetType == null) {
      // This is not an pointer type, that's the only real reason to have a null element type and the only that can
      // have a non-null target type.
      return;
    }

    final IModelGeneralType targetType = pointerDereference.getTargetType();
    final RefineableGeneralType targetRefineableType = pointerDereference.getTargetRefineableType();
    if (targetType != null) {
      // Typedef, const, volatile and atomic differences alone never produce a cast.
      if (!UModelGeneralType.binaryEqualTypes(UModelGeneralType.stripTypedefsVolatileConstAndAtomic(declaredTargetType),
        UModelGeneralType.stripTypedefsVolatileConstAndAtomic(targetType))) {
        // The name of the specific target type is used as is, typedefs are not stripped from it.
        addCast(UModelGeneralType.getName(targetType), true);
      }
    }
    else if (targetRefineableType.isArray()) {
      final IModelGeneralType arrayComponentType = targetRefineableType.getInitialComponentType();
      final IModelGeneralType elementType = UModelGeneralType.getArrayElementType(pointerType);
      if (!UModelGeneralType.binaryEqualTypes(elementType, arrayComponentType)) {
        addCast(UModelGeneralType.getName(arrayComponentType), true);
      }
    }
    else if (declaredTargetType.getSimpleType() == null) {
      // The declared target type is fully unresolved, so cast to the refined target type (if it can be displayed).
      addCast(targetRefineableType, true);
    }
  }

  private void addCast(final RefineableGeneralType refineableType, final boolean bIsPointer) {
    String sRefineableTypeName = refineableType.getName(false);
    // Type names containing a space are never cast.
    if (sRefineableTypeName.indexOf(' ') != -1) {
      // C types with spaces may have ambigous operator precedence sometimes, skip them, e.g.
      // '*(const volatile unsigned int *) &object' should rather be '*(volatile const unsigned int *) &object'.
      return;
    }

    // If this is a pointer target type then it is an array saying 'foo_bar[]' (and probably really means 'foo_bar *'
    // due to C language functions) then display it as 'foo_bar *'
    if (bIsPointer && refineableType.isArray()) {
      // Drops the last "[..]" suffix so "int[]" with bIsPointer gives the cast "((int*)...)".
      sRefineableTypeName =
        sRefineableTypeName.substring(0, sRefineableTypeName.lastIndexOf('['));
    }
    addCast(sRefineableTypeName, bIsPointer);
  }

  @Override
  public void visit(final ObjectFieldSelection objectFieldSelection) {
    final IModelField modelField = objectFieldSelection.getField();
    if (ExpressionDumper.shouldDumpFakeField(modelField)) {
      // Fake fields are dumped by the value dumper instead of being appended to the current dump.
      _sbResult = new StringBuffer(_lValueDumper.dumpField(modelField));
      return;
    }
    if (_sbResult.length() > 0) {
      // Field access binds tighter than pointer arithmetic, so a shifted pointer is parenthesised
      // first.
      addParenthesisForShiftedPointer();

      if (_pendingAccessor == null) {
        _pendingAccessor = ".";
      }
    }
    appendFieldName(modelField);
  }

  @Override
  public void visit(final PointerFieldSelection pointerFieldSelection) {
    final IModelField modelField = pointerFieldSelection.getField();
    if (ExpressionDumper.shouldDumpFakeField(modelField)) {
      // Fake fields are dumped by the value dumper instead of being appended to the current dump.
      _sbResult = new StringBuffer(_lValueDumper.dumpField(modelField));
      return;
    }
    if (_sbResult.length() > 0) {
      addParenthesisForShiftedPointer();
      final IModelGeneralType referenceType = pointerFieldSelection.getReferenceType();
      // Add cast to field containing object type if the referenced type doesn't already declare or inherit the field.
      addCastToFieldContainingType(referenceType, modelField);

      final boolean bIsPointerFieldSelection = _bMarkReferences || UModelGeneralType.isPointerOrByRef(referenceType);
      final String sAccessOperator = bIsPointerFieldSelection ? "->" : ".";

      if (modelField instanceof ISpeciallyNamedField) {
        final String sParent = _sbResult.toString();
        // Specially named fields build the whole text from the parent dump and the operator, so no
        // accessor is left pending.
        final String sFieldName = ((ISpeciallyNamedField)modelField).getName(sParent, sAccessOperator);
        _sbResult = new StringBuffer(sFieldName);
        return;
      }

      // "&x" followed by '->' is rewritten as "x." so no redundant dereference is shown.
      if (_bAddress && bIsPointerFieldSelection) {
        deleteAddress();
        _pendingAccessor = ".";
      }
      else {
        _pendingAccessor = sAccessOperator;
      }
    }
    appendFieldName(modelField);
  }

  private void addCastToFieldContainingType(final IModelGeneralType referenceType, final IModelField field) {
    final IModelType fieldDeclaringType = field.getDeclaringType();
    IModelGeneralType referenceTargetType = referenceType;
    // Pointer field selection is relative to pointer target so it is used when calling casting logic as well.
    boolean bIsPointer = UModelGeneralType.isPointerOrByRef(referenceType);
    if (bIsPointer) {
      referenceTargetType = referenceType.getElementType();
    }

    final IModelType simpleType = referenceTargetType.getSimpleType();
    if (simpleType != null) {
      if (UFlags.isIncomplete(simpleType.getFlags())) {
        // Don't cast incomplete types.
        return;
      }
      if (fieldDeclaringType.isAssignableFrom(simpleType)) {
        // Don't display the cast if the field's declaring type is the referenced type or its superclass.
        return;
      }
    }
    // Produces e.g. "((Base*)p)" so the field is shown on its declaring type.
    addCast(fieldDeclaringType.getName(), bIsPointer);
  }

  /**
   *
   * @param sTypeName Correct C name of the type.
   */
  private void addCast(final String sTypeName, final boolean isPointer) {
    final StringBuilder sbCast = new StringBuilder();
    sbCast.append("((");
    sbCast.append(sTypeName);
    if (isPointer) {
      sbCast.append('*');
    }
    sbCast.append(')');
    // Wraps the whole current dump: "x" becomes "((T*)x)".
    _sbResult.insert(0, sbCast);

    _sbResult.append(')');
  }

  @Override
  public void visit(final UnknownIndexArrayElementAccessOperation arrayElementAccess) {
    final References referencesToIndex = arrayElementAccess.getReferencesToIndex();
    final String sIndexDump = getReferencesDump(referencesToIndex, Messages.SOME_ARRAY_INDEX);
    // An index that has no dump fails the whole dump.
    if (sIndexDump == null) {
      // Unable to dump index of the array
      _sbResult = null;
      return;
    }

    addParenthesisForShiftedPointer();
    addCastToArrayType(arrayElementAccess);

    _sbResult.append("[");
    _sbResult.append(sIndexDump);
    _sbResult.append("]");
  }

  @Override
  public void visit(final KnownIndexArrayElementAccessOperation arrayElementAccess) {
    addParenthesisForShiftedPointer();
    addCastToArrayType(arrayElementAccess);

    _sbResult.append("[");
    _sbResult.append(UConstant.dumpConstant(arrayElementAccess.getIndexConstant(), true));
    _sbResult.append("]");
  }

  @Override
  public void visit(final KnownSecondOperandArithmeticOperation arithmeticOperation) {
    addParenthesisForShiftedPointer();
    _sbResult.append(arithmeticOperation.getOperator());
    _sbResult.append(UConstant.dumpConstant(arithmeticOperation.getSecondOperand(), true));
    _shiftedPointer = true;
  }

  @Override
  public void visit(final UnknownSecondOperandArithmeticOperation arithmeticOperation) {
    final References referencesToSecond = arithmeticOperation.getReferencesToSecondOperand();
    // When no reference can be dumped, the placeholder is used, so the null branch below is
    // reached only if a nested dump of some reference yields null.
    final String secondOperand = getReferencesDump(referencesToSecond, "<some value>");
    if (secondOperand == null) {
      // Unable to dump second operand
      _sbResult = null;
      return;
    }

    addParenthesisForShiftedPointer();
    _sbResult.append(arithmeticOperation.getOperator());
    _sbResult.append(secondOperand);
    _shiftedPointer = true;
  }

  private void addCastToArrayType(final ArrayElementAccessOperation arrayElementAccess) {
    final IModelGeneralType arrayReferenceType = arrayElementAccess.getArrayReferenceType();
    final RefineableGeneralType arrayType = arrayElementAccess.getArrayType();

    if (shouldAddCastToArrayType(arrayReferenceType, arrayType)) {
      addCast(arrayType, UModelGeneralType.isPointerOrByRef(arrayReferenceType));
    }
  }

  private boolean addParenthesisForShiftedPointer() {
    if (_shiftedPointer) {
      // Place parenthesis around the dumped expression since an prefix or postfix operator whose
      // dump was already appended during the expression dump will bind with the whole expression.
      _sbResult.insert(0, "(");
      _sbResult.append(")");
      // This one used up the shifted pointer state.
      _shiftedPointer = false;
      return true;
    }
    else {
      return false;
    }
  }

  private static boolean shouldAddCastToArrayType(final IModelGeneralType arrayReferenceType,
    final RefineableGeneralType arrayType) {
    if (arrayReferenceType == null) {
      // Don't cast any unresolved array types.
      return false;
    }
    // Casting is needed when the declared element type is a base of the refined type, or when the
    // declared type is not an array at all.
    final IModelGeneralType declaredArrayElementType = UModelGeneralType.getArrayElementType(arrayReferenceType);
    if (declaredArrayElementType == null) {
      // The declared type has no array element type, so cast to the actual array type.
      return true;
    }

    final RefineableGeneralType arrayElementRefineableType = arrayType.getComponentType();
    if (arrayElementRefineableType == null) {
      // Array type is not modified, only binary incompatible type requires cast.
      return !UModelGeneralType.binaryEqualTypes(declaredArrayElementType, arrayType.getInitialComponentType());
    }

    final RefineableType arrayElementRefineableSimpleType = arrayElementRefineableType.getSimpleType();
    final IModelType declaredArrayElementSimpleType = declaredArrayElementType.getSimpleType();
    if (arrayElementRefineableSimpleType == null) {
      return false;
    }
    else if (declaredArrayElementSimpleType == null) {
      return true;
    }
    final IModelType definedType = arrayElementRefineableSimpleType.getDefined();
    if (definedType != null) {
      // Refined to an exact type: cast only when it is a proper subtype of the declared element
      // type.
      return isBase(declaredArrayElementSimpleType, definedType);
    }
    final ArrayList<IModelType> extendedTypes = arrayElementRefineableSimpleType.getExtendedTypes();
    for (int i = 0, size = extendedTypes.size(); i < size; i++) {
      if (isBase(declaredArrayElementSimpleType, extendedTypes.get(i))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isBase(final IModelType type1, final IModelType type2) {
    // Strictly a base: assignable but not binary equal.
    return type1.isAssignableFrom(type2) && !UModelGeneralType.binaryEqualTypes(type1, type2);
  }

  public final boolean isMarkReferences() {
    return _bMarkReferences;
  }

  public final LValueDumper getValueDumper() {
    return _lValueDumper;
  }

  public static String dumpConstantValue(final Value value) {
    // Values that are neither constants nor null give an empty string.
    String value_str = "";
    if (value instanceof Constant) {
      value_str = UConstant.dumpConstant((Constant)value, true);
    }
    else if (NullReference.INSTANCE.equals(value)) {
      value_str = "null";
    }
    return value_str;
  }

  private void appendFieldName(final IModelField modelField) {
    final String fieldName = modelField.getName();
    if (fieldName.length() == 0) {
      return;
    }
    if (_pendingAccessor != null) {
      _sbResult.append(_pendingAccessor);
    }
    _sbResult.append(fieldName);
    _pendingAccessor = null;
  }

  private String getReferencesDump(final References referencesToValue, final String defaultDump) {
    String result = dumpRef(referencesToValue.visibleReferences());
    if (result != null) {
      return result;
    }

    result = dumpRef(referencesToValue.invisibleReferences());
    if (result != null) {
      return result;
    }

    return defaultDump;
  }

  private String dumpRef(final Collection<References.Reference> referencesToValue) {
    // Uses a separate dumper so nested dumps do not disturb this instance's state.
    final ReferenceDumper referenceDumper = new ReferenceDumper(_bMarkReferences, _lValueDumper);
    String result = null;
    for (final References.Reference reference : referencesToValue) {
      final String dump = referenceDumper.dumpReference(reference);
      // Picking the lexicographically smallest dump keeps the result the same whatever the
      // collection order; null dumps never replace a found one.
      if (result == null || dump != null && dump.compareTo(result) < 0) {
        // Take the dump with the lowest lexicographical order.
        result = dump;
      }
    }
    return result;
  }

  /**
   * True only for a temporary defined by a unary '&' when a traversal path follows; its dump then
   * starts with the address operator.
   */
  private boolean isTempVarDefinedAsAddress(final ISimpleLValue variable, final boolean bNonLocalVariable) {
    // Examine only temporary variables when a traversal path follows.
    if (bNonLocalVariable && variable instanceof TemporaryVariable) {
      final TempVarDumper temporaryVariablesDumper = _lValueDumper.getTemporaryVariablesDumper();
      if (temporaryVariablesDumper == null) {
        return false;
      }
      final IExpression definingExpression =
        temporaryVariablesDumper.getDefiningExpression((TemporaryVariable)variable).getSecond();
      if (!(definingExpression instanceof UnaryOperatorExpression)) {
        return false;
      }
      final OperatorExpression unaryOperator = (OperatorExpression)definingExpression;
      return UnaryOperator.ADDRESS == unaryOperator.getOperator();
    }
    return false;
  }

  /**
   * String added for a parameter of specified <code>{0}</code> index.
   */
  private static final String _PARAMETER_PATTERN = "<PARAMETER-{0}>";
  private static final int _ADDRESS_LENGTH = UnaryOperator.ADDRESS.toString().length();
}
