/*
 * Detects C++ shared pointers whose pointees end up holding each other through a field, using the
 * symbolic state of each simulated path. After each simulated method exit, postSimulation sends
 * the call to one handler, chosen by the first model matcher that fits: dereference, assignment,
 * copy construction, reset or swap. The handlers share tracked set packs kept in the rule state.
 * Basic packs map pointer regions to the regions their dereference produced, equality packs record
 * which region was assigned from which, and object packs note which pointer was stored into a
 * named field of a pointee. An assignment into such a field follows object packs from pointer to
 * stored pointer and reports a violation when the chain leads back to the first pointer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.SimpleLValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CppCyclicSharedPointerRefRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Matchers built in the constructor from the model stream, one per model aspect; postSimulation
   * tests them in a fixed order, so a call that fits several is handled only by the first.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor>
      _derefPointersMatcher,
      _equalPointersMatcher,
      _copyConstructorMatcher,
      _swapMethodMatcher,
      _resetMethodMatcher;

  /**
   * Names of the tracked sets inside a pack: the pointer's own regions, the regions its
   * dereference produced, the pointer stored into a pointee field, and the two sides of a recorded
   * assignment.
   */
  private static final String SHARED_POINTER = "shared_pointer";
  private static final String SHARED_POINTER_DEREF = "shared_pointer_deref";
  private static final String SHARED_POINTER_OBJECT = "shared_pointer_object";
  private static final String FIRST_SHARED_POINTER = "first_shared_pointer";
  private static final String SECOND_SHARED_POINTER = "second_shared_pointer";

  /**
   * Flags that tell basic packs from equality packs; object packs carry neither flag because their
   * flags are cleared when they are derived.
   */
  private static final String BASIC_TRACKED_SET_PACK = "basic_tsp";
  private static final String EQUAL_SHARED_POINTERS_TRACKED_SET_PACK = "equal_sp";
  /**
   * Key under which a tracked set keeps the printed expression of its pointer, read back to fill
   * the violation message.
   */
  private static final String SHARED_POINTER_NAME = "shared_pointer_name";

  @Override
  protected ViolationDetector createViolationDetector(final RuleState state) {
    return new CyclicSharedPointerRefRuleVD(state);
  }

  protected CppCyclicSharedPointerRefRuleEnforcer(InputStream model, ParameterizableMap parameters,
      IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    // Each interpreter pairs a model aspect with a string name; the builder then yields one
    // modeler per aspect, and each matcher wraps one of them.
    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[]{
        new SimpleModelAspectInterpreter(ModelAspectId.SHARED_POINTER_OPERATOR_DEREFERENCE,
            SHARED_POINTER_DEREF),
        new SimpleModelAspectInterpreter(ModelAspectId.SHARED_POINTER_OPEARTOR_EQUAL,
            "shared_pointer_equal"),
        new SimpleModelAspectInterpreter(ModelAspectId.SHARED_POINTER_COPY_CONSTRUCTOR,
            "shared_pointer_copy_constructor"),
        new SimpleModelAspectInterpreter(ModelAspectId.SHARED_POINTER_RESET,
            "shared_pointer_reset"),
        new SimpleModelAspectInterpreter(ModelAspectId.SHARED_POINTER_SWAP,
            "shared_pointer_swap"), };

    final IModelersBuilder<ModelMethodDescriptor> builder =
        UModels.buildModel(new InputStream[]{model}, aModelInterpreters);
    _derefPointersMatcher =
        new MethodCallMatcher(builder.getModeler(ModelAspectId.SHARED_POINTER_OPERATOR_DEREFERENCE));
    _equalPointersMatcher =
        new MethodCallMatcher(builder.getModeler(ModelAspectId.SHARED_POINTER_OPEARTOR_EQUAL));
    _copyConstructorMatcher =
        new MethodCallMatcher(builder.getModeler(ModelAspectId.SHARED_POINTER_COPY_CONSTRUCTOR));
    _swapMethodMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.SHARED_POINTER_SWAP));
    _resetMethodMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.SHARED_POINTER_RESET));
  }

  private class CyclicSharedPointerRefRuleVD
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    protected CyclicSharedPointerRefRuleVD(final RuleState ruleState) {
      super(ruleState);
    }

    /**
     * A call matches when the model recognizes it together with the method it targets.
     */
    private boolean checkMatcher(final IMethodCallMatcher<ModelMethodDescriptor> matcher,
        final IMethodCall call) {
      return matcher.match(call, call.getTargetMethod());
    }

    /**
     * Handles a shared pointer dereference: the pointer's basic pack learns which region holds the
     * dereference result, so a later field assignment through that result can find the pack.
     */
    private void applyDerefPointersMatcher(final IMethodCall methodCall) {
      // Without an lvalue target there is no region to look up, so the call is ignored.
      if (!(methodCall.getTargetObject() instanceof ILValue)) {
        return;
      }

      final Region targetObjectRegion =
          USimulationStateReading.getRegion(getPath().getSimulationState(),
              (ILValue)methodCall.getTargetObject());
      // If the target is a reference, the region it refers to is tracked as well, so a pointer
      // reached through a reference matches the pointer itself.
      final Region refTargetObjectRegion =
          USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
              targetObjectRegion);
      final Region[] regions =
          refTargetObjectRegion != null ? new Region[]{targetObjectRegion, refTargetObjectRegion} :
              new Region[]{targetObjectRegion};
      // Recorded assignments are followed back to their source; after p = q only q's regions
      // remain, so dereferences of p and of q share one basic pack.
      final Region[] convertedRegions = convertRegions(new ArrayList<Region[]>(), regions);
      final RuleState.TrackedSetPack tsp =
          getBasicTrackedSetPack(convertedRegions, true);

      final Region definedVariableRegion = USimulationStateReading
          .getRegion(getPath().getSimulationState(), methodCall.getDefinedVariable());
      // The defined variable receives the dereference result; getTspkWithPointerObject later looks
      // for exactly this region.
      tsp.addRegion(SHARED_POINTER_DEREF, definedVariableRegion);
      // The printed pointer expression is kept for the violation message.
      tsp.addValueToTrackedSet(SHARED_POINTER, SHARED_POINTER_NAME, UExpressionDumper
          .getPresentationForExpression(getPath(), methodCall.getTargetObject()));
    }

    /**
     * Handles assignment a = b between shared pointers. A simple variable target only records the
     * equality; a field target such as x->f = b records b as stored in field f of the object x
     * points to, then searches for a cycle.
     */
    private void applyEqualPointersMatcher(final IMethodCall methodCall) {
      ISimpleExpression[] params = methodCall.getParameters();
      // Only a single lvalue argument can be resolved to a region; any other shape leaves the
      // state untouched.
      if ((params.length == 1) && (params[0] instanceof ILValue)) {
        if (methodCall.getTargetObject() instanceof SimpleLValue) {
          final Region firstRegion =
              USimulationStateReading.getRegion(getPath().getSimulationState(),
                  (SimpleLValue)methodCall.getTargetObject());
          final Region secondRegion = USimulationStateReading
              .getRegion(getPath().getSimulationState(), (ILValue)params[0]);
          trackEqualRegions(firstRegion, secondRegion);
        }
      } else {
        return;
      }

      // From here on only assignments into a field of a pointee matter.
      if (!(methodCall.getTargetObject() instanceof FieldAccess)) {
        return;
      }

      final FieldAccess fieldAccess = (FieldAccess)methodCall.getTargetObject();
      final String sFieldName = fieldAccess.getField().getName();
      // :: delete this pointer deref if exist
      final ILValue parent = (fieldAccess.getParent() instanceof PointerDeref) ?
          ((PointerDeref)fieldAccess.getParent()).getPointer() : fieldAccess.getParent();
      // The holder's variable is looked up after stripping a pointer dereference, so its region
      // can be compared with the dereference results stored in SHARED_POINTER_DEREF sets.
      final Region spDerefRegion =
          USimulationStateReading.getRegion(getPath().getSimulationState(), parent);

      final Region sharedPointerObjectRegion =
          USimulationStateReading.getRegion(getPath().getSimulationState(),
              (ILValue)params[0]);
      // An argument with no region cannot be tracked, so the assignment is not recorded.
      if (sharedPointerObjectRegion == null) {
        return;
      }
      final Region refSharedPointerObjectRegion =
          USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
              sharedPointerObjectRegion);


      // :: set 'this' and 'other' regions into tracked set values
      RuleState.TrackedSetPack tspWithPointerObject =
          getTspkWithPointerObject(spDerefRegion, sharedPointerObjectRegion,
              refSharedPointerObjectRegion, sFieldName);

      // Null when no basic pack knows the holder's region, that is, the holder was not reached
      // through a tracked shared pointer.
      if (tspWithPointerObject == null) {
        return;
      }

      final TrackedSet sharedPointerTrackedSet =
          tspWithPointerObject.getTrackedSet(SHARED_POINTER);
      if (sharedPointerTrackedSet == null) {
        return;
      }
      // The search starts from the holder pointer's own regions: a cycle exists when a chain of
      // stores through the same field name leads back to one of them. Example: a->next = b, then
      // b->next = a finds b's pack, whose stored set holds a.
      final RuleState.TrackedSetPack supiciousTrackedSetPack =
          foundSuspiciousTrackedSetPack(tspWithPointerObject, sFieldName,
              sharedPointerTrackedSet.getContainer(), new ArrayList<RuleState.TrackedSetPack>());
      if (supiciousTrackedSetPack == null) {
        return;
      }
      // violate
      final Object sFirstPointerName =
          tspWithPointerObject.getValueFromTrackedSet(SHARED_POINTER, SHARED_POINTER_NAME);
      final Object sSecondPointerName =
          supiciousTrackedSetPack.getValueFromTrackedSet(SHARED_POINTER, SHARED_POINTER_NAME);
      // Both names must be strings for the message to be formatted; otherwise nothing is reported.
      if (sFirstPointerName instanceof String && sSecondPointerName instanceof String) {
        // The first error pattern is filled with the holder pointer's name and the name from the
        // pack that closes the cycle.
        violateAndContinueFlow(
            UFormat.format(CppCyclicSharedPointerRefRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                sFirstPointerName, sSecondPointerName));
      }
    }

    /**
     * Handles copy construction a(b): a joins whatever b is tracked in, looking first at the
     * pointer sets and then at the stored-object sets of non-basic packs, and falls back to
     * recording a = b as an equality.
     */
    private void applyCopyConstructorMatcher(final IMethodCall methodCall) {
      ISimpleExpression[] params = methodCall.getParameters();
      if ((params.length == 1) && (params[0] instanceof ILValue) &&
          methodCall.getTargetObject() instanceof ILValue) {
        Region paramRegion = USimulationStateReading.getRegion(getPath().getSimulationState(),
            (ILValue)params[0]);
        Region targetObjectRegion =
            USimulationStateReading.getRegion(getPath().getSimulationState(),
                (ILValue)methodCall.getTargetObject());

        ITrackedPackFilter sharedPointerRegionFilter = getState()
            .getTspFilterContainSingleRegion(SHARED_POINTER, paramRegion);
        ITrackedPackFilter notBasicTrackedSetPackFilter =
            getState().getTspFilterFlags(new String[]{}, new String[] {BASIC_TRACKED_SET_PACK});

        RuleState.TrackedSetPack tsp = getState()
            .getFirstTrackedSetPack(sharedPointerRegionFilter, notBasicTrackedSetPackFilter);
        if (tsp != null) {
          tsp.addRegion(SHARED_POINTER, targetObjectRegion);
        } else {
          ITrackedPackFilter spObjectRegionFilter = getState()
              .getTspFilterContainSingleRegion(SHARED_POINTER_OBJECT, paramRegion);
          tsp = getState()
              .getFirstTrackedSetPack(spObjectRegionFilter, notBasicTrackedSetPackFilter);
          if (tsp != null) {
            tsp.addRegion(SHARED_POINTER_OBJECT, targetObjectRegion);
          } else {
            // b is in no non-basic pack yet, so the equality lets a later convertRegions map a to
            // b.
            trackEqualRegions(targetObjectRegion, paramRegion);
          }
        }
      } else {
        return;
      }
    }

    /**
     * Handles reset on a pointer: the first non-basic pack whose pointer set holds it loses its
     * stored-object regions, so cycle searches no longer pass through that pointer's pointee.
     */
    private void applyResetMethodMatcher(final IMethodCall methodCall) {
      if (!(methodCall.getTargetObject() instanceof ILValue)) {
        return;
      }

      final Region region = USimulationStateReading.getRegion(getPath().getSimulationState(),
          (ILValue)methodCall.getTargetObject());

      ITrackedPackFilter sharedPointerRegionFilter =
          getState().getTspFilterContainSingleRegion(SHARED_POINTER, region);
      ITrackedPackFilter notBasicTrackedSetPackFilter =
          getState().getTspFilterFlags(new String[]{}, new String[] {BASIC_TRACKED_SET_PACK});

      RuleState.TrackedSetPack tsp = getState()
          .getFirstTrackedSetPack(sharedPointerRegionFilter, notBasicTrackedSetPackFilter);
      if (tsp != null) {
        tsp.clearTrackedSet(SHARED_POINTER_OBJECT);
      }
    }

    /**
     * Handles a.swap(b): in every tracked set of every pack, a's regions (its own and its
     * reference target) are replaced by b's and the other way round, and the printed name is
     * changed to match.
     */
    private void applySwapMethodMatcher(final IMethodCall methodCall) {
      ISimpleExpression[] params = methodCall.getParameters();
      if ((params.length == 1) && (params[0] instanceof ILValue) &&
          methodCall.getTargetObject() instanceof ILValue) {

        final Region firstRegion =
            USimulationStateReading.getRegion(getPath().getSimulationState(),
                (ILValue)methodCall.getTargetObject());
        final Region firstRefRegion = USimulationStateReading
            .getReferenceTarget(getPath().getSimulationState(), firstRegion);

        final Region secondRegion =
            USimulationStateReading.getRegion(getPath().getSimulationState(),
                (ILValue)params[0]);
        final Region secondRefRegion =
            USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
                secondRegion);

        final Set<Region> firstSetOfRegion = getNotNullSetOfRegions(firstRefRegion, firstRegion);
        final Set<Region> secondSetOfRegion = getNotNullSetOfRegions(secondRefRegion, secondRegion);
        // A set that touches both sides is handled by the first branch only.
        for (final TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
          if (trackedSetContainsSetOfRegions(trackedSet, firstSetOfRegion)) {
            trackedSet.clear(false);
            trackedSet.addAll(secondSetOfRegion);
            trackedSet.addValue(SHARED_POINTER_NAME, UExpressionDumper.getPresentationForExpression(
                getPath(), params[0]));
          } else if (trackedSetContainsSetOfRegions(trackedSet, secondSetOfRegion)) {
            trackedSet.clear(false);
            trackedSet.addAll(firstSetOfRegion);
            trackedSet.addValue(SHARED_POINTER_NAME, UExpressionDumper.getPresentationForExpression(
                getPath(), methodCall.getTargetObject()));
          }
        }
      } else {
        return;
      }
    }

    /**
     * Runs after each element is simulated, so region lookups see the state after the call; only
     * method exits are examined.
     */
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      if (!(element instanceof MethodExit)) {
        return;
      }
      final IMethodCall call = ((MethodExit)element).getMethodCall();
      // The first matcher that fits decides the handler; later matchers are not tried.
      if (checkMatcher(_derefPointersMatcher, call)) {
        applyDerefPointersMatcher(call);
      } else if (checkMatcher(_equalPointersMatcher, call)) {
        applyEqualPointersMatcher(call);
      } else if (checkMatcher(_copyConstructorMatcher, call)) {
        applyCopyConstructorMatcher(call);
      } else if (checkMatcher(_resetMethodMatcher, call)) {
        applyResetMethodMatcher(call);
      } else if (checkMatcher(_swapMethodMatcher, call)) {
        applySwapMethodMatcher(call);
      }
    }

    /**
     * True when the two share at least one region; an empty region set never matches.
     */
    private boolean trackedSetContainsSetOfRegions(final TrackedSet trackedSet, final Set<Region> regions) {
      for (final Region region : trackedSet.getContainer()) {
        if (regions.contains(region)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Null regions, such as a reference target that was not found, are dropped so they never take
     * part in a match.
     */
    private Set<Region> getNotNullSetOfRegions(final Region... regions) {
      final Set<Region> result = new HashSet<Region>();
      for (final Region region : regions) {
        if (region != null) {
          result.add(region);
        }
      }
      return result;
    }

    /**
     * Each assignment adds a new equality pack. An earlier pack for the same first pointer has its
     * first set cleared, so convertRegions matches only the latest assignment.
     */
    private void trackEqualRegions(final Region first, final Region second) {
      // Nothing is recorded when either side has no region.
      if (first == null || second == null) {
        return;
      }
      final RuleState.TrackedSetPack oldTsp = getState().getFirstTrackedSetPack(
          getState().getTspFilterFlags(new String[] {EQUAL_SHARED_POINTERS_TRACKED_SET_PACK}, new String[] {}),
          getState().getTspFilterContainSingleRegion(FIRST_SHARED_POINTER, first));
      if (oldTsp != null) {
        oldTsp.clearTrackedSet(FIRST_SHARED_POINTER);
      }
      // The new pack gets only the two equality sets; the second side also keeps its reference
      // target, so a lookup through either region finds the pack.
      final RuleState.TrackedSetPack tsp =
          getState().addNewTrackedSetPack(FIRST_SHARED_POINTER, SECOND_SHARED_POINTER);
      tsp.addFlag(EQUAL_SHARED_POINTERS_TRACKED_SET_PACK);
      tsp.addRegion(FIRST_SHARED_POINTER, first);
      tsp.addRegion(SECOND_SHARED_POINTER, second);
      final Region refSecondRegion = USimulationStateReading
          .getReferenceTarget(getPath().getSimulationState(), second);
      if (refSecondRegion != null) {
        tsp.addRegion(SECOND_SHARED_POINTER, refSecondRegion);
      }
    }

    /**
     * Follows stored-pointer links: from the current pack's stored-object regions it finds a
     * non-basic pack whose pointer set holds one of them and that stored through the same field,
     * and returns that pack when its stored set holds one of sharedPointers. Returns null when no
     * link continues.
     */
    private RuleState.TrackedSetPack foundSuspiciousTrackedSetPack(
        RuleState.TrackedSetPack currentTsp, String sFieldName, Set<Region> sharedPointers,
        List<RuleState.TrackedSetPack> visitedTsp) {
      // visitedTsp stops the walk on a loop of packs that never leads back to sharedPointers.
      if (visitedTsp.contains(currentTsp)) {
        return null;
      } else {
        visitedTsp.add(currentTsp);
      }

      // A pack with no stored-object set yields an empty region array here.
      ITrackedPackFilter sharedPointerFilter =
          getState().getTspFilterContainSingleRegion(
              SHARED_POINTER, getSharedPointerRegions(
                  currentTsp.getTrackedSet(SHARED_POINTER_OBJECT)));
      ITrackedPackFilter trackedSetValueFilter =
          getState().getTspFilterTrackedSetEmptyValues(SHARED_POINTER_OBJECT, sFieldName);
      ITrackedPackFilter notBasicTrackedSetPackFilter =
          getState().getTspFilterFlags(new String[]{}, new String[] {BASIC_TRACKED_SET_PACK});

      final RuleState.TrackedSetPack supiciousTrackedSetPack =
          getState().getFirstTrackedSetPack(
              sharedPointerFilter, trackedSetValueFilter, notBasicTrackedSetPackFilter);

      if (supiciousTrackedSetPack == null) {
        return null;
      } else {
        final TrackedSet trackedSet = supiciousTrackedSetPack.getTrackedSet(SHARED_POINTER_OBJECT);
        if (trackedSet == null) {
          return null;
        }

        final Set<Region> supiciousSharedPointerObjects = trackedSet.getContainer();
        for (final Region region : sharedPointers) {
          if (supiciousSharedPointerObjects.contains(region)) {
            return supiciousTrackedSetPack;
          }
        }

        // One link further. Example: a->next = b, b->next = c, c->next = a goes from a's pack to
        // b's pack, which stores c and not a, then to c's pack, which stores a and is returned.
        return foundSuspiciousTrackedSetPack(supiciousTrackedSetPack, sFieldName, sharedPointers,
            visitedTsp);
      }
    }

    /**
     * Finds the basic pack whose pointer set holds every given region; when bCreateIfNotExist is
     * set, a missing pack is created with those regions and the basic flag.
     */
    private RuleState.TrackedSetPack getBasicTrackedSetPack(final Region[] regions,
        boolean bCreateIfNotExist) {
      ITrackedPackFilter filterSharedRegions =
          getState().getTspFilterContainAllRegion(SHARED_POINTER, regions);
      ITrackedPackFilter filterBasic =
          getState().getTspFilterFlags(new String[]{BASIC_TRACKED_SET_PACK}, new String[] {});
      RuleState.TrackedSetPack tsp = getState()
          .getFirstTrackedSetPack(filterSharedRegions, filterBasic);
      if (tsp == null && bCreateIfNotExist) {
        tsp = getState().addNewTrackedSetPack(SHARED_POINTER,
            SHARED_POINTER_DEREF);
        tsp.addFlag(BASIC_TRACKED_SET_PACK);
        tsp.addRegion(SHARED_POINTER, regions);
      }
      return tsp;
    }

    /**
     * Returns the pack recording what was stored in field sFieldName of the object reached through
     * spDerefRegion. An existing non-basic pack for the same field is emptied and reused, so a
     * reassignment replaces the old stored pointer; otherwise a pack is derived from the basic
     * pack. Returns null when no basic pack knows the region.
     */
    private RuleState.TrackedSetPack getTspkWithPointerObject(final Region spDerefRegion,
        final Region sharedPointerObjectRegion, final Region refSharedPointerObjectRegion, String sFieldName) {
      ITrackedPackFilter filterDerefRegion =
          getState().getTspFilterContainAllRegion(SHARED_POINTER_DEREF, spDerefRegion);
      ITrackedPackFilter filterNoBasic =
          getState().getTspFilterFlags(new String[]{}, new String[] {BASIC_TRACKED_SET_PACK});
      ITrackedPackFilter filterPointerName =
          getState().getTspFilterTrackedSetEmptyValues(SHARED_POINTER_OBJECT, sFieldName);
        RuleState.TrackedSetPack result = getState().getFirstTrackedSetPack(filterDerefRegion,
            filterNoBasic, filterPointerName);
        if (result != null) {
          result.clearTrackedSet(SHARED_POINTER_OBJECT);
        } else {
          ITrackedPackFilter filterBasic =
              getState().getTspFilterFlags(new String[]{BASIC_TRACKED_SET_PACK}, new String[] {});
          RuleState.TrackedSetPack basicTsp = getState().getFirstTrackedSetPack(filterDerefRegion, filterBasic);
          if (basicTsp == null) {
            return null;
          }
          result = getState().addNewTrackedSetPack(basicTsp, SHARED_POINTER_OBJECT);
          // Clearing the flags keeps the derived pack out of basic-pack lookups.
          result.clearFlags();
        }
        // :: add 'this' and 'other' into tracked set container
        Region[] aSharedPointerObjects =
            convertRegions(new ArrayList<Region[]>(), sharedPointerObjectRegion,
                refSharedPointerObjectRegion);
        // The stored pointer was first mapped through recorded assignments, so its regions match
        // those kept in basic packs.
        result.addRegion(SHARED_POINTER_OBJECT, aSharedPointerObjects);
        // The field name marks the pack, so only stores through the same field are linked during
        // the cycle search.
        result.addEmptyValueToTrackedSet(SHARED_POINTER_OBJECT, sFieldName);
        return result;
    }

    /**
     * A missing set yields an empty array, which the filter built from it receives as its region
     * list.
     */
    private Region[] getSharedPointerRegions(final TrackedSet sharedPointerTrackedSet) {
      if (sharedPointerTrackedSet == null) {
        return new Region[]{};
      }
      return
          sharedPointerTrackedSet.getContainer().toArray(new Region[sharedPointerTrackedSet.getContainer().size()]);
    }

    /**
     * Replaces the regions by the second side of the first equality pack whose first side holds
     * any of them, and repeats until nothing changes. Example: after p = q and q = r, [p] becomes
     * [q] and then [r], and [r] is returned. visitedRegions ends the loop when assignments form a
     * cycle, returning the array already seen.
     */
    private Region[] convertRegions(List<Region[]> visitedRegions, Region... regions) {
      if (listContainRegionArray(visitedRegions, regions)) {
        return regions;
      } else {
        visitedRegions.add(regions);
      }
      Region[] results = regions;
      ITrackedPackFilter filterEqualSp =
          getState().getTspFilterFlags(new String[] {EQUAL_SHARED_POINTERS_TRACKED_SET_PACK}, new String[] {});

      for (final Region region: regions) {
        ITrackedPackFilter filterRegion =
            getState().getTspFilterContainSingleRegion(FIRST_SHARED_POINTER, region);
        RuleState.TrackedSetPack tsp = getState().getFirstTrackedSetPack(filterEqualSp, filterRegion);
        TrackedSet trackedSet = tsp != null ? tsp.getTrackedSet(SECOND_SHARED_POINTER) : null;
        if (trackedSet != null) {
          results = trackedSet.getContainer().toArray(new Region[trackedSet.getContainer().size()]);
          break;
        }
      }

      // Arrays.equals compares element by element, so an equal result means no recorded assignment
      // applied.
      if (!Arrays.equals(regions, results)) {
        return convertRegions(visitedRegions, results);
      } else {
        return regions;
      }
    }

    /**
     * True when any checked region appears in any earlier array, not only when a whole array
     * repeats.
     */
    private boolean listContainRegionArray(List<Region[]> visitedRegions, Region[] aCheckedRegions) {
      for (Region[] aRegions : visitedRegions) {
        for (Region region : aCheckedRegions) {
          if (Arrays.asList(aRegions).contains(region)) {
            return true;
          }
        }
      }

      return false;
    }
  }

}
