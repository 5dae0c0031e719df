/*
 * Base for region operations that act on one field; subclasses give the operation itself.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.language.IModelField;

public abstract class FieldSelection implements IRegionOperation {

	private final IModelField _field;

	protected FieldSelection(final IModelField field) {
		_field = field;
	}

	public final IModelField getField() {
		return _field;
	}

}
