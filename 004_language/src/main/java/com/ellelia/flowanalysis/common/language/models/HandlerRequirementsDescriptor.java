/*
 * Method descriptor that adds one string, a type, to what ModelMethodDescriptor holds. The two
 * constructors differ only in whether parameter descriptors arrive as an array or through a
 * provider. Both store the type unchanged. equals and hashCode are not overridden here, so any
 * role the type plays in them depends on the base class.
 */
package com.ellelia.flowanalysis.common.language.models;

public class HandlerRequirementsDescriptor extends ModelMethodDescriptor 
{
  private static final long serialVersionUID = 1L;

  /**
   * Stored as passed, null included; getType returns it without conversion.
   */
  private final String    _sType;

  public HandlerRequirementsDescriptor( ModelAspectId aspect, LValueDescriptor[] parametersDescriptors,
                                        LValueDescriptor returnedValueDescriptor,
                                        LValueDescriptor thisValueDescriptor,
                                        String           sType )
  {
    super( aspect, parametersDescriptors, returnedValueDescriptor, thisValueDescriptor );
    _sType = sType;
  }

  public HandlerRequirementsDescriptor( ModelAspectId aspect,
                                        ILValueDescriptorsProvider parametersDescriptorsProvider, 
                                        LValueDescriptor returnedValueDescriptor,
                                        LValueDescriptor thisValueDescriptor,
                                        String           sType )
  {
    super( aspect, parametersDescriptorsProvider, returnedValueDescriptor, thisValueDescriptor );
    _sType = sType;
  }

  public String getType()
  {
    return _sType;
  }

}
