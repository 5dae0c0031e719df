/*
 * Turns an expression into presentation text, creating a PathValueDumper that hides artificials
 * when none is passed. A temporary variable whose name the dumper already knows is returned at
 * once. Otherwise definitions from the path are installed and the value is dumped.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.dumper.TempVarDumper;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;

public class SimpleExpressionDumper {
  private SimpleExpressionDumper() {
    //nothing to do
  }

  public static String getPresentationForExpression(FlowPath path, IExpression value, PathValueDumper pathValueDumper) {
    if (pathValueDumper == null) {
      pathValueDumper = new PathValueDumper(true);
    }
    TempVarDumper tmpDumper = pathValueDumper.getTemporaryVariablesDumper();
    if (value instanceof TemporaryVariable) {
      String tmpName = tmpDumper.getTemporaryVariableName((TemporaryVariable) value, false);
      // A known name skips collecting definitions from the path.
      if (tmpName != null) {
        return tmpName;
      }
    }
    // This replaces the definitions on the dumper that was passed in, which also affects its later
    // uses.
    tmpDumper.setTempVarDefinitions(PathValueDumper.createDefinitionsCollector(path));
    return value instanceof ISimpleExpression ? pathValueDumper.getValueName((ISimpleExpression) value) : pathValueDumper.dump(value);
  }
}
