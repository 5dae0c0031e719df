/*
 * Builds a method graph while tracking nested scope and try blocks with a stack of sub-graphs. The
 * proxy delegate is always the innermost entry, so plain appends go into the block currently open.
 * Entering a block pushes a child graph, which reports to the CfgBuilder. Leaving the block calls
 * back into pop, which appends the whole child graph to the enclosing one. Children keep a parent
 * reference through IChild, so when one RWCfg is appended into another, its still-open children
 * are re-parented and later pop into the receiver.
 */
package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.FinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.TryBlock;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.Iterator;
import java.util.LinkedList;

public class RWCfg extends RWCfgProxy {

  private static final long serialVersionUID = 1L;

  /**
   * The bottom entry is the root SubCfg made by the constructor. pop must only run while a nested
   * entry is above it, or getLast after removal fails.
   */
  private final LinkedList<IRWCfg> _delegates = new LinkedList<>();

  /**
   * Transient, so it is null after deserialization until setBuilder is called. Children
   * dereference it when they are created and left.
   */
  private transient CfgBuilder _builder;

  public RWCfg(CfgBuilder builder) {
    // The root SubCfg is both the initial delegate and the bottom of the stack.
    super(new SubCfg());
    _delegates.add(getDelegate());

    _builder = builder;
  }

  public final void setBuilder(CfgBuilder builder) {
    _builder = builder;
  }

