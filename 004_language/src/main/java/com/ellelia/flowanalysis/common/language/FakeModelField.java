/*
 * Synthetic field model holding a name, a flag and identifiers for its declaring and value types;
 * each access resolves those types through the identifiers. It can be built directly from model
 * types, or rebuilt from a creation processor that reads the same keys ("NotNice", "Name",
 * "DeclaringType", "Type") that processElement writes. Equality and hash depend only on the
 * declaring type and name. The unique key also includes the flag and type name and is cached once
 * computed.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;

import java.io.Serializable;

public class FakeModelField implements IModelField, Serializable {
  private static final long serialVersionUID = 1L;
  private final String _sName;
  private final boolean _bNotNice;
  private final IModelId<IModelGeneralType> _typeId;
  private final IModelId< IModelType > _declaringTypeId;
  /**
   * Cached hash key, which stays null until getUniqueKey computes it unless the processor
   * constructor presets it.
   */
  private String _sHashKey = null;

  /**
   * Creates instance of fake field with given attributes
   *
   * @param declaringType declaring type
   * @param type field type
   * @param sName field name
   */
  public FakeModelField( IModelType declaringType, IModelGeneralType type, String sName ) {
    this( declaringType, type, sName, false );
  }

  /**
   * Creates instance of fake field with given attributes
   *
   * @param declaringType declaring type
   * @param type field type
   * @param sName field name
   * @param bNotNice can be used to define if fake field is "empty"
   */
  public FakeModelField( IModelType declaringType, IModelGeneralType type, String sName, boolean bNotNice ) {
    _declaringTypeId = ModelIdFactory.getModelIdentifier( declaringType );
    _typeId = ModelIdFactory.getModelIdentifier( type );
    _sName = sName;
    _bNotNice = bNotNice;
  }

  /**
   * Rebuilds a field from stored data, and the passed key becomes the cached unique key, so
   * getUniqueKey returns it without recomputing.
   */
  public FakeModelField( ILanguageElementCreationProcessor processor, final String sKey ) {
    _declaringTypeId = processor.getModel( "DeclaringType" );
    _typeId = processor.getModel( "Type" );
    _bNotNice = processor.getBoolean( "NotNice" );
    _sName = processor.getString( "Name" );
    _sHashKey = sKey;
  }

  public final boolean isNotNice() {
    return _bNotNice;
  }

  @Override
  public final IModelGeneralType getGeneralType() {
    return _typeId.getModel();
  }

  @Override
  public final long getOffset() {
    // Offset is always reported as unknown.
    return -1;
  }

  @Override
  public final IModelType getDeclaringType() {
    return _declaringTypeId.getModel();
  }

  @Override
  public long getFlags() {
    return 0;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public String getIdentifier() {
    return getName();
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    // Dialect here and project below come from the declaring type, so a declaring type that
    // resolves to null makes them throw NullPointerException.
    return _declaringTypeId.getModel().getLanguageDialect();
  }

  @Override
  public IModelProject getProject() {
    return _declaringTypeId.getModel().getProject();
  }

  @Override
  public final String getName() {
    return _sName;
  }

  @Override
  public boolean equals( final Object obj ) {
    // The exact class check means a subclass instance never equals a FakeModelField, which keeps
    // equals symmetric.
    return obj != null
           && FakeModelField.class.equals( obj.getClass() )
           && equalsContent( (FakeModelField)obj );
  }

  /**
   * The field type and flag are ignored, so two fields with the same declaring type and name but
   * different types are equal.
   */
  protected final boolean equalsContent( FakeModelField fakeModelField ) {
    return _declaringTypeId.getModel().equals( fakeModelField._declaringTypeId.getModel() )
           && _sName.equals( fakeModelField._sName );
  }

  @Override
  public int hashCode() {
    // Sums the hashes of the same two inputs that equalsContent compares, so equal fields hash
    // alike.
    return _declaringTypeId.getModel().hashCode() + _sName.hashCode();
  }

  @Override
  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    languageElementProcessor.processBoolean( "NotNice", _bNotNice );
    languageElementProcessor.processString( "Name", _sName );
    // "null" is written as the id when the declaring type does not resolve, and only resolved
    // types are queued for processing.
    String sDeclaringType = "null";
    if( _declaringTypeId.getModel() != null ) {
      sDeclaringType = _declaringTypeId.getId();
      languageElementProcessor.addToProcessingStack( _declaringTypeId.getModel() );
    }
    languageElementProcessor.processString( "DeclaringType", sDeclaringType );
    String sType = "null";
    if( _typeId.getModel() != null ) {
      sType = _typeId.getId();
      languageElementProcessor.addToProcessingStack( _typeId.getModel() );
    }
    languageElementProcessor.processString( "Type", sType );
    languageElementProcessor.addToProcessingStack( _typeId.getModel() );
  }

  @Override
  public String getUniqueKey() {
    // Name, boolean key, type name and declaring type name are concatenated and then hashed, and a
    // missing type contributes "null". For example, name "x", flag false, type "int" and no
    // declaring type hash "x" + booleanToKey(false) + "int" + "null".
    if( _sHashKey == null ) {
      final StringBuilder sb = new StringBuilder();
      sb.append( _sName );
      sb.append( LangKeyGenUtil.booleanToKey( _bNotNice ) );
      sb.append( ( _typeId.getModel() == null ) ? "null" : _typeId.getModel().getName() );
      sb.append( ( _declaringTypeId.getModel() == null ) ? "null" : _declaringTypeId.getModel().getName() );
      _sHashKey = LangKeyGenUtil.hashLanguageElement( sb.toString() );
    }
    return _sHashKey;
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }
}
