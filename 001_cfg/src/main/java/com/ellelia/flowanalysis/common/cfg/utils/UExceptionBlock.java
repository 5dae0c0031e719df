/*
 * Static helpers that walk the chain of nested exception blocks (try, catch, finally) from an
 * element's innermost block outward through getContainingBlock. They find the finally blocks that
 * apply to an element, test whether an element leads or terminates a block, and test block
 * nesting. Nesting checks climb from the inner block and compare with equals, so a block counts as
 * containing itself. The class keeps no state.
 */
package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.xtest.common.UArrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Static utility methods for classes implementing IExceptionBlock interface.
 */

public final class UExceptionBlock {

	private UExceptionBlock(){}


	/**
	 * True when no next or previous element lies in this element's block or any block nested in
	 * it; an element with no containing block always yields true, because nothing is contained by
	 * a null block.
	 */
	public static boolean isTheOnlyElementInBlock(final IControlFlowElement a_cfe){
		final IExceptionBlock block = a_cfe.getContainingBlock();
		return !containsAny(block, a_cfe.getPossibleNextFlowElements()) && !containsAny(block, a_cfe.getPreviousFlowElements());
	}

	public static ArrayList<IFinallyBlock> getFinallyBlocks(
		final IControlFlowElement a_cfe,
		final IExceptionBlock a_boundBlock) {

		// Results run innermost first; the capacity of 8 is only a size hint.
		final ArrayList<IFinallyBlock> result = new ArrayList<IFinallyBlock>(8);
		collectFinallyBlocks(result, a_cfe.getContainingBlock(), a_boundBlock);
		return result;
	}

	public static ArrayList<IFinallyBlock> getFinallyBlocksForTerminal(
		final IControlFlowElement a_cfe,
		final IExceptionBlock a_boundBlock) {

		// Unlike getFinallyBlocks, this keeps only the finally blocks that list the element among
		// their terminals, innermost first.
		final ArrayList<IFinallyBlock> result = new ArrayList<IFinallyBlock>(7);
		IExceptionBlock currentBlock = a_cfe.getContainingBlock();
		// The bound is compared by identity and excluded; if it is not on the chain, the walk
		// reaches the outermost block.
		while (currentBlock != null && currentBlock != a_boundBlock) {
			if (currentBlock instanceof IFinallyBlock && UArrays.contains(currentBlock.getTerminals(), a_cfe)) {
				result.add((IFinallyBlock)currentBlock);
			}
			currentBlock = currentBlock.getContainingBlock();
		}
		return result;
	}

	public static IFinallyBlock getFinallyBlockForTerminal(
		final IControlFlowElement a_cfe) {

		// Only the innermost enclosing finally block is checked, so an outer finally block that
		// lists the element as a terminal still gives null.
		IExceptionBlock containingBlock = a_cfe.getContainingBlock();
		while (containingBlock != null && !(containingBlock instanceof IFinallyBlock)) {
			containingBlock = containingBlock.getContainingBlock();
		}

		return containingBlock != null && UArrays.contains(containingBlock.getTerminals(), a_cfe)
			? (IFinallyBlock)containingBlock
			: null;
	}

	public static IFinallyBlock getFinallyBlockForLeader(final IControlFlowElement a_cfe){
		IExceptionBlock containingBlock = a_cfe.getContainingBlock();
		// The climb continues only while the element leads each block, so the result is the first
		// finally block in a run of blocks that all start with this element.
		while (containingBlock != null && a_cfe.equals(containingBlock.getLeader())) {
			if(containingBlock instanceof IFinallyBlock) {
				return (IFinallyBlock)containingBlock;
			}
			containingBlock = containingBlock.getContainingBlock();
		}
		return null;
	}

	/**
	 * Checks whether the given containing block is an enclosing block for a_containedBlock.
	 */
	public static boolean contains(final IExceptionBlock a_containingBlock, final IExceptionBlock a_containedBlock) {
		// The walk starts at the contained block itself, so a block contains itself; a null
		// contained block gives false.
		IExceptionBlock iter = a_containedBlock;
		while (iter != null) {
			if (iter.equals(a_containingBlock)) {
				return true;
			}
			iter = iter.getContainingBlock();
		}

		return false;
	}

