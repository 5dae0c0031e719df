/*
 * Descriptor that carries only a model aspect id. Equality, hash code and text all come from that
 * aspect, and merge keeps the base refusal.
 */
package com.ellelia.flowanalysis.common.language.models;

public final class DummyModelDescriptor extends AbstractModelDescriptor
{
  private final ModelAspectId _aspect;

  public DummyModelDescriptor( ModelAspectId aspect ) {
    _aspect = aspect;
  }

  @Override
  public ModelAspectId getModelAspectId()
  {
    return _aspect;
  }

  @Override
  public boolean equals( Object obj )
  {
    // The class is compared exactly, so objects of any other descriptor class never match.
    if( obj == null || !getClass().equals( obj.getClass() ) ) {
      return false;
    }

    // _aspect must be non-null here, as it must be in hashCode and toString.
    return _aspect.equals( ((DummyModelDescriptor)obj)._aspect );
  }

  @Override
  public int hashCode()
  {
    return _aspect.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "aspect: " + _aspect.toString();
  }

}
