/*
 * Holds the outcome of a terminator search as a base matcher plus sets of indirect and possible
 * terminators. On request, the sets are turned into method matchers. The Memento keeps only the
 * two sets for serialization and rebuilds a map once it is given a base matcher.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.EqualMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of
 * {@link com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap}.
 * 
 */
public class TerminatorsMap implements ITerminatorsMap {

  private final AbstractMethodMatcher<IModelDescriptor> _baseTerminatorsMatcher;

  private final Set<IModelMethod> _foundIndirectTerminators;

  private final Set<IModelMethod> _lastFoundPossibleTerminators;

  /**
   * Constructor.
   *
   * @param baseTerminatorsMatcher
   *          base terminator matcher
   * @param foundIndirectTerminators
   *          found indirect terminator methods
   * @param lastFoundPossibleTerminators
   *          last found possible terminators
   */
  public TerminatorsMap(AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher,
      Set<IModelMethod> foundIndirectTerminators, Set<IModelMethod> lastFoundPossibleTerminators) {
    // The sets are stored by reference, so a map built from live sets, as
    // TerminatorsFinder.getResult does, reflects later changes to them.
    _baseTerminatorsMatcher = baseTerminatorsMatcher;
    _foundIndirectTerminators = foundIndirectTerminators;
    _lastFoundPossibleTerminators = lastFoundPossibleTerminators;
  }

  /**
   * {@inheritDoc}
   */
  public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher() {
    // A new matcher is built on each call. With no indirect terminators, the base matcher is
    // returned unchanged.
    if (_foundIndirectTerminators.size() > 0) {
      // Every indirect terminator maps to the same terminator descriptor; the result is then
      // OR-combined with the base matcher.
      AbstractMethodMatcher indirectTerminatorsMatcher = new EqualMethodMatcher(
          buildModelMethodMap(_foundIndirectTerminators, ModelMethodDescriptor.TERMINATOR_DESCRIPTOR));
      return CompositeOrMethodMatcher.create(new AbstractMethodMatcher[]{_baseTerminatorsMatcher,
          indirectTerminatorsMatcher});
    }
    return _baseTerminatorsMatcher;
  }

  /**
   * {@inheritDoc}
   */
  public AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher() {
    // Unlike getTerminatorsMatcher, possible terminators are not combined with the base matcher;
    // an empty set yields the shared FalseMethodMatcher instance.
    if (_lastFoundPossibleTerminators.size() > 0) {
      AbstractMethodMatcher possibleTerminatorsMatcher = new EqualMethodMatcher(
          buildModelMethodMap(_lastFoundPossibleTerminators, ModelMethodDescriptor.TERMINATOR_DESCRIPTOR));
      return possibleTerminatorsMatcher;
    }
    return FalseMethodMatcher.INSTANCE;
  }

  /**
   * Creates a memento holding the found terminators.
   * 
   * @return memento of this map
   */
  public TerminatorsMap.Memento toMemento() {
    // The base matcher is not kept, so toTerminatorsMap must be given one when restoring. The
    // memento shares the same set instances as this map.
    return new Memento(_foundIndirectTerminators, _lastFoundPossibleTerminators);
  }

  private static Map<IModelMethod, IModelDescriptor> buildModelMethodMap(
      Collection<IModelMethod> methodCollection, IModelDescriptor associatedObject) {
    // The map is sized by the collection size; since each entry has the same value, duplicate
    // methods would collapse into one key.
    Map<IModelMethod, IModelDescriptor> result = UCollection.createHashMap(methodCollection.size());
    for (IModelMethod method : methodCollection) {
      result.put(method, associatedObject);
    }
    return result;
  }

  /**
   * Memento implementation aimed for {@link TerminatorsMap}.
   * 
   */
  public static final class Memento implements Serializable {

    private static final long serialVersionUID = -5964368104574162991L;

    /**
     * Serializing the memento needs these sets and their methods to be serializable.
     */
    private final Set<IModelMethod> _foundIndirectTerminators;

    private final Set<IModelMethod> _lastFoundPossibleTerminators;

    private Memento(Set<IModelMethod> foundIndirectTerminators, Set<IModelMethod> lastFoundPossibleTerminators) {
      _foundIndirectTerminators = foundIndirectTerminators;
      _lastFoundPossibleTerminators = lastFoundPossibleTerminators;
    }

    /**
     * The rebuilt map uses the passed matcher as its base, together with the stored sets.
     */
    public TerminatorsMap toTerminatorsMap(AbstractMethodMatcher<IModelDescriptor> terminatorsMatcher) {
      return new TerminatorsMap(terminatorsMatcher, _foundIndirectTerminators,
          _lastFoundPossibleTerminators);
    }

  }

}
