/*
 * Estimates lower and upper bounds on the length of the text a printf-style format string
 * produces, counting the trailing NUL. The constructor splits the format with a regular expression
 * into one descriptor per directive, picking a descriptor class by conversion character, and
 * records the length of everything outside directives. getMinimalLength and getMaximumLength walk
 * the descriptors in order, pair each with the next argument after any '*' width or precision
 * arguments, and add each descriptor's bound to that fixed length. Descriptors read the simulation
 * state from the context to bound argument values, and '*' values are written into the shared
 * descriptors on every call, so results reflect the arguments of the latest call.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for format specification for format functions (sprintf, fprintf,
 * etc.)
 *
 */
public class FormatStringParser
{
  /**
   * Raw format text; FormattedStringFact.toString reads it directly.
   */
  final String _formatString;
  private final ParameterDescriptor[] _descriptors;
  /**
   * Characters of the format outside all matched directives; e.g. "id=%d\n" has 6 characters, the
   * directive "%d" takes 2, leaving 4.
   */
  private final int _fixedStringLength;

  public FormatStringParser(String formatString)
  {
    _formatString = formatString;
    
    int parametersTotalLength = 0;

    ArrayList<ParameterDescriptor> descriptors = new ArrayList<ParameterDescriptor>();
    Matcher matcher = _formatDescriptorPattern.matcher(_formatString);
    while (matcher.find())
    {
      // Directive text is summed so it can be subtracted from the format length; a "%%" is counted
      // here too, and its output is added back through its descriptor.
      parametersTotalLength += (matcher.end() - matcher.start());
      // Group 6 is either a single conversion character or a whole scanset such as "[a-z]", whose
      // first character '[' becomes the type.
      char type = matcher.group(_TYPE_GROUP).charAt(0);
      ParameterDescriptor descriptor;
      switch (type)
      {
        case 'd':
        case 'i':
        case 'o':
        case 'u':
        case 'x':
        case 'X':
          descriptor = new IntegerParameterDescriptor();
          break;
        case 'f':
        case 'F':
        case 'e':
        case 'E':
        case 'g':
        case 'G':
        case 'a':
        case 'A':
          descriptor = new FloatingParameterDescriptor();
          break;
        case 's':
        case '[':
          descriptor = new StringParameterDescriptor();
          break;
        // 'c' prints exactly one character, so both bounds are 1.
        case 'c':
          descriptor = new FixedLengthDescriptor(1);
          break;
        case 'p':
          // C standard does not define the length of pointer representation
          descriptor = new ParameterDescriptor();
          break;
        // 'n' writes nothing to the output, so both bounds are 0.
        case 'n':
          descriptor = new FixedLengthDescriptor(0);
          break;
        // "%%" and any other character use the base descriptor, whose minimum for '%' is 1.
        case '%':
        default:
          descriptor = new ParameterDescriptor();
      }
      descriptor._type = type;
      String parameterGroup = matcher.group(_PARAMETER_GROUP);
      String flagsGroup = matcher.group(_FLAGS_GROUP);
      String witdhGroup = matcher.group(_WIDTH_GROUP);
      String precisionGroup = matcher.group(_PRECISION_GROUP);
      String lengthGroup = matcher.group(_LENGTH_GROUP);
      // Numeric groups are parsed and a missing group keeps the -1 default; a "*" width or
      // precision is only flagged below and is filled from the arguments on each length query.
      if (UString.isNumber(parameterGroup))
      {
        descriptor._parameter = Integer.parseInt(parameterGroup);
      }
      if (flagsGroup != null)
      {
        // The flags group may hold several characters, e.g. "-0" for "%-05d"; without it the
        // shared empty array stays, which toString checks by identity.
        descriptor._flags = flagsGroup.toCharArray();
      }
      if (UString.isNumber(witdhGroup))
      {
        descriptor._width = Integer.parseInt(witdhGroup);
      }
      if (UString.isNumber(precisionGroup))
      {
        descriptor._precision = Integer.parseInt(precisionGroup);
      }
      if (lengthGroup != null)
      {
        descriptor._length = lengthGroup;
      }
      if ("*".equals(witdhGroup))
      {
        descriptor._bIsWitdthSpecifyByArg = true;
      }
      if ("*".equals(precisionGroup))
      {
        descriptor._bIsPrecisionSpecifyByArg = true;
      }
      
      descriptors.add(descriptor);
    }
    _descriptors = descriptors.toArray(new ParameterDescriptor[descriptors.size()]);
    _fixedStringLength = formatString.length() - parametersTotalLength;
  }
  
