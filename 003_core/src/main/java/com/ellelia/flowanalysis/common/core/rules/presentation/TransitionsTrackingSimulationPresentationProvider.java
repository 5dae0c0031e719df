/*
 * Builds the tracked-variable text for each element of a violation path by following recorded
 * region transitions backward. In the first pass, createElementInformation slices the simulation
 * state down to the tracked regions and moves each tracked set's transitions into a slice-side
 * copy. It then wraps the result in a cause, point or ordinary element information, chosen by the
 * point description. In the second pass, which runs from the last element toward the beginning,
 * each information walks its transitions from the regions the later element ended on back to
 * left-hand-side regions. It dumps their references from a slice and records the regions it used
 * in _aFinalTrackedRegions, so the earlier element can start from them.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.SimulationStateSliceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Acts only as the builder; TwoPassesPresentationProvider owns the map of element informations and
 * calls back into the inner classes.
 */
public class TransitionsTrackingSimulationPresentationProvider extends TwoPassesPresentationProvider.ElementInformationBuilder {
	
	public TransitionsTrackingSimulationPresentationProvider(IViolation violation) {
		super(violation);
	}
	
	@Override
	public TwoPassesPresentationProvider.ElementInformation createElementInformation(PresentationInformation presentationInformation, IFlowPathElementPointer pathElement) {
		// The slice is taken from the flow path's simulation state as it stands when this element
		// is processed, and it is kept for the later backward pass.
		PriorInformation priorPathInformation = extractPriorPathInformation(presentationInformation);
		final String sPointDescription = presentationInformation.getPointDescription();
	    TransitionsElementInformation information;
	    // Any point description other than C and P, including null, gives an ordinary element;
	    // equals is called on the literal, so a null description does not throw.
	    if("C".equals(sPointDescription)) {
	    	information = new ViolationCauseInformation(priorPathInformation, presentationInformation);
	    } else if("P".equals(sPointDescription)) {
	    	information = new ViolationPointInformation(priorPathInformation, presentationInformation);
	    } else {
	    	information = new ViolationElementInformation(priorPathInformation, presentationInformation);
	    }
	    return information;
	}
	
	/**
	 * Overridable factory, called once per dumped tracked set with the slice of the
	 * PriorInformation being rendered, which may belong to the previous element rather than this
	 * one.
	 */
	protected ReferenceCollector createRefCollector(AbstractSimulationState simulationState) {
		return new ReferenceCollector(simulationState);
	}
	
	private PriorInformation extractPriorPathInformation(PresentationInformation presentationInformation) {
		// With one tracked set its container is used directly; with several, the containers are
		// merged so the slice covers every tracked region.
		Collection<Region> sourceTrackedRegions = getAllTrackedRegions(presentationInformation.trackedSets());
		SimulationStateSliceBuilder sliceBuilder = new SimulationStateSliceBuilder(sourceTrackedRegions.iterator(), _violation.getPath().getFlowPath().getSimulationState());
		SimulationStateSlice slice = sliceBuilder.build();
		
		// The regions map from the same builder links source regions to their slice counterparts;
		// both the map and the slice are kept in PriorInformation.
		SimulationStateSliceBuilder.RegionsMap regionsMap = sliceBuilder.getRegionsMap();
		List<TrackedSet> trackedSets = new ArrayList<TrackedSet>();
		
		for(int i = 0; i < presentationInformation.trackedSets().size(); i++) {
			TrackedSet sourceTrackedSet = presentationInformation.trackedSets().get(i);
			Collection<Transition> sourceTransitions = UTrackedSetPresentation.getTransitions(sourceTrackedSet);
			// Sets whose transitions are null are skipped, so trackedSets can be shorter than the
			// source list, while the key still uses the source index i.
			if(sourceTransitions != null) {
				Collection<Transition> sliceTransitions = new ArrayList<Transition>(sourceTransitions);
				// Transitions are moved, not shared: the presentation set gets a copy and the
				// source set's collection is emptied in place.
				sourceTransitions.clear();
				Region sourceCauseRegion = presentationInformation.trackedSets().get(i).getCauseRegion();
				Region sliceCauseRegion = sourceCauseRegion == null ? null : regionsMap.getSliceRegion(sourceCauseRegion);
				// At a violation point, a cause region with no slice counterpart is kept as the
				// source region itself; ViolationPointInformation checks for this through
				// getSourceRegion.
				if("P".equals(presentationInformation.getPointDescription())) {
					if(sourceCauseRegion != null && sliceCauseRegion == null) {
						sliceCauseRegion = sourceCauseRegion;
					}
				}
				
				// The presentation set holds the slice counterparts of the source container, the
				// moved transitions and the key for source index i.
				trackedSets.add(UTrackedSetPresentation.createPresentationTrackedSet(regionsMap.getSliceRegions(sourceTrackedSet.getContainer()), sliceTransitions, presentationInformation.getKey(i)));
				// The cause region is set on the entry just added, even when an earlier set had no
				// transitions and was skipped.
				trackedSets.get(trackedSets.size() - 1).setCauseRegion(sliceCauseRegion);
			}
		}
		return new PriorInformation(slice, regionsMap, trackedSets);
	}

