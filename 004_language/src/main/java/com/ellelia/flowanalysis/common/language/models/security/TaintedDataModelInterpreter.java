/*
 * Builds tainted-data method descriptors for one model aspect from the category details in a
 * method's model attributes. Matching and interpretation are handed to an embedded category
 * interpreter, whose resolveCategory callback writes the message, the legacy message and the
 * looked-up category into this object's fields. createMethodDescriptor later copies those fields
 * into a TaintedDataMethodDescriptor. clearState resets both these fields and the embedded
 * interpreter, and a static table maps each supported aspect to the attribute name read for it.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IncompleteModelException;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.interpreters.AbstractModelInterpreter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser of tainted data model.
 */
public final class TaintedDataModelInterpreter extends ModelAspectInterpreter
{
  /**
   * The categories array is captured by the anonymous subclass and searched on every
   * resolveCategory call.
   */
  public TaintedDataModelInterpreter( ModelAspectId aspect,
                               final Class<?>[] categories )
  {
    _aspect = aspect;
    _categoryInterpreter = new TaintedDataCategoryInterpreter()
    {
      // Receives the current attribute's own message, not the one remembered by the embedded
      // interpreter. A later attribute without a message therefore resets _categoryMessage to
      // null. The messages are stored before the lookup, so if findCategoryById throws, they
      // already hold the new values while _category keeps its old one.
      protected void resolveCategory( String sMessage,
                                      String sLegacyMessage,
                                      String sId )
        throws IncompleteModelException
      {
        _categoryMessage = sMessage;
        _categoryLegacyMessage = sLegacyMessage;
        _category = findCategoryById( sId, categories );
      }
    };
  }

  /**
   * @see ModelAspectInterpreter#clearState()
   */
  @Override
  public void clearState()
  {
    // The embedded interpreter must be reset too. It remembers the last message, and while that is
    // set, any further attribute carrying a message is rejected as a redefinition.
    super.clearState();
    _categoryMessage = null;
    _categoryLegacyMessage = null;
    _category = null;
    _categoryInterpreter.clearState();
  }

  /**
   * Delegates matching of category attributes to {@link TaintedDataCategoryInterpreter}.
   * @see ModelAspectInterpreter#match(Method, ModelAttribute)
   */
  @Override
  public boolean match( IMethodElement.Method method, ModelAttribute attr )
  {
    // The embedded interpreter's match returns true unconditionally, so every attribute offered
    // here is accepted.
    return _categoryInterpreter.match( method, attr );
  }

  @Override
  public void interpret( IMethodElement.Method method, ModelAttribute attr ) throws ModelException
  {
    // Attributes without a groupId are skipped by the embedded interpreter. Others update the
    // message and category fields, or throw for a second message or an unknown category id.
    _categoryInterpreter.interpret( method, attr );
  }

  /**
   * @see ModelAspectInterpreter#getAspect(ModelAttribute)
   */
  @Override
  protected ModelAspectId getAspect( ModelAttribute attr )
  {
    // Returns the aspect fixed at construction, whatever attribute is passed in.
    return _aspect;
  }

  /**
   * @see ModelAspectInterpreter#getAttributeName()
   */
  @Override
  protected String getAttributeName()
  {
    // Gives null for any aspect not among the four registered in the static block.
    return _ATTRIBUTES.get( _aspect );
  }

  /**
   * @see ModelAspectInterpreter#createMethodDescriptor(ModelAspectId, AffectedElementsCollector)
   * @return Tainted data method descriptor
   */
  @Override
  protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect,
                                                          AffectedElementsCollector affectedElements )
  {
    // Uses the values resolved last. If no attribute with a groupId has been interpreted since
    // clearState, the category and both messages are null here.
    return new TaintedDataMethodDescriptor( aspect,
                                            affectedElements.getParametersDescriptors(),
                                            affectedElements.getReturnedValueDescriptor(),
                                            affectedElements.getThisValueDescriptor(),
                                            _category,
                                            _categoryMessage,
                                            _categoryLegacyMessage );
  }

  /**
   * @return all tainted data model aspects
   */
  public static Collection<ModelAspectId> getAspects()
  {
    // The returned key set is a view of the static map, which only the static initializer fills.
    return _ATTRIBUTES.keySet();
  }

  private String _categoryMessage = null;
  private String _categoryLegacyMessage = null;
  private TaintedDataCategory _category = null;
  private final ModelAspectId _aspect;
  private final AbstractModelInterpreter _categoryInterpreter;
  private static final Map<ModelAspectId,String> _ATTRIBUTES = new HashMap<>();

  static {
    // Each supported aspect is tied to the name of the model attribute read for it.
    _ATTRIBUTES.put( ModelAspectId.TAINTING_METHOD_MODEL, "tainted" ); //$NON-NLS-1$
    _ATTRIBUTES.put( ModelAspectId.TAINTED_PARAMETER, "TaintedParameter" ); //$NON-NLS-1$
    _ATTRIBUTES.put( ModelAspectId.DANGEROUS_METHOD_MODEL, "dangerous" ); //$NON-NLS-1$
    _ATTRIBUTES.put( ModelAspectId.VALIDATING_METHOD_MODEL, "validated" ); //$NON-NLS-1$
  }
}
