/*
 * Writes language model objects (general types, types, type parameters, methods, fields, flags) as
 * DOM elements under a given parent node, and all dumping methods are static. dumpGeneralTypeRef
 * is the public entry point: it calls getters directly or by name through reflection, and it
 * passes reflected and nested results to the dumpComplexResult dispatcher, which picks an element
 * shape by runtime type and recurses into arrays and nested general types. A getter that throws
 * inside a reflective call is recorded as an Exception child element, while failures of the
 * reflection itself surface as ReflectionException.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMember;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelParameterizableMember;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.UFlags;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dumps programming language elements to XML.
 */
public class LanguageElementDumper {

  protected LanguageElementDumper() {
  }

  /**
   * Dumps generic type including all bound information to the given parent XML
   * node.
   */
  public static void dumpGeneralTypeRef(IModelGeneralType type, Element parent, boolean bFullDump) throws ReflectionException {
    // The name is always written; size, typedef base, element type and flags are written only when
    // bFullDump is set, while type parameters, type arguments and the type-parameter reference are
    // written in both modes.
    Element element = createElement("GeneralType", parent);
    element.setAttribute("name", type.getName());

    if (bFullDump) {
      // A size of -1 is treated as unknown and omitted; otherwise getSize is called again
      // reflectively and its result is written inside a getSize element.
      if (type.getSize() != -1) {
        dumpComplexResult(type, "getSize", element);
      }

      if (type.getTypedefBaseType() != null) {
        dumpComplexResult(type, "getTypedefBaseType", element);
      }

      IModelGeneralType elementType = type.getElementType();
      if (elementType != null) {
        // The ElementType element is appended to parent, so it sits beside this GeneralType
        // element rather than inside it.
        dumpGeneralTypeRef(elementType, createElement("ElementType", parent), bFullDump);
      }
    }

    IModelType simpleType = type.getSimpleType();
    if (simpleType != null) {
      IModelTypeParameter[] aTypeParameters = simpleType.getTypeParameters();
      // Dispatches to dumpType, giving a Type element with a fullyName attribute and one TypeParam
      // child per parameter.
      if (aTypeParameters.length > 0) {
        dumpComplexResult(simpleType, element);
      }

      if (bFullDump) {
        dumpFlags(simpleType, element);
      }
    }

    IModelTypeParameter typeParameter = type.getTypeParameter();
    if (typeParameter != null) {
      dumpTypeParameterRef(typeParameter, element);
    }

    IModelGeneralType[] aTypeArguments = type.getTypeArguments();
    if (aTypeArguments != null && aTypeArguments.length > 0) {
      // Each argument is a general type, so it is dumped again with bFullDump true regardless of
      // this call's flag.
      dumpComplexResult(aTypeArguments, createElement("TypeArgs", element));
    }
  }

