/*
 * Feeds path elements one at a time into a preliminary flow path, symbolically simulating each
 * one, and records the paths that lead to any element where the rule's suspicious-point matcher
 * fires. process sends ordinary elements to plain extension and simulation, and sends candidate
 * points to simulation with an activated matcher. On a match, the path up to the point is rebuilt
 * and stored, plus one variant for each alternative overriding call target. _preliminaryPath
 * carries state between process calls, and a simulation failure drops it instead of aborting.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IPathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;

class ForwardSuspiciousPointSearchSimulator implements RuleEngine.ISuspiciousPointSearchSimulator {

   ForwardSuspiciousPointSearchSimulator() {
      _simulator = new PathElementSimulator();
   }

   /**
    * Each call clears the previous call's results, so getSuspiciousPaths reflects only the latest
    * element; returns true only when that element matched as a suspicious point.
    */
   public boolean process(IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer) {
     _PRECEDING_SIMULATION_PROFILER.start();
      try {
         _suspiciousPaths.clear();
         return processElement(element, ruleEnforcer);
      }
      finally {
         _PRECEDING_SIMULATION_PROFILER.stop();
      }
   }

   public FlowPath[] getSuspiciousPaths() {
      return _suspiciousPaths.toArray(new FlowPath[_suspiciousPaths.size()]);
   }

   private void addSuspiciousPath(FlowPath suspiciousPath) {
      // Marks the last element, the suspicious point itself, as where the violation begins.
      suspiciousPath.setViolationBeginningPointer(suspiciousPath.getLastElementPointer());
      _suspiciousPaths.add(suspiciousPath);
   }

   private boolean processElement(IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer) {
      try {
         if (ruleEnforcer.canBeSuspiciousPoint(element)) {
            return processPossibleSuspiciousPoint(element, ruleEnforcer);
         }
         else {
            processNormalElement(element, ruleEnforcer);
         }
      }
      catch (ElementSimulatorException exc) {
         rejectPath();
      }
      catch (RuntimeException e) {
         rejectPath();
         throw e;
      }
      return false;
   }

   private void processNormalElement(IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer)
         throws ElementSimulatorException {
      // increaseAndSimulate yields null when the simulator rejects the element, which ends the
      // preliminary path.
      _preliminaryPath = increaseAndSimulate(_preliminaryPath, element, _simulator, ruleEnforcer);
   }

   private boolean processPossibleSuspiciousPoint(IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer)
         throws ElementSimulatorException {
      _preliminaryPath = increasePath(_preliminaryPath, element, ruleEnforcer);

      // The matcher must be activated on a rule state for the extended path before the simulation
      // below, whose outcome it then reports through suspiciousPointFound.
      SuspiciousPointMatcher matcher = ruleEnforcer.createRuleState(_preliminaryPath).activateSPMatcher();
      if (!_simulator.process(_preliminaryPath.getSimulationContext(), _preliminaryPath.getLastElementPointer())) {
         rejectPath();
         return false;
      }

      boolean suspiciousPointFound = matcher.suspiciousPointFound();
      if (suspiciousPointFound) {
         // Re-simulates every element except the suspicious point, giving the path and state just
         // before it.
         FlowPath previousPath = getPreviousPath(_preliminaryPath, ruleEnforcer);
         // one extra suspicious path for every other call target that has a body
         ArrayList<FlowPath> additionalSuspiciousPaths = new ArrayList<FlowPath>();
         // For a method entry, each other possible call target with a body gets its own path: the
         // previous path cloned, then extended with an entry into that target. The clones are
         // taken before the main path is built below, because increasePath may append to
         // previousPath in place.
         if (ruleEnforcer.allowOverridingMethodsForSuspiciousPoint() && element instanceof MethodEntering) {
            MethodEntering methodEntering = (MethodEntering)element;
            IMethodCall methodCall = methodEntering.getMethodCall();
            IModelMethod originalTarget = methodEntering.getTargetMethod();
            IMethodCallGraph methodCllGraph = ruleEnforcer.getPathBuildingEnvironment().getMethodCallGraph();
            IModelMethod[] callTargets = methodCllGraph.getPossibleCallTargets(methodCall);
            for (IModelMethod callTarget : callTargets) {
               if (!UModelMethod.isBodyless(callTarget) && !originalTarget.equals(callTarget)) {
                  // With no previous path, increasePath starts a fresh path from the synthetic
                  // entry.
                  FlowPath suspiciousPath = previousPath == null ? null : previousPath.clone();
                  suspiciousPath = increasePath(suspiciousPath, new MethodEntering(methodCall, callTarget), ruleEnforcer);
                  additionalSuspiciousPaths.add(suspiciousPath);
               }
            }
         }

         // May append to previousPath itself rather than to a copy.
         FlowPath suspiciousPath = increasePath(previousPath, element, ruleEnforcer);
         addSuspiciousPath(suspiciousPath);

         for (FlowPath path : additionalSuspiciousPaths) {
            addSuspiciousPath(path);
         }
         PathSimulationState prevState = suspiciousPath.getSimulationState();
         // The preliminary path continues from a deep copy of the stored path's state, which has
         // not yet simulated the point, and re-simulates the point, so the two paths share no
         // state objects.
         _preliminaryPath.setSimulationState(UDeepCloning.getClone(prevState));
         try {
            _simulator.process(_preliminaryPath.getSimulationContext(), _preliminaryPath.getLastElementPointer());
         }
         catch (ElementSimulatorException e) {
            Logger.INSTANCE.warn("Cannot simulate suspicious point " + element + " for rule " + ruleEnforcer.getDescriptor().getRuleDescription().getRuleId());
            rejectPath();
         }
      }
      return suspiciousPointFound;
   }

   private FlowPath getPreviousPath(FlowPath path, SimulationBasedRuleEnforcer ruleEnforcer) {
      _GET_PREVIOUS_PATH_PROFILER.start();
      try {
         FlowPath result = null;
         // The last element is fetched but never simulated, because an element is simulated only
         // once a successor exists. For A, B, C this simulates A and B; a one-element path yields
         // null.
         IFlowPathIterator iterator = path.iterator();
         IPathElement element = iterator.next();
         while (iterator.hasNext()) {
            try {
               result = increaseAndSimulate(result, element, _simulator, ruleEnforcer);
            }
            catch (ElementSimulatorException exc) {
               // A failure discards the partial result, so the following element starts a new
               // path.
               result = null;
            }
            element = iterator.next();
         }
         return result;
      }
      finally {
         _GET_PREVIOUS_PATH_PROFILER.stop();
      }
   }

   private void rejectPath() {
      _preliminaryPath = null;
   }

   private static FlowPath increaseAndSimulate(FlowPath path, IPathElement element, IPathElementSimulator simulator,
         SimulationBasedRuleEnforcer enforcer) throws ElementSimulatorException {
      FlowPath result = increasePath(path, element, enforcer);
      // A false result drops the path: callers receive null and restart from their next element.
      if (!simulator.process(result.getSimulationContext(), result.getLastElementPointer())) {
         return null;
      }
      return result;
   }

   private static FlowPath increasePath(FlowPath path, IPathElement element, SimulationBasedRuleEnforcer enforcer) {
      // Appends in place, mutating and returning the given path, only when the element continues
      // the path linearly, the enforcer builds linear paths before suspicious points, and the path
      // passes the length check; otherwise starts a new single-element path.
      if (path != null && isLinearSequence(path.getLastPathElement(), element)
            && enforcer.shouldBuildLinearPathBeforeSuspiciousPoint()
            && enforcer.getPathLengthValidator().isPathValid(path)) {
         path.addLast(element);
         return path;
      }
      return createStartingPath(element);
   }

   private static boolean isLinearSequence(IPathElement previousElement, IPathElement nextElement) {
      // A method exit always continues the path.
      if (nextElement instanceof MethodExit) {
         return true;
      }
      IControlFlowElement nextCfe = nextElement.getCfgElement();
      IControlFlowElement previousCfe = previousElement.getCfgElement();
      // Otherwise the previous CFG element must be a simple non-jump element whose next element is
      // this one, and this one must have at most one predecessor, so merge points always break the
      // path.
      if (previousCfe instanceof ISimpleFlowElement && !(previousCfe instanceof IJumpInFlow)) {
         if (nextCfe.getPreviousFlowElements().length > 1) {
            return false;
         }
         return nextCfe.equals(((ISimpleFlowElement)previousCfe).getNextFlowElement());
      }
      return false;
   }

   private static FlowPath createStartingPath(IPathElement element) {
      FlowPath result = FlowPath.createPathWithInitializedPathBuildingContext(element);
      // The simulation context is set and prepared before any element is simulated on the new
      // path.
      result.setSimulationContext(new PathSimulationContext(result));
      USimulationContext.prepareForSimulation(result);
      return result;
   }

   /**
    * Path built across process calls; null means the next element starts a new path.
    */
   private FlowPath _preliminaryPath = null;
   private final IPathElementSimulator _simulator;
   /**
    * Holds the results of the latest process call only.
    */
   private ArrayList<FlowPath> _suspiciousPaths = new ArrayList<FlowPath>();
   /**
    * Static, so timings from all instances accumulate in the same meter.
    */
   private static final PerformanceMeter _PRECEDING_SIMULATION_PROFILER =
         UProfiler.getMeter("ForwardSuspiciousPointMatchingSimulator.process"); //$NON-NLS-1$

   private static final PerformanceMeter _GET_PREVIOUS_PATH_PROFILER =
         UProfiler.getMeter("ForwardSuspiciousPointMatchingSimulator.getPreviousPath"); //$NON-NLS-1$

}
