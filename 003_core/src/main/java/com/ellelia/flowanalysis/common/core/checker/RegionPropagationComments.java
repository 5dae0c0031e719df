package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RegionInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines regions and propagations between regions to supply some comments.
 */
public class RegionPropagationComments {

  /** Cause message. */
  private String _causeRegionName;

  /** Pointed region message. */
  private String _pointRegionName;

  /** Custom point message. */
  private String _customPointMessage;

  /** Map of element number to comment info. */
  private Map<Integer, CommentInfo> _elemNoToCommentInfo;

  /**
   * Creates new RegionPropagationComments object for specified pointed region message,
   * cause message and elements to regions propagation.
   * @param causeRegionName cause message.
   * @param pointRegionName pointed region message.
   * @param elemNoToCommentInfo map of element number to comment info.
   */
  private RegionPropagationComments(String causeRegionName, String pointRegionName,
                                    Map<Integer, CommentInfo> elemNoToCommentInfo)
  {
    _causeRegionName = causeRegionName;
    _pointRegionName = pointRegionName;
    _elemNoToCommentInfo = elemNoToCommentInfo;
  }


  /**
   * Sets the custom point message.
   * @param customPointMessage custom point message.
   */
  public void setCustomPointMessage(String customPointMessage) {
    _customPointMessage = customPointMessage;
  }

  /**
   * Returns custom point message.
   * @return custom point message.
   */
  public String getCustomPointMessage() {
    return _customPointMessage;
  }

  /**
   * Returns cause region name.
   * @return String representation of cause region.
   */
  public String getCauseRegionName() {
    return _causeRegionName;
  }

  /**
   * Returns point region name.
   * @return String representation of point region.
   */
  public String getPointRegionName() {
    return _pointRegionName;
  }

  public CommentInfo getCommentInfoForElement(IFlowPathElementPointer elPointer) {
    // Returns null for elements that have no comment.
    return _elemNoToCommentInfo.get(elPointer.getElementNumber());
  }

  /**
   * Cuts off certain number of path elements from the beginning of the path propagation comments list.
   * @param noOfElements to be cut.
   */
  public void cutPath(int noOfElements) {
    // Zero or negative counts leave the numbering unchanged.
    if (noOfElements <= 0) {
      return;
    }

    // Every element number is shifted down by the cut count. Entries for cut elements end up with
    // zero or negative keys and are never removed. For example, with a cut of 3, element 5 becomes
    // 2 and element 2 becomes -1.
    Map<Integer, CommentInfo> newMap = new HashMap<Integer, CommentInfo>();

    for (Map.Entry<Integer, CommentInfo> stringStringEntry : _elemNoToCommentInfo.entrySet()) {
      newMap.put(stringStringEntry.getKey() - noOfElements, stringStringEntry.getValue());
    }

    // The map is replaced in place, so this fails on the unmodifiable map held by EMPTY when the
    // map is non-empty. EMPTY's map is empty, so clearing and putAll of nothing do not throw.
    _elemNoToCommentInfo.clear();
    _elemNoToCommentInfo.putAll(newMap);
  }

