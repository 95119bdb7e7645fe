/*
 * Keeps one tile layer's map, scroll position and off-screen buffer in static state, and draws it
 * each frame. init sizes the shared arrays, createLayer loads a map and sets up the buffer, and
 * setScroll moves the view. paintLayers first redraws into the buffer only the tile rows and
 * columns that came into view since its last call, then copies the buffer to the target in one to
 * four pieces, split where the buffer wraps. Each buffer redraw records rectangles that limit
 * where drawSprites draws, and invalidateRegion redraws a pixel area on demand. unload clears
 * everything, so init must run again before any other call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-map renderer for J2ME. Each layer either draws tiles straight to the target Graphics, or
 * (flag 4) draws them into an off-screen wrap-around buffer that is then blitted in up to four
 * pieces. Flag bits in layerState[i][15]: 1 wrap X, 2 wrap Y, 4 buffered, 8 bottom-up Y, 16 clamp
 * X, 32 clamp Y, 64 owns its image, 128 records dirty rects.
 *
 * All positions are in the game's logical 320x240 space. The buffer holds the map unturned, as
 * Sprite draws on any Graphics but the screen's, and is turned a quarter when it is blitted; on
 * the screen, clipping goes through GameCanvas's quarter-turn helpers, on the buffer straight to
 * its Graphics.
 */
public final class TileLayers
{
	// Infrastructure

	private static boolean initialized = false;
	/**
	 * Sizes every per-layer array made in init; indexes 0 to layerCount - 1 are valid.
	 */
	private static int layerCount = 1;

	/**
	 * Screen size and tile size shared by every layer; indexes 3, 4, 6 and 7 are never read here.
	 */
	private static int[] geometry;

	/**
	 * Per layer: [0],[1] visibility (both must be 1 to paint), [2],[3] map size in tiles, [5],[6]
	 * map size in pixels, [7],[8] buffer size in pixels, [9]..[12] first column, first row, last
	 * column and last row held in the buffer (-1 when none), [13],[14] scroll, [15] flags.
	 */
	private static int[][] layerState;
	/**
	 * [layer][0] holds one tile index per map cell, row by row; [layer][1], which may be null,
	 * holds one flag byte per cell.
	 */
	private static byte[][][] layerData;
	private static Image[][] layerImages;
	private static Image[][] cachedImages;

	/**
	 * Graphics of each layer's buffer image; tile and sprite drawing into the buffer goes through
	 * it.
	 */
	private static Graphics[][] layerGraphics;

	/**
	 * Up to 20 buffer rectangles of [x, y, width, height] per layer, filled by drawLayerRegion and
	 * read by drawSprites.
	 */
	private static int[][][] dirtyRects;
	/**
	 * One counter for all layers, reset at the start of each buffered paint of a layer that
	 * records dirty rects.
	 */
	private static int dirtyCount;

	private static Sprite[] layerSources; // layer -> one sheet per layer

	// Frame-change state

	private static int prevDirtyCount = 0;
	/**
	 * Set by init so the next markFrame call leaves prevDirtyCount alone.
	 */
	private static boolean justInitialized = false;

	// Initialisation

	static void init(int width, int height, int tileWidth, int tileHeight)
	{
		// geometry[0],[1] hold the screen size, [2] the tile width and [5] the tile height.
		geometry = new int[8];
		// Eighteen ints per layer so index 15 (flags) and the other slots listed at layerState
		// fit.
		layerState = new int[layerCount][18];

		layerImages = new Image[layerCount][1];

		// cachedImages survives a re-init (unload drops it), so the buffer image is created once
		// and reused.
		if (cachedImages == null)
		{
			cachedImages = new Image[layerCount][1];
		}

		layerGraphics = new Graphics[layerCount][1];

		// Two byte arrays per layer: tile indices and per-tile flags.
		layerData = new byte[layerCount][2][];

		layerSources = new Sprite[layerCount];

		geometry[2] = tileWidth;
		geometry[4] = 0;
		geometry[5] = tileHeight;
		geometry[7] = 0;

		// Twenty rects per layer; a single drawLayerRegion call records at most four of them.
		dirtyRects = new int[layerCount][20][4];

		geometry[0] = width;
		geometry[1] = height;

		initialized = true;
		justInitialized = true;
	}

	// Layer flag accessors

	private static final boolean getFlag(int layerIndex, int mask)
	{
		// True when any bit of mask is set, so a mask such as 273 asks whether any one of several
		// flags is on.
		if ((layerState[layerIndex][15] & mask) != 0)
		{
			return true;
		}

		return false;
	}

	private static final void setFlag(int layerIndex, int mask, boolean on)
	{
		if (on)
		{
			layerState[layerIndex][15] |= mask;
		}
		else
		{
			layerState[layerIndex][15] &= ~mask;
		}
	}

	// Layer creation

