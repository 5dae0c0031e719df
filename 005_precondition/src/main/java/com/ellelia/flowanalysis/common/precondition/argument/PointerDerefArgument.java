/*
 * Models a pointer dereference inside a precondition argument tree. It wraps the argument for the
 * pointer expression, which also serves as its parent, together with the dereference expression
 * that supplies the result type. Text output is built by prefixing the pointer's own text with an
 * asterisk, adding parentheses when needed. Correctness, containment and collected variable
 * descriptions are answered mostly by delegating to the pointer argument. Equality and hashing use
 * both fields, so replacing the pointer argument changes both.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Objects;
import java.util.Set;

public class PointerDerefArgument extends ParentableVariableArgument
{
  /** The pointer expression. */
  private VariableDescriptionArgument _pointerArgument;

  /** The pointer dereference. */
  private PointerDeref _pointerDeref;

  /**
   * Creates an instance of <CODE>PointerDerefArgument</CODE>.
   * 
   * @param pointerArgument
   *          An instance of <CODE>VariableDescriptionArgument</CODE> that
   *          represents the pointer expression.
   * @param pointerDeref
   *          An instance of <CODE>PointerDeref</CODE> that specifies the
   *          pointer dereference.
   */
  public PointerDerefArgument(VariableDescriptionArgument pointerArgument, PointerDeref pointerDeref)
  {
    _pointerArgument = pointerArgument;
    _pointerDeref = pointerDeref;
  }

  @Override
  public VariableDescriptionArgument getParent()
  {
    return _pointerArgument;
  }

  public void setPointerArgument(VariableDescriptionArgument pointerArgument)
  {
    // Replacing the child changes hashCode and equals, so an instance should not be re-parented
    // while it sits in a hash-based collection.
    _pointerArgument = pointerArgument;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException
  {
    // Only the pointer argument is cloned, through the shared identity map so that a child reached
    // twice maps to one clone; the dereference expression reference is passed to the copy
    // unchanged.
    return new PointerDerefArgument(UDeepCloning.getClone(clones, _pointerArgument),
                                    _pointerDeref);
  }

  @Override
  public String getKind()
  {
    return "PointerDeref";
  }

  @Override
  public IModelGeneralType getType()
  {
    return _pointerDeref.getType();
  }

  @Override
  public String getVariableDescriptionType()
  {
    return _pointerDeref.getType().getName();
  }

  @Override
  public String getSignature()
  {
    return "*";
  }

  @Override
  public String getPresentation()
  {
    String sPointerPresentation = _pointerArgument.getPresentation();
    return createPresentation(sPointerPresentation);
  }

  @Override
  public String getName()
  {
    return "*";
  }

  @Override
  public String getNameWithParent()
  {
    // Uses the pointer's name including its own parents, then applies the same wrapping as the
    // presentation.
    String sPointerPresentation = UArgument.getNameWithParent(_pointerArgument);
    return createPresentation(sPointerPresentation);
  }

  private String createPresentation(String sPointerPresentation)
  {
    // Parentheses keep the asterisk bound to the whole pointer expression: a simple l-value p
    // gives *p, a nested dereference *p gives *(*p), and text already shaped like (a+b) gives
    // *(a+b) without doubling.
    boolean bAddParenthesis = false;

    if (!(_pointerArgument instanceof SimpleLValueArgument)) {
      if (!sPointerPresentation.startsWith("(") || !sPointerPresentation.endsWith(")")) {
        bAddParenthesis = true;
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append("*");

    if (bAddParenthesis) {
      sb.append("(");
    }

    sb.append(sPointerPresentation);

    if (bAddParenthesis) {
      sb.append(")");
    }

    return sb.toString();
  }

  @Override
  public boolean isCorrect()
  {
    String sType = _pointerDeref.getType().getName();
    // The argument is valid only when the pointer argument is valid and the dereferenced type has
    // a non-empty name.
    return _pointerArgument.isCorrect() && !sType.equals("");
  }

  @Override
  public boolean contains(ILValue lvalue)
  {
    // Matches the dereference expression itself first, then searches inside the pointer
    // expression.
    return lvalue.equals(_pointerDeref) || _pointerArgument.contains(lvalue);
  }

  @Override
  public void accept(IArgumentVisitor visitor)
  {
    visitor.visitPointerDerefArgument(this);
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments()
  {
    // Reports only what the pointer expression holds; the dereference adds no variable description
    // of its own.
    return _pointerArgument.collectVarDescArguments();
  }

  /* ------------------------------------------------------------
     Definiujemy równość na podstawie pól tej instancji.
     ------------------------------------------------------------ */

  @Override
  public int hashCode()
  {
    return Objects.hash(_pointerArgument, _pointerDeref);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof PointerDerefArgument)) {
      return false;
    }
    PointerDerefArgument other = (PointerDerefArgument)obj;
    // Both the pointer argument and the dereference must be equal, matching the fields hashed
    // above.
    return other._pointerArgument.equals(this._pointerArgument) &&
           other._pointerDeref.equals(this._pointerDeref);
  }
}
