/*
 * L-value for accessing a named field of a parent l-value. The field is stored as a model ID and
 * resolved with getModel whenever its name or type is needed. Instances are requested from the
 * parent through getFieldAccess, which caches one access per field, and readResolve returns that
 * cached instance. getId mixes the field name's hash into the type-based id.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

/**
 * L-value expression which represents an access to field in struct or union.
 */
public final class FieldAccess extends LValue {

    private static final long serialVersionUID = 1L;

    /**
     * Parent expression.
     */
    private ILValue _parent;

    /**
     * Model ID of field.
     */
    private final IModelId<IModelField> _field;

    FieldAccess(IModelField field, ILValue parent) {
        _parent = parent;
        // Only the model identifier is kept, so getField, getType and toString each resolve the
        // model again on every call.
        _field = ModelIdFactory.getModelIdentifier( field );
    }

    /**
     * Returns parent expression.
     */
    public ILValue getParent() {
        return _parent;
    }

    public void setParent( ILValue parent ) {
      _parent = parent;
    }

    @Override
    public void visitParentLValues( ILValueVisitor visitor ) {
        // Only the parent's chain is visited; the field itself contributes no l-value.
        getParent().visitAllLValues(visitor);
    }

    public IModelField getField() {
        return _field.getModel();
    }

    @Override
    public String toString() {
        return _parent.toString() + '.' + _field.getModel().getName();
    }

    @Override
    public int getId() {
        // XORs the base type-name hash with the field name hash, so fields of the same type but
        // with different names get different ids.
        return super.getId() ^ _field.getModel().getName().hashCode();
    }

    @Override
    public IModelGeneralType getType() {
        return _field.getModel().getGeneralType();
    }

    /**
     * Creates a field access.
     * @param field The field to access.
     * @param parent Parent expression.
     * @return A new field access.
     */
    public static FieldAccess getInstanceFieldAccess( IModelField field, ILValue parent) {
        // Goes through the parent's cache, so repeated calls with the same field return the same
        // object.
        return parent.getFieldAccess(field);
    }

    @SuppressWarnings("unused")
    protected Object readResolve() {
        // Swaps a deserialized copy for the parent's cached access to the same field.
        return _parent.getFieldAccess(_field.getModel());
    }

    private static final String _PARENT = "parent";
    private static final String _FIELD = "field";

    public FieldAccess(ICfgReadProcessor reader) {
      _parent = (ILValue) reader.readExpression(_PARENT);
      // The field is read back as a model ID under the same key that processExpression writes.
      _field = reader.readModel(_FIELD);
    }

    @Override
    public void processExpression(ICfgProcessor writer) {
      writer.processExpr(_parent, _PARENT);
      writer.processModelId(_field, _FIELD);
    }

    @Override
    public void accept(IExpressionVisitor visitor) {
      visitor.visit(this);
    }
}