  /**
   * Returns the largest possible output length including the NUL, or -1 as soon as any descriptor
   * cannot bound its output; e.g. "id=%d\n" with the constant 42 gives 4 + 2 + 1 = 7. A null
   * argument array is treated as empty, and descriptors past the supplied arguments get a null
   * value.
   */
  public int getMaximumLength(ISimulationContext context, Value[] values)
  {
    if (values == null)
    {
      values = _EMPTY_OBJECT;
    }
    int result = _fixedStringLength;
    int index = 0;
    for (ParameterDescriptor desc : _descriptors)
    {
      // Star arguments come first, so for "%*d" the width is values[index] and the converted value
      // is values[index + 1].
      index = takeStarArguments(desc, values, index);
      Value value = index < values.length ? values[index] : null;
      int maxLen = desc.getMaximumLength(context, value);
      if (maxLen == -1)
      {
        return -1;
      }
      else
      {
        result += maxLen;
      }
      // "%%" converts no argument, so the index stays on the same argument.
      if (desc._type != '%')
      {
        index ++;
      }
    }
    // The count includes the terminating NUL, so it matches a buffer size rather than a string
    // length.
    ++result; // trailing \0
    return result;
  }
  
  /**
   * Lower-bound counterpart of getMaximumLength; every descriptor returns a count that is simply
   * added, e.g. a "%s" whose argument does not point to an array adds 0.
   */
  public int getMinimalLength(ISimulationContext context, Value[] values)
  {
    if (values == null)
    {
      values = _EMPTY_OBJECT;
    }
    int result = _fixedStringLength;
    int index = 0;
    for (ParameterDescriptor desc : _descriptors)
    {
      index = takeStarArguments(desc, values, index);
      Value value = index < values.length ? values[index] : null;
      int minLength = desc.getMinimalLength(context, value);
      result += minLength;
      if (desc._type != '%')
      {
        index ++;
      }
    }
    ++result; // trailing \0
    return result;
  }

  /**
   * Sets the descriptor's "*" width and precision from the arguments starting at index: each takes
   * one argument, the width first when both are "*". This changes the shared descriptor; a "*"
   * argument that is not an integer constant leaves it unspecified.
   *
   * @return the index of the argument that the converted value comes from
   */
  private static int takeStarArguments(ParameterDescriptor desc, Value[] values, int index)
  {
    if (desc._bIsWitdthSpecifyByArg)
    {
      desc._width = _UNSPECIFIED_INT;
      desc.setWidth(index < values.length ? values[index] : null);
      ++index;
    }
    if (desc._bIsPrecisionSpecifyByArg)
    {
      desc._precision = _UNSPECIFIED_INT;
      desc.setPrecision(index < values.length ? values[index] : null);
      ++index;
    }
    return index;
  }

  /**
   * Returns the internal array itself, so changes made through it, like the '*' updates, are
   * shared with the parser.
   */
  public ParameterDescriptor[] getParameterDescriptors()
  {
    return _descriptors;
  }

  /**
   * Only the minimum is bounded; the maximum stays the base -1, so any floating directive makes
   * the whole maximum -1.
   */
  private final static class FloatingParameterDescriptor extends ParameterDescriptor
  {
    /**
     * Counts one integer digit, then for every type except 'g' and 'G' a dot and the precision
     * digits (6 by default), plus a sign for '+' or ' '; e.g. "%.2f" gives 1 + 2 + 1 = 4 and "%+f"
     * gives 1 + 7 + 1 = 9.
     */
    @Override
    public int getMinimalLength(ISimulationContext context, Value value)
    {
      int result = 1;  // leading zero: 0.00000 
      if (_type != 'g' && _type != 'G')
      {
        if (_precision == -1)
        {
          result += 6 + 1;  // default precission = 6 + dot
        }
        else
        {
          result += _precision + 1; // dot + given precision
        }
      }
      if (containsFlag('+') || containsFlag(' '))
      {
        ++result;
      }
      return result;
    }
  }

