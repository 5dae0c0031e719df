/*
 * Keeps a symbolic pointer's current target region, or only the expected target type while no
 * region exists, and replaces that target whenever an access needs a region of another shape. The
 * typed getReferenceTarget, getArrayRegion and getArrayElementRegion check the current region's
 * kind and its compatibility with the access type. They then either refine the region in place or
 * build a new scalar, structure or array region around it or instead of it. Replacements go
 * through changeRegion, or through createCompatibleArrayRegion for incompatible arrays, so the
 * state's region-to-location map keeps pointing at this object. While the region is null, the
 * location is registered in the state's region-type map under _regionType until
 * initializeReferenceTargetRegion moves it to the region map.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.List;

/**
 * Location referring to a {@link Region} or sequence of aliasing {@link Region}s on which it is reassigned. The
 * location "remembers" its region between reassignments and therefore helps the simulation in maintaining references
 * unchanged unless explicitly assigned. Example:
 * 
 * <pre>
 *     ptr = &obj1;
 *     tmp = ptr;
 *     ptr = &obj2;
 * </pre>
 * 
 * In this example the location referred by ptr and tmp will first be assigned &obj1, and then after assignment to ptr
 * only ptr references &obj2.<br/>
 * <br/>
 * This class exposes only operations which require state of the location in its {@link #_simulationState}
 * and has no information about its context in the CFG.<br/>
 * <br/>
 * When no specific {@link Region} is associated with the location, the location maintains information about the
 * expected {@link IModelGeneralType}.
 */
public final class Location implements ILocation, IDeepCloneable {

  /**
   * Current target region; null while the location only knows the expected target type held in
   * _regionType.
   */
  private Region _region = null;

  /**
   * Set only when the constructor receives no region, and cleared by
   * initializeReferenceTargetRegion; it is also the key under which this location sits in the
   * state's region-type map.
   */
  private RefineableGeneralType _regionType = null;

  /**
   * Owner of the region-location and region-type maps that this class keeps in sync, and the
   * factory for every replacement region.
   */
  private SimulationState _simulationState = null;

  /**
   * With a null region, the expected type is derived from referenceValue and the location is
   * registered by that type; a non-null region is stored without touching the region-location map.
   */
  public Location( final Region region, final Value referenceValue, final SimulationState simulationState ) {
    _region = region;
    _simulationState = simulationState;
    if( _region == null ) {
      _regionType = _simulationState.getValueType( referenceValue );
      simulationState.getRegionTypeLocationMap().put( _regionType, this );
    }
  }

  /**
   * The clone is put into the clones map before any field is cloned, so cycles that lead back to
   * this location resolve to the clone. Only the region or the type, whichever is in use, is
   * cloned, and the state goes through the same map so that it is shared with other clones.
   */
  @Override
  public IDeepCloneable deepClone( final IdentityHashMap clones ) throws CloneNotSupportedException {
    final Location clone = (Location)super.clone();
    clones.put( this, clone );
    if( _region == null ) {
      if( _regionType != null ) {
        clone._regionType = UDeepCloning.getClone( clones, _regionType );
      }
    }
    else {
      clone._region = UDeepCloning.getClone( clones, _region );
    }
    clone._simulationState = UDeepCloning.getClone( clones, _simulationState );
    return clone;
  }

  /**
   * First makes sure the target is an array region, which may replace the current target, then
   * pushes the element type onto it and asks the state for the element at arrayIndex.
   */
  public Region getArrayElementRegion( final ISimulationContext context,
                                       final IModelGeneralType arrayElementType,
                                       final IModelGeneralType arrayType,
                                       final Value arrayIndex ) {
    final ArrayRegion arrayRegion = getArrayRegion( context, arrayElementType, arrayType );
    FAExtensions.getSimulatorExtension().updateComponentType( arrayRegion, arrayElementType );
    return _simulationState.getArrayElementRegion( context, arrayRegion, arrayIndex );
  }

