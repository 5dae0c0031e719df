/*
 * Turns "tainted" model attributes on a method's parameters and return value into one propagation
 * descriptor per method. Each attribute's propagatedFrom list names source parameters, and
 * interpretAttribute records for each source index which targets receive the flow: a parameter or
 * the return value, each either itself or through its dereference. Flows out of a source's value
 * and flows out of its dereferenced value are kept in separate lists. end reads whatever the
 * interpret calls have gathered, so clearState must run between methods. A "Method" attribute
 * without propagation semantics makes end yield no descriptor at all.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.PropagationDescriptor;
import com.ellelia.flowanalysis.common.language.models.UMethodDescriptor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.BitSet;

public class PropagationModelInterpreter extends ModelAspectInterpreter
{
  /**
   * Built once for the class and passed twice by every call of end that does not skip the method.
   */
  static
  {
    //empty value propagation descriptor without any propagation targets. Actual propagation targets are reflected by the descriptors created for each parameter.
    _EMPTY_VALUE_PROPAGATION_DESCRIPTOR = new PropagationDescriptor.ValuePropagationDescriptor(UMethodDescriptor.EMPTY_DESCRIPTOR, UMethodDescriptor.EMPTY_DESCRIPTOR);
  }
  
  @Override
  public IModelDescriptor[] end() throws ModelException
  {
    // Set by interpret on the method element; without this check, a method whose semantics are not
    // propagation would still get a descriptor from any tainted attributes seen.
    if (_shouldSkipCurrentMethod)
    {
      Logger.INSTANCE.warn("Skipping method from the propagation models " + //$NON-NLS-1$
                           "because it doesn't have \"" + PROPAGATION_SEMANTICS + "\" semantics set."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return NO_DESCRIPTOR;
    }
    else
    {
      // The per-parameter array is indexed by source parameter and pairs the value-flow and
      // deref-flow targets recorded for that parameter.
      return new IModelDescriptor[] { PropagationDescriptor.createPropagationDescriptor(_EMPTY_VALUE_PROPAGATION_DESCRIPTOR,
                                                                                        _EMPTY_VALUE_PROPAGATION_DESCRIPTOR,
                                                                                        createParametersPropagationsDescriptors(_propagationsFromValues, _propagationsFromDerefs)) };
    }
  }
  
  @Override
  public void clearState()
  {
    // The lists are final, so they are emptied in place; skipping this would merge the previous
    // method's targets into the next method's descriptor.
    _shouldSkipCurrentMethod = false;
    _propagationsFromValues.clear();
    _propagationsFromDerefs.clear();
    _reversedPropagationsFromDerefs.clear();
    _reversedPropagationsFromValues.clear();
  }
  
  @Override
  public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException
  {
    interpretAttribute(attr, paramElement.getIndex());
  }
  
  @Override
  public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException
  {
    // -1 is the sentinel that addForwardPropagation reads as "the target is the return value", so
    // parameter indexes must stay non-negative.
    interpretAttribute(attr, -1);
  }
  
  @Override
  public void interpret(IMethodElement.Method method, ModelAttribute attr) throws ModelException
  {
    // Only the attribute named "Method" decides skipping; other method-level attributes never set
    // the flag, and only clearState resets it.
    if (attr.getAttributeName().equals("Method") && //$NON-NLS-1$
        !PROPAGATION_SEMANTICS.equals(attr.getProperty("semantics"))) //$NON-NLS-1$
    {
      _shouldSkipCurrentMethod = true;
    }
    super.interpret(method, attr);
  }
  
  @Override
  public boolean match(IMethodElement.Method method, ModelAttribute attr)
  {
    // Returns true for every method and attribute, with no filtering by name or property.
    return true;
  }
  
  @Override
  protected String getAttributeName()
  {
    return "tainted"; //$NON-NLS-1$
  }

  @Override
  protected ModelAspectId getAspect(ModelAttribute attr)
  {
    return ModelAspectId.PROPAGATION;
  }
  
  /**
   * Merges the two lists, which may differ in length because each grows only up to the highest
   * source index seen in it. Example: values has 3 entries and derefs has 1, so the array gets 3
   * slots; slot 0 pairs both, and slots 1 and 2 pair the value targets with an empty deref
   * descriptor. When both lists are empty the result is an empty array.
   */
  private PropagationDescriptor.ValuePropagationDescriptor[] createParametersPropagationsDescriptors(ArrayList<PropagationTargets> propagationsFromValues, 
                                                                                                    ArrayList<PropagationTargets> propagationsFromDerefs)
  {
    int fromValuesParametersCount = propagationsFromValues.size();
    int fromDerefsParametersCount = propagationsFromDerefs.size();
    
    int totalParametersToPropagateFrom = Math.max(fromValuesParametersCount, fromDerefsParametersCount);
    PropagationDescriptor.ValuePropagationDescriptor[] parameterDescriptors = new PropagationDescriptor.ValuePropagationDescriptor[totalParametersToPropagateFrom];
    
    int commonParameters = Math.min(fromValuesParametersCount, fromDerefsParametersCount);
    for (int i = 0; i < commonParameters; i++)
    {
      parameterDescriptors[i] = new PropagationDescriptor.ValuePropagationDescriptor(propagationsFromValues.get(i).getDescriptor(), propagationsFromDerefs.get(i).getDescriptor());
    }

    // With equal sizes neither loop runs, since commonParameters equals the total.
    if (fromValuesParametersCount > fromDerefsParametersCount)
    {
      for (int i = commonParameters; i < totalParametersToPropagateFrom; i++)
      {
        parameterDescriptors[i] = new PropagationDescriptor.ValuePropagationDescriptor(propagationsFromValues.get(i).getDescriptor(), UMethodDescriptor.EMPTY_DESCRIPTOR);
      }
    }
    else
    {
      for (int i = commonParameters; i < totalParametersToPropagateFrom; i++)
      {
        parameterDescriptors[i] = new PropagationDescriptor.ValuePropagationDescriptor(UMethodDescriptor.EMPTY_DESCRIPTOR, propagationsFromDerefs.get(i).getDescriptor());
      }
    }
    return parameterDescriptors;
  }
  
  private void interpretAttribute(ModelAttribute attr, int attributedParameterIndex)
  {
    // comma-separated list of source parameter indices, a leading '*' marks propagation from the dereferenced value
    String propagatedFrom = attr.getProperty(PROPAGATION_SOURCE);
    // Entries are split on commas only, so each must be an optional '*' followed by a plain
    // integer; Integer.parseInt throws NumberFormatException on anything else, including
    // surrounding spaces. Example: "0,*2" on the return value records value flow from parameter 0
    // and deref flow from parameter 2.
    String[] paramtersIndices = propagatedFrom.split(","); //$NON-NLS-1$
    // Read once per attribute: its deref flag decides whether every listed source flows into the
    // attributed element itself or into what it points to.
    IMethodDescriptor.LValueDescriptor argumentDescriptor = getLValueDescriptor(attr);
    for (int i = 0; i < paramtersIndices.length; i++)
    {
      String parameterIndexText = paramtersIndices[i];
      boolean affectedByDeref = false;
      if (parameterIndexText.startsWith("*")) //$NON-NLS-1$
      {
        affectedByDeref = true;
        parameterIndexText = parameterIndexText.substring(1);
      }

      int parameterIndex = Integer.parseInt(parameterIndexText);
      
      addForwardPropagation(argumentDescriptor, attributedParameterIndex, parameterIndex, affectedByDeref);
    }
  }
  
  private void addForwardPropagation(IMethodDescriptor.LValueDescriptor argumentDescriptor, int attributedParameterIndex, int parameterIndex, boolean affectedByDeref)
  {
    // Always picks a forward list; the source's deref flag chooses between _propagationsFromDerefs
    // and _propagationsFromValues.
    PropagationTargets targets = retreivePropationTargets(true, affectedByDeref, parameterIndex);
    
    if (attributedParameterIndex == -1)
    {
      targets.addPropagationToReturnValue(argumentDescriptor.isDerefAffected());
    }
    else
    {
      targets.addPropagationToParameter(attributedParameterIndex, argumentDescriptor.isDerefAffected());
    }
  }
  
  private PropagationTargets retreivePropationTargets(boolean forwardPropagationModel, boolean propagationFromDeref, int parameterIndex)
  {
    // forwardPropagationModel chooses the forward or the reversed pair of lists, and
    // propagationFromDeref chooses within that pair.
    ArrayList<PropagationTargets> propagationsContainerToUse = 
      forwardPropagationModel 
        ? (propagationFromDeref ? _propagationsFromDerefs : _propagationsFromValues)
        : (propagationFromDeref ? _reversedPropagationsFromDerefs : _reversedPropagationsFromValues);
        
    // Grows the list with empty targets up to parameterIndex, so index 3 on an empty list adds
    // four entries; gaps stay empty and later yield EMPTY_DESCRIPTOR. parameterIndex must be
    // non-negative, otherwise get throws.
    for (int j = propagationsContainerToUse.size(); j < parameterIndex + 1; j++)
    {
      propagationsContainerToUse.add(new PropagationTargets());
    }
    return propagationsContainerToUse.get(parameterIndex);
  }
  
  /**
   * Collects the targets reached from one source parameter; whether the flow starts at its value
   * or at its dereference depends on which list holds the instance.
   */
  private class PropagationTargets
  {
    private PropagationTargets()
    {
      //empty
    }
    
    /**
     * Bit i set means flow into parameter i itself; the deref set means flow into what parameter i
     * points to.
     */
    private final BitSet _parameters = new BitSet();
    private final BitSet _parameterDerefs = new BitSet();
    private boolean _returnValue = false;
    private boolean _returnValueDeref = false;
    
    public void addPropagationToParameter(int index, boolean toDeref)
    {
      if (toDeref)
      {
        _parameterDerefs.set(index);
      }
      else
      {
        _parameters.set(index);
      }
    }
    
    public void addPropagationToReturnValue(boolean toDeref) 
    {
      if (toDeref)
      {
        _returnValueDeref = true;
      }
      else
      {
        _returnValue = true;
      }
    }
    
    public IMethodDescriptor getDescriptor()
    {
      // BitSet.length is the highest set bit plus one, so the array reaches the highest target.
      // Example: _parameters {0} and _parameterDerefs {2} give lengths 1 and 3, so three
      // descriptors: (true,false), (false,false), (false,true).
      int parametersCount = Math.max(_parameters.length(), _parameterDerefs.length());
      IMethodDescriptor.LValueDescriptor[] parametersDescriptors = new IMethodDescriptor.LValueDescriptor[parametersCount];
      for (int i = 0; i < parametersDescriptors.length; i++)
      {
        parametersDescriptors[i] = IMethodDescriptor.LValueDescriptor.getDescriptor(_parameters.get(i), _parameterDerefs.get(i));
      }
      
      // A source with no targets, such as a gap filled by retreivePropationTargets, returns the
      // shared empty descriptor instead of a descriptor full of unaffected entries.
      if (!_returnValue && !_returnValueDeref)
      {
        //checking if anything is propagated at all
        boolean doesNotPropagateAnywhere = true;
        for (int i = 0; doesNotPropagateAnywhere && i < parametersDescriptors.length; i++)
        {
          if (parametersDescriptors[i].areAnyAffected())
          {
            doesNotPropagateAnywhere = false;
          }
        }
        
        if (doesNotPropagateAnywhere)
        {
          return UMethodDescriptor.EMPTY_DESCRIPTOR;
        }
      }

      // The third l-value descriptor is always built with both flags false.
      return new MethodDescriptor(parametersDescriptors, IMethodDescriptor.LValueDescriptor.getDescriptor(_returnValue, _returnValueDeref), IMethodDescriptor.LValueDescriptor.getDescriptor(false, false));
    }
  }
  
  /**
   * Per-method state; clearState resets it.
   */
  private boolean _shouldSkipCurrentMethod = false;
  /**
   * Each list is indexed by source parameter index.
   */
  private final ArrayList<PropagationTargets> _propagationsFromDerefs = new ArrayList<PropagationTargets>();
  private final ArrayList<PropagationTargets> _propagationsFromValues = new ArrayList<PropagationTargets>();
  /**
   * Chosen only when retreivePropationTargets receives false for forwardPropagationModel.
   */
  private final ArrayList<PropagationTargets> _reversedPropagationsFromDerefs = new ArrayList<PropagationTargets>();
  private final ArrayList<PropagationTargets> _reversedPropagationsFromValues = new ArrayList<PropagationTargets>();
  private final static PropagationDescriptor.ValuePropagationDescriptor _EMPTY_VALUE_PROPAGATION_DESCRIPTOR;
  private static final String PROPAGATION_SEMANTICS = "propagation"; //$NON-NLS-1$
  private static final String PROPAGATION_SOURCE = "propagatedFrom"; //$NON-NLS-1$
  private static final IModelDescriptor[] NO_DESCRIPTOR = new IModelDescriptor[0];
}
