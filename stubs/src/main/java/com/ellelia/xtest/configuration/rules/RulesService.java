// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules service that reads rule descriptions from the data files {@value #RULES_RESOURCE} found on
 * the classpath. Each non-comment line of such a file describes one rule:
 *
 * <pre>
 * &lt;rule id&gt; &lt;analyzer id&gt; &lt;implementation class&gt; [&lt;implementation class&gt; ...]
 * </pre>
 *
 * or one default parameter of a rule described on an earlier line of the same file, under the key
 * that a test configuration property overriding it has (the rule id, the separator, the name):
 *
 * <pre>
 * &lt;rule id&gt;.&lt;parameter name&gt;=&lt;value&gt;
 * </pre>
 *
 * The value is the rest of the line, trimmed, and may be empty. The body of a description holds one
 * "implementation" element per class, with the class name in its "class" attribute. Descriptions
 * keep the order of the files; a later description of an already known rule id, and its
 * parameters, are ignored.
 */
public class RulesService implements IRulesService {

  /** Classpath location of the rule description data files. */
  public static final String RULES_RESOURCE = "META-INF/xtest/rule-descriptions.txt"; //$NON-NLS-1$

  /** Separator between a rule id and the name of one of its parameters. */
  private static final char _SEPARATOR = '.';

  private static final String _IMPLEMENTATION_ELEMENT = "implementation"; //$NON-NLS-1$
  private static final String _CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$

  private Map<String, IRuleDescription> _descriptions = null;

  /**
   * The context is accepted as the host passes it; the descriptions do not depend on it.
   */
  public RulesService(IParasoftServiceContext context) {
    // descriptions are read on first use
  }

  public synchronized Collection<IRuleDescription> getRules(String sAnalyzerId) {
    if (_descriptions == null) {
      _descriptions = readDescriptions();
    }
    List<IRuleDescription> result = new ArrayList<>();
    for (IRuleDescription description : _descriptions.values()) {
      if (description.getAnalyzerId().equals(sAnalyzerId)) {
        result.add(description);
      }
    }
    return result;
  }

  private static Map<String, IRuleDescription> readDescriptions() {
    Map<String, IRuleDescription> descriptions = new LinkedHashMap<>();
    ClassLoader loader = RulesService.class.getClassLoader();
    try {
      Enumeration<URL> resources = loader.getResources(RULES_RESOURCE);
      while (resources.hasMoreElements()) {
        URL resource = resources.nextElement();
        try (InputStream in = resource.openStream()) {
          readDescriptions(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), descriptions);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read rule descriptions from " + RULES_RESOURCE, e); //$NON-NLS-1$
    }
    return descriptions;
  }

  private static void readDescriptions(BufferedReader reader, Map<String, IRuleDescription> descriptions)
      throws IOException {
    Map<String, Map<String, String>> parametersOfThisFile = new HashMap<>();
    String sLine;
    while ((sLine = reader.readLine()) != null) {
      sLine = sLine.trim();
      if (sLine.isEmpty() || sLine.startsWith("#")) { //$NON-NLS-1$
        continue;
      }
      int iEquals = sLine.indexOf('=');
      if (iEquals > 0 && !sLine.substring(0, iEquals).matches(".*\\s.*")) { //$NON-NLS-1$
        readDefaultParameter(sLine, iEquals, descriptions, parametersOfThisFile);
        continue;
      }
      String[] asFields = sLine.split("\\s+"); //$NON-NLS-1$
      if (asFields.length < 3) {
        throw new IOException("Rule description needs a rule id, an analyzer id and a class: " + sLine); //$NON-NLS-1$
      }
      if (descriptions.containsKey(asFields[0])) {
        continue;
      }
      List<IRuleDescriptionBody.Element> implementations = new ArrayList<>();
      for (int i = 2; i < asFields.length; i++) {
        implementations.add(new Element(
            Collections.singletonMap(_CLASS_ATTRIBUTE, asFields[i])));
      }
      Map<String, List<IRuleDescriptionBody.Element>> elements = new HashMap<>();
      elements.put(_IMPLEMENTATION_ELEMENT, Collections.unmodifiableList(implementations));
      Map<String, String> parameters = new HashMap<>();
      parametersOfThisFile.put(asFields[0], parameters);
      descriptions.put(asFields[0], new RuleDescription(asFields[0], asFields[1], new Body(elements),
          Collections.unmodifiableMap(parameters)));
    }
  }

  /**
   * Reads the line rule id, separator, parameter name, '=', value: a default parameter of a rule
   * described earlier in the same file. Parameters of a rule that an earlier file describes are
   * ignored with its description.
   */
  private static void readDefaultParameter(String sLine, int iEquals, Map<String, IRuleDescription> descriptions,
      Map<String, Map<String, String>> parametersOfThisFile) throws IOException {
    String sKey = sLine.substring(0, iEquals);
    int iSeparator = sKey.indexOf(_SEPARATOR);
    if (iSeparator <= 0 || iSeparator == sKey.length() - 1) {
      throw new IOException("Default parameter needs a rule id, '" + _SEPARATOR + "' and a name: " + sLine); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String sRuleId = sKey.substring(0, iSeparator);
    Map<String, String> parameters = parametersOfThisFile.get(sRuleId);
    if (parameters == null) {
      if (descriptions.containsKey(sRuleId)) {
        return;
      }
      throw new IOException("Default parameter of a rule not described before it: " + sLine); //$NON-NLS-1$
    }
    parameters.put(sKey.substring(iSeparator + 1), sLine.substring(iEquals + 1).trim());
  }

  private static final class RuleDescription implements IRuleDescription {

    private final String _sRuleId;
    private final String _sAnalyzerId;
    private final IRuleDescriptionBody _body;
    private final Map<String, String> _defaultParameters;

    RuleDescription(String sRuleId, String sAnalyzerId, IRuleDescriptionBody body,
        Map<String, String> defaultParameters) {
      _sRuleId = sRuleId;
      _sAnalyzerId = sAnalyzerId;
      _body = body;
      _defaultParameters = defaultParameters;
    }

    public String getRuleId() {
      return _sRuleId;
    }

    public String getAnalyzerId() {
      return _sAnalyzerId;
    }

    public char getSeparator() {
      return _SEPARATOR;
    }

    /**
     * The default parameters that the data file gives, by parameter name.
     */
    public Map<String, String> getDefaultParameters() {
      return _defaultParameters;
    }

    public IRuleDescriptionBody getBody() {
      return _body;
    }

    @Override
    public String toString() {
      return _sRuleId;
    }
  }

  private static final class Body implements IRuleDescriptionBody {

    private final Map<String, List<IRuleDescriptionBody.Element>> _elements;

    Body(Map<String, List<IRuleDescriptionBody.Element>> elements) {
      _elements = elements;
    }

    public List<IRuleDescriptionBody.Element> getElements(String sName) {
      return _elements.get(sName);
    }
  }

  private static final class Element implements IRuleDescriptionBody.Element {

    private final Map<String, String> _attributes;

    Element(Map<String, String> attributes) {
      _attributes = attributes;
    }

    public Map<String, String> getAttributes() {
      return _attributes;
    }
  }
}
