/*
 * Labels each element of a finished path by its place: an element with no neighbour on either side
 * gets "CP", the first element gets "P", and every later element gets "C". Nothing is computed
 * ahead, so calculatePresentations0 does nothing.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;

public class MultiplePathsWithSameCausePresentationProvider extends AbstractPresentationProvider {

  public MultiplePathsWithSameCausePresentationProvider(FinishedFlowPath finishedPath) {
    super( finishedPath );
  }

  @Override
  protected void calculatePresentations0() throws PresentationException {
    // nothing to do
  }

  @Override
  public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {
    if(!pathElement.hasPrevious() && !pathElement.hasNext()) {
      return new ElementPresentation("CP", "");
    }
    if(!pathElement.hasPrevious()) {
      return new ElementPresentation("P", "");
    } else {
      return new ElementPresentation("C", "");

    }
  }

}
