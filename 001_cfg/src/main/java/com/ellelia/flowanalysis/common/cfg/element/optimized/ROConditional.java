/*
 * Read-only base for branching elements. It copies the source's accessed and additional accessed
 * values with variable wrappers removed and treats the first accessed value as the control value.
 * It also offsets the inherited id by the conditional sub-id and adds no persisted fields of its
 * own.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

abstract class ROConditional extends ROControlFlowElement implements IConditional {

  private static final long serialVersionUID = 5422899688655141681L;

  ROConditional() {
    // persistence
  }

  ROConditional(IConditional source) {
    // Both value arrays are unwrapped before ROControlFlowElement stores them.
    super(
      source,
      VariableWrapper.unwrapAll(source.getAccessedValues()),
      VariableWrapper.unwrapAll(source.getAdditionalAccessedValues()));
  }

  ///////////////////////////////////////////////////////////////////////////
  // IConditional interface
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.IConditional#getControlValue()
   */
  @Override
  public final ISimpleExpression getControlValue() {
    // Needs at least one accessed value; an empty array throws ArrayIndexOutOfBoundsException.
    return getAccessedValues()[0];
  }

  @Override
  public int getId() {
    // Adds UCfeIds.SUBID_CONDITIONAL to the inherited id, so every conditional's id is shifted by
    // that constant from the base value.
    return UCfeIds.SUBID_CONDITIONAL + super.getId();
  }

  ///////////////////////////////////////////////////////////////////////////
  // IControlFlowElement interface
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.AbstractControlFlowElement#getCfgElement()
   */
  @Override
  public final IControlFlowElement getCfgElement() {
    // Returns itself as its own graph element.
    return this;
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  ///////////////////////////////////////////////////////////////////////////
  // persistence
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.AbstractControlFlowElement#processControlFlowElement(ICfgProcessor)
   */
  @Override
  public void processControlFlowElement(ICfgProcessor writer) {
    // Only delegates: no extra field is written, so nothing extra needs reading back.
    super.processControlFlowElement(writer);
  }
}
