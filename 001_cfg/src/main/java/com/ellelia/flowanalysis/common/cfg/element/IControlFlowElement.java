/*
 * Contract for each node of a method's control flow graph. A node knows its graph, enclosing
 * exception block, source location, successors, predecessors, the values it reads and its loop
 * descriptor. Visitors and processors reach node-specific behaviour through the accept, process
 * and read hooks.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;

public interface IControlFlowElement extends IExceptionBlockElement, IIdentifiable, Serializable {

	/**
	 * Shared zero-length array, usable as an empty result without allocating.
	 */
	public static final IControlFlowElement[] EMPTY = new IControlFlowElement[0];

	public ISimpleExpression[] getAccessedValues();

	public ISimpleExpression[] getAdditionalAccessedValues();

	public IModelMethod[] getAdditionalUsedMethods();

	/**
	 * Lets later passes attach extra read values and called methods beyond those the node itself
	 * reports.
	 */
	public void setAdditionalAccessedValues(ISimpleExpression[] values);
	
	public void setAdditionalUsedMethods(IModelMethod[] methods);
	
	public IMethodCfg getCfg();
	
	public long getFlags();
	
	public IControlFlowElement[] getPossibleNextFlowElements();

	public IControlFlowElement[] getPreviousFlowElements();

	/**
	 * Replaces the predecessor array wholesale, so the caller must keep it in step with the
	 * successors of other nodes.
	 */
	public void setPreviousFlowElements(IControlFlowElement[] previous);
	
	public SourceLocation getSourceLocation();
	
	public void accept(ICfgElementVisitor visitor);

	public LoopDescriptor getLoopDescriptor();
	
	public void setLoopDescriptor(LoopDescriptor loopDescriptor);
	
	public void processControlFlowElement(final ICfgProcessor processor);

	public void readControlFlowElement(final ICfgReadProcessor processor);
}
