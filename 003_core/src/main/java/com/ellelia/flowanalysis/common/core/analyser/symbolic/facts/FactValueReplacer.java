/*
 * Base class for replacers that update a single fact when an unknown value is replaced, and report
 * whether that fact should be dropped. replace sends a null new value to removeValue and any other
 * value to the subclass's replace0. Subclasses either edit the fact or call addReplacement, which
 * records set-equals modifications into the shared Modifications object and flags the fact for
 * removal. The removal flag is never reset, so once it is set every later replace call on the same
 * instance returns true.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;

/**
 * 负责在事实（fact）中替换值。
 * 
 * @see IFact
 * 
 * @param <Fact>
 *            指定的事实（fact）变量的类型。
 */
public abstract class FactValueReplacer<Fact extends IFact> {

	protected FactValueReplacer(final Modifications replacements, final ISimulationContext context) {
		_replacements = replacements;
		_context = context;
	}

	/**
	 * 规定一个值用另一个值来替换。
	 * 
	 * @param oldValue
	 *            被替换的旧值
	 * @param newValue
	 *            要用作替换的新值。如果是null值，那么通过removeValue方法来处理。
	 * @return 事实（fact）是否应被删除。
	 */
	public final boolean replace(final UnknownValue oldValue, final Value newValue) {
		if (newValue == null)
			removeValue(oldValue);
		else
			replace0(oldValue, newValue);

		return _bShouldBeRemoved;
	}

	/**
	 * 添加一个设置2个值相等的替换，并表明这个事实（fact）需要被删除。
	 * 
	 * @param oldValue
	 *            被替换的原值
	 * @param newValue
	 *            用来替换的新值
	 */
	protected final void addReplacement(final UnknownValue oldValue, final Value newValue) {
		USimulationStateMerging.addSetEqualsModifications(_replacements, oldValue, newValue);
		// Once the relation is pushed into the replacements, the fact adds nothing more, so every
		// added replacement also marks it for removal.
		_bShouldBeRemoved = true;
	}

	/**
	 * 表明这个事实（fact）或它的支撑对象需要被删除。
	 */
	protected final void setShouldBeRemoved() {
		_bShouldBeRemoved = true;
	}

	/**
	 * 抛出ErroneousFactException异常，显示该事实（fact）有误。
	 */
	protected final void indicateFactIsErroneous(final IFact fact) {
		// The message carries only the fact's class, not its values.
		throw new ErroneousFactException("fact is erroneous: " + fact.getClass());
	}

	/**
	 * 替换值。在replace方法中当新值不为null时被调用。
	 * 
	 * @param oldValue
	 *            The value being replaced
	 * @param newValue
	 *            用来替代的值
	 */
	protected abstract void replace0(UnknownValue oldValue, Value newValue);

	/**
	 * 获取原事实（目标fact）。
	 * 
	 * @return 原事实（目标fact）
	 */
	protected abstract Fact getFact();

	/**
	 * 删除一个值。默认实现表明这个事实（fact）需要被删除。
	 * 
	 * @param value
	 *            需要被遗弃的值。
	 */
	protected void removeValue(final UnknownValue value) {
		// By default, losing any value invalidates the whole fact; subclasses that can survive
		// losing one value override this.
		setShouldBeRemoved();
	}

	/**
	 * 获取仿真器环境。
	 * @return 仿真器环境。
	 */
	protected final ISimulationContext getContext() {
		return _context;
	}

	/**
	 * 获取SimulationState 对象。
	 * @return SimulationState对象。
	 */
	protected final SimulationState getSimulationState() {
		return _context.getSimulationState();
	}

	/**
	 * 表明事实（fact）是否应被删除。
	 */
	private boolean _bShouldBeRemoved = false;

	/**
	 * 累积的值替换修改。
	 */
	protected final Modifications _replacements;

	/** 仿真器环境。 */
	private final ISimulationContext _context;
}
