package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.XmlModelType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.matchers.CompositeApiMatcher;
import com.ellelia.xtest.common.matchers.HashSetMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Utilities for decoding table data stored as strings in the preferences.
 */
public final class UTableViewer
{
  private static final String _BENIGN        = "benign";  //$NON-NLS-1$
  private static final String _TAINTED       = "tainted"; //$NON-NLS-1$
  private static final String _NEW_FORMAT_START_SUBSTRING = "active";  //$NON-NLS-1$
  private static final String _STATIC        = "static"; //$NON-NLS-1$
  private static final String _NUMBERS_OF_AFFECTED_PARAMETERS        = "1"; //$NON-NLS-1$
  private static final String _INSTANCEOF = "instanceof"; //$NON-NLS-1$
  /**
   * Hide utility class constructor. 
   */
  private UTableViewer() {
    // ignore
  }
 
  /**
   * Creates method matchers from element infos decoded from the pref store.
   * 
   * @param methodInfos
   *            the element infos containing all information about matched methods
   *            from pref store
   * @return array of method matchers; always not null array
   */
  public static MatchedMethodPattern[] createMatchedMethodPatternsFromPrefStoreDescriptor(List<IElementInfo> methodInfos) {
    if (methodInfos == null) {
      return MatchedMethodPattern.EMPTY;
    }
    // The result has one slot per input row, in the same order. A row with a null method name is
    // logged and its slot stays null.
    MatchedMethodPattern[] result = new MatchedMethodPattern[methodInfos.size()];
    int length = methodInfos.size();
    
    for (int i = 0; i < length; i++) {
      ElementInfo methodInfo = (ElementInfo) methodInfos.get(i);
      String sParamsCount = methodInfo.getProperty("paramnum").getValue(); //$NON-NLS-1$;
      
      boolean bConsiderSubclasses = methodInfo.shouldCheckDefinitionsInSubclasses();
      String methodName = methodInfo.getMethodName().getValue();
      if (methodName == null) {
        Logger.INSTANCE.warn("Cannot get method mather because method name is null. Element info: " + methodInfo.toString());
        continue;
      }
      MatchedMethodPattern modelMethod;
      // With a parameter count, the pattern matches only that arity. Without one, any arity
      // matches. A non-numeric count throws NumberFormatException.
      if (sParamsCount != null) {
        modelMethod = new MatchedMethodPattern(methodName, Integer.parseInt(sParamsCount), bConsiderSubclasses);
      }
      else {// No parameters are specified: match any method name
        modelMethod = new MatchedMethodPattern(methodName, bConsiderSubclasses);
      }
      
      String sRelatedTypeName = methodInfo.getTypeName().getValue();
      
      // A type name registers the pattern as a method of that model type. Without one, the pattern
      // stays unbound to any type.
      if (sRelatedTypeName != null) {
        XmlModelType modelType = UModels.createModelType(sRelatedTypeName);
        modelType.addMethod(modelMethod);
      }
      
      // Inactive rows still produce a pattern, so row positions are kept, but the pattern is
      // switched off.
      if (!methodInfo.isActive()) {
        modelMethod.setActive(false);
      }
      
      result[i] = modelMethod;
    }
    
    return result;
  }
  
  /**
   * Decodes a string with custom rules list stored in the pref store.
   * 
   * @param sPrefStoreDescriptor - string from pref store
   * @param bSkipDisabledElements - do not return disabled elements in list
   * 
   * @return List of elements
   */
  public static List<IElementInfo> decodePrefStoreDescriptor(String sPrefStoreDescriptor, boolean bSkipDisabledElements) {
    return decodePrefStoreDescriptor(null, sPrefStoreDescriptor, bSkipDisabledElements);
  }
  
