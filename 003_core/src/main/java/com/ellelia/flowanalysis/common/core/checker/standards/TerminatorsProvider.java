/*
 * Builds a model builder once, in the constructor, from model definition streams plus custom
 * terminator methods listed in the supplied properties. It then lazily derives a matcher and
 * arrays of terminator methods from that builder and caches them. Custom APIs come from the
 * terminators API group preference, and each active custom API's index selects a properties key
 * holding its method list. Every getter reads _modelBuilder, so readInputStreams must finish
 * first, which the constructor ensures.
 */
package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.core.rules.ITerminatorsProvider;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.DummyModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptorFactory;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelRedefinitionException;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Provides methods for accessing defined terminators models.
 * 
 */
public class TerminatorsProvider implements ITerminatorsProvider
{
  /**
   * Looked up during construction by custom API index to find each API's encoded terminator method
   * list.
   */
  private final Properties             _properties;
  
  /**
   * Assigned once in readInputStreams and never replaced afterwards.
   */
  private ModelersBuilder<IModelDescriptor> _modelBuilder;
  
  /**
   * Lazy caches filled on the first getter call; null means not yet computed.
   */
  private ModelMethod[] _debugTerminators = null;
  private ModelMethod[] _terminators      = null;
  
  /**
   * Built on the first getTerminatorsMatcher call and returned unchanged afterwards.
   */
  private AbstractMethodMatcher<IModelDescriptor> _terminatorsMatcher = null;
  
  public TerminatorsProvider(final InputStream[] modelInputStreams, Properties properties) {
    _properties = properties;
    readInputStreams(modelInputStreams);
  }
  
  @Override
  public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher() {
    if (_terminatorsMatcher == null) {
      // Created once per matcher build and shared by every method the factory classifies as a
      // debug or thread terminator.
      final ModelMethodDescriptor debugTerminatorDescriptor =
          new ModelMethodDescriptor(ModelAspectId.DEBUG_TERMINATOR_MODEL, false, false);
            
      final ModelMethodDescriptor threadTerminator = new ModelMethodDescriptor(ModelAspectId.THREAD_TERMINATOR_MODEL, false, false); 
      
      _terminatorsMatcher = _modelBuilder.getModeler(new IModelDescriptorFactory<IModelDescriptor>() {
        @Override
        public IModelDescriptor createDescriptor(IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap) {
          // Aspects are checked in priority order, so a method defined with both TERMINATOR and
          // DEBUG_TERMINATOR aspects gets TERMINATOR_DESCRIPTOR; null is returned when none of the
          // three aspects is present.
          IModelDescriptor aspectDescriptor = descriptorsMap.get(ModelAspectId.TERMINATOR_MODEL);
          
          if (aspectDescriptor != null) {
            return ModelMethodDescriptor.TERMINATOR_DESCRIPTOR;
          }
          
          aspectDescriptor = descriptorsMap.get(ModelAspectId.DEBUG_TERMINATOR_MODEL);
          
          if (aspectDescriptor != null) {
            return debugTerminatorDescriptor;
          }
          
          aspectDescriptor = descriptorsMap.get(ModelAspectId.THREAD_TERMINATOR_MODEL); 
          
          if (aspectDescriptor != null) {
            return threadTerminator; 
          }
          
          return null;
        }
      });
    }
    
    return _terminatorsMatcher;
  }
  
  @Override
  public IModelMethod[] getDebugTerminators() {
    if (_debugTerminators == null) {
      // The builder is asked only while the cache is null, so a null result is requested again on
      // the next call.
      _debugTerminators = (ModelMethod[]) _modelBuilder.getDefinedModelMethods(ModelAspectId.DEBUG_TERMINATOR_MODEL);
    }
    
    return (IModelMethod[]) _debugTerminators;
  }
  
  @Override
  public IModelMethod[] getTerminators() {
    if (_terminators == null) {
      _terminators = (ModelMethod[]) _modelBuilder.getDefinedModelMethods(ModelAspectId.TERMINATOR_MODEL);
    }
    
    return (IModelMethod[]) _terminators;
  }
  
  private void readInputStreams(InputStream[] modelInputStreams) {
    final List<IElementInfo> elements = new ArrayList<IElementInfo>();
    
    // Predefined APIs are ignored here, and only active custom ones reach visitActiveApi; an id
    // such as "custom_3" yields index 3, which picks the preference key for that API. Disabled
    // entries are not skipped while decoding, and later become inactive patterns.
    ISimpleMatcher groupMatcher = UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher("com.ellelia.xtest.checker.flowanalysis.terminators.apis", new UTableViewer.IApiInfoVisitor() { //$NON-NLS-1$
      
      @Override
      public void visitPredefinedApi(IElementInfo apiInfo) {
      // do not visit predefined apis
      }
      
      @Override
      public void visitActiveApi(IElementInfo apiInfo, int apiIndex) {
        elements.addAll(UTableViewer.decodePrefStoreDescriptor(_properties.getProperty(UFlowAnalysisPreferences.getTerminatorsMethodsPreferencesKey(apiIndex)), false));
      }
    });
    
    // All three aspects get interpreters, so the streams may define plain, debug or thread
    // terminators.
    IModelInterpreter[] interpreters = UModelInterpreter.getModelInterpreters(new ModelAspectId[] {
      ModelAspectId.TERMINATOR_MODEL,
      ModelAspectId.DEBUG_TERMINATOR_MODEL,
      ModelAspectId.THREAD_TERMINATOR_MODEL       
    });
    
    // The group matcher holds the ids of predefined APIs that are turned on and off.
    _modelBuilder = new ModelersBuilder<IModelDescriptor>(interpreters, groupMatcher);
    
    // Stream definitions are registered before custom methods, so a clash surfaces as
    // ModelRedefinitionException in the loop below.
    UModels.readModelDefinitions(_modelBuilder, modelInputStreams);
    
    MatchedMethodPattern[] customMethods = UTableViewer.createMatchedMethodPatternsFromPrefStoreDescriptor(elements);
    
    for (int i = 0; i < customMethods.length; i++) {
      try {
        // Custom methods are always registered as plain terminators, never as debug or thread
        // ones; a redefinition is logged and the remaining methods are still added.
        _modelBuilder.addMethod(customMethods[i], new DummyModelDescriptor(ModelAspectId.TERMINATOR_MODEL));
      } catch (ModelRedefinitionException e) {
        Logger.INSTANCE.error(e);
      }
    }
  }
}
