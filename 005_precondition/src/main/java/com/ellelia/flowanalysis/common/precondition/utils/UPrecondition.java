package com.ellelia.flowanalysis.common.precondition.utils;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.util.UJavaModelMethod;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UPrecondition {

  /**
   * Returns the signature for C++, the calculated identifier for Java and the
   * identifier for .NET.
   *
   * @return a method signature, or "unknown" for other dialects
   */
  public static String getSignature(IModelMethod beginingMethod) {
    // The dialect id picks how the method is named; an unrecognised dialect gives "unknown" and
    // does not fail.
    switch (beginingMethod.getLanguageDialect().getId()) {
    case "cpp":
      return beginingMethod.getSignature();
    case "java":
      return UJavaModelMethod.calculateIdentifier(beginingMethod, false);
    case "dotnet":
      return beginingMethod.getIdentifier();
    default:
      return "unknown";
    }
  }

  /**
   * Returns a source file path of the given location.
   *
   * @return a path, or "unknown" when there is no location
   */
  public static String getFilePath(SourceLocation sourceLocation) {
    if (sourceLocation == null) {
      return "unknown";
    }
    File sourceFile = sourceLocation.getFile();
    return getFilePath(sourceFile);
  }
  
  /**
   * @param file
   *          source file of element
   * @return relative or absolute path of given file.
   */
  public static String getFilePath(File file) {
    // Without a relative root the absolute path is returned.
    String sFilePath = file.getAbsolutePath();

    String sRelativePathRoot = FAGlobalProperties.INSTANCE.getUtaRelativePathRootDir();
    if (sRelativePathRoot != null) {
      // Both paths must be of the same kind for relativize; a file outside the root gives a path
      // with ".." segments, e.g. root /a/b and file /a/c/x.java give ../c/x.java.
      Path rootPath = Paths.get(sRelativePathRoot).toAbsolutePath();
      Path absolutePath = Paths.get(sFilePath);
      // A file on another root than the relative root keeps its absolute path.
      if (rootPath.getRoot() != null && rootPath.getRoot().equals(absolutePath.getRoot())) {
        Path relativePath = rootPath.relativize(absolutePath);
        sFilePath = relativePath.toString();
      }
    }
    
    // Paths are pooled through the global string pool so equal paths share one instance.
    return GlobalObjectPools.INSTANCE.strings().get(sFilePath);
  }

  /**
   * Returns the start line of the given location.
   *
   * @return a line number, or -1 when there is no location
   */
  public static int getLine(SourceLocation sourceLocation) {
    // -1 marks a missing location, matching "unknown" from getFilePath.
    if (sourceLocation == null) {
      return -1;
    }
    return sourceLocation.getStartLine();
  }
  
  /**
   * Output is possible if either an output file or an output directory is set; only when both are
   * null is an error logged.
   */
  public static boolean outputIsDefined() {
    if (FAGlobalProperties.INSTANCE.getUtaOutputFile() == null
        && FAGlobalProperties.INSTANCE.getUtaOutputDir() == null) {
      Logger.INSTANCE.error("Cannot write output json files. flowanalysis.uta.output.file and flowanalysis.uta.output.dir are set to null.");
      return false;
    }
    return true;
  }

  /**
   * Builds an order-independent text for a binary condition so that "a op b" and "b op a" give the
   * same string when that is valid. Non-binary operators, and binary ones that are neither
   * commutative nor inequalities, return the default presentation.
   */
  public static String getLexicographicFirstPresentation(ConditionOperator conditionalOperator, Argument first,
      Argument second, String sDefaultPresentation) {
    if (!(conditionalOperator instanceof ConditionBinaryOperator)) {
      return sDefaultPresentation;
    }

    BinaryOperator binaryOperator = ((ConditionBinaryOperator) conditionalOperator).getBinaryOperator();
    String presentation1 = first.getLexicographicFirstPresentation();
    String presentation2 = second.getLexicographicFirstPresentation();

    StringBuilder sb = new StringBuilder();

    // Operands are sorted lexicographically; for example "y<x" is rewritten as "x>y", while "b+a"
    // becomes "a+b" with the operator kept.
    if (binaryOperator.isCommutative() || binaryOperator instanceof InequalityOperator) {
      if (presentation1.compareTo(presentation2) <= 0) {
        sb.append(presentation1);
        sb.append(binaryOperator.getPresentationId());
        sb.append(presentation2);
      } else {
        sb.append(presentation2);
        // Swapping the sides of an inequality needs the inverted operator to keep the meaning.
        if (binaryOperator instanceof InequalityOperator) {
          sb.append(((InequalityOperator) binaryOperator).invert().getPresentationId());
        } else {
          sb.append(binaryOperator.getPresentationId());
        }
        sb.append(presentation1);
      }
    }

    // An empty builder means no rewrite applied, so the default is used.
    return sb.length() > 0 ? sb.toString() : sDefaultPresentation;
  }
}
