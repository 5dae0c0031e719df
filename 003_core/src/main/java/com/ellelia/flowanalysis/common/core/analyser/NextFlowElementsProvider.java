package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Elements provider creating the next flow context but base on the IFlowPathElement elements. It does not
 * create the whole forward path context but only sets the next IFlowPathElement.
 */
public class NextFlowElementsProvider extends AbstractElementsProvider {

  /**
   * Constructor.
   * @param env path building environment.
   */
  public NextFlowElementsProvider( PathBuildingEnvironment env ) {
    super( env );
  }

  @Override
  public FollowingElementsBuilder getFollowingElementsBuilder(FlowPath flowPath) {
    return new NextFlowElementsBuilder( getPathBuildingEnvironment(), flowPath );
  }

  @Override
  protected void add0(FlowPath addingToPath, PathBuildingContext toAdd) {
    // Appended at the tail of the path.
    addingToPath.addLast( toAdd );
  }
}
