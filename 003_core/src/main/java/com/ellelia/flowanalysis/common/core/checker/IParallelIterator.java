/*
 * Declares a single call that processes a collection of testable inputs. Progress is reported to
 * the given monitor, and the service context is passed through.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;

/**
 * Iterates over testable inputs.
 */
public interface IParallelIterator {
	
    public void iterateInputs(
            final Collection<ITestableInput> toTest,
            final IProgressMonitor monitor,
            final IParasoftServiceContext ctx
    );
}
