package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.xtest.common.UArrays;

/**
 * Represents a method call, which is a side-effect in shape of a function invocation.
 * Control flow element consumes specified input values to produce optionally a single return value - result.
 */
public class MethodCall extends SimpleFlowElement implements IMethodCall {
  private static final long serialVersionUID = 1L;

  private final Descriptor _descriptor;

  /**
   * Constructor.
   * @param elementLocation Location of element in the source code
   * @param bundle Components of the call (target method, target object, parameters, defined variable)
   * @param bIsDeclaration Specifies if element is declaration
   * @param bIsVirtual Specifies if element is virtual i.e. automatically generated
   * @param containingBlock Encompassing code block
   */
  public MethodCall(SourceLocation elementLocation, ComponentsBundle bundle, boolean bIsDeclaration,
                    boolean bIsVirtual, ChangeableBlock containingBlock) {
    super(elementLocation, containingBlock);

    // Flags start from whatever the superclass constructor set and are only ever widened here, so
    // bits set by the base class are kept.
    long flags = getFlags();
    if (bIsDeclaration) {
      flags |= UCfeFlags.DECLARATION;
    }
    if (bIsVirtual) {
      flags |= UCfeFlags.CALL_VIRTUAL;
    }
    // The call is flagged from the target object's own flags only when the target is a named
    // variable; other target expressions never set this bit.
    if (bundle._targetObject instanceof INamedVariable) {
      if ((((INamedVariable)bundle._targetObject).getFlags() & UFlags.L_FLAG_NO_RETURN) > 0L) {
        flags |= UCfeFlags.NO_RETURN;
      }
    }
    setFlags(flags);

    // An empty parameter array is swapped for the shared IParameter.EMPTY, so every zero-argument
    // call holds the same empty instance.
    ISimpleExpression[] parameters = (bundle._parameters.length == 0) ? IParameter.EMPTY : bundle._parameters;
    _descriptor = new Descriptor(bundle._targetMethod, parameters, bundle._definedVariable, bundle._targetObject);
  }

  /**
   * Replaces the variable that receives the return value; the declaration flag is set or cleared
   * to match, so a call can switch between declaring and merely assigning.
   */
  public void setReturnedValueTarget(ILValue returnedValueTarget, boolean bDeclaration,
                                     SourceLocation elementLocation) {
    _descriptor.setDefinedVariable(returnedValueTarget);

    if (bDeclaration) {
      setFlags(getFlags() | UCfeFlags.DECLARATION);
    } else {
      setFlags(getFlags() & ~UCfeFlags.DECLARATION);
    }

    // A null location keeps the current source location rather than clearing it.
    if (elementLocation != null) {
      setSourceLocation(elementLocation);
    }
  }

/*
 * Element
 */

  @Override
  public void accept(ICfgElementVisitor visitor) {
    visitor.visit(this);
  }

/*
 * Property implementation/overrides
 */
  public final IModelMethod getTargetMethod() {
    return _descriptor.getTargetMethod();
  }

  public final ITyped getTargetObject() {
    return _descriptor.getTargetObject();
  }

  public final void setTargetObject(ITyped targetObject) {
    _descriptor.setTargetObject(targetObject);
  }

  public final ISimpleExpression[] getParameters() {
    return _descriptor.getParameters();
  }

  public IMethodCall.Descriptor getDescriptor() {
    return _descriptor;
  }

/*
* Accessed values
*/
  public final ISimpleExpression[] getAccessedValues() {
    return getValues();
  }

/*
 * Consumed values
 */
  /** @see com.ellelia.flowanalysis.common.cfg.element.IValued#getValues() **/
  public ISimpleExpression[] getValues() {
    return (_descriptor.getTargetObject() == null) ?
            _descriptor.getParameters() :
            (ISimpleExpression[])UArrays.add(_descriptor.getParameters(), _descriptor.getTargetObject(), ISimpleExpression.class);
  }

/*
 * IDefiner implementation
 */
  /** @see IDefinition#getDefinedVariable **/
  public ILValue getDefinedVariable() {
    return _descriptor.getDefinedVariable();
  }

  /** @see IDefinition#getDefinedVariables **/
  public ILValue[] getDefinedVariables() {
    return (_descriptor.getDefinedVariable() == null) ?
            ILValue.EMPTY : new ILValue[]{_descriptor.getDefinedVariable()};
  }

  /** @see IDefinition#getDefiningExpression **/
  public IExpression getDefiningExpression() {
    return this;
  }

  /** @see IDefinition#getDefiningValues **/
  public ISimpleExpression[] getDefiningValues() {
    return getValues();
  }

/*
 * IExpression implementation
 */
  /** @see IExpression#accept(IExpressionVisitor) **/
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Method calls cannot be written out as plain expressions, so any processor that reaches this
   * call fails.
   */
  public void processExpression(ICfgProcessor writer) {
    throw new UnsupportedOperationException();
  }

  public IControlFlowElement getCfgElement() {
    return this;
  }

/*
 * Parameters bundling
 */
  /**
   * Acts like POJO allowing to gather & bind together parameters for {@link MethodCall} constructor.
   */
  public static class ComponentsBundle {
    private final IModelMethod _targetMethod;
    private final ITyped _targetObject;
    private final ISimpleExpression[] _parameters;
    private final ILValue _definedVariable;

    /**
     * Constructor.
     * @param targetMethod Target method
     * @param targetObject Expression evaluating to target object or null for methods invoked on itself
     * @param parameters Parameters
     * @param definedVariable Assigned variable, receiving the return value of the method
     */
    public ComponentsBundle(IModelMethod targetMethod, ITyped targetObject, ISimpleExpression[] parameters,
                            ILValue definedVariable) {
      this._targetMethod = targetMethod;
      this._targetObject = targetObject;
      this._parameters = parameters;
      this._definedVariable = definedVariable;
    }
  }

/*
 * Mutable descriptor
 */
  private static class Descriptor extends IMethodCall.Descriptor {
    private static final long serialVersionUID = 1L;

    public Descriptor(IModelMethod targetMethod, ISimpleExpression[] parameters, ILValue definedVariable,
                      ITyped targetObject) {
      super(targetMethod, parameters, definedVariable, targetObject);
    }

    @Override
    public void setDefinedVariable(ILValue definedVariable) {
      super.setDefinedVariable(definedVariable);
    }
  }
}
