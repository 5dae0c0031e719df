/*
 * Represents one flow-analysis warning together with its main and cause locations, messages, cause
 * and point path elements, tracked-variable messages and a tree of element descriptors. Both
 * constructors end in the second one. The first turns a single tracked-variables string into a
 * map, and the second escapes the error message and stores everything as given. Only the attribute
 * bag can change after construction, through appendAttribute. Equality checks the id, language,
 * message, rule, main location, cause and point elements and the descriptor arrays, while the hash
 * uses only the id. A static finder walks the descriptor tree for the first descriptor of a wanted
 * kind.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.checker.internal.FASimpleDescriptorDumper;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents valid Flow Analysis warning, which can have one of two forms:
 * <ul>
 * <li> just one element, described by FAViolationElementDescriptor
 * <li> tree structure, described by nested FAViolationElementDescriptors arrays
 * </ul>
 * @see FAViolationElementDescriptor
 */
public class FAViolation
  implements Serializable
{
  /**
   * A fixed serialVersionUID keeps the serialized form stable across recompiles, as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = -6035191445044910954L;

  // location where violation occurred
  private final FAViolationElementDescriptor _sourceLocationDescriptor;

  // location where violation occurred cause
  private final FAViolationElementDescriptor _causeLocationDescriptor;

  // Flow Analysis error message
  private final String _sErrorMessage;

  // cause message
  private final String _sCauseMessage;

  // point message
  private final String _sPointMessage;

  // namespace which is violation location
  private final String _sNamespace;

  /**
   * The language id is part of equality and must be non-null on the receiving side, because
   * areViolationsEqual calls equals on it.
   */
  private final String _sLanguageId;
  /**
   * The analyzer id is stored and returned but plays no part in equality.
   */
  private final String _sAnalyzerId;

  // attributes bag
  private final Map<String,String> _attributes;

  // unique id of violation
  private final int _id;

  // tree kind structure of violations
  private final FAViolationElementDescriptor[] _aDescriptors;

  // rule id
  private final String _ruleId;

  /**
   * The cause and point path elements are compared in areViolationsEqual through UObject.equals.
   */
  private final IPathElement _causeElement;
  private final IPathElement _pointElement;

  /**
   * This holds either a one-entry map built from a tracked-variables string or the rule
   * descriptor's map, and it is handed to each dumper that getDescriptorDumper creates.
   */
  private final Map<String,String> _trackedVariablesMessagesMap;

  /**
   * The path size and path dump are only stored and returned; they do not affect equality.
   */
  private final int _pathSize;
  private final String _pathDump;

  /**
   * This constructor turns the tracked-variables string into a map through toTrackedVarsMap and
   * then delegates.
   */
  public FAViolation(
    FAViolationElementDescriptor locationDescriptor, int id,
    String sLanguageId, String sAnalyzerId, String ruleId, IRuleDescriptor ruleDescriptor,
    FAViolationElementDescriptor causeSourceLocationDescriptor,
    String sErrorMessage,
    String sCauseMessage,
    String sPointMessage,
    String trackedVariablesMessage,
    FAViolationElementDescriptor[] aDescriptors,
    String sNamespace,
    IPathElement causeElement,
    IPathElement pointElement,
    int pathSize, String pathDump)
  {
    this(   locationDescriptor,
            id,
            sLanguageId,
            sAnalyzerId,
            ruleId,
            ruleDescriptor,
            causeSourceLocationDescriptor,
            sErrorMessage,
            sCauseMessage,
            sPointMessage,
            toTrackedVarsMap(trackedVariablesMessage, ruleDescriptor),
            aDescriptors,
            sNamespace,
            causeElement,
            pointElement,
            pathSize, pathDump);
  }

  /**
   * A non-null message becomes a LinkedHashMap with the single key "Tracked variables". A null
   * message falls back to the rule descriptor's map, so ruleDescriptor must be non-null in that
   * case.
   */
  private static Map<String,String> toTrackedVarsMap(final String trackedVariablesMessage, final IRuleDescriptor ruleDescriptor)
  {
    final Map<String,String> result;
    if ( trackedVariablesMessage != null )
    {
      result = new LinkedHashMap<String,String>();
      result.put("Tracked variables", trackedVariablesMessage);
    }
    else
    {
      result = ruleDescriptor.getTrackedVariablesMessages();
    }
    return result;
  }

  public FAViolation(
    FAViolationElementDescriptor locationDescriptor,
    int id,
    String sLanguageId, String sAnalyzerId,
    String ruleId, IRuleDescriptor ruleDescriptor,
    FAViolationElementDescriptor causeSourceLocationDescriptor,
    String errorMessage,
    String causeMessage,
    String pointMessage,
    Map<String,String> trackedVariablesMessages,
    FAViolationElementDescriptor[] elementDescriptors,
    String sNamespace,
    IPathElement causeElement,
    IPathElement pointElement,
    int pathSize,
    String pathDump)
  {
    _sourceLocationDescriptor = locationDescriptor;
    // Only the error message goes through escape; the cause and point messages are stored exactly
    // as passed.
    _sErrorMessage = escape(errorMessage);
    _sLanguageId = sLanguageId;
    _sAnalyzerId = sAnalyzerId;
    // Each violation starts with its own empty attribute map, and appendAttribute is the only
    // method here that fills it.
    _attributes = new HashMap<>();
    _id = id;
    _ruleId = ruleId;
    _aDescriptors = elementDescriptors;
    _causeLocationDescriptor = causeSourceLocationDescriptor;
    _sCauseMessage = causeMessage;
    _sPointMessage = pointMessage;
    _sNamespace = sNamespace;
    _causeElement = causeElement;
    _pointElement = pointElement;
    _trackedVariablesMessagesMap = trackedVariablesMessages;
    _pathSize = pathSize;
    _pathDump = pathDump;
  }

////////////////////////////////////////////////////////////////////////////////
// *** DATA WRAPPERS ***
////////////////////////////////////////////////////////////////////////////////

  public String getMessage() { return _sErrorMessage; }
  public String getAnalyzerId () { return _sAnalyzerId; }
  public String getLanguageId () { return _sLanguageId; }

  /**
   * Returns descriptor with main (starting) location of this FAViolation.
   */
  public FAViolationElementDescriptor getSourceLocationDescriptor()
  {
    return _sourceLocationDescriptor;
  }

  /**
   * Returns main (starting) location of this FAViolation.
   */
  public SourceLocation getSourceLocation()
  { return _sourceLocationDescriptor.getSourceLocation(); }

  /**
   * Returns namespace which is violation location
   */
  public String getNamespace() { return _sNamespace; }

////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the value of the named FAViolation attribute.
   */
  public String getAttribute (String sName)
  {
    // This returns null for a name that was never appended.
    return _attributes.get(sName);
  }

  /**
   * see getAttribute documentation
   */
  public Map<String,String> getAttributes()
  {
    // The field itself is returned, so changes made by callers change this violation's attributes.
    return _attributes;
  }

  /**
   * see getAttribute documentation
   */
  public void appendAttribute (String sName,String sValue)
  {
    // Values are concatenated with no separator: appending "a" and then "b" under the same name
    // stores "ab".
    String sOldValue = getAttribute(sName);
    String sNewValue = (sOldValue==null) ? sValue : sOldValue+sValue;
    _attributes.put(sName,sNewValue);
  }

////////////////////////////////////////////////////////////////////////////////

  /** return unique id of violation */
  public final int getId() { return _id; }

////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns array of FAViolationElementDescriptor
   * containing valid elements
   */
  public final FAViolationElementDescriptor[] getElementDescriptors()
  {
    return _aDescriptors;
  }

  public String getRuleId()
  { return _ruleId; }

  public final String getCauseMessage()
  { return _sCauseMessage; }

  public final String getPointMessage()
  { return _sPointMessage; }

  /**
   * Returns descriptor with location cause of this FAViolation.
   */
  public FAViolationElementDescriptor getCauseLocationDescriptor()
  {
    return _causeLocationDescriptor;
  }

  /**
   * This returns null when no cause descriptor was supplied.
   */
  public final SourceLocation getCauseLocation()
  { return _causeLocationDescriptor != null
    ? _causeLocationDescriptor.getSourceLocation() : null; }

  public final IPathElement getCauseElement() { return _causeElement; }
  public final IPathElement getPointElement() { return _pointElement; }

  public FAViolationDescriptorDumper getDescriptorDumper()
  {
    // A new dumper is built on the tracked-variables map on every call.
    return new FASimpleDescriptorDumper(_trackedVariablesMessagesMap);
  }

////////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean equals(Object obj)
  {
    // The class must match FAViolation exactly, so any subclass instance passed as obj is unequal.
    if (obj==this)
      return true;
    else if (obj==null)
      return false;
    else if (!FAViolation.class.equals(obj.getClass()))
      return false;

    FAViolation violation = (FAViolation)obj;
    return areViolationsEqual(violation);
  }

  /**
   * The id is compared first and the descriptor trees last. The language id and message are
   * compared with equals on this instance's values, while the rule and path elements go through
   * UObject.equals.
   */
  protected boolean areViolationsEqual(FAViolation violation)
  {
    if (getId()!=violation.getId())
      return false;
    else if (!getLanguageId().equals(violation.getLanguageId()))
      return false;
    else if (!getMessage().equals(violation.getMessage()))
      return false;
    else if (!UObject.equals(getRuleId(),violation.getRuleId()))
      return false;
    else if (!areLocationsEqual(violation))
      return false;
    else if (!UObject.equals(getCauseElement(), violation.getCauseElement()))
      return false;
    else if (!UObject.equals(getPointElement(), violation.getPointElement()))
      return false;
    else
      return VIOLATION_DESCRIPTORS_COMPARATOR.equalsAllDecriptors(
        _aDescriptors, violation.getElementDescriptors());
  }

  /**
   * Only the main source location is compared; the cause location is not part of equality.
   */
  public boolean areLocationsEqual(FAViolation violation)
  {
    return UObject.equals(getSourceLocation(),violation.getSourceLocation());
  }

  /**
   * Hashing by id alone is consistent with equals, because equal violations must share an id.
   */
  @Override
  public int hashCode() { return getId(); }

  public Map<String,String> getTrackedVariablesMessages()
  {
    return _trackedVariablesMessagesMap;
  }

  /**
   * Return violation point descriptor
   */
  public static FAViolationElementDescriptor getViolationPointDescriptor(
    FAViolationElementDescriptor[] aDescriptors
  )
  {
    // With kind 'P', the finder also accepts a business ('B') descriptor, whichever comes first in
    // traversal.
    return getImportantPointDescriptor(aDescriptors,'P');
  }

  /**
   * Returns the first descriptor in the descriptors tree whose kind is
   * targetKind; for 'P' and 'C' a business ('B') element matches as well.
   * Returns null if no descriptor matches.
   */
  public static FAViolationElementDescriptor getImportantPointDescriptor(
    FAViolationElementDescriptor[] descriptors,
    final char targetKind)
  {
    // This local visitor captures targetKind, records the matching descriptor and returns true to
    // traverseDescriptorsTree on a match.
    class TypedFinder implements UViolationDescriptors.IViolationDescriptorsTreeVisitor {
      FAViolationElementDescriptor _result = null;

      @Override
      public boolean visitDescriptor(int level,FAViolationElementDescriptor descriptor)
      {
        // For example, with target 'C' and a tree whose kinds appear in the order 'B', 'C', the
        // 'B' descriptor is returned.
        final char typeKind = descriptor.getType().getKind();
        if (typeKind==targetKind)
        {
          _result = descriptor;
          return true;
        }
        else if (
          (targetKind=='P' || targetKind=='C') &&
          typeKind=='B')
        {
          // Business element
          _result = descriptor;
          return true;
        }
        else
          return false;
      }
    }

    final TypedFinder visitor = new TypedFinder();
    UViolationDescriptors.traverseDescriptorsTree(descriptors,visitor);
    // This stays null when no descriptor matched.
    return visitor._result;
  }

////////////////////////////////////////////////////////////////////////////////

  /**
   * Replaces characters illegal in xml with question marks.
   */
  private static String escape(String sValue)
  {
    // If the helper yields null, the original value is kept.
    String result = XMLUtil.replaceIllegalCharsWithQuestionMarks(sValue);
    if (result == null) {
      return sValue;
    } else {
      return result;
    }
  }

////////////////////////////////////////////////////////////////////////////////
// The implementation of comparator set.

  public static final DescriptorComparator VIOLATION_DESCRIPTORS_COMPARATOR =
    new ViolationDescriptorComparator();

  /**
   * The comparator requires an equal non-null description and equal property maps before the base
   * comparison runs.
   */
  static public class ViolationDescriptorComparator
      extends DescriptorComparator
  {
    @Override
    public boolean equalsDescriptors(
      FAViolationElementDescriptor desc1, FAViolationElementDescriptor desc2)
    {
      // get and check presence of description
      String sDescription1 = desc1.getElementDescription();
      // A null description on desc1 makes the pair unequal, even if desc2's description is also
      // null.
      if (sDescription1==null ||
          !sDescription1.equals(desc2.getElementDescription()))
        return false;

      // compare properties as map
      if (!desc1.getProperties().equals(desc2.getProperties()))
        return false;

      // The base-class checks run only after the description and properties have matched.
      return super.equalsDescriptors(desc1,desc2);
    }
  }

////////////////////////////////////////////////////////////////////////////////

  public int getPathSize() {
    // This is the size passed to the constructor; it is not part of equality.
    return _pathSize;
  }

  public String getPathDump() {
    return _pathDump;
  }

}
