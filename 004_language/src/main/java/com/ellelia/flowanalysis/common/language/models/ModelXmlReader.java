/*
 * Parses XML language-model descriptors and hands the methods and fields they describe to an
 * IModelersBuilder. A read parses a DOM document, or reuses a cached one, and merges the message
 * bundles listed under Features. It then picks groups through the builder's groups matcher and
 * walks namespaces, classes and their Methods and Fields children. Each method element is walked
 * depth first through one shared IModelInterpreter: begin receives a pattern built from the
 * element, each recognised sub-element is interpreted, and end yields the descriptors added to the
 * builder. Labels recorded on one reader instance persist across reads, so read order matters.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.ModelModifier;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.interpreters.CompositeModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.matchers.ICompositeApiMatcher;
import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.xml.StatusSaxErrorHandler;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loads definitions for an XML language model. Dispatches parsing of the language models to the specific node parsers
 * based on the nodes in the XML descriptor.
 * <p>
 * IMPORTANT NOTE: This class is not thread safe. It caches various objects.
 * </p>
 *
 * @see IModelInterpreter
 */
public class ModelXmlReader {
  /**
   * Maps XML element names to the method element kinds passed to the interpreter. Parameter is
   * absent because it needs a running index; any other name maps to null, and such an element is
   * only descended into.
   */
  private final static Map<String, IMethodElement> _METHOD_ELEMENTS = new HashMap<String, IMethodElement>();
  static {
    _METHOD_ELEMENTS.put("Method", IMethodElement.Method.INSTANCE);
    _METHOD_ELEMENTS.put("ReturnedValue", IMethodElement.Return.INSTANCE);
    _METHOD_ELEMENTS.put("This", IMethodElement.This.INSTANCE);
    _METHOD_ELEMENTS.put("Throws", IMethodElement.Throws.INSTANCE);
    _METHOD_ELEMENTS.put("Type", IMethodElement.Throws.INSTANCE);
  }

  /**
   * Accumulates across every bundle read by this instance. getAttributeForNode treats each
   * attribute value as a key here and substitutes the translated text when the key is present.
   */
  private final Properties _localizedMessages = new Properties();
  /** Labeled class children, referenced later by Inherit nodes */
  private final Map<String,Element> _labelsMap = new HashMap<String,Element>();
  /**
   * Supplies the interpreters and the groups matcher, and receives every parsed method and field.
   */
  private final IModelersBuilder _modelersBuilder;
  /** Cache for localized properties */
  private static final Map<String, Properties> _LOCALIZED_MSGS_CACHE = new HashMap<String, Properties>();
  /** Cache for XML documents */
  private static final Map<InputStream, Document> _XML_DOCUMENT_CACHE = new HashMap<InputStream, Document>();

  public ModelXmlReader(StatusSaxErrorHandler errorHandler, IModelersBuilder modelersBuilder) {
    _modelersBuilder = modelersBuilder;
  }

  /**
   * Streams are read in array order, so labels recorded while reading an earlier stream can be
   * used by Inherit elements in later ones.
   */
  public void read(InputStream[] streams) {
    Arrays.asList(streams).forEach(this::read);
  }

  /**
   * The stream is closed in the finally block even when parsing fails; an XMLException goes to
   * ParasoftRuntimeException.handleException instead of being rethrown here.
   */
  public void read(InputStream inputStream) {
    try {
      Document document = getDocument(inputStream);
      read(document);
    } catch (XMLException e) {
      ParasoftRuntimeException.handleException(Logger.INSTANCE, e);
    } finally {
      IOUtils.close(inputStream);
    }
  }

  /**
   * A fresh composite interpreter is built per document. Features are read before groups so that
   * localized messages are loaded before attribute values are resolved.
   */
  private void read(Document document) throws XMLException {
    IModelInterpreter interpreter = CompositeModelInterpreter.create(_modelersBuilder.getModelInterpreters());

    Element modelNode = XMLUtil.findNodeByName(document, "Model");
    readFeatures(modelNode);
    readGroups(modelNode, _modelersBuilder.getGroupsMatcher(), interpreter);
  }

