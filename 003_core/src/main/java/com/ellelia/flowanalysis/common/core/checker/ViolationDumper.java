package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.core.checker.internal.FASimpleDescriptorDumper;
import com.ellelia.flowanalysis.common.util.IStringConstants;

/**
 * Dumps violations to {@code StringBuilder}.
 */
public final class ViolationDumper {

  /** Debug mode flag. */
  private final boolean _debug;

  /** Show id in dump flag. */
  private final boolean _showId;

  /**
   * Create dumper instance.
   * 
   * @param debug if true then violation dump will contain debug information.
   */
  public ViolationDumper(boolean debug) {
    this(debug, false);
  }

  /**
   * Create dumper instance.
   * 
   * @param debug if true then violation dump will contain debug information.
   * @param showId if true then violation dump will contain violation id.
   */
  public ViolationDumper(boolean debug, boolean showId) {
    _debug = debug;
    _showId = showId;
  }

  /**
   * Dumps violation to string builder.
   * 
   * @param violation to dump.
   * @param sbResult target string builder.
   */
  public void dump(FAViolation violation, StringBuilder sbResult) {
    if (violation == null) {
      return;
    }

    if (_debug) {
      String infReason = violation.getAttribute("infReason"); //$NON-NLS-1$
      // A duplicate marker takes precedence over any other infeasibility reason.
      if ("#DUPLICATE".equals(infReason)) { //$NON-NLS-1$
        sbResult.append("[Duplicate]").append(IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$
      } else if (infReason != null) {
        sbResult.append("[Infeasible: ").append(infReason).append(']').append(IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$
      }
    }

    sbResult.append("Violation"); //$NON-NLS-1$
    if (_showId) {
      sbResult.append('[').append(violation.getId()).append(']');
      // Shows both the stored id and the id recalculated from the descriptors and rule, so the two
      // can be compared.
      sbResult.append('[').append(FlowAnalysisViolationBuilder.calculateViolationId(
          violation.getElementDescriptors(), violation.getRuleId())).append(']');
    }
    sbResult.append(": ").append(violation.getMessage()); //$NON-NLS-1$

    // Dump cause message
    sbResult.append(IStringConstants.LINE_SEPARATOR).append('[');
    sbResult.append(violation.getCauseMessage()).append("] "); //$NON-NLS-1$
    SourceLocation causeSourceLocation = violation.getCauseLocation();
    if (causeSourceLocation != null) {
      sbResult.append(SourceUtil.createSourceRangeString(causeSourceLocation));
    }

    // Dump pointed message
    sbResult.append(IStringConstants.LINE_SEPARATOR).append('[');
    sbResult.append(violation.getPointMessage()).append("] "); //$NON-NLS-1$
    SourceLocation sourceLocation = violation.getSourceLocation();
    if (sourceLocation != null) {
      sbResult.append(SourceUtil.createSourceRangeString(sourceLocation));
    }

    // Dump path
    sbResult.append(IStringConstants.LINE_SEPARATOR).append("Path:"); //$NON-NLS-1$
    FAViolationDescriptorDumper dumper = new FASimpleDescriptorDumper(sbResult,
        violation.getTrackedVariablesMessages()) {
      @Override
      protected String getLevelOffsetString() {
        // A single space indents each level of the path.
        return " "; //$NON-NLS-1$
      }
    };
    UViolationDescriptors.dumpViolationDescription(violation.getElementDescriptors(), dumper);
  }

}
