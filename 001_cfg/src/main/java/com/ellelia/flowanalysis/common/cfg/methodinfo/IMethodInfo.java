package com.ellelia.flowanalysis.common.cfg.methodinfo;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

import java.io.Serializable;

/**
 * Interface for information about method to be gathered via additional resolving and analysis
 */
public interface IMethodInfo extends Serializable {
    /**
     * Gets CFGs for this method. If {@link #getCfgIdentifiers()} returns empty array, then this method may just return empty array.
     * @return prepared CFGs for this method
     */
    IMethodCfg[] getCfgs();

    /**
     * Gets CFG identifiers for this method.
     * @return CFG identifiers
     */
    ICfgIdentifier[] getCfgIdentifiers();

    /**
     * Shows if this method is easy to understand or not in user's perspective
     * @return <code>true</code> if this method is easy and <code>false</code> otherwise
     */
    boolean isRegular();

    /**
     * Gets complexity level of this method in user's perspective
     * @return <code>Integer.MAX_VALUE</code> for non regular methods, complexity level computed (or approximate) upon control flow for regular methods
     */
    int getComplexity();

    /**
     * Tells for each formal parameter whether the method assigns a new value to the parameter
     * variable itself (assignments through the parameter, such as <code>*p = x</code>, do not
     * count). With several CFGs a parameter counts as reassigned when any of them reassigns it.
     * @return one flag per parameter (index as in the parameter scope of the CFG), or
     * <code>null</code> when no CFG of this method is available
     */
    default boolean[] getParametersReassigningInformation() {
        boolean[] result = null;
        for (IMethodCfg cfg : getCfgs()) {
            if (cfg == null || cfg.getParameterScope() == null) {
                continue;
            }
            IParameter[] aParameters = cfg.getParameterScope().getParameters();
            if (result == null || result.length < aParameters.length) {
                boolean[] grown = new boolean[aParameters.length];
                if (result != null) {
                    System.arraycopy(result, 0, grown, 0, result.length);
                }
                result = grown;
            }
            for (IControlFlowElement cfe : cfg.getElements()) {
                if (!(cfe instanceof IDefinition)) {
                    continue;
                }
                for (ILValue defined : ((IDefinition)cfe).getDefinedVariables()) {
                    for (int i = 0; i < aParameters.length; i++) {
                        if (aParameters[i].equals(defined)) {
                            result[i] = true;
                        }
                    }
                }
            }
        }
        return result;
    }
}
