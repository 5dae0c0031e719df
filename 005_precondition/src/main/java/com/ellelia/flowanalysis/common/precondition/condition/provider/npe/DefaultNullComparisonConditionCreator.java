/*
 * Null-dereference rules for the default (object-oriented) dialect. The collector reports four
 * kinds of value, each only if isNullable accepts it: the target object of non-constructor calls,
 * the array of a length or element access, and the parent of a field access. It also visits call
 * parameters and operator operands. isNullable rejects primitives, values the shared rule state
 * marks null safe, globals and this. isNullSafe for elements is delegated to the same rule state.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider.npe;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.List;

public class DefaultNullComparisonConditionCreator
    extends BaseNullComparisonConditionCreator
{
    /**
     * Shared rule state; it is asked both whether a value is null safe and whether a whole element
     * is.
     */
    private PreconditionRuleState _state;

    public DefaultNullComparisonConditionCreator(Argument nullReferenceArgument, IPreconditionSettings settings, PreconditionRuleState state) {
        super(nullReferenceArgument, settings);
        _state = state;
    }

    @Override
    public List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression) {
        NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector(this);
        expression.accept(collector);
        return collector._nullSensitiveVariables;
    }

	@Override
	public boolean isNullable(ILValue value) {	
        IModelGeneralType type = value.getType();
        // Primitive types are rejected before the rule state is consulted; a value the state marks
        // null safe is also never reported.
        if (type.isPrimitive() || _state.isNullSafe(value)) {
            return false;
        }
        NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
        value.accept(nullSensitiveVisitor);
        return nullSensitiveVisitor.isNullSensitive();
	}

    @Override
    protected boolean isNullSafe(IControlFlowElement cfe) {
        return _state.isNullSafe(cfe);
    }

    /**
     * Differs from the C-like collector: it handles method calls and array length, and it reports
     * a field's parent instead of walking into it.
     */
    private static class NullSensitiveVariableCollector
        extends AbstractExpressionVisitor
    {
        private final BaseNullComparisonConditionCreator _creator;
        private List<ILValue> _nullSensitiveVariables = new ArrayList<ILValue>();

        private NullSensitiveVariableCollector(BaseNullComparisonConditionCreator creator) {
            _creator = creator;
        }

        private void addIfIsNullSensitive(ILValue value) {
            if (_creator.isNullable(value)) {
                _nullSensitiveVariables.add(value);
            }
        }

        /**
         * For example, "a.foo(b.x)" reports a, then visits the parameter b.x and reports b. For
         * "new T(c)" only c's subexpressions are considered.
         */
        public void visitIMethodCall(IMethodCall methodCall) {
            ITyped targetObject = methodCall.getTargetObject();
            IModelMethod modelMethod = methodCall.getTargetMethod();
            if (targetObject instanceof ILValue && !modelMethod.isConstructor()) {
                addIfIsNullSensitive((ILValue)targetObject);
            }

            for (ISimpleExpression parameter : methodCall.getParameters()) {
                parameter.accept(this);
            }
        }

        public void visitOperatorExpression(OperatorExpression expression) {
            for (ISimpleExpression value : expression.getValues()) {
                value.accept(this);
            }
        }

        /**
         * Reading the length of an array dereferences it, so the array is checked.
         */
        public void visit(ArrayLengthAccess arrayLengthAccess) {
            addIfIsNullSensitive(arrayLengthAccess.getArray());
        }

        /**
         * Only the direct parent is checked, without descending: "a.b.c" reports a.b but not a.
         */
        public void visit(FieldAccess fieldAccess) {
            addIfIsNullSensitive(fieldAccess.getParent());
        }

        public void visit(ArrayElementAccess arrayElementAccess) {
            addIfIsNullSensitive(arrayElementAccess.getArray());
        }
    }

    /**
     * The flag starts true and is cleared only for global variables and this; locals, parameters
     * and fields stay sensitive.
     */
    private static class NullSensitiveVisitor
        extends AbstractExpressionVisitor
    {
        private boolean _bNullSensitive = true;

        public boolean isNullSensitive() {
            return _bNullSensitive;
        }

        public void visit(GlobalVariable globalVariable) {
            _bNullSensitive = false;
        }

        public void visit(ThisReference thisReference) {
            _bNullSensitive = false;
        }
    }

}
