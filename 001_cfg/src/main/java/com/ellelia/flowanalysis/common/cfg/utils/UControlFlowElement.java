package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.xtest.common.UArrays;

import java.util.Collection;

/**
 * Static utility methods for classes implementing IControlFlowElement interface.
 */

public final class UControlFlowElement {

	private UControlFlowElement(){}

	/**
	 * Checks whether the given path element contains a non-empty definition
	 * and returns it, otherwise returns <code>null</code>.
	 */
	public static IDefinition getDefinition(
		final IPathElement a_element) {

		IDefinition definition;

		IControlFlowElement cfe = a_element.getCfgElement();
		if(cfe instanceof IDefinition){
			definition = (IDefinition)cfe;
			// A definition that defines no variables is treated the same as a non-definition, so
			// callers get null for both.
			if(definition.getDefinedVariables().length == 0){
				definition = null;
			}
		} else {
			definition = null;
		}

		return definition;
	} 

	/**
	 * Checks whether the given element is a terminal for the
	 * CFG it belongs to.
	 */
	public static boolean isMethodTerminal(final IControlFlowElement a_element) {
		// Terminals are compared with UArrays.contains on the CFG's terminal array; an element
		// from another CFG is never a terminal here.
		return UArrays.contains(a_element.getCfg().getTerminals(), a_element);
	}

	/**
	 * Checks whether the given element is a leader for the
	 * CFG it belongs to.
	 */
	public static boolean isMethodLeader(final IControlFlowElement a_element) {
		return a_element.equals(a_element.getCfg().getLeader());
	}

	/**
	 * Checks whether the given element is a "interesting" leader for the
	 * CFG it belongs to.
	 * An "interesting" leader is a leader which has its own source location, or
	 * belongs to a CFG of a top-level statement.
	 */
	public static boolean isInterestingMethodLeader(final IControlFlowElement a_element) {
		// A leader without its own source location still counts when its CFG is a top-level
		// statement.
		return isMethodLeader(a_element)
				&& (a_element.getSourceLocation() != null
					|| UCfgFlags.isTopLevelStatement(a_element.getCfg()));
	}

