package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;

public class ViolationPathDescriptorsBuilder {

  /**
   * Uses no type-change listener; the three-argument overload does the work.
   */
  public static FAViolationElementDescriptor[] createPathDescriptors(FlowPath fp, IPresentationProvider presentationProvider) throws PresentationException {
    return createPathDescriptors(fp, presentationProvider, null);
  }

  public static FAViolationElementDescriptor[] createPathDescriptors(FlowPath fp, IPresentationProvider presentationProvider, IDescriptorTypeChangeListener descriptorTypeChangeListener) throws PresentationException {
    IFlowPathElementPointer pathElement = fp.getFirstElementPointer();
    AbstractElementDescriptorsBuilder visitor = EngineInitializer.getLanguageFactory().getElementsDescriptorBuilder(presentationProvider, descriptorTypeChangeListener, fp);

    new PathTraversor(pathElement, visitor).traversePath();
    FAViolationElementDescriptor[] aDescriptors = visitor.getResult();
    // The check's boolean result is ignored; only a PresentationException it throws leaves this
    // method, so a mixed array never reaches the caller.
    if (!checkDescriptors(aDescriptors)) {
    }
    return aDescriptors;
  }

  private static final String _SOURCELESS_DESCRIPTOR_DETECTED = "Element descriptor of sourceless violation detected."; //$NON-NLS-1$

  /**
   * Check if descriptors array doesn't contain single node with reference instead of sources or both.
   * Method returns true if all entries in array represent sources, false if all entries represent references. An exception is
   * thrown in other cases.
   */
  public static boolean checkDescriptors(FAViolationElementDescriptor[] aDescriptors) throws PresentationException {
    // Tracks whether references (no source location and no description) or sourceful descriptors
    // have been seen so far at this level.
    boolean bSourcelessExists = false;
    boolean bWithSourceExists = false;
    for (int i = 0; i < aDescriptors.length; i++) {
      FAViolationElementDescriptor desc = aDescriptors[i];
      if (desc.getSourceLocation() == null && desc.getElementDescription() == null) {
        // this is sourceless descriptor (a reference)
        if (bWithSourceExists) {
          throw new PresentationException(_SOURCELESS_DESCRIPTOR_DETECTED);
        }
        bSourcelessExists = true;
      }
      else {
        // there is a sourceful node
        bWithSourceExists = true;
      }
      // check if subnodes contain sourceless elements
      FAViolationElementDescriptor[] aChildren = desc.getChildren();
      if (aChildren.length > 0) {
        // Children are checked recursively and must agree with whether this level has seen a
        // sourceful entry; an empty child array skips the check.
        boolean bChildrenCheckResult = checkDescriptors(aChildren);
        if (bChildrenCheckResult != bWithSourceExists) {
          // sources and references are mixed in same level of array: sourceless element found
          throw new PresentationException(_SOURCELESS_DESCRIPTOR_DETECTED);
        }
      }
    }
    // An empty array returns false, the same as an all-reference array.
    return bWithSourceExists;
  }
  
  /**
   * Walks a flow path from its first pointer and feeds each element to the descriptor builder.
   */
  private static class PathTraversor {

    private IFlowPathElementPointer _firstPathElement = null;
    private AbstractElementDescriptorsBuilder _visitor = null;
    private OneElementChecker _checker = null;
    
    public PathTraversor(IFlowPathElementPointer firstPathElement, AbstractElementDescriptorsBuilder visitor) {
      _checker = new OneElementChecker(visitor);
      _visitor = visitor;
      _firstPathElement = firstPathElement;
    }
    
    /**
     * May throw runtime exceptions thrown by processed elements.
     */
     public void traversePath() {
       IFlowPathIterator iterator = _firstPathElement.iterator();
       while (iterator.hasNext()) {
         IPathElement element = iterator.next();
         // The pointer must be set before visiting so the builder knows which path position the
         // visited element belongs to.
         _visitor.setFlowElement(iterator.getPointerToLastReturned());
         _checker.visit(element);
       }
     }

  }

}
