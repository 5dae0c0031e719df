/*
 * Collects throws information for one method model and emits it as descriptors. interpret records
 * the name of each "Type" attribute in _thrownTypes and reads the "override" and "always" flags
 * from a "Throws" attribute. end then turns this state into up to three descriptors. The state
 * lives in the instance, so clearState has to run between models. UModelInterpreter registers one
 * shared instance for three aspects, so all of them see the same state.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.AbstractModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.DummyModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ThrowsDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ThrowsModelInterpreter extends AbstractModelInterpreter 
{
	//----------------------------------------------------------------------
	// IModelInterpreter-related methods
	//----------------------------------------------------------------------
	
	@Override
	public void clearState()
	{
		// Resets everything end reads; without this, types and flags from one model would carry
		// into the next.
		_thrownTypes.clear();
		_bOverrideThrows = false;
		_bAlwaysThrows = false;
	}

	@Override
	public IModelDescriptor[] end() throws ModelException
	{
		List<AbstractModelDescriptor> descriptors = new ArrayList<>();
		
		// A ThrowsDescriptor is added only when at least one type was recorded. With only flags
		// set, the result holds just dummy descriptors, and with nothing recorded it is an empty
		// array.
		if (_thrownTypes.size() > 0) {
			String[] asThrownTypes = _thrownTypes.toArray(new String[_thrownTypes.size()]);
			descriptors.add(new ThrowsDescriptor(asThrownTypes));
		}

		if (_bOverrideThrows)
			descriptors.add(new DummyModelDescriptor(ModelAspectId.OVERRIDE_THROWS_MODEL));

		if (_bAlwaysThrows)
			descriptors.add(new DummyModelDescriptor(ModelAspectId.ALWAYS_THROWS_MODEL));
				
		// The result order is always the ThrowsDescriptor first, then the override marker, then
		// the always marker.
		return descriptors.toArray(new IModelDescriptor[descriptors.size()]);
	}
	
	//----------------------------------------------------------------------
	// IModelElementFilter-related methods
	//----------------------------------------------------------------------
	
	@Override
	public boolean match(IMethodElement.Throws throwElement, ModelAttribute attr)
	{
		// Every throws element is accepted here; interpret then ignores any attribute named
		// neither "Type" nor "Throws".
		return true;
	}

	@Override
	public void interpret(IMethodElement.Throws throwElement, ModelAttribute attr) throws ModelException
	{
		if ("Type".equals(attr.getAttributeName())) { //$NON-NLS-1$
			String sThrownType = attr.getProperty("name"); //$NON-NLS-1$

			// A type named twice goes to throwRedefinitionException; the list keeps first-seen
			// order for the descriptor.
			if (_thrownTypes.contains(sThrownType))
				throwRedefinitionException(throwElement, attr);
		
			_thrownTypes.add(sThrownType);
		}

		if ("Throws".equals(attr.getAttributeName())) { //$NON-NLS-1$
			// Boolean.valueOf gives true only for "true" in any letter case; anything else, null
			// included, reads as false.
			boolean bOverrideThrows = Boolean.valueOf(attr.getProperty("override")); //$NON-NLS-1$
			// Only a second override=true counts as a redefinition; a later "Throws" with override
			// false quietly clears the flag.
			if (_bOverrideThrows && bOverrideThrows)
				throwRedefinitionException(throwElement, attr);
			
			_bOverrideThrows = bOverrideThrows;

			boolean bAlwaysThrows = Boolean.valueOf(attr.getProperty("always")); //$NON-NLS-1$
			// No duplicate check here: the last "Throws" attribute decides the always flag.
			_bAlwaysThrows = bAlwaysThrows;
		}
	}

	//----------------------------------------------------------------------
	// Member data
	//----------------------------------------------------------------------

	private final List<String> _thrownTypes = new ArrayList<>();
	private boolean _bOverrideThrows = false;
	private boolean _bAlwaysThrows = false;
}
