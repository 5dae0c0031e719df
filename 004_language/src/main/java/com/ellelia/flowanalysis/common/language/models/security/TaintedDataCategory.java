/*
 * Defines tainted-data categories as singleton objects held in public static fields and finds them
 * by reflection over the static fields of given classes. Equality is identity only, and a
 * category's name is the name of the field that holds it, so lookups compare field values with ==
 * and report field names. Parameterizable categories also carry a parameter id, which links
 * configuration keys to category field names. Every lookup goes through one field walk that passes
 * each qualifying static field to a visitor and stops as soon as the visitor returns false.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instances carry no state of their own, so a plain category is told apart only by the field that
 * holds it.
 */
public class TaintedDataCategory {

  /**
   * Adds a parameter id that a configuration key uses to enable or disable the category, as
   * LanguageTaintedDataModelFactory.isEnabled does through getId.
   */
  public static abstract class ParameterizableTaintedDataCategory extends TaintedDataCategory {

    public ParameterizableTaintedDataCategory() {
      super();
    }

    public abstract String getId();
  }

  /**
   * Protected, so instances are created here, in this package or in subclasses, as the static
   * fields below are.
   */
  protected TaintedDataCategory() {
    super();
  }

  @Override
  public int hashCode() {
    // Stays consistent with equals below, since both rest on object identity.
    return super.hashCode();
  }

  @Override
  public boolean equals( Object other ) {
    // Only the same instance is equal, so two ParameterizableTaintedDataCategoryImpl objects with
    // the same id are still different categories.
    if( other == this ) {
      return true;
    }
    return false;
  }

  public static TaintedDataCategory findCategory( ISimpleMatcher nameMatcher,
    Class<?>[] aCategoriesEnums ) {
    // A one-element array lets the anonymous visitor store its result, because captured locals
    // must be effectively final. The visitor returns false, so the walk stops at the first match
    // and null is returned if nothing matches. Class.getFields returns fields in no set order, so
    // when several fields match, which one is returned is not fixed.
    final TaintedDataCategory[] aResult = { null };
    visitCategories( nameMatcher, aCategoriesEnums, new ICategoryVisitor() {
      public boolean visit( TaintedDataCategory category ) {
        aResult[0] = category;
        return false;
      }
    } );
    return aResult[0];
  }

  public static String getName( final TaintedDataCategory category, Class<?>[] aCategoriesEnums ) {
    final String[] aResult = { null };
    visitCategories( aCategoriesEnums, new ICategoryFieldVisitor() {
      public boolean visit( Field categoryField ) {
        try {
          // Compares each field value to the given instance with ==. For example,
          // TAINTED_DATA_SOURCE_FILES searched in TaintedDataCategory.class yields
          // "TAINTED_DATA_SOURCE_FILES", and a category held by no field yields null.
          if( categoryField.get( null ) == category ) {
            aResult[0] = categoryField.getName();
            return false;
          }
          return true;
        }
        catch( IllegalAccessException e ) {
          // An unreadable field is logged and skipped, and the walk goes on to the next field.
          Logger.INSTANCE.warn( e );
          return true;
        }
      }
    } );
    return aResult[0];
  }

  public static Set<String> getCategoryNamesByParameters( final Set<String> parametersIds,
    Class<?>[] aCategoriesEnums ) {
    final Set<String> result = new HashSet<String>();
    // For each id, the walk stops at the first field whose parameterizable category has that id
    // and adds that field's name. An id matching no field adds nothing, and an empty set gives an
    // empty result. For example, {"taintedInputFiles"} over TaintedDataCategory.class gives
    // {"TAINTED_DATA_SOURCE_FILES"}.
    for( final String sParameterId : parametersIds ) {
      visitCategories( aCategoriesEnums, new ICategoryFieldVisitor() {
        public boolean visit( Field categoryField ) {
          try {
            TaintedDataCategory category = (TaintedDataCategory)categoryField.get( null );
            // Plain categories such as DANGEROUS_API_XML have no id, so they never reach the
            // result.
            if( category instanceof ParameterizableTaintedDataCategory
              && sParameterId.equals( ((ParameterizableTaintedDataCategory)category).getId() ) ) {
              result.add( categoryField.getName() );
              return false;
            }
            return true;
          }
          catch( IllegalAccessException e ) {
            Logger.INSTANCE.warn( e );
            return true;
          }
        }
      } );
    }
    return result;
  }