  /**
   * Bounds integer conversions by the digits of a known or bounded value, raised to at least the
   * precision and the width.
   */
  private final class IntegerParameterDescriptor extends ParameterDescriptor
  {
    @Override
    public int getMinimalLength(ISimulationContext context, Value value)
    {
      int result = calculateMinimalLength(context, value);
      if (_precision != -1)
      {
        result = Math.max(result, _precision);
      }
      if (_width != -1)
      {
        result = Math.max(result, _width);
      }
      return result != 0 ? result : super.getMinimalLength(context, value);
    }
    
    /**
     * Picks the value with the shortest possible text: a constant itself; for an unknown, a lower
     * bound of at least 0 (any larger value has at least as many digits), else an upper bound of
     * at most 0 (any more negative value is at least as long), else none, which getLength counts
     * as a single digit unless a width or a zero precision is set.
     */
    private int calculateMinimalLength(ISimulationContext context, Value value)
    {
      BigInteger intValue = null;
      if (value != null)
      {
        if (value instanceof IntegerConstant)
        {
          intValue = ((IntegerConstant)value).getValue();
        }
        else if (value instanceof UnknownValue)
        {
          intValue = context.getSimulationState().getInequalitiesGraph().getHighestLowerBound((UnknownValue)value);
          if (intValue == null || intValue.compareTo(BigInteger.ZERO) < 0)
          {
            intValue = context.getSimulationState().getInequalitiesGraph().getLowestUpperBound((UnknownValue)value);
            // A positive upper bound means the value may lie on either side of 0, so no bound on
            // its digits is kept.
            if (intValue != null && intValue.compareTo(BigInteger.ZERO) > 0)
            {
              intValue = null;
            }
          }
        }
      }
      return getLength(intValue);
    }
    
    /**
     * Returns -1 when no bound is found for the value; otherwise the digit count raised to the
     * precision and the width.
     */
    @Override
    public int getMaximumLength(ISimulationContext context, Value value)
    {
      int result = calculateMaximumLength(context, value);
      if (result == -1)
      {
        return -1;
      }
      if (_precision != -1)
      {
        result = Math.max(result, _precision);
      }
      if (_width != -1)
      {
        result = Math.max(result, _width);
      }
      return result;
    }

    /**
     * A constant gives its own length; otherwise each region referring to the value is bounded by
     * its type's range and the largest wins, and with no such region the result stays -1.
     */
    private int calculateMaximumLength(ISimulationContext context, Value value)
    {
      if (value instanceof IntegerConstant)
      {
        IntegerConstant integerConst = (IntegerConstant) value;
        return getLength(integerConst.getValue());
      }
      else
      {
        Collection<Region> regions = context.getSimulationState().getReferringRegions(value);
        int result = -1;
        for (Region region : regions)
        {
          int maxLenForRegion = getMaximumLength(context, region);
          if (maxLenForRegion > result)
          {
            result = maxLenForRegion;
          }
        }
        return result;
      }
    }
    
    /**
     * Takes the longer of the type's two extremes, since the minimum carries a '-' sign; e.g. a
     * range of -128..127 gives 4 for "%d".
     */
    public int getMaximumLength(ISimulationContext context, Region region)
    {
    	IModelGeneralType generalType = USimulationState.getType(region);
    	TypeRange range = new TypeRange(generalType);
    	int lengthOfMax = getLength(range.getMax());
    	int lengthOfMin = getLength(range.getMin());
    	return Math.max(lengthOfMax, lengthOfMin);
    }
    
