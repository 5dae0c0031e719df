/*
 * Gathers facts about final fields from constructors and file-scope initializers: the single
 * constant each is assigned, the single type of that value, and whether every assignment takes an
 * object straight from a constructor call. analyzeGraph walks each qualifying graph's single
 * definitions, folds constants through temporaries, operators and boxing calls, and updates the
 * per-field maps. A field that gets a conflicting or unknown value or type moves into an ambiguous
 * set and never returns to the maps. All state builds up across analyzeGraph calls, so getResult
 * belongs after every graph has been analysed; it wraps the maps in a FinalsMap and publishes it
 * to Environment.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.util.BoxedTypesUtil;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FinalsMapBuilder implements IPreAnalyseLogic2 {

  /**
   * Final field to the one constant seen in every recorded assignment; a field has no entry once
   * its values disagree or one cannot be folded.
   */
  private Map<IModelField, Value> _valueMap = new HashMap<IModelField, Value>();

  /**
   * Constants folded into temporaries, kept across graphs so getConstant can resolve later reads
   * of the temporary.
   */
  private Map<TemporaryVariable, Value> _tempMap = new HashMap<TemporaryVariable, Value>();

  private Map<IModelField, IModelType> _typeMap = new HashMap<IModelField, IModelType>();

  /**
   * Fields whose every recorded assignment so far follows a constructor call on the assigned
   * value.
   */
  private Set<IModelField> _fieldsCreatedOnlyWithConstructors = new HashSet<IModelField>();

  /**
   * Once a field is here, addFieldDefinition ignores it, so it can never rejoin the
   * constructors-only set.
   */
  private Set<IModelField> _fieldsCreatedNotWithConstructors = new HashSet<IModelField>();;

  /**
   * Ambiguity is sticky: addFieldConstant returns early for these fields, so they never re-enter
   * _valueMap.
   */
  private Set<IModelField> _fieldsWithAmbigousValues = new HashSet<IModelField>();;

  private Set<IModelField> _fieldsWithAmbiguousTypes = new HashSet<IModelField>();;

  private final PerformanceMeter _postInitializePerformanceMeter = UProfiler.getImportantMeter(getClass()
      .getSimpleName()
      + ".postInitialize");

  public void preInitialize(IParasoftServiceContext context, IProgressMonitor progress)
      throws InitializationFailedException {
    // nothing
  }

  /**
   * Gets the field for the specified expression.
   * @param variable l-value expression to be examined
   * @return corresponding field, or null if none is found
   */
  public static IModelField getField(ILValue variable) {
    // Global variables resolve by name among the enclosing type's fields; the first field with the
    // same name wins, and null comes back if the enclosing element is not a type or no name
    // matches.
    if (variable instanceof FieldAccess) {
      return ((FieldAccess)variable).getField();
    }
    if (variable instanceof GlobalVariable) {
      GlobalVariable globalVariable = (GlobalVariable)variable;
      IModelElement enclosingElement = globalVariable.getEnclosingElement();

      if (enclosingElement instanceof IModelType) {
        IModelField[] enclosingElementFields = ((IModelType)enclosingElement).getFields();

        for (IModelField enclosingElementField : enclosingElementFields) {
          if (enclosingElementField.getName().equals(globalVariable.getName())) {
            return enclosingElementField;
          }
        }
      }
    }
    return null;
  }

  /**
   * Folds an expression to a constant Value or returns null; the temporary check comes first so
   * temporaries use _tempMap and never go through field lookup.
   */
  private Value getConstant(IExpression expression) {
    if (expression instanceof Constant || expression instanceof NullReference) {
      return (Value)expression;
    }
    if (expression instanceof ILValue) {
      if (expression instanceof TemporaryVariable) {
        return _tempMap.get(expression);
      }
      IModelField referenceField = getField((ILValue)expression);
      if (referenceField != null) {
        return _valueMap.get(referenceField);
      }
      return null;
    }
    if (expression instanceof BinaryOperatorExpression) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
      ISimpleExpression[] operands = binaryExpression.getValues();

      // For an expression like 2 + 3, both operands fold to PrimitiveConstant and evaluate yields
      // 5; if either side is null or not primitive, such as a NullReference, the method falls
      // through and returns null.
      Value leftConstant = getConstant(operands[0]);
      Value rightConstant = getConstant(operands[1]);

      if (leftConstant instanceof PrimitiveConstant && rightConstant instanceof PrimitiveConstant) {
        try {
          return binaryExpression.getBinaryOperator().evaluate(
              (PrimitiveConstant)leftConstant,
              (PrimitiveConstant)rightConstant);
        } catch (UnsupportedOperationException exc) {
          return null;
        }
      }
    }
    if (expression instanceof UnaryOperatorExpression) {
      UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)expression;

      Value constant = getConstant(unaryExpression.getValues()[0]);

      if (constant instanceof PrimitiveConstant) {
        try {
          return unaryExpression.getUnaryOperator().evaluate((PrimitiveConstant)constant);
        } catch (UnsupportedOperationException exc) {
          return null;
        }
      }
    }
    // Boxing is transparent: an autoboxing call folds to its first parameter, and an unboxing call
    // folds to its target object.
    if (expression instanceof IMethodCall
        && BoxedTypesUtil.isThisAutoboxingMethodCall((IMethodCall)expression)) {
      return getConstant(((IMethodCall)expression).getParameters()[0]);
    }
    if (expression instanceof IMethodCall
        && BoxedTypesUtil.isThisUnboxingMethodCall((IMethodCall)expression)) {
      return getConstant(((IMethodCall)expression).getTargetObject());
    }
    return null;
  }

  private void addFieldConstant(IModelField field, ISingleDefinition assignment) {
    if (_fieldsWithAmbigousValues.contains(field)) {
      return;
    }

    // The old value is removed before comparing so that, on conflict, the field leaves the map.
    // Example: assigned 1, then 2, gives put 1, then remove 1, compare 2 with 1, and the field
    // turns ambiguous with no entry.
    Value previousConstant = _valueMap.remove(field);

    Value newConstant = getConstant(assignment.getDefiningExpression());

    // An unfoldable right-hand side also makes the field ambiguous, since its value is then
    // unknown.
    if (newConstant == null || previousConstant != null && !newConstant.equals(previousConstant)) {
      _fieldsWithAmbigousValues.add(field);
    } else {
      _valueMap.put(field, newConstant);
    }
  }

  /**
   * Field references yield the type already recorded for that field; temporaries yield their
   * simple type, and anything else yields null.
   */
  private IModelType getType(IExpression expression) {
    if (expression instanceof ILValue) {
      IModelField referenceField = getField((ILValue)expression);

      if (referenceField != null) {
        return _typeMap.get(referenceField);
      }
    }
    if (expression instanceof TemporaryVariable) {
      ITyped typed = (ITyped)expression;

      if (typed.getType().isSimple()) {
        return typed.getType().getSimpleType();
      }
    }
    return null;
  }

  private void addFieldType(IModelField field, ISingleDefinition assignment) {
    if (_fieldsWithAmbiguousTypes.contains(field)) {
      return;
    }

    IModelType previousType = _typeMap.remove(field);

    IModelType newType = getType(assignment.getDefiningExpression());

    // Same rule as for constants: a null or differing type marks the field ambiguous and drops its
    // entry.
    if (newType == null || previousType != null && !newType.equals(previousType)) {
      _fieldsWithAmbiguousTypes.add(field);
    } else {
      _typeMap.put(field, newType);
    }
  }

  private void addFieldDefinition(IModelField field, ISingleDefinition assignment) {
    if (_fieldsCreatedNotWithConstructors.contains(field)) {
      return;
    }

    // A single non-constructor assignment moves the field out of the constructors-only set for
    // good.
    if (FinalsMapBuilder.isThisConstructorDefinition(assignment)) {
      _fieldsCreatedOnlyWithConstructors.add(field);
    } else {
      _fieldsCreatedNotWithConstructors.add(field);
      _fieldsCreatedOnlyWithConstructors.remove(field);
    }
  }

  /**
   * True only when the defining expression has exactly one value, the element has exactly one
   * predecessor, and that predecessor is a constructor call whose target object is that value, as
   * when a freshly constructed object is assigned straight away.
   */
  public static boolean isThisConstructorDefinition(ISingleDefinition assignment) {
    ISimpleExpression[] definingValues = assignment.getDefiningExpression().getValues();
    IControlFlowElement[] previousElements = assignment.getPreviousFlowElements();

    if (definingValues.length == 1 && previousElements.length == 1
        && previousElements[0] instanceof IMethodCall) {
      IMethodCall call = (IMethodCall)previousElements[0];
      return definingValues[0].equals(call.getTargetObject())
          && call.getTargetMethod().isConstructor();
    }
    return false;
  }

  public void analyzeGraph(IMethodCfg graph, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    IModelMethod method = graph.getMethod();
    
    // Graphs of the "dotnet" language dialect are not analysed.
    if ("dotnet".equals(method.getLanguageDialect().getId())) {
    	return;
    }

    // Only constructors and file-scope initializers are scanned; other methods cannot give a final
    // field its value here.
    if (!method.isConstructor() && !UFlags.isFileScopeInitializer(method.getFlags())) {
      return;
    }

    Iterator<IControlFlowElement> iterator = graph.iterator();

    while (iterator.hasNext()) {
      IControlFlowElement element = iterator.next();

      if (!(element instanceof ISingleDefinition)) {
        continue;
      }

      ISingleDefinition assignment = (ISingleDefinition)element;
      ILValue definedVariable = assignment.getDefinedVariable();

      // Default definitions are skipped, so an implicit default value does not clash with the
      // explicit value and make the field ambiguous.
      if (UControlFlowElement.isFieldDefaultDefinition(element)) {
        continue;
      }

      if (UCfeFlags.testFlag(assignment, UCfeFlags.IF_CONTROL)) {
        continue;
      }

      // An unfoldable temporary keeps whatever constant was stored for it earlier instead of
      // clearing it.
      if (definedVariable instanceof TemporaryVariable) {
        Value constant = getConstant(assignment.getDefiningExpression());

        if (constant != null) {
          _tempMap.put((TemporaryVariable)definedVariable, constant);
        }
      }

      IModelField field = FinalsMapBuilder.getField(definedVariable);

      // Non-final fields are ignored; each final field assignment updates the value, type and
      // constructor trackers together.
      if (field != null && UFlags.isFinal(field.getFlags())) {
        addFieldConstant(field, assignment);

        addFieldType(field, assignment);

        addFieldDefinition(field, assignment);
      }
    }
  }

  public IFinalsMap getResult() {
    // The maps themselves are passed in, not snapshots, and the ambiguous and non-constructor sets
    // are left out.
    FinalsMap finalsMap = new FinalsMap(_valueMap, _typeMap, _fieldsCreatedOnlyWithConstructors);
    Environment.setFinalsMap(finalsMap);
    return finalsMap;
  }

  @Override
  public void postInitialize(IProgressMonitor progressMonitor)
      throws InitializationFailedException {

    _postInitializePerformanceMeter.start();
    _postInitializePerformanceMeter.stop();
  }

  @Override
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    // Dumps the three result collections, sorted, under one analyser section.
    dumper.startDumpingAnalyser("FinalsMapBuilder_results");
    dumper.sortAndDumpMap(_valueMap, "Value_map");
    dumper.sortAndDumpMap(_typeMap, "Type_map");
    dumper.sortAndDumpCollection(_fieldsCreatedOnlyWithConstructors, "Fields_created_with_constructors");
    dumper.endDumpingAnalyser();
  }
}
