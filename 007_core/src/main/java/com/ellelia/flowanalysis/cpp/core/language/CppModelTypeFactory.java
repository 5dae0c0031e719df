/*
 * Builds the model type for a parsed class, struct or union and attaches it to the given general
 * type. create picks one kind. It builds an IncompleteType when the type has supplement info and
 * is incomplete or forced incomplete, and a PODType when there is no supplement info. Otherwise it
 * builds a CppType or a TemplateType, depending on whether template arguments exist. Fields are
 * not read up front: an IFieldCreator over the front-end field list is passed to the type's
 * constructor. Each complete type is then handed to any IncompleteType registered for the same
 * front-end type.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.api.IFieldCreator;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackageFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.List;

final class CppModelTypeFactory {

  private CppModelTypeFactory() {}
  
  
  /** 
   * Populates the <code>generalType</code> with parsed data for {@code type}.
   * @param type parsed edg type
   * @param sName type name
   * @param generalType general type wrapping the model type
   * @param forcedIncompleteType <code>true</code> indicates that a model type will still be
   *  incomplete even if it is parsed and stored in inner edg structures as a complete one 
   */
  static void create(EdgWrappers.IEdgType type, String sName, CppSimpleGeneralType generalType, 
      boolean forcedIncompleteType, ParseContext context) throws LanguageModelException {
    // Every created type starts with this bit. Union, lambda closure, incomplete and abstract bits
    // are ORed in as they are found.
    final long BASIC_TYPE_FLAGS = 1L;
    long flags = BASIC_TYPE_FLAGS;
    
    final EdgWrappers.IEdgTypeVariantClassStructUnion csu = type.getClass_struct_union();
    // Populate only class/struct/unions.
    if( csu == null ) {
      return;
    }
    if( type.getKind() == EdgWrappers.a_type_kind_tag.tk_union.swigValue() ) {
      flags |= UFlags.L_FLAG_UNION;
    }
    final IModelProject project = context.getParsedFile().getProject();
    AbstractCppModelType declaringType = null;
    CppModelPackage modelPackage = null;
    EdgWrappers.IEdgScope parent = type.getParent_scope();
    
    final boolean bIsTemplateClass = csu.getIs_template_class();
    // A namespace parent sets the package, and a class parent sets the declaring type. Any other
    // scope kind, or no parent, leaves both null.
    if( parent != null ) {
      short kind = (short) parent.getKind();
      if( kind == EdgWrappers.a_scope_kind_tag.sck_namespace.swigValue() ) {
        modelPackage = CppModelPackageFactory.getPackage( parent.getAssoc_namespace(), context );
      } else if( kind == EdgWrappers.a_scope_kind_tag.sck_class_struct_union.swigValue() ) {
        IModelGeneralType referredGeneralType
                = CppGeneralTypeFactory.getInternalRefType( parent.getAssoc_type(), 
                                                            bIsTemplateClass, context );
        // The cast assumes the enclosing class resolves to an AbstractCppModelType.
        declaringType = (AbstractCppModelType) referredGeneralType.getSimpleType();
      }
  
    }
    if (csu.getIs_lambda_closure_class()){
      flags |= UFlags.L_FLAG_LAMBDA_CLOSURE_CLASS;
    }
    
    String sMangledName = CppMethodFactory.fixMangledName( type.getMangled_name(), null, context );
    EdgWrappers.IEdgClassTypeSupplement extraInfo = csu.getExtra_info();
    // A type without supplement info is never made incomplete here. It becomes a PODType even if
    // the front end marks it incomplete.
    if( extraInfo != null && (type.getIncomplete() || forcedIncompleteType)) {      
      
      flags |= UFlags.L_FLAG_INCOMPLETE;
      
      new IncompleteType( generalType, sName, sMangledName, project, modelPackage, declaringType, flags, 
              AbstractCppGeneralType.getTemplateArguments( extraInfo.getTemplate_arg_list(), context ) 
      );
      // No fields or supertypes are read for an incomplete type.
      return;
    }
    
    final EdgWrappers.IEdgField edgFields = csu.getField_list();

    IFieldCreator fieldCreator = new IFieldCreator() {
      @Override
      public IModelField[] create( CppSimpleGeneralType simpleType ) {
        // Fields are created against the type's decorator, not the raw model type.
        CppModelTypeDecorator decorator = simpleType.getSimpleType();
        
        List<IModelField> list = new ArrayList<IModelField>();
        // listWithNulls keeps one slot per front-end field in order, with null for each failure,
        // so positions match the front-end list. For fields a, b (which fails) and c, list is [a,
        // c] and listWithNulls is [a, null, c].
        List<IModelField> listWithNulls = new ArrayList<IModelField>();

        for (EdgWrappers.IEdgField field = edgFields; field != null; field = field.getNext() ) {
          try {
            IModelField modelField = new CppModelField( decorator, field, context );
            list.add( modelField );
            listWithNulls.add( modelField );
            CppGeneralTypeFactory.rememberField( field, modelField, context );
          } catch ( LanguageModelException e ) {
            Logger.INSTANCE.warn( "Field ignored: " + e.getMessage() );
            listWithNulls.add( null );
          }
        }
        CppGeneralTypeFactory.rememberFieldsForType( type, listWithNulls, context );
        return CppModelField.toArray( list );
      }
    };
    
    // A POD type gets no supertypes and no type arguments.
    if( extraInfo == null ) { // a POD type
      AbstractCppModelType modelType;
      modelType = new PODType( generalType, sName, sMangledName, project, modelPackage, declaringType, flags,
                               fieldCreator, IModelGeneralType.EMPTY );
      
      updateGeneralTypeWithCompleteSimpleType( type, context, (PODType) modelType );
    } else { // a complex type with supers
      // Any pure virtual function marks the type abstract.
      final boolean virtualMethods = csu.getAny_pure_virtual_functions();
      if( virtualMethods ) {
        flags |= UFlags.L_FLAG_ABSTRACT;
      }
      AbstractCppModelType[] aSuperTypes = getSupertypes( extraInfo.getBase_classes(), bIsTemplateClass, context );
      
      // The presence of a template argument list decides between CppType and TemplateType.
      EdgWrappers.IEdgTemplateArg templateList = extraInfo.getTemplate_arg_list();
      if ( templateList == null ) {
        AbstractCppModelType classType;
        classType = new CppType( generalType, sName, sMangledName, project, modelPackage, declaringType, flags,
                                 fieldCreator, aSuperTypes, IModelGeneralType.EMPTY );
  
        updateGeneralTypeWithCompleteSimpleType( type, context, (CppType) classType );
      } else {
      
        final TemplateType classType = new TemplateType(
          generalType, sName, sMangledName, project, modelPackage, declaringType, 
          flags, fieldCreator, aSuperTypes, 
          AbstractCppGeneralType.getTemplateArguments( templateList, context ) 
        );
        
        updateGeneralTypeWithCompleteSimpleType( type, context, classType );
      }
    }
  }


  /**
   * Looks up the general type registered for the (TRUE, type) pair. If its decorator wraps an
   * IncompleteType, that type is given the newly built complete type; any other entry is left
   * alone. CppType and TemplateType are passed here too, so both are PODType subclasses.
   */
  private static void updateGeneralTypeWithCompleteSimpleType( EdgWrappers.IEdgType type, ParseContext context,
                                                               PODType classType ) {
    Object obj = CppGeneralTypeFactory.getEdgTypeToGeneralTypeMap( context ).get( new Pair<Boolean, EdgWrappers.IEdgType>( Boolean.TRUE, type ) );
    if( obj instanceof CppSimpleGeneralType ) {
      CppSimpleGeneralType general = (CppSimpleGeneralType) obj;
      CppModelTypeDecorator decorator = general.getSimpleType();
      if( decorator != null && decorator.getDecoratedType() instanceof IncompleteType ) {
        ((IncompleteType) decorator.getDecoratedType()).setCompleteType( classType );
      }
    }
  }


  /**
   * Walks the base-class list and keeps only direct bases, in list order.
   */
  private static AbstractCppModelType[] getSupertypes( EdgWrappers.IEdgBaseClass baseClass,
                                                       boolean bIsTemplateClass,
                                                       ParseContext context )
  {
    List<IModelType> superTypes = new ArrayList<IModelType>();

    for( ; baseClass != null; baseClass = baseClass.getNext() ) {
      if( baseClass.getDirect() ) {
        try {
          final IModelGeneralType referredStype
            = CppGeneralTypeFactory.getInternalRefType( baseClass.getType(), bIsTemplateClass, context );

          superTypes.add( (AbstractCppModelType) referredStype.getSimpleType() );
        } catch( FatalILDataException e ) {
          throw e;
        } catch( Throwable e ) {
          Logger.INSTANCE.warn( "Failed to parse supertype", e );
        }
      }
    }

    return superTypes.toArray( new AbstractCppModelType[superTypes.size()] );
  }
}