  /**
   * Decodes a string with custom rules list stored in the pref store.
   * 
   * @param sKey - table preference key
   * @param sPrefStoreDescriptor - string from pref store
   * @param bSkipDisabledElements - do not return disabled elements in list
   * 
   * @return List of elements  
   */
  public static List<IElementInfo> decodePrefStoreDescriptor(String sKey, String sPrefStoreDescriptor, boolean bSkipDisabledElements) {
    if (sPrefStoreDescriptor == null) {
      return new ArrayList<IElementInfo>();
    }
    // Strings that start with "active" use the new table format. Anything else is parsed as the
    // legacy keyword format. A null value gives an empty list rather than null.
    if (sPrefStoreDescriptor.startsWith(_NEW_FORMAT_START_SUBSTRING)) {
      return TableStoreConverter.decode(sKey, sPrefStoreDescriptor, bSkipDisabledElements);
    }
    else {
      return decodeOldFormatString(sPrefStoreDescriptor);
    }
  }
  
  /**
   * Decodes a string with custom rules list stored in the pref store for methods table.
   * Strings in the old format are always decoded as methods.
   * 
   * @param sKey - table preference key
   * @param sPrefStoreDescriptor - string from pref store
   * @param bSkipDisabledElements - do not return disabled elements in list
   * 
   * @return List of elements
   */
  public static List<IElementInfo> decodePrefStoreDescriptorForMethods(String sKey, String sPrefStoreDescriptor, boolean bSkipDisabledElements) {
    if (sPrefStoreDescriptor == null) {
      return new ArrayList<IElementInfo>();
    }
    if (sPrefStoreDescriptor.startsWith(_NEW_FORMAT_START_SUBSTRING)) {
      return TableStoreConverter.decode(sKey, sPrefStoreDescriptor, bSkipDisabledElements);
    }
    else {
      return decorateOldFormatStringMethod(sPrefStoreDescriptor);
    }
  }
  
  private static List<IElementInfo> decodeOldFormatString(String sPrefStoreDescriptor) {
    // In the legacy format a ':' marks method entries and its absence marks type entries. The
    // methods-only variant skips this check and always parses methods.
    if (sPrefStoreDescriptor.indexOf(":") != -1) { //$NON-NLS-1$
      return decorateOldFormatStringMethod(sPrefStoreDescriptor);
    }
    return decorateOldFormatStringType(sPrefStoreDescriptor);    
  }
  
  private static List<IElementInfo> decorateOldFormatStringType(String sPrefStoreDescriptor) {
    List<IElementInfo> result = new ArrayList<IElementInfo>();
    LegacyJavaSecurityCustomRuleStoreConverter.TypeEntity[] aTypeEntities = LegacyJavaSecurityCustomRuleStoreConverter.parseTypes(sPrefStoreDescriptor);
    for (int i=0; i < aTypeEntities.length; i++) {
      ElementInfo typeInfo = new ElementInfo(true, false);
      typeInfo.setProperty("type", aTypeEntities[i].getTypeQualifiedName());
      typeInfo.setProperty("instanceof", Boolean.toString(aTypeEntities[i].getEntityKeywords().contains(_INSTANCEOF)));
      result.add(typeInfo);
    }
    return result;
  }

  private static List<IElementInfo> decorateOldFormatStringMethod(String sPrefStoreDescriptor) {
    List<IElementInfo> result = new ArrayList<IElementInfo>();
      LegacyJavaSecurityCustomRuleStoreConverter.MethodEntity[] aMethodEntities = LegacyJavaSecurityCustomRuleStoreConverter.parseMethods(sPrefStoreDescriptor);
      
      for (int i = 0; i < aMethodEntities.length; i++) {
        ElementInfo methodInfo = new ElementInfo(true, false);
        LegacyJavaSecurityCustomRuleStoreConverter.MethodEntity currentMethod = aMethodEntities[i];
        methodInfo.setProperty("type", currentMethod.getDeclaringTypeName());
        methodInfo.setProperty("name", currentMethod.getMethodName());
        // Methods marked static are matched only in the declaring type. Any other method is also
        // matched in subclasses.
        methodInfo.setProperty("defsInSubClasses", Boolean.toString(!currentMethod.getEntityKeywords().contains(_STATIC)));
        // "1" is stored when the parameters carry a benign or tainted keyword. Otherwise an empty
        // string is stored.
        if (checkKeyWords(currentMethod.getParameterKeywords())) {
          methodInfo.setProperty("paramsn", _NUMBERS_OF_AFFECTED_PARAMETERS); //$NON-NLS-1$; 
        }
        else {
          methodInfo.setProperty("paramsn", ""); //$NON-NLS-1$; 
        }
        methodInfo.setProperty("rv", Boolean.toString(checkKeyWords(currentMethod.getDefinedVariableKeywords())));
        methodInfo.setProperty("this", Boolean.toString(checkKeyWords(currentMethod.getTargetObjectKeywords())));
        result.add(methodInfo);
      }
      return result;
  }
  
