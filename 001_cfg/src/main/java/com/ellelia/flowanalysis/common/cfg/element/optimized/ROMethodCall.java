/*
 * Represents a method call both as a flow element and as the defining expression of the variable
 * that receives its result. Its accessed values are the call's values. A nested descriptor holds
 * the target method as a model id, the parameters, the defined variable and the target object, all
 * unwrapped from variable wrappers when copied. initialize maps the parameters to storage
 * expressions after the parent maps the accessed values. The element is written and read as method
 * id, target, parameters and defined variable; writing it as a plain expression is not supported.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

public class ROMethodCall extends ROSimpleFlowElement implements IMethodCall
{
    /**
     * Keeps the target method as a model id instead of a model, passing null to the parent's
     * method slot.
     */
    private static class Descriptor extends IMethodCall.Descriptor
    {

        private static final long serialVersionUID = 1L;

        private IModelId<IModelMethod> _targetMethod;

        public Descriptor( IModelId<IModelMethod> targetMethod, ISimpleExpression[] parameters,
            ILValue definedVariable, ITyped targetObject ) {
            super( null, parameters, definedVariable, targetObject );
            _targetMethod = targetMethod;
        }

        @Override
        public IModelMethod getTargetMethod() {
            // Looks the model up through the id on every call rather than caching it.
            return _targetMethod.getModel();
        }

        @Override
        public void setTargetMethod( IModelMethod targetMethod ) {
            // Stores only the model's identifier, so a later getTargetMethod returns whatever that
            // id resolves to.
            _targetMethod = ModelIdFactory.getModelIdentifier( targetMethod );
        }

        @Override
        public void setParameters( ISimpleExpression[] parameters ) {
            super.setParameters( parameters );
        }

    }

    private static final long serialVersionUID = 5499332776703528444L;

    private ROMethodCall.Descriptor _descriptor = null;

    private static final String _METHOD = "Method";
    private static final String _TARGET_OBJ = "TargetObj";
    private static final String _PARAMS = "Params";
    private static final String _DEF_VAR = "DefVar";

    /**
     * for deserialize
     */
    public ROMethodCall() {
    }

    @Override
    public void readControlFlowElement( ICfgReadProcessor reader ) {
        super.readControlFlowElement( reader );
        // The descriptor is rebuilt whole here, after the parent's fields have been read.
        IModelId<IModelMethod> targetMethod = reader.readModel( _METHOD );
        ITyped targetObject = (ITyped)reader.readExpression( _TARGET_OBJ );
        _descriptor =
            new Descriptor( targetMethod, reader.readExpressionArray( _PARAMS, ISimpleExpression.class ),
                (ILValue)reader.readExpression( _DEF_VAR ), targetObject );
    }

    public ROMethodCall( IMethodCall source ) {
        // The accessed values come from the source's values, apart from the descriptor's
        // parameters. Both arrays are unwrapped from variable wrappers.
        super( source, VariableWrapper.unwrapAll( source.getValues() ) );
        _descriptor =
            new Descriptor( ModelIdFactory.getModelIdentifier( source.getTargetMethod() ),
                VariableWrapper.unwrapAll( source.getParameters() ),
                VariableWrapper.unwrapLValue( source.getDefinedVariable() ),
                (ITyped)VariableWrapper.unwrap( source.getTargetObject() ) );
    }

    @Override
    public void accept( ICfgElementVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
        super.initialize( storage, source );
        // The parameters live in the descriptor, not in the accessed values, so the parent's
        // remapping misses them and they are remapped here.
        _descriptor.setParameters( storage.getSimpleExpressions( _descriptor.getParameters() ) );
    }

    @Override
    public IModelMethod getTargetMethod() {
        return _descriptor.getTargetMethod();
    }

    @Override
    public ITyped getTargetObject() {
        return _descriptor.getTargetObject();
    }

    @Override
    public ISimpleExpression[] getParameters() {
        return _descriptor.getParameters();
    }

    @Override
    public IMethodCall.Descriptor getDescriptor() {
        return _descriptor;
    }

    @Override
    public ISimpleExpression[] getValues() {
        // The same array the parent holds as accessed values; getDefiningValues returns it too.
        return getAccessedValues();
    }

    @Override
    public int getId() {
        // XORs together the hash of the method name, the hash of the declaring type's name when
        // present, the target object's id when present, and each parameter id XORed with its
        // index. The index keeps equal parameters from cancelling: ids 7 and 7 give (0^7)^(1^7) =
        // 7^6 = 1. Throws if no target method resolves.
        IModelMethod targetMethod = getTargetMethod();
        int id = targetMethod.getName().hashCode();
        IModelType modelDeclaringType = targetMethod.getDeclaringType();
        if( modelDeclaringType != null ) {
            id ^= modelDeclaringType.getFullyQualifiedName().hashCode();
        }
        ITyped targetObject = getTargetObject();
        if( targetObject != null ) {
            id ^= targetObject.getId();
        }
        ISimpleExpression[] parameters = getParameters();
        for( int i = 0; i < parameters.length; i++ ) {
            id ^= (i ^ parameters[i].getId());
        }
        return id;
    }

    @Override
    public ILValue getDefinedVariable() {
        return _descriptor.getDefinedVariable();
    }

    @Override
    public ILValue[] getDefinedVariables() {
        // Returns the shared empty array when no variable is defined, and otherwise a new
        // one-element array on each call.
        return (_descriptor.getDefinedVariable() == null) ? ILValue.EMPTY : new ILValue[] {_descriptor
            .getDefinedVariable()};
    }

    @Override
    public IExpression getDefiningExpression() {
        // The call is its own defining expression, which is why it also accepts expression
        // visitors.
        return this;
    }

    @Override
    public ISimpleExpression[] getDefiningValues() {
        return getValues();
    }

    @Override
    public IControlFlowElement getCfgElement() {
        return this;
    }

    @Override
    public void accept( IExpressionVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public void processControlFlowElement( ICfgProcessor writer ) {
        super.processControlFlowElement( writer );
        // Keys and order here must match readControlFlowElement, which reads the method, then the
        // target, the parameters and the defined variable.
        writer.processModelId( _descriptor._targetMethod, _METHOD );
        writer.processExpr( _descriptor.getTargetObject(), _TARGET_OBJ );
        writer.processExprArray( _descriptor.getParameters(), _PARAMS );
        writer.processExpr( _descriptor.getDefinedVariable(), _DEF_VAR );
    }

    @Override
    public void processExpression( ICfgProcessor writer ) {
        // This element is written only through processControlFlowElement.
        throw new UnsupportedOperationException();
    }

}
