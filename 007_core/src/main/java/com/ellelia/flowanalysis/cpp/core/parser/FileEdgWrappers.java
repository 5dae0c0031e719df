/*
 * Reads a binary intermediate-language image through an ILDataReader and presents each record as a
 * small Java object that implements the matching IEdg interface. Every wrapper keeps only the
 * shared reader and the byte offset of its record. Each getter reads a fixed slot relative to that
 * offset; a link slot becomes a new wrapper at the stored offset, or null when the stored offset
 * is 0. Navigation starts from the header wrapper and fans out through scopes, routines, types,
 * statements and expressions. Several records overlay one slot with alternative meanings, so
 * callers read the kind first and then call the getter that fits it.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

/**
 * Holds the record kind ids and the wrapper classes. Types declared inside an interface are
 * implicitly public and static, so each wrapper is built directly from a reader and an offset with
 * no enclosing instance. That holds even for the two classes declared without a modifier.
 */
public interface FileEdgWrappers extends EdgWrappers {
	//------------------------------------------------------------------------------------------------------------------
	//	Constants.
	//------------------------------------------------------------------------------------------------------------------

	public static final short UnknownId = 0;
	/**
	 * Each wrapper constructor passes one of these ids, together with the offset it was given, to
	 * checkOffset. The values are distinct and run from 1 to 73. No wrapper here uses 0. Changing
	 * a value changes which id checkOffset is asked to verify for that wrapper.
	 */
	public static final short ILHeaderWriterId = 1;
	public static final short ScopeWriterId = 2;
	public static final short RoutineWriterId = 3;
	public static final short VariableWriterId = 4;
	public static final short StaticAssertionWriterId = 5;
	public static final short StatementWriterId = 6;
	public static final short TypeWriterId = 7;
	public static final short NamespaceWriterId = 8;
	public static final short ScopeVariantRoutineWriterId = 9;
	public static final short ObjectLifetimeWriterId = 10;
	public static final short LocalStaticVariableInitWriterId = 11;
	public static final short TemplateArgWriterId = 12;
	public static final short TemplateWriterId = 13;
	public static final short SourceRangeWriterId = 14;
	public static final short SourcePositionWriterId = 15;
	public static final short ExprNodeWriterId = 16;
	public static final short DynamicInitWriterId = 17;
	public static final short TrySupplementWriterId = 18;
	public static final short VlaDimensionWriterId = 19;
	public static final short StatementVariantDeclWriterId = 20;
	public static final short StatementVariantBlockWriterId = 21;
	public static final short StatementVariantIfStmtWriterId = 22;
	public static final short StatementVariantLabelWriterId = 23;
	public static final short StatementVariantSwitchCaseWriterId = 24;
	public static final short StatementVariantForLoopWriterId = 25;
	public static final short StatementVariantRangeBasedForLoopWriterId = 26;
	public static final short StatementVariantForEachLoopWriterId = 27;
	public static final short StatementVariantSwitchStmtWriterId = 28;
	public static final short StatementVariantVlaWriterId = 29;
	public static final short BasedTypeListMemberWriterId = 30;
	public static final short FixedPointTypeDescrWriterId = 31;
	public static final short TypeVariantTyperefWriterId = 32;
	public static final short TypeVariantClassStructUnionWriterId = 33;
	public static final short TypeVariantPointerWriterId = 34;
	public static final short TypeVariantArrayWriterId = 35;
	public static final short TypeVariantPtrToMemberWriterId = 36;
	public static final short TypeVariantRoutineWriterId = 37;
	public static final short TypeVariantIntegerWriterId = 38;
	public static final short TypeVariantTemplateParamWriterId = 39;
	public static final short ConstructorInitWriterId = 40;
	public static final short SourceSequenceEntryWriterId = 41;
	public static final short DeclPositionSupplementWriterId = 42;
	public static final short ConstantWriterId = 43;
	public static final short HandlerWriterId = 44;
	public static final short BlockWriterId = 45;
	public static final short LabelWriterId = 46;
	public static final short SwitchCaseEntryWriterId = 47;
	public static final short ForLoopWriterId = 48;
	public static final short RangeBasedForLoopWriterId = 49;
	public static final short ForEachLoopWriterId = 50;
	public static final short FieldWriterId = 51;
	public static final short ClassTypeSupplementWriterId = 52;
	public static final short RoutineTypeSupplementWriterId = 53;
	public static final short TemplateParamTypeSupplementWriterId = 54;
	public static final short IlEntityListEntryWriterId = 55;
	public static final short DynamicInitVariantConstructorWriterId = 56;
	public static final short ConditionSupplementWriterId = 57;
	public static final short NewDeleteSupplementWriterId = 58;
	public static final short ThrowSupplementWriterId = 59;
	public static final short ExprNodeVariantOperationWriterId = 60;
	public static final short ExprNodeVariantInitWriterId = 61;
	public static final short ExprNodeVariantSizeofInfoWriterId = 62;
	public static final short ExprNodeVariantObjectLifeTimeWriterId = 63;
	public static final short BaseClassWriterId = 64;
	public static final short TaggedPointerWriterId = 65;
	public static final short ConstantVariantAggregateWriterId = 66;
	public static final short ConstantVariantAddressWriterId = 67;
	public static final short ConstantVariantDesignatorWriterId = 68;
	public static final short ConstantVariantPtrToMemberWriterId = 69;
	public static final short ConstantVariantStringWriterId = 70;
	public static final short ConstantVariantInitRepeatWriterId = 71;
	public static final short ParamTypeWriterId = 72;
	public static final short TemplateParamCoordinateWriterId = 73;

