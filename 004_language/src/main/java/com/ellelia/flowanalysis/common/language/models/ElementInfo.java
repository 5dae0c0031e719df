/*
 * Property bag keyed by name, with an id and a transient flag. The active flag is itself stored as
 * the "active" property, which getAllProperties hides. The typed getters read fixed keys and
 * convert their text. A missing property yields PropertyInfo.NULL_PROPERTY rather than null.
 * canModify reports transient elements as read-only except for "active". clone gives the copy its
 * own property map.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ElementInfo implements IElementInfo, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Null until setId; equals and hashCode accept null here.
   */
  private String _sId = null;

  private boolean _bIsTransient = false;

  private Map<String, PropertyInfo> _properties;

  public ElementInfo( boolean bIsActive, boolean bIsTransient )
  {
    _properties = new HashMap<>();
    // Because "active" is an ordinary property, it takes part in equals, hashCode and toString.
    setProperty( "active", String.valueOf( bIsActive ) );
    _bIsTransient = bIsTransient;
  }

  @Override
  public String getId()
  {
    return _sId;
  }

  @Override
  public void setId( String sId )
  {
    this._sId = sId;
  }

  @Override
  public boolean isTransient()
  {
    return _bIsTransient;
  }

  @Override
  public void setTransient( boolean bIsTransient )
  {
    this._bIsTransient = bIsTransient;
  }

  @Override
  public boolean isActive()
  {
    // If "active" has been removed, the answer comes from PropertyInfo.NULL_PROPERTY.
    return getProperty( "active" ).booleanValue();
  }

  @Override
  public Map<String, PropertyInfo> getAllProperties()
  {
    // The map is copied first so that removing "active" leaves the internal map untouched. The
    // returned map is read-only, but its PropertyInfo values are the same objects held here.
    Map<String, PropertyInfo> result = new HashMap<>( _properties );
    result.remove( "active" );

    return Collections.unmodifiableMap( result );
  }

  @Override
  public PropertyInfo getProperty( String sPropertyName )
  {
    PropertyInfo property = _properties.get( sPropertyName );
    // Never returns null, so callers can chain value calls without checks.
    return property != null ? property : PropertyInfo.NULL_PROPERTY;
  }

  @Override
  public void setProperty( String sPropertyName, String sValue )
  {
    // An existing PropertyInfo is updated in place, so references obtained earlier see the new
    // value. canModify is not consulted here.
    PropertyInfo property = _properties.get( sPropertyName );
    if( property == null ) {
      property = new PropertyInfo( sPropertyName, sValue );
    } else {
      property.setValue( sValue );
    }
    _properties.put( sPropertyName, property );
  }

  @Override
  public void removeProperty( String propertyName )
  {
    _properties.remove( propertyName );
  }

  public PropertyInfo getTypeName()
  {
    return getProperty( "type" );
  }

  public boolean shouldCheckDefinitionsInSubclasses()
  {
    return getProperty( "defsInSubClasses" ).booleanValue();
  }

  public boolean affectsThisObject()
  {
    return getProperty( "this" ).booleanValue();
  }

  public boolean affectsReturnedValue()
  {
    return getProperty( "rv" ).booleanValue();
  }

  public boolean getValueReturnWhenResourceIsOpen()
  {
    return getProperty( "valueReturnedWhenResourceIsOpen" ).booleanValue();
  }

  public String getAffectedParameters()
  {
    String sValue = getProperty( "paramsn" ).getValue();
    // A null value becomes an empty string.
    return sValue != null ? sValue : "";
  }

  public int getParametersCount()
  {
    String sValue = getProperty( "paramnum" ).getValue();
    // A null value yields -1, and a non-numeric value throws NumberFormatException. For example,
    // the text "2" gives 2.
    return sValue != null ? Integer.valueOf( sValue ).intValue() : -1;
  }

  public PropertyInfo getMethodName()
  {
    return getProperty( "name" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();

    // Order follows HashMap iteration and includes "active", for example "{ active - true }".
    for( Map.Entry<String, PropertyInfo> entry : _properties.entrySet() ) {
      result.append( "{ " ).append( entry.getKey() ).append( " - " ).append( entry.getValue().getValue() ).append(
        " }" );
    }
    return result.toString();
  }

  public void setAffectedReturnedObject( boolean bAffected )
  {
    // Stored as the text "true" or "false", which affectsReturnedValue reads back.
    setProperty( "rv", Boolean.toString( bAffected ) );
  }

  public void setAffectedThisObject( boolean bAffected )
  {
    setProperty( "this", Boolean.toString( bAffected ) );
  }

  @Override
  public Object clone()
  {
    ElementInfo clon;
    try {
      clon = (ElementInfo)super.clone();
    } catch( CloneNotSupportedException e ) {
      // The checked exception is rethrown unchecked, since clone declares none.
      throw new ParasoftRuntimeException( e );
    }

    clon._bIsTransient = _bIsTransient;
    clon._sId = _sId;

    // The copy gets a fresh map before copyValues fills it, so setProperty or removeProperty on
    // the clone cannot change this instance's map.
    clon._properties = new HashMap<>();
    try {
      UDeepCloning.copyValues( new IdentityHashMap(), _properties, clon._properties );
    } catch( CloneNotSupportedException e ) {
      throw new ParasoftRuntimeException( e );
    }

    return clon;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    // Exact class match, so a subclass instance never equals an ElementInfo.
    if( obj == null || obj.getClass() != getClass() )
      return false;

    ElementInfo other = (ElementInfo)obj;

    return UObject.equals( _sId, other._sId ) && _properties.equals( other._properties )
           && _bIsTransient == other._bIsTransient;
  }

  @Override
  public int hashCode()
  {
    // Combines the same three fields that equals compares. For example, an equal id, equal
    // properties and an equal transient flag give an equal hash.
    int result = _properties.hashCode() ^ (_bIsTransient ? 1 : 0);

    if( _sId != null ) {
      result ^= _sId.hashCode();
    }

    return result;
  }

  @Override
  public boolean canModify( String sProperty )
  {
    // "active" can always be modified, even on a transient element.
    if( "active".equals( sProperty ) ) {
      return true;
    }

    return !isTransient(); // Transient elements are read-only by default.
  }

  public boolean isDefault()
  {
    return isActive();
  }

  public void setToDefault( String propertyName ) {
  }
}
