/*
 * Deserializes compact control flow graphs from JSON text, in the layout that JsonCompactCfgWriter
 * produces. readCfgs walks an array of graph objects, and readCfg pulls the scalar fields and
 * nested sets of each one through per-kind helpers. Each nested object is pushed onto the
 * inherited _jsonObjectStack before its fields are read and popped afterwards, so keyed reads work
 * on the object being decoded and then fall back to its parent. Constant values are decoded by
 * handing this reader to UJsonCfg, which calls back into the ICfgReadProcessor methods; of those
 * overrides, only readModel is supported and the rest throw.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactConstantVariable;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactFinalField;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactThrowStatement;
import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.json.UJsonCfg;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactCfg;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactConstantVariable;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactExceptionBlock;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactFinalField;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactThrowStatement;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.json.BaseJsonReader;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JsonCompactCfgReader extends BaseJsonReader implements ICfgReadProcessor {
	
	// Profiler info
	private static final PerformanceMeter	_READ_CFGS	= UProfiler.getMeter("JsonCompactCfgReader.readCfgs()");
	private static final PerformanceMeter	_READ_ID	= UProfiler.getMeter("JsonCompactCfgReader.readId()");

	public JsonCompactCfgReader(String sJson) {
		super(sJson);
	}
	/**
	 * Returns one graph per element of the array under sKey, in array order. A missing key yields
	 * ICompactCfg.EMPTY rather than null. The meter is stopped in finally, so it closes even when
	 * parsing throws.
	 */
	public ICompactCfg[] readCfgs(String sKey) {
		_READ_CFGS.start();
		try {
			JSONArray cfgArray = currentObj().optJSONArray(sKey);
			if (cfgArray == null) {
				return ICompactCfg.EMPTY;
			}
			ICompactCfg[] result = new ICompactCfg[cfgArray.length()];
			for (int i = 0; i < cfgArray.length(); i++) {
				JSONObject cfgObj = cfgArray.getJSONObject(i);
				// Pushing makes this element the object that readCfg's keyed reads see; the pop
				// restores the enclosing object before the next element.
				_jsonObjectStack.push(cfgObj);			
				result[i] = readCfg();
				_jsonObjectStack.pop();
			}
			return result;
		} finally {
			_READ_CFGS.stop();
		}
	}
	
	/**
	 * Reads one graph from the current object, so the caller must push the graph object first. Key
	 * names match those written by processCompactCfg in the writer.
	 */
	public ICompactCfg readCfg() {
		String sMethodIdentifier = readString("methodId");
		String sCfgVersion = readString("cfgVersion");
		int noOfElements = readInt("noOfElements");
		String sMethodUniqueId = readString("methodUniqueId");
		// The writer stores paths unified by PathMapper.unifyPath, and recoverPath maps them back
		// to a local absolute path.
		String sAbsolutePath = PathMapper.getInstance().recoverPath(readString("absolutePath"));		
		Integer sStartLine = readInt("startLine");
		Set<ICompactMethodCall> methodCalls = readMethodCallSet("calls");		
		Set<Pair<Integer,Integer>> edges = readEdges("edges");
		Set<ICompactThrowStatement> throwStatements = readThrowStatements("throwStmts");
		Set<ICompactFinalField> finalFields = readFinalsSet("finals");
		Set<ICompactConstantVariable> definedConstVariables = readGlobalConstsSet("consts");
		Set<String> usedGlobalsIds = readStringSet("usedGlobals");
		Set<ICompactExceptionBlock> exceptionBlocks = readExceptionBlocks("excBlocks");		
		
		ICompactCfg cfg = new CompactCfg(sMethodIdentifier, sCfgVersion, noOfElements, sMethodUniqueId, 
			sAbsolutePath, sStartLine, methodCalls, edges, throwStatements, finalFields, definedConstVariables, usedGlobalsIds, exceptionBlocks);

		// Back-references can only be set after construction, because the graph object needs the
		// finished sets. Afterwards, each call and throw statement points to the graph that owns
		// it.
		for (ICompactMethodCall call : methodCalls) {
			call.setCompactCfg(cfg);
		}
		for (ICompactThrowStatement statement : throwStatements) {
			statement.setCompactCfg(cfg);
		}		
		return cfg;
	}
	
	/**
	 * This is the pattern shared by the set readers here. An absent key gives an empty HashSet;
	 * otherwise a LinkedHashSet keeps array order, and an element equal to an earlier one does not
	 * add a second entry.
	 */
	private Set<ICompactConstantVariable> readGlobalConstsSet(String sId) {
		JSONArray cfgArray = currentObj().optJSONArray(sId);
		if (cfgArray == null) {
			return new HashSet<ICompactConstantVariable>();
		}
		Set<ICompactConstantVariable> result = new LinkedHashSet<ICompactConstantVariable>();
		for (int i = 0; i < cfgArray.length(); i++) {
			_jsonObjectStack.push(cfgArray.getJSONObject(i));
			result.add(readGlobalConst());
			_jsonObjectStack.pop();
 		}
		return result;
	}
	
	private Set<ICompactMethodCall> readMethodCallSet(String sId) {
		JSONArray cfgArray = currentObj().optJSONArray(sId);
		if (cfgArray == null) {
			return new HashSet<ICompactMethodCall>();
		}
		Set<ICompactMethodCall> result = new LinkedHashSet<ICompactMethodCall>();
		for (int i = 0; i < cfgArray.length(); i++) {
			_jsonObjectStack.push(cfgArray.getJSONObject(i));
			result.add(readMethodCall());
			_jsonObjectStack.pop();
 		}
		return result;		
	}
	
	/**
	 * Edges arrive as a flat int array of source and target pairs; for example, [0, 1, 1, 3]
	 * becomes (0,1) and (1,3). The array must have even length, or the i+1 access goes out of
	 * bounds.
	 */
	private Set<Pair<Integer, Integer>> readEdges(String sId) {
		int[] aEdges = readIntArray(sId);
		Set<Pair<Integer, Integer>> edges = new LinkedHashSet<Pair<Integer, Integer>>();
		for (int i = 0; i < aEdges.length; i+=2) {
			edges.add(new Pair<Integer, Integer>(aEdges[i], aEdges[i+1]));
		}
		return edges;			
	}
	
	private Set<ICompactThrowStatement> readThrowStatements(String sId) {
		JSONArray cfgArray = currentObj().optJSONArray(sId);
		if (cfgArray == null) {
			return new HashSet<ICompactThrowStatement>();
		}
		Set<ICompactThrowStatement> result = new LinkedHashSet<ICompactThrowStatement>();
		for (int i = 0; i < cfgArray.length(); i++) {
			_jsonObjectStack.push(cfgArray.getJSONObject(i));
			result.add(readThrowStatement());
			_jsonObjectStack.pop();
 		}
		return result;		
	}
	
	private Set<ICompactFinalField> readFinalsSet(String sId) {
		JSONArray cfgArray = currentObj().optJSONArray(sId);
		if (cfgArray == null) {
			return new HashSet<ICompactFinalField>();
		}
		Set<ICompactFinalField> result = new LinkedHashSet<ICompactFinalField>();
		for (int i = 0; i < cfgArray.length(); i++) {
			_jsonObjectStack.push(cfgArray.getJSONObject(i));
			result.add(readFinalField());
			_jsonObjectStack.pop();
 		}
		return result;	
	}
	
	private Set<ICompactExceptionBlock> readExceptionBlocks(String sId) {
		JSONArray array = currentObj().optJSONArray(sId);
		if (array == null) {
			return new HashSet<>();
		}
		Set<ICompactExceptionBlock> result = new LinkedHashSet<>();
		for (int i = 0; i < array.length(); i++) {
			_jsonObjectStack.push(array.getJSONObject(i));
			result.add(readExceptionBlock());
			_jsonObjectStack.pop();
 		}
		return result;			
	}
	
	private ICompactExceptionBlock readExceptionBlock() {
		int id = readInt("id");
		int containingBlockId = readInt("blockId");
		// Block type is stored as the enum ordinal, so reordering the BlockType constants changes
		// the meaning of stored data. An ordinal outside values() throws
		// ArrayIndexOutOfBoundsException.
		ICompactExceptionBlock.BlockType blockType = ICompactExceptionBlock.BlockType.values()[readInt("blockType")];		
		Set<Integer> catchBlocksIds = readIntSet("catchBlocksIds");
		boolean bIsCatchAll = readBoolean("isCatchAll");
		String[] sCaughtTypes = readStringArray("caughtTypeId");
		return new CompactExceptionBlock(id, containingBlockId, blockType,catchBlocksIds, bIsCatchAll, sCaughtTypes);
	}
	
	/**
	 * The constant's value is null when the 'value' key is absent or decodes to something other
	 * than a Constant.
	 */
	private ICompactConstantVariable readGlobalConst() {
		String sId = readString("id");
		Constant value = readValue("value");
		return new CompactConstantVariable(sId, value);
	}
	
	private ICompactFinalField readFinalField() {
		String sId = readString("id");
		String sTypeId = readString("type");
		Value value = readValue("value");
		boolean isCreatedOnlyByConstructor = readBoolean("isCreatedOnlyByConstructor");
		return new CompactFinalField(sId, sTypeId, value, isCreatedOnlyByConstructor);
	}
	
	private ICompactMethodCall readMethodCall() {
		int index = readInt("id");
		long flags = readLong("flags");
		String sBinaryTargetMethod = readString("binTargetMethod");
		String sSourceTargetMethod = readString("souTargetMethod");
		// The writer omits souTargetMethod when it equals the binary target, so an absent source
		// target means the two are the same and the binary id is copied.
		if (sSourceTargetMethod == null) {
			sSourceTargetMethod = sBinaryTargetMethod;
		}
		String sTargetObjectType = readString("targetObjType");		
		int containingBlockId =  readInt("blockId");
		return new CompactMethodCall(index, flags, sBinaryTargetMethod, 
				sSourceTargetMethod, sTargetObjectType, containingBlockId);
	}	
	
	private ICompactThrowStatement readThrowStatement() {
		int index = readInt("id");
		String sThrownTypeId = readString("type");
		int containingBlockId = readInt("blockId");		
		return new CompactThrowStatement(index, sThrownTypeId, containingBlockId);
	}
	
	/**
	 * Returns null when the key is absent or the decoded expression is not a Constant.
	 * UJsonCfg.createNewExpression reads the pushed object through this reader's callbacks, so it
	 * must run between the push and the pop.
	 */
	private Constant readValue(String sKey) {
		JSONObject obj = currentObj().optJSONObject(sKey);
		if (obj == null) {
			return null;
		}
		_jsonObjectStack.push(obj);
		IExpression expr =  UJsonCfg.createNewExpression(this);
		_jsonObjectStack.pop();		
		
		if (expr instanceof Constant) {
			return (Constant)expr;
		}		
		return null;
	}
	
	/**
	 * Callbacks not needed for compact constants throw here, so an expression whose decoding asks
	 * for any of them fails with UnsupportedOperationException.
	 */
	@Override
	public <TScope extends VariableVisibilityScope> TScope readScope(String sId) {
		throw new UnsupportedOperationException();
	}
	@Override
	public SwitchCase[] readSwitchCaseArray(String sId) {
		throw new UnsupportedOperationException();
	}
	@SuppressWarnings("unchecked")
	@Override
	public <TModelAtom extends IModelAtom> IModelId<TModelAtom> readModel(String sId) {
		// A missing id becomes the identifier for a null atom. The IModelAtom cast makes the call
		// pick the atom overload of getModelIdentifier instead of the String one used below.
		String sModelId = readString(sId);
		if (sModelId == null){
			return (IModelId<TModelAtom>) ModelIdFactory.getModelIdentifier((IModelAtom)null);
		}		
		return (IModelId<TModelAtom>) ModelIdFactory.getModelIdentifier(sModelId);   
	}	
	@Override
	public <TModelAtom extends IModelAtom> IModelId<TModelAtom>[] readModelArray(String sId,
		Class<TModelAtom> clazz) {
		throw new UnsupportedOperationException();
	}  
	@Override
	public <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlock(String sId) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TExceptionBlock extends IExceptionBlock> TExceptionBlock[] readBlockArray(
		String sId, Class<TExceptionBlock> clazz) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFE(String sId) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEArray(
		String sId, Class<TControlFlowElement> clazz) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEObjArray(
		String sId) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TExpression extends IExpression> TExpression readExpression(String sId) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TExpression extends IExpression> TExpression[] readExpressionArray(
		String sId, Class<TExpression> clazz) {
		throw new UnsupportedOperationException();
	}
	@Override
	public <TExpression extends IExpression> Map<Integer, TExpression> readIntExprMap(
		String sId, Class<TExpression> clazz) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SourceLocation readSourceLocation(String sId) {
		throw new UnsupportedOperationException();
	}
	@Override
	public LoopDescriptor readLoopDescriptor(String sId) {
		throw new UnsupportedOperationException();
	}
}
