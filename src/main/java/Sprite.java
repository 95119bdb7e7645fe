import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game's own sprite: frames, animations, palettes ("variants") and, for a sprite that has a
 * character map, a bitmap font. Frames carry no pixels: each one is a blank image of its size
 * filled with one colour of the current palette. Positions are logical (320x240); on the screen's
 * Graphics a frame is drawn through the canvas's quarter-turn helper, on any other Graphics (an
 * off-screen buffer that is turned when it reaches the screen) as it is.
 *
 * Byte format (the pack entry's payload, after its first byte), little-endian:
 *   u8 paletteCount, u8 colourCount, u8 defaultPalette,
 *   u8 spacing, u8 lineGap, u8 shadow, u8 alpha         text settings, read when the sprite is a font
 *   paletteCount x colourCount x u32 colour              0xAARRGGBB
 *   u16 frameCount, then per frame:
 *     s16 width, s16 height, s16 x, s16 y                x, y: top-left corner from the draw point
 *     u8 colour                                          palette index the frame is filled with
 *     u8 boxCount, boxCount x (s16 x, s16 y, s16 width, s16 height)   from the draw point
 *   u16 animCount, then per animation:
 *     u8 stepCount, stepCount x (u8 frame, u8 flip, s16 x, s16 y, u8 duration)
 * Flip bit 0 mirrors left-right, bit 1 top-bottom. A duration counts the canvas's frameTicks.
 * A font's glyphs are its frames: the character map (setCharMap) gives the frame of each
 * character code (-1 or past its end: none, drawn as a space), a glyph's width is its frame's
 * width. Text settings: spacing is the gap after each glyph, lineGap the gap between
 * lines, shadow n > 0 draws a copy one pixel right and down in palette n - 1, alpha is the text's
 * opacity in quarters (4 = as the palette says).
 * A palette set by setPalette is colourCount x u32, the same as in the sprite.
 */
final class Sprite
{
	/** Width of the last text given to prepareText. */
	static int textWidth;
	private static char separator = '\n';

	/** The static image cache: per group, the sprites whose frame images it keeps and their (variant << 10 | frame). */
	static Sprite[][] cachedSprites;
	static short[][] cachedKeys;
	private static int[] cacheNext;
	private static boolean cacheEnabled = true;
	private static int[] pixels = new int[0];

	public int frameCount;
	public int paletteCount;
	/** Pixels between text lines (the canvas sets 1 in the game and 4 in the menus). */
	public int lineGap;

	/** First step of each animation (one entry more: the step count of all animations). */
	int[] animFirstStep;
	/** Frame of each animation step. */
	byte[] stepFrame;
	/** Flip of each animation step. */
	byte[] stepFlip;
	private short[] stepX;
	private short[] stepY;
	private byte[] stepTime;

	private short[] frameW;
	private short[] frameH;
	private short[] frameX;
	private short[] frameY;
	private byte[] frameColour;
	private short[][] boxes;
	private int offsets;

	private int[][] palettes;
	private int defaultPalette;
	private Image[][] images;
	private int[] imageAlpha;
	private int variant;
	private int alpha;
	private int cacheGroup = -1;

	private short[] charMap;
	private int spacing;
	private int shadow;
	private int fontHeight;

	public void load(byte[] data, int offset)
	{
		int p = offset;
		this.paletteCount = data[p++] & 255;
		int colours = data[p++] & 255;
		this.defaultPalette = data[p++] & 255;
		this.spacing = data[p++] & 255;
		this.lineGap = data[p++] & 255;
		this.shadow = data[p++] & 255;
		this.alpha = data[p++] & 255;
		this.palettes = new int[this.paletteCount][colours];
		for(int i = 0; i < this.paletteCount; i++)
		{
			for(int j = 0; j < colours; j++)
			{
				this.palettes[i][j] = GameCanvas.readIntAt(data, p);
				p += 4;
			}
		}
		this.images = new Image[this.paletteCount][];
		this.imageAlpha = new int[this.paletteCount];

		this.frameCount = GameCanvas.readShortAt(data, p) & 0xFFFF;
		p += 2;
		this.frameW = new short[this.frameCount];
		this.frameH = new short[this.frameCount];
		this.frameX = new short[this.frameCount];
		this.frameY = new short[this.frameCount];
		this.frameColour = new byte[this.frameCount];
		this.boxes = new short[this.frameCount][];
		this.fontHeight = 0;
		this.offsets = 0;
		for(int f = 0; f < this.frameCount; f++)
		{
			this.frameW[f] = GameCanvas.readShortAt(data, p);
			this.frameH[f] = GameCanvas.readShortAt(data, p + 2);
			this.frameX[f] = GameCanvas.readShortAt(data, p + 4);
			this.frameY[f] = GameCanvas.readShortAt(data, p + 6);
			this.frameColour[f] = data[p + 8];
			int n = data[p + 9] & 255;
			p += 10;
			this.boxes[f] = new short[n * 4];
			for(int i = 0; i < n * 4; i++)
			{
				this.boxes[f][i] = GameCanvas.readShortAt(data, p);
				p += 2;
			}
			if(this.frameH[f] > this.fontHeight)
			{
				this.fontHeight = this.frameH[f];
			}
			if(this.frameX[f] != 0 || this.frameY[f] != 0)
			{
				this.offsets = 1;
			}
		}

		int anims = GameCanvas.readShortAt(data, p) & 0xFFFF;
		p += 2;
		this.animFirstStep = new int[anims + 1];
		int steps = 0;
		for(int a = 0, q = p; a < anims; a++)
		{
			this.animFirstStep[a] = steps;
			int n = data[q] & 255;
			steps += n;
			q += 1 + n * 7;
		}
		this.animFirstStep[anims] = steps;
		this.stepFrame = new byte[steps];
		this.stepFlip = new byte[steps];
		this.stepX = new short[steps];
		this.stepY = new short[steps];
		this.stepTime = new byte[steps];
		for(int a = 0; a < anims; a++)
		{
			p++;
			for(int s = this.animFirstStep[a]; s < this.animFirstStep[a + 1]; s++)
			{
				this.stepFrame[s] = data[p];
				this.stepFlip[s] = data[p + 1];
				this.stepX[s] = GameCanvas.readShortAt(data, p + 2);
				this.stepY[s] = GameCanvas.readShortAt(data, p + 4);
				this.stepTime[s] = data[p + 6];
				p += 7;
			}
		}
	}

	// ---- frames ----

	public int getFrameCount()
	{
		return this.frameCount;
	}

	public int getFrameWidth(int frame)
	{
		return this.frameW[frame];
	}

	public int getFrameHeight(int frame)
	{
		return this.frameH[frame];
	}

	/** Left edge of the frame from the draw point. */
	public int getFrameX(int frame)
	{
		return this.frameX[frame];
	}

	/** Top edge of the frame from the draw point. */
	public int getFrameY(int frame)
	{
		return this.frameY[frame];
	}

	/** 0 when every frame sits at its draw point (tiles), 1 when frames are placed by offsets. */
	public int offsetMode()
	{
		return this.offsets;
	}

	public int boxCount(int frame)
	{
		return this.boxes[frame].length >> 2;
	}

	public int boxX(int frame, int box)
	{
		return this.boxes[frame][box << 2];
	}

	public int boxY(int frame, int box)
	{
		return this.boxes[frame][(box << 2) + 1];
	}

	public int boxWidth(int frame, int box)
	{
		return this.boxes[frame][(box << 2) + 2];
	}

	public int boxHeight(int frame, int box)
	{
		return this.boxes[frame][(box << 2) + 3];
	}

	// ---- animations ----
	// Bits 9 and 10 of an animation number are layout flags that the canvas folds in; they are not
	// part of the number.

	private int step(int anim, int step)
	{
		return this.animFirstStep[anim & 511] + step;
	}

	/** Number of steps of an animation. */
	public int getStepCount(int anim)
	{
		anim &= 511;
		return this.animFirstStep[anim + 1] - this.animFirstStep[anim];
	}

	public int getFrameIndex(int anim, int step)
	{
		return this.stepFrame[this.step(anim, step)] & 255;
	}

	/** Duration of a step, in the canvas's frameTicks. */
	public int getFrameDuration(int anim, int step)
	{
		return this.stepTime[this.step(anim, step)] & 255;
	}

	public int getFlip(int anim, int step)
	{
		return this.stepFlip[this.step(anim, step)];
	}

	public int offsetX(int anim, int step)
	{
		return this.stepX[this.step(anim, step)];
	}

	public int offsetY(int anim, int step)
	{
		return this.stepY[this.step(anim, step)];
	}

	/** Offset of a step by its index over all animations (animFirstStep[anim] + step). */
	public int frameOffsetX(int index)
	{
		return this.stepX[index];
	}

	public int frameOffsetY(int index)
	{
		return this.stepY[index];
	}

	// ---- drawing ----

	/** Draws a frame at its place from (x, y); a flip mirrors it in that place. A negative frame draws nothing. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flip)
	{
		if(frame < 0)
		{
			return;
		}
		this.drawImage(g, frame, x + this.frameX[frame], y + this.frameY[frame], this.variant);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int flip, int dx, int dy)
	{
		this.drawFrame(g, frame, x + dx, y + dy, flip);
	}

	/** Draws a frame mirrored about (x, y) on each flipped axis, as animation steps and collision boxes are. */
	public void drawFrameFlipped(Graphics g, int frame, int x, int y, int flip)
	{
		if(frame < 0)
		{
			return;
		}
		int left = (flip & 1) != 0 ? x - this.frameX[frame] - this.frameW[frame] : x + this.frameX[frame];
		int top = (flip & 2) != 0 ? y - this.frameY[frame] - this.frameH[frame] : y + this.frameY[frame];
		this.drawImage(g, frame, left, top, this.variant);
	}

	/** Draws a step of an animation: its frame, moved by the step's offset, with the step's flip turned by flip. */
	public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flip, int dx, int dy)
	{
		int i = this.step(anim, step);
		int fl = this.stepFlip[i] ^ flip;
		x += dx + ((fl & 1) != 0 ? -this.stepX[i] : this.stepX[i]);
		y += dy + ((fl & 2) != 0 ? -this.stepY[i] : this.stepY[i]);
		this.drawFrameFlipped(g, this.stepFrame[i] & 255, x, y, fl);
	}

	/** Left, top, right and bottom of what drawFrame covers. */
	public void getFrameRect(int[] rect, int frame, int x, int y, int flip)
	{
		rect[0] = x + this.frameX[frame];
		rect[1] = y + this.frameY[frame];
		rect[2] = rect[0] + this.frameW[frame];
		rect[3] = rect[1] + this.frameH[frame];
	}

	/** Left, top, right and bottom of what drawAnimFrame covers. */
	public void getFlaggedRect(int[] rect, int anim, int step, int x, int y, int flip)
	{
		int i = this.step(anim, step);
		int frame = this.stepFrame[i] & 255;
		int fl = this.stepFlip[i] ^ flip;
		if((fl & 1) != 0)
		{
			rect[0] = x - this.stepX[i] - this.frameX[frame] - this.frameW[frame];
		}
		else
		{
			rect[0] = x + this.stepX[i] + this.frameX[frame];
		}
		if((fl & 2) != 0)
		{
			rect[1] = y - this.stepY[i] - this.frameY[frame] - this.frameH[frame];
		}
		else
		{
			rect[1] = y + this.stepY[i] + this.frameY[frame];
		}
		rect[2] = rect[0] + this.frameW[frame];
		rect[3] = rect[1] + this.frameH[frame];
	}

	private void drawImage(Graphics g, int frame, int left, int top, int variant)
	{
		Image img = this.image(variant, frame, true);
		if(img != null)
		{
			GameCanvas.drawImageSafe(g, img, left, top, Graphics.TOP | Graphics.LEFT, g == GameCanvas.graphics);
		}
	}

	// ---- palettes and images ----

	public void setVariant(int variant)
	{
		this.variant = variant;
	}

	public int getVariant()
	{
		return this.variant;
	}

	public int getVariantCount()
	{
		return this.paletteCount;
	}

	public int getDefaultPalette()
	{
		return this.defaultPalette;
	}

	/** Replaces (or adds) a palette: colourCount x u32 0xAARRGGBB. */
	public void setPalette(int palette, byte[] data)
	{
		if(palette >= this.paletteCount)
		{
			int[][] newPalettes = new int[palette + 1][];
			Image[][] newImages = new Image[palette + 1][];
			int[] newAlpha = new int[palette + 1];
			System.arraycopy(this.palettes, 0, newPalettes, 0, this.paletteCount);
			System.arraycopy(this.images, 0, newImages, 0, this.paletteCount);
			System.arraycopy(this.imageAlpha, 0, newAlpha, 0, this.paletteCount);
			this.palettes = newPalettes;
			this.images = newImages;
			this.imageAlpha = newAlpha;
			this.paletteCount = palette + 1;
		}
		int[] colours = new int[data.length >> 2];
		for(int i = 0; i < colours.length; i++)
		{
			colours[i] = GameCanvas.readIntAt(data, i << 2);
		}
		this.palettes[palette] = colours;
		this.images[palette] = null;
	}

	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	public int getAlpha()
	{
		return this.alpha;
	}

	/** Builds the images of frames first..last (last < 0: to the end) in palette's colours, kept as variant (< 0: palette). */
	public void buildImages(int palette, int first, int last, int variant)
	{
		if(last < 0)
		{
			last = this.frameCount - 1;
		}
		for(int f = first; f <= last; f++)
		{
			this.buildFrameImage(f, palette, -1, variant);
		}
	}

	/** Builds one frame's image in palette's colours, filled with colour (< 0: the frame's own), kept as variant (< 0: palette). */
	public void buildFrameImage(int frame, int palette, int colour, int variant)
	{
		if(variant < 0)
		{
			variant = palette;
		}
		if(colour < 0)
		{
			colour = this.frameColour[frame] & 255;
		}
		if(this.images[variant] == null || this.imageAlpha[variant] != this.alpha)
		{
			this.images[variant] = new Image[this.frameCount];
			this.imageAlpha[variant] = this.alpha;
		}
		this.images[variant][frame] = this.makeImage(this.palettes[palette][colour], frame);
	}

	/** Drops the colours: from now on only the images already built are drawn. */
	public void clearData()
	{
		this.palettes = null;
	}

	/** Drops the built images; they are built again from the colours when next drawn. */
	public void refresh()
	{
		if(this.palettes != null)
		{
			for(int v = 0; v < this.images.length; v++)
			{
				this.images[v] = null;
			}
		}
	}

	private Image image(int variant, int frame, boolean cached)
	{
		if(variant < 0 || variant >= this.images.length)
		{
			return null;
		}
		Image[] set = this.images[variant];
		if(this.palettes == null)
		{
			return set == null ? null : set[frame];
		}
		if(set == null || this.imageAlpha[variant] != this.alpha)
		{
			set = this.images[variant] = new Image[this.frameCount];
			this.imageAlpha[variant] = this.alpha;
		}
		if(set[frame] == null)
		{
			set[frame] = this.makeImage(this.palettes[variant][this.frameColour[frame] & 255], frame);
			if(cached)
			{
				this.remember(variant, frame);
			}
		}
		return set[frame];
	}

	private Image makeImage(int colour, int frame)
	{
		int w = this.frameW[frame];
		int h = this.frameH[frame];
		if(w <= 0 || h <= 0)
		{
			return null;
		}
		int argb = (((colour >>> 24) * this.alpha / 4) << 24) | (colour & 0xFFFFFF);
		if(pixels.length < w * h)
		{
			pixels = new int[w * h];
		}
		for(int i = w * h; --i >= 0; )
		{
			pixels[i] = argb;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	// ---- bitmap font ----

	public void setCharMap(short[] map)
	{
		this.charMap = map;
	}

	/** The character that starts a new line in laid-out text. */
	static void setSeparator(char c)
	{
		separator = c;
	}

	public void setShadow(int shadow)
	{
		this.shadow = shadow;
	}

	public void setLineGap(int lineGap)
	{
		this.lineGap = lineGap;
	}

	public int getFontHeight()
	{
		return this.fontHeight;
	}

	/** The gap between text lines; the canvas adds it to the font height. */
	public int getLineGap()
	{
		return this.lineGap;
	}

	/** Advance of a space. */
	public int getCharWidth()
	{
		return this.advance(' ');
	}

	private int glyph(char c)
	{
		return this.charMap != null && c < this.charMap.length ? this.charMap[c] : -1;
	}

	private int advance(char c)
	{
		int glyph = this.glyph(c);
		if(glyph < 0)
		{
			glyph = this.glyph(' ');
		}
		return (glyph < 0 ? 0 : this.frameW[glyph]) + this.spacing;
	}

	private int advances(String text, int start, int end)
	{
		int width = 0;
		for(int i = start; i < end; i++)
		{
			width += this.advance(text.charAt(i));
		}
		return width;
	}

	/** Width of text[start, end) on one line: the advances without the spacing after the last glyph. */
	private int lineWidth(String text, int start, int end)
	{
		return end > start ? this.advances(text, start, end) - this.spacing : 0;
	}

	/** Sets textWidth to the width of text on one line. */
	public void prepareText(String text)
	{
		textWidth = this.lineWidth(text, 0, text.length());
	}

	/**
	 * Breaks text into lines no wider than width (at a space, which is dropped, else inside the
	 * word) and at the separator. Returns {lineCount, start, end, start, end, ...} (end exclusive). The height
	 * does not limit the lines: taller text is scrolled by the caller.
	 */
	public short[] layoutText(String text, int width, int height)
	{
		int length = text.length();
		short[] lines = new short[3 + 2 * length];
		int count = 0;
		int start = 0;
		int advanced = 0;
		int lastSpace = -1;
		for(int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if(c == separator)
			{
				lines[1 + 2 * count] = (short) start;
				lines[2 + 2 * count++] = (short) i;
				start = i + 1;
				advanced = 0;
				lastSpace = -1;
				continue;
			}
			int advance = this.advance(c);
			if(advanced + advance - this.spacing > width && i > start)
			{
				lines[1 + 2 * count] = (short) start;
				if(c == ' ')
				{
					lines[2 + 2 * count++] = (short) i;
					start = i + 1;
					advanced = 0;
					lastSpace = -1;
					continue;
				}
				if(lastSpace > start)
				{
					lines[2 + 2 * count++] = (short) lastSpace;
					start = lastSpace + 1;
				}
				else
				{
					lines[2 + 2 * count++] = (short) i;
					start = i;
				}
				advanced = this.advances(text, start, i);
				lastSpace = -1;
			}
			if(c == ' ')
			{
				lastSpace = i;
			}
			advanced += advance;
		}
		lines[1 + 2 * count] = (short) start;
		lines[2 + 2 * count++] = (short) length;
		lines[0] = (short) count;
		short[] result = new short[1 + 2 * count];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Draws lines first..first+count-1 (count < 0: to the last) of a layoutText result. The anchor
	 * (MIDP values) places the block at y and each line at x.
	 */
	public void drawLayout(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		int last = count < 0 || first + count > lines[0] ? lines[0] : first + count;
		int pitch = this.fontHeight + this.lineGap;
		int height = (last - first) * pitch - this.lineGap;
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= height >> 1;
		}
		else if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		for(int k = first; k < last; k++)
		{
			this.drawLine(g, text, lines[1 + 2 * k], lines[2 + 2 * k], x, y, anchor);
			y += pitch;
		}
	}

	/** Draws text; with lines set the separator starts a new line. */
	public void drawString(Graphics g, String text, int x, int y, int anchor, boolean lines)
	{
		if(lines)
		{
			this.drawLayout(g, text, this.layoutText(text, Integer.MAX_VALUE, 0), x, y, 0, -1, anchor);
		}
		else
		{
			this.drawTextAt(g, text, x, y, anchor);
		}
	}

	/** Draws text on one line. */
	public void drawTextAt(Graphics g, String text, int x, int y, int anchor)
	{
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= this.fontHeight >> 1;
		}
		else if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= this.fontHeight;
		}
		this.drawLine(g, text, 0, text.length(), x, y, anchor);
	}

	private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= this.lineWidth(text, start, end) >> 1;
		}
		else if((anchor & Graphics.RIGHT) != 0)
		{
			x -= this.lineWidth(text, start, end);
		}
		if(this.shadow > 0)
		{
			this.drawChars(g, text, start, end, x + 1, y + 1, this.shadow - 1);
		}
		this.drawChars(g, text, start, end, x, y, this.variant);
	}

	private void drawChars(Graphics g, String text, int start, int end, int x, int y, int variant)
	{
		for(int i = start; i < end; i++)
		{
			char c = text.charAt(i);
			int glyph = this.glyph(c);
			if(glyph >= 0)
			{
				this.drawImage(g, glyph, x + this.frameX[glyph], y + this.frameY[glyph], variant);
			}
			x += this.advance(c);
		}
	}

	// ---- the static image cache ----
	// A sprite with a cache group (setCacheGroup) records each image it builds while drawing in
	// its group's ring; when the ring comes round, the image recorded there is dropped. Images a
	// sprite builds otherwise (buildImages, buildFrameImage, ensureFrameImage, or with the cache turned off)
	// stay with it.

	static void allocateSlots(int groups)
	{
		cachedSprites = new Sprite[groups][];
		cachedKeys = new short[groups][];
		cacheNext = new int[groups];
	}

	static void initCache(int group, int size)
	{
		cachedSprites[group] = new Sprite[size];
		cachedKeys[group] = new short[size];
		for(int i = 0; i < size; i++)
		{
			cachedKeys[group][i] = -1;
		}
		cacheNext[group] = 0;
	}

	/** Forgets the group's records; the images stay with their sprites. */
	static void clearCache(int group)
	{
		for(int i = 0; i < cachedSprites[group].length; i++)
		{
			cachedSprites[group][i] = null;
			cachedKeys[group][i] = -1;
		}
		cacheNext[group] = 0;
	}

	static void setCacheEnabled(boolean enabled)
	{
		cacheEnabled = enabled;
	}

	/** The cache group this sprite's images are recorded in (-1: none). */
	public void setCacheGroup(int group)
	{
		this.cacheGroup = group;
	}

	/** Builds a frame's image in a variant if it is missing, outside the cache. */
	public void ensureFrameImage(int variant, int frame)
	{
		this.image(variant, frame, false);
	}

	private void remember(int variant, int frame)
	{
		if(!cacheEnabled || this.cacheGroup < 0 || cachedSprites == null)
		{
			return;
		}
		int group = this.cacheGroup;
		int slot = cacheNext[group];
		release(group, slot);
		cachedSprites[group][slot] = this;
		cachedKeys[group][slot] = (short) (variant << 10 | frame);
		cacheNext[group] = (slot + 1) % cachedSprites[group].length;
	}

	private static void release(int group, int slot)
	{
		Sprite sprite = cachedSprites[group][slot];
		short packed = cachedKeys[group][slot];
		if(sprite != null && packed != -1 && sprite.images != null && sprite.images[packed >> 10] != null)
		{
			sprite.images[packed >> 10][packed & 1023] = null;
		}
		cachedSprites[group][slot] = null;
		cachedKeys[group][slot] = -1;
	}

	/** Drops this sprite's images held by the cache. */
	public void reset()
	{
		if(cachedSprites == null)
		{
			return;
		}
		for(int group = 0; group < cachedSprites.length; group++)
		{
			for(int slot = 0; cachedSprites[group] != null && slot < cachedSprites[group].length; slot++)
			{
				if(cachedSprites[group][slot] == this)
				{
					release(group, slot);
				}
			}
		}
	}

	/** Releases everything the sprite holds. */
	public void free()
	{
		this.reset();
		this.images = null;
		this.palettes = null;
		this.charMap = null;
	}
}
