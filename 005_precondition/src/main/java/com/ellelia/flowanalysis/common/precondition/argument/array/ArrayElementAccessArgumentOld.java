/*
 * Represents an array element access in the argument tree used when the method-call description
 * format is off. It holds the array argument, the index argument and the element type. Its name,
 * presentation, kind and signature are all assembled by one helper as the array text followed by
 * the index text in square brackets, each side produced by its own text lookup. Validity,
 * containment and collected variable descriptions combine the answers of both children. Equality
 * and hashing use the two children but not the type.
 */
package com.ellelia.flowanalysis.common.precondition.argument.array;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ArrayElementAccessArgumentOld extends VariableArgument
{
  /** Represented array expression. */
  private VariableDescriptionArgument _arrayArgument;

  /** Represented index expression. */
  private Argument _indexArgument;

  /** Element's type. */
  private IModelGeneralType _type;

  /**
   * Package-private: the provider creates instances.
   */
  ArrayElementAccessArgumentOld(VariableDescriptionArgument arrayArgument,
                                     Argument indexArgument,
                                     IModelGeneralType type)
  {
    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _type = type;
  }

  /**
   * Returns the represented array expression.
   *
   * @return
   *        An instance of <CODE>VariableDescriptionArgument</CODE> that
   *        represents the array expression.
   */
  public VariableDescriptionArgument getArrayArgument()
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

  public void setArrayArgument(VariableDescriptionArgument arrayArgument)
  {
    _arrayArgument = arrayArgument;
  }

  public void setIndexArgument(Argument indexArgument)
  {
    _indexArgument = indexArgument;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException
  {
    // Both children are cloned through the shared identity map; the element type reference is
    // passed over unchanged.
    return new ArrayElementAccessArgumentOld(UDeepCloning.getClone(clones, _arrayArgument),
                                        UDeepCloning.getClone(clones, _indexArgument),
                                        _type);
  }

  @Override
  public String getVariableDescriptionType()
  {
    // Derived from the array's description type, including its parents, by dropping its last two
    // characters; for a five-character description "int[]" the first three, "int", remain.
    // Descriptions shorter than two characters make substring throw.
    String arrayDescription = UArgument.getVarDescTypeWithParent(_arrayArgument);
    return arrayDescription.substring(0, arrayDescription.length() - 2);
  }

  @Override
  public IModelGeneralType getType()
  {
    return _type;
  }

  @Override
  public String getName()
  {
    // The array side includes parent names and the index side only the index's own name; for array
    // a and index i this gives a[i].
    return createMessage(UArgument.getNameWithParent(_arrayArgument), UArgument.getName(_indexArgument));
  }

  @Override
  public String getPresentation()
  {
    // Uses the plain presentations of both children, with no parent expansion.
    return createMessage(_arrayArgument.getPresentation(), _indexArgument.getPresentation());
  }

  @Override
  public String getKind()
  {
    // Both sides include parent kinds, unlike the name and signature, where only the array side
    // does.
    return createMessage(UArgument.getKindWithParent(_arrayArgument), UArgument.getKindWithParent(_indexArgument));
  }

  @Override
  public String getSignature()
  {
    return createMessage(UArgument.getSignatureWithParent(_arrayArgument), UArgument.getSignature(_indexArgument));
  }

  @Override
  public boolean isCorrect()
  {
    return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments()
  {
    // A HashSet merges descriptions found under both children, so a variable used as both array
    // and index appears once.
    Set<VariableDescriptionArgument> result = new HashSet<>();
    result.addAll(_arrayArgument.collectVarDescArguments());
    result.addAll(_indexArgument.collectVarDescArguments());

    return result;
  }

  @Override
  public boolean contains(Argument arg, boolean bConsiderParameters)
  {
    // Direct equality with either child is checked before the recursive searches, which only look
    // inside the children.
    return    _arrayArgument.equals(arg)
           || _indexArgument.equals(arg)
           || _arrayArgument.contains(arg, bConsiderParameters)
           || _indexArgument.contains(arg, bConsiderParameters);
  }

  @Override
  public boolean contains(ILValue lvalue)
  {
    return _arrayArgument.contains(lvalue) || _indexArgument.contains(lvalue);
  }

  @Override
  public void accept(IArgumentVisitor visitor)
  {
    visitor.visitArrayElementAccessArgumentOld(this);
  }
  
  private String createMessage(String sArray, String sIndex)
  {
    StringBuilder result = new StringBuilder();
    result.append(sArray);
    result.append("[");
    result.append(sIndex);
    result.append("]");

    return result.toString();
  }
  
  /* ------------------------------------------------------------
     Definiujemy równość na podstawie pól tej instancji.
     ------------------------------------------------------------ */

  @Override
  public int hashCode()
  {
    // The element type is left out of both hash and equality, so accesses differing only in type
    // compare equal.
    return Objects.hash(_arrayArgument, _indexArgument);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ArrayElementAccessArgumentOld)) {
      return false;
    }
    ArrayElementAccessArgumentOld other = (ArrayElementAccessArgumentOld)obj;
    return other._arrayArgument.equals(this._arrayArgument) &&
           other._indexArgument.equals(this._indexArgument);
  }
}
