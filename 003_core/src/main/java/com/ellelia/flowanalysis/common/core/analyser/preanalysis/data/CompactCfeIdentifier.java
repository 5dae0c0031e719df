/*
 * Gives a control flow element of a compact CFG an identity made of its graph's identifier and its
 * index. Instances come only from get, which caches one per element. getCompactCfe or getCfe turns
 * the identity back into an element by looking the graph up in an aggregated graphs repository.
 * Equality and hashing use the same two values, so identifiers built from different element
 * objects with the same graph and index are equal.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.Serializable;
import java.util.WeakHashMap;

/**
 * Identifier of CFE within an aggregated repository.
 */
public final class CompactCfeIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ICfgIdentifier _graphIdentifier;
	private final int _index;

	/**
	 * Weak keys let an entry disappear once its element is no longer reachable elsewhere; being
	 * static, the cache is never serialized with an instance.
	 */
	private static final WeakHashMap<ICompactControlFlowElement, CompactCfeIdentifier> _cache =
		new WeakHashMap<ICompactControlFlowElement, CompactCfeIdentifier>();

	private CompactCfeIdentifier(ICompactControlFlowElement cfe) {
		ICompactCfg compactCfg = cfe.getCompactCfg();
		_graphIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(),
				compactCfg.getVersion(), compactCfg.getNoOfElements());
		_index = cfe.getIndex();
	}

	/**
	 * Synchronized on the class because WeakHashMap is not thread-safe; repeated calls with the
	 * same element return the same instance.
	 */
	public static synchronized CompactCfeIdentifier get(ICompactControlFlowElement cfe) {
		CompactCfeIdentifier result = _cache.get(cfe);
		if (result == null) {
			result = new CompactCfeIdentifier(cfe);
			_cache.put(cfe, result);
		}
		return result;
	}

	/**
	 * Returns null after logging an error, either when the repository has no compact CFG for the
	 * identifier or when no element in it carries the stored index.
	 */
	public ICompactControlFlowElement getCompactCfe(IAggregatedGraphsRepository repository) {
		ICompactCfg cfg = repository.retrieveCompactCfg(_graphIdentifier);

		if (cfg == null) {
			Logger.INSTANCE.error("Cannot find compact CFG for id: " + _graphIdentifier); //$NON-NLS-1$
			return null;
		}

		// Only method calls and throw statements are searched, method calls first; elements of any
		// other kind are never found here.
		for (ICompactMethodCall compactMethodCall : cfg.getMethodCalls()) {
			if (compactMethodCall.getIndex() == _index) {
				return compactMethodCall;
			}
		}

		for (ICompactThrowStatement compactThrowStatement : cfg.getThrowStatements()) {
			if (compactThrowStatement.getIndex() == _index) {
				return compactThrowStatement;
			}
		}

		Logger.INSTANCE.error("Cannot find control flow element, index = " + _index + " graphIdentifier = " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ _graphIdentifier);
		return null;
	}

	/**
	 * Unlike getCompactCfe, this does not check for a missing graph.
	 */
	public IControlFlowElement getCfe(IAggregatedGraphsRepository repository) {
		IMethodCfg methodCfg = repository.retrieve(_graphIdentifier);
		return methodCfg.getCfe(_index);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CompactCfeIdentifier)) {
			return false;
		}
		CompactCfeIdentifier other = (CompactCfeIdentifier) obj;
		return _graphIdentifier.equals(other._graphIdentifier) && _index == other._index;
	}

	/**
	 * Kept consistent with equals: both use only the graph identifier and the index.
	 */
	@Override
	public int hashCode() {
		return 31 * _graphIdentifier.hashCode() ^ _index;
	}

}
