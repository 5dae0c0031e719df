/*
 * UCfg collects static helpers for method CFGs: it pulls graphs out of creation results, hashes a
 * graph into a version digest, lists the elements that may run after a given element (exception
 * handlers included), and walks the graph breadth first. The version path runs
 * calculateCfgVersion, then cfgVersion, which dumps the graph to XML and writes it into one byte
 * buffer, then appends type and call text through writeLanguageElements, handleValues and
 * writeString, and finally hashes the buffer with SHA-256. getNextElements is the successor
 * function for both breadth-first forms. The only static state is the performance meter.
 */
package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.result.FailedGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Utility class to handle CFGs. */
public final class UCfg {
    /** Prohibits creating an instance. */
    private UCfg() {
    }


    /**
     * Converts a list of graph creation results into collection of CFGs.
     * 
     * @param results A list of graph creation results to be converted.
     * @return a collection of CFGs
     */
    public static Collection<IMethodCfg> toCollection(List<IGraphCreationResult> results) {
        // The list is copied to an array so both overloads share one loop; passing a zero-length
        // array lets toArray allocate one of the right size.
        IGraphCreationResult[] aResults = results.toArray(new IGraphCreationResult[0]);
        return toCollection(aResults);
    }

    /**
     * Converts an array of graph creation results into collection of CFGs.
     *
     * @param aResults An array of graph creation results to be converted.
     * @return a collection of CFGs
     */
    public static Collection<IMethodCfg> toCollection(IGraphCreationResult[] aResults) {
        Collection<IMethodCfg> graphs = new ArrayList<IMethodCfg>();
        // Results whose graph is null are skipped, so the collection can be shorter than the
        // input; the input order is kept.
        for(IGraphCreationResult result : aResults) {
            IMethodCfg cfg = result.getGraph();
            if(cfg != null) {
                graphs.add(cfg);
            }
        }
        return graphs;
    }

    /**
     * Calculates identifiers of CFGs stored in the provided graphs creation results.
     * @param aResults Array of graphs creation results with CFGs inside.
     */
    public static void calculateIdentifiers(IGraphCreationResult[] aResults) {
        // An index loop is used because a failing entry is replaced in the caller's array itself.
        for(int i=0; i<aResults.length; ++i) {
            IMethodCfg cfg = aResults[i].getGraph();
            if(cfg != null) {
                try {
                    // The return value is thrown away; the call is made here so that any exception
                    // it throws is caught for this result.
                    cfg.getIdentifier();
                } catch (Exception e) {
                    Logger.INSTANCE.debug("Failed to calculate cfgIdentifier for method " + cfg.getMethod());
                    // The caller's array now holds a failed result for this method in place of the
                    // result that had a graph.
                    aResults[i] = new FailedGraphCreationResult(cfg.getMethod());
                }
            }
        }
    }


    /**
     * Calculates the version (SHA-256 digest) of the specified CFG.
     * @param graph Control flow graph that will be used to create version data
     */
    public static byte[] calculateCfgVersion(IMethodCfg graph) {
        // Stopping the meter in finally keeps its timing balanced even when cfgVersion throws.
        _CFG_VERSION_METER.start();
        try {
            return cfgVersion(graph);
        } finally {
            _CFG_VERSION_METER.stop();
        }
    }

    private static byte[] cfgVersion(IMethodCfg cfg) {
        try {

            // The overridden hook writes each source location only as a File element holding the
            // path unified by PathMapper, so the digest depends on that form of the path.
            BasicCfgXmlDumper cfgDumper = new BasicCfgXmlDumper(true) {
                @Override 
                protected void createElementForSourceLocation(Element parent, SourceLocation sourceLocation) {
                    // A missing location adds no element at all.
                    if(sourceLocation == null) {
                        return;
                    }
                    Element element = createElement(parent, "File");
                    element.setTextContent(PathMapper.getInstance().unifyPath(sourceLocation.getFile().getAbsolutePath()));
                }
            };
            Document document = cfgDumper.dumpGraphToXml(cfg);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream(); 
            XMLUtil.writeXmlDocument(document, ostream);
            // The language text is appended after the XML in the same buffer, so the digest covers
            // both, and swapping the two steps changes every digest.
            writeLanguageElements( ostream, cfg);
            MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
            algorithm.reset();
            algorithm.update( ostream.toByteArray() );
            // SHA-256 always gives a 32-byte digest.
            return algorithm.digest();
        } catch (Exception e) {
            // Any failure, including a missing SHA-256 provider or a dump error, becomes an
            // unchecked exception that names the method.
            throw new ParasoftRuntimeException("Cannot calculate CFG version for: " + cfg.getMethod().toString(), e);
        }
    }