	//------------------------------------------------------------------------------------------------------------------
	//	IL Header wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgIlHeader implements IEdgIlHeader {
		/**
		 * Slot 0 holds the offset of the outermost scope. A stored 0 means there is none, and null
		 * is returned. Every other scope is reached by following links from this one or from the
		 * routines.
		 */
		@Override
		public IEdgScope getPrimary_scope() {
			int offset = _reader.readOffset(_offset + 0);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		/**
		 * Slot 4 links to the routine recorded as main. It is wrapped as an ordinary routine
		 * record, so its flags, name and scope come from the same getters as any other routine.
		 */
		@Override
		public IEdgRoutine getMain_routine() {
			int offset = _reader.readOffset(_offset + 4);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		/**
		 * A plain 4-byte int at offset 8, returned as stored. It is a value rather than a link, so
		 * no 0 check applies and 0 comes back unchanged.
		 */
		@Override
		public int getStdVersion() {
			return _reader.readInt(_offset + 8 + 0);
		}

		/**
		 * Answered by the reader as a whole rather than by this record. Every wrapper built on the
		 * same reader therefore sees the same language setting.
		 */
		@Override
		public boolean isCplusPlus() {
			return _reader.isCplusPlus();
		}

		/**
		 * The count read here is the only bound for the method table that getMethodNumber indexes.
		 */
		@Override
		public int getNumberOfMethods() {
			return _reader.readInt(_offset + 12 + 0); // Number of methods is stored at offset 12.
		}

		/**
		 * Entry i sits at 16 + 4 * i, so i = 0 reads offset 16 and i = 3 reads offset 28. The
		 * index is used exactly as given, so callers keep it between 0 and getNumberOfMethods() -
		 * 1. An entry holding 0 yields null.
		 */
		@Override
		public IEdgRoutine getMethodNumber(int i) {
			int offset = _reader.readOffset(_offset + 16 + 0 + 4 * i);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null; // Method table starts at offset 16, 4 bytes per entry.
		}
		
		/**
		 * Every wrapper reached from this header shares the same reader. The constructor passes
		 * the header id to checkOffset and stores whatever offset it returns.
		 */
		public FileEdgIlHeader(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ILHeaderWriterId);
		}

		/**
		 * Two wrappers are equal when they view the same offset through equal readers. Getters
		 * build a fresh object on every call, so wrappers must be compared with equals, never with
		 * ==.
		 */
		public boolean equals(Object obj) { 
			return obj instanceof FileEdgIlHeader && _reader.equals(((FileEdgIlHeader)obj)._reader)
				&& _offset == ((FileEdgIlHeader)obj)._offset;
		}

		/**
		 * The hash is the offset alone. This agrees with equals because equal wrappers share their
		 * offset. Wrappers on different readers at the same offset simply land in the same bucket.
		 */
		public int hashCode() { return _offset; }
		
		/**
		 * The reader and offset are the wrapper's whole identity. Both are final, so a wrapper
		 * always views the same record.
		 */
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Routine wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgRoutine implements IEdgRoutine {
		/**
		 * The first four bytes are single-byte codes at offsets 0 to 3: access, linkage, special
		 * kind and surrounding linkage state. Each is returned raw for the caller to interpret.
		 */
		@Override
		public byte getAccess() {
			return _reader.readByte(_offset + 0 /*m_aAccess*/);
		}

		@Override
		public byte getName_linkage() {
			return _reader.readByte(_offset + 1 /*m_aLinkage*/);
		}

		@Override
		public byte getSpecial_kind() {
			return _reader.readByte(_offset + 2 /*m_aSpecialKind*/);
		}

		@Override
		public byte getSurrounding_name_linkage_state() {
			return _reader.readByte(_offset + 3 /*m_aSurroundingNameLinkageState*/);
		}

		/**
		 * Loads the 4-byte flag word at offset 4 only once; -1 means it has not been read yet. A
		 * stored word with every bit set also reads as -1, so it is fetched again on the next
		 * call. The result is the same either way.
		 */
		private void readFlags() {
			if (_flags == -1)
				_flags = _reader.readInt(_offset + 4 /*m_flags*/);
		}
		
		/**
		 * Each flag getter loads the word through readFlags and then tests a single bit. The bits
		 * run from 1 here up to 0x100000 for maybe_unused. For a stored word of 0x0000000A,
		 * getIs_virtual (2) and getIs_inline (8) are true and all the others are false.
		 */
		@Override
		public boolean getIs_prototype_instantiation() {
			readFlags();
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getIs_virtual() {
			readFlags();
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getIs_template_function() {
			readFlags();
			return (_flags & 4) != 0;
		}

		@Override
		public boolean getIs_inline() {
			readFlags();
			return (_flags & 8) != 0;
		}

		/**
		 * Bits 0x10 through 0x80 report pure virtual, compiler generated, class member and
		 * defined. Each is tested on its own bit, independent of the others.
		 */
		@Override
		public boolean getPure_virtual() {
			readFlags();
			return (_flags & 0x10) != 0;
		}

		@Override
		public boolean getCompiler_generated() {
			readFlags();
			return (_flags & 0x20) != 0;
		}

		@Override
		public boolean getIs_class_member() {
			readFlags();
			return (_flags & 0x40) != 0;
		}

		@Override
		public boolean getIs_defined() {
			readFlags();
			return (_flags & 0x80) != 0;
		}

		@Override
		public boolean getIs_implicit_declaration() {
			readFlags();
			return (_flags & 0x100) != 0;
		}

		@Override
		public boolean getIs_lambda() {
			readFlags();
			return (_flags & 0x200) != 0;
		}

		@Override
		public boolean getIs_noreturn() {
			readFlags();
			return (_flags & 0x400) != 0;
		}

		@Override
		public boolean getIs_thirdPartyMethodToInclude() {
			readFlags();
			return (_flags & 0x800) != 0;
		}

		/**
		 * Bits 0x1000 to 0x8000 mark the copy constructor, move constructor, copy assignment and
		 * move assignment cases. Each getter tests only its own bit.
		 */
		@Override
		public boolean getIsCopyConstructor() {
			readFlags();
			return (_flags & 0x1000) != 0;
		}
		
		@Override
		public boolean getIsMoveConstructor() {
			readFlags();
			return (_flags & 0x2000) != 0;
		}
		
		@Override
		public boolean getIsCopyAssignmentOperator() {
			readFlags();
			return (_flags & 0x4000) != 0;
		}
		
		@Override
		public boolean getIsMoveAssignmentOperator() {
			readFlags();
			return (_flags & 0x8000) != 0;
		}
		
		/**
		 * Bits from 0x10000 upward lie beyond the low 16 bits. They are reachable only because
		 * readFlags loads the full int rather than a byte or short.
		 */
		@Override
		public boolean getIsTrivial() {
			readFlags();
			return (_flags & 0x10000) != 0;
		}
		
		@Override
		public boolean getIs_noexcept() {
			readFlags();
			return (_flags & 0x20000) != 0;
		}

		@Override
		public boolean getIs_main() {
			readFlags();
			return (_flags & 0x40000) != 0;
		}

		@Override
		public boolean getIs_constexpr() {
			readFlags();
			return (_flags & 0x80000) != 0;
		}

		@Override
		public boolean getIs_maybe_unused() {
			readFlags();
			return (_flags & 0x100000) != 0;
		}

		/**
		 * The name slot is at offset 8 and the mangled name at 12, both read through readString.
		 * Each field takes four bytes before the links that begin at 16.
		 */
		@Override
		public String getName() {
			return _reader.readString(_offset + 8 /*m_pszName*/);
		}

		@Override
		public String getMangled_name() {
			return _reader.readString(_offset + 12 /*m_pszMangledName*/);
		}
		
		/**
		 * From offset 16 the record holds 4-byte links at 16, 20, 24, 28, 32, 36, 40, 44 and 48.
		 * In order they are parent scope, declaration position, declaration position info,
		 * associated scope, next routine, type, template argument list, associated template and
		 * lambda call. Each stored 0 becomes null.
		 */
		@Override
		public IEdgScope getParent_scope() {
			int offset = _reader.readOffset(_offset + 16 /*m_pParentScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}
		
		@Override
		public IEdgSourcePosition getDecl_position() {
			int offset = _reader.readOffset(_offset + 20 /*m_pDeclPosition*/);
			return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
		}

		@Override
		public IEdgDeclPositionSupplement getDecl_pos_info() {
			int offset = _reader.readOffset(_offset + 24 /*m_pDeclPosInfo*/);
			return offset != 0 ? new FileEdgDeclPositionSupplement(_reader, offset) : null;
		}
		
		@Override
		public IEdgScope getAssoc_scope() {
			int offset = _reader.readOffset(_offset + 28 /*m_pAssocScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		/**
		 * Routines form a singly linked list through offset 32, for example the member routines
		 * listed by a class supplement. Walk it by calling getNext until it returns null.
		 */
		@Override
		public IEdgRoutine getNext() {
			int offset = _reader.readOffset(_offset + 32 /*m_pNext*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		/**
		 * Returns a general type record. Callers check its kind before choosing one of the variant
		 * getters on it.
		 */
		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 36 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * Head of the template argument list. Further arguments are reached through
		 * FileEdgTemplateArg.getNext.
		 */
		@Override
		public IEdgTemplateArg getTemplate_arg_list() {
			int offset = _reader.readOffset(_offset + 40 /*m_pTemplateArgList*/);
			return offset != 0 ? new FileEdgTemplateArg(_reader, offset) : null;
		}

		@Override
		public IEdgTemplate getAssoc_template() {
			int offset = _reader.readOffset(_offset + 44 /*m_pAssocTemplate*/);
			return offset != 0 ? new FileEdgTemplate(_reader, offset) : null;
		}

		/**
		 * Another routine record linked at offset 48. It is built with the same routine wrapper,
		 * so its own flags, names and links read the same way.
		 */
		@Override
		public IEdgRoutine getLambdaCall() {
			int offset = _reader.readOffset(_offset + 48 /*m_pLambdaCall*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		/**
		 * Slot 52 is read only when the reader reports that routine display names are present.
		 * Otherwise that slot is never touched, and the mangled name from offset 12 is returned in
		 * its place.
		 */
		@Override
		public String getDisplayName() {
			if (_reader.getHasRoutineDisplayNames()) {
				return _reader.readString(_offset + 52 /*m_pszDisplayName*/);
			} else {
				return getMangled_name();
			}
		}

		/**
		 * The constructor follows the pattern shared by every wrapper: it keeps the shared reader
		 * and stores the offset returned by checkOffset for the routine id.
		 */
		public FileEdgRoutine(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, RoutineWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgRoutine && _reader.equals(((FileEdgRoutine)obj)._reader)
				&& _offset == ((FileEdgRoutine)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * Cache for the flag word, per wrapper instance. Because getters create new wrappers, a
		 * routine reached twice through different links reads its flags twice.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Scope wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgScope implements IEdgScope {
		/**
		 * The kind byte at 0 decides which of the overlaid slots below holds meaningful data for
		 * this scope.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*m_kind*/);
		}

		/**
		 * The slots at 2, 6 and 10 are marked as union members. Each is a 4-byte link read without
		 * any check of the kind. Byte 1, between the kind and the first slot, is not read by any
		 * getter here.
		 */
		@Override
		public IEdgVariable getNonstatic_variables() {
			int offset = _reader.readOffset(_offset + 2 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getVariables() {
			int offset = _reader.readOffset(_offset + 6 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getAssoc_block() {
			int offset = _reader.readOffset(_offset + 10 /*member of union*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		/**
		 * Offset 14 is read by four getters: associated type, associated namespace, routine
		 * variant and file-scope variable definitions. Only the one that fits the scope kind is
		 * meaningful. Calling another one wraps the same offset as a different record kind.
		 */
		@Override
		public IEdgType getAssoc_type() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgNamespace getAssoc_namespace() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgNamespace(_reader, offset) : null;
		}

		/**
		 * The routine variant holds the this-parameter, the owning routine, the parameter list and
		 * the constructor initializers of a routine's own scope.
		 */
		@Override
		public IEdgScopeVariantRoutine getRoutine() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgScopeVariantRoutine(_reader, offset) : null;
		}

		/**
		 * The head of a source sequence list, which is walked through
		 * FileEdgSourceSequenceEntry.getNext. Each entry's tagged pointer gives either a variable
		 * or a static assertion.
		 */
		@Override
		public IEdgSourceSequenceEntry getFileScopeVariableDefinitions() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgSourceSequenceEntry(_reader, offset) : null;
		}

		/**
		 * After the union come fixed links that apply to every kind: lifetime at 18, parent at 22
		 * and local static variable initializers at 26.
		 */
		@Override
		public IEdgObjectLifetime getLifetime() {
			int offset = _reader.readOffset(_offset + 18 /*m_pLifetime*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		/**
		 * Calling getParent repeatedly climbs towards the outermost scope. The climb stops at a
		 * scope whose parent slot holds 0, which yields null.
		 */
		@Override
		public IEdgScope getParent() {
			int offset = _reader.readOffset(_offset + 22 /*m_pParent*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgLocalStaticVariableInit getLocal_static_variable_inits() {
			int offset = _reader.readOffset(_offset + 26 /*m_pLocalStaticVariableInits*/);
			return offset != 0 ? new FileEdgLocalStaticVariableInit(_reader, offset) : null;
		}

		public FileEdgScope(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ScopeWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgScope && _reader.equals(((FileEdgScope)obj)._reader)
				&& _offset == ((FileEdgScope)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Scope-variant routine wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgScopeVariantRoutine implements IEdgScopeVariantRoutine {
		/**
		 * Four consecutive 4-byte links starting at offset 0: the this-parameter variable, the
		 * owning routine, the first parameter and the first constructor initializer.
		 */
		@Override
		public IEdgVariable getThis_param_variable() {
			int offset = _reader.readOffset(_offset + 0 /*m_pThisParamVariable*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgRoutine getPtr() {
			int offset = _reader.readOffset(_offset + 4 /*m_pPtr*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		/**
		 * Returns only the first parameter. The remaining parameters follow through
		 * FileEdgVariable.getNext at that record's offset 16.
		 */
		@Override
		public IEdgVariable getParameters() {
			int offset = _reader.readOffset(_offset + 8 /*m_pParameters*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		/**
		 * Head of the constructor initializer chain. FileEdgConstructorInit.getNext walks the rest
		 * until a 0 link.
		 */
		@Override
		public IEdgConstructorInit getConstructor_inits() {
			int offset = _reader.readOffset(_offset + 12 /*m_pConstructorInits*/);
			return offset != 0 ? new FileEdgConstructorInit(_reader, offset) : null;
		}

		public FileEdgScopeVariantRoutine(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ScopeVariantRoutineWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgScopeVariantRoutine && _reader.equals(((FileEdgScopeVariantRoutine)obj)._reader)
				&& _offset == ((FileEdgScopeVariantRoutine)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Namespace wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgNamespace implements IEdgNamespace {
		/**
		 * The flags byte at 0 is loaded into _flags by whichever of the three flag getters runs
		 * first. Bits 1, 2 and 4 mean alias, class member and fabricated name.
		 */
		@Override
		public boolean getIs_namespace_alias() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getIs_class_member() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getUnnamed_entity_given_fabricated_name() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 4) != 0;
		}

		/**
		 * The name is at 2 and the mangled name at 6, followed by the parent scope link at 10.
		 * With the flag byte at 0, the layout leaves byte 1 unread.
		 */
		@Override
		public String getName() {
			return _reader.readString(_offset + 2 /*m_pszName*/);
		}

		@Override
		public String getMangled_name() {
			return _reader.readString(_offset + 6 /*m_pszMangledName*/);
		}

		@Override
		public IEdgScope getParent_scope() {
			int offset = _reader.readOffset(_offset + 10 /*m_pParentScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		/**
		 * The constructor stores the shared reader and the offset checked against the namespace
		 * id.
		 */
		public FileEdgNamespace(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, NamespaceWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgNamespace && _reader.equals(((FileEdgNamespace)obj)._reader)
				&& _offset == ((FileEdgNamespace)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * Starts at -1 so the first flag getter reads the byte. After that, all three flag getters
		 * share the cached value.
		 */
		private int _flags = -1;
	}
	
	
	//------------------------------------------------------------------------------------------------------------------
	//	Type wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgType implements IEdgType {
		/**
		 * The kind byte at 0 selects which reading of the slot at offset 22 is valid.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*m_kind*/);
		}

		/**
		 * The flags byte at 1 is cached after its first read. Bit 1 means incomplete and bit 2
		 * means class member.
		 */
		@Override
		public boolean getIncomplete() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getIs_class_member() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		/**
		 * Name at 2, mangled name at 6 and parent scope link at 10. This matches the namespace
		 * layout, except that here byte 1 holds flags.
		 */
		@Override
		public String getName() {
			return _reader.readString(_offset + 2 /*m_pszName*/);
		}

		@Override
		public String getMangled_name() {
			return _reader.readString(_offset + 6 /*m_pszMangledName*/);
		}

		@Override
		public IEdgScope getParent_scope() {
			int offset = _reader.readOffset(_offset + 10 /*m_pParentScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		/**
		 * The size is a plain int at 14, returned as stored; it is a value, not a link.
		 */
		@Override
		public int getSize() {
			return _reader.readInt(_offset + 14 /*m_size*/);
		}

		/**
		 * The link at 18 is the head of a based-type list, walked through
		 * FileEdgBasedTypeListMember.getNext.
		 */
		@Override
		public IEdgBasedTypeListMember getBased_types() {
			int offset = _reader.readOffset(_offset + 18 /*m_pBasedType*/);
			return offset != 0 ? new FileEdgBasedTypeListMember(_reader, offset) : null;
		}

		/**
		 * Unlike the variant getters after it, this reads slot 22 as a value. It is therefore
		 * neither checked for 0 nor wrapped, and a stored 0 returns 0.
		 */
		@Override
		public int getFloat_kind() { /* Kind is a_type_kind_floating_point or a_type_kind_imaginary. */
			return _reader.readInt(_offset + 22 /*member of union*/);
		}

		@Override
		public IEdgFixedPointTypeDescr getFixed_point() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgFixedPointTypeDescr(_reader, offset) : null;
		}

		/**
		 * This getter and the eight after it all read offset 22 as a link and differ only in the
		 * wrapper they build. Nothing here compares the kind, so matching the getter to getKind is
		 * the caller's job.
		 */
		@Override
		public IEdgTypeVariantTyperef getTyperef() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantTyperef(_reader, offset) : null;
		}

		/**
		 * For class, struct and union kinds the slot leads to flags, extra info and the field
		 * list.
		 */
		@Override
		public IEdgTypeVariantClassStructUnion getClass_struct_union() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantClassStructUnion(_reader, offset) : null;
		}

		/**
		 * For pointer kinds the slot leads to the reference flags and the pointee type.
		 */
		@Override
		public IEdgTypeVariantPointer getPointer() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantPointer(_reader, offset) : null;
		}

		@Override
		public IEdgTypeVariantArray getArray() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantArray(_reader, offset) : null;
		}

		@Override
		public IEdgTypeVariantPtrToMember getPtr_to_member() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantPtrToMember(_reader, offset) : null;
		}

		@Override
		public IEdgTypeVariantRoutine getRoutine() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantRoutine(_reader, offset) : null;
		}

		@Override
		public IEdgTypeVariantInteger getInteger() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantInteger(_reader, offset) : null;
		}

		@Override
		public IEdgTypeVariantTemplateParam getTemplate_param() {
			int offset = _reader.readOffset(_offset + 22 /*member of union*/);
			return offset != 0 ? new FileEdgTypeVariantTemplateParam(_reader, offset) : null;
		}

		/**
		 * The constructor keeps the reader and the offset checked against the type id. The same
		 * offset can later be read through any of the variant getters.
		 */
		public FileEdgType(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgType && _reader.equals(((FileEdgType)obj)._reader)
				&& _offset == ((FileEdgType)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * Shared by both flag getters, so the byte at offset 1 is fetched at most once per
		 * wrapper. The exception is a byte that reads as -1, which is fetched again each time.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Class_struct_union type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantClassStructUnion implements IEdgTypeVariantClassStructUnion {
		/**
		 * The flags byte at 0 is cached: template class is 1, any pure virtual functions is 2 and
		 * lambda closure class is 4.
		 */
		@Override
		public boolean getIs_template_class() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getAny_pure_virtual_functions() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getIs_lambda_closure_class() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 4) != 0;
		}

		/**
		 * Extra info at 2 leads to the member routines, template arguments and base classes. The
		 * link at 6 is the head of the field chain.
		 */
		@Override
		public IEdgClassTypeSupplement getExtra_info() {
			int offset = _reader.readOffset(_offset + 2 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgClassTypeSupplement(_reader, offset) : null;
		}

		/**
		 * Fields are reached one after another through FileEdgField.getNext at that record's
		 * offset 18.
		 */
		@Override
		public IEdgField getField_list() {
			int offset = _reader.readOffset(_offset + 6 /*m_pFieldList*/);
			return offset != 0 ? new FileEdgField(_reader, offset) : null;
		}

		public FileEdgTypeVariantClassStructUnion(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantClassStructUnionWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantClassStructUnion && _reader.equals(((FileEdgTypeVariantClassStructUnion)obj)._reader)
				&& _offset == ((FileEdgTypeVariantClassStructUnion)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Routine type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantRoutine implements IEdgTypeVariantRoutine {
		/**
		 * Extra info at 0 holds the parameter types, the this class and the qualifiers. The return
		 * type is a separate link at 4.
		 */
		@Override
		public IEdgRoutineTypeSupplement getExtra_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgRoutineTypeSupplement(_reader, offset) : null;
		}

		@Override
		public IEdgType getReturn_type() {
			int offset = _reader.readOffset(_offset + 4 /*m_pReturnType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgTypeVariantRoutine(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantRoutineWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantRoutine && _reader.equals(((FileEdgTypeVariantRoutine)obj)._reader)
				&& _offset == ((FileEdgTypeVariantRoutine)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Typeref type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantTyperef implements IEdgTypeVariantTyperef {
		/**
		 * Qualifier bits are stored as an int at 0 and widened to long. Widening extends the sign,
		 * so an int with bit 31 set becomes a negative long; 0x80000001 comes back as -2147483647.
		 */
		public long getQualifiers() {
			return _reader.readInt(_offset + 0 /*m_qualifiers*/);
		}

		/**
		 * The referenced type at 4 is wrapped as a general type record, so its own kind must be
		 * checked again before reading a variant.
		 */
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 4 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * The constructor stores the offset checked against the typeref variant id.
		 */
		public FileEdgTypeVariantTyperef(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantTyperefWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantTyperef && _reader.equals(((FileEdgTypeVariantTyperef)obj)._reader)
				&& _offset == ((FileEdgTypeVariantTyperef)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Pointer type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantPointer implements IEdgTypeVariantPointer {
		/**
		 * The flags byte is read on every call and not cached. Bit 1 means reference and bit 2
		 * means rvalue reference.
		 */
		@Override
		public boolean getIs_reference() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public boolean getIs_rvalue_reference() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 2) != 0;
		}

		/**
		 * The pointee type link sits at 2, after the flag byte at 0.
		 */
		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 2 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgTypeVariantPointer(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantPointerWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantPointer && _reader.equals(((FileEdgTypeVariantPointer)obj)._reader)
				&& _offset == ((FileEdgTypeVariantPointer)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Array type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantArray implements IEdgTypeVariantArray {
		/**
		 * The flags byte at 0 is cached: variable size is 1, template-dependent size is 2 and zero
		 * bound is 4.
		 */
		@Override
		public boolean getIs_variable_size_array() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getIs_template_dependent_size_array() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getBound_is_zero() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 4) != 0;
		}

		/**
		 * The element count is stored as an int at 2 and widened to long. A stored 10 returns 10L.
		 */
		@Override
		public long getNumber_of_elements() {
			return _reader.readInt(_offset + 2 /*m_numberOfElements*/);
		}

		/**
		 * The element type link is at 6. Multi-dimensional arrays are reached by taking the
		 * element type and checking its kind again.
		 */
		@Override
		public IEdgType getElement_type() {
			int offset = _reader.readOffset(_offset + 6 /*m_pElementType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgTypeVariantArray(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantArrayWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantArray && _reader.equals(((FileEdgTypeVariantArray)obj)._reader)
				&& _offset == ((FileEdgTypeVariantArray)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * Shared cache for the three flag getters above, read lazily from byte 0.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Ptr_to_member type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantPtrToMember implements IEdgTypeVariantPtrToMember {
		/**
		 * The member type is at 0 and the class it belongs to is at 4. Both are general type
		 * records.
		 */
		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 0 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgType getClass_of_which_a_member() {
			int offset = _reader.readOffset(_offset + 4 /*m_pClassOfWhichAMember*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgTypeVariantPtrToMember(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantPtrToMemberWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantPtrToMember && _reader.equals(((FileEdgTypeVariantPtrToMember)obj)._reader)
				&& _offset == ((FileEdgTypeVariantPtrToMember)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Integer type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantInteger implements IEdgTypeVariantInteger {
		/**
		 * The integer kind code at byte 0 is returned raw. The flags byte at 1 marks enum (1),
		 * bool (2), wchar_t (4), char16_t (8) and char32_t (0x10), and is cached after the first
		 * read.
		 */
		@Override
		public byte getInt_kind() {
			return _reader.readByte(_offset + 0 /*m_intKind*/);
		}

		@Override
		public boolean getEnum_type() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 1) != 0;
		}
		
		@Override
		public boolean getBool_type() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getWchar_t_type() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 4) != 0;
		}

		@Override
		public boolean getChar16_t_type() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 8) != 0;
		}

		@Override
		public boolean getChar32_t_type() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 0x10) != 0;
		}

		public FileEdgTypeVariantInteger(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantIntegerWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantInteger && _reader.equals(((FileEdgTypeVariantInteger)obj)._reader)
				&& _offset == ((FileEdgTypeVariantInteger)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * Starts at -1, the value that tells the five flag getters the byte at 1 has not been read
		 * yet.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Template_param type variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTypeVariantTemplateParam implements IEdgTypeVariantTemplateParam {
		/**
		 * A single link at 0 to the supplement, which in turn leads to the depth and position
		 * coordinates.
		 */
		@Override
		public IEdgTemplateParamTypeSupplement getExtra_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgTemplateParamTypeSupplement(_reader, offset) : null;
		}

		public FileEdgTypeVariantTemplateParam(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TypeVariantTemplateParamWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTypeVariantTemplateParam && _reader.equals(((FileEdgTypeVariantTemplateParam)obj)._reader)
				&& _offset == ((FileEdgTypeVariantTemplateParam)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Class type supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgClassTypeSupplement implements IEdgClassTypeSupplement {
		/**
		 * Three list heads: member routines at 0 (walked with FileEdgRoutine.getNext), template
		 * arguments at 4 and base classes at 8.
		 */
		@Override
		public IEdgRoutine getRoutines() {
			int offset = _reader.readOffset(_offset + 0 /*m_pRoutines*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		@Override
		public IEdgTemplateArg getTemplate_arg_list() {
			int offset = _reader.readOffset(_offset + 4 /*m_pTemplateArgList*/);
			return offset != 0 ? new FileEdgTemplateArg(_reader, offset) : null;
		}

		@Override
		public IEdgBaseClass getBase_classes() {
			int offset = _reader.readOffset(_offset + 8 /*m_pBaseClasses*/);
			return offset != 0 ? new FileEdgBaseClass(_reader, offset) : null;
		}

		public FileEdgClassTypeSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ClassTypeSupplementWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgClassTypeSupplement && _reader.equals(((FileEdgClassTypeSupplement)obj)._reader)
				&& _offset == ((FileEdgClassTypeSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Source position wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgSourcePosition implements IEdgSourcePosition {
		/**
		 * Decodes a packed position. An unsigned 16-bit word at 0 is followed by the column, an
		 * unsigned 16-bit value at 2, and the line as an int at 4. An original position may follow
		 * at 8 to 15.
		 */
		@Override
		public EdgPosition getPosition() {
			final int nPos = _reader.readUnsignedShort(_offset + 0);
			// A word of 0 means there is no position. The shared NULL_POSITION constant is
			// returned, so every empty position returns the same object and no file lookup
			// happens.
			if (nPos == 0) {
				return EdgPosition.NULL_POSITION;
			} else {
				// The high bit marks an original position stored after the main one.
				final boolean hasOrigPos = (nPos & 0x8000) != 0;
				// The low 15 bits index the file table. A word of 0x8003 gives file index 3 with
				// an original position present; 0x0003 gives the same index with none.
				final int nFileIndex = nPos & 0x7fff;
				EdgPosition aPos = new EdgPosition();
				aPos.file = _reader.readFile(nFileIndex);
				aPos.column = _reader.readUnsignedShort(_offset + 2);
				aPos.line = _reader.readInt(_offset + 4);
				// The original file index is read whole as an unsigned short at 8. Its column is
				// at 10 and its line is an int at 12.
				if (hasOrigPos) {
					aPos.origFile = _reader.readFile(_reader.readUnsignedShort(_offset + 8));
					aPos.origColumn = _reader.readUnsignedShort(_offset + 10);
					aPos.origLine = _reader.readInt(_offset + 12);
				} else {
					// Without an original position, the original fields copy the main file, line
					// and column. The orig fields are therefore filled in on every non-empty path.
					aPos.origFile = aPos.file;
					aPos.origLine = aPos.line;
					aPos.origColumn = aPos.column;
				}
				return aPos;
			}
		}

		/**
		 * The constructor stores the offset checked against the source position id.
		 */
		public FileEdgSourcePosition(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, SourcePositionWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgSourcePosition && _reader.equals(((FileEdgSourcePosition)obj)._reader)
				&& _offset == ((FileEdgSourcePosition)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Source range wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgSourceRange implements IEdgSourceRange {
		/**
		 * Start and end are separate position records linked at 0 and 4. Either may be missing and
		 * come back as null.
		 */
		@Override
		public IEdgSourcePosition getStart() {
			int offset = _reader.readOffset(_offset + 0 /*m_pStart*/);
			return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
		}

		@Override
		public IEdgSourcePosition getEnd() {
			int offset = _reader.readOffset(_offset + 4 /*m_pEnd*/);
			return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
		}

		public FileEdgSourceRange(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, SourceRangeWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgSourceRange && _reader.equals(((FileEdgSourceRange)obj)._reader)
				&& _offset == ((FileEdgSourceRange)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	ExprNode wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgExprNode implements IEdgExprNode {
		/**
		 * Common header: kind byte at 0, flags byte at 1, next link at 2, source range at 6 and
		 * type at 10. The kind-dependent union slot is at 14, and two more type links sit at 18
		 * and 22.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*m_kind*/);
		}

		/**
		 * Only bit 1 of the flags byte is used here, and it is read afresh on every call.
		 */
		@Override
		public boolean getResult_is_not_used() {
			int flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 1) != 0;
		}

		/**
		 * Chains sibling expressions, such as the operands returned by an operation or the
		 * arguments of a constructor. Walk it until null.
		 */
		@Override
		public IEdgExprNode getNext() {
			int offset = _reader.readOffset(_offset + 2 /*m_pNext*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		/**
		 * The source range at 6 is a pair of position links for start and end.
		 */
		@Override
		public IEdgSourceRange getExpr_range() {
			int offset = _reader.readOffset(_offset + 6 /*m_pExprRange*/);
			return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 10 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_condition.
		 */
		@Override
		public IEdgConditionSupplement getCondition() {
			// Every union getter in this class reads the same 4-byte slot at 14; only the wrapper
			// built from it differs. The kind byte at offset 0 is what tells which record the slot
			// really points to.
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgConditionSupplement(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_constant.
		 */
		@Override
		public IEdgConstant getConstant() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_variable_ref or an_expr_kind_variable_address.
		 */
		@Override
		public IEdgVariable getVariable() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_statement.
		 */
		@Override
		public IEdgStatement getStatement() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_new_expr or an_expr_kind_delete_expr.
		 */
		@Override
		public IEdgNewDeleteSupplement getNew_delete() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgNewDeleteSupplement(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_throw_expr.
		 */
		@Override
		public IEdgThrowSupplement getThrow_info() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgThrowSupplement(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_routine_address, an_expr_kind_member_function_address, an_expr_kind_expr_list_routine
		 * or the kind indicates a call on a dynamically resolved callee expression.
		 */
		@Override
		public IEdgRoutine getRoutine() {
			// The same slot is wrapped as a routine record here. Its meaning depends on which of
			// the listed expression kinds the node has.
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_field_address.
		 */
		@Override
		public IEdgField getField() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgField(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_operation, an_expr_kind_pointer_operation.
		 */
		@Override
		public IEdgExprNodeVariantOperation getOperation() {
			// The operation wrapper gives the operator kind, flag bits and the operand chain.
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNodeVariantOperation(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_init.
		 */
		@Override
		public IEdgExprNodeVariantInit getInit() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNodeVariantInit(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_sizeof_and_alignof.
		 */
		@Override
		public IEdgExprNodeVariantSizeofInfo getSizeof_info() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNodeVariantSizeofInfo(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_object_lifetime.
		 */
		@Override
		public IEdgExprNodeVariantObjectLifeTime getObject_lifetime() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNodeVariantObjectLifeTime(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_lambda_init.
		 */
		@Override
		public IEdgDynamicInit getLambdaInit() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_typeid_decl.
		 */
		@Override
		public IEdgExprNode getTypeIdExpression() {
			// This getter and the two below it return another expression node from slot 14. Each
			// call therefore descends one level into the wrapped expression.
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_generic.
		 */
		@Override
		public IEdgExprNode getGenericResultExpression() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		/**
		 * Kind is an_expr_kind_deferred_wrap (any of them!).
		 */
		@Override
		public IEdgExprNode getConstEvalDeferredWrappedExpression() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		/**
		 * Not part of the union: offsets 18 and 22 are read as type links for every kind of node.
		 */
		@Override
		public IEdgType getMISRACEssentialType() {
			int offset = _reader.readOffset(_offset + 18);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgType getMISRACppUnderlyingType() {
			int offset = _reader.readOffset(_offset + 22);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * The constructor stores the shared reader and the offset checked against the expression
		 * node id.
		 */
		public FileEdgExprNode(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ExprNodeWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgExprNode && _reader.equals(((FileEdgExprNode)obj)._reader)
				&& _offset == ((FileEdgExprNode)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Operation expr-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgExprNodeVariantOperation implements IEdgExprNodeVariantOperation {
		/**
		 * The operation kind byte is at 0, the flags byte at 1 is loaded through readFlags, and
		 * the head of the operand list is at 2.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*a_expr_kind_operation_tag*/);
		}

		/**
		 * Five flag bits: compiler generated (1), reference cast (2), pointer operand second (4),
		 * lvalue result (8) and virtual call (0x10).
		 */
		@Override
		public boolean getCompiler_generated() {
			readFlags();
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getIs_reference_cast() {
			readFlags();
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getPointer_operand_is_second() {
			readFlags();
			return (_flags & 4) != 0;
		}

		@Override
		public boolean getReturns_lvalue_instead_of_usual_rvalue() {
			readFlags();
			return (_flags & 8) != 0;
		}

		@Override
		public boolean getIs_virtual_call() {
			readFlags();
			return (_flags & 0x10) != 0;
		}

		/**
		 * Returns only the first operand; each further operand comes from getNext on the previous
		 * node. For a two-operand chain the walk is first operand, second operand, then null.
		 */
		@Override
		public IEdgExprNode getOperands() {
			int offset = _reader.readOffset(_offset + 2 /*m_pOperands*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		/**
		 * Loads the flags byte once into _flags. Its position after the getters has no effect on
		 * its use.
		 */
		private void readFlags() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
		}

		public FileEdgExprNodeVariantOperation(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ExprNodeVariantOperationWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgExprNodeVariantOperation && _reader.equals(((FileEdgExprNodeVariantOperation)obj)._reader)
				&& _offset == ((FileEdgExprNodeVariantOperation)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * -1 until readFlags runs for this wrapper.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Init expr-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgExprNodeVariantInit implements IEdgExprNodeVariantInit {
		/**
		 * A single link at 0 to the dynamic init record that performs this initialization.
		 */
		@Override
		public IEdgDynamicInit getDynamic_init() {
			int offset = _reader.readOffset(_offset + 0 /*m_pDynamicInit*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		public FileEdgExprNodeVariantInit(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ExprNodeVariantInitWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgExprNodeVariantInit && _reader.equals(((FileEdgExprNodeVariantInit)obj)._reader)
				&& _offset == ((FileEdgExprNodeVariantInit)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Sizeof_info expr-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgExprNodeVariantSizeofInfo implements IEdgExprNodeVariantSizeofInfo {
		/**
		 * Bit 1 of the flags byte at 0 is reported as getIs_type, read on each call. The
		 * expression link is at 2.
		 */
		@Override
		public boolean getIs_type() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgExprNode getExpr() {
			int offset = _reader.readOffset(_offset + 2 /*m_pExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		public FileEdgExprNodeVariantSizeofInfo(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ExprNodeVariantSizeofInfoWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgExprNodeVariantSizeofInfo && _reader.equals(((FileEdgExprNodeVariantSizeofInfo)obj)._reader)
				&& _offset == ((FileEdgExprNodeVariantSizeofInfo)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Object_lifetime expr-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgExprNodeVariantObjectLifeTime implements IEdgExprNodeVariantObjectLifeTime {
		/**
		 * The lifetime link is at 0 and the expression link at 4.
		 */
		@Override
		public IEdgObjectLifetime getPtr() {
			int offset = _reader.readOffset(_offset + 0 /*m_pPtr*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getExpr() {
			int offset = _reader.readOffset(_offset + 4 /*m_pExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		public FileEdgExprNodeVariantObjectLifeTime(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ExprNodeVariantObjectLifeTimeWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgExprNodeVariantObjectLifeTime && _reader.equals(((FileEdgExprNodeVariantObjectLifeTime)obj)._reader)
				&& _offset == ((FileEdgExprNodeVariantObjectLifeTime)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Statement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatement implements IEdgStatement {
		/**
		 * Header: kind byte at 0, end position at 2, position at 6, next statement at 10 and
		 * expression at 14. The kind-dependent union slot is at 18.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0);
		}

		/**
		 * The end position comes before the start position in the layout. Both are position
		 * records that may be absent.
		 */
		@Override
		public IEdgSourcePosition getEnd_position() {
			int offset = _reader.readOffset(_offset + 2);
			return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
		}

		@Override
		public IEdgSourcePosition getPosition() {
			int offset = _reader.readOffset(_offset + 6);
			return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
		}

		/**
		 * The statements of a block form a chain through this link, starting from
		 * FileEdgStatementVariantBlock.getStatements and ending at a 0 link.
		 */
		@Override
		public IEdgStatement getNext() {
			int offset = _reader.readOffset(_offset + 10);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		/**
		 * Kind is not an_statement_kind_compound, an_statement_kind_asm_node or any of an_statement_kind_VLA*.
		 */
		@Override
		public IEdgExprNode getExpr() {
			// The expression slot is read whatever the kind. A stored 0 gives null.
			int offset = _reader.readOffset(_offset + 14);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_try.
		 */
		@Override
		public IEdgTrySupplement getTry_block() {
			// From here on, every getter reads the same slot at 18 under the reading named in its
			// doc comment. getDynamic_init and getReturn_dynamic_init build the same wrapper type
			// and differ only in the statement kind they serve.
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgTrySupplement(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_exception_region.
		 */
		@Override
		public IEdgDynamicInit getDynamic_init() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_while_loop, an_statement_kind_do_while_loop or an_statement_kind_ternary_node.
		 */
		@Override
		public IEdgStatement getLoop_statement() {
			// Loop and ternary statements keep their body link directly in slot 18 rather than in
			// a separate variant record.
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_return.
		 */
		@Override
		public IEdgDynamicInit getReturn_dynamic_init() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_VLA_dimension.
		 */
		@Override
		public IEdgVlaDimension getVla_dimension() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgVlaDimension(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_decl.
		 */
		@Override
		public IEdgStatementVariantDecl getDecl() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantDecl(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_compound.
		 */
		@Override
		public IEdgStatementVariantBlock getBlock() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantBlock(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_if_expr_statement.
		 */
		@Override
		public IEdgStatementVariantIfStmt getIf_stmt() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantIfStmt(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_label.
		 */
		@Override
		public IEdgStatementVariantLabel getLabel() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantLabel(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_switch_case.
		 */
		@Override
		public IEdgStatementVariantSwitchCase getSwitch_case() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantSwitchCase(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_for_loop.
		 */
		@Override
		public IEdgStatementVariantForLoop getFor_loop() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantForLoop(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_range_based_for_loop.
		 */
		@Override
		public IEdgStatementVariantRangeBasedForLoop getRangeBasedFor_loop() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantRangeBasedForLoop(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_for_each_loop.
		 */
		@Override
		public IEdgStatementVariantForEachLoop getForEach_loop() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantForEachLoop(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_switch_statement.
		 */
		@Override
		public IEdgStatementVariantSwitchStmt getSwitch_stmt() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantSwitchStmt(_reader, offset) : null;
		}

		/**
		 * Kind is an_statement_kind_VLA_definition.
		 */
		@Override
		public IEdgStatementVariantVla getVla() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgStatementVariantVla(_reader, offset) : null;
		}

		/**
		 * The constructor stores the offset checked against the statement id.
		 */
		public FileEdgStatement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatement && _reader.equals(((FileEdgStatement)obj)._reader)
				&& _offset == ((FileEdgStatement)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}
	
	
	//------------------------------------------------------------------------------------------------------------------
	//	Block statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantBlock implements IEdgStatementVariantBlock {
		/**
		 * The head of the statement chain is at 0. Block extra info at 4 gives the associated
		 * scope.
		 */
		@Override
		public IEdgStatement getStatements() {
			int offset = _reader.readOffset(_offset + 0 /*m_pStatements*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		@Override
		public IEdgBlock getExtra_info() {
			int offset = _reader.readOffset(_offset + 4 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgBlock(_reader, offset) : null;
		}

		public FileEdgStatementVariantBlock(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantBlockWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantBlock && _reader.equals(((FileEdgStatementVariantBlock)obj)._reader)
				&& _offset == ((FileEdgStatementVariantBlock)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}
	

	//------------------------------------------------------------------------------------------------------------------
	//	IfStmt statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantIfStmt implements IEdgStatementVariantIfStmt {
		/**
		 * Bit 1 of the flags byte at 0 is reported by isConstExpr, read on each call. The then
		 * branch is at 2 and the else branch at 6, and a 0 else slot gives null.
		 */
		@Override
		public boolean isConstExpr() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgStatement getThen_statement() {
			int offset = _reader.readOffset(_offset + 2 /*m_pThenStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getElse_statement() {
			int offset = _reader.readOffset(_offset + 6 /*m_pElseStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgStatementVariantIfStmt(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantIfStmtWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantIfStmt && _reader.equals(((FileEdgStatementVariantIfStmt)obj)._reader)
				&& _offset == ((FileEdgStatementVariantIfStmt)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	SwitchStmt statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantSwitchStmt implements IEdgStatementVariantSwitchStmt {
		/**
		 * Only the body statement is held here, at offset 0.
		 */
		@Override
		public IEdgStatement getBody_statement() {
			int offset = _reader.readOffset(_offset + 0 /*m_pBodyStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgStatementVariantSwitchStmt(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantSwitchStmtWriterId); 
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantSwitchStmt && _reader.equals(((FileEdgStatementVariantSwitchStmt)obj)._reader)
				&& _offset == ((FileEdgStatementVariantSwitchStmt)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Label statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantLabel implements IEdgStatementVariantLabel {
		/**
		 * Link at 0 to the label record. That record's getExec_stmt leads back to a statement.
		 */
		@Override
		public IEdgLabel getPtr() {
			int offset = _reader.readOffset(_offset + 0 /*m_pPtr*/);
			return offset != 0 ? new FileEdgLabel(_reader, offset) : null;
		}

		public FileEdgStatementVariantLabel(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantLabelWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantLabel && _reader.equals(((FileEdgStatementVariantLabel)obj)._reader)
				&& _offset == ((FileEdgStatementVariantLabel)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Switch_case statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantSwitchCase implements IEdgStatementVariantSwitchCase {
		/**
		 * The case entry at 0 carries the case value constant.
		 */
		@Override
		public IEdgSwitchCaseEntry getExtra_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgSwitchCaseEntry(_reader, offset) : null;
		}

		public FileEdgStatementVariantSwitchCase(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantSwitchCaseWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantSwitchCase && _reader.equals(((FileEdgStatementVariantSwitchCase)obj)._reader)
				&& _offset == ((FileEdgStatementVariantSwitchCase)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	For_loop statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantForLoop implements IEdgStatementVariantForLoop {
		/**
		 * Extra info at 0 holds the init scope, the initialization and the increment. The body
		 * statement is at 4.
		 */
		@Override
		public IEdgForLoop getExtra_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgForLoop(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getStatement() {
			int offset = _reader.readOffset(_offset + 4 /*m_pStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgStatementVariantForLoop(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantForLoopWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantForLoop && _reader.equals(((FileEdgStatementVariantForLoop)obj)._reader)
				&& _offset == ((FileEdgStatementVariantForLoop)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Range based For_loop statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantRangeBasedForLoop implements IEdgStatementVariantRangeBasedForLoop {
		/**
		 * The same two-slot shape as the plain for loop: extra info at 0 and body at 4.
		 */
		@Override
		public IEdgRangeBasedForLoop getExtra_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgRangeBasedForLoop(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getStatement() {
			int offset = _reader.readOffset(_offset + 4 /*m_pStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgStatementVariantRangeBasedForLoop(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantRangeBasedForLoopWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantRangeBasedForLoop && _reader.equals(((FileEdgStatementVariantRangeBasedForLoop)obj)._reader)
				&& _offset == ((FileEdgStatementVariantRangeBasedForLoop)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	For-each loop statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantForEachLoop implements IEdgStatementVariantForEachLoop {
		/**
		 * The same shape again: extra info at 0 and body statement at 4. The extra info record has
		 * no getters of its own.
		 */
		@Override
		public IEdgForEachLoop getExtra_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pExtraInfo*/);
			return offset != 0 ? new FileEdgForEachLoop(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getStatement() {
			int offset = _reader.readOffset(_offset + 4 /*m_pStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgStatementVariantForEachLoop(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantForEachLoopWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantForEachLoop && _reader.equals(((FileEdgStatementVariantForEachLoop)obj)._reader)
				&& _offset == ((FileEdgStatementVariantForEachLoop)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	VLA statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStatementVariantVla implements IEdgStatementVariantVla {
		/**
		 * Bit 1 of the flags byte at 0 reports a typedef declaration. The variable link is at 2.
		 */
		@Override
		public boolean getIs_typedef_decl() {
			int flags = _reader.readByte(_offset + 0);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgVariable getVariable() {
			int offset = _reader.readOffset(_offset + 2);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		public FileEdgStatementVariantVla(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantVlaWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgStatementVariantVla && _reader.equals(((FileEdgStatementVariantVla)obj)._reader)
				&& _offset == ((FileEdgStatementVariantVla)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}
	

	//------------------------------------------------------------------------------------------------------------------
	//	Declaration statement-variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	class FileEdgStatementVariantDecl implements IEdgStatementVariantDecl {
		/**
		 * Head of the declared entity list at 0. Each entry holds a tagged pointer whose kind
		 * tells a variable from a static assertion.
		 */
		@Override
		public IEdgIlEntityListEntry getEntities() {
			int offset = _reader.readOffset(_offset + 0);
			return offset != 0 ? new FileEdgIlEntityListEntry(_reader, offset) : null;
		}

		public FileEdgStatementVariantDecl(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StatementVariantDeclWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgStatementVariantDecl && _reader.equals(((FileEdgStatementVariantDecl)obj)._reader)
				&& _offset == ((FileEdgStatementVariantDecl)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Variable wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgVariable implements IEdgVariable {
		/**
		 * Init kind at byte 0 and storage class at byte 1, both returned as raw codes. The init
		 * kind decides which getter of getInitializer applies.
		 */
		@Override
		public byte getInit_kind() {
			return _reader.readByte(_offset + 0 /*m_aInitKind*/);
		}

		@Override
		public byte getStorage_class() {
			return _reader.readByte(_offset + 1 /*m_aStorageClass*/);
		}

		/**
		 * The flags byte at 2 is cached on first use, with eight bits from handler parameter (1)
		 * to struct binding container (0x80). A byte of 0x80 arrives as -128, but sign extension
		 * keeps the low 8 bits, so -128 & 0x80 still equals 0x80 and the test holds.
		 */
		private void readFlags() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 2 /*m_flags*/);
		}
		
		@Override
		public boolean getIs_handler_param() {
			readFlags();
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getHas_variably_modified_type() {
			readFlags();
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getIs_class_member() {
			readFlags();
			return (_flags & 4) != 0;
		}

		@Override
		public boolean getIs_no_return() {
			readFlags();
			return (_flags & 8) != 0;
		}

		@Override
		public boolean getIs_volatile() {
			readFlags();
			return (_flags & 0x10) != 0;
		}

		@Override
		public boolean getIs_template_variable() {
			readFlags();
			return (_flags & 0x20) != 0;
		}

		@Override
		public boolean getIs_struct_binding() {
			readFlags();
			return (_flags & 0x40) != 0;
		}
		
		@Override
		public boolean getIs_struct_binding_container() {
			readFlags();
			return (_flags & 0x80) != 0;
		}

		/**
		 * Name at 4, followed by links: parent scope at 8, position info at 12, next at 16, type
		 * at 20 and initializer at 24.
		 */
		@Override
		public String getName() {
			return _reader.readString(_offset + 4 /*m_pszName*/);
		}

		@Override
		public IEdgScope getParent_scope() {
			int offset = _reader.readOffset(_offset + 8 /*m_pParentScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgDeclPositionSupplement getDecl_pos_info() {
			int offset = _reader.readOffset(_offset + 12 /*m_pDeclPosInfo*/);
			return offset != 0 ? new FileEdgDeclPositionSupplement(_reader, offset) : null;
		}

		/**
		 * Variables form lists, such as parameters and scope variables, linked through offset 16.
		 */
		@Override
		public IEdgVariable getNext() {
			int offset = _reader.readOffset(_offset + 16 /*m_pNext*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 20 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * Unlike the other link getters, this returns a wrapper even when the slot holds 0; that
		 * wrapper's getters then return null. Choose getConstant, getDynamic or getBoundExpr
		 * according to getInit_kind.
		 */
		@Override
		public IEdgInitializer getInitializer() {
			int offset = _reader.readOffset(_offset + 24 /*m_pInitializer*/);
			return new FileEdgInitializer(_reader, offset);
		}

		/**
		 * Offset 28 holds the initializer range, a start and end position pair.
		 */
		@Override
		public IEdgSourceRange getInitializer_range() {
			int offset = _reader.readOffset(_offset + 28 /*member of union*/);
			return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
		}
		
		/**
		 * Offset 32 is read both as a container variable and as the head of an entity list. The
		 * struct binding flags (0x40 and 0x80) are the available indicators of which reading
		 * applies.
		 */
		@Override
		public IEdgVariable getStructBindingContainer() {
			int offset = _reader.readOffset(_offset + 32 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}
		
		@Override
		public IEdgIlEntityListEntry getStructBindingEntities() {
			int offset = _reader.readOffset(_offset + 32 /*member of union*/);
			return offset != 0 ? new FileEdgIlEntityListEntry(_reader, offset) : null;
		}

		/**
		 * The constructor stores the offset checked against the variable id.
		 */
		public FileEdgVariable(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, VariableWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgVariable && _reader.equals(((FileEdgVariable)obj)._reader)
				&& _offset == ((FileEdgVariable)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * -1 until the first flag getter loads byte 2.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Dynamic init wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgDynamicInit implements IEdgDynamicInit {
		/**
		 * The kind byte at 0 governs the union slots. The flags byte at 1 holds six bits from 1 to
		 * 0x20 and is cached after the first read.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*m_kind*/);
		}

		@Override
		public boolean getIs_result_for_class_rvalue_question_mark() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getDestruction_is_for_partially_constructed_aggregate() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getIs_constructor_init() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 4) != 0;
		}

		@Override
		public boolean getIs_freeing_of_storage_on_exception() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 8) != 0;
		}

		@Override
		public boolean getHas_temporary_lifetime() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 0x10) != 0;
		}

		@Override
		public boolean getInside_conditional_expression() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (_flags & 0x20) != 0;
		}

		/**
		 * The variable at 2 and the lambda variable at 6 are marked as union members, but they
		 * occupy offsets separate from the kind-selected slot at 10.
		 */
		@Override
		public IEdgVariable getVariable() {
			int offset = _reader.readOffset(_offset + 2 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getLambdaDynamicInitVariable() {
			int offset = _reader.readOffset(_offset + 6 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		/**
		 * Offset 10 is read as a constant, a constructor variant or an expression, chosen by
		 * getKind. The destructor at 14 and the init-expression lifetime at 18 follow it.
		 */
		@Override
		public IEdgConstant getConstant() {
			int offset = _reader.readOffset(_offset + 10 /*member of union*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		@Override
		public IEdgDynamicInitVariantConstructor getConstructor() {
			int offset = _reader.readOffset(_offset + 10 /*member of union*/);
			return offset != 0 ? new FileEdgDynamicInitVariantConstructor(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getExpression() {
			int offset = _reader.readOffset(_offset + 10 /*member of union*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgRoutine getDestructor() {
			int offset = _reader.readOffset(_offset + 14 /*member of union*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		@Override
		public IEdgObjectLifetime getInit_expr_lifetime() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		/**
		 * Fixed links after the union: master entry at 22, lifetime at 26 and next in destruction
		 * list at 30.
		 */
		@Override
		public IEdgDynamicInit getMaster_entry() {
			int offset = _reader.readOffset(_offset + 22 /*m_pMasterEntry*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgObjectLifetime getLifetime() {
			int offset = _reader.readOffset(_offset + 26 /*m_pLifetime*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		/**
		 * A destruction list begins at FileEdgObjectLifetime.getDestructions and continues through
		 * this link until a 0 slot.
		 */
		@Override
		public IEdgDynamicInit getNext_in_destruction_list() {
			int offset = _reader.readOffset(_offset + 30 /*m_pNextInDestructionList*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		public FileEdgDynamicInit(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, DynamicInitWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgDynamicInit && _reader.equals(((FileEdgDynamicInit)obj)._reader)
				&& _offset == ((FileEdgDynamicInit)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
		/**
		 * Shared cache for the six flag getters above.
		 */
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Constructor dynamic-init variant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgDynamicInitVariantConstructor implements IEdgDynamicInitVariantConstructor {
		/**
		 * Bit 1 of the flags byte is read on every call. The head of the argument chain at 2
		 * continues through FileEdgExprNode.getNext, and the constructor routine is at 6.
		 */
		@Override
		public boolean getIs_copy_constructor_with_implied_source() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgExprNode getArgs() {
			int offset = _reader.readOffset(_offset + 2 /*m_pArgs*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgRoutine getPtr() {
			int offset = _reader.readOffset(_offset + 6 /*m_pPtr*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		public FileEdgDynamicInitVariantConstructor(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, DynamicInitVariantConstructorWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgDynamicInitVariantConstructor && _reader.equals(((FileEdgDynamicInitVariantConstructor)obj)._reader)
				&& _offset == ((FileEdgDynamicInitVariantConstructor)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	// Constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstant implements IEdgConstant {
		/**
		 * Header: kind byte at 0, flags byte at 1, name at 2, next at 6, expression at 10 and type
		 * at 14. The union is at 18, the representation text at 22, and two type links at 26 and
		 * 30.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*m_aKind*/);
		}

		/**
		 * Only bit 1 of the flags byte is read, on each call.
		 */
		@Override
		public boolean isBaseClassConstant() {
			byte flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public String getName() {
			return _reader.readString(_offset + 2 /*m_pszName*/);
		}

		/**
		 * Constants chain through offset 6, for example the elements reached from an aggregate's
		 * first constant.
		 */
		@Override
		public IEdgConstant getNext() {
			int offset = _reader.readOffset(_offset + 6 /*m_pNext*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getExpr() {
			int offset = _reader.readOffset(_offset + 10 /*m_pExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}
		
		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 14 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * These type links at 26 and 30 are read for every kind, independent of the union.
		 */
		@Override
		public IEdgType getMISRACEssentialType() {
			int offset = _reader.readOffset(_offset + 26);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgType getMISRACppUnderlyingType() {
			int offset = _reader.readOffset(_offset + 30);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_dynamic.
		 */
		public IEdgDynamicInit getDynamic_init() {
			// Seven getters read the union slot at 18. Only the one matching getKind yields the
			// right record.
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_aggregate or an_constant_repr_kind_complex.
		 */
		public IEdgConstantVariantAggregate getAggregate() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgConstantVariantAggregate(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_address.
		 */
		public IEdgConstantVariantAddress getAddress() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgConstantVariantAddress(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_designator.
		 */
		public IEdgConstantVariantDesignator getDesignator() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgConstantVariantDesignator(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_member_ptr.
		 */
		public IEdgConstantVariantPtrToMember getPtr_to_member() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgConstantVariantPtrToMember(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_string.
		 */
		public IEdgConstantVariantString getString() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgConstantVariantString(_reader, offset) : null;
		}

		/**
		 * Kind is an_constant_repr_kind_init_repeat.
		 */
		public IEdgConstantVariantInitRepeat getInit_repeat() {
			int offset = _reader.readOffset(_offset + 18 /*member of union*/);
			return offset != 0 ? new FileEdgConstantVariantInitRepeat(_reader, offset) : null;
		}

		/**
		 * Reads the text at 22 on the first call and keeps it in _sRepresentation. If readString
		 * yields null, the field stays null and the next call reads again.
		 */
		public String getStrRepresentation() {
			if (_sRepresentation == null) {
				_sRepresentation = _reader.readString(_offset + 22); 
			}
			return _sRepresentation;
		}

		public FileEdgConstant(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstant && _reader.equals(((FileEdgConstant)obj)._reader)
				&& _offset == ((FileEdgConstant)obj)._offset;
		}

		public int hashCode() { return _offset; }

		@Override
		public String toString() {
			// Maps the raw kind byte to its enum through swigToEnum, then joins its name and the
			// representation with " : " between them.
			return a_constant_repr_kind_tag.swigToEnum(getKind()).toString() + " : " + getStrRepresentation();
		}

		final private ILDataReader _reader;
		final private int _offset;
		private String _sRepresentation = null;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Aggregate constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstantVariantAggregate implements IEdgConstantVariantAggregate {
		/**
		 * Two links into the element chain: the first element at 0 and the last at 4.
		 */
		@Override
		public IEdgConstant getFirst_constant() {
			int offset = _reader.readOffset(_offset + 0 /*m_pFirstConstant*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		@Override
		public IEdgConstant getLast_constant() {
			int offset = _reader.readOffset(_offset + 4 /*m_pLastConstant*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		public FileEdgConstantVariantAggregate(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantVariantAggregateWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstantVariantAggregate && _reader.equals(((FileEdgConstantVariantAggregate)obj)._reader)
				&& _offset == ((FileEdgConstantVariantAggregate)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Address constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstantVariantAddress implements IEdgConstantVariantAddress {
		/**
		 * The location kind is an int at 0. The single slot at 4 is read as a routine, a variable
		 * or a constant according to that kind.
		 */
		@Override
		public int getKind() {
			return _reader.readInt(_offset + 0 /*m_aLocation*/);
		}

		@Override
		public IEdgRoutine getRoutine() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getVariable() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgConstant getConstant() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		public FileEdgConstantVariantAddress(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantVariantAddressWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstantVariantAddress && _reader.equals(((FileEdgConstantVariantAddress)obj)._reader)
				&& _offset == ((FileEdgConstantVariantAddress)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Designator constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstantVariantDesignator implements IEdgConstantVariantDesignator {
		/**
		 * The array element index is an int at 0 widened to long. The field link is at 4.
		 */
		@Override
		public long getArray_element() {
			return _reader.readInt(_offset + 0 /*m_arrayElement*/);
		}

		@Override
		public IEdgField getField() {
			int offset = _reader.readOffset(_offset + 4 /*m_pField*/);
			return offset != 0 ? new FileEdgField(_reader, offset) : null;
		}

		public FileEdgConstantVariantDesignator(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantVariantDesignatorWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstantVariantDesignator && _reader.equals(((FileEdgConstantVariantDesignator)obj)._reader)
				&& _offset == ((FileEdgConstantVariantDesignator)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	PtrToMember constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstantVariantPtrToMember implements IEdgConstantVariantPtrToMember {
		/**
		 * getIs_function_ptr, read from bit 1 each call, is the indicator for reading the shared
		 * slot at 2 as a routine rather than as a field.
		 */
		@Override
		public boolean getIs_function_ptr() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgRoutine getRoutine() {
			int offset = _reader.readOffset(_offset + 2 /*member of union*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		@Override
		public IEdgField getField() {
			int offset = _reader.readOffset(_offset + 2 /*member of union*/);
			return offset != 0 ? new FileEdgField(_reader, offset) : null;
		}

		public FileEdgConstantVariantPtrToMember(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantVariantPtrToMemberWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstantVariantPtrToMember && _reader.equals(((FileEdgConstantVariantPtrToMember)obj)._reader)
				&& _offset == ((FileEdgConstantVariantPtrToMember)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	String constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstantVariantString implements IEdgConstantVariantString {
		/**
		 * The value is read with readCString at 0 rather than with readString. The stored length
		 * is at 4, widened to long.
		 */
		@Override
		public String getValue() {
			return _reader.readCString(_offset + 0 /*m_pValue*/);
		}

		@Override
		public long getLength() {
			return _reader.readInt(_offset + 4 /*m_length*/);
		}

		public FileEdgConstantVariantString(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantVariantStringWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstantVariantString && _reader.equals(((FileEdgConstantVariantString)obj)._reader)
				&& _offset == ((FileEdgConstantVariantString)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Init-repeat constant wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstantVariantInitRepeat implements IEdgConstantVariantInitRepeat {
		/**
		 * A single link at 0 to the repeated constant.
		 */
		@Override
		public IEdgConstant getConstant() {
			int offset = _reader.readOffset(_offset + 0 /*m_pConstant*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		public FileEdgConstantVariantInitRepeat(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstantVariantInitRepeatWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstantVariantInitRepeat && _reader.equals(((FileEdgConstantVariantInitRepeat)obj)._reader)
				&& _offset == ((FileEdgConstantVariantInitRepeat)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	TemplateArg wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTemplateArg implements IEdgTemplateArg {
		/**
		 * The next link comes first, at 0, followed by the kind int at 4 and the type at 8. Walk
		 * the argument list with getNext.
		 */
		@Override
		public IEdgTemplateArg getNext() {
			int offset = _reader.readOffset(_offset + 0 /*m_pNext*/);
			return offset != 0 ? new FileEdgTemplateArg(_reader, offset) : null;
		}

		@Override
		public int getKind() {
			return _reader.readInt(_offset + 4 /*m_aKind*/);
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 8 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgTemplateArg(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TemplateArgWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgTemplateArg && _reader.equals(((FileEdgTemplateArg)obj)._reader)
				&& _offset == ((FileEdgTemplateArg)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Condition_supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConditionSupplement implements IEdgConditionSupplement {
		/**
		 * Four links at 0, 4, 8 and 12: scope, dynamic init, expression and initialization
		 * statement.
		 */
		@Override
		public IEdgScope getScope() {
			int offset = _reader.readOffset(_offset + 0 /*m_pScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgDynamicInit getDynamic_init() {
			int offset = _reader.readOffset(_offset + 4 /*m_pDynamicInit*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getExpr() {
			int offset = _reader.readOffset(_offset + 8 /*m_pExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getInitialization() {
			int offset = _reader.readOffset(_offset + 12 /*m_pInitialization*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgConditionSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConditionSupplementWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConditionSupplement && _reader.equals(((FileEdgConditionSupplement)obj)._reader)
				&& _offset == ((FileEdgConditionSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Object lifetime wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgObjectLifetime implements IEdgObjectLifetime {
		/**
		 * Kind at byte 0 and flag bit 1 at byte 1. The child lifetime at 2, destructions at 6 and
		 * next at 10 form a tree: children come through getChild_lifetime and siblings through
		 * getNext.
		 */
		@Override
		public byte getKind() {
			return _reader.readByte(_offset + 0 /*m_kind*/);
		}

		@Override
		public boolean getHas_block_after_label_child_lifetime() {
			int flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgObjectLifetime getChild_lifetime() {
			int offset = _reader.readOffset(_offset + 2 /*m_pChildLifetime*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		@Override
		public IEdgDynamicInit getDestructions() {
			int offset = _reader.readOffset(_offset + 6 /*m_pDestructions*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgObjectLifetime getNext() {
			int offset = _reader.readOffset(_offset + 10 /*m_pNext*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		public FileEdgObjectLifetime(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ObjectLifetimeWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgObjectLifetime && _reader.equals(((FileEdgObjectLifetime)obj)._reader)
				&& _offset == ((FileEdgObjectLifetime)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Field wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgField implements IEdgField {
		/**
		 * The access byte at 0 and the flags byte at 1 are read on each call. Bits 1, 2, 4 and 8
		 * give offset set, bit field, volatile and mutable.
		 */
		@Override
		public byte getAccess() {
			return _reader.readByte(_offset + 0 /*m_aAccess*/);
		}

		@Override
		public boolean getOffset_is_set() {
			int flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public boolean isBitField() {
			int flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 2) != 0;
		}

		@Override
		public boolean isVolatile() {
			int flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 4) != 0;
		}

		@Override
		public boolean isMutable() {
			int flags = _reader.readByte(_offset + 1 /*m_flags*/);
			return (flags & 8) != 0;
		}

		/**
		 * Name at 2, parent scope at 6, type at 10, offset int at 14, next at 18, initializer at
		 * 22 and initializer range at 26. Two single bytes follow at 30 and 31.
		 */
		@Override
		public String getName() {
			return _reader.readString(_offset + 2 /*m_pszName*/);
		}

		@Override
		public IEdgScope getParent_scope() {
			int offset = _reader.readOffset(_offset + 6 /*m_pParentScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 10 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		/**
		 * The offset value at 14 is widened from int to long. Whether it is set comes from a
		 * separate flag, getOffset_is_set.
		 */
		@Override
		public long getOffset() {
			return _reader.readInt(_offset + 14 /*m_offset*/);
		}

		@Override
		public IEdgField getNext() {
			int offset = _reader.readOffset(_offset + 18 /*m_pNext*/);
			return offset != 0 ? new FileEdgField(_reader, offset) : null;
		}

		@Override
		public IEdgDynamicInit getInitializer() {
			int offset = _reader.readOffset(_offset + 22 /*m_pInitializer*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgSourceRange getInitializer_range() {
			int offset = _reader.readOffset(_offset + 26 /*m_pInitializerRange*/);
			return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
		}

		
		public FileEdgField(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, FieldWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgField && _reader.equals(((FileEdgField)obj)._reader)
				&& _offset == ((FileEdgField)obj)._offset;
		}

		public int hashCode() { return _offset; }

		/**
		 * The bit size and bit remainder are single bytes at 30 and 31, returned signed. A stored
		 * 200 comes back as -56, so mask with 0xFF to read it as 0 to 255.
		 */
		@Override
		public byte getBitSize() {
			return _reader.readByte(_offset + 30 /*m_bitSize*/);
		}
		
		@Override
		public byte getOffsetBitRemainder() {
			return _reader.readByte(_offset + 31 /*m_offsetBitRemainder*/);
		}

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Constructor initializer wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgConstructorInit implements IEdgConstructorInit {
		/**
		 * Initializer at 0. Slot 4 is a field or a base class depending on getKind at 12, the
		 * range is at 8 and next is at 16.
		 */
		@Override
		public IEdgDynamicInit getInitializer() {
			int offset = _reader.readOffset(_offset + 0 /*m_pInitializer*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgField getField() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgField(_reader, offset) : null;
		}

		@Override
		public IEdgBaseClass getBase_class() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgBaseClass(_reader, offset) : null;
		}

		@Override
		public IEdgSourceRange getCtor_init_range() {
			int offset = _reader.readOffset(_offset + 8 /*m_pCtorInitRange*/);
			return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
		}

		@Override
		public int getKind() {
			return _reader.readInt(_offset + 12 /*m_aInitKind*/);
		}

		@Override
		public IEdgConstructorInit getNext() {
			int offset = _reader.readOffset(_offset + 16 /*m_pNext*/);
			return offset != 0 ? new FileEdgConstructorInit(_reader, offset) : null;
		}

		public FileEdgConstructorInit(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ConstructorInitWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgConstructorInit && _reader.equals(((FileEdgConstructorInit)obj)._reader)
				&& _offset == ((FileEdgConstructorInit)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Source_sequence_entry wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgSourceSequenceEntry implements IEdgSourceSequenceEntry {
		/**
		 * The entity tagged pointer is at 0 and next is at 4. A scope's file-scope variable
		 * definitions list starts at an entry like this.
		 */
		@Override
		public IEdgTaggedPointer getEntity() {
			int offset = _reader.readOffset(_offset + 0 /*m_pEntity*/);
			return offset != 0 ? new FileEdgTaggedPointer(_reader, offset) : null;
		}

		@Override
		public IEdgSourceSequenceEntry getNext() {
			int offset = _reader.readOffset(_offset + 4 /*m_pNext*/);
			return offset != 0 ? new FileEdgSourceSequenceEntry(_reader, offset) : null;
		}

		/**
		 * No equals or hashCode is declared here, so Object identity applies and two wrappers at
		 * the same offset compare unequal.
		 */
		public FileEdgSourceSequenceEntry(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, SourceSequenceEntryWriterId);
		}

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Param_type wrapper.
	//------------------------------------------------------------------------------------------------------------------

	class FileEdgParamType implements IEdgParamType {
		/**
		 * Bit 1 of the flags byte says a default argument exists. The default expression link is
		 * at 18.
		 */
		@Override
		public boolean getHas_default_arg() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		/**
		 * Parameters chain through offset 2. The declared type at 6 and the type at 10 are
		 * separate links that can point to different records.
		 */
		@Override
		public IEdgParamType getNext() {
			int offset = _reader.readOffset(_offset + 2 /*m_pNext*/);
			return offset != 0 ? new FileEdgParamType(_reader, offset) : null;
		}

		@Override
		public IEdgType getDeclared_type() {
			int offset = _reader.readOffset(_offset + 6 /*m_pDeclaredType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 10 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public String getName() {
			return _reader.readString(_offset + 14 /*m_pszName*/);
		}

		@Override
		public IEdgExprNode getDefaultValue() {
			int offset = _reader.readOffset(_offset + 18 /*m_pDefaultValue*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		public FileEdgParamType(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ParamTypeWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgParamType && _reader.equals(((FileEdgParamType)obj)._reader)
				&& _offset == ((FileEdgParamType)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	BasedType_list_member wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgBasedTypeListMember implements IEdgBasedTypeListMember {
		/**
		 * Kind int at 0, based type at 4 and next at 8.
		 */
		@Override
		public int getKind() {
			return _reader.readInt(_offset + 0 /*m_aKind*/);
		}

		@Override
		public IEdgType getBased_type() {
			int offset = _reader.readOffset(_offset + 4 /*m_pBasedType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgBasedTypeListMember getNext() {
			int offset = _reader.readOffset(_offset + 8 /*m_pNext*/);
			return offset != 0 ? new FileEdgBasedTypeListMember(_reader, offset) : null;
		}

		public FileEdgBasedTypeListMember(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, BasedTypeListMemberWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgBasedTypeListMember && _reader.equals(((FileEdgBasedTypeListMember)obj)._reader)
				&& _offset == ((FileEdgBasedTypeListMember)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Routine type supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgRoutineTypeSupplement implements IEdgRoutineTypeSupplement {
		/**
		 * The flags byte at 0 is cached, and bits 1, 2 and 4 answer getValue_returned_by_cctor,
		 * getHas_ellipsis and getIs_const.
		 */
		@Override
		public boolean getValue_returned_by_cctor() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getHas_ellipsis() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getIs_const() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 4) != 0;
		}

		/**
		 * The head of the parameter type list is at 2 and the this class at 6. The qualifiers int
		 * at 10 is widened to long.
		 */
		@Override
		public IEdgParamType getParam_type_list() {
			int offset = _reader.readOffset(_offset + 2 /*m_pParamTypeList*/);
			return offset != 0 ? new FileEdgParamType(_reader, offset) : null;
		}

		@Override
		public IEdgType getThis_class() {
			int offset = _reader.readOffset(_offset + 6 /*m_pThisClass*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public long getQualifiers() {
			return _reader.readInt(_offset + 10 /*m_qualifiers*/);
		}

		public FileEdgRoutineTypeSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, RoutineTypeSupplementWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgRoutineTypeSupplement && _reader.equals(((FileEdgRoutineTypeSupplement)obj)._reader)
				&& _offset == ((FileEdgRoutineTypeSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	FixedPointTypeDescr wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgFixedPointTypeDescr implements IEdgFixedPointTypeDescr {
		/**
		 * The flags byte at 0 is cached for fract (1), unsigned (2) and saturating (4). The
		 * precision byte at 1 is mapped to its enum through swigToEnum.
		 */
		@Override
		public boolean getIs_fract_type() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getIs_unsigned() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (_flags & 2) != 0;
		}
		
		@Override
		public boolean getSaturating() {
			if (_flags == -1)
				_flags = _reader.readByte(_offset + 0);
			return (_flags & 4) != 0;
		}
		
		@Override
		public a_fixed_point_precision_tag getPrecision() {
			return a_fixed_point_precision_tag.swigToEnum(_reader.readByte(_offset + 1 /*m_aPrecision*/));
		}

		public FileEdgFixedPointTypeDescr(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, FixedPointTypeDescrWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgFixedPointTypeDescr && _reader.equals(((FileEdgFixedPointTypeDescr)obj)._reader)
				&& _offset == ((FileEdgFixedPointTypeDescr)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
		private int _flags = -1;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	TemplateParam type supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTemplateParamTypeSupplement implements IEdgTemplateParamTypeSupplement {
		/**
		 * A single link at 0 to the coordinate record.
		 */
		@Override
		public IEdgTemplateParamCoordinate getCoordinates() {
			int offset = _reader.readOffset(_offset + 0 /*m_pCoordinates*/);
			return offset != 0 ? new FileEdgTemplateParamCoordinate(_reader, offset) : null;
		}

		public FileEdgTemplateParamTypeSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TemplateParamTypeSupplementWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgTemplateParamTypeSupplement && _reader.equals(((FileEdgTemplateParamTypeSupplement)obj)._reader)
				&& _offset == ((FileEdgTemplateParamTypeSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Template param coordinate wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTemplateParamCoordinate implements IEdgTemplateParamCoordinate {
		/**
		 * The depth int at 0 is widened to long; the position int is at 4.
		 */
		@Override
		public long getDepth() {
			return _reader.readInt(_offset + 0 /*m_depth*/);
		}

		@Override
		public int getPosition() {
			return _reader.readInt(_offset + 4 /*m_position*/);
		}

		public FileEdgTemplateParamCoordinate(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TemplateParamCoordinateWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgTemplateParamCoordinate && _reader.equals(((FileEdgTemplateParamCoordinate)obj)._reader)
				&& _offset == ((FileEdgTemplateParamCoordinate)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Decl_position_supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgDeclPositionSupplement implements IEdgDeclPositionSupplement {
		/**
		 * Identifier range at 0 and declarator range at 4. Each is a start and end pair of
		 * positions.
		 */
		@Override
		public IEdgSourceRange getIdentifier_range() {
			int offset = _reader.readOffset(_offset + 0 /*m_pIdentifierRange*/);
			return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
		}

		@Override
		public IEdgSourceRange getDeclarator_range() {
			int offset = _reader.readOffset(_offset + 4 /*m_pDeclaratorRange*/);
			return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
		}

		public FileEdgDeclPositionSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, DeclPositionSupplementWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgDeclPositionSupplement && _reader.equals(((FileEdgDeclPositionSupplement)obj)._reader)
				&& _offset == ((FileEdgDeclPositionSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Tagged_pointer wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTaggedPointer implements IEdgTaggedPointer {
		/**
		 * The kind int at 0 decides whether slot 4 is read as a variable or as a static assertion.
		 */
		@Override
		public int getKind() {
			return _reader.readInt(_offset + 0 /*m_aKind*/);
		}

		@Override
		public IEdgVariable getVariable() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgStaticAssert getStaticAssert() {
			int offset = _reader.readOffset(_offset + 4 /*member of union*/);
			return offset != 0 ? new FileEdgStaticAssert(_reader, offset) : null;
		}
				
		public FileEdgTaggedPointer(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TaggedPointerWriterId);
		}

		public boolean equals(Object obj) {
			return obj instanceof FileEdgTaggedPointer && _reader.equals(((FileEdgTaggedPointer)obj)._reader)
				&& _offset == ((FileEdgTaggedPointer)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	IL_entity_list_entry wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgIlEntityListEntry implements IEdgIlEntityListEntry {
		/**
		 * Entity at 0 and next at 4. This is the same shape as the source sequence entry, but with
		 * its own id and with offset-based equality.
		 */
		@Override
		public IEdgTaggedPointer getEntity() {
			int offset = _reader.readOffset(_offset + 0 /*m_pEntity*/);
			return offset != 0 ? new FileEdgTaggedPointer(_reader, offset) : null;
		}

		@Override
		public IEdgIlEntityListEntry getNext() {
			int offset = _reader.readOffset(_offset + 4 /*m_pNext*/);
			return offset != 0 ? new FileEdgIlEntityListEntry(_reader, offset) : null;
		}

		public FileEdgIlEntityListEntry(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, IlEntityListEntryWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgIlEntityListEntry && _reader.equals(((FileEdgIlEntityListEntry)obj)._reader)
				&& _offset == ((FileEdgIlEntityListEntry)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Base_class wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgBaseClass implements IEdgBaseClass {
		/**
		 * Bit 1 at byte 0 marks a direct base. Next is at 2 and type at 6.
		 */
		@Override
		public boolean getDirect() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgBaseClass getNext() {
			int offset = _reader.readOffset(_offset + 2 /*m_pNext*/);
			return offset != 0 ? new FileEdgBaseClass(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 6 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgBaseClass(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, BaseClassWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgBaseClass && _reader.equals(((FileEdgBaseClass)obj)._reader)
				&& _offset == ((FileEdgBaseClass)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}

	//------------------------------------------------------------------------------------------------------------------
	//	New_delete_supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgNewDeleteSupplement implements IEdgNewDeleteSupplement {
		/**
		 * The flags byte at 0 is cached: is_new is 1, placement new is 2 and array delete is 4.
		 */
		@Override
		public boolean getIs_new() {
			if (_flags == -1) {
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			}
			return (_flags & 1) != 0;
		}

		@Override
		public boolean getPlacement_new() {
			if (_flags == -1) {
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			}
			return (_flags & 2) != 0;
		}

		@Override
		public boolean getArray_delete() {
			if (_flags == -1) {
				_flags = _reader.readByte(_offset + 0 /*m_flags*/);
			}
			return (_flags & 4) != 0;
		}

		/**
		 * Links: type at 2, routine at 6, argument at 10, dynamic init at 14, element count at 22
		 * and size at 26. No getter here reads bytes 18 to 21.
		 */
		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 2 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		@Override
		public IEdgRoutine getRoutine() {
			int offset = _reader.readOffset(_offset + 6 /*m_pRoutine*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getArg() {
			int offset = _reader.readOffset(_offset + 10 /*m_pArg*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgDynamicInit getDynamic_init() {
			int offset = _reader.readOffset(_offset + 14 /*m_pDynamicInit*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getNumberOfElements() {
			int offset = _reader.readOffset(_offset + 22 /*m_pNumberOfElements*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getSize() {
			int offset = _reader.readOffset(_offset + 26 /*m_pSize*/);
			// The size node is chained to the argument list of the allocation call.
			return offset != 0 ? new FileEdgExprNode(_reader, offset) {
				@Override
				public IEdgExprNode getNext() {
					return getArg();
				}
			} : null;
		}

		public FileEdgNewDeleteSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, NewDeleteSupplementWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgNewDeleteSupplement && _reader.equals(((FileEdgNewDeleteSupplement)obj)._reader)
				&& _offset == ((FileEdgNewDeleteSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
		private int _flags = -1;
}


	//------------------------------------------------------------------------------------------------------------------
	//	Throw_supplement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgThrowSupplement implements IEdgThrowSupplement {
		/**
		 * Dynamic init at 0 and thrown type at 4.
		 */
		@Override
		public IEdgDynamicInit getDynamic_init() {
			int offset = _reader.readOffset(_offset + 0 /*m_pDynamicInit*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 4 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgThrowSupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ThrowSupplementWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgThrowSupplement && _reader.equals(((FileEdgThrowSupplement)obj)._reader)
				&& _offset == ((FileEdgThrowSupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
}


	//------------------------------------------------------------------------------------------------------------------
	//	Block wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgBlock implements IEdgBlock {
		/**
		 * Bit 1 at byte 0 reports getImplicit_scope_not_allowed, read on each call. The associated
		 * scope is at 2.
		 */
		@Override
		public boolean getImplicit_scope_not_allowed() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgScope getAssoc_scope() {
			int offset = _reader.readOffset(_offset + 2 /*m_pAssocScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		public FileEdgBlock(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, BlockWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgBlock && _reader.equals(((FileEdgBlock)obj)._reader)
				&& _offset == ((FileEdgBlock)obj)._offset;
		}

		public int hashCode() { return _offset; }

		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	EdgInitializer wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgInitializer implements IEdgInitializer {
		/**
		 * All three getters wrap the same stored offset. Choose one according to the owner's init
		 * kind; a 0 offset gives null from all three.
		 */
		@Override
		public IEdgConstant getConstant() {
			return _offset != 0 ? new FileEdgConstant(_reader, _offset) : null;
		}

		@Override
		public IEdgDynamicInit getDynamic() {
			return _offset != 0 ? new FileEdgDynamicInit(_reader, _offset) : null;
		}

		@Override
		public IEdgExprNode getBoundExpr() {
			return _offset != 0 ? new FileEdgExprNode(_reader, _offset) : null;
		}

		public FileEdgInitializer(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = offset; // Not checked here: the offset is checked when read as a constant, dynamic init or expression.
		}

		public boolean equals(Object obj) { 
			// Equality compares the raw offset exactly as it was passed in.
			return obj instanceof FileEdgInitializer && _reader.equals(((FileEdgInitializer)obj)._reader)
				&& _offset == ((FileEdgInitializer)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Handler wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgHandler implements IEdgHandler {
		/**
		 * Handlers chain at 0. The statement is at 4, the parameter at 8 and the dynamic init at
		 * 12.
		 */
		@Override
		public IEdgHandler getNext() {
			int offset = _reader.readOffset(_offset + 0 /*m_pNext*/);
			return offset != 0 ? new FileEdgHandler(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getStatement() {
			int offset = _reader.readOffset(_offset + 4 /*m_pStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getParameter() {
			int offset = _reader.readOffset(_offset + 8 /*m_pParameter*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgDynamicInit getDynamic_init() {
			int offset = _reader.readOffset(_offset + 12 /*m_pDynamicInit*/);
			return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
		}

		public FileEdgHandler(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, HandlerWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgHandler && _reader.equals(((FileEdgHandler)obj)._reader)
				&& _offset == ((FileEdgHandler)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Try supplement statement wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTrySupplement implements IEdgTrySupplement {
		/**
		 * Head of the handler list at 0, statement at 4 and lifetime at 8.
		 */
		@Override
		public IEdgHandler getHandlers() {
			int offset = _reader.readOffset(_offset + 0 /*m_pHandlers*/);
			return offset != 0 ? new FileEdgHandler(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getStatement() {
			int offset = _reader.readOffset(_offset + 4 /*m_pStatement*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		@Override
		public IEdgObjectLifetime getLifetime() {
			int offset = _reader.readOffset(_offset + 8 /*m_pLifetime*/);
			return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
		}

		public FileEdgTrySupplement(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TrySupplementWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTrySupplement && _reader.equals(((FileEdgTrySupplement)obj)._reader)
				&& _offset == ((FileEdgTrySupplement)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Local static variable init wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgLocalStaticVariableInit implements IEdgLocalStaticVariableInit {
		/**
		 * Next at 0, variable at 4, init kind int at 8 and initializer at 12. Like the variable's
		 * getter, getInitializer returns a wrapper even for a 0 slot.
		 */
		@Override
		public IEdgLocalStaticVariableInit getNext() {
			int offset = _reader.readOffset(_offset + 0 /*m_pNext*/);
			return offset != 0 ? new FileEdgLocalStaticVariableInit(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getVariable() {
			int offset = _reader.readOffset(_offset + 4 /*m_pVariable*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public int getInit_kind() {
			return _reader.readInt(_offset + 8 /*m_aInitKind*/);
		}

		@Override
		public IEdgInitializer getInitializer() {
			int offset = _reader.readOffset(_offset + 12 /*m_pInitializer*/);
			return new FileEdgInitializer(_reader, offset);
		}

		public FileEdgLocalStaticVariableInit(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, LocalStaticVariableInitWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgLocalStaticVariableInit && _reader.equals(((FileEdgLocalStaticVariableInit)obj)._reader)
				&& _offset == ((FileEdgLocalStaticVariableInit)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Template wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgTemplate implements IEdgTemplate {
		/**
		 * Position info at 0, definition template at 4 and routine at 8.
		 */
		@Override
		public IEdgDeclPositionSupplement getDecl_pos_info() {
			int offset = _reader.readOffset(_offset + 0 /*m_pDeclPosInfo*/);
			return offset != 0 ? new FileEdgDeclPositionSupplement(_reader, offset) : null;
		}

		@Override
		public IEdgTemplate getDefinition_template() {
			int offset = _reader.readOffset(_offset + 4 /*m_pDefinitionTemplate*/);
			return offset != 0 ? new FileEdgTemplate(_reader, offset) : null;
		}

		@Override
		public IEdgRoutine getRoutine() {
			int offset = _reader.readOffset(_offset + 8 /*m_pRoutine*/);
			return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
		}

		public FileEdgTemplate(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, TemplateWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgTemplate && _reader.equals(((FileEdgTemplate)obj)._reader)
				&& _offset == ((FileEdgTemplate)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Label wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgLabel implements IEdgLabel {
		/**
		 * Bit 1 at byte 0 flags a switch break label. The statement is at 2.
		 */
		@Override
		public boolean getSwitch_break_label() {
			int flags = _reader.readByte(_offset + 0 /*m_flags*/);
			return (flags & 1) != 0;
		}

		@Override
		public IEdgStatement getExec_stmt() {
			int offset = _reader.readOffset(_offset + 2 /*m_pExecStmt*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		public FileEdgLabel(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, LabelWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgLabel && _reader.equals(((FileEdgLabel)obj)._reader)
				&& _offset == ((FileEdgLabel)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Switch_case_entry wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgSwitchCaseEntry implements IEdgSwitchCaseEntry {
		/**
		 * The case value constant is at 0.
		 */
		@Override
		public IEdgConstant getCase_value() {
			int offset = _reader.readOffset(_offset + 0 /*m_pCaseValue*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}

		public FileEdgSwitchCaseEntry(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, SwitchCaseEntryWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgSwitchCaseEntry && _reader.equals(((FileEdgSwitchCaseEntry)obj)._reader)
				&& _offset == ((FileEdgSwitchCaseEntry)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	For_loop wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgForLoop implements IEdgForLoop {
		/**
		 * Init scope at 0, initialization statement at 4 and increment expression at 8.
		 */
		@Override
		public IEdgScope getFor_init_scope() {
			int offset = _reader.readOffset(_offset + 0 /*m_pForInitScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgStatement getInitialization() {
			int offset = _reader.readOffset(_offset + 4 /*m_pInitialization*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getIncrement() {
			int offset = _reader.readOffset(_offset + 8 /*m_pIncrement*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		public FileEdgForLoop(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ForLoopWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgForLoop && _reader.equals(((FileEdgForLoop)obj)._reader)
				&& _offset == ((FileEdgForLoop)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Range based For_loop wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgRangeBasedForLoop implements IEdgRangeBasedForLoop {
		/**
		 * Nine links at 4-byte steps from 0 to 32. In order: the initializer statement; the
		 * iterator, range, begin and end variables; two scopes; then getNeCall_expr at 28 and
		 * getIncrCall_expr at 32.
		 */
		@Override
		public IEdgStatement getInitializer() {
			int offset = _reader.readOffset(_offset + 0 /*m_pInitializer*/);
			return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getIterator_variable() {
			int offset = _reader.readOffset(_offset + 4 /*m_pIteratorVariable*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getRange_variable() {
			int offset = _reader.readOffset(_offset + 8 /*m_pRangeVariable*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getBegin_variable() {
			int offset = _reader.readOffset(_offset + 12 /*m_pBeginVariable*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgVariable getEnd_variable() {
			int offset = _reader.readOffset(_offset + 16 /*m_pEndVariable*/);
			return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
		}

		@Override
		public IEdgScope getRangeBasedFor_scope() {
			int offset = _reader.readOffset(_offset + 20 /*m_pRangeBasedForScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgScope getIterator_scope() {
			int offset = _reader.readOffset(_offset + 24 /*m_pIteratorScope*/);
			return offset != 0 ? new FileEdgScope(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getNeCall_expr() {
			int offset = _reader.readOffset(_offset + 28 /*m_pNeCallExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgExprNode getIncrCall_expr() {
			int offset = _reader.readOffset(_offset + 32 /*m_pIncrCallExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		public FileEdgRangeBasedForLoop(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, RangeBasedForLoopWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgRangeBasedForLoop && _reader.equals(((FileEdgRangeBasedForLoop)obj)._reader)
				&& _offset == ((FileEdgRangeBasedForLoop)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	For-each loop wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgForEachLoop implements IEdgForEachLoop {
		/**
		 * Has no getters. The wrapper only checks the offset and supplies equality and hashing.
		 */
		public FileEdgForEachLoop(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, ForEachLoopWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgForEachLoop && _reader.equals(((FileEdgForEachLoop)obj)._reader)
				&& _offset == ((FileEdgForEachLoop)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Vla_dimension wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgVlaDimension implements IEdgVlaDimension {
		/**
		 * Dimension expression at 0 and type at 4.
		 */
		@Override
		public IEdgExprNode getDimension_expr() {
			int offset = _reader.readOffset(_offset + 0 /*m_pDimensionExpr*/);
			return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
		}

		@Override
		public IEdgType getType() {
			int offset = _reader.readOffset(_offset + 4 /*m_pType*/);
			return offset != 0 ? new FileEdgType(_reader, offset) : null;
		}

		public FileEdgVlaDimension(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, VlaDimensionWriterId);
		}

		public boolean equals(Object obj) { 
			return obj instanceof FileEdgVlaDimension && _reader.equals(((FileEdgVlaDimension)obj)._reader)
				&& _offset == ((FileEdgVlaDimension)obj)._offset;
		}

		public int hashCode() { return _offset; }
		
		final private ILDataReader _reader;
		final private int _offset;
	}


	//------------------------------------------------------------------------------------------------------------------
	//	Static assertion wrapper.
	//------------------------------------------------------------------------------------------------------------------

	public class FileEdgStaticAssert implements IEdgStaticAssert {
		/**
		 * The constant is at 0. No equals or hashCode is declared, so instances compare by
		 * identity.
		 */
		@Override
		public IEdgConstant getConstant() {
			int offset = _reader.readOffset(_offset + 0 /*m_pConstant*/);
			return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
		}
		
		public FileEdgStaticAssert(ILDataReader reader, int offset) {
			_reader = reader;
			_offset = _reader.checkOffset(offset, StaticAssertionWriterId);
		}

		final private ILDataReader _reader;
		final private int _offset;
	}
}
