/*
 * Shortens the variable lists shown for a call sequence violation and picks the error message from
 * them. Each list the parent builds is split on ", " and loses entries that are method calls on
 * another listed entry, "this" and returned values. The key of the first entry then selects which
 * of the descriptor's error message patterns is used, with the pruned text as its argument. A list
 * that ends up empty falls back to the last non-empty result, which is kept across entries and
 * elements.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcer;
import com.ellelia.xtest.common.containers.Pair;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Presentation provider for call methods sequence rule.
 */
public final class CallMethodsSequencePresentationProvider extends AllReferencesSimulationPresentationProvider {

  /**
   * Tracked set keys in the same order as the descriptor's error message patterns, so a key's
   * index is its pattern index.
   */
  private String[] _asTrackedSetsKeys = null;
  private String _sRememberedValue = null;
  /**
   * Holds the chosen variable text and pattern index; it stays unchanged when the map is empty or
   * its first key is not listed.
   */
  private Pair<String, Integer> _sErrorMessage = null;

  public CallMethodsSequencePresentationProvider(IViolation violation, String[] asTrackedSetsKeys) {
    super(violation);
    _asTrackedSetsKeys = asTrackedSetsKeys;
  }

  @Override
  public String getErrorMessage(IViolation violation, Map<String, String> trackedVariables) {
    setErrorMessage(trackedVariables);

    IRuleDescriptor descriptor = violation.getRuleEnforcer().getDescriptor();
    // Example: keys {"open", "close"} and a first entry "close" -> "f" select pattern 1 and pass
    // "f" as its only argument.
    String sErrorMessagePattern = descriptor.getErrorMessagePatterns()[_sErrorMessage.getSecond()];
    return RuleEnforcer.getErrorMessage(violation, sErrorMessagePattern, new Object[] {_sErrorMessage.getFirst()});
  }

  private void setErrorMessage(Map<String, String> trackedVariables) {
    if (trackedVariables.size() == 0) {
      return;
    }

    Iterator<Map.Entry<String, String>> iterator = trackedVariables.entrySet().iterator();
    Map.Entry<String, String> firstEntry = iterator.next();
    String sKey = firstEntry.getKey();
    int messagePatternIndex = -1;
    // The loop has no break, so if a key is listed twice the last matching index wins.
    for (int i = 0; i < _asTrackedSetsKeys.length; i++) {
      if (_asTrackedSetsKeys[i].equals(sKey)) {
        messagePatternIndex = i;
      }
    }
    if (messagePatternIndex == -1) {
      return;
    }
    _sErrorMessage = new Pair<String, Integer>(firstEntry.getValue(), messagePatternIndex);
  }

  private boolean isFunctionCall(String caller, String call) {
    // True only when call is caller followed by a dot: caller "a" matches "a.b()" but not "ab" or
    // "a" itself.
    if (call.startsWith(caller) && call.length() > caller.length()) {
      return call.charAt(caller.length()) == ".".charAt(0);
    }
    return false;
  }

  private String process(String sValue) {
    String[] asValues = sValue.split(", ");
    // An empty input splits into one empty string and is returned as is, leaving the remembered
    // value untouched.
    if (asValues.length == 0 || asValues.length == 1 && asValues[0].length() == 0) {
      return sValue;
    }

    boolean[] aGoodValues = new boolean[asValues.length];
    for (int i = 0; i < aGoodValues.length; i++) {
      aGoodValues[i] = true;
    }

    // Example: "s, s.close(), this" keeps only "s", since "s.close()" is a call on "s" and "this"
    // is always dropped; equal entries are both kept.
    for (int i = 0; i < asValues.length; i++) {
      for (int j = i+1; j < asValues.length; j++) {
        if (isFunctionCall(asValues[i], asValues[j])) {
          aGoodValues[j] = false;
        }
        if (isFunctionCall(asValues[j], asValues[i])) {
          aGoodValues[i] = false;
        }
      }
      if (asValues[i].equals("this") || asValues[i].startsWith("<returned value of")) {
        aGoodValues[i] = false;
      }
    }
    String sNewValue = "";
    for (int i = 0; i < asValues.length; i++) {
      if (aGoodValues[i]) {
        if (sNewValue.length() > 0) {
          sNewValue += ", ";
        }
        sNewValue += asValues[i];
      }
    }

    if (sNewValue.length() == 0 && _sRememberedValue != null) {
      sNewValue = _sRememberedValue;
    }

    if (sNewValue.length() > 0) {
      _sRememberedValue = sNewValue;
    }

    return sNewValue;
  }

  @Override
  protected LinkedHashMap<String, String> buildTrackedVariables(PresentationInformation presentationInformation, AbstractSimulationState simulationState) throws PresentationException {
    LinkedHashMap<String, String> trackedVariables = super.buildTrackedVariables(presentationInformation, simulationState);
    LinkedHashMap<String, String> newTrackedVariables = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> entry : trackedVariables.entrySet()) {
      String sNewValue = process(entry.getValue());
      newTrackedVariables.put(entry.getKey(), sNewValue);
    }
    // Recomputed from the pruned map so the message shows the same text the element displays.
    setErrorMessage(newTrackedVariables);
    return newTrackedVariables;
  }

}
