/*
 * Records every finished and cancelled flow path into a prefix tree rooted at an element-less
 * Node, so paths that share leading elements share nodes. Node.addPath walks one path and returns
 * the node for its last kept element, which addFinishedPath or addCancelledPath then flags.
 * getRoot exposes the tree, and reset starts a new one. Only elements in the same CFG as a path's
 * first element enter the tree.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ValueNotUsedPathBuilderListener extends PathBuilderListener {

    /**
     * Carries no element; its children are the first elements of the recorded paths.
     */
    private Node _root = new Node();

    public Node getRoot() {
        return _root;
    }

    public void reset() {
        _root = new Node();
    }

    @Override
    public void pathFinished(FinishedFlowPath path) {
        super.pathFinished(path);
        addFinishedPath(path);
    }

    @Override
    public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
        super.pathCancelled(path, cancellingValidator, cancellingStatus);
        addCancelledPath(path, cancellingStatus);
    }

    @Override
    public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
        super.pathBuildingCancelled(cancellingValidator, cancellingStatus, cancelledPaths);
        
        // Without a list of paths, the cancel flag goes on the root and so covers the whole tree.
        if(cancelledPaths == null){
            _root._isCancel = true;
        }else{
            for (FlowPath cancelPath : cancelledPaths) {
                addCancelledPath(cancelPath, cancellingStatus);
            }
        }
    }

    public static class Node {
        private IPathElement _element;
        private List<Node> _nextNodes = new ArrayList<Node>();
        private boolean _isCancel = false;
        private boolean _isFinish = false;
        
        public IPathElement getElement() {
            return _element;
        }

        public List<Node> getNextNodes() {
            return _nextNodes;
        }

        public boolean isCancel() {
            return _isCancel;
        }

        public boolean isFinish() {
            return _isFinish;
        }

        /**
         * Example: adding a,b,c and then a,b,d reuses the nodes for a and b and gives b two
         * children, c and d. Children are searched linearly, using equals on the path element.
         */
        public Node addPath(FlowPath path) {
            Node actNode = this;
            IMethodCfg baseCfg = path.getFirstPathElement().getCfgElement().getCfg();
            for (Iterator<IPathElement> iterator = path.iterator(); iterator.hasNext();) {
                IPathElement element = iterator.next();
                // Elements from other CFGs are dropped, so the kept elements on either side of
                // them become parent and child in the tree.
                if(!element.getCfgElement().getCfg().equals(baseCfg)){
                    //ignore sub-CFGs
                    continue;
                }
                boolean foundNext = false;
                for (Node node : actNode._nextNodes) {
                    if (node._element.equals(element)) {
                        actNode = node;
                        foundNext = true;
                        break;
                    }
                }

                if (!foundNext) {
                    Node newNode = new Node();
                    newNode._element = element;
                    actNode._nextNodes.add(newNode);
                    actNode = newNode;
                }
            }

            // The first element always matches its own CFG, so at least one node is reached; when
            // the path is a prefix of an earlier one, this is an existing node.
            return actNode;
        }
    }

    public void addFinishedPath(FinishedFlowPath path) {
        Node actNode = _root.addPath(path.getFlowPath());
        // Paths whose finishing indicator is one of TERMINATORS are still added to the tree but
        // are not flagged as finished.
        if (!FollowingElementsBuilder.FinishedPathIndicator.TERMINATORS.contains(path.getFinishingIndicator())) {
            actNode._isFinish = true;
        }
    }

    public void addCancelledPath(FlowPath path, PathBuildingInstruction cancellingStatus) {
        Node actNode = _root.addPath(path);
        // Only the flag is kept; the cancelling status is not stored in the tree.
        actNode._isCancel = true;
    }
}
