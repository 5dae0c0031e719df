/*
 * Wraps a single L-value expression as a leaf precondition argument. Its name and kind come from
 * running visitors over that expression, and its type comes from the expression itself. It has no
 * child arguments, so cloning returns the same instance and containment reduces to comparing the
 * wrapped expression. Equality and hashing use only that expression.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.kind.KindSimpleExpressionVisitor;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.NameSimpleExpressionVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class SimpleLValueArgument extends VariableArgument
{
  /** Value */
  protected ILValue _value;

  /**
   * Creates an instance of <CODE>SimpleLValueArgument</CODE>.
   * 
   * @param value Value
   */
  public SimpleLValueArgument(ILValue value)
  {
  	_value = value;
  }

  /**
   * Returns the represented expression.
   * 
   * @return The represented expression.
   */
  public ILValue getValue()
  {
  	return _value;
  }

  /**
   * The identity map is not consulted, so every clone of an enclosing argument refers to this one
   * object.
   */
  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones)
  {
    // zwracamy dokładnie tę samą instancję
    return this;
  }

  @Override
  public String getName()
  {
  	// A fresh visitor per call collects the name for whichever concrete L-value is wrapped; the
  	// kind lookup below works the same way.
  	NameSimpleExpressionVisitor visitor = new NameSimpleExpressionVisitor();
  	_value.accept(visitor);
    return visitor.getName(); 
  }

  @Override
  public String getKind()
  {
  	KindSimpleExpressionVisitor visitor = new KindSimpleExpressionVisitor();
  	_value.accept(visitor);
    return visitor.getKind(); 
  }

  @Override
  public IModelGeneralType getType()
  {
    return _value.getType();
  }

  @Override
  public String getVariableDescriptionType()
  {
    // Delegates to the inherited description-type lookup rather than to the wrapped type's name.
    return getThisArgumentDescriptionType();
  }

  @Override
  public boolean isCorrect()
  {
    // Rejects the argument when any of the three textual views shows an unresolved marker: a
    // presentation of "?", a kind of "Unknown", or an empty description type.
    String sPresentation = this.getPresentation();
    String sKind = this.getKind();
    String sType = this.getVariableDescriptionType();
    return !"?".equals(sPresentation) && !"Unknown".equals(sKind) && !sType.equals("");
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters)
  {
    // w tej klasie metoda ta nie ma sensu, gdyż nigdy nie może zwrócić prawdę
    // (nie może zawierać innych wyrażeń)
    return false;
  }

  @Override
  public boolean contains(ILValue lvalue)
  {
  	// bezpośrednie porównanie equalsem
    return _value.equals(lvalue);
  }

  @Override
  public void accept(IArgumentVisitor visitor)
  {
    visitor.visitSimpleLValueArgument(this);
  }

  /* ------------------------------------------------------------
     Definiujemy równość na podstawie pól tej instancji.
     ------------------------------------------------------------ */

  @Override
  public int hashCode()
  {
    return _value.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    // The instanceof test also accepts subclasses, which then compare by the wrapped expression
    // alone.
    if (!(obj instanceof SimpleLValueArgument)) {
      return false;
    }
    SimpleLValueArgument other = (SimpleLValueArgument)obj;
    return this._value.equals(other._value);
  }
}
