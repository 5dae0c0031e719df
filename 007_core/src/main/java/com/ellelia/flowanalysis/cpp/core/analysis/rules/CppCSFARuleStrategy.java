package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.CompositeMethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.core.rules.IMethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.core.rules.MemberMethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.core.rules.MethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelInputStreamWrapper;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.precondition.argument.presentation.UPresentation;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRule;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.CtestPreconditionSettings;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.precondition.io.PreConditionReader;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.CppFlowAnalyzer;
import com.ellelia.flowanalysis.cpp.core.UCppFlowAnalysis;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.precondition.CppPreconditionPresentationProvider;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.rules.RulesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * C and C++ CSFA rule strategy.
 */
public class CppCSFARuleStrategy
{
  /**
   * Default constructor
   */
  private CppCSFARuleStrategy() {
    // Nothing to do, put private to prevent from creation
  }

  /**
   * Initializes rule set before it is used and creates it if necessary.
   * @param ctx configuration service context containing test configuration, not null.
   */
  private void init(ITestConfigurationServiceContext ctx) {
    // Descriptions are loaded once per strategy and reused until clear() resets the map; this
    // check is not synchronized, so two callers that both see null will each build and assign a
    // map.
    if (_allFARules != null) {
      return;
    }

    // The LinkedHashMap keeps the order returned by the rules service, so later enabled-rule
    // selection follows that same order.
    _allFARules = new LinkedHashMap<>();

    for(IRuleDescription ruleDescription : getRulesService(ctx).getRules(CppFlowAnalyzer.FLOW_ANALYZER_INFO.getId())) {
      _allFARules.put(ruleDescription.getRuleId(), ruleDescription);
    }
  }

  /**
   * Returns an array of rules enabled and licensed in the given context.
   * @param ctx service context containing test configuration, not null.
   * @return an array of enabled and licensed rules.
   */
  public Rule[] getEnabledRules(ITestConfigurationServiceContext ctx) {
    // Rule descriptions must be loaded before the enabled rules can be filtered from them.
    init(ctx);

    // Double-checked lazy creation; the field is volatile, so a thread that sees it set also sees
    // the fully built array. The result is cached for the first context and ignores later contexts
    // until clear().
    if (_enabledAndLicensedRules == null) {
      synchronized(this) {
        if (_enabledAndLicensedRules == null) {
          _enabledAndLicensedRules = createEnabledRules(ctx);
        }
      }
    }

    return _enabledAndLicensedRules;
  }

  /**
   * Creates an array of rules enabled in the given context.
   * @param ctx service context containing test configuration, not null.
   * @return an array of enabled rules.
   */
  private Rule[] createEnabledRules(ITestConfigurationServiceContext ctx) {
    init(ctx);

    List<Rule> enabledAndLicensedRules = new ArrayList<>();
    
    // When UTA is enabled and a precondition output is defined, only the precondition rule is
    // produced and configured rules are ignored. If the precondition input is empty, the result is
    // an empty array.
    if (FAGlobalProperties.INSTANCE.isUtaEnabled() && UPrecondition.outputIsDefined()) {
      IPreconditionInputProvider preconditionProvider = PreConditionReader.getPreconditionProvider();

      if (!preconditionProvider.isEmpty()) {
        IPreconditionSettings settings = new CtestPreconditionSettings(preconditionProvider, CppLanguage.get());
        // The C++ presentation provider is registered under "cpp" before the rule is created so
        // that preconditions can be rendered for this language.
        UPresentation.setProvider("cpp", new CppPreconditionPresentationProvider());
        enabledAndLicensedRules.add(new PreconditionRule(settings));
      }

    } else {
      Set<IRuleDescription> enabledRuleDescriptions = new LinkedHashSet<>();
      Properties testConfig = ctx.getTestConfiguration().getProperties();
      
      for (Map.Entry<String, IRuleDescription> ruleEntry : _allFARules.entrySet()) {
        // The run-all-rules switch enables every description. Otherwise a rule is enabled only
        // when the configuration property named by its id is exactly the string "true".
        if (FAGlobalProperties.isRunAllRulesEnabled(testConfig) || "true".equals(testConfig.getProperty(ruleEntry.getKey()))) {
          enabledRuleDescriptions.add(ruleEntry.getValue());
        }
      }
      
      for (Rule rule : getRules(enabledRuleDescriptions)) {
        // Rules that cannot be instantiated are already dropped by getRules; unlicensed ones are
        // filtered here.
        if (UCppFlowAnalysis.isRuleLicensed(ctx, rule.getRuleDescription())) {
          enabledAndLicensedRules.add(rule);
        }
      }
    }

    // An empty list yields a zero-length array, never null.
    return enabledAndLicensedRules.toArray(new Rule[enabledAndLicensedRules.size()]);
  }