  /**
   * An existing array with compatible elements is reused and its length refined. An incompatible
   * array is dropped for a fresh one of arrayType. Any other target, including none, is offered as
   * element zero of a new array.
   */
  public ArrayRegion getArrayRegion( final ISimulationContext context,
                                     final IModelGeneralType arrayElementType,
                                     final IModelGeneralType arrayType ) {
    ArrayRegion result;
    if (_region instanceof ArrayRegion)
    {
      final ArrayRegion currentArrayRegion = (ArrayRegion) _region;
      FAExtensions.getSimulatorExtension().updateComponentType( currentArrayRegion, arrayElementType );
      // For example, an array of int accessed as an array of int is kept, and int[10] can turn an
      // unknown length into 10 through refineArrayLength.
      if ( areArrayElementTypesCompatible(currentArrayRegion.getGeneralType(), arrayElementType)) {
        refineArrayLength( context, currentArrayRegion, arrayType);
        result = currentArrayRegion;
      }
      else {
        result = setNewArrayRegion( arrayType, context);
      }
    }
    else {
      // The old target is passed along so setNewArrayRegion can keep it as element zero; for
      // example, a pointer to a scalar int accessed as an int array keeps that int at index 0.
      final Region zeroElementRegion = _region;
      result = setNewArrayRegion( arrayElementType, arrayType, zeroElementRegion, context);
    }
    return result;
  }

  /**
   * The new array starts with an unknown value. Element zero is placed while _region still names
   * the old target, and only then does changeRegion move the map entry and tracking to the array.
   */
  private ArrayRegion setNewArrayRegion( final IModelGeneralType arrayElementType, final IModelGeneralType arrayType,
                                         final Region zeroElementRegion, final ISimulationContext context ) {

    final ArrayRegion result = _simulationState.createArrayRegion( context, arrayType, false );
    FAExtensions.getSimulatorExtension().updateComponentType( result, arrayElementType );
    final UnknownValue value = _simulationState.createUnknownValue();
    _simulationState.setValue( result, value );
    // A structure region typed as an array is about to act as an element, so its type is narrowed
    // to the component type.
    if ( _region instanceof StructureRegion)
    {
      final RefineableGeneralType structureType = ((StructureRegion) _region).getGeneralType();
      if ( structureType.isArray() )
      {
        structureType.switchToComponentType();
      }
    }

    setZeroElement( context, arrayElementType, zeroElementRegion, result );

    changeRegion( result, context);
    return result;
  }

  /**
   * Returns the target without creating one; null while only the expected type is known.
   */
  @Override
  public Region getReferenceTarget() {
    return _region;
  }

  /**
   * Resolves the target for a read or write through this location with accessType, replacing or
   * wrapping the current region when its shape does not fit.
   */
  public Region getReferenceTarget( final ISimulationContext context, final IModelGeneralType accessType ) {
    // First typed access on an unset location creates a scalar region of accessType.
    if( _region == null ) {
      setNewScalarRegion( accessType, context );
      return _region;
    }
    final IModelType simpleType = accessType.getSimpleType();
    // For an array target, an incompatible element type leads to a new array of unknown size while
    // the old array is kept alive, and the access always goes to element 0.
    if( _region instanceof ArrayRegion ) {
      final ArrayRegion currentArrayRegion = (ArrayRegion)_region;
      if( !areArrayElementTypesCompatible( currentArrayRegion.getGeneralType(), accessType ) ) {
        createCompatibleArrayRegion( context, currentArrayRegion, UModelGeneralType.getArrayTypeOfUnknownSize( accessType ) );
      }
      final RefineableGeneralType refineableComponentType = ((ArrayRegion)_region).getGeneralType().getComponentType();
      FAExtensions.getSimulatorExtension().updateType( refineableComponentType, simpleType );
      return _simulationState.getArrayElementRegion( context, (ArrayRegion)_region, UConstant.getZero( accessType.getLanguageDialect() ) );
    }
    else if( _region instanceof StructureRegion ) {
      final StructureRegion structureRegion = (StructureRegion)_region;
      // A first field whose type matches the access is returned directly and the structure itself
      // is left unchanged.
      final Region firstFieldRegion = USimulationState.getFirstFieldRegion( _simulationState, structureRegion, accessType );
      if( firstFieldRegion != null ) {
        return firstFieldRegion;
      }
      // Without a simple type, the structure is replaced by a scalar, except when the access type
      // is a type parameter, in which case the structure is kept.
      if( simpleType == null ) {
        if( !accessType.isTypeParameter() ) {
          setNewScalarRegion( accessType, context );
        }
      }
      else {
        final RefineableType refineableType = structureRegion.getType();
        // When the access type and the structure's type are related by assignability in either
        // direction, the structure's type is refined to implement the access type; otherwise the
        // structure is wrapped in a structure of the access type.
        if( refineableType.canBeAssignableFrom( simpleType ) || refineableType.canBeAssignedTo( simpleType ) ) {
            refineableType.setImplements( simpleType );
        }
        else {
          final IModelGeneralType structureType = USimulationState.getStructureType(structureRegion).toGeneralType();
          switchToStructureType(context, simpleType, structureType);
        }
      }
    }
    else {
      // A scalar accessed through a simple non-reference type is wrapped in a structure. Otherwise
      // it is replaced only when the primitive or pointer check fails, for example an int region
      // read as a double.
      final IModelGeneralType regionType = ((ScalarRegion)_region).getType();
      if( simpleType != null && !accessType.isReference() ) {
        switchToStructureType( context, simpleType, regionType );
      }
      else if( !arePrimitiveOrPointerTypesCompatible( accessType, regionType ) ) {
        setNewScalarRegion( accessType, context );
      }
    }
    return _region;
  }

