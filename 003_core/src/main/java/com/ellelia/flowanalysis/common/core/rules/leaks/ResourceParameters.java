/*
 * Holds two flags for resource-leak analysis and builds, from built-in model streams, a modelers
 * builder and a matcher for resource-opening methods. getResourceMatcher builds an open-aspect
 * modeler over the APIs accepted by getApiMatcher. While the interpreter reads each resource
 * method, its filter attaches a close-aspect matcher built for that method's API and cached per
 * API. Subclasses adjust behaviour through getInterpreter, getApiMatcher, applyModelsCustomization
 * and the overridable predicates, which default to false and null here.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.MultiAspectModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.ResourceModelInterpreter;
import com.ellelia.xtest.common.matchers.ExactMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ResourceParameters {

  private final boolean _thirdPartyMethodsStoreAny;
  private final boolean _dontReportLeakAtApplicationTermination;

  public ResourceParameters( boolean thirdPartyMethodsStoreAny,
    boolean dontReportLeakAtApplicationTermination ) {
    _thirdPartyMethodsStoreAny = thirdPartyMethodsStoreAny;
    _dontReportLeakAtApplicationTermination = dontReportLeakAtApplicationTermination;
  }

  public final boolean isThirdPartyMethodsStoreAny() {
    return _thirdPartyMethodsStoreAny;
  }

  public boolean doFieldsStoreResource() {
    return false;
  }

  public final boolean dontReportAtApplicationTermination() {
    return _dontReportLeakAtApplicationTermination;
  }

  public boolean shouldProcessMemoryResource() {
    return false;
  }

  public ResourceMethodDescriptor getMemoryDescriptor() {
    return null;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public final IModelersBuilder<ModelMethodDescriptor> getModelersBuilder( InputStream[] buildinModels ) {
    // The same EMPTY_FILTER is given to the interpreter and to the customization hook, so both see
    // the same filter.
    IModelersBuilder<ModelMethodDescriptor> result = UModels.buildModel(buildinModels, getInterpreter(ResourceModelInterpreter.EMPTY_FILTER), getApiMatcher());
    applyModelsCustomization(result, ResourceModelInterpreter.EMPTY_FILTER);
    return result;
  }

  @SuppressWarnings("rawtypes")
  public final IModelersBuilder getModelersBuilder(InputStream buildinModels)
  {
    // Wraps the single stream in a one-element array and returns the raw builder type.
    return this.getModelersBuilder(new InputStream[]{buildinModels});
  }

  public AbstractMethodMatcher getResourceMatcher(InputStream[] buildinModels) {
    // RESOURCE_HEAP_METHOD_MODEL appears in both the open and the close aspect sets.
    final ModelAspectId[] aOpenResourceAspects = new ModelAspectId[] { ModelAspectId.OPEN_RESOURCE_MODEL, ModelAspectId.RESOURCE_HEAP_METHOD_MODEL };
    final ModelAspectId[] aCloseResourceAspects = new ModelAspectId[] { ModelAspectId.CLOSE_RESOURCE_MODEL, ModelAspectId.RESOURCE_HEAP_METHOD_MODEL };

    // Cache local to one getResourceMatcher call, keyed by API name, so each API's close matcher
    // is built at most once per call.
    final Map<String, AbstractMethodMatcher<MultiAspectModelDescriptor>> apis2CloseMatchers = new HashMap<>();

    ResourceModelInterpreter.IResourceMethodFilter listener = new ResourceModelInterpreter.IResourceMethodFilter() {

      @Override
      public boolean filterResourceMethod( String api, @SuppressWarnings("rawtypes") Map properties ) {
        @SuppressWarnings("unchecked")
        AbstractMethodMatcher<MultiAspectModelDescriptor> closeModeler = apis2CloseMatchers.get(api);
        // The first time an API is seen, a builder restricted to it is made and turned into its
        // close matcher; later methods of that API reuse the cached matcher.
        if ( closeModeler == null ) {
          ResourceModelInterpreter.IResourceMethodFilter internalListener = new ResourceModelInterpreter.IResourceMethodFilter() {

            @Override
            public boolean filterResourceMethod( String api2, @SuppressWarnings("rawtypes") Map properties ) {
              // Compares the interpreter's API name with the API captured from the outer filter,
              // so only methods of that one API are accepted.
              return api2.equals(api);
            }
          };

          @SuppressWarnings({ "rawtypes", "unchecked" })
          IModelersBuilder modelBuilder
            = UModels.buildModel(buildinModels, getInterpreter(internalListener), new ExactMatcher( api));
          applyModelsCustomization(modelBuilder,internalListener);

          closeModeler = UModels.getMultiAspectModeler(modelBuilder, aCloseResourceAspects, new ModelAspectId[]{} );
          apis2CloseMatchers.put(api, closeModeler);
        }
        // The close matcher is placed in the method's properties under "matcher", and the filter
        // always returns true.
        properties.put("matcher", closeModeler);
        return true;
      }
    };

    @SuppressWarnings({ "rawtypes", "unchecked" })
    IModelersBuilder modelBuilder = UModels.buildModel(buildinModels,
      getInterpreter(listener), getApiMatcher());
    applyModelsCustomization(modelBuilder,listener);

    // FORCEANALYSIS_METHOD is passed as the second aspect set, while the close modeler above gets
    // an empty one.
    return UModels.getMultiAspectModeler( modelBuilder,
                                          aOpenResourceAspects, new ModelAspectId[] { ModelAspectId.FORCEANALYSIS_METHOD });
  }

  @SuppressWarnings("rawtypes")
  protected IModelInterpreter getInterpreter(ResourceModelInterpreter.IResourceMethodFilter listener) {
    return new ResourceModelInterpreter(listener);
  }

  protected ISimpleMatcher getApiMatcher() {
    // By default every API is accepted.
    return TrueMatcher.INSTANCE;
  }

  @SuppressWarnings("rawtypes")
  protected void applyModelsCustomization(IModelersBuilder modelBuilder, ResourceModelInterpreter.IResourceMethodFilter listener) {
    // do nothing
  }
}
