package com.ellelia.flowanalysis.common.cfg.expression.lvalue.named;

import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.UHashing;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UObject;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a global variable.
 */
public class GlobalVariable extends NamedVariable {
    private static final long serialVersionUID = 1L;

    /** Element ID of the element of the global variable */
    private final IModelId<IModelElement> _enclosingElement;

    /** Lazily computed unique key of the variable */
    private String _uniqueKey;

    /**
     * Creates a GlobalVariable object by reading the data from the specified reader
     *
     * @param reader input primitive data reader
     */
    public GlobalVariable( ICfgReadProcessor reader ) {
        super( reader );
        _enclosingElement = reader.readModel( _ENC_ELEMENT );
    }

    /**
     * Creates a new GlobalVariable.
     *
     * @param type Type of the variable.
     * @param name Variable name.
     * @param enclosingElement TypeElement where the global variable was declared /
     * defined.
     * @param flags Variable flags
     */
    protected GlobalVariable( IModelGeneralType type, String name, IModelElement enclosingElement, long flags ) {
        super( type, name, flags );
        _enclosingElement = ModelIdFactory.getModelIdentifier( enclosingElement );
    }

    /**
     * Returns the element of the global variable.
     *
     * @return TypeElement enclosing this variable
     */
    public IModelElement getEnclosingElement() {
        // The cast is needed because the stored id is typed to the element, but getModel() returns
        // a wider type.
        return _enclosingElement.getModel();
    }

    /**
     * Returns whether the static flag is set for this variable.
     */
    public boolean isStatic() {
        // Bit 8 is the static flag. The factories for static fields and guards pass exactly 8, and
        // the generic factory passes 0 when no flags are given.
        return (_flags & UFlags.L_FLAG_STATIC) > 0l;
    }

    /**
     * Returns a global variable with the specified type, name, element and no flags.
     *
     * @param type Type of the variable.
     * @param name Variable name.
     * @param enclosingElement Type element where the local variable has been
     * declared.
     * @return GlobalVariable object
     */
    public static GlobalVariable getGlobalVariable( IModelGeneralType type, String name,
        IModelElement enclosingElement ) {
        return getGlobalVariable( type, name, enclosingElement, 0l );
    }

    /**
     * Returns a global variable with the specified type, name, element and
     * optionally flags.
     *
     * @param type Type of the variable.
     * @param name Variable name.
     * @param enclosingElement Type element where the local variable has been
     * declared.
     * @param flags Flags for the variable.
     * @return GlobalVariable object
     */
    public static GlobalVariable getGlobalVariable( IModelGeneralType type, String name,
        IModelElement enclosingElement, long flags ) {
        GlobalVariable newVariable = new GlobalVariable( type, name, enclosingElement, flags );
        return getGlobalVariable( newVariable );
    }

    /**
     * Returns a global variable representing the given static field with its
     * declaring type.
     *
     * @param staticField static field for which the global variable has to be
     * created.
     * @return GlobalVariable object
     */
    public static GlobalVariable getGlobalVariable( IModelField staticField ) {
        return getGlobalVariable( staticField.getGeneralType(), staticField.getName(), staticField.getDeclaringType(),
            UFlags.L_FLAG_STATIC );
    }

    /**
     * Returns a global variable representing the given static field with the
     * specified declaring type.
     *
     * @param staticField static field for which the global variable has to be
     * created.
     * @param declaringType type declaring the static field.
     * @return GlobalVariable object
     */
    public static GlobalVariable getGlobalVariable( IModelField staticField, IModelType declaringType ) {
        return getGlobalVariable( staticField.getGeneralType(), staticField.getName(), declaringType,
            UFlags.L_FLAG_STATIC );
    }

    /**
     * Drops every canonical instance, so variables fetched afterwards are new objects that are not
     * identical to ones fetched before the call, even when their keys are equal.
     */
    public static synchronized void clearCache() {
        _CACHE.clear();
    }