    /**
     * Counts the characters Java's formatter produces with the same conversion ('u' and 'i' as
     * 'd'), then adds one for a '+' or ' ' flag on a non-negative 'd' or 'i', one for '#' with 'o'
     * and two for '#' with 'x' or 'X'; e.g. "%#x" of 255 gives "ff" plus 2 = 4. A null value
     * counts no digits.
     */
    public int getLength(BigInteger intValue)
    {
      int result = 0;
      boolean isNegative = false;
      if (intValue != null)
      {
        // Unsigned and hexadecimal conversions print a negative value as a large positive one, so
        // a value above Integer.MIN_VALUE is shifted up by 2 * Integer.MAX_VALUE + 1 before
        // formatting, and anything lower is dropped.
        if ("uxX".indexOf(_type) >= 0 && intValue.compareTo(BigInteger.ZERO) < 0)
        {
          long v = intValue.longValue();
          if (v > (long)Integer.MIN_VALUE)
          {
            // up to 0x7FFFffff
            intValue = BigInteger.valueOf(v + (long)Integer.MAX_VALUE * 2L + 1L);
          }
          else
          {
            intValue = null;
          }
        }
      }
      if (intValue != null)
      {
        String format = null;
        if ("doxX".indexOf(_type) >= 0)
        {
          format = "%" + _type;
        }
        else if (_type == 'u' || _type == 'i')
        {
          format = "%d";
        }
        if (format != null)
        {
          String sFormatted = String.format(format, intValue);
          result += sFormatted.length();
          // The '-' is already in the formatted text, so a sign flag must not add another
          // character.
          if (intValue.compareTo(BigInteger.ZERO) < 0)
          {
            isNegative = true;
          }
        }
      }
      // Reached only without a value; a zero precision is excluded because C prints no digit for 0
      // with it, and a set width already bounds the result.
      if (result == 0 && _width == -1 && _precision != 0)
      {
        // 0 is formatted as single digit (even if precision is not specified)
        ++result;
      }
      if ((containsFlag('+') || containsFlag(' ')) && "di".indexOf(_type) >= 0)
      {
        if (!isNegative)
        {
          ++result;
        }
      }
      if (containsFlag('#'))
      {
        if (_type == 'o') 
        { 
          ++result; 
        }
        else if (_type == 'x' || _type == 'X') 
        { 
          result += 2; 
        }
      }
      return result;
    }
  }
  /**
   * Bounds "%s" and scanset output by the length of the string the argument points to, read from
   * the array region's elements, its facts or its constant value.
   */
  private final class StringParameterDescriptor extends ParameterDescriptor
  {
    @Override
    public int getMinimalLength(ISimulationContext context, Value refValue)
    {
      PathSimulationState simulationState = context.getSimulationState();
      Region targetRegion = simulationState.getReferenceTarget(refValue);
      if (targetRegion instanceof ArrayRegion)
      {
        // Width raises the count and precision caps it; e.g. "%.2s" of a 3-character string gives
        // min(3, 2) = 2.
        int calculatedMinLength = calculateMinimalLength((ArrayRegion)targetRegion, context);
        if (_width != -1)
        {
          calculatedMinLength = Math.max(calculatedMinLength, _width);
        }
        if (_precision != -1)
        {
          calculatedMinLength = Math.min(calculatedMinLength, _precision);
        }
        return calculatedMinLength;
      }
      return 0; // reference does not point to array
    }

    /**
     * Tries, in order, the lowest index holding a constant 0, the lower bound of a string-length
     * fact on the array's unknown value, and a constant string's text without its NUL; e.g.
     * elements 'a', 'b', 0 give 2.
     */
    private int calculateMinimalLength(ArrayRegion array, ISimulationContext context)
    {
      PathSimulationState simulationState = context.getSimulationState();
      BigInteger result = null;
      // try to identify the index of the \0 character
      result = getArrayZeroTerminatingIndex(simulationState, array, result);
      if (result != null)
      {
        return result.intValue();
      }
      Value value = simulationState.getValue(array);
      if (value instanceof UnknownValue)
      {
        // try to find length of the array
        NAryExpressionFact fact = getArrayLengthFact(simulationState, result, value);
        if (fact != null)
        {
          result = simulationState.getInequalitiesGraph().getHighestLowerBound((UnknownValue)fact.getLeftHandSide());
        }
        if (result != null)
        {
          return result.intValue();
        }
      }
      else if (value instanceof StringConstant)
      {
        String stringValue = FormattedStringFact.getString(context, (StringConstant)value);
        if (stringValue != null)
        {
          // calculate minimal lenght as lenght of value without \0 byte
          return stringValue.length();  
        }
      }
      // With no length known, a present value falls back to the width or 0, and an array without
      // any value gives 0.
      return value != null ? super.getMinimalLength(context, value) : 0;
    }

    /**
     * Finds a fact whose expression is the LENGTH of this array value; its left-hand side is the
     * unknown whose bounds give the string length.
     */
    private NAryExpressionFact getArrayLengthFact(PathSimulationState simulationState, BigInteger result,
        Value value)
    {
      for (IFact fact : simulationState.getFacts((UnknownValue)value))
      {
        if (fact instanceof NAryExpressionFact)
        {
          NAryExpressionFact expressionFact = (NAryExpressionFact)fact;
          if (expressionFact.getExpression().getOperator() == StringOperator.LENGTH && 
            expressionFact.getExpression().getOperands()[0].equals(value) &&
            expressionFact.getLeftHandSide() instanceof UnknownValue)
          {
            return expressionFact;
          }
        }
      }
      return null;
    }

