/*
 * Builds a read-only copy of a control flow graph, drawing every copied element from a storage
 * that maps each original element to one shared counterpart. optimize walks the graph in a fixed
 * order: it maps the terminals, registers the terminals of every containing exception block,
 * creates a counterpart for every element, then initializes each counterpart and finally fills
 * loop descriptors, so every counterpart exists before any is initialized.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.Iterator;
import java.util.Map;

public class UOptimizedCfg {
	
	private UOptimizedCfg() {
		super();
	}
	
	public static ICfg optimize(ICfg cfg) {
		// Uses a fresh storage, so nothing is shared with earlier calls.
		return optimize(cfg, new FAElementsStorage());
	}
	
	public static ICfg optimize(ICfg cfg, IFAElementsStorage storage) {
		// create all necessary readonly CFEs
		// get available terminals
		IPossibleTerminal[] aTerminals = (IPossibleTerminal[])storage.getElements(cfg.getTerminals());
		
		// get all blocks
		final Map<IExceptionBlock, IExceptionBlock> exceptionBlocks = new IdentityHashMap(); 
		// Identity map used as a set: a containing block is kept once even when many elements
		// share it.
		FlowGraphIterator iterator = FlowGraphForwardAllIterator.iterator(cfg);
		while (iterator.hasNext()) {
			final IExceptionBlock block = iterator.next().getContainingBlock();
			if (block != null) {
				exceptionBlocks.put(block, block);
			}
		}
		// get all possible terminals
		for (Iterator<IExceptionBlock> iter = exceptionBlocks.keySet().iterator(); iter.hasNext();) {
			// The result is discarded; the call is made so block terminals get counterparts in
			// storage before elements are initialized.
			storage.getElements(iter.next().getTerminals());
		}
		
		// create optimized CFEs
		iterator = FlowGraphForwardAllIterator.iterator(cfg);
		IControlFlowElement leader = null;
		// The leader is the counterpart of the first element the iterator yields; for an empty
		// graph it stays null and initialization is skipped.
		if (iterator.hasNext()) {
			leader = storage.getCFE(iterator.next());
			while (iterator.hasNext()) {
				storage.getCFE(iterator.next());
			}
		}
		// initialize CFEs if leader is not empty
		if (leader != null) {
			IControlFlowElement originalCfe = null;
			IControlFlowElement cfe = null;
			for (iterator = FlowGraphForwardAllIterator.iterator(cfg); iterator.hasNext();) {
				originalCfe = iterator.next();
				cfe = storage.getCFE(originalCfe);
				if (cfe instanceof ROControlFlowElement) {
					((ROControlFlowElement)cfe).initialize(storage, originalCfe);
				} else {
					Logger.INSTANCE.warn("Not RO implementation has been returned for the source CFE: "
										 + originalCfe);
				}
			}
		}
		
		// set loop descriptors for restored CFEs if necessary
		for (IControlFlowElement originalCfe : cfg) {
			IControlFlowElement cfe = storage.getCFE(originalCfe);
			// Only fills a missing descriptor, copying the one held by the counterpart of the
			// original's loop header; if that counterpart has none, null is set.
			if (cfe.getLoopDescriptor() == null && originalCfe.getLoopDescriptor() != null) {
				cfe.setLoopDescriptor(
						storage.getCFE(originalCfe.getLoopDescriptor().getLoopHeader()).
								getLoopDescriptor());
			}
		}
		// The terminals array was mapped in the first step, so it holds what storage returned, not
		// the original terminals.
		return new ROCfg(leader, aTerminals);
	}

}