  private void readFeatures(Node modelNode) throws XMLException {
    Element featuresNode = XMLUtil.findNodeByName2(modelNode, "Features");
    if (featuresNode != null) {
      for (Node messagesNode : XMLUtil.findListNodesByName2(featuresNode, "Messages")) {
        String sLocaleBundleName = XMLUtil.getAttribute(messagesNode, "bundle");
        _localizedMessages.putAll(getLocalizedProperties(sLocaleBundleName));
      }
    }
  }

  private void readGroups(Element modelNode, ISimpleMatcher groupsMatcher, IModelInterpreter interpreter) throws XMLException {
    List<Node> groupNodes = XMLUtil.findListNodesByName2(modelNode, "Group");
    if (groupNodes.isEmpty()) { /* No groups: descriptions are directly under the model node */
      readDescriptions(modelNode, interpreter);
    } else {
      // Each group's Desc children are tried in order. The break stops at the first accepted Desc,
      // so a group is read at most once even when several of its Desc nodes match.
      for (Node groupNode : groupNodes) {
        for (Node descNode : XMLUtil.findListNodesByName2(groupNode, "Desc")) {
          // A Desc without groupId is matched under the empty name.
          String sGroupName = XMLUtil.hasAttribute(descNode, "groupId") ? XMLUtil.getAttribute(descNode, "groupId") : "";

          boolean bShouldProcess;
          // A composite matcher can answer true, false or null. Only an explicit false excludes
          // the group, or null combined with defaultActive="false" in any case. Example: null with
          // defaultActive="FALSE" skips the group; null without that attribute processes it.
          if (groupsMatcher instanceof ICompositeApiMatcher) {
            Boolean bIsMatch = ((ICompositeApiMatcher)groupsMatcher).isMatch(sGroupName);
            boolean bShouldNotProcess = Boolean.FALSE.equals(bIsMatch);
            /* Undecided groups marked as inactive by default are skipped */
            if (bIsMatch == null && XMLUtil.hasAttribute(descNode, "defaultActive") && "false".equalsIgnoreCase(XMLUtil.getAttribute(descNode, "defaultActive"))) {
              bShouldNotProcess = true;
            }
            bShouldProcess = !bShouldNotProcess;
          } else {
            // A plain matcher gives only a yes or no answer.
            bShouldProcess = groupsMatcher.matches(sGroupName);
          }

          if (bShouldProcess) {
            readGroup(groupNode, descNode, interpreter);
            break;
          }
        }
      }
    }
  }

  /**
   * Attributes of the selected Desc node are applied to every method in the group through the
   * wrapped interpreter.
   */
  private void readGroup(Node groupNode, Node descNode, IModelInterpreter interpreter) throws XMLException {
    readDescriptions(groupNode, getGroupInterpreter(descNode, interpreter));
  }

  /**
   * Namespaces are read first, then classes placed directly under the node, with an empty
   * namespace prefix.
   */
  private void readDescriptions(Node groupNode, IModelInterpreter interpreter) throws XMLException {
    readNamespaceDescriptions(groupNode, interpreter);
    readClassDescriptions("", groupNode, interpreter);
  }

  /**
   * findAllNamespaces flattens nested namespaces, and each one is read using only its own name
   * attribute, not the names of its enclosing namespaces.
   */
  private void readNamespaceDescriptions(Node parentNode, IModelInterpreter interpreter) throws XMLException {
    Collection<Node> namespaceNodes = findAllNamespaces(parentNode);
    for (Node namespaceNode : namespaceNodes) {
      String sNamespaceName = getNameForElement(namespaceNode, "Namespace");
      // A non-empty name gets the "::" separator appended, so classes under namespace "std" are
      // built from the prefix "std::"; an empty name stays empty.
      readClassDescriptions(sNamespaceName.length() != 0 ? sNamespaceName + "::" : sNamespaceName, namespaceNode, interpreter);
      Element methodsNode = XMLUtil.findNodeByName2(namespaceNode, "Methods");
      if (methodsNode != null) {
        // Methods of an unnamed namespace are registered without an enclosing entity name.
        if (sNamespaceName.length() == 0) {
          readDescriptions(methodsNode, new ModelMethodParser(interpreter));
        } else {
          readDescriptions(methodsNode, new ModelMethodWithEnclosingElementParser(interpreter, sNamespaceName));
        }
      }
    }
  }

