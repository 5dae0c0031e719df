/*
 * Logs, at debug level, a table per rule listing each violation's path size beside its location
 * and message. Files of all violations are reduced to their deepest common parent so locations
 * print as relative paths. Each rule's rows are wrapped in separator lines as wide as its longest
 * violation text; rules with no located violations are left out, and nothing is logged when no
 * rule has one.
 */
package com.ellelia.flowanalysis.common.core.checker.dev;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.containers.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViolationsLengthLogger {

  public static void writeViolationsLength(Map<String, List<FAViolation>> ruleViolations) {
    HashMap<Pair<String, Integer>, List<ViolationLimitCellWrapper>> mapViolationCell = new HashMap<Pair<String, Integer>, List<ViolationLimitCellWrapper>>();

    Set<Path> paths = new HashSet<>();
    for (Map.Entry<String, List<FAViolation>> entry : ruleViolations.entrySet()) {
      for (FAViolation violation : entry.getValue()) {
        SourceLocation location = violation.getSourceLocation();
        if (location != null) {
          paths.add(location.getFile().toPath());
        }
      }
    }
    // Null when the set is empty or no shared parent is found; the full path is printed then.
    Path commonPath = getCommonAncestor(paths);

    for (Map.Entry<String, List<FAViolation>> entry : ruleViolations.entrySet()) {
      int violationCellLength = -1;
      List<ViolationLimitCellWrapper> wrappers = new ArrayList<ViolationLimitCellWrapper>();

      for (FAViolation faViolation : entry.getValue()) {
        SourceLocation location = faViolation.getSourceLocation();
        if (location == null) {
          continue;
        }

        StringBuilder sb = new StringBuilder();
        Path path = location.getFile().toPath();
        sb.append(commonPath != null ? commonPath.relativize(path) : path);
        sb.append("(");
        sb.append(location.getStartLine());
        sb.append(")");
        sb.append(":");
        sb.append(" ");
        sb.append(faViolation.getMessage());

        if (sb.length() > violationCellLength) {
          violationCellLength = sb.length();
        }
        ViolationLimitCellWrapper violationLimitDump = new ViolationLimitCellWrapper(sb.toString(), faViolation.getPathSize());
        wrappers.add(violationLimitDump);
      }

      // Still -1 means every violation of the rule lacked a location, so the rule gets no table.
      if (violationCellLength > -1) {
        mapViolationCell.put(new Pair<String, Integer>(entry.getKey(), violationCellLength), wrappers);
      }
    }

    // HashMap iteration, so rule tables appear in no fixed order.
    if (mapViolationCell.size() > 0) {
      StringBuilder sb = new StringBuilder();
      ViolationLimitCellWrapper header = new ViolationLimitCellWrapper("Violation point", "path size");
      sb.append(System.lineSeparator())
        .append("Violation limits")
        .append(System.lineSeparator())
        .append(System.lineSeparator());
      for (Map.Entry<Pair<String, Integer>, List<ViolationLimitCellWrapper>> entry : mapViolationCell.entrySet()) {
        String ruleId = entry.getKey().getFirst();
        int currentViolationCellLength = entry.getKey().getSecond();
        sb.append(ruleId)
          .append(System.lineSeparator());

        addLineBoard(sb, currentViolationCellLength);
        header.dumpTableRow(sb);
        addLineBoard(sb, currentViolationCellLength);

        List<ViolationLimitCellWrapper> vioaltionsCellList = entry.getValue();
        for (ViolationLimitCellWrapper vcw : vioaltionsCellList) {
          vcw.dumpTableRow(sb);
        }
        addLineBoard(sb, currentViolationCellLength);
        sb.append(System.lineSeparator());
      }
      Logger.INSTANCE.debug(sb.toString());
    }

  }

  /**
   * Returns the longest common parent for set of paths.
   * @param paths set of paths.
   * @return the longest common parent for set of paths.
   */
  private static Path getCommonAncestor(Set<Path> paths) {
    // A single file has its own directory as common parent.
    if (paths.size() == 1) {
      return paths.iterator().next().getParent();
    }

    Map<Path, Integer> counts = new HashMap<>();
    int max = 0;
    for (Path path : paths) {
      // Counts, for each file, every ancestor up to the root, so a directory's count is the number
      // of files beneath it and max is the largest such count.
      while (path != null) {
        Integer count = counts.get(path);
        if (count == null) {
          count = 0;
        }
        counts.put(path, count + 1);
        max = Math.max(max, count + 1);
        path = path.getParent();
      }
    }

    for (Map.Entry<Path, Integer> entry : counts.entrySet()) {
      // Picks a node below max whose parent still reaches max, i.e. the deepest parent shared by
      // the most files. Example: /a/b/x and /a/b/y give /a/b count 2 and /a/b/x count 1, so /a/b
      // is returned.
      if (entry.getValue() < max && counts.get(entry.getKey().getParent()) == max) {
        return entry.getKey().getParent();
      }
    }

    return null;
  }

  /**
   * Appends separator-like line to string builder.
   * @param sb {@link StringBuilder} to append.
   * @param violationCellLength length of violation description cell.
   */
  private static void addLineBoard(StringBuilder sb, int violationCellLength) {
    sb.append(" ");
    // Eleven dashes plus the surrounding spaces give the 13 characters that the path size cell
    // fills before its "|".
    addCellBoard(sb, 11);
    sb.append(" ")
      .append("+")
      .append(" ");
    addCellBoard(sb, violationCellLength);
    sb.append(" ");
    sb.append(System.lineSeparator());
  }

  /**
   * Appends part of separator-like line. Used within {@link #addLineBoard(StringBuilder, int)}.
   * @param sb {@link StringBuilder} to append.
   * @param cellSize line part size.
   */
  private static void addCellBoard(StringBuilder sb, int cellSize) {
    for (int i = 0; i < cellSize; i++) {
      sb.append("-");
    }
  }

  static class ViolationLimitCellWrapper {

    private String _sViolationDump;
    private String _sPathSize;

    public ViolationLimitCellWrapper(String sViolation, int pathSzie) {
      this(sViolation, Integer.toString(pathSzie));
    }

    public ViolationLimitCellWrapper(String sViolationDump, String sPathSzie) {
      // Line breaks become spaces so each violation stays on one table row.
      _sViolationDump = sViolationDump.replaceAll("(\\r|\\n)", " ");
      _sPathSize = sPathSzie;
    }

    public void dumpTableRow(StringBuilder sb) {
      // 11 is the width of the path size column
      dumpCell(sb,_sPathSize, 11, true);
      sb.append("|");
      dumpCell(sb,_sViolationDump);
      sb.append(System.lineSeparator());
    }

    private void dumpCell(StringBuilder sb, String sName) {
      dumpCell(sb, sName, -1, false);
    }

    private void dumpCell(StringBuilder sb, String sName, int cellSize, boolean center) {
      int pos = 0;
      sb.append(" ");

      if(center && cellSize > -1) {
        // Example: "42" gets (11-2)/2 = 4 leading spaces, then padding runs until pos plus length
        // reaches 12, adding 6, so the cell with its leading space is 13 characters.
        int space = (cellSize - sName.length())/2;
        for(int j = 0; j < space; j++) {
          pos++;
          sb.append(" ");
        }
      }

      sb.append(sName);
      // Cells without a size (the violation column) get no trailing padding.
      if(cellSize > -1) {
        for (int i = pos + sName.length(); i < cellSize + 1; i++) {
          sb.append(" ");
        }
      }
    }
  }
}
