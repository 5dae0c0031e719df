/*
 * Hands out the inputs to test one at a time from a single iterator; getNextFileToTest is
 * synchronized and returns null once the collection is used up, which callers treat as the end.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.master;

import com.ellelia.xtest.common.api.IFileTestableInput;

import java.util.Collection;
import java.util.Iterator;

public class FilesToTestProvider {
	private Iterator<? extends IFileTestableInput> _filesToTestIterator = null;

	public FilesToTestProvider (Collection<? extends IFileTestableInput> filesToTest) {
		_filesToTestIterator = filesToTest.iterator();
	}

	public boolean hasNext() {
		return _filesToTestIterator.hasNext();
	}

	public synchronized IFileTestableInput getNextFileToTest() {
		if (_filesToTestIterator.hasNext()) {
			return _filesToTestIterator.next();
		}
		return null;
	}
}