  /**
   * True if either keyword is present. Any other keywords are ignored.
   */
  private static boolean checkKeyWords(Set<String> keywords) {
    return keywords.contains(_BENIGN) || keywords.contains(_TAINTED);
  }
  
  /**
   * Visits active custom apis and all predefined apis and returns matcher created from predefined active and not active apis. 
   * 
   * @return matcher of active and not active predefined api
   */
  public static ISimpleMatcher visitCustomApisAndGetActivePredefinedApisMatcher(String apisPreferencesKey, final IApiInfoVisitor visitor) {
    // The API table is read from the global test configuration, not from any properties passed by
    // the caller.
    String apisPrefStoreValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(apisPreferencesKey);
    List<IElementInfo> apis = UTableViewer.decodePrefStoreDescriptor(apisPrefStoreValue, false);
    final Collection<String> turnedOffApis = new ArrayList<String>();
    final Collection<String> turnedOnApis = new ArrayList<String>();
    
    visitApis(apis, new IApiInfoVisitor2() {

      @Override
      public void visitPredefinedApi(IElementInfo apiInfo) {
        if (!apiInfo.isActive()) {
          turnedOffApis.add(apiInfo.getId());
        } else {
          turnedOnApis.add(apiInfo.getId());
        }
        visitor.visitPredefinedApi(apiInfo);
      }
      
      @Override
      public void visitApi(IElementInfo apiInfo, int apiIndex) {
        // Inactive custom APIs are dropped here, so visitActiveApi never sees them.
        if (apiInfo.isActive()) {
          visitor.visitActiveApi(apiInfo, apiIndex);
        }
      }
    });
    
    // Only predefined API ids reach these sets, so custom APIs never affect the returned matcher.
    ISimpleMatcher<?> apiTurnedOnMatcher = new HashSetMatcher<String>(turnedOnApis);
    ISimpleMatcher<?> apiTurnedOffMatcher = new HashSetMatcher<String>(turnedOffApis);
    
    return new CompositeApiMatcher((ISimpleMatcher) apiTurnedOnMatcher, (ISimpleMatcher) apiTurnedOffMatcher);
  }
  
  /**
   * Iterates through group's elements. Visit element's id.
   * @param apis - elements to visit
   * @param visitor - element info visitor
   */
  public static void visitApis(List<IElementInfo> apis, IApiInfoVisitor2 visitor) {
    for (IElementInfo api : apis) {
      // A negative index means a predefined API. Predefined APIs are visited whatever their active
      // flag. Custom APIs are passed with their index so the caller can build the per-API
      // preference key.
      int customApiIndex = lookUpCustomId(api.getId());
      if (customApiIndex < 0) {
        visitor.visitPredefinedApi(api);
        continue;
      }
      visitor.visitApi(api, customApiIndex);
    }
  }
  
  /**
   * Finds custom information based on the element's id.
   * 
   * @return index from custom information
   */
  public static int lookUpCustomId(String id) {
    // Examples: "custom_12" gives 12, while "custom_x" and "api_3" give -1. "custom_-3" parses to
    // -3, which callers also treat as predefined because it is negative.
    if(id != null && id.startsWith("custom_")) { //$NON-NLS-1$
      try {
        return Integer.parseInt(id.substring("custom_".length())); //$NON-NLS-1$
      } catch (NumberFormatException e) {
        return -1;
      }
    }
    return -1;
  }
  
  public interface IApiInfoVisitor {
    public abstract void visitPredefinedApi(IElementInfo apiInfo);
    
    public abstract void visitActiveApi(IElementInfo apiInfo, int apiIndex);
  }
  
  public interface IApiInfoVisitor2 {
    public abstract void visitPredefinedApi(IElementInfo apiInfo);
    
    public abstract void visitApi(IElementInfo apiInfo, int apiIndex);
  }
}
