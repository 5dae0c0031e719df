/*
 * Contract for a clonable property bag with an id, an active flag and a transient flag, as
 * ElementInfo implements it.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.util.Map;

public interface IElementInfo extends Cloneable{
	/**
	 * Shared zero-length array; being empty, it can be returned without copying.
	 */
	public static final IElementInfo[] EMPTY = new IElementInfo[ 0 ];
	public static final String CUSTOM_ID_PREFIX = "custom_"; //$NON-NLS-1$

	public String getId();

	public void setId( String sId);

	/**
	 * Raw Map type; ElementInfo returns a read-only Map<String, PropertyInfo>.
	 */
	public Map getAllProperties();
	
	public PropertyInfo getProperty( String sPropertyName );
	
	public void setProperty( String sPropertyName, String sValue );

	/**
	 * Remove property.
	 * 
	 * @param propertyName Property name.
	 */
	public void removeProperty( String propertyName );

	public boolean isActive();
	
	public boolean isTransient();
	
	public void setTransient( boolean bIsTransient );
	
	/**
	 * Redeclared public so callers can clone through the interface, since Cloneable alone does not
	 * make Object.clone accessible.
	 */
	public Object clone();

	public boolean canModify( String sProperty );
}
