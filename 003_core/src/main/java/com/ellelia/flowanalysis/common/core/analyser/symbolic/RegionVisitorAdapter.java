/*
 * Implements every region visit as a no-op, so a subclass overrides only the region kinds it
 * handles.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

public class RegionVisitorAdapter implements IRegionVisitor {
  @Override
  public void visitStructureRegion(StructureRegion region) {
  }

  @Override
  public void visitArrayRegion(ArrayRegion region) {
  }
  
  @Override
  public void visitScalarRegion(ScalarRegion region) { 
  }
}
