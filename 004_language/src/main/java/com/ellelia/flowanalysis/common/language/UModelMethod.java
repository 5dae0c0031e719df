package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UArrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Static helpers over modeled methods; the private constructor keeps it from being instantiated.
 */
final public class UModelMethod
{
  /**
   * Bit mask tested against IModelMethod.getFlags() in isBodyless; any set bit of this mask counts
   * as bodyless.
   */
  private static final long _FLAGS_ABSTRACT_OR_NATIVE = 0x1040L;
  private UModelMethod()
  {
  }

  /**
   * Exact, case-sensitive name match that keeps the input order; returns the shared
   * IModelMethod.EMPTY when nothing matches.
   */
  public static IModelMethod[] findMethodsByName( IModelMethod[] aMethods, String sMethodName )
  {
    Collection<IModelMethod> result = new ArrayList<IModelMethod>();
    for( int i = 0; i < aMethods.length; ++i )
    {
      // sMethodName is the receiver, so a null name throws here, while a method whose getName() is
      // null simply never matches.
      if( sMethodName.equals( aMethods[ i ].getName() ) )
      {
        result.add( aMethods[ i ] );
      }
    }
    return toArray( result );
  }

  /**
   * Duplicates collapse through the set, so the result has no fixed order and may be shorter than
   * the input.
   */
  public static IModelType[] getDeclaringTypes( IModelMethod[] aMethods )
  {
    Set<IModelType> types = new HashSet<IModelType>();
    for( int i = 0; i < aMethods.length; i++ )
    {
      // A global method contributes a null entry, because HashSet accepts one null.
      types.add( aMethods[ i ].getDeclaringType() );
    }
    return types.toArray( new IModelType[ types.size() ] );
  }

  public static String getFullMethodName( IModelMethod method, boolean bUseQualifiedName )
  {
    return getFullMethodName( method, bUseQualifiedName, false );
  }

  /**
   * Builds "Type.name", or "pkg.name" when there is no declaring type, or just "name" when there
   * is neither.
   */
  public static String getFullMethodName( IModelMethod method, boolean bUseQualifiedName, boolean bUseLanguageSpecificSeparator )
  {
    StringBuilder sbDisplayName = new StringBuilder();
    IModelType methodDeclaringType = method.getDeclaringType();
    String sSeparator = "."; //$NON-NLS-1$

    // Only the "cpp" dialect switches to "::", and only when asked; every other dialect keeps ".".
    if( bUseLanguageSpecificSeparator && "cpp".equals( method.getLanguageDialect().getId() ) )
    {
        sSeparator = "::"; //$NON-NLS-1$
    }

    if( methodDeclaringType != null )
    {
      String sTypeName = bUseQualifiedName
          ? methodDeclaringType.getFullyQualifiedName()
              : methodDeclaringType.getName();
      sbDisplayName.append( sTypeName );
      sbDisplayName.append( sSeparator );
    }
    else
    {
      // A method with no declaring type falls back to its package as the qualifier.
      IModelPackage modelPackage = method.getPackage();
      if( modelPackage != null )
      {
        sbDisplayName.append( modelPackage.getName() );
        sbDisplayName.append( sSeparator );
      }
    }
    sbDisplayName.append( method.getName() );

    return sbDisplayName.toString();
  }

  /**
   * Example: parameters int and String with return type boolean give "(int,String);boolean"; a
   * constructor gives just "(int,String)".
   */
  public static String getMethodSignature( IModelMethod method )
  {
    StringBuilder result = new StringBuilder( "(" ); //$NON-NLS-1$
    result.append( UString.concatenate( toParameterGeneralTypeNames( method.getParameterGeneralTypes() ), "," ) ); //$NON-NLS-1$
    result.append( ')' );
    // Constructors never get a return part, and a null return type is left out as well.
    if( !method.isConstructor() )
    {
      IModelGeneralType returnType = method.getReturnGeneralType();
      if( returnType != null )
      {
        result.append( ";" ); //$NON-NLS-1$
        result.append( returnType.getName() );
      }
    }
    return result.toString();
  }

  /**
   * A method is global exactly when it has no declaring type.
   */
  public static boolean isGlobalMethod( IModelMethod method )
  {
    return (method.getDeclaringType() == null);
  }

  /**
   * An empty collection yields the shared EMPTY constant, so callers must not write into the
   * returned array.
   */
  public static IModelMethod[] toArray( Collection<? extends IModelMethod> methods )
  {
    int size = methods.size();
    return (size == 0) ? IModelMethod.EMPTY : methods.toArray( new IModelMethod[ size ] );
  }

  public static MatchedMethodPattern[] toMatchedMethodPatternArray( Collection<? extends MatchedMethodPattern> methods )
  {
    int size = methods.size();
    return (size == 0) ? MatchedMethodPattern.EMPTY : methods.toArray( new MatchedMethodPattern[ size ] );
  }

  /**
   * An empty input returns the shared UString.NO_LINES rather than a new array.
   */
  public static String[] toParameterGeneralTypeNames( IModelGeneralType[] aParameterTypes )
  {
    if( aParameterTypes.length == 0 )
    {
      return UString.NO_LINES;
    }
    String[] asParameterTypeNames = new String[ aParameterTypes.length ];
    for( int i = 0; i < aParameterTypes.length; i++ )
    {
      asParameterTypeNames[ i ] = aParameterTypes[ i ].getName();
    }
    return asParameterTypeNames;
  }

