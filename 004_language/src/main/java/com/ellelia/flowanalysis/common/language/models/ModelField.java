/*
 * A model field whose printed form depends on its name: fields whose name ends in "_$INTERNAL$"
 * are rendered with a localized message built from their type and parent. Every other field is
 * printed as a call-like accessor.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.util.ISpeciallyNamedField;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

public final class ModelField extends FakeModelField implements ISpeciallyNamedField {

	private static final long serialVersionUID = 1L;

	private static final String _INTERNAL_FIELD_SUFFIX = "_$INTERNAL$";


	public ModelField(final IModelType declaringType, final IModelGeneralType type, final String name) {
		super(declaringType, type, name);
	}

	@Override
	public String getName(final String parent, final String delimiter) {
		// Internal fields ignore the delimiter; the message receives the field type's name and the
		// parent text.
		if (isInternalField()) {
			return UFormat.format(Messages.ModelField_INTERNAL_FIELD_DUMPING_MESSAGE,
					new Object[]{UModelGeneralType.getName(getGeneralType()), parent});
		}
		// For example, parent "obj", delimiter "." and name "size" give "obj.size()".
		return parent + delimiter + this.getName() + "()";
	}

	@Override
	public boolean equals(final Object obj) {
		// Requires the exact class `ModelField`, so a plain `FakeModelField` or another subclass
		// with equal content is never equal to this one.
		return obj != null &&
			ModelField.class.equals(obj.getClass()) &&
			super.equalsContent((FakeModelField) obj);
	}

	private boolean isInternalField() {
		return this.getName().endsWith(_INTERNAL_FIELD_SUFFIX);
	}

}
