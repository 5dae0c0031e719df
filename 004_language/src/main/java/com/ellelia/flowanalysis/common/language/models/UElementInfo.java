/*
 * Turns method-model entries (type name, method name, affected parameters, active flag) into
 * method matchers and registered model descriptors. The composeMethodMatcher overloads build plain
 * matchers directly from entries. addModelsFromPreferenceStore walks the entries, skips inactive
 * ones, and for each asks a factory callback for a descriptor that addMethod registers on a
 * modelers builder. The aspect-specific composers create a builder, register their entries through
 * it with their own factory, and then read back the modeler for that aspect. Affected parameters
 * arrive as text and are parsed into a BitSet of zero-based positions.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.MethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.MethodNameMatcher;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class UElementInfo {

  private UElementInfo() {
      // prevents instantiation
  }

  /**
   * Callback that addMethod uses to turn one entry into a descriptor; returning null makes
   * addMethod skip registration for that entry while still reporting success.
   */
  public interface ICustomMethodDescriptorFactory {

      public IModelDescriptor create(ElementInfo methodInfo);
  }

  /**
   * With no method name, this warns and returns a name matcher over an empty name array. With a
   * type name, which may be a qualified name or '*', it returns a type-scoped matcher that also
   * records whether subclass definitions count. Otherwise it returns a matcher on the method name
   * alone.
   */
  public static AbstractMethodMatcher composeMethodMatcher(ElementInfo descriptor) {
      final String sRelatedTypeName = descriptor.getTypeName().getValue();
      final String sMethodName = descriptor.getMethodName().getValue();
      if (sMethodName == null) {
          // no method name - nothing to track
          Logger.INSTANCE.warn("Failed to create method matcher based on model element: " + descriptor.toString());
          return new MethodNameMatcher<>(new String[0]);
      }
      if (sRelatedTypeName != null) {
          // type name could be fully qualified name or '*'
          final XmlModelType type = new XmlModelType(sRelatedTypeName);
          type.addMethod(sMethodName, descriptor.shouldCheckDefinitionsInSubclasses());
          return new MethodMatcher(new IModelType[] {type});
      }
      // if type name is not set, new matcher based on method name is created
      return new MethodNameMatcher<>(new String[] {sMethodName});
  }

  public static AbstractMethodMatcher composeMethodMatcher(ElementInfo[] descriptors) {
      final List<AbstractMethodMatcher> methodMatchers = new ArrayList<AbstractMethodMatcher>();
      // Entries without a method name are dropped here before composing, so unlike the
      // single-entry overload they produce no warning; the rest are OR-combined.
      for (int i = 0; i < descriptors.length; i++) {
          final ElementInfo methodEntity = descriptors[i];
          if (methodEntity.getMethodName().getValue() != null) {
              AbstractMethodMatcher matcher = composeMethodMatcher(methodEntity);
              methodMatchers.add(matcher);
          }
      }
      return CompositeOrMethodMatcher.create(methodMatchers.toArray(new AbstractMethodMatcher[0]));
  }

  public static AbstractMethodMatcher composeMethodMatcher(Collection<IElementInfo> descriptors) {
      // Every element must really be an ElementInfo, otherwise copying into the ElementInfo array
      // throws ArrayStoreException.
      return composeMethodMatcher(descriptors.toArray(new ElementInfo[descriptors.size()]));
  }

  /**
   * Compose the MethodMatcher for given aspect
   * @param aspect Model aspect for which MethodMatcher is created
   * @param methodsInfos contains model informations
   * @param category category of model
   * @param sCategoryMessage the error message
   * @param modelElementFactory factory of model elements
   * @return the composed matcher
   */
  public static AbstractMethodMatcher composeMethodMatcher(final ModelAspectId aspect, List<IElementInfo> methodsInfos, final TaintedDataCategory category, final String sCategoryMessage, IXmlModelElementFactory modelElementFactory) {
      // The builder starts with the EMPTY interpreter; entries are registered through the factory
      // below, then the modeler for the given aspect is read back.
      final IModelersBuilder<TaintedDataMethodDescriptor> builder = new ModelersBuilder<TaintedDataMethodDescriptor>(IModelInterpreter.EMPTY);
      addModelsFromPreferenceStore(methodsInfos, builder, modelElementFactory, new ICustomMethodDescriptorFactory() {

          @Override
          public IModelDescriptor create(ElementInfo methodInfo) {
              // Each entry becomes a tainted-data descriptor that carries the shared category and
              // message; the entry's affected-parameter text decides which parameters are marked.
              return new TaintedDataMethodDescriptor(aspect, getParametersDescriptorsProvider(methodInfo), methodInfo.affectsReturnedValue(), methodInfo.affectsThisObject(), category, sCategoryMessage, null);
          }
      });
      return builder.getModeler(aspect);
  }

  public static AbstractMethodMatcher<CorrectValueMethodDescriptor> composeCorrectValueMethodMatcher(final ModelAspectId aspect, List<IElementInfo> methodsInfos,
      IXmlModelElementFactory modelElementFactory) {
      IModelersBuilder<CorrectValueMethodDescriptor> builder = new ModelersBuilder<CorrectValueMethodDescriptor>(IModelInterpreter.EMPTY);
      addModelsFromPreferenceStore(methodsInfos, builder, modelElementFactory, new ICustomMethodDescriptorFactory() {

          @Override
          public IModelDescriptor create(ElementInfo methodInfo) {
              // The entry's 'constraint' property text is parsed into the constraint. Parameters
              // are marked empty, the returned value affected and this object not affected,
              // whatever the entry itself says.
              final PropertyInfo propertyInfo = methodInfo.getProperty("constraint");
              final ILValueConstraint constraint = ULValueConstraintParser.valueOf(propertyInfo.getValue(), false); // is required
              return new CorrectValueMethodDescriptor(aspect, IMethodDescriptor.LValueDescriptor.EMPTY, IMethodDescriptor.LValueDescriptor.AFFECTED,
                  IMethodDescriptor.LValueDescriptor.NOT_AFFECTED, new HashMap(), constraint);
          }
      });
      return builder.getModeler(aspect);
  }

  public static <T extends IModelDescriptor> void addModelsFromPreferenceStore(List<IElementInfo> methodInfos, IModelersBuilder<T> modelersBuilder, final ModelAspectId modelAspectId, IXmlModelElementFactory modelElementFactory) {
      addModelsFromPreferenceStore(methodInfos, modelersBuilder, modelElementFactory, new ICustomMethodDescriptorFactory() {

          @Override
          public IModelDescriptor create(ElementInfo methodInfo) {
              // Return-value and this-object flags are mapped to LValueDescriptor values through
              // MethodDescriptor.getLValueDescriptor.
              return new ModelMethodDescriptor(modelAspectId, getParametersDescriptorsProvider(methodInfo), MethodDescriptor.getLValueDescriptor(methodInfo.affectsReturnedValue()), MethodDescriptor.getLValueDescriptor(methodInfo.affectsThisObject()));
          }
      });
  }

  @SuppressWarnings({"unchecked"})
  public static <T extends IModelDescriptor> void addModelsFromPreferenceStore(Collection<IElementInfo> methodInfos, IModelersBuilder<T> modelersBuilder, IXmlModelElementFactory modelElementFactory, ICustomMethodDescriptorFactory factory) {
      for (Iterator<IElementInfo> iterator = methodInfos.iterator(); iterator.hasNext();) {
          ElementInfo element = (ElementInfo) iterator.next();
          // Inactive entries are skipped entirely and never reach the builder.
          if (!element.isActive()) {
              continue;
          }
          String sType = element.getTypeName().getValue();
          if(sType == null) {
              // The entry is cloned before its type is set to '*', so the caller's list keeps its
              // original entry; the type is then re-read from the clone.
              element = (ElementInfo) element.clone();
              element.setProperty("type", "*");
              sType = element.getTypeName().getValue();
          }

          try {
              if(sType != null) {
                  // A raw type of '*' registers the method twice: once untyped, with a null type,
                  // and once under the resolved type name.
                  if("*".equals(element.getTypeName().getRawValue())) {
                      if(!addMethod(element, null, modelersBuilder, modelElementFactory, factory)) {
                          Logger.INSTANCE.warn("Failed to add method model element: " + element.toString());
                      }
                  }
                  if(!addMethod(element, sType, modelersBuilder, modelElementFactory, factory)) {
                      Logger.INSTANCE.warn("Failed to add method model element: " + element.toString());
                  }
              } else {
                  if(!addMethod(element, null, modelersBuilder, modelElementFactory, factory)) {
                      Logger.INSTANCE.warn("Failed to add method model element: " + element.toString());
                  }
              }
          } catch (ModelRedefinitionException e) {
              // A redefinition conflict in one entry is only logged, and the loop goes on with the
              // next entry.
              Logger.INSTANCE.warn(e);
          }
      }
  }

  /**
   * Returns false only when the entry has no method name. A null descriptor from the factory still
   * returns true, without registering anything.
   */
  private static boolean addMethod(ElementInfo element, String type, IModelersBuilder modelersBuilder, IXmlModelElementFactory modelElementFactory, ICustomMethodDescriptorFactory factory) throws ModelRedefinitionException {
      final String methodName = element.getMethodName().getValue();
      if (methodName == null) {
          return false;
      }
      if (type != null) {
          // The typed path keys the pattern by type, name, parameter count and subclass flag, and
          // passes the type name on to the builder as well.
          MatchedMethodPattern modelMethod = modelElementFactory.getMethod(type, methodName, element.getParametersCount(), element.shouldCheckDefinitionsInSubclasses());
          final IModelDescriptor descriptor = factory.create(element);
          if (descriptor != null) {
              modelersBuilder.addMethod(modelMethod, descriptor, type);
          }
      } else {
          // The untyped path works on a clone with 'affects this object' cleared, so the untyped
          // descriptor never marks the receiver while the caller's entry keeps its flag; subclass
          // checking is forced off.
          element = (ElementInfo) element.clone();
          element.setAffectedThisObject(false);
          final MatchedMethodPattern modelMethod = modelElementFactory.getMethod(null, methodName, element.getParametersCount(), false);
          final IModelDescriptor descriptor = factory.create(element);
          if (descriptor != null) {
              modelersBuilder.addMethod(modelMethod, descriptor);
          }
      }
      return true;
  }

  public static IMethodDescriptor.ILValueDescriptorsProvider getParametersDescriptorsProvider(ElementInfo method) {
      final String sAffectedParameters = method.getAffectedParameters();
      // '*' marks every parameter as affected. Otherwise the text is a comma list of 1-based
      // positions, e.g. "1, 3" sets bits 0 and 2.
      if ("*".equals(sAffectedParameters)) {
          return UMethodDescriptor.ALL_AFFECTED;
      }
      return new MethodDescriptor.SimpleLValueDescriptorsProvider(
          MethodDescriptor.getLValueDescriptors(createBitSet(sAffectedParameters)));
  }

  public static IMethodDescriptor.ILValueDescriptorsProvider getParametersDescriptorsProvider(final ElementInfo method, final IMethodDescriptor.LValueDescriptor affectedDescriptor) {
      final IMethodDescriptor.ILValueDescriptorsProvider provider = getParametersDescriptorsProvider(method);
      // Positions the wrapped provider reports as AFFECTED come back as affectedDescriptor
      // instead; any other descriptor passes through unchanged. The lookup runs on every call and
      // nothing is cached.
      return new IMethodDescriptor.ILValueDescriptorsProvider() {
          private static final long serialVersionUID = -7861609881198793996L;

          @Override
          public IMethodDescriptor.LValueDescriptor getDescriptor(int position) {
              final IMethodDescriptor.LValueDescriptor descriptor = provider.getDescriptor(position);
              return descriptor == IMethodDescriptor.LValueDescriptor.AFFECTED ? affectedDescriptor : descriptor;
          }
      };
  }

  private static BitSet createBitSet(String sAffectedParameters) {
      final String[] asElements = sAffectedParameters.split(",");
      final BitSet bitSet = new BitSet();
      for (int i = 0; i < asElements.length; i++) {
          final String sTrimmed = asElements[i].trim();
          // Blank items are skipped, so "1,,2" and "" are both accepted. A non-numeric item throws
          // NumberFormatException, and position 0 gives index -1, which makes BitSet.set throw
          // IndexOutOfBoundsException.
          if (sTrimmed.length() == 0) {
              continue;
          }
          bitSet.set(Integer.parseInt(sTrimmed) - 1);
      }
      return bitSet;
  }
}