	/**
	 * Returns true if all previous flow elements are properly linked to the given CFG element.
	 * @param a_cfe The CFG element to check.
	 */
	public static boolean arePreviousFlowElementsOk(IControlFlowElement a_cfe) {
		IControlFlowElement[] aPreviousCfes = a_cfe.getPreviousFlowElements();
		for (IControlFlowElement nextCfe : aPreviousCfes) {
			// Each predecessor must list this element among its possible successors; one missing
			// back-link makes the check fail.
			IControlFlowElement[] aNextCfes = nextCfe.getPossibleNextFlowElements();
			if (!UArrays.contains(aNextCfes, a_cfe)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if all next flow elements are properly linked to the given CFG element.
	 * @param a_cfe The CFG element to check.
	 */
	public static boolean areNextFlowElementsOk(IControlFlowElement a_cfe) {
		IControlFlowElement[] nextCfes = a_cfe.getPossibleNextFlowElements();
		for (IControlFlowElement nextCfe : nextCfes) {
			// Mirror of the predecessor check: every successor must list this element as a
			// predecessor.
			IControlFlowElement[] aPreviousCfes = nextCfe.getPreviousFlowElements();
			if (!UArrays.contains(aPreviousCfes, a_cfe)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the given element is a leader of one of the cases
	 * in the given switch statement.
	 */
	public static boolean isCaseClauseLeader(
		final ISwitchStatement a_switchStatement, final IControlFlowElement a_element) {

		SwitchCase[] aCases = a_switchStatement.getCases();
		for (int i = 0; i < aCases.length; ++i) {
			// Case leaders are matched by identity, not equals, so an equal but distinct element
			// does not count.
			if (aCases[i].getFlowElement() == a_element) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given flag is set in the given CFG element.
	 */
	public static boolean checkFlag(
		final IControlFlowElement a_cfe, final long a_flag) {

		return (a_cfe.getFlags() & a_flag) != 0;
	}

	/**
	 * Converts the given Collection to an array of <code>IControlFlowElement</code>.
	 */
	public static IControlFlowElement[] toArray(
		final Collection<? extends IControlFlowElement> a_collection) {

		int size = a_collection.size();
		// Empty collections share the EMPTY array, so callers must not write into the returned
		// array.
		return size == 0
			? EMPTY
			: a_collection.toArray(new IControlFlowElement[size]);
	}

	/**
	 * Returns the type of the formal parameter with number <code>a_nParamNumber</code>
	 * for the given method call.
	 */
	public static IModelGeneralType getFormalParameterType(final IMethodCall a_methodCall, final int a_nParamNumber) {
		final IModelMethod modelMethod = a_methodCall.getTargetMethod();
		final IModelGeneralType[] aMethodParameterGeneralTypes = modelMethod.getParameterGeneralTypes();
		IModelGeneralType paramType;
		// For a varargs method, an index at or past the declared parameter count takes the type of
		// the actual argument instead. With two declared parameters, index 2 reads
		// getParameters()[2], which is expected to be ITyped.
		if (UFlags.isVarargs(modelMethod.getFlags()) && aMethodParameterGeneralTypes.length <= a_nParamNumber) {
			final ISimpleExpression param = a_methodCall.getParameters()[a_nParamNumber];
			paramType = ((ITyped) param).getType();
		} else {
			// For non-varargs methods an index past the declared parameters throws
			// ArrayIndexOutOfBoundsException.
			paramType = aMethodParameterGeneralTypes[a_nParamNumber];
		}
		return paramType;
	}

	/**
	 * Method returns CFE element as {@link IIfStatement} that is loop condition-ControlFlowElement, null otherwise
	 * @param aControlFlow - the given ControlFlowElement
	 */
	public static IIfStatement getLoopIfStatement(final IControlFlowElement aControlFlow) {
		IIfStatement aIfStatement = getIfStatement(aControlFlow);
		if (aIfStatement != null && isLoopIfStatement(aIfStatement)) {
			return aIfStatement;
		}
		return null;
	}

	/**
	 * Method checks if given {@link IIfStatement} is a loop condition
	 * @param aIfStatement the if statement to check
	 */
	public static boolean isLoopIfStatement(final IIfStatement aIfStatement) {
		// Loop conditions are recognized only by this flag bit, not by graph shape.
		return checkFlag(aIfStatement, UCfeFlags.LOOP_BRANCH);
	}

	/**
	 * Checks if given method call allocates a temporary variable via a constructor.
	 */
	public static boolean isTmpVarAllocationViaConstructor(final IMethodCall a_methodCall) {
		final ITyped targetObject = a_methodCall.getTargetObject();
		boolean rc = false;
		if (targetObject instanceof TemporaryVariable) {
			final TemporaryVariable var = (TemporaryVariable) targetObject;
			// Only a temporary with no source location, targeted by a constructor call, counts as
			// an allocation.
			if (var.getSourceLocation() == null && a_methodCall.getTargetMethod().isConstructor()) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Returns types of method parameters, used in method call - for that examines method's parameters
	 * (actual parameters), and if parameter is not ITyped expression, it then calls for
	 * {@link IModelMethod#getParameterGeneralTypes()} and assigns that type to corresponding method parameter
	 */
	public static IModelGeneralType[] getMethodParametersTypes(final IMethodCall a_methodCall) {
		final ISimpleExpression[] aMethodParameters = a_methodCall.getParameters();
		final IModelGeneralType parametersTypes[] = new IModelGeneralType[aMethodParameters.length];

		for (int nParametersCounter = 0; nParametersCounter < aMethodParameters.length; ++nParametersCounter) {
			final ISimpleExpression iSimpleExpression = aMethodParameters[nParametersCounter];
			if (iSimpleExpression instanceof ITyped) {
				parametersTypes[nParametersCounter] = ((ITyped)iSimpleExpression).getType();
			} else {
				// Falls back to the declared parameter type at the same index, so an untyped extra
				// varargs argument can go out of bounds.
				parametersTypes[nParametersCounter] = a_methodCall.getTargetMethod().getParameterGeneralTypes()[nParametersCounter];
			}
		}
		return parametersTypes;
	}

	/**
	 * Starting from the given element, looks for the first found element having non-null source
	 * location returns that source location, otherwise if no such element could be found,
	 * returns <code>null</code>.
	 */
	public static SourceLocation findSourceLocationForward(final IControlFlowElement a_cfe) {
		SourceLocation location = null;

		final FlowGraphIterator iter = SequentialFlowGraphIterator.forwardIterator(a_cfe);
		while (iter.hasNext()) {
			final IControlFlowElement elem = iter.next();
			// The location of the last visited element is kept, so the result is null whenever no
			// element has one.
			location = elem.getSourceLocation();
			if (location != null) {
				break;
			}
		}
		return location;
	}

	/**
	 * Checks if given element is inside loop, i.e. has any of the loop flags set.
	 */
	public static boolean isInsideLoop(final IControlFlowElement a_cfe) {
		return isInsideLoop(a_cfe.getFlags());
	}

	/**
	 * Checks if the given flags contain any of the loop flags.
	 */
	public static boolean isInsideLoop(final long aFlags) {
		// The mask combines several loop flags; any one set bit counts as being inside a loop.
		return (aFlags & UCfeFlags.INSIDE_LOOP_FLAGS) != 0;
	}

	/**
	 * Checks if given element is a condition element for a do-while loop
	 */
	public static boolean isDoWhile(final IIfStatement aIfStatement) {
		return UCfeFlags.testFlag(aIfStatement, UCfeFlags.LOOP_POST_CONDITION);
	}

	/**
	 * Indicates if a given element represent a definition of a class field, i.e. a definition
	 * whose first defined variable is a field access or a global variable.
	 */
	public static boolean isFieldDefaultDefinition(final IControlFlowElement aElement) {
		boolean retVal = false;
		// The flag check stands in for an instanceof test before the cast to IDefinition, so this
		// flag must only appear on definitions.
		if (UCfeFlags.testFlag(aElement, UCfeFlags.DEFAULT_DEFINITION)){
			final IDefinition definition = (IDefinition)aElement;
			final ILValue[] definedValues = definition.getDefinedVariables();
			if (definedValues.length != 0) {
				final ILValue definedValue = definedValues[0];
				// Only the first defined variable is inspected; later ones are ignored.
				if (definedValue instanceof FieldAccess || definedValue instanceof GlobalVariable) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Method returns a scope, that element is within,
	 * or {@code null} if it is not found.
	 * @param cfgElement {@link IControlFlowElement} - element to find scope for
	 * @return {@link VariableVisibilityScope} instance if scope is found, or {@code null}
	 */
	public static VariableVisibilityScope getElementScope(IControlFlowElement cfgElement) {
		final IExceptionBlock containingBlock = cfgElement.getContainingBlock();
		IExceptionBlock iterBlock = containingBlock;
		VariableVisibilityScope retVal = null;
		// Walks outwards through containing blocks and stops at the nearest scope block; outer
		// scopes are never reached once one is found.
		while (iterBlock != null) {
			if (iterBlock instanceof IScopeBlock) {
				retVal = ((IScopeBlock) iterBlock).getScope();
				break;
			} else {
				iterBlock = iterBlock.getContainingBlock();
			}
		}
		return retVal;
	}

	/**
	 * Method checks if both CFE's are in the same scope/the same CFE 
	 * does not matter if they are in the same line or they are not! 
	 * @param firstCfe {@link IControlFlowElement} - element to check its scope relation with
	 * the second element.
	 * @param secondCfe {@link IControlFlowElement} - element to check its scope relation with
	 * the first element.
	 * @return {@code true} if both CFE's are in the same scope or the second one is in a child scope
	 * of the first; {@code false} otherwise.
	 */
	public static boolean hasSameOrEnclosedScope(IControlFlowElement firstCfe, IControlFlowElement secondCfe) {
		VariableVisibilityScope firstScope = getElementScope(firstCfe);
		VariableVisibilityScope secondScope = getElementScope(secondCfe);
		boolean retValue = false;
		// A null scope for the first element always yields false, even when the second element's
		// scope is also null.
		if ((firstScope != null) && (firstScope.equals(secondScope) || isParentOf(firstScope, secondScope))) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Returns the ID of the given CFE element within its CFG. If the given element
	 * is null then -1 is returned.
	 */
	public static int getCfeId(final IControlFlowElement a_cfe) {
		if (a_cfe == null) {
			return -1;
		} else {
			// The ID is the element's index within its own CFG, so IDs from different CFGs are not
			// comparable.
			return a_cfe.getCfg().getCfeIndex(a_cfe);
		}
	}
	/**
	 * Method checks if given parent variable visibility scope really contains the 
	 * second scope, as their child
	 * @param parentVvs - {@link VariableVisibilityScope} - scope to compare
	 * @param childVvs - {@link VariableVisibilityScope} - scope to compare
	 * @return {@code true} if given scope contains (includes, have as parent, etc.) second scope;
	 * {@code false} otherwise
	 */
	private static boolean isParentOf(VariableVisibilityScope parentVvs, VariableVisibilityScope childVvs) {
		boolean retValue = false;
		if (childVvs == null || parentVvs == null) {
			return retValue;
		} else {
			VariableVisibilityScope parentVisibility = childVvs;
			do {
				// The child scope itself is skipped; only strict ancestors are compared, so equal
				// scopes return false here.
				parentVisibility = parentVisibility.getEnclosingScope();
				if (parentVisibility == null) {
					break;
				}
				if (parentVvs.equals(parentVisibility)) {
					retValue = true;
					break;
				}
			} while (true); 
		}
		return retValue;
	}

	/**
	 * Auxiliary method returns the if statement represented by the given element.
	 */
	private static IIfStatement getIfStatement(
		final IControlFlowElement a_cfe) {

		IIfStatement ifStmt;

		// A flagged simple element is followed to its successor, recursing through chains of
		// flagged elements until an if statement or another kind is reached.
		if (a_cfe instanceof IIfStatement) {
			ifStmt = (IIfStatement)a_cfe;
		} else if (a_cfe instanceof ISimpleFlowElement
			&& checkFlag(a_cfe, UCfeFlags.LOOP_CONDITION)) {

			// Find the following if statement.
			ifStmt = getIfStatement(((ISimpleFlowElement)a_cfe).getNextFlowElement());
		} else {
			ifStmt = null;
		}
		return ifStmt;
	}

	/**
	 * Shared zero-length array returned for empty results.
	 */
	public static final IControlFlowElement[] EMPTY = new IControlFlowElement[0];
}
