package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;

/**
 * Immutable holder of the matchers that drive the tainted data rules: sources, tainted types,
 * validators, excluded types, tainted parameters and dangerous calls.
 */
public final class TaintedDataMatchersBundle {
  
  private final IMethodCallMatcher _taintingMethodsMatcher;
  private final ITypeMatcher _taintedTypesMatcher;
  private final IMethodCallMatcher _validationMethodsMatcher;
  private final ITypeMatcher _excludedTypesMatcher;
  private final AbstractMethodMatcher _taintedParametersMatcher;
  private final IMethodCallMatcher _dangerousMethodsMatcher;
  
  /**
   * Creates an instance of TaintedDataMatcherBundle with specified parameters.
   *  
   * @param taintingMethodsMatcher matcher for tainting functions
   * @param taintedTypesMatcher matcher for tainted types 
   * @param validationMethodsMatcher matcher for validator functions 
   * @param excludedTypesMatcher matcher for excluded types
   * @param taintedParametersMatcher matcher for tainting parameters 
   * @param dangerousMethodsMatcher matcher for dangerous calls 
   */
  public TaintedDataMatchersBundle(IMethodCallMatcher taintingMethodsMatcher,
                                   ITypeMatcher taintedTypesMatcher,
                                   IMethodCallMatcher validationMethodsMatcher,
                                   ITypeMatcher excludedTypesMatcher,
                                   AbstractMethodMatcher taintedParametersMatcher,
                                   IMethodCallMatcher dangerousMethodsMatcher)
  {
    _taintingMethodsMatcher = taintingMethodsMatcher;
    _taintedTypesMatcher = taintedTypesMatcher;
    _validationMethodsMatcher = validationMethodsMatcher;
    _excludedTypesMatcher = excludedTypesMatcher;
    _taintedParametersMatcher = taintedParametersMatcher;
    _dangerousMethodsMatcher = dangerousMethodsMatcher;
  }
  
  /**
   * Creates an instance of TaintedDataMatcherBundle with specified parameters.
   * 
   * @param parameters the parameters for creating methods' set and types' set
   * @param factory the model factory
   * @param bLegacyMessage creates matchers with a legacy message
   */
  public TaintedDataMatchersBundle(ParameterizableMap parameters, 
      AbstractTaintedDataModelFactory factory, boolean bLegacyMessage) {
    // The tainting, validation and dangerous call matchers are wrapped in MethodCallMatcher, while
    // type and parameter matchers are stored as the factory returns them.
    this(new MethodCallMatcher(factory.createTaintingMethodMatcher(parameters, bLegacyMessage)),
         factory.createTaintedTypesMatcher(parameters, bLegacyMessage),
         new MethodCallMatcher(factory
             .createValidationMethodsMatcher(parameters, FAExtensions.getXmlModelElementFactory())),
         factory.createExcludedTypesMatcher(parameters), 
         factory.createTaintedParametersMatcher(parameters), 
         new MethodCallMatcher(factory.createDangerousMethodsMatcher(parameters)));

  }

  public IMethodCallMatcher getTaintingMethodsMatcher() {
    return _taintingMethodsMatcher;
  }
  
  public ITypeMatcher getTaintedTypesMatcher() {
    return _taintedTypesMatcher;
  }

  public IMethodCallMatcher getValidationMethodsMatcher() {
    return _validationMethodsMatcher;
  }

  public IMethodCallMatcher getDangerousMethodsMatcher() {
    return _dangerousMethodsMatcher;
  }

  public ITypeMatcher getExcludedTypesMatcher() {
    return _excludedTypesMatcher;
  }

  public AbstractMethodMatcher getTaintedParametersMatcher() {
    return _taintedParametersMatcher;
  }

}
