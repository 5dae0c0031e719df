/*
 * Rebuilds method control-flow graphs from JSON by walking it with a stack of JSON objects
 * inherited from the base reader. Each read method looks up a key in the object on top of the
 * stack, pushes nested objects while their content is read, and pops them afterwards. Graph
 * objects call back into these methods to read their own fields. Scopes, exception blocks,
 * expressions, control-flow elements and loop descriptors appear either inline, as an object
 * carrying an "id", or as a bare id for one read earlier. Five id-keyed maps resolve those
 * references and are emptied after each graph, so an id only has meaning inside one graph.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.element.AbstractControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.optimized.MethodCfg;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.common.util.json.BaseJsonReader;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonCfgReadProcessor extends BaseJsonReader implements ICfgReadProcessor {
  

  /**
   * One cache per kind of shared object, keyed by the "id" found in each inline JSON object;
   * filled as inline objects are met and emptied by clear() after every graph.
   */
  private Map<Integer, VariableVisibilityScope> _scopes;
  private Map<Integer, IExceptionBlock> _blocks;
  private Map<Integer, IExpression> _exprs;
  private Map<Integer, IControlFlowElement> _cfes;
  private Map<Integer, LoopDescriptor> _lopDescs;

  public JsonCfgReadProcessor(String sJson) {
    super(sJson);
    _scopes = new HashMap<Integer, VariableVisibilityScope>();
    _blocks = new HashMap<Integer, IExceptionBlock>();
    _exprs = new HashMap<Integer, IExpression>();
    _cfes = new HashMap<Integer, IControlFlowElement>();
    _lopDescs = new HashMap<Integer, LoopDescriptor>();
  }
  
  /**
   * Reads each element of the array under sId as one graph. The element object is pushed so the
   * graph's own reads see it, and caches are cleared after each graph, so an id in the second
   * graph never resolves to an object from the first. A missing key yields the shared empty array.
   */
  public IMethodCfg[] readMethodCfgArray(String sId) {
    JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      return MethodCfg.EMPTY;
    }
    List<MethodCfg> cfgs = new ArrayList<MethodCfg>();
    for (int i = 0; i < cfgArray.length(); i++) {
      JSONObject cfgObj = cfgArray.getJSONObject(i);
      _jsonObjectStack.push(cfgObj);
      MethodCfg cfg = new MethodCfg();
      cfg.readCfg(this);
      // Back-links are set only after readCfg returns, when every element of this graph has been
      // created.
      for (IControlFlowElement elem : cfg) {
        ((AbstractControlFlowElement) elem).setContainingGraph(cfg);
      }
      cfgs.add(cfg);
      _jsonObjectStack.pop();
      clear();
    }
    return cfgs.toArray(new MethodCfg[cfgs.size()]);
  }

  /**
   * Reads one graph from the object currently on top of the stack. It pushes nothing but pops at
   * the end, so the caller must have pushed the graph's object beforehand; the caches are cleared
   * afterwards as in readMethodCfgArray.
   */
  public IMethodCfg readCfg() {
    MethodCfg cfg = new MethodCfg();
    cfg.readCfg(this);
    for (IControlFlowElement elem : cfg) {
      ((AbstractControlFlowElement) elem).setContainingGraph(cfg);
    }
    _jsonObjectStack.pop();
    clear();
    return cfg;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TScope extends VariableVisibilityScope> TScope readScope(String sId) {
    // A scope field holds either an int, resolved from the cache (null if that id was never read),
    // or an inline object. getInt throwing JSONException is how the inline case is detected, not
    // an error; if the key holds no object either, null is returned.
    try {
      int id = currentObj().getInt(sId);
      return (TScope) _scopes.get(id);
    } catch (JSONException e) { // NOSONAR
      JSONObject cfgObj = currentObj().optJSONObject(sId);
      if (cfgObj == null) {
        return null;
      }
      _jsonObjectStack.push(cfgObj);
      // An inline object whose id is already cached is not read again; the cached instance is
      // returned.
      Integer id = readInt("id"); //$NON-NLS-1$
      VariableVisibilityScope scope = _scopes.get(id);
      if (scope == null) {
        // cache the new scope before reading its content,
        // so that references to it found while reading resolve to it
        scope = UJsonCfg.createNewScope(this);
        _scopes.put(id, scope);
        scope.readScope(this);
      }
      _jsonObjectStack.pop();
      return (TScope) scope;
    }
  }

  @Override
  public SwitchCase[] readSwitchCaseArray(String sId) {
    JSONArray caseArray = currentObj().optJSONArray(sId);
    if (caseArray == null) {
      return SwitchCase.EMPTY;
    }
    List<SwitchCase> cases = new ArrayList<SwitchCase>();
    for (int i = 0; i < caseArray.length(); i++) {
      JSONObject obj = caseArray.getJSONObject(i);
      _jsonObjectStack.push(obj);
      cases.add(new SwitchCase(this));
      _jsonObjectStack.pop();
    }
    return cases.toArray(new SwitchCase[cases.size()]);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TModelAtom extends IModelAtom> IModelId<TModelAtom> readModel(String sId) {
    String sModelId = readString(sId);
    if (sModelId == null) {
      return ModelIdFactory.getModelIdentifier((TModelAtom) null);
    }
    return (IModelId<TModelAtom>) ModelIdFactory.getModelIdentifier(sModelId);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TModelAtom extends IModelAtom> IModelId<TModelAtom>[] readModelArray(String sId, Class<TModelAtom> clazz) {
    JSONArray array = currentObj().optJSONArray(sId);
    if (array == null) {
      return (IModelId<TModelAtom>[]) ModelIdFactory.getArrayOfModelIdentifiers(UString.EMPTY);
    }
    // String ids are collected in array order and converted with a single factory call.
    String[] asModelIds = new String[array.length()];
    for (int i = 0; i < array.length(); i++) {
      asModelIds[i] = array.getString(i);
    }
    return (IModelId<TModelAtom>[]) ModelIdFactory.getArrayOfModelIdentifiers(asModelIds);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlock(String sId) {
    try {
      int id = currentObj().getInt(sId);
      return (TExceptionBlock) _blocks.get(id);
    } catch (JSONException e) { // NOSONAR
      return (TExceptionBlock) readBlockImpl(currentObj().optJSONObject(sId));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TExceptionBlock extends IExceptionBlock> TExceptionBlock[] readBlockArray(String sId,
                                                                                    Class<TExceptionBlock> clazz) {
    // Each element may independently be a reference or an inline block. The result has one slot
    // per JSON element, so an id not in the cache leaves null at that index; the array is built
    // from clazz so its runtime element type matches the caller's.
    JSONArray blocksArray = currentObj().optJSONArray(sId);
    if (blocksArray == null) {
      return (TExceptionBlock[]) Array.newInstance(clazz, 0);
    }
    TExceptionBlock[] blocks = (TExceptionBlock[]) Array.newInstance(clazz, blocksArray.length());
    for (int i = 0; i < blocksArray.length(); i++) {
      try {
        int id = blocksArray.getInt(i);
        blocks[i] = (TExceptionBlock) _blocks.get(id);
      } catch (JSONException e) { //NOSONAR it is not an exceptional situation
        blocks[i] = (TExceptionBlock) readBlockImpl(blocksArray.getJSONObject(i));
      }
    }
    return blocks;
  }

  @SuppressWarnings("unchecked")
  private <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlockImpl(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    
    _jsonObjectStack.push(obj);
    Integer id = readInt("id");
    IExceptionBlock block = _blocks.get(id);
    if (block == null) {
      block = UJsonCfg.createNewBlock(this);
      _blocks.put(id, block);
      block.readCfg(this);
    }
    _jsonObjectStack.pop();
    return (TExceptionBlock) block;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFE(String sId) {
    try {
      int id = currentObj().getInt(sId);
      return (TControlFlowElement) _cfes.get(id);
    } catch (JSONException e) { // NOSONAR
      return (TControlFlowElement) readCFEImpl(currentObj().optJSONObject(sId));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEArray(String sId,
                                                                                              Class<TControlFlowElement> clazz) {
    // Mirrors readBlockArray: one slot per JSON element, each either a cached reference or an
    // inline object.
    JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      return (TControlFlowElement[]) Array.newInstance(clazz, 0);
    }
    TControlFlowElement[] cfes = (TControlFlowElement[]) Array.newInstance(clazz, cfgArray.length());
    for (int i = 0; i < cfgArray.length(); i++) {
      try {
        int id = cfgArray.getInt(i);
        cfes[i] = (TControlFlowElement) _cfes.get(id);
      } catch (JSONException e) { // NOSONAR
        cfes[i] = (TControlFlowElement) readCFEImpl(cfgArray.getJSONObject(i));
      }
    }
    return cfes;
  }

  @SuppressWarnings("unchecked")
  private <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFEImpl(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    
    _jsonObjectStack.push(obj);
    Integer id = readInt("id");
    IControlFlowElement block = _cfes.get(id);
    if (block == null) {
      block = UJsonCfg.createNewCFE(this);
      _cfes.put(id, block);
    }
    _jsonObjectStack.pop();
    
    return (TControlFlowElement) block;
  }

  @Override
  public IControlFlowElement[] readCFEObjArray(String sId) {
    JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      return (IControlFlowElement[]) Array.newInstance(IControlFlowElement.class, 0);
    }
    List<IControlFlowElement> cfes = new ArrayList<IControlFlowElement>();
    for (int i = 0; i < cfgArray.length(); i++) {
      JSONObject o = cfgArray.getJSONObject(i);
      IControlFlowElement elem = readCFEImpl(o);
      if (elem != null) {
        _jsonObjectStack.push(o);
        elem.readControlFlowElement(this);
        _jsonObjectStack.pop();
        cfes.add(elem);
      }
    }
    return cfes.toArray(new IControlFlowElement[cfes.size()]);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TExpression extends IExpression> TExpression readExpression(String sId) {
    try {
      int id = currentObj().getInt(sId);
      return (TExpression) _exprs.get(id);
    } catch (JSONException e) { // NOSONAR
      return (TExpression) readExpressionImpl(currentObj().optJSONObject(sId));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TExpression extends IExpression> TExpression[] readExpressionArray(String sId, Class<TExpression> clazz) {
    JSONArray exprArray = currentObj().optJSONArray(sId);
    if (exprArray == null) {
      return (TExpression[]) Array.newInstance(clazz, 0);
    }
    TExpression[] exprs = (TExpression[]) Array.newInstance(clazz, exprArray.length());
    for (int i = 0; i < exprArray.length(); i++) {
      try {
        int id = exprArray.getInt(i);
        exprs[i] = (TExpression) _exprs.get(id);
      } catch (JSONException e) { // NOSONAR
        exprs[i] = (TExpression) readExpressionImpl(exprArray.getJSONObject(i));
      }
    }
    return exprs;
  }

  @SuppressWarnings("unchecked")
  private <TExpression extends IExpression> TExpression readExpressionImpl(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    
    _jsonObjectStack.push(obj);
    Integer id = readInt("id");
    IExpression expr = _exprs.get(id);
    if (expr == null) {
      expr = UJsonCfg.createNewExpression(this);
      _exprs.put(id, expr);
    }
    _jsonObjectStack.pop();
    
    return (TExpression) expr;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TExpression extends IExpression> Map<Integer, TExpression> readIntExprMap(String sId, Class<TExpression> clazz) {
    // The map is stored as an array of {key, value} objects. Each value goes through
    // readExpression, so it may be an id or an inline expression, and a repeated key overwrites
    // the earlier entry. A missing key yields an empty, modifiable map.
    Map<Integer, TExpression> map = new HashMap<Integer, TExpression>();
    
    JSONArray cfgArray = currentObj().optJSONArray(sId);
    if (cfgArray == null) {
      return map;
    }
    for (int i = 0; i < cfgArray.length(); i++) {
      _jsonObjectStack.push(cfgArray.getJSONObject(i));
      int key = readInt("key"); //$NON-NLS-1$
      TExpression value = readExpression("value"); //$NON-NLS-1$
      map.put(key, value);
      _jsonObjectStack.pop();
    }
    return map;
  }

  @Override
  public SourceLocation readSourceLocation(String sId) {
    String sSrc = readString(sId);
    if (sSrc == null) {
      return null;
    }
    String[] asSourceLoc = sSrc.split("#", 6); //$NON-NLS-1$
    if (asSourceLoc.length == 6) {
      try {
        int startLine = Integer.parseInt(asSourceLoc[0]);
        int startLineOffset = Integer.parseInt(asSourceLoc[1]);
        int endLine = Integer.parseInt(asSourceLoc[2]);
        int endLineOffset = Integer.parseInt(asSourceLoc[3]);
        String sEncoding = "".equals(asSourceLoc[4]) ? null //$NON-NLS-1$
            : GlobalObjectPools.INSTANCE.strings().get(asSourceLoc[4]);
        // The stored path is mapped back through PathMapper, and both the encoding string and the
        // File are drawn from the shared object pools.
        String sFile = PathMapper.getInstance().recoverPath(asSourceLoc[5]);
        return new SourceLocation(GlobalObjectPools.INSTANCE.files().get(new File(sFile)),
                                  sEncoding,
                                  startLine,
                                  startLineOffset,
                                  endLine,
                                  endLineOffset);
      } catch (Exception e) {
        // After logging, control falls through to the warning below, so a malformed number and a
        // wrong field count both end in the same warning and a null result.
        Logger.INSTANCE.error(e);
      }
    }
    Logger.INSTANCE.warn("Could not decode source location from the json string: " + sSrc);
    return null;
  }

  @Override
  public LoopDescriptor readLoopDescriptor(String sId) {
    // An int is a reference to a descriptor read earlier; any other value must be an inline
    // object.
    try {
      int id = currentObj().getInt(sId);
      return _lopDescs.get(id);
    } catch (JSONException e) { // NOSONAR
      return readLoopDescriptorImpl(sId);
    }
  }

  /**
   * Unlike the other inline readers it does not look up the id first: every inline object yields a
   * new descriptor, replacing any cached one with the same id. The descriptor is cached before its
   * content is read so references inside it resolve to it.
   */
  private LoopDescriptor readLoopDescriptorImpl(String sId) {
    JSONObject cfgObj = currentObj().optJSONObject(sId);
    if (cfgObj == null) {
      return null;
    }
    _jsonObjectStack.push(cfgObj);
    Integer id = readInt("id");
    LoopDescriptor loopDescriptor = new LoopDescriptor(null);
    _lopDescs.put(id, loopDescriptor);
    loopDescriptor.readLoopDescriptor(this);
    _jsonObjectStack.pop();
    return loopDescriptor;
  }


  /**
   * Empties all five caches; called after each graph so ids from one graph cannot resolve in the
   * next.
   */
  private void clear() {
    _blocks.clear();
    _cfes.clear();
    _exprs.clear();
    _scopes.clear();
    _lopDescs.clear();
  }
}
