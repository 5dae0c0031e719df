package com.ellelia.flowanalysis.cpp.core.parser;

import java.io.File;
import java.io.IOException;

/**
 * This interface describes API for reading {@link ILDataReader} data.
 */
public interface IRandomAccessFile {

	/**
	 * Initializes random access file.
	 *
	 * @param expected1
	 *            first Edg specific magic byte
	 * @param expected2
	 *            second Edg specific magic byte
	 * @throws IOException
	 */
	void initialize(byte expected1, byte expected2) throws IOException;
	
	/**
	 * Returns the underlying data file, used in error messages.
	 */
	File getFile();
	
	/**
	 * After close the reader sets its handle to null, so no further reads may follow.
	 */
	void close();
	
	/**
	 * Reads an integer from internal IL data file.
	 *
	 * @param offset
	 *            offset of the integer in the file.
	 * @return int value of read integer.
	 * @throws IOException
	 */
	int readInt(int offset) throws IOException;
	
	/**
	 * Reads an unsigned short from internal IL data file, returned as int value.
	 *
	 * @param offset
	 *            offset of the short in the file.
	 * @return int value read from the file at specified address.
	 * @throws IOException
	 * @see ILDataReader#readUnsignedShort(int)
	 */
	int readUnsignedShort(int offset) throws IOException;

	/**
	 * Reads a byte from internal IL data file.
	 *
	 * @param offset
	 *            offset of the byte in the file.
	 * @return byte value read from the file at specified address.
	 * @throws IOException
	 */
	byte readByte(int offset) throws IOException;

    /**
     * Reads a string from internal IL data file.
     *
     * @param offset
     *            offset of the string in the file.
     * @return string read from the file at specified address with correct value.
     * @throws IOException
     */
    String readString(int offset) throws IOException;

    /**
     * Reads a zero-terminated string from internal IL data file.
     *
     * @param offset
     *            offset of the string in the file.
     * @return string read from the file at specified address with correct value.
     * @throws IOException
     */
	String readCString(int offset) throws IOException;

}
