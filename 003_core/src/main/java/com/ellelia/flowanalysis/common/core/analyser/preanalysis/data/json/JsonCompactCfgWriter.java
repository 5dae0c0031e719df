/*
 * Serializes compact control flow graphs to JSON in the layout that JsonCompactCfgReader expects.
 * writeCfgs emits several graph objects inside an enclosing structure, and writeCfg emits a single
 * graph. Both go through processCompactCfg, which writes the scalar fields and then each nested
 * collection through per-kind helpers on the inherited _json builder. Empty collections are left
 * out entirely, and the reader turns a missing key into an empty set. Values are written as an
 * object tagged with a kind, and the value itself fills in the body by calling back into this
 * ICfgProcessor; processModelId is the only one of those overrides that writes output, and the
 * others throw.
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
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.json.BaseJsonCfgWriter;
import com.ellelia.flowanalysis.common.cfg.processor.json.UJsonCfg;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class JsonCompactCfgWriter extends BaseJsonCfgWriter implements ICfgProcessor {
	
	// Profiler info
	private static final PerformanceMeter _WRITE_CFGS = UProfiler.getMeter("JsonCompactCfgWriter.writeCfgs()");
	private static final PerformanceMeter _WRITE_CFG = UProfiler.getMeter("JsonCompactCfgWriter.writeCfg()");
	
	/**
	 * startCfgs opens the enclosing output and endCfgs closes it. Each graph sits in its own
	 * object between them, matching the per-element walk in readCfgs. The meter stops in finally
	 * even when writing throws.
	 */
	public void writeCfgs(ICompactCfg[] compactCfgs, IFileTestableInput input, Writer writer) {
		_WRITE_CFGS.start();
		try {
			startCfgs(input, writer);
			for (ICompactCfg compactCfg : compactCfgs) {
				_json.object();
				processCompactCfg(compactCfg);
				_json.endObject();
			}
			endCfgs();
		} finally {
			_WRITE_CFGS.stop();
		}
	}
	
	/**
	 * Writes a single graph's fields between start(writer) and end(), with the same key layout as
	 * each element in writeCfgs.
	 */
	public void writeCfg(ICompactCfg compactCfg, Writer writer) {
		_WRITE_CFG.start();
		try {
			start(writer);
			processCompactCfg(compactCfg);
			end();		
		} finally {
			_WRITE_CFG.stop();
		}
	}
	
	/**
	 * Key names must match readCfg, so renaming a key on one side means renaming it on the other.
	 * The path goes through PathMapper.unifyPath so that readCfg can undo it with recoverPath.
	 */
	private void processCompactCfg(ICompactCfg compactCfg) {
		processString(compactCfg.getMethodIdentifier(), "methodId");
		processString(compactCfg.getVersion(), "cfgVersion");
		processInt(compactCfg.getNoOfElements(), "noOfElements");
		processString(compactCfg.getMethodUniqueId(), "methodUniqueId");
		processString(PathMapper.getInstance().unifyPath(compactCfg.getAbsolutePath()), "absolutePath");
		processInt(compactCfg.getStartLine(), "startLine");
		processMethodCallCollection(compactCfg.getMethodCalls(), "calls");
		processEdges(compactCfg.getEdges(), "edges");
		processThrowStatementsCollection(compactCfg.getThrowStatements(), "throwStmts");
		processFinalsCollection(compactCfg.getFinalFields(), "finals");
		processGlobalConstsCollection(compactCfg.getDefinedConstVariables(), "consts");
		processStringCollection(compactCfg.getUsedGlobalsIds(), "usedGlobals");
		processExceptionBlocks(compactCfg.getExceptionBlocks(), "excBlocks");		
	}
	
	private void processMethodCallCollection(Collection<ICompactMethodCall> values, String sKey) {
		// An empty collection writes no key at all; the reader's optJSONArray then returns null,
		// which it turns into an empty set.
		if (UCollections.isEmpty(values)) {
			return;
		}
		processKey(sKey);
		_json.array();
		for (ICompactMethodCall call : values) {
			processMethodCall(call);
		}
		_json.endArray();
	}
	
	/**
	 * Each edge is flattened into two bare ints; for example, (0,1) and (1,3) become [0, 1, 1, 3].
	 * A null key writes an array element rather than a field, and readEdges pairs the ints back
	 * up.
	 */
	private void processEdges(Set<Pair<Integer, Integer>> edges, String sKey) {
		if (UCollections.isEmpty(edges)) {
			return;
		}
		processKey(sKey);
		_json.array();
		for (Pair<Integer, Integer> edge : edges) {
			processInt(edge.getFirst(), null);
			processInt(edge.getSecond(), null);
		}
		_json.endArray();
	}
	
	private void processThrowStatementsCollection(Collection<ICompactThrowStatement> values, String sKey) {
		if (UCollections.isEmpty(values)) {
			return;
		}
		processKey(sKey);
		_json.array();
		for (ICompactThrowStatement statement : values) {
			processThrowStatement(statement);
		}
		_json.endArray();
	}
	
	private void processFinalsCollection(Collection<ICompactFinalField> values, String sKey) {
		if (UCollections.isEmpty(values)) {
			return;
		}
		processKey(sKey);
		_json.array();
		for (ICompactFinalField value : values) {
			processFinalField(value);
		}
		_json.endArray();
	}
	
	private void processGlobalConstsCollection(Collection<ICompactConstantVariable> values, String sKey) {
		if (UCollections.isEmpty(values)) {
			return;
		}
		processKey(sKey);
		_json.array();
		for (ICompactConstantVariable value : values) {
			processConstantVariable(value);
		}
		_json.endArray();
	}
	
	private void processExceptionBlocks(Set<ICompactExceptionBlock> values, String sKey) {
		if (UCollections.isEmpty(values)) {
			return;
		}
		processKey(sKey);
		_json.array();
		for (ICompactExceptionBlock value : values) {
			processCompactExceptionBlock(value);
		}
		_json.endArray();			
	}
	
	/**
	 * Null entries are skipped, so the written array can be shorter than the collection.
	 */
	private void processMethodCall(final ICompactMethodCall value) {
		if (value == null) {
			return;
		}
		_json.object();
		processInt(value.getIndex(), "id");
		processLong(value.getFlags(), "flags");
		processString(value.getTargetBinaryMethodUniqueId(), "binTargetMethod");
		// The source target is written only when it differs from the binary one, and
		// readMethodCall copies the binary id back when the key is absent. The binary id must be
		// non-null here, because equals is called on it.
		if (!value.getTargetBinaryMethodUniqueId().equals(value.getTargetSourceMethodUniqueId())) {
			processString(value.getTargetSourceMethodUniqueId(), "souTargetMethod");
		}		
		processString(value.getTargetObjectTypeId(), "targetObjType");
		processInt(value.getContainingBlockId(),  "blockId");
		_json.endObject();
	}
	
	private void processThrowStatement(final ICompactThrowStatement value) {
		if (value == null) {
			return;
		}
		_json.object();
		processInt(value.getIndex(), "id");
		processString(value.getThrownTypeId(), "type");
		processInt(value.getContainingBlockId(),  "blockId");
		_json.endObject();		
	}

	/**
	 * processValue writes nothing for a null value, so the 'value' key is then absent and
	 * readValue returns null on reading.
	 */
	private void processFinalField(ICompactFinalField value) {
		if (value == null) {
			return;
		}
		_json.object();
		processString(value.getId(), "id");
		processString(value.getTypeId(), "type");
		processValue(value.getValue(), "value");
		processBoolean(value.isFieldCreatedOnlyWithConstructor(), "isCreatedOnlyByConstructor");
		_json.endObject();
	}
	
	private void processConstantVariable(ICompactConstantVariable value) {
		if (value == null) {
			return;
		}
		_json.object();
		processString(value.getId(), "id");
		processValue(value.getValue(), "value");
		_json.endObject();
	}
	
	private void processCompactExceptionBlock(ICompactExceptionBlock block) {
		if (block == null) {
			return;
		}
		_json.object();
		processInt(block.getId(), "id");
		processInt(block.getContainingBlockId(), "blockId");
		// BlockType is stored by ordinal and decoded by indexing values(), so the enum's
		// declaration order is part of the format.
		processInt(block.getBlockType().ordinal(), "blockType");
		processIntCollection(block.getCatchBlocksIds(), "catchBlocksIds");
		processBoolean(block.isCatchAll(), "isCatchAll");
		processStringArray(block.getCaughtTypeIds(), "caughtTypeId");
		_json.endObject();
	}
	
	/**
	 * Writes the value under sKey as an object whose 'kind' entry is written first. The value then
	 * adds its own fields through this processor's callbacks, and UJsonCfg.createNewExpression
	 * consumes the object on the reading side.
	 */
	private void processValue(Value value, String sKey) {
		if (value == null) {
			return;
		}
		processKey(sKey);
		_json.object();
		_json.key("kind").value(UJsonCfg.getExprKind(value));
		value.processExpression(this);
		_json.endObject();
	}		
	
	/**
	 * Callbacks not used for compact values throw UnsupportedOperationException, so a value whose
	 * processExpression invokes any of them aborts the write.
	 */
	@Override
	public void processBlock(IExceptionBlock block, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processBlockArray(IExceptionBlock[] aBlocks, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processCfeArray(IControlFlowElement[] aCfes, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processCfe(IControlFlowElement cfe, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processCfeId(IControlFlowElement cfe, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processCfeIdArray(IControlFlowElement[] aCfes, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processSwitchCaseArray(SwitchCase[] aSwitches, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processSwitchCase(SwitchCase swcase) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processExprArray(IExpression[] aExprs, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processExpr(IExpression expr, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processSourceLocation(SourceLocation sourceLocation, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processScope(VariableVisibilityScope scope, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processModelIdArray(IModelId<? extends IModelAtom>[] aAtoms, String sName) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void processModelId(IModelId<? extends IModelAtom> atom, String sName) {
		// Writes only the model's id string, which readModel turns back into an identifier through
		// ModelIdFactory.
		processString(atom.getId(), sName);
	}
	@Override
	public void processIntExprMap(Map<Integer, ? extends IExpression> map, String sName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void processLoopDescriptor(LoopDescriptor loopDescriptor, String sKey) {
		throw new UnsupportedOperationException();
	}
}
