/*
 * Serialises control-flow graphs to JSON by acting as the callback processor that graph objects
 * call while walking themselves, each call emitting a key and value through the inherited JSON
 * builder. Expressions, scopes, exception blocks and loop descriptors are written in full the
 * first time they are met and as their id string afterwards; ids count up from 1 per kind and per
 * graph. Control-flow elements take their id from their index in their own graph, and a set
 * records which ones already have a reference stub in the output. clear() resets all of this after
 * each graph, matching the per-graph ids the reader expects.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JsonCfgWriter extends BaseJsonCfgWriter implements ICfgProcessor {
  
  /**
   * Maps each shared object to the id it got when first written; the map's size sets the next id.
   */
  private final Map<IExpression, Integer> _expr2id;
  private final Map<VariableVisibilityScope, Integer> _scope2id;
  private final Map<IExceptionBlock, Integer> _block2id;
  private final Map<LoopDescriptor, Integer> _lopDesc2id;
  /**
   * Elements that already have a {kind, id} stub in the output; later references print only the
   * id.
   */
  private final Set<IControlFlowElement> _cfes;
  /**
   * Receives every model referenced by a written model id.
   */
  private final ILanguageElementProcessor _languageElementProcessor;

  public JsonCfgWriter(ILanguageElementProcessor languageElementProcessor) {
    _expr2id = new HashMap<IExpression, Integer>();
    _scope2id = new HashMap<VariableVisibilityScope, Integer>();
    _block2id = new HashMap<IExceptionBlock, Integer>();
    _lopDesc2id = new HashMap<LoopDescriptor, Integer>();
    _cfes = new HashSet<IControlFlowElement>();
    _languageElementProcessor = languageElementProcessor;
  }

  /**
   * Writes all graphs for one input file. The language processor is started with the file's
   * absolute path, each graph becomes one JSON object, and the id tables are cleared between
   * graphs so each graph's ids start again at 1. The meter is stopped in the finally block even
   * when writing throws.
   */
  public void writeCfgs(ICfg[] aCfgs, IFileTestableInput input, Writer writer) {
    _WRITE_CFGS.start();
    try {
      _languageElementProcessor.startLanguageElementsProcessing(input.getFileLocation().getAbsolutePath());
      startCfgs(input, writer);
      for (int i = 0; i < aCfgs.length; i++) {
        _json.object();
        aCfgs[i].processCfg(this);
        _json.endObject();
        clear();
      }
      endCfgs();
      _languageElementProcessor.endLanguageElementsProcessing();
    } finally {
      _WRITE_CFGS.stop();
    }
  }

  /**
   * Writes one graph as the whole document; the id tables are cleared before the document is
   * closed.
   */
  public void writeCfg(ICfg cfg, Writer writer) {
    _WRITE_CFG.start();
    try {
      start(writer);
      cfg.processCfg(this);
      clear();
      end();
    } finally {
      _WRITE_CFG.stop();
    }
  }

  @Override
  public void processBlockArray(IExceptionBlock[] aBlocks, String sName) {
    // An empty array writes nothing, not even its key. Each block is passed with a null name so it
    // is written as an array element, not as a keyed field; the other array writers below follow
    // the same pattern.
    if (UArrays.isEmpty(aBlocks)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (IExceptionBlock block : aBlocks) {
      processBlock(block, null);
    }
    _json.endArray();
  }

  @Override
  public void processSwitchCaseArray(SwitchCase[] aSwitches, String sName) {
    if (UArrays.isEmpty(aSwitches)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (SwitchCase swcase : aSwitches) {
      processSwitchCase(swcase);
    }
    _json.endArray();
  }

  @Override
  public void processExprArray(IExpression[] aExprs, String sName) {
    if (UArrays.isEmpty(aExprs)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (IExpression expr : aExprs) {
      processExpr(expr, null);
    }
    _json.endArray();
  }

  @Override
  public void processModelIdArray(IModelId<? extends IModelAtom>[] aAtoms, String sName) {
    if (UArrays.isEmpty(aAtoms)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (IModelId<? extends IModelAtom> atom : aAtoms) {
      processModelId(atom, null);
    }
    _json.endArray();
  }

  @Override
  public void processModelId(IModelId<? extends IModelAtom> atom, String sName) {
    if (atom == null) {
      return;
    }
    // Writes the model's id string, then hands the model to the language element processor.
    processString(atom.getId(), sName);
    _languageElementProcessor.processModel(atom.getModel());
  }

  @Override
  public void processCfe(IControlFlowElement cfe, String sName) {
    if (cfe == null) {
      return;
    }
    processKey(sName);
    _json.object();
    _json.key("kind").value(UJsonCfg.getCFEKind(cfe));
    processInt(getCfeId(cfe), "id");
    cfe.processControlFlowElement(this);
    _json.endObject();
  }

  @Override
  public void processCfeArray(IControlFlowElement[] aCfes, String sName) {
    if (aCfes == null || UArrays.isEmpty(aCfes)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (int i = 0; i < aCfes.length; i++) {
      processCfe(aCfes[i], null);
    }
    _json.endArray();
  }

  private void writeCfeId(IControlFlowElement cfe) {
    // The first reference to an element writes a stub object with only kind and id; later ones
    // write the id as a string. Example: an element at index 4 referenced twice writes an object
    // with "id" 4, then "4".
    int cfeId = getCfeId(cfe);
    if (_cfes.contains(cfe)) {
      _json.value(String.valueOf(cfeId));
      return;
    }
    _cfes.add(cfe);
    _json.object();
    _json.key("kind").value(UJsonCfg.getCFEKind(cfe)); //$NON-NLS-1$
    processInt(getCfeId(cfe), "id");
    _json.endObject();
  }

  @Override
  public void processCfeId(IControlFlowElement cfe, String sName) {
    if (cfe == null) {
      return;
    }
    processKey(sName);
    writeCfeId(cfe);
  }

  @Override
  public void processCfeIdArray(IControlFlowElement[] aCfes, String sName) {
    if (UArrays.isEmpty(aCfes)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (IControlFlowElement cfe : aCfes) {
      writeCfeId(cfe);
    }
    _json.endArray();
  }

  @Override
  public void processSwitchCase(SwitchCase swcase) {
    if (swcase == null) {
      return;
    }
    _json.object();
    swcase.processSwitchCase(this);
    _json.endObject();
  }

  @Override
  public void processExpr(IExpression expr, String sName) {
    if (expr == null) {
      return;
    }
    processKey(sName);
    // The id is registered before the expression writes its fields, so an expression reached again
    // while it is being written emits its id instead of recursing. Two new expressions get ids 1
    // and 2, since each id is the map size plus one.
    Integer id = _expr2id.get(expr);
    if (id != null) {
      _json.value(String.valueOf(id));
    } else {
      _json.object();
      id = _expr2id.size() + 1;
      _expr2id.put(expr, id);
      _json.key("kind").value(UJsonCfg.getExprKind(expr)); //$NON-NLS-1$
      processInt(id, "id");
      expr.processExpression(this);
      _json.endObject();
    }
  }

  @Override
  public void processBlock(IExceptionBlock block, String sName) {
    if (block == null) {
      return;
    }
    processKey(sName);
    // Same first-full-then-id scheme as processExpr, with its own id sequence.
    Integer id = _block2id.get(block);
    if (id != null) {
      _json.value(String.valueOf(id));
    } else {
      _json.object();
      id = _block2id.size() + 1;
      _block2id.put(block, id);
      _json.key("kind").value(UJsonCfg.getBlockKind(block)); //$NON-NLS-1$
      processInt(id, "id");
      block.processCfg(this);
      _json.endObject();
    }
  }

  @Override
  public void processScope(VariableVisibilityScope scope, String sName) {
    if (scope == null) {
      return;
    }
    processKey(sName);
    // Same first-full-then-id scheme as processExpr, with its own id sequence.
    Integer id = _scope2id.get(scope);
    if (id != null) {
      _json.value(String.valueOf(id));
    } else {
      _json.object();
      id = _scope2id.size() + 1;
      _scope2id.put(scope, id);
      _json.key("kind").value(UJsonCfg.getScopeKind(scope)); //$NON-NLS-1$
      processInt(id, "id");
      scope.processScope(this);
      _json.endObject();
    }
  }

  @Override
  public void processLoopDescriptor(LoopDescriptor loopDescriptor, String sKey) {
    if (loopDescriptor == null) {
      return;
    }
    processKey(sKey);
    // Same scheme as processExpr but without a "kind" key; the reader builds every inline
    // descriptor as a plain LoopDescriptor.
    Integer id = _lopDesc2id.get(loopDescriptor);
    if (id != null) {
      _json.value(String.valueOf(id));
    } else {
      _json.object();
      id = _lopDesc2id.size() + 1;
      processInt(id, "id"); //$NON-NLS-1$
      _lopDesc2id.put(loopDescriptor, id);
      loopDescriptor.processLoopDescriptor(this);
      _json.endObject();
    }
  }

  @Override
  public void processIntExprMap(Map<Integer, ? extends IExpression> map, String sName) {
    // Each entry becomes a {key, value} object: the key is written as the integer's string and the
    // value through processExpr, so a repeated expression appears as its id. Entries follow the
    // map's iteration order.
    if (UCollections.isEmptyMap(map)) {
      return;
    }
    processKey(sName);
    _json.array();
    for (Map.Entry<Integer, ? extends IExpression> entry : map.entrySet()) {
      _json.object();
      _json.key("key");
      _json.value(entry.getKey().toString());
      processExpr(entry.getValue(), "value");
      _json.endObject();
    }
    _json.endArray();
  }

  @Override
  public void processSourceLocation(SourceLocation sourceLocation, String sName) {
    if (sourceLocation == null) {
      return;
    }
    // Encodes the location as six '#'-separated fields, start line, start offset, end line, end
    // offset, encoding (empty when null) and path, in the order readSourceLocation splits them.
    // The path goes last so a '#' inside it survives, and is first passed through PathMapper.
    processKey(sName);
    
    String sPath = sourceLocation.getFile().getAbsolutePath();
    String sEncoding = sourceLocation.getEncoding();
    
    StringBuilder sbResult = new StringBuilder();
    sbResult.append(sourceLocation.getStartLine()).append("#");
    sbResult.append(sourceLocation.getStartLineOffset()).append("#");
    sbResult.append(sourceLocation.getEndLine()).append("#");
    sbResult.append(sourceLocation.getEndLineOffset()).append("#");
    sbResult.append(sEncoding != null ? sEncoding : "").append("#");   //$NON-NLS-1$
    sbResult.append(PathMapper.getInstance().unifyPath(sPath));
    _json.value(sbResult.toString());
  }

  /**
   * Element ids are positions in the element's own graph, so repeated references agree without a
   * table of their own.
   */
  private int getCfeId(IControlFlowElement cfe) {
    return cfe.getCfg().getCfeIndex(cfe);
  }

  /**
   * Resets all id tables and the stub set; called after each graph so ids restart at 1.
   */
  private void clear() {
    _block2id.clear();
    _expr2id.clear();
    _scope2id.clear();
    _cfes.clear();
    _lopDesc2id.clear();
  }

  /**
   * Profiler meters timing the two public write entry points.
   */
  private final static PerformanceMeter _WRITE_CFGS = UProfiler.getMeter("JsonCfgWriter.writeCfgs()");
  private final static PerformanceMeter _WRITE_CFG = UProfiler.getMeter("JsonCfgWriter.writeCfg()");

}
