package com.ellelia.flowanalysis.common.language.models;

import java.util.BitSet;
import java.util.Map;

/**
 * Model descriptor handling multiple aspects descriptors.<br>
 * Limitations:
 * <ul>
 * <li> Don't use {@link #getModelAspectId()} </li>
 * </ul>
 */
public final class MultiAspectModelDescriptor extends AbstractModelDescriptor
{
  /**
   * Constructor.
   */
  public MultiAspectModelDescriptor( Map<ModelAspectId, IModelDescriptor> aspects, BitSet properties )
  {
    // The map and bit set are stored as given, not copied, so later changes by the caller show
    // through.
    _descriptors = aspects;
    _properties = properties;
  }

  /**
   * Retrieves representitve aspect descriptor for given aspect id, or null if such aspect is not stored.
   */
  public IMethodDescriptor getMethodDescriptor(ModelAspectId aspect)
  {
    // Throws ClassCastException if the stored descriptor for this aspect is not an
    // IMethodDescriptor.
    return (IMethodDescriptor)_descriptors.get( aspect );
  }

  /**
   * Retrieves descriptor for {@code aspect} or null if it was not stored.
   */
  public IModelDescriptor getDescriptor(ModelAspectId aspect)
  {
    return _descriptors.get( aspect );
  }

  /**
   * Retrieves flag status describing given descriptor bit idex equals aspects order.
   */
  public boolean isPropertySet(ModelAspectId aspect)
  {
    // Bit index is the aspect's enum ordinal, so reordering ModelAspectId constants changes the
    // meaning of stored bits.
    return _properties.get( aspect.ordinal() );
  }

  @Override
  public ModelAspectId getModelAspectId()
  {
    // A single aspect id has no meaning for a descriptor holding several aspects; use
    // getDescriptor per aspect.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public String toString()
  {
    return "{Descriptors: " + _descriptors + ", Props: " + _properties + '}';
  }

  private final Map<ModelAspectId, IModelDescriptor> _descriptors;
  private final BitSet _properties;
}
