/*
 * Checks a font file's sfnt version, walks its table directory to the name table and keeps the
 * full name and version records in fields that the getters return. An unknown version or a missing
 * name table fails with IOException, and the file is closed on every path. Until parse succeeds,
 * the getters give empty strings.
 */
package com.zalvovex.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the full font name and the version string from a TrueType file's name table.
 */
public class TTFParser {

	private static final int FULL_NAME = 4;
	private static final int VERSION = 5;

	private String mFontName = "";
	private String mVersion = "";

	public void parse(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			int sfntVersion = file.readInt();
			if (sfntVersion != 0x00010000 && sfntVersion != 0x74727565 && sfntVersion != 0x4F54544F) {
				throw new IOException("not a TrueType file: " + path);
			}
			int numTables = file.readUnsignedShort();
			for (int i = 0; i < numTables; i++) {
				// Directory records are 16 bytes each and follow the 12-byte header. The seek
				// skips each record's length field, which is never read.
				file.seek(12 + i * 16);
				int tag = file.readInt();
				file.readInt(); // checksum
				// Masked so that an offset of 2^31 or more stays positive.
				long offset = file.readInt() & 0xffffffffL;
				if (tag == 0x6E616D65) { // "name"
					readNames(file, offset);
					return;
				}
			}
			throw new IOException("no name table: " + path);
		} finally {
			file.close();
		}
	}

	/**
	 * Unicode and Windows records (UTF-16) win over Macintosh ones (single bytes); among records
	 * of the same kind the first one wins.
	 */
	private void readNames(RandomAccessFile file, long offset) throws IOException {
		file.seek(offset + 2);
		int count = file.readUnsignedShort();
		long strings = offset + file.readUnsignedShort();
		int nameRank = 0;
		int versionRank = 0;
		for (int i = 0; i < count; i++) {
			// Name records are 12 bytes each and follow a 6-byte header (format, count, string
			// offset). start is relative to the string storage.
			file.seek(offset + 6 + i * 12);
			int platform = file.readUnsignedShort();
			file.readInt(); // encoding and language
			int nameId = file.readUnsignedShort();
			int length = file.readUnsignedShort();
			int start = file.readUnsignedShort();
			int rank = platform == 1 ? 1 : 2;
			// Strict comparison: a later record of the same rank is ignored, and a higher rank
			// replaces. A Mac full name (rank 1) followed by a Windows one (rank 2) ends with the
			// Windows one.
			if ((nameId == FULL_NAME && rank > nameRank) || (nameId == VERSION && rank > versionRank)) {
				byte[] bytes = new byte[length];
				file.seek(strings + start);
				file.readFully(bytes);
				String value = new String(bytes, rank == 1 ? "ISO-8859-1" : "UTF-16BE");
				if (nameId == FULL_NAME) {
					mFontName = value;
					nameRank = rank;
				} else {
					mVersion = value;
					versionRank = rank;
				}
			}
		}
	}

	public String getFontName() {
		return mFontName;
	}

	public String getVersion() {
		return mVersion;
	}
}
