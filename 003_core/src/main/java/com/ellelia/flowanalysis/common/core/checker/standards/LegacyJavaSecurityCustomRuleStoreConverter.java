package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class used for converting legacy Java Security custom rule store
 * entries to common model representation.
 */
public class LegacyJavaSecurityCustomRuleStoreConverter {

  /**
   * Base for parsed entities; keywords are held in a set, so repeated keywords collapse and order
   * is not kept.
   */
  public abstract static class ModelEntity{

    /**
     * Method adds entity keywords into rule engine model entity specific set.
     *
     * @param asKeywords
     *            - entity keywords
     */
    public void addEntityKeywords(String[] asKeywords) {
      for (int i = 0; i < asKeywords.length; i++) {
        _keyWordSet.add( asKeywords[i] );
      }
    }

    /**
     * @return Set of parameterized rule model entity keywords
     */
    public final Set<String> getEntityKeywords() {
      return _keyWordSet;
    }

    private final Set<String> _keyWordSet = new HashSet<>();
  }

  /**
   * Rule engine custom type entity model representation
   */
  public static final class TypeEntity extends ModelEntity {

    /**
     * @return Related type qualified name
     */
    public String getTypeQualifiedName() {
      return _sQualifiedName;
    }

    /**
     * Method sets new type name for current rule engine model object
     *
     * @param sQualifiedName
     *            - new type qualified name
     */
    public void setTypeName(String sQualifiedName) {
      _sQualifiedName = sQualifiedName;
    }

    private String _sQualifiedName = null;
  }

  /**
   * Rule engine custom method entity model representation
   */
  public static final class MethodEntity extends ModelEntity {


    /**
     * @return Set of defined variable entity keywords
     */
    public Set<String> getDefinedVariableKeywords() {
      return _definedVariableKeywords;
    }

    /**
     * Method adds new defined variable keyword in current set
     *
     * @param sDefinedVariableKeyword
     *            - new defined variable keyword
     */
    public void addDefinedVariableKeyword(String sDefinedVariableKeyword) {
      _definedVariableKeywords.add( sDefinedVariableKeyword );
    }

    /**
     * @return Set of parameter keywords used by current custom method entity
     */
    public Set<String> getParameterKeywords() {
      return _parameterKeywords;
    }

    /**
     * Method adds new parameter keyword in current set
     *
     * @param sParameterKeyword
     *            - new parameter keyword
     */
    public void addParameterKeyword(String sParameterKeyword) {
      _parameterKeywords.add( sParameterKeyword );
    }

    /**
     * @return Set of target object keywords used by current custom method
     *         entity
     */
    public Set<String> getTargetObjectKeywords() {
      return _targetObjectKeywords;
    }

    /**
     * Method sets list of target object keywords into current method entity
     *
     * @param asTargetObjectKeywords
     *            - list of target object expression keywords
     */
    public void setTargetObjectKeywords(String[] asTargetObjectKeywords) {
      for (int i = 0; i < asTargetObjectKeywords.length; i++) {
        _targetObjectKeywords.add( asTargetObjectKeywords[i] );
      }
    }

    /**
     * @return Related declaring type names
     */
    public String getDeclaringTypeName() {
      return _sDeclaringTypeName;
    }

    /**
     * Method sets declaring specific type name for current method entity
     * representation
     *
     * @param sTypeName
     *            - declaring type name
     */
    public void setDeclaringTypeName(String sTypeName) {
      _sDeclaringTypeName = sTypeName;
    }

    /**
     * @return Method name specific for current parameterized model method
     */
    public String getMethodName() {
      return _sMethodName;
    }

    /**
     * Method sets method name specific for current model entity
     * representation
     *
     * @param sMethodName
     *            - related method name
     */
    public void setMethodName(String sMethodName) {
      this._sMethodName = sMethodName;
    }

    private String _sMethodName = null;
    private String _sDeclaringTypeName = null;
    private final Set<String> _parameterKeywords = new HashSet<>();
    private final Set<String> _targetObjectKeywords = new HashSet<>();
    private final Set<String> _definedVariableKeywords = new HashSet<>();
  }

