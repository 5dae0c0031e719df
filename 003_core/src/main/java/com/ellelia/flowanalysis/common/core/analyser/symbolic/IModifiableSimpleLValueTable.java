package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;

/**
 * Modifiable extension of type <code>IsimpleLValueTable</code>.
 * 
 * @see ISimpleLValueTable
 */
public interface IModifiableSimpleLValueTable extends IDeepCloneable, ISimpleLValueTable {


   /**
    * Binds given LValue with specified region.
    *
    * @param simpleLValue LValue to bind with region.
    * @param region Region to bind with LValue.
    * @return <code>true</code> if value was successfully bound, false otherwise.
    */
   boolean setRegion( ISimpleLValue simpleLValue, Region region);


   /**
    * Removes variable associated with given LValue from table and returns
    * region associated earlier with given variable. After this operation
    * returned variable itself is no longer associated with any region in
    * this table.
    *
    * @param symbolicLValue LValue of variable to remove.
    * @return Region which was associated with this variables before removal.
    */
   Region removeVariable( ISimpleLValue symbolicLValue);
}