	/**
	 * The single-set case returns the container itself without copying; the multi-set case uses a
	 * HashSet, so duplicates collapse and order is not kept.
	 */
	private static Collection<Region> getAllTrackedRegions(ArrayList<TrackedSet> trackedSets) {
		if (trackedSets.size() == 1) {
			return trackedSets.get(0).getContainer();
		} else {
			Collection<Region> result = new HashSet<Region>();
			for (int i = 0; i < trackedSets.size(); i++) {
				result.addAll(trackedSets.get(i).getContainer());
			}
			return result;
		}
	}
	
	/**
	 * Each final region is traced over its own fresh copy of the transitions, because the
	 * traversal removes transitions as it uses them. Example: with A->{B} and B->{C} and final
	 * regions {C}, B->C leads to B, then A->B leads to A, which has no incoming transition, so the
	 * result is {A}.
	 */
	private static Collection<Region> getLeftHandSideTrackedSet(Collection<Transition> originalTransitions, Collection<Region> finalTrackedRegions) {
		Collection<Region> regions = new LinkedHashSet<Region>();
		for (Region region : finalTrackedRegions) {
			regions.addAll(initialTraverseTransitions(new LinkedHashSet<Transition>(originalTransitions), region));
		}
		return regions;
	}

	/**
	 * Follows transitions that write into finalTrackedRegion back to their sources. Each matching
	 * transition is removed before the remaining set is copied for the recursive walk, so every
	 * level has one transition fewer and the depth is bounded by the transition count. When no
	 * transition leads in, the final region is its own left-hand side.
	 */
	private static Collection<Region> initialTraverseTransitions(Collection<Transition> transitions, Region finalTrackedRegion) {
		Region lhsRegion = finalTrackedRegion;
		Collection<Region> finalLhsRegions = new LinkedHashSet<Region>();
		
		for (Iterator<Transition> iter = transitions.iterator(); iter.hasNext();) {
			Transition transition = iter.next();
			if (transition.targets().contains(finalTrackedRegion)) {
				Region source = transition.source();
				// A transition whose source equals the current lhsRegion is skipped, which also
				// ignores self-transitions on the final region.
				if (!source.equals(lhsRegion)) {
					iter.remove();
					// The region the recursive walk ends on replaces lhsRegion, so later
					// transitions in this loop are compared against it.
					lhsRegion = traverseTransitions(new LinkedHashSet<Transition>(transitions), lhsRegion, source, finalLhsRegions);
				}
			}
		}
		
		if (finalLhsRegions.isEmpty()) {
			finalLhsRegions.add(lhsRegion);
		}
		
		return finalLhsRegions;
	}

