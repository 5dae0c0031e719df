/*
 * Prunes a read-write control flow graph by removing each element that a subclass rejects through
 * isValid, or that defines or reads a variable whose declaration was already removed. checkGraph
 * walks the graph and passes each element to checkCFE, which decides whether to remove it.
 * removeCFE first lets the element accept this visitor. An if-statement is then unlinked by its
 * own visit method, while a declaration records its variables and is then removed through
 * USubCfg.removeCfe. The removed-variable set lives for the whole pass, so dropping a declaration
 * also removes the elements met after it that use those variables.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IfStatement;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.RuntimeLanguageModelException;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class which removes control flow elements for which given condition is not met.
 */
public abstract class InvalidCFEsRemover extends CfeVisitorAdapter
{
	/**
	 * Graph being pruned; it is also the target of every USubCfg.removeCfe call.
	 */
	private final IRWCfg _graph;
	/**
	 * Set by visit(IIfStatement) to tell removeCFE the element is already unlinked, so the generic
	 * removal must be skipped.
	 */
	private boolean _bCfeRemoved = false;
	/**
	 * Variables of removed declarations; it only grows during the pass.
	 */
	private final Set<ILValue> _removedVariables = new HashSet<ILValue>();

	/**
	 * Creates a new InvalidCFEsRemover for a given graph.
	 * 
	 * @param graph Graph. Cannot be <code>null</code>.
	 */
	protected InvalidCFEsRemover(IRWCfg graph)
	{
		_graph = graph;
	}

	/**
	 * Removes all CFEs that do not met the given condition.
	 */
	public final void checkGraph() throws LanguageModelException, ValidationException, USubCfg.CfeRemovalException
	{
		Iterator<IControlFlowElement> iterator = _graph.iterator();

		while (iterator.hasNext())
		{
			// Every element must be a ControlFlowElement, or the cast throws ClassCastException.
			checkCFE((ControlFlowElement)iterator.next());
		}
	}

	/**
	 * Returns <code>true</code> if condition for given CFE is met.
	 * 
	 * @param cfe Control flow element which condition should be checked.
	 * @return <code>true</code> if condition for given CFE is met.
	 */
	protected abstract boolean isValid(ControlFlowElement cfe) throws ValidationException, LanguageModelException;

	@Override
	public void visit(IIfStatement ifCFE)
	{
		// The if is replaced by its else successor, and the then branch is dropped.
		ControlFlowElement lastCFE = (ControlFlowElement)ifCFE.getElseFlowElement();
		// A NoOp reached only from this if is redundant, so it is removed first and the else
		// successor is read again.
		if (lastCFE instanceof NoOp && lastCFE.getPreviousFlowElements().length == 1)
		{
			try
			{
				USubCfg.removeCfe(_graph, lastCFE);
			}
			catch (USubCfg.CfeRemovalException e)
			{
				// visit cannot throw checked exceptions, so the removal failure is wrapped as a
				// runtime exception.
				throw new RuntimeLanguageModelException(new LanguageModelException(e));
			}
			lastCFE = (ControlFlowElement)ifCFE.getElseFlowElement();
		}

		// modify UExceptionBlock, if changeable etc.
		if (_graph.getLeader() == ifCFE)
		{
			// The else successor becomes the leader of this graph and of each exception-block
			// sub-graph in the enclosing changeable blocks.
			_graph.setLeader(lastCFE);

			ChangeableBlock changeableBlock = ((IfStatement)ifCFE).getChangeableBlock();
			while (changeableBlock != null)
			{
				IRWCfg subGraph = (IRWCfg)changeableBlock.getExceptionBlock();
				if (subGraph != null)
				{
					subGraph.setLeader(lastCFE);
				}
				changeableBlock = changeableBlock.getContainingBlock();
			}
			// A leader must have no predecessors, so every other predecessor loses its edge to the
			// new leader.
			IControlFlowElement[] cfes = lastCFE.getPreviousFlowElements();
			for (int i = 0; i < cfes.length; i++)
			{
				if (cfes[i] != ifCFE)
				{
					((ControlFlowElement)cfes[i]).replaceNextFlowElement(lastCFE, null);
				}
			}
			lastCFE.setPreviousFlowElements(UControlFlowElement.EMPTY);
		}
		else
		{
			// Each predecessor is rewired past the if, so A -> if -> B becomes A -> B.
			IControlFlowElement[] previousCFEs = ifCFE.getPreviousFlowElements();
			for (int i = 0; i < previousCFEs.length; ++i)
			{
				((ControlFlowElement)previousCFEs[i]).replaceNextFlowElement((ControlFlowElement)ifCFE, lastCFE);
				lastCFE.replacePreviousElement(ifCFE, previousCFEs[i]);
			}
		}
		IfStatement cfe = (IfStatement)ifCFE;
		// Fresh NoOps cut the if off from its former successors.
		cfe.setThenFlowElement(new NoOp(null, cfe.getChangeableBlock()));
		cfe.setElseFlowElement(new NoOp(null, cfe.getChangeableBlock()));
		_bCfeRemoved = true;
	}

	@Override
	protected void visitDefinitionCfe(IDefinitionCfe definition)
	{
		// Only declarations mark variables as removed, so plain assignments do not cascade.
		if (UCfeFlags.testFlag(definition, UCfeFlags.DECLARATION))
		{
			_removedVariables.addAll(Arrays.asList(definition.getDefinedVariables()));
		}
	}

	private void removeCFE(ControlFlowElement cfe) throws USubCfg.CfeRemovalException
	{
		// Reset before accept so that a true value left by an earlier if cannot skip this removal.
		_bCfeRemoved = false;
		cfe.accept(this);
		if (!_bCfeRemoved)
		{
			USubCfg.removeCfe(_graph, cfe);
		}
	}

	private void checkCFE(ControlFlowElement cfe) throws LanguageModelException, ValidationException,
			USubCfg.CfeRemovalException
	{
		// The removed-variable test runs first, so isValid is not called for elements that use
		// removed variables.
		if (isRemovedVariableUser(cfe) || !isValid(cfe))
		{
			removeCFE(cfe);
		}
	}

	private boolean isRemovedVariableUser(ControlFlowElement cfe)
	{
		if (cfe instanceof IDefinition)
		{
			IDefinition definition = (IDefinition)cfe;
			for (ILValue lVal : definition.getDefinedVariables())
			{
				if (_removedVariables.contains(lVal))
				{
					return true;
				}
			}
		}

		// An element that reads any removed variable, or defines one as checked above, must be
		// removed too.
		return !UCollection.disjoint(_removedVariables, Arrays.asList(cfe.getAccessedValues()));
	}

	/**
	 * Exception class for <code>InvalidCFEsRemover</code>.
	 */
	public static final class ValidationException extends Exception
	{
		private static final long serialVersionUID = -8792484507299251762L;

		public ValidationException(Exception e)
		{
			super(e);
		}
	}
}
