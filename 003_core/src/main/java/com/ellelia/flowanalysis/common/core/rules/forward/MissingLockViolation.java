/*
 * Builds the violation reported when a variable is mostly used while certain locks are held but is
 * sometimes used without them. getViolation makes a short flow path from the last element with
 * source plus up to four representative usages of the reference lock group. It then counts correct
 * and incorrect usages across all lock groups of the variable and formats one of three message
 * patterns from the rule descriptor. The nested dumper renders this references with their class
 * name.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Collections;

public class MissingLockViolation extends Violation {

  private static final long serialVersionUID = 1121243433L;

  /**
   * Private, so instances come only from getViolation.
   */
  private MissingLockViolation(FinishedFlowPath path, IFlowPathElementPointer beginningPointer,
      IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
      char cViolationHeaderLocationDescriptorType) {
    super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern,
        cViolationHeaderLocationDescriptorType);
  }

  /**
   * Formatuje obiekt - jesli posiada nazwe klasy <code>this</code> to uzywa jej do zaprezentowania
   * obiektu
   */
  public final static class MissingLockRuleEnforcerPathValueDumper extends PathValueDumper {

    @Override
    protected String dumpThisReference(final ThisReference expression) {
      // A pointer type is first unwrapped to its element type, so a this pointer shows the class
      // it points to; the result is the simple type name in parentheses followed by the expression
      // text, or the default rendering when no simple type is known.
      IModelGeneralType type = expression.getType();
      if (type.isPointer()) {
        type = type.getElementType();
      }
      if (type != null && type.getSimpleType() != null) {
        return "(" + type.getSimpleType().getName() + ")" + expression.toString();
      }
      return super.dumpThisReference(expression);
    }
  }

  public static MissingLockViolation getViolation(final IPathElement lastElementWithSource,
      final IRuleEnforcer ruleEnforcer,
      final MissingLockVariableData varData, final MissingLockVariableData.UsagesData correctUsages,
      final double allowedSyncToNotSyncUsageRatio,
      final boolean isImprovedPresentationEnabled) {
    // The FAKE marker among the reference group's locks selects the mode in which only usages
    // without any lock count as incorrect and no lock names are added to the message.
    final boolean lockToUnlockMode = correctUsages.getLockingObjects().contains(
        MissingLockVariableData.FAKE);
    final StringBuilder sbLockNames = new StringBuilder();
    IPathElement pathLastElement;
    // When the last element enters a method, a method exit for the same call and target ends the
    // path instead.
    if (lastElementWithSource instanceof MethodEntering) {
      final MethodEntering methodEntering = (MethodEntering)lastElementWithSource;
      pathLastElement = new MethodExit(methodEntering.getMethodCall(),
          methodEntering.getTargetMethod());
    }
    else {
      pathLastElement = lastElementWithSource;
    }
    final FlowPath flowPath = FlowPath.createPathWithInitializedPathBuildingContext(pathLastElement);
    int count = 0;
    // Sorting works in place on the group's own list, so that list stays in source order
    // afterwards. The counter rises for every element, nulls included, and the loop stops after
    // the fourth, so at most four elements are appended.
    Collections.sort(correctUsages.getPathElements(), new MissingLockVariableData.PathElementComparer());
    for (IPathElement element : correctUsages.getPathElements()) {
      if (element != null) {
        flowPath.addLast(element);
      }
      if (++count > 3) {
        break;
      }
    }

    if (!lockToUnlockMode) {
      final String sLockNames = correctUsages.getLockObjectNames(
          FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(
              ruleEnforcer.getDescriptor().getRuleDescription().getRuleId()));
      sbLockNames.append(sLockNames);
    }

    int allIncorrectUsages = 0;
    int allCorrectUsages = correctUsages.getUsages();
    // In the normal mode the reference group itself is skipped, any group whose locks include all
    // reference locks adds to the correct count, and every other group adds to the incorrect
    // count. E.g. reference {L} with 3 usages, {L, M} with 2 and {} with 1 give 5 correct and 1
    // incorrect.
    for (MissingLockVariableData.UsagesData usage : varData.getUsagesData()) {
      if (!lockToUnlockMode) {
        if (usage.equals(correctUsages)) {
          continue;
        }
        else if (usage.getLockingObjects().containsAll(correctUsages.getLockingObjects())) {
          allCorrectUsages += usage.getUsages();
          continue;
        }
      }
      else {
        // In lock-to-unlock mode only groups holding no lock are counted as incorrect; the correct
        // count stays at the reference group's own total.
        if (usage.getLockingObjects().size() > 0) {
          continue;
        }
      }

      allIncorrectUsages += usage.getUsages();
    }

    final String name = varData.getPresentation();

    final String message;

    if (!lockToUnlockMode) {
      if (isImprovedPresentationEnabled) {
        // A ratio below one is passed as the percentage (1 - ratio) * 100, e.g. 0.75 gives 25.0; a
        // ratio of one or more uses the third pattern, which takes no percentage.
        if (allowedSyncToNotSyncUsageRatio < 1.0) {
          message = UFormat.format(ruleEnforcer.getDescriptor().getErrorMessagePatterns()[0],
              name, sbLockNames.toString(),
              (1 - allowedSyncToNotSyncUsageRatio) * 100);
        }
        else {
          message = UFormat.format(ruleEnforcer.getDescriptor().getErrorMessagePatterns()[2],
              name, sbLockNames.toString());
        }
      }
      else {
        // The singular word is used only for a count of exactly one, e.g. 1 with MLOCK_Method but
        // 3 with MLOCK_Methods.
        final String correctUsagesMessage = Integer.toString(allCorrectUsages) + " "
            + (allCorrectUsages == 1 ? Messages.MLOCK_Method : Messages.MLOCK_Methods);

        final String incorrectUsagesMessage = Integer.toString(allIncorrectUsages) + " "
            + (allIncorrectUsages == 1 ? Messages.MLOCK_Method : Messages.MLOCK_Methods);
        message = UFormat.format(ruleEnforcer.getDescriptor().getErrorMessagePatterns()[0],
            name, sbLockNames.toString(), correctUsagesMessage, incorrectUsagesMessage);
      }
    }
    else {
      if (isImprovedPresentationEnabled) {
        // Both lock-to-unlock messages use the second pattern, filled either with the percentage
        // or with the raw correct and incorrect counts.
        message = UFormat.format(ruleEnforcer.getDescriptor().getErrorMessagePatterns()[1],
            name, (1 - allowedSyncToNotSyncUsageRatio) * 100);
      }
      else {
        message = UFormat.format(ruleEnforcer.getDescriptor().getErrorMessagePatterns()[1],
            name, allCorrectUsages, allIncorrectUsages);
      }
    }

    // The violation starts at the first element of the built path.
    return new MissingLockViolation(new FinishedFlowPath(flowPath),
        flowPath.getFirstElementPointer(), ruleEnforcer, message, 'P');
  }
}
