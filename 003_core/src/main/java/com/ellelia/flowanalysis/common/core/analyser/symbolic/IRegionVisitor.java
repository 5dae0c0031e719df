package com.ellelia.flowanalysis.common.core.analyser.symbolic;

/**
 * Visitor interface for all region types.
 *
 */
public interface IRegionVisitor {

   /**
    * Visits scalar region.
    *
    * @param scalarRegion Scalar region top be visited.
    */
   void visitScalarRegion( ScalarRegion scalarRegion);

   /**
    * Visits structure region.
    *
    * @param structureRegion Structure region to be visited.
    */
   void visitStructureRegion( StructureRegion structureRegion);

   /**
    * Visits array region.
    *
    * @param arraynRegion Array region to be visited.
    */
   void visitArrayRegion( ArrayRegion arraynRegion);

}
