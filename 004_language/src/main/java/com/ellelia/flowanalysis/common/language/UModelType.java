/*
 * Static helpers over modeled types that read only IModelType getters and keep no state. They test
 * assignability by equality against a type and its full supertype list, convert collections to
 * arrays, report types whose qualified names repeat, find a no-argument constructor, gather
 * declared plus inherited methods, and cut the package prefix off a qualified name.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final public class UModelType
{
  // utility class
  private UModelType()
  {
  }

  /**
   * Comparison uses equals, not names, so a type is assignable to itself and to anything listed in
   * its getAllSupertypes.
   */
  public static boolean isAssignableFrom( IModelType leftHandType, IModelType rightHandType )
  {
    if( leftHandType.equals( rightHandType ) )
    {
      return true;
    }

    IModelType[] allSupertypes = rightHandType.getAllSupertypes();
    for( int i = 0; i < allSupertypes.length; ++i )
    {
      if( leftHandType.equals( allSupertypes[ i ] ) )
      {
        return true;
      }
    }

    return false;
  }

  public static IModelType[] toArray( Collection<IModelType> types )
  {
    // Both a null and an empty collection map to the shared EMPTY array.
    return types == null || types.isEmpty() ? IModelType.EMPTY : types.toArray( new IModelType[types.size()] );
  }

  public static String getFullyQualifiedName( IModelType type )
  {
    return (type != null) ? type.getFullyQualifiedName() : null;
  }

  public static IModelType[] getNonUniqueTypes( IModelType[] aTypes )
  {
    Set<String> typeNames = UCollection.createHashSet( aTypes.length );
    List<IModelType> nonUniqueTypes = new ArrayList<IModelType>( aTypes.length );

    for( int i = 0; i < aTypes.length; i++ )
    {
      String sTypeName = getFullyQualifiedName( aTypes[ i ] );
      // Set.add returns false for the second and later occurrences of a name, so for names A, B, A
      // only the second A is returned and first occurrences never are.
      if( !typeNames.add( sTypeName ) )
      {
        nonUniqueTypes.add( aTypes[ i ] );
      }
    }

    return nonUniqueTypes.toArray( new IModelType[ nonUniqueTypes.size() ] );
  }

  /**
   * Get default constructor for type. It is constructor without any parameters.
   *
   * @param type - modeled type
   * @return default constructor
   */
  public static IModelMethod getDefaultConstructor( IModelType type )
  {
    if( type == null )
    {
      return null;
    }

    IModelMethod[] allMethods = type.getMethods();
    for( IModelMethod method : allMethods )
    {
      // Requires the constructor flag and zero parameters, and returns the first such method in
      // getMethods order.
      if( UFlags.isConstructor( method.getFlags() ) && method.getParameterGeneralTypes().length == 0 )
      {
        return method;
      }
    }
    return null;
  }

  /**
   * Get all methods for this type as well as inherited methods from supertypes.
   *
   * @param type - selected type
   * @return method list for type.
   */
  public static List<IModelMethod> getAllMethods( IModelType type )
  {
    List<IModelMethod> methods = new ArrayList<IModelMethod>();
    // Own methods come first, then each supertype's; duplicates are kept, so an override and the
    // method it overrides both appear.
    methods.addAll( Arrays.asList( type.getMethods() ) );
    for( IModelType superType : type.getAllSupertypes() )
    {
      methods.addAll( Arrays.asList( superType.getMethods() ) );
    }
    return methods;
  }

  /**
   * Get package name..
   *
   * @param type - selected type
   * @return package name
   */
  public static String getPackageName( IModelType type )
  {
    String fullName = type.getFullyQualifiedName();
    // For "a.b.C" the last dot gives "a.b"; a name without any dot yields the empty string.
    int indexOfLastDot = fullName.lastIndexOf( "." ); //$NON-NLS-1$
    if( indexOfLastDot == -1 )
    {
      return "";
    }
    else
    {
      return fullName.substring( 0, indexOfLastDot );
    }
  }
}
