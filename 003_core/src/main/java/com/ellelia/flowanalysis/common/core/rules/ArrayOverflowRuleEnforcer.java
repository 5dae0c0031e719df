/*
 * Finds array reads and writes that fall outside the array's bounds, and in pointer-rule mode
 * finds pointer arithmetic that leaves its buffer, while each path from a method leader is
 * simulated. After each path element is simulated, the detector first checks the element's
 * accesses and then updates _trackedVariables, which maps a region's tracked-set index and a
 * symbolic value to the interval of valid element offsets. Index intervals come from constants,
 * inequality-graph bounds, not-equal assertions and remainder facts. The best violation for each
 * element is kept until postBuildPaths reports it. All per-point maps are cleared when a
 * suspicious point finishes.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationRuntimeException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateNumeric;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.CastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Detects violations of writing/reading past array bounds.
 */
public class ArrayOverflowRuleEnforcer
   extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Hashes of (method, array, array interval, index interval) for violations already accepted, so
   * the same combination reached at another path element is not stored twice; cleared for each
   * suspicious point.
   */
  private Set<Integer> _violationHashCodes=new HashSet<>();
  /**
   * Per path element, the violation kept so far together with its score; addViolationIfNeeded
   * decides replacement and postBuildPaths reports the values.
   */
  private Map<IPathElement, Pair<Integer, Violation>> _violations=new HashMap<>();
  /**
   * Static and filled lazily by the first checkForViolations from the dialect's int type; getValue
   * and the Interval(Integer, Integer) constructor build their IntegerConstants with it.
   */
  private static IModelGeneralType _intType=null;

  /**
   * Key is (index of the tracked set that holds the variable's region, symbolic value of the
   * variable); the Triple holds the element size the interval is measured in, the interval of
   * valid offsets and the non-array flag. Written by handleTrackAssignment and
   * postSimulateMethodExit, read by getArrayInterval and by parameter binding.
   */
  protected Map<Pair<Integer, Value>, Triple> _trackedVariables=new HashMap<>();
  /**
   * Lvalues defined by a remainder expression, or by any assignment or parameter binding that
   * reads such a value; accesses indexed by them are not checked. Marks are only removed when the
   * suspicious point finishes.
   */
  private Set<ILValue> _valuesFromModulo=new HashSet<>();
  /**
   * Dialect id stored by the detector constructor; getArrayInterval compares it to CPP_LANGUAGE to
   * choose how lengths it cannot bound are handled.
   */
  private String _sLanguage=null;
  
  private static final String CPP_LANGUAGE="cpp";

  /**
   * Built only when a model stream is passed; while it is null, method exits are not examined for
   * allocation sizes.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> _sizeMatcher=null;

  /**
   * One dumper serves every message; its naming of unknown values is reset at the start of each
   * element's check, so names restart for each element.
   */
  protected ArrayOverflowExpressionDumper _expressionDumper=new ArrayOverflowExpressionDumper();

  /**Parameters*/
  public static final String VIOLATE_ON_ARRAY_ACCESS_INSIDE_STRUCTURE="violateOnArrayAccessInsideStructure";
  public static final String VIOLATE_ON_ONE_ELEMENT_BEYOND_ALLOCATION="reportOnOneElementBeyondAllocation";
  public static final String ALLOW_POINTER_ARITHMETIC_ON_NONARRAYS="allowPointerArithmeticOnNonArrays";
  /**
   * Read once in the constructor; each parameter flag is false when the parameter is absent, and
   * the pointer-rule flag switches the detector from index checks to pointer-arithmetic checks.
   */
  private final boolean _bViolateOnArrayAccessInsideStructure,
                        _bIsPointerRule, 
                        _shouldReportOneBeyondAllocation,
                        _bAllowPointerArithmeticOnNonArrays;

  /**
   * Sets up the optional size model and reads the three boolean parameters; a null model leaves
   * _sizeMatcher null.
   */
  public ArrayOverflowRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor ruleDescriptor, boolean isPointerRule) {
    super(parameters, ruleDescriptor);
    if(model!=null){
      // Only the size aspect is interpreted; postSimulateMethodExit later multiplies the call
      // arguments that a matched descriptor marks as affected.
      IModelInterpreter[] aModelInterpreters = {
       new SimpleModelAspectInterpreter(ModelAspectId.SIZE_MODEL, "size")
      };
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model},aModelInterpreters);
      _sizeMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.SIZE_MODEL));
    }
    Boolean bViolateOnArrayAccessInsideStructure = parameters.getBooleanValue(VIOLATE_ON_ARRAY_ACCESS_INSIDE_STRUCTURE);
    // getBooleanValue can yield null for an absent parameter, so the unboxing is guarded and the
    // flag defaults to false.
    _bViolateOnArrayAccessInsideStructure = bViolateOnArrayAccessInsideStructure!=null?bViolateOnArrayAccessInsideStructure:false;
    _bIsPointerRule=isPointerRule;
    Boolean bShouldReportOneBeyondAllocation = parameters.getBooleanValue(VIOLATE_ON_ONE_ELEMENT_BEYOND_ALLOCATION);
    _shouldReportOneBeyondAllocation = bShouldReportOneBeyondAllocation!=null?bShouldReportOneBeyondAllocation:false;
    Boolean bAllowPointerArithmeticOnNonArrays = parameters.getBooleanValue(ALLOW_POINTER_ARITHMETIC_ON_NONARRAYS);
    _bAllowPointerArithmeticOnNonArrays = bAllowPointerArithmeticOnNonArrays!=null?bAllowPointerArithmeticOnNonArrays:false;
  }

  /**
   * The detector returned here turns the abstract handleVectors hook into a no-op, so method exits
   * only feed the size-model tracking.
   */
  protected ViolationDetector createViolationDetector(RuleState ruleState) {
    return new ArrayOverflowViolationDetector(ruleState){
      protected 
      void handleVectors(MethodExit methodExit, ILValue definedValue) {
        //do not handle
      }
    };
  }

  /**
   * The rule state subclass carries the per-element inequalities graph copy and the region tracked
   * sets used as keys of _trackedVariables.
   */
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new ArrayOverflowRuleState(startingPath, trackedSetFactory);
  }

  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The pointer-rule flag is passed through as the last presentation argument; the important
    // points come from the violation itself.
    return new PredefinedPresentationProvider(violation, violation.getImportantPoints(),null,null,null,false,_bIsPointerRule);
  }

  /**
   * Violations are held back during traversal so that each element can keep only its
   * highest-scoring one; they are reported here before the superclass finishes.
   */
  protected void postBuildPaths() {
    _violations.values().stream().forEach(p->reportViolation(p.getSecond()));
    super.postBuildPaths();
  }

  /**
   * Clearing after each suspicious point keeps tracked intervals, modulo marks and deduplication
   * hashes from leaking into the analysis of the next point.
   */
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    _trackedVariables.clear();
    _valuesFromModulo.clear();
    _violations.clear();
    _violationHashCodes.clear();
  }

  /**
   * When an override returns true, getStructureInterval bounds a field access by the accessed
   * field's own size instead of the enclosing structure.
   */
  protected boolean isThisNZTSRule() {
    return false;
  }
  
  /**
   * Wraps an int as an IntegerConstant of the dialect int type; it relies on _intType having been
   * set by checkForViolations before the first call.
   */
  private static IntegerConstant getValue(int value) {
    return IntegerConstant.get(_intType,BigInteger.valueOf(value));
  }
  
  /**
   * BigInteger.intValue keeps only the low 32 bits, so constants outside the int range wrap
   * around.
   */
  protected static int getInt(IntegerConstant constant) {
    return constant.getNumber().intValue();
  }


  /**
   * Detector used to report violations of array boundaries.
   */
  protected abstract class ArrayOverflowViolationDetector
     extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    /**
     * Records the dialect id in the enclosing enforcer's field, which is shared by every detector
     * of this enforcer.
     */
    protected ArrayOverflowViolationDetector(RuleState ruleState) {
      super(ruleState);
      ILanguageDialect langDialect=getSimulationContext().getLanguageDialect();
      _sLanguage = langDialect.getId();
    }

    /**
     * Runs for every simulated element before the tracking updates in postSimulation, so an
     * assignment's own accesses are checked against intervals recorded by earlier elements only.
     * It also feeds the element to the rule state's simulate, which must happen before any check.
     */
    private void checkForViolations(final IPathElement element) {
      _expressionDumper.resetUnknownValuesMap();
      if(_intType==null){
        ILanguageDialect langDialect=getSimulationContext().getLanguageDialect();
        _intType=ULanguage.getInt(langDialect);
      }
      ArrayOverflowRuleState ruleState=(ArrayOverflowRuleState)getState();
      ruleState.simulate(element);
      // When the rule state reports a loop that was not entered on this path, no checks are made
      // for the element.
      if(ruleState.wasThereNotEnteredLoop()){
        return;
      }
      // Method exits are simulated above but carry no accesses to check here; their size handling
      // runs later in postSimulation.
      if((element instanceof MethodExit)){
        return;
      }
      checkForViolationsImpl(element);
    }

    /**
     * In pointer-rule mode nothing is checked here, because pointer checks run from
     * postSimulateAssignment. Otherwise every array element access found in the element is
     * compared with the interval of its array, looking in tracked intervals first.
     */
    protected void checkForViolationsImpl(final IPathElement element){
      if(_bIsPointerRule){
        return;
      }
      // Stays false in this caller, so the one-past-the-end exemption in shouldViolate is not used
      // for plain index checks.
      boolean isNullAssignment=false;
      ArrayOverflowLValueVisitor lValueVisitor = new ArrayOverflowLValueVisitor();
      LValueTraverser.DEFAULT_INSTANCE.traverse(element, lValueVisitor);
      // Sorting by nesting level puts first-dimension accesses before inner ones, and
      // Collections.sort is stable, so equal levels keep traversal order; since the first
      // violation stored for an element blocks later ones, this order decides which access is
      // reported.
      lValueVisitor.sort();
      for(Element elem:lValueVisitor._arrayAccesses){
        if(_valuesFromModulo.contains(elem._index)){
          continue;
        }
        Interval indexInterval=getIndexInterval(elem._index);
        // Only the interval is used; the non-array flag is dropped and the violation is built with
        // bNonArray false.
        Interval arrayInterval=getArrayInterval(elem._array,true).getFirst();
        if(shouldViolate(arrayInterval,indexInterval,isNullAssignment,/*bReportOneElementBeyondAllocation*/false)){
          violate(element, elem._array, elem._index, arrayInterval, indexInterval, /*bNonArray*/false, /*bufferElementType*/null, elem._array);
        }
      }
    }

    /**
     * Scans every element of the assignment's CFG for a binary expression that uses the temporary
     * as an operand. A cast into another temporary renames the tracked temporary, so t1=(T)t0
     * followed by t2=t1+4 counts as a use of t0. Renaming only affects elements visited afterwards
     * in the CFG's iteration order.
     */
    private boolean isThisTempUsedForNextShift(TemporaryVariable tempVar,ISimpleAssignment assignmentElement){
      for(IControlFlowElement element:assignmentElement.getCfg()){
        if(element instanceof ISimpleAssignment){
          ISimpleAssignment assignment=(ISimpleAssignment)element;
          if(assignment.getDefiningExpression() instanceof BinaryOperatorExpression){
            BinaryOperatorExpression expression=(BinaryOperatorExpression)assignment.getDefiningExpression();
            for (ISimpleExpression subExpression:expression.getValues()){
              if(tempVar.equals(subExpression)){
                return true;
              }
            }
          }else if(assignment.getDefiningExpression() instanceof CastOperatorExpression && assignment.getDefinedVariable() instanceof TemporaryVariable){
            CastOperatorExpression expression=(CastOperatorExpression)assignment.getDefiningExpression();
            for (ISimpleExpression subExpression:expression.getValues()){
              if(tempVar.equals(subExpression)){
                tempVar=(TemporaryVariable)assignment.getDefinedVariable();
              }
            }
          }
        }
      }
      return false;
    }
    
    /**
     * Checks only pointer-typed results, and skips temporaries that feed a further shift, so only
     * the last pointer of a chain is checked. The pointer's own position, offset 0, is the access
     * checked against the pointer's tracked interval.
     */
    private void checkForPointerViolations(final ISimpleAssignment assignmentElement){
      ILValue definedVariable=assignmentElement.getDefinedVariable();
      if(!definedVariable.getType().isPointer()){
        return;
      }
      if(definedVariable instanceof TemporaryVariable && isThisTempUsedForNextShift((TemporaryVariable)definedVariable,assignmentElement)){
        return;
      }

      Pair<Interval, Boolean> pair=getArrayInterval(definedVariable, true);
      Interval interval = pair.getFirst();
      if(interval!=null){
        Value newLowValue=interval._lowIndex;
        Value newHighValue=interval._highIndex;
        // The second pair value is the non-array flag. For arrays, or when arithmetic on
        // non-arrays is allowed, the high bound is raised by one so a pointer one past the end is
        // accepted; a high bound that is not an integer constant becomes unknown.
        if(!pair.getSecond() || _bAllowPointerArithmeticOnNonArrays){
          newHighValue=Interval.unknownValue;
          if(interval._highIndex instanceof IntegerConstant){
            int integerHighValue=((IntegerConstant)interval._highIndex).getValue().intValue();
            ++integerHighValue;
            newHighValue = getValue(integerHighValue);
          }
        }
        // Example: a[0..9] with p=a+10 is tracked as [-10..-1], widened here to [-10..0]; offset 0
        // then lies inside, and it is reported only when the one-beyond option applies, because
        // the high bound equals the index.
        Interval newInterval=new Interval(newLowValue, newHighValue);

        // The one-beyond check is requested only for arrays; the reported interval is the
        // unwidened one and the flag passed on selects the non-array message.
        if(shouldViolate(newInterval,Interval.ZERO_ZERO,false,_shouldReportOneBeyondAllocation && !pair.getSecond())){
          violate(assignmentElement, definedVariable, null, interval, Interval.ZERO_ZERO, pair.getSecond(), null, definedVariable);
        }
      }
    }

    /**
     * For an array-typed field whose components are fixed one-dimensional arrays, the element size
     * is multiplied by the product of those inner dimensions. Example: size 4 with inner
     * dimensions 4 and 2 gives 32. Any inner level with several dimensions or an unsized dimension
     * (-1) leaves the size unchanged.
     */
    private long adaptPointerSizeForStructure(long pointerSize, IModelGeneralType type){
      
      if(type.isArray() && pointerSize>0){
        IModelGeneralType componentType=type.getComponentType();
        long mult=1;
        while(componentType!=null && componentType.isArray()){
          int[] aDimensions=componentType.getDimensions();
          if(aDimensions.length!=1 || aDimensions[0]==-1){
            mult=-1;
            break;
          }else{
            mult=mult*aDimensions[0];
          }
          componentType=componentType.getComponentType();
        }
        if(mult>0){
          pointerSize=pointerSize*mult;
        }
        
        return pointerSize;
      }
      return pointerSize;
    }
    
    /**
     * Returns how many pointerSize-sized steps fit before and after the accessed position inside
     * the enclosing object. The result is UNKNOWN unless a size, an offset and a positive step are
     * all known.
     */
    private Interval getStructureInterval(IExpression value, long pointerSize, boolean canBePointer){
      int structureSize=0;
      long offset=-1;

      if(value instanceof FieldAccess){
        List<Long> offsets=new ArrayList<>();

        FieldAccess fieldAccess=(FieldAccess)value;
        IModelGeneralType type=fieldAccess.getType();
        IModelField field=null;
        IModelType declaringType=null;
        // Walks from the accessed field up to the outermost object and collects each field's
        // offset. When the loop ends, field and declaringType belong to the outermost field, while
        // type is still the accessed field's type.
        while(value instanceof FieldAccess){
          fieldAccess=(FieldAccess)value;
          field=fieldAccess.getField();
          declaringType=field.getDeclaringType();
          // Fields of lambda closure classes are never bounded here.
          if(UFlags.isLambdaClosureClass(declaringType.getFlags())) {
            return Interval.UNKNOWN;
          }
          offsets.add(field.getOffset());
          value=fieldAccess.getParent();
        }
        // In the NZTS variant, or with the inside-structure option for an array field (or any
        // field in pointer mode), the bound is the accessed field alone: its size with offset 0.
        if(isThisNZTSRule() || (_bViolateOnArrayAccessInsideStructure && (type.isArray() || _bIsPointerRule))){
          structureSize = UModelGeneralType.stripRefAndConst(type).getSize();
          offset=0;
        } else if(!type.isPointer() || canBePointer){
          if(UModelField.hasZeroOrOneElementArrayFieldAsLastField(declaringType)){
            // trailing zero/one element array: the structure size is not bounded by its declaration
            structureSize = 1073741823;
          }else{
            structureSize = field.getDeclaringType().toGeneralType().getSize();
          }
          offset=offsets.stream().collect(java.util.stream.Collectors.summingLong(Long::longValue));
        }
        // The step size is adapted even when neither branch set an offset; in that case offset
        // stays -1 and the result is UNKNOWN.
        pointerSize = adaptPointerSizeForStructure(pointerSize, type);
      }else if(value instanceof StringConstant){
        // String constants bypass the step size entirely and give [0..length-1].
        structureSize=((StringConstant)value).getLength();
        return new Interval(0,structureSize-1);
      }else if(value instanceof ITyped && !(value instanceof UnknownTypedValue)){
        IModelGeneralType type=((ITyped)value).getType();
        if(!type.isPointer() && !type.isArray()
            && !type.isByRef()){
          structureSize = type.getSize();
          offset=0;
        }
      }
      // Example: object size 16, offset 8 and step 4 give left -(8/4) = -2 and right (16-8)/4-1 =
      // 1, so [-2..1]. Integer division truncates toward zero.
      if(structureSize>0 && offset!=-1 && pointerSize>0){
        long left=-(offset/pointerSize);
        long right=(structureSize-offset)/pointerSize-1;
        return new Interval((int)left,(int)right);
      }
      return Interval.UNKNOWN;
    }
    
    protected long getPointerSize(ITyped expression){
      return getPointerSize(expression.getType());
    }

    /**
     * Size of one element that a value of this type points to or holds; -1 when the type has no
     * element type, which later callers treat as unknown.
     */
    protected long getPointerSize(IModelGeneralType type){
      long pointerSize=-1;
      IModelGeneralType pointerType=type.getElementType();
      if(pointerType != null){
        pointerSize=UModelGeneralType.getArrayComponentSize(pointerType);
      }
      return pointerSize;
    }
    
    /**
     * When the first component is itself an array, its size (one row of a multidimensional array)
     * is used instead of the innermost element size.
     */
    protected long getPointerSizeShallowForMultidimensionalArray(ITyped expression){
      long pointerSize=-1;
      IModelGeneralType componentType=expression.getType().getComponentType();
      IModelGeneralType pointerType=componentType!=null && componentType.isArray()?componentType:expression.getType().getElementType();
      if(pointerType != null){
        pointerSize=UModelGeneralType.getArrayComponentSize(pointerType);
      }
      return pointerSize;
    }
    
    /**
     * Converts an interval counted in rightPointerSize units into pointerSize units. Equal sizes
     * return the interval unchanged, even when it is symbolic. Example: [0..9] of 4-byte elements
     * seen through a 1-byte pointer gives left 0 and right (10*4)/1-1 = 39. A size that is not
     * positive, or a symbolic bound with unequal sizes, gives UNKNOWN.
     */
    protected Interval getIntervalAdaptedToPointerSizes(Interval interval, long pointerSize, long rightPointerSize){

      if(pointerSize>0 && rightPointerSize>0){
        if(pointerSize==rightPointerSize){
          return interval;
        }else if(interval._lowIndex instanceof IntegerConstant && interval._highIndex instanceof IntegerConstant){
          int left=getInt((IntegerConstant)interval._lowIndex);
          int right=getInt((IntegerConstant)interval._highIndex);
          // Integer division truncates toward zero, so a negative low bound can shrink; for
          // example -3 in 1-byte units becomes 0 in 4-byte units.
          left = (left*(int)rightPointerSize)/(int)pointerSize;
          right = ((right+1)*(int)rightPointerSize)/(int)pointerSize-1;
          return new Interval(left, right);
        }
      }
      return Interval.UNKNOWN;
    }
    
    /**
     * Works out the interval of valid offsets for the value just stored in definedVariable and
     * records it in _trackedVariables under that variable's region and value. At a scope start it
     * reuses an argument's tracked interval. Otherwise, for pointers, it combines three
     * candidates: the source as an array, the base after removing constant shifts, indexing and
     * dereferences, and the object layout. All results are rescaled to the defined pointer's
     * element size.
     */
    private void handleTrackAssignment(final ILValue definedVariable, final IExpression definingExpression, boolean isScopeStart){
      PathSimulationState state = getSimulationContext().getSimulationState();

      Pair<Interval, Boolean> acceptedInterval = new Pair<>(Interval.UNKNOWN, false);
      // Element size of the defined variable; it is -1 for types without an element type, and then
      // rescaling yields UNKNOWN unless both sizes are equal.
      long pointerSize=getPointerSize(definedVariable);

      // Parameter binding: an argument that already has a tracked interval passes it to the
      // parameter, rescaled to the parameter's element size and marked as an array.
      if(isScopeStart && definingExpression instanceof ILValue){
        Region region=USimulationStateReading.getRegion(state, (ILValue)definingExpression);
        Value value = USimulationStateReading.getValue(state, (ILValue)definingExpression);
        // getRegionIndex returns -1 for a region in no tracked set; addRegion never produces that
        // index, so the lookup then misses.
        int index = ((ArrayOverflowRuleState)getState()).getRegionIndex(region);
        Pair<Integer,Value> key=new Pair<>(index,value);
        if(_trackedVariables.containsKey(key)){
          Triple triple=_trackedVariables.get(key);
          acceptedInterval=new Pair<>(getIntervalAdaptedToPointerSizes(triple._interval,pointerSize,triple._pointerSize),false);
        }
      }

      // Candidates are derived only when the parameter binding found nothing and the defined
      // variable is a pointer.
      if(Interval.UNKNOWN.equals(acceptedInterval.getFirst()) && definedVariable.getType().isPointer()){
        IExpression newDefiningExpression = definingExpression;
        // Casts are looked through, so a cast of an array is bounded like the array itself.
        while (newDefiningExpression instanceof CastOperatorExpression) {
          newDefiningExpression=((CastOperatorExpression) newDefiningExpression).getValues()[0];
        }
        
        Pair<Interval, Boolean> interval1 = new Pair<>(Interval.UNKNOWN, false);
        
        if(newDefiningExpression instanceof ILValue) {
          // Whole-array candidate: a fixed multidimensional array with no indexes covers all its
          // elements, e.g. int[2][3] gives [0..5]. Otherwise the untracked array interval is used,
          // and anything not fully determined is dropped.
          interval1 = new Pair<>(getMultidimensionalArrayInterval((ITyped) newDefiningExpression, new ArrayList<>()), false);
          if (!interval1.getFirst().isFullyDetermined()){
            interval1 = getArrayInterval((ILValue) newDefiningExpression, false);
            if(!interval1.getFirst().isFullyDetermined()){
              interval1 = new Pair<>(Interval.UNKNOWN, false);  
            }
          }
        }
        
        Pair<Interval, Boolean> interval2 = new Pair<>(Interval.UNKNOWN, false);
        List<Pair<ITyped, Boolean>> indexes = new ArrayList<>();
        
        // For pointer plus or minus an integer, the pointer or array operand becomes the base and
        // the other operand is recorded as a shift, with true meaning subtracted; other operators
        // leave the expression and the shift list unchanged.
        if (newDefiningExpression instanceof BinaryOperatorExpression){
          BinaryOperatorExpression binaryExpression  = (BinaryOperatorExpression)newDefiningExpression;
          if ((binaryExpression.getValues()[1] instanceof ITyped && ((ITyped) binaryExpression.getValues()[0]).getType().isPointer()) || ((ITyped) binaryExpression.getValues()[0]).getType().isArray()){
            Operator operator=binaryExpression.getOperator();
            if(UOperator.isAnyOf(operator, UOperator.PLUS)){
              newDefiningExpression = binaryExpression.getValues()[0];
              indexes.add(new Pair<>((ITyped) binaryExpression.getValues()[1], false));
            }else if(UOperator.isAnyOf(operator, UOperator.MINUS)){
              newDefiningExpression = binaryExpression.getValues()[0];
              indexes.add(new Pair<>((ITyped) binaryExpression.getValues()[1], true));
            }
          } else if ((binaryExpression.getValues()[0] instanceof ITyped && ((ITyped) binaryExpression.getValues()[1]).getType().isPointer() || ((ITyped) binaryExpression.getValues()[1]).getType().isArray())){
            Operator operator=binaryExpression.getOperator();
            if(UOperator.isAnyOf(operator, UOperator.PLUS)){
              newDefiningExpression = binaryExpression.getValues()[1];
              indexes.add(new Pair<>((ITyped) binaryExpression.getValues()[0], false));
            }else if(UOperator.isAnyOf(operator, UOperator.MINUS)){
              newDefiningExpression = binaryExpression.getValues()[1];
              indexes.add(new Pair<>((ITyped) binaryExpression.getValues()[0], true));
            }
          }
        }
          
        // Layout candidate for the base, computed in the defined pointer's units and then
        // converted into the base's element units, so it can be merged with the other candidates
        // before the final rescale.
        Pair<Interval, Boolean> interval3 = new Pair<>(getStructureInterval(newDefiningExpression, pointerSize, /*canBePointer*/false), false);
        if(!Interval.UNKNOWN.equals(interval3.getFirst()) && newDefiningExpression instanceof ILValue){
          long rightPointerSize=-1;
          IModelGeneralType type=((ILValue)newDefiningExpression).getType().getElementType();
          if(type != null){
            // A void pointee has no component size; in the non-pointer rule the size 0 makes the
            // conversion yield UNKNOWN.
            if(type.isVoid()){
              // treat void* like char * (for example for pointer arithmetic)
              rightPointerSize = _bIsPointerRule?1:0;
            }else{
              rightPointerSize=UModelGeneralType.getArrayComponentSize(type);  
            }
          }
          interval3=new Pair<>(getIntervalAdaptedToPointerSizes(interval3.getFirst(),rightPointerSize,pointerSize), false);
        }
        // Only a constant shift moves the layout interval; a symbolic shift leaves it unmoved.
        if(!Interval.UNKNOWN.equals(interval3.getFirst()) && indexes.size() == 1){
          // x=arr+1 -> arr[-1]
          int left = getInt((IntegerConstant) interval3.getFirst()._lowIndex);
          int right = getInt((IntegerConstant) interval3.getFirst()._highIndex);
          Value value = USimulationStateReading.getValue(state, (ISimpleExpression) indexes.get(0).getFirst());
          if (value instanceof NumericConstant){
            int shift = ((NumericConstant)value).getNumber().intValue();
            if(indexes.get(0).getSecond()){
              shift*=-1; //arr-1 -> arr[1]
            }
            // Example: base [0..9] with p=a+3 gives [-3..6]; p=a-3 gives [3..12].
            interval3 = new Pair<> (new Interval(left - shift, right - shift),interval3.getSecond());
          }
        }

        // Remembers the expression whose element type drives the final rescale: the base after
        // removing the shift, or the pointer under the last dereference.
        IExpression baseDefiningExpression = newDefiningExpression;
        // Each array access that is removed adds its index, so the list is collected innermost
        // first.
        while (newDefiningExpression instanceof ArrayElementAccess) {
          ArrayElementAccess access=(ArrayElementAccess) newDefiningExpression;
          indexes.add(new Pair<>(access.getIndex(), false));
          newDefiningExpression=access.getArray();
        }
        
        IModelGeneralType ptrDerefElemType=null;
        // Each dereference counts as index 0 into its pointer; the dereferenced element type is
        // kept for the type check before the final rescale.
        while (newDefiningExpression instanceof PointerDeref) {
          indexes.add(new Pair<>(getValue(0), false));
          PointerDeref ptrDeref=(PointerDeref) newDefiningExpression;
          ptrDerefElemType = ptrDeref.getType().getElementType();
          newDefiningExpression=ptrDeref.getPointer();
          baseDefiningExpression = newDefiningExpression;
        }
        
        // Reversing puts the indexes outermost first, the order getMultidimensionalArrayInterval
        // expects; for m[1]+2 the list [2,1] becomes [1,2].
        Collections.reverse(indexes);
        
        if(newDefiningExpression instanceof ILValue && Interval.UNKNOWN.equals(interval2.getFirst())){
          interval2 = new Pair<>(getMultidimensionalArrayInterval((ILValue) newDefiningExpression, indexes), false);
          // When the fixed-dimension computation fails, the base's array interval (tracked first)
          // is shifted by a single constant index. With no indexes the interval is kept as it is;
          // with several indexes, or a symbolic index, it becomes UNKNOWN.
          if (!interval2.getFirst().isFullyDetermined()){
            interval2 = getArrayInterval((ILValue)newDefiningExpression, true);
            if(indexes.size() == 1){
              Value value = USimulationStateReading.getValue(state, (ISimpleExpression) indexes.get(0).getFirst());
              if (value instanceof NumericConstant){
                int shift = ((NumericConstant)value).getNumber().intValue();
                if(indexes.get(0).getSecond()){
                  shift*=-1; //arr-1 -> arr[1]
                }
                
                if(interval2.getFirst().isFullyDetermined()){
                  int left = getInt((IntegerConstant) interval2.getFirst()._lowIndex) - shift;
                  int right = getInt((IntegerConstant) interval2.getFirst()._highIndex) - shift;
                  interval2 = new Pair<> (new Interval(left, right),interval2.getSecond());
                }else if(interval2.getFirst().isDetermined()){
                    Value left = null;
                    if(interval2.getFirst()._lowIndex instanceof IntegerConstant){
                      left = getValue(getInt((IntegerConstant)interval2.getFirst()._lowIndex)-shift);
                    }else{
                      left = new UnknownValue();
                      if(shift>0){
                        ((ArrayOverflowRuleState)getState()).addInequality(left, interval2.getFirst()._lowIndex, InequalityOperator.LESS_THAN);
                      }else if(shift<0){
                        ((ArrayOverflowRuleState)getState()).addInequality(left, interval2.getFirst()._lowIndex, InequalityOperator.GREATER_THAN);
                      }
                    }
                    Value right = null;
                    if(interval2.getFirst()._highIndex instanceof IntegerConstant){
                      right = getValue(getInt((IntegerConstant)interval2.getFirst()._highIndex)-shift);
                    }else{
                      right = new UnknownValue();
                      if(shift>0){
                        ((ArrayOverflowRuleState)getState()).addInequality(right, interval2.getFirst()._highIndex, InequalityOperator.LESS_THAN);
                      }else if(shift<0){
                        ((ArrayOverflowRuleState)getState()).addInequality(right, interval2.getFirst()._highIndex, InequalityOperator.GREATER_THAN);
                      }
                    }
                    interval2 = new Pair<> (new Interval(left, right),interval2.getSecond());
                }else{
                  interval2 = new Pair<> (Interval.UNKNOWN, false);
                }
              }else{
                interval2 = new Pair<> (Interval.UNKNOWN, false);
              }
            }else if(indexes.size()>1){
              interval2 = new Pair<> (Interval.UNKNOWN, false);
            }
          }
        }
        
        // chooseSafer prefers a fully determined interval and unions two fully determined ones, so
        // the array candidate is kept only when the whole-array candidate is not fully determined.
        Pair<Interval, Boolean> interval = Interval.chooseSafer(Interval.chooseSafer(interval2,interval1),interval3);

        // Converts the merged interval from the base's element units into the defined pointer's
        // units. If a dereferenced element type differs in binary layout from the base's element
        // type, the method returns and nothing is tracked.
        if(!Interval.UNKNOWN.equals(interval.getFirst()) && baseDefiningExpression instanceof ILValue){
          long rightPointerSize=-1;
          IModelGeneralType type=((ILValue)baseDefiningExpression).getType().getElementType();
          if(ptrDerefElemType!=null && !UModelGeneralType.binaryEqualTypes(ptrDerefElemType, type)){
            //problem with pointers types
            return;
          }
          if(type != null){
            if(type.isVoid()){
              // treat void* like char * (for example for pointer arithmetic)
              rightPointerSize = _bIsPointerRule?1:0;
            }else{
              rightPointerSize=UModelGeneralType.getArrayComponentSize(type);  
            }
          }
          acceptedInterval=new Pair<Interval, Boolean>(getIntervalAdaptedToPointerSizes(interval.getFirst(),pointerSize,rightPointerSize), interval.getSecond());
        }else if (newDefiningExpression instanceof UnaryOperatorExpression){
          UnaryOperatorExpression unaryExpression  = (UnaryOperatorExpression) newDefiningExpression;
          if(unaryExpression.getOperator().equals(UnaryOperator.ADDRESS)){
            ISimpleExpression operand = unaryExpression.getValues()[0];
            Interval structureInterval = getStructureInterval(operand, pointerSize, /*canBePointer*/true);
            if(!Interval.UNKNOWN.equals(structureInterval)){
              boolean bNonArray=!(operand instanceof StringConstant);
              acceptedInterval=new Pair<Interval, Boolean>(structureInterval, bNonArray);
            }
          }
        }else if(newDefiningExpression instanceof AllocationExpression && !(newDefiningExpression instanceof ArrayInitExpression)){
          AllocationExpression allocationExpression=(AllocationExpression)newDefiningExpression;
          if(allocationExpression.getOperator().equals(UnaryOperator.NEW)){
            acceptedInterval=new Pair<Interval, Boolean>(new Interval(0, 0), true);
          }
        }
      }
      
      // Parameters keep only fully determined intervals; partially symbolic ones are dropped.
      if(isScopeStart && !acceptedInterval.getFirst().isFullyDetermined()){
        acceptedInterval=new Pair<>(Interval.UNKNOWN, false);
      }
      
      // addRegion appends a new tracked set holding the region and returns its position, which
      // becomes part of the key; the value part is the variable's current symbolic value.
      if(!Interval.UNKNOWN.equals(acceptedInterval.getFirst())){
        Region region=USimulationStateReading.getRegion(state, definedVariable);
        if(region != null){
          Value value = USimulationStateReading.getValue(state, definedVariable);
          int index = ((ArrayOverflowRuleState)getState()).addRegion(region);
          _trackedVariables.put(new Pair<>(index, value),new Triple(pointerSize, acceptedInterval.getFirst(), acceptedInterval.getSecond()));
        }
      }
    }
    
    /**
     * Hook called at each method exit when a size model exists, before the allocation size is
     * examined; the detector built by this enforcer makes it do nothing.
     */
    abstract void handleVectors(MethodExit methodExit, ILValue definedVariable);
    
    /**
     * For calls matched by the size model, multiplies the affected arguments into an element count
     * and tracks the call's result as [0..count-1], in 1-byte units and marked as an array.
     * Example: arguments 4 and 10 give 40, so [0..39]; a count of 0 gives the zero-length [0..-1].
     */
    private void postSimulateMethodExit(MethodExit methodExit) {
      PathSimulationState pathState = getSimulationContext().getSimulationState();
      IMethodDescriptor methodDescriptor = _sizeMatcher.getAssociatedObject(methodExit.getMethodCall(),methodExit.getTargetMethod(),getState().getSimulationState());
      ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
      
      handleVectors(methodExit, definedVariable);
      
      if(methodDescriptor==null || definedVariable==null){
        return;
      }

      ISimpleExpression[] aParams = methodExit.getMethodCall().getParameters();
      int size=1;
      UnknownValue value=null;
      // A symbolic count is kept only when one unknown argument comes last and every affected
      // argument before it was the constant 1; any other mix of unknowns and constants gives no
      // count.
      for(int i=0;i<aParams.length;i++){
        if(methodDescriptor.getParameterDescriptor(i).isAffected()){
          Value val = USimulationStateReading.getValue(pathState, aParams[i]);
          if(val instanceof IntegerConstant && size!=-1){
            size*=((IntegerConstant)val).getNumber().intValue();
          }else if(val instanceof UnknownValue && value==null && size==1){
            value=(UnknownValue)val;
            size=-1;
          }else{
            size=-1;
            value=null;
          }
        }
      }
      Value right=null;
      if(size==0){
        right=getValue(-1);
      }else if(size!=-1){
        // Negative products are clamped, so the high bound is never below 0 here.
        right=getValue(Math.max(0,size-1));
      }else if(value!=null){
        // For a symbolic count n the high bound is a fresh unknown u with u < n, so the interval
        // is [0..u].
        right=new UnknownValue();
        ((ArrayOverflowRuleState)getState()).addInequality(right, value, InequalityOperator.LESS_THAN);
      }
      if(right!=null) {
        Interval interval=new Interval(getValue(0),right);
        ILValue variable=definedVariable;
        Region region=USimulationStateReading.getRegion(pathState, variable);
        if(region != null){
          Value definedValue = USimulationStateReading.getValue(pathState, variable);
          int index = ((ArrayOverflowRuleState)getState()).addRegion(region);
          _trackedVariables.put(new Pair<>(index,definedValue),new Triple(1L,interval, /*bNonArray*/false));
        }
      }
    }


    /**
     * Tracks the interval of the assigned value first, then updates the remainder marks, then, in
     * pointer mode, checks shifted pointers; the check reads the interval just tracked.
     */
    private void postSimulateAssignment(ISimpleAssignment assignment) {
      IExpression expression=assignment.getDefiningExpression();
      handleTrackAssignment(assignment.getDefinedVariable(), assignment.getDefiningExpression(), false);
      if(expression instanceof BinaryOperatorExpression){
        BinaryOperatorExpression binaryExpression=(BinaryOperatorExpression)expression;
        // A remainder result is marked, and so is any assignment whose defining values include a
        // marked value, plain copies included.
        if(UOperator.isAnyOf(binaryExpression.getOperator(),UOperator.REMAINDER)){
          _valuesFromModulo.add(assignment.getDefinedVariable());
        }
      }
      for(ISimpleExpression defValue:assignment.getDefiningValues()){
        if(_valuesFromModulo.contains(defValue)){
          _valuesFromModulo.add(assignment.getDefinedVariable());
        }
      }
      // Only binary, unary and array-access definitions can move a pointer, so only those are
      // checked.
      if(_bIsPointerRule && (expression instanceof BinaryOperatorExpression || expression instanceof UnaryOperatorExpression || expression instanceof ArrayElementAccess)){
        checkForPointerViolations(assignment);
      }
    }

    /**
     * When a method parameter scope directly follows the method entering element, each argument is
     * bound to its parameter in scope-start mode and its remainder mark is copied. Nothing is
     * bound when the argument and parameter counts differ.
     */
    private void postSimulateScopeStart(IScopeStart scopeStart) {
      IPathElement previous=getPath().getElementPointerFromEnd(1).getPathElement();
      if((previous instanceof MethodEntering) && (scopeStart.getScope() instanceof MethodParameterScope)){
        MethodEntering methodEntering=(MethodEntering)previous;
        ISimpleExpression[] aMethodParameters=methodEntering.getMethodCall().getParameters();
        IParameter[] aParameters = ((MethodParameterScope)scopeStart.getScope()).getParameters();
        if(aMethodParameters.length==aParameters.length){
          for(int i=0;i<aParameters.length;i++){
            handleTrackAssignment(aParameters[i], aMethodParameters[i], true);
            if(_valuesFromModulo.contains(aMethodParameters[i])){
              _valuesFromModulo.add(aParameters[i]);
            }
          }
        }
      }
    }

    /**
     * Order matters: the simulation and the checks run first, then size tracking at method exits,
     * then tracking for assignments or parameter scopes. Finally the cached graph is discarded so
     * the next element starts from a fresh copy of the simulation state's graph.
     */
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      checkForViolations(element);
      if((element instanceof MethodExit) && _sizeMatcher!=null){
        postSimulateMethodExit((MethodExit)element);
      }
      if(element instanceof ISimpleAssignment){
        postSimulateAssignment((ISimpleAssignment) element);
      }else if(element instanceof IScopeStart && getPath().getSize()>1){
        // The size check guarantees an element before the scope start for postSimulateScopeStart
        // to read.
        postSimulateScopeStart((IScopeStart)element);
      }
      ((ArrayOverflowRuleState)getState())._graph=null;
    }
    
    /**
     * Explains a symbolic index bound against an array bound. For a symbolic array bound it
     * returns "> X" or "< X" when the graph proves the relation. For a constant array bound it
     * uses the index's numeric bound: ">= c" when the highest lower bound c exceeds it, "<= c"
     * when the lowest upper bound is below it. Example: array high 9 and an index known to be at
     * least 12 gives ">= 12". Otherwise it returns null.
     */
    protected String getAdditionalData(Value arrayIndex, Value intervalIndex, boolean greater, String sExpr){
      if((intervalIndex instanceof UnknownValue)){
        if(UString.isNonEmpty(sExpr)){
          sExpr=sExpr+" ";
        }else{
          sExpr="";
        }
        
        InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
        if(!(arrayIndex instanceof NumericConstant)){
          Boolean bCheck = graph.checkInequality(greater ? InequalityOperator.GREATER_THAN : InequalityOperator.LESS_THAN, intervalIndex, arrayIndex);
          // With an empty prefix the improved representation is used, whose naming offset is one
          // lower; both share the same map, so an unknown that already has a name keeps it.
          boolean improvedRepresentation=sExpr.equals("");
          if(bCheck==Boolean.TRUE){
            if(greater){
              return sExpr+"> "+(improvedRepresentation?_expressionDumper.getImprovedStringRepresentation(arrayIndex):_expressionDumper.getStringRepresentation(arrayIndex));
            }else{
              return sExpr+"< "+(improvedRepresentation?_expressionDumper.getImprovedStringRepresentation(arrayIndex):_expressionDumper.getStringRepresentation(arrayIndex));
            }
          }
        } else {
          int arrayInt = ((NumericConstant)arrayIndex).getNumber().intValue();
          BigInteger compValue = greater ? graph.getHighestLowerBound((UnknownValue)intervalIndex) : graph.getLowestUpperBound((UnknownValue)intervalIndex);
          if (compValue != null){
            if (greater && compValue.intValue() > arrayInt){
              return sExpr+">= "+compValue;
            }
            if (!greater && compValue.intValue() < arrayInt){
              return sExpr+"<= "+compValue;
            }
          }
        }
      }
      return null;
    }

    
    /**
     * Builds the violation text in one of two schemes, chosen by the legacy-messages switch for
     * this rule. Pattern indexes differ between the schemes, and bufferElementType and sMethodName
     * are not read.
     */
    protected String constructMessage(ILValue array, ISimpleExpression index, Interval arrayInterval, Interval indexInterval, boolean bNonArray, IModelGeneralType bufferElementType, String sMethodName){
      String sExpression=_expressionDumper.getPresentationForExpression(getPath(), array);
      String sBaseMessage=null;
      if(!FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getDescriptor().getRuleDescription().getRuleId())) {
        // In pointer mode the index is always the single point 0. Pattern 0 is used when the valid
        // range starts after the pointer, pattern 1 when it ends before it; both take the position
        // and the size, and non-arrays use pattern 2.
        if(_bIsPointerRule){
          if(!bNonArray || _bAllowPointerArithmeticOnNonArrays){
            if(indexInterval._lowIndex.equals(indexInterval._highIndex)){
              if(Integer.parseInt(_expressionDumper.getStringRepresentation(arrayInterval._lowIndex))>0){
                sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sExpression,getPosition(arrayInterval),getArraySize(arrayInterval));
              }else{
                sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[1], sExpression,getPosition(arrayInterval),getArraySize(arrayInterval));
              }
            }
          } else{
            sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[2], sExpression);
          }
        }else{
        // A zero-length array uses pattern 1 with the index; the unparenthesised additional info
        // is appended at the end.
        if(arrayInterval.hasZeroLength()){
          sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[1], sExpression,
              getIntervalMessage(indexInterval));
        }else{
          String intervalMsg=getIntervalMessage(indexInterval);
          // When the rendered index equals this literal, the additional info takes the index's
          // argument position and the last argument is empty. Otherwise the index text comes first
          // and the parenthesised additional info is passed last. Either way the text is returned
          // without further suffix.
          if(intervalMsg.equals("A")){
              sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sExpression,
                  getAdditionalInfo(arrayInterval, indexInterval, false),
                  getIntervalMessage(arrayInterval),"");
          }else{
              sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sExpression,
                  intervalMsg,
                  getIntervalMessage(arrayInterval),
                  getAdditionalInfo(arrayInterval, indexInterval, true));
          }
          return sBaseMessage;
        }
        }
       return sBaseMessage+getAdditionalInfo(arrayInterval, indexInterval, false);
      }
      // Legacy scheme: pattern 4 for arithmetic on non-arrays, patterns 3 and 2 for a zero-length
      // array with a single index or a range, and patterns 1 and 0 otherwise; parenthesised
      // additional info follows.
      if(_bIsPointerRule && bNonArray && !_bAllowPointerArithmeticOnNonArrays){
        // inappropriate pointer arithmetic
        sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[4], sExpression);
      }else if(arrayInterval.hasZeroLength()){
        if(indexInterval._lowIndex.equals(indexInterval._highIndex)){
          sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[3], sExpression,_expressionDumper.getStringRepresentation(indexInterval._lowIndex));
        }else{
          sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[2], sExpression, _expressionDumper.getStringRepresentation(indexInterval._lowIndex), _expressionDumper.getStringRepresentation(indexInterval._highIndex));
        }
      }else{
        if(indexInterval._lowIndex.equals(indexInterval._highIndex)){
          sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
              sExpression,_expressionDumper.getStringRepresentation(arrayInterval._lowIndex),_expressionDumper.getStringRepresentation(arrayInterval._highIndex),
              _expressionDumper.getStringRepresentation(indexInterval._lowIndex));
        }else{
           sBaseMessage=UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sExpression,_expressionDumper.getStringRepresentation(arrayInterval._lowIndex),_expressionDumper.getStringRepresentation(arrayInterval._highIndex),_expressionDumper.getStringRepresentation(indexInterval._lowIndex),
               _expressionDumper.getStringRepresentation(indexInterval._highIndex));
        }
      }
      return sBaseMessage+getAdditionalInfo(arrayInterval, indexInterval, true);
    }
    
    /**
     * Runs four comparisons: index low and index high against the array high as "greater", then
     * index high and index low against the array low as "less". The LinkedHashSet drops identical
     * texts while keeping that order. With withValue each text is prefixed by the index text and
     * all are wrapped in " (...)"; otherwise they are only comma-joined.
     */
    private final String getAdditionalInfo(Interval arrayInterval, Interval indexInterval, boolean withValue){
      StringBuilder sMessageBuilder=new StringBuilder();
      Set<String> additionalData=new LinkedHashSet<String>();
      String sAdditionalData=getAdditionalData(arrayInterval._highIndex, indexInterval._lowIndex, true, withValue?_expressionDumper.getStringRepresentation(indexInterval._lowIndex):"");
      if(sAdditionalData!=null){
        additionalData.add(sAdditionalData);
      }
      sAdditionalData=getAdditionalData(arrayInterval._highIndex, indexInterval._highIndex, true, withValue?_expressionDumper.getStringRepresentation(indexInterval._highIndex):"");
      if(sAdditionalData!=null){
        additionalData.add(sAdditionalData);
      }
      sAdditionalData=getAdditionalData(arrayInterval._lowIndex, indexInterval._highIndex, false, withValue?_expressionDumper.getStringRepresentation(indexInterval._highIndex):"");
      if(sAdditionalData!=null){
        additionalData.add(sAdditionalData);
      }
      sAdditionalData=getAdditionalData(arrayInterval._lowIndex, indexInterval._lowIndex, false, withValue?_expressionDumper.getStringRepresentation(indexInterval._lowIndex):"");
      if(sAdditionalData!=null){
        additionalData.add(sAdditionalData);
      }
      boolean bFirst=true;
      for(String sData:additionalData){
        if(bFirst){
          if(withValue){
            sMessageBuilder.append(" ").append("(");
          }
          bFirst=false;
        }else{
          sMessageBuilder.append(",").append(" ");
        }
        sMessageBuilder.append(sData);
      }
      if(additionalData.size()>0 && withValue){
        sMessageBuilder.append(")");
      }
      return sMessageBuilder.toString();
    }
    

    /**
     * Both bounds must render as integers, since Integer.parseInt throws NumberFormatException for
     * symbolic names. A positive low bound is returned as the distance to the first valid element,
     * e.g. [3..12] gives 3; otherwise the absolute high bound, e.g. [-10..-1] gives 1.
     */
    protected final int getPosition(Interval interval){
      if(-Integer.parseInt(_expressionDumper.getStringRepresentation(interval._lowIndex))<0){
        return Math.abs(Integer.parseInt(_expressionDumper.getStringRepresentation(interval._lowIndex)));
      }
      return Math.abs(Integer.parseInt(_expressionDumper.getStringRepresentation(interval._highIndex)));
    }
    
    /**
     * A single point is shown alone; otherwise as "[low...high]" with symbolic bounds shown by
     * their assigned names.
     */
    protected final String getIntervalMessage(Interval interval){
      if(interval._lowIndex.equals(interval._highIndex)){
        return _expressionDumper.getStringRepresentation(interval._lowIndex);
      }
      return "["+_expressionDumper.getStringRepresentation(interval._lowIndex)+"..."+_expressionDumper.getStringRepresentation(interval._highIndex)+"]";
    }

    
    /**
     * Example: [-10..-1] gives "of size 10"; any symbolic bound gives an empty string.
     */
    protected final String getArraySize(Interval interval){
      if((interval._lowIndex instanceof IntegerConstant) && (interval._highIndex instanceof IntegerConstant)){
        return "of size "+Integer.toString(getInt((IntegerConstant)interval._highIndex)-getInt((IntegerConstant)interval._lowIndex)+1);
      }
      return "";
    }

    
    /**
     * With a real hash, the first violation of an element wins, and a combination already accepted
     * anywhere is skipped. With -1, an existing violation is replaced only by a strictly higher
     * score. The supplier runs only when the violation is stored, so message building is deferred.
     */
    protected final void addViolationIfNeeded(IPathElement element, Interval arrayInterval, Interval indexInterval, int hashCode,Supplier<Violation> violationProducer){
      Pair<Integer, Violation> viol = _violations.get(element);
      int score = calculateScore(indexInterval,arrayInterval);
      if (hashCode != -1){
        if (viol != null || _violationHashCodes.contains(hashCode)){
          return;
        }
        _violationHashCodes.add(hashCode);
      }else if (viol != null && viol.getFirst() >= score){
        return;
      }
      _violations.put(element, new Pair<>(score,violationProducer.get()));
    }

    /**
     * The hash includes the method, so identical intervals on the same array in different methods
     * stay distinct; the message is built from the current path when the supplier runs.
     */
    protected final void violate(IPathElement element, ILValue array, ISimpleExpression index, Interval arrayInterval, Interval indexInterval, boolean bNonArray, IModelGeneralType bufferElementType, ISimpleExpression importantExpression) {
      IModelMethod method=element.getCfgElement().getCfg().getMethod();
      addViolationIfNeeded(element, arrayInterval, indexInterval, Arrays.hashCode(new Object[]{method, array, arrayInterval, indexInterval}), ()->{
        String sMessage=constructMessage(array, index, arrayInterval, indexInterval, bNonArray, bufferElementType, null);
        return createViolation(sMessage, importantExpression, null,getPath(0),null);
      });
    }
    
    /**
     * Index precision counts double. Example: a constant index [5..5] with array [0..9] scores 20,
     * and a constant array point as well scores 30.
     */
    private int calculateScore(Interval indexInterval, Interval arrayInterval){
      return 2*calculateScore(indexInterval)+calculateScore(arrayInterval);
    }
    
    /**
     * Only a fully determined single point scores 10; ranges and symbolic intervals score 0.
     */
    private int calculateScore(Interval i){
     if(i.isFullyDetermined() && i._lowIndex.equals(i._highIndex)){
       return 10;
     }
     return 0;
    }
    
    /**
     * Searches a region tree for where unknownValue is stored and returns the element count of the
     * array holding it, or null. aLengths carries the dimension lengths still applicable from
     * enclosing array regions.
     */
    private Integer analyzeRegion(Region region, UnknownValue unknownValue, PathSimulationState state, Value[] aLengths, boolean isPointerDeref, long pointerSize){
      if(region == null){
        return null;
      }
      if(!(region instanceof ArrayRegion)){
        Value value=USimulationStateReading.getRegionValue(state, region);
        // A plain region holding the value is bounded by the highest integer the first remaining
        // length can take.
        if(unknownValue.equals(value) && aLengths.length>0){
          return UOverflowRules.getHighestIntFromValue(aLengths[0], getState().getSimulationState());
        }
        if(region instanceof ScalarRegion){
          IModelGeneralType type=((ScalarRegion)region).getType();
          if(type.isByRef()){
            type = type.getElementType();
          }
          // A scalar region of fixed one-dimensional array type holding the value gives its
          // dimension. It is scaled when elements are larger than the pointer's unit, e.g.
          // dimension 10 of 4-byte elements through a 1-byte pointer gives 40. Any other array
          // type follows the region's reference target.
          if(type.isArray()) {
            int[] aDimensions=type.getDimensions();
            if(unknownValue.equals(value) && aDimensions.length==1 && aDimensions[0]!=-1){
              long elementSize=getPointerSize(type);
              if(pointerSize>0 && elementSize > 0 && elementSize>pointerSize && elementSize <= Integer.MAX_VALUE){
                int sizeRatio = (int)(elementSize/pointerSize);
                return aDimensions[0] * sizeRatio;
              } else {
                return aDimensions[0];
              }
            }else{
              return analyzeRegion(state.getReferenceTarget(state.getValue(region)), unknownValue, state, aLengths, isPointerDeref, pointerSize);  
            }
          }
        }
        return null;
      }
      ArrayRegion arrayRegion=(ArrayRegion)region;
      // An array region supplies its own lengths only when none came from an enclosing region.
      if(arrayRegion.getLength() != null && aLengths.length == 0){
        aLengths=arrayRegion.getLengths();
      }
      Iterator<Entry<Value, Region>> it=arrayRegion.getSubRegionsEntrySet().iterator();
      while(it.hasNext()){
        Entry<Value, Region> entry = it.next();
        // Sub-regions receive the lengths without the first, which belongs to this level.
        Value[] aNewLengths = aLengths.length <= 1 ? new Value[]{}:Arrays.copyOfRange(aLengths, 1, aLengths.length);
        // Through a dereference all levels are collapsed into one length, their product, e.g.
        // [3,4] becomes [12]; any length without a highest integer stops the collapse.
        if(isPointerDeref){
          int result = 1;
          for(int i=0;i<aLengths.length;i++){
            Integer intFromValue = UOverflowRules.getHighestIntFromValue(aLengths[i], getState().getSimulationState());
            if(intFromValue==null){
              result = -1;
              break;
            }
            result = result * intFromValue;
          }
          if(aLengths.length>0 && aLengths[0] instanceof Constant && result!=-1){
            IntegerConstant integerConstant = IntegerConstant.get(((Constant) aLengths[0]).getType(),
              java.math.BigInteger.valueOf(result));
            aNewLengths = new Value[] {integerConstant};
          }
        }
        Integer len=analyzeRegion(entry.getValue(), unknownValue, state, aNewLengths, isPointerDeref, pointerSize);
        if(len!=null){
          return len;
        }
      }
      return null;
    }
    
    /**
     * Tries each region of the state in its iteration order; the first count found, len, gives
     * [0..len-1].
     */
    private Interval checkAllRegions(UnknownValue unknownValue, PathSimulationState state, boolean isPointerDeref, long pointerSize){
      for(Region reg:state.getRegions()){
        Integer len=analyzeRegion(reg, unknownValue, state, new Value[]{}, isPointerDeref, pointerSize);
        if(len!=null){
          return new Interval(0, len-1);
        }
      }
      return Interval.UNKNOWN;
    }
    
    /**
     * Computes the valid offsets relative to the element reached by the indexes in a fixed-size
     * multidimensional array. Missing indexes count as 0 and indexes beyond the array's levels are
     * not read. Example: m is int[3][4] and the indexes are [1,2]; shift is 2*1 + 1*4 = 6 and size
     * is 12, giving [-6..5].
     */
    private Interval getMultidimensionalArrayInterval(ITyped array, List<Pair<ITyped, Boolean>> indexes){
      IModelGeneralType type=array.getType();
      if(!type.isArray()){
        return Interval.UNKNOWN;
      }
      List<Integer> dimensions=new ArrayList<>();
      List<Integer> indexesInt=new ArrayList<>();
      int ind=0;
      
      while(type.isArray()){
        int[] aDimensions=type.getDimensions();
        // Any level with several dimensions or an unsized dimension makes the layout unknown.
        if(aDimensions.length>1 || aDimensions[0]<0){
          return Interval.UNKNOWN;
        }
        dimensions.add(type.getDimensions()[0]);
        if(ind<indexes.size()){
          ITyped index=indexes.get(ind).getFirst();
          Value value = USimulationStateReading.getValue(getSimulationContext().getSimulationState(), index);
          // Every index must currently read as a numeric constant; a subtracted index counts as
          // negative.
          if(!(value instanceof NumericConstant)){
            return Interval.UNKNOWN;
          }
          int val = ((NumericConstant)value).getNumber().intValue();
          if(indexes.get(ind).getSecond()){
            val=val*(-1);
          }
          indexesInt.add(val);
        }else{
          indexesInt.add(0);
        }
        type=type.getComponentType();
        ind++;
      }
      
      int size=1;
      int shift=0;
      for(int i=dimensions.size()-1;i>=0;i--){
        shift=shift+indexesInt.get(i)*size;
        size=size*dimensions.get(i);
      }
      
      return new Interval(-shift,size-1-shift);
    }
    
    /**
     * Returns the valid offsets around an array or pointer value, with the non-array flag, trying
     * in turn the tracked intervals, the object layout, the value-type map, the region search and
     * the reference target.
     */
    protected Pair<Interval, Boolean> getArrayInterval(ILValue array, boolean bLookInTracked) {
      PathSimulationState state = getPath().getSimulationState();
      boolean isPointerDeref = array instanceof PointerDeref;
      
      Value arrayValue = USimulationStateReading.getValue(state, array);
      // A string constant value gives [0..length] directly.
      if(arrayValue instanceof StringConstant){
        return new Pair<>(new Interval(0,((StringConstant)arrayValue).getLength()), false);
      }
      // Only unknown values can be related to tracked or modelled storage; constants other than
      // strings give UNKNOWN.
      if(!(arrayValue instanceof UnknownValue)){
        return new Pair<>(Interval.UNKNOWN, false);
      }
      // Unknown values related to the array value, each with an integer shift that is added to a
      // tracked interval found for it.
      Map<UnknownValue,Integer> facts = UOverflowRules.getUsefulFacts((UnknownValue)arrayValue, state, false);
      
      long pointerSize=getPointerSize(array);
      
      if(bLookInTracked){
        List<Pair<Interval, Boolean>> candidateIntervals = new ArrayList<>();
        for (Iterator<Entry<UnknownValue, Integer>> it = facts.entrySet().iterator(); it.hasNext();) {
          Entry<UnknownValue, Integer> entry = it.next();
          Integer shift = entry.getValue();
          Region region=USimulationStateReading.getRegion(state, array);
          int index = ((ArrayOverflowRuleState)getState()).getRegionIndex(region);
          Triple triple=_trackedVariables.get(new Pair<>(index,entry.getKey()));
          if (triple != null){
            Interval trackedInterval = getIntervalAdaptedToPointerSizes(triple._interval,pointerSize,triple._pointerSize);
            // A zero shift keeps even a symbolic tracked interval; a nonzero shift moves constant
            // intervals only, e.g. [0..9] with shift -2 becomes [-2..7].
            if(shift==0){
              candidateIntervals.add(new Pair<>(trackedInterval, triple._bNonArray));
            }else if(!Interval.UNKNOWN.equals(trackedInterval) && (trackedInterval._lowIndex instanceof IntegerConstant) && (trackedInterval._highIndex instanceof IntegerConstant)){
              Interval interval = new Interval(getInt((IntegerConstant)trackedInterval._lowIndex)+shift, getInt((IntegerConstant)trackedInterval._highIndex)+shift);
              candidateIntervals.add(new Pair<>(interval, triple._bNonArray));
            }
          }
        }
        // Any tracked candidate wins over all later sources; several are merged by
        // getBestCandidateInterval.
        Pair<Interval, Boolean> bestCandidate = getBestCandidateInterval(candidateIntervals);
        if (bestCandidate != null) {
          return bestCandidate;
        }
      }
  
      // Layout bounds need a known element size.
      if(pointerSize!=-1){
        Interval interval = getStructureInterval(array, pointerSize, /*canBePointer*/false);
        if(!Interval.UNKNOWN.equals(interval)){
          return new Pair<>(interval, false);
        }
      }

      int minShift=Integer.MAX_VALUE;
      List<Pair<Interval, Boolean>> candidateIntervals = new ArrayList<>();
      for(Iterator<Entry<UnknownValue, Integer>> it = facts.entrySet().iterator(); it.hasNext();){
        Entry<UnknownValue, Integer> entry = it.next();
        UnknownValue unknownValue = entry.getKey();
        Integer shift=entry.getValue();
        Iterator<Entry<Value, RefineableGeneralType>> iter=state.getValueTypeMap().entrySet().iterator();
        boolean bAdded=false;
        while(iter.hasNext()){
          Entry<Value, RefineableGeneralType> ent = iter.next();
          if(!entry.getKey().equals(ent.getKey())){
            continue;
          }
          RefineableGeneralType type=ent.getValue();
          if(!type.isArray()){
            continue;
          }
          IModelGeneralType initialType = type.getInitialComponentType();
          int dim=type.getArrayDimension();
          // A known dimension gives [shift..dim*elementSize+shift-1]; only the first array entry
          // for the value is used.
          if(dim!=-1){
            int elementSize=initialType.getSize();
            int len=dim*elementSize;
            candidateIntervals.add(new Pair<>(new Interval(shift, len+shift-1),false));
            bAdded=true;
            break;
          }
          
          Interval interval = checkAllRegions(unknownValue, state, isPointerDeref, pointerSize);
          if(!Interval.UNKNOWN.equals(interval)) {
            candidateIntervals.add(new Pair<>(interval,false));
            bAdded=true;
            break;
          }
          
          // Reached when the entry is an array type with neither a dimension nor a region count;
          // the smallest such shift is kept for the final fallback.
          minShift=Math.min(minShift, shift);
        }
        
        if(!bAdded) {
          Interval interval = checkAllRegions(unknownValue, state, isPointerDeref, pointerSize);
          if(!Interval.UNKNOWN.equals(interval)) {
            candidateIntervals.add(new Pair<>(interval,false));
            continue;
          }
            
          //test getting size from reference
          Region region = state.getReferenceTarget(unknownValue);
          if(region instanceof ArrayRegion){
            ArrayRegion arrayRegion = (ArrayRegion)region;
            Integer len=UOverflowRules.getHighestIntFromValue(arrayRegion.getLength(),  getState().getSimulationState());
            if(len!=null){
              // A length whose highest value is Integer.MAX_VALUE is kept symbolic, as [0..u] with
              // u < length. In C++ this is done only when some region stores the length, possibly
              // through casts; otherwise an UNKNOWN candidate is added.
              if(len==Integer.MAX_VALUE){
                if(_sLanguage.equals(CPP_LANGUAGE)){
                  if(hasRegionStoringValue(arrayRegion.getLength(),new HashSet<>())){
                    UnknownValue newValue=new UnknownValue();
                    ((ArrayOverflowRuleState)getState()).addInequality(newValue, arrayRegion.getLength(), InequalityOperator.LESS_THAN);
                    candidateIntervals.add(new Pair<>(new Interval(getValue(0), newValue),false));
                  }else{
                    candidateIntervals.add(new Pair<>(Interval.UNKNOWN,false));
                    continue;
                  }
                }else{
                  UnknownValue newValue=new UnknownValue();
                  ((ArrayOverflowRuleState)getState()).addInequality(newValue, arrayRegion.getLength(), InequalityOperator.LESS_THAN);
                  candidateIntervals.add(new Pair<>(new Interval(getValue(0), newValue),false));
                }
              }else{
                candidateIntervals.add(new Pair<>(new Interval(shift, len +shift-1),false));
              }
            }else{
              // A length with no integer bound still fixes the low end at 0 with a fresh unknown
              // high end.
              candidateIntervals.add(new Pair<>(new Interval(getValue(0), new UnknownValue()),false));
            }
            continue;
          }
        }
      }
      
      Pair<Interval, Boolean> bestCandidate = getBestCandidateInterval(candidateIntervals);
      if (bestCandidate != null) {
        return bestCandidate;
      }
      
      // In C++ no fallback interval is made from the recorded shift.
      if(_sLanguage.equals(CPP_LANGUAGE)){
        return new Pair<>(Interval.UNKNOWN,false);
      }
      // Elsewhere the smallest recorded shift gives a known low end with an unknown high end.
      if(minShift != Integer.MAX_VALUE){
        return new Pair<>(new Interval(getValue(minShift), new UnknownValue()),false);
      }
      return new Pair<>(Interval.UNKNOWN,false);
    }
    
    /**
     * Returns null for no candidates; otherwise folds the distinct candidates with chooseSafer.
     * Example: [0..9] and [0..19] give [0..19], while [0..9] and UNKNOWN give [0..9].
     */
    private Pair<Interval, Boolean> getBestCandidateInterval(List<Pair<Interval, Boolean>> candidates) {
      if (UCollections.isEmpty(candidates)) {
        return null;
      }
      Pair<Interval, Boolean> result = null;
      // remove duplicates to ensure that candidates list contains distinct values
      Set<Pair<Interval, Boolean>> distinctCandidates = new LinkedHashSet<>(candidates);
      for (Pair<Interval, Boolean> candidate : distinctCandidates) {
        if (result == null) {
          result = candidate;
          continue;
        }
        result = Interval.chooseSafer(result, candidate);
      }
      return result;
    }

    /**
     * True when the value, or a value linked to it through cast facts at any depth, is stored in
     * some region; doneValues prevents revisiting values on cycles.
     */
    private boolean hasRegionStoringValue(Value value, Set<Value> doneValues){
      doneValues.add(value);
      if(!(value instanceof UnknownValue)){
        return false;
      }
      PathSimulationState state = getPath().getSimulationState();
      if(!state.getRegionsStoringValue(value).isEmpty()){
        return true;
      }
      for (IFact fact : state.getFacts((UnknownValue)value)) {
        if(fact instanceof CastExpressionFact){
          Value left = ((CastExpressionFact)fact).getLeftHandSide();
          Value right = ((CastExpressionFact)fact).getOperand();
          if(!doneValues.contains(left) && hasRegionStoringValue(left,doneValues)){
            return true;
          }
          if(!doneValues.contains(right) && hasRegionStoringValue(right,doneValues)){
            return true;
          }
        }
      }
      return false;
    }
    
    /**
     * Every unknown value that any fact on the current path mentions; used to find values at a
     * constant difference from an index.
     */
    private Set<UnknownValue> getAllFactValues(){
      final Set<UnknownValue> values = new HashSet<>();
      for (IFact fact : getPath().getSimulationState().getAllFacts()) {
        fact.visitValues(new IUnknownValueVisitor() {
          public void visitUnknownValue(UnknownValue value) {
            values.add(value);
          }
        });
      }
      return values;
    }

    /**
     * Numeric upper bound of the value from the path's graph. The bound of a cast fact's operand
     * replaces it when that bound is smaller and lies within the range of the cast types.
     * Integer.MAX_VALUE means no bound.
     */
    private int getLowestValSimple(UnknownValue value) {
      PathSimulationState state = getPath().getSimulationState();
      BigInteger lowestUpperBound=state.getInequalitiesGraph().getLowestUpperBound(value);
      for (IFact fact : state.getFacts(value)) {
        if (fact instanceof PrimitiveCastExpressionFact) {
          PrimitiveCastExpressionFact castFact = (PrimitiveCastExpressionFact) fact;
          UnknownValue unknowValue = castFact.getOperand();
          if(!unknowValue.equals(value)){
            BigInteger unknownValueLowestLowerBound = state.getInequalitiesGraph().getLowestUpperBound(unknowValue);
            if(unknownValueLowestLowerBound!=null && isInRangeForValueAfterCasts(value,unknownValueLowestLowerBound)){
              if(lowestUpperBound==null || unknownValueLowestLowerBound.intValue()<lowestUpperBound.intValue()){
                lowestUpperBound=unknownValueLowestLowerBound;
              }
            }
          }
        }
      }
      if(lowestUpperBound!=null){
        return lowestUpperBound.intValue();
      }
      return Integer.MAX_VALUE;
    }

    /**
     * For each outgoing edge to an unknown with no constant difference from the value, the
     * target's highest lower bound gives a candidate, decremented for a LESS_THAN edge (10 gives
     * 9); the minimum is kept, Integer.MAX_VALUE when none.
     */
    private int getLowestValComplex(UnknownValue value) {
      PathSimulationState state = getPath().getSimulationState();
      int res = Integer.MAX_VALUE;
      Vertex<InequalitiesGraphVertexValue> vertex = state.getInequalitiesGraph().getDag().getVertex(new UnknownValueVertexValue(value));
      if (vertex==null)
        return res;
      for (IEdge<InequalitiesGraphVertexValue> outgoingEdge : vertex.outgoing()) {
        Value val = outgoingEdge.target().value().getValue();
        InequalityOperator operator = InequalitiesGraph.getInequalityOperator(outgoingEdge);
        if (val instanceof UnknownValue && USimulationStateNumeric.getDifference(getPath().getSimulationState(), value, (UnknownValue)val) == null){
          BigInteger high = state.getInequalitiesGraph().getHighestLowerBound((UnknownValue) val);
          if (high != null){
            int highInt = high.intValue();
            if(operator.equals(InequalityOperator.LESS_THAN)){
              highInt--;
            }
            if(highInt<res){
              res = highInt;
            }
          }    
        }
      }
      return res;
    }
    
    /**
     * Returns the lowest upper bound found for the given value.
     */
    private Value getLowestVal(UnknownValue unknownValue) {
      // Bounds of related values improve the simple bound: a value v bounded by 7 at difference 2
      // gives 9, and the smaller wins.
      int resSimple = getLowestValSimple(unknownValue);
      int resComplex = getLowestValComplex(unknownValue);
      for (UnknownValue v : getAllFactValues()) {
        Integer diff = USimulationStateNumeric.getDifference(getPath().getSimulationState(), v, unknownValue);
        if (diff != null) {
          int candSimple = getLowestValSimple(v);
          if (candSimple != Integer.MAX_VALUE && candSimple + diff < resSimple) {
            resSimple = candSimple + diff;
          }
        }
      }
      // When only the edge-based bound exists, the answer is kept symbolic: neighbours related by
      // LESS_THAN_OR_EQUAL, and LESS_THAN neighbours provably no greater than one of them, are
      // collected, skipping any with a not-equal assertion.
      if (resSimple == Integer.MAX_VALUE && resComplex!=Integer.MAX_VALUE){
        //pathological case
        InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
        Vertex<InequalitiesGraphVertexValue> vertex = graph.getDag().getVertex(new UnknownValueVertexValue(unknownValue));
        List<Value> lesThanOrEqualValues = new ArrayList<>();
        List<Value> lesThanValues = new ArrayList<>();
        if(vertex!=null){
          for (IEdge<InequalitiesGraphVertexValue> outgoingEdge : vertex.outgoing()) {
            Value val = outgoingEdge.target().value().getValue();
            InequalityOperator operator = InequalitiesGraph.getInequalityOperator(outgoingEdge);
            if (USimulationState.containsNotEqualAssertion(getPath().getSimulationState(), unknownValue, val)){
              continue;
            }
            if(operator.equals(InequalityOperator.LESS_THAN_OR_EQUAL)){
              lesThanOrEqualValues.add(val);
            }
            if(operator.equals(InequalityOperator.LESS_THAN)){
              lesThanValues.add(val);
            }
          }
        }
        for(Value lesThanValue:lesThanValues){
          for(Value lesThanOrEqualValue:lesThanOrEqualValues){
            if(graph.checkInequality(InequalityOperator.LESS_THAN_OR_EQUAL, lesThanValue, lesThanOrEqualValue)==Boolean.TRUE){
              //add constraint
              lesThanOrEqualValues.add(lesThanValue);
              // The break right after the add keeps the inner for-each from advancing over the
              // list it just changed.
              break;
            }
          }
        }
        // With no collected neighbour the result is a fresh unknown asserted to be at least the
        // edge-based bound.
        if(lesThanOrEqualValues.size()==0){
          //yet another pathological case
          UnknownValue newValue=new UnknownValue();
          ((ArrayOverflowRuleState)getState()).addInequality(newValue, getValue(resComplex), InequalityOperator.GREATER_THAN_OR_EQUAL);
          return newValue;
        }else{
          return findLowestValue(lesThanOrEqualValues);
        }
      }else{
        // Integer.MAX_VALUE here means no upper bound, which getIndexInterval treats as unbounded.
        return getValue(resSimple);
      }
    }
    
    
    /**
     * Linear scan that replaces the current result whenever the graph proves a candidate below or
     * equal to it; unprovable pairs keep the earlier value. The list must not be empty.
     */
    private Value findLowestValue(List<Value> lesThanOrEqualValues) {
      InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
      
      Value result = lesThanOrEqualValues.get(0);
      for (int i=1;i<lesThanOrEqualValues.size();i++) {
        Value candidate = lesThanOrEqualValues.get(i);
        if (graph.checkInequality(InequalityOperator.LESS_THAN, candidate, result) == Boolean.TRUE ||
          graph.checkInequality(InequalityOperator.LESS_THAN_OR_EQUAL, candidate, result) == Boolean.TRUE) {
          result = candidate;
        }
      }
      return result;
    }

    
    /**
     * Mirror of getLowestValSimple for the highest lower bound; Integer.MIN_VALUE means no bound.
     */
    private int getHighestValSimple(UnknownValue value) {
      PathSimulationState state = getPath().getSimulationState();
      BigInteger highestLowerBound=state.getInequalitiesGraph().getHighestLowerBound(value);
      for (IFact fact : state.getFacts(value)) {
        if (fact instanceof PrimitiveCastExpressionFact) {
          PrimitiveCastExpressionFact castFact = (PrimitiveCastExpressionFact) fact;
          UnknownValue unknowValue = castFact.getOperand();
          if(!unknowValue.equals(value)){
            BigInteger unknownValueHighestLowerBound = state.getInequalitiesGraph().getHighestLowerBound(unknowValue);
            if(unknownValueHighestLowerBound!=null && isInRangeForValueAfterCasts(value,unknownValueHighestLowerBound)){
                if(highestLowerBound==null || unknownValueHighestLowerBound.intValue()>highestLowerBound.intValue()){
                  highestLowerBound=unknownValueHighestLowerBound;
                }
            }
          }
        }
      }
      if(highestLowerBound!=null){
        return highestLowerBound.intValue();
      }
      return Integer.MIN_VALUE;
    }
    
    /**
     * Joins the ranges of the operand and target types of every primitive cast fact for the value,
     * e.g. ranges [0..255] and [-128..127] give [-128..255], then tests the bound against that
     * span; with no cast facts the span is empty and the result is false.
     */
    private boolean isInRangeForValueAfterCasts(UnknownValue unknownValue, BigInteger value) {
      int minValue = Integer.MAX_VALUE;
      int maxValue = Integer.MIN_VALUE;
      for (IFact fact : getState().getSimulationState().getFacts(unknownValue)) {
        if (fact instanceof PrimitiveCastExpressionFact) {
          PrimitiveCastExpressionFact castFact = (PrimitiveCastExpressionFact) fact;
          IModelGeneralType operandType = castFact.getTypeOperand();
          IModelGeneralType targetType = castFact.getTargetType();
          TypeRange operandTypeRange = new TypeRange(operandType);
          if (operandTypeRange.getMin().intValue() < minValue) {
            minValue = operandTypeRange.getMin().intValue();
          }
          if (operandTypeRange.getMax().intValue() > maxValue) {
            maxValue = operandTypeRange.getMax().intValue();
          }
          TypeRange targetTypeRange = new TypeRange(targetType);
          if (targetTypeRange.getMin().intValue() < minValue) {
            minValue = targetTypeRange.getMin().intValue();
          }
          if (targetTypeRange.getMax().intValue() > maxValue) {
            maxValue = targetTypeRange.getMax().intValue();
          }
        }
      }
      if (value.intValue() <= maxValue && value.intValue() >= minValue) {
        return true;
      }
      return false;
    }

    
    /**
     * Mirror of getLowestValComplex over incoming edges: each source's lowest upper bound,
     * incremented for a LESS_THAN edge, and the maximum is kept; Integer.MIN_VALUE when none.
     */
    private int getHighestValComplex(UnknownValue value) {
      PathSimulationState state = getPath().getSimulationState();
      int res = Integer.MIN_VALUE;
      Vertex<InequalitiesGraphVertexValue> vertex = state.getInequalitiesGraph().getDag().getVertex(new UnknownValueVertexValue(value));
      if (vertex==null)
        return res;
      for (IEdge<InequalitiesGraphVertexValue> incomingEdge : vertex.incoming()) {
        Value val = incomingEdge.source().value().getValue();
        InequalityOperator operator = InequalitiesGraph.getInequalityOperator(incomingEdge);
        if (val instanceof UnknownValue && USimulationStateNumeric.getDifference(getPath().getSimulationState(), value, (UnknownValue)val) == null){
          BigInteger low = state.getInequalitiesGraph().getLowestUpperBound((UnknownValue) val);
          if (low != null){
            int lowInt = low.intValue();
            if(operator.equals(InequalityOperator.LESS_THAN)){
              lowInt++;
            }
            if(lowInt>res){
              res = lowInt;
            }
          }    
        }
      }
      return res;
    }
    
    /**
     * Returns the highest lower bound found for the given value.
     */
    private Value getHighestVal(UnknownValue unknownValue) {
      // Mirror of getLowestVal: a related value bounded below by 3 at difference 2 gives 5, and
      // the larger bound wins.
      int resSimple = getHighestValSimple(unknownValue);
      int resComplex = getHighestValComplex(unknownValue);
      for (UnknownValue v : getAllFactValues()) {
        Integer diff = USimulationStateNumeric.getDifference(getPath().getSimulationState(), v, unknownValue);
        if (diff != null) {
          int candSimple = getHighestValSimple(v);
          if (candSimple != Integer.MIN_VALUE && candSimple + diff > resSimple) {
            resSimple = candSimple + diff;
          }
        }
      }
      // When only the edge-based bound exists, values related by GREATER_THAN_OR_EQUAL, and
      // GREATER_THAN values provably no less than one of them, are collected from the vertex's
      // incoming edges, skipping not-equal assertions.
      if (resSimple == Integer.MIN_VALUE && resComplex!=Integer.MIN_VALUE){
        //pathological case
        InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
        Vertex<InequalitiesGraphVertexValue> vertex = graph.getDag().getVertex(new UnknownValueVertexValue(unknownValue));
        List<Value> greaterThanOrEqualValues = new ArrayList<>();
        List<Value> greaterThanValues = new ArrayList<>();
        if(vertex!=null){
          for (IEdge<InequalitiesGraphVertexValue> outgoingEdge : vertex.incoming()) {
            Value val = outgoingEdge.target().value().getValue();
            InequalityOperator operator = InequalitiesGraph.getInequalityOperator(outgoingEdge);
            if (USimulationState.containsNotEqualAssertion(getPath().getSimulationState(), unknownValue, val)){
              continue;
            }
            if(operator.equals(InequalityOperator.GREATER_THAN_OR_EQUAL)){
              greaterThanOrEqualValues.add(val);
            }
            if(operator.equals(InequalityOperator.GREATER_THAN)){
              greaterThanValues.add(val);
            }
          }
        }
        for(Value greaterThanValue:greaterThanValues){
          for(Value greaterThanOrEqualValue:greaterThanOrEqualValues){
            if(graph.checkInequality(InequalityOperator.GREATER_THAN_OR_EQUAL, greaterThanValue, greaterThanOrEqualValue)==Boolean.TRUE){
              //add constraint
              greaterThanOrEqualValues.add(greaterThanValue);
              // The break after the add keeps the inner for-each from advancing over the modified
              // list.
              break;
            }
          }
        }
        if(greaterThanOrEqualValues.size()==0){
          //yet another pathological case
          UnknownValue newValue=new UnknownValue();
          ((ArrayOverflowRuleState)getState()).addInequality(newValue, getValue(resComplex), InequalityOperator.LESS_THAN_OR_EQUAL);
          return newValue;
        }else{
          return findHighestValue(greaterThanOrEqualValues);
        }
      }else{
        return getValue(resSimple);
      }
    }

    /**
     * Mirror of findLowestValue: a candidate provably greater or equal replaces the current
     * result; the list must not be empty.
     */
    private Value findHighestValue(List<Value> values) {
      InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
      
      Value result = values.get(0);
      for (int i=1;i<values.size();i++) {
        Value candidate = values.get(i);
        if (graph.checkInequality(InequalityOperator.GREATER_THAN, candidate, result) == Boolean.TRUE ||
          graph.checkInequality(InequalityOperator.GREATER_THAN_OR_EQUAL, candidate, result) == Boolean.TRUE) {
          result = candidate;
        }
      }
      return result;
    }
    
    /**
     * Euclid's algorithm, e.g. gcd(12,18) = 6; gcd(x,0) = x, which lets the lcm start from 1.
     */
    private int gcd(int a, int b) {
      if (b == 0) {
        return a;
      }
      return gcd(b, a % b);
    }
    
    /**
     * Finds the smallest i from 0 up to lcm-1 meeting every modulus-to-remainder constraint.
     * Example: {4:1, 6:3} has lcm 12 and gives (9,12). Returns null for no constraints or once the
     * running lcm exceeds 2000, and (-1,-1) when the constraints conflict, as {4:1, 6:2} do.
     */
    private Pair<Integer, Integer> countMod(Map<Integer, Integer> modValues){
      if (modValues.isEmpty())
        return null;
      int lcm=1;
      for (Iterator<Entry<Integer, Integer>> iterMod = modValues.entrySet().iterator(); iterMod.hasNext(); ) {
        Entry<Integer, Integer> pair = iterMod.next();
        int mod = pair.getKey();
        lcm = lcm * mod / gcd(lcm, mod);
        if (lcm > 2000){
          return null;
        }
      }
      for(int i=0;i<lcm;i++){
        boolean bOk=true;
        for (Iterator<Entry<Integer, Integer>> iterMod = modValues.entrySet().iterator(); iterMod.hasNext(); ) {
          Entry<Integer, Integer> pair = iterMod.next();
          if(i%pair.getKey()!=pair.getValue()){
            bOk=false;
            break;
          }  
        }
        if(bOk){
          return new Pair<Integer,Integer>(i,lcm);
        }
      }
      return new Pair<>(-1,-1);
    }
    
    /**
     * A null bound means unknown; otherwise a single-point interval.
     */
    protected Interval getIndexInterval(BigInteger bigInteger){
      if(bigInteger==null){
        return Interval.UNKNOWN;
      }
      return new Interval(bigInteger.intValue(),bigInteger.intValue());
    }
    
    protected Interval getIndexInterval(BigInteger lowIndex, BigInteger highIndex){
      if(lowIndex==null || highIndex==null){
        return Interval.UNKNOWN;
      }
      return new Interval(lowIndex.intValue(),highIndex.intValue());
    }
    
    /**
     * Reads the index's current value and passes its static type so a bound pair that lies
     * entirely outside the type's range can be rejected.
     */
    protected Interval getIndexInterval(ITyped index, int shiftLow, int shiftHigh){
      PathSimulationState state = getPath().getSimulationState();
      Value value = USimulationStateReading.getValue(state, index);
      return getIndexInterval(value, shiftLow, shiftHigh, index.getType());
    }
    
    protected Interval getIndexInterval(ITyped index){
      return getIndexInterval(index,0,0);
    }
    
    protected Interval getIndexInterval(Value value){
      return getIndexInterval(value,0,0,null);
    }
    
    /**
     * Constants give [c+shiftLow..c+shiftHigh]. For unknown values, the low end is the highest
     * lower bound and the high end the lowest upper bound, each a constant or a symbolic value.
     * Not-equal and remainder facts then tighten the bounds until nothing changes. Example: bounds
     * [0..10], x != 0 and x % 4 == 2 give [1..10], then the remainder raises the low end to 2, so
     * [2..10].
     */
    protected Interval getIndexInterval(Value value, int shiftLow, int shiftHigh, IModelGeneralType type){
      PathSimulationState state = getPath().getSimulationState();
      if(value instanceof NumericConstant) {
        NumericConstant constant = (NumericConstant)value;
        int intIndex = constant.getNumber().intValue();
        return new Interval(intIndex + shiftLow, intIndex + shiftHigh);
      }else if(value instanceof UnknownValue) {
        UnknownValue unknownValue = ((UnknownValue)value);
        Value lowValue = getHighestVal(unknownValue);
        Value highValue = getLowestVal(unknownValue);
        Integer low = null;
        Integer high = null;
        
        if(lowValue instanceof PrimitiveConstant){
          low =  getInt(((IntegerConstant)lowValue));
        }
        if(highValue instanceof PrimitiveConstant){
          high = getInt(((IntegerConstant)highValue));
        }
        Set<IntegerConstant> notEqualValues = new HashSet<>();
        Map<Integer, Integer> modValues = new HashMap<>();
        for(IFact fact:state.getAllFacts()){
          if(fact instanceof BinaryExpressionFact){
            BinaryExpressionFact binaryFact=(BinaryExpressionFact)fact;
            BinaryExpression expression=binaryFact.getExpression();
            BinaryOperator operator=expression.getOperator();
            if(UOperator.isAnyOf(operator,UOperator.REMAINDER)){
              Value modValue=binaryFact.getLeftHandSide();
              Value firstValue=expression.getFirstOperand();
              if(!(firstValue instanceof UnknownValue)){
                continue;
              }
              Value secondValue=expression.getSecondOperand();
              Integer diff = USimulationStateNumeric.getDifference(state, (UnknownValue)firstValue, unknownValue);
              // A remainder fact r = y % m with constant r and m > 1 and a constant difference
              // between y and the index records (r + diff) mod m, normalized to non-negative; e.g.
              // r 3 with diff 2 and m 8 records 5. A later fact for the same modulus replaces it.
              if(diff!=null && secondValue instanceof IntegerConstant && modValue instanceof IntegerConstant){
                int mod=((IntegerConstant)secondValue).getNumber().intValue();
                if(mod<=1){
                  continue;
                }
                int modVal=(((IntegerConstant)modValue).getNumber().intValue() + diff)%mod;
                if(modVal<0){
                  modVal+=mod;
                }
                modValues.put(mod, modVal);
              }
            }
          }else if(fact instanceof NotEqualAssertion){
            NotEqualAssertion notEqualAssertion = (NotEqualAssertion)fact;
            Value secondValue=notEqualAssertion.getSecondOperand();
            UnknownValue firstValue=notEqualAssertion.getFirstOperand();
            Integer diff = USimulationStateNumeric.getDifference(state, firstValue, unknownValue);
            // Excluded constants are moved into the index's own frame by the same difference.
            if(diff!=null && secondValue instanceof IntegerConstant){
              notEqualValues.add(getValue(((IntegerConstant)secondValue).getNumber().intValue() + diff));
            }
          }
        }
        
        Pair<Integer,Integer> modPair = countMod(modValues);
        
        int size;
        boolean bUsedMod;
        // Repeats while an excluded value was removed or a remainder moved a bound, because each
        // change can make another excluded value hit the new bound.
        do{
          size=notEqualValues.size();
          bUsedMod=false;
          for(Iterator<IntegerConstant> iter=notEqualValues.iterator();iter.hasNext();){
            int val = iter.next().getNumber().intValue();
            if(low != null && val==low){
              lowValue = getValue(++low + shiftLow);
              iter.remove();
            }else if(high != null && val==high){
              highValue = getValue(--high + shiftHigh);
              iter.remove();
            }else if(low != null && high != null){
              // With only the low end bounded, an excluded value above it becomes the high end
              // minus one, and the reverse when only the high end is bounded.
              if(low != Integer.MIN_VALUE && high == Integer.MAX_VALUE && val>low){
                high = val-1;
                highValue = getValue(high + shiftHigh);
                iter.remove();
              }else if(low == Integer.MIN_VALUE && high != Integer.MAX_VALUE && val<high){
                low = val+1;
                lowValue = getValue(low + shiftLow);
                iter.remove();
              }
            }
          }
          
          if(modPair!=null){
            int modVal=modPair.getFirst();
            int mod=modPair.getSecond();
            // Conflicting remainder constraints make the index interval unknown.
            if(modVal==-1 && mod==-1){
              return Interval.UNKNOWN;
            }
            // The low end rises to the next value with the required remainder and the high end
            // falls to the previous one, e.g. with modulus 4 and remainder 2, low 1 becomes 2 and
            // high 9 becomes 6.
            if(low != null && low != Integer.MIN_VALUE){
              int lowMod=low%mod;
              if(lowMod<0){
                lowMod+=mod;
              }
              int add=modVal - lowMod;
              if(add<0){
                add+=mod;
              }
              if(add!=0){
                low = low + add;
                lowValue = getValue(low + shiftLow);
                bUsedMod=true;
              }
            }
            if(high != null && high != Integer.MAX_VALUE){
              int highMod=high%mod;
              if(highMod<0){
                highMod+=mod;
              }
              int sub=highMod - modVal;
              if(sub<0){
                sub+=mod;
              }
              if(sub!=0){
                high = high - sub;
                highValue = getValue(high + shiftHigh);
                bUsedMod=true;
              }
            }
          }
          
        }while(size!=notEqualValues.size() || bUsedMod);

        if(type!=null){
          // Bounds lying entirely outside the index type's range give UNKNOWN.
          if(!isInBound(low, high, new TypeRange(type))){
            return Interval.UNKNOWN;
          }
        }

        // With an unbounded side the result is the symbolic point [u..u] for the index itself; any
        // finite side is asserted into the rule-state graph so later graph comparisons can use it.
        if((low != null && low == Integer.MIN_VALUE) || (high != null && high == Integer.MAX_VALUE)){
          if(low != null && low != Integer.MIN_VALUE){
            ((ArrayOverflowRuleState)getState()).addInequality(unknownValue,getValue(low + shiftLow),InequalityOperator.GREATER_THAN_OR_EQUAL);
          }
          if(high != null && high != Integer.MAX_VALUE){
            ((ArrayOverflowRuleState)getState()).addInequality(unknownValue,getValue(high + shiftHigh),InequalityOperator.LESS_THAN_OR_EQUAL);
          }
          return new Interval(unknownValue, unknownValue);
        }
        
        return new Interval(lowValue, highValue);
      }
      return Interval.UNKNOWN;
    }
    
    /**
     * Constants are compared directly; otherwise only a relation the graph proves counts, so
     * unprovable pairs give false.
     */
    protected boolean isGreaterOrEqual(Value first, Value second){
      if(first instanceof IntegerConstant && second instanceof IntegerConstant){
        int firstInt=getInt((IntegerConstant)first);
        int secondInt=getInt((IntegerConstant)second);
        return firstInt>=secondInt;
      }
      InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
      return graph.checkInequality(InequalityOperator.GREATER_THAN_OR_EQUAL, first, second) == Boolean.TRUE;
    }
    
    protected boolean isGreater(Value first, Value second){
      if(first instanceof IntegerConstant && second instanceof IntegerConstant){
        int firstInt=getInt((IntegerConstant)first);
        int secondInt=getInt((IntegerConstant)second);
        return firstInt>secondInt;
      }
      InequalitiesGraph graph = ((ArrayOverflowRuleState)getState()).getInequalitiesGraph();
      return graph.checkInequality(InequalityOperator.GREATER_THAN, first, second) == Boolean.TRUE;
    }
    
    /**
     * Array [0..9] with index [10..10] is disjoint and violates, and [-1..3] starts below 0 and
     * violates. A zero-length array violates for any index, even an unknown one. Unknown or
     * inverted intervals never violate.
     */
    boolean shouldViolate(Interval arrayInterval, Interval indexInterval, boolean bIsNullAssignment, boolean bReportOneElementBeyondForPointerRule){
      if(arrayInterval.hasZeroLength()){
        return true;
      }
      if (Interval.UNKNOWN.equals(arrayInterval) || Interval.UNKNOWN.equals(indexInterval)) {
        return false;
      }

      if(isGreater(indexInterval._lowIndex, indexInterval._highIndex) || isGreater(arrayInterval._lowIndex, arrayInterval._highIndex)){
        //no assumptions about arrays and indexes with wrong direction
        return false;
      }
      
      if(arrayInterval._lowIndex instanceof IntegerConstant && arrayInterval._highIndex instanceof IntegerConstant && indexInterval._lowIndex instanceof IntegerConstant && indexInterval._highIndex instanceof IntegerConstant){
        int arrayLow = getInt((IntegerConstant)arrayInterval._lowIndex);
        int arrayHigh = getInt((IntegerConstant)arrayInterval._highIndex);
        int indexLow = getInt((IntegerConstant)indexInterval._lowIndex);
        int indexHigh = getInt((IntegerConstant)indexInterval._highIndex);
        
        // When the null-assignment flag is set, an index exactly one past the high end is
        // accepted.
        if(bIsNullAssignment && indexLow==indexHigh && indexLow==arrayHigh+1){
          return false;
        }
        
        // A positive constant low end means every valid element lies after the current position,
        // as after p=a-1, and is reported.
        if(arrayLow>0){
          return true;
        }
        
        if(arrayLow>indexHigh || arrayHigh<indexLow){
          return true;
        }else{
          // Partial overlap is reported only for determined indexes: below the array's low end
          // always, above its high end only when the hook allows, e.g. [5..12] against [0..9].
          if(indexInterval.isDetermined()){
            if(arrayLow>indexLow || (shouldViolateForIndexHighHigherThanArrayHigh() && arrayHigh<indexHigh) ){
              return true;
            }
          }
        }

        // One-beyond check for pointers: the position equals the high end, as for [-10..0] with
        // index 0, except when the interval is [0..0].
        if(bReportOneElementBeyondForPointerRule && arrayHigh==indexLow && !(arrayLow==0 && arrayHigh==0)){
          return true;
        }
        
        return false;
      }

      // Symbolic intervals: disjointness must be proved through the graph.
      if(isGreater(arrayInterval._lowIndex,indexInterval._highIndex) || isGreater(indexInterval._lowIndex,arrayInterval._highIndex)) {
        return true;
      }

      if(indexInterval.isDetermined()) {
        if(arrayInterval.isDetermined()) {
          // An array of unknown length [0..u] skips the low-end test and is checked only at its
          // high end.
          if(!arrayInterval.isArrayOfUnknownLength() && isGreater(arrayInterval._lowIndex,indexInterval._lowIndex)) {
            return true;
          }
          
          if (isGreater(indexInterval._highIndex, arrayInterval._highIndex)) {
            return true;
          }
        }
      }
      
      return false;
    }
    
    /**
     * Hook for subclasses that do not report indexes exceeding the array's high end when the
     * ranges overlap.
     */
    protected boolean shouldViolateForIndexHighHigherThanArrayHigh(){
      return true;
    }
    
    /**
     * False only when the low end exceeds the type maximum or the high end is below the type
     * minimum, e.g. low 300 against range [0..255]; null ends pass.
     */
    private boolean isInBound(Integer low, Integer max, TypeRange typeRange) {
      BigInteger maxValue = typeRange.getMax();
      BigInteger minValue = typeRange.getMin();
      if (low != null && BigInteger.valueOf(low).compareTo(maxValue) > 0) {
        return false;
      }
      if (max != null && BigInteger.valueOf(max).compareTo(minValue) < 0) {
        return false;
      }
      return true;
    }
  }

  /**
   * State of an analyzed path.
   */
  protected class ArrayOverflowRuleState
    extends TraverseAllPathsBeginWithMethodLeaderRuleState {

    /**
     * Lazily cloned copy of the path's inequalities graph with this rule's own inequalities added;
     * postSimulation clears it after every element, so the path state's graph is never changed.
     */
    private InequalitiesGraph _graph=null;
    /**
     * Inequalities this rule asserted, such as orderings for fresh unknowns, replayed onto every
     * new clone. The key is the ordered value pair, so a later operator for the same pair replaces
     * the earlier one.
     */
    private HashMap<Pair<Value,Value>,InequalityOperator> _additionalInequalities=new HashMap<Pair<Value,Value>,InequalityOperator>();

    private ArrayOverflowRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    protected InequalitiesGraph getInequalitiesGraph(){
      if(_graph==null){
        try {
          // Replaying the recorded inequalities restores this rule's facts on a graph that the
          // simulation state may have changed.
          _graph=(InequalitiesGraph)getPath().getSimulationState().getInequalitiesGraph().deepClone(new IdentityHashMap());
          Iterator<Entry<Pair<Value, Value>, InequalityOperator>> iter=_additionalInequalities.entrySet().iterator();
          while(iter.hasNext()){
            Entry<Pair<Value, Value>, InequalityOperator> entry=iter.next();
            _graph.assertInequality(getSimulationContext(), entry.getKey().getFirst(), entry.getKey().getSecond(), entry.getValue());
          }
        } catch (CloneNotSupportedException e) {
          // A failed clone is rethrown as a simulation runtime exception tied to the current
          // context.
          throw new SimulationRuntimeException("Clone not succeded", getSimulationContext(), e);
        }
      }
      return _graph;
    }
    
    /**
     * Fetching the graph before recording keeps the new inequality from being replayed during
     * cloning and then asserted a second time.
     */
    private void addInequality(Value value0, Value value1, InequalityOperator operator) {
      InequalitiesGraph graph = getInequalitiesGraph();
      _additionalInequalities.put(new Pair<>(value0, value1), operator);
      graph.assertInequality(getSimulationContext(), value0, value1,operator);
    }
    
    protected HashMap<Pair<Value,Value>,InequalityOperator> getAdditionalInequalities() {
      return _additionalInequalities;
    }
 

    /**
     * Each clone gets its own map of added inequalities, so facts added on one branch do not
     * appear on another.
     */
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      ArrayOverflowRuleState clone =
        (ArrayOverflowRuleState)super.deepClone(clones);
      clone._additionalInequalities = new HashMap<Pair<Value,Value>,InequalityOperator>(_additionalInequalities);
      return clone;
    }
    
    /**
     * Each call appends a new tracked set, even for a region already held, and returns the new
     * set's position as the index.
     */
    public int addRegion(Region region){
      addNewTrackedSet().add(region);
      return getTrackedSetsArrayList().size()-1;
    }
    
    /**
     * Returns the first tracked set containing the region, or -1 when none does.
     */
    public int getRegionIndex(Region region){
      for(int i=0;i<getTrackedSetsArrayList().size();i++){
        if(getTrackedSetsArrayList().get(i).contains(region)){
          return i;
        }
      }
      return -1;
    }
  }
  
  /**
   * Closed range [low..high] of offsets in element units, whose bounds are integer constants or
   * unknown values. Equality is by bound values, so UNKNOWN is any interval whose two bounds equal
   * the shared unknown.
   */
  protected final static class Interval {
    protected Value _lowIndex, _highIndex;
    
    /**
     * The single unknown shared by UNKNOWN; checkForPointerViolations also uses it as a high end
     * that is not known.
     */
    private final static UnknownValue unknownValue = new UnknownValue();
    protected final static Interval UNKNOWN = new Interval(unknownValue,unknownValue);
    /**
     * In pointer mode this stands for the position the pointer itself points at.
     */
    protected final static Interval ZERO_ZERO = new Interval(0,0);

    
    private Interval(Value lowIndex, Value highIndex){
      _lowIndex=lowIndex;
      _highIndex=highIndex;
    }

    /**
     * Boxed ints are turned into constants through getValue and so depend on _intType.
     */
    protected Interval(Integer lowIndex, Integer highIndex){
      _lowIndex=getValue(lowIndex);
      _highIndex=getValue(highIndex);
    }
    
    /**
     * True unless the interval is UNKNOWN or one of its constant ends is an int extreme; symbolic
     * ends still count as determined.
     */
    protected boolean isDetermined(){
      if(this.equals(UNKNOWN)){
        return false;
      }
      if(_lowIndex instanceof IntegerConstant && getInt((IntegerConstant)_lowIndex)==Integer.MIN_VALUE){
        return false;
      }else if(_highIndex instanceof IntegerConstant && getInt((IntegerConstant)_highIndex)==Integer.MAX_VALUE){
        return false;
      }
      return true;
    }
    
    /**
     * A determined range [0..u] with a symbolic high end.
     */
    private boolean isArrayOfUnknownLength(){
      if(!isDetermined()){
        return false;
      }
      return _lowIndex instanceof IntegerConstant && getInt(((IntegerConstant)_lowIndex))==0 && _highIndex instanceof UnknownValue;
    }
    
    /**
     * Both ends must be integer constants other than the int extremes.
     */
    public boolean isFullyDetermined() {
      return !Interval.UNKNOWN.equals(this) && _lowIndex instanceof IntegerConstant && getInt((IntegerConstant)_lowIndex)!=Integer.MIN_VALUE &&
          _highIndex instanceof IntegerConstant && getInt((IntegerConstant)_highIndex)!=Integer.MAX_VALUE;
    }
    
    /**
     * Constant ends with high one below low, e.g. [0..-1] from a zero-size allocation.
     */
    private boolean hasZeroLength(){
      return _lowIndex instanceof IntegerConstant && _highIndex instanceof IntegerConstant && getInt((IntegerConstant)_lowIndex) - 1 ==getInt((IntegerConstant)_highIndex);
     }

    /**
     * Two fully determined intervals are joined into their union and stay marked non-array only if
     * both are. Example: [0..9] and [-2..5] give [-2..9]. Otherwise a fully determined second
     * interval wins, else the first.
     */
    private static Pair<Interval,Boolean> chooseSafer(Pair<Interval,Boolean> interval1, Pair<Interval,Boolean> interval2){
      if(interval1.getFirst().isFullyDetermined() && interval2.getFirst().isFullyDetermined()){
        int left = Math.min(getInt((IntegerConstant)interval1.getFirst()._lowIndex), getInt((IntegerConstant)interval2.getFirst()._lowIndex));
        int right = Math.max(getInt((IntegerConstant)interval1.getFirst()._highIndex), getInt((IntegerConstant)interval2.getFirst()._highIndex));
        return new Pair<>(new Interval(left,right),interval1.getSecond() && interval2.getSecond());
      }
      if(interval2.getFirst().isFullyDetermined()){
        return interval2;
      }
      return interval1;
    }
    
    @Override
    public String toString() {
      if(this.equals(Interval.UNKNOWN)) {
        return "UNKNOWN";
      }
      return "["+_lowIndex+"..."+_highIndex+"]";
    }
    
    /**
     * Bound-wise equality, consistent with hashCode; LinkedHashSet deduplication and the violation
     * hash rely on both.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Interval)) return false;
      Interval other=(Interval)obj;
      return other._highIndex.equals(_highIndex)&& other._lowIndex.equals(_lowIndex);
    }
    
    @Override
    public int hashCode() {
      return Arrays.hashCode(new Value[]{_lowIndex,_highIndex});
    }
  }
  
  /**
   * One array access. _level counts the accesses nested in the array part: for a[i][j] the access
   * indexed by i has level 0 and the one indexed by j has level 1.
   */
  private static class Element{
    private final ILValue _array;
    private final ITyped _index;
    private int _level;
    Element(ILValue array, ITyped index){
      _level=0;
      _array = array;
      _index = index;
      while(array instanceof ArrayElementAccess){
        _level++;
        array=((ArrayElementAccess)array).getArray();
      }
    }
      
    @Override
    public String toString() {
      return _array+"[ "+_index+" ]";
    }
  }
  
  /**
   * Collects every array element access the traverser reaches, in visiting order; sort then orders
   * them by level.
   */
  private static class ArrayOverflowLValueVisitor
    implements ILValueVisitor {
    List<Element> _arrayAccesses = new ArrayList<Element>();
    public void visit(ILValue value) {
      if(value instanceof ArrayElementAccess) {
        ArrayElementAccess access = (ArrayElementAccess)value;
        _arrayAccesses.add(new Element(access.getArray(),access.getIndex()));
      }
    }
    
    private void sort() {
      Collections.sort(_arrayAccesses, new Comparator<Element>() {
        public int compare(Element o1, Element o2) {
          return o1._level - o2._level;
        }});
    }
  }

  /**
   * Renders values for messages: integers in decimal, unknown values as single-character names
   * assigned in first-seen order, anything else with toString.
   */
  protected static class ArrayOverflowExpressionDumper {
    private Map<UnknownValue, String> _unknownValuesMap =
      new HashMap<UnknownValue, String>();
    
    private void resetUnknownValuesMap(){
      _unknownValuesMap.clear();
    }

    /**
     * A new name is the character at the map size plus the offset, so the nth new unknown gets
     * code n plus 64 or 65; once assigned, a name is reused until the map is reset.
     */
    private String getUnknownValueRepresentation(UnknownValue value, boolean improvedPresentation) {
      String sRepresentation = _unknownValuesMap.get(value);
      if (sRepresentation == null) {
        int additionalValue=improvedPresentation?64:65;
        sRepresentation = ""+Character.toChars(_unknownValuesMap.size()+additionalValue)[0];
        _unknownValuesMap.put(value,sRepresentation);
      }
      return sRepresentation;
    }

    protected String getPresentationForExpression(FlowPath path,ISimpleExpression value){
      return getPresentationForExpression(path, value, null);
    }

    protected String getPresentationForExpression(FlowPath path,ISimpleExpression value, PathValueDumper pathDumper){
      return UExpressionDumper.getPresentationForExpression(path,value,pathDumper);
    }

    protected String getStringRepresentation(Value value) {
      if (value instanceof IntegerConstant) {
        return Integer.toString(ArrayOverflowRuleEnforcer.getInt((IntegerConstant)value));
      }else if (value instanceof UnknownValue) {
        return getUnknownValueRepresentation((UnknownValue)value, false);
      }
      return value.toString();
    }
    
    protected String getImprovedStringRepresentation(Value value) {
      if (value instanceof IntegerConstant) {
        return Integer.toString(ArrayOverflowRuleEnforcer.getInt((IntegerConstant)value));
      }else if (value instanceof UnknownValue) {
        return getUnknownValueRepresentation((UnknownValue)value, true);
      }
      return value.toString();
    }  
  }
  
  /**
   * Stored with each tracked value: the element size its interval is measured in, used for
   * rescaling, the interval, and whether it is marked as a non-array.
   */
  protected final static class Triple {
    private final long _pointerSize;
    private final Interval _interval;
    private final boolean _bNonArray;
    protected Triple(Long pointerSize, Interval interval, boolean bNonArray){
      _pointerSize=pointerSize;
      _interval=interval;
      _bNonArray=bNonArray;
    }
  }
}
