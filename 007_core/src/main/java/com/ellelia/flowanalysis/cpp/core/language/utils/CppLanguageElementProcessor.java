/*
 * Writes C++ model elements as JSON objects, building on the common element processor.
 * processModel handles void, nullptr and real primitive types itself, writing each element once
 * under a fixed kind string. Every other element goes to the superclass. getClassId maps an
 * element to a class id string through a chain of instanceof checks, where the first match wins.
 * FACTORY hands out a new processor for each writer it is given.
 */
package com.ellelia.flowanalysis.cpp.core.language.utils;

import com.ellelia.flowanalysis.common.cfg.processor.json.LanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralTypeDecorator;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessorFactory;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.language.util.ModelFieldDecorator;
import com.ellelia.flowanalysis.cpp.core.analysis.GraphProducer;
import com.ellelia.flowanalysis.cpp.core.language.AtomicModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.ConstModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppArrayGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppByRefModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppEnumDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppEnumType;
import com.ellelia.flowanalysis.cpp.core.language.CppFakeMutexMethodForWait;
import com.ellelia.flowanalysis.cpp.core.language.CppFakeStdBadCastType;
import com.ellelia.flowanalysis.cpp.core.language.CppFixedPointGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppMemberPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodRealDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppModelField;
import com.ellelia.flowanalysis.cpp.core.language.CppModelTypeDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppNullptrPrimitiveGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerToFieldGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerToMethodModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppPointerWithDifferentNameGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppType;
import com.ellelia.flowanalysis.cpp.core.language.CppVoidPrimitiveGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.DeclaredMethod;
import com.ellelia.flowanalysis.cpp.core.language.IncompleteType;
import com.ellelia.flowanalysis.cpp.core.language.NamedCppMethod;
import com.ellelia.flowanalysis.cpp.core.language.PODType;
import com.ellelia.flowanalysis.cpp.core.language.TemplateType;
import com.ellelia.flowanalysis.cpp.core.language.TypedefGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.VolatileModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelProject;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppRealPrimitiveGeneralType;

import java.io.Writer;

public class CppLanguageElementProcessor extends LanguageElementProcessor {

   public CppLanguageElementProcessor(Writer writer) {
      super(writer);
   }

   @Override
   public void processModel(IModelAtom element, boolean bProcessStack) {
      // primitive types are written directly with a fixed kind
      if (element instanceof CppVoidPrimitiveGeneralType) {
         processSimpleModel(element, "VOID", bProcessStack);
      } else if (element instanceof CppNullptrPrimitiveGeneralType) {
         processSimpleModel(element, "NULLPTR_T", bProcessStack);
      } else if (element instanceof CppRealPrimitiveGeneralType) {
         // The kind carries the type's name, so a real primitive named int is written as
         // PRIMITIVE:int.
         processSimpleModel(element, "PRIMITIVE:" + ((CppRealPrimitiveGeneralType) element).getName(), bProcessStack);
      } else {
         super.processModel(element, bProcessStack);
      }
   }

   private void processSimpleModel(IModelAtom element, String sClass, boolean bProcessStack) {
      // The unique key serves both as the JSON id and as the key for skipping elements already
      // written.
      String modelElementKey = element.getUniqueKey();

      // An element already written returns at once. processStack is then skipped even when
      // bProcessStack is true.
      if (_modelsKeys.contains(modelElementKey)) {
         return;
      }

      // The element is stored and recorded in _modelsKeys and _models before its object is
      // written. If processElement reaches this same element again, the check above returns
      // instead of opening a second object.
      LanguageModelRepository.store(element);
      _modelsKeys.add(modelElementKey);
      _models.put(modelElementKey, element);

      // The object opens with kind and id. processElement then writes the element's own content
      // into the same object before it is closed.
      _json.object();
      _json.key("kind").value(sClass);
      _json.key("id").value(modelElementKey);
      element.processElement(this);
      _json.endObject();
      // Flushing after each object pushes the finished element through to the writer before the
      // stack is processed.
      _json.flush();
      // The inherited processStack runs only when the caller asks for it.
      if (bProcessStack) {
         processStack();
      }
   }

   /**
    * Creates a new processor around the writer on each call, with no shared state of its own.
    */
   private static class Factory implements ILanguageElementProcessorFactory {
      @Override
      public ILanguageElementProcessor getLanguageElementProcessor(Writer writer) {
         return new CppLanguageElementProcessor(writer);
      }
   }

