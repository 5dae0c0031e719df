/*
 * Debug dumper that, while flow paths are built, keeps a prefix tree of path elements per method.
 * After each update it renders the tree through a dot file to a numbered PNG, with the node just
 * touched filled in. The growth listener reports each grown path as CONTINUE_PATH, and the path
 * listener reports finished paths and most cancelled ones. Static maps keyed by the cleaned method
 * identifier hold each tree root and a counter that numbers both new nodes and output files.
 * Nothing is written while the dump-location property is null.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PathBuildingDumper {
    
    /**
     * Root of each method's element tree, keyed by the shortened identifier; the tree grows across
     * every path reported for that method.
     */
    private static Map<String, Node> _roots = new HashMap<String, Node>();
    /**
     * Next node number per identifier; it also names the PNG files.
     */
    private static Map<String, Integer> _counters = new HashMap<String, Integer>();
    
    private static void pathUpdated(FlowPath path, PathBuildingInstruction res, int level) throws Exception {

        String sIdentifier = UString.removeFileForbiddenCharacters (path.getFirstPathElement().getCfgElement().getCfg().getMethod().getIdentifier());
        // limit identifier length to keep the png file path short; a hash of the full identifier
        // keeps truncated identifiers distinct
        if (sIdentifier.length() > 50) {
            // Example: an 80-character identifier becomes its first 50 characters, then "_", then
            // the hex hashCode of all 80, so the truncated names stay distinct.
            sIdentifier = sIdentifier.substring(0, 50) + "_" + Integer.toHexString(sIdentifier.hashCode());
        }
        String sLocation = FAGlobalProperties.INSTANCE.getDumpGraphsLocation();
        if (sLocation == null) {
            return;
        }
        Path pngDir = Paths.get(sLocation + "//" + sIdentifier);
       
        // On the first update for an identifier in this run, it creates root node 0, starts the
        // counter at 1, and deletes plain files left in the directory by earlier dumps.
        if (!_roots.containsKey(sIdentifier)) {
            _roots.put(sIdentifier, new Node(path.getFirstPathElement(), res, 0));
            _counters.put(sIdentifier, 1);
            Files.createDirectories(pngDir);
            for (File file: pngDir.toFile().listFiles()) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
        
        // Null when the path starts at a different element than the stored root, and then nothing
        // is drawn.
        Node actNode = updateTree(path, res, sIdentifier);

        if (actNode == null) {
            return;                   
        }
        
        // The name uses the counter after updateTree has advanced it. Example: the first extension
        // adds node 1 and moves the counter to 2, so the image is "2.png".
        Path pngPath = Paths.get(sLocation + "//" + sIdentifier, _counters.get(sIdentifier) + ".png");
        Files.createDirectories(pngPath.getParent());
        File pngFile = pngPath.toFile();
        File dotGraphFile = new File(pngFile.getParentFile(), pngFile.getName() + ".dot");
        try (
            OutputStreamWriter dotOut = new OutputStreamWriter(Files.newOutputStream(dotGraphFile.toPath()), EncodingUtil.getNativeEncoding());
        ){
            dumpDotFile(dotOut, _roots.get(sIdentifier), actNode);
            UDumper.runDotExec(dotOut, pngFile, dotGraphFile);
        }

        // Only the rendered image is kept; the intermediate dot file is removed.
        dotGraphFile.delete();
        if (PathBuildingInstruction.CONTINUE_PATH.equals(res)) {
            List<String> texts = new ArrayList<>();
            
            // level is a DumpLevel ordinal: PATHS_SIM_STATE adds the simulation state,
            // PATHS_RULE_STATE adds the rule state, PATHS_SIM_STATE_RULE_STATE adds both, and
            // PATHS adds neither, leaving only the hash line.
            if (level == DumpLevel.PATHS_SIM_STATE.ordinal() || level == DumpLevel.PATHS_SIM_STATE_RULE_STATE.ordinal()) {
                texts.add(path.getSimulationState().toString());
            }
            if (level == DumpLevel.PATHS_RULE_STATE.ordinal() || level == DumpLevel.PATHS_SIM_STATE_RULE_STATE.ordinal()) {
                texts.add(path.getState().toString());
            }           
            
            // preparing hash
            StringBuilder sb = new StringBuilder();
            // Running hash, where each entry is 31 times the previous value plus the element id,
            // so entry k depends on the first k ids. Example: ids 5 then 7 give "36, 1123".
            int id = 1;

            Iterator iterator = path.iterator();
            while (iterator.hasNext()) {
                IPathElement element = (IPathElement) iterator.next();
                id = 31 * id + element.getId();
                sb.append(Integer.toString((id))).append(", ");
            }
            // Strips the trailing ", ", which relies on the path iterator yielding at least one
            // element.
            sb.setLength(sb.length() - 2);
            texts.add(sb.toString());

            // Reuses the tree image's counter, so the data files pair with that "N.png".
            dumpText(texts, _counters.get(sIdentifier), pngDir.toFile());
        }
        
    }
    
    /**
     * Every text goes to the txt file, but only the texts before the last, which is the hash line,
     * become box nodes. The image is rendered only when there is more than one text, so at PATHS
     * level just the txt file remains.
     */
    private static void dumpText(List<String> texts, int counter, File pngDir) throws Exception {
        // Create .png file for text representation
        File pngFile = new File(pngDir, counter + "Data.png");
        File dotGraphFile = new File(pngFile.getParentFile(), pngFile.getName() + ".dot");
        // Create .txt file for text representation
        File txtFile = new File(pngDir, counter + "Data.txt");

        try(
            OutputStreamWriter dotOut = new OutputStreamWriter(Files.newOutputStream(dotGraphFile.toPath()), EncodingUtil.getNativeEncoding());
            PrintWriter writer = new PrintWriter(txtFile, "UTF-8");
        ){
            dotOut.write("digraph {");
            dotOut.write(IStringConstants.LINE_SEPARATOR);
            for (int i = 0; i < texts.size(); i++) {
                String text = texts.get(i);
                writer.println(text + IStringConstants.LINE_SEPARATOR);
                if (i != texts.size() - 1) {
                    // Backslashes are escaped first, then newlines become left-justified dot line
                    // breaks and quotes are escaped, so the label stays one valid dot string.
                    dotOut.write("ID_" + i + " [ label=\"" + text
                    .replace("\\", "\\\\")
                    .replace("\n", "\\l")
                    .replace("\"", "\\\"")
                    + "\" shape=\"box\" ]");
                    dotOut.write(IStringConstants.LINE_SEPARATOR);
                }
                
            }
            dotOut.write("}");
            dotOut.write(IStringConstants.LINE_SEPARATOR);
            if (texts.size() > 1) {
                UDumper.runDotExec(dotOut, pngFile, dotGraphFile);
            }
        }
        dotGraphFile.delete();
    }

    private static void dumpDotFile(Writer out, Node root, Node actNode) throws IOException {
        out.write("digraph {");
        out.write(IStringConstants.LINE_SEPARATOR);
        dumpNode(out, root, actNode);
        out.write("}");
        out.write(IStringConstants.LINE_SEPARATOR);
    }

    /**
     * Writes nodes depth-first: finished nodes are green, cancelled ones red with the
     * instruction's description appended, and the node matched by identity to actNode is filled.
     */
    private static void dumpNode(Writer out, Node node, Node actNode) throws IOException {
        String sFinishDescription = "";
        String sColor = "";
        if (PathBuildingInstruction.FINISH.equals(node._instruction)) {
            sColor = " color=\"green\" ";
        }
        else if (node._instruction.isCancelingInstruction()) {
            sColor = " color=\"red\" ";
            sFinishDescription = IStringConstants.LINE_SEPARATOR + node._instruction.getDescription();
        }
        String sStyle = "";
        if (node.equals(actNode)) {
            sStyle = " style=\"filled\" ";
        }
        out.write("ID_" + node._number + " [ label=\"" + UString.toSourceCodeString(node._element.toString(), false) + sFinishDescription + "\"" + sColor + sStyle +"]");
        out.write(IStringConstants.LINE_SEPARATOR);
        for (Node nextNode : node._next) {
            out.write("ID_" + node._number +" -> ID_" + nextNode._number);
            // Branching statements get an edge annotation from UDumper for the successor's CFG
            // element.
            if (node._element instanceof IIfStatement) {
                UDumper.dumpIfStatement(out, (IIfStatement) node._element, nextNode._element.getCfgElement());
            }
            if (node._element instanceof ISwitchStatement) {
                UDumper.dumpSwitchStatement(out, (ISwitchStatement) node._element, nextNode._element.getCfgElement());
            }
            out.write(IStringConstants.LINE_SEPARATOR);
            dumpNode(out, nextNode, actNode);
        }
    }

    /**
     * Follows the path from the root through matching children. At the first element without a
     * matching child, it adds a node carrying res and the current counter and returns at once,
     * ignoring later elements. If every element matched, it overwrites the reached node's
     * instruction with res and still advances the counter. A one-element path returns the root
     * without advancing it, so its image reuses the current number.
     */
    private static Node updateTree(FlowPath path, PathBuildingInstruction res, String sIdentifier) {
        Node actNode = _roots.get(sIdentifier);
        // The path must start at the same element as the stored root; a mismatch returns null.
        if (!path.getFirstPathElement().equals(actNode._element)) {
            return null;
        }
        
        if (path.getSize() == 1) {
            return actNode;
        }
        
        IFlowPathElementPointer pointer = path.getFirstElementPointer();
        while(pointer.hasNext()) {
            pointer = pointer.getNext();
            IPathElement element = pointer.getPathElement();
            boolean found = false;
            for (Node nextNode : actNode._next) {
                if (nextNode._element.equals(element)) {
                    actNode = nextNode;
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }
            int counter = _counters.get(sIdentifier);
            Node newNode = new Node(element, res, counter);
            actNode._next.add(newNode);
            actNode = newNode;
            _counters.put(sIdentifier, counter + 1);
            return actNode;
        }
        actNode._instruction = res;
        _counters.put(sIdentifier, _counters.get(sIdentifier) + 1);
        return actNode;
    }
    
    /**
     * Tree node for one path element; _number is the dot ID, and _instruction is mutable so that a
     * revisited node can be re-marked finished or cancelled.
     */
    private static class Node {
        
        private final IPathElement _element;
        private PathBuildingInstruction _instruction;
        private final int _number;

        private final List<Node> _next = new ArrayList<Node>();
        
        private Node(IPathElement element, PathBuildingInstruction instruction, int number) {
            _element = element;
            _instruction = instruction;
            _number = number;
        }
        
    }

    /**
     * Passed to the listeners as an ordinal int, and compared that way in pathUpdated.
     */
    public enum DumpLevel {
        NONE,
        PATHS,
        PATHS_SIM_STATE,
        PATHS_RULE_STATE,
        PATHS_SIM_STATE_RULE_STATE;

    }


    public static final class PathDumperListener extends PathBuilderListener {

        private final int _level;

        public PathDumperListener(int level) {
            _level = level;
        }

        @Override
        public void pathFinished(FinishedFlowPath path) {
            try {
                PathBuildingDumper.pathUpdated(path.getFlowPath(), PathBuildingInstruction.FINISH, _level);
            } catch (Exception e) {
                // Dump failures are only logged, so path building goes on.
                Logger.INSTANCE.warn("Error when writing png graph file", e);
            }
        }

        @Override
        public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
            // Cancellations with CANCEL_PATH_ID_NO_MATCH are not drawn.
            if (cancellingStatus == PathBuildingInstruction.CANCEL_PATH_ID_NO_MATCH) {
                return;
            }
            try {
                PathBuildingDumper.pathUpdated(path, cancellingStatus, _level);
            } catch (Exception e) {
                Logger.INSTANCE.warn("Error when writing png graph file", e);
            }
        }
    }  

    public static final class PathDumperGrowthListener extends PathGrowthListener {
        private final int _level;
        
        public PathDumperGrowthListener(int level) {
            _level = level;
        }

        @Override
        public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
            try {
                PathBuildingDumper.pathUpdated(event.getPath(), PathBuildingInstruction.CONTINUE_PATH, _level);
            } catch (Exception e) {
                Logger.INSTANCE.warn("Error when writing png graph file", e);
            }
            // Always continues, so dumping never changes how paths are built.
            return PathBuildingInstruction.CONTINUE_PATH;
        }           
    }
}