    /**
     * Only constant indices whose element holds the constant 0 count; the lowest wins because
     * output stops at the first NUL, and the passed-in result seeds the comparison.
     */
    private BigInteger getArrayZeroTerminatingIndex(PathSimulationState simulationState, ArrayRegion array,
        BigInteger result)
    {
      for (Value key : array.getSubRegionKeys())
      {
        if (key instanceof IntegerConstant)
        {
          Region elementRegion = array.getElementRegion(key);
          if (elementRegion != null)
          {
            Value elementValue = simulationState.getValue(elementRegion);
            if (elementValue instanceof IntegerConstant && 
                BigInteger.ZERO.equals(((IntegerConstant)elementValue).getValue()))
            {
              // \0 found, keep the lowest index
              BigInteger newresult = ((IntegerConstant)key).getValue();
              if (result == null || newresult.compareTo(result) < 0)
              {
                result = newresult;
              }
            }
          }
        }
      }
      return result;
    }
    
    /**
     * A precision caps the output whatever the string is, so the bound is the precision or a
     * larger width; e.g. "%8.3s" gives 8, and "%.3s" gives 3 since an unset width is -1.
     */
    @Override
    public int getMaximumLength(ISimulationContext context, Value refValue)
    {
      if (_precision != -1)
      {
        return Math.max(_precision, _width);
      }
      PathSimulationState simulationState = context.getSimulationState();
      Region targetRegion = simulationState.getReferenceTarget(refValue);
      int calculatedMaxLength = calculateMaxLength(targetRegion, context);
      if (calculatedMaxLength == -1)
      {
        return -1;
      }
      if (_width != -1)
      {
        calculatedMaxLength = Math.max(calculatedMaxLength, _width);
      }
      return calculatedMaxLength;
    }

    /**
     * Uses the same sources as the minimum but takes the upper bound of the length fact; a zero
     * length from any source is reported as -1, so it never bounds the maximum.
     */
    private int calculateMaxLength(Region targetRegion, ISimulationContext context)
    {
      if (!(targetRegion instanceof ArrayRegion))
      {
        return -1;   // reference does not point to array -- may be any length
      }
      ArrayRegion array = (ArrayRegion)targetRegion;
      PathSimulationState simulationState = context.getSimulationState();
      BigInteger result = null;
      // try to identify the index of the \0 character
      result = getArrayZeroTerminatingIndex(simulationState, array, result);
      if (result != null)
      {
        return result.intValue() == 0 ? -1 : result.intValue();
      }
      Value value = simulationState.getValue(array);
      if (value instanceof UnknownValue)
      {
        // try to find length of the array
        NAryExpressionFact fact = getArrayLengthFact(simulationState, result, value);
        if (fact != null)
        {
          result = simulationState.getInequalitiesGraph().getLowestUpperBound((UnknownValue)fact.getLeftHandSide());
        }
        if (result != null)
        {
          return result.intValue() == 0 ? -1 : result.intValue();
        }
      }
      else if (value instanceof StringConstant)
      {
        String val = FormattedStringFact.getString(context, (StringConstant)value);
        if (val != null)
        {
          return val.length() == 0 ? -1 : val.length();
        }
      }
      return -1;
    }
  }
  
  /**
   * Used for conversions whose output length does not depend on the argument; both bounds are the
   * same fixed count.
   */
  private static class FixedLengthDescriptor extends ParameterDescriptor
  {
    private final int _fixedLength;

    public FixedLengthDescriptor(int length)
    {
      _fixedLength = length;
    }
    
    @Override
    public int getMinimalLength(ISimulationContext context, Value value)
    {
      return _fixedLength;
    }
    
    @Override
    public int getMaximumLength(ISimulationContext context, Value value)
    {
      return _fixedLength;
    }
  }
  
