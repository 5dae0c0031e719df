package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ParameterScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

/**
 * Represents point in code where some variables get a scheduled chance to enter visibility scope.
 */
public final class ScopeStart extends ScopeBoundary implements IScopeStart {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * @param scope Scope represented by given boundary element
   * @param elementLocation Location of element in the source code
   * @param containingBlock Encompassing code block
   */
  public ScopeStart(ParameterScope scope, SourceLocation elementLocation, ChangeableBlock containingBlock) {
    super(elementLocation, containingBlock, scope);
  }

/*
* IAccessing implementation
*/
  public ISimpleExpression[] getAccessedValues() {
    return USimpleExpression.EMPTY;
  }

/*
 * Element
 */
  public void accept(ICfgElementVisitor  visitor) {
    visitor.visit(this);
  }

  public void accept(IPathElementVisitor  visitor) {
    visitor.visit(this);
  }
}
