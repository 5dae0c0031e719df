/*
 * Temporary l-value with a visibility scope, a source location, two extra optional types (a MISRA
 * C essential type and a MISRA C++ underlying type) and a full-scope-life flag. The reader
 * constructor and processExpression handle the same four keys after the base type. The scope is
 * not among them, so an instance built from a reader has a null scope until setScope is called.
 * setFullScopeLife ties the flag to the scope by registering the variable in a changeable local
 * scope.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple;

import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

public class TemporaryVariable extends SimpleLValue implements IScopedVariable {

	private static final long serialVersionUID = 1L;
  /**
   * Set only by the type constructor or setScope; processExpression does not write it.
   */
  private VariableVisibilityScope _scope;
  private SourceLocation _sourceLocation = null;
  /**
   * Starts false and becomes true through setFullScopeLife or the reader; nothing shown here
   * resets it.
   */
  private boolean _hasFullScopeLife = false;
  private IModelId<IModelGeneralType> _misracEssentialType;
  private IModelId<IModelGeneralType> _misracppUnderlyingType;
  
  /**
   * The same id for every temporary, so getId alone does not tell two temporaries apart.
   */
  private static final int _ID_TMPVAR = 10;
  private static final String _MISRA_C_ESSENTIAL_TYPE = "mcetype";
  private static final String _MISRA_CPP_UNDERLYING_TYPE = "mcpputype";
  private static final String _SRC = "src"; //$NON-NLS-1$
  private static final String _HAS_FULL_SCOPE_LIFE = "hasFullScopeLife"; //$NON-NLS-1$

  /**
   * Reads the base type first through super, then the keys that processExpression writes after it.
   */
  public TemporaryVariable(ICfgReadProcessor reader) {
    super(reader);
    _misracEssentialType = reader.readModel(_MISRA_C_ESSENTIAL_TYPE);
    _misracppUnderlyingType = reader.readModel(_MISRA_CPP_UNDERLYING_TYPE);
    _sourceLocation = reader.readSourceLocation(_SRC);
    _hasFullScopeLife = reader.readBoolean(_HAS_FULL_SCOPE_LIFE);
  }

  public TemporaryVariable(IModelGeneralType type, VariableVisibilityScope scope,
      SourceLocation sourceLocation) {
    super(type);
    // Both extra types start as identifiers of null rather than null fields, so their getters can
    // call getModel without a null check.
    _misracEssentialType = ModelIdFactory.getModelIdentifier((IModelGeneralType)null);
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier((IModelGeneralType)null);
    _scope = scope;
    _sourceLocation = sourceLocation;
  }

  public final SourceLocation getSourceLocation() {
    return _sourceLocation;
  }
  
  public IModelGeneralType getMISRACEssentialType() {
    return _misracEssentialType.getModel();
  }
  
  public void setMISRACEssentialType(IModelGeneralType misracEssentialType) {
    _misracEssentialType = ModelIdFactory.getModelIdentifier(misracEssentialType);
  }

  public IModelGeneralType getMISRACppUnderlyingType() {
    return _misracppUnderlyingType.getModel();
  }
  
  public void setMISRACppUnderlyingType(IModelGeneralType misracppUnderlyingType) {
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier(misracppUnderlyingType);
  }

  public final void setSourceLocation(SourceLocation sourceLocation) {
    _sourceLocation = sourceLocation;
  }

  @Override
  public String toString() {
    // The name comes from the identity hash, for example "$tmp_" followed by that number. It is
    // neither guaranteed unique nor stable across runs.
    return "$tmp_" + System.identityHashCode(this);
  }

  @Override
  public int getId() {
    return _ID_TMPVAR;
  }

  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

  @Override
  public void setScope(VariableVisibilityScope scope) {
    _scope = scope;
  }
  
  /**
   * Registration happens only if the scope is already set and is a ChangeableLocalScope, so call
   * setScope before this method. Otherwise only the flag changes.
   */
  public void setFullScopeLife() {
    _hasFullScopeLife = true;
    if (_scope instanceof ChangeableLocalScope) {
      ((ChangeableLocalScope)_scope).addVariable(this);
    }
  }
  
  public boolean hasFullScopeLife() {
    return _hasFullScopeLife;
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    // Base type first, then the same keys in the order the reader constructor reads them; the
    // scope is not written.
    super.processExpression(writer);
    writer.processModelId(_misracEssentialType, _MISRA_C_ESSENTIAL_TYPE);
    writer.processModelId(_misracppUnderlyingType, _MISRA_CPP_UNDERLYING_TYPE);
    writer.processSourceLocation(_sourceLocation, _SRC);
    writer.processBoolean(_hasFullScopeLife, _HAS_FULL_SCOPE_LIFE);
  }
  
  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
