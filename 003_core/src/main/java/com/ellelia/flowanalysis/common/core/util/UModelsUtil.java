/*
 * Builds a method call matcher around the modeler that the builder holds for the given aspect, so
 * calls can be matched against that aspect's model descriptors; a new matcher is created on each
 * call.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

public class UModelsUtil {

    private UModelsUtil() {
    }

    public static IMethodCallMatcher<ModelMethodDescriptor> createMatcher(IModelersBuilder<ModelMethodDescriptor> builder, ModelAspectId aspectId) {
        return new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(aspectId));
    }
}
