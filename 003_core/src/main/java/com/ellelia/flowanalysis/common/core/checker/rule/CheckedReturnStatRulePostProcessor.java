/*
 * Reduces the checked-return findings collected during analysis to one reported violation per pair
 * of violation point and method name. postProcessRuleData takes the collected list from the
 * enforcer data. filterViolations groups the entries by that pair and keeps, for each group, the
 * entry that isBetter ranks highest. Each Data entry holds a violation plus how many calls to its
 * method were seen checked and not checked. A nested violation type stores explicit cause and
 * point path elements.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.xtest.common.containers.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckedReturnStatRulePostProcessor implements IRulePostProcessor
{
  /**
   * Immutable, serializable record of one finding: the violation, the called method name, and the
   * checked and not-checked call counts used for ranking.
   */
  public static final class Data implements Serializable
  {
    private static final long serialVersionUID = 5423516277237372702L;
    
    private final FAViolation _violation;
    private final String _sMethodName;
    private final int _checkedCount;
    private final int _notCheckedCount;

    public Data(FAViolation violation, String sMethodName, int checkedCount, int notCheckedCount)
    {
      _violation = violation;
      _sMethodName = sMethodName;
      _checkedCount = checkedCount;
      _notCheckedCount = notCheckedCount;
    }
  }

  private static final long serialVersionUID = 5188816842404762516L;

  /**
   * Returns true when violation1 should replace violation2. Entries rank first by larger total
   * calls, then by more checked calls, then by the lexically smaller source location string.
   * Example: counts 3+1 against 2+1 pick the first by total; 2+2 against 3+1 tie on total at 4, so
   * the entry with 3 checked calls wins.
   */
  private boolean isBetter(final Data violation1, final Data violation2)
  {
    // A candidate with no source location on its cause never wins. Only violation1's location is
    // tested here.
    if (violation1._violation.getCauseElement().getCfgElement().getSourceLocation() == null)
    {
      return false;
    }
    else
    //Method call with biggest total number of occurrences
    if (violation1._checkedCount + violation1._notCheckedCount > violation2._checkedCount + violation2._notCheckedCount)
    {
      return true;
    }
    else
    if (violation1._checkedCount + violation1._notCheckedCount < violation2._checkedCount + violation2._notCheckedCount)
    {
      return false;
    }
    else
    //Method call with biggest number of checked occurrences
    if (violation1._checkedCount > violation2._checkedCount)
    {
      return true;
    }
    else
    if (violation1._checkedCount < violation2._checkedCount)
    {
      return false;
    }
    else
    //If the methods have the same name in different locations
    //choose the one whose source location comes first in natural ordering
    {
      // The final string comparison makes the winner independent of list order. When the two
      // strings are equal the result is false, so the current choice is kept.
      return violation1._violation.getCauseElement().getCfgElement().getSourceLocation().toString()
            .compareTo(violation2._violation.getCauseElement().getCfgElement().getSourceLocation().toString()) < 0;
    }
  }

  private List<FAViolation> filterViolations(List<Data> violations)
  {
    // Results keep the order in which each group's first usable entry appears in the input.
    List<FAViolation> result = new ArrayList<FAViolation>();
    // Holds the groups already reported, keyed by point element and method name, and depends on
    // Pair equality.
    Set<Pair<IControlFlowElement, String>> donePoints = new HashSet<Pair<IControlFlowElement, String>>();

    for (Data violation : violations)
    {
      final IControlFlowElement lastElement = violation._violation.getPointElement().getCfgElement();
      final IControlFlowElement firstElement = violation._violation.getCauseElement().getCfgElement();
      final Pair<IControlFlowElement, String> identifier = new Pair<IControlFlowElement, String>(lastElement, violation._sMethodName);

      //Only one error is reported for a specific violation point
      if (!donePoints.contains(identifier))
      {
        // An entry whose cause or point has no source location cannot start a group. Because the
        // group is not marked done in that case, a later entry with both locations can still start
        // it.
        if (firstElement.getSourceLocation() != null && lastElement.getSourceLocation() != null)
        {
          // Scans every entry, so the work is quadratic in the list size. The current entry is the
          // first choice, and it is replaced only by a strictly better candidate; comparing it
          // with itself returns false.
          Data chosenViolation = violation;
          //look for the 'best' message for a particular violation point (@see isBetter method)
          for (Data violation2 : violations)
          {
            final Pair<IControlFlowElement, String> identifier2 = new Pair<IControlFlowElement, String>(violation2._violation.getPointElement().getCfgElement(), violation2._sMethodName);
            // Candidates are matched only by point element and method name. isBetter then rejects
            // any candidate whose cause has no source location.
            if (identifier.equals(identifier2) && isBetter(violation2, chosenViolation))
            {
              chosenViolation = violation2;
            }
          }
          // A group is marked done only after its chosen violation has been added.
          donePoints.add(identifier);
          result.add(chosenViolation._violation);
        }
      }
    }

    return result;
  }

  @Override
  public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData)
  {
    final CheckedReturnStatRuleEnforcerData data = (CheckedReturnStatRuleEnforcerData) ruleData;
    // The cast requires the data to come from createNewRuleData of the statistical checked-return
    // rule base.
    return filterViolations(data.getViolations());
  }

  /**
   * Violation variant that stores the cause and point path elements passed to it instead of
   * deriving them.
   */
  public final static class CheckedReturnStatViolation extends Violation {
    private static final long serialVersionUID = 1L;
    
    /**
     * Public mutable counter that starts at zero.
     */
    public int _presentationPathCount = 0;
    private final IPathElement _pointElement;
    private final IPathElement _causeElement;
    
    public CheckedReturnStatViolation(
        FlowPath path,
        IFlowPathElementPointer beginningPointer,
        IRuleEnforcer ruleEnforcer,
        String sErrorMessagePattern,
        char cViolationHeaderLocationDescriptorType,
        Set<Integer> importantPoints,
        ViolationPathComments comments,
        IPathElement causeElement,
        IPathElement pointElement)
    {
      // The path is wrapped in a FinishedFlowPath before it reaches the superclass.
      super(new FinishedFlowPath(path), beginningPointer, ruleEnforcer, sErrorMessagePattern,
            cViolationHeaderLocationDescriptorType, importantPoints, comments);
      _causeElement = causeElement;
      _pointElement = pointElement;
    }    
    
    public IPathElement getCauseElement()
    {
      return _causeElement;
    }
    
    public IPathElement getPointElement()
    {
      return _pointElement;
    }
    
    @Override
    public boolean isMergeNamedPaths()
    {
      // Returning false keeps this violation's named paths from being merged.
      return false;
    }
  }
}
