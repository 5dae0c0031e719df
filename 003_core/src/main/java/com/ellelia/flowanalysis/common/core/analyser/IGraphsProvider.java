/*
 * Supplies method CFGs: lists the available graph identifiers, and returns the graph for a given
 * one.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

public interface IGraphsProvider {

	public ICfgIdentifier[] getGraphIdentifiers();

	public IMethodCfg getGraph(ICfgIdentifier methodRef);

}
