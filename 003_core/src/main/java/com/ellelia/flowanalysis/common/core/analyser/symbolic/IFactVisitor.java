package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;

/**
 * An interface that visitor of list of facts should implement.
 */
public interface IFactVisitor {

   /**
    * Visits given fact.
    * 
    * @param fact Fact to visit.
    */
   void visit(IFact fact);

}
