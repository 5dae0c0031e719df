package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;

/**
 * <code>ISimpleLValueTable</code> is a part of <code>Environment</code> that is used during symbolic simulation.
 * It allows access to <code>Region</code> instances related to internal simulation representation of variables
 * (i.e. single symbolic lvalues).
 * 
 * @see IEnvironment
 */
public interface ISimpleLValueTable {
   /**
    * Returns number of binded variables.
    *
    * @return Number of variables registered in table.
    */
   int size();
   
	/**
	 * Visits all SimpleLValue - Region pairs that are present in the table for last simulated function call.
	 * 
	 * @param visitor Visitor to notify about pairs.
	 */
	void visitSimpleLValueRegionPairs( ISimpleLValueRegionVisitor visitor);

	/**
	 * Returns <code>Region</code> object that is associated with given symbolic lvalue <code>symbolicLValue</code>. 
	 * 
	 * @param symbolicLValue SymbolicLValue to look up region for.
	 * @return Region associated with given lvalue if any, null otherwise.
	 */
	Region getRegion( ISimpleLValue symbolicLValue);
	
	/**
	 * Returns <code>true</code> if there are any symbolic lvalues binded with given <code>region</code>,
	 * false - otherwise
	 *
	 * @param region Region not to be orphaned
	 * @return <code>true</code> if there are any symbolic lvalues binded with given <code>region</code>,
	 * false - otherwise.
	 */
	boolean hasSimpleLValues(Region region);

	/**
	 * Visits all symbolic lvalues binded with given region.
	 *
	 * @param visitor Visitor to notify about lvalues binded with <code>region</code>.
	 * @param region Region that is binded to each lvalue.
	 */
	void visitSimpleLValues( ISimpleLValueVisitor visitor, Region region);
}
