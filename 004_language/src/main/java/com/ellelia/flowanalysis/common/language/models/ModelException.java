/*
 * Checked exception for model errors; the cause-only constructor is reachable only from subclasses
 * and this package.
 */
package com.ellelia.flowanalysis.common.language.models;

public class ModelException extends Exception {

	private static final long serialVersionUID = -8476275045382122995L;

	public ModelException(String sMessage) {
		super(sMessage);
	}

	protected ModelException(Throwable cause) {
		super(cause);
	}
}
