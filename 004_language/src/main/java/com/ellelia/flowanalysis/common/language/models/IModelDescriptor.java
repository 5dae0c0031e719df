/*
 * Root of method descriptors: each reports its aspect id and merges with another descriptor,
 * possibly failing with ModelRedefinitionException.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Complex method attribute interface root.
 */
public interface IModelDescriptor {
	
	public ModelAspectId getModelAspectId();
	
	public IModelDescriptor merge(IModelDescriptor other, IModelMethod preferedOrigin) throws ModelRedefinitionException; 
	
	public static final IModelDescriptor[] EMPTY = new IModelDescriptor[0];
}
