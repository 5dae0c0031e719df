/*
 * Renders simple CFG expressions as short value names, reusing the inherited expression dumper and
 * overriding only the pieces that differ. The this reference is suppressed unless requested, and
 * temporary variables are named through a separate TempVarDumper built at construction, which
 * points back at this dumper. When the constant-name option is set, that helper prints constants
 * by their source expression and prints two-argument "operator|" calls in infix form.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Short for {@link ExpressionDumper} that is used for getting just LValue name.
 */
public class LValueDumper extends LocalizedTmpVarDumper {

  private final TempVarDumper _temporaryVariablesDumper;
  private final boolean       _bShowThisInFieldName;

  /**
   * Leaves the temporary-variable dumper null, so temporary names come from the inherited naming.
   */
  public LValueDumper(boolean bShowThisInFieldName) {
    _bShowThisInFieldName = bShowThisInFieldName;
    _temporaryVariablesDumper = null;
  }
  
  public LValueDumper(TempVarDefinitionsCollector tempVarDefinitionsCollector, boolean bShowThisInFieldName, boolean constantNameTempVarNumber) {
    _bShowThisInFieldName = bShowThisInFieldName;
    // The helper gets this dumper as a back reference, and the choice between the plain and the
    // constant-name helper is fixed for the lifetime of the object.
    _temporaryVariablesDumper = createTempVarDumper(tempVarDefinitionsCollector, constantNameTempVarNumber);
  }
  
  /**
   * Called from the constructor, so an override runs before any field of a subclass is assigned.
   */
  protected TempVarDumper createTempVarDumper(final TempVarDefinitionsCollector tempVarDefinitionsCollector, final boolean constantNameTempVarNumber) {
    if (constantNameTempVarNumber) {
      return new ConstantNameTempVarDumper(tempVarDefinitionsCollector, this);
    } else {
      return new TempVarDumper(tempVarDefinitionsCollector, this);
    }
  }

  @Override
  protected String dumpThisReference(ThisReference expression) {
    // With the flag off, this returns null instead of the inherited text for the this reference.
    if (_bShowThisInFieldName) {
      return super.dumpThisReference(expression);
    }
    return null;
  }

  public String getValueName(ISimpleExpression value) {
    return dump(value);
  }

  /**
   * Delegates temporary variables dump to the temporary variables dumper, if there is one.
   */
  @Override
  protected String getTemporaryVariableName(TemporaryVariable variable) {
    ExpressionDumper temporaryVariablesDumper = getTemporaryVariablesDumper();
    if(temporaryVariablesDumper == null) {
      return super.getTemporaryVariableName(variable);
    }
    return temporaryVariablesDumper.getTemporaryVariableName(variable);
  }

  public TempVarDumper getTemporaryVariablesDumper() {
    return _temporaryVariablesDumper;
  }

  private class ConstantNameTempVarDumper extends TempVarDumper {
    public ConstantNameTempVarDumper(final TempVarDefinitionsCollector definitionsCollector, LValueDumper lValueDumper) {
      super(definitionsCollector, lValueDumper);
    }
    
    @Override
    protected String dumpMethodCall(IMethodCall methodCall) {
      IModelMethod method = methodCall.getTargetMethod();
      ISimpleExpression[] aParameters = methodCall.getParameters();
      // Only a two-argument "operator|" call is rewritten: for operands x and y the result is "x |
      // y", with each operand dumped recursively, while any other call keeps the inherited form.
      if ("operator|".equals(method.getName()) && aParameters.length == 2) {
        return dump(aParameters[0]) + " | " + dump(aParameters[1]);
      } else {
        return super.dumpMethodCall(methodCall);
      }
    }
    
    @Override
    protected String dumpValue(Value value) {
      // A Constant whose expression text is null falls back to the inherited value form.
      if (value instanceof Constant && ((Constant)value).getExpression() != null) {
        return ((Constant)value).getExpression();
      } else {
        return super.dumpValue(value);
      }
    }
  }

}
