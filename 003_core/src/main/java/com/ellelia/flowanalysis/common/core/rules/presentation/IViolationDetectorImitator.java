/*
 * Supplies PathSimulator with the detector to run on a path and decides whether simulate returns
 * the path.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;

public interface IViolationDetectorImitator {
    boolean wouldReportViolation();

    ViolationDetector createImitatingViolationDetector(FlowPath startPath);
}
