/*
 * Reports writes to a bit field of a shared structure made while no lock is held, when another
 * named bit field of the same structure shares a byte with it. After each simulated definition on
 * a path, the detector asks the thread-data enforcer installed by setAdditionalAnalyzer for the
 * current locks. It then decides whether the written field's container can be reached from outside
 * the method and compares the byte ranges of the struct's bit fields. The additional analyzer must
 * be set before simulation starts, because postSimulation reads it on every definition.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.CppModelField;
import com.ellelia.xtest.common.containers.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

/**
 * @see CppBitFieldLockRule
 */
public class CppBitFieldLockEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
    implements IRequiringAdditionalAnalyzerRuleEnforcer {
  /**
   * Supplies the locks held at the current point; null until setAdditionalAnalyzer is called.
   */
  private CommonThreadDataRuleEnforcer _commonThreadDataRuleEnforcer;

  /**
   * Constructor.
   */
  public CppBitFieldLockEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new CppBitFieldLockViolationDetector(state);
  }

  @Override
  public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
    // The cast requires the additional analyzer to be a CommonThreadDataRuleEnforcer; any other
    // enforcer throws ClassCastException.
    _commonThreadDataRuleEnforcer = (CommonThreadDataRuleEnforcer) additionalAnalyzer;
  }

  private class CppBitFieldLockViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    // Cache of field byte ranges, keyed by field index, for each ILValue
    private HashMap<ILValue, LinkedHashMap<Integer, Pair<Long, Long>>> _structs = new HashMap<ILValue, LinkedHashMap<Integer, Pair<Long, Long>>>();
    /**
     * Last named bit field of the same struct seen by isSuspiciousBitField; getMessage uses it to
     * choose the message pattern.
     */
    private CppModelField _suspiciousField;

    protected CppBitFieldLockViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      // Only definitions write fields, and any held lock skips the check for this element.
      if (!(element instanceof IDefinition) || _commonThreadDataRuleEnforcer.getActualLocks().size() > 0) {
        return;
      }
      IModelMethod method = element.getCfgElement().getCfg().getMethod();
      ILValue[] definedVariables = ((IDefinition) element).getDefinedVariables();
      for (ILValue value : definedVariables) {
        if (value instanceof FieldAccess) {
          // Both tests must pass: the container is reachable from outside the method, and the
          // written field is a bit field.
          if (isValueExternallyAccessible(((FieldAccess) value).getParent(), UPathElement.getElementScope(element), method.isConstructor()) &&
              UFlags.isBitField(((FieldAccess) value).getField().getFlags())) {
            // Cleared before each check so a neighbour found for an earlier value does not carry
            // into this message.
            _suspiciousField = null;
            if (isSuspiciousBitField((FieldAccess) value, getSimulationContext().getLanguageDialect().getSizeOfByte())) {
              violateAndContinueFlow(getMessage(value));
            }

          }
        }
      }
    }

    /**
     * With a recorded neighbour, pattern 0 gets the expression text and the neighbour's name;
     * otherwise pattern 1 gets only the expression text.
     */
    private String getMessage(ILValue value) {
      String dumpValue = UExpressionDumper.getPresentationForExpression(getPath(), value);

      if (_suspiciousField == null) {
        return UFormat.format(
            CppBitFieldLockEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
            new Object[] { dumpValue });
      }

      return UFormat.format(
          CppBitFieldLockEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
          new Object[] { dumpValue, _suspiciousField.getName() });
    }

    /**
     * Walks from the written field's container back to a base variable. Nested field accesses are
     * peeled off. A dereference of a parameter counts as external at once, and in a constructor a
     * dereference of this counts as internal. A base that is not a local of the current scope
     * gives true. A local gives true only when a parameter of the enclosing method, or a global,
     * refers to the same target region.
     */
    private boolean isValueExternallyAccessible(ILValue parent, VariableVisibilityScope scope, boolean isConstructor) {
      if (parent instanceof FieldAccess) {
        return isValueExternallyAccessible(((FieldAccess) parent).getParent(), scope, isConstructor);
      }
      if (parent instanceof PointerDeref) {
        ILValue pointer = ((PointerDeref) parent).getPointer();
        if (pointer instanceof IParameter) {
          return true;
        }
        if (isConstructor) {
          if (pointer instanceof ThisReference) {
            return false;
          }
        }
        return isValueExternallyAccessible(pointer, scope, isConstructor);
      }

      Region parentRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), parent);
      boolean isGlobal = !isLocalVariable(parentRegion, scope.getMembers());
      if (!isGlobal) {
        Region referenceRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), parentRegion);
        // Climbs outward to the method parameter scope; the loop relies on such a scope enclosing
        // the element's scope.
        while (!(scope instanceof MethodParameterScope)) {
          scope = scope.getEnclosingScope();
        }
        isGlobal = hasParameterReferences(referenceRegion, scope.getMembers());
        if (!isGlobal) {
          isGlobal = hasGlobalReferences(referenceRegion);
        }
      }
      return isGlobal;
    }

    /**
     * Compares simulation regions, so a member counts as local only if it occupies the very region
     * of the parent.
     */
    private boolean isLocalVariable(Region parentRegion, IScopedVariable[] members) {
      for (IScopedVariable member : members) {
        Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), member);
        if (region != null && region.equals(parentRegion)) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when any parameter that has a region points at the same target region as the local.
     */
    private boolean hasParameterReferences(Region referenceRegion, IScopedVariable[] members) {
      for (IScopedVariable member : members) {
        Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), member);
        if (region != null) {
          Region referenceMember = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
          if (referenceMember != null && referenceMember.equals(referenceRegion)) {
            return true;
          }
        }
      }
      return false;
    }

    private boolean hasGlobalReferences(Region referenceRegion) {
      // A one-element array lets the anonymous visitor record a result; after the first match,
      // further globals are ignored.
      final GlobalVariable[] result = {null};
      getPath().getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {

        @Override
        public void visit(ISimpleLValue variable, Region r) {
          if (result[0] == null && variable instanceof GlobalVariable) {
            Region refGlobalRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), r);
            if (refGlobalRegion != null) {
              if (refGlobalRegion.equals(referenceRegion)) {
                result[0] = (GlobalVariable) variable;
              }
            }
          }
        }
      });
      return result[0] != null;
    }

    /**
     * Builds or reuses the byte ranges for the container, finds the written field's range, then
     * scans the other bit fields in declaration order, skipping the field itself, non-C++ fields
     * and fields with an empty name. Example with 8-bit bytes: the written field spans bytes (2,3)
     * and a neighbour spans (1,2). The neighbour's last byte 2 equals the written field's first
     * byte, so the result is true. A missing type or a field without a range gives false.
     */
    private boolean isSuspiciousBitField(FieldAccess value, int sizeOfByte) {
      LinkedHashMap<Integer, Pair<Long, Long>> currentStruct = null;
      IModelType modelType = value.getParent().getType().getSimpleType();
      if (modelType == null) {
        return false;
      }
      // The cache is keyed by the parent expression, so two different expressions over the same
      // struct type each compute their own ranges.
      currentStruct = _structs.get(value.getParent());
      IModelField[] fields = modelType.getFields();
      if (currentStruct == null) {
        currentStruct = getFieldRange(fields, sizeOfByte);
        _structs.put(value.getParent(), currentStruct);
      }
      IModelField modelField = value.getField();
      Pair<Long, Long> currentRange = currentStruct.get(getKey(fields, modelField));
      if (currentRange == null) {
        return false;
      }
      for (Iterator<Entry<Integer, Pair<Long, Long>>> iterator = currentStruct.entrySet().iterator(); iterator.hasNext();) {
        Entry<Integer, Pair<Long, Long>> entry = iterator.next();
        if (!(fields[entry.getKey()] instanceof CppModelField)) {
          continue;
        }
        CppModelField cppModel = (CppModelField) fields[entry.getKey()];
        if (!cppModel.equals(modelField) && UFlags.isBitField(cppModel.getFlags()) && !cppModel.getName().equals("")) { //$NON-NLS-1$
          _suspiciousField = cppModel;
          // Only shared boundary bytes are tested: the current range starts where the other ends,
          // or ends where the other starts.
          if (currentRange.getFirst().equals(entry.getValue().getSecond()) || currentRange.getSecond().equals(entry.getValue().getFirst())) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Position of the field in the type's field array, or -1 when absent; -1 is never a key, so
     * the lookup then yields null.
     */
    private int getKey(IModelField[] fields, IModelField modelField) {
      for (int i = 0; i < fields.length; i++) {
        if (fields[i].equals(modelField)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Maps each bit field's index to its first and last byte, with offsets counted in bytes. The
     * end bit is offset times byte size plus bit size plus the bit remainder. Example: offset 2,
     * remainder 3, 7 bits and 8-bit bytes give end 16+7+3=26 and last byte (26-1)/8=3, so the
     * range is (2,3).
     */
    private LinkedHashMap<Integer, Pair<Long, Long>> getFieldRange(IModelField[] fields, int sizeOfByte) {
      LinkedHashMap<Integer, Pair<Long, Long>> result = new LinkedHashMap<Integer, Pair<Long, Long>>();
      for (int i = 0; i < fields.length; i++) {
        if (fields[i] instanceof CppModelField) {
          CppModelField cppField = (CppModelField) fields[i];
          if (UFlags.isBitField(cppField.getFlags())) {
            long end = (cppField.getOffset() * sizeOfByte + cppField.getBitSize() + cppField.getOffsetBitRemainder());
            result.put(i, new Pair<Long, Long>(cppField.getOffset(), ((end + -1) / sizeOfByte)));
          }
        }
      }
      return result;
    }
  }
}
