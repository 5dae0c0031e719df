/*
 * A do-not-call rule for C/C++ that reuses the common DoNotCallRuleEnforcer but supplies its own
 * way of finding the functions whose address is used in a path element. The cause and point
 * getters return the same message text, and duplicates are handled by
 * DuplicateHandler.POINT_CAUSE_MESSAGE.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.checker.rule.DoNotCallRule;
import com.ellelia.flowanalysis.common.core.rules.DoNotCallRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMember;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerGeneralType;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CppDoNotCallRule extends DoNotCallRule
{
  /**
   * Constructor.
   * @param sAnalyzerId the given analyzer id, not null.
   * @param ruleDescription the rule description, not null.
   */
  public CppDoNotCallRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }
  
  public String[] getErrorMessagePatterns() {
    return new String[]{ 
        Messages.DO_NOT_CALL_ERROR_MESSAGE_1, 
        Messages.DO_NOT_CALL_ERROR_MESSAGE_2
    };
  }
  
  public String getDefaultCauseMessage() {
    return Messages.DO_NOT_CALL_CAUSE_POINT;
  }

  public String getDefaultPointMessage() {
    return Messages.DO_NOT_CALL_CAUSE_POINT;
  }

  
  @Override
  public DuplicateHandler getRulePostProcessor() {
    return DuplicateHandler.POINT_CAUSE_MESSAGE;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    IRuleEnforcer enforcer = new DoNotCallRuleEnforcer(params, this) {
      // Collects the methods referenced through global variables of pointer-to-member type. The
      // LinkedHashSet keeps first-seen order and drops a method that is met twice.
      protected Collection<IModelMethod> getMethodsWhichAddressAreUsed(IPathElement pathElement) {
        final Set<IModelMethod> methods = new LinkedHashSet<IModelMethod>();
        
        ILValueVisitor visitor = new ILValueVisitor() {
          
          public void visit(ILValue lvalue) {
            // Only a global whose type is a pointer to a member-pointer type naming a method
            // qualifies. Every other lvalue is ignored, for example a global int* or a pointer to
            // a data member.
            if(!(lvalue instanceof GlobalVariable)){
              return;
            }
            
            IModelGeneralType glvType = ((GlobalVariable) lvalue).getType();
            if(!(glvType instanceof CppPointerGeneralType)){
              return;
            }
            
            // Two unwrapping steps follow. The global's pointer type yields its element type, and
            // that element type must itself be a member-pointer type before a member can be read
            // from it.
            IModelGeneralType pointedType = ((CppPointerGeneralType) glvType).getElementType();
            if(!(pointedType instanceof IMemberPointerGeneralType)){
              return;
            }
              
            IModelMember pointedMember = ((IMemberPointerGeneralType) pointedType).getPointedMember();
            if(pointedMember instanceof IModelMethod){
              methods.add((IModelMethod)pointedMember);
            }
          }
        };
          
        // The traverser calls visit for the lvalues in the element, which fills the set before it
        // is returned.
        LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, visitor);
        
        return methods;
      }
    };
    
    return enforcer;
  }
  
}
