package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Represents method entering event for a called method, which is path-CFE that carries information about
 * an indirectly invoked method, an indirect counterpart of a source-based {@link IMethodCall}.
 */
public class MethodEntering extends MethodCallPathElement {
  private static final long serialVersionUID = 7093870878746195120L;

  /**
   * Constructor.
   * @param methodCall Corresponding method call
   * @param targetMethod Resolved method
   */
  public MethodEntering( IMethodCall methodCall, IModelMethod targetMethod ) {
     super( methodCall, targetMethod );
  }

  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * An entering event never reports thrown types.
   */
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
