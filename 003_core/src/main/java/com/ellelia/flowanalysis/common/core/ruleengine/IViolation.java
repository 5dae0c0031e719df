/*
 * Describes one rule violation found along a flow path. It holds the completed path and optional
 * named sub-paths, the enforcer that reported it, a message pattern, its beginning and end element
 * pointers, and extra data such as depth, important points and comments.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.util.containers.SerializablePair;

import java.util.List;
import java.util.Set;

public interface IViolation extends IIdentifiable {

  FinishedFlowPath getPath();

  List<SerializablePair<String, FlowPath>> getNamedPaths();

  boolean isMergeNamedPaths();

  IRuleEnforcer getRuleEnforcer();

  String getErrorMessagePattern();

  IFlowPathElementPointer getBeginning();
  
  IFlowPathElementPointer getEnd();
  
  boolean isOneElementPathViolation();
  
  /**
   * Replaces the completed path and records the element pointer that goes with it.
   */
  void setCompletedPath(FinishedFlowPath completedPath, IFlowPathElementPointer elementPointer);
  
  /**
   * A non-null validation string is what UViolation.isInfeasible treats as marking the violation
   * infeasible.
   */
  void setValidationString(String validationString);
  
  String getValidationString();

  char getViolationHeaderLocationDescriptorType();

  int getViolationDepth();

  void setViolationDepth(int violationDepth);
  
  Set<Integer> getImportantPoints();
  
  ViolationPathComments getComments();
}
