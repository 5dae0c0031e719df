/*
 * Base implementation of IAffectedElementListener whose two performAction overloads, for lvalues
 * and simple expressions, do nothing, so subclasses can override either one alone.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public abstract class AbstractAffectedElementListener implements IAffectedElementListener
{

  public AbstractAffectedElementListener()
  {
    super();
  }

  public void performAction(ILValue element, Region elementRegion)
  {

  }

  public void performAction(ISimpleExpression element, Region elementRegion)
  {

  }

}