  private void readClassDescriptions(String sNamespace, Node parentNode, IModelInterpreter interpreter) throws XMLException {
    // When the namespace is a regular-expression pattern that UModelMatching.matches reports as
    // matching "::", it is rewritten as "regex:(|...)", putting an empty alternative before the
    // stripped pattern body.
    if (sNamespace != null && UModelMatching.isRegExp(sNamespace) && UModelMatching.matches(sNamespace, "::")) {
      sNamespace = "regex:(|" + UModelMatching.stripPatternSpecifier(sNamespace) + ')';
    }

    for (Node classNode : XMLUtil.findListNodesByName2(parentNode, "Class")) {
      String sClassName = UModelMatching.concatStrings(sNamespace, getNameForElement(classNode, "Class"));
      readClassChildren(sClassName, classNode, interpreter);
    }
  }

  /**
   * Each Class child is either an Inherit element, resolved through _labelsMap, or a Methods or
   * Fields element that is parsed directly and, if labelled, recorded for later reuse.
   */
  private void readClassChildren(String sClassName, Node classNode, IModelInterpreter interpreter) throws XMLException {
    for (Element classChild = XMLUtil.getFirstElementChild(classNode); classChild != null; classChild = XMLUtil
        .getNextElementSibling(classChild)) {
      String labelName = XMLUtil.getStringAttribute(classChild, "label", null);
      final Element elementToParse;
      if (classChild.getNodeName().equals("Inherit")) {
        // The label must already be recorded, either earlier in this document or by an earlier
        // read on this reader; otherwise a ParasoftRuntimeException is thrown.
        elementToParse = _labelsMap.get(labelName);
        if (elementToParse == null) {
          throw new ParasoftRuntimeException("Can't find parent class: " + classChild);
        }
      } else {
        elementToParse = classChild;
        if (labelName != null) {
          // A repeated label replaces the earlier entry.
          _labelsMap.put(labelName, classChild);
        }
      }

      // An inherited element is parsed under the current class name, so one labelled block can
      // define members for several classes.
      readDescriptions(elementToParse, createNodeParser(elementToParse, sClassName, interpreter));
    }
  }

  /**
   * Only Methods and Fields element names are accepted; any other name, including that of an
   * element reached through Inherit, throws IllegalStateException.
   */
  private INodeParser createNodeParser(Element elementToParse, String sClassName, IModelInterpreter interpreter) {
    String nodeName = elementToParse.getNodeName();
    if (nodeName.equals("Methods")) {
      return new ModelMethodWithEnclosingElementParser(interpreter, sClassName);
    } else if (nodeName.equals("Fields")) {
      return new ModelFieldParser(sClassName);
    }
    throw new IllegalStateException();
  }

  /**
   * checkNodeType first checks that the parent has the element name the parser expects. A
   * ModelException on one child is logged and the loop continues with the next child, while an
   * XMLException propagates.
   */
  private final static void readDescriptions(Node parentNode, INodeParser nodeParser) throws XMLException {
    XMLUtil.checkNodeType(parentNode, nodeParser.getNodeType());

    for (Element node = XMLUtil.getFirstElementChild(parentNode); node != null; node = XMLUtil.getNextElementSibling(node)) {
      try {
        nodeParser.parse(node);
      } catch (ModelException e) {
        Logger.INSTANCE.warn("Error while interpreting node " + node);
        Logger.INSTANCE.warn(e);
      }
    }
  }

  /**
   * Collects Namespace elements at every depth: all direct ones first, then the full subtree of
   * each in turn.
   */
  private static Collection<Node> findAllNamespaces(Node modelNode) throws XMLException {
    Collection<Node> result = new ArrayList<Node>();
    Collection<Node> currentNamespaces = XMLUtil.findListNodesByName2(modelNode, "Namespace");
    result.addAll(currentNamespaces);
    for (Node namespaceNode : currentNamespaces) {
      Collection<Node> subNamespaces = findAllNamespaces(namespaceNode);
      result.addAll(subNamespaces);
    }
    return result;
  }

