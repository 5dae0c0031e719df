/*
 * Builds "value is not null" preconditions for one element of a flow path. The first source is
 * single definitions: the subclass's collector gathers the values dereferenced in the defined
 * variable and in the defining expression. The second applies only when the external-use mode is
 * enabled: it takes nullable lvalue arguments passed to a method whose exit is reached without the
 * method being entered. shouldCreateConditions and createConditionsForPointerToElement both
 * rebuild the same list through getValuesCanCauseNullPointerException, so the first predicts
 * whether the second yields anything. Each collected value becomes one NOT_EQUAL condition against
 * the null-reference argument. Subclasses decide what is nullable, what is dereferenced and which
 * elements are null safe.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider.npe;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.util.UFlowPathUtil;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.kind.ConditionKind;
import com.ellelia.flowanalysis.common.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.provider.BaseConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a condition for elements that can be a cause of null reference exception.
 *
 */
public abstract class BaseNullComparisonConditionCreator
    extends BaseConditionsCreator
{
    /**
     * Passed to UArgumentCreator when each collected value is turned into a condition argument.
     */
    private IPreconditionSettings _settings;
    /**
     * Right-hand side of every condition this creator builds, compared with NOT_EQUAL.
     */
    private Argument _nullReferenceArgument;
    /**
     * Read once at construction, so later changes to the global property do not affect an existing
     * creator.
     */
    private final boolean _bCollectNonnullConditionsForExternalUse;

    public BaseNullComparisonConditionCreator(Argument nullReferenceArgument, IPreconditionSettings settings) {
        _nullReferenceArgument = nullReferenceArgument;
        _settings = settings;
        String sMode = FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode();
        // The comparison is exact and case-sensitive, so only the literal "none" disables
        // external-use collection.
        _bCollectNonnullConditionsForExternalUse = !sMode.equals("none"); //$NON-NLS-1$
    }

    /**
     * Collects the values in the expression that can cause a null pointer exception.
     *
     * @param expression expression to be analyzed.
     * @return values list that can cause the null pointer exception.
     */
    public abstract List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression);

    /**
     * Tests if the value is nullable.
     *
     * @param value
     *            the value to be tested
     * @return true if the value can be null value, otherwise false
     */
    protected abstract boolean isNullable(ILValue value);

    /**
     * Tests if the element is null safe.
     *
     * @param cfe
     *            the element to be tested
     * @return true if the element is null safe, otherwise false
     */
    protected abstract boolean isNullSafe(IControlFlowElement cfe);

    /**
     * Null-safe elements return false before any collection; otherwise the answer is true when at
     * least one value is found.
     */
    @Override
    public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack)
    {
        if (isNullSafe(pointerToElement.getPathElement().getCfgElement())) {
            return false;
        }

        List<NullConditionInfo> nonNullValues
                = getValuesCanCauseNullPointerException(pointerToElement);
        return nonNullValues.size() > 0;
    }

    /**
     * Yields one condition per collected value, in collection order. A value collected twice gives
     * two conditions, and an empty list gives an empty result. The null-safe check of
     * shouldCreateConditions is not repeated here.
     */
    @Override
    public List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement,
            ConditionCreatorDataPack creatorDataPack)
            throws PreconditionException
    {
        List<Condition> results = new ArrayList<Condition>();

        List<NullConditionInfo> nonNullValues
                = getValuesCanCauseNullPointerException(pointerToElement);

        for (NullConditionInfo value : nonNullValues) {
            // The collected lvalue becomes the left-hand argument, built with the caller's data
            // pack and this creator's settings.
            Argument first = UArgumentCreator.createArgument(value._ilValue,
                                                             creatorDataPack, _settings);

            // Every condition is located at the source location of the element's CFG node,
            // whichever of the two sources produced it.
            Condition condition =
                    new Condition(first, _nullReferenceArgument, ConditionOperatorFactory.NOT_EQUAL,
                                  pointerToElement.getPathElement().getCfgElement().getSourceLocation());
            // DEREFERENCE_NONNULL for values from a definition, or an ExternalUseNonNull that
            // holds the call for arguments of a non-entered method.
            condition.setKind(value._conditionKind);
            results.add(condition);
        }

        return results;
    }

    //
    // ----------------------------------------------------------------------------------------------------------------
    // Private and Inner classes
    // ----------------------------------------------------------------------------------------------------------------
    //

    private List<NullConditionInfo> getValuesCanCauseNullPointerException(IFlowPathElementPointer pointerToElement) {
        List<NullConditionInfo> results = new ArrayList<NullConditionInfo>();

        IPathElement pathElement = pointerToElement.getPathElement();
        // Only single definitions produce dereference conditions; any other element can contribute
        // only through the external-use branch below.
        if (pathElement.getCfgElement() instanceof ISingleDefinition) {
            ISingleDefinition singleDefinition = (ISingleDefinition)pathElement.getCfgElement();
            ILValue definedVariable = singleDefinition.getDefinedVariable();
            IExpression defExpression = singleDefinition.getDefiningExpression();

            // add all values of the defined variable which can cause NullPointerException
            if (definedVariable != null) {
                // The target is also scanned, because writing through it dereferences it. With the
                // default creator, "p.x = q.y" yields p from the target and q from the expression,
                // if both are nullable.
                List<ILValue> collectedValues = collectValuesCanCauseNullPointerException(definedVariable);
                for (ILValue ilValue : collectedValues) {
                    results.add(new NullConditionInfo(ilValue, ConditionKind.DEREFERENCE_NONNULL));
                }
            }

            // collect all NPE causes from the defining expression
            List<ILValue> collectedValues = collectValuesCanCauseNullPointerException(defExpression);
            for (ILValue ilValue : collectedValues) {
                results.add(new NullConditionInfo(ilValue, ConditionKind.DEREFERENCE_NONNULL));
            }
        }

        // Independent of the definition branch above, so a single element can contribute
        // conditions from both branches.
        if (_bCollectNonnullConditionsForExternalUse) {
            // collect nullable parameters passed to methods that were not entered
            if (pathElement instanceof MethodExit
                    && UFlowPathUtil.isMethodExitFromNonEnteredMethod(pointerToElement)
                    && isInterestingMethod((MethodExit)pathElement)) {
                // Only arguments that are lvalues and pass the subclass's isNullable check are
                // kept; constants and other simple expressions are skipped.
                IMethodCall methodCall = ((MethodExit)pathElement).getMethodCall();
                for (ISimpleExpression expr : methodCall.getParameters()) {
                    if (expr instanceof ILValue && isNullable((ILValue)expr)) {
                        results.add(new NullConditionInfo((ILValue)expr, new ExternalUseNonNull(methodCall)));
                    }
                }
            }
        }

        return results;
    }

    /**
     * Returns false only for a Java-dialect call to a one-parameter method named equals whose
     * parameter type is java.lang.Object. For example, x.equals(y) with equals(Object) is skipped,
     * while equals(String) or any non-Java dialect is kept.
     */
    private boolean isInterestingMethod(MethodExit methodExit) {
        IMethodCall methodCall = methodExit.getMethodCall();
        IModelMethod targetMethod = methodCall.getTargetMethod();
        IModelGeneralType[] params = targetMethod.getParameterGeneralTypes();

        // skip Java equals(Object) method
        ILanguageDialect langDialect = FAExtensions.getLanguageDialect(methodExit);
        if (!langDialect.getId().equals("java")) { //$NON-NLS-1$
            return true;
        }
        // The parameter type name must match "java.lang.Object" exactly; the name is checked only
        // after the arity and type match.
        if (params.length == 1 && params[0].getName().equals("java.lang.Object")) { //$NON-NLS-1$
            return !targetMethod.getName().equals("equals"); //$NON-NLS-1$
        }

        return true;
    }

    /**
     * Pairs a collected value with the condition kind it will be tagged with.
     */
    private static final class NullConditionInfo {
        private ILValue _ilValue;
        private ConditionKind _conditionKind;

        private NullConditionInfo(ILValue ilValue, ConditionKind conditionKind) {
            _ilValue = ilValue;
            _conditionKind = conditionKind;
        }
    }
}
