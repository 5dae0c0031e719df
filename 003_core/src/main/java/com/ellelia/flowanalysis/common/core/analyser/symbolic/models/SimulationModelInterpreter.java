/*
 * Turns the model attributes attached to a method, its parameters, its return value and its `this`
 * element into one simulation model descriptor. `interpret(Method)` picks the operator from the
 * "operation" property and reads the boolean flags. The parameter and return `interpret` calls
 * fill numbered operand slots, each with a source index and a value accessor. `end` packs the
 * slots and flags into a `SimulationModelDescriptor`, or returns `EMPTY` when no known operation
 * was named. `clearState` resets the per-method data between methods; operator and accessor
 * lookups use shared static tables.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.models;

import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.CollectionOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.ModelOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor.IOperandValueAccessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.interpreters.AbstractModelInterpreter;
import com.ellelia.flowanalysis.common.util.collections.RandomAccessList;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimulationModelInterpreter extends AbstractModelInterpreter {
  /**
   * Operand slot i holds the index of the parameter that feeds operand i, -1 when the method's
   * return value feeds it, or null while nothing has claimed the slot.
   */
  private List<Integer> _operands = null;
  /**
   * Value extractor for each operand slot, kept at the same index as its entry in `_operands`.
   */
  private List<IOperandValueAccessor> _accessors = null;
  private Operator _operator = null;
  private boolean _shouldAddTrailingNull = false;
  private boolean _shouldNotDereferenceNullPtrZeroSize = false;
  /**
   * Set to true as soon as any `This` element is offered to `match`, whatever its attribute name,
   * and cleared only by `clearState`.
   */
  private boolean _thisValueIsAffected = false;
  private boolean _shouldTreatAsUpperBound = false;
  private boolean _shouldChangeSizeOnlyIfTooSmall = false;
  private boolean _bConstructor = false;
  
  public SimulationModelInterpreter() {
    initOperands();
  }
  
  @Override
  public void clearState() {
    _operator = null;
    _thisValueIsAffected = false;
    initOperands();
  }


  private void initOperands() {
    _operands = new RandomAccessList();
    _accessors = new RandomAccessList();
    _shouldAddTrailingNull = false;
    _shouldNotDereferenceNullPtrZeroSize = false;
    _shouldTreatAsUpperBound = false;
    _shouldChangeSizeOnlyIfTooSmall = false;
  }
  
  @Override
  public boolean match(IMethodElement.Method method, ModelAttribute attr) {
    return true;
  }
  
  @Override
  public void interpret(IMethodElement.Method method, ModelAttribute attr) throws ModelException {
    // A missing or unrecognised "operation" value yields null, which later makes `end` return
    // `EMPTY`.
    _operator = getOperator(attr.getProperty("operation"));

    // Each of the four flags below changes only when its property is present; an absent property
    // keeps the false set by `initOperands`.
    String shouldAddTrailingNull = attr.getProperty("shouldAddTrailingNull");

    if (shouldAddTrailingNull != null) {
      _shouldAddTrailingNull = Boolean.parseBoolean(shouldAddTrailingNull);
    }
    
    String shouldNotDereferenceNullPtrZeroSize = attr.getProperty("shouldNotDereferenceNullPtrZeroSize");
    
    if (shouldNotDereferenceNullPtrZeroSize != null) {
      _shouldNotDereferenceNullPtrZeroSize = Boolean.parseBoolean(shouldNotDereferenceNullPtrZeroSize);
    }
    
    String shouldTreatAsUpperBound = attr.getProperty("shouldTreatAsUpperBound");
    
    if (shouldTreatAsUpperBound != null) {
      _shouldTreatAsUpperBound = Boolean.parseBoolean(shouldTreatAsUpperBound);
    }
    
    String shouldChangeSizeOnlyIfTooSmall = attr.getProperty("shouldChangeSizeOnlyIfTooSmall");
    
    if (shouldChangeSizeOnlyIfTooSmall != null) {
      _shouldChangeSizeOnlyIfTooSmall = Boolean.parseBoolean(shouldChangeSizeOnlyIfTooSmall);
    }
    
    // Unlike the flags above, this one is forced back to false when the property is absent.
    String sConstructor = attr.getProperty("constructor");
    if(null != sConstructor){
      _bConstructor = Boolean.valueOf(sConstructor);
    } else{
      _bConstructor = false;
    }
  }
  
  @Override
  public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr) {
    return "pass-to-operation".equals(attr.getAttributeName());
  }
  
  @Override
  public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
    String sOperandIndex = attr.getProperty("param");
    
    // "param" is 1-based, so "param"="2" targets slot 1. Without it, the parameter's own index is
    // used as the slot.
    int operandIndex = (sOperandIndex != null) ? Integer.parseInt(sOperandIndex) - 1 : paramElement.getIndex();
    
    // A slot already holding an index means two elements claimed the same operand, which is
    // reported as a redefinition.
    if(_operands.get(operandIndex) != null) {
      // Handles situation when two parameters use the same index/argument 
      throwRedefinitionException(paramElement, attr);
    }
    
    // The slot records which call argument supplies the value, and the accessor records how to
    // read it.
    _operands.set(operandIndex, paramElement.getIndex());
    _accessors.set(operandIndex, getAccessor(attr.getProperty("value")));
  }
  
  @Override
  public boolean match(IMethodElement.Return returnElement, ModelAttribute attr) {
    return "pass-to-operation".equals(attr.getAttributeName());
  }
  
  @Override
  public boolean match(IMethodElement.This thisElement, ModelAttribute attr) {
    _thisValueIsAffected = true;
    return "pass-to-operation".equals(attr.getAttributeName());
  }
  
  @Override
  public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException {
    String sOperandIndex = attr.getProperty("param");
    // The return element has no index of its own, so "param" is required. A missing value makes
    // `Integer.parseInt` throw `NumberFormatException`.
    int operandIndex = Integer.parseInt(sOperandIndex) - 1;
    
    if(_operands.get(operandIndex) != null) {
      // Handles situation when two parameters use the same index/argument 
      throwRedefinitionException(returnElement, attr);
    }
    
    // -1 stands for the call's returned value rather than an argument position.
    _operands.set(operandIndex, -1);
    _accessors.set(operandIndex, getAccessor(attr.getProperty("value")));
  }

  @Override
  public IModelDescriptor[] end() throws ModelException {
    // With no operator there is nothing to simulate, even when operands were collected.
    if (_operator != null) {
      int operandsCount = _operands.size();
      int[] aOperands = new int[operandsCount];
      
      // Slots that no element claimed keep Java's default int 0 in `aOperands`, while their
      // accessor entries stay as stored.
      for (int i = 0; i < operandsCount; i++) {
        if (_operands.get(i) != null) {
          aOperands[i] = _operands.get(i);
        }
      }
      
      return new IModelDescriptor[] { new SimulationModelDescriptor(
          _operator, aOperands,  _accessors.toArray(new IOperandValueAccessor[_accessors.size()]), _shouldAddTrailingNull,
          _shouldNotDereferenceNullPtrZeroSize, _thisValueIsAffected, _shouldTreatAsUpperBound, _shouldChangeSizeOnlyIfTooSmall,
          _bConstructor) };
    }

    return IModelDescriptor.EMPTY;
  }
  
  /**
   * An absent "value" property maps to the "" key, the plain `ValueAccessor`. An id not in the
   * table gives null.
   */
  private static IOperandValueAccessor getAccessor(String sAccessorId) {
    if (sAccessorId == null) {
      sAccessorId = "";
    }
    
    return _ACCESSORS.get(sAccessorId);
  }
  
  private static Operator getOperator(String sOpetation) {
    return _OPERATORS.get(sOpetation);
  }
  
  /**
   * Keys are the spellings accepted in the "operation" property. Several are taken from the
   * operators' presentation ids, so attributes must match those ids exactly.
   */
  private static final Map<String, Operator> _OPERATORS =
    new HashMap<String, Operator>();

  private static final Map<String, IOperandValueAccessor> _ACCESSORS;
  
  static {
    _OPERATORS.put("compare", StringOperator.COMPARE);
    _OPERATORS.put("replace", StringOperator.REPLACE);
    _OPERATORS.put("convert", StringOperator.CONVERT);
    _OPERATORS.put("set", StringOperator.SET);
    _OPERATORS.put("allocation", Operator.NEW);
    _OPERATORS.put(StringOperator.LENGTH.getPresentationId(), StringOperator.LENGTH);
    _OPERATORS.put("equals", Operator.EQUALS);
    _OPERATORS.put("reallocation", ModelOperator.REALLOCATION);
    _OPERATORS.put(CollectionOperator.NEW_SIZE.getPresentationId(), CollectionOperator.NEW_SIZE);
    _OPERATORS.put(CollectionOperator.SWAP.getPresentationId(), CollectionOperator.SWAP);
    _OPERATORS.put(CollectionOperator.DECREASE_SIZE.getPresentationId(), CollectionOperator.DECREASE_SIZE);
    _OPERATORS.put(CollectionOperator.INCREASE_SIZE.getPresentationId(), CollectionOperator.INCREASE_SIZE);
    _OPERATORS.put(CollectionOperator.SIZE_CHECK.getPresentationId(), CollectionOperator.SIZE_CHECK);
    _OPERATORS.put(CollectionOperator.EMPTY_CHECK.getPresentationId(), CollectionOperator.EMPTY_CHECK);

    _ACCESSORS = new HashMap<String, IOperandValueAccessor>();
    
    // One shared stateless instance per accessor id. Every descriptor built from the same id uses
    // that same object.
    _ACCESSORS.put("", new ValueAccessor());
    _ACCESSORS.put("string", new StringValueAccessor());
    _ACCESSORS.put("0", new ZeroProvider());
    _ACCESSORS.put(StringOperator.LENGTH.getPresentationId(), new StringLengthAccessor());
    _ACCESSORS.put("otherCollection", new OtherCollectionValueAccessor());
  }
  
  /**
   * Returns whatever value the simulation state currently holds for the region.
   */
  private static class ValueAccessor implements IOperandValueAccessor {
    @Override
    public Value getValue(Region reference, ISimulationContext context) {
      return USimulationState.getRegionValue(context, reference);
    }
  }
  
  
  private static class StringValueAccessor implements IOperandValueAccessor {
    @Override
    public Value getValue(Region reference, ISimulationContext context) {
      // Reads the stored value first, then looks for an array the reference points at, but only
      // when the reference is a scalar.
      Value value = USimulationStateReading.getRegionValue(context.getSimulationState(), reference);
      ArrayRegion stringRegion = reference instanceof ScalarRegion
                                 ? USimulationState.getArrayReferenceTarget(context, (ScalarRegion)reference)
                                 : null; 
      
      // When the reference points at an array but its stored value is not already a string
      // constant or a null reference, the string is rebuilt from the array's contents instead.
      if (stringRegion != null && !(value instanceof StringConstant) && !(value instanceof NullReference)) {
        return UStringsSimulation.getStringValue(context.getSimulationState(), stringRegion);
      }
      
      return value;
    }
  }
  
  private static class StringLengthAccessor implements IOperandValueAccessor {
    @Override
    public Value getValue(Region reference, ISimulationContext context) {
      // Assumes the reference is a scalar region pointing at a character array. The result is the
      // element count computed over that array.
      ArrayRegion stringRegion = USimulationState.getArrayReferenceTarget(context, (ScalarRegion)reference);
      return UStringsSimulation.getElementsCount(stringRegion, context);
    }
  }
  
  private static class ZeroProvider implements IOperandValueAccessor {
    @Override
    public Value getValue(Region reference, ISimulationContext context) {
      // Ignores the region and always yields the constant zero in the context's language dialect.
      return UConstant.get(
          BigInteger.ZERO, context.getLanguageDialect());
    }
  }

  private static class OtherCollectionValueAccessor implements IOperandValueAccessor {
    @Override
    public Value getValue(Region reference, ISimulationContext context) {
      PathSimulationState simulationState = context.getSimulationState();

      // A scalar reference is followed through every reference hop to the final target, so a
      // pointer to a pointer to a collection reaches the collection's own region.
      if (reference instanceof ScalarRegion) {
        Region referencedRegion = reference;

        while (USimulationStateReading.getReferenceTarget(simulationState, referencedRegion) != null) {
          referencedRegion = USimulationStateReading.getReferenceTarget(simulationState, referencedRegion);
        }

        reference = referencedRegion;
      }

      // The size is looked up on the resolved region. When none has been recorded, a fresh unknown
      // value is returned instead of null.
      Value storedCollectionSize = simulationState.getCollectionSize(reference);

      if (storedCollectionSize != null) {
        return storedCollectionSize;
      }

      return simulationState.createUnknownValue();
    }
  }
}
