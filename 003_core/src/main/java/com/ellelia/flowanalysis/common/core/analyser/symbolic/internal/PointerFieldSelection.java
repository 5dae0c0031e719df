package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * A field selection that represents a pointer dereference field, e.g. <code>cursor-&gt;next</code>.
 */
public final class PointerFieldSelection extends FieldSelection
{
  /**
   * Type reached through the pointer, kept separately from the field because the selection goes
   * through a dereference.
   */
  private final IModelGeneralType _referenceType;
  
  /**
   * Creates a new field selection for the specified field and reference type.
   * 
   * @param field The selected field.
   * @param referenceType The reference type of the pointer dereference.
   */
  public PointerFieldSelection(IModelField field, IModelGeneralType referenceType)
  {
    super(field);
    _referenceType = referenceType;
  }

  
  @Override
  public void accept(IRegionOperationVisitor visitor)
  {
    // Double dispatch, so the visitor receives the pointer-specific overload rather than the one
    // for a plain field selection.
    visitor.visit(this);
  }


  /**
   * Gets the reference type of the pointer dereference.
   * 
   * @return The reference type of the pointer dereference.
   */
  public IModelGeneralType getReferenceType()
  {
    return _referenceType;
  }
}
