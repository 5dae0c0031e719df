/*
 * Flags array accesses whose index is tainted and whose simulated value may fall outside the array
 * bounds. After each simulated path element, the detector collects the element's array accesses
 * and checks whether each index region is in the rule state's default tracked set. It takes the
 * array length from a constant-length array region, and `shouldViolate` then judges the index's
 * symbolic value against that length and the index type's range. While a suspicious point is being
 * analysed, `_analysis` is true and `_violations` keeps one report per array/index pair; both are
 * reset when that analysis finishes.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rule enforcer for TaintedDataArray rule.
 * 
 */
@SuppressWarnings("nls")
public class TaintedDataArrayRuleEnforcer extends TaintedDataRuleEnforcer {
  
  /**
   * Hash codes of (array, index) pairs already reported during the current suspicious point
   * analysis; cleared in notifySuspiciousPointAnalysisFinished so the next suspicious point starts
   * empty.
   */
  private Set<Integer> _violations = new HashSet<Integer>();
  /**
   * True only between notifySuspiciousPointFound and notifySuspiciousPointAnalysisFinished;
   * outside that window postSimulation reports every violation without checking `_violations`.
   */
  private boolean _analysis;

  /**
   * Creates an rule enforcer object with specified parameters.
   * 
   * @param msb the matchers bundle
   * @param parameters the parameters of the analysis being performed
   * @param descriptor the descriptor of the rule
   */
  public TaintedDataArrayRuleEnforcer(TaintedDataMatchersBundle msb, ParameterizableMap parameters,
                                      IRuleDescriptor descriptor) {
    super(msb, parameters, descriptor);
  }
  
