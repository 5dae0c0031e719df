/*
 * Builds a nested tree of violation element descriptors while a control flow path is visited, with
 * preVisit, an optional method visit, then postVisit for each element. A stack of lists tracks
 * call nesting: entering a method adds the current descriptor to the current list and opens a
 * child list, and exiting pops that list, attaching it as children of the call descriptor when it
 * has a source location, or splicing it into the parent list when it does not. postVisit either
 * merges the new descriptor into the previous one when both point to the same file and start line,
 * or appends it. getTopLevel unwinds any open levels and returns the root list.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.internal.FAElementDescriptorType;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.UFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builder of {@link FAViolationElementDescriptor} tree,
 * built while visiting the elements of a control flow path.
 */
public final class ElementDescriptorsBuilder extends AbstractElementDescriptorsBuilder {
	/**
	 * The first list is the top level and the last is the innermost open call; the stack always
	 * holds at least one list, since the constructor adds one and the top-level exit path replaces
	 * the stack with one.
	 */
	private LinkedList<ArrayList<FAViolationElementDescriptor>> _descriptorsStack = new LinkedList<ArrayList<FAViolationElementDescriptor>>();

	public ElementDescriptorsBuilder(IPresentationProvider presentationProvider,
			IDescriptorTypeChangeListener descriptorTypeChangeListener) {
		super(presentationProvider, descriptorTypeChangeListener);
		_descriptorsStack.addLast(new ArrayList<FAViolationElementDescriptor>());
	}

	/**
	 * Resets _bVisited so postVisit appends this descriptor unless a method visit marks it as
	 * already handled.
	 */
	public boolean preVisit(IPathElement element) {
		_bVisited = false;

		// The presentation is looked up for the inherited _pathElement, while the location
		// fallback and the descriptor use the element parameter; with no presentation, _descriptor
		// keeps its previous value.
		ElementPresentation presentation = _presentationProvider.getPresentation(_pathElement);

		if (presentation == null) {
			return true;
		}

		FAElementDescriptorType descriptorType = createDescriptorType(presentation, _pathElement);
		IControlFlowElement presentationElement = presentation.getElement();
		SourceLocation sourceLocation = null;
		if (presentationElement != null) {
			// The presentation element's location is preferred; the path element's own cfg
			// location is the fallback.
			sourceLocation = presentation.getElement().getSourceLocation();
		}
		if (sourceLocation == null) {
			sourceLocation = element.getCfgElement().getSourceLocation();
		}

		_descriptor = createDescriptor(descriptorType, element.getCfgElement(), element.getCfgElement(),
				presentation.getComments());
		if (sourceLocation != null) {
			_lastDescriptorWithSourceRange = _descriptor;
		}

		LinkedHashMap<String, String> trackedVariables = getTrackedVariables(presentation);
		// With no tracked variables, neither the properties nor the previous-variable state are
		// updated.
		if (trackedVariables.isEmpty()) {
			return true;
		}
		_descriptor.setProperties(trackedVariables);
		updatePrevious(trackedVariables);
		_bVisited = false;

		return true;
	}

	public void visit(MethodEntering methodEntering) {
		// Marks the descriptor as consumed because pushElement adds it to the list itself, so
		// postVisit must not add it again.
		_bVisited = true;
		// Entry-point methods without a source location open no level, so their inner elements
		// stay in the current list.
		if (_descriptor.getSourceLocation() == null
				&& UFlags.isEntryPoint(methodEntering.getMethodCall().getCfg().getMethod().getFlags())) {
			return;
		}
		pushElement();
	}

