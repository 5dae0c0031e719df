/*
 * Models freeing an object, optionally as an array deallocation marked by a flag bit. The values
 * it reads are those of the freed object, and it declares no thrown types. Both kinds of visitor
 * are dispatched to the overload for this type.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public class Deallocation extends SimpleFlowElement implements IDeallocation
{
  // IMPLEMENTATION OF IDeallocation
  @Override
  public final ITyped getDeallocatedObject()
  {
    return _deallocatedObject;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues()
  {
    // Read from the freed object on each call rather than stored separately.
    return _deallocatedObject.getValues();
  }

  @Override
  public final IControlFlowElement getCfgElement()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getThrownTypes()
  {
    return IModelGeneralType.EMPTY;
  }

  // END IMPLEMENTATION OF IDeallocation

  @Override
  public void accept(final ICfgElementVisitor visitor)
  {
    visitor.visit(this);
  }

  @Override
  public void accept(final IPathElementVisitor visitor)
  {
    visitor.visit(this);
  }

  public Deallocation(final ITyped deallocatedObject, final boolean bArray,
      final SourceLocation elementLocation,
      final ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);

    this._deallocatedObject = deallocatedObject;
    // Only array deallocations get the bit; ORing onto getFlags() keeps the bits already set by
    // the superclass constructors.
    if(bArray)
    {
      // array deallocation flag
      setFlags(getFlags() | UCfeFlags.DEALLOCATION_ARRAY);
    }
  }

  private static final long serialVersionUID = -6057295077768266955L;

  /**
   * Fixed at construction; it is the source of both getDeallocatedObject and getAccessedValues.
   */
  private final ITyped _deallocatedObject;
}
