/*
 * Resolves model elements against a project by name and returns the project's own objects. Types
 * are found by fully qualified name, and a missing one raises ModelElementNotExistsException.
 * General types return null when absent and raise that exception when their root element type is
 * simple but has no simple type. Methods first resolve their declaring type, then ask
 * UMethods.findSimilarMethod with a comparator built from the original, and fields are returned
 * unchanged.
 */
package com.ellelia.flowanalysis.common.language.models.util;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.MethodDescriptorComparator;
import com.ellelia.flowanalysis.common.language.UMethods;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelElementNotExistsException;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class ModelElementsFinder extends AbstractModelElementsFinder
{
  public ModelElementsFinder( final IModelProject project )
  {
    _project = project;
  }

  @Override
  public IModelGeneralType lookup( IModelGeneralType original ) throws LanguageModelException
  {
    // An absent general type is logged at debug level and yields null rather than an exception,
    // unlike the type lookup.
    IModelGeneralType result = _project.findGeneralType( original.getName() );
    if( result == null ){
      Logger.INSTANCE.debug( "Can't find general type " + original.getName() ); //$NON-NLS-1$
      return null;
    }
    // The checks apply to the root element type, but on success the type found by name is what
    // gets returned.
    final IModelGeneralType rootType = UModelGeneralType.getRootElementType( result );
    // A type parameter at the root is returned in place of the found type.
    if( rootType.isTypeParameter() ){
      return rootType;
    }
    // A simple root type without a simple type counts as missing from the project.
    if( rootType.isSimple() &&
        rootType.getSimpleType() == null ){
      throw new ModelElementNotExistsException( original );
    }
    return result;
  }

  @Override
  public IModelType lookup( IModelType original ) throws LanguageModelException
  {
    IModelType type = _project.findType( original.getFullyQualifiedName() );
    if( type != null ){
      return type;
    }

    Logger.INSTANCE.debug( "Can't find model type " + original.getFullyQualifiedName() ); //$NON-NLS-1$
    throw new ModelElementNotExistsException( original );
  }

  @Override
  public IModelMethod lookup( IModelMethod original )throws LanguageModelException
  {
    // When the declaring type is not in the project, the type lookup throws before any method
    // search starts.
    return UMethods.findSimilarMethod( lookup( original.getDeclaringType() ),
                                       new MethodDescriptorComparator( original ) );
  }

  @Override
  public IModelField lookup( IModelField original ) throws LanguageModelException
  {
    // Fields need no resolution here, so the same object comes back.
    return original;
  }

  private final IModelProject _project;

}
