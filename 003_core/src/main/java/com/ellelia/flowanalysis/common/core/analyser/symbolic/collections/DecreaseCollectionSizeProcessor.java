/*
 * Shrinks the tracked collection size by answering false to the base processor's direction
 * question; the private constructor leaves INSTANCE as the only instance.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;

/**
 * Simulates collection size decreasing
 */
public class DecreaseCollectionSizeProcessor extends ChangeCollectionSizeProcessor {
	public static final IModelProcessor INSTANCE = new DecreaseCollectionSizeProcessor();
	
	@Override
	boolean shouldIncreaseCollectionSize() {
		// False makes the base class subtract the element count.
		return false;
	}
	
	private DecreaseCollectionSizeProcessor() {
	}
}