  /**
   * Scans given classes for fields (categories) and adds all with types assignable to
   * {@link TaintedDataCategory} (and whose field names match given matcher) to the result list.
   */
  protected static TaintedDataCategory[] findAllCategories( ISimpleMatcher nameMatcher,
    Class<?>[] aCategoriesEnums ) {
    final List<TaintedDataCategory> result = new ArrayList<>();
    visitCategories( nameMatcher, aCategoriesEnums, new ICategoryVisitor() {
      public boolean visit( TaintedDataCategory category ) {
        // Returning true keeps the walk going, so every matching field in all classes is
        // collected, and a category held by two fields appears twice.
        result.add( category );
        return true;
      }
    } );
    return result.toArray( new TaintedDataCategory[result.size()] );
  }

  /**
   * Returning false ends the whole walk, and returning true continues it.
   */
  private interface ICategoryVisitor {
    public boolean visit( TaintedDataCategory category );
  }

  private interface ICategoryFieldVisitor {
    public boolean visit( Field categoryField );
  }

  private static void visitCategories( final ISimpleMatcher nameMatcher,
    Class<?>[] aCategoriesEnums, final ICategoryVisitor visitor ) {
    visitCategories( aCategoriesEnums, new ICategoryFieldVisitor() {
      public boolean visit( Field categoryField ) {
        // The name is checked before the value is read, so fields rejected by nameMatcher are
        // never read.
        if( !nameMatcher.matches( categoryField.getName() ) ) {
          return true;
        }
        try {
          // The visitor's result is passed through, so its false ends the walk early.
          return visitor.visit( (TaintedDataCategory)categoryField.get( null ) );
        }
        catch( IllegalAccessException e ) {
          Logger.INSTANCE.warn( e );
          return true;
        }
      }
    } );
  }

  private static void visitCategories( Class<?>[] aCategoriesEnums,
    ICategoryFieldVisitor visitor ) {
    for( Class<?> aCategoriesEnum : aCategoriesEnums ) {
      // getFields yields public fields only, including inherited ones, so non-public fields are
      // never visited.
      Field[] aFields = aCategoriesEnum.getFields();
      for( Field field : aFields ) {
        // Only static fields whose declared type is TaintedDataCategory or a subtype reach the
        // visitor, which makes the cast to TaintedDataCategory hold.
        if( Modifier.isStatic( field.getModifiers() )
          && TaintedDataCategory.class.isAssignableFrom( field.getType() )
          && !visitor.visit( field ) ) {
          // This return leaves both loops, so the remaining fields and any later classes are
          // skipped.
          return;
        }
      }
    }
  }

