/*
 * Marks the point where a lock on a value is acquired. The locked expressions are held by
 * SynchElement, and this class routes both kinds of visitor to the overload for its own type.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

public final class AcquireLockElement extends SynchElement
    implements IAcquireLockElement
{
  @Override
  public void accept(final ICfgElementVisitor visitor)
  {
    // Double dispatch: the visit overload is chosen by this concrete type.
    visitor.visit(this);
  }

  @Override
  public void accept(final IPathElementVisitor visitor)
  {
    visitor.visit(this);
  }

  public AcquireLockElement(final SourceLocation elementLocation,
      final ChangeableBlock block, final ISimpleExpression locked,
      final ISimpleExpression originalLockedExpression)
  {
    // Both expressions are passed to SynchElement unchanged.
    super(elementLocation, block, locked, originalLockedExpression);
  }

  private static final long serialVersionUID = 1L;
}
