/*
 * Builds flat variable descriptions, one for each unique variable-description argument found in
 * recipe conditions and in the trace arguments picked out by the top-level collector. The
 * UArgument *WithParent helpers fold each argument's name, signature, kind and type together with
 * its parents into single strings, so a nested access becomes one description rather than a chain.
 * Descriptions that come out equal collapse in the result set through VariableDescription's equals
 * and hashCode.
 */
package com.ellelia.flowanalysis.common.precondition.io.vardescs;

import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.TopLevelTraceArgumentCollectorVisitor;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;
import com.ellelia.flowanalysis.common.precondition.io.utils.URecipe;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UnwrappedVariableDescriptionBuilder implements IVariableDescriptionBuilder {

	@Override
	public Set<VariableDescription> buildVariableDescriptions(List<Recipe> recipes) {
		Set<VariableDescription> result = new LinkedHashSet<VariableDescription>();
		Set<VariableDescriptionArgument> varArgs = URecipe.collectUniqueArgumentsFromConditionsAndTrace(recipes,
				new TopLevelTraceArgumentCollectorVisitor());
		for (VariableDescriptionArgument vArg : varArgs) {
			String sName = UArgument.getNameWithParent(vArg);
			String sSig = UArgument.getSignatureWithParent(vArg);
			String sKind = UArgument.getKindWithParent(vArg);
			String sType = UArgument.getVarDescTypeWithParent(vArg);
			VariableDescription vDesc = new VariableDescription(sName, sKind, sType, sSig);
			result.add(vDesc);
		}
		return result;
	}
}
