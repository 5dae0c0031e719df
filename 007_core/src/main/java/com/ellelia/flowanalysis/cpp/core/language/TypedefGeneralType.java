/*
 * Named C++ typedef that wraps the aliased general type as its proxy and may be scoped by a
 * declaring type or a package, each held as a model id. Instances are built directly from the
 * aliased type, a name and an optional scope, or rebuilt from a creation processor that reads the
 * "Name", "DeclaringPackage" and "DeclaringType" entries written by processElement. The name and
 * both scope ids also go into calculateUniqueKey, so typedefs of the same base type stay distinct
 * by scope and name.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.text.UString;

public final class TypedefGeneralType extends CppGeneralTypeProxy {

   public TypedefGeneralType( IModelGeneralType proxyObject, String sName ) {
      super( proxyObject );
      // The name is weakly interned so that equal typedef names can share one string instance.
      _sName = UString.weakIntern( sName );
   }

   public TypedefGeneralType( ILanguageElementCreationProcessor processor, String sUniqueKey ) {
      super( processor, sUniqueKey );
      // These keys must match the ones processElement writes, or a rebuilt typedef loses its name
      // or scope.
      _sName = processor.getString( "Name" );

      _modelPackageId = processor.getModel( "DeclaringPackage" );
      _declaringTypeId = processor.getModel( "DeclaringType" );
   }

   public TypedefGeneralType( IModelGeneralType proxyObject, String sName, IModelType declaringType ) {
      super( proxyObject );
      _sName = UString.weakIntern( sName );
      _declaringTypeId = ModelIdFactory.getModelIdentifier( declaringType );
   }

   public TypedefGeneralType( IModelGeneralType proxyObject, String sName, IModelPackage declaringPackage ) {
      super( proxyObject );
      _sName = UString.weakIntern( sName );
      _modelPackageId = ModelIdFactory.getModelIdentifier( declaringPackage );
   }

   public IModelType getDeclaringType() {
      return _declaringTypeId.getModel();
   }

   public IModelPackage getPackage() {
      return _modelPackageId.getModel();
   }

   @Override
   public String getName() {
      return _sName;
   }

   @Override
   public IModelGeneralType getTypedefBaseType() {
      // The aliased type is the wrapped proxy itself.
      return getProxyObject();
   }

   /**
    * Serialization hook that returns this same object and only swaps the name for its interned
    * form.
    */
   protected Object readResolve() {
      // replace with *interned* strings
      _sName = UString.weakIntern( _sName );

      return this;
   }

   @Override
   public boolean isIntersectionType() {
      return false;
   }

   @Override
   public void processElement( ILanguageElementProcessor processor ) {
      // Writes the name and both scope ids, then pushes the package and declaring-type models onto
      // the processing stack so that they are processed as well.
      super.processElement( processor );

      processor.processString( "Name", _sName );

      processor.processString( "DeclaringPackage", _modelPackageId.getId() );
      processor.addToProcessingStack( _modelPackageId.getModel() );

      processor.processString( "DeclaringType", _declaringTypeId.getId() );
      processor.addToProcessingStack( _declaringTypeId.getModel() );
   }

   @Override
   protected String calculateUniqueKey() {
      // Joins the proxy's key, the package id, the name and the declaring-type id with no
      // separators, then hashes the combined text.
      StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
      sb.append( _modelPackageId.getId() );
      sb.append( _sName );
      sb.append( _declaringTypeId.getId() );
      return LangKeyGenUtil.hashLanguageElement( sb.toString() );
   }

   private String _sName;
   /**
    * Both ids default to an identifier built from null, so getDeclaringType, getPackage and
    * processElement can call them without null checks when a typedef has no such scope.
    */
   private IModelId<IModelType> _declaringTypeId = ModelIdFactory.getModelIdentifier( (IModelType)null );
   private IModelId<IModelPackage> _modelPackageId = ModelIdFactory.getModelIdentifier( (IModelPackage)null );

   private static final long serialVersionUID = -4327855251643769992L;

}
