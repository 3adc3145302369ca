/*
 * Opens an mp4 file, walks its box tree from the top to the first avcC box, and keeps the first
 * SPS and PPS listed there. The constructor drives parse, which recurses only into boxes on the
 * path down and hands off to readAvcC once avcC is found. The file is closed whether or not the
 * search succeeds. With no avcC the constructor throws, so a built object always has both arrays.
 */
package com.video;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the SPS and PPS of an H.264 mp4 from its avcC box (moov/trak/mdia/minf/stbl/stsd/avc1/avcC).
 * Both come back as raw NAL units without a start code.
 */
public class MP4Config {
	/**
	 * Plain containers, whose children start right after their 8- or 16-byte header.
	 */
	private static final List<String> CONTAINERS = Arrays.asList("moov","trak","mdia","minf","stbl");
	private byte[] mSps,mPps;

	public MP4Config(String mp4Path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(mp4Path, "r");
		try {
			if(!parse(file, 0, file.length())) throw new IOException("no avcC box in " + mp4Path);
		} finally {
			file.close();
		}
	}

	/**
	 * Walks the boxes in [pos,end) and descends into those on the way to avcC. stsd has 8 bytes of
	 * its own before its entries, and the avc1 sample entry 78.
	 */
	private boolean parse(RandomAccessFile file, long pos, long end) throws IOException {
		while (pos + 8 <= end) {
			file.seek(pos);
			// The 32-bit size is read unsigned, so sizes above 2 GiB stay positive; a value of 1
			// means a 64-bit size follows the type, and 0 means the box runs to the end of its
			// parent.
			long size = file.readInt() & 0xFFFFFFFFL;
			byte[] type = new byte[4];
			file.readFully(type);
			String name = new String(type, "ISO-8859-1");
			int header = 8;
			if (size == 1) {
				size = file.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			// A size smaller than its own header would keep pos from advancing, so it is rejected.
			if (size < header) throw new IOException("bad mp4 box " + name);
			if (name.equals("avcC")) {
				readAvcC(file, pos + header);
				return true;
			}
			// For example, an stsd box at 100 with size 200 is searched from 116 to 300; any
			// unlisted box gets -1 and is skipped whole.
			int skip = name.equals("stsd") ? 8 : name.equals("avc1") ? 78 : CONTAINERS.contains(name) ? 0 : -1;
			if (skip >= 0 && parse(file, pos + header + skip, pos + size)) return true;
			pos += size;
		}
		return false;
	}

	/**
	 * avcC: version, profile, compatibility, level, NAL length size, then the SPS count and each SPS
	 * with a 16-bit length, then the PPS count and each PPS the same way. The first of each is kept.
	 */
	private void readAvcC(RandomAccessFile file, long pos) throws IOException {
		file.seek(pos + 5);
		// The low five bits hold the SPS count; after the first SPS is read, the others are
		// skipped by their lengths.
		int count = file.readUnsignedByte() & 0x1F;
		mSps = new byte[file.readUnsignedShort()];
		file.readFully(mSps);
		for (int i = 1; i < count; i++) file.skipBytes(file.readUnsignedShort());
		// The PPS count byte is read past and not used; the first PPS follows it.
		file.readUnsignedByte();
		mPps = new byte[file.readUnsignedShort()];
		file.readFully(mPps);
	}

	public byte[] getSps() {
		return mSps;
	}

	public byte[] getPps() {
		return mPps;
	}
}
