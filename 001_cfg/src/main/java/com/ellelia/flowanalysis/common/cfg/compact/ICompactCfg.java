/*
 * Read-only, reduced view of one method's control-flow graph. It carries identity, version and
 * location data and an element count, the edges as pairs of integers, and the calls, throw
 * statements, final fields, constant variables, used globals and exception blocks of that method.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

import com.ellelia.xtest.common.containers.Pair;

import java.util.Set;
import java.util.SortedSet;

public interface ICompactCfg {
    /**
     * Shared zero-length array, so callers need not allocate an empty one each time.
     */
    ICompactCfg[] EMPTY = new ICompactCfg[0];
    
    /**
     * Negative sentinel indices for the terminal and leader nodes, distinct from each other.
     */
    int TERMINAL_NODE_INDEX = -2;
    int LEADER_NODE_INDEX = -1;
    
    public String getMethodIdentifier();
    
    public String getVersion();
    
    public int getNoOfElements();
    
    public String getMethodUniqueId();
    
    public String getAbsolutePath();
    
    public int getStartLine();
    
    public SortedSet<ICompactMethodCall> getMethodCalls();
    
    public Set<Pair<Integer, Integer>> getEdges();
    
    public Set<ICompactThrowStatement> getThrowStatements();
    
    public Set<ICompactFinalField> getFinalFields();
    
    public Set<ICompactConstantVariable> getDefinedConstVariables();
    
    public Set<String> getUsedGlobalsIds();
    
    public Set<ICompactExceptionBlock> getExceptionBlocks();
}
