package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

/**
 * Observer of abstract graphs iteration.
 * 
 */
public interface IGraphIteratorObserver {

    /**
     * Empty observer.
     */
    final IGraphIteratorObserver DUMMY = new IGraphIteratorObserver() {
        // Both callbacks do nothing, so this observer can stand in where no observer is needed.
        @Override
        public void onStart(ITestableInput testableInputElement, ICfgIdentifier[] roots) {}

        @Override
        public void onFinished(ITestableInput testableInputElement, File cfgModel) {}
    };
    
    /**
     * It is invoked at the start of CFG processing of single testable artifact.
     * 
     * @param testableInputElement processed testable artifact
     * @param cfgRoots Roots of the CFG to be processed for this testable artifact
     */
    void onStart(ITestableInput testableInputElement, ICfgIdentifier[] cfgRoots);

    /**
     * It is invoked after CFG processing of testable artifact is finished.
     * 
     * @param testableInputElement processed testable artifact
     * @param cfgModel generated CFG model
     */
    void onFinished(ITestableInput testableInputElement, File cfgModel);
    
}
