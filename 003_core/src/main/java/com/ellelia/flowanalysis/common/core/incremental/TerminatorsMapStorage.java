/*
 * Records for each method the descriptors that the terminator matcher and the possible-terminator
 * matcher associate with it, in a method properties repository named by
 * TERMINATORS_METHODS_STORAGE_NAME. A later run asks whether those stored properties changed, so a
 * method is analyzed again when its terminator status differs. setTerminatorsMap must come before
 * store or shouldRerunAnalysis, because the inner storage reads both matchers when it computes
 * properties.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

/**
 * Handles storing information about TerminatorsMap, which allows to analyze only changed methods if
 * list of terminators has been changed.
 */
public class TerminatorsMapStorage {

  private AbstractMethodMatcher<IModelDescriptor> _terminatorsMatcher;
  private AbstractMethodMatcher<IModelDescriptor> _possibleTerminatorsMatcher;

  private TerminatorsRegistrationStorage _terminatorsRegistrationStorage;

  public static final String TERMINATORS_METHODS_STORAGE_NAME = "terminatorsMethods";//$NON-NLS-1$

  /**
   * Creates storage that works like incremental mode with caching data. {@link #setTerminatorsMap(ITerminatorsMap)}
   * needs to be called in order to set methods matchers before performing method checking.
   */
  TerminatorsMapStorage(final JcsRepositoryFactory repositoryFactory,
                        final ElementSerializer serializer,
                        final IPersistentLocatorProvider methodLocatorProvider) throws IOException {
    _terminatorsRegistrationStorage = new TerminatorsRegistrationStorage(repositoryFactory, serializer, methodLocatorProvider);
  }

  /**
   * Only the two matchers are kept, not the map itself.
   */
  void setTerminatorsMap(final ITerminatorsMap terminatorsMap) {
    _terminatorsMatcher = terminatorsMap.getTerminatorsMatcher();
    _possibleTerminatorsMatcher = terminatorsMap.getPossibleTerminatorMatcher();
  }

  public void close() {
    _terminatorsRegistrationStorage.close();
  }

  /**
   * The base storage takes an object array, so the method is wrapped in a single-element array.
   */
  public void store(final IModelMethod method) {
    _terminatorsRegistrationStorage.store(new Object[] { method });
  }

  /**
   * True when the base storage reports that the method's current properties differ from those
   * stored.
   */
  public boolean shouldRerunAnalysis(final IModelMethod method) {
    return _terminatorsRegistrationStorage.changed(new Object[] { method });
  }

  private final class TerminatorsRegistrationStorage extends AbstractMethodPropertiesStorage {

    TerminatorsRegistrationStorage(final JcsRepositoryFactory repositoryFactory,
                     final ElementSerializer serializer,
                     final IPersistentLocatorProvider methodLocatorProvider) throws IOException {
      super(repositoryFactory, TERMINATORS_METHODS_STORAGE_NAME, serializer, methodLocatorProvider);
    }

    /**
     * Gives a pair with the terminator descriptor first and the possible-terminator descriptor
     * second; either may be null.
     */
    @Override
    protected Object[] getProperties(final IModelMethod method) {
      final IModelDescriptor terminatorDescriptor = _terminatorsMatcher.getAssociatedObject(method);
      final IModelDescriptor possibleTerminatorDescriptor = _possibleTerminatorsMatcher.getAssociatedObject(method);
      // When neither matcher knows the method, the shared IModelDescriptor.EMPTY is returned
      // instead of a pair of nulls.
      return (terminatorDescriptor == null && possibleTerminatorDescriptor == null) ? IModelDescriptor.EMPTY
          : new IModelDescriptor[]{terminatorDescriptor, possibleTerminatorDescriptor};
    }
  }

}
