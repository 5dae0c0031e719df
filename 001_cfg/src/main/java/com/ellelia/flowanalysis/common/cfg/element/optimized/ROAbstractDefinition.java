/*
 * Base for read-only definition elements. It copies a source definition's defining expression with
 * variable wrappers removed, exposes that expression and its values, and persists it after the
 * fields written by ROSimpleFlowElement.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

abstract class ROAbstractDefinition extends ROSimpleFlowElement implements IDefinition, IPathElement {

  private static final long serialVersionUID = 1L;

  private IExpression _definingExpression = null;

  private static final String _EXPR = "defExpr"; //$NON-NLS-1$

  public ROAbstractDefinition() {
    // no-op
  }

  @Override
  public void readControlFlowElement(ICfgReadProcessor reader) {
    super.readControlFlowElement(reader);
    // Read after super so the order matches processControlFlowElement.
    _definingExpression = reader.readExpression(_EXPR);
  }

  ROAbstractDefinition(ISimpleFlowElement simpleFlowElement, IDefinition source) {
    // The unwrapped values of the source's defining expression are handed to the simple flow
    // element base.
    super(simpleFlowElement, VariableWrapper.unwrapAll(source.getDefiningExpression().getValues()));
    // The expression itself is unwrapped separately and kept for getDefiningExpression and for
    // persistence.
    _definingExpression = VariableWrapper.unwrapDefiningExpression(source.getDefiningExpression());
  }

  ///////////////////////////////////////////////////////////////////////////
  // IControlFlowElement interface
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public final IControlFlowElement getCfgElement() {
    // Returns itself, so code that casts getCfgElement() of a definition path element to
    // IDefinition gets this object.
    return this;
  }

  @Override
  public IExpression getDefiningExpression() {
    return _definingExpression;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    // The values come from the stored expression on each call; until a source copy or
    // readControlFlowElement sets the field, it is null and this throws.
    return _definingExpression.getValues();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  ///////////////////////////////////////////////////////////////////////////
  // persistence
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void processControlFlowElement(ICfgProcessor writer) {
    super.processControlFlowElement(writer);
    writer.processExpr(_definingExpression, _EXPR);
  }
}
