/*
 * Model exception raised with a message when a model is incomplete; it adds no state of its own.
 */
package com.ellelia.flowanalysis.common.language.models;

/**
 * 
 * Exception for cases of model incomplete.
 *
 */
public final class IncompleteModelException extends ModelException {
	private static final long serialVersionUID = -212471062989633964L;

	public IncompleteModelException(final String sMessage){
		super(sMessage);
	}
}
