/*
 * Base for l-values that carry one type and no parent l-values. The type is held as a model
 * identifier and filled either from a reader under the "type" key or from a model type.
 * processExpression writes it back under that same key, so the reading and writing sides must
 * agree on it. The subclasses shown here call super.processExpression first, so the type comes
 * before their own fields.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

public abstract class SimpleLValue extends LValue implements ISimpleLValue {
	private static final long serialVersionUID = -9183272682986157508L;

/**
 * Holds an identifier rather than the model itself; getType resolves it through getModel on each
 * call, and setType replaces it.
 */
private IModelId<IModelGeneralType> _type;
  private static final String _TYPE = "type"; //$NON-NLS-1$

  public SimpleLValue(ICfgReadProcessor reader) {
    // Reads the key that processExpression writes, which keeps a saved and reloaded l-value
    // consistent.
    _type = reader.readModel(_TYPE);
  }

  protected SimpleLValue(IModelGeneralType type) {
    _type = ModelIdFactory.getModelIdentifier(type);
  }

  /**
   * Returns type represented by the instance, can be <code>null</code> if the type cannot be identified.
   */
  @Override
  public IModelGeneralType getType() {
    return _type.getModel();
  }
  
  public void setType(IModelGeneralType type) {
    _type = ModelIdFactory.getModelIdentifier(type);
  }

  @Override
  public void visitParentLValues(ILValueVisitor visitor) {
    // primitive value - does not contain parent values
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    // Mirror of the reader constructor: the same field is written under the same key.
    writer.processModelId(_type, _TYPE);
  }

}
