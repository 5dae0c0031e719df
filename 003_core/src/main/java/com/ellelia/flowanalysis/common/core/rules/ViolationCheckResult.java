/*
 * Mutable outcome of one rule check: the violation found, if any, and the instruction that tells
 * the path builder what to do next. A result starts with no violation and CONTINUE_PATH, and reset
 * restores that state. Setting a violation switches the instruction to FINISH only while it is
 * still the default. Setting one AddPathInstruction over another merges their cloned paths.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.AddPathInstruction;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.xtest.common.ParasoftRuntimeException;

public final class ViolationCheckResult implements Cloneable {

   private IViolation _violation = null;
   private PathBuildingInstruction _pathBuildingInstruction = _DEFAULT_PATH_BUILDING_INSTRUCTION;

   public IViolation getViolation() {
      return _violation;
   }

   public PathBuildingInstruction getPathBuildingInstruction() {
      return _pathBuildingInstruction;
   }

   public void setViolation(Violation value) {
      // A violation finishes the path unless another instruction was already set.
      _violation = value;
      // The order of calls matters: an instruction set after the violation replaces FINISH, while
      // one set before it is kept.
      if (_DEFAULT_PATH_BUILDING_INSTRUCTION.equals(_pathBuildingInstruction)) {
         _pathBuildingInstruction = PathBuildingInstruction.FINISH;
      }
   }

   public void setPathBuildingInstruction(PathBuildingInstruction value) {
      // merging two paths building instructions
      if ((_pathBuildingInstruction instanceof AddPathInstruction) &&
         (value instanceof AddPathInstruction)) {
         final AddPathInstruction newPBI = (AddPathInstruction)value;
         // The earlier cloned paths are folded into the new instruction so they are not lost when
         // it replaces the old one.
         newPBI.mergeClonedPaths(((AddPathInstruction)_pathBuildingInstruction).getClonedPath());
      }
      _pathBuildingInstruction = value;
   }

   public void reset() {
      _violation = null;
      _pathBuildingInstruction = _DEFAULT_PATH_BUILDING_INSTRUCTION;
   }

   @Override
   public ViolationCheckResult clone() {
      try {
         // Shallow copy: the clone shares the same violation and instruction objects.
         return (ViolationCheckResult)super.clone();
      } catch (CloneNotSupportedException exc) {
         throw new ParasoftRuntimeException(exc);
      }
   }

   private static final PathBuildingInstruction _DEFAULT_PATH_BUILDING_INSTRUCTION = PathBuildingInstruction.CONTINUE_PATH;
}