  /**
   * Compound regions carry their own refineable type; for scalar targets and unset locations this
   * returns _regionType, which is null once a region has been assigned.
   */
  public RefineableGeneralType getReferenceTargetType() {
    if (_region instanceof CompoundRegion) {
      return ((CompoundRegion)_region).getGeneralType();
    }
    return _regionType;
  }

  /**
   * Requires an unset location, because _regionType must be non-null. It creates the region from
   * the expected type and moves the registration from the type map to the region map.
   */
  public void initializeReferenceTargetRegion() {
    _simulationState.getRegionTypeLocationMap().remove( _regionType );
    _region = _regionType.createRegion( _simulationState );
    _regionType = null;
    _simulationState.getRegionLocationMap().put( _region, this );
  }

  /**
   * When the current target is an array, compoundRegion must also be an array or the cast fails;
   * the old array is then offered as element zero of the new one.
   */
  public final void setCompoundRegion( final ISimulationContext context, final CompoundRegion compoundRegion ) {
    if( _region instanceof ArrayRegion ) {
      final ArrayRegion arrayRegion = (ArrayRegion)compoundRegion;
      setZeroElement( context, arrayRegion.getGeneralType().getInitialComponentType(), _region, arrayRegion );
    }
    changeRegion( compoundRegion, context);
  }

  /**
   * Makes the current region the innermost first field of a structure of simpleType. The path
   * lists the fields leading from simpleType down to where a region of regionType sits. Without
   * such a path, the target is replaced by a new structure.
   */
  private void switchToStructureType( final ISimulationContext context, final IModelType simpleType,
                                      final IModelGeneralType regionType ) {
    List<IModelField> pathToFirstField;
    pathToFirstField = USimulationState.getPathToFirstField( regionType, simpleType );
    if( pathToFirstField != null ) {
      Region linkRegion = _region;
      // When the current region is already bound as the sub-region for the path's last field, that
      // field is dropped and the containing region is used instead, so an existing enclosing
      // structure is reused rather than duplicated.
      for( final SubRegionBinding binding : context.getSimulationState().getSubRegionBindings( linkRegion ) ) {
        if( binding.getSubRegionKey().equals( pathToFirstField.get( pathToFirstField.size() - 1 ) ) ) {
          pathToFirstField.remove( pathToFirstField.size() - 1 );
          linkRegion = binding.getContainingRegion();
        }
      }
      // An emptied path means the containing region found above is itself the requested structure.
      if( pathToFirstField.isEmpty() ) {
        changeRegion( linkRegion, context);
      }
      else {
        // With a remaining path [f, g], the new outer structure's f region is fetched as a
        // structure, and the current region is installed as its g field.
        final StructureRegion outerRegion = _simulationState.createStructureRegion( regionType, simpleType, false );
        StructureRegion structureRegion = outerRegion;
        Region fieldRegion = structureRegion;
        final int pathSize = pathToFirstField.size();
        for( int i = 0; i < pathSize - 1; ++i ) {
          final IModelField field = pathToFirstField.get( i );
          fieldRegion = context.getSimulationState().getFieldRegion( structureRegion, field );
          structureRegion = (StructureRegion)fieldRegion;
        }
        context.getSimulationState().setFieldRegion( structureRegion, pathToFirstField.get( pathSize - 1 ), linkRegion );
        changeRegion( outerRegion, context);
      }
    }
    else {
      setNewStructureRegion( regionType, simpleType, context );
    }
  }

