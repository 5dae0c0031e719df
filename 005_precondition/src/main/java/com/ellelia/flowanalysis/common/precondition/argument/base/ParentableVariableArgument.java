/*
 * Variable argument that may sit under a parent description. Its full name, kind, signature and
 * description type are built by asking UArgument for the parent's full text and joining its own
 * part with a separator. With no parent, its own part is used alone. Containment is answered only
 * through the parent.
 */
package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;

/**
 * parent可能为null
 */
public abstract class ParentableVariableArgument extends VariableArgument {
    
    /**
     * @return parent可能为null
     */
    public abstract VariableDescriptionArgument getParent();
    
    
    /**
     * 父节点是否等于或包含aArgument
     * @param aArgument
     * @return
     */
    public boolean parentContains(Argument aArgument, boolean bConsiderParameters) {
        VariableDescriptionArgument parent = getParent();
        // Without a parent there is nothing to search, so the result is false.
        if (parent == null) {
            return false;
        }
        
        return parent.equals(aArgument) || parent.contains(aArgument, bConsiderParameters);
    }
    
    
    public boolean contains(Argument aArgument, boolean bConsiderParameters) {
        // Only the parent chain is checked here; equality with this argument itself is left to
        // equals.
        return parentContains(aArgument, bConsiderParameters);
    }
    
    
    /**
     * 获取包含父节点的名字
     * @return
     */
    public String getNameWithParent() {
        VariableDescriptionArgument parent = getParent();
        if (parent == null) {
            return getName();
        }
        
        String parentNameWithParent = UArgument.getNameWithParent(parent);
        // For example, a parent full name "obj" and a name "f" give "obj.f".
        return combine(parentNameWithParent, getName(), ".");
    }
    
    
    /**
     * 获取kind的全称
     * @return
     */
    public String getKindWithParent() {
        VariableDescriptionArgument parent = getParent();
        if (parent == null) {
            return getKind();
        }
        
        String parentKindWithParent = UArgument.getKindWithParent(parent);
        return combine(parentKindWithParent, getKind(), ".");
    }
    
    
    /**
     * 获取签名的全称
     * @return
     */
    public String getSignatureWithParent() {
        VariableDescriptionArgument parent = getParent();
        if (parent == null) {
            return getSignature();
        }
        
        String parentSigWithParent = UArgument.getSignatureWithParent(parent);
        // Signatures and description types are joined with "|" instead of ".".
        return combine(parentSigWithParent, getSignature(), "|");
    }
    
    
    /**
     * 获取变量描述类型的全称
     * @return
     */
    public String getVarDescTypeWithParent() {
        VariableDescriptionArgument parent = getParent();
        if (parent == null) {
            return getVariableDescriptionType();
        }
        
        String parentVarDescsWithParent = UArgument.getVarDescTypeWithParent(parent);
        return combine(parentVarDescsWithParent, getVariableDescriptionType(), "|");
    }
    
    
    @Override
    public String getUnwrapedPresentation() {
        // Makes the used name include the parent path when no variable id is set, and so also the
        // braced presentation.
        return getNameWithParent();
    }
    
    
    /**
     * 拼接父节点与子节点
     * @param aParent 父节点表示
     * @param aCurrent 子节点表示
     * @param dot 分隔符
     * @return
     */
    protected String combine(String aParent, String aCurrent, String dot) {
        StringBuilder result = new StringBuilder();
        result.append(aParent);
        result.append(dot);
        result.append(aCurrent);
        return result.toString();
    }
}
