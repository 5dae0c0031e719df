package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Descriptor filled with information what should be propagated from method to its return value,
 * paramters and this.
 */
public class PropagationDescriptor implements IModelDescriptor
{
  /**
   * @return The descriptor with information staying at which places the paramters affects this, return value and other parameters.
   */
  public OneDirectionPropagationDescriptor getForwardDescriptor()
  {
    return _forwardDescriptor;
  }

  @Override
  public ModelAspectId getModelAspectId()
  {
    // Always PROPAGATION, so a builder stores at most one propagation descriptor per method.
    return ModelAspectId.PROPAGATION;
  }

  @Override
  public IModelDescriptor merge(IModelDescriptor other, IModelMethod method)
    throws ModelRedefinitionException
  {
    // TODO impelement it later
    throw new UnsupportedOperationException();
  }
  
  /**
   * Creates propagation descriptor
   */
  public static PropagationDescriptor createPropagationDescriptor(ValuePropagationDescriptor forwardThisDescriptor,
    ValuePropagationDescriptor forwardReturnValueDescriptor, ValuePropagationDescriptor[] forwardParametersDescriptors)
  {
    // Only the forward direction is built; the arguments are wrapped as given, not copied.
    return new PropagationDescriptor( new OneDirectionPropagationDescriptor( forwardThisDescriptor, forwardReturnValueDescriptor,
        forwardParametersDescriptors ) );
  }
  
  /**
   * Class represents propagation in one direction - trivially this class describes
   * only where and if paramters should be propagated into this, parameters and return value, beside it wraps values passed into it with 
   * proper ValuePropagationDescriptor.
   * Used to get given IMethodDescriptor for given LValue for context and for dereference context
   */
  public static class OneDirectionPropagationDescriptor
  {
    public OneDirectionPropagationDescriptor(ValuePropagationDescriptor thisDescriptor,
      ValuePropagationDescriptor returnValueDescriptor, ValuePropagationDescriptor[] parametersDescriptors)
    {
      _thisDescriptor = thisDescriptor;
      _returnValueDescriptor = returnValueDescriptor;
      _parametersDescriptors = parametersDescriptors;
    }

    public IMethodDescriptor getPropagationForThis(IMethodDescriptor.LValueDescriptor thisDescriptor)
    {
      return _thisDescriptor.getPropagationDescriptor( thisDescriptor );
    }

    public IMethodDescriptor getPropagationForReturnValue(IMethodDescriptor.LValueDescriptor returnValueDescriptor)
    {
      return _returnValueDescriptor.getPropagationDescriptor( returnValueDescriptor );
    }
    
    public IMethodDescriptor getPropagationForParameter(int i, IMethodDescriptor.LValueDescriptor parameterDescriptor)
    {
      // Parameters past the described ones have no propagation. For example, with two descriptors,
      // index 2 returns EMPTY_DESCRIPTOR. A negative index still throws.
      if( i >= _parametersDescriptors.length ) {
        return UMethodDescriptor.EMPTY_DESCRIPTOR;
      }
      else { 
        return _parametersDescriptors[i].getPropagationDescriptor( parameterDescriptor ); 
      }
    }
    
    private final ValuePropagationDescriptor _thisDescriptor;
    private final ValuePropagationDescriptor _returnValueDescriptor;
    private final ValuePropagationDescriptor[] _parametersDescriptors;
  }
  
  /**
   * Wrapper around IMethodDescriptor used by OneDirectionPropagationDescriptor, it destignushes whether given LValue is affected in context or in dereference context and returns
   * proper IMethodDescriptor or merge of both if given LValue is affected in both contexts
   */
  public static class ValuePropagationDescriptor
  {
    public ValuePropagationDescriptor( IMethodDescriptor propagationDescriptor,
        IMethodDescriptor derefPropagationDescriptor )
    {
      _valuePropagationDescriptor = propagationDescriptor;
      _derefPropagationDescriptor = derefPropagationDescriptor;
    }

    public IMethodDescriptor getPropagationDescriptor(IMethodDescriptor.LValueDescriptor input)
    {
      // Four cases: value and dereference both affected returns the merge, only one returns its
      // own descriptor, neither returns EMPTY_DESCRIPTOR.
      if( input.isAffected() ) { // in 'value context'

        if( input.isDerefAffected() ) { 
          return _merged;
        }
        else { 
          return _valuePropagationDescriptor; 
        }
      }
      else { // not affected cary about affected in deref context
        
        if( input.isDerefAffected() ) { return _derefPropagationDescriptor; }
        else { return UMethodDescriptor.EMPTY_DESCRIPTOR; }
      }
    }

    /**
     * Computes each merge on every call from the two wrapped descriptors, so nothing goes stale.
     */
    private class MergedPropagationDescriptor implements IMethodDescriptor
    {
      @Override
      public LValueDescriptor getParameterDescriptor(int parameterIndex)
      {
        return LValueDescriptor.merge( _valuePropagationDescriptor.getParameterDescriptor( parameterIndex ),
            _derefPropagationDescriptor.getParameterDescriptor( parameterIndex ) );
      }

      @Override
      public LValueDescriptor getReturnedValueDescriptor()
      {
        return LValueDescriptor.merge( _valuePropagationDescriptor.getReturnedValueDescriptor(),
            _derefPropagationDescriptor.getReturnedValueDescriptor() );
      }

      @Override
      public LValueDescriptor getThisValueDescriptor()
      {
        return LValueDescriptor.merge( _valuePropagationDescriptor.getThisValueDescriptor(),
            _derefPropagationDescriptor.getThisValueDescriptor() );
      }
    }

    private final IMethodDescriptor _derefPropagationDescriptor;
    private final IMethodDescriptor _valuePropagationDescriptor;
    private final MergedPropagationDescriptor _merged = new MergedPropagationDescriptor();
  }

  private final OneDirectionPropagationDescriptor _forwardDescriptor;

  private PropagationDescriptor( OneDirectionPropagationDescriptor forward )
  {
    _forwardDescriptor = forward;
  }
}
