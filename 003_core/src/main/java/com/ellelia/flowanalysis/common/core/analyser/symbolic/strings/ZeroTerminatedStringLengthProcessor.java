/*
 * Works out the length of a zero-terminated string for a simulated model call and gives it back as
 * the model's assigned value. process picks the string value, either the value stored in the
 * target object's region or the first operand, and hands it to a fresh StringLengthDetector. The
 * detector tries the cheapest sources of a length first: a string constant, the array region
 * holding the characters, an existing LENGTH fact, and a pointer-arithmetic fact linking the
 * string to another string whose length can be computed recursively. Only when all of these fail
 * does it add a new unknown length to the path state, with its bounds.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Processor that simulates models returning the length of a zero-terminated string.
 */
public final class ZeroTerminatedStringLengthProcessor implements IModelProcessor
{
  /**
   * Holds the context and its path state for one length query; process builds a new detector for
   * each call, so no lookup state is carried from one model call to the next.
   */
  private static class StringLengthDetector
   {
    private final ISimulationContext _context;
    private final PathSimulationState _simulationState;
    /**
     * Values already entered during the current query; it is null until getStringLength runs, so
     * getStringLength0 must not be called first.
     */
    private Set<Value> _visited = null;

    StringLengthDetector(ISimulationContext context) {
     _context = context;
     _simulationState = context.getSimulationState();
   }

    Value getStringLength(Value stringValue) {
     // Starts each query with an empty set, so a value seen in an earlier query is not mistaken
     // for a cycle.
     _visited = new HashSet<Value>();
     return getStringLength0(stringValue);
   }

    @SuppressWarnings("boxing")
    private Value getStringLength0(Value stringValue) {
     // The shifted-string lookup recurses into other string values, so a value seen again in the
     // same query yields null instead of looping forever.
     if (!_visited.add(stringValue)) {
       return null; // avoiding cycles
     }
     if (stringValue instanceof StringConstant) {
       return UStringsSimulation.getStringLength((StringConstant)stringValue);
     }
     // Sources are tried from cheapest to most costly, and the first non-null length wins; facts
     // are only checked for unknown values because only those can carry them.
     Value length = findLengthFromElements(stringValue);
     if (length != null) {
       return length;
     }
     if (stringValue instanceof UnknownValue) {
       length = findLengthFromFact((UnknownValue)stringValue);
       if (length != null) {
         return length;
       }
       length = findLengthFromShiftedStringFact((UnknownValue)stringValue);
       if (length != null) {
         return length;
       }
     }
     // no existing length found => create a new one
     UnknownValue unknownLength = _simulationState.createUnknownValue();
     // Records the new value as the LENGTH of this string, so a later query on the same value
     // finds it through findLengthFromFact and reuses it.
     _simulationState.createNAryExpressionFact(unknownLength,
         new NAryExpression(StringOperator.LENGTH, stringValue));
     // consider string length unsigned
     _simulationState.assertInequality(_context, unknownLength,
         UConstant.get(BigInteger.ZERO, _context.getLanguageDialect()), InequalityOperator.GREATER_THAN_OR_EQUAL_IMPLICIT);
     // consider length of the region
     BigInteger arrayRegionLength = getArrayRegionLength(stringValue);
     // The terminating zero takes one slot, so a region of 10 elements gives length <= 9; a region
     // of 0 elements gives -1, and no upper bound is asserted.
     if (arrayRegionLength != null) {
       arrayRegionLength = arrayRegionLength.subtract(BigInteger.ONE);
       if (arrayRegionLength.compareTo(BigInteger.ZERO) >= 0) {
         _simulationState.assertInequality(_context, unknownLength,
             UConstant.get(arrayRegionLength, _context.getLanguageDialect()), InequalityOperator.LESS_THAN_OR_EQUAL);
       }
     }
     // Listeners are told of the new inequalities only after both bounds are asserted.
     USimulationState.notifyInequalitiesGraphUpdated(unknownLength, _context);
     return unknownLength;
   }

    /**
     * Gives the constant length of the one array region storing the value; if a second array
     * region is found, or the first one's length is not an integer constant, it returns null so
     * that no bound is asserted.
     */
    private BigInteger getArrayRegionLength(Value value) {
     BigInteger result = null;
     for (Region region : _simulationState.getRegionsStoringValue(value)) {
       if (region instanceof ArrayRegion) {
         Value length = ((ArrayRegion)region).getLength();
         if (result == null && length instanceof IntegerConstant) {
           result = ((IntegerConstant)length).getValue();
         }
         else {
           return null;
         }
       }
     }
     return result;
   }

    /**
     * For most dialects the length of the first referring array region is returned as is, even
     * when it is not constant.
     */
    private Value findLengthFromElements(Value stringValue) {
     for (Region ref : _simulationState.getReferringRegions(stringValue)) {
       if (ref instanceof ArrayRegion) {
         // For "cpp" the array length is not used; the length is the index key of a zero element,
         // taking the first found in the entry set's iteration order, and a region with no zero
         // element falls through to the next referring region.
         if (!_context.getLanguageDialect().getId().equals("cpp")) {
           return ((ArrayRegion)ref).getLength();
         }
         else {
           // for C++ the length is the index of the first zero element
           for (Map.Entry<Value, Region> entry : ((ArrayRegion)ref).getSubRegionsEntrySet()) {
             Region element = entry.getValue();
             Value elementValue = _simulationState.getValue(element);
             if (UConstant.isZero(elementValue)) {
               return entry.getKey();
             }
           }
         }
       }
     }
     return null;
   }

