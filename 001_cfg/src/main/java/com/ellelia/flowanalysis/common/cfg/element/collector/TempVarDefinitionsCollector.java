package com.ellelia.flowanalysis.common.cfg.element.collector;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Collects definitions of temporary variable in a specific order.
 * <p>
 * Use {@link #pushUsedExpression(IExpression)} and {@link #popUsedExpression(IExpression)} to
 * store/restore the collector state (position in definition list).
 */
public class TempVarDefinitionsCollector {

  /**
   * Definitions in the order they were added; an index into this list is the "position" the
   * collector searches back from.
   */
  private final ArrayList<IDefinition> _definitions = new ArrayList<>();

  /**
   * Each entry is an exclusive upper bound for searches: lookups start at the top entry minus one,
   * so nested uses only see definitions added before the one in use.
   */
  private final Stack<Integer> _usedDefinitionIndices = new Stack<>();

  /**
   * Add definition to the collector. Acceptable definitions: {@link IDefinition} assigned to a temp
   * variable, or {@link IMethodCall} constructor object assigned to a temp variable.
   * 
   * @param element Element, which could contain definition
   */
  public final void addDefinition(IPathElement element) {
    // Only the element itself is tested for IDefinition; getCfgElement() is assumed to return an
    // IDefinition whenever the element is one.
    if (element instanceof IDefinition) {
      addDefinition((IDefinition)element.getCfgElement());
    }
  }

  /**
   * Add definition to the collector. Acceptable definitions: {@link IDefinition} assigned to a temp
   * variable, or {@link IMethodCall} constructor object assigned to a temp variable.
   * 
   * @param definition Definition
   */
  public final void addDefinition(IDefinition definition) {
    ILValue[] definedVariables = definition.getDefinedVariables();
    // A definition is added once per defined temporary variable that passes, so one defining two
    // temporaries appears twice in the list.
    if (definedVariables.length > 0) {
      for (int i = 0; i < definedVariables.length; i++) {
        IExpression definedVariable = definedVariables[i];
        if (definedVariable instanceof TemporaryVariable) {
          // definitions whose defining expression is a value provider are not collected
          IExpression definingExpression = definition.getDefiningExpression();
          if (!(definingExpression instanceof IValueProvider)) {
            _definitions.add(definition);
          }
        }
      }
    }
    else if (definition instanceof IMethodCall) {
      IMethodCall methodCall = (IMethodCall)definition;
      ITyped targetObject = methodCall.getTargetObject();
      if (methodCall.getTargetMethod().isConstructor() && targetObject instanceof TemporaryVariable) {
        _definitions.add(methodCall);
      }
    }
  }

  /**
   * Finds the latest defining expression of the temporary variable before the current position,
   * falling back to the latest constructor call on it.
   * 
   * @param temporaryVariable Temporary variable
   * @return Pair of definition and its defining expression
   */
  public final Pair<IDefinition, IExpression> getDefiningExpression(TemporaryVariable temporaryVariable) {
    Pair<IDefinition, IExpression> definingConstructor = new Pair<>(null, null);
    // Scans backwards from the current position, so the nearest earlier definition wins over older
    // ones.
    for (int i = getLastIndex(); i >= 0; i--) {
      IDefinition definition = _definitions.get(i);
      IExpression expression = getDefiningExpression(temporaryVariable, definition);
      if (expression != null) {
        return new Pair<>(definition, expression);
      }
      // Keeps the first (latest) constructor match, but keeps scanning in case an ordinary
      // definition appears further back, which takes precedence.
      if (definingConstructor.getSecond() == null) {
        definingConstructor = new Pair<>(definition, getDefiningConstructor(temporaryVariable, definition));
      }
    }
    // When nothing matches, both members of the pair are null rather than the pair itself.
    return definingConstructor;
  }

  /**
   * Restore collector state (position in definition list) for given defining expression.
   * 
   * @param definingExpression Defining expression to get index
   */
  public void popUsedExpression(IExpression definingExpression) {
    // Pops only when the top entry belongs to this expression, so a pop with no matching push
    // leaves the state unchanged.
    if (!_usedDefinitionIndices.isEmpty()) {
      int index = _usedDefinitionIndices.peek().intValue();
      if (isIndexForExpression(index, definingExpression)) {
        _usedDefinitionIndices.pop();
      }
    }
  }

  /**
   * Store collector state (position in definition list) for given defining expression.
   * 
   * @param definingExpression Defining expression to get index
   */
  public void pushUsedExpression(IExpression definingExpression) {
    Integer index = getIndexForExpression(definingExpression);
    // Nothing is pushed when the expression is not found before the current position; the matching
    // pop then finds a different top and does nothing.
    if (index != null) {
      _usedDefinitionIndices.push(index);
    }
  }

  private int getLastIndex() {
    if (!_usedDefinitionIndices.isEmpty()) {
      // Example: with the top index 5, searches cover indices 4 down to 0.
      return _usedDefinitionIndices.peek().intValue() - 1;
    }
    // Without a stored position the whole list is searched; -1 for an empty list skips the loops.
    return _definitions.size() - 1;
  }

  private Integer getIndexForExpression(IExpression definingExpression) {
    for (int i = getLastIndex(); i >= 0; i--) {
      if (isIndexForExpression(i, definingExpression)) {
        return Integer.valueOf(i);
      }
    }
    return null;
  }

  private boolean isIndexForExpression(int index, IExpression definingExpression) {
    IDefinition definition = _definitions.get(index);
    // compare with the definition itself too, as it may be the defining expression
    return definition == definingExpression || definition.getDefiningExpression() == definingExpression;
  }

  private static IExpression getDefiningExpression(TemporaryVariable temporaryVariable, IDefinition definition) {
    ILValue[] definedVariables = definition.getDefinedVariables();
    for (int i = 0; i < definedVariables.length; i++) {
      if (temporaryVariable.equals(definedVariables[i])) {
        // definitions whose defining expression is a value provider are not considered
        IExpression definingExpression = definition.getDefiningExpression();
        if (!(definingExpression instanceof IValueProvider)) {
          return definingExpression;
        }
      }
    }
    return null;
  }

  private static IMethodCall getDefiningConstructor(TemporaryVariable temporaryVariable, IDefinition definition) {
    // Mirrors addDefinition: constructor calls are only recognised when they define no variables.
    if (definition.getDefinedVariables().length == 0 && definition instanceof IMethodCall) {
      IMethodCall methodCall = (IMethodCall)definition;
      ITyped targetObject = methodCall.getTargetObject();
      if (temporaryVariable.equals(targetObject) && methodCall.getTargetMethod().isConstructor()) {
        return methodCall;
      }
    }
    return null;
  }
}
