/**
 * Holds one map unit of kind 3, which runs a timed phase sequence and draws one sprite, or kind 4,
 * a static unit built from two animated parts; spawn and loadFromData put each unit into
 * BattleScreen.units at the slot they return. Positions pass through BattleScreen's shared scratch
 * fields: placeAt and registerArea leave pixel results in mouseX/mouseY, and chooseMove leaves a
 * tile in deltaX2/deltaY2, so each result must be read before the next call that writes those
 * fields. Each frame, advance moves the phase clock, layout refreshes part positions and the sort
 * key, and updateState or render draws. isHovered combines two hit tests that share the static
 * tempRect and compare it with the cursor point.
 */
final class Unit {
    public byte kind;
    public int variant;
    public int slot;
    public int layer;
    public int gridX;
    public int gridY;
    public int screenX;
    public int screenY;
    public int width = 1;
    public int height = 1;
    Board[] parts = null;
    boolean multiPart;
    public byte priority = 1;
    public int flags;
    /**
     * 1 makes placeAt centre the unit on its whole footprint through registerArea; any other value
     * snaps it to a single tile. The grid constructor sets 1 for both kinds, and saved units take
     * the stored value.
     */
    private int mode = -1;
    /**
     * Shared scratch rectangle (left, top, right, bottom) for every unit; collidesWithPart and
     * collidesWithFrame overwrite it, so its contents hold only until the next hit test of any
     * unit.
     */
    private static int[] tempRect = new int[4];
    private int animState;
    int selection;
    /**
     * Row of BattleScreen.unitTable used for step times and frame choice. Kind 3 units start at
     * -1, so setLevel must run before getStepDuration or any other table lookup by level.
     */
    int level;
    private int firstStepTime;
    private int secondStepTime;
    /**
     * Step of the phase sequence, 0 to 6, moved only by advancePhase for variant 5; getFrameIndex
     * and setStateFromKey read it.
     */
    int phase;
    /**
     * For variant 5 this mirrors the phase through setStateFromKey, and advancePhase sets 7 or 8
     * for variants 3 and 6 after long idling. Variant 5 units below state 3 are neither drawn nor
     * advanced.
     */
    byte state;
    /**
     * Time added up by advancePhase only while state is 3.
     */
    public int accumulated = 0;
    /**
     * When set, phases 4 and 5 receive half of each frame's time and getStepDuration doubles;
     * advance clears it once state reaches 6.
     */
    boolean doubleSpeed = false;
    private int speedScale;
    /**
     * Time counter compared with the step times in advancePhase for variant 5, or with the 90000
     * and 180000 thresholds for variants other than 4 and 5.
     */
    long elapsed;
    /**
     * advancePhase counts this up only while it is above 0 and drops it back to 0 once it passes
     * 60000.
     */
    long idleTime;
    private boolean frozen = false;
    private int pendingIndex = -1;
    /**
     * Draw-order key from computeSortKey; it is -1 until computed, and kind 4 units never compute
     * one.
     */
    public int sortKey = -1;
    public int group = -1;
    private int savedGridX = -1;
    private int savedGridY = -1;
    private int targetX = -1;
    private short[] extraData = null;
    private int targetY = -1;
    private int spawnX = -1;
    private int spawnY = -1;
    private int lastX = -1;
    private int lastY = -1;

