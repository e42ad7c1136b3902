/*
 * Static helpers for loading resources as bytes or images, random numbers, integer square root,
 * table-driven angle and sine lookups, line intersection and drawing packed sprite frames.
 * loadBytes needs the MIDlet given to the constructor, and initAtanTable must run before
 * atanApprox. Sprite data goes through resolveOffsets once, which turns its frame table into byte
 * positions that drawSpriteFrame reads. When mirror is set, drawing turns the picture a quarter
 * turn, swaps the axes and reflects y against 208.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameUtils
{
	private static MIDlet midlet;

	private static long randomSeed;
	private static byte[] atanTable;

	public GameUtils(MIDlet midlet)
	{
		GameUtils.midlet = midlet;
	}

	/**
	 * Loops because read may return fewer bytes than asked; at end of stream it stops early and
	 * leaves the rest of buf untouched, and it swallows any read error.
	 */
	private static void readFully(InputStream stream, byte[] buf, int offset, int length)
			throws Exception
	{
		try
		{
			int count;
			while (length > 0)
			{
				if ((count = stream.read(buf, offset, length)) < 0)
				{
					return;
				}
				offset += count;
				length -= count;
			}
			return;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns exactly size bytes, zero-filled past the end of a shorter resource, or null when the
	 * resource is missing.
	 */
	public static final byte[] loadBytes(String name, int size)
	{
		byte[] data;
		try
		{
			InputStream stream = midlet.getClass().getResourceAsStream(name);
			data = new byte[size];
			readFully(stream, data, 0, size);
			stream.close();
		}
		catch (Exception e)
		{
			data = null;
		}
		return data;
	}

	public static final Image loadImage(String path, int n)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static final void drawFrame(Graphics graphics, Image image, int x, int y, int width,
			int height, int srcX, int srcY, int transform, boolean mirror)
	{
		int flip = Sprite.TRANS_NONE;
		if (mirror)
		{
			// Any transform other than the three listed is drawn as TRANS_NONE; the region lands
			// at x = 208 - y - height, y = x.
			if (transform == Sprite.TRANS_NONE)
				flip = Sprite.TRANS_ROT90;
			else if (transform == Sprite.TRANS_ROT180)
				flip = Sprite.TRANS_ROT270;
			else if (transform == Sprite.TRANS_MIRROR)
				flip = Sprite.TRANS_MIRROR_ROT90;
			graphics.drawRegion(image, srcX, srcY, width, height, flip, 208 - y - height, x, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void initRandom()
	{
		// A fixed seed is advanced 0 to 255 steps, the count taken from the low byte of the clock.
		GameUtils.randomSeed = -739132197L;
		for (int count = (int) System.currentTimeMillis() & 0xff; count > 0; --count)
			nextRandom();
	}

	public static final int nextRandom()
	{
		// Linear congruential step on the 64-bit seed; the seed shifted right by 16 is cut to an
		// int, so results can be negative.
		GameUtils.randomSeed = 1103515245L * GameUtils.randomSeed + 12345L;
		return (int) (GameUtils.randomSeed >> 16);
	}

	public static final int isqrt(int n)
	{
		// Newton iteration; input of zero or less returns 1. It stops once the estimate no longer
		// falls, e.g. n=10 gives 10, 5, 3, 3 and returns 3.
		if (n <= 0)
		{
			return 1;
		}
		int x = n;
		int prev;
		do
			prev = x;
		while ((x = x + n / prev >> 1) < prev && x > 0);
		return x;
	}

	public static final void initAtanTable()
	{
		// Eight 64-entry rows, one for each row index atanApprox computes, fill 0..511, and
		// 512..519 take bytes 24..31 of the 32-byte resource; bytes 0..15 hold the (start, step)
		// pair for each row.
		byte[] src = GameUtils.atanTable = new byte[520];
		System.arraycopy(src = loadBytes("/atan.bin", 32), 24, GameUtils.atanTable, 512, 8);
		int k = 0;
		int base = 0;
		while (k < 16)
		{
			buildAtanRow(src, src[k], base, src[k + 1]);
			k += 2;
			base += 64;
		}
		System.gc();
	}

	/**
	 * Each entry holds the running value, and step is added after any entry whose bit is set; bits
	 * are read high bit first from bytes 16..23, and every row starts at byte 16, so all rows
	 * share one pattern.
	 */
	private static void buildAtanRow(byte[] data, int start, int base, int step)
	{
		int value = start;
		int idx = 16;
		int bit = 7;
		for (int n = 0; n < 64; n++)
		{
			GameUtils.atanTable[n + base] = (byte) value;
			if ((data[idx] & 1 << bit) != 0)
			{
				value += step;
			}
			if (--bit < 0)
			{
				bit = 7;
				idx++;
			}
		}
	}

	public static final int atanApprox(int x, int y)
	{
		// Returns 0 if the lookup throws, for instance before initAtanTable has run.
		int result = 0;
		try
		{
			int flags = 0;
			// flags picks the row: 256 for negative x, 128 for negative y, 64 when |y| < |x|, so
			// flags >> 6 gives a row from 0 to 7.
			if (x < 0)
			{
				flags = 256;
				x = -x;
			}
			if (y < 0)
			{
				flags |= 0x80;
				y = -y;
			}
			// Equal magnitudes use the row's extra entry, which also keeps the index below 64.
			if (x == y)
			{
				result = GameUtils.atanTable[512 + (flags >> 6)] & 0xff;
			}
			else
			{
				if (y < x)
				{
					flags |= 0x40;
					int tmp = x;
					x = y;
					y = tmp;
				}
				if (y == 0)
				{
					result = GameUtils.atanTable[flags] & 0xff;
				}
				else
				{
					// After the swap x < y, so (x << 6) / y is 0..63. Example x=3, y=-6: flags
					// 128, index 32 + 128 = 160.
					result = GameUtils.atanTable[(x << 6) / y + flags] & 0xff;
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static final int[] loadSinTable()
	{
		// Each half reads 64 little-endian 16-bit values upward, puts 0x10000 at its 64th place,
		// then reads them back downward (places 65..127 use values 63..1); the second half is
		// negated.
		int[] table = new int[256];
		byte[] bytes = loadBytes("/sintab.bin", 128);
		int index = 0;
		for (int half = 0; half < 2; half++)
		{
			int step = 2;
			int k = 0;
			int pos = 0;
			while (k < 128)
			{
				int value;
				if (k == 64)
				{
					value = 0x10000;
					step = -step;
				}
				else
				{
					value = (bytes[pos + 0] & 0xff) | ((bytes[pos + 1] & 0xff) << 8);
				}
				if (half == 1)
					value = -value;
				table[index] = value;
				index++;
				k++;
				pos += step;
			}
		}
		System.gc();
		return table;
	}

	public static final boolean lineIntersection(int[][] points, int[] out)
	{
		// Intersects the infinite lines through points 0–1 and 2–3; t is the position along 0→1 in
		// 1/256 steps and is not clamped. Example (0,0)-(10,0) with (5,-5)-(5,5): cross1 50, denom
		// 100, t 128, point (5,0).
		int cross1 = (points[3][0] - points[2][0]) * (points[0][1] - points[2][1])
				- (points[3][1] - points[2][1]) * (points[0][0] - points[2][0]);
		int denom;
		if ((denom = (points[3][1] - points[2][1]) * (points[1][0] - points[0][0])
				- (points[3][0] - points[2][0]) * (points[1][1] - points[0][1])) == 0)
		{
			return false;
		}
		int t = (cross1 << 8) / denom;
		out[0] = points[0][0] + (t * (points[1][0] - points[0][0]) >> 8);
		out[1] = points[0][1] + (t * (points[1][1] - points[0][1]) >> 8);
		return true;
	}

	public static final Image createFrameImage(byte[] target, byte[] src, int length, int frame)
	{
		// Header bytes 0..1 give where the frame goes in target and bytes 4..5 the frame size, and
		// frames follow from byte 8; the patched target is then decoded as an image.
		int frameSize = (src[4] & 0xff) | ((src[5] & 0xff) << 8);
		System.arraycopy(src, 8 + frameSize * frame, target,
				(src[0] & 0xff) | ((src[1] & 0xff) << 8), frameSize);
		return Image.createImage(target, 0, length);
	}

	public static final byte[] resolveOffsets(byte[] data, int unused)
	{
		byte[] result = data;
		int count;
		// The count is little-endian in bytes 1..2, and records follow a table of 2-byte entries
		// at byte 4. Each entry is overwritten in place with its record's position, so data itself
		// is changed.
		int pos = 4 + (((count = (data[1] & 0xff) << 0 | (data[2] & 0xff) << 8)) << 1);
		for (int k = 0; k < count; k++)
		{
			// Records with 0x80 set take 4 bytes; others take 2 plus 6 per part, with the part
			// count in the low six bits.
			if ((data[0 + pos] & 0x80) != 0)
			{
				result[4 + (k << 1) + 0] = (byte) (pos & 0xff);
				result[4 + (k << 1) + 1] = (byte) ((pos >> 8) & 0xff);
				pos += 4;
			}
			else
			{
				result[4 + (k << 1) + 0] = (byte) (pos & 0xff);
				result[4 + (k << 1) + 1] = (byte) ((pos >> 8) & 0xff);
				pos += 2 + (data[0 + pos] & 0x3f) * 6;
			}
		}
		return result;
	}

	public static final void drawSpriteFrame(Graphics graphics, Image[] images, byte[] bs,
			int frame, int x, int y, boolean mirror)
	{
		int entry = 4 + (frame << 1);
		int pos = ((bs[entry + 1] & 0xff) << 8) | ((bs[entry + 0] & 0xff) << 0);
		byte count = bs[pos + 0];
		int flipped = 0;
		// It is read before a reference is followed, so a referenced frame keeps the referring
		// record's x origin and 0x40 flip flag.
		byte originY = bs[pos + 1];
		if ((count & 0x80) != 0)
		{
			if ((count & 0x40) != 0)
				flipped = 1;
			pos = ((bs[pos + 3] & 0xff) << 8) | (bs[pos + 2] & 0xff);
			count = bs[pos + 0];
		}
		pos += 2;
		for (int part = 0; part < (count & 0x3f); part++)
		{
			int srcX = bs[pos + 0] & 0xff;
			int srcY = bs[pos + 1] & 0xff;
			int w = bs[pos + 2] & 0x7f;
			int h = bs[pos + 3] & 0x7f;
			byte offX = bs[pos + 4];
			byte offY = bs[pos + 5];
			// The top bits of the width and height bytes form an index from 0 to 3 into images.
			int imageIndex = ((bs[pos + 2] & 0x80) >> 6) | ((bs[pos + 3] & 0x80) >> 7);
			if (flipped != 0)
			{
				graphics.setClip(0, 0, 208, 208);
				// Flipped parts are mirrored with their right edge at x - offX + originY.
				if (mirror)
				{
					graphics.drawRegion(images[imageIndex], srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT90, 208 - (y + offY)
							- h, (x - w - offX) + originY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					graphics.drawRegion(images[imageIndex], srcX, srcY, w, h, Sprite.TRANS_MIRROR,
							(x - w - offX) + originY, y + offY, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				graphics.setClip(0, 0, 208, 208);
				if (mirror)
				{
					graphics.drawRegion(images[imageIndex], srcX, srcY, w, h, Sprite.TRANS_ROT90, 208 - (y + offY)
							- h, (x + offX) - originY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					graphics.drawRegion(images[imageIndex], srcX, srcY, w, h, Sprite.TRANS_NONE, (x + offX)
							- originY, y + offY, Graphics.TOP | Graphics.LEFT);
				}
			}
			pos += 6;
		}
	}

	public static final Image imageFromBytes(byte[] data, int offset, int length, boolean unused)
	{
		return Image.createImage(data, offset, length);
	}

	public static final Image getImage(Image image, boolean clip)
	{
		return image;
	}

	public static final Image loadImageLogged(String path, boolean clip)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final void drawClipped(Graphics graphics, Image image, int imageX, int imageY,
			int clipW, int clipH, int origX, int origY, int x, int y, int anchor, boolean mirror)
	{
		// The whole image is shifted so its point imageX, imageY lands at the clip corner, and
		// only the clipW by clipH area shows.
		int clipX = x - origX;
		int clipY = y - origY;
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.drawImage(image, clipX - imageX, clipY - imageY, anchor);
	}

	public static final void drawPackedSprite(Graphics graphics, Image image, byte[] data,
			int index, int type, int x, int y, int anchor, boolean mirror)
	{
		// Only type 6 reads origin bytes 4..5; other types draw with origin 0.
		if (type == 6)
		{
			drawClipped(graphics, image, data[index + 2] & 0xff, data[index + 3] & 0xff,
					data[index + 0], data[index + 1], data[index + 4], data[index + 5], x, y,
					anchor, mirror);
		}
		else
		{
			drawClipped(graphics, image, data[index + 2] & 0xff, data[index + 3] & 0xff,
					data[index + 0], data[index + 1], 0, 0, x, y, anchor, mirror);
		}
	}
}
