/*
 * Renders a violation path as text into a StringBuilder. Each element goes on its own line: its
 * type identifier, indentation by hierarchy level, then its description. Properties and comments
 * are appended to the current line after " // " separators. Each line is written with a leading
 * newline, and dump() strips the first one. Subclasses can change the indentation unit and the
 * newline string.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.core.checker.internal.FAElementDescriptorType;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementCommentList;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;

import java.util.Map;

public class FAViolationDescriptorDumper
{

  ////////////////////////////////////////////////////////////////////////////////
  // FIELDS

  protected Map<String,String> _trackedVariablesMessages;
  /**
   * This builder is either supplied by the caller or shared with them, and every add method
   * appends to it.
   */
  private StringBuilder _sbResult = null;

////////////////////////////////////////////////////////////////////////////////
// Constructor

  public FAViolationDescriptorDumper(final StringBuilder sb)
  {
    _sbResult = sb;
  }

  public FAViolationDescriptorDumper(final StringBuilder sb, final Map<String,String> trackedVariablesMessages)
  {
    this(sb);
    _trackedVariablesMessages = trackedVariablesMessages;
  }

////////////////////////////////////////////////////////////////////////////////

  public String getElementDescription(FAViolationElementDescriptor descriptor)
  {
    // element description
    StringBuilder result = new StringBuilder(descriptor.getDescriptionPresentation());

    // thrown types are patched here
    FAElementDescriptorType type = descriptor.getType();
    String sThrownTypes = type.getThrownTypes();
    // The thrown-types suffix is added unless the value is null or "throwStatement", giving output
    // such as "desc // m() throws: E".
    if (sThrownTypes != null && !"throwStatement".equals(sThrownTypes))
    {
      result.append(" // ").append(type.getThrowingMethodPresentation());
      result.append("()").append(" throws: ").append(sThrownTypes);
    }

    return result.toString();
  }

  protected void appendTypeDescriptor(final IFlowAnalysisPathElement.Type elementType)
  {
    final String sIdentifier = elementType.getIdentifier();
    _sbResult.append(sIdentifier);
    // A one-letter identifier is padded with a space so that it takes two columns.
    if (sIdentifier.length()==1)
      _sbResult.append(" ");
  }

  public void addViolationElement(final int hierarchyLevel,
    final IFlowAnalysisPathElement.Type elementType, final String sDescription)
  {
    // Each element starts with a newline rather than ending with one, which is why dump removes
    // one leading newline.
    _sbResult.append(getNewlineString());
    appendTypeDescriptor(elementType);
    appendLevelOffset(hierarchyLevel);
    _sbResult.append(sDescription);
  }

  public void addViolationElementProperty(final String sName, final String sValue)
  {
    _sbResult.append(" // ").append(sName).append(": ").append(sValue);
  }

  public void addViolationElementComments(final int hierarchyLevel, final ViolationPathElementCommentList comments)
  {
    StringBuilder sbComment = new StringBuilder();
    for (ViolationPathElementComment comment : comments)
    {
      // Comment messages are joined with " // ". When the list is empty or yields no text, the
      // line is left unchanged.
      if (sbComment.length() > 0)
        sbComment.append(" // ");

      sbComment.append(comment.getMessage());
    }

    if (sbComment.length()>0)
      _sbResult.append(" // ").append(sbComment.toString());
  }

  public String dump()
  {
    int len = _sbResult.length();
    int newLineLen = getNewlineString().length();

    // For example, a builder holding a newline followed by "P    x" returns "P    x". A builder no
    // longer than one newline returns "". The first newline-length characters are cut whatever
    // they are.
    if (len > newLineLen)
      return _sbResult.substring(newLineLen);

    return "";
  }

  protected String getLevelOffsetString()
  {
    return "   ";
  }

  protected String getNewlineString()
  {
    return IStringConstants.LINE_SEPARATOR;
  }

  protected StringBuilder getBuilder()
  {
    return _sbResult;
  }

  protected final void appendLevelOffset(final int level)
  {
    // The loop runs level+1 times, so level 0 indents three spaces and level 2 indents nine.
    for (int i = 0; i <= level; i++)
      _sbResult.append(getLevelOffsetString());
  }
}
