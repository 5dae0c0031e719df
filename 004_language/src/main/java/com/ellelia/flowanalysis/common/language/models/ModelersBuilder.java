package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.AbstractTypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.matchers.IModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.language.matchers.UMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the collection of modelers.
 * 
 */
public final class ModelersBuilder<T extends IModelDescriptor> implements IModelersBuilder<T>
{
  /**
   * Constructor.
   */
  public ModelersBuilder( IModelInterpreter[] aInterpreters )
  {
    // Without a groups matcher every group is accepted, since TrueMatcher.INSTANCE is used as the
    // default.
    this( aInterpreters, TrueMatcher.INSTANCE );
  }

  /**
   * Constructor.
   * 
   * @param groupsMatcher Allows to specify groups of specired type for the modeler
   */
  public ModelersBuilder( IModelInterpreter[] aInterpreters, ISimpleMatcher groupsMatcher )
  {
    // The array is stored as given and handed back by getModelInterpreters, so callers share this
    // same array.
    _aInterpreters = aInterpreters;
    _groupsMatcher = groupsMatcher;
  }

  /**
   * Adds modelled method to specified type.
   * 
   * @param method
   *        Method to be modelled.
   * @param descriptor
   *        Model for method.
   * @param sTypeName
   *        Name of the type the method should be added to.
   * @throws ModelRedefinitionException
   *         Thrown if the descriptor cannot be merged with one previously added for <code>method</code>.
   */
  @Override
  public void addMethod( MatchedMethodPattern method, IModelDescriptor descriptor, String sTypeName )
    throws ModelRedefinitionException
  {
    // Registers the method on the one XmlModelType kept per type name, so repeated calls for one
    // name add to the same type.
    getUniqueType( sTypeName ).addMethod( method );
    // If a descriptor of the same aspect is already stored for this method, the two are merged; a
    // ModelRedefinitionException from the merge propagates to the caller.
    addToCollector( method, descriptor );
  }

  /**
   * Adds method to any type. When the method is known to belong to some
   * class use method with sTypeName parameter.
   * 
   * @param method
   * @param descriptor
   * @throws ModelRedefinitionException
   */
  @Override
  public void addMethod( MatchedMethodPattern method, IModelDescriptor descriptor ) throws ModelRedefinitionException
  {
    addToCollector( method, descriptor );
  }

  /**
   * Adds modeled field to specified type.
   * 
   * @param field
   *        Model for filed.
   * @param sTypeName
   *        Name of the type the field should be added to.
   */
  @Override
  public void addField( XmlModelField field, String sTypeName )
  {
    getUniqueType( sTypeName ).addField( field );
    // A field equal to one already added is stored once, and insertion order is kept for
    // getFieldsModeler.
    _modelFields.add( field );
  }

  /**
   * Returns modeler for specified aspect id.
   * 
   * @param aspect
   *        Aspect identifier for created modeler.
   */
  @Override
  public AbstractMethodMatcher<T> getModeler( ModelAspectId aspect )
  {
    return getModeler( aspect, _DEFAULT_METHOD_MATCHER_FACTORY );
  }

  @Override
  public AbstractMethodMatcher<T> getModeler( IModelDescriptorFactory<T> factory )
  {
     return getModeler( factory, _DEFAULT_METHOD_MATCHER_FACTORY );
  }
  
  /**
   * Returns modeler of specific class for specified aspect id.
   * 
   * @param aspect
   *        Aspect identifier for which the mode should be returned
   * @param matcherFactory
   *        Factory to be used to create method matcher
   */
  @Override
  public AbstractMethodMatcher<T> getModeler( ModelAspectId aspect, IMethodMatcherFactory<T> matcherFactory )
  {
    // TODO maybe instead of aspect Factory? To further remove interface conflict
    // The problem here is that IMethodMatcher returned by this is very specific
    return getModeler( new IModelDescriptorFactory<T>() {
      @Override
      public T createDescriptor( IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap )
      {
        // Picks the descriptor stored for this aspect, or null when the method has none, so that
        // method is left out of the modeler.
        return (T) descriptorsMap.get(aspect); // take one and cast
      }
    }, matcherFactory );
  }

  /**
   * Builds a matcher over all collected methods for which the factory yields a non-null descriptor
   * and whose pattern is active. Insertion order of methods is kept.
   */
  public AbstractMethodMatcher<T> getModeler( IModelDescriptorFactory< ? extends IModelDescriptor > factory, IMethodMatcherFactory<T> matcherFactory )
  {
    Map<MatchedMethodPattern, T> methods = new LinkedHashMap<MatchedMethodPattern, T>();

    for( Map.Entry<MatchedMethodPattern, ModelCollector> entry : _modelCollectors.entrySet() ) {
      ModelCollector collector = entry.getValue();
      IModelDescriptor descriptor = collector.getDescriptor( factory );
      if( descriptor != null ) {
        MatchedMethodPattern method = entry.getKey();
        // Inactive patterns still keep their collected descriptors; they are only skipped when the
        // matcher is built.
        if( method.isActive() ) { 
          // TODO safe genrics
          @SuppressWarnings("unchecked")
          T t = (T)descriptor;
          methods.put( method, t );
        }
      }
    }
    
    return matcherFactory.createMethodMatcher( methods );
  }

