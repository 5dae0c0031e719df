/*
 * Represents an array element access in the argument tree for the method-call description output
 * mode. Each instance carries a call number that ties it to a position on the analysis trace. The
 * array argument acts as the parent, the index is a separate child, and the element type is stored
 * explicitly. Its short name hides the index behind a fixed placeholder, while containment and the
 * call-number-agnostic equality checks look at the array and index arguments; the hash also mixes
 * in the call number.
 */
package com.ellelia.flowanalysis.common.precondition.argument.array;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.CallableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Objects;

public class ArrayElementAccessArgumentNew extends CallableVariableArgument
{
  /** Represented array expression. */
  private VariableDescriptionArgument _arrayArgument;

  /** Represented index expression. */
  private Argument _indexArgument;

  /** Element's type. */
  private IModelGeneralType _type;

  /**
   * Package-private: instances are built through the provider, which also registers them with the
   * trace.
   */
  ArrayElementAccessArgumentNew(VariableDescriptionArgument arrayArgument,
                                     Argument indexArgument,
                                     IModelGeneralType type,
                                     int callNumber)
  {
    // The call number is kept by the superclass and read back through getCallNumber for cloning
    // and hashing.
    super(callNumber);
    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _type = type;
  }

  @Override
  public VariableDescriptionArgument getParent()
  {
    return _arrayArgument;
  }

  /**
   * Returns the represented index of the array.
   *
   * @return
   *        An instance of <CODE>Argument</CODE> that represents the
   *        index.
   */
  public Argument getIndexArgument()
  {
    return _indexArgument;
  }

  public void setIndexArgument(Argument indexArgument)
  {
    _indexArgument = indexArgument;
  }

  public void setParent(VariableDescriptionArgument parent)
  {
    _arrayArgument = parent;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException
  {
    // Array and index are cloned through the shared identity map, while the element type is shared
    // and the call number copied. The flag for showing that number is copied afterwards because
    // the constructor does not take it.
    ArrayElementAccessArgumentNew result =
      new ArrayElementAccessArgumentNew(UDeepCloning.getClone(clones, _arrayArgument),
                                        UDeepCloning.getClone(clones, _indexArgument),
                                        _type,
                                        getCallNumber());

    result.setShouldShowCallNumber(shouldShowCallNumber());
    
    return result;
  }

  @Override
  public IModelGeneralType getType()
  {
    return _type;
  }

  @Override
  public String getName()
  {
    // The index expression is never printed; every instance reports the same text [int] whatever
    // index it holds.
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("int");
    sb.append("]");
    return sb.toString();
  }

  @Override
  public String getKind()
  {
    return "ArrayAccess";
  }

  @Override
  public String getVariableDescriptionType()
  {
    // Uses the stored element type rather than deriving it from the array argument.
    return this.getType().getName();
  }

  @Override
  public boolean isCorrect()
  {
    return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
  }

  @Override
  public boolean contains(Argument arg, boolean bConsiderParameters)
  {
    // A match that differs only in call number counts as contained, so the same access taken at
    // another trace depth is still found.
    if (arg instanceof ArrayElementAccessArgumentNew &&
        equalsIgnoreCallNumbers((ArrayElementAccessArgumentNew)arg)) {
      return true;
    }

    // The index is searched only when parameters are considered and the method-call description
    // format is on; otherwise the search goes straight to the parent chain.
    if (    bConsiderParameters
         && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      if (_indexArgument.equals(arg) || _indexArgument.contains(arg, bConsiderParameters)) {
        return true;
      }
    }

    return parentContains(arg, bConsiderParameters);
  }

  @Override
  public boolean contains(ILValue lvalue)
  {
    return _arrayArgument.contains(lvalue) || _indexArgument.contains(lvalue);
  }

  @Override
  public void accept(IArgumentVisitor visitor)
  {
    visitor.visitArrayElementAccessArgumentNew(this);
  }

  /* ------------------------------------------------------------
     Definiujemy równość na podstawie pól tej instancji.
     ------------------------------------------------------------ */

  @Override
  public int hashCode()
  {
    // Includes the call number, so instances differing only in that number usually hash
    // differently.
    return Objects.hash(_arrayArgument, _indexArgument, getCallNumber());
  }

  @Override
  public boolean equalsIgnoringParametersAndCallNumers(Object obj)
  {
    if (!(obj instanceof ArrayElementAccessArgumentNew)) {
      return false;
    }
    ArrayElementAccessArgumentNew other = (ArrayElementAccessArgumentNew)obj;
    // Only the array argument is compared; index and call number are ignored.
    return other._arrayArgument.equals(this._arrayArgument);
  }

  @Override
  public boolean equalsIgnoreCallNumbers(Object obj)
  {
    if (!(obj instanceof ArrayElementAccessArgumentNew)) {
      return false;
    }
    if (!equalsIgnoringParametersAndCallNumers(obj)) {
      return false;
    }
    ArrayElementAccessArgumentNew other = (ArrayElementAccessArgumentNew)obj;
    // Adds the index comparison on top of the array check above; the call number is still ignored.
    return other._indexArgument.equals(this._indexArgument);
  }
}
