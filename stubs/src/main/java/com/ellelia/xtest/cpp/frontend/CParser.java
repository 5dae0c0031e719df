/*
 * Stand-in for the native compiler front-end of the host framework (outside code, not part of this
 * project). Written from the reader code of 007_core's parser (cpp.core.parser ILDataReader,
 * FileEdgWrappers, EdgWrappers) and from the listeners that build CFGs from the IL (cpp.core.analysis
 * GraphProducer, StatementParser, ExpressionParser, OperationParser, ConstantParser,
 * DynamicInitParser, InitializerParser; cpp.core.language CppMethodFactory, CppGeneralTypeFactory):
 * only the records and fields they read for the C subset below are written.
 */
package com.ellelia.xtest.cpp.frontend;

import com.ellelia.xtest.cpp.frontend.ILWriter.Rec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A recursive-descent parser for a small subset of C11 that builds the IL records of one translation
 * unit. The subset: function definitions and prototypes (_Noreturn sets the routine's no-return
 * flag); typedefs; file-scope variables (static, extern; initialized by a constant); the types void,
 * char, short, int, long (signed/unsigned, const), incomplete structs, pointers (also to functions,
 * as in void (*f)(int)) and arrays; parameters and local variables (with scalar initializers);
 * integer, character and string constants (unary -, + and ~ on an integer constant give the
 * constant), NULL and sizeof; a function name as a value (its address, also with &amp;);
 * assignment (also compound), arithmetic, bitwise, comparison and logical operators, unary
 * -, +, ~, !, *, &amp;, ++, --, casts, [] and calls of named functions; if/else, while, do/while,
 * for, return, blocks. Preprocessor lines are skipped. Anything else is a compile error: among it
 * C++, floating point, struct members, unions and bit-fields, _Atomic, enumerations, calls through
 * function pointers.
 */
final class CParser {

