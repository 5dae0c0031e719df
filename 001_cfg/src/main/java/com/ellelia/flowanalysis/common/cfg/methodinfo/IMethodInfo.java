package com.ellelia.flowanalysis.common.cfg.methodinfo;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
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
}
