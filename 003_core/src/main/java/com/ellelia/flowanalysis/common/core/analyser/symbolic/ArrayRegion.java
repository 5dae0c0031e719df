package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigInteger;
import java.util.Stack;

/**
 * A region that represents an array, i.e. a dynamically allocated memory zone
 * that can be addressed with integer values starting from <code>0</code>.
 * 
 * @see StructureRegion
 */
public final class ArrayRegion extends CompoundRegion<Value> implements IFact
{
  //
  // members
  //

  /**
   * Description of lengths of particular dimensions in this array.
   */
  private Value[] _lengths;

  /**
   * Set only through setElementsInitialized; a new region starts with false, and deepClone leaves
   * the copied flag as it is.
   */
  private boolean _bElementsInitialized;

  //
  // methods
  //

  /**
   * Creates a new instance.
   * 
   * @param context        state of current analyzer
   * @param generalType    type of the array structure
   * @param state          current simulation state of the program
   */
  public ArrayRegion(ISimulationContext context, RefineableGeneralType generalType, AbstractSimulationState state)
  {
    // Lengths come from the declared dimensions of the type, outermost first; an unknown dimension
    // gets a fresh unknown value from the state.
    this(context, generalType, calculateLength(generalType, state));
  }


  /**
   * The length array is copied by the private constructor, so changes the caller makes to it later
   * do not reach this region.
   */
  public ArrayRegion(ISimulationContext context, IModelGeneralType componentType, boolean bIsDefined, Value[] lengths)
  {
    this(context, RefineableGeneralType.createArray(componentType, bIsDefined), lengths);
  }


  public ArrayRegion(ISimulationContext context, IModelGeneralType componentType, boolean bIsDefined, AbstractSimulationState state)
  {
    this(context, RefineableGeneralType.createArray(componentType, bIsDefined), state);
  }


  private ArrayRegion(ISimulationContext context, RefineableGeneralType generalType, Value[] lengths)
  {
    // Element keys are compared by value-equality key rather than identity, so two distinct Value
    // objects with the same key address the same element.
    super(generalType, new IObjectComparator<Value>() {
      @Override
      public int hashCode(Value value)
      {
        return value.getValueEqualityKey().hashCode();
      }


      @Override
      public boolean equals(Value value1, Value value2)
      {
        return value1.getValueEqualityKey().equals(value2.getValueEqualityKey());
      }
    });

    // The array is copied, so replaceValue can rewrite entries without touching the caller's
    // array.
    _lengths = lengths.clone();

    /* arrays' lengths could be unknown values, so register this info in
       the inequalities graph (assert the value is greater than or equal
       to zero) */
    if (context != null) {
      // Only unknown lengths are constrained; constant lengths need no fact. With a null context
      // no constraint is recorded.
      InequalitiesGraph inequalitiesGraph = context.getSimulationState().getInequalitiesGraph();

      for (int i = 0; i < _lengths.length; ++i) {
        if (_lengths[i] instanceof UnknownValue) {
          inequalitiesGraph.assertInequality(
            context,
            _lengths[i], UConstant.get(BigInteger.ZERO, generalType.getLanguageDialect()),
            InequalityOperator.GREATER_THAN_OR_EQUAL
            );
        }
      }
    }
  }

  
  public void setElementsInitialized(boolean bElementsInitialized)
  {
    _bElementsInitialized = bElementsInitialized;
  }

  
  public boolean areElementsInitialized()
  {
    return _bElementsInitialized;
  }


  /**
   * Returns the array length of the first dimension.
   *
   * @return the array length
   */
  public final Value getLength()
  {
    // Throws ArrayIndexOutOfBoundsException if the region was built with an empty lengths array.
    return _lengths[0];
  }


  /**
   * Returns lengths of each dimension of array.
   */
  public final Value[] getLengths()
  {
    // Returns a copy; writes to the result do not change this region.
    return _lengths.clone();
  }


  /**
   * Returns array length of the selected dimension.
   * 
   * @param dimension index of dimension (starts with 0)
   */
  public final Value getLength(int dimension)
  {
    // The dimension must lie in 0..getLengthsCount()-1, or the array access throws.
    return _lengths[dimension];
  }


