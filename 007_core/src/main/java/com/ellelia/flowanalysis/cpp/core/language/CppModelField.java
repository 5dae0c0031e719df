/*
 * Models one data member of a C++ class, struct or union. It is built either from a parsed
 * front-end field, which must sit inside a class/struct/union scope, or from stored properties
 * read by name. processElement writes those same property names back, so both paths must stay in
 * step. The field's type and declaring type are held as model ids and resolved on every access.
 * The unique key is built lazily from the class name, flags, name, offset and declaring type key.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

import java.io.Serializable;
import java.util.Collection;

public final class CppModelField implements IModelField, Serializable {

  public CppModelField( IModelType declaringType,
                        EdgWrappers.IEdgField field,
                        ParseContext context ) throws LanguageModelException {

    // The parent scope, its associated type and that type's class/struct/union variant must all
    // exist. Each missing link throws LanguageModelException, which the field-creating loop in
    // CppModelTypeFactory logs and then skips the field.
    EdgWrappers.IEdgScope parentScope = field.getParent_scope();
    if( parentScope == null ) {
      throw new LanguageModelException( "Null parent scope" );
    }

    EdgWrappers.IEdgType irType = parentScope.getAssoc_type();
    if( irType == null ) {
      throw new LanguageModelException( "Null parent type for a field" );
    }

    EdgWrappers.IEdgTypeVariantClassStructUnion csu = irType.getClass_struct_union();
    if( csu == null ) {
      throw new LanguageModelException( "Parent type for a field is not a class/struct/union" );
    }

    _typeId = ModelIdFactory.<IModelGeneralType>getModelIdentifier(
      CppGeneralTypeFactory.getInternalRefType( field.getType(),
                                      csu.getIs_template_class(),
                                      context ) );

    String sName = field.getName();
    // A null name becomes the empty string. Names are weakly interned so equal names can share one
    // string.
    this._sName = UString.weakIntern( sName == null ? "" : sName );

    this._flags = calculateFlags(field);
    this._declaringTypeId = ModelIdFactory.<IModelType>getModelIdentifier( declaringType );
    // -1 marks an offset the front end did not set, so callers must treat a negative offset as
    // unknown.
    this._offset = field.getOffset_is_set() ? field.getOffset() : -1;
    this._bitSize = field.getBitSize();
    this._offsetBitRemainder = field.getOffsetBitRemainder();
  }

  /**
   * Rebuilds a field from stored properties. The keys must match those written by processElement:
   * "OBR" holds the offset bit remainder. The given key becomes the cached unique key, so it is
   * not recomputed.
   */
  public CppModelField ( final ILanguageElementCreationProcessor elementCreationProcessor, final String sKey ) {
    this._flags = elementCreationProcessor.getLong( "Flags" );
    this._offset = elementCreationProcessor.getLong( "Offset" );
    this._sName = elementCreationProcessor.getString( "Name" );
    this._declaringTypeId = elementCreationProcessor.getModel( "DeclaringType" );
    this._typeId = elementCreationProcessor.getModel( "Type" );
    this._bitSize = elementCreationProcessor.getInteger( "BitSize" );
    this._offsetBitRemainder = elementCreationProcessor.getInteger( "OBR" );
    this._sHashKey = sKey;
  }


  public final String getName() {
    return _sName;
  }

  public String getIdentifier() {
    // Always throws, so no caller may rely on an identifier for a field.
    throw new UnsupportedOperationException();
  }

  public final ILanguageDialect getLanguageDialect() {
    return CppLanguage.get();
  }

  public final IModelGeneralType getGeneralType() {
    return _typeId.getModel();
  }

  public final IModelType getDeclaringType() {
    return _declaringTypeId.getModel();
  }

  public long getFlags(){
    return  _flags;
  }

  public long getOffset(){
    return  _offset;
  }

  public int getBitSize () {
    return _bitSize;
  }

  public int getOffsetBitRemainder () {
    return _offsetBitRemainder;
  }

  public boolean isBinary() {
    return false;
  }

  /**
   * The project is taken from the declaring type, which is resolved again on each call.
   */
  public IModelProject getProject() {
    return _declaringTypeId.getModel().getProject();
  }

  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  public String toString() {
    return getName();
  }

  // Java Serialization.
  protected Object readResolve() {
    // Deserialization restores interning of the name, which is why _sName is not final.
    _sName = UString.weakIntern( _sName );
    return this;
  }

  public static IModelField[] toArray (final Collection<IModelField> fields) {
    // An empty collection yields the shared EMPTY array instead of a new one.
    return fields.isEmpty() ? IModelField.EMPTY : fields.toArray(new IModelField[fields.size()]);
  }

  public final String getUniqueKey () {
    if ( _sHashKey == null ) {
      _sHashKey = calculateUniqueKey();
    }
    return _sHashKey;
  }

  /**
   * Writes the properties the storage constructor reads. The declaring type and the field type are
   * stored only by id, and both models are pushed onto the processing stack so they get written as
   * well.
   */
  public void processElement ( final ILanguageElementProcessor languageElementProcessor ) {
    languageElementProcessor.processLong( "Flags", this._flags );
    languageElementProcessor.processLong( "Offset", this._offset );
    languageElementProcessor.processString( "Name", this._sName );
    languageElementProcessor.processString( "DeclaringType", this._declaringTypeId.getId() );
    languageElementProcessor.addToProcessingStack( this._declaringTypeId.getModel() );
    languageElementProcessor.processString( "Type", this._typeId.getId() );
    languageElementProcessor.processInt( "BitSize", this._bitSize );
    languageElementProcessor.processInt( "OBR", this._offsetBitRemainder );
    languageElementProcessor.addToProcessingStack( this._typeId.getModel() );
  }

  /**
   * The key mixes the class name, flags, name, offset and a hash of the declaring type's key. The
   * declaring type must therefore be resolvable when the key is first requested.
   */
  protected String calculateUniqueKey(){
    final StringBuilder sb = new StringBuilder();
    sb.append( getClass().getName() );
    sb.append( LangKeyGenUtil.longToKey( _flags ) );
    sb.append( _sName );
    sb.append( LangKeyGenUtil.longToKey( _offset ) );
    sb.append( LangKeyGenUtil.hashLanguageElement( getDeclaringType().getUniqueKey() ) );
    return LangKeyGenUtil.hashLanguageElement( sb.toString() );
  }

  /**
   * Starts from the access modifier bit, then ORs in one bit per property. For example, a mutable
   * bit field gets access | L_FLAG_BIT_FIELD | L_FLAG_MUTABLE.
   */
  private long calculateFlags ( final EdgWrappers.IEdgField field ) {
    long flags = 0L;
    flags |= CppMethodFactory.getAccessModifierFlag( field.getAccess() );
    if ( field.isBitField() ) {
      flags |= UFlags.L_FLAG_BIT_FIELD;
    }
    if ( field.isVolatile() ) {
      flags |= UFlags.L_FLAG_VOLATILE;
    }
    if ( field.isMutable() ) {
      flags |= UFlags.L_FLAG_MUTABLE;
    }
    return flags;
  }

  /**
   * Null until getUniqueKey first runs, unless the storage constructor supplied it.
   */
  private String _sHashKey = null;
  private String _sName;
  private final IModelId<IModelGeneralType> _typeId;
  private final IModelId<IModelType> _declaringTypeId;
  private final long _flags;
  /**
   * -1 when the front end reported no offset.
   */
  private final long _offset;
  private final int _bitSize;
  private final int _offsetBitRemainder;
  private static final long serialVersionUID = -2675864625743433745L;
}
