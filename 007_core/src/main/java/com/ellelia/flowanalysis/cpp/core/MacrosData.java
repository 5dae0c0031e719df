/*
 * Holds per-file macro data: sorted line numbers where plain and function-like macros are used,
 * and ranges of defines. Looking up a file that is absent from a map gives an empty or false
 * answer, and EMPTY is an instance with no data.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.xtest.cpp.util.IntRange;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class MacrosData {
  /**
   * Each array must be sorted ascending because lookups use binary search; an unsorted array can
   * miss lines that are present.
   */
  private final Map<File, int[]> _plainMacroUseLocations;
  private final Map<File, int[]> _functionalMacroUseLocations;
  private final Map<File, IntRange[]> _defineRanges;

  /**
   * The maps are stored as given and not copied, so callers must not change them afterwards.
   */
  MacrosData(final Map<File, int[]> plainMacroUseLocations,
      final Map<File, int[]> functionalMacroUseLocations, final Map<File, IntRange[]> defineRanges) {
    _plainMacroUseLocations = plainMacroUseLocations;
    _functionalMacroUseLocations = functionalMacroUseLocations;
    _defineRanges = defineRanges;
  }

  public IntRange[] getDefineRanges(final File file) {
    final IntRange[] result = _defineRanges.get(file);
    if (result == null) {
      // Unknown files get the shared IntRange.EMPTY instead of null.
      return IntRange.EMPTY;
    }
    else {
      return result;
    }
  }

  public boolean isInPlainMacroUseLine(final File file, final int line) {
    final int[] lines = _plainMacroUseLocations.get(file);
    if (lines == null) {
      return false;
    }

    // For example, lines {3, 10, 42} give true for 10 and false for 11, because binarySearch
    // returns a negative insertion point when the line is absent.
    return Arrays.binarySearch(lines, line) >= 0;
  }

  public boolean isInFunctionalMacroUseLine(final File file, final int line) {
    final int[] lines = _functionalMacroUseLocations.get(file);
    if (lines == null) {
      return false;
    }

    return Arrays.binarySearch(lines, line) >= 0;
  }

  /**
   * Package-visible instance backed by three empty maps, so every lookup on it reports no macros.
   */
  final static MacrosData EMPTY = new MacrosData(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
}
