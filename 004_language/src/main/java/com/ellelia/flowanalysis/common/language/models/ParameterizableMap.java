package com.ellelia.flowanalysis.common.language.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map with useful methods to operate on String keys. Stored value can be of any
 * type, but only few specific types are handled automatically.
 *
 */
public class ParameterizableMap
{
  public ParameterizableMap()
  {
    // Only the private constructor accepts a backing map, so callers cannot supply their own map
    // type.
    this( new HashMap<String, Object>() );
  }

  /**
   * Hide constructor to control knowledge of the underlaying data structure type of the {@link #_map}
   */
  private ParameterizableMap( Map<String, Object> map )
  {
    _map = map;
  }

  public boolean containsKey( String sKey )
  {
    return _map.containsKey( sKey );
  }

  public void setStringValue( String sKey, String sValue )
  {
    _map.put( sKey, sValue );
  }

  public void setBooleanValue( String sKey, Boolean bValue )
  {
    _map.put( sKey, bValue );
  }

  public void setIntegerValue( String sKey, Integer iValue )
  {
    _map.put( sKey, iValue );
  }

  public void setIntegersListValue( String sKey, List<Integer> iValues )
  {
    _map.put( sKey, iValues );
  }

  public void setLongValue( String sKey, Long lValue )
  {
    _map.put( sKey, lValue );
  }
  
  public void setDoubleValue( String sKey, Double dValue )
  {
    _map.put( sKey, dValue );
  }
  
  public void setListValue( String sKey, List<? > value )
  {
    _map.put( sKey, value );
  }
  
  public String getStringValue( String sKey )
  {
    return (String)_map.get( sKey );
  }

  public Boolean getBooleanValue( String sKey )
  {
    return (Boolean)_map.get( sKey );
  }

  public Integer getIntegerValue( String sKey )
  {
    return (Integer)_map.get( sKey );
  }

  public List<Integer> getIntegersListValue( String sKey )
  {
    // Unchecked cast. Element types are not checked here, so a wrong element type fails only when
    // an element is read.
    return (List<Integer>)_map.get( sKey );
  }

  public Long getLongValue( String sKey )
  {
    return (Long)_map.get( sKey );
  }
  
  public Double getDoubleValue( String sKey )
  {
    return (Double)_map.get( sKey );
  }
  
  /**
   * Returns only the active elements of the list stored under given key.
   */
  public List<IElementInfo> getListValue( String sKey )
  {
    // Throws ClassCastException if the value is not a collection. Each element must be an
    // IElementInfo.
    Collection<IElementInfo> current = (Collection<IElementInfo>)_map.get( sKey );
    if( current == null ) {
      // A missing key yields an empty immutable list, never null.
      return Collections.emptyList();
    }
    
    List<IElementInfo> result = new ArrayList<IElementInfo>( current.size() );
    for( IElementInfo element : current ) {
      if( element.isActive() ) { 
        result.add( element );
      }
    }
    
    return result;
  }
  
  public List<?> getListValueWithNonActive( String sKey )
  {
    return (List)_map.get( sKey );
  }
  
  /**
   * Copy values from given parameter collection
   * @param containerCollection
   */
  public void copyFrom(ParameterizableMap containerCollection)
  {
    // Entries from the source replace existing ones with the same key. Values are shared, not
    // copied.
    _map.putAll( containerCollection._map );
  }
  
  /**
   * Change given String keys in the map into given boolean value.
   * @param collectionOfKeys
   * @param bValue
   */
  public void mapKeysToBooleanValue(Collection<String> collectionOfKeys, Boolean bValue)
  {
    for( String key : collectionOfKeys ) {
      setBooleanValue( key, bValue );
    }
  }
  
  /**
   * Returns number of elements inside the map.
   */
  public int size()
  {
    return _map.size();
  }

  /**
   * Adds Enabled Keys to input collection.
   * All keys that are not mapped to FALSE value will be added to result set.
   */
  public void addEnabledKeys( Collection<String> resultSet )
  {
    for( Map.Entry<String, Object> element : _map.entrySet() ) {
      Object value = element.getValue();
      // A key is enabled unless its value is Boolean FALSE, so strings, numbers, lists and null
      // values all count as enabled.
      if( !(value instanceof Boolean) || ((Boolean)value).booleanValue() ) {
        resultSet.add( element.getKey() );
      }
    }
  }

  /**
   * Get underlying map
   * @return map
   */
  public Map<String, Object> getMap()
  {
    // Read-only view: it shows later changes to this map but cannot be used to modify it.
    return Collections.unmodifiableMap( _map );
  }

  /**
   * Compare using underlying map.
   * @param obj
   * @return either these maps are equal or not
   */
  @Override
  public boolean equals(Object obj)
  {
    if( !(obj instanceof ParameterizableMap)) {
      return false;
    }
    ParameterizableMap other = (ParameterizableMap)obj;
    return _map.equals( other._map );
  }

  /**
   * Default HashCode method for {@link ParameterizableMap}.
   * Note that actual contents of the map are taken into consideration.
   * 
   * @return the hash code value for this ParameterizableMap
   */
  @Override
  public int hashCode()
  {
    return _map.hashCode();
  }

  private final Map<String, Object> _map;

  public static class Entry<T>
  {
    public Entry( String sKey, T sDefault )
    {
      _sKey = sKey;
      _sDefault = sDefault;
    }

    public String getKey()
    {
      return _sKey;
    }

    public T getDefault()
    {
      return _sDefault;
    }

    private String _sKey;
    private T _sDefault;

    /**
     * Shared default entry whose key and default value are both empty.
     */
    public static final Entry<String> EMPTY = new Entry<String>( "", "" );
  }

  /**
   * Immutable instance of empty map.
   */
  public static final ParameterizableMap EMPTY_MAP = new ParameterizableMap( Collections.unmodifiableMap( new HashMap<String, Object>() ) );

}
