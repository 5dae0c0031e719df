/*
 * Holds one element of a reported violation path: its type, the first and last control flow
 * elements it spans, child elements, attributes, ordered properties, a namespace and attached
 * comments. The source location is computed on demand from the two control flow elements, merged
 * into one range when both exist. That location feeds the line number and the default description
 * text. Subclasses can override getElementDescription to supply text when there is no source.
 * parseType rebuilds a type from the identifier string that FAElementDescriptorType produces.
 */
package com.ellelia.flowanalysis.common.core.checker.internal;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementCommentList;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FAViolationElementDescriptor implements Serializable {

  private static final long serialVersionUID = 5767716165166860896L;

  /**
   * Every childless element returns this one shared zero-length array instead of a new one on each
   * call.
   */
  private static final FAViolationElementDescriptor[] _EMPTY_DESCRIPTORS_ARRAY = new FAViolationElementDescriptor[0];

  /**
   * Shown when getElementDescription yields null, which happens when there is no source location
   * and no subclass text.
   */
  private static final String _SOURCELESS_ELEMENT_EMPTY_DESCRIPTION = "Source N/A";

  private Map<String, String> _attributes = new HashMap<String, String>();
  private List<FAViolationElementDescriptor> _childrenList = new ArrayList<FAViolationElementDescriptor>();
  private LinkedHashMap<String, String> _properties = new LinkedHashMap<String, String>();
  private String _sNamespace = null;
  private FAElementDescriptorType _type;
  private IControlFlowElement _firstElement;
  private IControlFlowElement _lastElement;
  /**
   * Final, so comments are only ever added to this list and the list is never replaced.
   */
  private final ViolationPathElementCommentList _comments = new ViolationPathElementCommentList();

  public FAViolationElementDescriptor(FAElementDescriptorType type, IControlFlowElement element,
      ViolationPathElementCommentList commentsList) {

    // First and last are the same element, so concatLocations sees two equal locations and returns
    // that location unchanged.
    this(type, element, element, commentsList);
  }

  public FAViolationElementDescriptor(FAElementDescriptorType type, IControlFlowElement firstElement,
      IControlFlowElement lastElement, ViolationPathElementCommentList commentsList) {

    _type = type;
    _firstElement = firstElement;
    _lastElement = lastElement;

    // A null list is allowed and means the element starts with no comments.
    if (commentsList != null) {
      _comments.addAll(commentsList);
    }
  }

  private static String initDescription(final SourceLocation sourceRange) {

    if (sourceRange != null) {
      return SourceUtil.getSourceReference(sourceRange);
    }
    else {
      return null;
    }
  }

  /*
   * Parses a type identifier as produced by FAElementDescriptorType.getIdentifier().
   */
  public static FAElementDescriptorType parseType(final String sIdentifier, String sThrownTypes, String sThrowingMethod) {

    boolean bImportant = false;
    // Scans left to right. '!' and 'E' only set flags, 'C' and 'P' end the scan, and other
    // characters such as '.' are skipped. Examples: "CP" gives 'B', ".C" gives 'C', and "!E" gives
    // an important 'N' that throws.
    for (int i = 0, length = sIdentifier.length(); i < length; i++) {
      final char kind = sIdentifier.charAt(i);
      switch (kind) {
      case '!':
        bImportant = true;
        break;

      case 'C':
        // 'C' and 'P' types get a false flag because their kind already makes them important.
        return new FAElementDescriptorType(false, sThrowingMethod, sThrownTypes, i + 1 == length ? 'C' : 'B');

      case 'E':
        // An identifier records only that something is thrown, so a marker value is substituted to
        // keep isThrowingException true.
        if (sThrownTypes == null) {
          sThrownTypes = "throwStatement";
        }
        break;

      case 'P':
        return new FAElementDescriptorType(false, sThrowingMethod, sThrownTypes, 'P');
      }
    }

    return new FAElementDescriptorType(bImportant, sThrowingMethod, sThrownTypes, 'N');
  }

  public void appendChild(FAViolationElementDescriptor child) {

    _childrenList.add(child);
  }

  public Map<String, String> getAttributes() {

    return _attributes;
  }

  public final FAViolationElementDescriptor[] getChildren() {

    // Each call with children returns a new array, so changing the array does not change this
    // element's list.
    return _childrenList.size() <= 0
        ? _EMPTY_DESCRIPTORS_ARRAY
        : _childrenList.toArray(new FAViolationElementDescriptor[_childrenList.size()]);
  }

  public final String getDescriptionPresentation() {

    final SourceLocation source = getSourceLocation();
    final String sDescription = getPresentationElementDescription();
    // With a location, the file name and start line annotate the description; without one, the
    // plain description is returned.
    return source == null ? sDescription : SourceUtil.annotateSourceRange(source.getFile().getName(), getLine(), sDescription);
  }

  public String getElementDescription() {

    // By default the description is the location's source reference, or null when there is no
    // location.
    return UString.weakIntern(initDescription(getSourceLocation()));
  }

  public FAElementDescriptorType getType() {

    return _type;
  }

  public String getNamespace() {

    return _sNamespace;
  }

  public final String getPresentationElementDescription() {

    final String sElementDescription = getElementDescription();
    return sElementDescription != null ? sElementDescription : _SOURCELESS_ELEMENT_EMPTY_DESCRIPTION;
  }

  public LinkedHashMap<String, String> getProperties() {

    return _properties;
  }

  public IControlFlowElement getFirstElement() {

    return _firstElement;
  }

  public IControlFlowElement getLastElement() {

    return _lastElement;
  }

  public ViolationPathElementCommentList getComments() {

    return _comments;
  }

  public void appendComment(ViolationPathElementComment comment) {

    _comments.add(comment);
  }

  public void appendComments(ViolationPathElementCommentList asComments) {

    _comments.addAll(asComments);
  }

  public void setChildren(FAViolationElementDescriptor[] aChildren) {

    // A non-empty array replaces the list with a new copy. A null or empty array clears the
    // current list in place.
    if ((aChildren != null && aChildren.length > 0)) {
      final List<FAViolationElementDescriptor> newChildren = new ArrayList<FAViolationElementDescriptor>();
      newChildren.addAll(Arrays.asList(aChildren));
      _childrenList = newChildren;
    }
    else {
      _childrenList.clear();
    }
  }

  public void setNamespace(final String namespace) {

    _sNamespace = namespace;
  }

  public void setProperties(LinkedHashMap<String, String> properties) {

    // Stores the given map itself, so later changes made through getProperties affect that same
    // map.
    _properties = properties;
  }

  public void setType(FAElementDescriptorType type) {

    _type = type;
  }

  public SourceLocation getSourceLocation() {

    // If either end is missing, the other end's location is used; with both missing, the result is
    // null.
    if (_firstElement == null && _lastElement == null) {
      return null;
    }
    else if (_firstElement == null) {
      return _lastElement.getSourceLocation();
    }
    else if (_lastElement == null) {
      return _firstElement.getSourceLocation();
    }
    SourceLocation firstLocation = _firstElement.getSourceLocation();
    SourceLocation lastLocation = _lastElement.getSourceLocation();

    return concatLocations(firstLocation, lastLocation);
  }

  /**
   * Returns the smallest range covering both locations: the earliest start and the latest end. On
   * a shared start line it takes the smaller offset, and on a shared end line the larger one.
   * Example: 10:4–12:8 with 11:0–12:15 gives 10:4–12:15.
   */
  public static SourceLocation concatLocations(SourceLocation location, SourceLocation location2) {

    if (location == null) {
      return location2;
    }
    else if (location2 == null || location.equals(location2)) {
      return location;
    }
    else {
      final int startLine;
      final int startOffset;
      if (location.getStartLine() > location2.getStartLine()) {
        startLine = location2.getStartLine();
        startOffset = location2.getStartLineOffset();
      }
      else if (location.getStartLine() < location2.getStartLine()) {
        startLine = location.getStartLine();
        startOffset = location.getStartLineOffset();
      }
      else {
        startLine = location2.getStartLine();
        startOffset = Math.min(location2.getStartLineOffset(), location.getStartLineOffset());
      }
      final int endLine;
      final int endOffset;
      if (location.getEndLine() > location2.getEndLine()) {
        endLine = location.getEndLine();
        endOffset = location.getEndLineOffset();
      }
      else if (location.getEndLine() < location2.getEndLine()) {
        endLine = location2.getEndLine();
        endOffset = location2.getEndLineOffset();
      }
      else {
        endLine = location2.getEndLine();
        endOffset = Math.max(location2.getEndLineOffset(), location.getEndLineOffset());
      }

      final String encoding;
      if (location.getEncoding() != null) {
        encoding = location.getEncoding();
      }
      else {
        encoding = location2.getEncoding();
      }
      // The file always comes from the first location; the encoding does too unless it is null.
      return new SourceLocation(location.getFile(), encoding, startLine, startOffset, endLine, endOffset);
    }
  }

  public int getLine() {

    final SourceLocation location = getSourceLocation();
    // -1 stands for "no location", since a real start line is never negative.
    return location == null ? -1 : location.getStartLine();
  }

  @Override
  public String toString() {

    return getElementDescription() + " " + getProperties() + " " + getType();
  }

}