    /**
     * Builds a unit from grid coordinates. Kind 3 takes its size from the variant, centres on its
     * footprint through registerArea, and builds part 0 from icons[4] before the sort key, because
     * computeSortKey positions that part. Kind 4 variant 0 gets two parts from icons[9]; other
     * kind 4 variants keep parts null, which layoutParts and render check for. Other kinds leave
     * every field at its default.
     */
    private Unit(byte kind, int variant, int slot, int layer, int gridX, int gridY) {
        switch (kind) {
            case 3:
                this.idleTime = 0L;
                this.kind = kind;
                this.variant = variant;
                this.slot = slot;
                this.layer = layer;
                this.gridX = gridX;
                this.gridY = gridY;
                this.width = widthFor(this.variant);
                this.height = heightFor(this.variant);
                this.mode = 1;
                // registerArea reads gridX, gridY, width and height, so it must follow their
                // assignment; its result is read from mouseX/mouseY on the next two lines.
                this.registerArea();
                this.screenX = BattleScreen.mouseX;
                this.screenY = BattleScreen.mouseY;
                this.level = -1;
                this.firstStepTime = -1;
                this.secondStepTime = -1;
                this.elapsed = 0L;
                this.accumulated = 0;
                this.state = -1;
                this.phase = 0;
                // Four part slots are made but only part 0 is filled; the loops over parts skip
                // the null ones.
                this.parts = new Board[4];
                this.setPart(BattleScreen.icons[4], 0);
                this.setPartPosition(0, 1, -1);
                // computeSortKey also positions part 0, so it must come after setPart.
                this.computeSortKey();
                return;
            case 4:
                this.kind = kind;
                this.variant = variant;
                this.slot = slot;
                this.layer = layer;
                this.gridX = gridX;
                this.gridY = gridY;
                this.width = widthFor(variant);
                this.height = heightFor(variant);
                this.mode = 1;
                this.selection = -1;
                this.multiPart = true;
                this.animState = -1;
                switch (this.variant) {
                    case 0:
                        this.parts = new Board[3];
                        this.setPart(BattleScreen.icons[9], 0);
                        this.setPart(BattleScreen.icons[9], 1);
                        this.setPartPosition(0, 0, -1);
                        break;
                    default:
                        break;
                }
                // The pixel position of the tile is read from mouseX/mouseY right after this call,
                // so nothing that writes those fields may run in between.
                BattleScreen.setTileCoordsNext(this.gridX, this.gridY);
                this.screenX = BattleScreen.mouseX;
                this.screenY = BattleScreen.mouseY;
                BattleScreen.markUnitTiles(this);
                this.layoutParts();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a unit from a saved record whose x loadFromData has already adjusted. Slot, x, y,
     * layer, kind and variant come from indexes 1, 2, 3, 5, 6 and 7; kind 3 keeps width, height
     * and mode at 12 to 14 and kind 4 at 13 to 15. The grid position is not stored: placeAt
     * derives it from the pixel position.
     */
    private Unit(short[] data) {
        switch (data[6]) {
            case 3:
                this.idleTime = 0L;
                this.kind = (byte)data[6];
                this.variant = data[7];
                this.slot = data[1];
                this.layer = data[5];
                this.screenX = data[2];
                this.screenY = data[3];
                this.width = data[12];
                this.height = data[13];
                this.mode = data[14];
                this.level = -1;
                this.firstStepTime = -1;
                this.secondStepTime = -1;
                this.elapsed = 0L;
                this.accumulated = 0;
                this.state = -1;
                this.phase = 0;
                this.parts = new Board[4];
                this.setPart(BattleScreen.icons[4], 0);
                this.setPartPosition(0, 1, -1);
                // placeAt rewrites gridX/gridY from the saved pixel position and then snaps
                // screenX/screenY to the projected position, so a stored position a few pixels off
                // still lands on its tile.
                this.placeAt(this.screenX, this.screenY);
                this.multiPart = true;
                // Uses the grid position placeAt just computed, so it must come after it.
                BattleScreen.fillSquare(this.gridX, this.gridY, this.slot);
                this.computeSortKey();
                return;
            case 4:
                this.kind = (byte)data[6];
                this.variant = data[7];
                this.slot = data[1];
                this.layer = data[5];
                this.screenX = data[2];
                this.screenY = data[3];
                this.width = data[13];
                this.height = data[14];
                this.mode = data[15];
                this.selection = -1;
                this.initStatic();
                break;
            default:
                break;
        }
    }

    /**
     * Draws kind 3 units straight to GameCanvas.graphics at camera-relative coordinates, 12 pixels
     * lower, and steps the kind 4 parts that have not finished. Variant 5 units below state 3 are
     * skipped entirely.
     */
    public final void updateState() {
        switch (this.kind) {
            case 3: {
                if (this.state < 3 && this.variant == 5) {
                    break;
                }
                int spriteIndex = BattleScreen.spriteTypeIndex(this);
                int frame = this.getFrameIndex(this.phase);
                // The frame is chosen from the current phase before setStateFromKey brings the
                // state in line with that same phase.
                this.setStateFromKey(this.phase);
                if (frame >= 0 && spriteIndex >= 0) {
                    // Part 0's value decides whether the shared icon is switched to setting 1 or
                    // 0; the setting is left on the icon after drawing.
                    if (this.parts[0].getValue() == 1) {
                        BattleScreen.icons[spriteIndex].setFrame(1);
                    } else {
                        BattleScreen.icons[spriteIndex].setFrame(0);
                    }

                    // A negative frame or sprite index skips the draw; getFrameIndex returns -1
                    // for phases it does not map.
                    BattleScreen.icons[spriteIndex].drawFrame(GameCanvas.graphics, frame, this.screenX - BattleScreen.cameraX, this.screenY - BattleScreen.cameraY + 12, 0);
                }
                break;
            }
            case 4: {
                for (int index = 0; this.parts != null && index < this.parts.length; ++index) {
                    if (this.parts[index] != null && !this.parts[index].isDone()) {
                        this.parts[index].advance();
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Chooses the sprite and frame as updateState does, but draws through DeviceFlags.drawSprite
     * with world coordinates and no 12-pixel shift. Kind 4 draws nothing here.
     */
    public final void render() {
        if (this.parts == null) {
            return;
        }
        switch (this.kind) {
            case 3: {
                if (this.state < 3 && this.variant == 5) {
                    break;
                }
                int spriteIndex = BattleScreen.spriteTypeIndex(this);
                int frame = this.getFrameIndex(this.phase);
                this.setStateFromKey(this.phase);
                if (frame >= 0 && spriteIndex >= 0) {
                    if (this.parts[0].getValue() == 1) {
                        BattleScreen.icons[spriteIndex].setFrame(1);
                    } else {
                        BattleScreen.icons[spriteIndex].setFrame(0);
                    }

                    // Variant 4 replaces the 0/1 choice above with the level as the icon setting.
                    if (this.variant == 4) {
                        BattleScreen.icons[spriteIndex].setFrame(this.level);
                    }

                    DeviceFlags.drawSprite(0, BattleScreen.icons[spriteIndex], frame, this.screenX, this.screenY, 0);
                }
                break;
            }
            case 4:
                return;
            default:
                break;
        }
    }

    /**
     * Only kind 3 advances. Nothing happens while BattleScreen.cameraMoved is set, while flag bit
     * 0 is set, or for variant 5 before state 3. A change of phase or state reports the slot and
     * the previous phase to BattleScreen.updateSprite.
     */
    public final void advance() {
        switch (this.kind) {
            case 3:
                if (!BattleScreen.cameraMoved && !this.isFlagged() && (this.state >= 3 || this.variant != 5)) {
                    int oldPhase = this.phase;
                    byte oldState = this.state;
                    this.advancePhase();
                    if (oldPhase != this.phase || oldState != this.state) {
                        BattleScreen.updateSprite(this.slot, oldPhase);
                    }

                    if (this.state == 6) {
                        // Reaching state 6 ends double speed, so from then on getStepDuration
                        // returns the plain table value.
                        this.doubleSpeed = false;
                    }
                }
                break;
            case 4:
                return;
            default:
                break;
        }
    }

    public final void layout() {
        switch (this.kind) {
            case 3:
                this.computeSortKey();
                break;
            case 4:
                this.layoutParts();
                return;
            default:
                break;
        }
    }

    /**
     * True only when the cursor point lies in the bounding box of part 0's current glyph and also
     * in one of that frame's part rectangles; the rectangle test runs only when the box test
     * passes.
     */
    public final boolean isHovered() {
        switch (this.kind) {
            case 3:
                return collidesWithPart(this.parts[0]) && this.collidesWithFrame(this.parts[0]);
            case 4:
                return collidesWithPart(this.parts[0]) && this.collidesWithFrame(this.parts[0]);
            default:
                return false;
        }
    }

    /**
     * Only kind 4 moves; other kinds ignore the call. Only the position fields change:
     * markUnitTiles and layoutParts are not called, and layout repositions the parts.
     */
    public final void setPosition(int gridX, int gridY) {
        switch (this.kind) {
            case 4:
                this.gridX = gridX;
                this.gridY = gridY;
                BattleScreen.setTileCoordsNext(gridX, gridY);
                this.screenX = BattleScreen.mouseX;
                this.screenY = BattleScreen.mouseY;
                break;
            default:
                break;
        }

    }

    /**
     * Creates a unit from a saved record and returns its slot. Variant 0 always takes slot 0,
     * replacing any unit there, and other variants take the slot from findFreeSpriteSlot. The
     * record is changed in place: index 2 is shifted by the diagonal offset for the record's size
     * and mode plus one tileWidth, and index 1 becomes the slot, so the constructor's slot always
     * matches the array index.
     */
    public static int loadFromData(short[] data) {
        int slot;
        if (data[7] == 0) {
            slot = 0;
        } else {
            slot = BattleScreen.findFreeSpriteSlot();
        }

        if (data[6] == 3) {
            // Kind 3 records keep width, height and mode at 12 to 14 and other kinds at 13 to 15,
            // matching what the constructor reads.
            data[2] = (short)(data[2] - BattleScreen.tileIfOnDiagonal(data[12], data[13], data[14]) + BattleScreen.tileWidth);
        } else {
            data[2] = (short)(data[2] - BattleScreen.tileIfOnDiagonal(data[13], data[14], data[15]) + BattleScreen.tileWidth);
        }

        data[1] = (short)slot;
        BattleScreen.units[slot] = new Unit(data);
        // Every unit made here or in spawn gets group 0 after construction.
        BattleScreen.units[slot].group = 0;
        return slot;
    }

    /**
     * Creates a unit from grid coordinates and returns its slot; variant 0 takes slot 0 as in
     * loadFromData. Kind 3 units are marked on the map after construction because fillArea and
     * fillSquare need the grid position the constructor set: variant 5 fills one square, and other
     * variants fill an area with BattleScreen.moveCost.
     */
    public static int spawn(byte kind, int variant, int requestedSlot, int gridX, int gridY) {
        int slot;
        if (variant == 0) {
            slot = 0;
        } else {
            slot = BattleScreen.findFreeSpriteSlot();
        }

        BattleScreen.units[slot] = new Unit(kind, variant, slot, 0, gridX, gridY);
        BattleScreen.units[slot].group = 0;
        if (kind == 3) {
            BattleScreen.units[slot].multiPart = true;
            if (variant != 5) {
                BattleScreen.fillArea(BattleScreen.units[slot].gridX, BattleScreen.units[slot].gridY, slot, BattleScreen.moveCost);
            } else {
                BattleScreen.fillSquare(BattleScreen.units[slot].gridX, BattleScreen.units[slot].gridY, slot);
            }
        }

        return slot;
    }

    private void setPart(Font font, int index) {
        this.parts[index] = new Board();
        this.parts[index].setFont(font);
    }

    public final void setPartPosition(int index, int animation, int mode) {
        this.parts[0].setAnimation(animation, mode);
    }

    public final int getPartIndex(int index) {
        return this.parts[0].getFrameIndex();
    }

    /**
     * Kind 3 pins part 0's value to the last frame of icons[4]. Other kinds move each part into
     * the upper half of its font's frames: with 6 frames, value 1 becomes 4 and values 3 to 5
     * stay; a negative value counts as 0. wrapParts maps such values back.
     */
    public final void clampToBounds() {
        if (this.kind == 3) {
            this.parts[0].setValue(BattleScreen.icons[4].frameCount() - 1);
        } else if (this.parts != null) {
            for (int index = 0; index < this.parts.length; ++index) {
                if (this.parts[index] != null) {
                    int frameCount = this.parts[index].getFont().frameCount();
                    int value;
                    if ((value = this.parts[index].getValue()) < 0) {
                        value = 0;
                    }

                    if (value < frameCount / 2) {
                        this.parts[index].setValue(value + frameCount / 2);
                    }
                }
            }
        }

    }

    /**
     * Folds each part's value into the lower half of its font's frames: with 6 frames, 4 becomes 1
     * and 5 becomes 2. Fonts with fewer than 2 frames get 0, which also keeps the modulo from
     * using a frameCount / 2 of 0.
     */
    public final void wrapParts() {
        if (this.parts != null) {
            for (int index = 0; index < this.parts.length; ++index) {
                if (this.parts[index] != null) {
                    int frameCount;
                    if ((frameCount = this.parts[index].getFont().frameCount()) < 2) {
                        this.parts[index].setValue(0);
                    } else {
                        int value;
                        if ((value = this.parts[index].getValue()) < 0) {
                            value = 0;
                        }

                        this.parts[index].setValue(value % (frameCount / 2));
                    }
                }
            }
        }

    }

    public final void setAllParts(int counter) {
        if (this.parts != null) {
            for (int index = 0; index < this.parts.length; ++index) {
                if (this.parts[index] != null) {
                    this.parts[index].setCounter(counter);
                }
            }
        }

    }

    public final void setPriority(byte priority) {
        this.priority = priority;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void dispose() {
    }

    /**
     * Only bit 0 changes and the other bits of flags are kept; advance skips a unit while this bit
     * is set.
     */
    public final void setFlag(boolean flagged) {
        this.flags = flagged ? this.flags | 1 : this.flags & ~1;
    }

    public final boolean isFlagged() {
        return (this.flags & 1) != 0;
    }

    /**
     * Turns a pixel position into a grid position through computeDelta, stores it, then snaps the
     * screen position to the projected point. Mode 1 centres on the whole footprint, which needs
     * gridX/gridY stored first because registerArea reads them; other modes use the single tile.
     */
    private void placeAt(int x, int y) {
        BattleScreen.computeDelta(x, y);
        int tileX = BattleScreen.deltaX2;
        int tileY = BattleScreen.deltaY2;
        this.gridX = tileX;
        this.gridY = tileY;
        if (this.mode == 1) {
            this.registerArea();
        } else {
            BattleScreen.setTileCoords(tileX, tileY);
        }

        this.screenX = BattleScreen.mouseX;
        this.screenY = BattleScreen.mouseY;
    }

    /**
     * The anchor is the midpoint of the extents computeLine leaves in BattleScreen: for lineStartX
     * 100 and lineEndX 140 the x is 120. Integer division drops the half pixel of an odd sum.
     */
    public final void registerArea() {
        BattleScreen.computeLine(this.gridX, this.gridY, this.width, this.height);
        BattleScreen.mouseX = (BattleScreen.lineStartX + BattleScreen.lineEndX) / 2;
        BattleScreen.mouseY = (BattleScreen.lineMinY + BattleScreen.lineMaxY) / 2;
    }

    /**
     * Leaves the tile a unit should move to in BattleScreen.deltaX2/deltaY2. Action 19 searches
     * the ring around the footprint, starting from the unit's own tile, which remains when nothing
     * is free. A tile counts as free when countAt(..., 1) is at most 1 or when units[0] stands on
     * it. Actions below 9 try four fixed neighbours and leave deltaX2/deltaY2 untouched when none
     * is free.
     */
    public final void chooseMove(int action) {
        if (action == 19) {
            BattleScreen.deltaX2 = this.gridX;
            BattleScreen.deltaY2 = this.gridY;
            // row below the unit, scanned right to left
            if (this.gridY + this.height < BattleScreen.mapSize - 1) {
                // This row is tried only when it lies inside the map, one short of mapSize.
                int row = this.gridY + this.height;
                // Covers width + 2 columns so both lower corners are included: for gridX 5 and
                // width 2 the scan runs 7, 6, 5, 4.
                for (int col = this.gridX + this.width; col >= this.gridX - 1; --col) {
                    boolean leaderHere = BattleScreen.units[0].gridX == col && BattleScreen.units[0].gridY == row;
                    // The bounds check guards only the countAt call; the tile of units[0] is
                    // accepted wherever it is.
                    if (leaderHere || col >= 0 && col < BattleScreen.mapSize && BattleScreen.countAt(col, row, 1) <= 1) {
                        BattleScreen.deltaX2 = col;
                        BattleScreen.deltaY2 = row;
                        return;
                    }
                }
            }

            // columns right and left of the unit, scanned bottom to top
            int row = this.gridY + this.height - 1;
            // Rows run from the footprint's bottom row up to the row above it, so the upper
            // corners are tested here; each row tries the right column before the left.
            while (row >= this.gridY - 1) {
                int rightCol = this.gridX + this.width;
                boolean leaderRight = BattleScreen.units[0].gridX == rightCol && BattleScreen.units[0].gridY == row;
                if (leaderRight || rightCol < BattleScreen.mapSize && row >= 0 && BattleScreen.countAt(rightCol, row, 1) <= 1) {
                    BattleScreen.deltaX2 = rightCol;
                    BattleScreen.deltaY2 = row;
                    return;
                }

                int leftCol = this.gridX - 1;
                boolean leaderLeft = BattleScreen.units[0].gridX == leftCol && BattleScreen.units[0].gridY == row;
                if (leaderLeft || leftCol >= 0 && row >= 0 && BattleScreen.countAt(leftCol, row, 1) <= 1) {
                    BattleScreen.deltaX2 = leftCol;
                    BattleScreen.deltaY2 = row;
                    return;
                }

                --row;
            }

            // row above the unit, scanned right to left
            int topRow = this.gridY - 1;
            if (topRow >= 0) {
                // Only the unit's own columns, because the side pass has already tested both upper
                // corners.
                for (int col = this.gridX + this.width - 1; col >= this.gridX; --col) {
                    boolean leaderHere = BattleScreen.units[0].gridX == col && BattleScreen.units[0].gridY == topRow;
                    if (leaderHere || BattleScreen.countAt(col, topRow, 1) <= 1) {
                        BattleScreen.deltaX2 = col;
                        BattleScreen.deltaY2 = topRow;
                        return;
                    }
                }
            }
        } else if (action < 9) {
            // Fixed order: right of the bottom-right tile, below, above, then left; only the first
            // free tile is taken.
            if (this.gridX + this.width < BattleScreen.mapSize - 1 && BattleScreen.countAt(this.gridX + this.width, this.gridY + this.height - 1, 1) <= 1) {
                BattleScreen.deltaX2 = this.gridX + this.width;
                BattleScreen.deltaY2 = this.gridY + this.height - 1;
            } else if (this.gridY + this.height < BattleScreen.mapSize - 1 && BattleScreen.countAt(this.gridX, this.gridY + this.height, 1) <= 1) {
                BattleScreen.deltaX2 = this.gridX + this.width - 1;
                BattleScreen.deltaY2 = this.gridY + this.height;
            } else if (this.gridY >= 1 && BattleScreen.countAt(this.gridX, this.gridY - 1, 1) <= 1) {
                BattleScreen.deltaX2 = this.gridX + this.width - 1;
                BattleScreen.deltaY2 = this.gridY - 1;
            } else if (this.gridX >= 1 && BattleScreen.countAt(this.gridX - 1, this.gridY, 1) <= 1) {
                BattleScreen.deltaX2 = this.gridX - 1;
                BattleScreen.deltaY2 = this.gridY + this.height - 1;
            }
        } else if (action == 9) {
            // Action 9 goes three rows up for variant 0 and three rows down for other variants;
            // any other action above 9, except 19, goes two rows up. No bounds or free-tile check
            // is made for these.
            if (this.variant == 0) {
                BattleScreen.deltaX2 = this.gridX;
                BattleScreen.deltaY2 = this.gridY - 3;
            } else {
                BattleScreen.deltaX2 = this.gridX;
                BattleScreen.deltaY2 = this.gridY + 3;
            }
        } else {
            BattleScreen.deltaX2 = this.gridX;
            BattleScreen.deltaY2 = this.gridY - 2;
        }

    }

    /**
     * Builds the world-space bounding box of the part's current glyph in tempRect, following the
     * glyph's mirror bits, and tests it against the cursor point. A part whose frame or offset is
     * -1 never collides.
     */
    private boolean collidesWithPart(Board part) {
        Font font = part.getFont();
        int frame = part.getFrameIndex();
        int offset = part.getFrameOffset();
        int[] rect;
        if (frame != -1 && offset != -1) {
            // glyphStart gives the frame's first glyph entry and offset picks one within it; the &
            // 255 reads the stored byte as 0 to 255.
            int index = font.glyphStart[frame] + offset;
            int glyph = font.glyphIndex[index] & 255;
            byte glyphFlags = font.glyphFlags[index];
            int glyphWidth = font.glyphWidth(glyph);
            int glyphHeight = font.glyphHeight(glyph);
            int glyphOffsetX = font.glyphOffsetX(glyph);
            int glyphOffsetY = font.glyphOffsetY(glyph);
            int offsetX = font.offsetX(index);
            int offsetY = font.offsetY(index);
            // bit 1 mirrors horizontally, bit 2 vertically
            if ((glyphFlags & 1) != 0) {
                // Mirroring reflects the glyph around the unit's x. With glyphOffsetX 2, width 10,
                // offsetX 0 and screenX 100, the left edge is 102 normally and 88 mirrored, and
                // the width stays 10.
                tempRect[0] = -glyphOffsetX - glyphWidth - offsetX + this.screenX;
            } else {
                tempRect[0] = glyphOffsetX + offsetX + this.screenX;
            }

            if ((glyphFlags & 2) != 0) {
                tempRect[1] = -glyphOffsetY - glyphHeight - offsetY + this.screenY;
            } else {
                tempRect[1] = glyphOffsetY + offsetY + this.screenY;
            }

            tempRect[2] = tempRect[0] + glyphWidth;
            tempRect[3] = tempRect[1] + glyphHeight;
            rect = tempRect;
        } else {
            rect = null;
        }
        return rect != null && isInView(rect);
    }

    /**
     * Tests whether the probe point lies inside rect once the camera offset is added; all four
     * edges are inclusive. The point is cursorX2/cursorY3 when key 16416 is pressed or released,
     * and (0,0) otherwise.
     */
    private static boolean isInView(int[] rect) {
        int cursorX = 0;
        int cursorY = 0;
        if (BattleScreen.isKeyPressed(16416)) {
            cursorX = BattleScreen.cursorX2;
            cursorY = BattleScreen.cursorY3;
        } else if (BattleScreen.isKeyReleased(16416)) {
            cursorX = BattleScreen.cursorX2;
            cursorY = BattleScreen.cursorY3;
        }

        return rect[0] <= cursorX + BattleScreen.cameraX && rect[2] >= cursorX + BattleScreen.cameraX && rect[1] <= cursorY + BattleScreen.cameraY && rect[3] >= cursorY + BattleScreen.cameraY;
    }

    /**
     * Tests each part rectangle the font holds for the frame, turned by the frame's rotation code
     * and moved to the unit's screen position plus the anchor. Returns true at the first rectangle
     * that holds the cursor point, and false when the frame has no parts index or no parts.
     * BattleScreen.volumeLevels is used as scratch and overwritten.
     */
    private boolean collidesWithFrame(Board part) {
        Font font = part.getFont();
        int frame = part.getFrameIndex();
        int offset = part.getFrameOffset();
        int rotation = font.rotation(frame, offset);
        int partsIndex;
        if ((partsIndex = part.getPartsIndex()) < 0) {
            return false;
        } else {
            int partCount = font.partCount(partsIndex);
            int anchorX = font.anchorX(frame, offset);
            int anchorY = font.anchorY(frame, offset);

            for (int index = 0; index < partCount; ++index) {
                int partX = font.partX(partsIndex, index);
                int partY = font.partY(partsIndex, index);
                int partWidth = font.partWidth(partsIndex, index);
                int partHeight = font.partHeight(partsIndex, index);
                BattleScreen.volumeLevels[0] = partX;
                BattleScreen.volumeLevels[1] = partY;
                BattleScreen.volumeLevels[2] = partX + partWidth;
                BattleScreen.volumeLevels[3] = partY + partHeight;
                // Rotation 1 mirrors x, 2 mirrors y and 3 both. Negating swaps the edges so each
                // pair stays ordered: an x span of 2 to 8 mirrored becomes -8 to -2.
                if (rotation == 0) {
                    tempRect[0] = BattleScreen.volumeLevels[0];
                    tempRect[1] = BattleScreen.volumeLevels[1];
                    tempRect[2] = BattleScreen.volumeLevels[2];
                    tempRect[3] = BattleScreen.volumeLevels[3];
                } else if (rotation == 1) {
                    tempRect[0] = -BattleScreen.volumeLevels[2];
                    tempRect[2] = -BattleScreen.volumeLevels[0];
                    tempRect[1] = BattleScreen.volumeLevels[1];
                    tempRect[3] = BattleScreen.volumeLevels[3];
                } else if (rotation == 2) {
                    tempRect[1] = -BattleScreen.volumeLevels[3];
                    tempRect[3] = -BattleScreen.volumeLevels[1];
                    tempRect[0] = BattleScreen.volumeLevels[0];
                    tempRect[2] = BattleScreen.volumeLevels[2];
                } else if (rotation == 3) {
                    tempRect[0] = -BattleScreen.volumeLevels[2];
                    tempRect[2] = -BattleScreen.volumeLevels[0];
                    tempRect[1] = -BattleScreen.volumeLevels[3];
                    tempRect[3] = -BattleScreen.volumeLevels[1];
                }

                tempRect[0] += this.screenX + anchorX;
                tempRect[1] += this.screenY + anchorY;
                tempRect[2] += this.screenX + anchorX;
                tempRect[3] += this.screenY + anchorY;
                if (isInView(tempRect)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Finishes a kind 4 unit read from a saved record. It builds variant 0's two parts, then for
     * every variant snaps to the grid, marks the tiles and positions the parts. The saved screen
     * position must already be set because placeAt reads it.
     */
    public final void initStatic() {
        this.multiPart = true;
        this.animState = -1;
        switch (this.variant) {
            case 0:
                this.parts = new Board[3];
                this.setPart(BattleScreen.icons[9], 0);
                this.setPart(BattleScreen.icons[9], 1);
                this.setPartPosition(0, 0, -1);
            // Case 0 has no break, so variant 0 continues into the placement steps that every
            // variant runs.
            default:
                this.placeAt(this.screenX, this.screenY);
                BattleScreen.markUnitTiles(this);
                this.layoutParts();
        }
    }

    public final void setSelection(int selection) {
        this.selection = selection;
    }

    /**
     * Only variant 0 has parts to position. Both sit at the unit's camera-relative position, 12
     * pixels lower, the same shift updateState uses for kind 3.
     */
    private void layoutParts() {
        if (this.parts != null) {
            switch (this.variant) {
                case 0:
                    this.parts[0].setPosition(this.screenX - BattleScreen.cameraX, this.screenY - BattleScreen.cameraY + 12);
                    this.parts[1].setPosition(this.screenX - BattleScreen.cameraX, this.screenY - BattleScreen.cameraY + 12);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Facing 0 selects animation 0 on part 0, and any other value selects animation 1.
     */
    public final void setFacing(int facing) {
        if (facing == 0) {
            this.setPartPosition(0, 0, -1);
        } else {
            this.setPartPosition(0, 1, -1);
        }

    }

    /**
     * Draws BattleScreen.logoImage above part 0 when the unit has a level and is in state 4, 5, 7
     * or 8, and only when that point lies inside the canvas. The y is posY + 2 plus frameCounter %
     * 3, so it bobs by up to 2 pixels over three frames.
     */
    public final void drawOverlay() {
        if (this.level >= 0 && (this.state == 4 || this.state == 5 || this.state == 8 || this.state == 7) && this.parts[0] != null) {
            int x = this.parts[0].posX;
            int y = this.parts[0].posY - 10 + BattleScreen.frameCounter % 3 + 12;
            if (x > 0 && x < GameCanvas.getWidth() && y > 0 && y < GameCanvas.getHeight() && BattleScreen.logoImage != null) {
                GameCanvas.graphics.drawImage(BattleScreen.logoImage, x, y, 20);
            }
        }

        // The map item is drawn when sound is enabled and the state matches the difficulty: 1 or 2
        // with state 4 or 5, 3 or 4 with state 0, or 8 with state 1 while units[0].selection is 2.
        // setOffset, drawItem and flush run as one sequence.
        if (BattleScreen.soundEnabled && ((BattleScreen.difficulty == 1 || BattleScreen.difficulty == 2) && (this.state == 4 || this.state == 5) || (BattleScreen.difficulty == 3 || BattleScreen.difficulty == 4) && this.state == 0 || BattleScreen.difficulty == 8 && this.state == 1 && 2 == BattleScreen.units[0].selection)) {
            BattleScreen.map.setOffset(0, -1);
            BattleScreen.map.drawItem(this.parts[0].posX, this.parts[0].posY - 10 + 12);
            BattleScreen.map.flush();
        }

    }

    /**
     * Variant 5 only. The shared icons[4] setting is switched to part 0's value for this one draw
     * and restored afterwards, so other units that draw that icon are unaffected.
     */
    public final void drawShadow() {
        if (this.variant == 5) {
            int savedFrame = BattleScreen.icons[4].currentFrame();
            BattleScreen.icons[4].setFrame(this.parts[0].getValue());
            DeviceFlags.drawSprite(0, BattleScreen.icons[4], this.parts[0].getPartsIndex(), this.screenX, this.screenY, 0);
            BattleScreen.icons[4].setFrame(savedFrame);
        }

    }

    public final void setFirstPartValue(int value) {
        if (this.parts != null) {
            this.parts[0].setValue(value);
        }

    }

    /**
     * Places part 0 at the camera-relative position, without the 12-pixel shift layoutParts uses,
     * and derives a draw-order key from the position relative to the board origin. With relX 40
     * and relY 8, column is (40 - 16) / 8 = 3 and row is (40 + 16) / 8 = 7, giving 69997: a higher
     * row sorts later, and within a row a lower column gets the larger key. Division truncates
     * toward zero for negative values.
     */
    private void computeSortKey() {
        this.parts[0].setPosition(this.screenX - BattleScreen.cameraX, this.screenY - BattleScreen.cameraY);
        int relX = this.screenX - BattleScreen.boardLeftX;
        int relY = this.screenY - BattleScreen.boardTopY;
        // isometric diagonals: later rows draw on top
        int column = (relX - relY * 2) / 8;
        int row = (relX + relY * 2) / 8;
        this.sortKey = row * 10000 - column;
    }

    /**
     * Reads column 3 of the unit's level row and doubles it while doubleSpeed is set; level must
     * be a valid row, so setLevel has to run first.
     */
    public final int getStepDuration() {
        int duration = BattleScreen.unitTable[this.level][3];
        if (this.doubleSpeed) {
            duration <<= 1;
        }

        return duration;
    }

    final void setPhase(int phase) {
        this.phase = phase;
    }

    final void setState(byte state) {
        this.state = state;
    }

    /**
     * Column 2 of the level row, scaled by 1000, is the step time advancePhase uses for phases 0
     * to 3; levelSlowTime reads column 5 for phases 4 and up.
     */
    static int levelStepTime(int level) {
        return BattleScreen.unitTable[level][2] * 1000;
    }

    static int levelSlowTime(int level) {
        return BattleScreen.unitTable[level][5] * 1000;
    }

    /**
     * A lookup that throws leaves both step times at their previous values, -1 for a fresh kind 3
     * unit, while level and elapsed are still set.
     */
    final void setLevel(int level, int index, long elapsed) {
        this.level = level;

        try {
            this.firstStepTime = levelStepTime(level);
            this.secondStepTime = levelSlowTime(level);
        } catch (Exception e) {
        }

        this.elapsed = elapsed;
    }

    /**
     * Sets both step times and restarts elapsed at 0.
     */
    final void setTiming(int firstStepTime, int secondStepTime, int index, long time) {
        this.firstStepTime = firstStepTime;
        this.secondStepTime = secondStepTime;
        this.elapsed = 0L;
    }

    /**
     * Variant 5 only: keys 0 to 3 give state 3, and keys 4, 5 and 6 give the same state. Any other
     * key, or any other variant, leaves the state alone.
     */
    final void setStateFromKey(int key) {
        if (this.variant == 5) {
            switch (key) {
                case 0:
                case 1:
                case 2:
                case 3:
                    this.state = 3;
                    return;
                case 4:
                    this.state = 4;
                    return;
                case 5:
                    this.state = 5;
                    return;
                case 6:
                    this.state = 6;
                default:
            }
        }

    }

    public final int advanceAndGetPhase() {
        return this.advancePhase();
    }

    /**
     * Variant 4 returns -1 and changes nothing. Variant 5 runs the phase clock. Every other
     * variant only counts elapsed time toward the idle thresholds and returns the phase unchanged.
     */
    private int advancePhase() {
        if (this.variant == 4) {
            return -1;
        } else if (this.variant == 5 || this.variant == 4) {
            int phase = this.phase;
            // While soundEnabled is set, the frame time is forced to 0 for this call, so the clock
            // stands still; the saved value is put back before returning.
            int savedFrameTime = GameCanvas.frameTime;
            if (BattleScreen.soundEnabled) {
                GameCanvas.frameTime = 0;
            }

            if (this.state == 3) {
                this.accumulated += GameCanvas.frameTime;
            }

            // No time is added once phase 6 is reached. With doubleSpeed, phases 4 and 5 take half
            // of each frame's time.
            if (phase < 6) {
                if (phase > 3 && this.doubleSpeed) {
                    this.elapsed += (long)(GameCanvas.frameTime / 2);
                } else {
                    this.elapsed += (long)GameCanvas.frameTime;
                }
            }

            // Both loops carry surplus time forward. With firstStepTime 1000 and elapsed 2500 at
            // phase 0, the phase ends at 2 with 500 left, and one call can cross from the first
            // loop into the second. The step times start at -1 and must be set by setLevel or
            // setTiming before phases advance.
            while (phase < 4 && this.elapsed >= (long)this.firstStepTime) {
                ++phase;
                this.elapsed -= (long)this.firstStepTime;
            }

            while (phase >= 4 && this.elapsed >= (long)this.secondStepTime) {
                ++phase;
                this.elapsed -= (long)this.secondStepTime;
                // Phase 6 is the end of the sequence: the phase is capped there and elapsed is
                // cleared.
                if (phase >= 6) {
                    phase = 6;
                    this.elapsed = 0L;
                    BattleScreen.isBusy();
                }
            }

            this.phase = phase;
            if (BattleScreen.soundEnabled) {
                GameCanvas.frameTime = savedFrameTime;
            }

            return this.phase;
        } else {
            // For units whose part 0 value is 1, elapsed is held at 90001 plus the frame time, so
            // it stays past the 90000 threshold without climbing toward 180000.
            if (this.parts[0].getValue() == 1 && this.elapsed > 90000L) {
                this.elapsed = 90001L;
            }

            this.elapsed += (long)GameCanvas.frameTime;
            if (this.idleTime > 0L) {
                this.idleTime += (long)GameCanvas.frameTime;
                if (this.idleTime > 60000L) {
                    this.idleTime = 0L;
                }
            }

            // Past 90000, variant 3 enters state 7 and variant 6 enters state 8.
            if (this.elapsed > 90000L) {
                if (this.variant == 3) {
                    this.state = 7;
                }

                if (this.variant == 6) {
                    this.state = 8;
                }
            }

            // Past 180000, every variant except 6 records the slot, plays sound 20 and shows the
            // message, and this repeats on each later call while elapsed stays there.
            if (this.elapsed > 180000L && this.variant != 6) {
                BattleScreen.lastAction = this.slot;
                BattleScreen.playSound(20, false);
                BattleScreen.showMessage(false, BattleScreen.getString(2060, 2), BattleScreen.getString(2151, 2), (byte)6);
            }

            return this.phase;
        }
    }

    /**
     * Variant 4 always uses frame 0, and variant 6 switches from 32 to 33 after 90000. Variant 3
     * maps level 0 to frame 1, level 1 to 0 and any other level to 2. Other variants give each
     * level four frames starting at level % 10 times 4 and pick one by phase: level 12 at phase 2
     * gives 8 + 1 = 9. Phases 5 and 6 are clamped to 5 and share a frame with phase 4; a negative
     * phase returns -1.
     */
    final int getFrameIndex(int phase) {
        if (this.variant == 4) {
            return 0;
        } else if (this.variant == 6) {
            return this.elapsed > 90000L ? 33 : 32;
        } else if (this.variant == 3) {
            if (this.level == 0) {
                return 1;
            } else {
                return this.level == 1 ? 0 : 2;
            }
        } else {
            if (phase >= 5) {
                phase = 5;
            }

            switch (phase) {
                case 0:
                case 1:
                    return 0 + (this.level % 10 << 2);
                case 2:
                    return 1 + (this.level % 10 << 2);
                case 3:
                    return 2 + (this.level % 10 << 2);
                case 4:
                case 5:
                    return 3 + (this.level % 10 << 2);
                case 6:
                    return 4 + (this.level % 10 << 2);
                default:
                    return -1;
            }
        }
    }

    public final boolean isTransport(int index) {
        if (this.kind == 3) {
            return true;
        } else {
            return false;
        }
    }

    public final void setElapsed(long time) {
        this.elapsed = time;
    }

    public final void setSpeedScale(int speedScale) {
        this.speedScale = speedScale;
    }

    /**
     * Variants 3, 5 and 6 occupy 4 by 4 tiles and all others 2 by 2; heightFor returns the same
     * values, so every footprint is square.
     */
    private static int widthFor(int variant) {
        int size;
        switch (variant) {
            case 3:
            case 5:
            case 6:
                size = 4;
                break;
            default:
                size = 2;
                break;
        }
        return size;
    }

    private static int heightFor(int variant) {
        int size;
        switch (variant) {
            case 3:
            case 5:
            case 6:
                size = 4;
                break;
            default:
                size = 2;
                break;
        }
        return size;
    }
}
