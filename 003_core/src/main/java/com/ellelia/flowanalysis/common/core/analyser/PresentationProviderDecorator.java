/*
 * Forwards every IPresentationProvider call unchanged to a wrapped provider; subclasses override
 * the calls they change and reach the wrapped provider through getDecorated for the rest.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;

import java.util.Map;

/**
 * Base class for all tracking presentation providers which are layered
 */
public abstract class PresentationProviderDecorator implements IPresentationProvider {

  /**
   * The decorated provider
   */
  private final IPresentationProvider _decorated;
    

  /**
   * Constructor
   * @param decorated the decorated provider
   */
  protected PresentationProviderDecorator(IPresentationProvider decorated) {
    
    // Whatever is passed is stored as is and receives every forwarded call.
    _decorated = decorated;
  }
  
  
  public void calculatePresentations() throws PresentationException {

    getDecorated().calculatePresentations();  
  }

  
  public String getCauseMessage(IViolation violation) {

    return getDecorated().getCauseMessage(violation);    
  }

  
  public String getErrorMessage(IViolation violation,
                                Map<String, String> trackedVariables) {

    return getDecorated().getErrorMessage(violation, trackedVariables);
  }

  
  public String getPointMessage(IViolation violation) {

    return getDecorated().getPointMessage(violation);
  }

  
  public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {

    return getDecorated().getPresentation(pathElement);
  }

  
  public String getTrackedVariablesMessage(IViolation violation) {

    // Reads the field directly, which reaches the same provider that getDecorated returns.
    return _decorated.getTrackedVariablesMessage(violation);
  }
  
  
  /**
   * 
   * @return The decorated provider
   */
  protected final IPresentationProvider getDecorated() {
    
    // Final, so subclasses cannot redirect delegation to another provider.
    return _decorated;
  }
}
