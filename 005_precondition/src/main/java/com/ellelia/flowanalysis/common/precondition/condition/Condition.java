/*
 * Models one binary precondition as two Arguments joined by a ConditionOperator, with a source
 * location, a ConditionKind and a correctness flag. Its text is the first argument, operator and
 * second argument concatenated, and a final form and a lexicographic form are cached on first use.
 * Correctness only moves from true to false, either through markAsIncorrect or when isCorrect
 * finds an incorrect argument. Equality comes in three strengths: full, ignoring kind, and
 * ignoring both kind and correctness.
 */
package com.ellelia.flowanalysis.common.precondition.condition;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.condition.kind.ConditionKind;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Condition implements IDeepCloneable, IJSONWritable {
  public Condition(Argument first, Argument second, ConditionOperator operator, SourceLocation sourceLocation) {

    _first = first;
    _second = second;
    _operator = operator;
    _sourceLocation = sourceLocation;
    // Every new condition starts as NORMAL and correct; any other kind has to be set afterwards
    // through setKind.
    _kind = ConditionKind.NORMAL;
    _bIsCorrect = true;
  }

  /**
   * Copies every field by reference, so both conditions then share the same argument, operator and
   * location objects.
   */
  public void set(Condition other) {
    _first = other._first;
    _second = other._second;
    _operator = other._operator;
    _sourceLocation = other._sourceLocation;
    _kind = other._kind;
    _bIsCorrect = other._bIsCorrect;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // Both arguments are resolved through UDeepCloning.getClone with the shared identity map,
    // while the operator and source location are reused as they are.
    Condition clone = new Condition(UDeepCloning.getClone(clones, _first),
        UDeepCloning.getClone(clones, _second), _operator, _sourceLocation);
    clone.setKind(_kind);
    clones.put(this, clone);
    return clone;
  }

  /**
   * Built from getPresentation on the first call and returned unchanged afterwards.
   */
  public String getFinalPresentation() {
    if (_sFinalPresentation == null) {
      _sFinalPresentation = getPresentation();
    }
    return _sFinalPresentation;
  }

  @Override
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {

    // The global property picks the output shape: an object with line, fileName and condition
    // fields, or a bare quoted string of the final presentation. Without a source location the
    // object carries line -1 and fileName "?".
    if (FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations()) {
      writeStartObj(indent, writer);

      String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);

      writer.write(sNextIndent + UPreconditionJSONWriter.createIntField("line", getLocationLine()) + ",\n");

      writer.write(
          sNextIndent + UPreconditionJSONWriter.createStringField("fileName", getLocationFileName()) + ",\n");

      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("condition", getFinalPresentation()));

      writeEndObj(indent, writer);
    } else {
      writer.write(indent + UPreconditionJSONWriter.quote(getFinalPresentation()));
    }
  }

  public boolean contains(ILValue value) {
    return _first.contains(value) || _second.contains(value);
  }

  public List<Argument> getArguments() {
    List<Argument> result = new ArrayList<>();
    result.add(_first);
    result.add(_second);
    return result;
  }

  /**
   * The check can only lower the flag, so once either argument has been seen as incorrect the
   * condition stays incorrect for good.
   */
  public boolean isCorrect() {
    checkIsPresentationCorrect();
    return _bIsCorrect;
  }

  private void checkIsPresentationCorrect() {
    if (!_first.isCorrect() || !_second.isCorrect()) {
      markAsIncorrect();
    }
  }

  public void markAsIncorrect() {
    _bIsCorrect = false;
  }

  public ConditionKind getKind() {
    return _kind;
  }

  public void setKind(ConditionKind kind) {
    _kind = kind;
  }

  public void setFirst(Argument first) {
    _first = first;
    _sLexicographicFirstPresentation = null;
  }

  public void setSecond(Argument second) {
    _second = second;
    _sLexicographicFirstPresentation = null;
  }

  public Argument getFirstArgument() {
    return _first;
  }

  public Argument getSecondArgument() {
    return _second;
  }

  /**
   * Matches by equality with either argument first, then by Argument.contains with true on each
   * side.
   */
  public boolean contains(Argument argument) {
    return _first.equals(argument) || _second.equals(argument) || _first.contains(argument, true)
        || _second.contains(argument, true);
  }

  public ConditionOperator getConditionOperator() {
    return _operator;
  }

  public SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  public String getLocationFileName() {
    if (_sourceLocation == null) {
      return "?";
    }
    return UPrecondition.getFilePath(_sourceLocation);
  }

  public int getLocationLine() {
    if (_sourceLocation == null) {
      return -1;
    }
    return _sourceLocation.getStartLine();
  }

  /**
   * Plain concatenation with no added separators: arguments presenting as "x" and "null" around an
   * operator presenting as "==" give "x==null".
   */
  public String getPresentation() {
    StringBuilder sb = new StringBuilder();
    sb.append(_first.getPresentation());
    sb.append(_operator.getPresentation());
    sb.append(_second.getPresentation());
    return sb.toString();
  }

  /**
   * Cached after the first call; setFirst and setSecond clear the cached value.
   */
  public String getLexicographicFirstPresentation() {
    if (_sLexicographicFirstPresentation != null) {
      return _sLexicographicFirstPresentation;
    }
    // Derived by UPrecondition from the operator, both arguments and the plain presentation.
    _sLexicographicFirstPresentation = UPrecondition.getLexicographicFirstPresentation(_operator, _first, _second,
        getPresentation());
    return _sLexicographicFirstPresentation;
  }

  @Override
  public int hashCode() {
    // Covers the same fields as equals, and source location is left out of both;
    // hashCodeIgnoreRank also leaves out kind, to pair with equalsIgnoreRank.
    return Objects.hash(_first, _second, _operator, _bIsCorrect, _kind);
  }

  public int hashCodeIgnoreRank() {
    return Objects.hash(_first, _second, _operator, _bIsCorrect);
  }

  @Override
  public boolean equals(Object obj) {
    // Requires the exact Condition class, so an instance of any subclass is never equal to a plain
    // Condition.
    if (!obj.getClass().equals(Condition.class)) {
      return false;
    }
    Condition other = (Condition) obj;
    if (_bIsCorrect != other._bIsCorrect) {
      return false;
    }
    // Kinds compare by equals: the NORMAL and DEREFERENCE_NONNULL constants by identity,
    // ExternalUseNonNull by its method call.
    if (!_kind.equals(other._kind)) {
      return false;
    }
    if (!equalsIgnoreRankAndCorrectness(other)) {
      return false;
    }
    return true;
  }

  public boolean equalsIgnoreRank(Condition other) {
    if (_bIsCorrect != other._bIsCorrect) {
      return false;
    }
    if (!equalsIgnoreRankAndCorrectness(other)) {
      return false;
    }
    return true;
  }

  /**
   * Compares the operator, then the second and first arguments; kind, correctness and source
   * location are all ignored.
   */
  public boolean equalsIgnoreRankAndCorrectness(Condition other) {
    if (!_operator.equals(other._operator)) {
      return false;
    }
    if (!_second.equals(other._second)) {
      return false;
    }

    if (!_first.equals(other._first)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Identity hash codes let two distinct argument objects with equal text be told apart in the
    // output.
    sb.append(_first.toString()).append("  id: ").append(System.identityHashCode(_first));
    sb.append(" ").append(_operator.getPresentation()).append(" ");
    sb.append(_second.toString()).append("  id: ").append(System.identityHashCode(_second));
    sb.append(" isCorrect: ");
    sb.append(_bIsCorrect);

    return sb.toString();
  }

  private Argument _first;
  private Argument _second;
  private ConditionOperator _operator;
  private SourceLocation _sourceLocation;
  private ConditionKind _kind;
  private boolean _bIsCorrect;

  private String _sFinalPresentation = null;
  private String _sLexicographicFirstPresentation = null;
}