  /**
   * When the Desc attributes are not empty, the wrapper's begin first runs super.begin and then
   * feeds those attributes to the inner interpreter as a Method element. A failure there is only
   * logged. With empty attributes the given interpreter is returned unchanged.
   */
  private IModelInterpreter getGroupInterpreter(Node descNode, final IModelInterpreter interpreter) {
    final ModelAttribute attr = getAttributeForNode(descNode);

    if (!attr.isEmpty()) {
      return new CompositeModelInterpreter(new IModelInterpreter[] {interpreter}) {
        @Override
        public void begin(IModelMethod method) {
          super.begin(method);

          try {
            interpreter.interpret(IMethodElement.Method.INSTANCE, attr);
          } catch (ModelException e) {
            Logger.INSTANCE.warn(e);
          }
        }
      };
    } else {
      return interpreter;
    }
  }

  private static String getNameForElement(Node node, String sElementName) throws XMLException {
    XMLUtil.checkNodeType(node, sElementName);

    return XMLUtil.getAttribute(node, "name");
  }

  /**
   * The resulting attribute is named after the element. Each XML value is looked up as a key in
   * the localized messages, falling back to the raw value; for example "msg.key" is replaced only
   * if some bundle defines it.
   */
  private ModelAttribute getAttributeForNode(Node node) {
    ModelAttribute attribute = new ModelAttribute(node.getNodeName());
    NamedNodeMap attributes = node.getAttributes();
    int length = attributes.getLength();

    for (int i = 0; i < length; i++) {
      Node xmlAttribute = attributes.item(i);
      String sValue = xmlAttribute.getNodeValue();
      sValue = _localizedMessages.getProperty(sValue, sValue);
      attribute.setProperty(xmlAttribute.getNodeName(), sValue);
    }

    return attribute;
  }

  /**
   * Bundles are resolved relative to the class of the first non-null model provider, or this class
   * if there is none.
   */
  private final static Class<?> getResourceProviderClass() {
    for (ILanguageModelProvider provider : UModels.getAllModelProviders()) {
      if (provider != null) {
        return provider.getClass();
      }
    }
    return ModelXmlReader.class;
  }

  /** Caches localized properties */
  private synchronized static Properties getLocalizedProperties(String sLocaleBundleName) {
    // The static cache is keyed by bundle name and guarded by the static synchronized lock, so
    // each bundle is loaded once and reused by all readers, which copy it with putAll.
    Properties props = _LOCALIZED_MSGS_CACHE.get(sLocaleBundleName);
    if (props == null) {
      props = new Properties();
      ExternalNLS.load(sLocaleBundleName, getResourceProviderClass(), props);
      _LOCALIZED_MSGS_CACHE.put(sLocaleBundleName, props);
    }
    return props;
  }

  /** Caches XML documents */
  private synchronized static Document getDocument(InputStream inputStream) throws XMLException {
    // Keyed by stream object identity, so passing the same stream again returns the cached
    // document. A wrapper is unwrapped for parsing, but the cache key remains the wrapper.
    Document document = _XML_DOCUMENT_CACHE.get(inputStream);
    if (document == null) {
      if (inputStream instanceof ModelInputStreamWrapper) {
        document = XMLUtil.getXmlDocument(((ModelInputStreamWrapper)inputStream).getInputStream());
      } else {
        document = XMLUtil.getXmlDocument(inputStream);
      }
      _XML_DOCUMENT_CACHE.put(inputStream, document);
    }
    return document;
  }

  /**
   * Each child of a Fields element must be a Field element; it is registered by its name under the
   * declaring type.
   */
  private class ModelFieldParser implements INodeParser {
    private final String _declaringTypeName;

    ModelFieldParser(String enclosingEntityName) {
      _declaringTypeName = enclosingEntityName;
    }

    public String getNodeType() {
      return "Fields";
    }

    public void parse(Element node) throws XMLException, ModelException {
      String fieldName = getNameForElement(node, "Field");
      XmlModelField field = new XmlModelField(fieldName);
      _modelersBuilder.addField(field, _declaringTypeName);
    }
  }

  /**
   * getNodeType names the element the parser's parent must be, and parse handles a single child
   * element.
   */
  private interface INodeParser {
    String getNodeType();
    void parse(Element node) throws XMLException, ModelException;
  }

