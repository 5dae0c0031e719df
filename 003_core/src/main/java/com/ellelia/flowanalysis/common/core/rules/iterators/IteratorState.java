package com.ellelia.flowanalysis.common.core.rules.iterators;

/**
 * Represents the details of some iterator's state that influences its validity for value retrieval operations.
 */
public enum IteratorState{
	
	/**
	 * Reflects the lack of knowledge about the iterator's value.
	 */
	UNKNOWN,

	/**
	 * Reflects an iterator whose value cannot be used for value retrieval operations.
	 */
	INVALID, 
	
	/**
	 * Reflects an iterator that points to the beginning of a collection.
	 */
	BEGIN,

	/**
	 * Reflects an iterator that points to the end of a collection.
	 */
	END
}
