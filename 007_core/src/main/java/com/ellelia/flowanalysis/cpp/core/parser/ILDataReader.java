package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.util.ObjectPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a reader for compiler intermediate language (IL) data file.<br>
 * In order to use this reader you must call {@link #initialize()} method in order to check data file version consistency and to read
 * used properties and flags. Next there is possible to make a user specific reading via method like
 * {@link #readInt(int)}, {@link #readString(int)} etc or access already read information as
 * {@link #getHasThirdPartyILData()}.
 */
public final class ILDataReader {

	private IRandomAccessFile _ilDataFile = null;
	private int _totalILDataLength = 0;

	// READER VIEW OF DATA FILE

	private int _version = 0;

	private int _fileNameOffsetTableLength = 0;
	private int _fileNameOffsetTableOffset = 0;

	private int _extraInfoTableLength = 0;
	private int _extraInfoTableOffset = 0;

	private int _stringTableOffset = 0;

	private int _flags = 0;

	private int _ilHeaderOffset = 0;

	// READER CACHE

	private File[] _fileTable = null;
	private Map<Integer, List<String>> _extraInfo = null;

	// READER CONSTANTS

	public static final int VERSION = 7;

	public static final int WORKSPACE_FILE_EXTRA_INFO_ID = 1;

	private static final int _MAX_SUPPORTED_IL_DATA_FILE_LENGTH = Integer.MAX_VALUE;

	private static final int _HAS_THIRD_PARTY_IL_DATA_FLAG = 0x0001;

	private static final int _USE_PREFIXES_FLAG = 0x0002;

	private static final int _HAR_ROUTINE_DISPLAY_NAMES_FLAG = 0x0004;

	private static final int _HAS_IGNORE_PARSE_ERROR_ENABLED_FLAG = 0x0008;

	private static final int _HAS_IGNORED_PARSE_ERRORS_FLAG = 0x0010;

	private static final int _CHAR_IS_SIGNED_FLAG = 0x0020;

	private static final int _CPLUSPLUS_FLAG = 0x0040;

	/**
	 * Creates new reader for specified file of data.<br>
	 * It will open random access file managed by
	 * {@link FastRandomAccessFile} or {@link CachedFastRandomAccessFile}.
	 *
	 * @param ilDataFile
	 *            IL data file for read.
	 */
	public ILDataReader(File ilDataFile) throws IOException{
		if (!ilDataFile.exists()) {
			throw new IOException(UFormat.format(Messages.BD_DATA_FILE_NON_EXISTENT_FMT, new Object[] { ilDataFile }));
		}

		// 1. obtain file length and check for supported file size
		long ilDataLen = ilDataFile.length();
		// Files of 2 GiB or more are refused because every offset and length in this reader is an
		// int, so the cast below never overflows.
		if (ilDataLen > ILDataReader._MAX_SUPPORTED_IL_DATA_FILE_LENGTH) {
			throw new IOException(UFormat.format(Messages.BD_DATA_FILE_TOO_LONG_FMT, new Object[] { ilDataFile }));
		}

		// 2. create fast random access object
		_totalILDataLength = (int) ilDataLen;

		int pageBitSize = FAGlobalProperties.INSTANCE.getILDataReaderPageBitSize();
		int maxPageCount = FAGlobalProperties.INSTANCE.getILDataReaderMaxPageCount();
		// when file size is greater than multiplication of page capacity (related to page bit size) and maximal page count limit
		// use random access file with limited maximal page count for page mapping,
		// otherwise use cache for all page mapping
		if (_totalILDataLength > (1L << pageBitSize) * maxPageCount) {
			// A file larger than pageBitSize pages times maxPageCount (for example 2^16 bytes
			// times 256 pages, 16 MiB) is read through a bounded set of mapped pages; smaller
			// files are fully cached.
			_ilDataFile = new FastRandomAccessFile(ilDataFile, pageBitSize, maxPageCount);
		} else {
			_ilDataFile = new CachedFastRandomAccessFile(ilDataFile);
		}
	}

	/**
	 * Initializes this reader.<br>
	 * This method will check data file version consistency and will read used properties and flags.
	 */
	public void initialize() throws IOException{
		// 1. unable to continue - IL data file was not opened
		if (_ilDataFile == null) {
			// With no open file the fields keep their zero defaults, so every flag getter returns
			// false and readFile returns null.
			return;
		}

		// 2. check magic bytes (0x49 0x4C)

		_ilDataFile.initialize((byte) 0x49, (byte) 0x4C);

		// 3. check read properties and flags

		// 3.1. check version of data file correctness
		_version = _ilDataFile.readUnsignedShort(2);

		// Only version 7 is accepted; any other layout makes the fixed header offsets read below
		// meaningless.
		if (_version != ILDataReader.VERSION) {
			throw new IOException(UFormat.format(Messages.BD_DATA_FILE_INVALID_FORMAT_VERSION_FMT,
					new Object[] { _ilDataFile.getFile() }));
		}

		// 3.2. basic initialization

		_fileNameOffsetTableLength = _ilDataFile.readInt(4);

		// 4. initialize offset tables
		_fileNameOffsetTableOffset = _ilDataFile.readInt(8);

		// Each extra info entry is 8 bytes: an int type followed by an int string reference, as
		// read in readExtraInfo.
		_extraInfoTableLength = _ilDataFile.readInt(12);
		_extraInfoTableOffset = _ilDataFile.readInt(16);

		_stringTableOffset = _ilDataFile.readInt(20);

		// 5. initialize size of byte for C++
		int charAlignment = _ilDataFile.readInt(24);
		// This sets process-wide language state, so the last initialized reader decides the size
		// of byte and char signedness.
		CppLanguage.get().setSizeOfByte(charAlignment);

		// 6. get flags
		_flags = _ilDataFile.readInt(28);

		CppLanguage cppLanguage = CppLanguage.get();
		cppLanguage.setCharIsSigned((_flags & ILDataReader._CHAR_IS_SIGNED_FLAG) != 0);

		// 7. check whether length of file name offset table is valid value
		// higher limit of supported C/C++ source files is Short.MAX_VALUE.
		// if the length of file names table is greater then expected, throw error

		if (_fileNameOffsetTableLength > Short.MAX_VALUE) {
			// File ids are checked against this length in readFile and the file table is sized
			// from it, so it must fit the supported range first.
			throw new IOException(UFormat.format(Messages.BD_DATA_FILE_CORRUPTED_FMT,
					new Object[] { _ilDataFile.getFile() }));
		}

		// 8. read IL header offset and create file table
		_ilHeaderOffset = _ilDataFile.readInt(32);

		// Entries stay null until readFile fills them on demand.
		_fileTable = new File[_fileNameOffsetTableLength];
	}

	/**
	 * Reads an offset from internal IL data file.
	 *
	 * @param offset
	 *            offset of the integer in the file.
	 * @return int value of read offset.
	 */
	public int readOffset(int offset) {
		return readInt(offset);
	}

	/**
	 * Reads an integer from internal IL data file.
	 *
	 * @param offset
	 *            offset of the integer in the file.
	 * @return integer read from the file at specified address.
	 */
	public int readInt(int offset) {
		// IO failures are turned into the unchecked FatalILDataException so callers need no throws
		// clause; the cause is logged first.
		try {
			return _ilDataFile.readInt(offset);
		} catch (IOException ioe) {
			Logger.INSTANCE.warn("ILDataReader: cannot read integer value", ioe);
			throw new FatalILDataException(ioe);
		}
	}

	/**
	 * Reads an unsigned short from internal IL data file, returned as int value.
	 *
	 * @param offset
	 *            offset of the short in the file.
	 * @return int value read from the file at specified address.
	 */
	public int readUnsignedShort(int offset) {
		try {
			return _ilDataFile.readUnsignedShort(offset);
		} catch (IOException ioe) {
			Logger.INSTANCE.warn("ILDataReader: cannot read short value", ioe);
			throw new FatalILDataException(ioe);
		}
	}

	/**
	 * Reads a byte from internal IL data file.
	 *
	 * @param offset
	 *            offset of the byte in the file.
	 * @return byte value read from the file at specified address.
	 */
	public byte readByte(int offset) {
		try {
			return _ilDataFile.readByte(offset);
		} catch (IOException ioe) {
			Logger.INSTANCE.warn("ILDataReader: cannot read byte value", ioe);
			throw new FatalILDataException(ioe);
		}
	}

	/**
	 * Returns file offset of IL header of data file.
	 *
	 * @return IL header offset.
	 */
	public int getILHeaderOffset() {
		return _ilHeaderOffset;
	}

	/**
	 * Close fast random access file.
	 */
	public void close() {
		if (_ilDataFile != null) {
			_ilDataFile.close();
			_ilDataFile = null;
		}
	}

	/**
	 * Reads a string from internal IL data file.
	 *
	 * @param offset
	 *            offset of the string table reference in the file.
	 * @return string read from the file at specified address, or null if the reference is zero.
	 */
	public String readString(int offset) {
		int stringOffset = readInt(offset);
		// A zero reference means no string; nonzero references are relative to the string table,
		// not to the file start.
		if (stringOffset == 0) {
			return null;
		} else {
			try {
				// Pooling returns one shared instance for equal strings read many times across the
				// file.
				return ILDataReader.STRING_POOL.get(_ilDataFile.readString(stringOffset + _stringTableOffset));
			} catch (IOException ioe) {
				Logger.INSTANCE.warn("ILDataReader: cannot read string", ioe);
				throw new FatalILDataException(ioe);
			}
		}
	}

	/**
	 * Reads a zero-terminated string from internal IL data file.
	 *
	 * @param offset
	 *            offset of the string table reference in the file.
	 * @return string read from the file at specified address, or null if the reference is zero.
	 */
	public String readCString(int offset) {
		int stringOffset = readInt(offset);
		if (stringOffset == 0) {
			return null;
		} else {
			try {
				return ILDataReader.STRING_POOL.get(_ilDataFile.readCString(stringOffset + _stringTableOffset));
			} catch (IOException ioe) {
				Logger.INSTANCE.warn("ILDataReader: cannot read C string", ioe);
				throw new FatalILDataException(ioe);
			}
		}
	}

	/**
	 * Reads file from IL data file with specified unique identifier. If the file has been read before (it is stored in file table)
	 * then reference to already read file is returned.
	 *
	 * @param fileId
	 *            unique file identifier to read.
	 * @return file read from IL data file (but not checked for existence).
	 */
	public File readFile(int fileId) {
		// the first id in the file is 1!!!

		if (fileId <= 0 || fileId > _fileNameOffsetTableLength) {
			return null;
		}

		// Ids in the file start at 1, while the file table and offset table are zero-based; each
		// table entry is a 4-byte string reference.
		--fileId;

		if (_fileTable[fileId] != null) {
			return _fileTable[fileId];
		}

		String fileName = readString(_fileNameOffsetTableOffset + 4 * fileId);

		// A null name is not cached, so a later call with the same id reads the table again.
		if (fileName != null) {
			_fileTable[fileId] = new File(fileName); // not checked for existence!!!
		}
		return _fileTable[fileId];
	}

	/**
	 * Returns additional information of specified type (e.g. {@link #WORKSPACE_FILE_EXTRA_INFO_ID}).
	 *
	 * @param type
	 *            type of required additional information.
	 * @return list of additional informations of specified type presented as String instances.
	 */
	public List<String> getExtraInfo(int type) {
		// Extra info is read lazily once and then kept; a type with no entries yields null, not an
		// empty list.
		if (_extraInfo == null) {
			readExtraInfo();
		}
		return _extraInfo.get(type);
	}

	/**
	 * Flag indicating whether there are third party IL data file for data represented by this parser.
	 */
	public boolean getHasThirdPartyILData() {
		return (_flags & ILDataReader._HAS_THIRD_PARTY_IL_DATA_FLAG) != 0;
	}

	public boolean getUsePrefixes() {
		return (_flags & ILDataReader._USE_PREFIXES_FLAG) != 0;
	}

	public boolean getHasRoutineDisplayNames() {
		return (_flags & ILDataReader._HAR_ROUTINE_DISPLAY_NAMES_FLAG) != 0;
	}

	public boolean getHasIgnoreParseErrorEnabled() {
		return (_flags & ILDataReader._HAS_IGNORE_PARSE_ERROR_ENABLED_FLAG) != 0;
	}

	public boolean getHasIgnoredParseErrors() {
		return (_flags & ILDataReader._HAS_IGNORED_PARSE_ERRORS_FLAG) != 0;
	}

	public boolean isCplusPlus() {
		return (_flags & ILDataReader._CPLUSPLUS_FLAG) != 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is identity only; any other comparison is logged as a warning.
		if (obj instanceof ILDataReader && this == obj) {
			return true;
		} else {
			Logger.INSTANCE.warn("ILDataReader: invalid equality");
			return false;
		}
	}

	public int getVersion() {
		return _version;
	}

	public int checkOffset(int offset, int expectedPrefix) {
		// Problems are only logged; the offset is returned unchanged either way so parsing
		// continues.
		if (offset < _ilHeaderOffset || offset >= _totalILDataLength) {
			Logger.INSTANCE.warn("Invalid offset: " + offset);
		} else if (getUsePrefixes() && offset > 2) {
			int prefix = readUnsignedShort(offset - 2);
			if (prefix != expectedPrefix) {
				Logger.INSTANCE.warn("Invalid prefix: " + prefix + ", expected: " + expectedPrefix);
			}
		}
		return offset;
	}

	/**
	 * Reads all additional informations from IL data file.
	 */
	private void readExtraInfo() {
		_extraInfo = new HashMap<Integer, List<String>>();
		for (int i = 0; i < _extraInfoTableLength; i++) {
			int type = readInt(_extraInfoTableOffset + 8 * i);
			String extraInfo = readString(_extraInfoTableOffset + 8 * i + 4);
			// Entries with a zero string reference are dropped, so a type may end up with no list
			// at all.
			if (extraInfo == null) {
				continue;
			}
			List<String> extraInfos = _extraInfo.get(type);
			if (extraInfos == null) {
				extraInfos = new LinkedList<String>();
				_extraInfo.put(type, extraInfos);
			}
			extraInfos.add(extraInfo);
		}
	}

	/**
	 * String pool, used during reading.
	 */
	public static final ObjectPool<String> STRING_POOL = ObjectPool.getStringInstance(ILDataReader.class.getName());
}
