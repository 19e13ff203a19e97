/*
 * Parses a little-endian sprite format from a byte array into several tables: per-frame sizes,
 * part lists, tag-based animations, palettes and pixel data. It then draws frames in one of two
 * ways: by decoding indexed pixels into a shared static int buffer, or from Images that
 * buildImages caches per palette. load must run before anything else, and buildImages is optional;
 * drawFrameAt uses drawRegion when a cached image exists and falls back to decoding plus drawRGB
 * when it does not. Drawing flows drawFrame → drawAllParts → drawPart, which either recurses into
 * a nested frame or ends in drawFrameAt. Flip bit 1 mirrors horizontally and bit 2 vertically, and
 * each level XORs in its own flip nibble. currentPalette selects which palette decoding and
 * drawing use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	/**
	 * Scratch buffer shared by every instance: decodePixels and decodePixelsSimple write into it
	 * and return it, so a result is valid only until the next decode anywhere. It holds frames up
	 * to 20480 pixels, for example 160x128; larger frames are refused.
	 */
	static int[			] temp			= new int[20480];
	int					numFrames;							// Frame count
	byte[/*numFrames*/] offsetX;							// X offset of sprites
	byte[/*numFrames*/] offsetY;							// Y offset of sprites
	byte[/*numFrames*/] sizeX;							// Size of each frames
	byte[/*numFrames*/] sizeY;
	byte[/*numFrames*/] partCount;						// Part count
	short[/*numFrames*/] partStart;						// First part of each frame
	/**
	 * Running sum of the signed per-frame byte read in load. Entry f+1 minus entry f is the number
	 * of partData rects for frame f; for example, counts 2 and 3 give {0, 2, 5}.
	 */
	short[/*numFrames+1*/] partOffset;					// Offset of each frame parts

	/**
	 * Four bytes per rect, read by getPartBounds as signed x, signed y, unsigned width, unsigned
	 * height.
	 */
	byte[				] partData;						// Part rect and handle
	byte[/*numFrames*/] frameRect;						// Frame rect
	/**
	 * Four shorts per part: the low byte of the referenced frame index, x, y, and a flags byte.
	 * Flags bits 0xc0 supply bits 8–9 of the frame index, 0x10 marks a nested frame, and the low
	 * nibble is a flip.
	 */
	short[/*M*/] partInfo;								// Part info: frame, x, y, flags
	byte[/*numFrames*/] frameTime;						// Delay of each frame
	short[/*numFrames*/] frameStart;					// First tag of each frame

	/**
	 * Five bytes per tag: frame low byte, a value returned by getFrameTag, signed x, signed y, and
	 * a flags byte laid out like partInfo's (0xc0 high frame bits, low nibble flip).
	 */
	byte[				] tags;							// Tags: part, x, y, flip

	int[/*P*/][/*color*/] palette;						// Palette colors
	byte[				] paletteChunks;				// Palette and transparency chunks of each palette
	byte[/*numPixels*/] pixelData;
	int					paletteCount;
	int					paletteSize;
	public int			currentPalette;
	boolean				hasAlpha;
	int					flags;
	short				compression;					// Compression mode
	int					indexMask;						// Palette index mask
	int					runShift;						// Run length shift value
	int[/*numFrames*/] pixelOffsets;					// Offset of each sprite
	/**
	 * Indexed [palette][frame]. In BSPRITE_IMAGE mode each palette has a single image in slot 0.
	 */
	Image[/*P*/][/*numFrames*/] img;

	final static int	BSPRITE_MAGIC_NUMBER			= 991;
	final static int	BSPRITE_MAIN_ANIMATION_DATA		= 1 << 0;
	final static int	BSPRITE_OFFSET_DATA				= 1 << 1;
	final static int	BSPRITE_PART_DATA				= 1 << 8;
	final static int	BSPRITE_PART_ORIGINAL_COORD		= 1 << 10;
	final static int	BSPRITE_SUB_ANIMATION_DATA		= 1 << 16;
	final static int	BSPRITE_PALETTE_DATA			= 1 << 24;
	final static int	BSPRITE_IMAGE					= 1 << 29;

	public int			alphaValue;
	public boolean		tintEnabled;
	/**
	 * Compared against the whole ARGB pixel, alpha bits included; the tint in drawFrameAt leaves
	 * matching pixels untouched.
	 */
	int					transparentColor;

	// CONSTRUCTOR
	Sprite() {
	}

	// ================================================================================================
	// read

	// Read .BSPRITE data
	final void load(byte[] data, int p) {
		// Sections are read in a fixed order, each gated by a flag bit, and every multi-byte field
		// is little-endian. A wrong magic number only prints a message and parsing continues. Any
		// exception, for example from truncated data, is reported, and fields assigned before the
		// failure stay set.
		try {
			int i, k;

			System.gc();
			// Magic number
			if ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8) != BSPRITE_MAGIC_NUMBER) System.out.println("ERROR: Invalid BSprite version !");

			// Read flags
			flags = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 24);

			// Read Main Animation Data
			if ((flags & BSPRITE_MAIN_ANIMATION_DATA) != 0) {
				// Frame count
				numFrames = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8);
				// With zero frames no size arrays are allocated, so later calls that index sizeX
				// would fail.
				if (numFrames > 0) {
					// Offset X/Y
					if ((flags & BSPRITE_OFFSET_DATA) != 0) {
						offsetX = new byte[numFrames];
						offsetY = new byte[numFrames];
					}

					// Dimension
					sizeX = new byte[numFrames];
					sizeY = new byte[numFrames];
					for (i = 0; i < numFrames; i++) {
						// Offset X/Y
						if ((flags & BSPRITE_OFFSET_DATA) != 0) {
							offsetX[i] = data[p++];
							offsetY[i] = data[p++];
						}

						// Dimension
						sizeX[i] = data[p++];
						sizeY[i] = data[p++];
					}
				}
			}

			// Read Part Data & Frame Data
			if ((flags & BSPRITE_PART_DATA) != 0) {
				// Part info
				if ((k = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8)) > 0) {
					// Each part takes 4 shorts. With BSPRITE_PART_ORIGINAL_COORD the x and y are
					// 16-bit values; otherwise they are sign-extended single bytes.
					partInfo = new short[k << 2];
					for (i = 0; i < k; i++) {
						partInfo[i * 4] = data[p++];
						if ((flags & BSPRITE_PART_ORIGINAL_COORD) != 0) {
							// The short cast makes the value signed, so bytes FF FF read as -1.
							partInfo[i * 4 + 1] = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
							partInfo[i * 4 + 2] = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
						} else {
							partInfo[i * 4 + 1] = data[p++];
							partInfo[i * 4 + 2] = data[p++];
						}
						partInfo[i * 4 + 3] = data[p++];
					}
				}

				// Part data
				if ((k = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8)) > 0) {
					partData = new byte[k << 2];
					System.arraycopy(data, p, partData, 0, partData.length);
					p += partData.length;
				}

				// Part count & offsets
				int numParts;
				// Despite its name, this count is of per-frame records, 5 bytes each: part count,
				// one skipped byte, a 16-bit first part index, and a signed byte added to the
				// running partOffset.
				if ((numParts = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8)) > 0) {
					partCount = new byte[numParts];
					partStart = new short[numParts];
					short lastPartOffset = 0;
					partOffset = new short[numParts + 1];
					partOffset[0] = 0;
					for (i = 0; i < numParts; i++) {
						partCount[i] = data[p++];
						p++;
						partStart[i] = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
						lastPartOffset += data[p++];
						partOffset[i + 1] = lastPartOffset;
					}

					// Frame rect
					frameRect = new byte[numParts << 2];
					System.arraycopy(data, p, frameRect, 0, frameRect.length);
					p += frameRect.length;
				}
			}

			// Read Sub Animation Data
			if ((flags & BSPRITE_SUB_ANIMATION_DATA) != 0) {
				// Tags
				if ((k = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8)) > 0) {
					tags = new byte[k * 5];
					System.arraycopy(data, p, tags, 0, tags.length);
					p += tags.length;
				}

				// Animation
				if ((k = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8)) > 0) {
					// Each animation record is 4 bytes: delay, one skipped byte, and a 16-bit
					// index of its first tag.
					frameTime = new byte[k];
					frameStart = new short[k];
					for (i = 0; i < k; i++) {
						// Frame time
						frameTime[i] = data[p++];
						p++;
						// First tag
						frameStart[i] = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
					}
				}
			}

			// Read Pixel Data
			if ((flags & BSPRITE_PALETTE_DATA) != 0) {
				// Format
				short format = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
				// Palette & size count
				paletteCount = (data[p++] & 0xff);
				// A stored count of 0 means 256 colors.
				int numColors;
				if ((numColors = (data[p++] & 0xff)) == 0) numColors = 256;
				palette = new int[paletteCount][];

				for (i = 0; i < paletteCount; i++) {
					palette[i] = new int[numColors];
					// Only format 0x5515 fills colors; any other format leaves each palette's
					// entries at 0.
					if (format == 0x5515) {
						for (int ii = 0; ii < numColors; ii++) {
							// Each color is 16 bits: bit 15 set means opaque, and 5 bits per
							// channel are shifted to the top of 8-bit channels. For example,
							// 0xFFFF becomes 0xFFF8F8F8, and any color with bit 15 clear gets
							// alpha 0 and sets hasAlpha.
							int color = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8);
							int a = 255 << 24;
							if ((color & 0x8000) != 0x8000) {
								a = 0;
								hasAlpha = true;
							}
							palette[i][ii] = a | ((color & 0x7C00) << 9) | ((color & 0x3E0) << 6) | ((color & 0x1F) << 3);

						}
						transparentColor = (248 << 16) | (0 << 8) | 248;
					}
				}

				// Compression info
				compression = (short) ((data[p++] & 0xff) + ((data[p++] & 0xff) << 8));
				if (compression == 0x64F0) {
					// Finds the bit width of the largest index. For 16 colors, i = 15 gives
					// indexMask = 15 and runShift = 4, so each byte is a 4-bit index followed by a
					// run count.
					for (i = numColors - 1, indexMask = 1, runShift = 0; i != 0; indexMask <<= 1, runShift++)
						i >>= 1;
					// The loop leaves indexMask as the next power of two, so subtracting 1 turns
					// it into the low-bit mask.
					indexMask--;
				}

				// Pixel data
				if (numFrames > 0) {
					// Get pixel offsets
					pixelOffsets = new int[numFrames];
					int pos, len;
					// The first pass walks the 16-bit length prefixes with pos, leaving p
					// untouched, to find each frame's offset and the total size. That lets
					// pixelData be allocated once; the second pass then copies the bytes. For
					// example, lengths 10 and 6 give offsets 0 and 10 and a 16-byte array.
					for (i = k = 0, pos = p; i < numFrames; i++) {
						len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						pixelOffsets[i] = k;
						pos += len;
						k += len;
					}
					// Read pixels
					pixelData = new byte[k];
					for (i = 0; i < numFrames; i++) {
						len = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8);
						System.arraycopy(data, p, pixelData, pixelOffsets[i], len);
						p += len;
					}
				}
			}

			// Read packed image data
			if ((flags & BSPRITE_IMAGE) != 0) {
				// The image blob is kept whole because buildImages later splices palettes into it
				// and hands it to Image.createImage.
				int len = (data[p++] & 0xff) + ((data[p++] & 0xff) << 8);
				pixelData = new byte[len];
				System.arraycopy(data, p, pixelData, 0, len);
				p += len;

				// Palette & size count
				paletteCount = (data[p++] & 0xff);
				paletteSize = (data[p++] & 0xff);
				if (paletteSize == 0) paletteSize = 256;
				// With 16 colors, paletteLength is 52 and transparencyLength is 20, so each
				// palette takes 72 bytes in paletteChunks.
				int paletteLength = paletteSize * 3 + 4;
				int transparencyLength = paletteSize + 4;
				// Palette data
				paletteChunks = new byte[paletteCount * (paletteLength + transparencyLength)];
				System.arraycopy(data, p, paletteChunks, 0, paletteCount * (paletteLength + transparencyLength));

			}

			System.gc();
		} catch (Exception err) {
			err.printStackTrace();
			ErrorReporter.setError(err, "ASprite.Load()");
		}
	}

	// Release resources
	final void release() {
		// Pixel & palette data
		pixelData = null;
		// Once pixelData or pixelOffsets is null, decodePixels returns null, so only frames with
		// cached images still draw.
		pixelOffsets = null;
		// Palette chunks
		if ((flags & BSPRITE_IMAGE) != 0) paletteChunks = null;

		System.gc();
	}

	// Build cached images for a palette
	final void buildImages(int pal, int start, int end, int copy) {
		int i;
		// start..end is inclusive, and end = -1 means through the last frame. The img outer array
		// is sized by paletteCount on the first call.
		if (end == -1) end = numFrames - 1;

		if (img == null) img = new Image[paletteCount][];
		// Build image data directly from pixel data
		if ((flags & BSPRITE_PALETTE_DATA) != 0) {
			// Create image slots
			if (img[pal] == null) img[pal] = new Image[numFrames];

			// Copy data to create a new set of images
			if (copy >= 0) {
				// Shares the Image references already built for palette copy, so that palette must
				// be built first for these slots to be non-null.
				for (i = start; i <= end; i++)
					img[pal][i] = img[copy][i];
			}
			// Build new images
			else {
				// Change palette
				int oldPalette = currentPalette;
				// decodePixels reads palette[currentPalette], so the target palette is swapped in
				// for decoding and restored afterwards.
				currentPalette = pal;

				System.gc();

				int w, h;
				int[] pixels;
				for (i = start; i <= end; i++) {
					// Decode pixels
					if ((w = (sizeX[i] & 0xff)) > 0 && (h = (sizeY[i] & 0xff)) > 0 && (pixels = decodePixels(i, 0)) != null) {
						boolean alpha = false;
						// Passes alpha processing to createRGBImage only if some decoded pixel is
						// not fully opaque. Frames of zero size, or frames that fail to decode,
						// keep a null slot, and drawFrameAt then decodes them on demand.
						for (int k = 0, l = w * h; k < l; k++)
							if ((pixels[k] & 0xff000000) != 0xff000000) {
								alpha = true;
								break;
							}
						// Build image
						img[pal][i] = Image.createRGBImage(pixels, w, h, alpha);
					}
				}
				System.gc();

				// Restore palette
				currentPalette = oldPalette;
			}
		}
		// Build image from a single packed image
		if ((flags & BSPRITE_IMAGE) != 0) {
			// Create image slot if deleted
			if (img[pal] == null) img[pal] = new Image[1];

			// These lengths must match the ones used in load to locate palette pal inside
			// paletteChunks.
			int paletteLength = paletteSize * 3 + 4;
			int transparencyLength = paletteSize + 4;
			// Splices palette pal's color and transparency chunks into the packed image bytes at
			// fixed offsets 41 and 41 + paletteLength + 8. This overwrites pixelData in place
			// before each createImage.
			System.arraycopy(paletteChunks, pal * (paletteLength + transparencyLength), pixelData, 41, paletteLength);
			System.arraycopy(paletteChunks, pal * (paletteLength + transparencyLength) + paletteLength, pixelData, 41 + paletteLength + 8, transparencyLength);
			// Build image
			img[pal][0] = Image.createImage(pixelData, 0, pixelData.length);
		}

		System.gc();
	}

	final int getFrameTag(int f, int tagId) {
		// Reads byte 1 of tag tagId within animation f, as an unsigned value.
		return tags[(frameStart[f] + tagId) * 5 + 1] & 0xff;
	}

	final int getDelay(int f) {
		return frameTime[f] & 0xff;
	}

	final int getPartX(int f, int p) {
		int i = (partStart[f] + p) << 2;
		return partInfo[i + 1];
	}

	final int getPartY(int f, int p) {
		int i = (partStart[f] + p) << 2;
		return partInfo[i + 2];
	}

	final int getPartWidth(int f, int p) {
		int i = (partStart[f] + p) << 2;
		// Gives the width of the frame the part refers to. That frame index combines the low byte
		// with flag bits 0xc0 moved up to bits 8–9; for example, low 0x05 with flags 0x40 gives
		// 0x105 = 261.
		return sizeX[(partInfo[i] & 0xff) | (((partInfo[i + 3] & 0xff) & 0xc0) << 2)] & 0xff;
	}

	final int getPartHeight(int f, int p) {
		int i = (partStart[f] + p) << 2;
		return sizeY[(partInfo[i] & 0xff) | (((partInfo[i + 3] & 0xff) & 0xc0) << 2)] & 0xff;
	}

	final void getFrameRect(int[] r, int fr, int id, int pn, int flip, int x, int y) {
		// The tag's offset is subtracted from x/y, or added when the matching flip bit is set, and
		// its flip nibble is XORed into flip before measuring the tag's frame.
		int f, i = (frameStart[fr] + id) * 5;
		f = (tags[i] & 0xff) | (((tags[i + 4] & 0xc0) << 2));
		int px;
		int py;
		if ((flip & 1) != 0) px = x + tags[i + 2];
		else px = x - tags[i + 2];
		if ((flip & 2) != 0) py = y + tags[i + 3];
		else py = y - tags[i + 3];
		getPartBounds(r, f, pn, flip ^ (tags[i + 4] & 0xf), px, py);
	}

	final void getPartBounds(int[] r, int f, int pn, int flip, int x, int y) {
		// Fills r as {x1, y1, x2, y2} in one of three modes: a single cached rect when pn is not
		// -1, the union of all parts in original-coordinate mode, or else frameRect.
		int minX, minY, maxX, maxY;

		int rx;
		int ry;

		if (pn != -1) { // Get cache
			int ps = partOffset[f] + pn;
			// If pn is past the frame's rect count, r is set to all zeros.
			if (partOffset[f + 1] <= ps) {
				r[3] = 0;
				r[2] = 0;
				r[1] = 0;
				r[0] = 0;
				return;
			}
			// Build rect
			ps <<= 2;
			byte pX = partData[ps++];
			byte pY = partData[ps++];
			int pW = partData[ps++] & 0xff;
			int pH = partData[ps] & 0xff;
			// Flip part rect
			if ((flip & 1) != 0) rx = x + (pX + pW);
			else rx = x - pX;
			if ((flip & 2) != 0) ry = y + (pY + pH);
			else ry = y - pY;
			// Calc rect
			r[0] = -rx;
			r[1] = -ry;
			r[2] = r[0] + pW;
			r[3] = r[1] + pH;
		} else if ((flags & BSPRITE_PART_ORIGINAL_COORD) != 0) {
			minX = 0;
			minY = 0;
			maxX = 0;
			maxY = 0;

			// minX and minY start at 0, so the union always includes the origin. maxX and maxY
			// hold the extent measured from minX and minY, not absolute edges. r is reused as
			// scratch by getPartRect on each pass.
			int numParts = partCount[f] & 0xff;
			// Calc bounds from all parts
			for (int p = 0; p < numParts; p++) {
				// Build cache
				getPartRect(r, f, p);
				// X
				if (r[0] < minX) {
					maxX = minX + maxX - r[0];
					minX = r[0];
				}
				// Y
				if (r[1] < minY) {
					maxY = minY + maxY - r[1];
					minY = r[1];
				}
				// maxX & maxY
				if (r[2] > minX + maxX) maxX = r[2] - minX;
				if (r[3] > minY + maxY) maxY = r[3] - minY;
			}
			// Flip part rect
			if ((flip & 1) != 0) rx = x + (minX + maxX);
			else rx = x - minX;
			if ((flip & 2) != 0) ry = y + (minY + maxY);
			else ry = y - minY;
			// Calc rect
			r[0] = -rx;
			r[1] = -ry;
			r[2] = r[0] + maxX;
			r[3] = r[1] + maxY;
		} else { // No part data
			// This mode ignores flip; x and y are only subtracted from the stored rect.
			int ps = f << 2;
			r[0] = (frameRect[ps++] - x);
			r[1] = frameRect[ps++] - y;
			r[2] = r[0] + frameRect[ps++];
			r[3] = r[1] + frameRect[ps];
		}
	}

	final void getPartRect(int[] r, int f, int p) {
		int i = (partStart[f] + p) << 2;
		int pf = partInfo[i + 3] & 0xff;
		// A nested part (flag 0x10) is measured through getPartBounds at origin 0,0 with no flip.
		// Its own x and y are not added to the result.
		int pf0 = (partInfo[i] & 0xff) | (((pf & 0xc0)) << 2);
		// Original coordinate mode
		if ((pf & 0x10) != 0) getPartBounds(r, pf0, -1, 0, 0, 0);
		else {
			r[0] = getPartX(f, p);
			r[1] = getPartY(f, p);
			r[2] = r[0] + getPartWidth(f, p);
			r[3] = r[1] + getPartHeight(f, p);
		}
	}

	final void getBaseRect(int[] r, int f, int p) {
		// p is unused; the result is the frame's full size at the origin.
		r[0] = 0;
		r[1] = 0;
		r[2] = (sizeX[f] & 0xff);
		r[3] = (sizeY[f] & 0xff);
	}

	final void drawFrameAt(Graphics g, int frameId, int x, int y, int flip) {
		int w = (sizeX[frameId] & 0xff);
		int h = (sizeY[frameId] & 0xff);
		if (w <= 0 || h <= 0) return;

		// In BSPRITE_IMAGE mode every frame shares image slot 0. Otherwise each frame has its own
		// cached image, which may be null.
		Image imgPart
			= 	img == null ? null :
				img[currentPalette] == null ? null :
				(flags & BSPRITE_IMAGE) != 0 ? img[currentPalette][0] :
				img[currentPalette][frameId];

		if (imgPart == null) {
			int[] pixels = decodePixels(frameId, flip);
			if (pixels == null) return;
			// Draw image with pixels
			if (w + x <= 0 || h + y <= 0) return;
			// decodePixels already applied the flip, so only clipping remains. A negative y skips
			// whole rows and a negative x skips leading columns, while stride keeps the original
			// width. For example, w=20, x=-5, y=-3 gives start 65, w 15 and h reduced by 3. Right
			// and bottom clipping are left to Graphics.
			int start = 0;
			int stride = w;
			// y < 0
			if (y < 0) {
				start = -y * w;
				h += y;
				y = 0;
			}
			// x < 0
			if (x < 0) {
				start -= x;
				w += x;
				x = 0;
			}

			// Tinting writes back into the shared temp buffer.
			if (tintEnabled) {
				for (int i = 0; i < pixels.length; i++) {
					int pix = pixels[i];
					if (pix == transparentColor) continue;
					int r = (pix >> 16) & 0xFF;
					int gg = (pix >> 8) & 0xFF;
					int b = pix & 0xFF;

					// Keeps 70% of each channel and adds 30% of a fixed cyan. White becomes (202,
					// 235, 242) and black 0 becomes (23, 56, 64), so the clamp never triggers.
					r = (r * 70 + 2370) / 100;
					gg = (gg * 70 + 5670) / 100;
					b = (b * 70 + 6420) / 100;

					r = r > 255 ? 255 : r & 0xFF;
					gg = gg > 255 ? 255 : gg & 0xFF;
					b = b > 255 ? 255 : b & 0xFF;

					pix = 0xFF000000 | (r << 16) | (gg << 8) | b;

					// The computed alpha is replaced by alphaValue; values from 0 to 255 map
					// directly to the alpha byte.
					pix &= 0x00FFFFFF;
					pix |= (alphaValue << 24);

					pixels[i] = pix;
				}
				// hasAlpha comes from the palette load, not from this frame's pixels.
				g.drawRGB(pixels, start, stride, x, y, w, h, hasAlpha);
			} else {
				g.drawRGB(pixels, start, stride, x, y, w, h, hasAlpha);
			}
		}
		// Use cached image
		else {
			int imgWidth = imgPart.getWidth();
			int imgHeight = imgPart.getHeight();
			int offX = 0;
			int offY = 0;

			// Special build
			if ((flags & BSPRITE_IMAGE) != 0) {
				// Frame region inside the packed image
				offX = (offsetX[frameId] & 0xff);
				// Offsets are read unsigned here and come from the arrays that load allocates only
				// when BSPRITE_OFFSET_DATA is set. Together with the sizes, they select the
				// frame's region inside the packed image.
				offY = (offsetY[frameId] & 0xff);
				imgWidth = (sizeX[frameId] & 0xff);
				imgHeight = (sizeY[frameId] & 0xff);
			}

			// Flip
			if ((flip & 1) != 0) {
				// Flip bit 1 mirrors left to right and bit 2 top to bottom; both make a 180°
				// rotation.
				if ((flip & 2) != 0) g.drawRegion(imgPart, offX, offY, imgWidth, imgHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
				else g.drawRegion(imgPart, offX, offY, imgWidth, imgHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
			} else {
				// MIRROR_ROT180 alone amounts to a vertical flip, matching flip bit 2 without bit
				// 1.
				if ((flip & 2) != 0) g.drawRegion(imgPart, offX, offY, imgWidth, imgHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, 0);
				else g.drawRegion(imgPart, offX, offY, imgWidth, imgHeight, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
			}
		}
	}

	final void drawAllParts(Graphics g, int f, int x, int y, int flip, int mx, int my) {
		// The part count is read unsigned, so up to 255 parts per frame.
		for (int i = 0, p = partCount[f] & 0xff; i < p; i++)
			drawPart(g, f, i, x, y, flip, mx, my);
	}

	/**
	 * Static and shared by all instances: drawFrame stores the drawn tag's y offset here only when
	 * GameWorld.stateFlags[4] is 1 and animation 15 is drawn.
	 */
	static int lastTag = 0;

	final void drawFrame(Graphics g, int f, int t, int x, int y, int flip, int mx, int my) {
		// f is an animation index and t selects a tag within it. The tag's x/y are applied to
		// mx/my and then subtracted from x/y. For example, with mx=0 and tag x=3, parts draw 3
		// pixels right unflipped and 3 pixels left flipped.
		int i = (frameStart[f] + t) * 5;
		int fp = (tags[i] & 0xff) | (((tags[i + 4] & 0xc0)) << 2);
		int sx;
		int sy;
		// Draw frame
		if ((flip & 1) != 0) sx = mx + tags[i + 2];
		else sx = mx - tags[i + 2];
		if ((flip & 2) != 0) sy = my + tags[i + 3];
		else sy = my - tags[i + 3];
		if (GameWorld.stateFlags[4] == 1 && f == 15) {
			lastTag = tags[i + 3];
		}
		drawAllParts(g, fp, x - sx, y - sy, flip ^ (tags[i + 4] & 0xf), sx, sy);
	}

	final void drawPart(Graphics g, int f, int p, int x, int y, int flip, int mx, int my) {
		// The part offset is added, or subtracted under the matching flip bit. A nested part
		// recurses with the combined flip. Otherwise drawFrameAt draws from the top-left, so a
		// flipped part also moves left by its width: x=50, offset 10, width 16 spans 60..76
		// unflipped and 24..40 flipped.
		int ps = partStart[f] + p;
		int i = ps << 2;
		int pf = partInfo[i + 3] & 0xff;
		int pf0 = (partInfo[i] & 0xff) | (((pf & 0xc0)) << 2);
		int px, py;
		if ((flip & 1) != 0) px = x - partInfo[i + 1];
		else px = x + partInfo[i + 1];
		if ((flip & 2) != 0) py = y - partInfo[i + 2];
		else py = y + partInfo[i + 2];
		if ((pf & 0x10) != 0) drawAllParts(g, pf0, px, py, flip ^ (pf & 0xf), mx, my);
		else {
			// Calc part pos
			if ((flip & 1) != 0) px -= (sizeX[pf0] & 0xff);
			if ((flip & 2) != 0) py -= (sizeY[pf0] & 0xff);
			// The frame index is bumped after the size has been taken from the unbumped frame, so
			// the alternate frame is placed with that frame's dimensions.
			if (GameWorld.useAltFrames) pf0 += 1;
			drawFrameAt(g, pf0, px, py, flip ^ (pf & 0xf));
		}
	}

	final void drawPartOffset2(Graphics g, int f, int p, int x, int y, int flip, int mx, int my) {
		int ps = partStart[f] + p;
		int i = ps << 2;
		int pf = partInfo[i + 3] & 0xff;
		int pf0 = (partInfo[i] & 0xff) | (((pf & 0xc0)) << 2);
		int px, py;
		if ((flip & 1) != 0) px = x - partInfo[i + 1];
		else px = x + partInfo[i + 1];
		if ((flip & 2) != 0) py = y - partInfo[i + 2];
		else py = y + partInfo[i + 2];
		if ((pf & 0x10) != 0) drawAllParts(g, pf0, px, py, flip ^ (pf & 0xf), mx, my);
		else {
			// Calc part pos
			if ((flip & 1) != 0) px -= (sizeX[pf0] & 0xff);
			if ((flip & 2) != 0) py -= (sizeY[pf0] & 0xff);
			// Identical to drawPart except that the alternate frame is two indices on.
			if (GameWorld.useAltFrames) pf0 += 2;
			drawFrameAt(g, pf0, px, py, flip ^ (pf & 0xf));
		}
	}

	final void drawPartOffset3(Graphics g, int f, int p, int x, int y, int flip, int mx, int my) {
		int ps = partStart[f] + p;
		int i = ps << 2;
		int pf = partInfo[i + 3] & 0xff;
		int pf0 = (partInfo[i] & 0xff) | (((pf & 0xc0)) << 2);
		int px, py;
		if ((flip & 1) != 0) px = x - partInfo[i + 1];
		else px = x + partInfo[i + 1];
		if ((flip & 2) != 0) py = y - partInfo[i + 2];
		else py = y + partInfo[i + 2];
		if ((pf & 0x10) != 0) drawAllParts(g, pf0, px, py, flip ^ (pf & 0xf), mx, my);
		else {
			// Calc part pos
			if ((flip & 1) != 0) px -= (sizeX[pf0] & 0xff);
			if ((flip & 2) != 0) py -= (sizeY[pf0] & 0xff);
			// Identical to drawPart except that the alternate frame is three indices on.
			if (GameWorld.useAltFrames) pf0 += 3;
			drawFrameAt(g, pf0, px, py, flip ^ (pf & 0xf));
		}
	}

	// Decode pixel data & store to temp pixel array 'p'
	final int[] decodePixels(int f, int flip) {
		int i, j, k;

		// Decode pixels
		if (pixelData != null && pixelOffsets != null) {
			int w = sizeX[f] & 0xff;
			int h = sizeY[f] & 0xff;

			if (w * h > temp.length) {
				System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + temp.length + ") !!!");
				return null;
			}

			int[] p = temp;
			int[] pal = palette[currentPalette];
			if (pal == null) return null;

			int c, v;
			byte[] pt = pixelData;
			for (i = 0, k = pixelOffsets[f], c = w * h; i < c;) {
				// Compressions
				if (compression == 0x64F0) { // index & run length packed in one byte
					// The run field is the count minus 1, because the loop runs down to 0
					// inclusive. With runShift 4, byte 0x35 writes color 5 four times.
					v = pt[k++] & 0xff;
					for (int l = v >> runShift; l >= 0; l--)
						p[i++] = pal[v & indexMask];
				} else if (compression == 0x27F1) { // single-color runs
					// A byte above 0x7f is a run: v - 0x80 copies of the index in the next byte,
					// so 0x83 0x07 writes index 7 three times. Otherwise the byte is a single
					// index.
					if ((v = pt[k++] & 0xff) > 0x7f) {
						k++;
						for (v -= 0x80; v > 0; v--)
							p[i++] = pal[pt[k - 1] & 0xff];
					} else p[i++] = pal[v];
				} else if (compression == 0x56F2) { // rle8
					// Here the roles are reversed: a byte above 0x7f is followed by v - 0x80
					// literal indices, while a lower byte repeats the next index v times, so 0x04
					// 0x09 writes index 9 four times.
					if ((v = pt[k++] & 0xff) > 0x7f) {
						for (v -= 0x80; v > 0; v--)
							p[i++] = pal[pt[k++] & 0xff];
					} else {
						int color = pal[pt[k++] & 0xff];
						for (; v > 0; v--)
							p[i++] = color;
					}
				} else if (compression == 0x1600) { // xpal4
					// Two pixels per byte, high nibble first; the 2-bit and 1-bit modes below
					// likewise unpack most significant bits first.
					p[i++] = pal[(pt[k] >> 4) & 0x0f];
					p[i++] = pal[pt[k++] & 0x0f];
				} else if (compression == 0x400) { // xpal2
					p[i++] = pal[(pt[k] >> 6) & 0x03];
					p[i++] = pal[(pt[k] >> 4) & 0x03];
					p[i++] = pal[(pt[k] >> 2) & 0x03];
					p[i++] = pal[pt[k++] & 0x03];
				} else if (compression == 0x200) { // xpal1
					p[i++] = pal[(pt[k] >> 7) & 0x01];
					p[i++] = pal[(pt[k] >> 6) & 0x01];
					p[i++] = pal[(pt[k] >> 5) & 0x01];
					p[i++] = pal[(pt[k] >> 4) & 0x01];
					p[i++] = pal[(pt[k] >> 3) & 0x01];
					p[i++] = pal[(pt[k] >> 2) & 0x01];
					p[i++] = pal[(pt[k] >> 1) & 0x01];
					p[i++] = pal[pt[k++] & 0x01];
				} else if (compression == 0x5602) // none8
					p[i++] = pal[pt[k++] & 0xff];
				else break; // Unknown compression: nothing to decode
			}

			// Flip pixels
			if ((flip & 1) != 0) {
				// Swaps columns i and c in every row, moving inward until they meet, which mirrors
				// the w×h image in place.
				for (i = 0, c = w - 1; i < c; i++, c--)
					for (j = 0, k = w * h; j < k; j += w) {
						v = p[j + i];
						p[j + i] = p[j + c];
						p[j + c] = v;
					}
			}
			if ((flip & 2) != 0) {
				// Swaps the rows starting at i and c, moving inward, which mirrors the image
				// vertically in place.
				for (i = 0, c = (h - 1) * w; i < c; i += w, c -= w)
					for (j = 0; j < w; j++) {
						v = p[i + j];
						p[i + j] = p[c + j];
						p[c + j] = v;
					}
			}

			// Pixels data
			return p;
		}
		return null;
	}

	// Decode rle8 pixel data as raw palette indices
	final int[] decodePixelsSimple(int f, int flip) {
		int i, j, k;

		// Decode pixels
		if (pixelData != null && pixelOffsets != null) {
			int w = sizeX[f] & 0xff;
			int h = sizeY[f] & 0xff;

			if (w * h > temp.length) {
				System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + temp.length + ") !!!");
				return null;
			}

			int[] p = temp;
			int[] pal = palette[currentPalette];
			// The palette is only checked, never used: this variant stores raw indices 0–255 in
			// temp instead of colors.
			if (pal == null) return null;

			int c, v;
			byte[] pt = pixelData;
			// Compressions
			if (compression == 0x56F2) { // rle8
				// Only rle8 data is decoded. For other compressions temp keeps its previous
				// contents but is still flipped and returned. A read past the data stops decoding,
				// and the pixels written so far are kept.
				try {
					for (i = 0, k = pixelOffsets[f], c = w * h; i < c;) {
						if ((v = pt[k++] & 0xff) > 0x7f) {
							for (v -= 0x80; v > 0; v--)
								p[i++] = pt[k++] & 0xff;
						} else {
							int vc = pt[k++] & 0xff;
							for (; v > 0; v--)
								p[i++] = vc;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}

			// Flip pixels
			if ((flip & 1) != 0) {
				for (i = 0, c = w - 1; i < c; i++, c--)
					for (j = 0, k = w * h; j < k; j += w) {
						v = p[j + i];
						p[j + i] = p[j + c];
						p[j + c] = v;
					}
			}
			if ((flip & 2) != 0) {
				for (i = 0, c = (h - 1) * w; i < c; i += w, c -= w)
					for (j = 0; j < w; j++) {
						v = p[i + j];
						p[i + j] = p[c + j];
						p[c + j] = v;
					}
			}

			// Pixels data
			return p;
		}
		return null;
	}
}