  /**
   * Builds elements to regions propagation without consideration for possible violation regions.
   * @param regionsInfo symbolic information for the method.
   * @param propagationRegionList regions propagation.
   * @param identityMapOfpathElPointerToCommentInfo identity map of path element pointer to comment info.
   */
  private static void buildPropagationNameMap(List<RegionInfo> regionsInfo, List<Region> propagationRegionList,
                                              Map<Integer, CommentInfo> identityMapOfpathElPointerToCommentInfo)
  {
    Map<Region, String> currentRegNames = new HashMap<Region, String>();
    Iterator<Region> iterator = propagationRegionList.iterator();
    // The regions are consumed in order. currentRegion is where the path is now, and nextRegion is
    // the next hop expected along the path.
    Region currentRegion = iterator.hasNext() ? iterator.next() : null;
    Region nextRegion = iterator.hasNext() ? iterator.next() : null;
    String prevRegName = null;

    if (currentRegion == null) {
      return;
    }

    for (RegionInfo regionInfo : regionsInfo) {
      IFlowPathElementPointer pointer = regionInfo.getFlowPathElementPointer();
      IPathElement element = pointer.getPathElement();

      String sPathElementMessage = "";
      boolean bIsImportant = false;

      // Names are refreshed before the propagation check, so a name introduced at this very step
      // is already usable for source and target.
      updateRegionNameMaps(currentRegNames, regionInfo);

      String currRegName = regionInfo.getName(currentRegion);
      // A hop advances only when this step records a propagation between exactly these two
      // regions. Otherwise the step can at most report a rename of the current region.
      if (nextRegion != null && regionInfo.existPropagation(currentRegion, nextRegion)) {
        String sourceName = currentRegNames.get(currentRegion);
        String targetName = currentRegNames.get(nextRegion);

        currentRegion = nextRegion;
        nextRegion = iterator.hasNext() ? iterator.next() : null;

        // The hop is consumed even when a name is missing, so later steps still look for the
        // following region.
        if (sourceName == null || targetName == null) {
          continue;
        }

        // Method exits do not update the last shown name, so the name shown at a later step is not
        // suppressed.
        if (!(element instanceof MethodExit)) {
          prevRegName = targetName;
        }

        // A propagation between two regions with the same name produces no comment and is not
        // marked important.
        if (!sourceName.equals(targetName)) {
          sPathElementMessage = sourceName + " -> " + targetName;
          bIsImportant = true;
        }
      } else if (isCurrentRegionHasNewName(currRegName, prevRegName)) {
        // A region named this is not reported as a rename. prevRegName is still updated.
        if (!currRegName.equals("this")) {
          sPathElementMessage = currRegName;
        }
        if (!(element instanceof MethodExit)) {
          prevRegName = currRegName;
        }
      }

      // Steps with nothing to say get no entry, so getCommentInfoForElement returns null for them.
      if (!sPathElementMessage.equals("")) {
        RegionPropagationComments.CommentInfo commentInfo = new RegionPropagationComments.CommentInfo(sPathElementMessage,
            regionInfo.getTrackedVariableMessageIndex(), bIsImportant);
        identityMapOfpathElPointerToCommentInfo.put(pointer.getElementNumber(), commentInfo);
      }
    }
  }

  /**
   * Returns whether the region has the name changed in comparison to the name from the previous step(path element).
   */
  private static boolean isCurrentRegionHasNewName(String currRegName, String prevRegName) {
    // A null current name never counts as new. Any non-null name counts as new when no previous
    // name exists.
    return currRegName != null && (prevRegName == null || !prevRegName.equals(currRegName));
  }

  /**
   * Updates region names map to current names.
   * @param currentRegNames region name map.
   * @param regInfo storage.
   */
  private static void updateRegionNameMaps(Map<Region, String> currentRegNames, RegionInfo regInfo) {
    for (Region region : regInfo.getRegionNameKeySet()) {
      String name = regInfo.getName(region);
      // Parameter placeholders and empty names are skipped, so the last usable name for the region
      // is kept.
      if (name == null || name.startsWith("<PARAMETER") || name.equals("")) { //$NON-NLS-1$ 
        continue;
      }
      currentRegNames.put(region, name);
    }
  }

  /**
   * Returns a map of propagation sources of the current region. Direct sources are mapped to null,
   * sources of the direct sources are mapped to the direct source they propagate through.
   * @param currentRegion the region from which to find sources.
   * @param regInfo storage.
   * @return map of sources to the intermediate regions.
   */
  private static Map<Region, Region> getPropagationSources(Region currentRegion, RegionInfo regInfo) {
    Map<Region, Region> result = new LinkedHashMap<Region, Region>();

    // Direct sources are inserted first so they keep priority. A second-level source already
    // present as a direct source is not remapped.
    for (Region region : regInfo.getPropagationSources(currentRegion)) {
      result.put(region, null);
    }

    for (Region region : regInfo.getPropagationSources(currentRegion)) {
      for (Region reg : regInfo.getPropagationSources(region)) {
        if (!result.containsKey(reg)) {
          result.put(reg, region);
        }
      }
    }

    return result;
  }

