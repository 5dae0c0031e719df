package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.xtest.common.UArrays;

/**
 * Represents method exit event for a called method, which is path-CFE that carries information about
 * an indirectly invoked method and its return value which definition event is represented by
 * the parent call element.
 * When thrown types are present, no variables are reported as defined.
 */
public final class MethodExit extends MethodCallPathElement implements IDefinition {
  private static final long serialVersionUID = 7439429935763044662L;

  private IModelGeneralType[] _aThrownTypes = null;

  /**
   * Constructor.
   * @param methodCall Corresponding method call
   * @param targetMethod Resolved method
   */
  public MethodExit( IMethodCall methodCall, IModelMethod targetMethod ) {
    this(methodCall, targetMethod, IModelGeneralType.EMPTY);
  }

  /**
   * Constructor.
   * @param methodCall Corresponding method call
   * @param targetMethod Resolved method
   * @param aThrownTypes exceptions possibly thrown during the execution of {@code targetMethod}
   */
  public MethodExit( IMethodCall methodCall, IModelMethod targetMethod, IModelGeneralType[] aThrownTypes ) {
    super( methodCall, targetMethod );
    this._aThrownTypes = aThrownTypes;
  }

  /** @see IPathElement#accept(IPathElementVisitor) **/
  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

  public IModelGeneralType[] getThrownTypes() {
      return _aThrownTypes;
  }

  public int getId() {
    // The thrown type names are folded into the id, so exits of the same call that throw different
    // types get different ids.
    return super.getId() + UArrays.hashCode(UModelGeneralType.getTypesNames(_aThrownTypes));
  }

  /**
   * The cast is safe because super.equals has already checked that both objects have the same
   * class; Java's && stops before the cast when that check fails.
   */
  public boolean equals( final Object other ) {
    return super.equals(other)
            &&
           areThrownTypesEqual( (MethodExit)other);
  }

  public int hashCode() {
    return super.hashCode()+37*UArrays.hashCode(_aThrownTypes);
  }

  private boolean areThrownTypesEqual(MethodExit otherMethodExit) {
    // Two empty type arrays are equal; otherwise the contents are compared by type name.
    if (_aThrownTypes.length == 0) {
      return otherMethodExit._aThrownTypes.length == 0;
    }
    return UArrays.equalContents(_aThrownTypes, otherMethodExit._aThrownTypes,
            UModelGeneralType.NAME_BASED_COMPARATOR);
  }

/*
 * IDefinition implementation
 */
  /** @see IDefinition#getDefinedVariables() **/
  public ILValue[] getDefinedVariables() {
    // An exceptional exit defines nothing, because the call's result variable is not assigned when
    // the method throws.
    return (_aThrownTypes.length > 0) ? ILValue.EMPTY : getMethodCall().getDefinedVariables();
  }

  /** @see IDefinition#getDefinedVariable() **/
  public ILValue getDefinedVariable() {
    return (_aThrownTypes.length > 0) ? null : getMethodCall().getDefinedVariable();
  }

  /** @see IDefinition#getDefiningExpression **/
  public IExpression getDefiningExpression() {
    return getMethodCall().getDefiningExpression();
  }

  /** @see IDefinition#getDefiningValues **/
  public ISimpleExpression[] getDefiningValues() {
    return getMethodCall().getDefiningValues();
  }

/*
 * IPathElement implementation
 */

  /** @see com.ellelia.flowanalysis.common.cfg.element.IPathElement#isSimilar(java.lang.Object) **/
  public boolean isSimilar(Object other) {
    return super.isSimilar(other)
            &&
           this.areThrownTypesEqual( (MethodExit)other);
  }
}