  /**
   * Parse type related fields
   *
   * @param sDescriptor
   *            - custom type descriptor
   * @return Analyzed array of parameterized rule engine types that has been
   *         found inside provided string
   */
  public static TypeEntity[] parseTypes(String sDescriptor) {
    try {
      // The whole descriptor is URL-decoded before splitting, so encoded ';', ':' or spaces act as
      // delimiters afterwards.
      sDescriptor = URLDecoder.decode( sDescriptor, _UTF8_CANONICAL_NAME );
    } catch (UnsupportedEncodingException e) {
      Logger.INSTANCE.warn( e );
      // If the encoding is not supported, the result is an empty array instead of a thrown
      // exception.
      return new TypeEntity[0];
    }
    List<TypeEntity> entities = new ArrayList<>();
    String[] asEntities = sDescriptor.split( _ENTITY_DELIMITER );
    for (int i = 0; i < asEntities.length; i++) {
      String sCurrentEntityDescriptor = asEntities[i].trim();
      // Empty entries, for example from "a;;b" or a trailing ';', are skipped.
      if (sCurrentEntityDescriptor.length() == 0) {
        continue;
      }
      processTypeEntity( entities, sCurrentEntityDescriptor );
    }
    return entities.toArray( new TypeEntity[entities.size()] );
  }

  /**
   * Process and perform rule engine type model object
   *
   * @param entities
   *            - list of already processed entries
   * @param sCurrentEntityDescriptor
   *            - current type entity descriptor
   */
  private static void processTypeEntity(
                                        List<TypeEntity> entities,
                                        String sCurrentEntityDescriptor)
  {
    TypeEntity typeEntity = new TypeEntity();
    String[] asTokens = parseTypeDescription( sCurrentEntityDescriptor );
    // The last token is the type name and everything before it is a keyword; "k1 k2 a.B" gives
    // name "a.B" and keywords k1, k2.
    int numberOfKeywords = asTokens.length - 1;
    typeEntity.setTypeName( asTokens[numberOfKeywords] );
    String[] asKeywords = new String[numberOfKeywords];
    System.arraycopy( asTokens, 0, asKeywords, 0, numberOfKeywords );
    typeEntity.addEntityKeywords( asKeywords );
    entities.add( typeEntity );
  }

  /**
   * Method parse provided legacy method descriptors
   *
   * @param sDescriptor
   *            - set of method descriptors
   * @return List of analyzed method entities from given string
   */
  public static MethodEntity[] parseMethods(String sDescriptor) {
    // Behaves the same as parseTypes, returning an empty array when decoding is not possible.
    try {
      sDescriptor = URLDecoder.decode( sDescriptor, _UTF8_CANONICAL_NAME );
    } catch (UnsupportedEncodingException e) {
      Logger.INSTANCE.warn( e );
      return new MethodEntity[0];
    }
    List<MethodEntity> entities = new ArrayList<>();
    String[] asEntities = sDescriptor.split( _ENTITY_DELIMITER );
    for (int i = 0; i < asEntities.length; i++) {
      String sCurrentEntityDescriptor = asEntities[i].trim();
      if (sCurrentEntityDescriptor.length() == 0) {
        continue;
      }
      processMethodEntities( entities, sCurrentEntityDescriptor );
    }
    return entities.toArray( new MethodEntity[entities.size()] );
  }

  /**
   * Method performs creation and initialization of model method entity.
   * Initialization is done by analyzing methods entity descriptor and
   * encapsulates them in method entity
   *
   * @param entities
   *            - list of already processed model entities
   * @param sCurrentMethodsDescriptor
   *            - current method descriptor entry
   */
  private static void processMethodEntities(
                                            List<MethodEntity> entities,
                                            String sCurrentMethodsDescriptor)
  {
    StringTokenizer st = new StringTokenizer( sCurrentMethodsDescriptor, _METHOD_ENTITY_DELIMITER );
    // An entry needs a type part and at least one method after ':'; "t.X" alone yields no
    // entities.
    if (st.countTokens() < 2) {
      return;
    }
    String sTypeDescriptor = st.nextToken();
    String[] asTokens = parseTypeDescription( sTypeDescriptor );
    // As in processTypeEntity, the type part "k a.B" gives keyword k and declaring type "a.B".
    int numberOfKeywords = asTokens.length - 1;
    // the last position holds the original type name
    String sRelatedTypeName = asTokens[numberOfKeywords];
    String[] asKeywords = new String[numberOfKeywords];
    System.arraycopy( asTokens, 0, asKeywords, 0, numberOfKeywords );
    // Each ':'-separated method after the type becomes its own entity, and each one carries a copy
    // of the type keywords.
    while (st.hasMoreTokens()) {
      MethodEntity methodEntity = new MethodEntity();
      methodEntity.setDeclaringTypeName( sRelatedTypeName );
      methodEntity.addEntityKeywords( asKeywords );
      String sCurrentMethodDescriptor = st.nextToken().trim();
      if (sCurrentMethodDescriptor.length() == 0) {
        continue;
      }
      parseMethodDescriptor( methodEntity, sCurrentMethodDescriptor );
      entities.add( methodEntity );
    }
  }

