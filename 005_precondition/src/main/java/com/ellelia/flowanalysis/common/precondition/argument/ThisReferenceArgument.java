/*
 * Represents the receiver reference as a leaf precondition argument with fixed kind and signature
 * text. Its name and type come from the wrapped reference expression. Having no children, it is
 * shared rather than copied when cloned, never contains other arguments, and is always reported as
 * correct.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * <p>
 * Implementation of the argument which contains an L-value expression
 * {@code "this"}.
 * </p>
 */
public class ThisReferenceArgument extends VariableArgument
{

  /** Represented expression. */
  private ThisReference _thisReference;

  /**
   * Creates an instance of <CODE>ThisReferenceArgument</CODE>.
   * 
   * @param thisReference
   *          An instance of <CODE>ThisReference</CODE> that specifies the
   *          expression assigned to this argument.
   */
  public ThisReferenceArgument(ThisReference thisReference)
  {
    _thisReference = thisReference;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones)
  {
    // Clones of enclosing arguments reuse this same object; the identity map is ignored.
    return this;
  }

  @Override
  public String getKind()
  {
    return "this";
  }

  @Override
  public IModelGeneralType getType()
  {
    return _thisReference.getType();
  }

  @Override
  public String getVariableDescriptionType()
  {
    // Uses the name of the type carried by the reference expression.
    return this.getType().getName();
  }

  @Override
  public String getName()
  {
    return _thisReference.getName();
  }

  @Override
  public String getSignature()
  {
    return "this";
  }

  @Override
  public boolean isCorrect()
  {
    // Unlike the other argument kinds, no validity check on type or name is done here.
    return true;
  }

  @Override
  public boolean contains(Argument arg, boolean bConsiderParameters)
  {
    // No sub-arguments exist, so nothing can be contained regardless of the parameter flag.
    return false;
  }

  @Override
  public boolean contains(ILValue lvalue)
  {
    // porównaj bezpośrednio
    return lvalue.equals(_thisReference);
  }

  @Override
  public void accept(IArgumentVisitor visitor)
  {
    visitor.visitThisReferenceArgument(this);
  }

  /* ------------------------------------------------------------
     Definiujemy równość na podstawie pól tej instancji.
     ------------------------------------------------------------ */

  @Override
  public int hashCode()
  {
    // Hash and equality follow the wrapped reference only, so two instances built from equal
    // references are interchangeable as set or map keys.
    return _thisReference.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (! (obj instanceof  ThisReferenceArgument)) {
      return false;
    }
    ThisReferenceArgument other = (ThisReferenceArgument)obj;
    return other._thisReference.equals(this._thisReference);
  }
}