	/**
	 * The parameter named finalTrackedRegion receives the region the walk just came from, and
	 * lhsRegion receives the source being expanded. Each region where a chain stops is added to
	 * finalLhsRegions, and the deepest region reached is returned so the caller continues from it.
	 */
	private static Region traverseTransitions(Collection<Transition> transitions, Region finalTrackedRegion, Region lhsRegion, Collection<Region> finalLhsRegions) {
		for (Iterator<Transition> iter = transitions.iterator(); iter.hasNext();) {
			Transition transition = iter.next();
			if (transition.targets().contains(lhsRegion)) {
				Region source = transition.source();
				if (!source.equals(lhsRegion)) {
					
					// A source equal to the region just left is a two-step cycle. With A->{B} and
					// B->{A}, starting from B, the walk reaches A, sees B->A lead back to B,
					// records A and stops that branch instead of looping.
					if(source.equals(finalTrackedRegion)){
						finalLhsRegions.add(lhsRegion);
						continue;
					} 
					iter.remove();
					lhsRegion = traverseTransitions(new ArrayList<Transition>(transitions), lhsRegion, source, finalLhsRegions);
				}
			}
		}
		
		finalLhsRegions.add(lhsRegion);
		return lhsRegion;
	}

	/**
	 * At the cause element, the text is built from the regions the later element ended on, using
	 * this element's own slice and regions map.
	 */
	private final class ViolationCauseInformation extends TransitionsElementInformation {
		ViolationCauseInformation(PriorInformation priorInformation, PresentationInformation presentation) {
			super(priorInformation, presentation);
		}

		@Override
		protected String calculatePresentation(int trackedSetNumber, TransitionsElementInformation previous, TransitionsElementInformation next) {
			if (next == null) {
				return ""; //$NON-NLS-1$
			}
			
			TrackedSet trackedSet = _priorInformation._trackedSets.get(trackedSetNumber);
			
			// The next element's _aFinalTrackedRegions is already filled, because the backward
			// pass computes the later element first; a null slot yields empty text.
			return calculateTrackedVariables(trackedSetNumber, trackedSet, next._aFinalTrackedRegions[trackedSetNumber], _priorInformation);
		}
	}
 
	/**
	 * At the violation point, the walk starts from the tracked set's cause region, and every
	 * left-hand-side region is displayed as that cause region, because getFinalRegions is
	 * overridden to return it.
	 */
	private final class ViolationPointInformation extends TransitionsElementInformation {
		ViolationPointInformation(PriorInformation priorInformation, PresentationInformation presentation) {
			super(priorInformation, presentation);
		}

		@Override
		protected String calculatePresentation(int trackedSetNumber, TransitionsElementInformation previous, TransitionsElementInformation next) {
			TrackedSet trackedSet =  _priorInformation._trackedSets.get(trackedSetNumber);
			Region causeRegion = trackedSet.getCauseRegion();
			Region sourceCauseRegion = _priorInformation._regionsMap.getSourceRegion(causeRegion);
			// A cause region that maps back to no source region is recorded unchanged as the final
			// region, so the earlier element still has a starting point, but no text is shown
			// here.
			if (sourceCauseRegion == null) {
				_aFinalTrackedRegions[trackedSetNumber] = Collections.singleton(causeRegion);
				return ""; //$NON-NLS-1$
			}
			return calculateTrackedVariables(trackedSetNumber, trackedSet, Collections.singleton(sourceCauseRegion), _priorInformation);
		}
		
		@Override
		protected Collection<Region> getFinalRegions(PriorInformation previousPriorInformation, Collection<Region> trackedRegions, TrackedSet trackedSet) {
			return Collections.singleton(trackedSet.getCauseRegion());
		}
	}

