package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Base class for {@linkplain IRegionOperation region operations} that access an element of an array
 * using an index expression.
 * 
 */
public abstract class ArrayElementAccessOperation implements IRegionOperation {

  /**
   * The array type of the matched or dereferenced array. Never <code>null</code>.
   * 
   */
  private final RefineableGeneralType _arrayType;

  /**
   * only used if the operation was implicitly caused by dereferencing an array pointer, otherwise
   * <code>null</code>.
   * 
   */
  private IModelGeneralType _arrayReferenceType = null;

  /**
   * The array reference type starts null, meaning a direct element access; only a copy made by
   * createPointerAccess sets it.
   */
  protected ArrayElementAccessOperation(
      final RefineableGeneralType arrayType) {
    _arrayType = arrayType;
  }

  /**
   * Get the value of the index expression
   * 
   * @param simulationState
   *          current {@link PathSimulationState}
   * @return the value of the index expression
   */
  public abstract Value getIndexValue(final PathSimulationState simulationState);

  /**
   * Get the special array reference type
   * 
   * @return special array reference type
   */
  public final IModelGeneralType getArrayReferenceType() {
    // Non-null only on instances made by createPointerAccess for an implicit array-pointer
    // dereference.
    return _arrayReferenceType;
  }

  /**
   * Get the array type
   * 
   * @return the array type
   */
  public final RefineableGeneralType getArrayType() {
    return _arrayType;
  }

  /**
   * Creates a copy of this ArrayElementAccessOperation. Allows the simpler
   * creation of an instance of the concrete subclass by {@link #createPointerAccess(IModelGeneralType)}
   * 
   * @return a duplicated ArrayElementAccessOperation
   */
  protected abstract ArrayElementAccessOperation createCopy();

  /**
   * Create an equivalent {@link ArrayElementAccessOperation} with the given array
   * reference type.
   * 
   * @param arrayReferenceType
   *          special array reference type
   * @return ArrayElementAccessOperation with the given special array reference type
   */
  public final ArrayElementAccessOperation createPointerAccess(
      final IModelGeneralType arrayReferenceType) {
    // The receiver is left unchanged; createCopy must yield a fresh instance of the concrete
    // subclass, otherwise setting the reference type below would also alter the original.
    final ArrayElementAccessOperation result = createCopy();
    // The private field can be set here because the copy is always an ArrayElementAccessOperation.
    result._arrayReferenceType = arrayReferenceType;
    return result;
  }
}
