package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the outside library com.ant.liao.GifView, which no package registry serves: a
 * small replacement with only the members the app calls. The app uses it as a GIF decoder only:
 * setGifImage decodes every frame of a GIF89a/87a resource at once, and the frames, each the whole
 * picture after its image is drawn, are then read with getFrameImage and getDelay.
 */
public class GifView extends View {

	/**
	 * When the frames may be shown. Decoding here is done before setGifImage returns, so every type
	 * behaves as WAIT_FINISH.
	 */
	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER, COVER
	}

	private static final int[] PASS_START = {0, 4, 2, 1};
	private static final int[] PASS_STEP = {8, 8, 4, 2};

	private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final List<Integer> mDelays = new ArrayList<Integer>();
	private boolean mAnimation = true;
	private GifImageType mImageType = GifImageType.SYNC_DECODER;

	public GifView(Context context) {
		super(context);
	}

	/**
	 * The flag is only stored and never read, and this view has no drawing code of its own, so it
	 * never shows the GIF on screen; the library's GifView draws the picture itself and animates
	 * it unless animation is turned off.
	 */
	public void setAnimation(boolean animation) {
		mAnimation = animation;
	}

	public void setGifImageType(GifImageType type) {
		mImageType = type;
	}

	/**
	 * Decodes the GIF in raw resource resId. A file that cannot be read leaves the frames decoded
	 * up to that point.
	 */
	public void setGifImage(int resId) {
		mFrames.clear();
		mDelays.clear();
		InputStream in = getResources().openRawResource(resId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			decode(out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrameImage(int n) {
		return n < mFrames.size() ? mFrames.get(n) : null;
	}

	/**
	 * The time frame n stays on screen, in milliseconds.
	 */
	public int getDelay(int n) {
		return n < mDelays.size() ? mDelays.get(n) : 0;
	}

	/**
	 * Header, logical screen, global colour table, then blocks up to the trailer: extensions
	 * (0x21; the graphic control one, 0xF9, gives the next image's disposal, delay and transparent
	 * index) and images (0x2C).
	 */
	private void decode(byte[] d) {
		int width = u16(d, 6), height = u16(d, 8);
		int pos = 13;
		int[] global = null;
		if ((d[10] & 0x80) != 0) {
			global = colorTable(d, pos, 2 << (d[10] & 7));
			pos += 3 * (2 << (d[10] & 7));
		}
		int[] canvas = new int[width * height];
		int dispose = 0, delay = 0, transparent = -1;
		while (pos < d.length) {
			int block = d[pos++] & 0xFF;
			if (block == 0x21) {
				if ((d[pos] & 0xFF) == 0xF9) {
					int flags = d[pos + 2] & 0xFF;
					dispose = (flags >> 2) & 7;
					delay = u16(d, pos + 3) * 10;
					transparent = (flags & 1) != 0 ? d[pos + 5] & 0xFF : -1;
				}
				pos = skipBlocks(d, pos + 1);
			} else if (block == 0x2C) {
				int x = u16(d, pos), y = u16(d, pos + 2), w = u16(d, pos + 4), h = u16(d, pos + 6);
				int flags = d[pos + 8] & 0xFF;
				pos += 9;
				int[] colors = global;
				if ((flags & 0x80) != 0) {
					colors = colorTable(d, pos, 2 << (flags & 7));
					pos += 3 * (2 << (flags & 7));
				}
				int codeSize = d[pos++] & 0xFF;
				int end = skipBlocks(d, pos);
				byte[] data = new byte[end - pos];
				int len = 0;
				for (int p = pos; d[p] != 0; p += (d[p] & 0xFF) + 1) {
					System.arraycopy(d, p + 1, data, len, d[p] & 0xFF);
					len += d[p] & 0xFF;
				}
				pos = end;
				byte[] pixels = lzw(data, len, codeSize, w * h);
				int[] before = dispose == 3 ? canvas.clone() : null;
				int row = 0, pass = 0;
				boolean interlaced = (flags & 0x40) != 0;
				for (int i = 0; i < h; i++) {
					int cy = y + (interlaced ? row : i);
					for (int j = 0; j < w && cy < height; j++) {
						int index = pixels[i * w + j] & 0xFF;
						if (index != transparent && x + j < width) {
							canvas[cy * width + x + j] = colors[index];
						}
					}
					if (interlaced) {
						row += PASS_STEP[pass];
						while (row >= h && pass < 3) {
							pass++;
							row = PASS_START[pass];
						}
					}
				}
				mFrames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				mDelays.add(delay);
				// Disposal 2 clears the image's area, 3 puts back what was under it.
				if (dispose == 2) {
					for (int i = y; i < y + h && i < height; i++) {
						for (int j = x; j < x + w && j < width; j++) {
							canvas[i * width + j] = 0;
						}
					}
				} else if (dispose == 3) {
					canvas = before;
				}
				dispose = 0;
				delay = 0;
				transparent = -1;
			} else {
				break;
			}
		}
	}

	/**
	 * Variable-length LZW as GIF uses it: codes from codeSize+1 up to 12 bits, least significant bit
	 * first, with clear (1 << codeSize) and end (clear + 1) codes.
	 */
	private static byte[] lzw(byte[] data, int len, int codeSize, int count) {
		byte[] out = new byte[count];
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		int clear = 1 << codeSize;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int size = codeSize + 1, next = clear + 2, old = -1, bits = 0, acc = 0, p = 0, n = 0;
		byte first = 0;
		while (n < count) {
			while (bits < size) {
				if (p >= len) {
					return out;
				}
				acc |= (data[p++] & 0xFF) << bits;
				bits += 8;
			}
			int code = acc & ((1 << size) - 1);
			acc >>>= size;
			bits -= size;
			if (code == clear) {
				size = codeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (old == -1) {
				first = suffix[code];
				out[n++] = first;
				old = code;
				continue;
			}
			int in = code, top = 0;
			if (code >= next) {
				stack[top++] = first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[top++] = first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = first;
				next++;
				if (next == 1 << size && size < 12) {
					size++;
				}
			}
			old = in;
			while (top > 0 && n < count) {
				out[n++] = stack[--top];
			}
		}
		return out;
	}

	private static int[] colorTable(byte[] d, int pos, int n) {
		int[] colors = new int[256];
		for (int i = 0; i < n; i++, pos += 3) {
			colors[i] = 0xFF000000 | (d[pos] & 0xFF) << 16 | (d[pos + 1] & 0xFF) << 8 | (d[pos + 2] & 0xFF);
		}
		return colors;
	}

	/**
	 * Returns the position after the data sub-blocks at pos and their zero terminator.
	 */
	private static int skipBlocks(byte[] d, int pos) {
		while (d[pos] != 0) {
			pos += (d[pos] & 0xFF) + 1;
		}
		return pos + 1;
	}

	private static int u16(byte[] d, int pos) {
		return (d[pos] & 0xFF) | (d[pos + 1] & 0xFF) << 8;
	}
}
