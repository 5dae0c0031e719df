/*
 * Describes the method a call resolves to: the target method, the type of the object it is called
 * on, and, for each call argument that fills a type-parameter slot, the concrete type passed. The
 * IMethodCall constructor derives the target type from the call's receiver and then scans the
 * arguments. The two-argument form records no argument types. Instances reject equals and
 * hashCode, so they cannot be compared or used as keys in hash-based collections.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CallTarget implements Serializable
{
  public IModelMethod getMethod()
  {
    return _method;
  }

  public Map<Integer, IModelGeneralType> getTypeParameterTypes()
  {
    // Returns the live map, ordered by ascending parameter index; it is empty when no call was
    // given.
    return _typeParameterTypes;
  }

  public IModelType getType()
  {
    return _type;
  }

  // comparing call targets is not supported
  @Override
  public boolean equals(final Object obj)
  {
    // Every comparison throws, even one with this instance itself.
    throw new UnsupportedOperationException(
        "Can't compare with " + obj.getClass().getName()); //$NON-NLS-1$
  }

  @Override
  public int hashCode()
  {
    throw new UnsupportedOperationException();
  }

  public CallTarget(final IMethodCall methodCall)
  {
    // getTargetType returns null when the call has no target object, so the resulting type may be
    // null.
    this(methodCall.getTargetMethod(), getTargetType(methodCall), methodCall);
  }

  public CallTarget(final IModelMethod method, final IModelType type)
  {
    this(method, type, null);
  }

  public CallTarget(final IModelMethod method, final IModelType type,
      final IMethodCall call)
  {
    this._type = type;
    this._method = method;
    // LinkedHashMap keeps entries in scan order, which is ascending argument index.
    _typeParameterTypes = new LinkedHashMap<>();
    if(call != null)
    {
      collectTypeParameterTypes(method, call);
    }
  }

  private void collectTypeParameterTypes(final IModelMethod method,
      final IMethodCall call)
  {
    // The same i indexes both the declared parameter types and the call arguments, so the call
    // must supply at least as many arguments as the method declares.
    int i = 0;
    final ISimpleExpression[] aCallParameters = call.getParameters();
    for(final IModelGeneralType parameterType : method
        .getParameterGeneralTypes())
    {
      // Only typed arguments in a type-parameter slot count; for m(T a, int b) called with a
      // String-typed argument and 1, entry 0 maps to String and index 1 is skipped.
      if(parameterType.isTypeParameter()
          && aCallParameters[i] instanceof ITyped)
      {
        final IModelGeneralType callParameterType = ((ITyped) aCallParameters[i])
            .getType();
        // An argument whose type is still a type parameter gives no concrete binding, so it is
        // left out.
        if(!(callParameterType.isTypeParameter()))
        {
          _typeParameterTypes.put(i, callParameterType);
        }
      }
      i++;
    }
  }

  @Override
  public String toString()
  {
    return "CallTarget [_targetMethod = " + _method + ", target type = " //$NON-NLS-1$//$NON-NLS-2$
        + _type + "]"; //$NON-NLS-1$
  }

  private static IModelType getTargetType(final IMethodCall methodCall)
  {
    // A call without a target object yields null.
    if(methodCall.getTargetObject() != null)
    {
      final IModelGeneralType type = methodCall.getTargetObject().getType();

      IModelType targetType = null;

      // For a pointer or by-reference receiver, the pointed-to type is used; otherwise the type
      // comes from UModelGeneralType.getElementType.
      if(UModelGeneralType.isPointerOrByRef(type))
      {
        targetType = type.getElementType().getSimpleType();
      }
      else
      {
        targetType = UModelGeneralType.getElementType(type).getSimpleType();
      }

      if(targetType == null)
      {
        // fall back to the type declaring the target method
        targetType = methodCall.getTargetMethod().getDeclaringType();
      }

      return targetType;
    }
    return null;
  }

  private static final long serialVersionUID = 1L;
  private final IModelMethod _method;
  /**
   * May be null when built from a call that has no target object.
   */
  private final IModelType _type;

  // call parameter index -> concrete type passed for a type-parameter typed
  // method parameter
  private final Map<Integer, IModelGeneralType> _typeParameterTypes;
}