  /**
   * Method parsers share one interpreter: traversal calls begin and interpret, then end returns
   * the descriptors. addMethod is called once per descriptor, with subclasses deciding whether an
   * enclosing entity name is passed.
   */
  private abstract class AbstractModelMethodParser implements INodeParser {
    private final IModelInterpreter _interpreter;

    private AbstractModelMethodParser(IModelInterpreter interpreter) {
      _interpreter = interpreter;
    }

    public String getNodeType() {
      return "Methods";
    }

    public final void parse(Element methodNode) throws XMLException, ModelException {
      MatchedMethodPattern method = new MethodTraverser(methodNode).traverse(_interpreter);

      IModelDescriptor[] descriptors = _interpreter.end();
      for (int i = 0; i < descriptors.length; i++) {
        addMethod(method, descriptors[i]);
      }
    }

    protected abstract void addMethod(MatchedMethodPattern method, IModelDescriptor descriptor) throws ModelRedefinitionException;
  }

  private class ModelMethodParser extends AbstractModelMethodParser {

    private ModelMethodParser(IModelInterpreter interpreter) {
      super(interpreter);
    }

    @Override
    protected void addMethod(MatchedMethodPattern method, IModelDescriptor descriptor) throws ModelRedefinitionException {
      _modelersBuilder.addMethod(method, descriptor);
    }
  }

  private class ModelMethodWithEnclosingElementParser extends AbstractModelMethodParser {
    private final String _enclosingEntityName;

    ModelMethodWithEnclosingElementParser(IModelInterpreter interpreter, String enclosingEntityName) {
      super(interpreter);
      _enclosingEntityName = enclosingEntityName;
    }

    @Override
    protected void addMethod(MatchedMethodPattern method, IModelDescriptor descriptor) throws ModelRedefinitionException {
      _modelersBuilder.addMethod(method, descriptor, _enclosingEntityName);
    }
  }

  /**
   * One traverser is created per method element, so parameter numbering restarts for each method.
   */
  private class MethodTraverser {
    private final Element _methodNode;
    /**
     * Incremented for every Parameter element met during traversal, so parameters are numbered 0,
     * 1, 2 in document order.
     */
    private int _parameterIndex = 0;

    MethodTraverser(Element methodNode) {
      _methodNode = methodNode;
    }

    MatchedMethodPattern traverse(IModelInterpreter interpreter) throws XMLException, ModelException {
      MatchedMethodPattern method = getMethodForNode();
      interpreter.begin(method);
      traverseNode(_methodNode, interpreter);
      return method;
    }

    /**
     * Visits the node itself, then all its element descendants recursively. Unmapped elements
     * contribute nothing themselves but are still descended into.
     */
    private void traverseNode(Element node, IModelInterpreter interpreter) throws ModelException {
      IMethodElement methodElement = getMethodElementForNode(node);

      if (methodElement != null) {
        interpreter.interpret(methodElement, getAttributeForNode(node));
        // The element's own XML attributes are interpreted first, then each child of a nested
        // Attributes element, all under the same method element kind.
        ModelAttribute[] aAttributes = getModelAttributes(node);
        for (int i = 0; i < aAttributes.length; i++) {
          interpreter.interpret(methodElement, aAttributes[i]);
        }
      }

      for (Element subNode = XMLUtil.getFirstElementChild(node); subNode != null; subNode = XMLUtil.getNextElementSibling(subNode)) {
        traverseNode(subNode, interpreter);
      }
    }

    private IMethodElement getMethodElementForNode(Node node) {
      String sNodeName = node.getNodeName();
      if ("Parameter".equals(sNodeName)) {
        // Post-increment gives the first Parameter index 0.
        return new IMethodElement.Parameter(_parameterIndex++);
      } else {
        return _METHOD_ELEMENTS.get(sNodeName);
      }
    }

