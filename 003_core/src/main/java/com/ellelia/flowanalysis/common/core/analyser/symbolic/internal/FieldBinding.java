/*
 * Binds the region of one structure field to its parent StructureRegion, and uses the source field
 * as the sub-region key, so lookups are made by field.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.language.IModelField;

public final class FieldBinding extends SubRegionBinding {

	private final IModelField _sourceField;

	public FieldBinding(final IModelField sourceField, 
			final StructureRegion parentRegion, final Region fieldRegion) {
		super(fieldRegion, parentRegion);
		_sourceField = sourceField;
	}

	public StructureRegion getParentRegion() {
		// The cast holds because the constructor accepts only a StructureRegion as parent.
		return (StructureRegion) getContainingRegion();
	}

	public IModelField getSourceField() {
		return _sourceField;
	}

	@Override
	public Object getSubRegionKey() {
		return getSourceField();
	}

	@Override
	public String toString() {
		// Printed as parent{fieldName=fieldRegion}.
		return getContainingRegion().toString() + '{'
				+ _sourceField.getName() + '=' + getRegion() + '}';
	}

}
