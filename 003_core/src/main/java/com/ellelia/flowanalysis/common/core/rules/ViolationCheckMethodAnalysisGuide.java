package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;

/**
 * Method analysis guide which allow paths without entering method.
 * @see ViolationSearchMethodAnalysisGuide
 */
public class ViolationCheckMethodAnalysisGuide extends ViolationSearchMethodAnalysisGuide {

   /**
    * Always true, unlike the parent guide, so paths may skip entering the called method.
    */
   @Override
   public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCallPathElement) {
      return true;
   }

}
