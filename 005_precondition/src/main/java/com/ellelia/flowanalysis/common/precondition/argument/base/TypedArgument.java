package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Variable description that also carries a model type. Subclasses must return that type and clone
 * to a TypedArgument, which keeps getType reachable on copies.
 */
public abstract class TypedArgument extends VariableDescriptionArgument{

    public abstract IModelGeneralType getType();
    
    @Override
    public abstract TypedArgument createCloneObject(IdentityHashMap aClones) throws CloneNotSupportedException;
    
}
