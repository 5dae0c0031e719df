/*
 * Renders a violation path in two passes. During the run, processElementPresentation asks the
 * builder for one ElementInformation per path element and stores it by pointer. Afterwards,
 * postRunRuleAction walks from the builder's first contrary element back through getPrevious to
 * the violation's beginning. It gives each information its earlier and later neighbours and stores
 * the resulting presentation. Each reference dumper change is mirrored into the builder, so
 * element informations print with the current dumper.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.Map;

public class TwoPassesPresentationProvider extends SimulationPresentationProvider {
	private final Map<IFlowPathElementPointer, ElementInformation> _pathElementInformations;
	private final ElementInformationBuilder _elementInformationBuilder;
	
	public TwoPassesPresentationProvider(ElementInformationBuilder elementInformationBuilder) {
		super(elementInformationBuilder._violation);
		// Sized to the flow path length, since one entry is stored per element.
		_pathElementInformations = UCollection.createHashMap(getPath().getFlowPath().getSize());
		_elementInformationBuilder = elementInformationBuilder;
	}
	
	@Override
	final protected void postRunRuleAction() throws PresentationException {
		IFlowPathElementPointer pathElement = _elementInformationBuilder.getFirstContraryElement(getPath());
		ElementInformation nextInformation = null;
		ElementInformation information = null;
		ElementInformation previousInformation = _pathElementInformations.get(pathElement);
		IFlowPathElementPointer lastElement = _violation.getBeginning();
		IReferenceDumperSwapper dumperSwapper = new BackwardDumperSwapper();
		// The loop state slides one element back per iteration. nextInformation is the one handled
		// in the previous iteration (null at the start), information belongs to the current
		// element, and previousInformation is looked up for the element before it.
		while(true) {
			final ElementInformation previous = information;
			information = previousInformation;
			nextInformation = previous;
			
			final IFlowPathElementPointer previousElement = pathElement.getPrevious();
			previousInformation = _pathElementInformations.get(previousElement);
			
			// The dumper is swapped before and after each element, and setReferenceDumper passes
			// it on to the builder, so this element's presentation is computed with the dumper set
			// for it.
			setReferenceDumper(dumperSwapper.beforeElement(pathElement, getReferenceDumper()));
			ElementPresentation presentation = information.calculatePresentation(previousInformation, nextInformation);
			setPresentation(pathElement, presentation);
			setReferenceDumper(dumperSwapper.afterElement(pathElement, getReferenceDumper()));
			
			// The walk stops after rendering the violation's beginning, which must be reachable
			// through getPrevious from the start element.
			if(lastElement.equals(pathElement)) {
				return;
			}
			pathElement = previousElement;
		}
	}
	
	@Override
	protected void setReferenceDumper(ReferenceDumper dumper) {
		super.setReferenceDumper(dumper);
		// The builder field is null until the constructor body assigns it, so a call arriving
		// earlier updates only the superclass.
		if(_elementInformationBuilder != null) {
			_elementInformationBuilder.setReferenceDumper(dumper);
		}
	}
	
	@Override
	protected void processElementPresentation(IFlowPathElementPointer pathElement, PresentationInformation presentationInformation) {
		_pathElementInformations.put(pathElement, _elementInformationBuilder.createElementInformation(presentationInformation, pathElement));
	}
	
	public static abstract class ElementInformationBuilder {
		protected ReferenceDumper _dumper = null;
		protected final IViolation _violation;
		
		protected ElementInformationBuilder(IViolation violation) {
			_violation = violation;
		}
		
		public void setReferenceDumper(ReferenceDumper dumper) {
			_dumper = dumper;
		}
		
		public abstract ElementInformation createElementInformation(PresentationInformation presentationInformation, IFlowPathElementPointer pathElement);
		
		/**
		 * The backward pass starts by default at the flow path's last element; subclasses may
		 * start elsewhere.
		 */
		public IFlowPathElementPointer getFirstContraryElement(FinishedFlowPath path) {
			return path.getFlowPath().getLastElementPointer();
		}
	}

	public static abstract class ElementInformation {
		protected final PresentationInformation _presentation;

		protected ElementInformation(PresentationInformation presentation) {
			_presentation = presentation;
		}
		
		@Override
		public String toString() {
			return _presentation.toString();
		}
		
		public abstract ElementPresentation calculatePresentation(ElementInformation previousInformation, ElementInformation nextInformation) throws PresentationException;
	}
}
