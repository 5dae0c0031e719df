/*
 * Represents an allocation or constructor call inside a precondition as a callable variable
 * argument. It holds the allocated type, a display string that serves as its name, the constructor
 * argument list and, optionally, the constructor's method call. ArgumentEvaluator rewrites the
 * parameters in place through the array returned by getParams. Equality has two levels:
 * equalsIgnoringParametersAndCallNumers compares only type and presentation, and
 * equalsIgnoreCallNumbers also compares the parameters element by element.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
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

import java.util.Arrays;

/**
 * class for allocation expressions and constructor calls
 */
public class AllocationArgument extends CallableVariableArgument{

  private final IModelGeneralType _type;
  private final String _sPresentation;
  /**
   * The array returned by getParams is this same array, so callers such as ArgumentEvaluator
   * overwrite its entries directly rather than calling setParams.
   */
  private Argument[] _params;
  /**
   * Stays null until setCtorMethodCall is called; clones receive the same reference, not a copy.
   */
  private IMethodCall _ctorMethodCall;

  public AllocationArgument(IModelGeneralType type, String sPresentation, int callNumber){
    // Delegates with a new zero-length array, so _params is not null when this constructor is
    // used.
    this(type, sPresentation, new Argument[0], callNumber);
  }

  public AllocationArgument(IModelGeneralType type, String sPresentation, Argument[] params, int callNumber){
    super(callNumber);
    _type = type;
    _sPresentation = sPresentation;
    _params = params;
  }

  public void setCtorMethodCall(IMethodCall ctorMethodCall){
    _ctorMethodCall = ctorMethodCall;
  }

  public IMethodCall getCtorMethodCall(){
    return _ctorMethodCall;
  }

  @Override
  public VariableDescriptionArgument getParent(){
    // An allocation has no parent object, so this always returns null.
    return null;
  }

  public Argument[] getParams(){
    return _params;
  }

  public void setParams(Argument[] params){
    _params = params;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException{
    Argument[] paramsCopy;

    // An empty parameter list maps to the shared Argument.EMPTY array instead of allocating
    // another zero-length array.
    if (_params.length == 0){
      paramsCopy = Argument.EMPTY;
    }
    else{
      paramsCopy = new Argument[_params.length];

      for (int i = 0; i < _params.length; i++){
        // Each parameter is cloned through the clones map that the caller passes in for the whole
        // deep copy.
        paramsCopy[i] = UDeepCloning.getClone(clones, _params[i]);
      }
    }

    AllocationArgument result = new AllocationArgument(_type, _sPresentation, paramsCopy, getCallNumber());
    // The clone keeps the same call number and display flag, so its presentation matches the
    // source.
    result.setShouldShowCallNumber(shouldShowCallNumber());
    result.setCtorMethodCall(_ctorMethodCall);
    return result;
  }

  @Override
  public String getKind(){
    return "NewInstance";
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
    return _sPresentation;
  }

  /**
   * Returns if all the arguments could be represented correctly.
   * 
   * @return if all the arguments could be represented correctly
   */
  @Override
  public boolean isCorrect(){
    // Always reports true, whatever the parameters contain.
    return true;
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters){
    // Parameters are searched only when the caller asks for it and the global
    // method-call-description output format is on; otherwise the method returns false for every
    // argument.
    if (bConsiderParameters && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()){
      for (Argument param : _params){
        // A match is either a parameter equal to the argument or a parameter that contains it,
        // searched recursively.
        if (param.equals(argument) || param.contains(argument, bConsiderParameters)){
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean contains(ILValue value){
    // Unlike the other overload, this searches the parameters regardless of any flag or setting.
    for (Argument param : _params){
      if (param.contains(value)){
        return true;
      }
    }
    
    return false;
  }

  @Override
  public void accept(IArgumentVisitor visitor){
    visitor.visitAllocationArgument(this);
  }

  @Override
  public int hashCode(){
    int hash = 7 + super.hashCode();
    hash = 29 * hash + _sPresentation.hashCode();
    hash = 29 * hash + _type.hashCode();
    // The parameters feed the hash, so overwriting entries of the getParams array changes the hash
    // of an instance already stored in a hash-based collection.
    hash = 29 * hash + Arrays.hashCode(_params);
    return hash;
  }

  @Override
  public boolean equalsIgnoringParametersAndCallNumers(Object obj){
    if (!(obj instanceof AllocationArgument)){
      return false;
    }
    
    AllocationArgument other = (AllocationArgument) obj;
    // Only type and presentation are compared; the parameter list and call number are ignored.
    return other._type.equals(_type) && other._sPresentation.equals(_sPresentation);
  }

  @Override
  public boolean equalsIgnoreCallNumbers(Object obj){
    if (!(obj instanceof AllocationArgument)){
      return false;
    }

    if (!equalsIgnoringParametersAndCallNumers(obj)){
      return false;
    }

    AllocationArgument other = (AllocationArgument) obj;
    // Arrays.equals requires the same length and pairwise-equal parameters in order, so the same
    // constructor with different arguments is not equal here.
    return Arrays.equals(_params, other._params);
  }

}
