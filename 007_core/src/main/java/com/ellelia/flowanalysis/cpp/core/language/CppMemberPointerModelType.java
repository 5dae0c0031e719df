/*
 * Abstract model type for a C++ pointer to a member, which holds the pointed member only as a
 * model id. It is built either from a parse context, deriving the id from the member, or from a
 * creation processor reading "PointedMember". processElement writes that same key back, together
 * with the member's class name. Its name stands in for every qualified name and the identifier,
 * while package, declaring type and mangled name are null. Hash-based equality goes through
 * HashEntity and the full type comparator.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelMember;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

public abstract class CppMemberPointerModelType<T extends IModelMember> extends EmptyCppModelType {

    private static final long serialVersionUID = -2159356617035978146L;
    
    private IModelId<T> _pointedMemberId;
    
    protected CppMemberPointerModelType(ParseContext context, CppMemberPointerGeneralType<T> generalType, long flags, T pointedMember) {
        // The owning project comes from the file being parsed, so the context must have a parsed
        // file set.
        super(generalType, context.getParsedFile().getProject(), flags);
        _pointedMemberId = ModelIdFactory.getModelIdentifier(pointedMember);
    }

    public CppMemberPointerModelType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
        super(elementCreationProcessor, sKey);
        // Reads the same "PointedMember" key that processElement writes, so the two must stay in
        // step.
        _pointedMemberId = elementCreationProcessor.getModel("PointedMember"); //$NON-NLS-1$
    }

    @Override
    public IModelMethod[] getMethods() {
        return IModelMethod.EMPTY;
    }

    /**
     * Each call returns a new HashEntity. Two entities are equal whenever FULL_COMPARATOR matches
     * their parents, so distinct type objects with the same structure count as the same hash key.
     */
    @Override
    public final Object getHashEntity() {
        return new HashEntity();
    }

    @Override
    public final String getMangledName() {
        return null;
    }

    @Override
    public final String getFullyQualifiedName() {
        return this.getName();
    }

    @Override
    public final String getTypeQualifiedName() {
        return this.getName();
    }

    @Override
    public final IModelType getDeclaringType() {
        return null;
    }

    @Override
    public final String getIdentifier() {
        return getFullyQualifiedName();
    }

    @Override
    public final IModelPackage getPackage() {
        return null;
    }

    /**
     * Package-private and resolved through the id on every call.
     * CppMemberPointerGeneralType.getPointedMember relies on it.
     */
    T getPointedMember() {
        return _pointedMemberId.getModel();
    }
    
    private class HashEntity {

        private CppMemberPointerModelType<T> getParent() {
            return CppMemberPointerModelType.this;
        }

        @Override
        public boolean equals(Object obj) {
            // Requires the exact HashEntity class, then compares the enclosing types with the full
            // comparator. hashCode uses the same comparator, so equal entities have equal hashes.
            return obj != null && obj.getClass() == HashEntity.class && CppTypeComparator.FULL_COMPARATOR.compare(getParent(), ((HashEntity) obj).getParent());
        }

        @Override
        public int hashCode() {
            return CppTypeComparator.FULL_COMPARATOR.hashCode(getParent());
        }
    }

    @Override
    public void processElement(ILanguageElementProcessor languageElementProcessor) {
        super.processElement(languageElementProcessor);
        // If the id no longer resolves to a model, "PointedMember" is still written, but as null,
        // and nothing is queued.
        if (_pointedMemberId.getModel() != null) {
            languageElementProcessor.processString("PointedMember", _pointedMemberId.getId()); //$NON-NLS-1$ 
            languageElementProcessor.processString("PointedMemberClassType", _pointedMemberId.getModel().getClass().getName()); //$NON-NLS-1$
            // Queues the member itself, so it is processed as well and the stored id can be
            // resolved when read back.
            languageElementProcessor.addToProcessingStack(_pointedMemberId.getModel());
        } else {
            languageElementProcessor.processString("PointedMember", null); //$NON-NLS-1$
        }
    }
    
    @Override
    protected String calculateUniqueKey() {
        // The key is a hash of the parent's key, so it is no longer readable text. The
        // StringBuilder adds nothing beyond that string.
        final StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
        return LangKeyGenUtil.hashLanguageElement(sb.toString());
    }
}
