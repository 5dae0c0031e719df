/*
 * Base for arguments that hold no variable: both contains overloads return false for any input, so
 * containment searches end here.
 */
package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;

/**
 * 这种参数肯定不包含变量定义
 */
public abstract class NonVariableArgument extends Argument {
    
    /*
     * 具体说明查看Argument类的方法签名的描述
     */
    @Override
    public boolean contains(Argument aArgument, boolean bConsiderParameters) {
        return false;
    }
    
    
    @Override
    public boolean contains(ILValue aLValue) {
        return false;
    }
}
