/*
 * Base class for rule enforcers that check a rule by simulating flow paths and watching the
 * simulation through listeners. initialize builds the rule engine, and enforce0 hands each control
 * flow element to that engine. Each analysed path gets a RuleState, which becomes the path's
 * state, installs its own simulation context and starts with an empty listener. The state can
 * switch that listener to a suspicious point matcher or a violation detector, both supplied by
 * subclasses. It holds tracked sets of regions, packs of those sets grouped by key, regions
 * waiting for a pointer dereference, and state transitions. For presentation, a new state is built
 * over the violating path with presentation listeners and is given the transitions recorded during
 * analysis.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathDirection;
import com.ellelia.flowanalysis.common.core.analyser.PathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.RuleEnforcingSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationListener;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the rule engine, suspicious point matcher, violation detector, path length
 * validator and presentation provider; the defaults here cover tracked set keys, tracked set
 * creation, penalty and validators.
 */
public abstract class SimulationBasedRuleEnforcer extends RuleEnforcer {
   
   protected SimulationBasedRuleEnforcer(ParameterizableMap p){
      super(p);
   }

   protected SimulationBasedRuleEnforcer(ParameterizableMap p, IRuleDescriptor ruleDescriptor){
      super(p, ruleDescriptor);
   }

   /**
    * Creates instance of <code>RuleState</code> for simulation purposes.
    * 
    * @param startingPath path that will be used for analysis.
    * @return instance of <code>RuleState</code>
    */
   public final RuleState createRuleState(FlowPath startingPath){
      // Uses the default factory, which builds one tracked set per key through getTrackedSet with
      // no presentation listener.
      return createRuleState(startingPath, _DEFAULT_TRACKED_SET_FACTORY);
   }
   
   /**
    * Creates instance of <code>RuleState</code> for presentation purposes.
    * For instance this will add <code>PresentationListener</code> for each TrackedSet.
    * 
    * @param startingPath path that will be used for analysis.
    * @return instance of <code>RuleState</code>
    */
   public final RuleState createPresentationRuleState(FlowPath startingPath){
      // Same as createRuleState, except each initial tracked set gets a PresentationListener
      // labelled with the key at its index.
      return createRuleState(startingPath, _PRESENTATION_TRACKED_SET_FACTORY);
   }
   
   @Override
   public IPresentationProvider getPresentationProvider(IViolation violation) {
      // Violations on a one-element path are shown without rebuilding any rule state or path
      // context.
      if(violation.isOneElementPathViolation()){
         return createOneElementViolationPresentationProvider(violation);
      }else{
         FlowPath path = violation.getPath().getFlowPath();
         // The transitions must be read before createPresentationRuleState runs, because the
         // RuleState constructor calls path.setState and replaces the state stored on the path
         // during analysis.
         StateTransitions stateTransitions = ((RuleState)path.getState()).getStateTransitions();
         RuleState ruleState = createPresentationRuleState(path);
         // The presentation state reuses the recorded transitions object itself, switched to
         // execution mode, so the provider created below sees what analysis recorded.
         ruleState.setStateTransitions(stateTransitions);
         stateTransitions.switchToExecutionMode();
         PathDirection.initializePathBuildingContext(path);
         return createPresentationProvider(violation);
      }
   }
   
   /**
    * Null until initialize has run.
    */
   protected final IRuleEngine getEnforceEngine(){
      return _enforceEngine;
   }
   
   /**
    * Creates {@link IPresentationProvider} for specified violation.
    * 
    * @param violation instance of <code>IViolation</code>
    * @return <code>IPresentationProvider</code> used for creating violation presentation
    */
   protected abstract IPresentationProvider createPresentationProvider(IViolation violation);
   
   protected IPresentationProvider createOneElementViolationPresentationProvider(IViolation violation){
      return new DefaultViolationPresentationProvider(violation);
   }
   
   /**
    * Returns TrackedSets keys.
    * 
    * Default implementation returns a single key, so one TrackedSet is created.
    * 
    * @return array containing TrackedSets keys
    */
   protected String[] getTrackedSetsKeys(){
      // One key means createTrackedSets builds one tracked set. The key at each index is also the
      // label PresentationTrackedSetFactory gives the set with that number.
      return new String[]{ "Tracked variables" };
   }
   
   /**
    * Returns specified TrackedSet.
    * 
    * Default implementation returns a TrackedSet built from the initial set.
    * 
    * @param trackedSetNumber number of requested TrackedSet
    * @param initialSet initial state of TrackedSet
    * @param state instance of <code>RuleState</code>
    * @return instance of <code>TrackedSet</code>
    */
   protected TrackedSet getTrackedSet(int trackedSetNumber, Set<Region> initialSet, RuleState state){
      // trackedSetNumber and state are not used here; overriding subclasses can use them to build
      // a different set per key.
      return new TrackedSet(initialSet);
   }
   
