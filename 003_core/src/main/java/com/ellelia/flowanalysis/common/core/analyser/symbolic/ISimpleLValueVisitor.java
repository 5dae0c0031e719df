package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;

/**
 * Visitor interface for single <code>LValue</code>.
 *
 * @see ISimpleLValueTable
 */
public interface ISimpleLValueVisitor {

   /**
    * Visits given <code>simpleLValue</code>.
    *
    * @param simpleLValue LValue to visit.
    */
   void visitSimpleLValue(ISimpleLValue simpleLValue);

}