  /**
   * Every plain switch of target passes through here. The map entry moves to the new region,
   * tracking is copied, and the old region is removed from the state; a null old region (first
   * assignment) skips the last two steps.
   */
  private void changeRegion( final Region newRegion, final ISimulationContext context ) {
    final Region oldRegion = _region;
    _simulationState._regionLocationMap.remove( oldRegion );
    _region = newRegion;
    _simulationState._regionLocationMap.put( _region, this );

    if( oldRegion != null ) {
      context.getListener().copyTracking( oldRegion, _region );
      SimulationState.removeRegion( oldRegion, context );
    }
  }

  /**
   * Only a positive first dimension is applied, and only to an unknown length. For example,
   * int[10] applied to length u makes u equal 10, while a dimension of 0 leaves the length as it
   * is.
   */
  private static void refineArrayLength( final ISimulationContext context,
                                         final ArrayRegion currentArrayRegion,
                                         final IModelGeneralType arrayType)
  {
    final int[] aDimensions = arrayType.getDimensions();
    Value currentLength = currentArrayRegion.getLength();
    if (aDimensions.length > 0) {
      int firstDimension = aDimensions[0];
      if (firstDimension > 0 && currentLength instanceof UnknownValue ) {
        Modifications.apply( context, new ValueChange( (UnknownValue) currentLength,
                                                   UConstant.get(firstDimension, context.getLanguageDialect() ) ) );
      }
    }
  }

  /**
   * The old target is not kept as an element; changeRegion removes it.
   */
  private ArrayRegion setNewArrayRegion( final IModelGeneralType arrayType, final ISimulationContext context ) {
    final ArrayRegion result = _simulationState.createArrayRegion( context, arrayType, false );
    changeRegion( result, context );
    return result;
  }

  /**
   * Unlike changeRegion, the old array is not removed: it gets its own location and region-map
   * entry, and a scalar holding a reference to it is created. Tracking is copied to the new array.
   */
  private void createCompatibleArrayRegion( final ISimulationContext context, final ArrayRegion currentArrayRegion, final IModelGeneralType arrayType ) {
    final ArrayRegion newRegion = _simulationState.createArrayRegion(context, arrayType, false );
    _simulationState._regionLocationMap.remove( currentArrayRegion );
    _region = newRegion;
    _simulationState._regionLocationMap.put( _region, this );
    final ILocation oldLocation = _simulationState.createLocation(currentArrayRegion, USimulationState.getRegionValue(context, currentArrayRegion));
    _simulationState._regionLocationMap.put( currentArrayRegion, oldLocation );
    final Value reference = _simulationState.createReference(currentArrayRegion);
    final ScalarRegion result = _simulationState.createScalarRegion( currentArrayRegion.getGeneralType().getInitialComponentType() );
    _simulationState.setValue(result, reference);
    context.getListener().copyTracking( currentArrayRegion, _region );
    final Value oldLength = currentArrayRegion.getLength();
    // An unknown old length is tied to the new array's length by a fact old = new * 1.
    if( oldLength instanceof UnknownValue ) {
      _simulationState.createBinaryExpressionFact( (UnknownValue) oldLength, new BinaryExpression( BinaryOperator.TIMES,
                                                                                                   (UnknownValue)newRegion.getLength(),
                                                                                                   UConstant.get( 1, arrayType.getLanguageDialect() ) ) );
    }
  }

