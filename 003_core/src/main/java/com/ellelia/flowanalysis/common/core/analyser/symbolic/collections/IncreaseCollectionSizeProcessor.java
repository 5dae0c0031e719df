/*
 * Grows the tracked collection size by answering true to the base processor's direction question;
 * the private constructor leaves INSTANCE as the only instance.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;

/**
 * Simulates collection size increasing
 */
public class IncreaseCollectionSizeProcessor extends ChangeCollectionSizeProcessor {
	public static final IModelProcessor INSTANCE = new IncreaseCollectionSizeProcessor();
	
	@Override
	boolean shouldIncreaseCollectionSize() {
		// True makes the base class negate the count before subtracting it.
		return true;
	}
	
	private IncreaseCollectionSizeProcessor() {
	}
}