  /**
   * Find propagation between current region and start region through all symbolic information.
   * @param result if propagation information is found, it is stored in result.
   * @param currentRegion to be processed.
   * @param startRegion from which propagation to be found.
   * @param regionsInfo symbolic information for the method.
   * @param index for symbolic information.
   * @return true if information is found.
   */
  private static boolean findPropagation(List<Region> result,
                                         Region currentRegion, Region startRegion, List<RegionInfo> regionsInfo, int index) {
    // All region infos are used up. The chain is valid only if it ended at the required start
    // region, or if no start region was given.
    if (index < 0) {
      if (startRegion != null && !currentRegion.equals(startRegion)) {
        return false;
      }
      result.add(currentRegion);
      return true;
    }

    RegionInfo regInfo = regionsInfo.get(index);

    // Propagation through this step is tried before skipping the step. The first source that
    // reaches the start wins, following LinkedHashMap order.
    Map<Region, Region> sources = getPropagationSources(currentRegion, regInfo);
    for (Map.Entry<Region,Region> entry: sources.entrySet()) {
      if(findPropagation(result, entry.getKey(), startRegion, regionsInfo, index - 1)) {
        // The path is appended on the way back out of the recursion, so the list reads from the
        // start region toward the point. An intermediate region is added before currentRegion.
        if (entry.getValue() != null) {
          result.add(entry.getValue());
        }
        result.add(currentRegion);
        return true;
      }
    }
    // Skipping the step keeps the same region, which models a region that is unchanged at this
    // element.
    if (findPropagation(result, currentRegion, startRegion, regionsInfo, index - 1)) {
      return true;
    }

    // Looks we have reached the beginning of propagation chain here.
    // So result may vary based on startRegions order.
    if (index == 0 && (startRegion == null || currentRegion.equals(startRegion))) {
      result.add(currentRegion);
      return true;
    }
    return false;
  }

  /**
   * Returns collection of possible start regions.
   * @param firstInfo first symbolic information.
   * @return collection of possible start regions.
   */
  private static Set<Region> getStartRegions(RegionInfo firstInfo) {
    Set<Region> result = new LinkedHashSet<Region>();

    for (Region reg : firstInfo.getRegionNameKeySet()) {
      // Propagation sources are added before the named regions, so sources are tried first as
      // start regions.
      result.addAll(firstInfo.getPropagationSources(reg));
    }

    result.addAll(firstInfo.getRegionNameKeySet());

    return result;
  }

  /**
   * Gets elements to regions propagation.
   * Main method.
   * @param pointRegion pointed region.
   * @param regionsInfo symbolic information for the method.
   * @param possibleViolationRegions regions with assigned cause message.
   * @return list of regions with propagations between those by element.
   */
  private static List<Region> getPropagation(Region pointRegion,
                                             List<RegionInfo> regionsInfo, Map<Region, String> possibleViolationRegions) {
    List<Region> result = getPropagation(pointRegion, regionsInfo);

    if (possibleViolationRegions != null) {
      // Scan from the end so the propagation is cut after the last region that has a cause
      // message, keeping that region as the new final element.
      for (int i = result.size() - 1; i >= 0; i--) {
        if (possibleViolationRegions.containsKey(result.get(i))) {
          return new ArrayList<Region>(result.subList(0, i + 1));
        }
      }
    }
    return result;
  }

  /**
   * Gets elements to regions propagation without consideration for possible violation regions.
   * Main method.
   * @param pointRegion pointed region.
   * @param regionsInfo symbolic information for the method.
   * @return list of regions with propagations between those by element.
   */
  private static List<Region> getPropagation(Region pointRegion, List<RegionInfo> regionsInfo) {
    // With no region info, the path is just the point region.
    if (regionsInfo.size() == 0) {
      List<Region> result = new ArrayList<Region>();
      result.add(pointRegion);
      return result;
    }

    Set<Region> startRegions = getStartRegions(regionsInfo.get(0));

    for (Region startRegion : startRegions) {
      List<Region> result = new ArrayList<Region>();
      if (findPropagation(result, pointRegion, startRegion, regionsInfo, regionsInfo.size() - 1)) {
        return result;
      }
    }

    // No start region matched, so the first chain that reaches any beginning is taken.
    List<Region> result = new ArrayList<Region>();
    findPropagation(result, pointRegion, null, regionsInfo, regionsInfo.size() - 1);
    return result;
  }

