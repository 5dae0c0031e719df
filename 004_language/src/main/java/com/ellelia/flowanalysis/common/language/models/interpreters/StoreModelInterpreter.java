/*
 * Interprets the "no-store" and "stored" model attributes for the store-resource aspect. The three
 * match overloads accept a parameter, return or this element only when the attribute name is in
 * ATTRIBUTE_NAMES. getLValueDescriptor then maps "no-store" to NOT_AFFECTED and "stored" to
 * AFFECTED, and passes any other name to the base class.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.xtest.common.UArrays;

public class StoreModelInterpreter extends ModelAspectInterpreter
{
	//----------------------------------------------------------------------
	// IMethodDescriptor-related methods
	//----------------------------------------------------------------------

	@Override
	protected IMethodDescriptor.LValueDescriptor getLValueDescriptor(ModelAttribute attr)
	{
		// The constant is the receiver of equals, so a null attribute name falls through to the
		// base class instead of failing here.
		if ("no-store".equals(attr.getAttributeName())) //$NON-NLS-1$
			return IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;
		else if ("stored".equals(attr.getAttributeName())) //$NON-NLS-1$
			return IMethodDescriptor.LValueDescriptor.AFFECTED;
	
		return super.getLValueDescriptor(attr);
	}

	@Override
	public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr)
	{
		// The same membership test gates all three element kinds, so adding a name to
		// ATTRIBUTE_NAMES widens parameter, return and this matching at once.
		return UArrays.contains(ATTRIBUTE_NAMES, attr.getAttributeName());
	}

	@Override
	public boolean match(IMethodElement.Return returnElement, ModelAttribute attr)
	{
		return UArrays.contains(ATTRIBUTE_NAMES, attr.getAttributeName());
	}

	@Override
	public boolean match(IMethodElement.This thisElement, ModelAttribute attr)
	{
		return UArrays.contains(ATTRIBUTE_NAMES, attr.getAttributeName());
	}

	@Override
	protected IMethodDescriptor.LValueDescriptor getDefaultValueDescriptor()
	{
		// Handed to the base class as the default descriptor; it is the same value that "stored"
		// yields.
		return IMethodDescriptor.LValueDescriptor.AFFECTED;
	}

	@Override
	protected ModelAspectId getAspect(ModelAttribute attr)
	{
		// The aspect does not depend on the attribute: both accepted names map to
		// STORE_RESOURCE_MODEL.
		return ModelAspectId.STORE_RESOURCE_MODEL;
	}

	@Override
	protected String getAttributeName()
	{
		// Only index 0 ("no-store") is reported as the attribute name, although matching accepts
		// both entries, so reordering the array changes this result.
		return ATTRIBUTE_NAMES[0];
	}


	static final String[] ATTRIBUTE_NAMES = { "no-store", //$NON-NLS-1$
											  "stored" }; //$NON-NLS-1$
}
