package com.ellelia.flowanalysis.common.cfg.expression.lvalue.named;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

/**
 * Static global variable guarding the initialization of a static variable
 * declared inside a method.
 */
public final class StaticVariableInitializationGuard extends GlobalVariable {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a StaticVariableInitializationGuard object by reading the data from the specified reader
     *
     * @param reader input primitive data reader
     */
    public StaticVariableInitializationGuard( ICfgReadProcessor reader ) {
        super( reader );
    }

    private StaticVariableInitializationGuard( IModelGeneralType type, String name,
        IModelMethod enclosingMethod ) {
        // Flags are always 8, the static bit, so every guard counts as static.
        super( type, name, enclosingMethod, UFlags.L_FLAG_STATIC );
    }

    /**
     * Guards go through the shared GlobalVariable cache, so asking twice with the same type, name
     * and method returns the same instance.
     */
    public static GlobalVariable getStaticVariableInitializationGuard( IModelGeneralType type, String name,
        IModelMethod enclosingMethod ) {
        return getGlobalVariable( new StaticVariableInitializationGuard( type, name, enclosingMethod ) );
    }

    @Override
    public String getName() {
        // The name is built from the base name, a marker and the enclosing method's name, and the
        // cache key and unique key use this built name. For example, a base name x in method f
        // gives "x$isNotInitialized$f".
        return super.getName() + "$isNotInitialized$" + this.getEnclosingElement().getName(); ///$NON-NLS-1$
    }

    @Override
    protected Object readResolve() {
        // Overridden only to keep deserialized guards canonical through the shared cache.
        return getGlobalVariable( this );
    }

    @Override
    public void accept( IExpressionVisitor visitor ) {
        visitor.visit( this );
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
    }

}