   /**
    * Creates and returns instance of <code>RuleState</code>.
    * 
    * @param startingPath path that will be used for analysis.
    * @param trackedSetFactory factory creating the initial TrackedSets
    * @return instance of <code>RuleState</code>
    */
   protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory){
      // The new state registers itself on startingPath as the path's state and simulation context
      // owner.
      return new RuleState(startingPath, trackedSetFactory);
   }
   
   /**
    * Returns instance of <code>SuspiciousPointMatcher</code>.
    * 
    * @param ruleState instance of <code>RuleState</code>
    * @return instance of <code>SuspiciousPointMatcher</code>
    */
   protected abstract SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState ruleState);

   
   /**
    * Creates <code>ViolationDetector</code>.
    * 
    * @param ruleState instance of <code>RuleState</code>
    * @return instance of <code>ViolationDetector</code>
    */
   protected abstract ViolationDetector createViolationDetector(RuleState ruleState);


   @Override
   protected void enforce0(IControlFlowElement cfgElement, IProgressMonitor progressMonitor){
      // _enforceEngine is only assigned in initialize, so initialize must run before any element
      // is enforced.
      _enforceEngine.enforce(cfgElement, progressMonitor);
   }

   @Override
   protected IViolationValidator createViolationValidator(){
      IRuleDescriptor ruleDescriptor = getDescriptor();
      // Three outcomes: with validation on, a path-completing validator, either the variant
      // accepting on limit when unvalidated violations are reported or the plain one; with
      // validation off, NoPathCompletingValidator with its flag set to true.
      if(ruleDescriptor.usesViolationValidation()){
         if(reportUnvalidatedViolations()) 
            return new PathCompletingValidatorAcceptingOnLimit(this);
         return new PathCompletingValidator(this);
      }
      return new NoPathCompletingValidator(this, true);
   }


   /**
    * Default completion listener does nothing beyond holding the state; subclasses may return a
    * real one.
    */
   public RuleListener createCompletionRuleListener(RuleState ruleState){
      return RuleListener.createEmpty(ruleState);
   }

   protected final IPathGrowthListener getPathCompleterPathLengthValidator(){
      // A new validator is built on each call, with the maximum path length read from preferences
      // at that moment.
      IFAPreferences prefs = getContext().getPreferences();
      return new PathLengthValidator(prefs.getMaxPathLength(), getPathCompleterPathLengthValidatorInstruction());
   }

   protected abstract IPathLengthValidator createPathLengthValidator(int maxLength, PathBuildingInstruction pathBuildingInstruction);

   public final IPathLengthValidator getPathLengthValidator(){
      // Built once and cached; later changes to the maximum path length preference are not seen by
      // this validator.
      if(_pathLengthValidator == null){
         IFAPreferences prefs = getContext().getPreferences();
         // When unvalidated violations are reported, the generic PathLengthValidator is used;
         // otherwise the subclass hook builds it. Both get the same maximum length and
         // instruction.
         _pathLengthValidator = reportUnvalidatedViolations() ?
            new PathLengthValidator(prefs.getMaxPathLength(), getPathCompleterPathLengthValidatorInstruction()) :
            createPathLengthValidator(prefs.getMaxPathLength(), getPathCompleterPathLengthValidatorInstruction());
      }
      return _pathLengthValidator;
   }

   protected PathBuildingInstruction getPathCompleterPathLengthValidatorInstruction(){
      // By default a path that grows too long is cancelled.
      return PathBuildingInstruction.CANCEL_PATH_LENGTH;
   }

   protected int getMaxPenalty(){
      // Starting penalty given to every new RuleState by its constructor.
      return 4;
   }

   public IPathBuilderListener getPathBuilderListener(){
      // No path builder listener by default.
      return null;
   }

   protected void postBuildPaths(){
      // Cascades through the sub-enforcer tree. The cast requires every sub-enforcer to be a
      // SimulationBasedRuleEnforcer, or a ClassCastException is thrown.
      for(IRuleEnforcer enforcer : getSubEnforcers()) {
         ((SimulationBasedRuleEnforcer)enforcer).postBuildPaths();
      }
   }

   protected abstract RuleEngine createRuleEngine(IPathBuilderFactory forwardPathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory);
   
   /*
    * Section containing default implementations of methods used by FA.
    */
   private IRuleEngine _enforceEngine = null;
   /**
    * Lazily filled by getPathLengthValidator.
    */
   private IPathLengthValidator _pathLengthValidator = null;
   
   @Override
   public void initialize(RuleCheckingContext context, PathBuildingEnvironment environment,
                          IPathBuilderFactory forwardPathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory) {
      super.initialize(context, environment, forwardPathBuilderFactory, ruleRunnerFactory);
      // The engine is created after super.initialize, so createRuleEngine implementations can
      // already use the context set up there.
      _enforceEngine = createRuleEngine(forwardPathBuilderFactory, ruleRunnerFactory);
   }
   
   /**
    * Inner class, so each state can call its enforcer's hooks such as getTrackedSetsKeys,
    * createSuspiciousPointMatcher and getMaxPenalty.
    */
   public class RuleState extends State implements IRuleListenerProvider, IDeepCloneable{

      /**
       * Asks the factory for one set per key, in key order, so set number i sits at index i of the
       * list.
       */
      private void createTrackedSets(ITrackedSetFactory trackedSetFactory) {
         _trackedSetsArrayList = new ArrayList<TrackedSet>();
         for(int i = 0; i < getTrackedSetsKeys().length; i++){
            _trackedSetsArrayList.add(trackedSetFactory.createTrackedSet(i, this));
         }
      }
      
      /**
       * Reuses the first empty set, after resetting its values; a new set is appended only when
       * none is empty.
       */
      public TrackedSet getFirstEmptyTrackedSet(){
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            if(trackedSet.isEmpty()) {
               trackedSet.clearValues(); //set fists value to null even if it is already null and clear list of its propagations
               return trackedSet;
            }
         }
         return addNewTrackedSet();
      }
      
      /**
       * First swaps any tracked pointer that points to region and is waiting for a dereference
       * into region itself, so a set that tracked the pointer is then found by its target. Null if
       * no set contains region.
       */
      public TrackedSet getFirstContainsTrackedSet(Region region) {
         swapInitializedRegion(region);
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            if(trackedSet.contains(region)) {
               return trackedSet;
            }
         }
         return null;
      }
      
      public boolean isTracked(Region region){
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            if(trackedSet.contains(region)) {
               return true;
            }
         }
         return false;
      }
      
      /**
       * Only sets with region name tracking on count, for example those set up by
       * startTrackingRegionPropagations.
       */
      public boolean shouldSavePropagation(Region region){
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            if(trackedSet.shouldTrackRegionNames()) {
               if(trackedSet.contains(region)) {
                  return true;
               }
            }
         }
         return false;
      }
      
      /**
       * The same pointer swap runs first, so a set holding a waiting pointer to region is also
       * cleared.
       */
      public void clearAllTrackedSetsIfContains(Region region){
         swapInitializedRegion(region);
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            trackedSet.clearIfContains(region);
         }
      }
      
      /**
       * Unlike the two methods above, no pointer swap happens here; region is removed only where
       * it appears itself.
       */
      public void removeRegionFromTrackedSets(Region region){
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            trackedSet.remove(region);
         }
      }

      /**
       * Removal shifts later sets to lower indexes.
       */
      public void removeTrackedSet(TrackedSet ts) {
         _trackedSetsArrayList.remove(ts);        
      }
      
      public TrackedSet getFirstTrackedSetContainedKeyValue(Object key) {
         // The first match is taken in list order.
         List<TrackedSet> results = getAllTrackedSetsContainedKeyValue(key);
         if (results.size() > 0) {
            return results.get(0);
         }
         return null;
      }
      
      /**
       * Example: with no set holding key, the first empty set (or a new one) gets key with an
       * empty value and is returned; a second call with the same key then finds that set.
       */
      public TrackedSet getOrCreateTrackedSetContainedKeyValue(Object key) {
         TrackedSet result = getFirstTrackedSetContainedKeyValue(key);
         if (result == null) {
            result = getFirstEmptyTrackedSet();
            result.addEmptyValue(key);
         }
         
         return result;
      }
      
      public boolean existTrackedSetWithKey(Object key) {
         for (TrackedSet ts: _trackedSetsArrayList) {
            if (ts.containsKey(key)) {
               return true;
            }
         } 
         return false;
      }
      
      
      public List<TrackedSet> getAllTrackedSetsContainedKeyValue(Object key) {
         List<TrackedSet> results = new ArrayList<TrackedSet>();
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            if (trackedSet.containsKey(key)) {
               results.add(trackedSet);
            }
         }
         return results;
      }
      
      /**
       * Runs the pointer-to-target swap on every tracked set.
       */
      private void swapInitializedRegion(Region initializedRegion){ 
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            swapInitializedRegion(trackedSet, initializedRegion);
         }
      }
      
      /**
       * Regions added here get swapped to their target on the next matching check, once.
       */
      public void addRegionWaitingForPointerDeref(Region region){
         _regionsWaitingForPointerDeref.add(region);
      }
      
      /**
       * Regions added here survive two swap checks: the first moves them to the single-dereference
       * set, the second consumes them.
       */
      public void addRegionWaitingForDoublePointerDeref(Region region){
         _regionsWaitingForDoublePointerDeref.add(region);
      }
      
      public boolean isRegionWaitForPointerDeref(Region region){
         return _regionsWaitingForPointerDeref.contains(region);
      }
      
      public boolean isRegionWaitForDoublePointerDeref(Region region){
         return _regionsWaitingForDoublePointerDeref.contains(region);
      }
      
      private void swapInitializedRegion(TrackedSet trackedSet, Region initializedRegion) {
         // Iterates over a copy, because the loop removes from and adds to the same set.
         for(Region tracedkRegion : new HashSet<Region>(trackedSet.getContainer())) {
            // dereference statement can be trusted - all regions in TrackedSet should exist
            Region targetRegion = USimulationStateReading.getReferenceTarget(getSimulationState(), tracedkRegion);
            // shouldSwap is checked last because it consumes the waiting mark; the mark is only
            // used up when the reference target really equals initializedRegion.
            if (targetRegion != null && targetRegion.equals(initializedRegion) && shouldSwap(tracedkRegion)) {
               trackedSet.remove(tracedkRegion);
               trackedSet.add(initializedRegion);
            } 
         }
      }
      
      /**
       * Replaces region with targetRegion in every set that contains it. shouldSwap is called once
       * before the loop, so one waiting level is consumed even if no set holds region.
       */
      public void swapInitializedRegion(Region region, Region targetRegion) {
         if(shouldSwap(region)){
            for(TrackedSet trackedSet : _trackedSetsArrayList) {
               if(trackedSet.contains(region)) {
                  trackedSet.remove(region);
                  trackedSet.add(targetRegion);
               }
            }
         }
      }
      
      /**
       * Example: region R added as a double-pointer wait: the first call returns true and moves R
       * to the single wait set, the second returns true and drops R, the third returns false.
       */
      private boolean shouldSwap(Region region){
         if(_regionsWaitingForPointerDeref.contains(region)){
            _regionsWaitingForPointerDeref.remove(region);
            return true;
         }else if(_regionsWaitingForDoublePointerDeref.contains(region)){
            _regionsWaitingForDoublePointerDeref.remove(region);
            _regionsWaitingForPointerDeref.add(region);
            return true;
         }
         
         return false;
      }
      
      /**
       * The pack's index is the number of packs before it. Each key gets a newly appended tracked
       * set, so with 3 sets already present, keys "a" and "b" map to indexes 3 and 4.
       */
      public TrackedSetPack addNewTrackedSetPack(String... keys) {
         TrackedSetPack trackedSetPack =  new TrackedSetPack(_trackedSetPacksArrayList.size());
         for (String key: keys) {
            addNewTrackedSet();
            int index = getTrackedSetsArrayList().size() - 1;
            trackedSetPack._keyToIndex.put(key, index);
         }
         
         _trackedSetPacksArrayList.add(trackedSetPack);
         return trackedSetPack;
      }
      
      /**
       * Mappings from other are copied in after the new ones, so any of other's keys point to
       * other's tracked sets, shared with it, and override a same-named new key. other's flags are
       * copied too.
       */
      public TrackedSetPack addNewTrackedSetPack(TrackedSetPack other, String... keys) {
         TrackedSetPack trackedSetPack = addNewTrackedSetPack(keys);
         for (Map.Entry<String, Integer> etry: other._keyToIndex.entrySet()) {
            trackedSetPack._keyToIndex.put(etry.getKey(), etry.getValue());    
         }
         
         for (String flag: other._flags) {
            trackedSetPack.addFlag(flag);
         }
         return trackedSetPack;
      }
      
      /**
       * First pack whose set under key contains region, or null.
       */
      public TrackedSetPack getTrackedSetPack(String key, Region region) {
         TrackedSetPackFilterContainAllRegion filter = new TrackedSetPackFilterContainAllRegion();
         filter.addRegions(key, region);
         return getFirstTrackedSetPack(filter);
      }
      
      /** 
       * Returns all TrackedSetPacks that have a TrackedSet with the given key
       * and that TrackedSet contains the given region
       */ 
      public List<TrackedSetPack> getAllTrackedSetPacks(String key, Region region) {
         List<TrackedSetPack> result = new ArrayList<TrackedSetPack>();
         for (TrackedSetPack tsp: _trackedSetPacksArrayList) {  
            TrackedSet ts = tsp.getTrackedSet(key);
            if (ts != null && ts.contains(region)) {
               result.add(tsp);
            }
         }
         
         return result;
      }
      
      public TrackedSetPack getFirstTrackedSetPack(ITrackedPackFilter... filters) {
         // A null array gives null, but an empty array matches every pack, so the first pack is
         // returned if any exists.
         if (filters == null) return null;
         
         for (TrackedSetPack tsp: _trackedSetPacksArrayList) {  
            boolean bAllMatch = true;
            for (ITrackedPackFilter filter: filters) {
               if (!filter.match(tsp)) {
                  bAllMatch = false;
                  break;
               }
            }
            
            if (bAllMatch) {
               return tsp;
            }
         } 
         
         return null;
      }
      
      public int getTrackedSetPacksSize() {
         return _trackedSetPacksArrayList.size();
      }
      
      
      /**
       * A named group of tracked sets. It holds only indexes into the enclosing state's set list,
       * plus a set of string flags.
       */
      public class TrackedSetPack {
         /**
          * Position of the pack at creation; areTheSame compares packs by it alone.
          */
         private final int _index;         
         private HashMap<String, Integer> _keyToIndex = new HashMap<String, Integer>();
         private Set<String> _flags = new HashSet<String>();
         public TrackedSetPack(int index) {
            _index = index;
         }

     
         public TrackedSet getTrackedSet(String sKey){
            Integer index = _keyToIndex.get(sKey);
            if (index == null) return null;
            // An index past the end of the list gives null, for example after removeTrackedSet
            // shortened the list.
            if (index >= _trackedSetsArrayList.size()) return null;

            return _trackedSetsArrayList.get(index);
         }

         public void addRegion(String key, Region...regions){        
            // A null array, an unknown key and null elements are all ignored.
            if (regions == null) return;

            TrackedSet trackedSet = getTrackedSet(key);
            if (trackedSet == null) return;

            for (Region r: regions) {
               if (r != null) {
                  trackedSet.add(r);
               } 
            }
         }

         public boolean isEmpty(String key){
            TrackedSet trackedSet = getTrackedSet(key);
            // A key with no set counts as empty.
            if (trackedSet == null) return true;

            return trackedSet.getContainer().size() == 0;
         }

         public boolean containRegion(String key, Region region) {
            TrackedSet trackedSet = getTrackedSet(key);
            // A key with no set never contains a region.
            if (trackedSet == null)return false; 
            return trackedSet.contains(region);
         }
         
         public void clearTrackedSet(String sKey) {
            TrackedSet trackedSet = getTrackedSet(sKey);
            if (trackedSet != null) {
               trackedSet.clear();
            }   
         }
         
         public void addFlag(String flag) {
            _flags.add(flag);
         }
         
         public void removeFlag(String flag) {
            _flags.remove(flag);
         }
         
         public boolean containsFlag(String flag) {
            return  _flags.contains(flag);
         }
         
         public Set<String> getFlags(){
            // Returns the live flag set, so changes made through it affect the pack.
            return _flags;
         }
         
         public boolean areTheSame(TrackedSetPack other) {
            if (other == null) return false;
            
            // Only indexes are compared, so a pack and its deep-cloned copy count as the same.
            return other._index == this._index;
         }
         
         public void clearFlags(){
            _flags.clear();
         }
         
         public void clear() {
            // Empties the flags and every set the pack maps; keys and index mappings stay.
            clearFlags();
            for (Map.Entry<String, Integer> entry: _keyToIndex.entrySet()) {
               Integer index = _keyToIndex.get(entry.getKey());
               if (index == null) continue;
               if (index >= _trackedSetsArrayList.size()) continue;

               _trackedSetsArrayList.get(index).clear();
            }
         }
         
         public void addEmptyValueToTrackedSet(String trackedSetPackKey, String key) {
            // Stores the same empty-string literal that getTspFilterTrackedSetEmptyValues later
            // compares values against with equals.
            addValueToTrackedSet(trackedSetPackKey, key, ""); 
         }

         public void addValueToTrackedSet(String trackedSetPackKey, Object key, Object value) {
            // Silently does nothing when the pack has no set under trackedSetPackKey.
            TrackedSet trackedSet = getTrackedSet(trackedSetPackKey);
            if (trackedSet != null) {
               trackedSet.addValue(key, value);
            }
         }

         public Object getValueFromTrackedSet(String trackedSetPackKey, String key) {
            TrackedSet trackedSet = getTrackedSet(trackedSetPackKey);
            // Null both when the key maps to no set and when the set has no value for key.
            if (trackedSet == null) return null;
            return trackedSet.getValue(key);
         }
         
         @Override
         public String toString() {
            // Lists the flags, each followed by a comma, on one line, then each key with its set,
            // or "unknown" when the key maps to no set.
            StringBuilder sb = new StringBuilder();
            sb.append("Flags: ");
            for (String flag: _flags) {
               sb.append(flag).append(", ");
            }
            sb.append(System.lineSeparator());

            for (String sKey: _keyToIndex.keySet()) {
               sb.append(sKey).append(": ");
               TrackedSet ts = getTrackedSet(sKey);
               if (ts == null) {
                  sb.append("unknown").append(". ");
               } else {
                  sb.append(ts.toString()).append(". ");
               }
            }
            return sb.toString();
         }
      }
      
      /**
       * Filter that needs every given region to be in the set under sKey.
       */
      public TrackedSetPackFilterContainAllRegion getTspFilterContainAllRegion(String sKey, Region... regions) {
         TrackedSetPackFilterContainAllRegion filter = new TrackedSetPackFilterContainAllRegion();
         filter.addRegions(sKey, regions);
         return filter;
      }
      
      /**
       * Filter that needs at least one given region to be in the set under sKey.
       */
      public TrackedSetPackFilterContainSingleRegion getTspFilterContainSingleRegion(String sKey, Region... regions) {
         TrackedSetPackFilterContainSingleRegion filter = new TrackedSetPackFilterContainSingleRegion();
         filter.addRegions(sKey, regions);
         return filter;
      }
      
      /**
       * Either array may be null; addFlags then adds nothing for that side.
       */
      public TrackedSetPackFilterContainAllFlags getTspFilterFlags(String[] requiredFlags, String[] forbiddenFlags) {
         TrackedSetPackFilterContainAllFlags filter = new TrackedSetPackFilterContainAllFlags();
         filter.addRequiredFlags(requiredFlags);
         filter.addForbiddenFlags(forbiddenFlags);
         return filter;
      }
      
      /**
       * Each given key must map to an empty-string value in the pack's set under sKey; those are
       * the values addEmptyValueToTrackedSet stores.
       */
      public TrackedSetPackFilterContainAllTrackedSetValues getTspFilterTrackedSetEmptyValues(String sKey, Object...emptyKeys) {
         TrackedSetPackFilterContainAllTrackedSetValues filter = new TrackedSetPackFilterContainAllTrackedSetValues();
         HashMap<Object, Object> emptyValuesMap = new HashMap<Object, Object>();
         for (Object trackedSetKey: emptyKeys) {
            emptyValuesMap.put(trackedSetKey, "");
         }

         filter.addValues(sKey, emptyValuesMap);
         return filter;
      }
      

      
      
      /**
       * Shared storage for the region filters: a list of regions per pack key. Repeated addRegions
       * calls on one key append to its list.
       */
      private abstract class AbstractTrackedSetPackFilterRegion implements ITrackedPackFilter {
         protected HashMap<String, List<Region>> _keyToListOfRegions = new HashMap<String, List<Region>>();
         
         public void addRegions(String sKey, Region...regions) {
            if (regions == null) return;
            List<Region> listOfRegions = _keyToListOfRegions.get(sKey);
            if (listOfRegions == null) {
               // A new list is made for a key seen for the first time and stored back below.
               listOfRegions = new ArrayList<Region>(); 
            }
            
            for (Region r: regions) {
               listOfRegions.add(r);
            }
            
            _keyToListOfRegions.put(sKey, listOfRegions);
         }
      }
      
      /**
       * Matches only if every listed region is in the set under its key; a filter with no regions
       * matches every pack.
       */
      public class TrackedSetPackFilterContainAllRegion extends AbstractTrackedSetPackFilterRegion {
         
         public TrackedSetPackFilterContainAllRegion() { }
         
         @Override
         public boolean match(TrackedSetPack trackedSetPack){
            for (Map.Entry<String, List<Region>> entry: _keyToListOfRegions.entrySet()) {
               for (Region region: entry.getValue()) {
                  if (!trackedSetPack.containRegion(entry.getKey(), region)) {
                     return false;
                  }
               }
            }
            
            return true;
         }
      }
      
      /**
       * Matches on the first listed region found in the set under its key; a filter with no
       * regions matches no pack.
       */
      public class TrackedSetPackFilterContainSingleRegion extends AbstractTrackedSetPackFilterRegion {
         
         public TrackedSetPackFilterContainSingleRegion() {}
         
         @Override
         public boolean match(TrackedSetPack trackedSetPack){
            for (Map.Entry<String, List<Region>> entry: _keyToListOfRegions.entrySet()) { //for every tracked set
               for (Region region: entry.getValue()) { //lookup if tracked set contains region
                  if (trackedSetPack.containRegion(entry.getKey(), region)) { // return true if first occurrence
                     return true;
                  }
               }
            }
            
            return false;
         }
      }
      
      /**
       * Matches packs that carry every required flag and none of the forbidden ones; with both
       * lists empty every pack matches.
       */
      public class TrackedSetPackFilterContainAllFlags implements ITrackedPackFilter  {
         private List<String> _requiredFlags = new ArrayList<String>();
         private List<String> _forbiddenFlags = new ArrayList<String>();
         public void addRequiredFlags(String...flags) {
            addFlags(_requiredFlags, flags);
         }
         
         public void addForbiddenFlags(String... flags) {
            addFlags(_forbiddenFlags, flags);
         }
         
         private void addFlags(List<String> list, String... flags){
            if (flags == null) return;
            for (String flag: flags) {
               list.add(flag);
            }
         }
         
         @Override
         public boolean match(TrackedSetPack trackedSetPack) {
            for (String sFlag: _requiredFlags) {
               if (!trackedSetPack.containsFlag(sFlag)) return false;
            }
            
            for (String sFlag: _forbiddenFlags) {
               if (trackedSetPack.containsFlag(sFlag)) return false;
            }
            
            return true;
         }
      }
      
      public class TrackedSetPackFilterContainAllTrackedSetValues implements ITrackedPackFilter {
         
         private HashMap<String, HashMap<Object, Object>> _keyToTrackedSetVales = new HashMap<String, HashMap<Object, Object>>();
         
         /**
          * Replaces, rather than merges, any value map stored earlier for sKey.
          */
         private void addValues(String sKey, HashMap<Object, Object> trackedSetValues){
            _keyToTrackedSetVales.put(sKey, trackedSetValues);
         }
         
         @Override
         public boolean match(TrackedSetPack trackedSetPack) {
            // A missing set fails the match, as does a missing value or a value not equal to the
            // expected one; with no entries every pack matches.
            for (Map.Entry<String, HashMap<Object, Object>> entry: _keyToTrackedSetVales.entrySet()) {
               TrackedSet trackedSet = trackedSetPack.getTrackedSet(entry.getKey());
               if (trackedSet == null){
                  return false;
               }

               for (Map.Entry<Object, Object> valueEntry: entry.getValue().entrySet()) {
                  Object value =  trackedSet.getValue(valueEntry.getKey()); 
                  if (value == null || !value.equals(valueEntry.getValue())) {
                     return false;
                  }
               }
            }

            return true;
         }
      }

      /**
       * Wraps the tracked set's listener with one that records the names of regions
       * propagated along the path.
       * 
       * @param trackedSet target tracked set
       */
      public void startTrackingRegionPropagations(TrackedSet trackedSet){
         // The new listener is given the previous one, and name tracking is switched on so
         // shouldSavePropagation counts this set.
         ITrackedSetListener currentListener = trackedSet.getListener();
         trackedSet.setListener(new TrackedRegionCommentsCreator(currentListener, this));
         trackedSet.setTrackRegionNames(true);
      }

      /**
       * The path this state belongs to; the simulation context and state are read through it.
       */
      private FlowPath _path = null;
      /**
       * The listener registered with the simulation context; setListener keeps the context and
       * this field in step.
       */
      private RuleListener _current = null;
      /**
       * Set each time a ViolationDetector becomes the listener, and removed from the context when
       * replaced.
       */
      private EnteringMethodExtension _extension = null;
      //TODO merge this two list in one, used list of TrackedSets will decide to which list should go new created TrackedSet
      private ArrayList<TrackedSet> _trackedSetsArrayList = null;
      /**
       * Packs in creation order; each pack's index equals its position here when it is created.
       */
      private ArrayList<TrackedSetPack> _trackedSetPacksArrayList = null;
      /**
       * Turned on by activate and setCurrentListener, and off by deactivate.
       */
      private boolean _bActive = false;
      private StateTransitions _stateTransitions = null;
      /**
       * Only set to true by setSimulationErrorFound.
       */
      private boolean _simulationErrorFound = false;
      
      private HashSet<Region> _regionsWaitingForPointerDeref = new HashSet<Region>();
      private HashSet<Region> _regionsWaitingForDoublePointerDeref = new HashSet<Region>();

      public RuleState(FlowPath path, ITrackedSetFactory trackedSetFactory){
         // The penalty starts at the enforcer's maximum, 4 by default.
         setPenalty(getMaxPenalty());
         _path = path;
         createTrackedSets(trackedSetFactory);
         _trackedSetPacksArrayList = new ArrayList<TrackedSetPack>();
         _stateTransitions = new StateTransitions();
         // The context must be set on the path before setListener runs, because setListener reads
         // the context back from the path.
         RuleEnforcingSimulationContext rulesContext = new RuleEnforcingSimulationContext(this);
         path.setSimulationContext(rulesContext);
         // _current is still null here, so no earlier listener is removed before the empty one is
         // added.
         setListener(RuleListener.createEmpty(this));
         //TODO register listeners somewhere else
         ISimulationListener analysisListener = getPathBuildingEnvironment().getIncrementalAnalysisEnvironment().getSimulationListener();
         if(analysisListener != null){
            rulesContext.addListener(analysisListener);
         }
         // Done last, so the path only gets this state after its sets, transitions and context
         // exist.
         path.setState(this);
      }

      @Override
      public final RuleListener getRuleListener(){
         return _current;
      }

      public void activate(){
         // Each call creates and registers a new matcher from the enforcer.
         activateSPMatcher();
      }

      public void deactivate(){
         // The empty listener replaces the current one in the context, so rule callbacks stop
         // while the state stays attached to the path.
         setListener(RuleListener.createEmpty(RuleState.this));
         _bActive = false;
      }

      public boolean isActive(RuleListener pointer){
         // True only while active and when pointer is the current listener itself.
         return _bActive && _current == pointer;
      }
      
      public final boolean isActive(){
         return _bActive;
      }

      public SuspiciousPointMatcher activateSPMatcher(){
         SuspiciousPointMatcher suspiciousPointMatcher = createSuspiciousPointMatcher(this);
         activate(suspiciousPointMatcher);
         return suspiciousPointMatcher;
      }

      public void activateViolationSearch(){
         ViolationDetector violationDetector = createViolationDetector(this);
         activate(violationDetector);
      }

      public void activate(RuleListener listener){
         setListener(listener);
         _bActive = true;
      }
      
      public void setCurrentListener(RuleListener pointer){
         // Unlike setListener, this neither registers pointer with the context nor removes the old
         // listener.
         _current = pointer;
         _bActive = true;
      }

      public TrackedSet addNewTrackedSet(){
         // The set number passed is the new set's index. It is built with the enforcer's
         // getTrackedSet directly, so sets added later get no presentation listener from the
         // factory.
         TrackedSet ts = getTrackedSet(_trackedSetsArrayList.size(), new LinkedHashSet<Region>(), this);
         _trackedSetsArrayList.add(ts); 
         return ts;
      }

      public void setListener(RuleListener pointer){
         // Removes the old listener from the context before adding the new one, so only one rule
         // listener is registered at a time.
         ISimulationContext ctx = getSimulationContext();
         if(_current != null)
            ctx.removeListener(_current);
         _current = pointer;
         ctx.addListener(_current);
         // A detector gets a new method-entering extension, replacing any old one in the context.
         // A composite rule gets its activateViolationSearch hook with that extension before it is
         // registered.
         if(pointer instanceof ViolationDetector){
            if(_extension != null)
               ctx.removeListener(_extension);
            
            _extension = new EnteringMethodExtension(this);
            ((ViolationDetector)pointer).setEnteringMethodExtension(_extension);
            
            if(getDescriptor() instanceof CompositeRule) {
               CompositeRule compositeRule = (CompositeRule) getDescriptor();
               compositeRule.activateViolationSearch(SimulationBasedRuleEnforcer.this, this, ctx, _extension);
            }
            
            ctx.addListener(_extension);
         }
      }
      
      public TrackedSet getDefaultTrackedSet(){
         // Requires at least one tracked set, which holds when getTrackedSetsKeys returns at least
         // one key.
         return _trackedSetsArrayList.get(0);
      }
      
      public final ArrayList<TrackedSet> getTrackedSetsArrayList(){
         return _trackedSetsArrayList;
      }

      public final FlowPath getPath(){
         return _path;
      }
      
      public final ISimulationContext getSimulationContext(){
         return _path.getSimulationContext();
      }
      
      public final PathSimulationState getSimulationState(){
         return _path.getSimulationState();
      }
      
      public final StateTransitions getStateTransitions(){
         return _stateTransitions;
      }
      
      public final void setStateTransitions(StateTransitions stateTransitions){
         _stateTransitions = stateTransitions;
      }
      
      @SuppressWarnings("unchecked")
      public Iterator<Region>[]  getImportantRegionsIterators(RuleState currentState) {
         // Iterators come from currentState's sets, not this state's, one per set in list order.
         Iterator<Region>[] iterators = new Iterator[currentState.getTrackedSetsArrayList().size()];
         for (int i = 0; i < iterators.length; i++){
            iterators[i] =  currentState.getTrackedSetsArrayList().get(i).iterator();
         }
         
         return iterators;
      }

      @Override
      public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException{
         // super.clone reaches the parent class's clone, not the throwing override below. The
         // clone is put into the map first so objects reached later that refer back to this state
         // resolve to the clone.
         RuleState clone = (RuleState)super.clone();
         clones.put(this, clone);                    
         clone._trackedSetsArrayList = new ArrayList<TrackedSet>();
         for(TrackedSet trackedSet : _trackedSetsArrayList) {
            clone._trackedSetsArrayList.add(UDeepCloning.getClone(clones, trackedSet));
         }
         
         clone._trackedSetPacksArrayList = new ArrayList<TrackedSetPack>();
         for (TrackedSetPack tsp: _trackedSetPacksArrayList) {
            // Packs are rebuilt with clone.new, so their lookups use the clone's set list; keys,
            // indexes and flags are copied.
            TrackedSetPack result = clone.new TrackedSetPack(tsp._index);
            for (Map.Entry<String, Integer> entry: tsp._keyToIndex.entrySet()) {
               result._keyToIndex.put(entry.getKey(), entry.getValue());
            }
            
            for (String flag: tsp._flags) {
               result._flags.add(flag);
            }
            
            clone._trackedSetPacksArrayList.add(result);
         }
                  
         // The path is only looked up, so it must already be in the clones map, or the clone gets
         // a null path.
         clone._path = (FlowPath)clones.get(_path);
         clone._current = UDeepCloning.getClone(clones, _current);
         if(_extension != null)
            clone._extension = UDeepCloning.getClone(clones, _extension);
         // Transitions are cloned and the waiting-region sets are new sets below, so later changes
         // on either state do not affect the other.
         clone._stateTransitions = _stateTransitions.clone();
         clone._regionsWaitingForPointerDeref = new HashSet<Region>();
         clone._regionsWaitingForPointerDeref.addAll(_regionsWaitingForPointerDeref);
         clone._regionsWaitingForDoublePointerDeref = new HashSet<Region>();
         clone._regionsWaitingForDoublePointerDeref.addAll(_regionsWaitingForDoublePointerDeref);
         return clone;
      }

      @Override
      public Object clone() throws CloneNotSupportedException{
         // Plain cloning is refused; copies are made with deepClone.
         throw new CloneNotSupportedException();
      }
      
      public void copyRuleInformation(RuleState otherRuleState){
         // Shares the other state's transitions object rather than copying it.
         setStateTransitions(otherRuleState.getStateTransitions());
      }
      
      @Override
      public String toString(){
         StringBuilder sb = new StringBuilder();        
         sb.append("Tracked sets: ");
         sb.append(UArrays.toString(getTrackedSetsArrayList().toArray()));        
         return sb.toString();
      }
      
      public final ILanguageDialect getLanguageDialect(){
         // The dialect comes from the method owning the control flow graph of the path's first
         // element.
         return getSuspiciousPointElement().getPathElement().getCfgElement().getCfg().getMethod().getLanguageDialect();
      }
      
      protected IFlowPathElementPointer getSuspiciousPointElement(){
         return getPath().getFirstElementPointer();
      }
      
      public final SimulationBasedRuleEnforcer getEnforcer(){
         return SimulationBasedRuleEnforcer.this;
      }
      
      public void setSimulationErrorFound(){
         // The flag is set only when the current listener's result has no violation and its
         // instruction does not cancel the path; otherwise it is left as it was.
         ViolationCheckResult result = getRuleListener().getViolationCheckResult();
         if(result.getViolation() == null ){
            if(!result.getPathBuildingInstruction().isCancelingInstruction()){
               _simulationErrorFound = true;
            }
         }
      }
      
      public boolean isSimulationErrorFound(){
         return _simulationErrorFound;
      }
   }
   
   /**
    * Called once per tracked set key when a RuleState is created.
    */
   public interface ITrackedSetFactory {
      
      TrackedSet createTrackedSet(int trackedSetNumber, RuleState state);
      
   }
   
   public interface ITrackedPackFilter {
      /**
       * Used by getFirstTrackedSetPack; a pack is returned only if every filter passed matches it.
       */
      boolean match(RuleState.TrackedSetPack trackedSetPack);
   }
   
   /**
    * TrackedSet factory that simply calls getTrackedSet from SimulationBasedRuleEnforcer
    */
   private class TrackedSetFactory implements ITrackedSetFactory {

      @Override
      public TrackedSet createTrackedSet(int trackedSetNumber, RuleState state) {
         // Each initial set starts from a new, empty insertion-ordered region set.
         return getTrackedSet(trackedSetNumber, new LinkedHashSet<Region>(), state);
      }
      
   }
   
   /**
    * Instance field, as the factory is an inner class that calls this enforcer's getTrackedSet.
    */
   private final ITrackedSetFactory _DEFAULT_TRACKED_SET_FACTORY = new TrackedSetFactory();
   
   /**
    * TrackedSet factory that adds {@link PresentationListener} to each TrackedSet
    */
   private class PresentationTrackedSetFactory extends TrackedSetFactory{

      @Override
      public TrackedSet createTrackedSet(int trackedSetNumber, RuleState state) {
         TrackedSet result = super.createTrackedSet(trackedSetNumber, state);
         // The label is the key at trackedSetNumber, so the number must be below the key count.
         // The list given to the listener starts empty.
         result.setListener(new PresentationListener(getTrackedSetsKeys()[trackedSetNumber], new ArrayList<>(2)));
         return result;
      }
      
   }
   
   /**
    * Used by createPresentationRuleState.
    */
   private final ITrackedSetFactory _PRESENTATION_TRACKED_SET_FACTORY = new PresentationTrackedSetFactory();
}