  @Override
  public void notifySuspiciousPointFound(IControlFlowElement suspiciousPoint, 
                                         FlowPath suspiciousPath) 
  {   
    // Set before delegating so any violation raised during the super call is already deduplicated.
    _analysis = true;
    super.notifySuspiciousPointFound(suspiciousPoint, suspiciousPath);
  }
  
  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    _analysis = false;
    _violations.clear();
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state){
    return new TaintedDataArrayVD(state);
  }

  public class TaintedDataArrayVD extends SecurityViolationDetector {

    public TaintedDataArrayVD(RuleState state) {
      super(state);
    }
    
    @Override
    public boolean undefinedBehaviorAllowed() {
      return true;
    }
    
    /**
     * Treats any outgoing edge of the value's vertex in the inequalities DAG as an upper limit; a
     * value with no vertex at all has no limit.
     */
    private boolean hasAnyUpperLimit(UnknownValue value) {
      Vertex<InequalitiesGraphVertexValue> vertex = getPath().getSimulationState()
                                                           .getInequalitiesGraph()
                                                           .getDag()
                                                           .getVertex(new UnknownValueVertexValue(value));

      if (vertex == null) {
        return false;
      } else {
        return vertex.outgoing().size() > 0;
      }
    }

    /**
     * Mirror of hasAnyUpperLimit using incoming edges; a missing vertex again counts as no lower
     * limit.
     */
    private boolean hasAnyLowerLimit(UnknownValue value) {
      Vertex<InequalitiesGraphVertexValue> vertex = getPath().getSimulationState()
                                                           .getInequalitiesGraph()
                                                           .getDag()
                                                           .getVertex(new UnknownValueVertexValue(value));

      if (vertex == null) {
        return false;
      } else {
        return vertex.incoming().size() > 0;
      }
    }
    
    /**
     * A length of -1 means the array length is unknown. Structural checks (no limit at all) come
     * first; numeric bounds are consulted only when both limits exist.
     */
    private ShouldViolate shouldViolate(Region region, int length, IModelGeneralType type) {
      TypeRange typeRange = new TypeRange(type);

      // An unsigned index type whose maximum is below the known length cannot reach past the end,
      // e.g. an index with maximum 255 into a 300-element array returns NO without reading the
      // value.
      if (UModelGeneralType.isUnsigned(type) && length != -1 && typeRange.getMax().compareTo(BigInteger.valueOf(length)) < 0) {
        return ShouldViolate.NO;
      }

      PathSimulationState state = getPath().getSimulationState();
      Value value = USimulationStateReading.getRegionValue(state, region);

      // Only unknown symbolic values are judged; any other value kind yields NO.
      if (!(value instanceof UnknownValue)) {
        return ShouldViolate.NO;
      }

      UnknownValue unknown = (UnknownValue) value;

      // With no upper limit, the index is bad only if its type can reach the length, e.g. type max
      // 127 and length 100 gives badUpper; with length -1 the comparison is always true.
      boolean badUpper = !hasAnyUpperLimit(unknown) && typeRange.getMax().compareTo(BigInteger.valueOf(length)) >= 0;
      boolean badLower = !hasAnyLowerLimit(unknown);

      if (badUpper && badLower) {
        return ShouldViolate.BAD_UPPER_LOWER;
      } else if (badUpper) {
        return ShouldViolate.BAD_UPPER;
      } else if (badLower) {
        return ShouldViolate.BAD_LOWER;
      }

      BigInteger highest = state.getInequalitiesGraph().getLowestUpperBound(unknown);
      BigInteger lowest = state.getInequalitiesGraph().getHighestLowerBound(unknown);

      // Numeric check: for length 10, a lowest upper bound of 10 or more is bad; a highest lower
      // bound of -1 or less is bad regardless of length.
      badUpper = highest != null && length != -1 && highest.longValue() >= length;
      badLower = lowest != null && lowest.longValue() < 0;

      if (badUpper && badLower) {
        return ShouldViolate.BAD_UPPER_LOWER;
      } else if (badUpper) {
        return ShouldViolate.BAD_UPPER;
      } else if (badLower) {
        return ShouldViolate.BAD_LOWER;
      } else {
        return ShouldViolate.NO;
      }
    }
    
    /**
     * Called only for results other than NO. Fills the selected error pattern with the cause
     * message, the index as presented on the path, the stripped component type and the length.
     */
    private String constructMessage(ILValue array, ISimpleExpression index, int length, ShouldViolate result) {
      String sIndex = UExpressionDumper.getPresentationForExpression(getPath(), index);
      IModelGeneralType componentType;

      // Arrays supply their component type; any other type, such as a pointer, supplies its
      // element type instead.
      if (array.getType().isArray()) {
        componentType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(
          array.getType().getComponentType());
      } else {
        componentType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(
          array.getType().getElementType());
      }

              
      int messageIndex = 0;
      if (length == -1) {
        // index inside non-array 
        messageIndex = 0;
      } else if (result == ShouldViolate.BAD_UPPER_LOWER) {
        // Pattern slots: 0 for unknown length, 1 for both bounds, 2 for the lower bound, 3 for the
        // upper bound.
        messageIndex = 1;
      } else if (result == ShouldViolate.BAD_LOWER) {
        messageIndex = 2;
      } else if (result == ShouldViolate.BAD_UPPER) {
        messageIndex = 3;
      }

      return UFormat.format(TaintedDataArrayRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[messageIndex], new Object[] { 
          getState().getCauseMessage(), 
          sIndex,
          componentType,
          Integer.toString(length)});
    }
    
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      // elements excluded from rule analysis
      if (UCfeFlags.testFlag(element.getCfgElement(), 2048L)) {
        return;
      }
      // The rule state is read before the loop; the transition below calls getState() again when
      // it is created.
      RuleState ruleState = getState();
         
      LValueVisitor lValueVisitor = new LValueVisitor();
      // Gathers every array element access written in this element, in traversal order.
      LValueTraverser.DEFAULT_INSTANCE.traverse(element, lValueVisitor);
      for (ArrayElementAccess access : lValueVisitor._arrayAccesses) {
        // The index expression's region is what the rule tracks as tainted; accesses with an
        // untainted index are skipped entirely.
        Region region = USimulationStateReading.getRegion((AbstractSimulationState)ruleState.getSimulationState(),
            (IExpression)access.getIndex());
        if (ruleState.getDefaultTrackedSet().contains(region)) {
          Region pointerRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), access.getArray());
          // The array operand is resolved through its reference target, so a pointer to a known
          // array still yields that array's length.
          Region arrayRegion = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), pointerRegion);
          // Held in a one-element array so the anonymous transition below can capture it after it
          // is assigned.
          final int[] length = { -1 };
          if (arrayRegion instanceof ArrayRegion) {
            Value lengthValue = ((ArrayRegion)arrayRegion).getLength();
            if (lengthValue instanceof IntegerConstant) {
              // Only an integer constant length is used; a symbolic length leaves -1, which routes
              // the message to pattern 0.
              length[0] = ((IntegerConstant)lengthValue).getValue().intValue();
            }
          }
          
          final ShouldViolate result = shouldViolate(region, length[0], access.getIndex().getType());
          
          if (result != ShouldViolate.NO) {
            // Accesses are identified by array and index expressions together, so the same index
            // used on two arrays is reported separately.
            int hashCode = Arrays.hashCode(new Object[] {access.getArray(), access.getIndex()});
            // Outside an analysis window every hit is reported; inside it, Set.add returns false
            // for a pair already reported.
            if (!_analysis || _violations.add(hashCode)) {
              violateAndContinue(new TDArrayViolationTransition(getState(), TaintedDataArrayRuleEnforcer.this, access) {
                private static final long serialVersionUID = -2674926435726520310L;
  
                /**
                 * @return the error message pointing at suspicious expression
                 */
                @Override
                protected String getErrorMessage() {
                  // The message is built only when requested, from the values captured at
                  // detection time.
                  return constructMessage(access.getArray(), access.getIndex(), length[0], result);
                }
              });
            }
          }
        }
      }
    }
  }
  
  /**
   * The violation transition.
   * 
   */
  private static class TDArrayViolationTransition extends RuleListener.ViolationTransition {
    private static final long serialVersionUID = 7634451211281008151L;
    /**
     * The access whose index triggered the violation; its index expression supplies the cause
     * region.
     */
    private final ArrayElementAccess _access;

    protected TDArrayViolationTransition(RuleState ruleState, IRuleEnforcer enforcer, final ArrayElementAccess access) {
      super(ruleState, enforcer);
      _access = access;
    }
    
    @Override
    protected Region getCauseRegion(RuleState ruleState) {
      return USimulationStateReading.getRegion((AbstractSimulationState)ruleState.getSimulationState(),
          (IExpression)_access.getIndex());
    }

  }
  
  /**
   * Collects only ArrayElementAccess lvalues and ignores every other lvalue kind.
   */
  private static class LValueVisitor implements ILValueVisitor {

    List<ArrayElementAccess> _arrayAccesses = new ArrayList<ArrayElementAccess>();
    
    @Override
    public void visit(ILValue value) {
      if (value instanceof ArrayElementAccess) {
        _arrayAccesses.add((ArrayElementAccess)value);
      }
    }
  }
  
  /**
   * Outcome of shouldViolate: which side of the array bounds the tainted index may cross, or NO.
   */
  private enum ShouldViolate {
    NO,
    BAD_UPPER,
    BAD_LOWER,
    BAD_UPPER_LOWER;
  }

}
