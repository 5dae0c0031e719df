/*
 * A flow element with no effect: it can be visited as a CFG element or as a path element, reads no
 * values and declares no thrown types.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents CFE that doesn't do anything.
 */
public class NoOp extends SimpleFlowElement implements INoOp {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * @param elementLocation Location of element in the source code
   * @param containingBlock Encompassing code block
   */
  public NoOp(SourceLocation elementLocation, ChangeableBlock containingBlock) {
    super(elementLocation, containingBlock);
  }

/*
 * Element
 */
  public void accept(ICfgElementVisitor visitor) {
    visitor.visit(this);
  }

  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

/*
* Accessed values
*/
  public ISimpleExpression[] getAccessedValues() {
    // Returns the shared empty array, so the element reports that it reads no values.
    return USimpleExpression.EMPTY;
  }

  public IControlFlowElement getCfgElement() {
    // Unlike method-call path elements, a NoOp maps to no CFG element, so this always throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType[] getThrownTypes() {
    // Empty rather than null, so the element never contributes thrown types.
    return IModelGeneralType.EMPTY;
  }
}