  @Override
  public void enterScopeBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    push(new ScopeCfg(this, sourceRange));
  }

  @Override
  public void enterTryBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    push(new TryCfg(this, sourceRange));
  }

  @SuppressWarnings("deprecation")
  @Override
  public void append(IRWCfg follower) {

    if (follower == this) {
      // append returns after self-append
      IRWCfg delegate = getDelegate();
      delegate.append(delegate);
      return;
    }


    // Example: this stack [root, scope1] and follower [froot, try2]. froot is appended to scope1,
    // try2 is re-parented, this stack becomes [root, scope1, try2], and try2 becomes current.
    if (follower instanceof RWCfg) {
      RWCfg followerRWCfg = (RWCfg) follower;

      _delegates.getLast().append(followerRWCfg._delegates.removeFirst());
      for (Iterator<IRWCfg> iter = followerRWCfg._delegates.iterator(); iter.hasNext(); ) {
        ((IChild) iter.next()).setParent(this);
      }
      _delegates.addAll(followerRWCfg._delegates);
      setDelegate(_delegates.getLast());

      // reset data in follower to prevent repeating appending
      followerRWCfg.setDelegate(null);
    } else {
      getDelegate().append(follower);
    }

  }

  /**
   * True while any entered block has not yet been left.
   */
  public boolean isInsideNestedSubGraph() {
    return _delegates.size() > 1;
  }

  private void push(IRWCfg cfg) {
    // Sets the delegate before adding, so the new block is current immediately.
    setDelegate(cfg);
    _delegates.add(cfg);
  }

  private void pop() {
    // The delegate still refers to the removed child until the last step, which is why
    // getDelegate() here yields the child that gets appended to the new innermost graph.
    _delegates.removeLast();
    IRWCfg last = _delegates.getLast();
    last.append(getDelegate());
    setDelegate(last);
  }

  /**
   * A plain sub-graph for a scope. The builder is told at creation, and leaving notifies the
   * builder before the graph is merged into its parent.
   */
  private static final class ScopeCfg extends SubCfg implements IChild {

    private static final long serialVersionUID = 1L;

    private RWCfg _parent;

    private ScopeCfg(RWCfg parent, IExceptionBlockSourceRangeProvider sourceRange) {
      _parent = parent;
      _parent._builder.enterScopeBlockImpl(sourceRange);
    }


    @Override
    public void leaveScopeBlock() throws InternalGraphCreationException {
      _parent._builder.leaveScopeBlockImpl(this, null);

      _parent.pop();
    }

    @Override
    public final void setParent(RWCfg parent) {
      _parent = parent;
    }

  }

  /**
   * A proxy whose delegate moves from the try body to a new SubCfg for each catch and one for
   * finally. Catch terminals are merged into the try body's terminals, and the finally graph is
   * appended after them. On leave the delegate is reset to the try body so pop appends the
   * combined construct.
   */
  private static final class TryCfg extends RWCfgProxy implements IChild {

    private static final long serialVersionUID = 1L;

    private RWCfg _parent = null;

    /**
     * Kept separately because the delegate is replaced once a catch or finally starts.
     */
    private IRWCfg _tryCfg = null;
    private TryBlock _tryBlock = null;
    /**
     * Holds the most recently entered catch; non-null means at least one catch exists.
     */
    private CatchBlock _catchBlock = null;
    private FinallyBlock _finallyBlock = null;

    private TryCfg(RWCfg parent, IExceptionBlockSourceRangeProvider sourceRange) {
      super(new SubCfg());
      _parent = parent;
      _tryBlock = _parent._builder.enterTryBlockImpl(sourceRange);
      _tryCfg = getDelegate();
    }

    @Override
    public void enterCatchBlock(IModelGeneralType[] caughtTypes, IModelGeneralType exceptionObjectType,
        IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll)
            throws InternalGraphCreationException {
      // A catch after finally is rejected.
      if (_finallyBlock != null) {
        throw new IllegalStateException("Attempt to add catch block after finally one");
      }
      // Closes the try body or the previous catch, using the delegate that is still current.
      leavePreviousCatchBlock();

      setDelegate(new SubCfg());
      _catchBlock = _parent._builder.enterCatchBlockImpl(caughtTypes, exceptionObjectType, _tryBlock, sourceRange,
          sException, bCatchesAll);
    }

    @Override
    public void enterFinallyBlock(IExceptionBlockSourceRangeProvider sourceRange)
        throws InternalGraphCreationException {
      if (_finallyBlock != null) {
        throw new IllegalStateException("Attempt to add finally block second time");
      }
      leavePreviousCatchBlock();

      _finallyBlock = _parent._builder.enterFinallyBlockImpl(_tryBlock, sourceRange);
      setDelegate(new SubCfg());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void leaveTryBlock() throws InternalGraphCreationException {
      // Computed before leaving, because leaving the finally appends its graph to the try body and
      // gives it a leader. Example: an empty try with finally {x} yields leader x, so x's
      // exception block is removed.
      boolean shouldSkipTry = _tryCfg.getLeader() == null;
      if (_finallyBlock == null) {
        leavePreviousCatchBlock();
      } else {
        leaveFinallyBlock();
      }

      if (shouldSkipTry) {
        if (_catchBlock != null) {
          // An empty try body with a catch is rejected.
          throw new IllegalStateException("Attempt to build empty try block");
        }

        if (_tryCfg.getLeader() != null) {
          _tryCfg.getLeader().getChangeableBlock().removeExceptionBlock();
        }
      }

      // Restores the try body so pop appends the whole construct to the parent.
      setDelegate(_tryCfg);
      _parent.pop();
    }

    @Override
    public void removeOrLeaveTryBlock() throws InternalGraphCreationException {
      // A try without catch or finally is closed in the builder and its exception block is dropped
      // from the leader's block before popping.
      if (_finallyBlock == null && _catchBlock == null) {
        _parent._builder.leaveTryBlockImpl(_tryCfg);

        if (_tryCfg.getLeader() != null) {
          _tryCfg.getLeader().getChangeableBlock().removeExceptionBlock();
        }
        _parent.pop();
      } else {
        leaveTryBlock();
      }
    }

    private void leavePreviousCatchBlock() throws InternalGraphCreationException {
      if (_catchBlock == null) {
        _parent._builder.leaveTryBlockImpl(_tryCfg);
      } else {
        IRWCfg catchCfg = getDelegate();
        _parent._builder.leaveCatchBlockImpl(catchCfg);

        // Adds the catch's ends to the try's ends, so code that follows succeeds both the end of
        // the try and the end of the catch.
        _tryCfg.getTerminalsCollection().addAll(catchCfg.getTerminalsCollection());
      }
    }

    @Override
    public void leaveScopeBlock() throws InternalGraphCreationException {
      // Leaving a scope while this try is innermost is handled as leaving the try.
      leaveTryBlock();
    }

    private void leaveFinallyBlock() throws InternalGraphCreationException {
      IRWCfg finallyCfg = getDelegate();
      _parent._builder.leaveFinallyBlockImpl(finallyCfg);
      // Runs after the last catch's terminals have been merged, so the finally follows the try and
      // catch ends alike.
      _tryCfg.append(finallyCfg);
    }

    @Override
    public void setParent(RWCfg parent) {
      _parent = parent;
    }
  }

  /**
   * Lets a merged RWCfg re-point open children to itself.
   */
  private static interface IChild {
    void setParent(RWCfg parent);
  }
}