    /**
     * write model types and model calls to the provided stream
     * @param outputStream Stream to which infos should be written
     * @param graph CFG used to extract informations
     */
    private static void writeLanguageElements(OutputStream outputStream, ICfg graph) {
        // For each element in forward order, this writes the types of accessed values, the types
        // of defined variables (for definitions only), and each call target as
        // "DeclaringType:identifier", leaving out the type part when there is no declaring type.
        // No separator is written between elements, so their text runs together.
        FlowGraphIterator iterator = FlowGraphForwardAllIterator.iterator(graph);
        while(iterator.hasNext()) {
            IControlFlowElement cfe = iterator.next();
            for(ISimpleExpression accessed : cfe.getAccessedValues()) {
                handleValues(outputStream, accessed);
            }
            if(cfe instanceof IDefinition) {
                for(ILValue defined : ((IDefinition)cfe).getDefinedVariables()) {
                    handleValues(outputStream, defined);
                }
            }
            if(cfe instanceof IMethodCall) {
                IModelMethod targetMethod = ((IMethodCall)cfe).getTargetMethod();
                IModelType declaringType = targetMethod.getDeclaringType();
                if(declaringType != null) {
                    writeString(outputStream, declaringType.getFullyQualifiedName());
                    writeString(outputStream, ":");
                }
                writeString(outputStream, targetMethod.getIdentifier());
            }
        }
    }

    /**
     * Write informations about expressions, types of that values are written to the output stream.
     * @param outputStream Stream to which informations should be writted
     * @param expression Expression from which values are obtained
     */
    private static void handleValues(OutputStream outputStream, ISimpleExpression expression) {
        // One expression can yield several values, and only typed ones write anything. Each record
        // has five fields split by colons: name, simple-type flags, "u" if unsigned, size,
        // variable flags; a field with no data stays empty, e.g. "name:4:u:4:" for an unsigned
        // typed value with simple-type flags 4 and size 4 that is not a named variable.
        for(ISimpleExpression value : expression.getValues()) {
            if(value instanceof ITyped) {
                IModelGeneralType type = UModelGeneralType.stripTypedefs(((ITyped)value).getType());
                writeString(outputStream, type.getName());
                writeString(outputStream, ":");
                if(type.getSimpleType() != null) {
                    writeString(outputStream, String.valueOf(type.getSimpleType().getFlags()));
                }
                writeString(outputStream, ":");
                if(UModelGeneralType.isUnsigned(type)) {
                    writeString(outputStream, "u");
                }
                writeString(outputStream, ":");
                // -1 means no size is known, and the size field is then left empty.
                int size = -1;
                // The type is stripped a second time, now of volatile, const and atomic too, so
                // qualifiers cannot hide a pointer or primitive.
                type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
                if(type.isPointer()) {
                    // For a pointer the size recorded is that of the pointed-to element, not of
                    // the pointer.
                    size = type.getElementType().getSize();
                } else if(isConnectedToPrimitive(type)) {
                    size = type.getSize();
                }
                if(size != -1) {
                    writeString(outputStream, String.valueOf(size));
                }
                writeString(outputStream, ":");

                if(value instanceof INamedVariable) {
                    writeString(outputStream, String.valueOf(((INamedVariable)value).getFlags()));
                }

            }
        }
    }

    /**
     * The check recurses through arrays and pointers until it reaches a primitive; e.g. an array
     * of pointers to a primitive gives true, while a chain ending in a null type gives false.
     */
    private static boolean isConnectedToPrimitive(IModelGeneralType type) {
        if(type == null) {
            return false;
        }
        type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
        if(type.isPrimitive()) {
            return true;
        } else if(type.isArray()) {
            return isConnectedToPrimitive(type.getComponentType());
        } else if(type.isPointer()) {
            return isConnectedToPrimitive(type.getElementType());
        } else
            return false;
    }

    private static void writeString(OutputStream outputStream, String string) {
        try {
            // Bytes use the platform's native encoding, so the digest of non-ASCII names can
            // differ between platforms; an IOException is only logged, and writing goes on.
            outputStream.write(string.getBytes(EncodingUtil.getNativeEncoding()));
        } catch (IOException e) {
            Logger.INSTANCE.warn(e);
        }
    }

    /**
     * Returns all elements that may be the next ones executed after the specified element.
     */
    public static Set<IControlFlowElement> getNextElements(IControlFlowElement element) {
        // The LinkedHashSet drops duplicates and keeps insertion order: normal successors first,
        // then handler leaders from the innermost block outward, and breadth-first order follows
        // this.
        Set<IControlFlowElement> result = new LinkedHashSet<IControlFlowElement>();

        for(IControlFlowElement nextElement : element.getPossibleNextFlowElements()) {
            result.add(nextElement);
        }

        IExceptionBlock block = element.getContainingBlock();
        while(block != null) {
            // Try blocks that are also scope blocks add no handlers.
            if(block instanceof ITryBlock && !(block instanceof IScopeBlock)) {
                ITryBlock tryBlock = (ITryBlock)block;

                // Any element inside a try may move to every catch leader and to the finally
                // leader.
                for(ICatchBlock catchBlock : tryBlock.getCatchBlocks()) {
                    result.add(catchBlock.getLeader());
                }

                if(tryBlock.getFinallyBlock() != null) {
                    result.add(tryBlock.getFinallyBlock().getLeader());
                }
            }

            block = block.getContainingBlock();
            // The catch check runs on the block just reached while stepping outward: being inside
            // a catch means that catch's try may next run its finally.
            if(block instanceof ICatchBlock) {
                IFinallyBlock finallyBlock = ((ICatchBlock)block).getTryBlock().getFinallyBlock();
                if(finallyBlock != null) {
                    result.add(finallyBlock.getLeader());
                }
            }
        }

        return result;
    }