  /**
   * Finds a cause message about possible violation.
   * @param region possible violation.
   * @param regionsInfo symbolic information for method.
   * @return cause message.
   */
  private static String findCauseMessage(Region region, List<RegionInfo> regionsInfo) {
    // The first region info, in path order, that names the region gives the cause message. An
    // empty string means the region is never named.
    for (RegionInfo regionInfo : regionsInfo) {
      String sName = regionInfo.getName(region);
      if (sName != null) {
        return sName;
      }
    }

    return "";
  }

  /**
   * Generates an element to regions propagation with parameters without consideration for possible violation regions.
   * @param pointRegion pointed region.
   * @param ruleState simulation rule state.
   * @return a new instance of this class built according to information from the specified
   *         {@code PathSimulationState}, or a not {@code null} instance of {@code EMPTY}
   */
  public static RegionPropagationComments build(Region pointRegion, SimulationBasedRuleEnforcer.RuleState ruleState) {
    return build(pointRegion, ruleState, null);
  }

  /**
   * Generates an element to regions propagation with parameters.
   * @param pointRegion pointed region.
   * @param ruleState simulation rule state.
   * @param possibleViolationRegions regions with assigned cause message.
   * @return a new instance of this class built according to information from the specified
   *         {@code PathSimulationState}, or a not {@code null} instance of {@code EMPTY}
   */
  public static RegionPropagationComments build(Region pointRegion, SimulationBasedRuleEnforcer.RuleState ruleState,
                                                Map<Region, String> possibleViolationRegions)
  {
    // A null point region yields the shared EMPTY instance, which callers compare by identity.
    if (pointRegion == null) {
      return EMPTY;
    }

    PathSimulationState simState = ruleState.getSimulationState();
    List<RegionInfo> regionsInfo = simState.getRegionsInfo();
    List<Region> propagationRegionList = getPropagation(pointRegion, regionsInfo, possibleViolationRegions);
    // The last region of the chain becomes the point region. The list is never empty here: the
    // empty-info case returns the point region itself, and a found path always ends with the
    // region it started from.
    pointRegion = propagationRegionList.get(propagationRegionList.size() - 1);
    // The first region of the chain is the cause. If no propagation was found, cause and point are
    // the same region.
    Region causeRegion = propagationRegionList.size() > 0 ? propagationRegionList.get(0) : pointRegion;

    String sPointRegName = possibleViolationRegions != null &&
        possibleViolationRegions.containsKey(pointRegion) ?
        possibleViolationRegions.get(pointRegion) :
        USimulationStateReading.getRegionName(pointRegion, ruleState);

    String sCauseRegName = findCauseMessage(causeRegion, regionsInfo);

    // A cause region that no step names, but that is the point region itself, reuses the point
    // name so the cause line is not blank.
    if (sCauseRegName.equals("") && causeRegion.equals(pointRegion)) {
      sCauseRegName = sPointRegName;
    }

    Map<Integer, CommentInfo> elemNoToCommentInfo = new LinkedHashMap<Integer, CommentInfo>();
    buildPropagationNameMap(regionsInfo, propagationRegionList, elemNoToCommentInfo);

    return new RegionPropagationComments(sCauseRegName, sPointRegName, elemNoToCommentInfo);
  }

  /**
   * Contains comment and tracked variable message information for a path element.
   */
  public static class CommentInfo {
    private String _sPathElementMessage;
    private int _trackedVariableMessageIdx;
    private boolean _bIsImportantElement;

    public CommentInfo(String sPathElementMessage, int trackedVariableMessageIdx, boolean bIsImportantElement) {
      _sPathElementMessage = sPathElementMessage;
      _trackedVariableMessageIdx = trackedVariableMessageIdx;
      _bIsImportantElement = bIsImportantElement;
    }

    public String getPathElementMessage() {
      return _sPathElementMessage;
    }

    public int getTrackedVariableMessageIdx() {
      return _trackedVariableMessageIdx;
    }

    public boolean isImportantElement() {
      return _bIsImportantElement;
    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("msg: ").append(_sPathElementMessage).append(", ");
      sb.append("is important: ").append(_bIsImportantElement).append(", ");
      sb.append("trackedVarMsg idx: ").append(_trackedVariableMessageIdx).append(System.lineSeparator());
      return sb.toString();
    }
  }

  /** Immutable empty instance. */
  public static final RegionPropagationComments EMPTY = new RegionPropagationComments("", "", Collections.<Integer, RegionPropagationComments.CommentInfo>emptyMap());
}
