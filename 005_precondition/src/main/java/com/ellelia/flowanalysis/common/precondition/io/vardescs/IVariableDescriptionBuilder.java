/*
 * Contract for turning a list of recipes into the set of variable descriptions they refer to,
 * failing with PreconditionException when that is not possible.
 */
package com.ellelia.flowanalysis.common.precondition.io.vardescs;

import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;

import java.util.List;
import java.util.Set;

public interface IVariableDescriptionBuilder {
	public Set<VariableDescription> buildVariableDescriptions(List<Recipe> recipes) throws PreconditionException;
}