  private void setNewScalarRegion( final IModelGeneralType type, final ISimulationContext context ) {
    changeRegion( _simulationState.createScalarRegion( type ), context);
  }

  private void setNewStructureRegion( final IModelGeneralType generalType, final IModelType modelType, final ISimulationContext context ) {
    changeRegion( _simulationState.createStructureRegion( generalType, modelType, false ), context);
  }

  /**
   * A scalar can become element zero when its type fits the element type. Any other region
   * qualifies only when the element type is simple. A region that does not fit is removed from the
   * state, and null does nothing.
   */
  private void setZeroElement( final ISimulationContext context, final IModelGeneralType arrayElementType,
                               final Region zeroElementRegion, final ArrayRegion parent ) {
    boolean bCanCurrentReferenceTargetBeZeroElement;
    if(  zeroElementRegion instanceof ScalarRegion ) {
      bCanCurrentReferenceTargetBeZeroElement = areArrayElementTypesCompatible( ((ScalarRegion)zeroElementRegion).getType(),
                                                                                arrayElementType );
    }
    else {
      bCanCurrentReferenceTargetBeZeroElement = arrayElementType.isSimple();
    }
    if(  bCanCurrentReferenceTargetBeZeroElement && zeroElementRegion != null ) {
      _simulationState.setArrayElementRegion( context, parent,
                                              UConstant.getZero( arrayElementType.getLanguageDialect() ), zeroElementRegion );
    }
    else if( zeroElementRegion != null ) {
      SimulationState.removeRegion( zeroElementRegion, context );
    }
  }

  /**
   * When both sides have simple types, assignability in either direction is enough, as with a base
   * and a derived type; otherwise the primitive or pointer rule decides.
   */
  private static boolean areArrayElementTypesCompatible( final IModelGeneralType accessType,
                                                         final IModelGeneralType regionType ) {
    final IModelType regionSimpleType = regionType.getSimpleType();
    final IModelType accessSimpleType = accessType.getSimpleType();
    if( regionSimpleType != null && accessSimpleType != null ) {
      return regionSimpleType.isAssignableFrom( accessSimpleType ) || accessSimpleType.isAssignableFrom( regionSimpleType );
    }
    return arePrimitiveOrPointerTypesCompatible( accessType, regionType );
  }

  /**
   * Without a refineable component type, the initial component type is compared by the primitive
   * or pointer rule; a null check result counts as compatible.
   */
  private static boolean areArrayElementTypesCompatible( final RefineableGeneralType arrayType,
                                                         final IModelGeneralType accessElementType )
  {
    RefineableGeneralType elementRefineableType = arrayType.getComponentType();
    if(  elementRefineableType == null  ) {
      final IModelGeneralType componentType = arrayType.getInitialComponentType();
      return arePrimitiveOrPointerTypesCompatible( componentType, accessElementType );
    }
    else {
      RefineableType.CheckResult checkResult = elementRefineableType.isAssignableTo( accessElementType );
      if( checkResult == null ) {
        return true;
      }
      return checkResult.isAssignableTo();
    }
  }

  /**
   * Any pointer or by-ref type on either side is accepted. Otherwise the types must be
   * binary-equal once typedefs and volatile, const and atomic qualifiers are stripped, so const
   * int matches a typedef of int.
   */
  private static boolean arePrimitiveOrPointerTypesCompatible(
    final IModelGeneralType accessType, final IModelGeneralType regionType
  ) {
    if( UModelGeneralType.isPointerOrByRef( accessType ) ||
        UModelGeneralType.isPointerOrByRef( regionType ) ) {
      return true;
    }

    if( UModelGeneralType.binaryEqualTypes( UModelGeneralType.stripTypedefsVolatileConstAndAtomic( accessType ),
        UModelGeneralType.stripTypedefsVolatileConstAndAtomic( regionType ) ) ) {
      return true;
    }

    return false;
  }
}
