/*
 * Labels each path element by its role in the violation: "C" for the beginning, "P" for the end,
 * "CP" when one element is both, and "N" otherwise, always with an empty second text.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;

public class DefaultViolationPresentationProvider extends AbstractPresentationProvider
{
  private final IViolation _violation;

  public DefaultViolationPresentationProvider(IViolation violation)
  {
    super(violation.getPath());
    _violation = violation;
  }

  @Override
  public ElementPresentation getPresentation(IFlowPathElementPointer pathElement)
  {
    // Both checks run, so an element that is both beginning and end gets both letters in that
    // order.
    String sPointDescription = "";
    if (pathElement.equals(_violation.getBeginning()))
    {
      sPointDescription = "C";
    }
    if (pathElement.equals(_violation.getEnd()))
    {
      sPointDescription += "P";
    }
    if (sPointDescription.length() == 0)
    {
      sPointDescription = "N";
    }

    return new ElementPresentation(sPointDescription, "");
  }

  @Override
  protected void calculatePresentations0() throws PresentationException
  {
  }

  protected IViolation getViolation()
  {
    return _violation;
  }
}