  /**
   * Returns fields modeler.
   */
  @Override
  public IModelMemberMatcher getFieldsModeler()
  {
    // Builds one matcher per field that checks the field name and the declaring type name. With no
    // fields the composite gets an empty array.
    IModelMemberMatcher[] matchers = new IModelMemberMatcher[_modelFields.size()];
    int i = 0;
    for( XmlModelField field : _modelFields ) {
      IModelType declaringType = field.getDeclaringType();
      AbstractTypeMatcher declaringTypeMatcher = new TypeRange<>( declaringType.getFullyQualifiedName() );
      ISimpleMatcher nameMatcher = UModelMatching.createSimpleMatcher( field.getName() );
      matchers[i++] = new ModelMemberMatcher( nameMatcher, declaringTypeMatcher );
    }
    return new CompositeOrModelMemberMatcher( matchers );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IModelInterpreter[] getModelInterpreters()
  {
    return _aInterpreters;
  }

  /**
   * Every added descriptor goes into the collector for its method, keyed by the descriptor's
   * aspect.
   */
  private void addToCollector( MatchedMethodPattern method, IModelDescriptor descriptor )
    throws ModelRedefinitionException
  {
    getCollector( method ).addDescriptor( descriptor );
  }

  /**
   * Creates the collector lazily on first use, so getDefinedModelMethods lists only methods that
   * received at least one descriptor.
   */
  private ModelCollector getCollector( MatchedMethodPattern method )
  {
    ModelCollector collector = _modelCollectors.get( method );
    if( collector == null ) {
      collector = new ModelCollector( method );
      _modelCollectors.put( method, collector );
    }
    return collector;
  }

  /**
   * Types are created once per name. Later calls return the same instance so methods and fields
   * collect on it.
   */
  private XmlModelType getUniqueType( String sTypeName )
  {
    XmlModelType uniqueType = _types.get( sTypeName );
    if( uniqueType == null ) {
      uniqueType = UModels.createModelType( sTypeName );
      _types.put( sTypeName, uniqueType );
    }
    return uniqueType;
  }

  /**
   * Returns all model methods.
   * 
   * @return List of models methods, cannot be <code>null</code>.
   */
  @Override
  public MatchedMethodPattern[] getDefinedModelMethods()
  {
    // Returns the keys in insertion order, since _modelCollectors is a LinkedHashMap.
    return _modelCollectors.keySet().<MatchedMethodPattern> toArray( new MatchedMethodPattern[_modelCollectors.size()] );
  }

  /**
   * Returns model methods that have a descriptor for the given aspect.
   */
  @Override
  public MatchedMethodPattern[] getDefinedModelMethods( final ModelAspectId aspect )
  {
    List<MatchedMethodPattern> result = new ArrayList<MatchedMethodPattern>();

    for( Map.Entry<MatchedMethodPattern, ModelCollector> entry : _modelCollectors.entrySet() ) {
      ModelCollector value = entry.getValue();
      IModelDescriptor descriptor = value.getDescriptor( new IModelDescriptorFactory<IModelDescriptor>() {
        @Override
        public IModelDescriptor createDescriptor( IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap )
        {
          // A method is listed only when a descriptor exists for exactly this aspect.
          return descriptorsMap.get( aspect );
        }
      } );
      if( descriptor != null ) {
        result.add( entry.getKey() );
      }
    }

    return result.<MatchedMethodPattern> toArray( new MatchedMethodPattern[result.size()] );
  }

  /**
    * {@inheritDoc}
    */
  @Override
  public ISimpleMatcher getGroupsMatcher()
  {
    return _groupsMatcher;
  }

  
  /**
   * Linked so that matchers and method arrays follow the order in which methods were first added.
   */
  private final Map<MatchedMethodPattern, ModelCollector> _modelCollectors = new LinkedHashMap<MatchedMethodPattern, ModelCollector>();
  private final Set<XmlModelField> _modelFields = new LinkedHashSet<XmlModelField>();
  private final IModelInterpreter[] _aInterpreters;
  private final Map<String, XmlModelType> _types = new HashMap<String, XmlModelType>();
  private final ISimpleMatcher _groupsMatcher;
  private final IMethodMatcherFactory<T> _DEFAULT_METHOD_MATCHER_FACTORY = new IMethodMatcherFactory<T>(){
    @Override
    public AbstractMethodMatcher<T> createMethodMatcher( Map<MatchedMethodPattern, T> methods )
    {
      return UMethodMatcher.createMethodMatcher( methods );
    }};
  
  /**
   * Class responsible for storing of all descriptors for specific method and deliver proper one after
   * {@link #getDescriptor(IModelDescriptorFactory)} call
   */
  private static class ModelCollector
  {
    ModelCollector(IModelMethod method)
    {
      _method = method;
    }
          
    /**
     * Merges aspect into collector
     */
    private void addDescriptor( IModelDescriptor descriptor ) throws ModelRedefinitionException
    {
      // The new descriptor is put first; if one was already stored, the merged result replaces it.
      // If merge throws, the new descriptor stays in the map in place of the old one.
      IModelDescriptor previousDescriptor = _descriptors.put( descriptor.getModelAspectId(), descriptor );
      if( previousDescriptor != null ) {
        descriptor = previousDescriptor.merge( descriptor, _method );
        // Stored under the merged result's own aspect id, which may differ from the id used in the
        // first put.
        _descriptors.put( descriptor.getModelAspectId(), descriptor );
      }
    }
    
    /**
     * Returns descriptor for method maped by factory.
     * @param factory Deliver mapping mechanism from all avaiable descriptors to one {@link IModelDescriptor}
     */
    private IModelDescriptor getDescriptor(IModelDescriptorFactory< ? extends IModelDescriptor> factory )
    {
      // The factory receives the live map, not a copy, so it must not modify it.
      return factory.createDescriptor( _method, _descriptors );
    }
    
    private final Map<ModelAspectId, IModelDescriptor> _descriptors = new HashMap<ModelAspectId, IModelDescriptor>();
    private final IModelMethod _method;
  }
  
}
