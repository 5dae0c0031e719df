/*
 * Flow node for a jump: it reads no values, throws no types, hands both visitor kinds to their
 * matching visit overload, and holds its jump target in a field set after construction.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public class JumpInFlow extends SimpleFlowElement implements IJumpInFlow {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Jump target, null until setJumpElement is called; nothing in this class adds it to
	 * predecessor lists.
	 */
	private ControlFlowElement _jumpElement;
	
	public JumpInFlow(SourceLocation elementLocation, ChangeableBlock containingBlock) {
		super(elementLocation, containingBlock);
	}
	
	@Override
	public ISimpleExpression[] getAccessedValues() {
		return USimpleExpression.EMPTY;
	}
	
	@Override
	public void accept(ICfgElementVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public void accept(IPathElementVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Always throws, and because the method is final, subclasses cannot supply a node either.
	 */
	@Override
	public final IControlFlowElement getCfgElement() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public IModelGeneralType[] getThrownTypes() {
		return IModelGeneralType.EMPTY;
	}
	
	public void setJumpElement(ControlFlowElement element) {
		_jumpElement = element;		
	}
	
	public ControlFlowElement getJumpElement() {
		return _jumpElement;
	}
	
}
