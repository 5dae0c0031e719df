package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;

import java.util.Map;

/**
 * Class providing information in presentation-ready form.
 */
public interface IPresentationProvider {

   /**
    * Returns presentation for node determined by the pointer (not restricted by executionHistory
    * info). Calculation is not performed on demand but by the {@link #calculatePresentations()}
    * method in constant time.
    *
    * @param pointer
    * @return if presentations are calculated, ElementPresentation with information about path
    */
   ElementPresentation getPresentation( IFlowPathElementPointer pointer );


   /**
    * Lets the object calculate all needed presentations. This might take some time. Should be
    * called before {@link #getPresentation(IFlowPathElementPointer)} and {@link #getErrorMessage(IViolation, Map)}.
    *
    * @throws PresentationException when calculation of the presentations fails
    */
   void calculatePresentations() throws PresentationException;


   /**
    * Provide error message for aViolation
    *
    * @param aViolation
    * @param parameters
    * @return error message
    */
   String getErrorMessage( IViolation aViolation,
                           Map<String, String> parameters );

   /**
    * Provide the error cause text for a given violation
    *
    * @param aViolation
    * @return
    */
   public String getCauseMessage(IViolation aViolation);

   /**
    * Provide the error point text for a given violation
    *
    * @param aViolation
    * @return
    */
   public String getPointMessage(IViolation aViolation);

   /**
    * Provide the error tracked variables text for a given violation
    *
    * @param aViolation
    * @return
    */
   public String getTrackedVariablesMessage(IViolation aViolation);

}
