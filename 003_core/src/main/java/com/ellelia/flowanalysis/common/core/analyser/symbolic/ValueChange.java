/*
 * Replaces an unknown symbolic value with a new value, or drops it when the new value is null,
 * throughout the simulation state: region bindings, the inequalities graph, collection sizes,
 * array element indexes and facts. apply first rebinds the regions, then updates the graph and the
 * derived maps, then rewrites the facts filed under the old value and under its type. It then
 * notifies the listener for each remapped region and queues one more modification that deletes the
 * old value. Facts that survive substitution are validated against facts sharing their unknowns,
 * and formulas are reduced to derive equalities. The private helpers read the context that apply
 * stores, so they only work after apply has run.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UnaryExpressionProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValueChange implements IModification {

  private final UnknownValue _oldValue;
  private final Value _newValue;

  /**
   * Null until apply stores the context; every private helper reads it, so none may run before
   * apply.
   */
  private ISimulationContext _context = null;

  public ValueChange(UnknownValue oldValue, Value newValue) {
    _oldValue = oldValue;
    _newValue = newValue;
  }

  public void apply(final ISimulationContext context, final Modifications modifications) {
    _context = context;

    final SimulationState simulationState = context.getSimulationState();
    final Set<Region> keys;
    if (_newValue != null) {
      // The returned regions drive both the type adjustment below and the listener notification at
      // the end of apply.
      keys = simulationState.getRegionValueMap().remapKeys(_oldValue, _newValue);
    } else {
      keys = simulationState.getRegionValueMap().removeKeys(_oldValue);
    }

    // Copied so the loop below works on a set separate from the one later passed to
    // notifyRegionValueKnown.
    Set<Region> elementsToBeReplaced = new HashSet<>(keys);
    // A non-fake scalar region whose type differs from the constant's type gets the same number
    // re-typed to the region's type. For example, constant 5 of type T bound to a region of type U
    // is replaced by IntegerConstant.get(U, 5).
    if (_newValue instanceof IntegerConstant) {
      IModelGeneralType constantType = ((IntegerConstant) _newValue).getType();
      for (Region affectedRegion : elementsToBeReplaced) {
        if (!FakeRegionsFactory.isFake(affectedRegion) && //
          (affectedRegion instanceof ScalarRegion)) {
          IModelGeneralType regionType = ((ScalarRegion) affectedRegion).getType();
          if (!regionType.equals(constantType)) {
            simulationState.setValue(affectedRegion, IntegerConstant
              .get(regionType, ((IntegerConstant) _newValue).getValue()));
          }
        }
      }
    }

    // With a null new value there is nothing to put in the graph or the size map, so only array
    // indexes and facts are updated.
    if (_newValue != null) {
      // Update inequalitiesGraph with new value
      simulationState.getInequalitiesGraph().replaceValue(context, modifications, _oldValue,
        _newValue);
      updateCollectionSizes();
    }
    // Replace old value for array/list elements
    updateArraysElements();

    // Let facts depending on the new unknown value react to the inequalities graph change
    checkFactsDependingOnNewValue(modifications);

    // A null result means no facts were filed under the old value; updatedFacts returns early in
    // that case.
    updatedFacts(modifications, simulationState.getValueFactsMap().remove(_oldValue), context);

    // Facts filed under the old value's type are rewritten as well, and the value's type entry is
    // dropped; this happens only when a type was recorded.
    final RefineableGeneralType oldType = simulationState.getValueType(_oldValue);
    if (oldType != null) {
      updatedFacts(modifications, simulationState.getTypeFactsMap().remove(oldType), context);
      simulationState.getValueTypeMap().remove(_oldValue);
    }

    // _newValue may be null here, in which case listeners are told about the regions with a null
    // value.
    notifyRegionValueKnown(keys, context);

    // Deletion is queued as a separate modification instead of done here, so it runs only after
    // this apply has finished rewriting everything that still refers to the old value.
    modifications.add(new IModification() { // remove _oldValue from the simulation state
      public void apply(ISimulationContext context, Modifications modifications) {
        SimulationState.removeValue(_oldValue, context);
      }
    });
  }

  /**
   * Two changes are equal when both their old and new values match; hashCode combines the same two
   * fields to stay consistent.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ValueChange) {
      return UObject.equals(_oldValue, ((ValueChange) obj)._oldValue) &&
        UObject.equals(_newValue, ((ValueChange) obj)._newValue);
    }

    return false;
  }
  
  public int hashCode() {
    return UArrays.hashCode(new Object[] { _oldValue, _newValue });
  }

  /**
   * Each array indexed by the old value is taken out of the index map, and its element region at
   * that index is detached. With a non-null new value the same element region is reattached under
   * the new index. It returns at once when no array used the old value as an index.
   */
  private void updateArraysElements() {
    PathSimulationState simulationState = _context.getSimulationState();

    Collection<ArrayRegion> arrayRegions = simulationState._indexArraysMap.remove(_oldValue);
    if (arrayRegions == null) {
      return;
    }

    for (ArrayRegion array : arrayRegions) {
      Region elem = array.getElementRegion(_oldValue);
      simulationState._subRegionBindingMap.removeSubRegion(array, elem);

      if (_newValue != null) {
        simulationState.setArrayElementRegion(array, _newValue, elem);
      }
    }
  }

  private void updateCollectionSizes() {
    if (_oldValue == null) {
      return;
    }
    Map<Region, Value> fSizeMap = _context.getSimulationState()._collectionRegionSizeValueMap;
    // Iterates a copy of the entries so that replacing values does not happen during iteration of
    // the live map; replace only touches keys that already exist.
    for (Map.Entry<Region, Value> e : new HashSet<>(fSizeMap.entrySet())) {
      if (_oldValue.equals(e.getValue())) {
        fSizeMap.replace(e.getKey(), _newValue);
      }
    }
  }

  /**
   * A fact whose replaceValue returns true is removed from the state. Any other fact is validated
   * against every other fact sharing one of its unknowns, is filed under the new value when that
   * value is unknown, and is reduced if it is a formula.
   */
  private void updatedFacts(Modifications modifications,
    Collection<IFact> factsToBeUpdated, ISimulationContext context) {

    if (factsToBeUpdated == null) {
      return;
    }

    PathSimulationState simulationState = _context.getSimulationState();
    for (IFact fact : factsToBeUpdated) {
      if (fact.replaceValue(modifications, _oldValue, _newValue, _context)) {
        SimulationState.removeFact(fact, modifications, context);
      } else {
        final Collection<IFact> factsToBeValidated = new HashSet<>();
        fact.visitValues(new IUnknownValueVisitor() {
          @Override
          public void visitUnknownValue(UnknownValue value) {
            factsToBeValidated.addAll(simulationState.getFacts(value));
          }
        });
        // Excludes the fact itself so it is never validated against itself.
        factsToBeValidated.remove(fact);
        for (IFact fact4validation : factsToBeValidated) {
          fact.validate(fact4validation, modifications);
        }
        // Only unknown values key the value-facts map, so a constant new value leaves the fact
        // unfiled.
        if (_newValue instanceof UnknownValue) {
          simulationState.getValueFactsMap().add((UnknownValue) _newValue, fact);
        }

        if (fact instanceof Formula) {
          reduceFact(modifications, context, (Formula) fact);
        }
      }
    }
  }

  /**
   * Tries to evaluate the formula with what is now known and to turn the result into an equality,
   * removing the fact once it has yielded one. For a binary sum or difference with an unknown left
   * side it also tries to derive the second operand and then the first; the first success ends the
   * method. For example, for lhs = a + b, a result for lhs - a that differs from b makes it equal
   * to b.
   */
  private void reduceFact(Modifications modifications, ISimulationContext context, Formula fact) {
    if (fact instanceof BinaryExpressionFact) {
      BinaryExpressionFact expressionFact = (BinaryExpressionFact) fact;

      BinaryExpression expression = expressionFact.getExpression();
      Value value =
        BinaryExpressionProcessor.processArithmeticOperation(context, expressionFact
          .getExpression());
      // A result equal to the left side teaches nothing new, so the fact is kept and the operand
      // derivations are tried.
      if (value != null && !value.equals(expressionFact.getLeftHandSide())) {
        USimulationStateMerging.setEquals(expressionFact.getLeftHandSide(), value, modifications);
        SimulationState.removeFact(fact, modifications, context);
        return;
      }
      BinaryOperator operator = expression.getOperator();

      if (fact.getLeftHandSide() instanceof UnknownValue &&
        UOperator.isAnyOf(operator, UOperator.PLUS_MINUS)) {

        UnknownValue existedValue = (UnknownValue) fact.getLeftHandSide();
        boolean isMinus = BinaryOperator.MINUS.equals(operator);

        // Derive the second operand:
        //   lhs = a - b => b = a - lhs
        //   lhs = a + b => b = lhs - a
        value =
          isMinus ? BinaryExpressionProcessor.processExistingFacts(context, expression
            .getFirstOperand(), existedValue, BinaryOperator.MINUS, fact) :
            BinaryExpressionProcessor.processExistingFacts(context, existedValue,
              expression.getFirstOperand(), BinaryOperator.MINUS, fact);
        if (value != null && !value.equals(expression.getSecondOperand())) {
          SimulationState.removeFact(fact, modifications, context);
          USimulationStateMerging.setEquals(value, expression.getSecondOperand(), modifications);
          return;
        }

        // Derive the first operand:
        //   lhs = a - b => a = lhs + b
        //   lhs = a + b => a = lhs - b
        value =
          BinaryExpressionProcessor.processExistingFacts(context, existedValue, expression
            .getSecondOperand(), isMinus ? BinaryOperator.PLUS : BinaryOperator.MINUS, fact);
        if (value != null && !value.equals(expression.getFirstOperand())) {
          SimulationState.removeFact(fact, modifications, context);
          USimulationStateMerging.setEquals(value, expression.getFirstOperand(), modifications);
          return;
        }
      }

    } else if (fact instanceof UnaryExpressionFact) {
      UnaryExpressionFact expressionFact = (UnaryExpressionFact) fact;

      Value value =
        UnaryExpressionProcessor.processArithmeticOperation(context,
          (UnaryOperator) expressionFact.getOperator(), expressionFact.getOperand());
      // When evaluating the operand gives a value other than the left side, the fact is removed
      // and the two are made equal.
      if (value != null && !value.equals(expressionFact.getLeftHandSide())) {
        SimulationState.removeFact(fact, modifications, context);
        USimulationStateMerging.setEquals(value, expressionFact.getLeftHandSide(), modifications);
      }

      if (fact.getLeftHandSide() instanceof UnknownValue && //
        UnaryOperator.MINUS.equals(expressionFact.getOperator())) {
        UnknownValue existedValue = (UnknownValue) fact.getLeftHandSide();

        // y = -x implies y + x = 0
        value =
          BinaryExpressionProcessor.processExistingFacts(context, existedValue, expressionFact
            .getOperand(), BinaryOperator.PLUS, fact);
        // A derived value for y + x is made equal to the dialect's zero constant.
        if (value != null) {
          USimulationStateMerging.setEquals(UConstant.getZero(context.getLanguageDialect()),
            value, modifications);
        }
      }
    }
  }

  private void notifyRegionValueKnown(Set<Region> keys, ISimulationContext context) {
    // Loops over an array copy of the keys rather than over the set itself while listener
    // callbacks run.
    for (Region region : keys.toArray(new Region[keys.size()])) {
      context.getListener().regionValueKnown(region, _newValue);
    }
  }

  private void checkFactsDependingOnNewValue(Modifications modifications) {
    // Only an unknown new value can appear in the inequalities graph, so only then are dependent
    // facts notified.
    if (_newValue instanceof UnknownValue) {
      _context.getSimulationState().notifyInequalitiesGraphUpdated(modifications,
        (UnknownValue) _newValue, _context);
    }
  }

  public String toString() {
    return _oldValue + " -> " + _newValue;
  }
}