	static void createLayer(int requestedIndex, byte[] header, byte[] tileIndices, byte[] animData, Sprite tileset, boolean scrollable, int scrollType, int loopMode, int visibility)
	{
		// With these values the layer built is index 0, visible, wrapping in X and Y, top-down,
		// and drawing its own buffer.
		int layerIndex = 0;
		int visible = 1;
		int layerType = 1;
		int repeat = 1;
		int background = 16;
		int sharedIndex = 0;

		// Before init the arrays are null, so the call does nothing.
		if (!initialized)
		{
			return;
		}

		// Starts from zeroed state, which clears every flag, before the map is loaded.
		resetLayer(layerIndex);

		layerData[layerIndex][0] = tileIndices;
		layerData[layerIndex][1] = animData;

		// The header begins with the map width and height in tiles as two shorts.
		layerState[layerIndex][2] = GameCanvas.readShortAt(header, 0);
		layerState[layerIndex][3] = GameCanvas.readShortAt(header, 2);

		// Map pixel size is tiles times tile size; setScroll clamps against it and alignedOffset
		// counts from it.
		layerState[layerIndex][5] = layerState[layerIndex][2] * geometry[2];
		layerState[layerIndex][6] = layerState[layerIndex][3] * geometry[5];

		layerSources[layerIndex] = tileset;

		// When sharedIndex names another layer, that layer's buffer image and Graphics are reused
		// rather than created.
		if (sharedIndex > -1)
		{
			try
			{
				// Buffer size is the screen rounded down to whole tiles plus one or two extra
				// tiles. Example: 320 % 16 = 0, so 320 + 16 = 336 wide; 240 % 16 = 0, so 240 + 16
				// = 256 high.
				int range = geometry[0] % geometry[2];

				layerState[layerIndex][7] = geometry[0] - range + (1 + ((range != 0) ? 1 : 0)) * geometry[2];

				// A partial tile earns a second extra tile: with 250 % 16 = 10 the height is 240 +
				// 32 = 272.
				range = geometry[1] % geometry[5];

				layerState[layerIndex][8] = geometry[1] - range + (1 + ((range != 0) ? 1 : 0)) * geometry[5];

				if (sharedIndex == layerIndex)
				{
					// The buffer image is replaced only when it is missing or its size differs
					// from the size just computed.
					if (layerImages[layerIndex][0] == null || layerImages[layerIndex][0].getWidth() != layerState[layerIndex][7] || layerImages[layerIndex][0].getHeight() != layerState[layerIndex][8])
					{
						if (cachedImages[layerIndex][0] == null)
						{
							cachedImages[layerIndex][0] = Image.createImage(layerState[layerIndex][7], layerState[layerIndex][8]);
						}

						layerImages[layerIndex][0] = cachedImages[layerIndex][0];

						layerGraphics[layerIndex][0] = layerImages[layerIndex][0].getGraphics();
					}

					// Flag 64 marks the layer owning its buffer, which is what makes it record
					// dirty rects below.
					setFlag(layerIndex, 64, true);
				}
				else
				{
					layerImages[layerIndex][0] = layerImages[sharedIndex][0];

					layerGraphics[layerIndex][0] = layerGraphics[sharedIndex][0];
				}

				// If image creation throws, flag 4 is never set and paintLayers draws this layer
				// tile by tile straight to the target.
				setFlag(layerIndex, 4, true);

				if (getFlag(layerIndex, 64))
				{
					setFlag(layerIndex, 128, true);
				}
			}
			catch (Exception e)
			{	
			}
		}

		// Marks the buffer as holding no tiles, so the first paint fills it.
		layerState[layerIndex][9] = -1;
		layerState[layerIndex][10] = -1;
		layerState[layerIndex][11] = -1;
		layerState[layerIndex][12] = -1;

		layerState[layerIndex][0] = visible;
		layerState[layerIndex][1] = visible;

		layerState[layerIndex][13] = 0;
		layerState[layerIndex][14] = 0;

		// Each axis gets exactly one of wrap or clamp, chosen by the locals above.
		setFlag(layerIndex, 1, layerType == 1);
		setFlag(layerIndex, 16, layerType == 0);

		setFlag(layerIndex, 2, repeat == 1);
		setFlag(layerIndex, 32, repeat == 0);

		setFlag(layerIndex, 8, background == 32);
	}

	/**
	 * Replaces the layer's state and data with fresh empty arrays; buffer images and Graphics are
	 * kept.
	 */
	static void resetLayer(int layerIndex)
	{
		if (!initialized)
		{
			return;
		}

		layerState[layerIndex] = new int[18];

		layerData[layerIndex] = new byte[2][];

		layerSources[layerIndex] = null;
	}

	// Frame rendering

