/*
 * Turns XML method models into method matchers, one per model aspect. getModelers gathers XML
 * input streams from every registered language model provider and reads them into a
 * ModelersBuilder. That builder is set up with the interpreters for the requested aspects and a
 * groups matcher. An optional visitor may then adjust the builder, and finally one matcher is
 * requested per aspect. Providers live in one static list shared by every caller, so streams come
 * only from providers registered at the time of the call. Other helpers merge per-aspect
 * descriptors into one descriptor, apply customizations to a builder, read field models and create
 * XML model types.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.IModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.xtest.common.IVisitor;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;
import com.ellelia.xtest.common.xml.LoggingSaxErrorHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class UModels {

  /**
   * Only static helpers are offered, so no instance is ever created.
   */
  private UModels() {}

  @SuppressWarnings("unchecked")
  public static <T> AbstractMethodMatcher<T> getModeler(ModelAspectId aspect) {
    // Wraps the single aspect in an array, passes no visitor and empty parameters, and returns the
    // only element of the resulting array.
    return (AbstractMethodMatcher<T>)getModelers(new ModelAspectId[] {aspect}, null, Collections.emptyMap())[0];
  }

  public static <T extends IModelDescriptor> AbstractMethodMatcher<T> getModeler(
      ModelAspectId aspect,
      ParameterizableMap parameters) {
    // The parameters reach the model providers as the plain map returned by getMap().
    @SuppressWarnings("unchecked")
    AbstractMethodMatcher<T>[] matchers =
        (AbstractMethodMatcher<T>[])getModelers(
            new ModelAspectId[] {aspect},
            null,
            parameters.getMap()
        );
    return matchers[0];
  }

  @SuppressWarnings("unchecked")
  public static <T> AbstractMethodMatcher<T> getModeler(ModelAspectId aspect, ISimpleMatcher groupsMatcher) {
    // Same as the single-aspect form, but the given groups matcher goes to the ModelersBuilder
    // instead of TrueMatcher.INSTANCE.
    return (AbstractMethodMatcher<T>)getModelers(new ModelAspectId[] {aspect}, null, Collections.emptyMap(), groupsMatcher)[0];
  }

  @SuppressWarnings("rawTypes")
  public static AbstractMethodMatcher[] getModelers(ModelAspectId[] aspects) {
    return getModelers(aspects, null, Collections.emptyMap());
  }

  @SuppressWarnings("unchecked")
  public static <T extends IModelDescriptor> AbstractMethodMatcher<T> getModeler(
      ModelAspectId aspect,
      IVisitor<IModelersBuilder<T>> visitor,
      Map<String, Object> params) {
    return UModels.getModelers(
        new ModelAspectId[] {aspect},
        visitor,
        params)[0];
  }

  public static <T extends IModelDescriptor> AbstractMethodMatcher<T>[] getModelers(
      ModelAspectId[] aspects,
      IVisitor<IModelersBuilder<T>> visitor,
      Map<String, Object> params) {
    // Without an explicit groups matcher, TrueMatcher.INSTANCE is used.
    return getModelers(aspects, visitor, params, TrueMatcher.INSTANCE);
  }

  @SuppressWarnings("unchecked")
  public static <T extends IModelDescriptor> AbstractMethodMatcher<T>[] getModelers(
      ModelAspectId[] aspects,
      IVisitor<IModelersBuilder<T>> visitor,
      Map<String, Object> params,
      ISimpleMatcher<?> groupsMatcher) {
    // Streams from all providers are combined, so a method defined by several providers reaches
    // the same builder.
    InputStream[] streams = getXmlModels(aspects, params);
    // The interpreters are chosen from the aspects, so only the requested aspects are interpreted
    // from the XML.
    IModelersBuilder<T> builder = buildModel(
        streams,
        UModelInterpreter.getModelInterpreters(aspects), groupsMatcher);
    // The visitor runs after all definitions are read but before any matcher is requested, so
    // whatever it adds to or changes in the builder is reflected in the matchers.
    if (visitor != null) {
      visitor.visit(builder);
    }
    // The result keeps the order of the aspects array: for aspects {A, B}, result[0] is A's
    // matcher and result[1] is B's.
    AbstractMethodMatcher[] result = new AbstractMethodMatcher[aspects.length];
    for (int i = 0; i < aspects.length; i++) {
      result[i] = builder.getModeler(aspects[i]);
    }
    return (AbstractMethodMatcher<T>[])result;
  }

  public static <T extends IModelDescriptor> AbstractMethodMatcher<T> getModeler(
      IModelersBuilder<T> modelBuilder,
      ModelAspectId[] aspects) {
    // Builds a single matcher whose descriptor for each method is the first non-null descriptor
    // found in aspects order. For aspects {A, B} and a method with descriptors for B only, B's
    // descriptor is used. With none of them present, null is returned.
    return modelBuilder.getModeler(new IModelDescriptorFactory() {

      @SuppressWarnings("unchecked")
      @Override
      public IModelDescriptor createDescriptor(IModelMethod method, Map descriptorsMap) {
        for (ModelAspectId aspect : aspects) {
          IModelDescriptor aspectDescriptor = (IModelDescriptor)descriptorsMap.get(aspect);
          if (aspectDescriptor != null) {
            return aspectDescriptor;
          }
        }
        return null;
      }
    });
  }

  // ---------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  public static <T> AbstractMethodMatcher<T> getModeler(
      InputStream modelStream,
      ModelAspectId aspect,
      String attributeName) {
    // Reads only the given stream, without provider streams. A SimpleModelAspectInterpreter takes
    // the value of attributeName for the single aspect, and the groups matcher defaults to
    // TrueMatcher.INSTANCE.
    return (AbstractMethodMatcher<T>)buildModel(
        new InputStream[] {modelStream},
        new SimpleModelAspectInterpreter(aspect, attributeName)).getModeler(aspect);
  }

  public static <T extends IModelDescriptor> AbstractMethodMatcher<T> getModeler(
      IModelersBuilder<T> builder,
      ModelAspectId aspect,
      final T typeMatchedValue) {
    // The builder supplies the pattern-to-descriptor map, and UMethodMatcher builds the matcher
    // from it together with typeMatchedValue.
    return builder.getModeler(aspect, new IMethodMatcherFactory<T>() {

      @Override
      public AbstractMethodMatcher<T> createMethodMatcher(Map<MatchedMethodPattern, T> methods) {
        return UMethodMatcher.createMethodMatcher(methods, typeMatchedValue);
      }
    });
  }

  // ---------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  public static AbstractMethodMatcher<MultiAspectModelDescriptor> getMultiAspectModeler(
      IModelersBuilder<MultiAspectModelDescriptor> modelBuilder,
      final ModelAspectId[] aModelAspects,
      final ModelAspectId[] aProperties) {
    // Splits each method's descriptors in two. Aspects listed in aProperties that have a
    // descriptor become set bits at their ordinal, and their descriptors are dropped. Descriptors
    // of the other aModelAspects are kept in a map. Example: descriptors for A, B and P,
    // aProperties {P}, aModelAspects {A, B, P} gives bit P and map {A, B}.
    return modelBuilder.getModeler(
        new IModelDescriptorFactory<MultiAspectModelDescriptor>() {

          @Override
          public MultiAspectModelDescriptor createDescriptor(
              IModelMethod method,
              Map<ModelAspectId, IModelDescriptor> descriptorsMap) {
            BitSet properties = new BitSet();
            for (ModelAspectId property : aProperties) {
              if (descriptorsMap.get(property) != null) {
                properties.set(property.ordinal());
              }
            }
            // The capacity is the count of descriptors left once the properties found are removed,
            // which is the most the map can receive.
            Map<ModelAspectId, IModelDescriptor> descriptors =
                UCollection.createHashMap(descriptorsMap.size() - properties.cardinality());
            for (int i = 0; i < aModelAspects.length; i++) {
              // An aspect that is also a property present for this method is skipped, so each
              // aspect ends up either as a bit or as a map entry, never both.
              if (properties.get(aModelAspects[i].ordinal())) {
                continue;
              }
              IModelDescriptor descriptor = descriptorsMap.get(aModelAspects[i]);
              if (descriptor != null) {
                descriptors.put(aModelAspects[i], descriptor);
              }
            }
            // A method with no kept descriptor and no property gets null instead of an empty
            // descriptor.
            if (descriptors.isEmpty() && properties.isEmpty()) {
              return null;
            }
            return new MultiAspectModelDescriptor(descriptors, properties);
          }
        });
  }

  // ---------------------------------------------------------------------------

  public static <T extends IModelDescriptor> IModelersBuilder<T> buildModel(
      InputStream[] aXmlModelUrls,
      IModelInterpreter interpreter, ISimpleMatcher<?> groupsMatcher) {
    // A single interpreter is wrapped into an array, and the given groups matcher is kept.
    ModelersBuilder<T> modelBuilder = new ModelersBuilder(new IModelInterpreter[] {interpreter},
        groupsMatcher);
    readModelDefinitions(modelBuilder, aXmlModelUrls);
    return modelBuilder;
  }

  public static <T extends IModelDescriptor> IModelersBuilder<T> buildModel(
      InputStream[] aXmlModelUrls,
      IModelInterpreter[] aInterpreters) {
    // No groups matcher is given here, so TrueMatcher.INSTANCE is used.
    ModelersBuilder<T> modelBuilder = new ModelersBuilder(aInterpreters, TrueMatcher.INSTANCE);
    readModelDefinitions(modelBuilder, aXmlModelUrls);
    return modelBuilder;
  }

  private static <T extends IModelDescriptor> IModelersBuilder<T> buildModel(
      InputStream[] aXmlModelUrls,
      IModelInterpreter[] interpreters,
      ISimpleMatcher<?> groupsMatcher) {
    // Private variant used by getModelers, taking both an interpreter array and a groups matcher.
    ModelersBuilder<T> modelBuilder = new ModelersBuilder(interpreters, groupsMatcher);
    readModelDefinitions(modelBuilder, aXmlModelUrls);
    return modelBuilder;
  }

  public static <T extends IModelDescriptor> IModelersBuilder<T> buildModel(
      InputStream[] xmlModelStreams,
      IModelInterpreter interpreter) {
    return buildModel(xmlModelStreams, new IModelInterpreter[] {interpreter});
  }

  // ---------------------------------------------------------------------------

  public static <T extends IModelDescriptor> void readModelDefinitions(
      IModelersBuilder<T> modelBuilder,
      InputStream[] aModelInputStreams) {
    // An empty array returns at once without creating a reader, leaving the builder as it was.
    if (aModelInputStreams.length == 0) {
      return;
    }

    // The reader parses the streams and feeds each definition into modelBuilder; SAX errors go to
    // a LoggingSaxErrorHandler.
    ModelXmlReader modelReader =
        new ModelXmlReader(new LoggingSaxErrorHandler(true), modelBuilder);
    modelReader.read(aModelInputStreams);
  }

  // ---------------------------------------------------------------------------

  public static <T extends IModelDescriptor> void applyCustomizationToModelersBuilder(
      MatchedMethodPattern[] modelMethods,
      IModelersBuilder<T> modelersBuilder,
      IModelDescriptor methodDescriptor) {
    // Inactive patterns switch off an already defined method, and active patterns are added with
    // the shared methodDescriptor.
    ModelMethod[] definedModelMethods = modelersBuilder.getDefinedModelMethods();
    for (MatchedMethodPattern modelMethod : modelMethods) {
      if (!modelMethod.isActive()) {
        for (ModelMethod definedModelMethod : definedModelMethods) {
          // A match uses declaring type, name and parameter count only, so overloads with the same
          // number of parameters are treated as the same method.
          if (UObject.equals(
              definedModelMethod.getDeclaringType(),
              modelMethod.getDeclaringType()) &&
              definedModelMethod.getName().equals(modelMethod.getName()) &&
              definedModelMethod.getNumberOfParameters() == modelMethod.getNumberOfParameters()) {
            definedModelMethod.setActive(false);
            // Only the first matching defined method is deactivated.
            break;
          }
        }
      } else {
        try {
          // A pattern that raises ModelRedefinitionException is skipped, and the remaining
          // patterns are still processed.
          modelersBuilder.addMethod(modelMethod, methodDescriptor);
        } catch (ModelRedefinitionException e) {}
      }
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * Creates new type for models.
   *
   * @return new type for modeling
   */
  public static XmlModelType createModelType(String fullyQualifiedName,
      String[] inSubclassesMethodNames, String[] notInSubclassesMethodNames) {
    return new XmlModelType(fullyQualifiedName, inSubclassesMethodNames, notInSubclassesMethodNames);
  }

  // ---------------------------------------------------------------------------

  public static XmlModelType createModelType(String sFullyQualifiedName) {
    return new XmlModelType(sFullyQualifiedName);
  }

  // ---------------------------------------------------------------------------

  private static final String _DOT_NET_CTOR = ".ctor";

  /**
   * Verifies if a method has constructor name criteria - method name equal to a name of the declaring
   * type.
   *
   * @param declaringType - type, usually the method owner. May be null.
   * @param sMethodName - name of the method
   * @return <tt>true</tt> if the method's name is equal to the name of the declaring type or if the
   *         name is .ctor; <tt>false</tt> otherwise or for null <tt>declaringType</tt>
   */
  public static boolean isConstructor(IModelType declaringType, String sMethodName) {
    // When declaringType is non-null, sMethodName is dereferenced, so it must not be null. A null
    // declaringType returns false before the name is examined.
    return declaringType != null &&
        (sMethodName.equals(declaringType.getName()) || _DOT_NET_CTOR.equals(sMethodName));
  }

  public static IModelMemberMatcher createFieldMatcher(InputStream fieldsModel) {
    // IModelInterpreter.EMPTY is used because only field definitions are needed from this stream,
    // and only the fields modeler is returned.
    IModelersBuilder fieldModelsBuilder =
        new ModelersBuilder<>(IModelInterpreter.EMPTY);
    readModelDefinitions(fieldModelsBuilder, new InputStream[] {fieldsModel});
    return fieldModelsBuilder.getFieldsModeler();
  }

  // ---------------------------------------------------------------------------

  public static InputStream[] getXmlModels(ModelAspectId[] aspects, Map<String, Object> parameters) {
    // Streams are appended in provider registration order, each provider's in the order it returns
    // them.
    Collection<InputStream> result = new ArrayList<InputStream>();
    for (ILanguageModelProvider provider : getAllModelProviders()) {
      result.addAll(Arrays.asList(provider.getXmlModels(aspects, parameters)));
    }
    return result.toArray(new InputStream[result.size()]);
  }

  // ---------------------------------------------------------------------------

  public static Class<? extends TaintedDataCategory>[] getTaintedDataCategoryEnums() {
    // A set drops duplicates when several providers return the same enum class, and null results
    // are skipped. The order of the returned array is not defined.
    Collection<Class<? extends TaintedDataCategory>> taintedDataCategoryEnumsSet = new HashSet<>();
    for (ILanguageModelProvider provider : getAllModelProviders()) {
      Class<? extends TaintedDataCategory> categoryEnum = provider.getTaintedDataCategoryEnum();
      if (categoryEnum != null) {
        taintedDataCategoryEnumsSet.add(categoryEnum);
      }
    }
    return taintedDataCategoryEnumsSet.toArray(new Class[taintedDataCategoryEnumsSet.size()]);
  }

  // ---------------------------------------------------------------------------

  public static InputStream[] getXmlModels(ModelAspectId[] aspects) {
    return getXmlModels(aspects, Collections.<String, Object>emptyMap());
  }

  // ---------------------------------------------------------------------------

  public static InputStream[] getXmlModels(ModelAspectId aspect) {
    return getXmlModels(new ModelAspectId[] {aspect}, Collections.<String, Object>emptyMap());
  }

  // ---------------------------------------------------------------------------

  public static LanguageTaintedDataModelFactory getTaintedDataModelFactory(
      ISimpleMatcher groupMatcher) {
    // The first provider, in registration order, that returns a non-null factory wins. If none
    // does, null is returned.
    for (ILanguageModelProvider provider : getAllModelProviders()) {
      LanguageTaintedDataModelFactory result = provider.createTaintedDataModelFactory(groupMatcher);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------

  public static void clearModelProviders() {
    // After this, getXmlModels and the other lookups find no providers until new ones are
    // registered.
    _ALL_PROVIDERS.clear();
  }

  // ---------------------------------------------------------------------------

  public static synchronized void registerModelProvider(ILanguageModelProvider provider) {
    // At most one provider per concrete class is kept. A second instance of an already registered
    // class is ignored, even if it is set up differently.
    if (!_ALL_PROVIDERS.stream().anyMatch(element -> element.getClass().equals(provider.getClass()))) {
      _ALL_PROVIDERS.add(provider);
    }
  }

  // ---------------------------------------------------------------------------

  static Collection<ILanguageModelProvider> getAllModelProviders() {
    // The shared list itself is returned, so callers see later registrations and clearing.
    return _ALL_PROVIDERS;
  }

  // ---------------------------------------------------------------------------

  private final static Collection<ILanguageModelProvider> _ALL_PROVIDERS = new ArrayList<>();
}
