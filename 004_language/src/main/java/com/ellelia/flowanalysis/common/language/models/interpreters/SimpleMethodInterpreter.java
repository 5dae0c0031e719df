/*
 * Gives a method one fixed aspect when a chosen attribute property has a chosen value, producing a
 * single DummyModelDescriptor for it. match compares the property, interpret records the
 * descriptor, and end returns it, or an empty array when nothing was recorded; clearState resets
 * it between methods. The public constants are preset, shared instances for common values, so the
 * result each one records is state shared by every user of that constant.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.DummyModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;

public class SimpleMethodInterpreter extends AbstractModelInterpreter
{

  private final String _attributeName;
  private final String _attributeValue;
  private final ModelAspectId _aspectId;
  /**
   * Null until interpret runs for the current method.
   */
  private IModelDescriptor _result = null;
  
  public SimpleMethodInterpreter(String attributeName, String attributeValue, ModelAspectId aspectId)
  {
    _attributeName = attributeName;
    _attributeValue = attributeValue;
    _aspectId = aspectId;
  }
  
  @Override
  public void clearState()
  {
    _result = null;
  }
  
  @Override
  public IModelDescriptor[] end() throws ModelException
  { 
    // Returns a new one-element array on each call, or the shared IModelDescriptor.EMPTY.
    return (_result != null) ? new IModelDescriptor[] {_result} : IModelDescriptor.EMPTY;
  }
  
  @Override
  public boolean match(IMethodElement.Method method, ModelAttribute attr)
  {
    // equals is called on the fixed value, so a missing property, which is null, simply yields
    // false.
    return _attributeValue.equals(attr.getProperty(_attributeName));
  }
  
  @Override
  protected boolean isModelRedefinition(IMethodElement methodElement, ModelAttribute attr)
  {
    // After the first interpret, any further matching attribute counts as a redefinition, whatever
    // the element or attribute.
    return _result != null;
  }
  
  @Override
  public void interpret(IMethodElement.Method method, ModelAttribute attr) throws ModelException
  {
    // Overwrites any earlier result; the descriptor carries only the aspect id.
    _result = new DummyModelDescriptor(_aspectId);
  }
  
  public static final IModelInterpreter TERMINATOR_MODEL_INTERPRETER = 
    new SimpleMethodInterpreter("semantics", "terminator", ModelAspectId.TERMINATOR_MODEL); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter ENTRY_POINT_MODEL_INTERPRETER = 
    new SimpleMethodInterpreter("semantics", "entryPoint", ModelAspectId.ENTRY_POINT_MODEL); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter COLLECTIONS_SINGLETON_INTERPRETER = 
    new SimpleMethodInterpreter("semantics", "collectionsSingleton", ModelAspectId.COLLECTIONS_SINGLETON); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter LIST_GET_INTERPRETER = 
    new SimpleMethodInterpreter("semantics", "listGet", ModelAspectId.LIST_GET); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter ASSERT_TRUE_INTERPRETER = 
    new SimpleMethodInterpreter("semantics", "assertTrue", ModelAspectId.ASSERT_TRUE); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter ASSERT_NON_NULL_INTERPRETER = 
      new SimpleMethodInterpreter("semantics", "assertNonNull", ModelAspectId.ASSERT_NON_NULL); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter DEBUG_TERMINATOR_MODEL_INTERPRETER =
    new SimpleMethodInterpreter("semantics", "debugTerminator", ModelAspectId.DEBUG_TERMINATOR_MODEL); //$NON-NLS-1$ //$NON-NLS-2$
  public static final IModelInterpreter THREAD_TERMINATOR = 
    new SimpleMethodInterpreter("semantics", "threadTerminator", ModelAspectId.THREAD_TERMINATOR_MODEL); //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * Keyed on the force-analysis property instead of semantics.
   */
  public static final IModelInterpreter FORCE_ANALYSIS_MODEL_INTERPRETER = 
    new SimpleMethodInterpreter("force-analysis", "true", ModelAspectId.FORCEANALYSIS_METHOD); //$NON-NLS-1$ //$NON-NLS-2$  
}
