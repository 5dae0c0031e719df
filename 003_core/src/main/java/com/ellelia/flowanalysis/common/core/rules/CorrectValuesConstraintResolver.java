/*
 * Builds method models from built-in model streams using an interpreter and an API matcher that
 * subclasses can override. By default every API is accepted and a CorrectValueInterpreter reads
 * the models. getModelersBuilder is final, so subclasses change the result only through those two
 * hooks.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.CorrectValueInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;

import java.io.InputStream;

public class CorrectValuesConstraintResolver {

  public final IModelersBuilder<ModelMethodDescriptor> getModelersBuilder( InputStream[] buildinModels ) {
    IModelersBuilder<ModelMethodDescriptor> result = UModels.buildModel( buildinModels,
                                                                         getInterpreter(),
                                                                         getApiMatcher() );
    return result;
  }

  /**
   * TrueMatcher accepts everything, so by default no API is filtered out.
   */
  protected ISimpleMatcher getApiMatcher() {
    return TrueMatcher.INSTANCE;
  }

  /**
   * A new interpreter is created on each call, so separate builds do not share one instance.
   */
  protected IModelInterpreter getInterpreter() {
    return new CorrectValueInterpreter();
  }

}
