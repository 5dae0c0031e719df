package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * Provides information about subtypes of a model type.
 */
public interface ISubtypesProvider
{
	/**
	 * Checks if the given type may have subtypes.
	 * @param type a model type checked for subtypes
	 * @return {@code true} if the type may have subtypes, {@code false} if the type can definitely be
	 * represented only by that given type.
	 */
	public boolean mayHaveSubtypes(IModelType type);

	/**
	 * Checks if the given pair of types may have a common subtype.
	 * @param type1 One of two types checked for a common subtype.
	 * @param type2 One of two types checked for a common subtype.
	 * @return {@code true} if {@code type1} and {@code type2} may have a common subtype.
	 */
	public boolean mayHaveCommonSubtypes(IModelType type1, IModelType type2);

	/**
	 * Checks if the given pair of types may have a common subtype.
	 * @param generalType1 One of two types checked for a common subtype.
	 * @param generalType2 One of two types checked for a common subtype.
	 * @return {@code true} if {@code generalType1} and {@code generalType2} may have a common subtype.
	 */
	public boolean mayHaveCommonSubtypes(IModelGeneralType generalType1, IModelGeneralType generalType2);
}