  /**
   * Returns true if the argument method is an element of a template instantiation or the method's declaring type
   * is an instantiated template.
   *
   * @param method modeled method
   * @return <code>true</code> if argument method is in instantiated template or its declaring type is instantiated template
   */
  public static boolean isMethodOrTypeTemplateInstantiation( IModelMethod method )
  {
    IModelType declaringType = method.getDeclaringType();
    return UModelElement.isTemplateInstantiation( method ) ||
        (declaringType != null && UModelElement.isTemplateInstantiation( declaringType ));
  }

  /**
   * Returns true if this method has no concrete implementation in this model
   * since the model does not contain its body. The method is binary or its
   * specifier provides the indicator for this case: the abstract or native keyword.
   *
   * @return true if this method does not have an implementation in the model.
   */
  public static boolean isBodyless( IModelMethod method )
  {
    long flags = method.getFlags();
    // Binary methods always count as bodyless; for the rest only the flag bits are checked.
    return method.isBinary() || ((flags & _FLAGS_ABSTRACT_OR_NATIVE) != 0);
  }

  /**
   * Performs similar method comparison using method name and method parameter types.
   *
   * @param method1 first method to compare
   * @param method2 second method to compare
   * @return true if the methods are similar; false otherwise
   */
  public static boolean areSimilar( IModelMethod method1, IModelMethod method2 )
  {
    // A null on either side is never similar, and that includes two nulls.
    if( method1 != null && method2 != null )
    {
      return  method1.getName().equals( method2.getName() ) &&
              UArrays.compare( method1.getParameterGeneralTypes(), method2.getParameterGeneralTypes() );
    }
    return false;
  }

  /**
   * Finds the lowest overloaded method version in the class inheritance path.
   *
   * @param modelType model type proposed as lowest method declaring type
   * @param modelMethod method, which overloaded versions are searched
   * @return the lowest overloaded method version or the argument method if any methods not found
   */
  public static IModelMethod findTheLowestMethod( IModelType modelType, IModelMethod modelMethod )
  {
    IModelType methodDeclaringType = modelMethod.getDeclaringType();
    // Walks from modelType up the superclass chain and stops before the method's own declaring
    // type, so that type itself is never searched.
    while( modelType != null && !modelType.equals( methodDeclaringType ) )
    {
      IModelMethod[] candidates = modelType.getMethods();
      for( int i = 0; i < candidates.length; i++ )
      {
        // The first similar method found in the lowest type wins, even when it is not an exact
        // override.
        if( areSimilar( candidates[ i ], modelMethod ) )
        {
          return candidates[ i ];
        }
      }

      // Asking whether the super type (of the current class) is a class is enough.
      // If not, the next supertype (if any left) is tried.
      IModelType[] supertypes = modelType.getSupertypes();
      // Reset first so that a type with only interface supertypes ends the loop.
      modelType = null;
      for( int i = 0; i < supertypes.length; i++ )
      {
        // the first non-interface supertype is interpreted as the superclass
        if( !UFlags.isInterface( supertypes[ i ].getFlags() ) )
        {
          modelType = supertypes[ i ];
          break;
        }
      }
    }
    // Reached when the chain runs out or reaches the declaring type without a hit.
    return modelMethod;
  }

  /**
   * Finds method with selected name and signature in given type or in its supertypes.
   *
   * @param type type to search for method
   * @param sName the name of the method we are looking for
   * @param sSignature the signature of the method we are looking for
   * @return the method of the given class following the method dispatching rules
   */
  public static IModelMethod findIncludingSupertypes( IModelType type, String sName, String sSignature )
  {
    // Search order is: the type itself, then class supertypes, then interface supertypes, then the
    // root type for interfaces only.
    IModelMethod method = type.getMethod( sName, sSignature );
    if( method != null )
    {
      return method;
    }

    IModelType[] aTypes = type.getAllSupertypes();

    // Classes are searched before interfaces, so a class implementation beats an interface
    // declaration in the same hierarchy.
    method = findInTypes( aTypes, sName, sSignature, t -> !UFlags.isInterface( t.getFlags() ) );
    if( method != null )
    {
      return method;
    }

    method = findInTypes( aTypes, sName, sSignature, t -> UFlags.isInterface( t.getFlags() ) );
    if( method != null )
    {
      return method;
    }

    if( UFlags.isInterface( type.getFlags() ) )
    {
      // Interfaces don't have the root type among their supertypes, so methods declared
      // there will not be found in aTypes. Look them up in the root type instead.
      IModelType rootType = type.getProject().getRootType();
      if( rootType != null )
      {
        return rootType.getMethod( sName, sSignature );
      }
    }

    return null;
  }

  /**
   * Returns the first hit in aTypes order among the types that pass the predicate.
   */
  private static IModelMethod findInTypes( IModelType[] aTypes, String sName, String sSignature, Predicate<IModelType> predicate )
  {
    for( IModelType type : aTypes )
    {
      if( predicate.test( type ) )
      {
        IModelMethod method = type.getMethod( sName, sSignature );
        if( method != null )
        {
          return method;
        }
      }
    }
    return null;
  }
}
