/*
 * Null-dereference rules for C-like code. The collector walks an expression's operator operands
 * and follows field accesses into their parents. It reports the array of an element access, or the
 * pointer of a dereference, when isNullable accepts it. isNullable keeps only pointer-typed values
 * and array-typed parameters, then rejects those reached through this or through an array-typed
 * field. No element is null safe, so collection always runs.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider.npe;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.List;

public class CtestNullComparisonConditionCreator
    extends BaseNullComparisonConditionCreator
{
    public CtestNullComparisonConditionCreator(Argument nullReferenceArgument, IPreconditionSettings settings) {
        super(nullReferenceArgument, settings);
    }
    
    @Override
    public List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression) {
        // A fresh collector is used per call, and its list is returned directly to the caller.
        NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector(this);
        expression.accept(collector);
        return collector._nullSensitiveVariables;
    }

    @Override
    public boolean isNullable(ILValue value) {
        IModelGeneralType type = value.getType();
        // For example, an int* local passes, an int[] parameter passes, but an int[] local is
        // rejected here.
        if (!type.isPointer() && !(type.isArray() && value instanceof Parameter)) {
            return false;
        }
        NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
        value.accept(nullSensitiveVisitor);
        return nullSensitiveVisitor.isNullSensitive();
    }

    @Override
    protected boolean isNullSafe(IControlFlowElement cfe) {
        // No element is exempt, so shouldCreateConditions depends only on what is collected.
        return false;
    }

    private static class NullSensitiveVariableCollector
        extends AbstractExpressionVisitor
    {
        private final BaseNullComparisonConditionCreator _creator;
        private final List<ILValue> _nullSensitiveVariables = new ArrayList<ILValue>();

        private NullSensitiveVariableCollector(BaseNullComparisonConditionCreator creator) {
            _creator = creator;
        }

        private void addIfIsNullSensitive(ILValue value) {
            if (_creator.isNullable(value)) {
                _nullSensitiveVariables.add(value);
            }
        }

        /**
         * The field access itself is not reported; its parent is visited. A field reached through
         * a pointer dereference therefore reports that pointer.
         */
        public void visit(FieldAccess fieldAccess) {
            fieldAccess.getParent().accept(this);
        }

        public void visitOperatorExpression(OperatorExpression expression) {
            for (ISimpleExpression value : expression.getValues()) {
                value.accept(this);
            }
        }

        /**
         * Only the array base is checked; its subexpressions are not visited, so a dereference
         * nested inside it is not reached from here.
         */
        public void visit(ArrayElementAccess arrayElementAccess) {
            addIfIsNullSensitive(arrayElementAccess.getArray());
        }

        /**
         * Only the dereferenced pointer is checked, without descending into it, for the same
         * reason as array access.
         */
        public void visit(PointerDeref pointerDeref) {
            addIfIsNullSensitive(pointerDeref.getPointer());
        }
    }
    
    /**
     * The flag starts true and is only ever cleared. A dereference is forwarded to its pointer, so
     * "*this" ends up false.
     */
    private static class NullSensitiveVisitor
        extends AbstractExpressionVisitor
    {
        private boolean _bNullSensitive = true;

        public boolean isNullSensitive() {
            return _bNullSensitive;
        }
        
        /**
         * A field of non-array type leaves the flag unchanged, and the parent is not visited.
         */
        public void visit(FieldAccess fieldAccess) {
            IModelGeneralType type = fieldAccess.getType();
            if (type.isArray()) {
                _bNullSensitive = false;
            }
        }
        
        public void visit(ThisReference thisReference) {
            _bNullSensitive = false;
        }
        
        public void visit(PointerDeref pointerDeref) {
            pointerDeref.getPointer().accept(this);
        }
    }
}
