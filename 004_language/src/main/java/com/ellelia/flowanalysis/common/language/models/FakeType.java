/*
 * Type model whose fields, methods, flags, general type, direct supertypes and declaring type are
 * injected by setters after construction. Getters return the stored values as given, null until
 * set. getAllSupertypes computes the transitive supertype closure level by level on its first call
 * and caches it in a transient field, so it is rebuilt after deserialization. The dialect comes
 * from the general type, and setProject does nothing.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.UModelType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FakeType
  extends ModelType
  implements IFakeModelElement
{
  private static final long serialVersionUID = 1L;

  private IModelField[]     _aFields         = null;
  private IModelMethod[]    _aMethods        = null;
  private long              _flags           = 0;
  private IModelGeneralType _generalType     = null;
  private IModelType[]      _aSupertypes     = null;
  /**
   * Transient cache of the closure. A later setSupertypes call does not change a result that is
   * already cached.
   */
  private transient IModelType[] _aAllSupertypes  = null;
  private IModelType        _declaringType   = null;

  public FakeType( String sFullyQualifiedName )
  {
    super( sFullyQualifiedName );
  }

  @Override
  public IModelField[] getFields()
  {
    return _aFields;
  }

  @Override
  public IModelMethod[] getMethods()
  {
    return _aMethods;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IModelType getDeclaringType()
  {
    return _declaringType;
  }

  @Override
  public ILanguageDialect getLanguageDialect()
  {
    // Requires setGeneralType to have been called first.
    return _generalType.getLanguageDialect();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IModelType[] getSupertypes( )
  {
    return _aSupertypes;
  }

  @Override
  public IModelType[] getAllSupertypes()
  {
    if( null == _aAllSupertypes ) {
      // Needs a non-null _aSupertypes, since Arrays.asList rejects a null array. The HashSet drops
      // duplicates and does not keep the declared order of the direct supertypes.
      Set<IModelType> supertypes = new HashSet<>( Arrays.asList( _aSupertypes ) );
      _aAllSupertypes = buildAllSupertypes( supertypes );
    }
    return _aAllSupertypes;
  }

  @Override
  public long getFlags()
  {
    return _flags;
  }

  @Override
  public IModelTypeParameter[] getTypeParameters()
  {
    return IModelTypeParameter.EMPTY;
  }

  @Override
  public IModelGeneralType toGeneralType()
  {
    return _generalType;
  }

  /**
   * Intentionally empty; the project is never stored, and the dialect comes from the general type
   * instead.
   */
  @Override
  public void setProject( IModelProject project )
  {
  }


  public void setFields( IModelField[] aFields )
  {
    _aFields = aFields;
  }

  public void setFlags( long flags )
  {
    _flags = flags;
  }

  public void setSupertypes( IModelType[] aSupertypes )
  {
    _aSupertypes = aSupertypes;
  }

  public void setDeclaringType( IModelType declaringType )
  {
    _declaringType = declaringType;
  }

  public void setGeneralType( IModelGeneralType generalType )
  {
    _generalType = generalType;
  }

  public void setMethods( IModelMethod[] aMethods )
  {
    _aMethods = aMethods;
  }

  private static IModelType[] buildAllSupertypes( Set<IModelType> supertypes )
  {
    Set<IModelType> result = new LinkedHashSet<>();
    buildSupertypes( result, supertypes );
    return UModelType.toArray( result );
  }

  private static void buildSupertypes( Set<IModelType> result, Set<IModelType> types )
  {
    // Stops when a level adds no new type, which also ends an empty level or a cycle. For example,
    // with B's supertype C and C's none: {B} adds, {C} adds, {} adds nothing, giving [B, C].
    if( ! result.addAll( types ) ) {
      return;
    }

    Set<IModelType> supertypes = new LinkedHashSet<>();
    for( Iterator<IModelType> iterator = types.iterator(); iterator.hasNext(); ) {
      IModelType type = iterator.next();
      // Each type's getSupertypes must return a non-null array.
      supertypes.addAll( Arrays.asList( type.getSupertypes() ) );
    }

    // Recursion depth grows with the depth of the hierarchy.
    buildSupertypes( result, supertypes );
  }

}
