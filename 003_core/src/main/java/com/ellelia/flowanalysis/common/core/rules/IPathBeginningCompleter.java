package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;

import java.util.ArrayList;

/**
 * Implemented by completers that extend the beginning of reported violation paths.
 */
public interface IPathBeginningCompleter {
   
   /**
    * Completes paths and eliminates duplicates, as the introduced SP will probably add new paths to the violation
    * after longer introducing path simulation. 
    */
   ArrayList<IViolation> completePath(Violation[] validViolations, IPathBuilderListener[] listeners);
}