  // categories of tainted data sources are preceded with TAINTED_DATA_SOURCE_
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_SYSTEM =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputSystem" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_SPRING_PROPERTIES =
    new ParameterizableTaintedDataCategoryImpl( "taintedSpringProperties" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_JMS =
    new ParameterizableTaintedDataCategoryImpl( "taintedJMS" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_REFLECTION =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputReflect" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_SQL =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputSQL" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_SERVLET =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputServlet" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_NETWORK =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputNetwork" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_SOCKET =
    new ParameterizableTaintedDataCategoryImpl( "taintedDataSourceSocket" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_HTTP_REQUEST =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputHttpRequest" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_CONSOLE =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputUser" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_GUI =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputGUI" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_FILES =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputFiles" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_PIPES =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputPipes" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_STREAMS =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputStreams" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_NATIVE =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputNative" );
  /**
   * LanguageTaintedDataModelFactory checks this id to choose between EntryPointMatcher and
   * FalseMethodMatcher for tainted parameters.
   */
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_ENTRY_POINT =
    new ParameterizableTaintedDataCategoryImpl( "taintedParameterMain" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_REMOTE =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputRemote" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_REMOTE_PARAMETER =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputRemoteParameter" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_STRUTS_FORMS =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputStructsForms" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_ZIPENTRY =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputZipEntry" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_SPRING_HTTP_REQUESTS =
    new ParameterizableTaintedDataCategoryImpl( "taintedSpringHttpRequests" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_LOW_LEVEL =
    new ParameterizableTaintedDataCategoryImpl( "taintedInputLowLevel" );
  public final static ParameterizableTaintedDataCategory TAINTED_DATA_SOURCE_RANDOM =
    new ParameterizableTaintedDataCategoryImpl( "taintedDataSourceRandom" );

  /**
   * These sources have no parameter id, so getCategoryNamesByParameters never yields them,
   * although their names still match TAINTED_DATA_SOURCES_MATCHER.
   */
  public final static TaintedDataCategory TAINTED_DATA_SOURCE_SENSITIVE_SERVLET =
    new TaintedDataCategory();
  public final static TaintedDataCategory TAINTED_DATA_SOURCE_SENSITIVE_TOSTRING =
    new TaintedDataCategory();
  public final static TaintedDataCategory TAINTED_DATA_SOURCE_SENSITIVE_THROWABLE =
    new TaintedDataCategory();
  public final static TaintedDataCategory TAINTED_DATA_SOURCE_SENSITIVE_FILE_PATHS =
    new TaintedDataCategory();

  // categories of dangerous APIs are preceded with DANGEROUS_
  public final static TaintedDataCategory DANGEROUS_API_REFLECTION = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_ENVIRONMENT = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_LIBRARY_LOADING =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_COMMAND_EXECUTION =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_CODE_GENERATION =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_SQL_CONNECTION =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_SQL_QUERY = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_XSS_SERVLET = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_HTTP_RESPONSE =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_LDAP = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_FILE_WRITING =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_FILENAME = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_XML = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_NETWORK = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_DIGESTER = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_SENSITIVE_WEBPAGE =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_SENSITIVE_CONSOLE =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_USER_DEFINED =
    new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_API_PASSWORD = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_INTPUT_DATA = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_SERIALIZATION = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_SESSION = new TaintedDataCategory();
  public final static TaintedDataCategory DANGEROUS_ALLOCATION = new TaintedDataCategory();
  /**
   * The VALIDATED_ fields start with neither TAINTED_DATA_SOURCE_ nor DANGEROUS_, so neither
   * prefix matcher below selects them.
   */
  public final static TaintedDataCategory VALIDATED_DATA = new TaintedDataCategory();
  public final static TaintedDataCategory VALIDATED_DATA_HTTP = new TaintedDataCategory();
  public final static TaintedDataCategory VALIDATED_DATA_XSS = new TaintedDataCategory();

  /**
   * These matchers test field names, not category objects. Passed as nameMatcher, they select the
   * source fields or the dangerous fields above.
   */
  protected final static ISimpleMatcher TAINTED_DATA_SOURCES_MATCHER =
    new StartsWithMatcher( "TAINTED_DATA_SOURCE_" );
  protected final static StartsWithMatcher DANGEROUS_APIS_MATCHER =
    new StartsWithMatcher( "DANGEROUS_" );

  /**
   * LanguageTaintedDataModelFactory always accepts this group prefix in tainted-data group
   * matchers, and it tests for the prefix to decide whether entry point parameters are added.
   */
  public final static String DEFAULT_PARAMETERS_PREFIX = "DEFAULT#";

  /**
   * Holds the parameter id given at construction and returns it unchanged from getId.
   */
  protected final static class ParameterizableTaintedDataCategoryImpl extends
    ParameterizableTaintedDataCategory {

    public ParameterizableTaintedDataCategoryImpl( String sParameterId ) {
      super();
      _sParameterId = sParameterId;
    }

    @Override
    public String getId() {
      return _sParameterId;
    }

    private final String _sParameterId;
  }

}
