/*
 * Listens to path growth and cancels a path that moves between two source files forming a
 * configured impossible pair. Pairs of file-path patterns are read once, at construction, from the
 * impossible-paths test property; only active entries are kept. For each newly added element, a
 * check runs only when its file differs from the previous element's file. For each pair, the
 * backward walk in checkPath runs only once both patterns have been seen during the current build.
 * Match flags are cleared when a build starts.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Cancels path from the path builder if in constructed path appeared 2 code elements
 * which were marked as element of impossible path
 * 
 */
public class SeparateCodePartsValidator extends PathBuilderListener implements IPathGrowthListener {

  private static class Matcher {
    private AbstractSimpleMatcher<?> _firstMatcher;
    private AbstractSimpleMatcher<?> _secondMatcher;
    /**
     * These flags are set when any grown element matches, across all paths of one build, and are
     * cleared only in builderStarted. They only gate the backward walk; they do not prove that
     * both parts lie on the current path.
     */
    private boolean _firstMatched;
    private boolean _secondMatched;
    
    private Matcher(AbstractSimpleMatcher<?> firstMatcher, AbstractSimpleMatcher<?> secondMatcher) {
      _firstMatcher = firstMatcher;
      _secondMatcher = secondMatcher;
    }
  }
  
  private List<Matcher> _impossiblePathsList;

  public SeparateCodePartsValidator() {
    initValidator();
  }
  
  private void initValidator() {
    _impossiblePathsList = new ArrayList<SeparateCodePartsValidator.Matcher>();
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(
                                 "com.ellelia.xtest.checker.flowanalysis.impossiblePaths", null);
    List<IElementInfo> result = UTableViewer.decodePrefStoreDescriptorForMethods("com.ellelia.xtest.checker.flowanalysis.impossiblePaths", sValue, false);
    for (IElementInfo elementInfo : result) {
      // Inactive entries are skipped; each active one gives a matcher pair from its "first" and
      // "second" properties, tested against absolute file paths.
      if (elementInfo.isActive()) {
        AbstractSimpleMatcher<?> first = UModelMatching.createSimpleMatcher(elementInfo.getProperty("first").getValue(), true);
        AbstractSimpleMatcher<?> second = UModelMatching.createSimpleMatcher(elementInfo.getProperty("second").getValue(), true);
        _impossiblePathsList.add(new Matcher(first, second));
      }
    }
  }

  /**
   * Walks the path backwards from its last element, skipping matchedPointer, and returns true only
   * if a file matching matcher is met before any file matching alreadyMatched. Example with
   * first=A and second=B: the path B, C, A gives true, while A, B, A gives true and B, A, C, A
   * gives false, because the nearer earlier A is found first.
   */
  private boolean checkPath(FlowPath path, 
                            AbstractSimpleMatcher<?> alreadyMatched,
                            AbstractSimpleMatcher<?> matcher,
                            IFlowPathElementPointer matchedPointer) {
    IFlowPathElementPointer actPointer = path.getLastElementPointer();
    while (actPointer != null) {
      if (!actPointer.equals(matchedPointer)) {
        SourceLocation location = actPointer.getPathElement().getCfgElement().getSourceLocation(); 
        if (location != null) {
          String sourcePath = location.getFile().getAbsolutePath();
          // alreadyMatched is tested before matcher, so an element whose file matches both
          // patterns ends the walk with false.
          if (alreadyMatched.matches(sourcePath)) {
            return false;
          }
          if (matcher.matches(sourcePath)) {
            return true;
          }
        } 
      }
      actPointer = actPointer.getPrevious();
    }
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    IControlFlowElement cfgElem = event.getLastAdded().getPathElement().getCfgElement();
    SourceLocation sourcePath = cfgElem.getSourceLocation(); 
    // Elements without a source location never cancel a path.
    if (sourcePath == null)
      return PathBuildingInstruction.CONTINUE_PATH;
    
    String tmp = sourcePath.getFile().getAbsolutePath();
    IFlowPathElementPointer prev = event.getPreviousAddedElement(event.getLastAdded());
    if (prev != null) {
      IControlFlowElement prevCfgElem = prev.getPathElement().getCfgElement();
      SourceLocation prevSourcePath = prevCfgElem.getSourceLocation(); 
      // Consecutive elements from the same file skip the pair checks, so only a change of file can
      // cancel.
      if (prevSourcePath != null && tmp.equals(prevSourcePath.getFile().getAbsolutePath()))
        return PathBuildingInstruction.CONTINUE_PATH;
      
    }
      
    // The file is tested against both patterns of each pair in turn, and the first pair that
    // confirms a crossing cancels the path.
    for (Matcher matcher : _impossiblePathsList) {
      if (matcher._firstMatcher.matches(tmp)) {
        matcher._firstMatched = true;
        if (matcher._secondMatched) {
          if (checkPath(event.getPath(), matcher._firstMatcher, matcher._secondMatcher, event.getLastAdded()))
            return PathBuildingInstruction.CANCEL_PATH_SEPARATE_CODE_PARTS;
        }
      }
      if (matcher._secondMatcher.matches(tmp)) {
        matcher._secondMatched = true;
        if (matcher._firstMatched) {
          if (checkPath(event.getPath(), matcher._secondMatcher, matcher._firstMatcher, event.getLastAdded()))
            return PathBuildingInstruction.CANCEL_PATH_SEPARATE_CODE_PARTS;
        }
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }
  
  @Override
  public void builderStarted() {
    // Runs once per build, so flags set by one build do not leak into the next.
    for (Matcher matcher : _impossiblePathsList) {
      matcher._firstMatched = false;
      matcher._secondMatched = false;
    }
  }
  
  @Override
  public boolean isNotNull() {
    return true;
  }

}
