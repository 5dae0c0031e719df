package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgObjectLifetime;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

import java.util.Collection;

/**
 * Shared state for building one method or file graph: variable mapping, scope stack, dynamic-init
 * temporaries and the result variable of constructor calls.
 */
public interface ICfgBuildingContext {

  public CfgBuilder getBuilder();

  public ParseContext getParseContext();

  /**
   * Sets 'unused' flag. See {@link #getIsUnused()}.
   */
  public void setIsUnused(boolean value);

  /**
   * Returns true if instance of this class is used just to process unused definitions.
   *
   * @return true if instance of this class is used just to process unused definitions
   */
  public boolean getIsUnused();

  /**
   * Wraps a simple lvalue as a typed expression in the form this context uses.
   */
  public ITyped wrap(ISimpleLValue lValue);

  /**
   * aliasName may be null; both implementations shown pass null.
   */
  public INamedVariable createVariable(IEdgVariable variable, IModelElement enclosingElement, String aliasName) throws LanguageModelException;

  /**
   * Returns the graph variable mapped to an EDG variable. Implementations may create it on demand
   * or throw when it cannot be found.
   */
  public INamedVariable getVariable(IEdgVariable variable) throws GraphCreationException, LanguageModelException;

  /**
   * Registers the mapping so that later getVariable calls return the same graph variable.
   */
  public void putVariable(IEdgVariable variable, INamedVariable namedVariable);

  /**
   * Fills the declarations later returned by getVariableDeclarations for the given scope.
   */
  public void parseVariableDeclarations(IEdgScope scope, IModelElement enclosingElement, IModelElement staticEnclosingElement);

  public Collection<IEdgVariable> getVariableDeclarations();

  public void setVariableDeclarations(Collection<IEdgVariable> variableDeclarations);

  public Collection<IEdgVariable> parseVariables(IEdgVariable var, IModelElement enclosingElement);

  /**
   * Returns outer scope.
   *
   * @return outer scope
   */
  public IEdgScope getOuterScope();

  /**
   * Returns current scope.
   *
   * @return current scope
   */
  public IEdgScope getScope();

  /**
   * Calls must be paired with leaveScope so that getScope and getOuterScope stay consistent.
   */
  public void enterScope(IEdgScope newScope);

  public void leaveScope();

  /**
   * @return source range factory that can be used to convert EDG source ranges
   */
  public CppSourceRangeFactory getRangeFactory();

  /**
   * Object with dynamic init can be used more than one time. Initialization value
   * should be stored and reused for next occurrences.
   */
  public void storeDynamicInitValue(IEdgDynamicInit dynamicInit, ILValue initValue);

  /**
   * Gets shared initialization value for dynamic initializer or null if
   * it was not set yet.
   *
   * @param dynamicInit dynamic initializer
   * @return shared initialization value for dynamic initializer
   */
  public ILValue getStoredDynamicInitValue(IEdgDynamicInit dynamicInit);

  /**
   * Records per object lifetime whether a destructor call was already emitted, so it is not added
   * twice.
   */
  public boolean isDestructorAlreadyAdded(IEdgObjectLifetime objectLifetime);

  public void setDestructorAlreadyAdded(IEdgObjectLifetime objectLifetime);

  /**
   * Adds temporary variable for specified dynamic initializer.
   */
  public void temporaryAdded(IEdgDynamicInit dynamicInit, TemporaryVariable result);

  /**
   * Removes temporary variable that was added for specified dynamic initializer.
   */
  public void removeTemporary(IEdgDynamicInit dynamicInit);

  /**
   * Returns last temporary variable that was added for specified dynamic initializer or null if
   * {@link #temporaryAdded(IEdgDynamicInit, TemporaryVariable)} was never called
   * for this dynamic initializer or last temporary was removed by call of {@link #removeTemporary(IEdgDynamicInit)}.
   */
  public TemporaryVariable getTemporary(IEdgDynamicInit dynamicInit);

  /**
   * Returns conditional temp object initializer destruction guard. May be null at first usage.
   *
   * @param dynamicInit object creation expression
   */
  public LocalVariable getConditionalTemporaryDestructionGuard(IEdgDynamicInit dynamicInit);

  /**
   * Stores the guard later returned by getConditionalTemporaryDestructionGuard for the same
   * initializer.
   */
  public void storeConditionalTemporaryDestructionGuard(IEdgDynamicInit dynamicInit, LocalVariable guard);

  /**
   * Each call yields a new number for naming a distinct guard.
   */
  public int getNextConditionalTemporaryDestructionGuardNumber();

  /**
   * May be null when no shared result variable has been set.
   */
  public LValue getVariableForResult();

  /**
   * Sets the variable for result.
   *
   * @param variableForResult the variable shared for result of constructor call.
   */
  public void setVariableForResult(LValue variableForResult);

  /**
   * @param b pushes info if expression should return address of result
   *
   * @see #popExpressionShouldReturnAddress()
   */
  public void pushExpressionShouldReturnAddress(boolean b);

  /**
   *
   * @return <code>true</code> if expession should return a pointer to an object instead just an object
   *
   * @see #isExpressionShouldReturnAddress()
   * @see #pushExpressionShouldReturnAddress(boolean)
   */
  public boolean popExpressionShouldReturnAddress();

  /**
   * Reads the top of the address-return stack without popping it.
   */
  public boolean isExpressionShouldReturnAddress();
}
