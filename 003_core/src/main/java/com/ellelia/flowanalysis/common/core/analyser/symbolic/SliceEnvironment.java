/*
 * Builds an environment for slice computation that has one FlatMethodVariables frame for each
 * call-stack frame of a given Environment. Each frame keeps the method and the parameter count,
 * but no regions are copied. Regions are then written through setValue, which puts a
 * LocalizedReference's region into the global table or into the frame its identifier selects,
 * counted from the last frame. FlatMethodVariables additionally stores returned, this and
 * parameter regions that callers set directly.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Collection;
import java.util.List;

/**
 * Environment for a slice calculation, built from the calls stack of an {@link Environment}.
 */
public class SliceEnvironment extends AbstractEnvironment {

  public SliceEnvironment(Environment environment) {
    List<IMethodVariables> callsStackVariables = environment.getCallsStackVariables();
    // The stack collection of this environment, filled in place in the same order as the source
    // stack.
    Collection<IMethodVariables> stackVariables = getCallsStackVariables();

    for (int i = 0, size = callsStackVariables.size(); i < size; ++i) {
      IMethodVariables methodVariables = callsStackVariables.get(i);
      Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();
      // A source frame with a null parameter array gives -1, so the new frame also keeps a null
      // array.
      stackVariables.add(new FlatMethodVariables(methodVariables.getMethod(),
                                                 aActualParameterRegions == null
                                                                                ? -1
                                                                                : aActualParameterRegions.length));
    }

  }

  /**
   * The LocalizedReference's table identifier picks the destination: the global table, or one
   * stack frame.
   */
  public void setValue(LocalizedReference localizedReference, Region region) {
    int simpleLValueTableIdentifier = localizedReference.getSimpleLValueTableIdentifier();
    if (simpleLValueTableIdentifier == LocalizedReference.GLOBAL_VARIABLES_IDENTIFIER) {
      modifiableGlobals().setRegion(localizedReference.getSimpleLValue(), region);
    } else {
      // Identifiers count back from the last frame: index = size - 1 - identifier. With three
      // frames, identifier 0 picks index 2 and identifier 2 picks index 0.
      FlatMethodVariables methodVariables = (FlatMethodVariables) getCallsStackVariables()
                                                                                         .get(getCallsStackVariables()
                                                                                                                     .size()
                                                                                              - 1
                                                                                              - simpleLValueTableIdentifier);
      // The reference writes into the frame itself, so its subclass chooses the key;
      // SimpleLValueReference uses its ISimpleLValue.
      localizedReference.setRegion(methodVariables, region);
    }

  }

  /**
   * One stack frame: a modifiable flat table of simple l-values plus the method, the returned
   * region, the this region and one slot per actual parameter. Every region starts as null.
   */
  static final class FlatMethodVariables extends ModifiableFlatSimpleLValueTable
                                                                                implements
                                                                                    IMethodVariables {

    private final IModelMethod _method;

    private Region _returnedRegion = null;

    private Region[] _aParameterRegions = null;
    private Region _thisReferenceRegion = null;

    FlatMethodVariables(IModelMethod method, int parameterNumbers) {
      this._method = method;
      // A negative count leaves the parameter array null, so getActualParameterRegions then
      // returns null.
      if (parameterNumbers >= 0) {
        _aParameterRegions = new Region[parameterNumbers];
      }
    }

    public final IModelMethod getMethod() {
      return _method;
    }

    public final Region getReturnedRegion() {
      return _returnedRegion;
    }

    public final Region getTargetObjectRegion() {
      return _thisReferenceRegion;
    }

    /**
     * Returns the frame's own array, so writes to it change this frame.
     */
    public final Region[] getActualParameterRegions() {
      return _aParameterRegions;
    }

    public void setReturnedRegion(Region returnedRegion) {
      _returnedRegion = returnedRegion;
    }

    public void setParameterRegion(Region parameterRegion, int number) {
      // number must lie in 0 to length - 1 of the array made in the constructor.
      _aParameterRegions[number] = parameterRegion;
    }

    public void setThisReferenceRegion(ScalarRegion thisReferenceRegion) {
      _thisReferenceRegion = thisReferenceRegion;
    }

    @Override
    public String toString() {
      // Adds the returned region and each non-null parameter with its index to the table's text,
      // for example "; ret=R; param1=P" when parameter 0 is null.
      StringBuilder sbResult = new StringBuilder(super.toString());
      if (_returnedRegion != null) {
        sbResult.append("; ret=");
        sbResult.append(_returnedRegion);
      }

      if (_aParameterRegions != null) {
        for (int i = 0; i < _aParameterRegions.length; ++i) {
          if (_aParameterRegions[i] != null) {
            sbResult.append("; param");
            sbResult.append(i);
            sbResult.append('=');
            sbResult.append(_aParameterRegions[i]);
          }
        }
      }

      return sbResult.toString();
    }
  }
}
