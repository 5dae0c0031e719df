/*
 * Tracks C++ iterator variables through simulated flow paths and reports moving them before the
 * begin or past the end of their collection, or dereferencing them at the end. Each tracked
 * iterator is a tracked set of regions, and its state sits at the same index in parallel lists in
 * IteratorRuleState. Calls to a method matched as an iterator getter whose name ends in "begin" or
 * "end" seed a state, and ++, --, * and -> update or check it. Iterator comparisons are recorded
 * against their boolean result region and resolved in regionValueKnown once the simulator learns
 * that value, so branch conditions narrow what each iterator may be.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.util.UModelsUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Flags iterators that are moved or dereferenced outside the range of the
 * contained collection.
 */

public class CppDoNotAccessIteratorOutOfRangeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

   /**
    * Key under which the constructor branch stores the argument expression an iterator was built
    * from; getValueForMessage reads it back to name the iterator in an erase message.
    */
   private static final String _VALUE = "value";
   /**
    * One interpreter for the iterator getter aspect, naming "iteratedCollection" as the affected
    * value, so matched calls report the collection region the returned iterator walks.
    */
   private static final IModelInterpreter[] _MODEL_INTERPRETERS = new IModelInterpreter[] { new SingleAffectedValueInterpreter(ModelAspectId.ITERATOR_GETTER_MODEL,
                                                                                                                              "iteratedCollection") };
   /**
    * Matches calls to iterator getters; getFirstVisitedRegion uses it to find the collection
    * region behind a call, or null when the call is not such a getter.
    */
   private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;

   public CppDoNotAccessIteratorOutOfRangeRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] modelUrls) {
      super(parameters, descriptor);
      // The model streams are read once here, so the matcher is fixed for the life of the
      // enforcer.
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(modelUrls, _MODEL_INTERPRETERS);
      _iteratorGetterMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.ITERATOR_GETTER_MODEL);
   }

   /**
    * Every detector made here works on an IteratorRuleState, because createRuleState below is the
    * only source of states; the casts in the detector rely on that.
    */
   @Override
   protected ViolationDetector createViolationDetector(RuleState state) {
      return new CppDoNotAccessIteratorOutOfRangeDetector(state);
   }

   @Override
   protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
      return new IteratorRuleState(startingPath, trackedSetFactory);
   }

   /**
    * Does all the per-element work: postSimulation updates states after each element, regionCopy
    * carries a state across a copy, and regionValueKnown resolves recorded comparisons.
    */
   private class CppDoNotAccessIteratorOutOfRangeDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

      public CppDoNotAccessIteratorOutOfRangeDetector(RuleState ruleState) {
         super(ruleState);
      }

      /**
       * Handles a MethodExit or an ISimpleAssignment; any other element only gets the superclass
       * handling.
       */
      @Override
      public void postSimulation(IPathElement element) {

         super.postSimulation(element);

         IteratorRuleState ruleState = (IteratorRuleState)getState();
         ISimulationContext context = ruleState.getSimulationContext();

         // Region the element writes to; it stays null when the element defines no variable, and a
         // non-null value is reset to unknown at the end unless an early return is taken.
         Region definedVarRegion = null;

         if (element instanceof MethodExit) {
            MethodExit methodExit = (MethodExit)element;
            ILValue definedVariable = methodExit.getDefinedVariable();
            if (definedVariable != null) {
               definedVarRegion = USimulationStateReading.getRegion(context.getSimulationState(), definedVariable);
            }

            IMethodCall methodCall = methodExit.getMethodCall();
            String sMethodName = methodCall.getTargetMethod().getName();

            // Non-null only when the call matches the iterator getter model, so a method merely
            // named begin or end on another type does not seed a state.
            Region newIterCollectionRegion = ExpressionValueRegionsCollector.getFirstVisitedRegion(_iteratorGetterMatcher,
                                                                                                  methodExit,
                                                                                                  context);

            if (newIterCollectionRegion != null && definedVarRegion != null) {
               // Names are tested by suffix, so for example cbegin or rend are also taken; on a
               // match the result region gets a fresh BEGIN or END state and the method returns so
               // the reset at the end does not wipe it.
               if (sMethodName.endsWith("begin")) {
                  setStateForceCreate(ruleState, IteratorState.BEGIN, definedVarRegion, getPath().getSize() - 1);
                  return;
               } else if (sMethodName.endsWith("end")) {
                  setStateForceCreate(ruleState, IteratorState.END, definedVarRegion, getPath().getSize() - 1);
                  return;
               }
            }

            // A member call: the target object is the iterator or collection the method runs on.
            ITyped targetObject = methodCall.getTargetObject();
            if (targetObject instanceof ILValue) {
               int indexOfTargetObject = -1;
               int indexOfMethodParameter = -1;
               Region targetObjectRegion = USimulationStateReading.getRegion(context.getSimulationState(),
                                                                             (ILValue)targetObject);

               // indexOfTargetObject stays -1 when the region is unknown or untracked; every later
               // check uses > 0, so index 0 also counts as untracked.
               if (targetObjectRegion != null) {
                  indexOfTargetObject = findRegionInTrackedSet(targetObjectRegion, ruleState);
               }
               // Member operator== or operator!= with one argument; the argument is dereferenced
               // since it is typically passed by reference.
               if ("operator==".equals(sMethodName) || "operator!=".equals(sMethodName)) {
                  Region methodParameterRegion = null;
                  ISimpleExpression[] asimpleExpression = methodCall.getParameters();
                  if (asimpleExpression.length == 1 && asimpleExpression[0] instanceof ILValue) {
                     methodParameterRegion = USimulationStateReading.getRegion(context.getSimulationState(),
                                                                               (ILValue)asimpleExpression[0]);

                     if (methodParameterRegion != null) {
                        methodParameterRegion = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(),
                                                                                           methodParameterRegion);
                     }
                  }
                  if (methodParameterRegion != null) {
                     indexOfMethodParameter = findRegionInTrackedSet(methodParameterRegion, ruleState);
                  }
                  // Records the comparison only when at least one side is tracked and both sides
                  // are not the same tracked set; comparing an iterator with itself says nothing
                  // new.
                  if ((indexOfTargetObject > 0 || indexOfMethodParameter > 0) && (indexOfTargetObject != indexOfMethodParameter)) {
                     // The untracked side gets an UNKNOWN state, reusing the tracked side's path
                     // position, and becomes the last tracked set, so its index is the list size
                     // minus one.
                     if (indexOfTargetObject < 1) {
                        setStateForceCreate(ruleState, IteratorState.UNKNOWN, targetObjectRegion, ruleState._noOfOmittedElements.get(indexOfMethodParameter));
                        indexOfTargetObject = ruleState.getTrackedSetsArrayList().size() - 1;
                     }
                     if (indexOfMethodParameter < 1) {
                        setStateForceCreate(ruleState,
                                            IteratorState.UNKNOWN,
                                            methodParameterRegion,
                                            ruleState._noOfOmittedElements.get(indexOfTargetObject));
                        indexOfMethodParameter = ruleState.getTrackedSetsArrayList().size() - 1;
                     }
                     // The result region is the key; when the simulator later learns it is true or
                     // false, regionValueKnown applies the pair of indices.
                     if (definedVarRegion != null) {
                        if ("operator==".equals(sMethodName)) {
                           ruleState._regionEquates.put(definedVarRegion,
                                                        new Pair<Integer, Integer>(indexOfTargetObject, indexOfMethodParameter));
                        } else {
                           ruleState._regionNotEquates.put(definedVarRegion,
                                                           new Pair<Integer, Integer>(indexOfTargetObject,
                                                                                      indexOfMethodParameter));
                        }
                     }
                  }
               } else if (methodCall.getTargetMethod().isConstructor()) {
                  // Copy-construction: if the first argument refers to a tracked iterator, the new
                  // object joins that same tracked set and so shares its state.
                  ISimpleExpression[] expressions = methodCall.getParameters();
                  if (expressions.length > 0 && expressions[0] instanceof ILValue) {
                     ILValue ilvalueExpression = (ILValue)expressions[0];
                     Region region = USimulationStateReading.getRegion(getState().getSimulationState(),
                                                                       ilvalueExpression);
                     if (region != null) {
                        Region refRegion = USimulationStateReading.getReferenceTarget(getState().getSimulationState(),
                                                                                      region);
                        TrackedSet trackedSet = ruleState.getFirstContainsTrackedSet(refRegion);
                        if (trackedSet != null) {
                           trackedSet.add(targetObjectRegion);
                           trackedSet.addValue(_VALUE, ilvalueExpression);
                        }
                     }
                  }
               } else if (indexOfTargetObject > 0) {
                  // 1 selects the first message pattern (stepped before begin) and 2 the second
                  // (past or at end); 0 means no report.
                  int iViolationMessageType = 0;
                  IteratorState itState = ruleState._iteratorStates.get(indexOfTargetObject);
                  // beginOffset counts steps forward from a known begin. Example: it = v.begin();
                  // ++it gives offset 1; --it back to 0; another --it finds offset 0, sets type 1
                  // and drops the begin knowledge so the same fault is not reported again.
                  if (itState._begin == Knowledge.SURE) {
                     if ("operator++".equals(sMethodName)) {
                        itState._beginOffset++;
                     } else if ("operator--".equals(sMethodName)) {
                        if (itState._beginOffset == 0) {
                           iViolationMessageType = 1;
                           itState._begin = Knowledge.UNKNNOWN;
                        } else {
                           itState._beginOffset--;
                        }
                     }
                  }
                  // endOffset is zero or negative, counting steps back from a known end. Example:
                  // it = v.end(); --it gives -1; ++it returns to 0; a further ++it, or *it at 0,
                  // sets type 2.
                  if (itState._end == Knowledge.SURE) {
                     if ("operator--".equals(sMethodName)) {
                        itState._endOffset--;
                     } else if ("operator++".equals(sMethodName)) {
                        if (itState._endOffset == 0) {
                           iViolationMessageType = 2;
                           itState._end = Knowledge.UNKNNOWN;
                        } else {
                           itState._endOffset++;
                        }
                     } else if ("operator*".equals(sMethodName) || "operator->".equals(sMethodName)) {
                        if (itState._endOffset == 0) {
                           iViolationMessageType = 2;
                           itState._end = Knowledge.UNKNNOWN;
                        }
                     }

                  }
                  // An iterator known not to be at begin may reach begin after --, and one known
                  // not to be at end may reach end after ++, so that knowledge is dropped; only
                  // one of the two is checked per call.
                  if (itState._begin == Knowledge.IMPOSSIBLE) {
                     if ("operator--".equals(sMethodName)) {
                        itState._begin = Knowledge.UNKNNOWN;
                        itState._beginOffset = 0;
                     }
                  } else if (itState._end == Knowledge.IMPOSSIBLE) {
                     if ("operator++".equals(sMethodName)) {
                        itState._end = Knowledge.UNKNNOWN;
                        itState._endOffset = 0;
                     }
                  }
                  // The last path position stored for this iterator is passed with the message.
                  if (iViolationMessageType > 0) {
                     ITyped violationObject = methodCall.getTargetObject();
                     if (violationObject != null) {
                        // Pattern index is the type minus one, filled with how the target object
                        // reads in the source.
                        violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[iViolationMessageType - 1],
                                                              UExpressionDumper.getPresentationForExpression(getPath(),
                                                                                                             violationObject)),
                                               ruleState._noOfOmittedElements.get(indexOfTargetObject));
                     }
                  }
               } else if ("erase".equals(sMethodName)) {
                  Region methodParameterRegion = null;
                  ISimpleExpression[] asimpleExpression = methodCall.getParameters();
                  if (asimpleExpression.length == 1 && asimpleExpression[0] instanceof ILValue) {
                     methodParameterRegion = USimulationStateReading.getRegion(context.getSimulationState(),
                                                                               (ILValue)asimpleExpression[0]);
                     if (methodParameterRegion != null) {
                        indexOfMethodParameter = findRegionInTrackedSet(methodParameterRegion, ruleState);

                        // The argument may be the iterator region itself or a reference to it, so
                        // the direct region is tried first and its reference target second.
                        if (indexOfMethodParameter < 1) {
                           methodParameterRegion = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(),
                                                                                              methodParameterRegion);
                           if (methodParameterRegion != null) {
                              indexOfMethodParameter = findRegionInTrackedSet(methodParameterRegion, ruleState);
                           }
                        }
                     }
                  }
                  if (indexOfMethodParameter > 0) {
                     IteratorState rightIteratorState = ruleState._iteratorStates.get(indexOfMethodParameter);
                     // Erasing at begin returns an iterator that is again begin of the collection;
                     // -1 lets setStateForceCreate pick the current path position for a new set.
                     if (rightIteratorState.isBegin() && definedVarRegion != null) {
                        setStateForceCreate(ruleState, IteratorState.BEGIN, definedVarRegion, -1);
                        return;
                     } else if (rightIteratorState.isEnd() && asimpleExpression[0] instanceof ILValue) {
                        // Erasing at end is reported with the second pattern; the state is reset
                        // first so later uses of the same iterator are not flagged again.
                        rightIteratorState.setUnknown();

                        // Prefers the expression the iterator was copy-constructed from, falling
                        // back to the argument itself.
                        ILValue valueForMessage = getValueForMessage(methodParameterRegion, ruleState);
                        valueForMessage = valueForMessage == null ? (ILValue)asimpleExpression[0] : valueForMessage;
                        violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                                                              UExpressionDumper.getPresentationForExpression(getPath(),
                                                                                                             valueForMessage)),
                                               ruleState._noOfOmittedElements.get(indexOfMethodParameter));
                        return;
                     }
                  }
               }

            } else if (("operator==".equals(sMethodName) || "operator!=".equals(sMethodName)) && definedVarRegion != null) {
               // Non-member operator== or operator!= takes both iterators as its two arguments;
               // both are dereferenced and recorded only when both are already tracked.
               ISimpleExpression[] parameters = methodCall.getParameters();
               if (parameters.length == 2) {
                  ISimpleExpression param1 = parameters[0];
                  ISimpleExpression param2 = parameters[1];

                  if (param1 instanceof ILValue && param2 instanceof ILValue) {
                     Region region1 = USimulationStateReading.getRegion(getState().getSimulationState(),
                                                                        (ILValue)param1);
                     Region region2 = USimulationStateReading.getRegion(getState().getSimulationState(),
                                                                        (ILValue)param2);
                     if (region1 != null && region2 != null) {
                        region1 = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region1);
                        region2 = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region2);

                        tryToSetStateForceCreate(region1, region2, ruleState, definedVarRegion, sMethodName);
                     }
                  }
               }
            }

            // Comparison operators and constructors are left out, so comparing iterators or
            // building one does not throw their states away.
            if (!_CPP_TOUCHED_EXCLUDED_METHODS_SET.contains(sMethodName) && !methodCall.getTargetMethod().isConstructor()) {
               FlowPath path = ruleState.getPath();
               IFlowPathElementPointer flowElementPointer = path.getLastElementPointer();
               if (flowElementPointer.hasPrevious()) {
                  flowElementPointer = flowElementPointer.getPrevious();
                  // A MethodEntering right before this exit means no body elements were traversed
                  // for the call, so any iterator it got by pointer or reference may have been
                  // moved and is reset.
                  if (flowElementPointer.getPathElement() instanceof MethodEntering) {
                     setIteratorsUsedAsMethodParametersToUnknownState(methodExit, ruleState);
                  }
               }
            }

         } else if (element instanceof ISimpleAssignment) {
            // A plain assignment to a tracked iterator region falls into the reset below.
            ILValue definedVariable = ((ISimpleAssignment)element).getDefinedVariable();
            if (definedVariable != null) {
               definedVarRegion = USimulationStateReading.getRegion(context.getSimulationState(), definedVariable);
            }
         }

         // An iterator overwritten by a value this method did not model loses both its state and
         // any pending comparisons that name it.
         if (definedVarRegion != null) {
            int indexOfDefinedVar = findRegionInTrackedSet(definedVarRegion, ruleState);
            if (indexOfDefinedVar > 0) {
               ruleState._iteratorStates.get(indexOfDefinedVar).setUnknown();
               removeFromEquations(indexOfDefinedVar);
            }
         }
      }

      /**
       * Records a comparison only when both sides are tracked in distinct sets; unlike the member
       * case, it never creates a set for an untracked side.
       */
      private void tryToSetStateForceCreate(Region targetObjectRegion, Region methodParameterRegion, IteratorRuleState ruleState, Region definedVarRegion,
                                            String sMethodName) {
         int indexOfTargetObject = findRegionInTrackedSet(targetObjectRegion, ruleState);
         int indexOfMethodParameter = findRegionInTrackedSet(methodParameterRegion, ruleState);

         if (indexOfTargetObject > 0 && indexOfMethodParameter > 0 && (indexOfTargetObject != indexOfMethodParameter)) {
            if (definedVarRegion != null) {
               if ("operator==".equals(sMethodName)) {
                  ruleState._regionEquates.put(definedVarRegion, new Pair<Integer, Integer>(indexOfTargetObject,
                                                                                            indexOfMethodParameter));
               } else {
                  ruleState._regionNotEquates.put(definedVarRegion,
                                                  new Pair<Integer, Integer>(indexOfTargetObject, indexOfMethodParameter));
               }
            }
         }

      }

      /**
       * Sets a clone of the template state for a region, creating a tracked set if needed; tracked
       * sets, _iteratorStates and _noOfOmittedElements must grow together so one index addresses
       * all three.
       */
      private void setStateForceCreate(IteratorRuleState ruleState, IteratorState state, Region region, int noOfOmmitedElements) {
         int indexOfDefinedVar = findRegionInTrackedSet(region, ruleState);
         if (indexOfDefinedVar > 0) {
            ruleState._iteratorStates.set(indexOfDefinedVar, state.getClone());
            removeFromEquations(indexOfDefinedVar);

            // An existing set keeps its old position when the given count is zero or negative.
            if (noOfOmmitedElements > 0) {
               ruleState._noOfOmittedElements.set(indexOfDefinedVar, noOfOmmitedElements);
            }
         } else {
            // A region found only at index 0 also ends here, since index 0 is not treated as a
            // tracked iterator.
            ruleState.addNewTrackedSet().add(region);
            ruleState._iteratorStates.add(state.getClone());
            if (noOfOmmitedElements > 0) {
               ruleState._noOfOmittedElements.add(noOfOmmitedElements);
            } else {
               ruleState._noOfOmittedElements.add(getPath().getSize() - 1);
            }
         }
      }

      /**
       * Copying a tracked iterator into a region makes the target hold an independent clone of the
       * source state.
       */
      @Override
      public void regionCopy(Region source, Region target) {
         IteratorRuleState ruleState = (IteratorRuleState)getState();
         int indexOfSourceIterator = findRegionInTrackedSet(source, ruleState);
         int indexOfTargetIterator = findRegionInTrackedSet(target, ruleState);

         if (indexOfSourceIterator > 0) {
            IteratorState sourceState = ruleState._iteratorStates.get(indexOfSourceIterator);
            // An untracked target becomes a new set with the source's path position.
            if (indexOfTargetIterator < 1) {
               ruleState.addNewTrackedSet().add(target);
               ruleState._iteratorStates.add(sourceState.getClone());
               ruleState._noOfOmittedElements.add(ruleState._noOfOmittedElements.get(indexOfSourceIterator));
            } else {
               ruleState._iteratorStates.set(indexOfTargetIterator, sourceState.getClone());

               int sourceNoOfOmmitedElements = ruleState._noOfOmittedElements.get(indexOfSourceIterator);
               int targetNoOfOmmitedElements = ruleState._noOfOmittedElements.get(indexOfTargetIterator);
               // An already tracked target keeps the smaller of the two positions. Example: source
               // 4 and target 9 gives 4; source 9 and target 4 leaves 4.
               if (sourceNoOfOmmitedElements < targetNoOfOmmitedElements) {
                  ruleState._noOfOmittedElements.set(indexOfTargetIterator, sourceNoOfOmmitedElements);

               }
            }
         }
      }

      /**
       * Called when a region gets a concrete value; only boolean results of recorded comparisons
       * are acted on here.
       */
      @Override
      public void regionValueKnown(Region region, Value value) {
         super.regionValueKnown(region, value);

         IteratorRuleState ruleState = (IteratorRuleState)getState();

         Pair<Integer, Integer> equates = ruleState._regionEquates.get(region);

         // A true operator== result means the iterators are equal and false means unequal; for
         // operator!= below the two cases swap.
         if (equates != null) {
            if ((Object)value instanceof BooleanConstant) {
               int indexOfLeftIterator = equates.getFirst();
               int indexOfRightIterator = equates.getSecond();
               if (((BooleanConstant)(Object)value).getValue()) {
                  processEquals(indexOfLeftIterator, indexOfRightIterator);
               } else {
                  processNotEquals(indexOfLeftIterator, indexOfRightIterator);
               }
               // Each entry is used once, so a later value for the same region does not apply the
               // pair again.
               ruleState._regionEquates.remove(region);
            }
         }

         Pair<Integer, Integer> notEquates = ruleState._regionNotEquates.get(region);
         if (notEquates != null) {
            if ((Object)value instanceof BooleanConstant) {
               int indexOfLeftIterator = notEquates.getFirst();
               int indexOfRightIterator = notEquates.getSecond();
               if (((BooleanConstant)(Object)value).getValue()) {
                  processNotEquals(indexOfLeftIterator, indexOfRightIterator);
               } else {
                  processEquals(indexOfLeftIterator, indexOfRightIterator);
               }
               ruleState._regionNotEquates.remove(region);
            }
         }
      }

      /**
       * Equal iterators must share their position: a contradiction resets both and empties their
       * tracked sets, otherwise each fills its unknown parts from the other.
       */
      private void processEquals(int indexOfLeftIterator, int indexOfRightIterator) {
         IteratorRuleState ruleState = (IteratorRuleState)getState();

         IteratorState leftIteratorState = ruleState._iteratorStates.get(indexOfLeftIterator);
         IteratorState rightIteratorState = ruleState._iteratorStates.get(indexOfRightIterator);

         // Emptied sets no longer contain any region, so neither iterator is looked at again on
         // this path.
         if (infeasiblePair(leftIteratorState, rightIteratorState)) {
            leftIteratorState.setUnknown();
            rightIteratorState.setUnknown();
            (ruleState.getTrackedSetsArrayList().get(indexOfLeftIterator)).clear();
            (ruleState.getTrackedSetsArrayList().get(indexOfRightIterator)).clear();
         } else {
            // Example: it from v.begin() compared equal to v.end() gives it end SURE with offset
            // 0, so a later *it is flagged.
            copyKnownInformation(leftIteratorState, rightIteratorState);
         }
      }

      /**
       * Unequal iterators cannot share a known position: a contradiction clears both, otherwise
       * one exactly at begin or end marks the other as IMPOSSIBLE there.
       */
      private void processNotEquals(int indexOfLeftIterator, int indexOfRightIterator) {
         IteratorRuleState ruleState = (IteratorRuleState)getState();

         IteratorState leftIteratorState = ruleState._iteratorStates.get(indexOfLeftIterator);
         IteratorState rightIteratorState = ruleState._iteratorStates.get(indexOfRightIterator);

         // Example: two iterators both known at end with offset 0 cannot be unequal, so this
         // path's knowledge is dropped.
         if (knownToBeSame(leftIteratorState, rightIteratorState)) {
            leftIteratorState.setUnknown();
            rightIteratorState.setUnknown();
            (ruleState.getTrackedSetsArrayList().get(indexOfLeftIterator)).clear();
            (ruleState.getTrackedSetsArrayList().get(indexOfRightIterator)).clear();
         } else {
            // Only an exact begin or end, offset 0, is used; after it != v.end() holds, it gets
            // end IMPOSSIBLE until a later ++.
            if (rightIteratorState.isBegin()) {
               leftIteratorState._begin = Knowledge.IMPOSSIBLE;
               leftIteratorState._beginOffset = 0;

            } else if (leftIteratorState.isBegin()) {
               rightIteratorState._begin = Knowledge.IMPOSSIBLE;
               rightIteratorState._beginOffset = 0;
            }

            if (rightIteratorState.isEnd()) {
               leftIteratorState._end = Knowledge.IMPOSSIBLE;
               leftIteratorState._endOffset = 0;

            } else if (leftIteratorState.isEnd()) {
               rightIteratorState._end = Knowledge.IMPOSSIBLE;
               rightIteratorState._endOffset = 0;
            }
         }
      }

      /**
       * For begin and end separately, whichever side is UNKNNOWN takes the other's value and
       * offset; when neither is unknown nothing changes.
       */
      private void copyKnownInformation(IteratorState first, IteratorState second) {
         if (first._begin == Knowledge.UNKNNOWN) {
            first._begin = second._begin;
            first._beginOffset = second._beginOffset;
         } else if (second._begin == Knowledge.UNKNNOWN) {
            second._begin = first._begin;
            second._beginOffset = first._beginOffset;
         }
         if (first._end == Knowledge.UNKNNOWN) {
            first._end = second._end;
            first._endOffset = second._endOffset;
         } else if (second._end == Knowledge.UNKNNOWN) {
            second._end = first._end;
            second._endOffset = first._endOffset;
         }
      }

      /**
       * True when the two states cannot describe the same position: one side SURE and the other
       * IMPOSSIBLE at begin or at end, or both SURE with different offsets.
       */
      private boolean infeasiblePair(IteratorState left, IteratorState right) {
         if (left._begin == Knowledge.SURE && right._begin == Knowledge.IMPOSSIBLE) return true;
         if (right._begin == Knowledge.SURE && left._begin == Knowledge.IMPOSSIBLE) return true;
         if (left._end == Knowledge.SURE && right._end == Knowledge.IMPOSSIBLE) return true;
         if (right._end == Knowledge.SURE && left._end == Knowledge.IMPOSSIBLE) return true;
         // Example: begin SURE with offsets 1 and 2 cannot be equal.
         if (left._begin == Knowledge.SURE && right._begin == Knowledge.SURE && left._beginOffset != right._beginOffset) return true;
         if (left._end == Knowledge.SURE && right._end == Knowledge.SURE && left._endOffset != right._endOffset) return true;

         return false;
      }

      /**
       * True when both are SURE at begin or at end with the same offset, which makes "not equal"
       * impossible.
       */
      private boolean knownToBeSame(IteratorState left, IteratorState right) {
         if (left._begin == Knowledge.SURE && right._begin == Knowledge.SURE && left._beginOffset == right._beginOffset) return true;
         if (left._end == Knowledge.SURE && right._end == Knowledge.SURE && left._endOffset == right._endOffset) return true;

         return false;
      }

      /**
       * Resets every tracked iterator reachable through a parameter passed as array, pointer or by
       * reference.
       */
      private void setIteratorsUsedAsMethodParametersToUnknownState(MethodExit methodExit, IteratorRuleState ruleState) {

         ISimulationContext context = ruleState.getSimulationContext();
         IMethodCall methodCall = methodExit.getMethodCall();

         ISimpleExpression[] aSimpleExpressions = methodCall.getParameters();
         for (int i = 0; i < aSimpleExpressions.length; i++) {
            if (aSimpleExpressions[i] instanceof ILValue) {
               Region targetRegion = USimulationStateReading.getRegion(context.getSimulationState(),
                                                                       (ILValue)aSimpleExpressions[i]);

               // Each step moves to the reference target, so a pointer to a pointer to an iterator
               // is followed level by level; the loop ends on a null region or a type that is not
               // array, pointer or reference.
               while (targetRegion != null) {
                  IModelGeneralType type = USimulationState.getType(targetRegion);
                  if (type != null && UModelGeneralType.isArrayOrPointerOrByRef(type)) {
                     targetRegion = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(),
                                                                               targetRegion);
                     int iRegionIndex = findRegionInTrackedSet(targetRegion, ruleState);

                     if (iRegionIndex > 0) {
                        ruleState._iteratorStates.get(iRegionIndex).setUnknown();
                        removeFromEquations(iRegionIndex);
                     }
                  } else {
                     targetRegion = null;
                  }
               }
            }
         }
      }

      /**
       * Drops pending comparisons naming the given index, so a reset or replaced iterator is not
       * narrowed by a comparison made on its old value.
       */
      private void removeFromEquations(int iRegionIndex) {
         IteratorRuleState ruleState = (IteratorRuleState)getState();

         // Keys are gathered first and removed afterwards because a HashMap must not be changed
         // while its entry set is iterated.
         List<Region> toBeRemoved = new ArrayList<Region>();
         for (Map.Entry<Region, Pair<Integer, Integer>> entry : ruleState._regionEquates.entrySet()) {
            if (entry.getValue().getFirst() == iRegionIndex || entry.getValue().getSecond() == iRegionIndex) {
               toBeRemoved.add(entry.getKey());
            }
         }
         for (Region region : toBeRemoved) {
            ruleState._regionEquates.remove(region);
         }
         toBeRemoved.clear();

         for (Map.Entry<Region, Pair<Integer, Integer>> entry : ruleState._regionNotEquates.entrySet()) {
            if (entry.getValue().getFirst() == iRegionIndex || entry.getValue().getSecond() == iRegionIndex) {
               toBeRemoved.add(entry.getKey());
            }
         }
         for (Region region : toBeRemoved) {
            ruleState._regionNotEquates.remove(region);
         }
      }
   }

   /**
    * Linear scan returning the index of the first tracked set that contains the region, or -1 when
    * none does.
    */
   private int findRegionInTrackedSet(Region leftIteratorRegion, IteratorRuleState ruleState) {
      List<TrackedSet> trackedSets = ruleState.getTrackedSetsArrayList();
      for (int i = 0; i < trackedSets.size(); i++) {
         if (trackedSets.get(i).contains(leftIteratorRegion)) {
            return i;
         }

      }
      return -1;
   }

   /**
    * Returns the expression stored under _VALUE in the first tracked set containing the region, or
    * null when there is no such set or no stored value.
    */
   private ILValue getValueForMessage(Region region, RuleState ruleState) {
      TrackedSet trackedSet = ruleState.getFirstContainsTrackedSet(region);
      if (trackedSet != null) {
         ILValue value = (ILValue)trackedSet.getValue(_VALUE);

         return value;
      }
      return null;
   }

   /**
    * Three-valued knowledge about whether an iterator is at begin or at end.
    */
   private enum Knowledge {
      UNKNNOWN, SURE, IMPOSSIBLE
   }

   /**
    * Mutable per-iterator state; it is changed in place, so each tracked iterator must own its own
    * instance.
    */
   private static class IteratorState {

      /**
       * Steps forward from begin, meaningful only while _begin is SURE; kept at zero or above
       * because a decrement at 0 is reported instead.
       */
      private int _beginOffset = 0;
      /**
       * Steps relative to end, meaningful only while _end is SURE; decrements make it negative and
       * increments bring it back toward 0.
       */
      private int _endOffset = 0;
      private Knowledge  _begin = Knowledge.UNKNNOWN;
      private Knowledge _end = Knowledge.UNKNNOWN;

      private IteratorState(){
      }

      private IteratorState(Knowledge begin, Knowledge end){
         this._begin = begin;
         this._end = end;
      }

      /**
       * Forgets all knowledge; used after a report, an overwrite, a reset through a parameter or a
       * contradiction.
       */
      public void setUnknown() {
         _begin = Knowledge.UNKNNOWN;
         _end = Knowledge.UNKNNOWN;
         _beginOffset = 0;
         _endOffset = 0;
      }

      /**
       * Exactly at begin: known relative to begin with no steps taken.
       */
      public boolean isBegin() {
         return _begin == Knowledge.SURE && _beginOffset == 0;
      }

      public boolean isEnd() {
         return _end == Knowledge.SURE && _endOffset == 0;
      }

      /**
       * Field-by-field copy, used whenever a state is stored so that the shared templates below
       * are never changed.
       */
      public IteratorState getClone() {
         IteratorState newState = new IteratorState();
         newState._begin = _begin;
         newState._beginOffset = _beginOffset;
         newState._end = _end;
         newState._endOffset = _endOffset;
         return newState;
      }

      /**
       * Shared templates: UNKNOWN knows nothing, BEGIN is SURE at begin, END is SURE at end, all
       * with offset 0; always store a clone.
       */
      public static final IteratorState UNKNOWN = new IteratorState();
      public static final IteratorState BEGIN = new IteratorState(Knowledge.SURE, Knowledge.UNKNNOWN);
      public static final IteratorState END = new IteratorState(Knowledge.UNKNNOWN, Knowledge.SURE);

   }

   /**
    * Per-path state, cloned when paths fork, holding the iterator states and pending comparisons
    * aligned with the tracked sets.
    */
   private class IteratorRuleState extends RuleState {

      /**
       * Index i holds the state of tracked set i.
       */
      private List<IteratorState> _iteratorStates = new ArrayList<IteratorState>();
      /**
       * Index i holds the path position stored for tracked set i; it is passed to
       * violateAndContinueFlow when that iterator is reported.
       */
      private List<Integer> _noOfOmittedElements = new ArrayList<Integer>();

      //<Region, Pair<indexLeft, indexRight>>
      Map<Region, Pair<Integer, Integer>> _regionEquates = new HashMap<Region, Pair<Integer, Integer>>();
      /**
       * Same shape as _regionEquates, but for operator!= results.
       */
      Map<Region, Pair<Integer, Integer>> _regionNotEquates = new HashMap<Region, Pair<Integer, Integer>>();

      public IteratorRuleState(FlowPath path, ITrackedSetFactory factory) {
         super(path, factory);
         // Index 0 gets a placeholder state and position so the lists stay aligned with tracked
         // set indices; all lookups here treat index 0 as untracked.
         _iteratorStates.add(IteratorState.UNKNOWN.getClone());
         _noOfOmittedElements.add(0);
     }


      /**
       * Forked paths must not share mutable states, so every IteratorState is cloned; the position
       * list and both maps are copied into new collections.
       */
      @Override
      public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {

         IteratorRuleState clone = (IteratorRuleState)super.deepClone(clones);

         clone._iteratorStates = new ArrayList<IteratorState>();
         for (IteratorState state : _iteratorStates) {
            clone._iteratorStates.add(state.getClone());
         }
         clone._noOfOmittedElements = new ArrayList<Integer>();
         for (Integer no : _noOfOmittedElements) {
            clone._noOfOmittedElements.add(no);
         }

         // Region keys and index pairs are shared with the source; only the maps themselves are
         // new.
         clone._regionEquates = new HashMap<Region, Pair<Integer, Integer>>();
         for (Map.Entry<Region, Pair<Integer, Integer>> entry : _regionEquates.entrySet()) {
            clone._regionEquates.put(entry.getKey(), entry.getValue());
         }

         clone._regionNotEquates = new HashMap<Region, Pair<Integer, Integer>>();
         for (Map.Entry<Region, Pair<Integer, Integer>> entry : _regionNotEquates.entrySet()) {
            clone._regionNotEquates.put(entry.getKey(), entry.getValue());
         }

         return clone;
      }

   }

   /**
    * Comparison operators, which skip the reset of iterators passed by pointer or reference after
    * a call.
    */
   private static final HashSet<String> _CPP_TOUCHED_EXCLUDED_METHODS_SET = new HashSet<String>(Arrays.asList(new String[] { "operator==",
                                                                                                                             "operator!=",
                                                                                                                             "operator<",
                                                                                                                             "operator>",
                                                                                                                             "operator<=",
                                                                                                                             "operator>="}));

}
