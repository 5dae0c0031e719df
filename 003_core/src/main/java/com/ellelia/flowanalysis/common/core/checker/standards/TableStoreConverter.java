package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads table data stored as one string in the preferences: the rows are separated by ';', the
 * cells of a row by '|', and each cell is "property=value", e.g.
 * {@code active=true|name=min|paramnum=-1|type=std|defsInSubClasses=false|;}. The "active" cell
 * tells whether the row is enabled and the "id" cell, when present, gives the row id; every other
 * cell becomes a property of the row. A backslash takes the next character literally.
 */
final class TableStoreConverter {

  private static final char _ROWS_SEPARATOR = ';';
  private static final char _CELLS_SEPARATOR = '|';
  private static final char _VALUE_SEPARATOR = '=';
  private static final char _ESCAPE = '\\';

  private TableStoreConverter() {
    // utility class
  }

  /**
   * @param sKey preference key the table is stored under, used in messages
   * @param sPrefStoreDescriptor stored table
   * @param bSkipDisabledElements whether disabled rows are left out
   * @return the rows, in stored order
   */
  static List<IElementInfo> decode(String sKey, String sPrefStoreDescriptor, boolean bSkipDisabledElements) {
    List<IElementInfo> result = new ArrayList<IElementInfo>();
    for (String sRow : split(sPrefStoreDescriptor, _ROWS_SEPARATOR)) {
      // Blank rows, such as the one after a trailing ';', give no element.
      if (sRow.trim().length() == 0) {
        continue;
      }
      ElementInfo element = new ElementInfo(true, false);
      for (String sCell : split(sRow, _CELLS_SEPARATOR)) {
        // Empty cells, such as the one after a trailing '|', are skipped.
        if (sCell.length() == 0) {
          continue;
        }
        // Only the first unescaped '=' splits the cell. "a=b=c" gives property "a" with value
        // "b=c".
        int separatorIndex = indexOfUnescaped(sCell, _VALUE_SEPARATOR);
        if (separatorIndex < 0) {
          Logger.INSTANCE.warn("Skipping malformed cell \"" + sCell + "\" of table " + sKey); //$NON-NLS-1$ //$NON-NLS-2$
          continue;
        }
        // Unescaping happens after splitting, so an escaped ';', '|' or '=' ends up as a plain
        // character in the name or value.
        String sProperty = unescape(sCell.substring(0, separatorIndex));
        String sValue = unescape(sCell.substring(separatorIndex + 1));
        if ("id".equals(sProperty)) { //$NON-NLS-1$
          element.setId(sValue);
        } else {
          element.setProperty(sProperty, sValue);
        }
      }
      // A row is dropped only after all of its cells have been read.
      if (bSkipDisabledElements && !element.isActive()) {
        continue;
      }
      result.add(element);
    }
    return result;
  }

  /**
   * Splits at the separators not preceded by the escape character; escapes are kept.
   */
  private static List<String> split(String sText, char separator) {
    List<String> result = new ArrayList<String>();
    int start = 0;
    for (int i = 0; i < sText.length(); i++) {
      char c = sText.charAt(i);
      if (c == _ESCAPE) {
        // Skips the escaped character so it never counts as a separator. The escape itself stays
        // in the part.
        i++;
      } else if (c == separator) {
        result.add(sText.substring(start, i));
        start = i + 1;
      }
    }
    // The last part is always added. An empty text gives one empty part, and "a;" gives "a" and
    // "".
    result.add(sText.substring(start));
    return result;
  }

  private static int indexOfUnescaped(String sText, char character) {
    for (int i = 0; i < sText.length(); i++) {
      char c = sText.charAt(i);
      if (c == _ESCAPE) {
        i++;
      } else if (c == character) {
        return i;
      }
    }
    return -1;
  }

  private static String unescape(String sText) {
    if (sText.indexOf(_ESCAPE) < 0) {
      return sText;
    }
    StringBuilder result = new StringBuilder(sText.length());
    for (int i = 0; i < sText.length(); i++) {
      char c = sText.charAt(i);
      // A backslash at the very end has nothing to escape and is kept.
      if (c == _ESCAPE && i + 1 < sText.length()) {
        i++;
        c = sText.charAt(i);
      }
      result.append(c);
    }
    return result.toString();
  }
}
