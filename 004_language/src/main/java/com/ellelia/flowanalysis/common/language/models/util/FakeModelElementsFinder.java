/*
 * Converts model elements into detached model objects. Types, general types and methods judged to
 * exist become plain ModelType, ModelGeneralType or MatchedMethodPattern objects; the others are
 * rebuilt as fake objects with their members converted too. An element is judged not to exist when
 * its name ends in "implementation" in any letter case, when it equals the utility class name, or,
 * for a method, when its declaring type does not exist; other fields become a ModelField. Each
 * newly built result is cached under its original. Fake types and methods are cached before their
 * members are looked up, so a type whose method returns that same type gets the cached object
 * back.
 */
package com.ellelia.flowanalysis.common.language.models.util;

import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UMethods;
import com.ellelia.flowanalysis.common.language.models.FakeGeneralType;
import com.ellelia.flowanalysis.common.language.models.FakeMethod;
import com.ellelia.flowanalysis.common.language.models.FakeType;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.ModelField;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FakeModelElementsFinder extends AbstractModelElementsFinder
{
  @Override
  public IModelGeneralType lookup( IModelGeneralType original ) throws LanguageModelException
  {
    // An input that is already a model object is returned as is, so converting converted output
    // changes nothing.
    if( original instanceof ModelGeneralType ){
      return original;
    }

    ModelGeneralType result = (ModelGeneralType)_elements.get( original );
    if( result != null ){
      return result;
    }

    // The simple type is converted first, and this general type is cached only after its result is
    // built.
    IModelType simpleType = lookupIfNonNull( original.getSimpleType() );
    if( isExistingElement( original ) ){
      // A FakeGeneralType keeps a reference to the original, whereas an existing type becomes a
      // ModelGeneralType holding only its name and simple type.
      result = new ModelGeneralType( UFakeModelElements.getGeneralTypeName( original ), simpleType );
    }
    else{
      result = new FakeGeneralType( UFakeModelElements.getGeneralTypeName( original ), original, simpleType );
    }
    _elements.put( original, result );
    return result;
  }

  @Override
  public IModelType lookup( IModelType original ) throws LanguageModelException
  {
    if( original instanceof ModelType ){
      return original;
    }

    ModelType result = (ModelType)_elements.get( original );
    if( result != null ){
      return result;
    }

    // An existing type keeps only its fully qualified name. Only fake types copy methods, fields,
    // flags and supertypes.
    if( isExistingElement( original ) ){
      result = new ModelType( UFakeModelElements.getFullyQualifiedTypeName( original ) );
      _elements.put( original, result );
    }
    else {
      // createFakeType puts its result into the cache itself.
      result = createFakeType( original );
    }
    return result;
  }

  @Override
  public IModelMethod lookup( IModelMethod original )throws LanguageModelException
  {
    if( original instanceof ModelMethod ){
      return original;
    }

    ModelMethod result = (ModelMethod)_elements.get( original );
    if( result != null ){
      return result;
    }

    if( isExistingElement( original ) ){
       // Negating isNonInstance gives the instance flag. The pattern is matched by name,
       // instance-ness and signature only.
       result = new MatchedMethodPattern( original.getName(),
                                          !UMethods.isNonInstance( original ),
                                          original.getSignature() );
      _elements.put( original, result );
    }
    else {
      FakeMethod fakeMethod = new FakeMethod( original.getName(),
                                              !UMethods.isNonInstance( original ),
                                              original.isConstructor(),
                                              original.getSignature() );
      // Cached before the exception and return types are looked up, so a path through those types
      // that leads back here gets this object.
      _elements.put( original, fakeMethod );
      fakeMethod.setExceptionGeneralTypes( lookup( original.getExceptionGeneralTypes() ) );
      // Constructors have no return type to convert, and a null return type is skipped as well.
      if( !original.isConstructor() ){
        IModelGeneralType returnType = original.getReturnGeneralType();
        if( returnType != null ){
          fakeMethod.setReturnGeneralType( lookup( returnType ) );
        }
      }
      result = fakeMethod;
    }
    // Both branches get a converted declaring type and parameter types after the method is already
    // in the cache.
    result.setDeclaringType( lookupIfNonNull( original.getDeclaringType() ) );
    result.setParameterGeneralTypes( lookup( original.getParameterGeneralTypes() ) );
    return result;
  }

  @Override
  public IModelField lookup( IModelField original ) throws LanguageModelException
  {
    if( original instanceof ModelField ){
      return original;
    }

    ModelField result = (ModelField)_elements.get( original );
    if( result != null ){
      return result;
    }

    // The declaring type is kept if it exists; otherwise its first non-interface supertype is
    // used, or null if there is none.
    IModelType declaringType = getNonFakeType( original.getDeclaringType() );
    result = new ModelField( lookupIfNonNull( declaringType ),
                             lookup( original.getGeneralType() ),
                             original.getName() );
    _elements.put( original, result );
    return result;
  }

  /**
   * Returns the first supertype, in declared order, whose flags do not mark an interface, without
   * checking whether that supertype itself exists. For example, a fake type with supertypes
   * [SomeInterface, Base] yields Base, and one with only interfaces yields null.
   */
  private static IModelType getNonFakeType( IModelType type ) throws LanguageModelException
  {
    if( isExistingElement( type ) ){
      return type;
    }

    IModelType[] aSuperTypes = type.getSupertypes();
    for( int i=0; i<aSuperTypes.length; ++i ){
      IModelType superType = aSuperTypes[ i ];
      if( !UFlags.isInterface( superType.getFlags() ) ){
        return superType;
      }
    }
    return null;
  }

  private IModelType lookupIfNonNull( IModelType original )
    throws LanguageModelException
  {
    return ( (original != null) ? lookup( original ) : null );
  }

  private static boolean isExistingElement( IModelElement element )
  {
    // Because && binds tighter than ||, fields always fail, and methods fail when their declaring
    // type fails. For anything else, the simple name decides: "FooImplementation" lowercases to
    // "fooimplementation", which ends with the suffix, so it is judged not to exist.
    if( (element instanceof IModelField)
        || (element instanceof IModelMethod) && !isExistingElement( ((IModelMethod)element).getDeclaringType() ) ){
      return false;
    }
    String sElementName = element.getName();
    return !isImplementation( sElementName ) && !_UTILITY_CLASS.equals( sElementName );
  }

  /**
   * General types are compared by full name against the qualified utility name rather than the
   * simple one.
   */
  private static boolean isExistingElement( IModelGeneralType element )
  {
    String sElementName = element.getName();
    return !isImplementation( sElementName ) && !_FULLY_QUALIFIED_UTILITY_CLASS.equals( sElementName );
  }

  /**
   * The fake type is cached straight after construction, so lookups of its own general type,
   * methods, fields, supertypes or declaring type that lead back to it return this object. Flags
   * are copied unchanged.
   */
  private FakeType createFakeType( IModelType original )
    throws LanguageModelException
  {
    FakeType result = new FakeType( UFakeModelElements.getFullyQualifiedTypeName( original ) );
    _elements.put( original, result );
    result.setGeneralType( lookup( original.toGeneralType() ) );
    result.setMethods( lookup( original.getMethods() ) );
    result.setFlags( original.getFlags() );
    result.setFields( lookup( original.getFields() ) );
    result.setSupertypes( lookup( original.getSupertypes() ) );
    result.setDeclaringType( lookupIfNonNull( original.getDeclaringType() ) );
    return result;
  }

  private static boolean isImplementation( String sElementName )
  {
    return sElementName.toLowerCase().endsWith( _IMPLEMENTATION_ELEMENT_SUFFIX );
  }

  /**
   * Holds every converted object for the finder's lifetime, keyed by original. Separate finders
   * build separate copies of the same element.
   */
  private final Map<Object,Serializable> _elements = new HashMap<>();

  private static final String _IMPLEMENTATION_ELEMENT_SUFFIX = "implementation"; //$NON-NLS-1$
  private static final String _UTILITY_CLASS = "Utils"; //$NON-NLS-1$
  private static final String _FULLY_QUALIFIED_UTILITY_CLASS = "utils.Utils"; //$NON-NLS-1$
}
