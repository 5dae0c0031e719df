/*
 * Builds the method and type matchers for a tainted-data analysis by filtering XML method models
 * through group-name matchers. A rule-group matcher fixed at construction filters the dangerous
 * and validating method models. Tainting and tainted-parameter models are filtered instead by a
 * matcher built from the enabled keys of a ParameterizableMap, the DEFAULT# prefix and the rule
 * groups. Subclasses supply the numeric type enumeration, which becomes the excluded-type matcher
 * when numerical data is configured as not tainted. The params overload of
 * createTaintedParametersMatcher stores the entry point matcher in a field that the groups-only
 * overload reads, so the order of these calls matters.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeEnumeration;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.IXmlModelElementFactory;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.collections.UMap;
import com.ellelia.xtest.common.matchers.CompositeOrSimpleMatcher;
import com.ellelia.xtest.common.matchers.FalseMatcher;
import com.ellelia.xtest.common.matchers.HashSetMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public abstract class LanguageTaintedDataModelFactory extends AbstractTaintedDataModelFactory {

  /**
   * A null rule id matches no group and "ALL" matches every group. Any other id builds a
   * StartsWithMatcher on the id followed by '#', so "XSS" gives the prefix "XSS#".
   */
  protected LanguageTaintedDataModelFactory( String sRuleId ) {
    this(
      null != sRuleId
        ? "ALL".equals( sRuleId ) ? TrueMatcher.INSTANCE : (ISimpleMatcher)new StartsWithMatcher( sRuleId + '#' )
        : FalseMatcher.INSTANCE );
  }

  protected LanguageTaintedDataModelFactory( ISimpleMatcher ruleGroupsMatcher ) {
    _ruleGroupsMatcher = ruleGroupsMatcher;
  }

  @Override
  public AbstractMethodMatcher createTaintingMethodMatcher( ParameterizableMap params, boolean bLegacyMessage ) {
    ISimpleMatcher groupsMatcher = createTaintedDataGroupsMatcher( params );
    return createTaintingMethodsMatcher( groupsMatcher );
  }

  public AbstractMethodMatcher createTaintingMethodsMatcher( ISimpleMatcher groupsMatcher ) {
    return createMethodMatcher( ModelAspectId.TAINTING_METHOD_MODEL, groupsMatcher );
  }

  @Override
  public AbstractMethodMatcher createTaintedParametersMatcher( ParameterizableMap params ) {
    // Each call sets the entry point matcher from the category, and the overload taking only a
    // groups matcher uses the setting from the latest such call.
    _entryPointMatcher = isEnabled( params, TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT )
      ? EntryPointMatcher.INSTANCE
      : FalseMethodMatcher.INSTANCE;
    ISimpleMatcher groupsMatcher = createTaintedDataGroupsMatcher( params );
    return createTaintedParametersMatcher( groupsMatcher );
  }

  public static boolean isEnabled( ParameterizableMap params,
    TaintedDataCategory.ParameterizableTaintedDataCategory category ) {
    // A category whose id is absent from params counts as enabled, so an empty map enables every
    // category.
    if( !params.containsKey( category.getId() ) ) {
      return true;
    }
    return params.getBooleanValue( category.getId() );
  }

  public AbstractMethodMatcher createTaintedParametersMatcher( ISimpleMatcher groupsMatcher ) {
    AbstractMethodMatcher modeledMethodsMatcher =
      createMethodMatcher( ModelAspectId.TAINTED_PARAMETER, groupsMatcher );
    // Entry point methods are ORed in only when the groups matcher accepts the DEFAULT# prefix.
    // The matcher from createTaintedDataGroupsMatcher includes a StartsWithMatcher for that
    // prefix.
    return groupsMatcher.matches( TaintedDataCategory.DEFAULT_PARAMETERS_PREFIX )
      ? CompositeOrMethodMatcher.create( _entryPointMatcher, modeledMethodsMatcher )
      : modeledMethodsMatcher;
  }

  @Override
  public AbstractMethodMatcher createDangerousMethodsMatcher( ParameterizableMap params ) {
    // Only the constructor's rule-group matcher filters these models, so the result does not
    // depend on which categories params enables.
    return createMethodMatcher( ModelAspectId.DANGEROUS_METHOD_MODEL, createRuleGroupsMatcher() );
  }

  @Override
  public AbstractMethodMatcher createValidationMethodsMatcher( ParameterizableMap params,
    IXmlModelElementFactory xmlModelElementFactory ) {
    // A method counts as a validator if either the superclass matcher or the modeled validating
    // methods of the rule groups accept it.
    return CompositeOrMethodMatcher.create(
      super.createValidationMethodsMatcher( params, xmlModelElementFactory ),
      createMethodMatcher( ModelAspectId.VALIDATING_METHOD_MODEL, createRuleGroupsMatcher() ) );
  }

  /**
   * Types returned here become the excluded-types matcher when numerical data is configured as not
   * tainted.
   */
  public abstract TypeEnumeration getNumericalTypesEnumeration();

  protected final AbstractMethodMatcher createMethodMatcher( ModelAspectId aspect,
    ISimpleMatcher groupsMatcher ) {
    // Only the first interpreter returned for the single-aspect array is used.
    IModelInterpreter interpreter = UModelInterpreter.getModelInterpreters( new ModelAspectId[] { aspect } )[0];
    // The XML models registered for the aspect are built with groupsMatcher as the group filter,
    // and the modeler for that same aspect is taken from the builder.
    IModelersBuilder builder =
      UModels.buildModel( UModels.getXmlModels( aspect ), interpreter, groupsMatcher );
    return builder.getModeler( aspect );
  }

  protected boolean isNumericalDataConsideredTaintedByDefault() {
    return true; // numerical data is considered tainted unless the parameter
                 // isNumericalDataNotTainted says otherwise
  }

  @Override
  public final ITypeMatcher createExcludedTypesMatcher( ParameterizableMap params ) {
    // A missing key falls back to the subclass default, which is true here, so FALSE_MATCHER is
    // returned and nothing is excluded. A value of true returns the numerical types enumeration,
    // which excludes those types from tainting. A value of false returns FALSE_MATCHER.
    Boolean value = params.getBooleanValue( "isNumericalDataNotTainted" );
    boolean bIsNumericalDataConsideredTainted = value != null
      ? !value.booleanValue()
      : isNumericalDataConsideredTaintedByDefault();
    return bIsNumericalDataConsideredTainted ? ITypeMatcher.FALSE_MATCHER : getNumericalTypesEnumeration();
  }

  public final ISimpleMatcher createRuleGroupsMatcher() {
    return _ruleGroupsMatcher;
  }

  /**
   * A factory method for a {@link TaintedDataMethodDescriptor} instance.
   */
  protected final TaintedDataMethodDescriptor createDescriptor( ModelAspectId aspect,
    boolean bParametersAffected, boolean bReturnValueAffected, boolean bThisValueAffected,
    TaintedDataCategory category, String sMessage, String sLegacyMessage ) {
    return new TaintedDataMethodDescriptor( aspect, bParametersAffected, bReturnValueAffected,
      bThisValueAffected, category, sMessage, sLegacyMessage );
  }

  protected final void addTypesIfEnabled( Map<String, String> result, ParameterizableMap params,
    TaintedDataCategory.ParameterizableTaintedDataCategory category, String[] aTypes, String sMessage ) {
    Boolean enabled = params.getBooleanValue( category.getId() );
    // Unlike isEnabled, a key that is missing or false adds nothing here. Only an explicit true
    // maps each name in aTypes to sMessage in result.
    if( enabled != null && enabled.booleanValue() ) {
      UMap.mapKeysToValue( result, Arrays.asList( aTypes ), sMessage );
    }
  }

  private ISimpleMatcher createTaintedDataGroupsMatcher( ParameterizableMap params ) {
    Set<String> groups = UCollection.createHashSet( params.size() );
    params.addEnabledKeys( groups );
    ISimpleMatcher defaultMatcher = new StartsWithMatcher( TaintedDataCategory.DEFAULT_PARAMETERS_PREFIX );
    // A group name is accepted if it is the field name of a category whose parameter id is enabled
    // in params, if it starts with DEFAULT#, or if the rule groups match it. For example, an
    // enabled "taintedInputFiles" key adds "TAINTED_DATA_SOURCE_FILES" when TaintedDataCategory is
    // among the classes UModels returns.
    return new CompositeOrSimpleMatcher( new ISimpleMatcher[] {
      new HashSetMatcher(
        TaintedDataCategory.getCategoryNamesByParameters( groups, UModels.getTaintedDataCategoryEnums() ) ),
      defaultMatcher,
      createRuleGroupsMatcher() } );
  }

  private final ISimpleMatcher _ruleGroupsMatcher;
  public final static String VALIDATORS_NAMES_DEFAULT_VALUE = "validate*";
  /**
   * Starts as the entry point matcher, so the groups-only createTaintedParametersMatcher includes
   * entry points until the params overload runs with the entry point category disabled.
   */
  private AbstractMethodMatcher _entryPointMatcher = EntryPointMatcher.INSTANCE;
}
