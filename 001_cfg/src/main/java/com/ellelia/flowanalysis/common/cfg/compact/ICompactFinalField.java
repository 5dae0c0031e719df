/*
 * Describes a final field by identifier, type identifier and Value, plus a flag telling whether
 * the field is created only with a constructor.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;

public interface ICompactFinalField {
    
    public String getId();
    
    public String getTypeId();
    
    public Value getValue();
    
    public boolean isFieldCreatedOnlyWithConstructor();
}