	static void paintLayers(Graphics graphics, int originX, int originY, int layerIndex)
	{
		if (!initialized)
		{
			return;
		}

		int screenW = geometry[0];
		int screenH = geometry[1];

		// -1 paints every layer in turn through a recursive call per index.
		if (layerIndex == -1)
		{
			for (layerIndex = 0; layerIndex < layerCount; layerIndex++)
			{
				paintLayers(graphics, originX, originY, layerIndex);
			}

			return;
		}

		int[] state = layerState[layerIndex];

		if (state[0] != 1 || state[1] != 1)
		{
			return;
		}

		int scrollX = state[13];
		int scrollY = state[14];

		// Buffered path: update the buffer, then blit it; with a null graphics only the buffer
		// update runs.
		if (getFlag(layerIndex, 4))
		{
			int savedClipX = 0;
			int savedClipY = 0;
			int savedClipW = 0;
			int savedClipH = 0;

			// The caller's clip is saved through the quarter-turn helpers so it can be restored
			// before each blit piece and once more at the end.
			if (graphics != null)
			{
				savedClipX = GameCanvas.getClipTop(graphics);
				savedClipY = GameCanvas.getClipLeft(graphics);
				savedClipW = GameCanvas.getClipBottomExtent(graphics);
				savedClipH = GameCanvas.getClipWidth(graphics);
			}

			// Recording starts afresh on each paint, so the rects describe only this call's
			// redraws.
			if (getFlag(layerIndex, 128))
			{
				dirtyCount = 0;
			}

			int rScrollX = scrollX;
			int rScrollY = scrollY;

			// Java division truncates toward zero, so a negative scroll is moved back one tile
			// first: -5 with 16-pixel tiles becomes -21 and tile -1, not 0.
			if (scrollX < 0)
			{
				rScrollX -= geometry[2];
			}

			if (scrollY < 0)
			{
				rScrollY -= geometry[5];
			}

			int firstTileX = rScrollX / geometry[2];
			int firstTileY = rScrollY / geometry[5];
			// The buffer holds state[7] / tileW columns, so with 336 / 16 = 21 columns and a first
			// column of 3 the last is 23.
			int lastTileX = firstTileX + state[7] / geometry[2] - 1;
			int lastTileY = firstTileY + state[8] / geometry[5] - 1;

			int newFirstRow = 0;
			int newLastRow = 0;

			// The new rows are the part of [firstTileY, lastTileY] that the cached range [state[10],
			// state[12]] does not cover. This works out to either the whole range or one strip at
			// the top or bottom.
			if (state[10] != firstTileY || state[12] != lastTileY)
			{
				// Cached rows at or below the new range mean the view moved up: redraw it all if
				// there is no overlap, else only the rows above state[10]. Example: cached 2..16,
				// new 4..18 falls to the last case and redraws rows 17..18.
				if (state[10] >= firstTileY && state[12] >= lastTileY)
				{
					if (state[10] > lastTileY)
					{
						newFirstRow = firstTileY;
						newLastRow = lastTileY;
					}
					else
					{
						newFirstRow = firstTileY;
						newLastRow = state[10] - 1;
					}
				}
				else if (state[12] < firstTileY)
				{
					newFirstRow = firstTileY;
					newLastRow = lastTileY;
				}
				else
				{
					newFirstRow = state[12] + 1;
					newLastRow = lastTileY;
				}
			}

			// Same case split for columns, found before the row pass so that pass can still read
			// the old row range.
			if (state[9] != firstTileX || state[11] != lastTileX)
			{
				int newFirstCol = 0;
				int newLastCol = 0;

				if (state[9] >= firstTileX && state[11] >= lastTileX)
				{
					if (state[9] > lastTileX)
					{
						newFirstCol = firstTileX;
						newLastCol = lastTileX;
					}
					else
					{
						newFirstCol = firstTileX;
						newLastCol = state[9] - 1;
					}
				}
				else if (state[11] < firstTileX)
				{
					newFirstCol = firstTileX;
					newLastCol = lastTileX;
				}
				else
				{
					newFirstCol = state[11] + 1;
					newLastCol = lastTileX;
				}

				// Heights passed to drawLayerRegion are one less than the tile count; when the
				// view also moved by whole rows, the column strip skips the new rows, which the
				// row pass below draws at full width.
				int colHeight = lastTileY - firstTileY;
				int colFirstRow = firstTileY;

				if (state[10] != firstTileY || state[12] != lastTileY)
				{
					if (state[10] >= firstTileY && state[12] >= lastTileY)
					{
						// After an upward move the new rows sit at the top of the range, so the
						// strip starts just below them.
						colHeight -= newLastRow - newFirstRow + 1;
						colFirstRow += newLastRow - newFirstRow + 1;
					}
					else
					{
						colHeight -= newLastRow - newFirstRow + 1;
					}
				}

				// A full row redraw leaves -1 here (e.g. 15 - 16 for 16 rows), and the column
				// strip is skipped as the row pass covers it.
				if (colHeight >= 0)
				{
					drawLayerRegion(layerGraphics[layerIndex][0], layerIndex, newFirstCol, colFirstRow, newLastCol - newFirstCol, colHeight, 0, 0);
				}

				state[9] = firstTileX;
				state[11] = lastTileX;
			}

			// state[10] and state[12] still hold the old range here, so this matches the test that
			// computed newFirstRow and newLastRow.
			if (state[10] != firstTileY || state[12] != lastTileY)
			{
				drawLayerRegion(layerGraphics[layerIndex][0], layerIndex, firstTileX, newFirstRow, lastTileX - firstTileX, newLastRow - newFirstRow, 0, 0);

				state[10] = firstTileY;
				state[12] = lastTileY;
			}

			if (graphics != null)
			{
				boolean scrolled = false;

				// Mask 273 covers wrap X, clamp X and bit 256; with none of them set the view is
				// held inside the map and the overshoot moves originX, so the map edge stays in
				// place and the pieces are clipped to the screen.
				if (!getFlag(layerIndex, 273))
				{
					if (scrollX < 0)
					{
						originX -= scrollX;
						scrollX = 0;
						scrolled = true;
					}
					else if (scrollX > state[5] - screenW)
					{
						originX -= scrollX - (state[5] - screenW);
						scrollX = state[5] - screenW;
						scrolled = true;
					}
				}
				else
				{
					// Wrapping layers only need a non-negative scroll for the modulo below; adding
					// the buffer width keeps the same buffer position.
					while (scrollX < 0)
					{
						scrollX += state[7];
					}
				}

				if (!getFlag(layerIndex, 290))
				{
					if (scrollY < 0)
					{
						originY -= scrollY;
						scrollY = 0;
						scrolled = true;
					}
					else if (scrollY > state[6] - screenH)
					{
						originY -= scrollY - (state[6] - screenH);
						scrollY = state[6] - screenH;
						scrolled = true;
					}
				}
				else
				{
					while (scrollY < 0)
					{
						scrollY += state[8];
					}
				}

				// Buffer positions of the view's top-left and bottom-right corners; where the
				// right one is not past the left one, the view wraps. Example: buffer 336, scrollX
				// 100 gives ix1 100 and ix2 84, so the view splits into 236 and 84 pixel pieces.
				int ix1 = scrollX % state[7];
				int iy1 = scrollY % state[8];
				int ix2 = (scrollX + screenW) % state[7];
				int iy2 = (scrollY + screenH) % state[8];

				// paintRegion narrows the clip, so the saved clip is put back before every piece.
				GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);

				if (ix2 > ix1)
				{
					if (iy2 > iy1)
					{
						paintRegion(graphics, layerIndex, ix1, iy1, screenW, screenH, originX, originY, scrolled);
					}
					else
					{
						paintRegion(graphics, layerIndex, ix1, iy1, screenW, screenH - iy2, originX, originY, scrolled);

						GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);

						paintRegion(graphics, layerIndex, ix1, 0, screenW, iy2, originX, screenH - iy2 + originY, scrolled);
					}
				}
				else if (iy2 > iy1)
				{
					// Wrapped across X only: the left piece runs from ix1 to the buffer's right
					// edge, and the right piece comes from buffer x 0.
					paintRegion(graphics, layerIndex, ix1, iy1, screenW - ix2, screenH, originX, originY, scrolled);

					GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);

					paintRegion(graphics, layerIndex, 0, iy1, ix2, screenH, screenW - ix2 + originX, originY, scrolled);
				}
				else
				{
					// Wrapped on both axes: four corner pieces, each taken from the matching
					// quadrant of the buffer.
					paintRegion(graphics, layerIndex, ix1, iy1, screenW - ix2, screenH - iy2, originX, originY, scrolled);

					GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);

