/*
 * Models the length of an array expression as a variable argument whose parent is that array.
 * ArgumentEvaluator either replaces it with a length known from an array initialization or swaps
 * in the evaluated array through setArray. Equality and hashing depend only on the array, so the
 * stored type has no effect on either.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Objects;

/**
 * Length of an array.
 */
public class ArrayLengthArgument extends ParentableVariableArgument{

  /**
   * Mutable so the evaluator can swap in the evaluated array; equals and hashCode read it, so
   * changing it while the object is stored in a hash collection changes its hash.
   */
  private VariableArgument _array;
  private IModelGeneralType _type;

  /**
   * Creates length of an array.
   * 
   * @param array array which length is concerned .
   * @param type type of array (int[] , String[] ...)
   */
  public ArrayLengthArgument(VariableArgument array, IModelGeneralType type){
    _array = array;
    _type = type;
  }

  @Override
  public VariableArgument getParent(){
    return _array;
  }

  public void setArray(VariableArgument array){
    _array = array;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException{
    // The array is deep-cloned through the shared clones map, while the type reference is passed
    // to the clone unchanged.
    return new ArrayLengthArgument(UDeepCloning.getClone(clones, _array), _type);
  }

  @Override
  public String getKind(){
    return "Length";
  }

  @Override
  public String getVariableDescriptionType(){
    return getThisArgumentDescriptionType();
  }

  @Override
  public IModelGeneralType getType(){
    return _type;
  }

  @Override
  public String getName(){
    // The name is always "length" and the kind and signature are always "Length", whatever the
    // array's type.
    return "length";
  }

  @Override
  public String getSignature(){
    return "Length";
  }

  @Override
  public boolean isCorrect(){
    // Correctness and value containment are both delegated entirely to the array.
    return _array.isCorrect();
  }

  @Override
  public boolean contains(ILValue value){
    return _array.contains(value);
  }

  @Override
  public void accept(IArgumentVisitor visitor){
    visitor.visitArrayLengthArgument(this);
  }

  @Override
  public int hashCode(){
    // The type is left out of the hash, which keeps hashCode consistent with equals.
    return Objects.hash(_array, 1);
  }

  @Override
  public boolean equals(Object obj){
    if (!(obj instanceof ArrayLengthArgument)){
      return false;
    }
    ArrayLengthArgument other = (ArrayLengthArgument) obj;
    // Two length arguments are equal whenever their arrays are equal, even if their types differ.
    return other._array.equals(_array);
  }

}
