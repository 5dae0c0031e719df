package com.ellelia.flowanalysis.common.core;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.language.IMethodFilter;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.LanguageModelException;

/**
 * Facade for cfg related language tools.
 */
public interface ICfgLanguageTools {

  /**
   * Returns true when the given predecessors show a merge point produced by a short-circuit and/or
   * operator.
   */
  boolean isBranchConvergenceForAndOrOrOperator(IControlFlowElement[] aPreviousFlowElements);


  /**
   * Checks if a control flow element is a guard definition(like assertion) for the given statement. The element has to
   * be related to an early branch in the program.
   *
   * @param statement
   *          - a control flow element
   * @return <code>true</code>if this statement functions as a guard for other statements which may follow.
   */
  boolean isGuardDefinition(IControlFlowElement statement);

  /**
   * Gets the default values factory for the current technology.
   *
   * @return factory
   */
  IDefaultValuesFactory getDefaultValuesFactory();

  /**
   * Creates the appropriate filter for the current technology.
   *
   * @return The created method filter.
   */
  IMethodFilter getMethodFilter();

  /**
   * Compares two virtual methods to see if they match.
   *
   * @param reference
   *          method to use as reference.
   * @param candidate
   *          method to check against the reference.
   * @return <code>true</code> if the two methods are similar (have the same signature).
   */
  boolean isMatchingVirtualMethod(IModelMethod reference, IModelMethod candidate);

  /**
   * Finds a virtual method in the type of the call target that matches the target method, taking the type parameters
   * of the call target into account.
   *
   * @param callTarget
   *          call target holding the reference method and the overriding type
   * @return the matching method
   */
  IModelMethod findMatchingVirtualMethod(CallTarget callTarget) throws LanguageModelException;

  /**
   * Delivers information if a given method may raise exceptions that we cannot depict in code.
   *
   * @param method
   *          method definition from {@link IModelMethod}
   * @return a level telling how likely the method raises unchecked exceptions, <code>0</code> if it cannot
   */
  int canThrowUncheckedExceptions(IModelMethod method);

}
