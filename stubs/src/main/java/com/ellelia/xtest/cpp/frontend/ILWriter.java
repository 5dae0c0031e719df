/*
 * Stand-in for the native compiler front-end of the host framework (outside code, not part of this
 * project). Written from the reader code of 007_core's parser (cpp.core.parser ILDataReader,
 * FileEdgWrappers, EdgWrappers): this is the writer side of the IL data file those classes read.
 */
package com.ellelia.xtest.cpp.frontend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the records of an IL data file in memory and lays them out as bytes.
 * <p>
 * File layout (little endian): magic "IL", version (u16), file-name table length and offset,
 * extra-info table length and offset, string table offset, bits per byte, flags, IL header offset;
 * then the records, each preceded by its 2-byte writer id; then the file-name table (one string
 * reference per file, ids start at 1), the extra-info table (int type + string reference per
 * entry) and the string table (int length + bytes per string, references relative to the table,
 * 0 meaning "no string"). References between records are absolute 4-byte offsets, 0 meaning
 * "none".
 */
final class ILWriter {

	// Writer ids, as checked by FileEdgWrappers (its *WriterId constants).
	static final short ID_IL_HEADER = 1;
	static final short ID_SCOPE = 2;
	static final short ID_ROUTINE = 3;
	static final short ID_VARIABLE = 4;
	static final short ID_STATEMENT = 6;
	static final short ID_TYPE = 7;
	static final short ID_SCOPE_ROUTINE = 9;
	static final short ID_SOURCE_RANGE = 14;
	static final short ID_SOURCE_POSITION = 15;
	static final short ID_EXPR = 16;
	static final short ID_DYNAMIC_INIT = 17;
	static final short ID_DECL = 20;
	static final short ID_BLOCK_STMT = 21;
	static final short ID_IF_STMT = 22;
	static final short ID_FOR_STMT = 25;
	static final short ID_TYPEREF = 32;
	static final short ID_CLASS_STRUCT_UNION = 33;
	static final short ID_POINTER = 34;
	static final short ID_ARRAY = 35;
	static final short ID_ROUTINE_TYPE = 37;
	static final short ID_INTEGER = 38;
	static final short ID_SOURCE_SEQUENCE_ENTRY = 41;
	static final short ID_DECL_POSITION = 42;
	static final short ID_CONSTANT = 43;
	static final short ID_BLOCK = 45;
	static final short ID_FOR_LOOP = 48;
	static final short ID_CLASS_SUPPLEMENT = 52;
	static final short ID_ROUTINE_SUPPLEMENT = 53;
	static final short ID_ENTITY_ENTRY = 55;
	static final short ID_OPERATION = 60;
	static final short ID_TAGGED_POINTER = 65;
	static final short ID_ADDRESS = 67;
	static final short ID_STRING_CONSTANT = 70;
	static final short ID_PARAM_TYPE = 72;

	// Flags of the file header, as read by ILDataReader.
	static final int FLAG_USE_PREFIXES = 0x0002;
	static final int FLAG_ROUTINE_DISPLAY_NAMES = 0x0004;
	static final int FLAG_CHAR_IS_SIGNED = 0x0020;

	static final int VERSION = 7;
	private static final int FIXED_HEADER_SIZE = 36;

	/**
	 * One record: fixed-size data plus references to other records and to strings, which are
	 * resolved when the file is laid out.
	 */
	static final class Rec {
		final short _id;
		final ByteBuffer _data;
		final Map<Integer, Rec> _refs = new HashMap<>();
		final Map<Integer, String> _strings = new HashMap<>();
		final Map<Integer, String> _cStrings = new HashMap<>();
		int _offset;

		Rec(short id, int size) {
			_id = id;
			_data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		}

		Rec b(int pos, int value) {
			_data.put(pos, (byte)value);
			return this;
		}

		Rec s(int pos, int value) {
			_data.putShort(pos, (short)value);
			return this;
		}

		Rec i(int pos, int value) {
			_data.putInt(pos, value);
			return this;
		}

		/** A reference to another record (null writes 0). */
		Rec r(int pos, Rec target) {
			if (target == null) {
				_refs.remove(pos);
			} else {
				_refs.put(pos, target);
			}
			return this;
		}

		/** A reference to a string of the string table, read as UTF-8 (null writes 0). */
		Rec str(int pos, String value) {
			if (value != null) {
				_strings.put(pos, value);
			}
			return this;
		}

		/** A reference to a string of the string table, read as single-byte characters. */
		Rec cstr(int pos, String value) {
			if (value != null) {
				_cStrings.put(pos, value);
			}
			return this;
		}

