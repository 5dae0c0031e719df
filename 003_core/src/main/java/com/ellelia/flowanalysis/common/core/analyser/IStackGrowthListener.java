package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Interface for stack growth listeners. Methods of this interface should be fast and do not
 * consume an amount of memory that depends to stack size or path length because they are called
 * everytime a method call is added to a stack or removed from it. If methods of this interface
 * does not give the same result for the same method and the stack state, it could produce some
 * problems for called algorithms. If some code is functionally the same as some another code but
 * involved calls are in different order inside the efferent method, even in this case methods
 * of this interface should return the same result. If some code depends on a result given for
 * a different code with involved method written in some other order than the current one, it should
 * explicitely take care of return value for the current method call.
 */
public interface IStackGrowthListener {
   /**
    * This method is called when a method should be added to the stack.
    *
    * @param callStack content of some {@link CallStack}.
    * @param calledMethod method to be called.
    * @return <code>true</code> if the given SourceElement should be added to the the callStack,
    *         otherwise <code>false</code>.
    */
   public boolean stackToBeGrown( CallStack callStack, IModelMethod calledMethod );
}
