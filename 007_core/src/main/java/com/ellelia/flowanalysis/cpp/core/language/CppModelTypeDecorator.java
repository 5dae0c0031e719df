/*
 * Wraps another AbstractCppModelType held by model id and forwards queries and the package-private
 * setters to it. Holders keep the decorator while the wrapped type can be swapped through
 * setDecoratedType or setDecoratedObject. Equality and hash code come from the wrapped model.
 * Storage writes only the wrapped id, and the storage constructor reads it back.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.IDecoratorForSerializableObject;

/**
 * Proxy for AbstractCppModelType that delegates all calls to the decorated type.
 * @see AbstractCppModelType
 */
public class CppModelTypeDecorator extends AbstractCppModelType implements IDecoratorForSerializableObject {

  
  public CppModelTypeDecorator( AbstractCppModelType type ) {
    // The no-argument super constructor runs here, so the decorator's inherited state is not
    // filled; all queries must go through the forwarded methods.
    _decoratedTypeId = ModelIdFactory.<AbstractCppModelType>getModelIdentifier( type );
  }

  public CppModelTypeDecorator ( final ILanguageElementCreationProcessor elementCreationProcessor, final String sKey ) {
    super(elementCreationProcessor, sKey);
    this._decoratedTypeId = elementCreationProcessor.getModel( "DecoratedType" );
  }

  /**
   * Decorators are compared by their wrapped models. Any object that is not a decorator, including
   * the wrapped type itself, is unequal. hashCode uses the same model, so equal decorators hash
   * alike.
   */
  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof CppModelTypeDecorator ) ) {
      return false;
    }
    return _decoratedTypeId.getModel().equals( ((CppModelTypeDecorator)obj)._decoratedTypeId.getModel() );
  }

  @Override
  public int hashCode() {
    return _decoratedTypeId.getModel().hashCode();
  }

  @Override
  public Object getHashEntity() {
    return _decoratedTypeId.getModel().getHashEntity();
  }

  
  @Override
  public IModelMethod getCopyConstructor () {
    return _decoratedTypeId.getModel().getCopyConstructor();
  }

  @Override
  public IModelMethod getDestructor () {
    return _decoratedTypeId.getModel().getDestructor();
  }

  @Override
  public IModelType[] getSupertypes () {
    return _decoratedTypeId.getModel().getSupertypes();
  }

  @Override
  public IModelField[] getFields () {
    return _decoratedTypeId.getModel().getFields();
  }
  
  @Override
  public String getFullyQualifiedName() {
    return _decoratedTypeId.getModel().getFullyQualifiedName();
  }
    
  @Override
  public IModelMethod getMethod (final String name,final String mangledSignature) throws IllegalArgumentException {
    return _decoratedTypeId.getModel().getMethod(name, mangledSignature);
  }

  @Override
  public IModelMethod[] getMethods () {
    return _decoratedTypeId.getModel().getMethods();
  }
  
  @Override
  public IModelPackage getPackage () {
    return _decoratedTypeId.getModel().getPackage();
  }

  @Override
  public String getTypeQualifiedName() {
    return _decoratedTypeId.getModel().getTypeQualifiedName();
  }
    
  @Override
  public CppSimpleGeneralType toGeneralType () {
    return _decoratedTypeId.getModel().toGeneralType();
  }

  @Override
  public IModelType getDeclaringType () {
    return _decoratedTypeId.getModel().getDeclaringType();
  }

  @Override
  public long getFlags () {
    return _decoratedTypeId.getModel().getFlags();
  }

  @Override
  public IModelProject getProject () {
    return _decoratedTypeId.getModel().getProject();
  }

  @Override
  public String getMangledName () {
    return _decoratedTypeId.getModel().getMangledName();
  }

  public String getIdentifier () {
    return _decoratedTypeId.getModel().getIdentifier();
  }

  public String getName () {
    return _decoratedTypeId.getModel().getName();
  }
  
  /**
   * Mutations are forwarded, so they land on the wrapped type rather than on the decorator's own
   * inherited state.
   */
  @Override
  void setDestructor (ICppModelMethod destructor) {
    _decoratedTypeId.getModel().setDestructor( destructor );
  }
  
  @Override
  void setMethods( ICppModelMethod[] aMethods ){
    _decoratedTypeId.getModel().setMethods( aMethods );
  }
  
  public final AbstractCppModelType getDecoratedType () {
    return _decoratedTypeId.getModel();
  }

  /**
   * Later calls go to the new type. Because equals and hashCode depend on it, swapping the type
   * changes the hash of a decorator already held in a hash-based collection.
   */
  public final void setDecoratedType (final AbstractCppModelType decoratedType) {
    _decoratedTypeId = ModelIdFactory.<AbstractCppModelType>getModelIdentifier( decoratedType );
  }

  @Override
  public IModelGeneralType[] getTypeArguments () {
    return _decoratedTypeId.getModel().getTypeArguments();
  }

  /**
   * These accessors serve IDecoratorForSerializableObject. setDecoratedObject casts its argument,
   * so any object that is not an AbstractCppModelType throws ClassCastException.
   */
  public Object getDecoratedObject () {
    return getDecoratedType();
  }

  public void setDecoratedObject(Object object) {
    setDecoratedType( (AbstractCppModelType) object );
  }

  /**
   * Only the wrapped id is written, under "DecoratedType". The wrapped model is pushed for
   * processing so it is stored as well.
   */
  public void processElement ( final ILanguageElementProcessor languageElementProcessor ) {
    languageElementProcessor.processString( "DecoratedType", this._decoratedTypeId.getId() );
    languageElementProcessor.addToProcessingStack( this._decoratedTypeId.getModel() );
  }

  private static final long serialVersionUID = 4465322278436206517L;

  /**
   * The key combines the class name and the wrapped id, so it reflects whichever type is wrapped
   * when it is computed.
   */
  protected String calculateUniqueKey () {
    final StringBuilder sb = new StringBuilder();
    sb.append( getClass().getName() );
    sb.append( this._decoratedTypeId.getId() );
    return LangKeyGenUtil.hashLanguageElement( sb.toString() );
  }

  private IModelId<AbstractCppModelType> _decoratedTypeId = null;
}
