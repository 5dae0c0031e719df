/*
 * Marks each element of a violation path for display: "C" for the cause, "P" for the point, "CP"
 * when no cause was found before the end, "!" for important points, "N" otherwise, and an empty
 * marker for elements without a source location. getPresentation keeps state in _bPassedCause, so
 * it must be called in path order from the first element. Comments for important points are merged
 * into _comments at construction, with their tmp numbers renumbered in order of first use.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementCommentList;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PredefinedPresentationProvider extends AbstractPresentationProvider {

  /**
   * Set once the cause (or "CP") has been emitted; from then on only "P", "!" or "N" can be
   * produced.
   */
  protected boolean _bPassedCause = false;
  
  /**
   * Element numbers marked "!"; also decides which important-point comments are kept, so it must
   * be non-null whenever those comments are given.
   */
  protected Set<Integer> _importantPathPoints = null;
  
  /**
   * When null, the first element with a source location is taken as the cause.
   */
  protected IPathElement _causeElement = null;
  
  /**
   * Last element of a path with not null source location
   */
  private IFlowPathElementPointer _lastElementWithSource = null;
  
  /**
   * Per-element comments keyed by element number; never null after construction.
   */
  protected ViolationPathComments _comments = null;
  
  /**
   * When true, the "C" and "P" markers are swapped.
   */
  private final boolean _bInvertCauseAndPoint;
  
  public PredefinedPresentationProvider(IViolation violation,
                                        Set<Integer> importantPathPoints, 
                                        IPathElement causeElement) {
    this(violation, importantPathPoints, causeElement, null, null, false, false);
  }
  
  public PredefinedPresentationProvider(IViolation violation,
                                        Set<Integer> importantPathPoints, 
                                        IPathElement causeElement, 
                                        ViolationPathComments comments,
                                        ViolationPathComments importantPointComments) {
    this(violation, importantPathPoints, causeElement, comments, importantPointComments, false, false);
  }
  
  public PredefinedPresentationProvider(IViolation violation,
                                        Set<Integer> importantPathPoints, 
                                        IPathElement causeElement, 
                                        ViolationPathComments comments,
                                        ViolationPathComments importantPointComments,
                                        boolean bInvertCauseAndPoint) {
    this(violation, importantPathPoints, causeElement, comments, importantPointComments, bInvertCauseAndPoint, false);
  }
  
  public PredefinedPresentationProvider(IViolation violation,
                                        Set<Integer> importantPathPoints, 
                                        IPathElement causeElement, 
                                        ViolationPathComments comments,
                                        ViolationPathComments importantPointComments,
                                        boolean bInvertCauseAndPoint,
                                        boolean bUseLastElementWithSource)
  {
    // The last element with a source is computed only when requested; otherwise isLastElement
    // relies on hasNext alone.
    super(violation.getPath());
    
    _importantPathPoints = importantPathPoints;
    _causeElement = causeElement;
    if (comments == null)
      _comments = new ViolationPathComments();
    else
      _comments = comments;
    
    validateComments(importantPointComments);
    _bInvertCauseAndPoint = bInvertCauseAndPoint;
    
    if (bUseLastElementWithSource)
      _lastElementWithSource = calculateLastElementWithSource(violation.getPath().getFlowPath());
  }

  /**
   * Turns "$tmp_N" into "tmp$N", then renumbers every N in order of first appearance, sharing the
   * map across comments. With an empty map, "tmp$7, tmp$3, tmp$7" becomes "tmp$0, tmp$1, tmp$0".
   */
  private String makeTempSubstitutions(Map<Integer, Integer> tempSubsitutions,
      String sComment) {
    if (sComment == null)
      return sComment;
    
    sComment = sComment.replaceAll("\\$tmp_", "tmp\\$");
    String patternString1 = "tmp\\$([\\d]+)"; //$NON-NLS-1$
    Pattern pattern = Pattern.compile(patternString1);
    Matcher matcher = pattern.matcher(sComment);
    StringBuilder builder = new StringBuilder();
    int index = 0;
    while (matcher.find()) {
      int value = Integer.parseInt(matcher.group(1));
      Integer mappedValue = tempSubsitutions.get(value);
      // A number not yet mapped gets the next free index, equal to the map's current size.
      if (mappedValue == null)
        mappedValue = tempSubsitutions.size();
      
      tempSubsitutions.put(value, mappedValue);
      // Copies the text up to the digits and writes the mapped number in their place.
      builder.append(sComment.substring(index, matcher.start(1)));
      builder.append(mappedValue);
      index = matcher.end(1);
    }
    builder.append(sComment.substring(index));
    
    return builder.toString();
  }

  private void validateComments(ViolationPathComments importantPointComments) {
    if (importantPointComments != null) {
      Map<Integer, Integer> tempSubsitutions = new HashMap<Integer, Integer>();
      
      // Element numbers are sorted so the renumbering follows path order.
      SortedSet<Integer> sortedSet = new TreeSet<Integer>();
      sortedSet.addAll(importantPointComments.keySet());
      for (Integer element : sortedSet) {
        if (_importantPathPoints.contains(element)) {
            ViolationPathElementCommentList list = importantPointComments.get(element);
            for (ViolationPathElementComment comment : list) {
              _comments.append(
                  element, new ViolationPathElementComment(makeTempSubstitutions(
                      tempSubsitutions, comment.getMessage()), comment.getKind()));
          }
        }
      }
    }
  }
  
  protected boolean lastElementShouldBeSetAsPoint() {
    return true;
  }
  
  public ElementPresentation getPresentation(
      IFlowPathElementPointer pathElementPtr) {
    String sPresentation = "N";  //$NON-NLS-1$
    
    IPathElement pathElement = pathElementPtr.getPathElement();
    // Elements without a source location get an empty marker and no comments.
    if (pathElement.getCfgElement().getSourceLocation() == null)
      return new ElementPresentation(sPresentation, "");  //$NON-NLS-1$
    
    // Reaching the final element without having met the cause marks it as both cause and point.
    if (!_bPassedCause && !pathElementPtr.hasNext()) {
      sPresentation = "CP";  //$NON-NLS-1$
      _bPassedCause = true;
    } else if (!_bPassedCause) {
      // With no cause element given, the first sourced element becomes the cause.
      if (_causeElement == null || _causeElement.equals(pathElement)) {
        sPresentation = _bInvertCauseAndPoint ? "P" : "C"; //$NON-NLS-1$  //$NON-NLS-2$
        _bPassedCause = true;
      }
    } else if (lastElementShouldBeSetAsPoint() && isLastElement(pathElementPtr)) {
      // After the cause, the last element, or the last one with a source, gets the point marker.
      sPresentation = _bInvertCauseAndPoint ? "C" : "P";  //$NON-NLS-1$//$NON-NLS-2$
    } else if ((_importantPathPoints != null) &&
                     (_importantPathPoints.contains(pathElementPtr.getElementNumber()))) {
      // Important points are marked only if none of the markers above applies.
      sPresentation = "!";  //$NON-NLS-1$
    }
    
    ElementPresentation result = new ElementPresentation(sPresentation, ""); //$NON-NLS-1$
    
    if (_comments != null) {
      // Comments are attached by element number, whatever marker was chosen.
      result.appendComments(_comments.get(Integer.valueOf(pathElementPtr.getElementNumber())));
    }
    
    return result;
  }
  
  protected boolean isLastElement(IFlowPathElementPointer pathElementPtr) {
    return !pathElementPtr.hasNext() || pathElementPtr.equals(_lastElementWithSource);
  }

  /**
   * Nothing is precomputed; markers are computed one by one in getPresentation.
   */
  @Override
  protected void calculatePresentations0() throws PresentationException {
  }
  
  /**
   * Walks back from the last pointer to the nearest element with a source location; returns null
   * if there is none.
   */
  private static IFlowPathElementPointer calculateLastElementWithSource(FlowPath path) {
    IFlowPathElementPointer ptr = path.getLastElementPointer();
    while(ptr != null && ptr.getPathElement().getCfgElement().getSourceLocation() == null) {
      ptr = ptr.getPrevious();
    }
    
    return ptr;
  }

}