	public void visit(MethodExit methodExit) {
		FAElementDescriptorType type = _descriptor.getType();
		_bVisited = true;
		if (_descriptor.getSourceLocation() == null
				&& UFlags.isEntryPoint(methodExit.getMethodCall().getCfg().getMethod().getFlags())) {
			return;
		}
		Map<String, String> trackedVariables = null;
		// More than one list means a matching entering opened a child level that this exit closes.
		if (_descriptorsStack.size() > 1) {
			popChildrenElements();
			List<FAViolationElementDescriptor> current = getCurrentList();
			if (!current.isEmpty()) {
				// After the pop, the last entry is the call descriptor, or what it merged into,
				// and it absorbs this exit's type, tracked variables and comments instead of the
				// exit becoming a separate entry.
				FAViolationElementDescriptor rootElement = current.get(current.size() - 1);
				trackedVariables = rootElement.getProperties();
				updateDescriptorType(mergeDescriptorsTypes(_descriptor, rootElement), rootElement);

				mergeTrackedVariables(_descriptor, rootElement);
				rootElement.appendComments(_descriptor.getComments());
			} else {
				// With nothing left in the parent list, a kind 'N' exit is dropped, while any
				// other kind stays unvisited so postVisit appends it.
				_bVisited = type.getKind() == 'N';
			}
		} else {
			ArrayList<FAViolationElementDescriptor> current = getCurrentList();
			// An exit with no open level and a source location wraps everything collected so far
			// as its children, then restarts the stack with it as the only top-level entry.
			if (_descriptor.getSourceLocation() != null) {
				setChildren(_descriptor, current);

				_descriptor.getProperties().clear();
				_descriptorsStack = new LinkedList<ArrayList<FAViolationElementDescriptor>>();
				ArrayList<FAViolationElementDescriptor> newTop = new ArrayList<FAViolationElementDescriptor>();
				_descriptorsStack.addLast(newTop);
				newTop.add(_descriptor);
			}
		}

		// The variables of the descriptor that absorbed the exit become the baseline for the next
		// element; otherwise the baseline starts empty.
		_previousTrackedVariables = trackedVariables == null ? new LinkedHashMap<String, String>() : trackedVariables;
	}

	public void postVisit(IPathElement element) {
		List<FAViolationElementDescriptor> descriptors = getCurrentList();
		// getPrevious returns null for an empty list or a last entry with children, so descriptors
		// that already hold children are never merged into.
		FAViolationElementDescriptor previous = getPrevious();

		if (previous != null && areReferringToSame(previous, _descriptor)) {
			_descriptor = mergeDescriptors(previous, _descriptor);
			descriptors.set(descriptors.size() - 1, _descriptor);
		} else {
			FAElementDescriptorType descriptorType = _descriptor.getType();
			// The namespace is set only for a descriptor that is not merged; a merged result keeps
			// whatever mergeDescriptors gives it.
			_descriptor.setNamespace(getNamespace(element));
			// Descriptors consumed by a method visit are skipped, as are kind 'N' descriptors
			// without a source location.
			if (!_bVisited && (_descriptor.getSourceLocation() != null || descriptorType.getKind() != 'N')) {
				descriptors.add(_descriptor);
			}
		}
	}

	private String getNamespace(IPathElement element) {
		if (element != null) {
			// The package name of the method that owns the element, or null when that method has
			// no package.
			IModelPackage pack = element.getCfgElement().getCfg().getMethod().getPackage();
			return pack == null ? null : pack.getName();
		}
		return null;
	}

	@Override
	protected ArrayList<FAViolationElementDescriptor> getTopLevel() {
		// Closes every open level so children are attached or spliced the same way as on a real
		// exit.
		while (_descriptorsStack.size() > 1) {
			popChildrenElements();
		}
		return _descriptorsStack.getFirst();
	}

	@Override
	protected LinkedHashMap<String, String> mergeProperties(FAViolationElementDescriptor previous,
			FAViolationElementDescriptor last, FAElementDescriptorType mergedType) {
		// Chooses which side's variables survive a merge. A merged kind 'B' whose previous is
		// neither 'P' nor 'B' takes last's, e.g. previous 'C' gives last's; a last of kind 'C'
		// also takes last's; so does a last that has a location when previous has none; otherwise
		// previous's are kept.
		if (mergedType.getKind() == 'B' && (previous.getType().getKind() != 'P' && previous.getType().getKind() != 'B')) {
			return last.getProperties();
		}
		if (last.getType().getKind() == 'C') {
			return last.getProperties();
		}
		if (previous.getSourceLocation() == null && last.getSourceLocation() != null) {
			return last.getProperties();
		}
		return previous.getProperties();
	}

