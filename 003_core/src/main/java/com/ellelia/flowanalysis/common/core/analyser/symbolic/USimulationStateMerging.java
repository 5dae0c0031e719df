/*
 * Equates two symbolic values or two memory regions during path simulation, pushing the equality
 * into the simulation state or failing with a contradiction or type conflict. Region-level
 * setEquals walks structures field by field down to scalars and hands their values to the
 * value-level overloads. Those turn an unknown value into the other one by queueing a Copier and a
 * ValueChange in a Modifications batch that the context applies. When applied, Copier merges
 * whatever the substituted value referenced into the other value's region or type: it repoints
 * references, unites types, copies structure fields and array elements, reconciles array lengths,
 * or matches scalar leaves by byte offset when layouts differ. At each region merge the listener
 * is asked to copy tracking in both directions.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ArrayElementAssignmentProcessor;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class USimulationStateMerging {

  private USimulationStateMerging() {}

  /**
   * Makes targetRegion hold the same content as sourceRegion. A structure target takes a scalar
   * source into its first field region, if it has one, and takes a structure source field by
   * field. An array source leaves a structure target untouched, and an array target is not
   * supported. A scalar target has its value equated with the source's value. When
   * initializeScalarValue is false, a scalar target with no stored value is left alone, so only
   * existing values get constrained.
   */
  public static void setEquals(
      final ISimulationContext context,
      final Region sourceRegion,
      final Region targetRegion,
      final boolean initializeScalarValue) {
    // Equating a region with itself changes nothing, and returning here also avoids copying
    // tracking onto itself.
    if (sourceRegion == targetRegion) {
      return;
    }
    targetRegion.accept(
        new IRegionVisitor() {

          @Override
          public void visitStructureRegion(StructureRegion targetStructureRegion) {
            if (sourceRegion instanceof ScalarRegion) {
              Region firstFieldRegion = targetStructureRegion.getFirstFieldRegion();
              if (firstFieldRegion != null) {
                setEquals(context, sourceRegion, firstFieldRegion, initializeScalarValue);
              }
            } else if (!(sourceRegion instanceof ArrayRegion)) {
              StructureRegion sourceStructureRegion = (StructureRegion) sourceRegion;
              SimulationState simulationState = context.getSimulationState();
              // Only the fields getExistingFields yields for the pair are equated. For each one
              // the nested regions are equated before the listener hears of the copy, so deeper
              // fields are reported first.
              for (IModelField field :
                  USimulationState.getExistingFields(targetStructureRegion, sourceStructureRegion)) {
                Region targetFieldRegion =
                    simulationState.getFieldRegion(targetStructureRegion, field);
                Region sourceFieldRegion =
                    simulationState.getFieldRegion(sourceStructureRegion, field);
                setEquals(context, sourceFieldRegion, targetFieldRegion, initializeScalarValue);
                context.getListener().regionCopy(sourceFieldRegion, targetFieldRegion);
              }
            }
          }

          @Override
          public void visitScalarRegion(ScalarRegion region) {
            copyValueAssociatedWithRegion();
          }

          private void copyValueAssociatedWithRegion() {
            Value targetRegionValue;
            // With initialization the target value comes from getRegionValue, the same call used
            // for the source; without it only a value already stored counts.
            if (initializeScalarValue) {
              targetRegionValue = USimulationState.getRegionValue(context, targetRegion);
            } else {
              targetRegionValue = context.getSimulationState().getValue(targetRegion);
              if (targetRegionValue == null) {
                return;
              }
            }
            Value sourceRegionValue = USimulationState.getRegionValue(context, sourceRegion);
            // The target's value goes into the first parameter, so when both values are unknown it
            // is the source region's value that gets replaced by the target region's value.
            setEquals(targetRegionValue, sourceRegionValue, context);
          }

          @Override
          public void visitArrayRegion(ArrayRegion region) {
            // An array target is rejected outright.
            throw new UnsupportedOperationException();
          }
        });
    ISimulationListener listener = context.getListener();
    // Tracking is copied both ways even when a scalar target without a value ended the visit
    // early, since that return only leaves the visitor.
    listener.copyTracking(sourceRegion, targetRegion);
    listener.copyTracking(targetRegion, sourceRegion);
  }

  /**
   * Collects the substitutions for one equation into a fresh batch and applies the batch through
   * the context.
   */
  public static void setEquals(Value sourceRegionValue, Value targetRegionValue, ISimulationContext context) {
    Modifications modifications = new Modifications();
    setEquals(sourceRegionValue, targetRegionValue, modifications);
    context.apply(modifications);
  }

  /**
   * Decides which side is replaced. An unknown target is substituted by the source; otherwise an
   * unknown source is substituted by the target. Two known values must be equal by equalValue, or
   * the equation is a contradiction. Example: IntegerConstant 3 against IntegerConstant 4 throws,
   * while an UnknownValue against 3 queues a substitution of the unknown by 3. A null source with
   * a known target is accepted without change.
   */
  public static void setEquals(Value sourceRegionValue, Value targetRegionValue,
                        Modifications modifications) {
    if (UObject.equals(sourceRegionValue, targetRegionValue)) {
      return;
    }
    if (targetRegionValue instanceof UnknownValue) {
      addSetEqualsModifications(modifications, (UnknownValue) targetRegionValue, sourceRegionValue);
    } else if (sourceRegionValue instanceof UnknownValue) {
      addSetEqualsModifications(modifications, (UnknownValue) sourceRegionValue, targetRegionValue);
    } else if (sourceRegionValue != null && !sourceRegionValue.equalValue(targetRegionValue)) {
      throw ValuesContradictionException.createAssignmentContradictionException(sourceRegionValue, targetRegionValue);
    }
  }

  /**
   * Adds modifications for setting two equal values.
   *
   * @param modifications    the modifications.
   * @param oldValue         the old (i.e. referenced) value to substitute.
   * @param newValue         the new value to substitute given value.
   */
  public static void addSetEqualsModifications(
      Modifications modifications, UnknownValue oldValue, Value newValue) {
    modifications.add(new Copier(oldValue, newValue));
    modifications.add(new ValueChange(oldValue, newValue));
  }

  /**
   * Same substitution as the value-level setEquals but without its equality checks; it is used
   * when an unknown array length must take a known length.
   */
  private static void changeValue(
      UnknownValue source, Value target, ISimulationContext context) {
    Modifications modifications = new Modifications();
    addSetEqualsModifications(modifications, source, target);
    context.apply(modifications);
  }

  /**
   * A modification that copies information about a value corresponding to a region to a reference
   * (i.e. target) which points to this region.
   */
  private static class Copier implements IModification {

    /**
     * The value the unknown source is equated with. It may be null, in which case changeReference
     * only removes the source's reference.
     */
    private final Value _target;

    /**
     * The unknown value being substituted; its value type or its reference target is what gets
     * merged into the target.
     */
    private final UnknownValue _source;

    /**
     * Message for every TypeConflictException the copier raises.
     */
    private static final String _ILLEGAL_COPYING = "Target of copying is not suitable for source";

    public Copier(UnknownValue source, Value target) {
      _source = source;
      _target = target;
    }

    @Override
    public void apply(ISimulationContext context, Modifications modifications) {
      PathSimulationState simulationState = context.getSimulationState();
      RefineableGeneralType sourceValueType = simulationState.getValueType(_source);
      if (sourceValueType != null) {
        addTypeInformation(modifications, context, sourceValueType);
        return;
      }
      if (!simulationState.hasReferenceTarget(_source)) {
        return;
      }

      // From here on the source refers to a region, and a reference to a region cannot equal a
      // value that may be null.
      if ((_target != null) && _target.mayRepresentNull()) {
        // Certainly, conflict types.
        throw new TypeConflictException(_ILLEGAL_COPYING);
      }

      Region sourceReferenceTarget = simulationState.getReferenceTarget(_source);
      Region targetReferenceTarget = simulationState.getReferenceTarget(_target);

      // If both referenced regions belong to fields or local variables on the call stack, equating
      // the references would merge the storage of two variables, which the code treats as a
      // contradiction.
      Set<Region> regions = collectRegionsForFieldOrLocalVariables(simulationState);

      if (regions.contains(sourceReferenceTarget) && regions.contains(targetReferenceTarget)) {
        throw ValuesContradictionException.createAssignmentContradictionException(
            sourceReferenceTarget, targetReferenceTarget);
      }

      // The target points nowhere yet. Its known type, if any, is checked against the source
      // region, and then the target takes over the source's region.
      if (targetReferenceTarget == null) {
        RefineableGeneralType targetValueType = simulationState.getValueType(_target);
        if (targetValueType != null) {
          mergeRegionWithType(context, sourceReferenceTarget, targetValueType);
        }
        // A string constant equated with a reference to an array is compared with the array's
        // stored value instead of being given a reference.
        if ((_target instanceof StringConstant) && (sourceReferenceTarget instanceof ArrayRegion)) {
          Value sourceTargetValue = simulationState.getValue(sourceReferenceTarget);
          setEquals(_target, sourceTargetValue, context);
        } else {
          changeReference(simulationState, sourceReferenceTarget, modifications);
        }
        return;
      }

      // A region that itself holds a reference is merged as a whole, without comparing layouts.
      if (getRegionGeneralType(sourceReferenceTarget).isReference()) {
        equateRegions(context, modifications, simulationState, sourceReferenceTarget, targetReferenceTarget);
        return;
      }

      // Regions of the same type, or arrays holding a string constant whose element sizes match,
      // merge as whole regions; any other pair is merged by matching scalar leaves at equal byte
      // offsets. Because getRegionGeneralType ignores array lengths, arrays with the same
      // component type but different lengths count as the same type here.
      IModelGeneralType sourceType = getRegionGeneralType(sourceReferenceTarget);
      IModelGeneralType targetType = getRegionGeneralType(targetReferenceTarget);
      if (targetType.equals(sourceType)
          || (targetType.isArray() && sourceType.isArray()
          && simulationState.getValue(targetReferenceTarget) instanceof StringConstant
          && targetType.getElementType().getSize() == sourceType.getElementType().getSize())) {
        equateRegions(context, modifications, simulationState, sourceReferenceTarget, targetReferenceTarget);
      } else {
        equateMemoryRegions(context, modifications, simulationState, sourceReferenceTarget, targetReferenceTarget);
      }
    }

    /**
     * Gathers the regions that hold variables across all call frames. These are the field regions
     * of each structure bound to a variable, with this followed to the object it references, plus
     * the regions of local variables themselves.
     */
    private Set<Region> collectRegionsForFieldOrLocalVariables(PathSimulationState simState) {
      final Environment env = simState.getEnvironment();
      final Set<Region> result = new HashSet<Region>();
      ISimpleLValueRegionVisitor simpleLValuePairVisitor = new ISimpleLValueRegionVisitor() {
        @Override
        public void visit(ISimpleLValue variable, Region region) {
          if (variable instanceof ThisReference) {
            region = USimulationStateReading.getReferenceTarget(simState, region);
          }
          if (region instanceof StructureRegion) {
            Set<Entry<IModelField, Region>> allEntry = URegion.getAllSubRegionsEntrySet((StructureRegion) region);
            allEntry.forEach(entry -> result.add(entry.getValue()));
          }
          if (variable instanceof LocalVariable) {
            result.add(region);
          }
        }
      };
      env.getCallsStackVariables().forEach(mv -> mv.visitSimpleLValueRegionPairs(simpleLValuePairVisitor));
      return result;
    }

    /**
     * Copiers with the same source and target are equal, and hashCode uses the same two values,
     * which keeps equals and hashCode consistent.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Copier) {
        return UObject.equals(_target, ((Copier) obj)._target)
            && UObject.equals(_source, ((Copier) obj)._source);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return UArrays.hashCode(new Object[] {_target, _source});
    }

    /**
     * Merges regions whose types differ by lining up their scalar leaves at equal byte offsets. An
     * array source first has its lengths or its element 0 reconciled with the target. Then each
     * source scalar is equated with the target scalar at the same offset, or placed into the
     * target at that offset when the target has none there.
     */
    private void equateMemoryRegions(
        ISimulationContext context,
        Modifications modifications,
        SimulationState simulationState,
        Region sourceReferenceTarget,
        Region targetReferenceTarget) {
      ISimulationListener listener = context.getListener();
      listener.copyTracking(sourceReferenceTarget, targetReferenceTarget);
      listener.copyTracking(targetReferenceTarget, sourceReferenceTarget);

      if (sourceReferenceTarget instanceof ArrayRegion) {
        ArrayRegion sourceReferenceTargetArrayRegion = (ArrayRegion) sourceReferenceTarget;
        if (targetReferenceTarget instanceof ArrayRegion) {
          // For two arrays the lengths are reconciled, converting between the component sizes.
          mergeArrayLengths(context, ((ArrayRegion) targetReferenceTarget), sourceReferenceTargetArrayRegion);
        } else if (_target != null) {
          // For a non-array target, the target's location is taken from _referenceLocationMap and
          // given the source array as its compound region.
          Location loc = (Location)simulationState._referenceLocationMap.get(_target);
          loc.setCompoundRegion(context, sourceReferenceTargetArrayRegion);
        }

        Value arrayRegionValue = simulationState.getValue(sourceReferenceTarget);
        ILanguageDialect dialect = context.getLanguageDialect();
        // An array with a stored value has that value applied as an assignment to element 0 with
        // the target's value, unless the target is a structure.
        if (arrayRegionValue != null) {
          if (!(targetReferenceTarget instanceof StructureRegion)) {
            Value targetValue = USimulationState.getRegionValue(context, targetReferenceTarget);
            ArrayElementAssignmentProcessor.process(sourceReferenceTargetArrayRegion, arrayRegionValue,
                                                    UConstant.getZero(dialect), targetValue, context);
          }
        } else {
          // Without a stored value, element 0 of the array is equated with the whole target. Two
          // pairs are skipped: a numeric element 0 against an array target, and an unknown element
          // 0 against a target holding a string constant.
          Region zeroElement = sourceReferenceTargetArrayRegion.getElementRegion(UConstant.getZero(dialect));
          if (zeroElement != null) {
            Value zeroElementValue = context.getSimulationState().getValue(zeroElement);
            if (!(targetReferenceTarget instanceof ArrayRegion) || !(zeroElementValue instanceof NumericConstant)) {
              Value targetArrayRegionValue = simulationState.getValue(targetReferenceTarget);
              if (!(targetArrayRegionValue instanceof StringConstant) || !(zeroElementValue instanceof UnknownValue)) {
                setEquals(context, targetReferenceTarget, zeroElement, false);
              }
            }
            // If the target region has sub-region bindings, the target reference simply moves to
            // the array and offset matching is skipped.
            if (simulationState.getSubRegionBindings(targetReferenceTarget).size() > 0) {
              changeReference(simulationState, sourceReferenceTargetArrayRegion, modifications);
              return;
            }
          }
        }
      }
      // Both maps hold the leaves keyed by byte offset. The source map drives the loop, so target
      // leaves at offsets the source lacks stay as they are.
      Map<Long, ScalarRegion> sourceRegions = collectRegions(sourceReferenceTarget);
      Map<Long, ScalarRegion> targetRegions = collectRegions(targetReferenceTarget);
      for (Map.Entry<Long, ScalarRegion> entry : sourceRegions.entrySet()) {
        ScalarRegion sourceRegion = entry.getValue();
        ScalarRegion targetRegion = targetRegions.get(entry.getKey());
        if (sourceRegion.equals(targetRegion)) {
          continue;
        }
        // At a matching offset the two scalars are equated, with missing values created.
        if (targetRegion != null) {
          setEquals(context, sourceRegion, targetRegion, true);
          continue;
        }
        // With no target scalar at this offset, the source scalar is grafted into the target's
        // layout; if no field or element fits, nothing is placed.
        setRegion(targetReferenceTarget, entry.getKey(), sourceRegion, context);
      }
    }

    /**
     * Starts the placement with an unbounded window and the scalar's own type as the type to
     * match.
     */
    private void setRegion(Region targetReferenceTarget, long targetLocation, ScalarRegion regionToSet,
                           ISimulationContext context) {
      setRegion(targetReferenceTarget, targetLocation, 0, Long.MAX_VALUE, regionToSet,
                getRegionGeneralType(regionToSet), context);
    }

    /**
     * Binds regionToSet at byte location targetLocation inside targetReferenceTarget; the location
     * must lie in [left, right). Fields of a structure are tried in the order getFields returns
     * them. The first field at exactly that offset with the same type is bound, or the search
     * descends into a field spanning the location. An array binds the element when the offset is a
     * whole number of components and the type matches, or else descends into the element. Returns
     * whether a binding was made; scalar targets never take one.
     */
    private boolean setRegion(Region targetReferenceTarget, long targetLocation, long left, long right,
                              ScalarRegion regionToSet, IModelGeneralType regionType, ISimulationContext context) {
      if (!(targetLocation >= left) || !(targetLocation < right)) {
        return false;
      }
      if (targetReferenceTarget instanceof StructureRegion) {
        IModelType structureType = USimulationState.getStructureType((StructureRegion) targetReferenceTarget);
        for (IModelField field : structureType.getFields()) {
          long offset = field.getOffset();
          IModelGeneralType fieldType = field.getGeneralType();
          if (targetLocation == offset && regionType.equals(fieldType)) {
            context.getSimulationState().setFieldRegion((StructureRegion) targetReferenceTarget, field, regionToSet);
            return true;
          }

          long fieldSize = fieldType.getSize();
          // Descending into a field is tried only for simple field types whose end lies past the
          // location. The recursive call passes the location relative to the field offset.
          if (targetLocation < offset + fieldSize && fieldType.isSimple()) {
            Region fieldRegion = context.getSimulationState().getFieldRegion((StructureRegion) targetReferenceTarget, field);
            // A location before this field's offset gives a negative relative location, which the
            // range check at the start of the recursive call rejects.
            if (setRegion(fieldRegion, targetLocation - offset, 0, fieldSize, regionToSet, regionType,
                           context)) {
              return true;
            }
          }

        }
      } else if (targetReferenceTarget instanceof ArrayRegion) {
        ArrayRegion targetArray = (ArrayRegion) targetReferenceTarget;
        IModelGeneralType componentType = targetArray.getGeneralType().getInitialComponentType();

        long componentSize = componentType.getSize();
        // A zero component size would make the index division fail, so nothing is placed.
        if (componentSize == 0) {
          return false;
        }

        // Example: location 20 with 8-byte components gives index 2 and remainder 4; the element
        // is bound directly only when the remainder is 0.
        Constant index = UConstant.get(BigInteger.valueOf(targetLocation / componentSize),
                                       regionToSet.getType().getLanguageDialect());

        if (targetLocation % componentSize == 0 && regionType.equals(componentType)) {
          context.getSimulationState().setArrayElementRegion(targetArray, index, regionToSet);
          return true;
        }

        // Otherwise placement continues inside element index at the remainder, limited to one
        // component's bytes.
        if (componentType.isSimple() || componentType.isArray()) {
          Region elementRegion = context.getSimulationState().getArrayElementRegion(context, targetArray, index);
          return setRegion(elementRegion, targetLocation % componentSize, 0, componentSize, regionToSet, regionType,
                           context);

        }
      }
      return false;
    }

    /**
     * Flattens a region into its scalar leaves keyed by byte offset from the root. The offset
     * travels in a one-element array so the anonymous visitor can update it, and each compound
     * visit restores it before returning. A later leaf at an offset already used replaces the
     * earlier one.
     */
    private Map<Long, ScalarRegion> collectRegions(Region rootRegion) {
      final Map<Long, ScalarRegion> result = new HashMap<Long, ScalarRegion>();
      final long[] offset = new long[1];
      rootRegion.accept(
          new IRegionVisitor() {

            @Override
            public void visitStructureRegion(StructureRegion region) {
              long baseOffset = offset[0];
              for (Entry<IModelField, Region> entry : region.getSubRegionsEntrySet()) {
                offset[0] = baseOffset + entry.getKey().getOffset();
                Region subRegion = entry.getValue();
                // A structure listed as its own sub-region is skipped, which keeps the walk from
                // recursing forever.
                if (!region.equals(subRegion)) {
                  subRegion.accept(this);
                }
              }
              offset[0] = baseOffset;
            }

            @Override
            public void visitScalarRegion(ScalarRegion region) {
              result.put(offset[0], region);
            }

            @Override
            public void visitArrayRegion(ArrayRegion region) {
              long baseOffset = offset[0];
              for (Entry<Value, Region> entry : region.getSubRegionsEntrySet()) {
                Value value = entry.getKey();
                // Elements at symbolic indices have no fixed offset and are left out.
                if (value instanceof IntegerConstant) {
                  // The index times the component size, added to the array's own offset, gives the
                  // element offset. Example: index 3 with 8-byte components in an array at offset 8
                  // gives offset 32.
                  offset[0] = baseOffset + ((IntegerConstant) value).getValue().longValue()
                      * region.getGeneralType().getInitialComponentType().getSize();
                  entry.getValue().accept(this);
                }
              }
              offset[0] = baseOffset;
            }
          });
      return result;
    }

    /**
     * Gives the type used to compare regions in apply. A structure yields its defined type, or
     * else its first extended type that is not an interface, or else its first extended type. A
     * scalar yields its own type. An array yields an unbounded one-dimensional array of its
     * initial component type, so array lengths play no part in the comparison.
     */
    private IModelGeneralType getRegionGeneralType(Region rootRegion) {
      final IModelGeneralType[] result = new IModelGeneralType[1];
      rootRegion.accept(
          new IRegionVisitor() {

            @Override
            public void visitStructureRegion(StructureRegion region) {
              RefineableType refineableType = region.getType();
              IModelType defined = refineableType.getDefined();
              if (defined != null) {
                result[0] = defined.toGeneralType();
              } else {
                ArrayList<IModelType> extendedTypes = refineableType.getExtendedTypes();
                for (IModelType extendedType : extendedTypes) {
                  if (!UFlags.isInterface(extendedType.getFlags())) {
                    result[0] = extendedType.toGeneralType();
                    return;
                  }
                }
                result[0] = extendedTypes.get(0).toGeneralType();
              }
            }

            @Override
            public void visitScalarRegion(ScalarRegion region) {
              result[0] = region.getType();
            }

            @Override
            public void visitArrayRegion(ArrayRegion region) {
              result[0] = region.getGeneralType().getInitialComponentType()
                  .getArrayType(IModelGeneralType.UNBOUNDED_ONE_DIMENSIONAL_ARRAY);
            }
          });
      return result[0];
    }

    /**
     * Merges two regions of compatible type as whole regions. Two scalars collapse into one: the
     * source region survives, and the target region, once its value has been equated with the
     * source's, loses its location entry and its simple lvalues and is then removed. Structures
     * unite their types and merge their fields, and an array source is merged with a scalar or
     * array target.
     */
    private void equateRegions(
        ISimulationContext context,
        Modifications modifications,
        SimulationState simulationState,
        Region sourceReferenceTarget,
        Region targetReferenceTarget) {
      if ((targetReferenceTarget instanceof ScalarRegion)
          && (sourceReferenceTarget instanceof ScalarRegion)) {
        setEquals(context, sourceReferenceTarget, targetReferenceTarget, true);
        // The target reference is pointed at the surviving source region before the target region
        // is detached and removed.
        changeReference(simulationState, sourceReferenceTarget, modifications);
        simulationState._regionLocationMap.remove(targetReferenceTarget);
        changeSimpleLValueTable(simulationState, sourceReferenceTarget, targetReferenceTarget);
        SimulationState.removeRegion(targetReferenceTarget, context);
        return;
      }

      ISimulationListener listener = context.getListener();
      listener.copyTracking(sourceReferenceTarget, targetReferenceTarget);
      listener.copyTracking(targetReferenceTarget, sourceReferenceTarget);

      // For two structures, the source's general type is united with the target's before the
      // fields are merged. A structure target paired with any other source stops after tracking is
      // copied.
      if (targetReferenceTarget instanceof StructureRegion) {
        StructureRegion targetStructureRegion = (StructureRegion) targetReferenceTarget;
        if (!(sourceReferenceTarget instanceof StructureRegion)) {
          return;
        }
        ((StructureRegion) sourceReferenceTarget)
            .getGeneralType()
            .unite(context, targetStructureRegion.getGeneralType());

        copyFieldsInformation(
            context, modifications, (StructureRegion) sourceReferenceTarget, targetStructureRegion);
      }
      if (sourceReferenceTarget instanceof ArrayRegion) {
        mergeArrayRegion(context, modifications, (ArrayRegion) sourceReferenceTarget, targetReferenceTarget);
      }
    }

    /**
     * Rebinds the simple lvalues the table visits for the target region onto the source region, so
     * variables bound to the removed region keep a region. A table that is not modifiable is left
     * unchanged.
     */
    private static void changeSimpleLValueTable(
        AbstractSimulationState simulationState,
        final Region sourceReferenceTarget,
        final Region targetReferenceTarget) {
      ISimpleLValueTable simpleLValueTable = simulationState.getSimpleLValueTable();
      if (simpleLValueTable instanceof IModifiableSimpleLValueTable) {
        final IModifiableSimpleLValueTable modifiableSimpleLValueTable = (IModifiableSimpleLValueTable) simpleLValueTable;
        simpleLValueTable.visitSimpleLValues(new ISimpleLValueVisitor() {

              @Override
              public void visitSimpleLValue(ISimpleLValue variable) {
                modifiableSimpleLValueTable.setRegion(variable, sourceReferenceTarget);
              }
            }, targetReferenceTarget);
      }
    }

    /**
     * Moves the reference from the substituted source value to the target value; with a null
     * target the source reference is only dropped.
     */
    private void changeReference(
        SimulationState simulationState, Region sourceReferenceTarget, Modifications modifications) {
      simulationState.removeReference(_source);
      if (_target != null) {
        simulationState.initializeReference(_target, sourceReferenceTarget, modifications);
      }
    }

    /**
     * Applies known lengths to every dimension of an array. For multi-dimensional arrays it also
     * passes the remaining dimensions down to each sub-array its elements reference. Example:
     * dimensions {3, 4} set this array's lengths 0 and 1 to 3 and 4, and every referenced
     * sub-array gets {4}.
     */
    private static void applyTypeDimensionInformation(
        ArrayRegion arrayRegion, int[] arrayDimensions, ISimulationContext context) {
      for (int i = 0; i < arrayDimensions.length; i++) {
        applyTypeDimensionInformation(arrayRegion, i, arrayDimensions[i], context);
      }
      if (arrayDimensions.length > 1) {
        int[] arraySubDimensions = new int[arrayDimensions.length - 1];
        System.arraycopy(arrayDimensions, 1, arraySubDimensions, 0, arraySubDimensions.length);
        for (Region subRegion : arrayRegion.getSubRegions()) {
          // Elements are taken as scalar regions holding references; an element whose reference
          // does not lead to an array is skipped.
          Region subArray = USimulationState.getReferenceTargetIfCan((ScalarRegion) subRegion, context);
          if (subArray instanceof ArrayRegion) {
            applyTypeDimensionInformation((ArrayRegion) subArray, arraySubDimensions, context);
          }
        }
      }
    }

    /**
     * A dimension value of -1 means unknown and is ignored. An unknown current length is replaced
     * at once by the new constant, and a known one must match or the types conflict. Example: a
     * length of 5 against a new value of 5 passes, while against 6 it throws.
     */
    private static void applyTypeDimensionInformation(
        ArrayRegion arrayRegion, int dimensionIndex, int arrayDimensionValue, ISimulationContext context) {
      if (arrayDimensionValue == -1) {
        return;
      }

      Value newLength =
          UConstant.get(arrayDimensionValue, arrayRegion.getGeneralType().getLanguageDialect());

      Value length = arrayRegion.getLength(dimensionIndex);
      if (length instanceof UnknownValue) {
        changeValue((UnknownValue) length, newLength, context);
      } else if (!((IntegerConstant) length).equalValue(newLength)) {
        throw new TypeConflictException(_ILLEGAL_COPYING);
      }
    }

    /**
     * Merges two arrays element by element after reconciling their lengths and stored values. A
     * stored value present on one side only is copied to the other, and values on both sides are
     * equated. Elements are matched by index only when both component sizes agree, since otherwise
     * the same index addresses different bytes. Where the target has no element at a source index,
     * it receives the source element region itself.
     */
    private static void copyArrayElements(
        ISimulationContext context,
        ArrayRegion targetArrayRegion,
        ArrayRegion sourceArrayRegion,
        Modifications modifications) {

      mergeArrayLengths(context, targetArrayRegion, sourceArrayRegion);
      SimulationState simulationState = context.getSimulationState();
      Value sourceArrayValue = simulationState.getValue(sourceArrayRegion);
      Value targetArrayValue = simulationState.getValue(targetArrayRegion);
      if (sourceArrayValue != null) {
        if (targetArrayValue != null) {
          setEquals(sourceArrayValue, targetArrayValue, context);
        } else {
          simulationState.setValue(targetArrayRegion, sourceArrayValue);
        }
      } else if (targetArrayValue != null) {
        simulationState.setValue(sourceArrayRegion, targetArrayValue);
      }

      long sourceComponentSize =
          UModelGeneralType.getArrayComponentSize(
              sourceArrayRegion.getGeneralType().getInitialComponentType());
      long targetComponentSize =
          UModelGeneralType.getArrayComponentSize(
              targetArrayRegion.getGeneralType().getInitialComponentType());
      if (sourceComponentSize != targetComponentSize) {
        return;
      }

      Set<Entry<Value, Region>> sourceEntries = sourceArrayRegion.getSubRegionsEntrySet();

      // The loop iterates a copy of the entries, so changes the nested calls make to the source's
      // sub-regions do not affect the iteration.
      ArrayList<Entry<Value, Region>> sourceEntriesAL = new ArrayList<Entry<Value, Region>>(sourceEntries);
      for (Entry<Value, Region> sourceEntry : sourceEntriesAL) {
        Region targetSubRegion = targetArrayRegion.getSubRegion(sourceEntry.getKey());
        Region sourceSubRegion = sourceEntry.getValue();
        if (targetSubRegion != null) {
          setEquals(context, sourceSubRegion, targetSubRegion, false);
        } else {
          context
              .getSimulationState()
              .setArrayElementRegion(targetArrayRegion, sourceEntry.getKey(), sourceSubRegion);
        }
      }
    }

    /**
     * Reconciles lengths between two arrays whose component types may differ. With equal dimension
     * counts, each known length on one side is converted into the other side's component units and
     * applied there, in both directions. If the first length is unknown on both sides, equal
     * component sizes equate the two length values, while different sizes record a scaling fact
     * between two unknown lengths. With different counts, only a one-dimensional side takes the
     * other side's first length.
     */
    private static void mergeArrayLengths(
        ISimulationContext context, ArrayRegion targetArrayRegion, ArrayRegion sourceArrayRegion) {
      IModelGeneralType sourceType = sourceArrayRegion.getGeneralType().getInitialComponentType();
      IModelGeneralType targetType = targetArrayRegion.getGeneralType().getInitialComponentType();
      Value[] sourceLengths = sourceArrayRegion.getLengths();
      Value[] targetLengths = targetArrayRegion.getLengths();
      if (sourceArrayRegion.getLengthsCount() == targetArrayRegion.getLengthsCount()) {
        int[] newTargetSizes = new int[targetLengths.length];
        for (int i = 0; i < newTargetSizes.length; i++) {
          // A length that is not an integer constant becomes -1, which the apply step ignores.
          newTargetSizes[i] = sourceLengths[i] instanceof IntegerConstant
              ? UModelGeneralType.convertArrayDimension(
                  ((IntegerConstant) sourceLengths[i]).getValue().intValue(), sourceType, targetType)
              : -1;
        }
        applyTypeDimensionInformation(targetArrayRegion, newTargetSizes, context);
        int[] newSourceSizes = new int[sourceLengths.length];
        for (int i = 0; i < newSourceSizes.length; i++) {
          newSourceSizes[i] = targetLengths[i] instanceof IntegerConstant
              ? UModelGeneralType.convertArrayDimension(
                  ((IntegerConstant) targetLengths[i]).getValue().intValue(), targetType, sourceType)
              : -1;
        }
        applyTypeDimensionInformation(sourceArrayRegion, newSourceSizes, context);
        Value sourceLength = sourceLengths[0];
        Value targetLength = targetLengths[0];
        // Neither side had a known first length to pass across, so the relation is stated
        // symbolically instead.
        if (newTargetSizes[0] == -1 && newSourceSizes[0] == -1) {
          long sourceComponentSize = UModelGeneralType.getArrayComponentSize(sourceType);
          long targetComponentSize = UModelGeneralType.getArrayComponentSize(targetType);
          if (sourceComponentSize == targetComponentSize) {
          	setEquals(sourceArrayRegion.getLength(), targetArrayRegion.getLength(), context);
          } else if (sourceLength instanceof UnknownValue && targetLength instanceof UnknownValue) {
            UnknownValue leftHandSide;
            UnknownValue righHandSide;
            double coefficient;
            // The shorter-component side is expressed through the other, so that both cover the
            // same bytes. Example: source components of 8 bytes and target components of 2 bytes
            // give targetLength = sourceLength * 4.
            if (sourceComponentSize > targetComponentSize) {
              leftHandSide = (UnknownValue) targetLength;
              righHandSide = (UnknownValue) sourceLength;
              coefficient = ((double) sourceComponentSize) / targetComponentSize;
            } else {
              leftHandSide = (UnknownValue) sourceLength;
              righHandSide = (UnknownValue) targetLength;
              coefficient = ((double) targetComponentSize) / sourceComponentSize;
            }
            // The ratio is carried as a double decimal constant in a fact stating leftHandSide =
            // righHandSide * coefficient.
            IModelGeneralType doubleType = context.getLanguageDialect().findPrimitive("double");
            BinaryExpression e = new BinaryExpression(
                BinaryOperator.TIMES, righHandSide,
                new DecimalConstant(doubleType, BigDecimal.valueOf(coefficient), null, null));
            context.getSimulationState().createBinaryExpressionFact(leftHandSide, e);
          }
        }
      } else if (sourceArrayRegion.getLengthsCount() == 1) {
        // A one-dimensional source paired with a multi-dimensional target takes only the target's
        // first length.
        int newSourceSize = targetLengths[0] instanceof IntegerConstant
            ? UModelGeneralType.convertArrayDimension(
                ((IntegerConstant) targetLengths[0]).getValue().intValue(), targetType, sourceType)
            : -1;
        applyTypeDimensionInformation(sourceArrayRegion, 0, newSourceSize, context);
      } else if (targetArrayRegion.getLengthsCount() == 1) {
        // Symmetrically, a one-dimensional target takes the source's first length; other
        // mismatched counts are left unreconciled.
        int newTargetSize = sourceLengths[0] instanceof IntegerConstant
            ? UModelGeneralType.convertArrayDimension(
                ((IntegerConstant) sourceLengths[0]).getValue().intValue(), sourceType, targetType)
            : -1;
        applyTypeDimensionInformation(targetArrayRegion, 0, newTargetSize, context);
      }
    }

    /**
     * Merges the source structure's fields into the target over a snapshot of the source entries.
     * Fields present in both are equated without creating missing values. A field absent in the
     * target is bound to the source's own field region, so both structures then share it.
     */
    private static void copyFieldsInformation(
        ISimulationContext context,
        Modifications modifications,
        StructureRegion sourceStructureRegion,
        StructureRegion targetStructureRegion) {
      Set<Entry<IModelField, Region>> fields = sourceStructureRegion.getSubRegionsEntrySet();
      Collection<Entry<IModelField, Region>> entries = new ArrayList<Entry<IModelField, Region>>(
          fields);
      SimulationState simulationState = context.getSimulationState();
      for (Entry<IModelField, Region> fieldEntry : entries) {
        IModelField modelField = fieldEntry.getKey();
        Region sourceFieldRegion = fieldEntry.getValue();
        Region targetFieldRegion = targetStructureRegion.getFieldRegion(modelField);
        if (targetFieldRegion != null) {
          setEquals(context, sourceFieldRegion, targetFieldRegion, false);
        } else {
          simulationState.setFieldRegion(targetStructureRegion, modelField, sourceFieldRegion);
        }
      }
    }

    /**
     * Used when the substituted source carries only a value type. An untyped target that may be
     * null receives nothing. If the source type is an array type and the target references a
     * non-array region, dimension 0 is a conflict; otherwise an array reference target is obtained
     * for the target and processing stops. A referenced array region takes the first dimension
     * instead. After that, the type of the target's referenced region is united with the source
     * type, or an unknown target with no referenced type receives the source type.
     */
    private void addTypeInformation(
        Modifications modifications, ISimulationContext context, RefineableGeneralType sourceValueType) {
      SimulationState simulationState = context.getSimulationState();
      RefineableGeneralType targetValueType = simulationState.getValueType(_target);
      if (targetValueType == null) {
        if ((_target != null) && _target.mayRepresentNull()) {
          return;
        }
        if (sourceValueType.isArray()) {
          Region targetReferenceTarget = simulationState.getReferenceTarget(_target);
          if (targetReferenceTarget != null) {
            if (!(targetReferenceTarget instanceof ArrayRegion)) {
              int arrayDimensionValue = sourceValueType.getArrayDimension();
              if (arrayDimensionValue == 0) {
                throw new TypeConflictException(_ILLEGAL_COPYING);
              }
              IModelGeneralType arrayComponentType = sourceValueType.getInitialComponentType();
              simulationState.getArrayReferenceTarget(context, arrayComponentType,
                  UModelGeneralType.getArrayType(arrayComponentType, arrayDimensionValue), _target);
              return;
            } else {
              addTypeDimensionInformation((ArrayRegion) targetReferenceTarget, sourceValueType, context);
            }
          }
        }

        targetValueType = simulationState.getReferenceTargetType(_target);
        if (targetValueType != null) {
          sourceValueType.unite(context, targetValueType);
        } else if (_target instanceof UnknownValue) {
          simulationState.setValueType(_target, sourceValueType);
        }
      } else {
        // If the two recorded types cannot be united, the target is queued to become the null
        // reference rather than the failure propagating.
        try {
          sourceValueType.unite(context, targetValueType);
        } catch (SymbolicSimulationException simulationException) {
          modifications.add(new ValueChange((UnknownValue) _target, NullReference.INSTANCE));
        }
      }
    }

    /**
     * Merges an array source with a scalar or array target; other targets are ignored. For a
     * scalar target this mirrors equateMemoryRegions. The array's stored value is applied to
     * element 0, or else element 0 is equated with the scalar, and the reference moves when the
     * scalar has sub-region bindings. Afterwards the target value gets the array as its compound
     * region.
     */
    private void mergeArrayRegion(
        ISimulationContext context,
        Modifications modifications,
        ArrayRegion sourceReferenceTargetArrayRegion,
        Region targetReferenceTarget) {
      if (targetReferenceTarget instanceof ScalarRegion) {
        SimulationState simulationState = context.getSimulationState();
        Value arrayRegionValue = simulationState.getValue(sourceReferenceTargetArrayRegion);
        ILanguageDialect dialect = sourceReferenceTargetArrayRegion.getGeneralType().getLanguageDialect();
        if (arrayRegionValue != null) {
          Value targetValue = USimulationState.getRegionValue(context, targetReferenceTarget);
          ArrayElementAssignmentProcessor.process(sourceReferenceTargetArrayRegion, arrayRegionValue,
              UConstant.getZero(dialect), targetValue, context);
        } else {
          Region zeroElement = sourceReferenceTargetArrayRegion.getElementRegion(UConstant.getZero(dialect));
          if (zeroElement != null) {
            setEquals(context, targetReferenceTarget, zeroElement, false);
            if (simulationState.getSubRegionBindings(targetReferenceTarget).size() > 0) {
              changeReference(simulationState, sourceReferenceTargetArrayRegion, modifications);
              return;
            }
          }
        }
        if (_target != null) {
          simulationState.setCompoundRegion(context, sourceReferenceTargetArrayRegion, _target);
        }
      } else if (targetReferenceTarget instanceof ArrayRegion) {
        // copyArrayElements takes the target array first.
        copyArrayElements(context, (ArrayRegion) targetReferenceTarget, sourceReferenceTargetArrayRegion, modifications);
      }
    }

    /**
     * Converts the type's dimension from the type's component type into the region's component
     * type and applies it as length 0 of the region.
     */
    private static void addTypeDimensionInformation(
        ArrayRegion arrayRegion, RefineableGeneralType type, ISimulationContext context) {
      int arrayDimensionValue =
          UModelGeneralType.convertArrayDimension(
              type.getArrayDimension(),
              type.getInitialComponentType(),
              arrayRegion.getGeneralType().getInitialComponentType());

      applyTypeDimensionInformation(arrayRegion, 0, arrayDimensionValue, context);
    }

    /**
     * Checks a region the source references against the type of a target that references nothing.
     * An array region takes an array type's dimension, or has its component type united with a
     * non-array type. A structure is united with the type, or with the component type of an array
     * type. A scalar is accepted only under an array type whose component type can take the
     * scalar's type. Each failed check throws a TypeConflictException, most of them after a debug
     * log line.
     */
    private static void mergeRegionWithType(
        ISimulationContext context, Region sourceReferenceTarget, RefineableGeneralType targetValueType) {
      if (sourceReferenceTarget instanceof ArrayRegion) {
        RefineableGeneralType sourceType = ((ArrayRegion) sourceReferenceTarget).getGeneralType();
        if (targetValueType.isArray()) {
          addTypeDimensionInformation(
              (ArrayRegion) sourceReferenceTarget, targetValueType, context);
        } else {
          RefineableGeneralType componentType = sourceType.getComponentType();
          if (componentType == null) {
            throw new TypeConflictException(_ILLEGAL_COPYING);
          }
          componentType.unite(context, targetValueType);
        }
      } else if (sourceReferenceTarget instanceof StructureRegion) {
        RefineableGeneralType sourceType = ((StructureRegion) sourceReferenceTarget).getGeneralType();
        if (targetValueType.isArray()) {
          RefineableGeneralType componentType = targetValueType.getComponentType();
          if (componentType == null) {
            Logger.INSTANCE.debug(
                UFormat.format(
                    "Conflict types of merged regions[1]: {0} {1}", sourceType, targetValueType));
            throw new TypeConflictException(_ILLEGAL_COPYING);
          }
          componentType.unite(context, sourceType);
        } else {
          targetValueType.unite(context, sourceType);
        }
      } else if (sourceReferenceTarget instanceof ScalarRegion) {
        if (!targetValueType.isArray()) {
          Logger.INSTANCE.debug(
              UFormat.format(
                  "Conflict types of merged regions[4]:  {0} {1}",
                  ((ScalarRegion) sourceReferenceTarget).getType(), targetValueType));
          throw new TypeConflictException(_ILLEGAL_COPYING);
        }
        RefineableGeneralType elementType = targetValueType.getComponentType();
        IModelGeneralType sourceType = ((ScalarRegion) sourceReferenceTarget).getType();
        // Without a refined component type, the initial component type must be assignable from the
        // scalar's type.
        if (elementType == null) {
          if (!UModelGeneralType.isAssignableFrom(
              targetValueType.getInitialComponentType(), sourceType)) {
            Logger.INSTANCE.debug(
                UFormat.format(
                    "Conflict types of merged regions[2]: {0} {1}", sourceType, targetValueType));
            throw new TypeConflictException(_ILLEGAL_COPYING);
          }
        } else {
          RefineableType.CheckResult checkResult = elementType.isAssignableTo(sourceType);
          // A null check result is taken as no conflict.
          if (checkResult != null && !checkResult.isAssignableTo()) {
            Logger.INSTANCE.debug(
                UFormat.format(
                    "Conflict types of merged regions[3]: {0} {1}", sourceType, targetValueType));
            throw new TypeConflictException(_ILLEGAL_COPYING);
          }
        }
      }
    }
  }
}
