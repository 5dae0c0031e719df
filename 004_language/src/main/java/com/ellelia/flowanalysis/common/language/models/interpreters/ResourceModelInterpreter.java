/*
 * Interprets "resource" model attributes and maps their semantics property to a resource or lock
 * aspect through a fixed table. Open and close error indicators on parameters or the return value
 * are stored as value constraints rather than as affected elements, and a returnRefToResource
 * attribute only sets a flag. match copies the message properties of an attribute carrying a
 * groupId into a shared map, gated by the filter, and it reports a match only for force-analysis
 * attributes. interpret(Method) turns such a match into an extra FORCEANALYSIS_METHOD descriptor,
 * which end appends. All of this state feeds createMethodDescriptor, and clearState resets it.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.DummyModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ULValueConstraintParser;
import com.ellelia.xtest.common.UArrays;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ResourceModelInterpreter extends ModelAspectInterpreter
{
  /**
   * Semantics values not in this table get null from getAspect.
   */
  private static final Map<String, ModelAspectId> _ASPECTS_MAP;
  
  static
  {
    _ASPECTS_MAP = new HashMap<String, ModelAspectId>();
    _ASPECTS_MAP.put("open", ModelAspectId.OPEN_RESOURCE_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("close", ModelAspectId.CLOSE_RESOURCE_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("destroy", ModelAspectId.DESTROY_LOCK_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("wait_cond", ModelAspectId.WAIT_COND_LOCK_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("isOpened", ModelAspectId.ISOPENED_RESOURCE_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("isClosed", ModelAspectId.ISCLOSED_RESOURCE_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("heap", ModelAspectId.RESOURCE_HEAP_METHOD_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("forbidden", ModelAspectId.FORBIDDEN_METHOD_MODEL); //$NON-NLS-1$
    _ASPECTS_MAP.put("safeMethod", ModelAspectId.SAFE_METHOD_RESOURCE_MODEL); //$NON-NLS-1$
  }
  
  /**
   * Lets callers reject a resource group by its groupId before that group's properties are loaded.
   */
  public interface IResourceMethodFilter
  {

    public boolean filterResourceMethod(String api, Map<String, String> resourceModelProperties);
    
  }
  
  /**
   * EMPTY_FILTER accepts every group.
   */
  public ResourceModelInterpreter()
  {
    this(EMPTY_FILTER);
  }
  
  @Override
  protected IMethodDescriptor.LValueDescriptor getLValueDescriptor(ModelAttribute attr)
  {
      // open/close error indicators only carry a value constraint, 
      // so we return null because we don't want to interpret the value.
      if (isOpenErrorIndicator(attr) || isCloseErrorIndicator(attr))
      {
          return null;
      }

      return super.getLValueDescriptor(attr);
  }

  public ResourceModelInterpreter(IResourceMethodFilter listener)
  {
    _listener = listener;
  }
  
  @Override
  public IModelDescriptor[] end() throws ModelException
  {
    // The force-analysis descriptor is appended after the base descriptors, at most once per
    // method, because interpret rejects a second one.
    IModelDescriptor[] aDescriptors = super.end();
    if(_bForceAnalysis)
    {
      return UArrays.add(aDescriptors, new DummyModelDescriptor(ModelAspectId.FORCEANALYSIS_METHOD));
    }
    return aDescriptors;
  }

  @Override
  public void clearState()
  {
    super.clearState();
    _returnValueConstraint = null;
    _parametersConstraint.clear();
    _bForceAnalysis = false;
    // A new map is assigned instead of clearing the old one, so the map instance handed to
    // descriptors already created is not emptied here; the constraint map is cleared in place
    // because createMethodDescriptor passes a copy.
    _properties = new HashMap<String, String>();
    _dontReportAtApplicationTermination = false;
    _bReturnRefToResource = false;
  }

  @Override
  protected ModelAspectId getAspect(ModelAttribute attr)
  {
    return _ASPECTS_MAP.get(attr.getProperty("semantics")); //$NON-NLS-1$
  }

  @Override
  public boolean match(IMethodElement.Method method, ModelAttribute attr)
  {
    // Loading properties does not depend on the return value, so properties may be loaded even
    // when this returns false.
    String api = attr.getProperty("groupId"); //$NON-NLS-1$
    if(api != null)
    {
      // The filter sees _properties before this attribute's values are put, so it gets what
      // earlier attributes of the method stored; a rejected group loads nothing.
      if(!_listener.filterResourceMethod(api, _properties))
      {
        return false;
      }
      _properties.put("API", api); //$NON-NLS-1$
      loadProperty(attr, "errorMessage"); //$NON-NLS-1$
      loadProperty(attr, "causeMessage"); //$NON-NLS-1$
      loadProperty(attr, "pointMessage"); //$NON-NLS-1$
      loadProperty(attr, "trackedVariablesMessage"); //$NON-NLS-1$
      loadProperty(attr, "notInHeapAllocationAllowed"); //$NON-NLS-1$
      loadProperty(attr, "resourceIsMemory"); //$NON-NLS-1$
      String property = attr.getProperty("dontReportAtApplicationTermination"); //$NON-NLS-1$
      // Set only when the value is exactly "true"; an absent value or any other text gives false.
      _dontReportAtApplicationTermination = (property != null && "true".equals(property)); //$NON-NLS-1$
    }
    // Only attributes whose force-analysis property is "true" match.
    return "true".equals(attr.getProperty("force-analysis")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void interpret(IMethodElement.Method method, ModelAttribute attr) throws ModelException
  {
    // A second force-analysis attribute on the same method is reported through
    // throwRedefinitionException.
    if(_bForceAnalysis)
    {
        throwRedefinitionException(method, attr);
    }
    _bForceAnalysis = true;
  }
  
  @Override
  public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException
  {
    if (isOpenErrorIndicator(attr))
    {
      // The boolean passed to the parser is true for an open indicator and false for a close one.
      setParameterValueConstraint(paramElement, ULValueConstraintParser.valueOf(attr.getProperty("constraint"), true)); 
    }
    else if (isCloseErrorIndicator(attr))
    {
      setParameterValueConstraint(paramElement, ULValueConstraintParser.valueOf(attr.getProperty("constraint"), false)); 
    }
    else
    {
      super.interpret(paramElement, attr);      
    }
  }

  private void setParameterValueConstraint(IMethodElement.Parameter paramElement, ILValueConstraint constraint)
  {
    // The first constraint for each parameter index wins; later ones are dropped without notice.
    if (_parametersConstraint.containsKey(paramElement.getIndex()))
    {
      return;
    }
    
    _parametersConstraint.put(paramElement.getIndex(), constraint);
  }

  @Override
  public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException
  {
    if (isOpenErrorIndicator(attr))
    {
      setReturnValueConstraint(ULValueConstraintParser.valueOf(attr.getProperty("constraint"), true));
    }
    else if (isCloseErrorIndicator(attr))
    {

      setReturnValueConstraint(ULValueConstraintParser.valueOf(attr.getProperty("constraint"), false));
    }
    else if (isReturnRefToResource(attr))
    {
      _bReturnRefToResource = true;
    }
    else
    {
      super.interpret(returnElement, attr);      
    }
  }
  
  @Override
  protected String getAttributeName()
  {
    return "resource"; //$NON-NLS-1$
  }
  
  @Override
  protected ModelMethodDescriptor createMethodDescriptor(ModelAspectId aspect, 
                                                         ModelAspectInterpreter.AffectedElementsCollector affectedElements) throws ModelException
  {
    // Copied so that clearing _parametersConstraint for the next method leaves this descriptor's
    // map unchanged; _properties is passed as the live map.
    Map<Integer, ILValueConstraint> parametersConstraintCopy = new HashMap<Integer, ILValueConstraint>(_parametersConstraint);
    return new ResourceMethodDescriptor(aspect, 
                                        affectedElements.getParametersDescriptors(), 
                                        affectedElements.getReturnedValueDescriptor(), 
                                        affectedElements.getThisValueDescriptor(), 
                                        _returnValueConstraint, _properties, parametersConstraintCopy, getDontReportAtApplicationTermination(_properties), false, _bReturnRefToResource);
  }

  /**
   * Hook for subclasses; this version ignores its argument and returns the flag set in match.
   */
  protected boolean getDontReportAtApplicationTermination(Map<String, String> resourceModelProperties)
  {
      return _dontReportAtApplicationTermination;
  }

  private boolean isOpenErrorIndicator(ModelAttribute attr)
  {
    return attr.getProperty("semantics").equals("openErrorIndicator"); //$NON-NLS-1$
  }
      
  private boolean isCloseErrorIndicator(ModelAttribute attr)
  {
    return attr.getProperty("semantics").equals("closeErrorIndicator"); //$NON-NLS-1$
  }
  
  private boolean isReturnRefToResource(ModelAttribute attr)
  {
    return attr.getProperty("semantics").equals("returnRefToResource"); //$NON-NLS-1$
  }
   
  private boolean setReturnValueConstraint(ILValueConstraint constraint)
  {
    // Returns false and keeps the earlier constraint when one is already set, so the first
    // indicator on the return value wins.
    if (_returnValueConstraint != null)
    {
      return false;
    }
    
    _returnValueConstraint = constraint;
    
    return true;
  }
  
  private void loadProperty(ModelAttribute attr, String property)
  {
    _properties.put(property, attr.getProperty(property));  
  }

  /**
   * Returns the table's live values view, which lists every aspect this interpreter can map a
   * semantics value to.
   */
  static Collection<ModelAspectId> getAspects()
  {
    return _ASPECTS_MAP.values();
  }
  
  private boolean _bForceAnalysis = false;
  private Map<String, String> _properties = new HashMap<String, String>();
  private boolean _dontReportAtApplicationTermination = false;
  /**
   * Consulted in match for every attribute that has a groupId.
   */
  private IResourceMethodFilter _listener;
  /**
   * constraint for the returned value - set by open or close error indicators
   */
  private ILValueConstraint _returnValueConstraint;
  private Map<Integer, ILValueConstraint> _parametersConstraint = new HashMap<Integer, ILValueConstraint>();
  private boolean _bReturnRefToResource = false;

  public static final IResourceMethodFilter EMPTY_FILTER = new IResourceMethodFilter() {
    public boolean filterResourceMethod(String api, Map<String, String> resourceModelProperties)
    { 
      return true;
    }
  };
}
