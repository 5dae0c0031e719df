/*
 * Rebuilds C++ language-model atoms from a stored element description, reading its "id" and "kind"
 * from an ILanguageElementCreationProcessor. getLanguageModelElement chooses how each atom is
 * built, in order. "VOID", "NULLPTR_T" and "PRIMITIVE:" kinds reuse shared primitive objects from
 * CppLanguage and fill in their size and key. Other known kind names are built by getModelAtom,
 * and any other non-null kind is taken as a class name and created by reflection. When JCS cfg
 * storage is enabled, the result then goes through a per-type replacement step before it is
 * returned.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralTypeDecorator;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.util.ModelFieldDecorator;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.analysis.GraphProducer;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelProject;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppRealPrimitiveGeneralType;

import java.lang.reflect.Constructor;

public class CppLanguageModelFactory {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private CppLanguageModelFactory() {

    }

    /**
     * Returns the shared CppLanguage.VOID_TYPE object, not a new one. A size of -1 marks it as not
     * yet filled, so only the first void element read sets its size and unique key. Later void
     * elements reuse those values even when their own id or "Size" differs.
     */
    private static IModelAtom getVoidType(ILanguageElementCreationProcessor languageElementCreationProcessor, String sId) {
        CppPrimitiveGeneralType voidType = (CppPrimitiveGeneralType) CppLanguage.VOID_TYPE;
        if (voidType.getSize() == -1) {
            voidType.setSize(languageElementCreationProcessor.getInteger("Size"));
            voidType.setUniqueKey(sId);
        }
        return voidType;
    }

    /**
     * Works like getVoidType but on the shared NULLPTR_TYPE: only the first nullptr element read
     * sets its size and key, while later ones get the same object unchanged.
     */
    private static IModelAtom getNullptrType(ILanguageElementCreationProcessor languageElementCreationProcessor, String sId) {
        CppPrimitiveGeneralType nullptrType = (CppPrimitiveGeneralType) CppLanguage.NULLPTR_TYPE;
        if (nullptrType.getSize() == -1) {
            nullptrType.setSize(languageElementCreationProcessor.getInteger("Size"));
            nullptrType.setUniqueKey(sId);
        }
        return nullptrType;
    }

    /**
     * Unlike void and nullptr, the shared primitive is overwritten on every call, so the last
     * element read decides its size and key. Example: kind "PRIMITIVE:unsigned short" gives the
     * lookup name "unsigned short". If "int" already has size 4 and a new element says 8, the
     * method logs "Incorrect type size: int 4 8" and still sets 8.
     */
    private static IModelAtom getPrimitiveType(ILanguageElementCreationProcessor languageElementCreationProcessor, String sId, String sClass) {
        /* examples of sClass: PRIMITIVE:int | PRIMITIVE:unsigned short */
        String sName = sClass.substring("PRIMITIVE:".length()); //$NON-NLS-1$
        int size = languageElementCreationProcessor.getInteger("Size"); //$NON-NLS-1$

        final CppPrimitiveGeneralType result = (CppPrimitiveGeneralType) CppLanguage.get().findPrimitive(sName);
        // A size of -1 means it has not been set yet, so the first assignment never warns. Only a
        // change from an earlier value is logged.
        if (result.getSize() != -1 && size != result.getSize()) {
            Logger.INSTANCE.warn("Incorrect type size: " + sName + ' ' + result.getSize() + ' ' + size); //$NON-NLS-1$
        }
        result.setSize(size);
        result.setUniqueKey(sId);
        // Only the real-primitive subtype stores signedness, so "IsUnsigned" is read only for it.
        if (result instanceof CppRealPrimitiveGeneralType) {
            boolean isUnsigned = languageElementCreationProcessor.getBoolean("IsUnsigned");
            ((CppRealPrimitiveGeneralType) result).setIsUnsigned(isUnsigned);
        }
        return result;
    }
    
    /**
     * The literal-first equals checks accept a null kind. With a null kind, getModelAtom returns
     * null, the reflective branch is skipped, and the JCS step matches no type, so the result is
     * null. The fixed primitive kinds return early and never reach the JCS replacement step.
     */
    public static IModelAtom getLanguageModelElement(ILanguageElementCreationProcessor languageElementCreationProcessor) {
        String sId = languageElementCreationProcessor.getString("id"); //$NON-NLS-1$
        String sClass = languageElementCreationProcessor.getString("kind"); //$NON-NLS-1$

        if ("VOID".equals(sClass)) { //$NON-NLS-1$
            return getVoidType(languageElementCreationProcessor, sId);
        } else if ("NULLPTR_T".equals(sClass)) { //$NON-NLS-1$
            return getNullptrType(languageElementCreationProcessor, sId);
        } else if (sClass != null && sClass.startsWith("PRIMITIVE:")) { //$NON-NLS-1$
            return getPrimitiveType(languageElementCreationProcessor, sId, sClass);
        }

        // Known kind names are tried before reflection, so a kind listed in getModelAtom is never
        // looked up as a class name.
        IModelAtom modelAtom = getModelAtom(sClass, languageElementCreationProcessor, sId);
        // Fallback for unlisted kinds: the kind must be a fully qualified class name with a public
        // (ILanguageElementCreationProcessor, String) constructor. A missing class, a missing
        // constructor or an exception thrown by the constructor is logged, and modelAtom stays
        // null.
        if (modelAtom == null && sClass != null) {
            try {
                @SuppressWarnings("rawtypes")
                Class langElementClass = Class.forName(sClass);
                @SuppressWarnings("unchecked")
                Constructor<?> constructor = langElementClass.getConstructor(ILanguageElementCreationProcessor.class, String.class);
                modelAtom = (IModelAtom) constructor.newInstance(languageElementCreationProcessor, sId);
            } catch (ReflectiveOperationException e) {
                Logger.INSTANCE.error(e);
            }
        }

        // With the property off, the atom is returned exactly as built. With it on, the atom may
        // be swapped for the object the replacement step returns.
        if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
            return getLanguageModelElementJCSCfgStorage(modelAtom);
        }

        return modelAtom;
    }

    /**
     * Decorators of model types and real methods are returned unchanged. Every other atom is
     * matched against the list in order, and the first match wins. CppMemberPointerGeneralType
     * extends CppSimpleGeneralType, so it takes the first branch. Atoms of unlisted types, and
     * null, pass through untouched.
     */
    private static IModelAtom getLanguageModelElementJCSCfgStorage(IModelAtom modelAtom) {
        if (!(modelAtom instanceof CppModelTypeDecorator || modelAtom instanceof CppMethodRealDecorator)) {
            if (modelAtom instanceof CppSimpleGeneralType) {
                // Simple general types are handed to CppGeneralTypeFactory, and its return value
                // replaces the freshly built atom.
                modelAtom = CppGeneralTypeFactory.getSimpleGeneralType((CppSimpleGeneralType) modelAtom);
            } else if (modelAtom instanceof CppEnumDecorator) {
                // Enum decorators go to CppGeneralTypeFactory.cacheEnum instead of
                // readResolveImpl, and the returned object replaces the one just built.
                modelAtom = CppGeneralTypeFactory.cacheEnum((CppEnumDecorator) modelAtom);
            } else if (modelAtom instanceof CppModelPackage) {
                // The remaining listed types each supply their own replacement through
                // readResolveImpl, and the caller uses that returned object.
                modelAtom = ((CppModelPackage) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof ConstModelGeneralType) {
                modelAtom = ((ConstModelGeneralType) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof VolatileModelGeneralType) {
                modelAtom = ((VolatileModelGeneralType) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof AtomicModelGeneralType) {
                modelAtom = ((AtomicModelGeneralType) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof CppArrayGeneralType) {
                modelAtom = ((CppArrayGeneralType) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof CppByRefModelGeneralType) {
                modelAtom = ((CppByRefModelGeneralType) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof CppFixedPointGeneralType) {
                modelAtom = ((CppFixedPointGeneralType) modelAtom).readResolveImpl();
            } else if (modelAtom instanceof CppPointerGeneralType) {
                modelAtom = ((CppPointerGeneralType) modelAtom).readResolveImpl();
            }
        }

        return modelAtom;
    }

    /**
     * Maps a kind name to a constructor call with (processor, id). Some kind names differ from the
     * class they build: "CppModelProj" builds CppModelProject, "CppDeclaredMethod" builds
     * DeclaredMethod, and "CppPointerToFieldModelType" builds a nested class of
     * CppPointerToFieldGeneralType.
     */
    private static IModelAtom getModelAtom(String sClass, ILanguageElementCreationProcessor languageElementCreationProcessor, String sId) {
        // A null kind yields null here, and the caller then also skips the reflective fallback.
        if (sClass == null) {
            return null;
        }
        if (sClass.equals("CppModelFile")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppModelFile(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppModelProj")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppModelProject(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppModelField")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppModelField(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("FakeModelField")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new FakeModelField(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("TypedModelFieldDecorator")) {
            // Builds the decorator nested in GraphProducer, so this kind depends on the analysis
            // package rather than the language package.
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new GraphProducer.TypedModelFieldDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("ModelFieldDecorator")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new ModelFieldDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppDeclaredMethod")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new DeclaredMethod(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppMethodRealDecorator")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppMethodRealDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppMethodDecorator")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppMethodDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("NamedCppMethod")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new NamedCppMethod(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppModelTypeDecorator")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppModelTypeDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppPointerToMethodModelType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppPointerToMethodModelType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppFunctionPointerModelType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppFunctionPointerModelType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppPointerToFieldModelType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppPointerToFieldGeneralType.CppPointerToFieldModelType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("TemplateType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new TemplateType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("PODType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new PODType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("IncompleteType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new IncompleteType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppPointerWithDifferentNameGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppPointerWithDifferentNameGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppModelPackage")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppModelPackage(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppArrayGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppArrayGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppByRefModelGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppByRefModelGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppPointerGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppPointerGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("ConstModelGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new ConstModelGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("VolatileModelGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new VolatileModelGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("AtomicModelGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new AtomicModelGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("TypedefGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new TypedefGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppFunctionPointerGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppFunctionPointerGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppPointerToFieldGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppPointerToFieldGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppMemberPointerGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppMemberPointerGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        // Returns the existing singleton, so the processor's data and the id are not applied to
        // it.
        if (sClass.equals("CppFakeStdBadCastType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = CppFakeStdBadCastType.INSTANCE;
            return model;
        }
        if (sClass.equals("CppSimpleGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppSimpleGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppEnumType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppEnumType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppFixedPointGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppFixedPointGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        // This kind builds a new void object, unlike "VOID", which returns the shared CppLanguage
        // instance.
        if (sClass.equals("CppVoidPrimitiveGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppVoidPrimitiveGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppNullptrPrimitiveGeneralType")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppNullptrPrimitiveGeneralType(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("CppEnumDecorator")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new CppEnumDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        if (sClass.equals("PrimitiveGeneralTypeDecorator")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = new PrimitiveGeneralTypeDecorator(languageElementCreationProcessor, sId);
            return model;
        }
        // Like CppFakeStdBadCastType, this returns a shared INSTANCE and ignores the id.
        if (sClass.equals("CppFakeMutexMethodForWait")) {
            @SuppressWarnings("rawtypes")
            final IModelAtom model = CppFakeMutexMethodForWait.INSTANCE;
            return model;
        }
        // An unrecognised name returns null, which tells the caller to try the kind as a class
        // name by reflection.
        return null;
    }

}
