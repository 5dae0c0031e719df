/*
 * Checks one control-flow element of a method graph against a fixed list of rules: consistent
 * predecessor and successor links, no duplicate links, declaration flags on short-lived
 * temporaries, type compatibility, membership in the given graph, and a non-empty containing
 * block. validateCfe runs the rules in array order and reports only the first failure as a message
 * string. All rules but the type check are stateless anonymous classes. The type check builds its
 * message inside isValid and keeps it in a field, so its getErrorMessage is meaningful only when
 * read right after isValid on the same element.
 */
package com.ellelia.flowanalysis.common.cfg.validator;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.xtest.common.UArrays;

public final class UCfgValidator {

  /**
   * Returns null when every rule passes, otherwise the message of the first failing rule, so an
   * element breaking several rules reports only the earliest one in _ELEMENT_VALIDATORS.
   */
  public static String validateCfe(IMethodCfg graph, IControlFlowElement cfe) {
    for (int i = 0; i < _ELEMENT_VALIDATORS.length; i++) {
      final IGraphElementValidator validator = _ELEMENT_VALIDATORS[i];
      if (!validator.isValid(cfe, graph)) {
        // Read immediately after isValid because the type validator's message describes the call
        // that just failed.
        return validator.getErrorMessage();
      }
    }
    return null;
  }