    /**
     * Builds the signature pattern from the Parameters, visibility, constructor, name,
     * instance/inSubclasses, ReturnedValue and static attributes.
     */
    private MatchedMethodPattern getMethodForNode() throws XMLException {
      // Parameters
      int parametersCount;
      String[] parameterGeneralTypeNames;

      Element paramsNode = XMLUtil.findNodeByName2(_methodNode, "Parameters");
      if (paramsNode == null) {
        // -1 rather than 0 tells an absent Parameters element apart from count="0".
        parametersCount = -1;
        parameterGeneralTypeNames = new String[0];
      } else {
        parametersCount = XMLUtil.getIntAttribute(paramsNode, "count");
        List<Node> parameterNodesList = XMLUtil.findListNodesByName2(paramsNode, "Parameter");
        parameterGeneralTypeNames = new String[parameterNodesList.size()];
        int i = 0;
        for (Node parameterNode : parameterNodesList) {
          // A Parameter without a type attribute leaves a null entry.
          parameterGeneralTypeNames[i] = XMLUtil.getStringAttribute(parameterNode, "type", null);
          i++;
        }
      }

      List<ModelModifier> modelModifiers = new ArrayList<ModelModifier>(0);

      if (XMLUtil.hasAttribute(_methodNode, "visibility")) {
        String visibility = XMLUtil.getAttribute(_methodNode, "visibility");
        // The value is upper-cased to an enum constant, for example "public" becomes PUBLIC. An
        // unknown value makes valueOf throw IllegalArgumentException.
        modelModifiers.add(ModelModifier.valueOf(visibility.toUpperCase()));
      }

      if (XMLUtil.hasAttribute(_methodNode, "constructor")) {
        // The mere presence of the constructor attribute, whatever its value, makes a constructor
        // pattern; the name, instance, static and ReturnedValue settings are then not read.
        return MatchedMethodPattern.createConstructor(parametersCount, parameterGeneralTypeNames, getModifiersArray(modelModifiers));
      }

      String sMethodName = getNameForElement(_methodNode, "Method");

      // "instance" takes precedence over "inSubclasses", and the default is false.
      boolean inSubclassesMethod = _methodNode.hasAttribute("instance") ? XMLUtil.getBoolAttribute(_methodNode, "instance") :
        XMLUtil.getBoolAttribute(_methodNode, "inSubclasses", false);

      String returnTypeName = null;
      Element returnNode = XMLUtil.findNodeByName2(_methodNode, "ReturnedValue");
      if (returnNode != null) {
        returnTypeName = XMLUtil.getStringAttribute(returnNode, "type", null);
      }

      // static="true" together with subclass matching adds no modifier and only logs a warning.
      // Otherwise the attribute adds STATIC or NONSTATIC.
      if (XMLUtil.hasAttribute(_methodNode, "static")) {
        boolean isStatic = XMLUtil.getBoolAttribute(_methodNode, "static");
        if (isStatic && inSubclassesMethod) {
          Logger.INSTANCE.warn("Matching in subclasses defined for static method " + sMethodName + "(...). Static modifier isn't taken into accout now.");
        } else {
          modelModifiers.add(isStatic ? ModelModifier.STATIC : ModelModifier.NONSTATIC);
        }
      }

      return new MatchedMethodPattern(sMethodName, parametersCount, inSubclassesMethod, parameterGeneralTypeNames,
          getModifiersArray(modelModifiers), returnTypeName);
    }

    private ModelModifier[] getModifiersArray(List<ModelModifier> modelModifiers) {
      // An empty list gives null, not an empty array.
      return modelModifiers.size() != 0 ? modelModifiers.toArray(new ModelModifier[modelModifiers.size()]) : null;
    }

    /**
     * Each element child of the Attributes node becomes one ModelAttribute. Without such a node
     * the result is ModelAttribute.EMPTY, and an XMLException during the lookup is logged and
     * treated as no node.
     */
    private ModelAttribute[] getModelAttributes(Node node) {
      Element attributesNode = null;
      try {
        attributesNode = XMLUtil.findNodeByName2(node, "Attributes");
      } catch (XMLException xmle) {
        Logger.INSTANCE.warn(xmle);
      }

      if (attributesNode == null) {
        return ModelAttribute.EMPTY;
      }

      Collection<ModelAttribute> attributes = new ArrayList<ModelAttribute>();

      for (Element attributeNode = XMLUtil.getFirstElementChild(attributesNode); attributeNode != null; attributeNode = XMLUtil
          .getNextElementSibling(attributeNode)) {
        attributes.add(getAttributeForNode(attributeNode));
      }

      return attributes.toArray(new ModelAttribute[attributes.size()]);
    }
  }
}
