/*
 * Two-way branch node that keeps its then and else successors and, on every change, updates each
 * successor's predecessor list so both directions of an edge stay in step. The constructor and the
 * setters go through the bind helpers. replaceNextFlowElement redirects whichever branch pointed
 * at the old node, while replaceNextFlowElements only records which branch is listed first. The
 * getters throw while a branch is unset, so both branches must be bound before traversal.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class IfStatement extends Conditional implements IIfStatement {

	private static final long serialVersionUID = 1L;

	private ControlFlowElement _thenCfe = null;

	private ControlFlowElement _elseCfe = null;

	/**
	 * Set only by replaceNextFlowElements; when true, getPossibleNextFlowElements lists else
	 * before then.
	 */
	private boolean _bReversedThenElseOrder = false;

	/**
	 * A null branch is left unset here, to be supplied later through its setter; reading it before
	 * then throws.
	 */
	public IfStatement(SourceLocation elementLocation, ISimpleExpression controlValue, ChangeableBlock containingBlock,
			ControlFlowElement thenCfe, ControlFlowElement elseCfe) {
		super(elementLocation, controlValue, containingBlock);
		if (thenCfe != null) {
			bindThenFlowElement(thenCfe);
		}
		if (elseCfe != null) {
			bindElseFlowElement(elseCfe);
		}
	}
	
	@Override
	public void accept(ICfgElementVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public void accept(IPathElementVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public IControlFlowElement getThenFlowElement() {
		if (_thenCfe == null) {
			throw new IllegalStateException("Then CFE is null");
		}
		return _thenCfe;
	}
	
	
	@Override
	public IControlFlowElement getElseFlowElement() {
		if (_elseCfe == null) {
			throw new IllegalStateException("Else CFE is null");
		}
		return _elseCfe;
	}
	
	@Override
	public IControlFlowElement[] getPossibleNextFlowElements() {
		IControlFlowElement thenCfe = getThenFlowElement();
		IControlFlowElement elseCfe = getElseFlowElement();
		// Both branches leading to one node give a single successor rather than a duplicate: if
		// then and else are both X, the result is [X].
		if (thenCfe == elseCfe) {
			return new IControlFlowElement[] { thenCfe };
		}
		return _bReversedThenElseOrder
				? new IControlFlowElement[] { elseCfe, thenCfe }
				: new IControlFlowElement[] { thenCfe, elseCfe };
	}
	
	
	public void setThenFlowElement(ControlFlowElement thenCfe) {
		// Detaches this node from the old successor's predecessors first, so that node is not left
		// pointing back here.
		if (_thenCfe != null) {
			_thenCfe.removePreviousElement(this);
		}
		bindThenFlowElement(thenCfe);
	}
	
	public void setElseFlowElement(ControlFlowElement elseCfe) {
		if (_elseCfe != null) {
			_elseCfe.removePreviousElement(this);
		}
		bindElseFlowElement(elseCfe);
	}
	
	private void bindThenFlowElement(ControlFlowElement thenCfe) {
		_thenCfe = thenCfe;
		thenCfe.addPreviousElement(this);
	}
	
	private void bindElseFlowElement(ControlFlowElement elseCfe) {
		_elseCfe = elseCfe;
		elseCfe.addPreviousElement(this);
	}
	
	
	@Override
	public void replaceNextFlowElement(ControlFlowElement oldElement, ControlFlowElement newElement) {
		if (newElement == null) {
			Logger.INSTANCE.warn("newElement is null");
			return;
		}
		// Both checks run, so when both branches point at the old node both are redirected; the
		// match uses equals rather than identity.
		if (getThenFlowElement().equals(oldElement)) {
			setThenFlowElement(newElement);
		}
		if (getElseFlowElement().equals(oldElement)) {
			setElseFlowElement(newElement);
		}
	}
	
	// Only the order is taken over: else goes first when it leads the given array.
	@Override
	public void replaceNextFlowElements(IControlFlowElement[] nextFlowElements) {
		_bReversedThenElseOrder = (nextFlowElements.length > 0) && (_elseCfe == nextFlowElements[0]);
	}
}
