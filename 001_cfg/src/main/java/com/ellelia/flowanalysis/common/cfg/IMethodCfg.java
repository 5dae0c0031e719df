package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;

/**
 * Method CFG represents all possible runtime execution flow paths through the body of code in a method
 * It is directed and rooted graph
 */
public interface IMethodCfg extends ICfg, Serializable {
	
	/**
	 * Shared zero-length array, for returning no graphs without allocating.
	 */
	IMethodCfg[] EMPTY = new IMethodCfg[0];

	/**
	 * Returns corresponding language id
	 * 
	 * @return language id
	 */
	public String getLanguage();
	
	/**
	 * Returns computed CFG version for corresponding language version of Parser module
	 * 
	 * @return language version
	 */
	public int getLanguageVersion();

  /**
   * Returns model method related to CFG
   * @return model method
   */
  IModelMethod getMethod();

  /**
   * Returns parameter scope of CFG
   * @return parameter scope
   */
  MethodParameterScope getParameterScope();

  /**
   * Returns not sorted array of all CFG control flow elements
   * @return array of flow elements
   */
  IControlFlowElement[] getElements();

  /**
   * Returns special CFG flags, such as orphaned, virtual, built with error boolean properties
   * @return flags code
   */
  char getFlags();

  /**
   * Returns version of this CFG
   * @return CFG version
   */
  String getCfgVersion();

  /**
   * Returns cfe by index
   * @param index of cfe
   * @return cfe
   * @throws IndexOutOfBoundsException when index is less than 0 or greater than size
   */
  IControlFlowElement getCfe(int index);

  /**
   * Returns index of cfe
   * @param cfe object
   * @return index of cfe
   * @throws ArrayIndexOutOfBoundsException in case when counting is not supported or elements are not counted
   * @throws NullPointerException if specified cfe was not found
   */
  int getCfeIndex(IControlFlowElement cfe);

  /**
   * Returns unique CFG identifier created on method identifier
   * @return CFG identifier
   */
  ICfgIdentifier getIdentifier();

  /**
   * Returns shortest distance from leader element of CFG to given element. There must exist control flow path
   * between given CFE and leader.
   * @param cfe CFE object in CFG
   * @return shortest distance between leader and given CFE
   * @throws NullPointerException if specified cfe is <code>null</code> or was not found
   */
   int getShortestDistance(IControlFlowElement cfe);
   
   /**
    * Returns cyclomatic complexity coefficient
    * 
    * @return coefficient value
    */
   int getComplexity();
}
