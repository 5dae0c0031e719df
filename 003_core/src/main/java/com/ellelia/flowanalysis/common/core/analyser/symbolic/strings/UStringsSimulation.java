/*
 * Answers questions about zero-terminated strings during symbolic simulation. Constant strings are
 * read directly up to their terminator. Unknown strings are handled through the LENGTH, REPLACE
 * and ASSIGN_ELEMENT facts recorded in the path state. getStringBeginning rebuilds the known
 * prefix of an unknown string by traversing its facts with StringBeginningComputer, then lets
 * constant values stored in the array's element sub-regions take precedence. The length and
 * element-count queries first look for a matching fact on the unknown value and reuse its
 * left-hand side, otherwise they create a fresh unknown value and record the fact, so repeated
 * calls on the same value return the same result.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.CharConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractFactsTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.RandomAccessList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UStringsSimulation {

  private UStringsSimulation() {}

  /**
   * Returns the whole content of a StringConstant, the prefix rebuilt from facts for an
   * UnknownValue, and null for any other value, including null.
   */
  public static String getStringBeginning(Value arrayValue, ISimulationContext context) {
    if (arrayValue instanceof StringConstant) {
      return (String) ((StringConstant) arrayValue).getValueObject();
    }
    StringBeginningComputer traverser = new StringBeginningComputer(context);
    if (arrayValue instanceof UnknownValue) {
      return traverser.computeStringBeginning((UnknownValue) arrayValue);
    }
    return null;
  }

  public static String getStringBeginning(ArrayRegion arrayRegion, ISimulationContext context) {
    Value arrayValue = context.getSimulationState().getValue(arrayRegion);
    String stringBeggining = getStringBeginning(arrayValue, context);
    if (stringBeggining != null) {
      // Constant values held in element sub-regions take precedence over the characters derived
      // from the array value.
      stringBeggining = updateStringCharactersOfChangedArrayElements(stringBeggining,
          arrayRegion, context);
    } else if (arrayRegion.getGeneralType().getInitialComponentType().getName()
        .equals("char")) {
      // This fallback applies only to char arrays for which no prefix could be derived from the
      // array value.
      stringBeggining = tryToGetFormatStringFromArrayElements(arrayRegion, context);
    }
    return stringBeggining;
  }

  /**
   * Entries are applied in entry-set order. For example, "abc" with entries {1: 88, 3: 100}
   * becomes "aXcd".
   */
  private static String updateStringCharactersOfChangedArrayElements(String string,
      ArrayRegion arrayRegion, ISimulationContext context) {
    StringBuilder arrayStringBuilder = new StringBuilder(string);
    for (Iterator<Map.Entry<Value, Region>> it =
        arrayRegion.getSubRegionsEntrySet().iterator(); it.hasNext();) {
      Map.Entry<Value, Region> entry = it.next();
      Value arrayElementIndex = entry.getKey();
      // A symbolic index has no fixed position, so its entry is skipped.
      if (!(arrayElementIndex instanceof IntegerConstant)) {
        continue;
      }
      int index = ((IntegerConstant) arrayElementIndex).getValue().intValue();
      Region arayElementRegion = entry.getValue();
      if (index < 0 || arayElementRegion == null) {
        continue;
      }
      Value arrayElementValue = context.getSimulationState().getValue(arayElementRegion);
      String character = getCharacterFromIntegerConstantValue(arrayElementValue);
      if (character == null) {
        continue;
      }
      if (index < arrayStringBuilder.length()) {
        arrayStringBuilder.setCharAt(index, character.charAt(0));
      } else if (index == arrayStringBuilder.length()) {
        arrayStringBuilder = arrayStringBuilder.append(character);
      } else {
        // An index past the end would leave a hole, so the loop stops and no later entry is
        // applied, even one that would fit.
        break;
      }
    }
    return arrayStringBuilder.toString();
  }

  /**
   * Ignores the keys and concatenates constant element values in entry-set order, stopping after
   * the first NUL, which stays in the result. For example, elements 104, 105, 0 give "hi" followed
   * by NUL. Returns null when no element holds a constant.
   */
  private static String tryToGetFormatStringFromArrayElements(ArrayRegion arrayRegion,
      ISimulationContext context) {
    StringBuilder arrayStringBuilder = new StringBuilder();
    for (Iterator<Map.Entry<Value, Region>> it =
        arrayRegion.getSubRegionsEntrySet().iterator(); it.hasNext();) {
      Map.Entry<Value, Region> entry = it.next();
      Region arayElementRegion = entry.getValue();
      if (arayElementRegion == null) {
        continue;
      }
      Value arrayElementValue = context.getSimulationState().getValue(arayElementRegion);
      String character = getCharacterFromIntegerConstantValue(arrayElementValue);
      if (character == null) {
        continue;
      }
      arrayStringBuilder = arrayStringBuilder.append(character);
      if (character.equals(Character.toString((char) 0))) {
        break;
      }
    }
    return arrayStringBuilder.toString().isEmpty() ? null : arrayStringBuilder.toString();
  }

  /**
   * Only integer constants whose value object is a BigInteger yield a character. The int is
   * narrowed to a 16-bit char, so 65 and 65601 both give "A".
   */
  private static String getCharacterFromIntegerConstantValue(Value value) {
    if (value instanceof IntegerConstant) {
      IntegerConstant c = (IntegerConstant) value;
      Object valueObject = c.getValueObject();
      if (valueObject instanceof BigInteger) {
        return Character.toString((char) ((BigInteger) valueObject).intValue());
      }
    }
    return null;
  }

  /**
   * Builds a new constant and leaves the input untouched. For example, "ab" with index 2 and value
   * 99 gives "abc", while index 3 or a negative index gives null.
   */
  public static StringConstant setElement(StringConstant string, IntegerConstant index,
      NumericConstant value) {
    StringBuilder result = new StringBuilder((String) string.getValueObject());
    if (setElement(result, index.getValue().intValue(), value)) {
      return StringConstant.get(string.getType(), result.toString());
    }
    return null;
  }

  /*
   * Returns true when string was modified.
   */
  private static boolean setElement(StringBuilder string, int index, NumericConstant element) {
    // Writing at index == length appends, so a string can grow by exactly one character per call.
    if (index >= 0 && index < string.length()) {
      string.setCharAt(index, toChar(element));
      return true;
    } else if (index == string.length()) {
      string.append(toChar(element));
      return true;
    } else {
      return false;
    }
  }

  private static char toChar(NumericConstant value) {
    return (char) value.getNumber().intValue();
  }

  public static Value getStringValue(ISimulationContext context, ScalarRegion reference) {
    return getStringValue(context.getSimulationState(),
        USimulationState.getArrayReferenceTarget(context, reference));
  }

  /**
   * Has a side effect: a region with no value is given a fresh unknown value, so later facts about
   * the string always have a value to attach to.
   */
  public static Value getStringValue(AbstractSimulationState simulationState,
      ArrayRegion stringRegion) {
    Value value = simulationState.getValue(stringRegion);
    if (value == null) {
      value = simulationState.createUnknownValue();
      simulationState.setValue(stringRegion, value);
    }
    return value;
  }

  public static Value getElementsCount(ArrayRegion stringRegion, ISimulationContext context) {
    Value stringValue = USimulationState.getRegionValue(context, stringRegion);
    return getElementsCount(stringValue, context);
  }

  /**
   * Counts the characters before the first terminator plus one slot for the terminator itself. For
   * example, "abc" with no terminator gives 4.
   */
  public static IntegerConstant getElementsCount(StringConstant stringConstant) {
    String sString = (String) stringConstant.getValueObject();
    return UConstant.get(getTerminatorIndex(sString).add(BigInteger.ONE),
        stringConstant.getType().getLanguageDialect());
  }

  public static Value getStringLength(final ISimulationContext context,
      ScalarRegion reference) {
    return getStringLength(context, getStringValue(context, reference));
  }

  /**
   * Returns null for any value that is neither an UnknownValue nor a StringConstant.
   */
  public static Value getStringLength(final ISimulationContext context, Value stringValue) {
    if (stringValue instanceof UnknownValue) {
      return getStringLength(context, (UnknownValue) stringValue);
    } else if (stringValue instanceof StringConstant) {
      return getStringLength((StringConstant) stringValue);
    }
    return null;
  }

  public static Value getStringLength(final ISimulationContext context,
      UnknownValue stringValue) {
    PathSimulationState simulationState = context.getSimulationState();
    for (IFact fact : simulationState.getFacts(stringValue)) {
      if (fact instanceof NAryExpressionFact) {
        NAryExpressionFact naryFact = (NAryExpressionFact) fact;
        // Only a LENGTH fact whose first operand is this very string is reused.
        if (naryFact.getExpression().getOperator().equals(StringOperator.LENGTH)
            && naryFact.getExpression().getOperands()[0].equals(stringValue)) {
          return naryFact.getLeftHandSide();
        }
      }
    }
    /*
     * Strings have non-negative length values.
     */
    UnknownValue lengthValue = simulationState.createUnknownValue();
    simulationState.createNAryExpressionFact(lengthValue,
        new NAryExpression(StringOperator.LENGTH, stringValue));
    simulationState.assertInequality(context, lengthValue,
        UConstant.getZero(context.getLanguageDialect()), InequalityOperator.GREATER_THAN_OR_EQUAL);
    return lengthValue;
  }

  /**
   * Gives the index of the first terminator, or the full length when there is none. For example,
   * "abc" gives 3.
   */
  public static IntegerConstant getStringLength(StringConstant stringConstant) {
    String sString = (String) stringConstant.getValueObject();
    return UConstant.get(getTerminatorIndex(sString), stringConstant.getType().getLanguageDialect());
  }

  /**
   * For each array-element binding of the region, if the containing array has a value but the
   * element has none, the element receives a fresh unknown value.
   */
  public static void synchronizeElementValue(AbstractSimulationState simulationState,
      Region region) {
    for (SubRegionBinding binding : simulationState.getSubRegionBindings(region)) {
      if (binding instanceof ArrayElementBinding) {
        Region containingRegion = binding.getContainingRegion();
        if (simulationState.getValue(containingRegion) != null
            && simulationState.getValue(region) == null) {
          simulationState.setValue(region, simulationState.createUnknownValue());
        }
      }
    }
  }
  
  /**
   * A count equal to the dialect's unknown-elements marker appends all of the source. An
   * IntegerConstant count first keeps that many leading characters of the source, so "ab", "xyz"
   * and count 2 give "abxy" plus the terminator. Any other count returns null.
   */
  public static StringConstant processConcatenation(StringConstant destination,
      StringConstant source, Value count) {
    if (count.equals(ZeroTerminatedStringLengthProcessor
        .getUnknownElementsCount(destination.getType().getLanguageDialect()))) {
      return processConcatenation(destination, source);
    } else if (count instanceof IntegerConstant) {
      IntegerConstant countConstant = (IntegerConstant) count;
      source = source.substring(0, countConstant.getValue().intValue());
      return processConcatenation(destination, source);
    }
    return null;
  }

  /**
   * Both parts are cut at their first terminator and exactly one terminator is appended. The
   * result takes string1's type.
   */
  public static StringConstant processConcatenation(StringConstant string1, StringConstant string2) {
    String sString1 = (String) string1.getValueObject();
    String sString2 = (String) string2.getValueObject();
    String sResult =
        prepareDestinationForConcatenation(sString1)
            .concat(prepareDestinationForConcatenationSafe(sString2)).concat(
                StringConstant.TERMINATOR);
    return StringConstant.get(string1.getType(), sResult);
  }

  /**
   * Gives the same cut as prepareDestinationForConcatenationSafe, because getTerminatorIndex
   * returns the full length when no terminator is found.
   */
  private static String prepareDestinationForConcatenation(String str) {
    return str.substring(0, getTerminatorIndex(str).intValue());
  }

  private static String prepareDestinationForConcatenationSafe(String str) {
    int indexOfTerminator = str.indexOf(StringConstant.TERMINATOR);
    if (indexOfTerminator == -1) {
      return str;
    } else {
      return str.substring(0, indexOfTerminator);
    }
  }

  /**
   * Returns the length of the string when the terminator is not found.
   */
  public static BigInteger getTerminatorIndex(String str) {
    int indexOfEOL = str.indexOf(StringConstant.TERMINATOR);
    if (indexOfEOL == -1) {
      // Without a terminator the whole content counts.
      return BigInteger.valueOf(str.length());
    }
    return BigInteger.valueOf(indexOfEOL);
  }

  /**
   * The bounds are checked against getStringValue without cutting at a terminator. The char type
   * is looked up in the index's dialect, and an index out of range returns null.
   */
  public static CharConstant getCharAt(StringConstant string, IntegerConstant index) {
    int idx = index.getValue().intValue();
    String str = string.getStringValue();
    if (idx < str.length() && idx >= 0) {
      IModelGeneralType charType =
          index.getType().getLanguageDialect().findPrimitive("char");
      return new CharConstant(charType, BigInteger.valueOf(str.charAt(idx)));
    } else {
      return null;
    }
  }

  /**
   * Returns the same instance when there is no terminator.
   */
  private static StringConstant removeTerminator(StringConstant str) {
    String sString = (String) str.getValueObject();
    int indexOfEOL = sString.indexOf(StringConstant.TERMINATOR);
    if (indexOfEOL == -1) {
      return str;
    }
    return StringConstant.get(str.getType(), sString.substring(0, indexOfEOL));
  }

  /**
   * Accumulates the result in an instance buffer, so each instance should compute only one string
   * beginning.
   */
  private static final class StringBeginningComputer extends
      StringExpressionFactsTraverser {

    private final StringBuilder _stringBeginningBuffer = new StringBuilder();

    StringBeginningComputer(ISimulationContext context) {
      super(context);
    }

    /**
     * Each visited StringConstant appends its content to the buffer. Recorded element values at
     * positions already inside the buffer then overwrite those characters and are cleared, so each
     * one is applied once. For example, a visited "ab" with element 1 set to 'X' becomes "aX".
     */
    public String computeStringBeginning(final UnknownValue stringValue) {
      final IValueVisitor visitor = new IValueVisitor() {
        @Override
        public void visit(Value value) {
          if (value instanceof StringConstant) {
            _stringBeginningBuffer.append(((StringConstant) value).getValueObject());
          }
          // Elements beyond the current buffer length are left for later visits or for the
          // appending loop.
          int count = Math.min(_elements.size(), _stringBeginningBuffer.length());
          for (int i = 0; i < count; i++) {
            NumericConstant element = _elements.get(i);
            if (element != null) { // We found a value of an array element
              _stringBeginningBuffer.setCharAt(i, toChar(element));
              _elements.set(i, null);
            }
          }
        }
      };
      traverseAllFacts(stringValue, visitor);
      // Append the remaining known elements to the string beginning.
      int size = _elements.size();
      // The read index is the buffer length, which grows with each append, so consecutive elements
      // are appended from the buffer's end until the first unset one. For example, "ab" with
      // elements 2='c', 3='d' gives "abcd".
      for (int i = _stringBeginningBuffer.length(); i < size; i++) {
        NumericConstant element = _elements.get(_stringBeginningBuffer.length());
        if (element == null) {
          break;
        }
        _stringBeginningBuffer.append(toChar(element));
      }
      if (_stringBeginningBuffer.length() > 0) {
        return _stringBeginningBuffer.toString();
      } else {
        return null;
      }
    }

    /**
     * REPLACE operands are destination, begin index and source. With a zero begin index only the
     * source is followed, since it forms the beginning. Otherwise a constant destination yields
     * its content without the terminator, followed by the source, and a non-constant destination
     * is the only value followed.
     */
    @Override
    protected Collection<Value> traverseFact(Operator operator, Value[] aOperands) {
      if (operator == StringOperator.REPLACE) {
        Value beginIndex = aOperands[1];
        Collection<Value> result = new ArrayList<Value>(2);
        Value source = aOperands[2];
        if (UConstant.isZero(beginIndex)) {
          return Collections.singleton(source);
        }
        Value destination = aOperands[0];
        if (destination instanceof StringConstant) {
          result.add(UStringsSimulation.removeTerminator((StringConstant) destination));
          result.add(source);
        } else {
          result.add(destination);
        }
        return result;
      }
      return super.traverseFact(operator, aOperands);
    }
  }

  /**
   * Subclasses see only n-ary facts with a string operator whose left-hand side equals the value
   * being traversed; any other fact yields no further values.
   */
  protected static abstract class StringExpressionFactsTraverser extends
      AbstractFactsTraverser {

    /**
     * Holds constant element values by index; only the first value recorded for an index is kept.
     */
    protected final List<NumericConstant> _elements = new RandomAccessList<NumericConstant>();

    public StringExpressionFactsTraverser(ISimulationContext context) {
      super(context);
    }

    @Override
    protected Collection<Value> traverseFact(IFact fact, Value startValue) {
      if (!(fact instanceof NAryExpressionFact)) {
        return Collections.emptyList();
      }
      NAryExpressionFact strFact = (NAryExpressionFact) fact;
      NAryExpression expression = strFact.getExpression();
      Operator operator = expression.getOperator();
      if (!(operator instanceof StringOperator)
          || !strFact.getLeftHandSide().equalValue(startValue)) {
        return Collections.emptyList();
      }
      return traverseFact(operator, expression.getOperands());
    }

    /**
     * ASSIGN_ELEMENT operands are base string, index and element. A constant element at a constant
     * index is recorded and traversal continues with the base string; anything else yields no
     * further values.
     */
    protected Collection<Value> traverseFact(Operator operator, Value[] aOperands) {
      if (operator == StringOperator.ASSIGN_ELEMENT) {
        Value index = aOperands[1];
        Value element = aOperands[2];
        if (index instanceof IntegerConstant && element instanceof NumericConstant) {
          final int indexValue = ((IntegerConstant) index).getValue().intValue();
          if (_elements.get(indexValue) == null) { // new value?
            _elements.set(indexValue, (NumericConstant) element);
          }
          return Collections.singleton(aOperands[0]);
        }
      }
      return Collections.emptyList();
    }
  }

  public static StringConstant getEmptyString(ILanguageDialect dialect) {
    IModelGeneralType stringType = dialect.getStringType();
    // Returns null when the dialect defines no string type.
    return stringType == null ? null : StringConstant.get(stringType, "");
  }

  /**
   * For an unknown value, returns length + 1, counting the terminator as for a constant: the
   * length is the left-hand side of any existing LENGTH fact, otherwise of a new one without a
   * non-negative constraint, and the count is the left-hand side of any existing fact count =
   * length + 1, otherwise of a new one. Non-constant values are cast to UnknownValue.
   */
  public static Value getElementsCount(Value stringValue, ISimulationContext context) {
    if (stringValue instanceof StringConstant) {
      return getElementsCount((StringConstant) stringValue);
    } else {
      Collection<NAryExpressionFact> found = new ArrayList<NAryExpressionFact>();
      PathSimulationState simulationState =
          context.getSimulationState();
      Collection<IFact> facts = simulationState.getFacts((UnknownValue) stringValue);
      for (IFact fact : facts) {
        if (fact instanceof NAryExpressionFact) {
          NAryExpressionFact formula = (NAryExpressionFact) fact;
          // Unlike getStringLength, this does not check the LENGTH fact's operand; any LENGTH fact
          // on the value counts, and the first one found is used.
          if (formula.getExpression().getOperator() == StringOperator.LENGTH) {
            found.add(formula);
          }
        }
      }
      UnknownValue length;
      if (!found.isEmpty()) {
        length = (UnknownValue) found.iterator().next().getLeftHandSide();
      } else {
        length = simulationState.createUnknownValue();
        simulationState.createNAryExpressionFact(length, new NAryExpression(
            StringOperator.LENGTH, stringValue));
      }
      IntegerConstant one = UConstant.get(1, context.getLanguageDialect());
      for (IFact fact : simulationState.getFacts(length)) {
        if (fact instanceof BinaryExpressionFact) {
          BinaryExpression expression = ((BinaryExpressionFact) fact).getExpression();
          // Only the form length + 1, with its operands in that order, is recognised; 1 + length
          // would cause a new fact to be created.
          if (expression.getOperator() == BinaryOperator.PLUS && expression.getFirstOperand().equals(length)
              && expression.getSecondOperand().equals(one)) {
            return ((BinaryExpressionFact) fact).getLeftHandSide();
          }
        }
      }
      UnknownValue count = simulationState.createUnknownValue();
      simulationState.createBinaryExpressionFact(count, new BinaryExpression(BinaryOperator.PLUS, length, one));
      return count;
    }
  }
}