  /**
   * Uses identity, not equals: the element must point at this exact graph instance.
   */
  private static final IGraphElementValidator _CONTAINING_GRAPH_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      return element.getCfg() == graph;
    }
    public String getErrorMessage() {
      return "Element containing the graph is different";
    }};

  /**
   * Only IDefinition elements are checked. A defined temporary variable without full-scope life
   * requires the element to carry the DECLARATION flag.
   */
  private static final IGraphElementValidator _TEMPVARS_DECLARATIONS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      if (!(element instanceof IDefinition)) return true;
      ILValue[] definedVariables = ((IDefinition)element).getDefinedVariables();
      for (int i = 0; i < definedVariables.length; i++) {
        if (definedVariables[i] instanceof TemporaryVariable) {
          // The first such temporary decides the result and later variables are not examined; e.g.
          // for defined [t1 full-scope, t2 not, t3 not] the answer is just the flag test made for
          // t2.
          if (!((TemporaryVariable)definedVariables[i]).hasFullScopeLife()) {
            // the element must carry the declaration flag
            return UCfeFlags.testFlag(element, UCfeFlags.DECLARATION);
          }
        }
      }
      return true;
    }
    public String getErrorMessage() {
      return "Temporary variable definition is not a declaration.";
    }};

  /**
   * The successor array is passed to UArrays.isUnique; a false result yields the duplicate-entries
   * message.
   */
  private static final IGraphElementValidator _NEXT_ELEMENTS_UNIQUE_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      return UArrays.isUnique(element.getPossibleNextFlowElements());
    }
    public String getErrorMessage() {
      return "The next set of elements contains duplicate entries.";
    }};

  private static final IGraphElementValidator _PREV_ELEMENTS_UNIQUE_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      return UArrays.isUnique(element.getPreviousFlowElements());
    }
    public String getErrorMessage() {
      return "The previous set of elements contains duplicate entries.";
    }};

  /**
   * The link symmetry test is delegated to UControlFlowElement; per its message, each successor
   * must list this element among its predecessors.
   */
  private static final IGraphElementValidator _NEXT_ELEMENTS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      return UControlFlowElement.areNextFlowElementsOk(element);
    }
    public String getErrorMessage() {
      return "The element is not one of the previous elements of its next elements.";
    }};

  private static final IGraphElementValidator _PREV_ELEMENTS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      return UControlFlowElement.arePreviousFlowElementsOk(element);
    }
    public String getErrorMessage() {
      return "The element is not one of the next elements of its previous elements.";
    }};

  /**
   * An element outside any block passes. An element inside a block passes only if that block has a
   * leader, and a null leader is what the message calls an empty block.
   */
  private static final IGraphElementValidator _CONTAINING_BLOCK_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      return element.getContainingBlock() == null || element.getContainingBlock().getLeader() != null;
    }
    public String getErrorMessage() {
      return "Containing block is empty.";
    }};
  
  
  /**
   * The only rule with state: its message is rebuilt on every isValid call.
   */
  private static final IGraphElementValidator _TYPE_COMPATIBILITY_CHECK = new TypeCompatibililyValidator();
    

  /**
   * The order decides which message validateCfe reports; link checks run first, and graph
   * membership and block checks run last.
   */
  private final static IGraphElementValidator[] _ELEMENT_VALIDATORS = new IGraphElementValidator[] {
      _NEXT_ELEMENTS_CHECK,
      _PREV_ELEMENTS_CHECK,
      _NEXT_ELEMENTS_UNIQUE_CHECK,
      _PREV_ELEMENTS_UNIQUE_CHECK,
      _TEMPVARS_DECLARATIONS_CHECK,
      _TYPE_COMPATIBILITY_CHECK,
      _CONTAINING_GRAPH_CHECK,
      _CONTAINING_BLOCK_CHECK
  };

  /**
   * Checks simple assignments and method calls. Every other element kind passes.
   */
  private final static class TypeCompatibililyValidator implements IGraphElementValidator {
    
    /**
     * Null until the first isValid. Each call resets it to "no errors", so a passing element never
     * leaves an earlier failure message behind.
     */
    private String _sErrorMessage = null;
    
    public boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      _sErrorMessage = "no errors";
      // The assignment is checked only when its defining expression is ITyped; an untyped
      // right-hand side falls through to return true.
      if(element instanceof ISimpleAssignment) {
        final ISimpleAssignment definition = (ISimpleAssignment)element;
        final IModelGeneralType lhsType = definition.getDefinedVariable().getType();
        final IExpression definingExpression = definition.getDefiningExpression();
        if(definingExpression instanceof ITyped) {
          final IModelGeneralType rhsType = ((ITyped)definingExpression).getType();
          boolean bResult = checkTypesCompatibility(lhsType, rhsType);
          if(!bResult) {
            _sErrorMessage = "Incompatible types for the definition: [" + definition + "], LHS Type: " + lhsType + ", RHS Type: " + rhsType; 
          }
          return bResult;
        }
      } else if(element instanceof IMethodCall){
        final IMethodCall methodCall = (IMethodCall)element;
        final StringBuilder sbErrorMessagePart = new StringBuilder();
            // Short-circuits: if the return type fails, the parameters are not checked, so the
            // message then holds only the return-type part.
            boolean bResult = isMethodReturnTypeOk(sbErrorMessagePart, methodCall)
                && areMethodParameterTypesOk(sbErrorMessagePart, methodCall);
        if(!bResult){
              final StringBuilder errorMessage = new StringBuilder("Failed type compatibility for method call ");
              // The header names the call by source location when one exists, otherwise by target
              // method name, followed by CRLF and the collected detail lines.
              final SourceLocation elementLocation = methodCall.getSourceLocation();
              if(elementLocation != null){
              errorMessage.append(elementLocation.toString());
              } else {
                errorMessage.append(methodCall.getTargetMethod().getName());
              }
          errorMessage.append("\r\n");
          errorMessage.append(sbErrorMessagePart);
          _sErrorMessage = errorMessage.toString();
        }
        
        return bResult;
      }
      
      return true;
    }
    
    /**
     * A call with no actual parameters passes at once, even when the target declares formal ones.
     */
    private static boolean areMethodParameterTypesOk(StringBuilder sbErrorMessage, IMethodCall methodCall){
      final IModelMethod targetMethod = methodCall.getTargetMethod();
      final ISimpleExpression[] aActualParameters = methodCall.getParameters();
      int actualParametersLength = aActualParameters.length;
      if(actualParametersLength == 0){
        return true;
      }
      boolean bAreParameterTypesOk = true;
      final IModelGeneralType[] aFormalParameterTypes = targetMethod.getParameterGeneralTypes();
      final int formalParameterTypesLength = aFormalParameterTypes.length; 
      // Fewer actuals than formals fails without any per-parameter check. Extra actuals are never
      // examined because the loop runs over the formal count; e.g. 3 actuals against 2 formals
      // checks only indices 0 and 1.
      if(actualParametersLength < formalParameterTypesLength){
        sbErrorMessage.append(" - the number of actual parameters (").append(actualParametersLength)
                      .append(") is less than the number of formal parameters (").append(formalParameterTypesLength).append(')');
        return false;
      }
      
      for(int i = 0; i < formalParameterTypesLength; ++i) {
        final ISimpleExpression param = aActualParameters[i];
        // Untyped actuals are skipped. Every mismatch is appended, not only the first, with a
        // zero-based index and one CRLF-terminated line each.
        if(param instanceof ITyped && !checkTypesCompatibility(aFormalParameterTypes[i], ((ITyped)param).getType())){
          bAreParameterTypesOk = false;
          sbErrorMessage.append(" - incompatible type for the parameter #");
          sbErrorMessage.append(i).append(" (").append(param).append("). Expected-[");
          sbErrorMessage.append(aFormalParameterTypes[i])
                        .append("], but received-[")
                        .append(((ITyped)param).getType()).append(']');
          sbErrorMessage.append("\r\n");
        }
      }
      return bAreParameterTypesOk;
    }
    
    /**
     * Passes when the call stores no result (null defined variable) or when the target reports a
     * null return type; only otherwise are the stored variable's type and the return type
     * compared.
     */
    private static boolean isMethodReturnTypeOk(StringBuilder sbErrorMessage, IMethodCall methodCall){
      final IModelMethod targetMethod = methodCall.getTargetMethod();
      boolean bIsReturnTypeOk = true;
      final ILValue definedVariable = methodCall.getDefinedVariable();
      if(definedVariable != null) {
            IModelGeneralType rhsType = null;
        final IModelGeneralType lhsType = definedVariable.getType();
            rhsType = targetMethod.getReturnGeneralType();
            if(rhsType != null){
              bIsReturnTypeOk = checkTypesCompatibility(lhsType, rhsType);
                if(!bIsReturnTypeOk){
                  sbErrorMessage.append(" - incompatible return type: LHS Type: ").append(lhsType)
                                .append(", RHS Type: ").append(rhsType).append("\r\n");
                }
              }
          }
      return bIsReturnTypeOk;
    }
        
    /**
     * Argument order matters: expectedType is the target side and checkedType is the value side.
     */
    private static boolean checkTypesCompatibility(IModelGeneralType expectedType, IModelGeneralType checkedType){
      // An array value fits a target named "System.Array", or a non-array target that
      // UModelGeneralType accepts for arrays. Otherwise the value is reduced once to its element
      // type.
      if(checkedType.isArray()){
        if("System.Array".equals(expectedType.getName())){
          return true;
        }
        if(!expectedType.isArray() && UModelGeneralType.isArrayTypeAssignableToNonArrayType(expectedType)){
          return true;
        }
        checkedType = checkedType.getElementType();
      }
      
      // The target side is reduced once independently, so two array types are compared by their
      // element types; e.g. int[] against int[] becomes int against int.
      if(expectedType.isArray()){
        expectedType = expectedType.getElementType();
      }

      // For two primitives, qualifiers and typedefs are stripped and only booleanness must agree.
      // So int against long passes, bool against int fails, and widths are not compared.
      if(checkedType.isPrimitive() && expectedType.isPrimitive()){
        checkedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(checkedType);
        expectedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(expectedType);
        return UModelGeneralType.isBoolean(expectedType) == UModelGeneralType.isBoolean(checkedType);
      }
      
      // Reached only when the primitive branch did not apply; assignability between two simple
      // types is delegated to UModelGeneralType.
      if(checkedType.isSimple() && expectedType.isSimple()){
        return UModelGeneralType.isAssignableFrom(expectedType, checkedType);
      }
      // Any other combination, such as one simple and one non-simple type, is accepted.
      return true;
    }
        
    /**
     * Returns the message from the most recent isValid: "no errors" after a pass and null before
     * any call.
     */
    public String getErrorMessage() {
      return _sErrorMessage;
    }
    
  }
  
}
