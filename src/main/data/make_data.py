#!/usr/bin/env python3
"""Writes the game's data files into the folder given as the only argument.

Placeholder data in the plainest form the readers in GameCanvas.java, Sprite.java and
ResourceManager.java parse: flat-coloured sprite frames, small tables, plain English texts.

Files: /1 /2 /3 /5 /6 /7 /8 /9 (packs), /EN /FR /DE /IT /ES (text packs), /0 and /4 (raw).
Logical coordinates are the game's 320x240 space (x right, y down).
"""
import math
import os
import struct
import sys
import zlib


# ---- pack container (GameCanvas loadStream / readSegmentTable / seekToSegment / readBytes) ----
# u16 total, u16 segment count (1), u16 segment start (0), u32 offsets[total + 1] counted from
# byte 0 of the file, then the entries. seekToSegment drops each entry's first byte, so every
# entry is written as one 0 byte and then its payload.

def pack(payloads):
	entries = [b"\0" + p for p in payloads]
	head = 2 + 2 + 2 + 4 * (len(entries) + 1)
	offsets = [head]
	for e in entries:
		offsets.append(offsets[-1] + len(e))
	out = struct.pack("<HHH", len(entries), 1, 0)
	out += b"".join(struct.pack("<I", o) for o in offsets)
	return out + b"".join(entries)


# ---- tagged values (GameCanvas readSection / readValue) ----
# Header byte: element size << 4 | 8 when the count is a u16 | type.

def _count(n):
	return (8, struct.pack("<H", n)) if n > 255 else (0, struct.pack("<B", n))


def int_array(values):
	"""Type 2, int[]: element size 1 (s16) when every value fits, else 2 (s32)."""
	small = all(-32768 <= v <= 32767 for v in values)
	flag, count = _count(len(values))
	head = bytes([(1 if small else 2) << 4 | flag | 2]) + count
	return head + b"".join(struct.pack("<h" if small else "<i", v) for v in values)


def short_array(values):
	"""Type 1, short[] of u16 values stored as short (element size 1)."""
	flag, count = _count(len(values))
	return bytes([1 << 4 | flag | 1]) + count + b"".join(struct.pack("<h", v) for v in values)


def int_table(rows):
	"""Type 3 with element size 2: int[rows][], each row an int[] (the /8 tables)."""
	flag, count = _count(len(rows))
	return bytes([2 << 4 | flag | 3]) + count + b"".join(int_array(r) for r in rows)


# ---- sprites (format in the top comment of Sprite.java, read by Sprite.load) ----
# frames: (w, h, x, y, colour index); x, y = top-left corner from the draw point.
# anims: lists of steps (frame, flip, x, y, duration).

def sprite(palettes, frames, anims=(), spacing=0, line_gap=0, shadow=0):
	colours = len(palettes[0])
	out = struct.pack("<7B", len(palettes), colours, 0, spacing, line_gap, shadow, 4)
	for pal in palettes:
		out += b"".join(struct.pack("<I", c) for c in pal)
	out += struct.pack("<H", len(frames))
	for w, h, x, y, c, *boxes in frames:
		out += struct.pack("<hhhhBB", w, h, x, y, c, len(boxes))
		for box in boxes:
			out += struct.pack("<4h", *box)
	out += struct.pack("<H", len(anims))
	for steps in anims:
		out += struct.pack("<B", len(steps))
		for f, flip, x, y, d in steps:
			out += struct.pack("<BBhhB", f, flip, x, y, d)
	return out


