/*
 * Fans out graph iterator notifications, forwarding each onStart and onFinished call to every
 * wrapped observer in the order they were passed to the constructor.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

public class CompositeGraphIteratorObserver implements IGraphIteratorObserver {
	
	/**
	 * Holds the varargs array itself; with no arguments it is empty and both callbacks do nothing.
	 */
	private IGraphIteratorObserver[] _graphIteratorObserver;
	
	public CompositeGraphIteratorObserver(IGraphIteratorObserver ...graphIteratorObserver) {
		_graphIteratorObserver = graphIteratorObserver;
	}
	
	@Override
	public void onStart(ITestableInput tc, ICfgIdentifier[] aIdentifiers) {
		for (IGraphIteratorObserver graphIteratorObserver : _graphIteratorObserver) {
			graphIteratorObserver.onStart(tc, aIdentifiers);
		}
	}
	
	@Override
	public void onFinished(ITestableInput tc, File testableInputFile) {
		for (IGraphIteratorObserver graphIteratorObserver : _graphIteratorObserver) {
			graphIteratorObserver.onFinished(tc, testableInputFile);
		}
	}
}
