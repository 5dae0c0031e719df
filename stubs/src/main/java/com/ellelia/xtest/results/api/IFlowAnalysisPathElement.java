// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

import java.util.List;
import java.util.Map;

/**
 * One element of a flow analysis violation path; it may hold nested elements.
 */
public interface IFlowAnalysisPathElement {

  String getDescription();

  IResultLocation getLocation();

  Map<String, String> getAttributes();

  IFlowAnalysisPathElement[] getChildren();

  char getKind();

  Type getType();

  boolean isImportant();

  String getThrownTypes();

  String getThrowingMethod();

  List<IPathElementAnnotation> getAnnotations();

  /**
   * Type of a path element, told apart by its identifier.
   */
  interface Type {

    String getIdentifier();
  }
}
