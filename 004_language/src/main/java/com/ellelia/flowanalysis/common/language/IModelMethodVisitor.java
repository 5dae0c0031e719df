/*
 * Callback that receives one model method per visit call.
 */
package com.ellelia.flowanalysis.common.language;

public interface IModelMethodVisitor {

  public void visit( IModelMethod mthd );
}