	/**
	 * Returns true if the given containing block is an enclosing block for the block of a_containedCfe.
	 */
	public static boolean contains(final IExceptionBlock a_containingBlock, final IControlFlowElement a_containedCfe) {
		// An element with no containing block gives false.
		return UExceptionBlock.contains(a_containingBlock, a_containedCfe.getContainingBlock());
	}

	public static boolean containsAny(
		final IExceptionBlock a_block,
		final IControlFlowElement[] a_elements) {

		// An empty array gives false.
		for (int ii = 0, length = a_elements.length; ii < length; ++ii) {
			if (UExceptionBlock.contains(a_block, a_elements[ii])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBlockTerminal(
		final IControlFlowElement a_cfe, final IExceptionBlock a_block
		) {

		return UArrays.contains(a_block.getTerminals(), a_cfe);
	}

	/**Returns <code>true</code> if the given element is a terminal or a leader element for its block
	 *(taken in consideration only the element"s innermost block). Otherwise, the result value is
	 * <code>false</code>.
	 */
	public static boolean isBlockLeaderOrTerminal(final IControlFlowElement a_cfe){
		final IExceptionBlock cfeBlock = a_cfe.getContainingBlock();
		// Only the innermost block is checked, and the leader is compared by identity.
		return cfeBlock != null && (cfeBlock.getLeader() == a_cfe ||
			UExceptionBlock.isBlockTerminal(a_cfe, cfeBlock));
	}

	public static List<IControlFlowElement> getAllTryBlockLinkedElements(final IControlFlowElement a_cfe) {
		final List<IControlFlowElement> result = new LinkedList<IControlFlowElement>();
		IExceptionBlock containingBlock = a_cfe.getContainingBlock();
		// Stops at the first block that is not a try block or is not led by the element; for each
		// try block the finally leader comes first, then the catch leaders in array order.
		while (containingBlock instanceof ITryBlock && a_cfe.equals(containingBlock.getLeader())) {
			final ITryBlock tryBlock = (ITryBlock)containingBlock; 
			final IFinallyBlock finallyBlock = tryBlock.getFinallyBlock();
			if (finallyBlock != null) {
				final IControlFlowElement finallyBlockLeader = finallyBlock.getLeader();
				if (finallyBlockLeader != null) {
					result.add(finallyBlockLeader);
				}
			}
			final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
			for(int i=0;i<aCatchBlocks.length;i++) {
				final IControlFlowElement catchBlockLeader = aCatchBlocks[i].getLeader();
				if (catchBlockLeader != null) {
					result.add(catchBlockLeader);
				}
			}
			containingBlock = containingBlock.getContainingBlock();
		}
		return result;
	}


	/**
	 * Collects the finally blocks of the try blocks enclosing the given block (a catch block
	 * contributes the finally block of its try block), walking outwards until a_boundBlock
	 * is reached (exclusive) or there are no more enclosing blocks.
	 */
	private static void collectFinallyBlocks(
		final Collection<IFinallyBlock> a_result, IExceptionBlock a_block, final IExceptionBlock a_boundBlock) {

		// A null bound walks to the outermost block; the bound itself is excluded.
		while (a_block != null && !a_block.equals(a_boundBlock)) {
			final ITryBlock tryBlock;
			if (a_block instanceof ICatchBlock) {
				tryBlock = ((ICatchBlock)a_block).getTryBlock();
			} else if (a_block instanceof ITryBlock) {
				tryBlock = (ITryBlock)a_block;
			} else {
				// Blocks that are neither catch nor try, such as finally blocks, add nothing and
				// are skipped.
				a_block = a_block.getContainingBlock();
				continue;
			}

			final IFinallyBlock finallyBlock = tryBlock.getFinallyBlock();
			if (finallyBlock != null) {
				a_result.add(finallyBlock);
			}
			a_block = a_block.getContainingBlock();
		}
	}
}
