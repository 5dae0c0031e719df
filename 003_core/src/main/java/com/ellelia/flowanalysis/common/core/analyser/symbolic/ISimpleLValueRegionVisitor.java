package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;

/**
 * Visitor interface for pairs of single <code>LValue</code> and <code>Region</code>.
 *
 * @see ISimpleLValueTable
 */
public interface ISimpleLValueRegionVisitor {

   /**
    * Visits given pair.
    *
    * @param simpleLValue LValue to visit.
    * @param region Region to visit.
    */
   void visit( ISimpleLValue simpleLValue, Region region);

}
