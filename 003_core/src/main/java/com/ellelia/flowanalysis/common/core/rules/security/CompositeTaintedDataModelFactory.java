/*
 * Merges several tainted-data model factories into one, so every matcher it builds matches what
 * any of them would match. Each create method asks every wrapped factory, in array order and with
 * the same arguments, for its matcher of that kind. It then joins the results with an Or matcher:
 * method matchers through CompositeOrMethodMatcher.create and type matchers through a new
 * CompositeOrTypeMatcher. The only state is the array given to the constructor.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrTypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;

/**
 * {@link AbstractTaintedDataModelFactory} implementation that allows to create new instance of {@link AbstractTaintedDataModelFactory}
 * that is concatenation of multiple {@link AbstractTaintedDataModelFactory} passed for creation.
 * Concatenation is calculated by creating Or types and methods matchers which will match node matched by any of arguments factories.
 * 
 */
public final class CompositeTaintedDataModelFactory extends AbstractTaintedDataModelFactory {

    /**
     * 
     * @param aFactories factories which should be used in concatenation.
     */
    public CompositeTaintedDataModelFactory(AbstractTaintedDataModelFactory[] aFactories) {
        // The array is stored as given, not copied, so later writes to the caller's array change
        // what the matchers are built from. A null array makes every create method throw
        // NullPointerException when it reads the array's length.
        _factories = aFactories;
    }
    
    @Override
    public AbstractMethodMatcher createDangerousMethodsMatcher(ParameterizableMap map) {
        // Position i of the result holds the matcher from factory i, so the Or matcher receives
        // them in factory order.
        AbstractMethodMatcher[] aMatchers = new AbstractMethodMatcher[_factories.length];
        for (int i = 0; i < _factories.length; i++) {
            aMatchers[i] = _factories[i].createDangerousMethodsMatcher(map);
        }
        return CompositeOrMethodMatcher.create(aMatchers);
    }
    
    @Override
    public ITypeMatcher createExcludedTypesMatcher(ParameterizableMap map) {
        ITypeMatcher[] aMatchers = new ITypeMatcher[_factories.length];
        for (int i = 0; i < _factories.length; i++) {
            aMatchers[i] = _factories[i].createExcludedTypesMatcher(map);
        }
        // Type matchers are joined with the constructor rather than a static create method, and
        // the result is cast to ITypeMatcher.
        return (ITypeMatcher) new CompositeOrTypeMatcher(aMatchers);
    }
    @Override
    public AbstractMethodMatcher createTaintedParametersMatcher(ParameterizableMap map) {
        AbstractMethodMatcher[] aMatchers = new AbstractMethodMatcher[_factories.length];
        for (int i = 0; i < _factories.length; i++) {
            aMatchers[i] = _factories[i].createTaintedParametersMatcher(map);
        }
        return CompositeOrMethodMatcher.create(aMatchers);
    }
    
    @Override
    public ITypeMatcher createTaintedTypesMatcher(ParameterizableMap map, boolean bLegacyMessage) {
        ITypeMatcher[] aMatchers = new ITypeMatcher[_factories.length];
        for (int i = 0; i < _factories.length; i++) {
            aMatchers[i] = _factories[i].createTaintedTypesMatcher(map, bLegacyMessage);
        }
        return (ITypeMatcher) new CompositeOrTypeMatcher(aMatchers);
    }
    
    @Override
    public AbstractMethodMatcher createTaintingMethodMatcher(ParameterizableMap map, boolean bLegacyMessages) {
        AbstractMethodMatcher[] matchers = new AbstractMethodMatcher[_factories.length];
        for (int i = 0; i < _factories.length; i++) {
            matchers[i] = _factories[i].createTaintingMethodMatcher(map, bLegacyMessages);
        }
        return CompositeOrMethodMatcher.create(matchers);
    }
    
    /**
     * Holds the factories that every create method joins, in the order they were passed in.
     */
    private final AbstractTaintedDataModelFactory[] _factories;
}