    /**
     * Class used to generate BFS tree.
     */
    public static class BreadthFirstSearchTreeBuilder implements Supplier<IControlFlowElement> {

        /**
         * _returnedNotAnalyzed holds elements already handed out whose successors are not yet
         * queued; _visitedElements makes sure each element is queued at most once.
         */
        private Set<IControlFlowElement> _stopElements = new HashSet<IControlFlowElement>();
        private Queue<IControlFlowElement> _returnedNotAnalyzed = new ArrayDeque<IControlFlowElement>();
        private Queue<IControlFlowElement> _bfsQueue = new ArrayDeque<IControlFlowElement>();
        private Set<IControlFlowElement> _visitedElements = new HashSet<IControlFlowElement>();

        /**
         * Adds specified element to BFS tree.
         */
        public void addStartElement(IControlFlowElement element) {
            // The element is queued even if it was already visited, so adding it twice returns it
            // twice.
            _bfsQueue.add(element);
            _visitedElements.add(element);
        }

        /**
         * Adds specified element whose successors should not be put in BFS.
         */
        public void addStopElement(IControlFlowElement element) {
            // A stop element is still returned, but its successors are never queued; adding one
            // after get has returned it still works, since expansion happens later.
            _stopElements.add(element);
        }

        /**
         * Removes all pending elements from the queues.
         */
        public void clear() {
            // The visited and stop sets are kept, so elements seen before are not queued again
            // after clearing.
            _bfsQueue.clear();
            _returnedNotAnalyzed.clear();
        }

        @Override
        public IControlFlowElement get() {
            // Successors are expanded lazily, only when the queue runs dry. E.g. start A with
            // successors B and C: get returns A; the next get expands A and returns B; then C; the
            // one after expands B, and C too if B queued nothing new.
            if(_bfsQueue.isEmpty()) {
                while(_bfsQueue.isEmpty() && !_returnedNotAnalyzed.isEmpty()) {
                    IControlFlowElement element = _returnedNotAnalyzed.poll();
                    if(!_stopElements.contains(element)) {

                        for(IControlFlowElement nextElement : getNextElements(element)) {
                            if(_visitedElements.add(nextElement)) {
                                _bfsQueue.add(nextElement);
                            }
                        }
                    }
                }
            }

            if(_bfsQueue.isEmpty()) {
                // null tells the caller that no reachable element is left.
                return null;
            } else {
                IControlFlowElement element = _bfsQueue.poll();
                _returnedNotAnalyzed.add(element);
                return element;
            }
        }
    }

    /**
     * Marks elements visited during BFS algorithm.
     * Puts result in visitedElements
     * @param startElement Element to start BFS
     * @param visitedElements Set that will be updated by visited elements
     * 
     */
    public static void buildBreadthFirstSearchTree(IControlFlowElement startElement, Set<IControlFlowElement> visitedElements) {
        // If the start is already in the set, nothing is explored, so one set can gather the
        // reachable elements of several starts across calls.
        if(!visitedElements.add(startElement)) {
            return;
        }

        Queue<IControlFlowElement> bfsQueue = new ArrayDeque<IControlFlowElement>();
        bfsQueue.add(startElement);

        while(!bfsQueue.isEmpty()) {
            IControlFlowElement currentElement = bfsQueue.poll();

            for(IControlFlowElement nextElement : getNextElements(currentElement)) {
                if(visitedElements.add(nextElement)) {
                    bfsQueue.add(nextElement);
                }
            }
        }
    }

    /**
     * Checks if all methods cfgs used to builds cfg are Code Model type.
     * @param methodCfgs CFGs to check; an empty array gives false
     */
    public static boolean areAllMethodCfgsCodeModel(IMethodCfg[] methodCfgs) {
        // An empty array counts as not all code model.
        if (methodCfgs.length == 0) {
            return false;
        }
        for (IMethodCfg methodCfg : methodCfgs) {
            if(!UCfgFlags.isCodeModel(methodCfg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The meter is shared by every thread that calls calculateCfgVersion.
     */
    private static final PerformanceMeter _CFG_VERSION_METER = UProfiler.getMeter("UCfg.calculateCfgVersion");

}
