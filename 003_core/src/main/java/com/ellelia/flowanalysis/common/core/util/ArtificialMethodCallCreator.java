/*
 * Builds a synthetic method-call element for a named method on a model type. It formats the
 * parameter signatures into a lookup key, searches the type and then its supertypes for a matching
 * method, and hands the found method with its target, arguments and result to the CfgBuilder. It
 * returns null, without building anything, when the type has no simple form or no method matches.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class ArtificialMethodCallCreator {
    /**
     * Callers pass a null targetObject for static calls such as valueOf. A null returnedValue
     * means no result is kept, which also makes the builder's third argument false.
     */
    public static ControlFlowElement createMethodCall(ILValue targetObject, IModelGeneralType type, String sMethodName, ITyped[] aParams, String[] aParamsSignatures, ILValue returnedValue, SourceLocation sourceLocation, CfgBuilder builder) {
        IModelType simpleType = type.getSimpleType();
        if (simpleType == null) {
            return null;
        }
        StringBuilder signature = new StringBuilder();
        signature.append("("); //$NON-NLS-1$
        // Signatures are joined with a comma and a space, so {"I", "J"} gives "(I, J)" and an
        // empty array gives "()". This string is the key passed to getMethod.
        for (int i = 0; i < aParamsSignatures.length; i++) {
            signature.append(aParamsSignatures[i]);
            if (i != aParamsSignatures.length - 1) {
                signature.append(",").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        signature.append(")"); //$NON-NLS-1$
        String sSignature = signature.toString();
        
        IModelMethod targetMethod = simpleType.getMethod(sMethodName, sSignature);
        if (targetMethod == null) {
            // The first supertype in getAllSupertypes order that declares a matching method wins.
            for (IModelType superType : simpleType.getAllSupertypes()) {
                targetMethod = superType.getMethod(sMethodName, sSignature);
                if (targetMethod != null) {
                    break;
                }
            }
        }

        if (targetMethod == null) {
            Logger.INSTANCE.warn("Target method not found for type " + simpleType.getName() + " method " + sMethodName + sSignature); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return null;
        }
        
        MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(targetMethod, targetObject, aParams, returnedValue);
        // Virtual dispatch is set from the found method's flags, which may belong to a supertype
        // rather than the requested type.
        return builder.createMethodCall(sourceLocation, bundle, returnedValue != null, UFlags.isVirtual(targetMethod.getFlags()));
    }
}