    /**
     * Looks for a fact of the form p = q ± c, where p is the pointer that refers to this string,
     * and derives the length from the string at q. For example, p = q + 3 with the length of *q
     * being 10 gives 10 + (-3) = 7.
     */
    private Value findLengthFromShiftedStringFact(UnknownValue stringValue) {
     for (Region referingRegion : _simulationState.getReferringRegions(stringValue)) {
       Value ref = _simulationState.getReference(referingRegion);
       if (ref instanceof UnknownValue) {
         for (IFact shiftedValuesFact : _simulationState.getFacts((UnknownValue)ref)) {
           if (!(shiftedValuesFact instanceof BinaryExpressionFact)) {
             continue;
           }
           BinaryExpressionFact shiftedValuesBinaryFact = (BinaryExpressionFact)shiftedValuesFact;
           Operator operator = shiftedValuesBinaryFact.getOperator();
           if (!UOperator.isAnyOf(operator, UOperator.POINTER_ARITHMETICS_OPERATORS)) {
             continue;
           }
           BinaryExpression expression = shiftedValuesBinaryFact.getExpression();
           final NumericConstant numericConstant = BinaryExpression.getFirstNumericConstant(expression);
           if (numericConstant == null) {
             continue;
           }
           UnknownValue shifted;
           NumericConstant shift;
           // Pointer on the left: p = q + c starts c elements later, so the shift is -c; for MINUS
           // it is +c.
           if (shiftedValuesBinaryFact.getLeftHandSide().equals(ref)) {
             shifted = BinaryExpression.getFirstUnknownValue(expression);
             shift = UOperator.isAnyOf(operator, UOperator.PLUS) ? (NumericConstant)numericConstant.negate() : numericConstant;
           }
           else if (BinaryExpression.getFirstUnknownValue(expression).equals(ref)) {
             shifted = (UnknownValue)shiftedValuesBinaryFact.getLeftHandSide();
             shift = UOperator.isAnyOf(operator, UOperator.MINUS) ? (NumericConstant)numericConstant.negate() : numericConstant;
           }
           else {
             // A fact that names the pointer on neither side ends the whole search with null
             // rather than going on to the next fact.
             return null;
           }
           // Only a null result moves on to the next fact, and the recursion's fallback creates a
           // length when none exists, so in practice the first usable fact decides.
           Value length = getLengthForBasedOnShiftedString(shift, shifted);
           if (length != null) {
             return length;
           }
         }
       }
     }
     return null;
   }

    @SuppressWarnings({"boxing"})
    private Value getLengthForBasedOnShiftedString(NumericConstant shift, UnknownValue shiftedString) {
     // Goes from the shifted pointer to the region it points at and then to the string stored
     // there; a missing region or value gives null.
     Region shiftedStringRegion = _simulationState.getReferenceTarget(shiftedString);
     if (shiftedStringRegion != null) {
       Value shiftedStringValue = _simulationState.getValue(shiftedStringRegion);
       if (shiftedStringValue != null) {
         Value lengthOfShiftedString = getStringLength0(shiftedStringValue);
         if (lengthOfShiftedString != null) {
           // The shift is added with its own numeric type, so the result has the type of the
           // constant in the fact.
           return BinaryExpressionProcessor.processArithmeticOperation(_context, lengthOfShiftedString, shift,
               BinaryOperator.PLUS, shift.getType());
         }
       }
     }
     return null;
   }

    @SuppressWarnings("rawtypes")
    private UnknownValue findLengthFromFact(UnknownValue stringValue) {
     final Collection<IFact> facts = _simulationState.getFacts(stringValue);
     for (IFact fact : facts) {
       if (fact instanceof NAryExpressionFact) {
         NAryExpressionFact formula = (NAryExpressionFact)fact;
         if (formula.getExpression().getOperator() == StringOperator.LENGTH) {
           return (UnknownValue)formula.getLeftHandSide();
         }
       }
     }
     return null;
   }

 }

  /**
   * Shared stateless instance; the private constructor leaves this as the only instance.
   */
  public static final IModelProcessor INSTANCE = new ZeroTerminatedStringLengthProcessor();

  /**
   * Lazily created by getUnknownElementsCount and then kept for the rest of the run.
   */
  private static UnknownTypedValue _UNKNOWN_ELEMENTS = null;

  private ZeroTerminatedStringLengthProcessor() {
   super();
 }

  /**
   * {@inheritDoc}
   */
  @Override
  public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
   PathSimulationState simulationState = context.getSimulationState();
   IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
   Value stringValue;
   // A model that acts on its receiver reads the string from the target object's region; otherwise
   // the first operand is the string, so at least one operand must be present.
   if (descriptor.isThisValueIsAffected()) {
     Region targetRegion = variables.getTargetObjectRegion();
     stringValue = USimulationStateReading.getRegionValue(simulationState, targetRegion);
   }
   else {
     Value[] aOperands = descriptor.getOperandValues(variables, context);
     stringValue = aOperands[0];
   }
   Value length = new StringLengthDetector(context).getStringLength(stringValue);
   // The length, whether found or newly created, becomes the value the model call assigns, marked
   // as coming from a model.
   return new NewValueAssignmentSimulator(length, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
 }

  /**
   * Synchronized so that concurrent first calls create only one value. The dialect of the first
   * call decides the value, and later calls get that same value whatever dialect they pass.
   */
  public static synchronized Value getUnknownElementsCount(ILanguageDialect dialect) {
   if (_UNKNOWN_ELEMENTS == null) {
     _UNKNOWN_ELEMENTS = UValue.getUnknownIntegerValue(dialect);
   }
   return _UNKNOWN_ELEMENTS;
 }
  }