  private static void dumpAttribute(Element element, Object targetObject, String sMethodName) throws ReflectionException {
    Class<?> typeClass = targetObject.getClass();
    try {
      // Only a public no-argument method is found; for example, toString yields an attribute named
      // toString. A null result makes toString throw NullPointerException, which the generic catch
      // wraps as ReflectionException.
      Method method = typeClass.getMethod(sMethodName);
      String result = method.invoke(targetObject).toString();
      element.setAttribute(sMethodName, result);
    }
    catch (InvocationTargetException e) {
      // some methods do not support all language features
      addExceptionElement(element, e.getTargetException());
    }
    catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  private static void addExceptionElement(Node parent, Throwable e) {
    Element element = createElement("Exception", parent);
    element.setAttribute("class", e.getClass().getName());
    String sMessage = e.getMessage();
    if (sMessage != null) {
      element.setAttribute("message", sMessage);
    }
  }

  private static void dumpComplexResult(Object targetObject, String sMethodName, Node parent) throws ReflectionException {
    // The element named after the getter is created before invoking it, so an Exception child
    // still lands inside it when the getter throws.
    Element element = createElement(sMethodName, parent);

    Class<?> typeClass = targetObject.getClass();
    try {
      Method method = typeClass.getMethod(sMethodName);
      Object result = method.invoke(targetObject);
      dumpComplexResult(result, element);
    }
    catch (InvocationTargetException e) {
      addExceptionElement(element, e.getTargetException());
    }
    catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  private static void dumpComplexResult(Object object, Element parent) throws ReflectionException {
    if (object == null) {
      return;
    }
    // Branch order matters: arrays come first, and an object that is both IModelType and
    // IModelGeneralType is dumped as a Type. Boxed numbers and other unlisted classes fall through
    // to dumpObject.
    if (object instanceof Object[]) {
      dumpArray((Object[])object, parent);
    }
    else if (String.class.equals(object.getClass())) {
      dumpString((String)object, parent);
    }
    else if (object instanceof IModelType) {
      dumpType((IModelType)object, parent);
    }
    else if (object instanceof IModelMethod) {
      dumpMethod((IModelMethod)object, parent);
    }
    else if (object instanceof IModelField) {
      dumpField((IModelField)object, parent);
    }
    else if (object instanceof IModelGeneralType) {
      dumpGeneralTypeRef((IModelGeneralType)object, parent, true);
    }
    else if (object instanceof IModelTypeParameter) {
      dumpTypeParameter((IModelTypeParameter)object, parent);
    }

    else {
      dumpObject(object, parent);
    }
  }

  private static void dumpArray(Object[] array, Element parent) throws ReflectionException {
    // Items are written directly under parent with no wrapper per item, and null entries add
    // nothing.
    for (int i = 0; i < array.length; i++) {
      dumpComplexResult(array[i], parent);
    }
  }

  private static void dumpTypeParameter(IModelTypeParameter parameter, Node parent) throws ReflectionException {
    Element element = createElement("TypeParam", parent);
    element.setAttribute("name", parameter.getName());

    IModelGeneralType[] aBounds = parameter.getBounds();
    if (aBounds.length > 0) {
      dumpComplexResult(aBounds, createElement("Bounds", element));
    }
  }

  private static void dumpType(IModelType type, Node parent) {
    Element element = createElement("Type", parent);
    element.setAttribute("fullyName", type.getFullyQualifiedName());

    IModelTypeParameter[] aTypeParameters = type.getTypeParameters();
    if (aTypeParameters.length > 0) {
      for (int i = 0; i < aTypeParameters.length; i++) {
        dumpTypeParameterRef(aTypeParameters[i], element);
      }
    }
  }

  private static void dumpTypeParameterRef(IModelTypeParameter typeParameter, Node parent) {
    Element paramElement = createElement("TypeParam", parent);
    paramElement.setAttribute("name", typeParameter.getName());
    IModelParameterizableMember declaringMember = typeParameter.getDeclaringMember();
    if (declaringMember != null) {
      paramElement.setAttribute("declaringMember", declaringMember.getName());
    }
  }

  private static void dumpMethod(IModelMethod method, Node parent) {
    Element element = createElement("Method", parent);
    element.setAttribute("name", method.getName());
    element.setAttribute("signature", method.getSignature());
  }

  private static void dumpField(IModelField field, Node parent) throws ReflectionException {
    Element element = createElement("Field", parent);
    element.setAttribute("name", field.getName());

    dumpGeneralTypeRef(field.getGeneralType(), element, true);
  }

  private static void dumpString(String string, Node parent) {
    Element element = createElement("String", parent);
    element.setAttribute("value", string);
  }

  private static void dumpObject(Object object, Node parent) throws ReflectionException {
    Element element = createElement("Object", parent);
    dumpAttribute(element, object, "toString");
  }

  private static void dumpFlags(IModelMember modelMember, Node node) throws ReflectionException {
    long flags = modelMember.getFlags();
    // Zero flags produce no getFlags element at all.
    if (flags == 0) {
      return;
    }

    Element flagsElement = createElement("getFlags", node);
    Class<?> flagsClass = UFlags.class;
    Method[] methods = flagsClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      // Every declared UFlags method whose name starts with "is" is invoked statically with the
      // flags boxed as a Long. A method whose signature does not accept that single argument makes
      // invoke throw, ending the dump with ReflectionException.
      if (method.getName().startsWith("is")) { //$NON-NLS-1$
        try {
          Object invokationResult = method.invoke(null, new Object[] {flags});
          // Only true results become attributes, so a set flag appears as an attribute named after
          // the method with the value true, and clear flags are absent; the cast assumes each such
          // method returns boolean.
          if (((Boolean)invokationResult).booleanValue()) {
            flagsElement.setAttribute(method.getName(), invokationResult.toString());
          }
        }
        catch (Exception e) {
          throw new ReflectionException(e);
        }
      }
    }
  }

  private static Element createElement(String sElementName, Node parent) {
    // The parent must belong to a document: for a Document node itself, getOwnerDocument returns
    // null and this call would fail.
    Element newElement = parent.getOwnerDocument().createElement(sElementName);
    parent.appendChild(newElement);
    return newElement;
  }

  /**
   * Shared instance of a class whose dumping methods are all static and need no state.
   */
  public static final LanguageElementDumper  INSTANCE = new LanguageElementDumper();


  /**
   * Wraps exceptions raised while dumping elements by reflection.
   */
  public static final class ReflectionException extends Exception {

    private static final long serialVersionUID = 5279728695441352951L;

    /**
     * Checked wrapper that keeps the reflection failure as its cause.
     */
    public ReflectionException(Exception e) {
      super(e);
    }
    
  }

}
