/*
 * Constrains the fact's left-hand-side value in the simulation state to lie between the lower and
 * upper lengths, NUL included, of the text a format value and its argument values would produce.
 * The format value is resolved to a string constant, directly or through the region it references,
 * and parsed once into a FormatStringParser; update then asserts value >= minimum and, when a
 * maximum is known, value <= maximum. When the superclass does not replace an old value, the fact
 * substitutes it in its own operands in place and calls update again.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UArrays;

import java.math.BigInteger;

/**
 * Dummy fact allowing formated string length checks (sprintf, etc.).
 *
 */
public class FormattedStringFact extends AbstractDependency
{
  /**
   * Arguments after the format, in call order; entries may be null and are replaced in place by
   * replaceValue.
   */
  private Value[] _values;
  private Value _formatString;
  /**
   * Built lazily by update once the format resolves to a string constant; stays null until then.
   */
  private FormatStringParser _formatStringParser;

  public FormattedStringFact(Value leftHandSideValue, Value formatString, Value[] values)
  {
    super(leftHandSideValue);
    _values = values;
    _formatString = formatString;
  }

  /**
   * Equal when the class, the format value and the arguments match; the parser is not compared.
   */
  @Override
  public boolean rightHandEquals(AbstractDependency other)
  {
    if (!other.getClass().equals(getClass()))
    {
      return false;
    }
    FormattedStringFact otherFact = (FormattedStringFact) other;
    return _formatString.equals(otherFact._formatString) && UArrays.compare(_values, otherFact._values);
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    FormattedStringFact clone = (FormattedStringFact) super.deepClone(clones);
    // The array is copied because replaceValue writes into it in place, so a clone must not share
    // it with this fact.
    clone._values = _values.clone();
    return clone;
  }

  /**
   * The format and the arguments are searched only when the superclass did not replace the value;
   * the returned flag is still the superclass result.
   */
  @Override
  public boolean replaceValue(Modifications modifications, UnknownValue oldValue, Value newValue, ISimulationContext context)
  {
    boolean result = super.replaceValue(modifications, oldValue, newValue, context);
    if (!result)
    {
      boolean updated = false;
      if (_formatString != null && _formatString.equals(oldValue))
      {
        _formatString = newValue;
        updated = true;
      }
      for (int i = 0; i < _values.length; i++)
      {
        if (_values[i] != null && _values[i].equals(oldValue))
        {
          _values[i] = newValue;
          updated = true;
        }
      }
      if (updated)
      {
        // Recomputes and asserts the bounds with the new operands.
        update(context);
      }
    }
    return result;
  }
  
  @Override
  protected void visitRightHandSideValues(IUnknownValueVisitor visitor)
  {
    if (_formatString instanceof UnknownValue)
    {
      visitor.visitUnknownValue((UnknownValue)_formatString);
    }
    for (Value value : _values)
    {
      if (value instanceof UnknownValue)
      {
        visitor.visitUnknownValue((UnknownValue)value);
      }
    }
  }

  /**
   * Returns the minimal length, or 0 when the format does not resolve to a string constant; a
   * minimum of 0 or less and a maximum of -1 assert nothing. E.g. "id=%d\n" with 42 asserts the
   * value is >= 7 and <= 7.
   */
  public int update(ISimulationContext context)
  {
    if (_formatStringParser == null)
    {
      String formatString = getString(context, _formatString);
      if (formatString == null)
      {
        return 0;
      }
      _formatStringParser = new FormatStringParser(formatString);
    }
    int minimalLength = _formatStringParser.getMinimalLength(context, _values);
    if (minimalLength > 0)
    {
      IntegerConstant length = UConstant.get(BigInteger.valueOf(minimalLength), context.getLanguageDialect());
      context.getSimulationState().assertInequality(context, getLeftHandSide(), length, InequalityOperator.GREATER_THAN_OR_EQUAL);
    }
    int maximumLength = _formatStringParser.getMaximumLength(context, _values);
    if (maximumLength != -1)
    {
      IntegerConstant length = UConstant.get(BigInteger.valueOf(maximumLength), context.getLanguageDialect());
      context.getSimulationState().assertInequality(context, getLeftHandSide(), length, InequalityOperator.LESS_THAN_OR_EQUAL);
    }
    return minimalLength;
  }

  /**
   * Follows a reference to its target region; a target without a value gets a fresh unknown stored
   * in it, so later reads of that region see the same value. Returns null when the value
   * references nothing.
   */
  private static Value getStringValue(ISimulationContext context, Value value)
  {
    if (value instanceof StringConstant)
    {
      return value;
    }
    SimulationState simulationState = context.getSimulationState();
    Region refTarget = simulationState.getReferenceTarget(value);
    if (refTarget != null)
    {
      Value result = simulationState.getValue(refTarget);
      if (result == null)
      {
        result = context.getSimulationState().createUnknownValue();
        context.getSimulationState().setValue(refTarget, result);
      }
      return result;
    }
    return null;
  }

  /**
   * Non-null only when the value resolves to a string constant.
   */
  private static String getString(ISimulationContext context, Value value)
  {
    Value stringValue = getStringValue(context, value);
    if (!(stringValue instanceof StringConstant))
    {
      return null;
    }
    return getString(context, (StringConstant)stringValue);
  }
  
  /**
   * Drops one trailing NUL so lengths count only printed characters, e.g. "ab\0" gives "ab".
   */
  static String getString(ISimulationContext context, StringConstant value)
  {
    String result = (String)value.getValueObject();
    // ignore trailing \0
    if (result.length() != 0 && result.charAt(result.length() - 1) == '\0')
    {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /**
   * Shows the parsed format text once a parser exists, otherwise the raw format value, followed by
   * the arguments.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("length of formatted string ("); //$NON-NLS-1$
    if (_formatStringParser != null)
    {
      sb.append("\"").append(_formatStringParser._formatString).append("\"");  //$NON-NLS-1$ //$NON-NLS-2$
    }
    else
    {
      sb.append(_formatString);
    }
    if (_values != null)
    {
      for (Value value : _values)
      {
        sb.append(", ").append(value); //$NON-NLS-1$
      }
    }
    sb.append(")"); //$NON-NLS-1$
    return sb.toString();
  }
}