	/**
	 * Ordinary elements need neighbours on both sides. The walk starts from the later element's
	 * final regions and names variables from the earlier element's slice and regions map, while
	 * the transitions come from this element's tracked set.
	 */
	private final class ViolationElementInformation extends TransitionsElementInformation {
		ViolationElementInformation(PriorInformation priorInformation, PresentationInformation presentation) {
			super(priorInformation, presentation);
		}

		@Override
		protected String calculatePresentation(int trackedSetNumber, TransitionsElementInformation previous, TransitionsElementInformation next) {
			if (previous == null || next == null) {
				return ""; //$NON-NLS-1$
			}
			
			TrackedSet trackedSet = _priorInformation._trackedSets.get(trackedSetNumber);
			
			PriorInformation priorInformation = previous._priorInformation;
			return calculateTrackedVariables(trackedSetNumber, trackedSet, next._aFinalTrackedRegions[trackedSetNumber], priorInformation);
		}
	}

	private abstract class TransitionsElementInformation extends TwoPassesPresentationProvider.ElementInformation {
		protected final PriorInformation _priorInformation;
		/**
		 * A per-set array rebuilt by each call of the public calculatePresentation and read by the
		 * earlier neighbour; it is null before the first call.
		 */
		protected Collection<Region>[] _aFinalTrackedRegions = null;

		TransitionsElementInformation(PriorInformation priorInformation, PresentationInformation presentation) {
			super(presentation);
			_priorInformation = priorInformation;
		}

		@SuppressWarnings("unchecked")
		@Override
		public final ElementPresentation calculatePresentation(TwoPassesPresentationProvider.ElementInformation previousInformation, TwoPassesPresentationProvider.ElementInformation nextInformation) {
			int trackedSetsCount = _priorInformation._trackedSets.size();
			_aFinalTrackedRegions = new Collection[trackedSetsCount];
			LinkedHashMap<String, String> trackedVariables = new LinkedHashMap<String, String>();
			// Results are keyed by the presentation key of each set index, and the LinkedHashMap
			// keeps set order. The casts require both neighbours to come from this builder.
			for (int trackedSetNumber = 0; trackedSetNumber < trackedSetsCount; trackedSetNumber++) {
				String sTrackedVariables = calculatePresentation(trackedSetNumber, (TransitionsElementInformation)previousInformation, (TransitionsElementInformation)nextInformation);
				trackedVariables.put(_presentation.getKey(trackedSetNumber), sTrackedVariables);
			}
			ElementPresentation presentation = new ElementPresentation(_presentation.getPointDescription(), trackedVariables);
			presentation.appendComments(_presentation.getAnnotations());
			return presentation;
		}

		protected abstract String calculatePresentation(int trackedSetNumber, TransitionsElementInformation previous, TransitionsElementInformation next);

		protected final String calculateTrackedVariables(int trackedSetNumber, TrackedSet trackedSet, Collection<Region> rhsRegions, PriorInformation priorInformation) {
			Collection<Transition> transitions = UTrackedSetPresentation.getTransitions(trackedSet);
			if (transitions == null) {
				Logger.INSTANCE.warn("Cannot calculate tracked variable."); //$NON-NLS-1$
				return ""; //$NON-NLS-1$
			}
			// If the walk over all transitions yields no text, it is retried once with two-way
			// transition pairs cut down to one side each, which can give the backward walk a
			// different path.
			String result = calculatePresentation(trackedSetNumber, trackedSet, rhsRegions, priorInformation, transitions);
			if (UString.isEmpty(result)) {
				return calculatePresentation(trackedSetNumber, trackedSet, rhsRegions, priorInformation, removeCircularTransitions(transitions));
			}
			return result;
		}

