/*
 * Renders temporary variables as readable text by dumping the expression that defined them instead
 * of a synthetic name. Definitions are looked up in a TempVarDefinitionsCollector. Each nested
 * dump of a defining expression is bracketed by pushUsedExpression and popUsedExpression on that
 * collector. L-values are delegated to a separate LValueDumper, and value providers render as
 * null. A flag decides whether a cast reached at top level is shown as its bare operand.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.common.containers.Pair;

public class TempVarDumper extends ExpressionDumper {
  /**
   * Must be set, by the constructor or by setTempVarDefinitions, before any name is requested,
   * because every lookup dereferences it directly.
   */
  private TempVarDefinitionsCollector _temporaryVariablesDefinitions = null;

  /**
   * Holds dumper for l-values.
   */
  private final ExpressionDumper _lValueDumper;

  /**
   * True except while dump(ISimpleExpression) runs; only while it is true is a cast that defines a
   * temporary shown as its operand.
   */
  private boolean _bTopLevelCast = true;

  public TempVarDumper( final TempVarDefinitionsCollector definitionsCollector, final LValueDumper lValueDumper ) {
    setTempVarDefinitions(definitionsCollector);
    _lValueDumper = lValueDumper;
  }

  /**
   * Tries the cases in a fixed order and may return null when no readable text applies.
   * Compiler-generated Concat calls come first. Next comes source text, used when the element has
   * IF_CONTROL, or when it is allowed and the element is absent, lacks the tested flags or is a
   * dynamic cast. Value definitions follow, then casts and field accesses, and finally a full dump
   * of the defining expression.
   */
  public String getTemporaryVariableName( final TemporaryVariable temporaryVariable,
                                          final boolean bAllowDumpUsingSourceLocation ) {
    Pair<IDefinition, IExpression> expr = getDefiningExpression(temporaryVariable);
    final IDefinition definition = expr.getFirst();
    final IExpression definingExpression = expr.getSecond();
    if (definingExpression instanceof IMethodCall) {
      final IMethodCall methodCall = (IMethodCall)definingExpression;
      final String sMethodName = methodCall.getTargetMethod().getName();
      // String concatenation is dumped as its operands joined with "+"
      if (UControlFlowElement.checkFlag(methodCall, UCfeFlags.COMPILER_GENERATED) && sMethodName.equals("Concat")) {
        final StringBuilder sb = new StringBuilder();
        // Operands a, b and c give "a + b + c", which shortenIfLong then trims if it is long.
        final ISimpleExpression[] aAccessedValues = methodCall.getAccessedValues();
        for (int i = 0; i < aAccessedValues.length; i++) {
          // The finally block keeps the collector's push and pop calls paired even when dumping an
          // operand throws.
          try {
            _temporaryVariablesDefinitions.pushUsedExpression(definingExpression);
            sb.append(super.dump(aAccessedValues[i]));
          } finally {
            _temporaryVariablesDefinitions.popUsedExpression(definingExpression);
          }

          if (i + 1 < aAccessedValues.length) {
            sb.append(" ");
            sb.append("+");
            sb.append(" ");
          }
        }
        return SourceUtil.shortenIfLong(sb.toString(), 60, 20);
      }
    }
    
    // A null definition leaves all three flags false; the source-location branch can still be
    // taken if dumping by location is allowed.
    final IControlFlowElement cfe = definition == null ? null : definition.getCfgElement();
    final boolean bShortCircuit = cfe != null && UCfeFlags.testFlag(cfe, UCfeFlags.IF_CONTROL);
    final boolean bAnyMacros = cfe != null && UCfeFlags.isAnyOf(cfe, 1073743872L);
    final boolean bDynamicCast = cfe != null && UCfeFlags.testFlag(cfe, UCfeFlags.L_FLAG_DYNAMIC_CAST);
    final SourceLocation sourceLocation = temporaryVariable.getSourceLocation();
    if (sourceLocation != null &&
        (bShortCircuit ||
         bAllowDumpUsingSourceLocation &&
         (cfe == null || !bAnyMacros || bDynamicCast))) {
      // Short circuit warnings report SourceLocation's.
      // Do not check bAllowDumpUsingSourceLocation for them
      return SourceUtil.shortenIfLong(SourceUtil.getSourceInOneLine(sourceLocation), 60, 20);
    } else if (definingExpression instanceof Value &&
      (sourceLocation == null || !(definingExpression instanceof NullReference))) {
      // Reached for a Value unless it is a NullReference that has a source location. Such values
      // give null, except when a location exists and the element carries the tested flags, in
      // which case the source text is shown.
      if (sourceLocation != null && bAnyMacros) {
        // Source information is possibly a macro
        return SourceUtil.shortenIfLong(SourceUtil.getSourceInOneLine(sourceLocation), 60, 20);
      }
      return null;
    } else if (_bTopLevelCast && definingExpression instanceof CastOperatorExpression) {
      // Shows only the first operand, so a top-level cast reads as the value being cast.
      return super.dump(definingExpression.getValues()[0]);
    } else if (definingExpression instanceof FieldAccess) {
      return super.dump((FieldAccess)definingExpression);
    } else if (definingExpression == null) {
      return null;
    }
    // Any other definition is dumped in full, bracketed by push and pop on the collector.
    try {
      _temporaryVariablesDefinitions.pushUsedExpression(definingExpression);
      return super.dump(definingExpression);
    } finally {
      _temporaryVariablesDefinitions.popUsedExpression(definingExpression);
    }
  }

  @Override
  public String getTemporaryVariableName( final TemporaryVariable temporaryVariable ) {
    return getTemporaryVariableName(temporaryVariable, true);
  }

  public final void setTempVarDefinitions( final TempVarDefinitionsCollector temporaryVariablesDefinitions ) {
    _temporaryVariablesDefinitions = temporaryVariablesDefinitions;
  }
  
  /**
   * The collector must return a pair rather than null; the definition inside the pair may be null.
   */
  public Pair<IDefinition, IExpression> getDefiningExpression( final TemporaryVariable temporaryVariable ) {
    return _temporaryVariablesDefinitions.getDefiningExpression(temporaryVariable);
  }

  @Override
  public String dump( final ISimpleExpression value ) {
    // With the flag cleared, casts met during this dump are shown in full rather than as their
    // operand.
    _bTopLevelCast = false;
    final String sValue = super.dump(value);
    _bTopLevelCast = true;
    return sValue;
  }

  @Override
  protected String dumpLValue( final ILValue value ) {
    return _lValueDumper.dumpLValue(value);
  }

  @Override
  protected String dumpValueProvider( final IValueProvider expression ) {
    return null;
  }
  
  @Override
  protected String dumpTargetObject( final IMethodCall methodCall ) {
    // A temporary allocated through a constructor call gets no target-object text.
    if (UControlFlowElement.isTmpVarAllocationViaConstructor(methodCall)) {
      return null;
    }
    return super.dumpTargetObject(methodCall);
  }
}