  /**
   * Instantiates each rule class named in the "implementation" elements by calling its (String
   * analyzerId, IRuleDescription) constructor. One description can yield several rules, or none if
   * it has no body or no implementation elements.
   */
  public static List<Rule> getRules(Collection<IRuleDescription> ruleDescriptions){
    List<Rule> rules = new ArrayList<>();
    
    for (IRuleDescription ruleDescription : ruleDescriptions) {
      Rule rule;
      try {
        IRuleDescriptionBody body = ruleDescription.getBody();
        if (body != null) {
          List<IRuleDescriptionBody.Element> implementationElements = body.getElements("implementation");
          if (implementationElements != null) {
            for (IRuleDescriptionBody.Element implementationElement : implementationElements) {
              // A missing "class" attribute passes null to Class.forName and throws a
              // NullPointerException, which none of the catches below handle.
              Class<Rule> clazz = (Class<Rule>) Class.forName((String)implementationElement.getAttributes().get("class"));
              Constructor<Rule> constructor = clazz.getConstructor(
                  new Class[]{String.class, IRuleDescription.class});
              rule = constructor.newInstance(new Object[]{ruleDescription.getAnalyzerId(), ruleDescription});
              rules.add(rule);
            }
          }
        }
      } catch (ClassNotFoundException e) {
        // A missing class is logged only at info level, so descriptions whose implementation is
        // absent from the classpath are skipped quietly.
        Logger.INSTANCE.info("Could not create " + ruleDescription.getRuleId(), e);
      } catch (NoSuchMethodException e) {
        Logger.INSTANCE.error("Could not create " + ruleDescription.getRuleId(), e);
      } catch (InvocationTargetException e) {
        Logger.INSTANCE.error("Could not create " + ruleDescription.getRuleId(), e);
      } catch (IllegalAccessException e) {
        Logger.INSTANCE.error("Could not create " + ruleDescription.getRuleId(), e);
      } catch (InstantiationException e) {
        Logger.INSTANCE.error("Could not create " + ruleDescription.getRuleId(), e);
      }
    }
    return rules;
  }
  
  
  /**
   * Returns rule service based on ctest service context.
   * @param ctx ctest service context, not null
   * @return rule service, not null
   */
  private static synchronized IRulesService getRulesService(IParasoftServiceContext ctx) {
    // Shared by all instances and guarded by the static lock. A new RulesService is built only
    // when no registered service is found.
    if (_RULES_SERVICE == null) {
      _RULES_SERVICE = (IRulesService) ServiceUtil.getService(IRulesService.class, ctx);
      if (_RULES_SERVICE == null) {
        _RULES_SERVICE = new RulesService(ctx);
      }
    }
    
    return _RULES_SERVICE;
  }

  /**
   * Returns <code>InputStream</code> reading from the specified model file.
   * @param sModelFileName the name of the model file in the default model location, not null
   * @return an <code>InputStream</code> reading from the specified model file
   */
  public static InputStream getModelStream(String sModelFileName) {
    // Plain string concatenation, e.g. "api-ctype.xml" becomes
    // "/com/ellelia/flowanalysis/cpp/core/analysis/rules/models/api-ctype.xml"; the leading slash
    // makes the lookup absolute on the classpath.
    String sModelFile = _RULES_MODELS_LOCATION + sModelFileName;
    
    // The file name is passed along with the stream, which may be null when the resource does not
    // exist.
    return new ModelInputStreamWrapper(sModelFile, CppCSFARuleStrategy.class.getResourceAsStream(sModelFile));
  }
 
  /**
   * Returns <code>ResourceMethodDescriptor</code> for memory management functions provided by the standard library
   * which can be tracked by the specified configuration.
   * @param dontReportAtTerminationMap the map containing information related to tracking configuration, not null
   * @return <code>ResourceMethodDescriptor</code> for memory functions
   */
  public static ResourceMethodDescriptor getMemoryDescriptor(Map dontReportAtTerminationMap) {
    // The map is keyed by API name. An entry that is absent falls back to the globals default,
    // which is true.
    Boolean dontReportAtTerminationBoolean = (Boolean) dontReportAtTerminationMap.get(_MEMCPP_API_NAME);
    boolean dontReportAtTermination = dontReportAtTerminationBoolean != null ? dontReportAtTerminationBoolean.booleanValue() : _DONT_EXIT_GLOBALS_DEFAULT_VALUE;
                                                
    Map<String, String> props = new HashMap<>();
    props.put("API", _MEMCPP_API_NAME);
    props.put("errorMessage", Messages.C_MEMORY_LEAKS_RULE_MESSAGE);
    props.put("causeMessage", Messages.C_MEMORY_LEAKS_RULE_SOURCE);
    props.put("pointMessage", Messages.C_MEMORY_LEAKS_RULE_POINT);
    props.put("trackedVariablesMessage", Messages.C_MEMORY_LEAKS_RULE_VALUE);
    props.put("resourceIsMemory", Boolean.toString(true));
    return new ResourceMethodDescriptor(ModelAspectId.OPEN_RESOURCE_MODEL, 
                                        IMethodDescriptor.LValueDescriptor.EMPTY, 
                                        IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED,
                                        IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
                                        props,
                                        dontReportAtTermination,
                                        false);
  }
  