		/**
		 * For each pair of distinct transitions with different sources that each target the
		 * other's source, only the one met first survives. Example: with A->{B} then B->{A}, the
		 * first outer pass removes B->A; the second finds B->A already gone and keeps A->B. The
		 * input collection is not modified.
		 */
		private Collection<Transition> removeCircularTransitions(Collection<Transition> transitions) {
			Collection<Transition> result = new ArrayList<Transition>(transitions);
			for (Transition transition : transitions) {
				for (Transition transition2 : transitions) {
					if (transition != transition2 && !transition.source().equals(transition2.source()) &&
					        transition.targets().contains(transition2.source()) &&
					        transition2.targets().contains(transition.source())) {
						if (result.contains(transition)) {
							result.remove(transition2);
						}
					}
				}
			}
			return result;
		}

		private String calculatePresentation(int trackedSetNumber, TrackedSet trackedSet, Collection<Region> rhsRegions, PriorInformation priorInformation, Collection<Transition> transitions) {
			// Null rhs regions return before the try and leave this set's slot null, which makes a
			// cause or ordinary element before it return empty text too.
			if (rhsRegions == null) {
				return ""; //$NON-NLS-1$
			}
			Collection<Region> allTrackedRegions = getLeftHandSideTrackedSet(transitions, rhsRegions);
			String trackedVariables = ""; //$NON-NLS-1$
			Collection<Region> trackedRegions = allTrackedRegions;
			try {
			ReferenceCollector refCollector = createRefCollector(priorInformation._slice);
			RegionReferencesDumper dumper = new RegionReferencesDumper(refCollector, _dumper);
			
			// Left-hand-side regions are tried one at a time in walk order; the first whose slice
			// regions produce non-empty text wins.
			for (Region region : allTrackedRegions) {
				trackedRegions = Collections.singleton(region);
				Collection<Region> finalRegions = getFinalRegions(priorInformation, trackedRegions, trackedSet);
				if (finalRegions.isEmpty()) {
					continue;
				}
				trackedVariables = dumper.dumpRegions(finalRegions);
				if (trackedVariables.length() > 0) return trackedVariables;
			}
			
			// Fallback when no left-hand-side region printed anything: an rhs region is shown
			// directly if its slice counterpart belongs to this set's container.
			for (Region region : rhsRegions) {
				Region sliceRegion = priorInformation._regionsMap.getSliceRegion(region);
				if (trackedSet.getContainer().contains(sliceRegion)) {
					trackedVariables = dumper.dumpRegions(Collections.singleton(sliceRegion));
					if (trackedVariables.length() > 0) {
						trackedRegions = Collections.singleton(region);
						return trackedVariables;
					}
				}
			}
			return trackedVariables != null ? trackedVariables : ""; //$NON-NLS-1$
			} finally {
				allTrackedRegions.addAll(trackedRegions);
				_aFinalTrackedRegions[trackedSetNumber] = allTrackedRegions;
			}
		}
		
		/**
		 * The default maps a source region to its slice regions in the given prior information; an
		 * empty result makes the caller skip that region.
		 */
		protected Collection<Region> getFinalRegions(PriorInformation priorInformation, Collection<Region> trackedRegions, TrackedSet trackedSet) {
			return priorInformation._regionsMap.getSliceRegions(trackedRegions);
		}
	}

	/**
	 * Per-element snapshot of the slice, the source-to-slice regions map and the presentation
	 * tracked sets, all fixed at construction.
	 */
	private static final class PriorInformation {
		final List<TrackedSet> _trackedSets;
		final SimulationStateSlice _slice;
		final SimulationStateSliceBuilder.RegionsMap _regionsMap;

		PriorInformation(SimulationStateSlice slice, SimulationStateSliceBuilder.RegionsMap regionsMapping, List<TrackedSet> trackedSets) {
			_slice = slice;
			_regionsMap = regionsMapping;
			_trackedSets = trackedSets;
		}

		@Override
		public String toString() {
			SimulationStateSliceDumper dumper = new SimulationStateSliceDumper(new LValueDumper(true));
			return dumper.getDump(_slice, _regionsMap, new ArrayList<>());
		}
	}

}