   @Override
   protected String getClassId(IModelAtom element) {
      // The checks run top to bottom and the first match decides. If an element is an instance of
      // more than one of these types, moving a check changes its id. For example, an element that
      // is both a TypedModelFieldDecorator and a ModelFieldDecorator gets TypedModelFieldDecorator
      // only because that test comes first.
      if (element instanceof CppModelFile) {
         return "CppModelFile";
      } else if (element instanceof CppModelProject) {
         // Some ids are not the class's simple name, such as CppModelProj here and
         // CppDeclaredMethod for DeclaredMethod below. Whatever reads these ids has to use the
         // same strings.
         return "CppModelProj";
      } else if (element instanceof CppModelField) {
         return "CppModelField";
      } else if (element instanceof FakeModelField) {
         return "FakeModelField";
      } else if (element instanceof GraphProducer.TypedModelFieldDecorator) {
         return "TypedModelFieldDecorator";
      } else if (element instanceof ModelFieldDecorator) {
         return "ModelFieldDecorator";
      } else if (element instanceof CppMethodRealDecorator) {
         return "CppMethodRealDecorator";
      } else if (element instanceof DeclaredMethod) {
         return "CppDeclaredMethod";
      } else if (element instanceof CppMethodDecorator) {
         return "CppMethodDecorator";
      } else if (element instanceof NamedCppMethod) {
         return "NamedCppMethod";
      } else if (element instanceof CppModelTypeDecorator) {
         return "CppModelTypeDecorator";
      } else if (element instanceof CppPointerToMethodModelType) {
         return "CppPointerToMethodModelType";
      } else if (element instanceof CppFunctionPointerModelType) {
         return "CppFunctionPointerModelType";
      } else if (element instanceof CppPointerToFieldGeneralType.CppPointerToFieldModelType) {
         return "CppPointerToFieldModelType";
      } else if (element instanceof TemplateType) {
         // TemplateType is checked before CppType. An element that is both is reported as
         // TemplateType.
         return "TemplateType";
      } else if (element instanceof CppType) {
         return "CppType";
      } else if (element instanceof PODType) {
         return "PODType";
      } else if (element instanceof IncompleteType) {
         return "IncompleteType";
      } else if (element instanceof CppPointerWithDifferentNameGeneralType) {
         return "CppPointerWithDifferentNameGeneralType";
      } else if (element instanceof CppModelPackage) {
         return "CppModelPackage";
      } else if (element instanceof CppArrayGeneralType) {
         return "CppArrayGeneralType";
      } else if (element instanceof CppByRefModelGeneralType) {
         return "CppByRefModelGeneralType";
      } else if (element instanceof CppPointerGeneralType) {
         return "CppPointerGeneralType";
      } else if (element instanceof ConstModelGeneralType) {
         return "ConstModelGeneralType";
      } else if (element instanceof VolatileModelGeneralType) {
         return "VolatileModelGeneralType";
      } else if (element instanceof AtomicModelGeneralType) {
         return "AtomicModelGeneralType";
      } else if (element instanceof TypedefGeneralType) {
         return "TypedefGeneralType";
      } else if (element instanceof CppFunctionPointerGeneralType) {
         return "CppFunctionPointerGeneralType";
      } else if (element instanceof CppPointerToFieldGeneralType) {
         return "CppPointerToFieldGeneralType";
      } else if (element instanceof CppMemberPointerGeneralType) {
         return "CppMemberPointerGeneralType";
      } else if (element instanceof CppFakeStdBadCastType) {
         return "CppFakeStdBadCastType";
      } else if (element instanceof CppSimpleGeneralType) {
         // CppSimpleGeneralType comes after the pointer, qualifier, typedef and fake cast types.
         // An element matching one of those earlier tests never gets this id.
         return "CppSimpleGeneralType";
      } else if (element instanceof CppEnumType) {
         return "CppEnumType";
      } else if (element instanceof CppFixedPointGeneralType) {
         return "CppFixedPointGeneralType";
      } else if (element instanceof CppVoidPrimitiveGeneralType) {
         return "CppVoidPrimitiveGeneralType";
      } else if (element instanceof CppEnumDecorator) {
         return "CppEnumDecorator";
      } else if (element instanceof PrimitiveGeneralTypeDecorator) {
         return "PrimitiveGeneralTypeDecorator";
      } else if (element instanceof CppFakeMutexMethodForWait) {
         return "CppFakeMutexMethodForWait";
      } else {
         // An element matching none of the checks gets the id unknown rather than an exception, so
         // unexpected types still produce output.
         return "unknown";
      }

   }

   /**
    * Shared factory instance. Each request creates a separate processor bound to the writer passed
    * in.
    */
   public static final ILanguageElementProcessorFactory FACTORY = new Factory();
}
