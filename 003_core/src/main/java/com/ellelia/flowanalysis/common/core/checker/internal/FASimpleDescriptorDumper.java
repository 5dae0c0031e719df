/*
 * Writes only properties whose names appear in the tracked-variable map, renaming each to its
 * mapped key before the base dumper adds it.
 */
package com.ellelia.flowanalysis.common.core.checker.internal;

import com.ellelia.flowanalysis.common.core.checker.FAViolationDescriptorDumper;

import java.util.Map;

public class FASimpleDescriptorDumper extends FAViolationDescriptorDumper {

  public FASimpleDescriptorDumper(Map<String, String> trackedVariablesMessages) {

    this(new StringBuilder(), trackedVariablesMessages);
  }

  public FASimpleDescriptorDumper(StringBuilder builder, Map<String, String> trackedVariablesMessages) {

    super(builder, trackedVariablesMessages);
  }

  @Override
  public void addViolationElementProperty(String sName, String sValue) {

    String sKey = _trackedVariablesMessages.get(sName);
    // Names with no mapping are dropped without any output.
    if (sKey != null) {
      super.addViolationElementProperty(sKey, sValue);
    }
  }

}
