package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.ICodeModelCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class ForwardCodeModelCfgBuilder implements ICodeModelCfgBuilder {

  private static final String _STD = "std"; //$NON-NLS-1$
  private static final String _FORWARD = "forward"; //$NON-NLS-1$
  private static final String _MOVE = "move"; //$NON-NLS-1$

  @Override
  public boolean accepts(IModelMethod method) {
    return method.getDeclaringType() == null && method.getPackage() != null && _STD.equals(method.getPackage().getName()) &&
    // accept std::forward
        (_FORWARD.equals(method.getName()) ||
         // accept single-parameter, non-void std::move
         _MOVE.equals(method.getName()) && method.getParameterGeneralTypes().length == 1 && !method.getReturnGeneralType().isVoid());
  }

  @Override
  public IMethodCfg buildCfg(IModelMethod method) {
    try {
      MethodParameterScope scope = GraphProducer.createMethodParameterScope(method, method);

      CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create(method, null, null, scope);

      builder.addCfgFlags('\u0001');

      IRWCfg subCfg = new RWCfg(builder);
      subCfg.enterScopeBlock(null);

      IParameter[] parameters = scope.getParameters();
      IModelGeneralType returnType = method.getReturnGeneralType();
      TemporaryVariable temp =
          UCfgBuilder.createTemporaryVariableDefinition(builder, returnType, new CastOperatorExpression(parameters[0], returnType), null, subCfg);

      subCfg.append(builder.createReturnStatement(null, temp));
      subCfg.leaveScopeBlock();

      return subCfg.getLeader() == null ? null : builder.getResult("Model", 0, subCfg);
    }
    catch (GraphCreationException e) {
      Logger.INSTANCE.error(e);
    }
    return null;

  }

}