    /**
     * Java serialization calls this after reading, so a deserialized copy is replaced by the
     * cached instance with the same key, which keeps identity comparisons valid.
     */
    protected Object readResolve() {
        return getGlobalVariable( this );
    }

    /**
     * Canonicalizes variables: the first variable with a given key is stored and returned, and
     * later equal ones are discarded in favour of it. The method is synchronized because the
     * shared HashMap is not thread safe.
     */
    public static synchronized GlobalVariable getGlobalVariable( GlobalVariable variable ) {
        // The key is an inner object bound to this variable, so its hash and equality read the
        // variable's current name, enclosing element and static flag.
        Object key = variable.new CacheKey();
        GlobalVariable oldVariable = _CACHE.get( key );
        if( oldVariable == null ) {
            _CACHE.put( key, variable );
            // The name is interned only for the instance that enters the cache, because discarded
            // duplicates are never used again.
            variable.internName();
            return variable;
        }
        return oldVariable;
    }

    /**
     * Cache key that adds the name, the enclosing element and the static flag to whatever the
     * LValue key already compares.
     */
    public final class CacheKey extends LValue.CacheKey {
        public CacheKey() {
            super();
        }

        @Override
        public int hashCode() {
            // The hash uses getName(), so a subclass that overrides getName(), as the guard does,
            // hashes by the overridden name.
            return 31 * super.hashCode()
                + getName().hashCode()
                + (_enclosingElement == null
                    ? 0
                    : _enclosingElement.hashCode())
                + Boolean.valueOf( isStatic() ).hashCode();
        }

        @Override
        public boolean equals( Object obj ) {
            // The cast below relies on super.equals rejecting objects that are not keys of a
            // compatible kind.
            if( !super.equals( obj ) ) {
                return false;
            }
            GlobalVariable otherOuter = ((GlobalVariable.CacheKey)obj).getOuter();
            return otherOuter.getName().equals( getName() )
                && UObject.equals( _enclosingElement, otherOuter._enclosingElement )
                && isStatic() == otherOuter.isStatic();
        }

        private GlobalVariable getOuter() {
            return GlobalVariable.this;
        }
    }

    /**
     * Processes the GlobalVariable object, inserting the primitive data into the
     * specified writer.
     *
     * @param writer CfgWriter used to write the data (should not be
     * <code>null</code>)
     */
    @Override
    public void processExpression( ICfgProcessor writer ) {
        super.processExpression( writer );
        writer.processModelId( _enclosingElement, _ENC_ELEMENT );
    }

    static public final GlobalVariable[] EMPTY = new GlobalVariable[ 0 ];

    private static final Map<Object, GlobalVariable> _CACHE = new HashMap<Object, GlobalVariable>();

    private static final String _ENC_ELEMENT = "encElement"; //$NON-NLS-1$

    /**
     * The key is computed once and cached, so a change to the name or flags after the first call
     * is not reflected in it.
     */
    public String getUniqueKey() {
        if( _uniqueKey == null ) {
            StringBuilder sb = new StringBuilder();
            sb.append( this.getClass().getName() );
            sb.append( this.getName() );
            if( _enclosingElement != null ) {
                sb.append( _enclosingElement.getClass().getName() );
                sb.append( _enclosingElement.getId() );
            }
            sb.append( this.getType().getUniqueKey() );
            sb.append( isStatic() ? "1" : "0" ); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                // A hashed key has a fixed length. If the hash algorithm is unavailable, the raw
                // concatenated text is used as the key instead, so keys from the two paths are not
                // comparable.
                _uniqueKey = UHashing.hashElement( sb.toString() );
            } catch( NoSuchAlgorithmException e ) {
                Logger.INSTANCE.error( "Cannot generate unique key for: " + this.getName() );
                _uniqueKey = sb.toString();
            }
        }
        return _uniqueKey;
    }

    @Override
    public void accept( IExpressionVisitor visitor ) {
        visitor.visit( this );
    }
}