  /**
   * Parses method descriptor and performs analysis to split method descriptor
   * to several fields and to detect custom method related expressions
   *
   * @param methodEntity
   *            - Method entity with name and keywords (used to detect if given
   *            method is related with target entity presented by keywords)
   * @param sCurrentMethodDescriptor
   *            - current method descriptor
   */
  private static void parseMethodDescriptor(
                                            MethodEntity methodEntity,
                                            String sCurrentMethodDescriptor)
  {
    // Splitting on '[' and ']' gives the name part at index 0 and the bracket contents at index 1;
    // "k m[v,t,p]" gives "k m" and "v,t,p".
    String[] asFragments = sCurrentMethodDescriptor.split( _SQUARE_BRACKETS_REGEXP );
    for (int i = 0; i < asFragments.length; i++) {
      String sCurrentSection = asFragments[i].trim();
      if (sCurrentSection.length() == 0) {
        continue;
      }
      // Indexes refer to positions before blanks are skipped, so an empty name part still leaves
      // the bracket contents at index 1; any fragments after index 1 are ignored.
      switch (i) {
        case 0 :
          processMethodNameAndKeywords( methodEntity, sCurrentSection );
          break;
        case 1 :
          // has custom entries
          processAdditionalKeywords( methodEntity, sCurrentSection );
          break;
      }
    }
  }

  /**
   * Method parses model entity descriptor string for expressions that is
   * expressed by custom variable definition, target object expression or with
   * parameter index list.
   *
   * @param methodEntity
   *            - method entity representation that will be initialized with
   *            analyzed entries
   * @param sParametersDescriptor
   *            - comma separated list of additional keywords
   */
  private static void processAdditionalKeywords(
                                                MethodEntity methodEntity,
                                                String sParametersDescriptor)
  {
    // Meaning depends on position: 0 defines a variable, 1 is the target object, 2 is a parameter;
    // "v,,p" sets v and p and leaves the target empty.
    String[] asFragments = sParametersDescriptor.split( _COMMA_REGEXP );
    for (int i = 0; i < asFragments.length; i++) {
      String sCurrentToken = asFragments[i].trim();
      if (sCurrentToken.length() == 0) {
        continue;
      }
      switch (i) {
        case 0 :
          methodEntity.addDefinedVariableKeyword( sCurrentToken );
          break;
        case 1 :
          methodEntity.setTargetObjectKeywords( new String[]{sCurrentToken} );
          break;
        case 2 :
          methodEntity.addParameterKeyword( sCurrentToken );
          break;

      }
    }
  }

  /**
   * Parses method declaration and identifies set of entity keywords and entity
   * original method name
   *
   * @param methodEntity
   *            - method model entity
   * @param sCurrentSection
   *            - current section
   */
  private static void processMethodNameAndKeywords(
                                                   MethodEntity methodEntity,
                                                   String sCurrentSection)
  {
    StringTokenizer st = new StringTokenizer( sCurrentSection, _SPACE_CHAR );
    while (st.hasMoreTokens()) {
      String sCurrentToken = st.nextToken();
      // The last space-separated token is the method name and earlier tokens are keywords; "k1 k2
      // open" gives name "open".
      if (!st.hasMoreTokens()) {
        // encountered original method name
        methodEntity.setMethodName( sCurrentToken );
        continue;
      }
      methodEntity.addEntityKeywords( new String[]{sCurrentToken} );
    }
  }

  /**
   * Tokens are read up to and including the first one containing '.'; any later tokens are
   * dropped.
   */
  private static String[] parseTypeDescription(String sCurrentTypeDescriptor) {
    StringTokenizer st = new StringTokenizer( sCurrentTypeDescriptor, _SPACE_CHAR );
    List<String> tokens = new ArrayList<>();
    while (st.hasMoreTokens()) {
      String sCurrentFragment = st.nextToken();
      // When no token contains '.', the last token counts as the type name.
      if (sCurrentFragment.indexOf( '.' ) != -1) {
        // on last position now
        tokens.add( sCurrentFragment );
        break;
      }
      tokens.add( sCurrentFragment );
    }
    return UString.toStringArray( tokens );
  }

  /**
   * Delimiter separating list entries
   */
  private static final String _ENTITY_DELIMITER = ";";
  /**
   * Regular expression string for comma character (used when comma is used as a
   * list entries delimiter)
   */
  private static final String _COMMA_REGEXP = "\\,";
  /**
   * Space character used as a token delimiter
   */
  private static final String _SPACE_CHAR = " ";
  /**
   * Signal characer used to separate type information from method entities list
   * entry
   */
  private static final String _METHOD_ENTITY_DELIMITER = ":";
  /**
   * Regular expression used to split a method description into sections
   */
  private static final String _SQUARE_BRACKETS_REGEXP = "[\\[\\]]";
  /**
   * Defines canonical character encoding name for which JVM is expected to have
   * built-in support.
   */
  private static final String _UTF8_CANONICAL_NAME = "UTF8";
}