		/** Sets the given bits of the byte at pos. */
		Rec flag(int pos, int bits) {
			return b(pos, _data.get(pos) | bits);
		}
	}

	private final List<Rec> _records = new ArrayList<>();
	private final List<String> _files = new ArrayList<>();
	private final List<Object[]> _extraInfo = new ArrayList<>();

	/** Creates a record; records are laid out in the order they are created. */
	Rec rec(short id, int size) {
		Rec rec = new Rec(id, size);
		_records.add(rec);
		return rec;
	}

	/** Adds a file to the file-name table and returns its id (the first id is 1). */
	int addFile(String path) {
		_files.add(path);
		return _files.size();
	}

	void addExtraInfo(int type, String value) {
		_extraInfo.add(new Object[] {type, value});
	}

	/**
	 * Lays out the file. The IL header goes first, since the reader takes any record offset below
	 * the header's as invalid.
	 */
	byte[] toBytes(Rec ilHeader, int flags) {
		_records.remove(ilHeader);
		_records.add(0, ilHeader);
		// 1. record offsets
		int offset = FIXED_HEADER_SIZE;
		for (Rec rec : _records) {
			rec._offset = offset + 2;
			offset = rec._offset + rec._data.capacity();
		}
		int fileTableOffset = offset;
		int extraInfoOffset = fileTableOffset + 4 * _files.size();
		int stringTableOffset = extraInfoOffset + 8 * _extraInfo.size();

		// 2. string table (reference 0 stays unused, it means "no string")
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		strings.writeBytes(new byte[4]);
		Map<String, Integer> stringRefs = new LinkedHashMap<>();
		Map<String, Integer> cStringRefs = new LinkedHashMap<>();
		for (Rec rec : _records) {
			for (String s : rec._strings.values()) {
				addString(strings, stringRefs, s, false);
			}
			for (String s : rec._cStrings.values()) {
				addString(strings, cStringRefs, s, true);
			}
		}
		for (String s : _files) {
			addString(strings, stringRefs, s, false);
		}
		for (Object[] entry : _extraInfo) {
			addString(strings, stringRefs, (String)entry[1], false);
		}

		// 3. the bytes
		ByteBuffer out = ByteBuffer.allocate(stringTableOffset + strings.size()).order(ByteOrder.LITTLE_ENDIAN);
		out.put(0, (byte)0x49).put(1, (byte)0x4C);
		out.putShort(2, (short)VERSION);
		out.putInt(4, _files.size());
		out.putInt(8, fileTableOffset);
		out.putInt(12, _extraInfo.size());
		out.putInt(16, extraInfoOffset);
		out.putInt(20, stringTableOffset);
		out.putInt(24, 8); // bits per byte
		out.putInt(28, flags | FLAG_USE_PREFIXES);
		out.putInt(32, ilHeader._offset);
		for (Rec rec : _records) {
			ByteBuffer data = rec._data;
			for (Map.Entry<Integer, Rec> ref : rec._refs.entrySet()) {
				data.putInt(ref.getKey(), ref.getValue()._offset);
			}
			for (Map.Entry<Integer, String> ref : rec._strings.entrySet()) {
				data.putInt(ref.getKey(), stringRefs.get(ref.getValue()));
			}
			for (Map.Entry<Integer, String> ref : rec._cStrings.entrySet()) {
				data.putInt(ref.getKey(), cStringRefs.get(ref.getValue()));
			}
			out.putShort(rec._offset - 2, rec._id);
			out.put(rec._offset, data.array());
		}
		for (int i = 0; i < _files.size(); i++) {
			out.putInt(fileTableOffset + 4 * i, stringRefs.get(_files.get(i)));
		}
		for (int i = 0; i < _extraInfo.size(); i++) {
			out.putInt(extraInfoOffset + 8 * i, (Integer)_extraInfo.get(i)[0]);
			out.putInt(extraInfoOffset + 8 * i + 4, stringRefs.get((String)_extraInfo.get(i)[1]));
		}
		out.put(stringTableOffset, strings.toByteArray());
		return out.array();
	}

	private static void addString(ByteArrayOutputStream strings, Map<String, Integer> refs, String s,
			boolean singleByte) {
		if (refs.containsKey(s)) {
			return;
		}
		refs.put(s, strings.size());
		byte[] bytes = s.getBytes(singleByte ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		ByteBuffer length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, bytes.length);
		strings.writeBytes(length.array());
		strings.writeBytes(bytes);
	}
}
