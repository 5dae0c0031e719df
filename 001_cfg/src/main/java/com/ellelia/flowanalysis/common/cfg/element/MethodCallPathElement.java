/*
 * Base for path elements that mark entering or leaving a called method. It pairs the source call
 * element with the method that call resolved to, which may be null and can be replaced later. The
 * call itself serves as the element's CFG element. Equality, hashing and ids all combine the call
 * with the target method, while isSimilar relaxes the target comparison to
 * UModelMethod.areSimilar. A mutable penalty, zero at construction, is carried alongside.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.xtest.common.UObject;

import java.io.Serializable;

/**
 * Common base class for method entering/exit path elements
 */
public abstract class MethodCallPathElement implements IPathElement, Serializable {
  private static final long serialVersionUID = 1L;

  private final IMethodCall _methodCall;
  private IModelMethod _targetMethod;

  private int _penalty;

  protected MethodCallPathElement( IMethodCall methodCall, IModelMethod targetMethod ) {
    this._methodCall = methodCall;
    this._targetMethod = targetMethod;
    this._penalty = 0;
  }

/*
 * Property implementation/overrides
 */
  public final IModelMethod getTargetMethod() {
    return _targetMethod;
  }
  public final void setTargetMethod( IModelMethod targetMethod ) {
    this._targetMethod = targetMethod;
  }

  public final IMethodCall getMethodCall() {
    return this._methodCall;
  }

  public int getPenalty() {
    return _penalty;
  }

  public void setPenalty( int penalty ) {
    this._penalty = penalty;
  }

/*
 * IPathElement implementation
 */
  public final IControlFlowElement getCfgElement() {
    return this.getMethodCall();
  }

/*
 * Object overrides/implementation
 */
  public boolean equals( final Object other ) {
    // Exact class match is required, so an entering element and an exit element for the same call
    // and target are never equal.
    if (other == null || other.getClass() != this.getClass()) {
      return false;
    }
    MethodCallPathElement otherMethodCall = (MethodCallPathElement)other;
    return this.getMethodCall().equals( otherMethodCall.getMethodCall() ) &&
    	   UObject.equals( this.getTargetMethod(), otherMethodCall.getTargetMethod() );
  }

  public int hashCode() {
    int callHashCode = this.getMethodCall().hashCode();

    IModelMethod targetMethod = this.getTargetMethod();
    // The call's hash is XORed with the target's hash; with no target only the call's hash is
    // used, which keeps it consistent with equals.
    return (targetMethod == null) ? callHashCode : (callHashCode ^ targetMethod.hashCode());
  }

  public int getId() {
    int methodCallID = this.getMethodCall().getId();

    IModelMethod targetMethod = this.getTargetMethod();
    // With no target, or further down with no declaring type, the id is just the call's own id.
    if ( targetMethod == null ) {
      return methodCallID;
    }

    IModelType targetMethodDeclaringType = targetMethod.getDeclaringType();
    if ( targetMethodDeclaringType == null ) {
      return methodCallID;
    }

    // Example: call id 10 and a declaring-type name whose hash is 7 give 17; the int sum wraps
    // around on overflow.
    return methodCallID + targetMethodDeclaringType.getFullyQualifiedName().hashCode();
  }

  public String toString() {
    return
    new CfeDumper( new LocalizedTmpVarDumper() ).dumpAnnotated( this );
  }

  /** @see com.ellelia.flowanalysis.common.cfg.element.IPathElement#isSimilar(java.lang.Object) **/
  public boolean isSimilar( Object other ) {
    if (other == null || other.getClass() != this.getClass()) {
      return false;
    }
    MethodCallPathElement otherMethodCall = (MethodCallPathElement)other;

    IModelMethod targetMethod = this.getTargetMethod();
    IModelMethod otherTargetMethod = otherMethodCall.getTargetMethod();

    // A null target on this side makes the elements dissimilar even when the other target is null
    // too, unlike equals.
    return this.getMethodCall().equals( otherMethodCall.getMethodCall() ) &&
           (targetMethod != null) &&
           UModelMethod.areSimilar( targetMethod, otherTargetMethod );
  }
}
