/*
 * Draws layout elements from short-array tables (sprites, colored boxes and text labels) and
 * renders text with alignment, vertical scrolling, inline markers and sideways-scrolling marquees.
 * It also runs a table-driven sequence of 36 tasks. All state is static and shared: layouts and
 * sprites feed the draw methods, the marquee arrays carry scroll state between drawText and
 * updateMarquees, and the task arrays are read by checkTasks, startTask and finishItem. frameDelta
 * is added each frame to the animation, marquee, scrolling and task-delay timers.
 * updateLayoutAnimations and updateMarquees must run each frame, or animations stand still and
 * marquee slots are never freed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static final int BUILD_ID;
    private static boolean initialized;
    public static int gameState;
    private static int tickCount;
    private static boolean tasksLocked;
    private static Sprite font;
    private static boolean needsRepaint;
    private static boolean keysLocked;
    private static int screenMode;
    public static Unit[] units;
    private static boolean running;
    static Sprite[] sprites;
    private static int selectedIndex;
    private static int menuIndex;
    private static int pressedKey;
    private static int releasedKey;
    private static String statusText;
    private static int levelIndex;
    private static int stepIndex;
    /**
     * One row per task, indexed by task number. Each column is an optional field where -1 means
     * unused: for example delay, required level, prerequisite task, unit requirement, area, step
     * text and three reward triplets.
     */
    private static short[][] taskData;
    private static short[][] stepData;
    private static boolean resourcesLoaded;
    private static int highlightX;
    private static int highlightY;
    private static Unit focusedUnit;
    public static int cameraX;
    public static int cameraY;
    private static boolean dragging;
    private static int dragDelta;
    private static long lastTime;
    public static boolean gamePaused;
    private static int playerLevel;
    private static int gold;
    private static int score;
    private static int progress;
    private static int bonusPoints;
    private static int taskCounter;
    private static int[][] mapGrid;
    private static int totalFrames;
    private static boolean autoAdvance;
    private static Unit[] visibleUnits;
    public static int[] counters;
    public static boolean dialogOpen;
    private static boolean menuOpen;
    /**
     * Each marquee slot is one index into these four parallel arrays. The arrays are sized 50,
     * matching the slot loops in drawText and updateMarquees.
     */
    private static byte[] saveData;
    public static int currentArea;
    private static boolean area2Pending;
    private static boolean area3Pending;
    private static boolean area4Pending;
    private static boolean area5Pending;
    private static int textStyle;
    /**
     * Indexed as layouts[layout][element][field]. Field 0 is the element kind: 1 is an animated
     * sprite and 4 is a shrinking box. The meaning of fields 2 onward depends on the kind, with 2
     * and 3 always the position.
     */
    private static short[][][] layouts;
    private static int frameDurationScale;
    private static String currentText;
    private static int scrollOffset;
    private static int scrollDelay;
    private static int[] marqueeDrawnTime;
    private static int[] marqueeAliveTime;
    private static String[] marqueeTexts;
    private static int[] marqueeOffset;
    /**
     * Task state per task. resetTasks sets every entry to 1 (pending), startTask sets 2 and
     * finishItem sets 4. A prerequisite counts as met only when its state is 8.
     */
    public static int[] taskStates;
    private static int[] taskOrder;
    public static int[] taskCounts;
    private static int[] taskTimers;
    private static int[] taskStartProgress;
    private static int[] taskProgress;
    public static int activeTask;
    public static boolean taskHighlighted;
    private static int lastTask;
    private static boolean forceNextTask;
    private static boolean waitingForTask;
    private static long taskWaitTime;
    private static boolean showingTaskText;
    private static Menu pointer;
    private static int pointerTarget;
    public static Graphics screenGraphics = null;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    /**
     * Elapsed time per frame. It is added to timers compared against 2000 for marquee expiry and
     * 60000 per unit of task delay, so it works on a millisecond scale.
     */
    static int frameDelta;

    // Advances the frame timers of the animated elements of a layout.
    private static void updateLayoutAnimations(int layout) {
        // Kind-1 elements count down a delay in field 22 before animating. Kind-4 elements count
        // down their shrink divisor in field 12.
        for (int i = 0; i < layouts[layout].length; i++) {
            short[] element;
            if ((element = layouts[layout][i])[0] == 1) {
                short delayStep = element[21];
                short anim = element[7];
                short frame = element[6];
                // A positive step in field 21 holds the animation until the counter in field 22
                // reaches zero. A negative step keeps the counter rising and never animates. A
                // zero step animates straight away.
                if (delayStep > 0 && element[22] > 0) {
                    element[22]--;
                } else if (delayStep < 0) {
                    element[22]++;
                } else if (anim >= 0) {
                    short spriteIndex = element[5];
                    Sprite sprite;
                    if ((sprite = sprites[spriteIndex]) != null) {
                        // Field 13 accumulates time in the current frame. Example: a frame
                        // duration of 3 with frameDurationScale 33 gives a threshold of 99, so
                        // with frameDelta 40 the frame advances on the third call (120) and the
                        // timer restarts at 0.
                        int time = element[13] + frameDelta;
                        int frameCount = sprite.getFrameCount(anim);
                        if (time >= sprite.getFrameDuration(anim, frame) * frameDurationScale) {
                            time = 0;
                            // The modulo wraps the last frame back to 0, so animations loop
                            // forever.
                            element[6] = (short) ((frame + 1) % frameCount);
                        }
                        element[13] = (short) time;
                    }
                }
            } else {
                if (element[0] == 4 && element[11] > 0 && element[12] > 0) {
                    // This is the divisor drawBoxElement shrinks by. Counting it down grows the
                    // box back to full size, which drawBoxElement reaches once the divisor is 1 or
                    // 0.
                    element[12]--;
                }
            }
        }
    }

    /**
     * Draws an element on the screen graphics with font flags 0. In the full drawElement the text
     * mode then follows textStyle.
     */
    private static void drawElement(String text, int layout, int index, boolean selected) {
        drawElement(screenGraphics, text, layout, index, selected, 0, 0, 0);
    }

    private static void drawElement(String text, int layout, int index, boolean selected, int style) {
        drawElement(screenGraphics, text, layout, index, selected, 0, 0, 2);
    }

    /**
     * Draws an element's sprite only, with no text and no selection.
     */
    private static void drawElement(int layout, int index) {
        drawElement(screenGraphics, null, layout, index, false, 0, 0, 0);
    }

    private static void drawElement(Graphics graphics, int layout, int index) {
        drawElement(graphics, null, layout, index, false, 0, 0, 0);
    }

    private static void drawElement(int layout, int index, boolean selected) {
        drawElement(screenGraphics, null, layout, index, selected, 0, 0, 0);
    }

    private static void drawElement(int layout, int index, boolean selected, int offsetX, int offsetY) {
        drawElement(screenGraphics, null, layout, index, selected, offsetX, 0, 0);
    }

    /**
     * Element fields used: 5 sprite index, 6 frame, 7 animation (negative means a plain frame), 8
     * sprite flags, 9 selectable, 20 alternate animation or frame. The element position is the
     * sprite's centre, which is why text boxes subtract half the frame size.
     */
    private static void drawElement(Graphics graphics, String text, int layout, int index, boolean selected,
            int offsetX, int offsetY, int fontFlags) {
        short[] element;
        short spriteIndex = (element = layouts[layout][index])[5];
        short frame = element[6];
        short anim = element[7];
        Sprite sprite;
        // An unloaded sprite slot skips the element silently.
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        // selected elements show their alternate animation or frame
        if (selected && element[9] > 0) {
            if (anim > 0) {
                anim = element[20];
                // The alternate animation may have fewer frames than the current frame index, so
                // the index falls back to 0.
                if (frame >= sprite.getFrameCount(anim)) {
                    frame = 0;
                }
            } else {
                frame = element[20];
            }
        }
        // Sprites are shared between elements, so an element's flags override is undone at the end
        // of the method.
        int oldFlags = sprite.getFlags();
        if (element[8] > 0) {
            sprite.setFlags(element[8]);
        }
        if (anim < 0) {
            sprite.drawFrame(graphics, frame, element[2] + offsetX, element[3] + offsetY, 0, 0, 0);
            if (text != null) {
                if (textStyle == 3) {
                    // The text box is inset from the frame: 33 pixels on the left and 56 narrower
                    // overall. Example: a frame 200 wide centred at 160 gives text x = 160 - 100 +
                    // 33 = 93 and width 144.
                    drawText(graphics, text, element[2] + offsetX - (sprite.getFrameWidth(frame) >> 1) + 5 + 28,
                            element[3] + offsetY - (sprite.getFrameHeight(frame) >> 1),
                            sprite.getFrameWidth(frame) - 56, sprite.getFrameHeight(frame), 1, 1, fontFlags, 3);
                } else {
                    // Text mode 3 (marquee) is used when textStyle is 0 or 3; any other textStyle
                    // gives mode 0.
                    drawText(graphics, text, element[2] + offsetX - (sprite.getFrameWidth(frame) >> 1) + 5 + 28,
                            element[3] + offsetY - (sprite.getFrameHeight(frame) >> 1),
                            sprite.getFrameWidth(frame) - 56, sprite.getFrameHeight(frame), 1, 1, fontFlags,
                            textStyle == 0 ? 3 : 0);
                }
            }
        } else {
            sprite.drawAnimFrame(graphics, anim, frame, element[2] + offsetX, element[3] + offsetY, 0, 0, 0);
            if (text != null) {
                // For animated elements the text box is the exact bounds of the frame the
                // animation frame maps to, with no inset.
                drawText(graphics, text,
                        element[2] + offsetX - (sprite.getFrameWidth(sprite.getFrameIndex(anim, frame)) >> 1),
                        element[3] + offsetY - (sprite.getFrameHeight(sprite.getFrameIndex(anim, frame)) >> 1),
                        sprite.getFrameWidth(sprite.getFrameIndex(anim, frame)),
                        sprite.getFrameHeight(sprite.getFrameIndex(anim, frame)), 1, 1, fontFlags, 0);
            }
        }
        sprite.setFlags(oldFlags);
    }

    private static void drawBoxElement(int layout, int index, int offsetX, int offsetY) {
        drawBoxElement(screenGraphics, 3, index, 0, 0);
    }

    private static void drawBoxElement(Graphics graphics, int layout, int index, int offsetX, int offsetY) {
        short[] element;
        // Box fields: 5 and 6 hold width and height, 8 to 10 the red, green and blue bytes, 11
        // enables shrinking and 12 is the divisor.
        short scaled = (element = layouts[layout][index])[11];
        int x = element[2] + offsetX;
        int y = element[3] + offsetY;
        int width = element[5];
        int height = element[6];
        // shrink the box around its centre by the scale divisor
        if (scaled > 0 && element[12] > 0) {
            // Example: x 10, width 100, divisor 2 gives x = 10 + 50 - 25 = 35 and width 50. The
            // centre stays at 60.
            x = x + width / 2 - width / 2 / element[12];
            y = y + height / 2 - height / 2 / element[12];
            width /= element[12];
            height /= element[12];
        }
        // Packs the three bytes as 0xRRGGBB. Red 255, green 128 and blue 0 give 0xFF8000.
        graphics.setColor((element[8] & 0xff) << 16 | (element[9] & 0xff) << 8 | element[10] & 0xff);
        fillRect(graphics, x, y, width, height);
    }

    private static void drawLabel(String text, int layout, int index) {
        drawLabel(text, layout, index, 0, 0);
    }

    private static void drawLabel(Graphics graphics, String text, int layout, int index) {
        drawLabel(graphics, text, layout, index, 0, 0);
    }

    private static void drawLabel(String text, int layout, int index, int offsetX, int offsetY) {
        drawLabel(screenGraphics, text, layout, index, 0, 0);
    }

    private static void drawLabel(Graphics graphics, String text, int layout, int index, int offsetX, int offsetY) {
        short[] element;
        short textId;
        // Field 17 holds a text id or -1. When it is set, the id packs two numbers as id % 1024
        // and id / 1024, so 3077 looks up (5, 3) and replaces the text argument.
        if ((textId = (element = layouts[layout][index])[17]) != -1) {
            text = lookupText(textId % 1024, textId / 1024);
        }
        // The label's box, alignments, font flags and text mode all come from the element: fields
        // 5 and 6, 10, 9, 8 and 12.
        drawText(graphics, text, element[2] + offsetX, element[3] + offsetY, element[5], element[6], element[10],
                element[9], element[8], element[12]);
    }

    // mode 1 scrolls vertically, 2 draws wrapped text with markers, 3 runs a marquee for wide text
    private static void drawText(Graphics graphics, String text, int x, int y, int width, int height, int vAlign,
            int hAlign, int fontFlags, int mode) {
        if (text == null) {
            return;
        }
        int anchor = 0;
        int textX = 0;
        int textY = 0;
        // The anchor values are the MIDP Graphics constants TOP 16, VCENTER 2 and BOTTOM 32. They
        // are ORed below with LEFT 4, HCENTER 1 and RIGHT 8. The text point moves to the matching
        // edge or centre of the box.
        switch (vAlign) {
            case 0:
                anchor = 16;
                textY = y;
                break;
            case 1:
                anchor = 2;
                textY = y + (height >> 1);
                break;
            case 2:
                anchor = 32;
                textY = y + height;
                break;
            default:
                break;
        }
        switch (hAlign) {
            case 0:
                anchor |= 4;
                textX = x;
                break;
            case 1:
                anchor |= 1;
                textX = x + (width >> 1);
                break;
            case 2:
                anchor |= 8;
                textX = x + width;
                break;
            default:
                break;
        }
        // currentText is shared state, because parseTextMarkers rewrites it in place before it is
        // drawn.
        currentText = text;
        int oldFlags = font.getFlags();
        // Negative fontFlags keep the font's current flags. Either way, the old flags are restored
        // at the end.
        if (fontFlags >= 0) {
            font.setFlags(fontFlags);
        }
        if (mode == 2) {
            // Markers are stripped and replaced with spaces before layout, so the wrapped lines
            // include their padding.
            parseTextMarkers(width, height);
            short[] lines = font.layoutText(currentText, width, height);
            font.drawLayout(graphics, currentText, lines, textX, textY, 0, -1, anchor);
        } else if (mode == 3) {
            String marqueeText = currentText;
            int marqueeAnchor = 0;
            int marqueeX = 0;
            int marqueeY = 0;
            switch (vAlign) {
                case 0:
                    marqueeAnchor = 16;
                    marqueeY = y;
                    break;
                case 1:
                    marqueeAnchor = 2;
                    marqueeY = y + (height >> 1);
                    break;
                case 2:
                    marqueeAnchor = 32;
                    marqueeY = y + height;
                    break;
                default:
                    break;
            }
            switch (hAlign) {
                case 0:
                    marqueeAnchor |= 4;
                    marqueeX = x;
                    break;
                case 1:
                    marqueeAnchor |= 1;
                    marqueeX = x + (width >> 1);
                    break;
                case 2:
                    marqueeAnchor |= 8;
                    marqueeX = x + width;
                    break;
                default:
                    break;
            }
            // prepareText sets the static Sprite.textWidth, which is read immediately afterwards
            // for this text.
            font.prepareText(marqueeText);
            int textWidth;
            if ((textWidth = Sprite.textWidth) > width) {
                // The 10-pixel gap is part of the scrolling cycle, matching the cycle length
                // updateMarquees uses.
                textWidth += 10;
                int overflow = textWidth - width;
                int slot = -1;
                // Slots are keyed by the text content, so two boxes showing the same long text
                // share one scroll offset.
                for (int i = 0; i < 50; i++) {
                    if (marqueeTexts[i] != null && marqueeText.equals(marqueeTexts[i])) {
                        slot = i;
                        break;
                    }
                }
                if (slot == -1) {
                    int freeSlot = -1;
                    for (int i = 0; i < 50; i++) {
                        if (marqueeTexts[i] == null) {
                            freeSlot = i;
                            break;
                        }
                    }
                    startMarquee(freeSlot, marqueeText);
                    // Each draw adds to the slot's drawn time. updateMarquees frees the slot once
                    // its alive time has run 2000 ahead of the drawn time, meaning it went undrawn
                    // for about that long.
                    marqueeDrawnTime[freeSlot] += frameDelta;
                    // The clip keeps the scrolled text inside its box. The full-screen clip is
                    // restored after the draw.
                    setClip(graphics, x, y, width, height);
                    font.drawTextAt(graphics, marqueeText, marqueeX, marqueeY, marqueeAnchor);
                } else {
                    marqueeDrawnTime[slot] += frameDelta;
                    setClip(graphics, x, y, width, height);
                    font.drawTextAt(graphics, marqueeText, marqueeX - marqueeOffset[slot], marqueeY, marqueeAnchor);
                    // draw the wrapped-around copy once the text has scrolled far enough
                    if (marqueeOffset[slot] >= overflow - marqueeX) {
                        // The trailing copy sits one full cycle (text width plus gap) to the
                        // right, so the text appears to loop without a blank stretch.
                        font.drawTextAt(graphics, new StringBuffer().append(" ").append(marqueeText).toString(),
                                marqueeX - marqueeOffset[slot] + textWidth, marqueeY, marqueeAnchor);
                    }
                }
                setClip(graphics, 0, 0, screenWidth, screenHeight);
            } else {
                font.drawTextAt(graphics, currentText, marqueeX, marqueeY, marqueeAnchor);
            }
        } else if (mode == 1) {
            // lines[0] from layoutText is used as the line count.
            short[] lines = font.layoutText(currentText, width, height);
            int lineHeight = font.getFontHeight() + font.getCharSpacing();
            // Scrolling runs until the last line has passed plus half the box height. Example: 4
            // lines, a line height of 12 and a box 60 high give 48 + 30 = 78, so an offset of 77
            // resets to the top.
            int textHeight = lines[0] * lineHeight + (height >> 1);
            setScreenClip(x, y, width, height);
            font.drawLayout(graphics, currentText, lines, textX, textY - scrollOffset, 0, -1, anchor);
            if (scrollOffset + 1 >= textHeight) {
                resetScroll();
            }
            if (gameState == 6 && textStyle == 8) {
                if (dragging) {
                    scrollDelay = 45;
                    // While dragging, the offset can go back at most a quarter of the box height
                    // past the top. Going beyond the end wraps by modulo.
                    if ((scrollOffset -= dragDelta) < -(height >> 2)) {
                        scrollOffset = -(height >> 2);
                    } else if (scrollOffset + 1 > textHeight) {
                        scrollOffset %= textHeight - 1;
                    }
                } else if (scrollDelay > 45) {
                    scrollOffset++;
                } else {
                    scrollDelay++;
                }
            }
            setScreenClip(0, 0, screenWidth, screenHeight);
        } else {
            parseTextMarkers(width, height);
            font.drawTextAt(graphics, currentText, textX, textY, anchor);
        }
        font.setFlags(oldFlags);
    }

    private static void resetScroll() {
        scrollOffset = 0;
        scrollDelay = 0;
    }

    /**
     * Resets all four parallel marquee entries for one slot and binds the slot to the text.
     */
    private static void startMarquee(int slot, String text) {
        try {
            marqueeDrawnTime[slot] = 0;
            marqueeAliveTime[slot] = 0;
            marqueeTexts[slot] = text;
            marqueeOffset[slot] = 0;
        } catch (Exception e) {
            System.out.println("" + slot);
        }
    }

    // Scrolls active marquees and frees those that were not drawn for two seconds.
    private static void updateMarquees() {
        for (int slot = 0; slot < 50; slot++) {
            if (marqueeTexts[slot] != null) {
                marqueeAliveTime[slot] += frameDelta;
                font.prepareText(marqueeTexts[slot]);
                // The cycle matches the text width plus the 10-pixel gap that drawText uses. The
                // offset wraps within it and advances 1 pixel per call.
                int cycle = Sprite.textWidth + 10;
                marqueeOffset[slot]++;
                if (marqueeOffset[slot] > cycle) {
                    marqueeOffset[slot] -= cycle;
                }
                if (marqueeAliveTime[slot] - marqueeDrawnTime[slot] >= 2000) {
                    marqueeDrawnTime[slot] = 0;
                    marqueeAliveTime[slot] = 0;
                    marqueeTexts[slot] = null;
                    marqueeOffset[slot] = 0;
                }
            }
        }
    }

    // Replaces "^NN" markers with spaces and records their value, line and position; strips '@'.
    private static int[] parseTextMarkers(int width, int height) {
        // Each marker takes three entries (value, line count, layout entry), so the array has room
        // for five markers.
        int[] markers = new int[15];
        int count = 0;
        for (int i = 0; i < currentText.length(); i++) {
            char c;
            if ((c = currentText.charAt(i)) == '^') {
                int tens;
                int value;
                // Each marker is '^' followed by two digits. Example: "^07" gives 7 and "^12"
                // gives 12, and the three characters are then replaced.
                if ((tens = currentText.charAt(i + 1) - 48) == 0) {
                    value = currentText.charAt(i + 2) - 48;
                } else {
                    value = currentText.charAt(i + 2) - 48 + tens * 10;
                }
                markers[count] = value;
                // Example: a character width of 4 gives 1 + 3 = 4 spaces, and a width of 5 gives 1
                // + 2 = 3 spaces.
                int padding = 5 / font.getCharWidth() + (5 % font.getCharWidth() != 0 ? 3 : 2);
                String prefix = currentText.substring(0, i);
                for (int k = 0; k < padding; k++) {
                    prefix = new StringBuffer().append(prefix).append(' ').toString();
                    // The prefix is laid out halfway through the padding. This records lines[0]
                    // and the entry at index lines[0] * 2 for the marker's middle.
                    if (k == padding / 2) {
                        short[] lines = font.layoutText(prefix, width, height);
                        markers[count + 1] = lines[0];
                        markers[count + 2] = lines[lines[0] << 1];
                    }
                }
                currentText = new StringBuffer().append(prefix).append(currentText.substring(i + 3)).toString();
                count += 3;
            } else if (c == '@') {
                String prefix = currentText.substring(0, i);
                currentText = new StringBuffer().append(prefix).append(currentText.substring(i + 1)).toString();
            }
        }
        return markers;
    }

    private static void resetTasks() {
        // Puts every task back to pending (state 1) in natural order, with counts, timers and
        // progress at zero.
        for (int i = 0; i < 36; i++) {
            taskStates[i] = 1;
            taskOrder[i] = i;
            taskCounts[i] = 0;
            taskTimers[i] = 0;
            taskProgress[i] = 0;
        }
    }

    private void checkTasks() {
        if (tasksLocked) {
            return;
        }
        // A new task is looked for only when no task has run yet, or the last one was 0, 1, 8, 15,
        // 16, 17 or 30, or forceNextTask is set. After any other task the sequence waits.
        if (lastTask != -1 && lastTask > 1 && lastTask != 8 && lastTask != 15 && lastTask != 16 && lastTask != 17
                && lastTask != 30 && !forceNextTask) {
            return;
        }
        // Only the lowest pending task from 1 up is tried, and task 0 is never chosen here. If
        // startTask declines it, nothing else starts, and the same task is retried on the next
        // call.
        for (int i = 1; i < 36; i++) {
            if (taskStates[i] == 1) {
                startTask(i);
                return;
            }
        }
    }

    private void startTask(int task) {
        if (task >= 0 && task < 36) {
            // Tasks start only with no dialog or menu open and screenMode 2 or 8. Otherwise
            // startTask returns without advancing the delay timer.
            boolean canStart = !dialogOpen && !menuOpen && (screenMode == 2 || screenMode == 8);
            if (taskStates[task] == 1 && canStart) {
                // optional delay in minutes before the task starts
                if (taskData[task][1] != -1) {
                    // There is a single wait timer, shared by all tasks. It works because
                    // checkTasks always retries the same lowest pending task until it starts.
                    if (!waitingForTask) {
                        taskWaitTime = 0L;
                        waitingForTask = true;
                    }
                    // Column 1 is a count of 60000 ms units. Example: 2 needs 120000 ms of
                    // accumulated frameDelta before the remaining checks run.
                    if ((taskWaitTime += (long) frameDelta) < 60000 * taskData[task][1]) {
                        return;
                    }
                    waitingForTask = false;
                    taskWaitTime = 0L;
                }
                if (taskData[task][3] != -1) {
                    short requiredTask = taskData[task][3];
                    if (taskStates[requiredTask] != 8) {
                        return;
                    }
                }
                if (taskData[task][2] != -1 && playerLevel < taskData[task][2]) {
                    return;
                }
                if (taskData[task][4] != -1) {
                    short unitType = taskData[task][4];
                    short unitId = taskData[task][5];
                    int found = 0;
                    for (int i = 0; i < units.length; i++) {
                        // A required unit type of 5 is met by units of type 3 whose precinct
                        // matches column 5. Other types need both the type and the ID to match.
                        // Column 6 is the minimum count.
                        if (units[i] != null && units[i].type == 3 && unitType == 5) {
                            if (unitId == units[i].precinct) {
                                found++;
                            }
                        } else if (units[i] != null && unitType == units[i].type && unitId == units[i].ID) {
                            found++;
                        }
                    }
                    if (found < taskData[task][6]) {
                        return;
                    }
                }
                // A task with a code message (column 7) starts only in area 1 or its own area,
                // column 21.
                if (currentArea != 1 && currentArea != taskData[task][21] && taskData[task][7] != -1) {
                    return;
                }
                // The state is set to started, and lastTask and activeTask are set, before the
                // area changes. This makes checkTasks' gate apply to this task from here on.
                taskStates[task] = 2;
                forceNextTask = false;
                lastTask = task;
                activeTask = task;
                clearAreaFlag(taskData[task][21]);
                setupArea(taskData[task][21], taskData[task][22]);
                switch (taskData[task][21]) {
                    case 2:
                        if (task != 1 && task != 2 && task != 31) {
                            enterArea(2);
                        }
                        break;
                    case 3:
                        if (task != 16 && task != 17 && task != 17 && task != 18) {
                            enterArea(3);
                        }
                        break;
                    case 4:
                        enterArea(4);
                        break;
                    case 5:
                        enterArea(5);
                        break;
                    default:
                        break;
                }
                updateHud();
                if (task == 0) {
                    clearAreaFlag(2);
                    setupArea(2, 14);
                } else if (task == 8) {
                    clearAreaFlag(3);
                    enterArea(3);
                    setupArea(3, 19);
                }
                if (task == 25) {
                    clearAreaFlag(4);
                    enterArea(4);
                }
                if (task == 3 || task == 10 || task == 23 || task == 33) {
                    clearAreaFlag(2);
                    enterArea(2);
                }
                if (task == 19 || task == 26 || task == 34) {
                    clearAreaFlag(3);
                    enterArea(3);
                }
                if (task == 2) {
                    createPointer(getCoordX(10, 0), getCoordY(10, 0));
                }
                // Column 63 set to 1 marks the task as highlighted while it is active.
                taskHighlighted = taskData[task][63] == 1;
                if (taskData[task][7] != -1) {
                    showCodeMessage(activeTask);
                    return;
                }
                // Tasks with step text (column 9) switch to state 14 and leave finishing to later
                // code. Tasks without step text or a code message finish at once.
                if (taskData[task][9] != -1) {
                    autoAdvance = false;
                    loadStepText(task);
                    setState(14);
                    showingTaskText = true;
                    focusOnUnit();
                    return;
                }
                finishItem(task);
            }
        }
    }

    /**
     * Consumes the pending flag of areas 2 to 5 if it is set. Other area numbers do nothing.
     */
    private static void clearAreaFlag(int area) {
        switch (area) {
            case 2:
                if (area2Pending) {
                    area2Pending = false;
                    return;
                }
                break;
            case 3:
                if (area3Pending) {
                    area3Pending = false;
                    return;
                }
                break;
            case 4:
                if (area4Pending) {
                    area4Pending = false;
                    return;
                }
                break;
            case 5:
                if (area5Pending) {
                    area5Pending = false;
                }
                break;
            default:
                break;
        }
    }

    public static boolean isValidTask(int task) {
        if (task >= 0 && task < 36) {
            return true;
        }
        return false;
    }

    private static boolean isTaskAvailable(int task) {
        if (!isValidTask(task)) {
            return false;
        }
        // Tasks without step text count as available at once, unless column 61 is 2. Column-61
        // tasks are tied to area 5: they are available there while started and never anywhere
        // else. All other tasks need state 3 or above.
        if (taskData[task][9] == -1 && taskData[task][61] != 2) {
            return true;
        }
        if (taskStates[task] == 2 && taskData[task][61] == 2 && currentArea == 5) {
            return true;
        }
        if (taskData[task][61] == 2 && currentArea != 5) {
            return false;
        }
        if (taskStates[task] < 3) {
            return false;
        }
        return true;
    }

    private static void createPointer(int x, int y) {
        (pointer = new Menu(sprites[8], 0, 0)).setAnchor(2, -1);
        pointer.setPosition(x, y);
    }

    private static void updatePointer() {
        if (pointer != null) {
            // A target of 0 is never followed. For a positive target the unit's world position is
            // converted to screen space by subtracting the camera.
            if (pointerTarget > 0 && units[pointerTarget] != null) {
                pointer.setPosition(units[pointerTarget].x - cameraX, units[pointerTarget].y - cameraY);
            }
            // The pointer refreshes only while the active task is finished (state 4) and the
            // player is in that task's area, and never in area 1.
            if (activeTask != -1 && taskStates[activeTask] == 4 && currentArea == taskData[activeTask][21]
                    && currentArea != 1) {
                pointer.refresh();
            }
        }
    }

    private void finishItem(int task) {
        // Only started tasks (state 2 or 3) finish, so repeated calls give rewards once.
        if (taskStates[task] == 2 || taskStates[task] == 3) {
            highlightX = -1;
            highlightY = -1;
            taskStates[task] = 4;
            if (isAutoSaveEnabled()) {
                autoSave();
            }
            // Column 40 records the current progress as the starting point for area-1 tasks. For
            // tasks in other areas it zeroes taskCounter instead.
            if (taskData[task][40] != -1) {
                if (taskData[task][21] == 1) {
                    taskStartProgress[task] = progress;
                } else {
                    taskCounter = 0;
                }
            }
            if (taskData[task][41] != -1) {
                taskProgress[task] = 0;
            }
            if (task < 0 || task >= 36) {
                return;
            }
            // up to three rewards per task
            if (taskData[task][12] != -1) {
                // Each reward is a triplet of columns, where -1 in the first column skips it. The
                // task's area from column 21 is passed with each reward.
                giveReward(taskData[task][12], taskData[task][13], 0, taskData[task][14], taskData[task][21]);
            }
            if (taskData[task][15] != -1) {
                giveReward(taskData[task][15], taskData[task][16], 0, taskData[task][17], taskData[task][21]);
            }
            if (taskData[task][18] != -1) {
                giveReward(taskData[task][18], taskData[task][19], 0, taskData[task][20], taskData[task][21]);
            }
        }
    }
}