  /**
   * Returns the number of dimensions of this array.
   * @return number of dimensions of this array
   */
  public final int getLengthsCount()
  {
    return _lengths.length;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones)
    throws CloneNotSupportedException
  {
    final ArrayRegion clone = (ArrayRegion)super.deepClone(clones);

    // The lengths array gets its own copy so that replaceValue on the clone cannot rewrite the
    // original's lengths.
    clone._lengths = _lengths.clone();

    return clone;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Region createSimilarRegion(AbstractSimulationState state)
  {
    return state.createArrayRegion(getGeneralType());
  }


  public Region getElementRegion(Value index)
  {
    return getSubRegion(index);
  }


  /**
   * Builds a fresh stack region for one element and, when it can, fills in a value. If the array
   * value or index is unknown, the region is returned with no value set.
   */
  public Region createElementRegion(ISimulationContext context, AbstractSimulationState state, Value index)
  {
    final RefineableGeneralType generalType = getGeneralType();
    final IModelGeneralType componentType = generalType.getInitialComponentType();
    final Region region = USimulationState.createRegionOnStack(state, componentType);

    final Value arrayValue = state.getValue(this);
    final IValueProvider valueProvider = getValueProvider();
    // A string constant is read character by character, but only for a constant index; any other
    // index leaves the element without a value.
    if (arrayValue instanceof StringConstant) {
      if (index instanceof IntegerConstant) {
        final IntegerConstant indexConst = (IntegerConstant)index;
        Object value = UStringsSimulation.getCharAt((StringConstant)arrayValue, indexConst);
        // When getCharAt returns null for an index below the declared dimension, the element value
        // comes from the value provider instead. Example: dimension 5, index 3 falls back; index 7
        // keeps null.
        if (value == null && indexConst.getValue().intValue() < generalType.getArrayDimension())
          value = USimulationState.getArrayElementValue(context, state, valueProvider, componentType, index);
        state.setValue(region, (Value)value);
      }
    } else if (!USimulationState.isUnknown(valueProvider) && !(index instanceof UnknownValue)) {
      final Value value = USimulationState.getArrayElementValue(context, state, valueProvider, componentType, index);
      state.setValue(region, value);
    }

    return region;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final void accept(IRegionVisitor visitor)
  {
    visitor.visitArrayRegion(this);
  }


  /**
   * {@inheritDoc}
   */
  public void validate(IFact fact, Modifications modifications) {}


  /**
   * {@inheritDoc}
   */
  public void inequalitiesGraphUpdated(Modifications modifications, InequalitiesGraph inequalitiesGraph, ISimulationContext context)
  {
  }


  /**
   * {@inheritDoc}
   */
  public boolean assertionsUpdated(Modifications modifications, NotEqualAssertion assertion, AbstractSimulationState simulationState)
  {
    // Array regions do not react to assertions; false reports no change.
    return false;
  }


  /**
   * {@inheritDoc}
   */
  public boolean referenceInitialized(Modifications modifications, Value referenceValue)
  {
    return false;
  }


  /**
   * {@inheritDoc}
   */
  public boolean replaceValue(Modifications modifications, UnknownValue value, Value replacement, ISimulationContext context)
  {
    // A null replacement returns true at once and the lengths stay as they are.
    if (replacement == null) {
      return true;
    }

    if (value != null) {
      // Every dimension is checked, because the same unknown value can be the length of several
      // dimensions.
      if (value.equals(_lengths[0])) {
        _lengths[0] = replacement;
      }
      for (int i = 1; i < _lengths.length; ++i) {
        if (value.equals(_lengths[i])) {
          _lengths[i] = replacement;
        }
      }
    }

    // Returns false whether or not a length was replaced.
    return false;
  }


  /**
   * Utility method for creating array type basing on reference type.
   * <br>Array elements type is determined, then resulting type is
   * created for it and given array dimension.
   *
   * @param reference         reference type
   * @param arrayDimension    dimension of the array
   *                          (<code>-1</code> means unknown)
   *
   * @return array type referenced by <code>reference</code> expression,
   *         for unknown dimensions unknown length array type is created
   */
  public static IModelGeneralType getArrayTypeByReference(IModelGeneralType reference, int arrayDimension)
  {
    // A null component type is an invalid state and throws. A void component returns the reference
    // type unchanged.
    final IModelGeneralType componentType = UModelGeneralType.getArrayElementType(reference);
    if (componentType == null) {
      throw new IllegalStateException("Component type of array type is null");
    } else if (componentType.isVoid()) {
      return reference;
    }

    // With -1 (unknown), an existing array type is kept; otherwise an array of unknown size is
    // built.
    if (arrayDimension != -1) {
      return UModelGeneralType.getArrayType(componentType, arrayDimension);
    } else {
      return (reference.isArray()) ? reference : UModelGeneralType.getArrayTypeOfUnknownSize(componentType);
    }
  }


  private static Value[] calculateLength(RefineableGeneralType type, AbstractSimulationState state)
  {
    final Stack<Value> lengths = new Stack<Value>();
    
    // fill stack
    final ILanguageDialect languageDialect = type.getLanguageDialect();
    // Walks nested component types, outermost first. For int[3][], the result is {3, unknown}.
    do {
      int arrayDimension = type.getArrayDimension();
      lengths.add(
          (arrayDimension == -1) ? 
          state.createUnknownValue() :
          UConstant.get(arrayDimension, languageDialect) 
      );

      // Stops when the component is null or not an array, so a scalar component adds no entry.
      type = type.getComponentType();
    } while (type != null && type.isArray());

    // create array with result lengths
    return lengths.toArray(new Value[lengths.size()]);
  }


  /**
   * {@inheritDoc}
   */
  public void visitValues(IUnknownValueVisitor visitor)
  {
    // Only unknown lengths are reported; constant lengths are skipped.
    for (Value value : _lengths) {
      if (value instanceof UnknownValue) {
        visitor.visitUnknownValue((UnknownValue)value);
      }
    }
  }

}