					paintRegion(graphics, layerIndex, ix1, 0, screenW - ix2, iy2, originX, screenH - iy2 + originY, scrolled);

					GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);

					paintRegion(graphics, layerIndex, 0, iy1, ix2, screenH - iy2, screenW - ix2 + originX, originY, scrolled);

					GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);

					paintRegion(graphics, layerIndex, 0, 0, ix2, iy2, screenW - ix2 + originX, screenH - iy2 + originY, scrolled);
				}

				GameCanvas.setClipMirrored(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
			}
		}
		else if (graphics != null)
		{
			// Direct path: no buffer, so every visible tile is drawn each call.
			int rScrollX = scrollX;
			int rScrollY = scrollY;

			if (scrollX < 0)
			{
				rScrollX -= geometry[2];
			}

			if (scrollY < 0)
			{
				rScrollY -= geometry[5];
			}

			int firstTileX = rScrollX / geometry[2];
			int firstTileY = rScrollY / geometry[5];

			// Rounded up, and drawLayerRegion draws one tile more than asked, which covers the
			// partly shown tile at the edge.
			int tilesAcross = screenW / geometry[2];

			if (tilesAcross * geometry[2] < screenW)
			{
				tilesAcross++;
			}

			int tilesDown = screenH / geometry[5];

			if (tilesDown * geometry[5] < screenH)
			{
				tilesDown++;
			}

			// Offset puts the first tile's left edge at or left of the origin: scroll 20 with
			// 16-pixel tiles gives tile 1 at x -4.
			drawLayerRegion(graphics, layerIndex, firstTileX, firstTileY, tilesAcross, tilesDown, firstTileX * geometry[2] - scrollX + originX, firstTileY * geometry[5] - scrollY + originY);
		}
	}

	/**
	 * Draws tiles tileX..tileX+width by tileY..tileY+height, both ranges inclusive. On a buffered
	 * layer it draws at wrapped buffer positions and records dirty rects; otherwise it draws at
	 * offsetX, offsetY on graphics.
	 */
	private static void drawLayerRegion(Graphics graphics, int layerIndex, int tileX, int tileY, int width, int height, int offsetX, int offsetY)
	{
		boolean bufferLayer = getFlag(layerIndex, 4);
		boolean wrapX = getFlag(layerIndex, 1);
		boolean wrapY = getFlag(layerIndex, 2);

		int width_map = layerState[layerIndex][2];
		int height_map = layerState[layerIndex][3];

		int tileW = geometry[2];
		int tileH = geometry[5];

		int startXOffset;
		int startYOffset;

		if (bufferLayer)
		{
			// Map pixel position modulo buffer size gives where the tile lives in the buffer;
			// Java's remainder keeps the sign, hence the fix-up below.
			startXOffset = tileX * geometry[2] % layerState[layerIndex][7] + offsetX;
			startYOffset = tileY * geometry[5] % layerState[layerIndex][8] + offsetY;

			if (startXOffset < 0)
			{
				startXOffset += layerState[layerIndex][7];
			}

			if (startYOffset < 0)
			{
				startYOffset += layerState[layerIndex][8];
			}
		}
		else
		{
			startXOffset = offsetX;
			startYOffset = offsetY;
		}

		// Wrapping layers fold the start column into 0..width_map - 1 and keep the count as is.
		if (wrapX)
		{
			for (; tileX < 0; tileX += width_map)
			{
			}

			for (; tileX >= width_map; tileX -= width_map)
			{
			}
		}
		else if (!getFlag(layerIndex, 16))
		{
			// Non-wrapping, non-clamped layers drop columns left of the map and shift the drawing
			// start right to match.
			if (tileX < 0)
			{
				startXOffset -= tileX * tileW;
				width += tileX;
				tileX = 0;

				if (bufferLayer && startXOffset >= layerState[layerIndex][7])
				{
					startXOffset = 0;
				}
			}

			// Width is inclusive, so it is cut to width_map - tileX - 1, ending on the last map
			// column.
			if (tileX + width >= width_map)
			{
				width = width_map - tileX - 1;
			}

			if (width < 0)
			{
				return;
			}
		}

		if (wrapY)
		{
			for (; tileY < 0; tileY += height_map)
			{
			}

			for (; tileY >= height_map; tileY -= height_map)
			{
			}
		}
		else if (!getFlag(layerIndex, 32))
		{
			if (tileY < 0)
			{
				startYOffset -= tileY * tileH;
				height += tileY;
				tileY = 0;

				if (bufferLayer && startYOffset >= layerState[layerIndex][8])
				{
					startYOffset = 0;
				}
			}

			if (tileY + height >= height_map)
			{
				height = height_map - tileY - 1;
			}

			if (height < 0)
			{
				return;
			}
		}

		int currentX = startXOffset;
		int currentY = startYOffset;
		int row = height;
		int col;

		// row counts down from height, so the loop runs height + 1 times; the inner loop does the
		// same with width.
		do
		{
			if (row-- < 0)
			{
				break;
			}

			currentX = startXOffset;
			col = width;
			int mapX = tileX;

			do
			{
				if (col-- < 0)
				{
					break;
				}

				int mapIndex = mapX + tileY * width_map;

				// Guards the read against an index past the map's cells.
				if (mapIndex < width_map * height_map)
				{
					int tileIndex = readByte(layerIndex, 0, mapIndex);
					int tileFlags = 0;

					boolean hasTile = false;

					// readByte is unsigned, so byte 255 reads as 255 and marks an empty cell that
					// is not drawn.
					if (tileIndex != 255)
					{
						hasTile = true;
					}

					if (hasTile)
					{
						// Without a flag array every tile is drawn with flags 0.
						if (layerData[layerIndex][1] == null)
						{
							tileFlags = 0;
						}
						else
						{
							tileFlags = readByte(layerIndex, 1, mapIndex);
						}

						// When offsetMode() is not 0 the position moves one tile width on flag bit
						// 1 and one tile height on bit 2 before drawFrameFlipped.
						if (layerSources[layerIndex].offsetMode() == 0)
						{
							layerSources[layerIndex].drawFrame(graphics, tileIndex, currentX, currentY, tileFlags);
						}
						else
						{
							int drawX = currentX;
							int drawY = currentY;

							if ((tileFlags & 0x01) != 0)
							{
								drawX += tileW;
							}

							if ((tileFlags & 0x02) != 0)
							{
								drawY += tileH;
							}

							layerSources[layerIndex].drawFrameFlipped(graphics, tileIndex, drawX, drawY, tileFlags);
						}
					}
				}

				currentX += tileW;

				// Past the map's last column, a wrapping layer continues from column 0 and any
				// other layer ends the row.
				if (++mapX >= width_map)
				{
					if (!wrapX)
					{
						break;
					}

					mapX = 0;
				}

				// Buffer positions wrap at the buffer edge, matching the wrap in paintLayers.
				if (bufferLayer)
				{
					if (currentX >= layerState[layerIndex][7])
					{
						currentX = 0;
					}
				}
			}
			while (true);

			currentY += tileH;

			if (++tileY >= height_map)
			{
				if (!wrapY)
				{
					break;
				}

				tileY = 0;
			}

			if (bufferLayer)
			{
				if (currentY >= layerState[layerIndex][8])
				{
					currentY = 0;
				}
			}
		}
		while (true);

		// Record the redrawn area as up to four rectangles, split where the buffer wraps
		if (getFlag(layerIndex, 128))
		{
			// After the loops currentX is just past the last column drawn; at or before the start
			// it wrapped. Example: buffer 336, start 320, three columns end at 32, giving [320,
			// 336) and [0, 32).
			int dirtyRight = currentX <= startXOffset ? layerState[layerIndex][7] : currentX;
			int dirtyLeft = currentX <= startXOffset ? currentX : 0;
			int dirtyBottom = currentY <= startYOffset ? layerState[layerIndex][8] : currentY;
			int dirtyTop = currentY <= startYOffset ? currentY : 0;

			// Region 0 is the unwrapped piece, 1 wraps in X, 2 in Y and 3 in both; a wrapped piece
			// is skipped when its extent is 0.
			for (int region = 0; region < 4; region++)
			{
				if ((region == 1 || region == 3) && dirtyLeft == 0)
				{
					continue;
				}

				if ((region == 2 || region == 3) && dirtyTop == 0)
				{
					continue;
				}

				int drawX = region == 0 || region == 2 ? startXOffset : 0;
				int drawY = region == 0 || region == 1 ? startYOffset : 0;
				int regionW = region == 0 || region == 2 ? dirtyRight - startXOffset : dirtyLeft;
				int regionH = region == 0 || region == 1 ? dirtyBottom - startYOffset : dirtyTop;

				// No bound check here; invalidateRegion checks for room for four rects before it
				// draws.
				int[] dirtyRect = dirtyRects[layerIndex][dirtyCount];
				dirtyRect[0] = drawX;
				dirtyRect[1] = drawY;
				dirtyRect[2] = regionW;
				dirtyRect[3] = regionH;
				dirtyCount++;
			}
		}
	}

	/**
	 * Blits the part of the buffer at originX, originY, width by height so it lands at drawX,
	 * drawY on the screen.
	 */
	private static void paintRegion(Graphics graphics, int layerIndex, int originX, int originY, int width, int height, int drawX, int drawY, boolean isEdge)
	{
		int screen_width = GameCanvas.getScreenWidth();
		int screen_height = GameCanvas.getScreenHeight();

		if (isEdge)
		{
			// Edge pieces lying wholly off the screen are dropped before any clipping.
			if (drawX > screen_width || drawY > screen_height || drawX + width < 0 || drawY + height < 0)
			{
				return;
			}

			// Each call narrows the clip, so an edge piece is also kept inside the screen.
			GameCanvas.clipRectMirrored(graphics, drawX, drawY, width, height);

			GameCanvas.clipRectMirrored(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

			// The buffer is moved so that buffer point (originX, originY) lands at (drawX, drawY);
			// the helper turns it onto the screen. Anchor 36 (BOTTOM|LEFT at the buffer's bottom
			// edge) turns into screen TOP|LEFT, which MicroEmulator's drawRegion places exactly;
			// a turned TOP|LEFT (screen RIGHT) lands one pixel off there and leaves a row unpainted.
			GameCanvas.drawImageSafe(graphics, layerImages[layerIndex][0], drawX - originX, drawY - originY + layerImages[layerIndex][0].getHeight(), 36, true);
		}
		else
		{
			// Within the map a piece needs only its own clip rectangle.
			GameCanvas.clipRectMirrored(graphics, drawX, drawY, width, height);

			GameCanvas.drawImageSafe(graphics, layerImages[layerIndex][0], drawX - originX, drawY - originY + layerImages[layerIndex][0].getHeight(), 36, true);
		}
	}

	/**
	 * A null Graphics runs only the buffer update of layer 0, filling newly shown tiles without
	 * drawing to the screen.
	 */
	final static void refresh(int layerIndex)
	{
		paintLayers(null, 0, 0, 0);
	}

	/**
	 * Draws a sprite frame into layer 0's buffer, limited to the dirty rects recorded since the
	 * last buffered paint reset them, so only freshly redrawn areas change.
	 */
	static void drawSprites(int layerIndex, Sprite sprite, int frame, int spriteX, int spriteY, int tileFlags)
	{
		int idx = 0;

		// With no rects nothing was redrawn and nothing is drawn.
		if (dirtyCount == 0)
		{
			return;
		}

		int[] dirtyRect;

		int[] state = layerState[idx];

		int frameXOffset = sprite.getFrameX(frame);
		int frameYOffset = sprite.getFrameY(frame);
		int frameWidth = sprite.getFrameWidth(frame);
		int frameHeight = sprite.getFrameHeight(frame);

		// Flipped frames mirror their offset around the anchor, so bounds tests use the mirrored
		// box.
		if ((tileFlags & 1) != 0)
		{
			frameXOffset = -frameXOffset - frameWidth;
		}

		if ((tileFlags & 2) != 0)
		{
			frameYOffset = -frameYOffset - frameHeight;
		}

		// Converts the sprite's Y the same way setScroll converts scroll Y, so bottom-up layers
		// compare like with like.
		int align_dy = alignedOffset(idx, spriteY);

		int xScroll = state[13];
		int yScroll = state[14];

		int xStart = xScroll;
		int yStart = yScroll;
		int tileW = geometry[2];
		int tileH = geometry[5];

		// Positive remainder rounds scroll down to a tile edge: scroll -5 with 16-pixel tiles
		// gives 11 and a start of -16.
		int xOff = xStart % tileW;
		int yOff = yStart % tileH;

		if (xOff < 0)
		{
			xOff = tileW + xOff;
		}

		if (yOff < 0)
		{
			yOff = tileH + yOff;
		}

		xStart -= xOff;
		yStart -= yOff;


		// Sprite position relative to that tile-aligned start, which matches the buffer's first
		// cached tile.
		int xPos = spriteX - xStart;
		int yPos = align_dy - yStart;

		// Wrapping layers bring a negative start into 0..state[7] - 1 before the buffer position
		// is taken.
		if (getFlag(idx, 273))
		{
			if (xStart < 0)
			{
				xStart = state[7] + xStart % state[7];
			}
		}

		if (getFlag(idx, 290))
		{
			if (yStart < 0)
			{
				yStart = state[8] + yStart % state[8];
			}
		}

		// boundary_xStart is where the view's first column sits in the buffer; boundary_width is
		// the pixels left before the buffer wraps.
		int boundary_xStart = xStart % state[7];
		int boundary_yStart = yStart % state[8];

		int boundary_width = state[7] - boundary_xStart;
		int boundary_height = state[8] - boundary_yStart;

		Graphics g = layerGraphics[idx][0];

		int rx = 0;

		int ry = 0;

		// The buffer's clip is saved and restored before every draw below, since clipRect only
		// narrows it.
		int clip_x = g.getClipX();

		int clip_y = g.getClipY();

		int clip_width = g.getClipWidth();

		int clip_height = g.getClipHeight();

		for (int idx2 = dirtyCount; --idx2 >= 0; )
		{
			dirtyRect = dirtyRects[idx][idx2];
			// The rect's buffer position is turned into view-relative coordinates; a rect left of
			// the start point lies past the wrap, so a buffer width is added.
			rx = dirtyRect[0] - boundary_xStart;

			// find which panel it is on	
			if (dirtyRect[0] < boundary_xStart)
			{
				rx += state[7];
			}

			// Rects that miss the frame's box on either axis are skipped.
			if (xPos + frameXOffset < rx + dirtyRect[2])
			{
				if (xPos + frameXOffset + frameWidth < rx)
				{
					continue;
				}
			}
			else
			{
				continue;
			}

			ry = dirtyRect[1] - boundary_yStart;

			// find which panel it is on	
			if (dirtyRect[1] < boundary_yStart)
			{
				ry += state[8];
			}

			if (yPos + frameYOffset < ry + dirtyRect[3])
			{
				if (yPos + frameYOffset + frameHeight < ry)
				{
					continue;
				}
			}
			else
			{
				continue;
			}

			// panels before the horizontal wrap point	
			if (xPos + frameXOffset < boundary_width)
			{
				// Up to four copies are drawn, one per panel the frame crosses, each clipped to
				// that panel and to the dirty rect.
				if (yPos + frameYOffset < boundary_height)
				{
					g.setClip(clip_x, clip_y,
						clip_width, clip_height);

					g.clipRect(boundary_xStart,
						boundary_yStart, boundary_width,
						boundary_height);

					g.clipRect(dirtyRect[0], dirtyRect[1],
						dirtyRect[2], dirtyRect[3]);

					sprite.drawFrameFlipped(g, frame,
						boundary_xStart + xPos,
						boundary_yStart + yPos, tileFlags);
				}

				// Frames reaching past the buffer's bottom also draw from y 0, shifted up by
				// boundary_height.
				if (yPos + frameYOffset + frameHeight
					>= boundary_height)
				{
					if (boundary_yStart != 0)
					{
						g.setClip(clip_x, clip_y,
							clip_width, clip_height);

						g.clipRect(boundary_xStart,
							0, boundary_width,
							boundary_yStart);

						g.clipRect(dirtyRect[0], dirtyRect[1],
							dirtyRect[2], dirtyRect[3]);

						sprite.drawFrameFlipped(g, frame,
							boundary_xStart + xPos,
							yPos - boundary_height, tileFlags);
					}
				}
			}

			// panels past the horizontal wrap point	
			if (xPos + frameXOffset + frameWidth >= boundary_width)
			{
				// With boundary_xStart 0 there is no wrapped column panel to draw into.
				if (boundary_xStart != 0)
				{
					if (yPos + frameYOffset < boundary_height)
					{
						g.setClip(clip_x, clip_y,
							clip_width, clip_height);

						g.clipRect(0, boundary_yStart,
							boundary_xStart, boundary_height);

						g.clipRect(dirtyRect[0], dirtyRect[1],
							dirtyRect[2], dirtyRect[3]);

						sprite.drawFrameFlipped(g, frame,
							xPos - boundary_width,
							boundary_yStart + yPos, tileFlags);
					}

					if (yPos + frameYOffset + frameHeight
						>= boundary_height)
					{
						if (boundary_yStart != 0)
						{
							g.setClip(clip_x, clip_y,
								clip_width, clip_height);

							g.clipRect(0, 0, boundary_xStart,
								boundary_yStart);

							g.clipRect(dirtyRect[0], dirtyRect[1],
								dirtyRect[2], dirtyRect[3]);

							sprite.drawFrameFlipped(g, frame,
								xPos - boundary_width,
								yPos - boundary_height, tileFlags);
						}
					}
				}
			}
		}

		// Leaves the buffer Graphics with the clip it had on entry.
		g.setClip(clip_x, clip_y, clip_width, clip_height);
	}

	/**
	 * Bottom-up layers (flag 8) count Y from the map's bottom: map 480 pixels, screen 240 and y 0
	 * give 240.
	 */
	private static final int alignedOffset(int layerIndex, int requestedY)
	{
		if (getFlag(layerIndex, 8))
		{
			return layerState[layerIndex][6] - geometry[1] - requestedY;
		}
		else
		{
			return requestedY;
		}
	}

	/**
	 * Always sets layer 0. Clamped axes keep the view inside the map: map 640, screen 320 allows
	 * scroll 0..319.
	 */
	static final void setScroll(int layerIndex, int x, int y)
	{
		layerIndex = 0;
		layerState[layerIndex][13] = x;
		layerState[layerIndex][14] = alignedOffset(layerIndex, y);

		if (getFlag(layerIndex, 16))
		{
			if (layerState[layerIndex][13] < 0)
			{
				layerState[layerIndex][13] = 0;
			}
			else if (layerState[layerIndex][13] + geometry[0] >= layerState[layerIndex][5])
			{
				layerState[layerIndex][13] = layerState[layerIndex][5] - geometry[0] - 1;
			}
		}

		if (getFlag(layerIndex, 32))
		{
			if (layerState[layerIndex][14] < 0)
			{
				layerState[layerIndex][14] = 0;
			}
			else if (layerState[layerIndex][14] + geometry[1] >= layerState[layerIndex][6])
			{
				layerState[layerIndex][14] = layerState[layerIndex][6] - geometry[1] - 1;
			}
		}
	}

	/**
	 * Returns layer 0's buffer image, or null before createLayer has made one.
	 */
	static final Image getLayerImage(int layerIndex)
	{
		layerIndex = 0;
		return layerImages[layerIndex][0];
	}

	/**
	 * Marks the buffer as holding no tiles; for a view starting at tile 0 or later the next paint
	 * redraws it whole.
	 */
	static void clearBounds(int layerIndex)
	{
		if (!initialized)
		{
			return;
		}

		layerIndex = 0;
		layerState[layerIndex][9] = -1;
		layerState[layerIndex][10] = -1;
		layerState[layerIndex][11] = -1;
		layerState[layerIndex][12] = -1;
	}

	/**
	 * Redraws into layer 0's buffer the tiles under a pixel rectangle of the map, but only the
	 * part inside the range the buffer holds.
	 */
	static void invalidateRegion(int layerIndex, int x, int y, int width, int height)
	{
		layerIndex = 0;

		if (!getFlag(layerIndex, 4))
		{
			return;
		}

		// With no room left for the four rects a redraw may record, the whole buffer is redrawn on
		// the next paint instead, as the update does after 20 queued changes.
		if (dirtyCount + 4 > dirtyRects[layerIndex].length)
		{
			clearBounds(layerIndex);
			return;
		}

		int[] state = layerState[layerIndex];

		int xStart = state[9] * geometry[2];
		int yStart = state[10] * geometry[5];
		int xEnd = xStart + state[7];
		int yEnd = yStart + state[8];

		// Pixel bounds of the held range are tested first, so rectangles wholly outside it cost
		// nothing.
		if (y + height <= yStart || yEnd <= y)
		{
			return;
		}
		else if (x + width <= xStart || xEnd <= x)
		{
			return;
		}

		int xStart2 = x;
		int yStart2 = y;

		// Same shift-then-divide rounding as paintLayers uses for negative scroll.
		if (x < 0)
		{
			xStart2 -= geometry[2];
		}

		if (y < 0)
		{
			yStart2 -= geometry[5];
		}

		// Inclusive tile bounds: x 20 and width 10 with 16-pixel tiles give columns 1..1, one
		// column.
		xStart = xStart2 / geometry[2];
		yStart = yStart2 / geometry[5];
		xEnd = (xStart2 + width - 1) / geometry[2];
		yEnd = (yStart2 + height - 1) / geometry[5];

		// Clipping to the held range keeps the redraw inside buffer positions that show current
		// tiles.
		if (xStart < state[9])
		{
			xStart = state[9];
		}

		if (yStart < state[10])
		{
			yStart = state[10];
		}

		if (xEnd > state[11])
		{
			xEnd = state[11];
		}

		if (yEnd > state[12])
		{
			yEnd = state[12];
		}

		// Differences are inclusive counts minus one, as drawLayerRegion expects; this draw also
		// records dirty rects.
		drawLayerRegion(layerGraphics[layerIndex][0], layerIndex, xStart, yStart, xEnd - xStart, yEnd - yStart, 0, 0);
	}

	/**
	 * Masks to 0..255 so indices above 127 stay positive.
	 */
	private static final int readByte(int layerIndex, int dataIndex, int offset)
	{
		return layerData[layerIndex][dataIndex][offset] & 0xff;
	}

	/** Drops every layer, its data and the buffer image; init must run before the next use. */
	static void unload()
	{
		// Also drops cachedImages, so the next createLayer builds a new buffer image.
		initialized = false;

		geometry = null;
		layerState = null;
		layerData = null;
		layerImages = null;
		cachedImages = null;
		layerGraphics = null;
		layerSources = null;
		dirtyRects = null;
		dirtyCount = 0;
		prevDirtyCount = 0;
	}

	// Frame-change detection

	public static boolean hasDirtyRects()
	{
		if (dirtyCount != 0)
		{
			return true;
		}
		return false;
	}

	/** Records the current dirty-rect count; the first call after init is skipped. */
	public static void markFrame()
	{
		// Skipping once after init keeps the first frame from taking its count as the baseline.
		if (justInitialized) { justInitialized = false; return; }
		prevDirtyCount = dirtyCount;
	}

	/** True when the dirty-rect count is non-zero and unchanged since the last markFrame. */
	public static boolean isStable()
	{
		return prevDirtyCount == dirtyCount && prevDirtyCount != 0;
	}
}
