package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * An implementation of the value retriever for dereferenced pointers.
 */
public final class PointerDereference implements IRegionOperation {

  private final IModelGeneralType _referenceType;
  private final IModelGeneralType _targetType;
  private final RefineableGeneralType _targetRefineableType;
  /**
   * Starts false for *ptr; it is set only through setArraySelection and can never be cleared.
   */
  private boolean _bArrayAccess = false;

  /**
   * Constructs pointer dereference with the given type.
   * 
   * @param referenceType
   *          The type of the dereferenced pointer.
   * @param targetType
   *          The initial target type of the dereference.
   * @param targetRefineableType
   *          The type that is progressively refined during the simulation.
   */
  public PointerDereference( IModelGeneralType referenceType,
                             IModelGeneralType targetType,
                             RefineableGeneralType targetRefineableType ) {
    // The declared target type stays fixed, while the refineable type is the one updated as the
    // simulation learns more.
    _referenceType = referenceType;
    _targetRefineableType = targetRefineableType;
    _targetType = targetType;
  }

  @Override
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Fetch the reference type.
   * 
   * @return The reference type.
   */
  public IModelGeneralType getReferenceType() {
    return _referenceType;
  }

  /**
   * Fetch the refineable type.
   * 
   * @return The refineable type.
   */
  public RefineableGeneralType getTargetRefineableType() {
    return _targetRefineableType;
  }

  /**
   * Fetch the target type.
   * 
   * @return The target type.
   */
  public IModelGeneralType getTargetType() {
    return _targetType;
  }

  /**
   * Selection operation is ptr[i] (as opposed to *ptr).
   */
  public void setArraySelection() {
    // Marks ptr[i] form so visitors can treat this dereference as an array element access.
    _bArrayAccess = true;
  }

  /**
   * Is pointer dereference equivalent to indexing into an array?
   */
  public boolean isArraySelection() {
    return _bArrayAccess;
  }
}