  /**
   * Base descriptor for one directive, also used directly for '%', 'p' and unrecognised
   * conversions. A -1 field means unspecified. Fields are public and mutable, and a '*' width or
   * precision is overwritten on each length query.
   */
  public static class ParameterDescriptor
  {
    /**
     * Positional index from "n$"; within this file only toString reads it, and arguments are still
     * taken in order.
     */
    public int _parameter = -1;
    public char[] _flags = _EMPTY_FLAGS;
    public int _width = -1;
    public int _precision = -1;
    /**
     * Length modifier such as "l" or "hh"; no bound here depends on it.
     */
    public String _length = "";
    public char _type;
    public boolean _bIsPrecisionSpecifyByArg = false;
    public boolean _bIsWitdthSpecifyByArg = false;

    /**
     * Accepts only an integer constant; any other value leaves the field as it was, which
     * takeStarArguments has just reset to -1.
     */
    public void setPrecision(Value value)
    {
      if (value instanceof IntegerConstant)
      {
        _precision = ((IntegerConstant)value).getValue().intValue();
      }
    }
    
    public void setWidth(Value value)
    {
      if (value instanceof IntegerConstant)
      {
        _width = ((IntegerConstant)value).getValue().intValue();
      }
    }
    
    /**
     * Default minimum: 1 for "%%", otherwise the width if set, since padding makes the output at
     * least that long, or 0.
     */
    public int getMinimalLength(ISimulationContext context, Value value)
    {
      if (_type == '%')
      {
        return 1;
      }
      else if (_width != -1)
      {
        return _width;
      }
      else
      {
        return 0;
      }
    }

    /**
     * -1 means the output length cannot be bounded.
     */
    public int getMaximumLength(ISimulationContext context, Value value)
    {
      return -1;
    }
    
    /**
     * Rebuilds the directive text; the Java-compatible form drops the "n$" index and the length
     * modifier, e.g. "%1$-5ld" becomes "%-5d".
     */
    public String toString(boolean javaCompatible)
    {
      StringBuilder result = new StringBuilder();
      result.append('%');
      if (!javaCompatible && _parameter != -1)
      {
        result.append(_parameter).append('$');
      }
      // Identity check against the shared empty array: flags are printed only when the parser
      // stored a flags group.
      if (_flags != _EMPTY_FLAGS)
      {
        result.append(_flags);
      }
      if (_width != -1)
      {
        result.append(_width);
      }
      if (_precision != -1)
      {
        result.append('.').append(_precision);
      }
      if (!javaCompatible && !"".equals(_length))
      {
        result.append(_length);
      }
      result.append(_type);
      return result.toString();
    }

    protected boolean containsFlag(char flag)
    {
      for (int i = 0; i < _flags.length; i++)
      {
        if (_flags[i] == flag)
        {
          return true;
        }
      }
      return false;
    }

    @Override
    public String toString()
    {
      return toString(false);
    }
  }

  /**
   * Groups: 1 positional index, 2 flags, 3 width, 4 precision, 5 length modifier, 6
   * conversion or scanset. Several flag characters may be matched.
   */
  private static final Pattern _formatDescriptorPattern = 
      Pattern.compile("%(?:(\\d+)\\$)?([\\+ \\-#0]+)?(\\d+|\\*)?(?:\\.(\\d+|\\*))?(h|hh|l|ll|L|z|j|t|I|I32|I64|q)?([diufFeEgGxXoscpn%]|\\[[^\\]]*\\])");  //$NON-NLS-1$
  private static final String _formatPatternString = "%(?:(\\d+)\\$)?([\\+ \\-#0])?(\\d+|\\*)?(?:\\.(\\d+|\\*))?(h|hh|l|ll|L|z|j|t|I|I32|I64|q)?([diufFeEgGxXoscpn%]|\\[[^\\]]*\\])";  //$NON-NLS-1$
  /**
   * These group numbers must match the capturing groups of the pattern above.
   */
  private static final int _PARAMETER_GROUP = 1;
  private static final int _FLAGS_GROUP = 2;
  private static final int _WIDTH_GROUP = 3;
  private static final int _PRECISION_GROUP = 4;
  private static final int _LENGTH_GROUP = 5;
  private static final int _TYPE_GROUP = 6;

  /**
   * Same -1 marker that the descriptor fields use as their default.
   */
  private static final int _UNSPECIFIED_INT = -1;
  private static final char[] _EMPTY_FLAGS = new char[0];
  /**
   * Used when the argument array is null, so every descriptor receives a null value.
   */
  private static final Value[] _EMPTY_OBJECT = new Value[0];
}