  /**
   * Creates tainted data model factory using a matcher for ids starting with the specified complete id followed by '#'.
   * @param sCompleteId complete id of API, not null
   * @return created factory, not null
   */
  public static LanguageTaintedDataModelFactory createTaintedDataModelFactory(String sCompleteId) {
    return UModels.getTaintedDataModelFactory(new StartsWithMatcher(sCompleteId + '#'));
  }

  /**
   * Clears data stored internally.
   */
  public void clear() {
    // Both caches are reset so the next getEnabledRules call reloads descriptions and rebuilds the
    // rules. The static rules service is kept.
    _allFARules = null;
    _enabledAndLicensedRules = null;
  }
  
  /**
   * Creates method visibility threshold basing on params and default
   * parameters values
   * 
   * @param params
   *          {@link ParameterizableMap} with rule parameter
   * @param threshold
   *          basic visibility threshold
   * @param linkageInternalParameterName
   *          name of parameter which activates internal linkage methods inspection
   * @param globalsParameterName
   *          name of parameter which activates globals inspection
   * @param linkageInternalDefaultValue
   *          default value of the internal linkage parameter
   * @param globalsDefaultValue
   *          default value of the globals parameter
   * @param inverseInternalLinkageFlag
   *          <code>true</code> if the value provided in parameter {@code linkageInternalParameterName} should be inversed
   * @param inverseGlobalsFlag
   *          <code>true</code> if value provided in parameter {@code globalsParameterName} should be inverse
   * @return
   *         threshold satisfying params
   */
  private static IMethodVisibilityThreshold getMethodVisibilityThreshold(ParameterizableMap params,
      IMethodVisibilityThreshold threshold,
      String linkageInternalParameterName,
      String globalsParameterName,
      boolean linkageInternalDefaultValue,
      boolean globalsDefaultValue, 
      boolean inverseInternalLinkageFlag,
      boolean inverseGlobalsFlag) 
  {
    ArrayList<IMethodVisibilityThreshold> resultThresholds = new ArrayList<IMethodVisibilityThreshold>();
    // The member threshold built from the basic threshold is always included; the other two
    // thresholds are added according to the parameters.
    resultThresholds.add(new MemberMethodVisibilityThreshold(threshold));
    
    Boolean assumeArbitariesInInternalLinkage = params.getBooleanValue(linkageInternalParameterName);
    Boolean assumeArbitariesInGlobals = params.getBooleanValue(globalsParameterName);
  
    // An explicit parameter overrides the default. The inverse flag flips whichever value is used,
    // e.g. with inverse true, an explicit false adds the threshold and an explicit true does not.
    if(
          (assumeArbitariesInInternalLinkage != null && inverseInternalLinkageFlag ^ assumeArbitariesInInternalLinkage) ||
          (assumeArbitariesInInternalLinkage == null && (inverseInternalLinkageFlag ^ linkageInternalDefaultValue))
      )
    {
      resultThresholds.add(_INTERNAL_LINKAGE_VISIBILITY_THRESHOLD);
    }
    
    if(
        (assumeArbitariesInGlobals != null && inverseGlobalsFlag ^ assumeArbitariesInGlobals) ||
        (assumeArbitariesInGlobals == null && (inverseGlobalsFlag ^ globalsDefaultValue) )
    )
    {
      resultThresholds.add(_GLOBAL_METHOD_VISIBILITY_THRESHOLD);
    }
    
    return CompositeMethodVisibilityThreshold.createCompositeThreshold(resultThresholds.toArray(new IMethodVisibilityThreshold[resultThresholds.size()]));
  }
  
