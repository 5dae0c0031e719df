/*
 * Builds a T descriptor for a method from its descriptors keyed by aspect id.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Map;

public interface IModelDescriptorFactory<T extends IModelDescriptor> {
	
	public T createDescriptor(IModelMethod method, Map<ModelAspectId, IModelDescriptor> modelers);
}
