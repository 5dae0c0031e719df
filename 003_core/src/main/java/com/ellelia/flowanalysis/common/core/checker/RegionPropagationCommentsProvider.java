package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PresentationProviderDecorator;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.HashSet;
import java.util.Set;

/**
 * Presentation provider decorator which adds region propagation comments and
 * tracked variable messages to path elements.
 */
public class RegionPropagationCommentsProvider extends PresentationProviderDecorator {

  /** Region to name assignment map. */
  private RegionPropagationComments _regNames;

  /** tracked variable messages collection. */
  private String[] _aTrackedVariableMessages;

  /** Elements with comments. */
  private Set<IControlFlowElement> _setOfElementsWithComments = new HashSet<IControlFlowElement>();

  /**
   * Creates an simple presentation provider decorator.
   *
   * @param regNames  for propagation points validation/reporting.
   * @param aTrackedVariableMessages tracked variable message formats.
   * @param decorated a presentation provider to decorate.
   */
  public RegionPropagationCommentsProvider(RegionPropagationComments regNames, String[] aTrackedVariableMessages, IPresentationProvider decorated) {
    super(decorated);

    _regNames = regNames;
    _aTrackedVariableMessages = aTrackedVariableMessages;
  }


  //////////
  // Helper methods section
  // //
  private ElementPresentation convertToImportantPoint(ElementPresentation presentation) {
    // The "!" description marks the element as an important propagation point.
    return new ElementPresentation("!", presentation.getTrackedVariables(), presentation.bShowExceptions(), presentation.getElement()); //$NON-NLS-1$
  }

  private boolean isSuitableForComment(String name) {
    // Text that contains "==" or ";" reads as code rather than as a variable name, so it is not
    // put into a message.
    if (!name.contains("==") && !name.contains(";") && !name.equals("")) { //$NON-NLS-1$ 
      return true;
    }
    return false;
  }

  //////////
  // IPresentationProvider interface
  // //
  @Override
  public String getCauseMessage(IViolation violation) {
    // Special case: no propagation comments and the cause is a scope start.
    if (RegionPropagationComments.EMPTY.equals(_regNames) &&
        ((RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation) violation).
            getCauseElementPointer().getPathElement() instanceof IScopeStart)
    {
      return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_START_POINT;
    }
    return super.getCauseMessage(violation);
  }

  /**
   * Returns a presentation for the given position.
   *
   * @param flowPathElementPointer position to present.
   * @return a presentation to describe the position.
   */
  @Override
  public ElementPresentation getPresentation(IFlowPathElementPointer flowPathElementPointer) {

    ElementPresentation presentation = super.getPresentation(flowPathElementPointer);
    IPathElement pathElement = flowPathElementPointer.getPathElement();

    boolean bElementContainsSourceLocation = pathElement.getCfgElement().getSourceLocation() != null;

    String sVarName = null;
    String sPresentation = presentation.getPointDescription();

    int trackedVariableMessageIndex = 0;
    String pathElementComment = "";
    boolean bIsImportantPoint = false;

    RegionPropagationComments.CommentInfo commentInfo = _regNames.getCommentInfoForElement(flowPathElementPointer);
    // Elements without a source location get no propagation comment, but can still receive the
    // cause or point name.
    if (bElementContainsSourceLocation && commentInfo != null) {
      trackedVariableMessageIndex = commentInfo.getTrackedVariableMessageIdx();
      pathElementComment = commentInfo.getPathElementMessage();
      bIsImportantPoint = commentInfo.isImportantElement();
    }

    // An out-of-range message index falls back to the first format, so the message array must not
    // be empty.
    int idx = trackedVariableMessageIndex < _aTrackedVariableMessages.length ?
        trackedVariableMessageIndex : 0;

    String sMessage = null;

    // Cause and point markers take priority over any propagation comment for the element.
    if (sPresentation.equals("C")) { //$NON-NLS-1$ 
      sVarName = _regNames.getCauseRegionName();
    } else if (sPresentation.equals("P") || sPresentation.equals("CP")) { //$NON-NLS-1$ //$NON-NLS-2$ 
      sVarName = _regNames.getPointRegionName();
      // A custom point message replaces the formatted tracked-variable message. It may be null.
      sMessage = _regNames.getCustomPointMessage();
    } else if (!pathElementComment.equals("")) { //$NON-NLS-1$ 
      sVarName = pathElementComment;
      presentation = bIsImportantPoint ?
          convertToImportantPoint(presentation) :
          presentation;
    }

    if (shouldCreateTrackedVariableComment(sVarName, pathElement)) {
      // Every commented element is recorded here, and the MethodExit check below reads this set.
      // The check for a MethodExit adds the element, and this line adds it again.
      _setOfElementsWithComments.add(pathElement.getCfgElement());

      if (sMessage == null){
        sMessage = UFormat.format(_aTrackedVariableMessages[idx], new Object[] { sVarName });
      }

      presentation.appendComment(sMessage);
    }

    return presentation;
  }

  private boolean shouldCreateTrackedVariableComment(String sVarName, IPathElement element) {
    if (sVarName == null ||
      !isSuitableForComment(sVarName))
    {
      return false;
    }

    // method exits are commented only once per CFG element
    if (element instanceof MethodExit) {
      // Set.add returns false for a second visit, so a repeated method exit gets no duplicate
      // comment.
      if (!_setOfElementsWithComments.add(element.getCfgElement())) {
        return false;
      }
    }

    return true;
  }
}
