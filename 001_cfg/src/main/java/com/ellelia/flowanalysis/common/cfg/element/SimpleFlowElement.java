/*
 * Holds the single optional successor of a non-forking element. setNextFlowElement keeps the
 * graph's back-links consistent by detaching this element from the old successor and registering
 * it with the new one.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;

/**
 * Base class for elements forming simple (non-forking) flows.
 * As linked inside CFG, transfers control to at most one other CFE.
 */
public abstract class SimpleFlowElement extends ControlFlowElement implements ISimpleFlowElement {
  private static final long serialVersionUID = 1L;

  private ControlFlowElement _nextElement = null;

  protected SimpleFlowElement(SourceLocation elementLocation, ChangeableBlock containingBlock) {
    super(elementLocation, containingBlock);
  }

/*
* IPossibleFlow implementation
*/
	public final IControlFlowElement getNextFlowElement() {
		return this._nextElement;
	}
  public final IControlFlowElement[] getPossibleNextFlowElements() {
    if (this._nextElement != null) {
      return new IControlFlowElement[] {this._nextElement};
    }
    // With no successor, returns the shared empty array rather than null.
    return UControlFlowElement.EMPTY;
  }
  public void replaceNextFlowElement(ControlFlowElement oldElement, ControlFlowElement newElement) {
    // Requires a successor to be set; with none, the equals call throws NullPointerException.
    if (this.getNextFlowElement().equals(oldElement)) {
      this.setNextFlowElement(newElement);
    }
  }
  public void replaceNextFlowElements(IControlFlowElement[] nextFlowElements) {
    // Takes only the first entry and sets the field directly, leaving previous-element links as
    // they are; an empty array throws ArrayIndexOutOfBoundsException.
    this._nextElement = (ControlFlowElement) nextFlowElements[0];
  }
  public void setNextFlowElement(ControlFlowElement nextElement) {
    if (this._nextElement != null) {
      this._nextElement.removePreviousElement( this );
    }
    this._nextElement = nextElement;
    if (nextElement != null) {
      nextElement.addPreviousElement( this );
    }
  }
}
