/*
 * Rule enforcer that flags getPermissions(CodeSource) overrides in SecureClassLoader subclasses
 * whose returned value is not a result of calling SecureClassLoader's or URLClassLoader's
 * getPermissions. The suspicious point is the leading element of such a method. The matcher
 * records that method's CFG in a shared field, sets the method-exiting guide to DONT_EXIT and the
 * analysis guide to ALL_METHODS, and activates violation search. The detector tracks the regions
 * holding results of those calls and checks each return statement in the recorded CFG against the
 * tracked set.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

/**
 * Enforcer checking that getPermissions(CodeSource) of a SecureClassLoader subclass
 *    returns the result of the super implementation.
 * 
 */
public class GetPermissionsRuleEnforcer extends ForwardRuleEnforcer {

   public GetPermissionsRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
      super(parameters, descriptor);
   }

   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
      return new GetPermissionsSuspiciousPointMatcher(state);
   }

   @Override
   protected ViolationDetector createViolationDetector(RuleState state) {
      return new GetPermissionsViolationDetector(state);
   }

   @Override
   public boolean canBeSuspiciousPointImpl(IPathElement element) {
      IControlFlowElement cfgElement = element.getCfgElement();
      boolean bSecureClassLoaderIsSuperType = false;
      IModelType[] superTypesArray = cfgElement.getCfg().getMethod().getDeclaringType().getAllSupertypes();

      // Supertypes are compared by fully qualified name, and the loop stops at the first match.
      for (IModelType superType : superTypesArray) {
         if (superType.getFullyQualifiedName().equals(_SUPER_TYPE)) {
            bSecureClassLoaderIsSuperType = true;
            break;
         }
      }

      // All four conditions must hold: SecureClassLoader supertype, method leader, the name
      // getPermissions, and the single CodeSource parameter.
      return (bSecureClassLoaderIsSuperType && UControlFlowElement.isMethodLeader(cfgElement) && 
         cfgElement.getCfg().getMethod().getName().equals(_METHOD_SHORT_NAME) && 
         isCorrectParametersType(cfgElement));
   }

   private boolean isCorrectParametersType(IControlFlowElement cfgElement) {
      String[] typeParamArray = cfgElement.getCfg().getMethod().getParameterGeneralTypeNames();
      // Requires exactly one parameter, compared by general type name; for example (CodeSource,
      // int) fails on length.
      if (typeParamArray.length == 1 && typeParamArray[0].equals(_TYPE_PARAM_NAME)) {
         return true;
      }
      return false;
   }

   private static final String _SUPER_TYPE = "java.security.SecureClassLoader"; //$NON-NLS-1$
   private static final String _METHOD_SHORT_NAME = "getPermissions"; //$NON-NLS-1$
   private static final String _TYPE_PARAM_NAME =  "java.security.CodeSource"; //$NON-NLS-1$

   /**
    * Written by the matcher whenever a candidate point is seen and read by the detector to
    * restrict return checks to that method; the most recent candidate wins.
    */
   private IMethodCfg _suspiciousMethodCfg;
   private final class GetPermissionsSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

      protected GetPermissionsSuspiciousPointMatcher(RuleState ruleState) {
         super(ruleState);
      }

      @Override
      public boolean preSimulation(IPathElement element) {
         // The CFG is recorded for every candidate, but the guide changes and violation search
         // happen only while this matcher is active in the rule state.
         if (canBeSuspiciousPoint(element)) {
            _suspiciousMethodCfg = element.getCfgElement().getCfg();
            RuleState state = getState();
            if (state.isActive(this)) {
               getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
               getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
               state.activateViolationSearch();
            }
         }

         return super.preSimulation(element);
      }
   }

   private final class GetPermissionsViolationDetector extends ForwardViolationDetector {

      GetPermissionsViolationDetector(RuleState ruleState) {
         super(ruleState);
      }

      private static final String METHOD_FULL_NAME_URL = "java.net.URLClassLoader.getPermissions(java.security.CodeSource)"; //$NON-NLS-1$
      private static final String METHOD_FULL_NAME_SECURE = "java.security.SecureClassLoader.getPermissions(java.security.CodeSource)"; //$NON-NLS-1$

      public void postSimulation(IPathElement element) {
         // On exit from either known getPermissions implementation, the region bound to the call's
         // result variable is tracked through addTracked.
         if (element instanceof MethodExit) {
            String methodIdentifier = ((MethodExit)element).getTargetMethod().getIdentifier();
            if (methodIdentifier.equals(METHOD_FULL_NAME_URL) ||
               methodIdentifier.equals(METHOD_FULL_NAME_SECURE)) {
               ILValue definedVar = ((MethodExit)element).getMethodCall().getDefinedVariable();
               Region searchedRegion = USimulationState.getRegion(getSimulationContext(), definedVar);
               addTracked(searchedRegion);
            }
         }
         
         // Return statements in other methods are ignored.
         if (element instanceof IReturnStatement
               && element.getCfgElement().getCfg().equals(_suspiciousMethodCfg)) {
            // The first accessed value is taken as the returned expression.
            ISimpleExpression returnVar = ((IReturnStatement)element).getAccessedValues()[0];
            if (returnVar instanceof ILValue) {
               Region checkedRegon = USimulationState.getRegion(getSimulationContext(), (ILValue)returnVar);
               // A returned variable whose region is not in the default tracked set reports a
               // violation with the first error message pattern.
               if (!getState().getDefaultTrackedSet().contains(checkedRegon)) {
                  violate(new FinishedFlowPath(getPath()), getState().getEnforcer(), getDescriptor().getErrorMessagePatterns()[0]);
               }
            }
            else {
               violate(new FinishedFlowPath(getPath()), getState().getEnforcer(), getDescriptor().getErrorMessagePatterns()[0]);
            }
         }
      }

      @Override
      public boolean shouldProcessFurther() {
         return true;
      }

   }

}
