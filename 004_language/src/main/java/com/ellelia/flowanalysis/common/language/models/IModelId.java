package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;

import java.io.Serializable;

/**
 * It can be understood as "a path in certain model".
 */
public interface IModelId<TModel extends IModelAtom> extends Serializable, Comparable {
	
	/**
	 * String form of the path.
	 */
	public String getId();
	
	/**
	 * Model the path points into.
	 */
	public TModel getModel();
	
	public static final IModelId[] EMPTY = new IModelId[0];
}