	@Override
	protected FAViolationElementDescriptor getPrevious() {
		List<FAViolationElementDescriptor> descriptors = getCurrentList();
		if (descriptors.isEmpty()) {
			return null;
		}
		FAViolationElementDescriptor previous = descriptors.get(descriptors.size() - 1);
		if (previous.getChildren().length != 0) {
			return null;
		}
		return previous;
	}

	@Override
	protected boolean shouldAddToPresentation(FAViolationElementDescriptor child) {
		// Children without an element description are left out of the presentation.
		return child.getElementDescription() != null;
	}

	private ArrayList<FAViolationElementDescriptor> getCurrentList() {
		return _descriptorsStack.getLast();
	}

	/**
	 * Pops the innermost list; pushElement always adds the call descriptor to the parent list
	 * before opening a child list, so the parent's last entry here is that call.
	 */
	private void popChildrenElements() {
		Collection<FAViolationElementDescriptor> previous = _descriptorsStack.removeLast();
		ArrayList<FAViolationElementDescriptor> current = getCurrentList();
		FAViolationElementDescriptor rootElement = current.get(current.size() - 1);
		// A call without a location cannot hold children: its kind 'N' placeholder is removed and
		// its children are spliced into the parent in order.
		if (rootElement.getSourceLocation() == null) {
			if (rootElement.getType().getKind() == 'N') {
				current.remove(current.size() - 1);
			}
			current.addAll(previous);
		} else {
			setChildren(rootElement, previous);
		}
		// After the pop, the call may sit at the same place as the entry before it and can be
		// folded into it.
		mergeMethodCallWithPrevious(getCurrentList());
	}

	private void pushElement() {
		getCurrentList().add(_descriptor);
		_descriptorsStack.addLast(new ArrayList<FAViolationElementDescriptor>());
	}

	private void mergeMethodCallWithPrevious(List<FAViolationElementDescriptor> descriptors) {
		if (descriptors.size() < 2) {
			return;
		}
		FAViolationElementDescriptor previous = descriptors.get(descriptors.size() - 2);
		FAViolationElementDescriptor descriptor = descriptors.get(descriptors.size() - 1);
		FAViolationElementDescriptor[] aChildren = descriptor.getChildren();
		if (previous.getChildren().length != 0) {
			return;
		}
		if (!areReferringToSame(previous, descriptor)) {
			return;
		}
		if (aChildren.length != 0 && !eq(previous.getSourceLocation(), descriptor.getSourceLocation())) {
			return;
		}
		descriptor = mergeDescriptors(previous, descriptor);
		descriptors.set(descriptors.size() - 2, descriptor);
		descriptors.remove(descriptors.size() - 1);
	}

	private static boolean eq(SourceLocation sourceLocation, SourceLocation sourceLocation2) {
		// A missing location on either side counts as a match here, unlike areReferringToSame,
		// where it counts as different.
		if (sourceLocation == null || sourceLocation2 == null) {
			return true;
		}
		return sourceLocation.equals(sourceLocation2);
	}

	private static boolean areReferringToSame(FAViolationElementDescriptor desc1, FAViolationElementDescriptor desc2) {
		// A descriptor without an element description matches anything, so it is always folded
		// into a neighbour.
		if (desc1.getElementDescription() == null || desc2.getElementDescription() == null) {
			return true;
		}

		SourceLocation sourceLocation1 = desc1.getSourceLocation();
		SourceLocation sourceLocation2 = desc2.getSourceLocation();

		if (sourceLocation1 == null || sourceLocation2 == null) {
			return false;
		}

		if (!sourceLocation1.getFile().equals(sourceLocation2.getFile())) {
			return false;
		}

		return sourceLocation1.getStartLine() == sourceLocation2.getStartLine();
	}
}
