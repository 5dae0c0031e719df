package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.ICodeModelCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

public class AbsCodeModelCfgBuilder implements ICodeModelCfgBuilder
{
    @Override
    public boolean accepts(IModelMethod method)
    {
        return method.getDeclaringType() == null &&
               (method.getPackage() == null || "std".equals(method.getPackage().getName())) &&
               method.getParameterGeneralTypes().length == 1 &&
               method.getParameterGeneralTypes()[0].equals(method.getReturnGeneralType()) &&
               ("abs".equals(method.getName()) ||
                "labs".equals(method.getName()) ||
                "llabs".equals(method.getName()) ||
                "fabs".equals(method.getName()));
    }

    @Override
    public IMethodCfg buildCfg(IModelMethod method)
    {
        try {
            MethodParameterScope parameterScope = GraphProducer.createMethodParameterScope(method, method);
            CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create(method,
                           null, null, parameterScope);
            builder.addCfgFlags('\u0001');
            
            IRWCfg cfg = new RWCfg(builder);
            cfg.enterScopeBlock(null);
            
            IParameter[] parameters = parameterScope.getParameters();
            TemporaryVariable condition = UCfgBuilder.createTemporaryVariableDefinition(builder, CppLanguage.BOOL_TYPE,
                            new BinaryOperatorExpression(InequalityOperator.LESS_THAN, parameters[0], UConstant.getZero(parameters[0].getType())), null, cfg);
            IRWCfg conditionalCfg = new RWCfg(builder);
            TemporaryVariable result = UCfgBuilder.createTemporaryVariableDefinition(builder, parameters[0].getType(),
                            new UnaryOperatorExpression(UnaryOperator.MINUS, parameters[0]), null, conditionalCfg);
            
            conditionalCfg.append(builder.createReturnStatement(null, result));
            IRWCfg elseCfg = new RWCfg(builder);
            elseCfg.append(builder.createReturnStatement(null, parameters[0]));
            
            cfg.append(UCfgBuilder.createIfStatement(condition, conditionalCfg, elseCfg, builder, null));
            USubCfg.removeRedundantTemporaryVariables(cfg);
            cfg.leaveScopeBlock();

            return cfg.getLeader() == null ? null : builder.getResult("Model", 0, cfg);
        } catch (GraphCreationException e) {
            Logger.INSTANCE.error(e);
            return null;
        }

    }
}
