package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationGuide;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.xtest.common.containers.Pair;

/**
 * Interface containing operations for inspecting the context of running simulation by simulation
 * providers.
 */
public interface ISimulationContext {

   /**
    * Returns simulation state object for receiving current info about the simulation progress.
    *
    * @return PathSimulationState object.
    */
   PathSimulationState getSimulationState();


   /**
    * Updates the flow path position.
    *
    * @param nextCurrentElement next element.
    */
   void setCurrentElement( IFlowPathElementPointer nextCurrentElement );


   /**
    * Returns the current element reference.
    *
    * @return the current element reference.
    */
   IFlowPathElementPointer getCurrentElement();


   /**
    * Returns the list of flags backward jumping through while-block.
    *
    * @return long integer with binary suffix indicating for loop number i
    *         whether we can go from block end to block beginning.
    */
   long getLoopFlags();


   /**
    * Initializes the list of loop flags and for every loop header decides on execution depending
    * on whether the first element of the block is to be executed - if yes, loop flag for this
    * header is set to "true"; if no, to "false".
    *
    * @param firstToSimulate first element to be simulated.
    * @return the long integers whose every bit determines whether a corresponding loop should be
    *         entered.
    */
   long initalizeLoopFlags( IPathElement firstToSimulate );


   /**
    * Increments a loop counter when we visit loop header, for do-while/while/for loops.
    *
    * @param loopHeader loop header statement
    */
   void countLoopHeader( IIfStatement loopHeader );


   /**
    * Returns the iteration count for a given loop header.
    *
    * @param loopHeader loop header statement
    *
    * @return integer value containing the iteration count of the given loop
    */
   int getLoopIteration( IIfStatement loopHeader );


   /**
    * Removes from the iteration map entry corresponding to loop header specified
    * by argument.
    *
    * @param loopHeader loop header statement
    */
   void removeLoopCounters( IIfStatement loopHeader );


   /**
    * Stores on stack current loop flags and loop counters.
    */
   void storeLoopData();


   /**
    * Retrieves from stack the iteration counters map and the loop flag register
    * most recently stored on the stack.
    */
   void restoreLoopData();


   /**
    * Returns the listener is set on this context.
    *
    * @return listener set on this context or <code>null</code>.
    */
   ISimulationListener getListener();


    /**
     * Returns the guide set on this context.
     *
     * @return guide set in this context.
     */
    ISimulationGuide getGuide();

    /**
     * Returns the language dialect used.
     * 
     * @return language dialect used.
     */
    ILanguageDialect getLanguageDialect();

    /**
     * Listeners added here join the one returned by getListener; removeListener takes back one
     * added this way. Use these two as a pair so no listener is left on the context after the
     * provider is done with it.
     */
    void addListener(ISimulationListener otherListener);
    /**
     * Takes away a listener added by addListener. It should be called with the same object that
     * was added.
     */
    void removeListener(ISimulationListener otherListener);


   /**
    * Removes listeners added by {@link IPathSimulationProvider}s.
    */
   void removeRuleListeners();

    /**
     * Called by {@link SimulationScheduler} after listeners were activated and removed. Some
     * simulationProviders need to defer removing some listeners until now.
     * @param path is the path which is going to be simulated.
     */
   void prepareForSimulation(IPathElement path);

   /**
    * Updates the current state to fulfill requirements of modifications.
    * Should be called when it is known that path considered so far is valid, but there are some
    * modifications relaxing the requirements.
    *
    * @param modifications modifications to apply.
    */
   void apply( Modifications modifications );


   /**
    * Returns loop executior that can be used by the simulation providers if necessary.
    *
    * @return loop executior.
    */
   ILoopExecutor getLoopExecutor();


   /**
    * @return length of the current flow path.
    */
   int getFlowPathSize();
   
   /**
    * Returns iteration counter and loop beginning element for loop with given 
    * descriptor as recorded during simulation process. <code>setLoopBeginning()</code>
    * must be called before <code>getLoopBeginningInfo()</code>.
    * 
    * @param loopDescriptor - loop descriptor
    * @return Pair of iteration counter (Integer) and loop beginning element.
    *    Both values are null if given loop descriptor is not recorded
    */
   Pair<Integer, IPathElement> getLoopBeginigInfo(LoopDescriptor loopDescriptor);
   
   /**
    * Records given element as beginning of given loop.
    * @param loopDescriptor - loop descriptor
    * @param loopBeginning - recorded loop beginning element
    */
   void setLoopBeginning(LoopDescriptor loopDescriptor, IPathElement loopBeginning);
}
