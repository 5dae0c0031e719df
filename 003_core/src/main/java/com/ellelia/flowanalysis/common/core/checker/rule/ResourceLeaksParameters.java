/*
 * Builds the resource-leak checker's parameters from test-configuration preferences. The
 * constructor walks the API preference key with an ApiInfoVisitor. For each active API, every
 * customization collects that API's method table, stamped with the API name and its termination
 * flag; for predefined APIs, the flag is recorded by id in a shared map. Later,
 * applyModelsCustomization turns the collected methods into ResourceMethodDescriptor models, and
 * the interpreter from getInterpreter checks that map before its default. addParametersToMap
 * copies the same preference values into a parameter map.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.ULValueConstraintParser;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.ResourceModelInterpreter;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceLeaksParameters extends ResourceParameters {

  /**
   * Filled only by visitPredefinedApi, keyed by API id, and read by the interpreter through a
   * model's "API" property. A present entry overrides the interpreter's default termination
   * setting.
   */
  protected final Map<String, Boolean> _dontReportAtTerminationMap = new HashMap<>();
  /**
   * Built once by the constructor's visitor walk and reused by getApiMatcher and
   * shouldProcessMemoryResource.
   */
  private final ISimpleMatcher _apiMatcher;
  private final ModelMethodsCustomization[] _customizations;
  private final String _apiPreferencesKey;
  /**
   * shouldProcessMemoryResource handles memory resources only when the API matcher accepts this
   * identifier.
   */
  public final static String CPP_MEMORY_LEAKS_API = "MEMCPP";

  /**
   * Holds one aspect's methods across all active APIs. Subclasses choose the preference key that
   * holds the method table for an API index. collectApiMethods runs during the outer constructor
   * and must come before apply, which reads _methods.
   */
  public abstract static class ModelMethodsCustomization {

    private final ModelAspectId _aspect;
    /**
     * Only appended to and never cleared, so each collectApiMethods call adds its methods to those
     * already held.
     */
    private final List<IElementInfo> _methods = new ArrayList<>();

    protected ModelMethodsCustomization(ModelAspectId aspect) {
      _aspect = aspect;
    }

    abstract protected String getPreferencesKey(int apiIndex);

    /**
     * Passes the collected methods to UElementInfo.addModelsFromPreferenceStore together with a
     * factory. The factory converts each method info into a descriptor for this aspect.
     */
    void apply(IModelersBuilder modelBuilder, ResourceModelInterpreter.IResourceMethodFilter listener, final ResourceLeaksParameters parameters) {
      UElementInfo.addModelsFromPreferenceStore(
        _methods,
        modelBuilder,
        FAExtensions.getXmlModelElementFactory(),
        new UElementInfo.ICustomMethodDescriptorFactory() {

          @Override
          public IModelDescriptor create(ElementInfo methodInfo) {
            Map<String, String> properties = new HashMap<>();
            String name = methodInfo.getProperty("apiName").getValue();
            // "apiName" and the termination flag are the properties stamped onto each method by
            // collectApiMethods.
            boolean dontReportAtTermination = methodInfo.getProperty("dontReportAtApplicationTermination").booleanValue();
            String lValueConstraint = methodInfo.getProperty("retValueConstraint").getValue();
            // The listener may add its own entries to properties. If it rejects the API name, null
            // is returned instead of a descriptor.
            if (!listener.filterResourceMethod(name, properties))
              return null;
            // These entries are written after the listener's, so they replace any of its values
            // under the same keys. "API" is the key the overriding interpreter uses to look in
            // _dontReportAtTerminationMap.
            properties.put("API", name);
            properties.put("API_NOTE", name);
            properties.put("resourceIsMemory", Boolean.toString(true));
            // The returned value and this object get the parameters' affected descriptor
            // (DEREF_AFFECTED unless a subclass overrides it) only when the method info says they
            // are affected; otherwise they get NOT_AFFECTED.
            return new ResourceMethodDescriptor(
              _aspect,
              UElementInfo.getParametersDescriptorsProvider(methodInfo, parameters.getAffectedDescriptor()),
              methodInfo.affectsReturnedValue() ? parameters.getAffectedDescriptor() : IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
              methodInfo.affectsThisObject() ? parameters.getAffectedDescriptor() : IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
              ULValueConstraintParser.valueOf(lValueConstraint, true),
              properties,
              dontReportAtTermination,
              true, methodInfo.getValueReturnWhenResourceIsOpen());
          }

        });
    }

    /**
     * Reads the subclass's preference string for this API index, decodes it into method infos,
     * stamps each one with the API's name and termination flag, and appends them to _methods.
     */
    final void collectApiMethods(int apiIndex, IElementInfo apiInfo) {
      String preferencesKey = getPreferencesKey(apiIndex);
      String preferencesValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(preferencesKey);
      List<IElementInfo> methods = UTableViewer.decodePrefStoreDescriptor(preferencesValue, true);
      String apiName = apiInfo.getProperty("name").getValue();
      // Stored as a raw string here; the descriptor factory in apply reads it back with
      // booleanValue.
      String dontReportAtTermination = apiInfo.getProperty("dontReportAtApplicationTermination").getValue();
      for (Iterator<IElementInfo> iterator = methods.iterator(); iterator.hasNext();) {
        // The cast requires every decoded entry to be an ElementInfo; any other type throws
        // ClassCastException.
        ElementInfo methodInfo = (ElementInfo)iterator.next();
        methodInfo.setProperty("apiName", apiName);
        methodInfo.setProperty("dontReportAtApplicationTermination", dontReportAtTermination);
      }
      _methods.addAll(methods);
    }

  }

  public ResourceLeaksParameters(
    boolean thirdPartyMethodsStoreAny,
    boolean dontReportLeakAtApplicationTermination,
    ModelMethodsCustomization[] customizations,
    String apiPreferencesKey) {
    super(thirdPartyMethodsStoreAny, dontReportLeakAtApplicationTermination);
    // Must be assigned before the visitor walk below, because ApiInfoVisitor loops over
    // _customizations while the constructor is still running.
    _customizations = customizations;
    _apiPreferencesKey = apiPreferencesKey;
    // Preferences are read here, so the collected methods and the termination map reflect the
    // configuration at construction time.
    _apiMatcher = UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher(
      apiPreferencesKey,
      new ApiInfoVisitor());
  }

  @Override
  protected IModelInterpreter getInterpreter(ResourceModelInterpreter.IResourceMethodFilter listener) {
    return new ResourceModelInterpreter(listener) {
      @Override
      protected boolean getDontReportAtApplicationTermination(Map properties) {
        // A null result means no predefined API recorded a flag for this API, so the inherited
        // default decides.
        Boolean value = _dontReportAtTerminationMap.get(properties.get("API"));
        if (value != null)
          return value.booleanValue();
        return super.getDontReportAtApplicationTermination(properties);
      }
    };
  }

  /**
   * Copies the API key's raw value, plus each customization's method-table key for every active
   * API, so the map carries the same preference values the constructor read. The matcher returned
   * by the walk is discarded.
   */
  public void addParametersToMap(final ParameterizableMap paramsMap) {
    paramsMap.setStringValue(_apiPreferencesKey, FAGlobalProperties.INSTANCE.getTestConfigPropertyString(_apiPreferencesKey));
    UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher(_apiPreferencesKey, new UTableViewer.IApiInfoVisitor() {

      @Override
      public void visitActiveApi(IElementInfo apiInfo, int apiIndex) {
        for (int i=0; i<_customizations.length; ++i) {
          String key = _customizations[i].getPreferencesKey(apiIndex);
          paramsMap.setStringValue(
            key,
            FAGlobalProperties.INSTANCE.getTestConfigPropertyString(key));
        }
      }

      @Override
      public void visitPredefinedApi(IElementInfo apiInfo) {
      }
    });
  }

  @Override
  protected ISimpleMatcher getApiMatcher() {
    return _apiMatcher;
  }

  @Override
  protected void applyModelsCustomization(IModelersBuilder modelBuilder, ResourceModelInterpreter.IResourceMethodFilter listener) {
    // Customizations are applied in array order, each with this object as the source of the
    // affected descriptor.
    for (int i = 0; i < _customizations.length; ++i)
      _customizations[i].apply(modelBuilder, listener, this);
  }

  @Override
  public boolean shouldProcessMemoryResource() {
    // Both conditions are required: a memory descriptor must exist and the configured APIs must
    // include CPP_MEMORY_LEAKS_API.
    return getMemoryDescriptor() != null && _apiMatcher.matches(CPP_MEMORY_LEAKS_API);
  }

  /**
   * Used for parameters, the returned value and this object in every descriptor built by apply.
   * Subclasses may override it.
   */
  protected IMethodDescriptor.LValueDescriptor getAffectedDescriptor() {
    return IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED;
  }

  private final class ApiInfoVisitor implements UTableViewer.IApiInfoVisitor {
    @Override
    public void visitActiveApi(IElementInfo apiInfo, int apiIndex) {
      for (int i=0; i<_customizations.length; ++i)
        _customizations[i].collectApiMethods(apiIndex, apiInfo);
    }

    @Override
    public void visitPredefinedApi(IElementInfo apiInfo) {
      String value = apiInfo.getProperty("dontReportAtApplicationTermination").getValue();
      // Only predefined APIs with an explicit value get an entry. Boolean.valueOf yields true only
      // for "true", ignoring case, so any other text stores false.
      if (value != null) {
        _dontReportAtTerminationMap.put(apiInfo.getId(), Boolean.valueOf(value)); //$NON-NLS-1$
      }
    }
  }

}
