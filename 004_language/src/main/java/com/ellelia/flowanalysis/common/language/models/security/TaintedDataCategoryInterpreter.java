package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IncompleteModelException;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.interpreters.AbstractModelInterpreter;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.IMatchListener;

/**
 * Base for interpreters that read the tainted data category of a model attribute; subclasses
 * decide where the resolved category goes. Holds the message seen so far, so clearState must run
 * between models.
 */
public abstract class TaintedDataCategoryInterpreter extends AbstractModelInterpreter
{
  protected TaintedDataCategoryInterpreter()
  {
    super();
  }

  /**
   * @see IModelInterpreter#clearState()
   */
  @Override
  public void clearState()
  {
    _sMessage = null;
  }

  /**
   * @see IModelInterpreter#match(Method, ModelAttribute)
   */
  @Override
  public boolean match( IMethodElement.Method method, ModelAttribute attr )
  {
    return true;
  }

  /**
   * @see IModelInterpreter#interpret(Method, ModelAttribute)
   */
  @Override
  public void interpret( IMethodElement.Method method, ModelAttribute attr )
    throws ModelException
  {
    // Attributes without a group id carry no category and are ignored without error.
    String sId = attr.getProperty( "groupId" ); //$NON-NLS-1$
    if( sId == null ) {
      return;
    }

    String sMessage = attr.getProperty( "message" ); //$NON-NLS-1$
    if( sMessage != null ) {
      // A second message within one model is an error; the message stays set until clearState, so
      // a repeated message attribute cannot silently overwrite the first.
      if( _sMessage != null ) {
        throwRedefinitionException( method, attr );
      }
      _sMessage = sMessage;
    }
    String sLegacyMessage = attr.getProperty( "legacyMessage" ); //$NON-NLS-1$
    // Runs even when this attribute has no message, in which case sMessage is null and the legacy
    // message may be null too.
    resolveCategory( sMessage, sLegacyMessage, sId );
  }

  /**
   * Implementer has to resolve the category in the handler.
   * @param sMessage message associated with id
   * @param sLegacyMessage message used in case of legacy rule
   * @param sId category identifier
   * @throws IncompleteModelException thrown when category can't be found
   */
  protected abstract void resolveCategory(String sMessage, String sLegacyMessage,  String sId )
    throws IncompleteModelException;

  /**
   * @see IModelInterpreter#end()
   */
  @Override
  public IModelDescriptor[] end()
    throws ModelException
  {
    return IModelDescriptor.EMPTY;
  }

  /**
   *
   * @param sInXmlCategoryId category identifier
   * @param taintedDataCategoryEnums array with enums of represented kind
   * @return category
   * @throws IncompleteModelException thrown when category can't be found
   */
  public static TaintedDataCategory findCategoryById( String sInXmlCategoryId, Class<?>[] taintedDataCategoryEnums )
    throws IncompleteModelException
  {
    // Matching uses only the part after the last '#', so "a#b#XSS" and "XSS" resolve to the same
    // category.
    TaintedDataCategory result = TaintedDataCategory.findCategory(
      new CategoryNameMatcher( sInXmlCategoryId ), taintedDataCategoryEnums );
    if( result != null ) {
      return result;
    }
    // A null result is turned into an exception, so callers never receive a null category.
    throw new IncompleteModelException( "Can't find category for identifier " + sInXmlCategoryId ); //$NON-NLS-1$
  }

  /**
   * Matches the category name, i.e. the part of the identifier after the last separator.
   */
  private static class CategoryNameMatcher extends AbstractSimpleMatcher
  {
    CategoryNameMatcher( String categoryIdentifier )
    {
      super( IMatchListener.TRUE_LISTENER );
      // An identifier with no '#' is compared as a whole; a trailing '#' leaves an empty name that
      // matches only an empty value.
      int categoryNameIndex = categoryIdentifier.lastIndexOf( _ID_SEPARATOR );
      if( categoryNameIndex != -1 ) {
        categoryIdentifier = categoryIdentifier.substring( categoryNameIndex + 1 );
      }
      _categoryIdentifier = categoryIdentifier;
    }

    @Override
    public Object getMaskedAssociatedObject( String sValue )
    {
      // Any non-null object signals a match; the shared marker avoids allocating one per call.
      return _categoryIdentifier.equals( sValue ) ? _TRUE_OBJECT : null;
    }

    protected String getStringRepresentation()
    {
      return _categoryIdentifier;
    }

    private static final Object _TRUE_OBJECT = new Object();

    private final String _categoryIdentifier;
    private static final char _ID_SEPARATOR = '#';
  }

  private String _sMessage = null;
}
