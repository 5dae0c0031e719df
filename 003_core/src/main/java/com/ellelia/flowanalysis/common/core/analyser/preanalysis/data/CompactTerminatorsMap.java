/*
 * Exposes the finder's results as method matchers. The terminator matcher ORs the base matcher
 * with a lookup by method identifier, and only when indirect terminators exist. The
 * possible-terminator matcher is either that same lookup or the always-false matcher. The sets are
 * held by reference, not copied.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Terminator map for compact CFG mode
 */
public class CompactTerminatorsMap implements ITerminatorsMap {

    private final AbstractMethodMatcher<IModelDescriptor> _baseTerminatorsMatcher;
    private final Set<String> _indirectTerminators;
    private final Set<String> _possibleTerminators;

    public CompactTerminatorsMap(AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher,
            Set<String> indirectTerminators, Set<String> possibleTerminators) {
        _baseTerminatorsMatcher = baseTerminatorsMatcher;
        // Stored as given, so a later change to the caller's set changes what the matchers built
        // afterwards contain.
        _indirectTerminators = indirectTerminators;
        _possibleTerminators = possibleTerminators;
    }

    /**
     * @see ITerminatorsMap#getTerminatorsMatcher()
     */
    @Override
    public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher() {
        // With no indirect terminators, the base matcher is returned directly rather than wrapped
        // in a composite.
        if (_indirectTerminators.size() > 0) {
            return CompositeOrMethodMatcher.create(new AbstractMethodMatcher[] { _baseTerminatorsMatcher,
                    new CompactEqualMethodMatcher(buildModelMethodMap(_indirectTerminators)) });
        }
        return _baseTerminatorsMatcher;
    }

    /**
     * @see ITerminatorsMap#getPossibleTerminatorMatcher()
     */
    @Override
    public AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher() {
        if (_possibleTerminators.size() > 0) {
            // The possible-terminator matcher matches methods by identifier only; with an empty
            // set, FalseMethodMatcher is returned.
            return new CompactEqualMethodMatcher(buildModelMethodMap(_possibleTerminators));
        }
        return FalseMethodMatcher.INSTANCE;
    }

    /**
     * Every identifier maps to the same TERMINATOR_DESCRIPTOR, so only the presence of a key
     * carries meaning.
     */
    private static Map<String, IModelDescriptor> buildModelMethodMap(final Set<String> methodCollection) {
        final Map<String, IModelDescriptor> result = new LinkedHashMap<String, IModelDescriptor>();
        for (final String sMethodId : methodCollection) {
            result.put(sMethodId, ModelMethodDescriptor.TERMINATOR_DESCRIPTOR);
        }
        return result;
    }

    /**
     * Matches by the method's identifier alone and ignores the type argument; identifiers not in
     * the map give null.
     */
    class CompactEqualMethodMatcher extends AbstractMethodMatcher<IModelDescriptor> {

        private final Map<String, IModelDescriptor> _associatedObjectsMap;

        public CompactEqualMethodMatcher(Map<String, IModelDescriptor> associatedObjectsMap) {
            _associatedObjectsMap = associatedObjectsMap;
        }

        @Override
        public IModelDescriptor getMaskedAssociatedObject(IModelMethod method, IModelType type) {
            return _associatedObjectsMap.get(method.getIdentifier());
        }
    }
}