def centred(w, h, c=0):
	"""A frame whose draw point is its centre (layout elements are placed by their centre)."""
	return (w, h, -(w // 2), -(h // 2), c)


# ---- images (PNG for Image.createImage) ----

def png(w, h, rgb):
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	row = b"\0" + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
			+ chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


# ---- /1: startup tables (handleState state 0) ----
# 0: colorTable, an int[] nothing reads. 1: menuLayout, the square-root table of
# approxDistance: t[i] = 16 * sqrt(i) for i = 0..255.

def file_1():
	colours = [0x008800, 0xFFFFFF, 0x000000]
	roots = [int(round(16 * math.sqrt(i))) for i in range(256)]
	return pack([int_array(colours), int_array(roots)])


# ---- /3: the font (reset / loadLanguage -> loadMainFont) ----
# 0: font sprite; its frames are the glyphs, its 5 palettes the text colours the canvas selects
# with setVariant 0..4 (layout font flags, selectTab). 1: character map, a short[] giving the
# glyph frame of each character code 0..255.

FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFF302010, 0xFFE03020, 0xFF40C040]


def file_3():
	frames = [
		(4, 10, 0, 0, 0),   # 0 space (transparent colour 0)
		(6, 10, 0, 0, 1),   # 1 capital letter, digit, most signs
		(6, 7, 0, 3, 1),    # 2 small letter
		(2, 10, 0, 0, 1),   # 3 narrow sign or letter
		(6, 9, 0, 3, 1),    # 4 small letter with a descender
	]
	palettes = [[0x00000000, c] for c in FONT_COLOURS]
	charmap = [-1] * 256
	for c in range(33, 256):
		if c < 127 or c >= 160:
			charmap[c] = 1
	charmap[32] = charmap[160] = 0
	for c in "acemnorsuvwxz" + "àáâäçèéêëìíîïñòóôöùúûü":
		charmap[ord(c)] = 2
	for c in "gjpqy":
		charmap[ord(c)] = 4
	for c in "!.,:;'|il":
		charmap[ord(c)] = 3
	return pack([sprite(palettes, frames, spacing=1, line_gap=2), short_array(charmap)])


# ---- /9: title sprite and two images (states 2, 5, 6) ----
# 0: title sprite, loaded with all frames built; frames 0 and 1 are drawn at (100, 100) and frame
# 4 at (150, 225) behind the title and every menu page. 1: PNG beside the "more games" menu row.
# 2: PNG loaded at the splash and never drawn.

def file_9():
	title = sprite([[0xFF5A9A30, 0xFFE0B040, 0xFF3A6A20]], [
		(320, 240, -100, -100, 0),  # 0 background, the whole screen
		(200, 40, -40, -92, 1),     # 1 game name bar, x 60..260, y 8..48
		(8, 8, 0, 0, 2),            # 2 unused
		(8, 8, 0, 0, 2),            # 3 unused
		(120, 6, -60, -6, 2),       # 4 strip under the menu, x 90..210, y 219..225
	])
	return pack([title, png(16, 16, 0xFFD000), png(32, 32, 0x04C8FD)])


# ---- /5: sprites by id (state 1 loader, loadLevel) ----
# Start path: 0 splash logo, 78 and 113 loaded at start and not drawn, 73 menu buttons,
# 102 small buttons (arrows, back), 85 help panel, 8 and 15 game panels. Every other id up to
# 132 gets a generic sprite: 32 frames of 16x16 and 32 one-step animations (animation a shows
# frame a), 4 palettes (variants), in a colour of its own.

def generic_sprite(sid, size=16, frames=32, anims=32, hit=False):
	r, g, b = (sid * 73) % 200 + 40, (sid * 151) % 200 + 40, (sid * 37) % 200 + 40
	base = 0xFF000000 | r << 16 | g << 8 | b
	dark = 0xFF000000 | (r // 2) << 16 | (g // 2) << 8 | b // 2
	palettes = [[base, dark], [dark, base], [base, base], [dark, dark]]
	# hit: each frame also gets one collision box, the frame itself (Unit.hitTest)
	box = [(-(size // 2), -(size // 2), size, size)] if hit else []
	fr = [(size, size, -(size // 2), -(size // 2), i & 1, *box) for i in range(frames)]
	an = [[(a % frames, 0, 0, 0, 4)] for a in range(anims)]
	return sprite(palettes, fr, an)


def file_5():
	ids = {}
	ids[0] = sprite([[0xFFFFFFFF]], [centred(160, 60)])
	# 73: 0/1 menu row and its highlight (200x32), 2/3 dialog button and its highlight (140x32),
	# 4/5 shop row and its highlight (280x46)
	ids[73] = sprite([[0xFF4A78C0, 0xFFE08A1E, 0xFFF8F0D8]], [
		centred(200, 32, 0), centred(200, 32, 1), centred(140, 32, 0), centred(140, 32, 1),
		centred(280, 46, 2), centred(280, 46, 1)])
	# 102: down, up, back, left, right; each followed by its highlight
	ids[102] = sprite([[0xFF2050A0, 0xFFFFD040, 0xFFA02020, 0xFFFF6060]], [
		centred(28, 28, 0), centred(28, 28, 1), centred(28, 28, 0), centred(28, 28, 1),
		centred(40, 28, 2), centred(40, 28, 3), centred(28, 28, 0), centred(28, 28, 1),
		centred(28, 28, 0), centred(28, 28, 1)])
	# 85: help panel
	ids[85] = sprite([[0xFFF0E0B0]], [centred(300, 192)])
	# 132 (also sprites 6 and 130): the farmer, 2 colours; /6 gives its second look
	ids[132] = sprite([[0xFFC08040, 0xFF4060C0]],
		[(16, 32, -8, -32, 0), (16, 16, -8, -40, 1)] + [(16, 32, -8, -32, 0)] * 30,
		[[(a % 32, 0, 0, 0, 4)] for a in range(32)])
	# 7: game layout buttons and action icons, 32x32
	ids[7] = generic_sprite(7, size=32)
	# 15: game panels; frame 9 is the large dialog background drawDialog draws at (165, 118),
	# frame 10 the message dialog's (group 8)
	ids[15] = sprite([[0xFFE8D8A8, 0xFF806040]],
		[centred(16, 16, 1)] * 9 + [centred(280, 180, 0), centred(300, 150, 0)]
		+ [centred(16, 16, 1)] * 21,
		[[(a, 0, 0, 0, 4)] for a in range(32)])
	# 81: frame 0 the story's text box (group 11), frames 8 to 10 the gauge headers
	ids[81] = sprite([[0xFFF8F0D8, 0xFF806040]], [centred(218, 42, 0)] + [centred(16, 16, 1)] * 31,
		[[(a, 0, 0, 0, 4)] for a in range(32)])
	# 4 (the kind-4 animal), 2 and 32 (the buildings 3 and 7) and the trees 44 to 47 and 53 are picked by their frames' boxes; 88 the signposts
	for i in (2, 4, 32, 44, 45, 46, 47, 53, 88):
		ids[i] = generic_sprite(i, hit=True)
	# 80: area 2's quest giver (kind 30), picked the same way
	ids[80] = generic_sprite(80, hit=True)
	payloads = [ids[i] if i in ids else generic_sprite(i) for i in range(133)]
	return pack(payloads)


# ---- /6: palette for sprites[132] when the farmer Alex is chosen (colorDepth 1) ----

def file_6():
	return pack([struct.pack("<II", 0xFF3070E0, 0xFFE0C080)])


# ---- /2: layout groups 0..22 (loadFrameData) ----
# Record: s16 kind, 0, x, y, n = 18, then 18 values (fields 5..22); 23 shorts each.
# Sprite element (kind 1): [5] sprite id, [6] frame, [7] animation (-1: plain frame),
#   [8] palette variant, [9] 1 when selection shows frame [20]; drawn and hit-tested by its
#   frame, placed by its centre.
# Label (kind 0): x, y = top-left of its box; [5] w, [6] h, [8] font variant, [9] horizontal and
#   [10] vertical alignment (0 start, 1 centre, 2 end), [12] text mode (0 one line, 1 scrolling,
#   2 wrapped, 3 marquee), [17] text id (id | slot << 10) or -1 for the text the caller passes.
# Box (kind 4): [5] w, [6] h, [8..10] red, green, blue.

def _record(kind, x, y, values):
	v = [0] * 18
	for i, val in values.items():
		v[i - 5] = val
	return struct.pack("<23h", kind, 0, x, y, 18, *v)


def spr(x, y, sid, frame, sel=-1):
	selectable = 1 if sel >= 0 else 0
	return _record(1, x, y, {5: sid, 6: frame, 7: -1, 9: selectable, 20: max(sel, 0), 17: -1})


def label(x, y, w, h, font=0, halign=1, valign=1, mode=0, text=-1):
	return _record(0, x, y, {5: w, 6: h, 8: font, 9: halign, 10: valign, 12: mode, 17: text})


def box(x, y, w, h, rgb):
	return _record(4, x, y, {5: w, 6: h, 8: rgb >> 16 & 255, 9: rgb >> 8 & 255, 10: rgb & 255, 17: -1})


ROWS_Y = (74, 112, 150, 188)   # four list rows, 32 high, under the game name bar (y 8..48)
DOWN = lambda: spr(290, 188, 102, 0, 1)   # scroll arrows (hit area grows by 10 on each side)
UP = lambda: spr(290, 74, 102, 2, 3)
BACK = lambda: spr(30, 222, 102, 4, 5)


def list_group():
	"""Rows 0..3 (sprite 73), down arrow 4, up arrow 5, back 6."""
	return [spr(160, y, 73, 0, 1) for y in ROWS_Y] + [DOWN(), UP(), BACK()]


def start_groups():
	g = {}
	# 0: main menu (paintMenu page 0): rows 0..3, arrows 4, 5; about text 6 (scrolling) and its
	# back button 7; 8, 9 extras of a row not built here.
	g[0] = [spr(160, y, 73, 0, 1) for y in ROWS_Y] + [
		DOWN(), UP(), label(20, 28, 280, 176, 0, 1, 0, 1), BACK(),
		spr(160, 150, 73, 0), spr(250, 150, 102, 8)]
	# 1: language list (state 3, options language page): rows, arrows, back
	g[1] = list_group()
	# 5: pause menu (drawMenu page 1): rows 0..3, up arrow 4, down arrow 5
	g[5] = [spr(160, y, 73, 0, 1) for y in ROWS_Y] + [UP(), DOWN()]
	# 6: two-choice dialogs (sound prompt, farmer choice, confirms): yes 0, no 1, back 2,
	# question 3 (wrapped)
	g[6] = [spr(85, 170, 73, 2, 3), spr(235, 170, 73, 2, 3), BACK(),
		label(20, 60, 280, 80, 0, 1, 1, 2)]
	# 15: loading screen tip 0 (wrapped, dark on the light box drawn 20/25 around it) and the
	# "tap" prompt 1, also on the title
	g[15] = [label(40, 60, 240, 80, 2, 1, 1, 2), label(60, 190, 200, 20, 0, 1, 1, 0)]
	# 16: options list: rows, arrows, back
	g[16] = list_group()
	# 22: help pages: panel 0; page counter 16, text 17 and 19, title 18; next 20, previous 21,
	# back 22; 23..26 the page options never opens
	g22 = [spr(160, 112, 85, 0)] + [label(0, 0, 0, 0)] * 15
	g22 += [label(130, 212, 60, 20, 0),
		label(24, 124, 272, 80, 2, 1, 0, 2),
		label(20, 18, 280, 16, 2),
		label(24, 40, 272, 80, 2, 1, 0, 2),
		spr(220, 222, 102, 8, 9), spr(100, 222, 102, 6, 7), BACK(),
		label(24, 124, 272, 40, 2, 1, 0, 2), label(24, 40, 272, 80, 2, 1, 0, 2),
		spr(160, 180, 102, 0), label(24, 164, 272, 20, 2)]
	g[22] = g22
	return g


# Game screen groups, element by element, as the canvas uses them: s a sprite element (drawn
# or hit-tested), l a label, b a box, p a point only read for its x, y (or not read). Sprite
# elements show a frame of sprite 7 (32x32), laid out on a grid of 8 x 6 cells (40 x 39) so
# that each can be tapped. The message box, the toolbar and the dialogs have layouts of their
# own below.

GAME_GROUPS = {
	2: "b" "p" "s" "p" "l" "pp" "sssssss" "pppppp" + "l" * 14,          # drawHud
	18: "ss" "ll" + ("ssllsss" "pp") * 4 + "ssss",
}


def message_group():
	"""11: the story's message box (showText), in the band the toolbar's HUD leaves free (x 40..258,
	y 140..182, under the timer and left of the gauge): portrait frames 0 to 4 at its left, the
	text box point 5 (loadTextBox: sprite 81's panel) at its centre, the line 6 (wrapped) on it."""
	return [spr(20, 166, 7, f) for f in range(5)] + [label(149, 161, 0, 0), label(44, 143, 210, 36, 2, 1, 0, 2)]


def game_group(roles):
	out = []
	for i, r in enumerate(roles):
		x, y = 20 + 40 * (i % 8), 22 + 39 * ((i // 8) % 6)
		if r == "s":
			out.append(spr(x, y, 7, i % 32))
		elif r == "b":
			out.append(box(x - 18, y - 18, 36, 36, 0x806040))
		elif r == "l":
			out.append(label(x - 18, y - 10, 36, 20, 0))
		else:
			out.append(label(x, y, 0, 0))
	return out


def dialog_groups():
	"""The message dialogs (drawDialog, dispatchState), on the panels of sprite 15."""
	p = label(0, 0, 0, 0)
	ok = spr(160, 178, 73, 2, 3)
	# 8: panel 0 (frame 10); title 3, text 4 (wrapped), icon caption 5, lines 6..8; 21 is the
	# one button's hit area under button 25, 22 the icon row; two buttons 23, 24; 26 the extra
	# of type 21; 1, 2 and 9..20 hold only numbers (2: the button delay in field 14)
	g8 = [spr(160, 120, 15, 10), p, p, label(20, 50, 280, 16, 2),
		label(20, 68, 280, 62, 2, 1, 0, 2), label(20, 132, 280, 14, 2), label(20, 132, 280, 14, 2),
		label(60, 146, 80, 14, 2), label(180, 146, 80, 14, 2)] + [p] * 12 + [
		ok, label(160, 150, 0, 0), spr(88, 178, 73, 2, 3), spr(232, 178, 73, 2, 3), ok,
		spr(290, 60, 7, 0)]
	# 21: the large panel (frame 9, drawn at 165, 118): title 1 and 28, text 23 (wrapped),
	# reward caption 24, coin and XP icons 19, 20 with values 25, 26; buttons yes 18, no 21,
	# one button 27
	title = label(40, 34, 250, 16, 2)
	g21 = [spr(165, 118, 15, 9), title] + [p] * 16 + [spr(95, 188, 73, 2, 3), spr(120, 160, 7, 1),
		spr(200, 160, 7, 2), spr(235, 188, 73, 2, 3), p, label(40, 54, 250, 80, 2, 1, 0, 2),
		label(40, 136, 250, 14, 2), label(135, 153, 40, 14, 2), label(215, 153, 40, 14, 2),
		spr(165, 188, 73, 2, 3), title]
	return g8, g21


def toolbar_group():
	"""4: the farm toolbar and HUD (updateMainMenu, drawMainMenu, drawWaveInfo, drawLives, the
	quest progress). The bar slides out from toggle 0 at the bottom left: plow 1, pick-up 2,
	shop 3, storage 4 (tutorial only), close 5 at its end; 6 is the end (the menus set 5 and 6
	to x 135, or 173 with storage). Level icon 7 with level 15 and XP 13, coins icon 8 with 14;
	quest counts 9/10/18 and 11/19, gauges 24/25, timer 26/27, gauge header 28; pause 16 (17
	in the tutorial), cancel tool 20, "new" badge 22, quest buttons 29, 30."""
	p = lambda x, y: label(x, y, 0, 0)
	bar = [spr(x, 220, 7, f) for x, f in ((21, 0), (21, 1), (59, 2), (97, 3), (135, 4), (173, 5))]
	return bar + [p(173, 220), spr(20, 20, 7, 7), spr(180, 20, 7, 8), spr(20, 60, 7, 9),
		p(20, 60), spr(20, 96, 7, 11), p(0, 0), label(70, 12, 80, 16, 0, 0),
		label(198, 12, 60, 16, 0, 0), label(38, 12, 30, 16, 0, 0), spr(300, 20, 7, 16),
		spr(300, 20, 7, 17), label(38, 52, 60, 16, 0, 0), label(38, 88, 60, 16, 0, 0),
		spr(300, 220, 7, 20), p(0, 0), spr(97, 200, 7, 22), p(0, 0), p(250, 150),
		spr(270, 150, 103, 1), spr(20, 130, 7, 26), label(38, 122, 80, 16, 0, 0), p(250, 100),
		spr(300, 60, 7, 29), spr(300, 100, 7, 30)]


def area_toolbars():
	"""10 and 9: the area toolbars (updateMenuB / drawMenuB, updateMenuC / drawMenuC), at the
	farm toolbar's place; the hits must lie in the band from toggle 0 to the end (the last row),
	16 high. 10: toggle 0, storage 1, close 2, end 3 (the toggle's picture when closed); quest
	counts 5, 7, 9. 9 (the current quest's own area): toggle 0, plow 1, pick-up 2, storage 3,
	close 4, end 5. Both slide the same length (end minus toggle): a tool picked from 9 switches
	the update to 10 mid-slide, and 10 must go on closing the bar 9 opened."""
	p = label(0, 0, 0, 0)
	g10 = [spr(21, 220, 7, 0), spr(135, 220, 7, 4), spr(173, 220, 7, 5), spr(173, 220, 7, 0)]
	g10 += [p, label(38, 52, 60, 16, 0, 0), p, label(38, 88, 60, 16, 0, 0), p, label(38, 122, 60, 16, 0, 0)]
	g9 = [spr(x, 220, 7, f) for x, f in ((21, 0), (59, 1), (97, 2), (135, 4), (173, 5), (173, 0))]
	return g10, g9


def shop_group():
	"""3: the shop (drawPage, handleInput): panel 0, icons 1, 2, title 3, page 4, tabs 5..7,
	rows 8..10 with, per row, name 14.., price 17.., time 20.., XP 23.., sale price 26.., icon
	point 29..; a locked row's box 32.., texts 35.. and 38..; marks 41..; tab marks 44, 45, 47;
	the "more" line 48..; previous 11, next 12, close 13."""
	rows = (86, 136, 186)
	t = lambda x, y, w: label(x, y, w, 12, 2, 0)
	g = [box(0, 0, 320, 240, 0xE8D8A8), spr(20, 18, 7, 1), spr(250, 18, 7, 2),
		label(40, 8, 200, 20, 2), label(130, 214, 60, 16, 2)]
	g += [spr(x, 44, 7, 5 + i) for i, x in enumerate((100, 160, 220))]
	g += [spr(160, y, 73, 4, 5) for y in rows]
	g += [spr(40, 222, 102, 6, 7), spr(280, 222, 102, 8, 9), spr(300, 18, 102, 4, 5)]
	g += [label(60, y - 21, 220, 14, 2, 0) for y in rows]
	g += [t(60, y - 6, 110) for y in rows] + [t(180, y - 6, 110) for y in rows]
	g += [t(180, y + 8, 110) for y in rows] + [t(60, y + 8, 110) for y in rows]
	g += [label(38, y, 0, 0) for y in rows] + [box(20, y - 23, 280, 46, 0xB0A890) for y in rows]
	g += [label(60, y - 18, 220, 14, 2, 0) for y in rows] + [label(60, y, 220, 14, 2, 0) for y in rows]
	g += [spr(290, y - 15, 7, 22) for y in rows]
	g += [spr(112, 30, 7, 22), spr(172, 30, 7, 22), label(0, 0, 0, 0), spr(232, 30, 7, 22)]
	return g + [label(20, y - 8, 280, 16, 2) for y in rows]


def file_2():
	groups = start_groups()
	for gid, roles in GAME_GROUPS.items():
		groups[gid] = game_group(roles)
	groups[8], groups[21] = dialog_groups()
	groups[4] = toolbar_group()
	groups[3] = shop_group()
	groups[10], groups[9] = area_toolbars()
	groups[11] = message_group()
	# Groups 7, 12, 13, 14, 17, 19 and 20 are read by nothing found: empty.
	return pack([b"".join(groups.get(i, [])) for i in range(23)])


# ---- /7: the farm map (state 1 loader for screen 8, loadMap, TileLayers.createLayer) ----
# 0: tile frame per map cell (w * h bytes, 255 none); 1: w, h in tiles; 2: flip flags per cell;
# 11: tileset sprite (16x16 frames drawn at their top-left); 13: object records, each
# s8 n and n s16 values: 999 markers (field 4: 2 scroll start, 3 spawn point), anything else a
# unit for Unit.createFromData: the farmer is type 4 ([6]) kind 0 ([7]), placed at pixel [2], [3].

MAP_W, MAP_H = 60, 36


def file_7():
	tiles = bytearray()
	for ty in range(MAP_H):
		for tx in range(MAP_W):
			# the farm diamond (left and right corners at y 272, x 80 and 848) is soil
			cx, cy = tx * 16 + 8, ty * 16 + 8
			inside = abs(cx - 464) / 384.0 + abs(cy - 272) / 192.0 <= 1.0
			tiles.append(1 if inside else 0)
	flags = bytes(MAP_W * MAP_H)
	tileset = sprite([[0xFF4C9A2A, 0xFF8A5A2A]], [(16, 16, 0, 0, 0), (16, 16, 0, 0, 1)])

	def record(values):
		return struct.pack("<b", len(values)) + b"".join(struct.pack("<h", v) for v in values)
	farmer = [1, 0, 464, 272, 0, 0, 4, 0, -1, 0] + [0] * 3 + [1, 1, 0] + [0] * 10
	# The map is a 48x48 diamond of 16x8 tiles from (80, 272): tile (a, b) starts at
	# x 80 + (a + b) * 8, y 272 + (b - a) * 4; a record with anchorMode 1 gives its footprint's centre.
	# A plot (type 3, kind 5; w, h, anchorMode 4, 4, 1 at 12..14): 4 plowed, 5 the tutorial's tag
	# (0: harvest and plow, 1: sow and harvest later), 8 crop (unitStats row), 9 progress (4 ripe),
	# 16 pests > 0: pests attack it in an area quest (area 2: quest 7).
	def plot(tx, ty, crop, progress, plowed, tag, pests=0):
		x, y = 80 + (tx + ty) * 8 + 32, 272 + (ty - tx) * 4
		return [1, 0, x, y, plowed, tag, 3, 5, crop, progress, 1, 0, 4, 4, 1, 1, pests] + [0] * 9
	# a signpost (type 9, sprite 88; w, h, anchorMode 1, 2, 2 at 13..15; 16 its side): kinds 33..36
	# on the farm lead to areas 2..5, kind 60 in an area leads home
	def sign(tx, ty, kind):
		return [1, 0, 80 + (tx + ty) * 8, 272 + (ty - tx) * 4, 0, 0, 9, kind, -1, 0, 0, 0, 0, 1, 2, 2] + [0] * 10
	# the tutorial's animal (type 2, kind 12, sprite 38): 10 its action ring, 16 free to walk,
	# 17 its action 2, 18 no roaming area, 23 idle time, 24 mode -1 (it can be sold), 25 layer
	animal = [1, 0, 408, 264, 38, 0, 2, 12, -1, 0, 1, 0, 0, 1, 1, 1, 1, 2] + [0] * 6 + [-1, 0]
	# a kind-4 animal with sprite ([4], its subKind) 86, the one whose ring offers to collect the
	# trees' money (11); w, h 3, 3 as Unit.initWidth and initHeight give kind 4; above the fields' left end,
	# clear of the signpost
	helper = [1, 0, 376, 232, 86, 0, 2, 4, -1, 0, 1, 0, 0, 3, 3, 1, 1, 2] + [0] * 6 + [-1, 0]
	# a building (type 1, kind 3, the one kind-12 animals go into; w, h, anchorMode 10, 10, 2 at
	# 13..15; 16 frames.facing as Unit.createUnit sets it), on free ground right of the fields
	def building(tx, ty, kind):
		return [1, 0, 80 + (tx + ty) * 8, 272 + (ty - tx) * 4, 0, 0, 1, kind, -1, 0, 1, 0, 0, 10, 10, 2, 7] + [0] * 9
	objects = (record([999, 0, 464, 272, 2]) + record([999, 0, 248, 272, 3]) + record(farmer)
		+ record(plot(14, 22, 0, 4, 0, 0)) + record(plot(18, 26, 0, 4, 0, 0))
		+ record(plot(26, 18, -1, 0, 1, 1)) + record(plot(30, 22, -1, 0, 1, 1)) + record(animal)
		+ record(sign(28, 30, 33)) + record(building(36, 24, 3)) + record(helper))
	# area 2 (entry 14, chosen by quest 0's start): the farmer's place ([7] 0 only moves the
	# farmer), the signpost home (kind 60), two growing crops that pests attack and quest 7's giver
	# (type 4, kind 30, sprite 80; w, h, anchorMode 1, 2, 2 at 13..15). The camera centres on the
	# giver on arrival, (268, 146), and a tap on it (its dialog) leaves 180 pixels above it,
	# (268, 86); the crops (y 240) lie inside both views' inner band (isInsideMargins), where their
	# pests and health bars are drawn. The crops are the fourth seed at progress 1, three steps of
	# 90 s from ripe: a cure (action 13) leaves a growing crop (stage 3) alone, where it harvests a
	# ripe one for nothing.
	giver = [1, 0, 80 + (22 + 20) * 8, 272 + (20 - 22) * 4, 0, 0, 4, 30, -1, 0, 0, 0, 0, 1, 2, 2] + [0] * 10
	area2 = (record([999, 0, 464, 272, 2]) + record(farmer) + record(sign(24, 28, 60))
		+ record(plot(20, 12, 3, 1, 0, 0, 1)) + record(plot(28, 20, 3, 1, 0, 0, 1)) + record(giver))
	entries = [bytes(tiles), bytes([MAP_W, MAP_H]), flags] + [b""] * 8 + [tileset, b"", objects, area2]
	return pack(entries)


# ---- /8: game tables (main menu enter, loadTable -> short[][]) ----
# 0 unitStats2, 1 tileData, 2 unitStats, 3 powerTable, 4 dialogTable (one row per level),
# 5 not read, 6 armorStats ([0][0] and [0][1]: the level values that mean "unlocked by a quest"
# and "never in the shop", which no row here uses; [0][2] minutes, [0][3] seconds of the bonus
# timer), 7 sfxTable
# (29 achievement rows: three thresholds and a flag), 8 blockMap (times), 9 terrainTable (XP for
# each next level). In the placeholder tables column 0 is the row's code; other values are 1.

def table(rows, cols):
	return [[r] + [1] * (cols - 1) for r in range(rows)]


def file_8():
	# seeds: level, price, seconds per growth step, coins and XP per harvest, seconds per late step, crop;
	# the fourth grows slowly (90 s a step), so area 2's crops of it stay growing through quest 7
	seeds = [[1 + r // 2, 10 + 10 * r, 90 if r == 3 else 5, 15 + 10 * r, 5, 300, r] + [1] * 20 for r in range(4)]
	# animals (kinds 4 and 12): kind, level, price, care price, sale per level, minutes to the first
	# stage, XP, minutes per later stage (kind 4: one, so an uncared one is at stage 3 in three minutes), unlock
	animals = [[12, 1, 50, 10, 20, 0, 5, 30, 1], [4, 1, 60, 10, 25, 1, 5, 1, 1]]
	# trees (type 6, kinds 15, 16): kind, level, price, sale, XP, coins per harvest, harvests,
	# minutes to ripe, minutes per late step, watering window start and length, minutes at rest, unlock
	trees = [[15, 1, 40, 20, 5, 15, 3, 1, 30, 0, 1, 30, 1], [16, 1, 40, 20, 5, 15, 3, 1, 30, 0, 1, 30, 1]]
	# buildings (type 1, kinds 3 and 7, 10x10): kind, level, price, sale, XP, coins per animal,
	# minutes, places, -, unlock
	buildings = [[3, 1, 100, 50, 10, 5, 1, 4, 1, 1], [7, 1, 100, 50, 10, 5, 1, 4, 1, 1]]
	# quests (64 columns, -1 = off): 1 delay minutes, 2 level, 3 quest that must be done first,
	# 7 offer message (quests 3 and up), 9 story text, 12..14 storage reward (type, id, count),
	# 21 area (1 farm), 23 progress HUD, 24..27 objective (event, unit type or 5 crop, kind, count),
	# 41 minutes allowed, 42 closing message, 43/44 its coins and XP, 56 the quest giver's kind,
	# 62 camera on the farmer.
	# 0: harvest two crops 0; 1: plow two fields; 2: sow crop 0 twice; 3: offered, harvest two in
	# two minutes; from level 2 (reached in quest 2): 4 and 6 harvest two crops 0 (the harvest counts
	# for them), 5 sends the kind-12 animal into a building (only that counts for quest 5), 7 in area
	# 2 (map entry 14, giver kind 30): pests attack its crops for two minutes, two crops lost fail it.
	# Later quests wait for level 99.
	quests = [[r] + [-1] * 63 for r in range(36)]
	for r, (text, offer, goal) in enumerate([(1, -1, (3, 5, 0, 2)), (1, -1, (1, 3, 5, 2)),
			(1, -1, (2, 5, 0, 2)), (-1, 1, (3, 5, 0, 2)), (1, -1, (3, 5, 0, 2)), (1, -1, (11, 2, 12, 1)),
			(1, -1, (3, 5, 0, 2)), (1, -1, (13, 3, 5, 2))]):
		q = quests[r]
		q[3], q[7], q[9], q[21], q[23], q[62], q[63] = r - 1, offer, text, 1, 1, 0, 0
		q[24:28] = goal
		q[42], q[43], q[44] = 1, 50, 30
	quests[2][12:15] = [5, 0, 2]
	# quest 0 puts the two buildings (type 1, kinds 3 and 7) into storage when it starts
	quests[0][12:18] = [1, 3, 1, 1, 7, 1]
	quests[3][41] = 2
	for q in quests[4:8]:
		q[2] = 2
	quests[7][21:23] = [2, 14]
	quests[7][41], quests[7][56] = 2, 30
	for q in quests[8:]:
		q[2] = 99
	tables = [
		animals, buildings, seeds, trees, quests, [],
		[[99, 98, 5, 30]], [[1, 2, 3, 0] for _ in range(29)], table(9, 2),
		[[100 * (i + 1)] for i in range(30)]]
	return pack([int_table(t) for t in tables])


# ---- /EN, /FR, /DE, /IT, /ES: text slots 0..4 (loadSlot -> readSlot; lookupText(id, slot)) ----
# Entry i is slot i: u8 slot, s32 count, s32 end offset of each string, then the UTF-8 bytes.
# Markers the code fills: YYY (formatString / formatInt), XXX (replaceMarker), | line break.

SLOT_SIZES = (100, 100, 260, 40, 320)

TEXTS = {
	0: {
		0: "Do you want sound?", 1: "Yes", 2: "No",
		7: "New game", 8: "Choose farmer", 9: "Continue", 10: "Options",
		13: "Help", 14: "About", 15: "Exit", 16: "More games", 17: "Resume", 18: "Main menu",
		19: "A new game deletes your saved farm. Go on?", 20: "Quit the game?",
		23: "On", 24: "Off", 26: "Tap to continue", 27: "Music", 28: "Sound",
		29: "Farm Tycoon|Version YYY|", 30: "|A farming game.|Thanks for playing!",
		31: "Delete save", 32: "Delete your saved farm?",
		63: "Leave the farm?", 74: "Advert", 76: "Game portal",
		78: "Alex", 79: "Jane", 80: "Choose your farmer",
		81: "New!", 82: "New games are waiting.", 83: "New", 84: "Have a look.",
		85: "Language",
		89: "English", 90: "Français", 91: "Deutsch", 92: "Italiano", 93: "Español",
	},
	1: {
		0: "Earns", 1: "Grows in", 2: "Ready in", 5: "XP", 6: "Price", 8: "Locked", 9: "Level",
		11: "Unlocked by a task",
		15: "Wheat", 16: "Corn", 17: "Carrots", 18: "Pumpkins",
		36: "Cow", 37: "Hen", 44: "Apple tree", 45: "Pear tree",
		49: "Barn", 50: "Coop", 51: "Barn", 52: "Coop", 67: "Field",
	},
	2: {
		3: "Unlocked", 4: "Storage", 27: "Level YYY!",
		28: "Sell YYY for XXX coins?", 29: "Remove this YYY?",
		31: "Signpost", 32: "Go back to the farm?", 33: "Area 2 is this way. Go there?",
		34: "Area 3 is this way. Go there?", 35: "Area 4 is this way. Go there?", 36: "Area 5 is this way. Go there?",
		40: "Notice", 41: "You reached a new level.", 42: "Task", 43: "Confirm", 44: "Welcome",
		45: "You don't have enough coins.", 50: "New in the shop", 73: "x",
		74: "Hours left:", 75: "Seconds left:", 76: "Minutes left:", 77: "Hungry", 78: "Very hungry", 79: "Animals",
		82: "Minutes left:", 83: "Hours left:", 84: "Seconds left:", 85: "Ready", 87: "Withered",
		91: "Restore this animal for YYY coins?",
		92: "Tip: tap a field to walk there.", 93: "Tip: sow seeds on soil.",
		94: "Tip: water your crops.", 95: "Tip: harvest ripe crops for coins.",
		96: "Tip: buy animals at the shop.", 97: "Tip: feed your animals every day.",
		98: "Tip: sell eggs and milk.", 99: "Tip: upgrade buildings to earn more.",
		100: "Tip: drag to look around the farm.", 101: "Tip: finish tasks for rewards.",
		102: "Tip: the game saves when you leave.", 103: "Tip: more fields mean more work.",
		104: "Tip: some crops grow faster.", 105: "Tip: check the options for help.",
		196: "Tip: plow a field before you sow it.", 197: "Tip: harvest ripe crops for coins.",
		198: "Tip: tap an animal to care for it.", 199: "Tip: sell animals for coins.",
		200: "Tip: buy seeds, trees and buildings at the shop.",
		201: "Tip: place what you buy on free ground.", 202: "Tip: keep spare items in storage.",
		203: "Tip: finish quests for coins and rewards.", 204: "Tip: drag to look around the farm.",
		205: "Tip: flick the map to scroll it further.", 206: "Tip: the signpost leads to other areas.",
		207: "Tip: the game saves when you leave.", 208: "Tip: more fields mean more harvests.",
		217: "Tap the ground to walk. Tap a field or an animal to work on it.",
		218: "Your farmer does one job at a time.",
		219: "Sow seeds, water the crops and harvest them when they are ripe.",
		220: "Sell what you harvest to earn coins.",
		221: "Spend coins on seeds, animals and buildings.",
		222: "Finish tasks to unlock more of the farm.",
		214: "More at higher levels.", 215: "No building has room for this animal.",
		216: "This animal is busy.", 254: "Time",
	},
	3: {
		0: "Your farm is waiting. Let's start!",
		1: "Tap the ripe fields to harvest them.", 2: "Tap the harvested fields to plow them.",
		3: "Open the toolbar and pick the plow.", 4: "Tap the marked ground to make a new field.",
		5: "Open the shop and buy seeds.", 6: "Tap the plowed fields to sow the seeds.",
		7: "Tap the animal and care for it.", 8: "Tap the animal and sell it.",
		10: "Open the storage box.", 11: "Place the item from storage.",
		12: "Harvest", 13: "Plow", 14: "Plow tool", 15: "New field", 16: "Shop", 17: "Sow",
		18: "Care", 19: "Sell", 20: "Storage", 21: "Place",
	},
	4: {
		2: "Goal:", 3: "Reward:", 4: "Well done!", 5: "Time is up", 6: "The task starts again.",
		29: "First harvest", 30: "Hello, I am @. This farm is mine now.", 31: "The wheat fields are ripe.",
		32: "Let's bring in the harvest.", 34: "Harvest two fields of wheat.", 35: "Both fields are harvested.",
		36: "Well done, the wheat is in.", 37: "The harvest is over.",
		39: "Fields", 41: "New fields make more room.", 42: "Empty fields must be plowed first.",
		43: "Plow two fields.", 45: "The fields are plowed.", 46: "Plow two fields.",
		47: "Now sow wheat on two plowed fields.", 48: "The seeds are sown.", 49: "Sow wheat on two fields.",
		53: "Quick harvest", 54: "Quick harvest", 55: "Harvest two fields in two minutes.",
		57: "Harvest two fields in time.", 58: "Both fields are harvested.",
		59: "Quick work! Both fields are in.", 60: "The harvest was late.",
		62: "More wheat", 63: "More wheat", 64: "Harvest two more fields of wheat.",
		66: "The wheat is ripe again. Harvest two fields.", 67: "Harvest two fields of wheat.",
		68: "A home for the cow", 69: "A home for the cow", 70: "Send the cow into the barn.",
		72: "The cow needs a home in the barn.", 73: "Care for the cow until it reaches level 3.",
		74: "Then tap the cow and send it into the barn.", 76: "Send the cow into the barn.",
		79: "Wheat for the market", 80: "Wheat for the market", 81: "Harvest two more fields of wheat.",
		83: "The market wants more wheat.", 84: "Harvest two more fields of wheat.",
		86: "Harvest two fields of wheat.",
		88: "Pests in the valley", 90: "Keep the pests off the crops in the valley.",
		89: "Pests in the valley", 92: "Pests are eating the crops in the valley!",
		93: "Take the signpost there and tap each crop they attack.",
		94: "Thank you for coming! Keep the pests off the crops until the time is up.",
		95: "Tap a crop with pests before its bar runs out. Lose two crops and the task fails.",
		302: "Farm", 303: "Valley", 307: "Start the next task now?",
	},
}


def text_slot(slot):
	texts = TEXTS.get(slot, {})
	data = bytearray()
	ends = []
	for i in range(SLOT_SIZES[slot]):
		data += texts.get(i, "Text %d.%d" % (slot, i)).encode("utf-8")
		ends.append(len(data))
	return (struct.pack("<Bi", slot, len(ends)) + b"".join(struct.pack("<i", e) for e in ends)
			+ bytes(data))


def file_lang():
	return pack([text_slot(s) for s in range(5)])


# ---- /0: raw blob list (loadResources), no pack header: u8 count, then u8 length + bytes ----

def file_0():
	return b"\0"


# ---- /4: sounds 0..34 (ResourceManager.load): u32 length, then a whole WAV file ----
# Each is 50 ms of silence, 8 kHz, 8-bit mono.

def wav_silence(samples=400):
	data = b"\x80" * samples
	fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
	body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
			+ b"data" + struct.pack("<I", len(data)) + data)
	return b"RIFF" + struct.pack("<I", len(body)) + body


def file_4():
	w = wav_silence()
	return b"".join(struct.pack("<I", len(w)) + w for _ in range(35))


def main():
	out = sys.argv[1]
	os.makedirs(out, exist_ok=True)
	files = {
		"0": file_0(), "1": file_1(), "2": file_2(), "3": file_3(), "4": file_4(),
		"5": file_5(), "6": file_6(), "7": file_7(), "8": file_8(), "9": file_9(),
	}
	lang = file_lang()
	for name in ("EN", "FR", "DE", "IT", "ES"):
		files[name] = lang
	for name, data in files.items():
		with open(os.path.join(out, name), "wb") as f:
			f.write(data)


if __name__ == "__main__":
	main()