  /**
   * 
   * Creates method visibility threshold basing on params and default
   * parameters values for null pointer dereference rule
   * 
   * @param params
   *          {@link ParameterizableMap} with rule parameters
   * @return
   *         threshold satisfying params
   */
 static IMethodVisibilityThreshold getNullPointerRuleMethodVisibilityThreshold(ParameterizableMap params) 
 {
   // Private visibility is used whenever the visibility parameters do not set a threshold.
   final IMethodVisibilityThreshold defaultThreshold = MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE;  
   IMethodVisibilityThreshold threshold = MethodVisibilityThreshold.getMemberMethodVisibilityThreshold(
       params.getBooleanValue("visibilityThresholdEnabled"),
       params.getStringValue("visibilityThreshold"),
       defaultThreshold);
   
   // Both flags are inverted because these parameters say what should not be exited: with the
   // defaults (internal linkage false, globals true), only the internal-linkage threshold is
   // added.
   return getMethodVisibilityThreshold(
       params, 
       threshold, 
       SHOULDNT_EXIT_INTERNAL_LINKAGE_PARAM_NAME, 
       SHOULDNT_EXIT_GLOBALS_PARAM_NAME,
       _DONT_EXIT_INTERNAL_LINKAGE_DEFAULT_VALUE,
       _DONT_EXIT_GLOBALS_DEFAULT_VALUE, true, true);
 }

  /** The API name of the model file describing the memory allocation and deallocation interface */
  private static final String _MEMCPP_API_NAME = "MEMCPP";
  /** Default model location */
  private static final String _RULES_MODELS_LOCATION    = "/com/ellelia/flowanalysis/cpp/core/analysis/rules/models/";

  /** The name of the FA rule parameter which defines whether rules should search from checks in preprocessor
   * directives. */
  public static final String SHOULDNT_SEARCH_FROM_CHECKS_IN_MACRO_PARAM_NAME = "skipChecksInMacro";
  /** The name of the FA rule parameter which defines whether rules should exit internal linkage methods */
  public static final String SHOULDNT_EXIT_INTERNAL_LINKAGE_PARAM_NAME = "exitInternalLinkageMethods";
  /** The name of the FA rule parameter which defines whether rules should exit global methods */
  public static final String SHOULDNT_EXIT_GLOBALS_PARAM_NAME          = "exitGlobalMethods";
  
  /** Default value of {@value #SHOULDNT_EXIT_INTERNAL_LINKAGE_PARAM_NAME} */
  private static final boolean _DONT_EXIT_INTERNAL_LINKAGE_DEFAULT_VALUE = false;
  /** Default value of {@value #SHOULDNT_EXIT_GLOBALS_PARAM_NAME} */
  private static final boolean _DONT_EXIT_GLOBALS_DEFAULT_VALUE          = true;
  
  /** The name of the FA rule parameter which defines whether rules should consider that all functions with internal linkage changes values of arguments  */
  public static final String ASSUME_ARBITARIES_IN_INTERNAL_LINKAGE = "arbitariesInInternalLinkage";

  /** Visibility threshold for internal linkage only */
  public static final IMethodVisibilityThreshold _INTERNAL_LINKAGE_VISIBILITY_THRESHOLD = new IMethodVisibilityThreshold() {
    /** Identifies threshold among other threshold instances */
    private final static String _IDENTIFIER = "INTERNAL_LINKAGE";
    
    public String getIdentifier() {
      return _IDENTIFIER;
    }

    public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
      // Only non-member functions with internal linkage stay within this threshold; any member
      // function exceeds it.
      return modelMethod.getDeclaringType() != null || !UFlags.isInternalLinkage(modelMethod.getFlags());
    }

    public String toString() {
      return _IDENTIFIER;
    }
  };
  
  /** 
   * If it is set to <code>true</code> all functions with excluding from tracking global methods should be able to 
   * change values of arguments (pessimistic approach, more warnings) 
   */
  public static final String ASSUME_ARBITARIES_IN_GLOBALS = "arbitariesInGlobals";

  /** Visibility threshold for global method only */
  public static final IMethodVisibilityThreshold _GLOBAL_METHOD_VISIBILITY_THRESHOLD = new IMethodVisibilityThreshold() {
    /** Identifies threshold among other threshold instances */
    private final static String _IDENTIFIER = "GLOBAL_METHOD";
    
    public String getIdentifier() {
      return _IDENTIFIER;
    }

    public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
      // Anything that is not a global method exceeds this threshold.
      return !UModelMethod.isGlobalMethod(modelMethod);
    }

    public String toString() {
      return _IDENTIFIER;
    }
  };
    
  /** Rule service, created lazily */
  private static IRulesService _RULES_SERVICE = null;
  /**C/C++ FA instance*/
  public static final CppCSFARuleStrategy INSTANCE = new CppCSFARuleStrategy();

  /** Descriptions for all rules of C/C++ CSFA. Initialized before access. */
  private Map<String, IRuleDescription> _allFARules;
  /** Array of rules enabled and licensed. */
  private volatile Rule[] _enabledAndLicensedRules;
}
