package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * Stateless singleton; use getInstance().
 */
public final class SubtypesProvider implements ISubtypesProvider {
	
	private SubtypesProvider() {}
	
	/**
	 * @return <tt>true</tt> if given type is not final
	 */
	public boolean mayHaveSubtypes(IModelType type) {
		return !UFlags.isFinal(type.getFlags());
	}

	/**
	 * Checks if given types can have a common subtype. Returns <tt>true</tt> if at least one of the
	 * given types is interface and neither of them is final or if both types belong to the same type
	 * hierarchy.
	 */
	public boolean mayHaveCommonSubtypes(IModelType type1, IModelType type2) {
		// The flags are ORed, so the interface test holds if either type is an interface, but the
		// final test fails if either type is final.
		long flags = type1.getFlags() | type2.getFlags();
		if (UFlags.isInterface(flags) && !UFlags.isFinal(flags)) {
			return true;						
		} else {
			return type1.isAssignableFrom(type2) || type2.isAssignableFrom(type1);
		}
	}

	/**
	 * Checks if given types can have a common subtype. 
	 * @return As default returns <tt>true</tt> if one type is aliased (assignable) to the second
	 * type, but if both simple types are known the result is given by
	 * {@link SubtypesProvider#mayHaveCommonSubtypes(IModelType, IModelType)}  
	 */
	public boolean mayHaveCommonSubtypes(IModelGeneralType type1, IModelGeneralType type2) {
		IModelType simpleType1 = type1.getSimpleType();
		IModelType simpleType2 = type2.getSimpleType();
		// With two simple types the flag-based check applies; otherwise only assignability in
		// either direction counts.
		if (simpleType1 != null && simpleType2 != null) {
			return mayHaveCommonSubtypes(simpleType1, simpleType2);
		} else {
			return UModelGeneralType.isAssignableFrom(type1, type2)
					|| UModelGeneralType.isAssignableFrom(type2, type1);
		}
	}
	
	public static SubtypesProvider getInstance() {
		return _INSTANCE;
	}
	
	/**
	 * Declared after getInstance but initialized when the class loads, so getInstance never
	 * returns null.
	 */
	private static final SubtypesProvider _INSTANCE = new SubtypesProvider(); 
	
}
