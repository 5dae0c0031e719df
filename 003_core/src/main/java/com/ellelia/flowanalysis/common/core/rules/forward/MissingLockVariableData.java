/*
 * Collects, for one variable, how it is used under each distinct set of held locks, so a
 * missing-lock rule can compare guarded and unguarded accesses. Each UsagesData groups usages
 * whose lock collections hold the same locks. It keeps a count, a list of representative path
 * elements that merging sorts and cuts to four, and a set of every path element seen.
 * usedInCriticalSection records single usages as a path is walked, and merge folds data gathered
 * elsewhere into this object. The nested comparators order path elements by source position, locks
 * by their text and usage groups by how often they occur.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.FakeType;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MissingLockVariableData implements Serializable {

  private static final long serialVersionUID = -258603870335881449L;

  /**
   * The variable this data is about; equals and hashCode use only this value, so two instances for
   * the same variable are treated as one whatever their usages or presentation.
   */
  private final ILValue _variable;

  /**
   * Holds one entry per distinct lock set; entries are found with indexOf, which relies on
   * UsagesData.equals comparing lock sets.
   */
  private final List<UsagesData> _usages = new ArrayList<UsagesData>();

  /**
   * Readable form of the variable, either rendered from a path or supplied by the caller.
   */
  private final String _presentation;

  public ILValue getVariable() {
    return _variable;
  }

  public MissingLockVariableData(ILValue variable,
      FlowPath path) {
    _variable = variable;
    // Renders the variable with the rule's own dumper, which writes references to this together
    // with their class name when the type is known.
    _presentation = UExpressionDumper.getPresentationForExpression(path, variable,
        new MissingLockViolation.MissingLockRuleEnforcerPathValueDumper());
  }

  public MissingLockVariableData(ILValue variable,
      String presentation) {
    _variable = variable;
    _presentation = presentation;
  }

  public Collection<UsagesData> getUsagesData() {
    return _usages;
  }

  public String getPresentation() {
    return _presentation;
  }

  public void usedInCriticalSection(Collection<ILValueString> lockingObjects,
      IPathElement pathElement) {
    // The new entry serves only as a lookup key unless no entry with the same lock set exists yet.
    UsagesData usageData = new UsagesData(lockingObjects, pathElement);
    int index = _usages.indexOf(usageData);
    // An existing entry for the same locks gains only the path element in its set of all elements;
    // its count and representative list stay as they are.
    if (index >= 0) {
      usageData = _usages.get(index);
      usageData._allPathElementUsages.add(pathElement);
    }
    else {
      // A new lock set starts with a count of one and the given path element as its only
      // representative.
      _usages.add(usageData);
      usageData.addUsages(1);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MissingLockVariableData)) {
      return false;
    }

    return _variable.equals(((MissingLockVariableData)obj)._variable);
  }

  @Override
  public int hashCode() {
    return _variable.hashCode();
  }

  public void merge(final MissingLockVariableData varData) {
    // Entries from the other object are matched by lock set; an unmatched one first gets an empty
    // entry here, so mergeUsagesData always adds into an entry of this list.
    for (UsagesData data : varData._usages) {
      int index = _usages.indexOf(data);
      if (index == -1) {
        index = _usages.size();
        _usages.add(new UsagesData(data._locks));
      }
      mergeUsagesData(_usages.get(index), data);
    }
  }

  private void mergeUsagesData(UsagesData data1, UsagesData data2) {
    // Counts add up, e.g. 2 and 3 give 5, and the representative lists are joined before being
    // sorted by source position and cut to the first four.
    data1._usages += data2._usages;
    data1._pathElementUsages.addAll(data2._pathElementUsages);
    data1._allPathElementUsages.addAll(data2._allPathElementUsages);
    Collections.sort(data1._pathElementUsages, new PathElementComparer());
    if (data1._pathElementUsages.size() > 4) {
      // The first four are copied into a new list, so later additions do not touch the old list.
      data1._pathElementUsages = new ArrayList<IPathElement>(data1._pathElementUsages.subList(0, 4));
    }
  }

  /**
   * Inner class, so each instance belongs to an enclosing MissingLockVariableData. Two instances
   * are equal when their lock collections have the same size and every lock of the other is in
   * this one, so lock order does not matter.
   */
  public class UsagesData implements Serializable {

    private static final long serialVersionUID = -7135106168815767372L;

    /**
     * Locks held at these usages; ILValueString equality compares only the underlying l-value, so
     * two locks with different text but the same l-value match.
     */
    private Collection<ILValueString> _locks;

    /**
     * Usage count for this lock set; the constructors leave it at zero and callers raise it with
     * addUsages.
     */
    private int _usages = 0;

    /**
     * Representative usages for display; not final because merging may replace it with a shorter
     * copy.
     */
    private List<IPathElement> _pathElementUsages = new ArrayList<IPathElement>();

    /**
     * Every distinct usage recorded, in insertion order and never cut.
     */
    private final Set<IPathElement> _allPathElementUsages = new LinkedHashSet<IPathElement>();

    public UsagesData(Collection<ILValueString> locks, IPathElement usage) {
      _locks = locks;
      _pathElementUsages.add(usage);
      _allPathElementUsages.add(usage);
    }

    public UsagesData(Collection<ILValueString> locks) {
      _locks = locks;
    }

    public List<IPathElement> getPathElements() {
      return _pathElementUsages;
    }

    public Set<IPathElement> getAllPathElements() {
      return _allPathElementUsages;
    }

    /**
     * Appends to the representative list without sorting, cutting or removing duplicates; the set
     * of all elements drops duplicates by itself.
     */
    public void addPathElements(UsagesData other) {
      _pathElementUsages.addAll(other._pathElementUsages);
      _allPathElementUsages.addAll(other._allPathElementUsages);
    }

    public Collection<ILValueString> getLockingObjects() {
      return _locks;
    }

    public int getUsages() {
      return _usages;
    }

    public void addUsages(int usage) {
      _usages += usage;
    }

    public String getLockObjectNames(boolean bLegacyMessages) {
      // Sorting a copy gives a fixed order without changing the stored collection. With locks b
      // and a the result is "a" "b", each quoted and separated by one space; in legacy mode every
      // name, the first included, is preceded by a space.
      List<ILValueString> lockObjects = new ArrayList<ILValueString>(_locks);
      Collections.sort(lockObjects, new ILValueStringComparator());
      final StringBuilder sbResult = new StringBuilder();
      for (ILValueString value : lockObjects) {
        if (bLegacyMessages || sbResult.length() > 0) {
          sbResult.append(" ");
        }
        sbResult.append("\"").append(value._sRepresentation).append("\"");
      }
      return sbResult.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof UsagesData)) {
        return false;
      }
      Collection<ILValueString> otherLocks = ((UsagesData)obj).getLockingObjects();
      if (_locks.size() != otherLocks.size()) {
        return false;
      }
      for (ILValueString lock : otherLocks) {
        if (!_locks.contains(lock)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

  /**
   * Orders path elements by source position: null elements first, then elements without a source
   * location, then by file, start line, end line, start offset and end offset.
   */
  public static class PathElementComparer implements Comparator<IPathElement> {

    @Override
    @SuppressWarnings("null")
    public int compare(final IPathElement o1, final IPathElement o2) {
      if (o1 == null && o2 == null) {
        return 0;
      }
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      final SourceLocation sr1 = o1.getCfgElement().getSourceLocation();
      final SourceLocation sr2 = o2.getCfgElement().getSourceLocation();
      if (sr1 == null && sr2 == null) {
        return 0;
      }
      if (sr1 == null) {
        return -1;
      }
      if (sr2 == null) {
        return 1;
      }
      final int pathCompareRes = sr1.getFile().compareTo(sr2.getFile());
      if (pathCompareRes != 0) {
        return pathCompareRes;
      }
      if (sr1.getStartLine() != sr2.getStartLine()) {
        return sr1.getStartLine() > sr2.getStartLine() ? 1 : -1;
      }
      if (sr1.getEndLine() != sr2.getEndLine()) {
        return sr1.getEndLine() > sr2.getEndLine() ? 1 : -1;
      }
      if (sr1.getStartLineOffset() != sr2.getStartLineOffset()) {
        return sr1.getStartLineOffset() > sr2.getStartLineOffset() ? 1 : -1;
      }
      if (sr1.getEndLineOffset() != sr2.getEndLineOffset()) {
        return sr1.getEndLineOffset() > sr2.getEndLineOffset() ? 1 : -1;
      }
      return 0;
    }
  }

  public static class ILValueStringComparator implements Comparator<ILValueString> {

    @Override
    @SuppressWarnings("null")
    public int compare(final ILValueString o1, final ILValueString o2) {
      if (o1 == null && o2 == null) {
        return 0;
      }
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      return o1._sRepresentation.compareTo(o2._sRepresentation);
    }
  }

  /**
   * Puts groups with more usages first, then groups with more locks, then orders by the joined
   * lock names; e.g. groups counted 5 and 2 are ordered with the 5 first.
   */
  public static class UsagesDataComparator implements Comparator<UsagesData> {

    @Override
    @SuppressWarnings("null")
    public int compare(final UsagesData o1, final UsagesData o2) {
      if (o1 == null && o2 == null) {
        return 0;
      }
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      if (o1.getUsages() != o2.getUsages()) {
        return o1.getUsages() < o2.getUsages() ? 1 : -1;
      }
      final int u1Size = o1.getLockingObjects().size();
      final int u2Size = o2.getLockingObjects().size();
      if (u1Size != u2Size) {
        return u1Size < u2Size ? 1 : -1;
      }
      return o1.getLockObjectNames(false).compareTo(o2.getLockObjectNames(false));
    }
  }

  /**
   * Pairs an l-value with its display text; equals and hashCode use only the l-value, so the text
   * has no effect on lookups or containment checks.
   */
  public static class ILValueString implements Serializable {

    private static final long serialVersionUID = -5615204578919568579L;

    public final ILValue _lValue;

    public final String _sRepresentation;

    public ILValueString(ILValue lValue, String sRepresentation) {
      _lValue = lValue;
      _sRepresentation = sRepresentation;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ILValueString)) {
        return false;
      }

      return _lValue.equals(((ILValueString)obj)._lValue);
    }

    @Override
    public int hashCode() {
      return _lValue.hashCode();
    }
  }

  /**
   * Strips field accesses, array element accesses and pointer dereferences, recursing until none
   * is left; an element of an array held in a field of x resolves to x. Any other l-value is
   * returned unchanged.
   */
  public static ILValue getTopMostVariable(ILValue value) {
    if (value instanceof FieldAccess) {
      value = getTopMostVariable(((FieldAccess)value).getParent());
    }
    else if (value instanceof ArrayElementAccess) {
      value = getTopMostVariable(((ArrayElementAccess)value).getArray());
    }
    else if (value instanceof PointerDeref) {
      value = getTopMostVariable(((PointerDeref)value).getPointer());
    }
    return value;
  }

  /**
   * Synthetic global l-value of a model type, used only to build the FAKE marker below.
   */
  private static final ILValue FAKE_LOCKING_OBJECT = GlobalVariable.getGlobalVariable(
      new ModelGeneralType("FakeType", new FakeType("fakeType")), "FAKE_LOCK", null);

  /**
   * Marker lock; when the reference group's locks contain it, MissingLockViolation counts as
   * incorrect only usages made with no lock at all.
   */
  public static final ILValueString FAKE = new ILValueString(FAKE_LOCKING_OBJECT, "");

}
