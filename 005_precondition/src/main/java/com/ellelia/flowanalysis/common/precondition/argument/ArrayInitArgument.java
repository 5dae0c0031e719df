package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Initialization of an array.
 */
public class ArrayInitArgument extends TypedArgument{

  /**
   * One entry per array dimension, in declaration order. Example: new int[2][n] holds the two
   * arguments 2 and n.
   */
  private Argument[] _lengthValues;
  private IModelGeneralType _type;

  /**
   * Creates ArrayInitArgument. Can set constant values of array length or non-determined field
   * call.
   * 
   * @param lengthValues values of array length.
   * @param type type of array (int[] , String[] ...)
   */

  public ArrayInitArgument(Argument[] lengthValues, IModelGeneralType type){
    _lengthValues = lengthValues;
    _type = type;
  }

  /**
   * Returns number of array length components.
   * 
   * @return number of array length components.
   */

  public int getLength(){
    return _lengthValues.length;
  }

  /**
   * Returns component argument at <code>index</code>.
   * 
   * @param index index of length component.
   * @return part of array length - Argument.
   */

  public Argument get(int index){
    // The index must be in the range 0 to getLength() - 1; outside it the array access throws.
    return _lengthValues[index];
  }

  /**
   * Sets new Argument at position index. Replaces old Argument.
   * 
   * @param index position where argument should be placed.
   * @param argument new Argument.
   */

  public void set(int index, Argument argument){
    // This replaces the entry in place, so it changes the hash of an argument stored in a hashed
    // collection.
    _lengthValues[index] = argument;
  }

  @Override
  public TypedArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException{
    Argument[] copyOfValues = new Argument[_lengthValues.length];
    for (int i = 0; i < _lengthValues.length; i++){
      copyOfValues[i] = UDeepCloning.getClone(clones, _lengthValues[i]);
    }
    return new ArrayInitArgument(copyOfValues, _type);
  }

  @Override
  public String getVariableDescriptionType(){
    return getType().getName();
  }

  @Override
  public IModelGeneralType getType(){
    return _type;
  }

  @Override
  public String getName(){
    return getPresentation();

  }

  @Override
  public String getPresentation(){
    // The presentation prints only the bracket pairs, not the dimension values. Example: two
    // dimensions give "new [][]".
    StringBuilder sb = new StringBuilder();
    sb.append("new").append(" "); //$NON-NLS-1$
    for (int i = 0; i < _lengthValues.length; i++){
      sb.append("[");
      sb.append("]");
    }
    return sb.toString();
  }

  @Override
  public String getKind(){
    return "NewArray";
  }

  @Override
  public boolean isCorrect(){
    return true;
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments(){
    // The dimension arguments are not reported as variable descriptions, even though contains
    // looks through them.
    return Collections.emptySet();
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters){
    for(Argument lengthArg : _lengthValues){
      if(argument.equals(lengthArg) || lengthArg.contains(argument, bConsiderParameters)){
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean contains(ILValue value){
    for (Argument lengthArg : _lengthValues){
      if (lengthArg.contains(value)){
        return true;
      }
    }
    return false;
  }

  @Override
  public void accept(IArgumentVisitor visitor){
    visitor.visitArrayInitArgument(this);
  }

  @Override
  public int hashCode(){
    int hash = 7;
    hash = 29 * hash + _type.hashCode();
    hash = 29 * hash + Arrays.hashCode(_lengthValues);
    return hash;
  }

  @Override
  public boolean equals(Object obj){
    if (!(obj instanceof ArrayInitArgument)){
      return false;
    }
    ArrayInitArgument other = (ArrayInitArgument) obj;
    return other._type.equals(_type) && Arrays.equals(other._lengthValues, _lengthValues);
  }

}