	/** A compile error; its message is "file:line:column: text". */
	static final class CompileError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		CompileError(String message) {
			super(message);
		}
	}

	// a_type_kind_tag (EdgWrappers)
	private static final int TK_VOID = 1, TK_INTEGER = 2, TK_POINTER = 7, TK_ROUTINE = 8, TK_ARRAY = 9,
		TK_STRUCT = 11, TK_TYPEREF = 13;
	// an_integer_kind_tag (EdgWrappers): ik_char .. ik_unsigned_long_long are 0 .. 10
	private static final int IK_CHAR = 0, IK_SIGNED_CHAR = 1, IK_UNSIGNED_CHAR = 2, IK_SHORT = 3,
		IK_UNSIGNED_SHORT = 4, IK_INT = 5, IK_UNSIGNED_INT = 6, IK_LONG = 7, IK_UNSIGNED_LONG = 8,
		IK_LONG_LONG = 9, IK_UNSIGNED_LONG_LONG = 10;
	// a_scope_kind_tag (EdgWrappers)
	private static final int SCK_FILE = 0, SCK_BLOCK = 2, SCK_FUNCTION = 17;
	// a_statement_kind_tag (EdgWrappers)
	private static final int STMK_EXPR = 0, STMK_IF = 1, STMK_WHILE = 5, STMK_RETURN = 8, STMK_BLOCK = 11,
		STMK_END_TEST_WHILE = 12, STMK_FOR = 13, STMK_INIT = 18, STMK_DECL = 23, STMK_EMPTY = 27;
	// an_expr_node_kind_tag (EdgWrappers)
	private static final int ENK_OPERATION = 1, ENK_CONSTANT = 2, ENK_VARIABLE = 3, ENK_ROUTINE = 20;
	// a_constant_repr_kind_tag, an_address_base_kind_tag (EdgWrappers)
	private static final int CK_INTEGER = 1, CK_STRING = 3, CK_ADDRESS = 7, ABK_ROUTINE = 0;
	// an_expr_operator_kind_tag (EdgWrappers)
	private static final int EOK_ADDRESS_OF = 0, EOK_INDIRECT = 3, EOK_CAST = 5, EOK_ARRAY_TO_POINTER = 21,
		EOK_PARENS = 26, EOK_NOT = 30, EOK_POST_INCR = 36, EOK_POST_DECR = 37, EOK_PRE_INCR = 38,
		EOK_PRE_DECR = 39, EOK_PADD = 51, EOK_PSUBTRACT = 52, EOK_PDIFF = 53, EOK_ASSIGN = 74,
		EOK_PADD_ASSIGN = 85, EOK_PSUBTRACT_ASSIGN = 86, EOK_LAND = 88, EOK_LOR = 89, EOK_SUBSCRIPT = 93,
		EOK_CALL = 106;
	private static final Map<String, Integer> EOK_BINARY = map("+", 40, "-", 41, "*", 42, "/", 43, "%", 44,
		"<<", 54, ">>", 55, "&", 56, "|", 57, "^", 58, "==", 59, "!=", 60, ">", 61, "<", 62, ">=", 63, "<=", 64);
	private static final Map<String, Integer> EOK_UNARY = map("-", 27, "+", 28, "~", 29);
	private static final Map<String, Integer> EOK_COMPOUND_ASSIGN = map("+=", 75, "-=", 76, "*=", 77, "/=", 78,
		"%=", 79, "<<=", 80, ">>=", 81, "&=", 82, "|=", 83, "^=", 84);
	// a_dynamic_init_kind_tag, an_init_kind_tag, a_name_linkage_kind_tag, an_il_entry_kind, a_storage_class_tag
	// (EdgWrappers)
	private static final int DIK_CONSTANT = 2, DIK_EXPRESSION = 3, INITK_DYNAMIC = 1, NLK_INTERNAL = 1,
		NLK_EXTERNAL = 3, IEK_VARIABLE = 7, INITK_STATIC = 2, SC_EXTERN = 1, SC_STATIC = 2;
	// flag bits read by FileEdgWrappers
	private static final int ROUTINE_IS_DEFINED = 0x80, ROUTINE_IS_MAIN = 0x40000, ROUTINE_HAS_ELLIPSIS = 0x2,
		TYPE_INCOMPLETE = 0x1, INTEGER_IS_BOOL = 0x2, EXPR_RESULT_NOT_USED = 0x1, OP_COMPILER_GENERATED = 0x1,
		OP_POINTER_OPERAND_SECOND = 0x4, ROUTINE_IS_NORETURN = 0x400;

	/**
	 * Pointer size is fixed at 8 bytes for every input, whereas a real compiler front-end takes it
	 * from the target it compiles for.
	 */
	private static final int POINTER_SIZE = 8;
	/**
	 * The C standard version written to the header is always C11 (201112), whereas a real
	 * front-end reports the standard that its options select.
	 */
	private static final int C_STD_VERSION = 201112;

	private static final String[] IK_NAMES = {"char", "signed char", "unsigned char", "short", "unsigned short",
		"int", "unsigned int", "long", "unsigned long", "long long", "unsigned long long"};
	/**
	 * Integer sizes follow one 64-bit layout for every input (short 2, int 4, long and long long
	 * 8), while a real front-end takes them from its target configuration.
	 */
	private static final int[] IK_SIZES = {1, 1, 1, 2, 2, 4, 4, 8, 8, 8, 8};
	private static final int[] IK_RANKS = {1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};

	// ---------------------------------------------------------------------------------------------
	// Types
	// ---------------------------------------------------------------------------------------------

	/** A C type: tk is an a_type_kind_tag value. */
	private static final class T {
		final int _tk;
		final int _ik;
		final T _of;
		final long _n;
		final String _name;
		final int _quals;
		final List<T> _params;
		final List<String> _paramNames;
		final boolean _ellipsis;
		Rec _routineRec;

		T(int tk, int ik, T of, long n, String name, int quals, List<T> params, List<String> paramNames,
				boolean ellipsis) {
			_tk = tk;
			_ik = ik;
			_of = of;
			_n = n;
			_name = name;
			_quals = quals;
			_params = params;
			_paramNames = paramNames;
			_ellipsis = ellipsis;
		}
	}

	private static final T VOID = new T(TK_VOID, 0, null, 0, "void", 0, null, null, false);
	private static final T BOOL = new T(TK_INTEGER, IK_UNSIGNED_CHAR, null, 0, "_Bool", 0, null, null, false);
	private static final T[] INTS = new T[IK_NAMES.length];
	static {
		for (int ik = 0; ik < INTS.length; ik++) {
			INTS[ik] = new T(TK_INTEGER, ik, null, 0, IK_NAMES[ik], 0, null, null, false);
		}
	}

	private static T ptr(T of) {
		return new T(TK_POINTER, 0, of, 0, null, 0, null, null, false);
	}

	private static T arr(T of, long n) {
		return new T(TK_ARRAY, 0, of, n, null, 0, null, null, false);
	}

	private static T qualified(T of, int quals) {
		return new T(TK_TYPEREF, 0, of, 0, null, quals, null, null, false);
	}

	private static T strip(T t) {
		while (t._tk == TK_TYPEREF) {
			t = t._of;
		}
		return t;
	}

	private static boolean isInt(T t) {
		return strip(t)._tk == TK_INTEGER;
	}

	private static boolean isPtr(T t) {
		return strip(t)._tk == TK_POINTER;
	}

	private static int sizeOf(T t) {
		t = strip(t);
		switch (t._tk) {
			case TK_INTEGER:
				return t == BOOL ? 1 : IK_SIZES[t._ik];
			case TK_POINTER:
				return POINTER_SIZE;
			case TK_ARRAY:
				return t._n < 0 ? 0 : (int)(t._n * sizeOf(t._of));
			case TK_STRUCT:
				return 0;
			default: // void and routine types, as sizeof in GNU C
				return 1;
		}
	}

	/** Identifies a type for sharing its record; qualifiers and typedef names are kept. */
	private static String key(T t) {
		switch (t._tk) {
			case TK_TYPEREF:
				return "t" + t._quals + ":" + t._name + "(" + key(t._of) + ")";
			case TK_POINTER:
				return "p(" + key(t._of) + ")";
			case TK_ARRAY:
				return "a" + t._n + "(" + key(t._of) + ")";
			case TK_STRUCT:
				return "s:" + t._name;
			case TK_ROUTINE:
				return "f" + t._ellipsis + "(" + key(t._of)
					+ t._params.stream().map(p -> "," + key(p)).collect(Collectors.joining()) + ")";
			default:
				return t == BOOL ? "bool" : t._tk + ":" + t._ik;
		}
	}

	/** Identifies a type up to qualifiers and typedef names; equal keys need no conversion. */
	private static String plainKey(T t) {
		t = strip(t);
		switch (t._tk) {
			case TK_POINTER:
				return "p(" + plainKey(t._of) + ")";
			case TK_ARRAY:
				return "a" + t._n + "(" + plainKey(t._of) + ")";
			default:
				return key(t);
		}
	}

	private static T promote(T t) {
		T s = strip(t);
		return s != BOOL && IK_RANKS[s._ik] >= IK_RANKS[IK_INT] ? s : INTS[IK_INT];
	}

	/** The usual arithmetic conversions of two integer types. */
	private static T common(T a, T b) {
		int ia = promote(a)._ik;
		int ib = promote(b)._ik;
		boolean ua = isUnsigned(ia);
		if (ia == ib) {
			return INTS[ia];
		} else if (ua == isUnsigned(ib)) {
			return INTS[IK_RANKS[ia] >= IK_RANKS[ib] ? ia : ib];
		}
		int u = ua ? ia : ib;
		int s = ua ? ib : ia;
		if (IK_RANKS[u] >= IK_RANKS[s]) {
			return INTS[u];
		}
		return INTS[IK_SIZES[s] > IK_SIZES[u] ? s : s + 1];
	}

	private static boolean isUnsigned(int ik) {
		return ik == IK_UNSIGNED_CHAR || ik == IK_UNSIGNED_SHORT || ik == IK_UNSIGNED_INT || ik == IK_UNSIGNED_LONG
			|| ik == IK_UNSIGNED_LONG_LONG;
	}

	// ---------------------------------------------------------------------------------------------
	// Lexer
	// ---------------------------------------------------------------------------------------------

	/** A token; kind is 'i'dentifier, 'n'umber, 'c'haracter, 's'tring, 'p'unctuator or 'e'nd. */
	private static final class Tok {
		final char _kind;
		final String _text;
		final int _line, _col, _endLine, _endCol;

		Tok(char kind, String text, int line, int col, int endLine, int endCol) {
			_kind = kind;
			_text = text;
			_line = line;
			_col = col;
			_endLine = endLine;
			_endCol = endCol;
		}

		boolean is(String text) {
			return (_kind == 'i' || _kind == 'p') && _text.equals(text);
		}
	}

	private static final String[] PUNCTUATORS = {"...", "<<=", ">>=", "->", "++", "--", "<<", ">>", "<=", ">=",
		"==", "!=", "&&", "||", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^="};

	private List<Tok> lex(String src) {
		List<Tok> toks = new ArrayList<>();
		int i = 0, line = 1, col = 1;
		boolean lineStart = true;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '\n') {
				i++;
				line++;
				col = 1;
				lineStart = true;
				continue;
			}
			if (Character.isWhitespace(c)) {
				i++;
				col++;
				continue;
			}
			// Unlike a real C front-end, which runs the preprocessor, these lines are dropped with
			// no effect, so an #include reads no header and a #define makes no macro; a later use
			// of such a macro name is read as a plain identifier.
			if (c == '#' && lineStart) { // preprocessor line: skipped, with its continuation lines
				while (i < src.length() && (src.charAt(i) != '\n' || src.charAt(i - 1) == '\\')) {
					if (src.charAt(i) == '\n') {
						line++;
					}
					i++;
				}
				continue;
			}
			if (src.startsWith("//", i)) {
				while (i < src.length() && src.charAt(i) != '\n') {
					i++;
				}
				continue;
			}
			if (src.startsWith("/*", i)) {
				int end = src.indexOf("*/", i + 2);
				if (end < 0) {
					throw error(line, col, "unterminated comment");
				}
				for (; i < end + 2; i++) {
					if (src.charAt(i) == '\n') {
						line++;
						col = 1;
					} else {
						col++;
					}
				}
				continue;
			}
			lineStart = false;
			int start = i;
			char kind;
			if (Character.isLetter(c) || c == '_') {
				while (i < src.length() && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) {
					i++;
				}
				kind = 'i';
			} else if (Character.isDigit(c)) {
				while (i < src.length() && Character.isLetterOrDigit(src.charAt(i))) {
					i++;
				}
				kind = 'n';
			} else if (c == '\'' || c == '"') {
				i++;
				while (i < src.length() && src.charAt(i) != c && src.charAt(i) != '\n') {
					i += src.charAt(i) == '\\' ? 2 : 1;
				}
				if (i >= src.length() || src.charAt(i) != c) {
					throw error(line, col, "unterminated literal");
				}
				i++;
				kind = c == '"' ? 's' : 'c';
			} else {
				kind = 'p';
				i++;
				for (String p : PUNCTUATORS) {
					if (src.startsWith(p, start)) {
						i = start + p.length();
						break;
					}
				}
			}
			toks.add(new Tok(kind, src.substring(start, i), line, col, line, col + i - start - 1));
			col += i - start;
		}
		toks.add(new Tok('e', "<end of file>", line, col, line, col));
		return toks;
	}

	// ---------------------------------------------------------------------------------------------
	// Parser state
	// ---------------------------------------------------------------------------------------------

	private static final class Fn {
		Rec _rec;
		T _type;
		boolean _defined;
	}

	private static final class Var {
		final Rec _rec;
		final T _type;

		Var(Rec rec, T type) {
			_rec = rec;
			_type = type;
		}
	}

	/** A scope that holds local variables; its record is made when the first variable comes. */
	private static final class Scope {
		Rec _rec;
		Rec _lastVariable;
		final Scope _parent;

		Scope(Rec rec, Scope parent) {
			_rec = rec;
			_parent = parent;
		}
	}

	/** An expression: its record, type, source tokens and, for integer constants, the value. */
	private static final class E {
		final Rec _rec;
		final T _type;
		final Tok _first, _last;
		final boolean _lvalue;
		Long _value;
		Rec _constant;
		Fn _routine;

		E(Rec rec, T type, Tok first, Tok last, boolean lvalue) {
			_rec = rec;
			_type = type;
			_first = first;
			_last = last;
			_lvalue = lvalue;
		}
	}

	/** The result of a declarator: name, type and, for functions, the parameter declarators. */
	private static final class Decl {
		String _name;
		Tok _nameTok;
		T _type;
		Tok _last;
		List<Decl> _params = new ArrayList<>();
	}

	/** Declaration specifiers. */
	private static final class Specs {
		T _type;
		boolean _typedef, _static, _extern, _noreturn;
	}

	private final ILWriter _w;
	private final String _fileName;
	private final int _fileId;
	private final List<Tok> _toks;
	private int _p = 0;
	private final Rec _fileScope;
	private final Map<String, T> _typedefs = new HashMap<>();
	private final Map<String, T> _structs = new HashMap<>();
	private final Map<String, Fn> _functions = new LinkedHashMap<>();
	private final List<Fn> _definitions = new ArrayList<>();
	private final Deque<Map<String, Var>> _symbols = new ArrayDeque<>();
	private final Map<String, Rec> _typeRecs = new HashMap<>();
	private final Map<Long, Rec> _positions = new HashMap<>();
	private Scope _scope;
	private Fn _function;
	private Rec _lastFileVariable, _lastFileEntry;

	/**
	 * @param fileName the name used in messages
	 * @param fileId the id of the source file in the writer's file table
	 */
	CParser(ILWriter writer, String source, String fileName, int fileId) {
		_w = writer;
		_fileName = fileName;
		_fileId = fileId;
		_toks = lex(source);
		_fileScope = _w.rec(ILWriter.ID_SCOPE, 30).b(0, SCK_FILE);
		_symbols.push(new HashMap<>());
	}

	/**
	 * Parses the translation unit and returns the IL header record.
	 *
	 * @param withRoutines false when the IL data of the file is to be ignored: the header then
	 *            lists no routines
	 */
	Rec parse(boolean withRoutines) {
		while (peek()._kind != 'e') {
			externalDeclaration();
		}
		List<Fn> routines = withRoutines ? _definitions : List.<Fn>of();
		Rec header = _w.rec(ILWriter.ID_IL_HEADER, 16 + 4 * routines.size());
		header.r(0, _fileScope).i(8, C_STD_VERSION).i(12, routines.size());
		for (int i = 0; i < routines.size(); i++) {
			header.r(16 + 4 * i, routines.get(i)._rec);
		}
		Fn main = _functions.get("main");
		if (main != null && routines.contains(main)) {
			header.r(4, main._rec);
		}
		return header;
	}

	// ---------------------------------------------------------------------------------------------
	// Declarations
	// ---------------------------------------------------------------------------------------------

	private void externalDeclaration() {
		Specs specs = declSpecs();
		if (accept(";")) {
			return;
		}
		while (true) {
			Decl decl = declarator(specs._type, false);
			if (specs._typedef) {
				_typedefs.put(decl._name, new T(TK_TYPEREF, 0, decl._type, 0, decl._name, 0, null, null, false));
			} else if (decl._type._tk == TK_ROUTINE) {
				Fn fn = declareFunction(decl, specs._static);
				if (specs._noreturn) {
					fn._rec.i(4, fn._rec._data.getInt(4) | ROUTINE_IS_NORETURN);
				}
				if (peek().is("{")) {
					defineFunction(fn, decl);
					return;
				}
			} else {
				fileVariable(decl, specs);
			}
			if (!accept(",")) {
				expect(";");
				return;
			}
		}
	}

	private boolean isTypeStart(Tok tok) {
		return tok._kind == 'i' && (SPECIFIERS.contains(tok._text) || _typedefs.containsKey(tok._text));
	}

	private static final List<String> SPECIFIERS = Arrays.asList("const", "volatile", "typedef", "static",
		"extern", "inline", "auto", "register", "void", "char", "short", "int", "long", "signed", "unsigned",
		"struct", "_Noreturn");

	private Specs declSpecs() {
		Specs specs = new Specs();
		Tok first = peek();
		T named = null;
		int quals = 0, shorts = 0, longs = 0, seen = 0;
		boolean isVoid = false, isChar = false, isInt = false, signed = false, unsigned = false;
		while (isTypeStart(peek())) {
			String s = peek()._text;
			if (!SPECIFIERS.contains(s)
					&& (named != null || isVoid || isChar || isInt || shorts + longs > 0 || signed || unsigned)) {
				break; // a typedef name after a type is the declarator
			}
			next();
			seen++;
			switch (s) {
				case "const": quals |= 1; break;
				case "volatile": quals |= 2; break;
				case "typedef": specs._typedef = true; break;
				case "static": specs._static = true; break;
				case "extern": specs._extern = true; break;
				case "_Noreturn": specs._noreturn = true; break;
				case "void": isVoid = true; break;
				case "char": isChar = true; break;
				case "int": isInt = true; break;
				case "short": shorts++; break;
				case "long": longs++; break;
				case "signed": signed = true; break;
				case "unsigned": unsigned = true; break;
				case "struct": named = structType(expectIdentifier()); break;
				case "inline": case "auto": case "register": break;
				default: named = _typedefs.get(s);
			}
		}
		if (seen == 0) {
			throw error(first, "declaration expected");
		}
		T type;
		if (named != null) {
			type = named;
		} else if (isVoid) {
			type = VOID;
		} else if (isChar) {
			type = INTS[unsigned ? IK_UNSIGNED_CHAR : signed ? IK_SIGNED_CHAR : IK_CHAR];
		} else if (shorts > 0) {
			type = INTS[unsigned ? IK_UNSIGNED_SHORT : IK_SHORT];
		} else if (longs == 1) {
			type = INTS[unsigned ? IK_UNSIGNED_LONG : IK_LONG];
		} else if (longs > 1) {
			type = INTS[unsigned ? IK_UNSIGNED_LONG_LONG : IK_LONG_LONG];
		} else {
			type = INTS[unsigned ? IK_UNSIGNED_INT : IK_INT];
		}
		specs._type = quals != 0 ? qualified(type, quals) : type;
		return specs;
	}

	private T structType(String tag) {
		return _structs.computeIfAbsent(tag, name -> new T(TK_STRUCT, 0, null, 0, name, 0, null, null, false));
	}

	private Decl declarator(T base, boolean abstractAllowed) {
		Decl decl = new Decl();
		T type = base;
		while (accept("*")) {
			type = ptr(type);
			int quals = 0;
			for (; peek().is("const") || peek().is("volatile"); next()) {
				quals |= peek().is("const") ? 1 : 2;
			}
			type = quals != 0 ? qualified(type, quals) : type;
		}
		// a declarator in parentheses, as in void (*f)(int), takes the type that the suffixes after it give
		if (peek().is("(") && peek(1).is("*")) {
			int inner = ++_p;
			for (int depth = 1; depth > 0; ) {
				Tok tok = next();
				depth += tok.is("(") ? 1 : tok.is(")") ? -1 : 0;
			}
			T outer = suffixes(type, new Decl());
			int end = _p;
			_p = inner;
			decl = declarator(outer, abstractAllowed);
			expect(")");
			_p = end;
			decl._last = prev();
			return decl;
		}
		if (peek()._kind == 'i' && !isTypeStart(peek())) {
			decl._nameTok = next();
			decl._name = decl._nameTok._text;
		} else if (!abstractAllowed) {
			throw error(peek(), "identifier expected");
		}
		decl._type = suffixes(type, decl);
		decl._last = prev();
		return decl;
	}

	/** The parameter list or array dimensions after a declarator's name; the parameters go to decl. */
	private T suffixes(T type, Decl decl) {
		if (accept("(")) {
			List<T> params = new ArrayList<>();
			List<String> names = new ArrayList<>();
			boolean ellipsis = false;
			if (peek().is("void") && peek(1).is(")")) {
				next();
			}
			while (!accept(")")) {
				if (accept("...")) {
					ellipsis = true;
					expect(")");
					break;
				}
				Decl param = declarator(declSpecs()._type, true);
				T pt = strip(param._type);
				param._type = pt._tk == TK_ARRAY ? ptr(pt._of) : param._type;
				decl._params.add(param);
				params.add(param._type);
				names.add(param._name);
				if (!accept(",")) {
					expect(")");
					break;
				}
			}
			return new T(TK_ROUTINE, 0, type, 0, null, 0, params, names, ellipsis);
		} else {
			List<Long> dims = new ArrayList<>();
			while (accept("[")) {
				dims.add(peek().is("]") ? -1L : constantValue(expression()));
				expect("]");
			}
			for (int i = dims.size() - 1; i >= 0; i--) {
				type = arr(type, dims.get(i));
			}
		}
		return type;
	}

	private long constantValue(E e) {
		if (e._value == null) {
			throw error(e._first, "integer constant expected");
		}
		return e._value;
	}

	private Fn declareFunction(Decl decl, boolean isStatic) {
		Fn fn = _functions.get(decl._name);
		if (fn == null) {
			fn = new Fn();
			fn._rec = _w.rec(ILWriter.ID_ROUTINE, 56).b(0, 0 /* as_public */).b(1, isStatic ? NLK_INTERNAL : NLK_EXTERNAL)
				.i(4, "main".equals(decl._name) ? ROUTINE_IS_MAIN : 0).str(8, decl._name).str(12, decl._name)
				.r(16, _fileScope).str(52, decl._name);
			_functions.put(decl._name, fn);
		}
		if (!fn._defined) { // the declaration last seen (the definition, once seen) gives type and position
			fn._type = decl._type;
			fn._rec.r(20, position(decl._nameTok, false)).r(24, declPosition(decl._nameTok, decl._last))
				.r(36, typeRec(decl._type));
		}
		return fn;
	}

	private void defineFunction(Fn fn, Decl decl) {
		if (fn._defined) {
			throw error(decl._nameTok, "redefinition of '" + decl._name + "'");
		}
		fn._defined = true;
		fn._rec.i(4, fn._rec._data.getInt(4) | ROUTINE_IS_DEFINED);
		Rec scope = _w.rec(ILWriter.ID_SCOPE, 30).b(0, SCK_FUNCTION).r(22, _fileScope);
		Rec scopeRoutine = _w.rec(ILWriter.ID_SCOPE_ROUTINE, 16).r(4, fn._rec);
		scope.r(14, scopeRoutine);
		fn._rec.r(28, scope);
		_symbols.push(new HashMap<>());
		Rec last = null;
		for (Decl param : decl._params) {
			if (param._name == null) {
				throw error(decl._nameTok, "parameter name omitted");
			}
			Rec variable = variable(param, scope);
			if (last == null) {
				scopeRoutine.r(8, variable);
			} else {
				last.r(16, variable);
			}
			last = variable;
			declareSymbol(param, variable);
		}
		_function = fn;
		Scope functionScope = new Scope(scope, null);
		scope.r(10, compound(functionScope));
		_function = null;
		_symbols.pop();
		_definitions.add(fn);
	}

	private Rec variable(Decl decl, Rec scope) {
		return _w.rec(ILWriter.ID_VARIABLE, 36).str(4, decl._name).r(8, scope)
			.r(12, declPosition(decl._nameTok, decl._last)).r(20, typeRec(decl._type));
	}

	/**
	 * A file-scope variable: listed in the file scope's variables and in its source sequence, which
	 * 007_core reads for the file-scope initializer; an initializer is a constant (initk_static).
	 */
	private void fileVariable(Decl decl, Specs specs) {
		Rec variable = variable(decl, _fileScope).b(1, specs._extern ? SC_EXTERN : specs._static ? SC_STATIC : 0);
		Rec entity = _w.rec(ILWriter.ID_TAGGED_POINTER, 8).i(0, IEK_VARIABLE).r(4, variable);
		Rec entry = _w.rec(ILWriter.ID_SOURCE_SEQUENCE_ENTRY, 8).r(0, entity);
		if (_lastFileVariable == null) {
			_fileScope.r(6, variable).r(14, entry);
		} else {
			_lastFileVariable.r(16, variable);
			_lastFileEntry.r(4, entry);
		}
		_lastFileVariable = variable;
		_lastFileEntry = entry;
		declareSymbol(decl, variable);
		if (accept("=")) {
			if (strip(decl._type)._tk == TK_ARRAY) {
				throw error(prev(), "array initializers are not supported");
			}
			E init = convert(rvalue(assignment()), decl._type);
			if (init._constant == null) {
				throw error(init._first, "constant initializer expected");
			}
			variable.b(0, INITK_STATIC).r(24, init._constant).r(28, range(init._first, init._last));
		}
	}

	private void declareSymbol(Decl decl, Rec variable) {
		if (_symbols.peek().put(decl._name, new Var(variable, decl._type)) != null) {
			throw error(decl._nameTok, "redeclaration of '" + decl._name + "'");
		}
	}

	private Rec scopeRec(Scope scope) {
		if (scope._rec == null) {
			scope._rec = _w.rec(ILWriter.ID_SCOPE, 30).b(0, SCK_BLOCK).r(22, scopeRec(scope._parent));
		}
		return scope._rec;
	}

	/**
	 * A declaration of local variables: one stmk_decl statement listing them, then one stmk_init
	 * statement for each variable with an initializer.
	 */
	private void localDeclaration(List<Rec> statements) {
		Tok first = peek();
		Specs specs = declSpecs();
		if (specs._static || specs._typedef) {
			throw error(first, "static locals and local typedefs are not supported");
		}
		List<Rec> entities = new ArrayList<>();
		List<Rec> inits = new ArrayList<>();
		do {
			Decl decl = declarator(specs._type, false);
			if (decl._type._tk == TK_ROUTINE) {
				throw error(decl._nameTok, "local function declarations are not supported");
			}
			Rec variable = variable(decl, scopeRec(_scope));
			if (_scope._lastVariable == null) {
				_scope._rec.r(2, variable);
			} else {
				_scope._lastVariable.r(16, variable);
			}
			_scope._lastVariable = variable;
			declareSymbol(decl, variable);
			Rec entity = _w.rec(ILWriter.ID_TAGGED_POINTER, 8).i(0, IEK_VARIABLE).r(4, variable);
			entities.add(_w.rec(ILWriter.ID_ENTITY_ENTRY, 8).r(0, entity));
			if (accept("=")) {
				if (strip(decl._type)._tk == TK_ARRAY) {
					throw error(prev(), "array initializers are not supported");
				}
				E init = convert(rvalue(assignment()), decl._type);
				Rec dynamicInit = _w.rec(ILWriter.ID_DYNAMIC_INIT, 34)
					.b(0, init._constant != null ? DIK_CONSTANT : DIK_EXPRESSION).r(2, variable)
					.r(10, init._constant != null ? init._constant : init._rec);
				variable.b(0, INITK_DYNAMIC).r(24, dynamicInit).r(28, range(init._first, init._last));
				inits.add(statement(STMK_INIT, decl._nameTok, init._last).r(18, dynamicInit));
			}
		} while (accept(","));
		Tok semicolon = expect(";");
		for (int i = 1; i < entities.size(); i++) {
			entities.get(i - 1).r(4, entities.get(i));
		}
		statements.add(statement(STMK_DECL, first, semicolon).r(18, _w.rec(ILWriter.ID_DECL, 4).r(0, entities.get(0))));
		statements.addAll(inits);
	}

	// ---------------------------------------------------------------------------------------------
	// Statements
	// ---------------------------------------------------------------------------------------------

	private Rec statement(int kind, Tok first, Tok last) {
		return _w.rec(ILWriter.ID_STATEMENT, 22).b(0, kind).r(2, position(last, true)).r(6, position(first, false));
	}

	private static Rec link(List<Rec> statements) {
		for (int i = 1; i < statements.size(); i++) {
			statements.get(i - 1).r(10, statements.get(i));
		}
		return statements.isEmpty() ? null : statements.get(0);
	}

	/**
	 * A block. The routine's outermost block has no scope of its own (its variables belong to the
	 * function scope); an inner block gets a scope only when it declares variables.
	 */
	private Rec compound(Scope functionScope) {
		Tok open = expect("{");
		Scope outer = _scope;
		_scope = functionScope != null ? functionScope : new Scope(null, _scope);
		_symbols.push(new HashMap<>());
		List<Rec> statements = new ArrayList<>();
		while (!peek().is("}")) {
			if (isTypeStart(peek())) {
				localDeclaration(statements);
			} else {
				statements.add(statement());
			}
		}
		Tok close = expect("}");
		_symbols.pop();
		Rec blockScope = functionScope != null ? null : _scope._rec;
		_scope = outer;
		Rec result = statement(STMK_BLOCK, open, close);
		Rec block = _w.rec(ILWriter.ID_BLOCK, 6).r(2, blockScope);
		result.r(18, _w.rec(ILWriter.ID_BLOCK_STMT, 8).r(0, link(statements)).r(4, block));
		if (blockScope != null) {
			blockScope.r(10, result);
		}
		return result;
	}

	private Rec statement() {
		Tok first = peek();
		switch (first._kind == 'i' || first._kind == 'p' ? first._text : "") {
			case "{":
				return compound(null);
			case "if": {
				next();
				E condition = condition();
				Rec then = statement();
				Rec otherwise = accept("else") ? statement() : null;
				return statement(STMK_IF, first, prev()).r(14, condition._rec)
					.r(18, _w.rec(ILWriter.ID_IF_STMT, 10).r(2, then).r(6, otherwise));
			}
			case "while": {
				next();
				E condition = condition();
				Rec body = statement();
				return statement(STMK_WHILE, first, prev()).r(14, condition._rec).r(18, body);
			}
			case "do": {
				next();
				Rec body = statement();
				expect("while");
				E condition = condition();
				return statement(STMK_END_TEST_WHILE, first, expect(";")).r(14, condition._rec).r(18, body);
			}
			case "for":
				return forStatement();
			case "return": {
				next();
				E value = null;
				if (!peek().is(";")) {
					value = rvalue(expression());
					value = strip(_function._type._of)._tk == TK_VOID ? value
						: convert(value, _function._type._of);
				}
				return statement(STMK_RETURN, first, expect(";")).r(14, value == null ? null : value._rec);
			}
			case ";":
				next();
				return statement(STMK_EMPTY, first, first);
			case "break": case "continue": case "goto": case "switch": case "case": case "default":
				throw error(first, "'" + first._text + "' is not supported");
			default: {
				E e = expression();
				e._rec.flag(1, EXPR_RESULT_NOT_USED);
				return statement(STMK_EXPR, first, expect(";")).r(14, e._rec);
			}
		}
	}

	private E condition() {
		expect("(");
		E condition = rvalue(expression());
		expect(")");
		return condition;
	}

	private Rec forStatement() {
		Tok first = next();
		expect("(");
		Scope outer = _scope;
		_symbols.push(new HashMap<>());
		Rec initScope = null;
		Rec initialization = null;
		if (isTypeStart(peek())) {
			_scope = new Scope(null, _scope);
			initScope = scopeRec(_scope);
			List<Rec> statements = new ArrayList<>();
			localDeclaration(statements);
			initialization = link(statements);
		} else if (!accept(";")) {
			Tok start = peek();
			E e = expression();
			e._rec.flag(1, EXPR_RESULT_NOT_USED);
			initialization = statement(STMK_EXPR, start, e._last).r(14, e._rec);
			expect(";");
		}
		E condition = peek().is(";") ? null : rvalue(expression());
		expect(";");
		E increment = peek().is(")") ? null : expression();
		if (increment != null) {
			increment._rec.flag(1, EXPR_RESULT_NOT_USED);
		}
		expect(")");
		Rec body = statement();
		_symbols.pop();
		_scope = outer;
		Rec forLoop = _w.rec(ILWriter.ID_FOR_LOOP, 12).r(0, initScope).r(4, initialization)
			.r(8, increment == null ? null : increment._rec);
		return statement(STMK_FOR, first, prev()).r(14, condition == null ? null : condition._rec)
			.r(18, _w.rec(ILWriter.ID_FOR_STMT, 8).r(0, forLoop).r(4, body));
	}

	// ---------------------------------------------------------------------------------------------
	// Expressions
	// ---------------------------------------------------------------------------------------------

	private E node(int kind, T type, Tok first, Tok last, boolean lvalue) {
		Rec typeRec = typeRec(type);
		// The MISRA essential and underlying types are read for every node; they are the node's type
		// (boolean for comparisons and logical operators).
		Rec rec = _w.rec(ILWriter.ID_EXPR, 26).b(0, kind).r(6, range(first, last)).r(10, typeRec).r(18, typeRec)
			.r(22, typeRec);
		return new E(rec, type, first, last, lvalue);
	}

	private E operation(int kind, T type, int flags, Tok first, Tok last, boolean lvalue, E... operands) {
		E e = node(ENK_OPERATION, type, first, last, lvalue);
		for (int i = 1; i < operands.length; i++) {
			operands[i - 1]._rec.r(2, operands[i]._rec);
		}
		e._rec.r(14, _w.rec(ILWriter.ID_OPERATION, 6).b(0, kind).b(1, flags).r(2, operands[0]._rec));
		return e;
	}

	private E booleanOperation(int kind, Tok first, Tok last, E... operands) {
		E e = operation(kind, INTS[IK_INT], 0, first, last, false, operands);
		e._rec.r(18, typeRec(BOOL));
		return e;
	}

	private E integerConstant(T type, long value, Tok first, Tok last) {
		E e = node(ENK_CONSTANT, type, first, last, false);
		Rec typeRec = typeRec(type);
		boolean unsigned = isInt(type) && isUnsigned(strip(type)._ik);
		e._constant = _w.rec(ILWriter.ID_CONSTANT, 34).b(0, CK_INTEGER).r(14, typeRec)
			.str(22, unsigned ? Long.toUnsignedString(value) : Long.toString(value)).r(26, typeRec).r(30, typeRec);
		e._rec.r(14, e._constant);
		e._value = value;
		return e;
	}

	/** Implicit conversion to the given type: constants are folded, anything else gets a cast. */
	private E convert(E e, T to) {
		if (plainKey(e._type).equals(plainKey(to))) {
			return e;
		}
		if (e._value != null && (isInt(to) || isPtr(to))) {
			return integerConstant(to, e._value, e._first, e._last);
		}
		return operation(EOK_CAST, to, OP_COMPILER_GENERATED, e._first, e._last, false, e);
	}

	/** A function name used as a value: the routine's address, a constant (ck_address, abk_routine). */
	private E routineAddress(E e, Tok first) {
		T type = ptr(e._routine._type);
		E address = node(ENK_CONSTANT, type, first, e._last, false);
		Rec typeRec = typeRec(type);
		address._constant = _w.rec(ILWriter.ID_CONSTANT, 34).b(0, CK_ADDRESS).r(14, typeRec)
			.r(18, _w.rec(ILWriter.ID_ADDRESS, 8).i(0, ABK_ROUTINE).r(4, e._routine._rec)).r(26, typeRec).r(30, typeRec);
		address._rec.r(14, address._constant);
		return address;
	}

	/** Converts an array to a pointer to its first element and a function name to its address. */
	private E rvalue(E e) {
		if (e._routine != null) {
			return routineAddress(e, e._first);
		}
		T type = strip(e._type);
		if (type._tk == TK_ARRAY) {
			return operation(EOK_ARRAY_TO_POINTER, ptr(type._of), 0, e._first, e._last, false, e);
		}
		return e;
	}

	private E expression() {
		return assignment();
	}

	private E assignment() {
		E left = binary(1);
		String op = peek()._text;
		if (peek()._kind != 'p' || !(op.equals("=") || EOK_COMPOUND_ASSIGN.containsKey(op))) {
			return left;
		}
		Tok opTok = next();
		E right = rvalue(assignment());
		if (!left._lvalue) {
			throw error(opTok, "lvalue required");
		}
		int kind;
		if (op.equals("=")) {
			kind = EOK_ASSIGN;
			right = convert(right, left._type);
		} else if (isPtr(left._type) && (op.equals("+=") || op.equals("-="))) {
			kind = op.equals("+=") ? EOK_PADD_ASSIGN : EOK_PSUBTRACT_ASSIGN;
		} else {
			kind = EOK_COMPOUND_ASSIGN.get(op);
		}
		return operation(kind, left._type, 0, left._first, right._last, false, left, right);
	}

	private static int precedence(Tok tok) {
		if (tok._kind != 'p') {
			return 0;
		}
		switch (tok._text) {
			case "||": return 1;
			case "&&": return 2;
			case "|": return 3;
			case "^": return 4;
			case "&": return 5;
			case "==": case "!=": return 6;
			case "<": case ">": case "<=": case ">=": return 7;
			case "<<": case ">>": return 8;
			case "+": case "-": return 9;
			case "*": case "/": case "%": return 10;
			default: return 0;
		}
	}

	private E binary(int minPrecedence) {
		E left = unary();
		for (int prec = precedence(peek()); prec >= minPrecedence && prec > 0; prec = precedence(peek())) {
			Tok opTok = next();
			left = binaryOperation(opTok, left, binary(prec + 1));
		}
		return left;
	}

	private E binaryOperation(Tok opTok, E left, E right) {
		String op = opTok._text;
		E l = rvalue(left);
		E r = rvalue(right);
		Tok first = l._first, last = r._last;
		boolean lInt = isInt(l._type), rInt = isInt(r._type), lPtr = isPtr(l._type), rPtr = isPtr(r._type);
		switch (op) {
			case "&&": case "||":
				return booleanOperation(op.equals("&&") ? EOK_LAND : EOK_LOR, first, last, l, r);
			case "==": case "!=": case "<": case ">": case "<=": case ">=":
				if (lInt && rInt) {
					T type = common(l._type, r._type);
					l = convert(l, type);
					r = convert(r, type);
				} else if (lPtr && (rPtr || r._value != null)) {
					r = convert(r, l._type);
				} else if (rPtr && l._value != null) {
					l = convert(l, r._type);
				} else {
					throw error(opTok, "invalid operands of '" + op + "'");
				}
				return booleanOperation(EOK_BINARY.get(op), first, last, l, r);
			case "<<": case ">>":
				if (!lInt || !rInt) {
					throw error(opTok, "invalid operands of '" + op + "'");
				}
				l = convert(l, promote(l._type));
				r = convert(r, promote(r._type));
				return operation(EOK_BINARY.get(op), l._type, 0, first, last, false, l, r);
			default:
				if (op.equals("+") && lPtr && rInt) {
					return operation(EOK_PADD, l._type, 0, first, last, false, l, r);
				} else if (op.equals("+") && lInt && rPtr) {
					return operation(EOK_PADD, r._type, OP_POINTER_OPERAND_SECOND, first, last, false, l, r);
				} else if (op.equals("-") && lPtr && rPtr) {
					return operation(EOK_PDIFF, INTS[IK_LONG], 0, first, last, false, l, r);
				} else if (op.equals("-") && lPtr && rInt) {
					return operation(EOK_PSUBTRACT, l._type, 0, first, last, false, l, r);
				} else if (!lInt || !rInt) {
					throw error(opTok, "invalid operands of '" + op + "'");
				}
				T type = common(l._type, r._type);
				return operation(EOK_BINARY.get(op), type, 0, first, last, false, convert(l, type),
					convert(r, type));
		}
	}

	private E unary() {
		Tok first = peek();
		if (first._kind == 'i' && first._text.equals("sizeof")) {
			next();
			T type;
			Tok last;
			if (peek().is("(") && isTypeStart(peek(1))) {
				next();
				type = typeName();
				last = expect(")");
			} else {
				E operand = unary();
				type = operand._type;
				last = operand._last;
			}
			if (strip(type)._tk == TK_STRUCT) {
				throw error(first, "sizeof of an incomplete type");
			}
			return integerConstant(INTS[IK_UNSIGNED_LONG], sizeOf(type), first, last);
		}
		if (first._kind != 'p') {
			return postfix();
		}
		switch (first._text) {
			case "-": case "+": case "~": {
				next();
				E operand = rvalue(unary());
				if (!isInt(operand._type)) {
					throw error(first, "integer operand expected");
				}
				T type = promote(operand._type);
				if (operand._value != null) { // folded, as a compiler's IL holds the constant
					long value = first.is("-") ? -operand._value : first.is("~") ? ~operand._value : operand._value;
					return integerConstant(type, isUnsigned(type._ik) && sizeOf(type) < 8 ? value & 0xFFFFFFFFL : value,
						first, operand._last);
				}
				return operation(EOK_UNARY.get(first._text), type, 0, first, operand._last, false,
					convert(operand, type));
			}
			case "!": {
				next();
				E operand = rvalue(unary());
				return booleanOperation(EOK_NOT, first, operand._last, operand);
			}
			case "*": {
				next();
				E operand = rvalue(unary());
				if (!isPtr(operand._type)) {
					throw error(first, "pointer operand expected");
				}
				return operation(EOK_INDIRECT, strip(operand._type)._of, 0, first, operand._last, true, operand);
			}
			case "&": {
				next();
				E operand = unary();
				if (operand._routine != null) {
					return routineAddress(operand, first);
				}
				if (!operand._lvalue) {
					throw error(first, "lvalue required");
				}
				return operation(EOK_ADDRESS_OF, ptr(operand._type), 0, first, operand._last, false, operand);
			}
			case "++": case "--": {
				next();
				E operand = unary();
				if (!operand._lvalue) {
					throw error(first, "lvalue required");
				}
				return operation(first._text.equals("++") ? EOK_PRE_INCR : EOK_PRE_DECR, operand._type, 0, first,
					operand._last, false, operand);
			}
			case "(":
				if (isTypeStart(peek(1))) {
					next();
					T type = typeName();
					expect(")");
					E operand = rvalue(unary());
					return operand._value != null && (isInt(type) || isPtr(type))
						? integerConstant(type, operand._value, first, operand._last)
						: operation(EOK_CAST, type, 0, first, operand._last, false, operand);
				}
				return postfix();
			default:
				return postfix();
		}
	}

	private T typeName() {
		return declarator(declSpecs()._type, true)._type;
	}

	private E postfix() {
		E e = primary();
		while (true) {
			Tok tok = peek();
			if (tok.is("[")) {
				next();
				E index = rvalue(expression());
				Tok close = expect("]");
				boolean swapped = isInt(e._type) && !isInt(index._type); // as in 2[a]
				E first = swapped ? rvalue(e) : e;
				T baseType = strip(swapped ? index._type : e._type);
				if (baseType._tk != TK_POINTER && baseType._tk != TK_ARRAY || !isInt(swapped ? first._type : index._type)) {
					throw error(tok, "invalid subscript");
				}
				e = operation(EOK_SUBSCRIPT, baseType._of, swapped ? OP_POINTER_OPERAND_SECOND : 0, e._first, close, true,
					first, index);
			} else if (tok.is("(")) {
				e = call(e);
			} else if (tok.is("++") || tok.is("--")) {
				next();
				if (!e._lvalue) {
					throw error(tok, "lvalue required");
				}
				e = operation(tok.is("++") ? EOK_POST_INCR : EOK_POST_DECR, e._type, 0, e._first, tok, false, e);
			} else {
				return e;
			}
		}
	}

	private E call(E callee) {
		Tok open = next();
		if (callee._routine == null) {
			throw error(open, "only named functions can be called");
		}
		T type = callee._routine._type;
		List<E> args = new ArrayList<>();
		if (!peek().is(")")) {
			do {
				args.add(rvalue(assignment()));
			} while (accept(","));
		}
		Tok close = expect(")");
		if (!type._params.isEmpty() && (args.size() < type._params.size()
				|| args.size() > type._params.size() && !type._ellipsis)) {
			throw error(open, "wrong number of arguments");
		}
		E[] operands = new E[args.size() + 1];
		operands[0] = callee;
		for (int i = 0; i < args.size(); i++) {
			E arg = args.get(i);
			operands[i + 1] = convert(arg, i < type._params.size() ? type._params.get(i)
				: isInt(arg._type) ? promote(arg._type) : arg._type);
		}
		return operation(EOK_CALL, type._of, 0, callee._first, close, false, operands);
	}

	private E primary() {
		Tok tok = next();
		switch (tok._kind) {
			case 'i': {
				for (Map<String, Var> symbols : _symbols) {
					Var var = symbols.get(tok._text);
					if (var != null) {
						E e = node(ENK_VARIABLE, var._type, tok, tok, true);
						e._rec.r(14, var._rec);
						return e;
					}
				}
				Fn fn = _functions.get(tok._text);
				if (fn != null) {
					E e = node(ENK_ROUTINE, fn._type, tok, tok, false);
					e._rec.r(14, fn._rec);
					e._routine = fn;
					return e;
				}
				if (tok._text.equals("NULL")) {
					return integerConstant(ptr(VOID), 0, tok, tok);
				}
				throw error(tok, "'" + tok._text + "' is not declared");
			}
			case 'n':
				return number(tok);
			case 'c': {
				String value = unescape(tok, tok._text.substring(1, tok._text.length() - 1));
				if (value.length() != 1) {
					throw error(tok, "invalid character constant");
				}
				return integerConstant(INTS[IK_INT], (byte)value.charAt(0), tok, tok);
			}
			case 's':
				return string(tok);
			default:
				if (tok.is("(")) {
					E inner = expression();
					Tok close = expect(")");
					return inner._routine != null ? inner
						: operation(EOK_PARENS, inner._type, 0, tok, close, inner._lvalue, inner);
				}
				throw error(tok, "expression expected");
		}
	}

	private E number(Tok tok) {
		String text = tok._text.toLowerCase();
		boolean unsigned = false;
		int longs = 0;
		for (; text.endsWith("u") || text.endsWith("l"); text = text.substring(0, text.length() - 1)) {
			unsigned |= text.endsWith("u");
			longs += text.endsWith("l") ? 1 : 0;
		}
		long value;
		try {
			value = text.startsWith("0x") ? Long.parseUnsignedLong(text.substring(2), 16)
				: text.length() > 1 && text.startsWith("0") ? Long.parseUnsignedLong(text.substring(1), 8)
				: Long.parseUnsignedLong(text);
		} catch (NumberFormatException e) {
			throw error(tok, "invalid number");
		}
		int ik = longs > 1 ? IK_LONG_LONG : longs > 0 || value != (int)value ? IK_LONG : IK_INT;
		return integerConstant(INTS[unsigned ? ik + 1 : ik], value, tok, tok);
	}

	private E string(Tok first) {
		StringBuilder value = new StringBuilder();
		StringBuilder text = new StringBuilder();
		Tok last = first;
		for (Tok tok = first; ; tok = next()) {
			value.append(unescape(tok, tok._text.substring(1, tok._text.length() - 1)));
			text.append(tok._text);
			last = tok;
			if (peek()._kind != 's') {
				break;
			}
		}
		value.append('\0');
		T type = arr(INTS[IK_CHAR], value.length());
		E e = node(ENK_CONSTANT, type, first, last, true);
		Rec typeRec = typeRec(type);
		Rec string = _w.rec(ILWriter.ID_STRING_CONSTANT, 8).cstr(0, value.toString()).i(4, value.length());
		e._rec.r(14, _w.rec(ILWriter.ID_CONSTANT, 34).b(0, CK_STRING).r(14, typeRec).r(18, string)
			.str(22, text.toString()).r(26, typeRec).r(30, typeRec));
		return e;
	}

	private String unescape(Tok tok, String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			int j = i;
			switch (c) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'a': sb.append('\007'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'v': sb.append('\013'); break;
				case 'x':
					for (j = i + 1; j < s.length() && Character.digit(s.charAt(j), 16) >= 0; j++) {
					}
					if (j == i + 1) {
						throw error(tok, "invalid escape sequence");
					}
					sb.append((char)(Integer.parseInt(s.substring(i + 1, j), 16) & 0xFF));
					i = j - 1;
					break;
				default:
					for (; j < s.length() && j < i + 3 && s.charAt(j) >= '0' && s.charAt(j) <= '7'; j++) {
					}
					if (j > i) {
						sb.append((char)(Integer.parseInt(s.substring(i, j), 8) & 0xFF));
						i = j - 1;
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Records of types and positions
	// ---------------------------------------------------------------------------------------------

	private Rec typeRec(T t) {
		if (t._tk == TK_ROUTINE) {
			if (t._routineRec == null) {
				t._routineRec = routineTypeRec(t);
			}
			return t._routineRec;
		}
		String key = key(t);
		Rec rec = _typeRecs.get(key);
		if (rec != null) {
			return rec;
		}
		rec = _w.rec(ILWriter.ID_TYPE, 26).b(0, t._tk).i(14, sizeOf(t));
		_typeRecs.put(key, rec);
		switch (t._tk) {
			case TK_VOID:
				rec.str(2, t._name);
				break;
			case TK_INTEGER:
				rec.str(2, t._name).r(22, _w.rec(ILWriter.ID_INTEGER, 2).b(0, t._ik).b(1, t == BOOL ? INTEGER_IS_BOOL : 0));
				break;
			case TK_POINTER:
				rec.r(22, _w.rec(ILWriter.ID_POINTER, 6).r(2, typeRec(t._of)));
				break;
			case TK_ARRAY:
				rec.b(1, t._n < 0 ? TYPE_INCOMPLETE : 0)
					.r(22, _w.rec(ILWriter.ID_ARRAY, 10).i(2, (int)Math.max(t._n, 0)).r(6, typeRec(t._of)));
				break;
			case TK_TYPEREF:
				rec.str(2, t._name).r(10, t._name != null ? _fileScope : null)
					.r(22, _w.rec(ILWriter.ID_TYPEREF, 8).i(0, t._quals).r(4, typeRec(t._of)));
				break;
			default: // an incomplete struct
				rec.b(1, TYPE_INCOMPLETE).str(2, t._name).str(6, t._name).r(10, _fileScope)
					.r(22, _w.rec(ILWriter.ID_CLASS_STRUCT_UNION, 10).r(2, _w.rec(ILWriter.ID_CLASS_SUPPLEMENT, 12)));
		}
		return rec;
	}

	private Rec routineTypeRec(T t) {
		Rec supplement = _w.rec(ILWriter.ID_ROUTINE_SUPPLEMENT, 14).b(0, t._ellipsis ? ROUTINE_HAS_ELLIPSIS : 0);
		Rec last = null;
		for (int i = 0; i < t._params.size(); i++) {
			Rec typeRec = typeRec(t._params.get(i));
			Rec param = _w.rec(ILWriter.ID_PARAM_TYPE, 22).r(6, typeRec).r(10, typeRec).str(14, t._paramNames.get(i));
			if (last == null) {
				supplement.r(2, param);
			} else {
				last.r(2, param);
			}
			last = param;
		}
		return _w.rec(ILWriter.ID_TYPE, 26).b(0, TK_ROUTINE).i(14, sizeOf(t))
			.r(22, _w.rec(ILWriter.ID_ROUTINE_TYPE, 8).r(0, supplement).r(4, typeRec(t._of)));
	}

	/** The position of the first character (or, with end, the last character) of a token. */
	private Rec position(Tok tok, boolean end) {
		int line = end ? tok._endLine : tok._line;
		int col = end ? tok._endCol : tok._col;
		return _positions.computeIfAbsent(((long)line << 20) | col,
			k -> _w.rec(ILWriter.ID_SOURCE_POSITION, 8).s(0, _fileId).s(2, col).i(4, line));
	}

	private Rec range(Tok first, Tok last) {
		return _w.rec(ILWriter.ID_SOURCE_RANGE, 8).r(0, position(first, false)).r(4, position(last, true));
	}

	private Rec declPosition(Tok name, Tok last) {
		return _w.rec(ILWriter.ID_DECL_POSITION, 8).r(0, range(name, name)).r(4, range(name, last));
	}

	// ---------------------------------------------------------------------------------------------
	// Tokens
	// ---------------------------------------------------------------------------------------------

	private Tok peek() {
		return _toks.get(_p);
	}

	private Tok peek(int ahead) {
		return _toks.get(Math.min(_p + ahead, _toks.size() - 1));
	}

	private Tok prev() {
		return _toks.get(_p - 1);
	}

	private Tok next() {
		Tok tok = peek();
		if (tok._kind == 'e') {
			throw error(tok, "unexpected end of file");
		}
		_p++;
		return tok;
	}

	private boolean accept(String text) {
		if (peek().is(text)) {
			_p++;
			return true;
		}
		return false;
	}

	private Tok expect(String text) {
		if (!peek().is(text)) {
			throw error(peek(), "'" + text + "' expected");
		}
		return next();
	}

	private String expectIdentifier() {
		if (peek()._kind != 'i') {
			throw error(peek(), "identifier expected");
		}
		return next()._text;
	}

	private CompileError error(Tok tok, String message) {
		return error(tok._line, tok._col, message + " (at '" + tok._text + "')");
	}

	private CompileError error(int line, int col, String message) {
		return new CompileError(_fileName + ":" + line + ":" + col + ": " + message);
	}

	private static Map<String, Integer> map(Object... entries) {
		Map<String, Integer> map = new HashMap<>();
		for (int i = 0; i < entries.length; i += 2) {
			map.put((String)entries[i], (Integer)entries[i + 1]);
		}
		return map;
	}
}
