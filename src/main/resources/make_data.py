#!/usr/bin/env python3
"""Writes the game's resource files (i, p, g0, s, l, b0) next to this script.

Plainest working content: one grey 16x16 placeholder image for every frame, silent MIDI
clips, short plain strings and small tables with which every level can be played to its end.
Layouts: the readers in GameScreen.java. Run: python3 make_data.py
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(bytes(data))


def s16(*v): return struct.pack(">%dh" % len(v), *v)
def s32(*v): return struct.pack(">%di" % len(v), *v)
def u16(*v): return struct.pack(">%dH" % len(v), *v)
def s8(*v): return struct.pack(">%db" % len(v), *v)
def u8(*v): return bytes(v)


# ---- sounds: bank 0 = UI tones, bank 1 = menu music, bank 2 = the game ---------------------
PLAYED = [0, 1, 2, 4] + list(range(5, 18)) + list(range(19, 30)) + [31]  # every id the code plays
BANKS = [(0, 3), (4, 1), (5, 27)]                  # (first sound, count) of banks 0, 1, 2
# a Standard MIDI File, type 1, one track holding a 96-tick rest (100 ms) and end of track
CLIP = b"MThd" + s32(6) + s16(1, 1, 480) + b"MTrk" + s32(4) + u8(0x60, 0xFF, 0x2F, 0x00)
CLIP_MS = 100


def sound_slot(s):  # objects[] slot, < 16: bank 0 -> 0..2, bank 1 -> 3, bank 2 -> 4..15
    return s if s < 4 else 3 if s == 4 else 4 + (s - 5) % 12


sound_data, sound_offset = b"", []
for s in range(32):
    sound_offset.append(len(sound_data))
    if s in PLAYED:
        sound_data += CLIP

# ---- strings: 422 strings; group 0 = 0..418, groups 1..3 one spare each --------------------
TEXT = {
    # menus (records and items below)
    0: "Options", 1: "Help", 2: "About", 3: "%1?", 4: "Sound", 5: "Volume", 6: "Tips",
    7: "Exit", 8: "Sound test", 9: "Enable sound", 10: "Resume", 11: "Quit to menu",
    12: "Back", 13: "Yes", 14: "No", 15: "Reset progress", 16: "Continue", 17: "Free mode",
    18: "Loading", 19: "-", 21: "New game", 22: "Campaign 2", 23: "Achievements",
    24: "Statistics", 26: "Enter your name", 82: "On", 83: "Off",
    27: "Options", 28: "Help", 29: "About", 30: "Paused", 31: "Enter your name", 32: "Locked",
    33: "Menus\nUp/Down or 2/8: move\nFire or 5: select\nLeft/Right or 4/6: change\n"
        "Right soft key: back\n\nWorld map\nArrows: pick a stage\nFire: play it\n\nTown\n"
        "Arrows: move\nFire: build or upgrade\n\nLevels\nGuests arrive and order.\n"
        "Arrows: move the cursor\nFire: serve\nLeft soft key: orders\nRight soft key: pause\n\n"
        "Puzzles\nArrows: move\nFire: place",
    34: "A small restaurant game.", 35: "Reset progress?",
    36: "Finish the first campaign to unlock campaign 2.",
    # soft-key labels (b0@19254)
    37: "OK", 38: "Menu", 39: "Select", 40: "Buy", 41: "Place", 42: "Use", 43: "Skip",
    44: "Done", 45: "Play",
    # number and time formats
    65: "%3%4:%5%6", 66: "%1%2:%3%4:%5%6", 67: "%2 %3\n", 68: "Game over",
    78: "%1", 79: ",", 80: ".", 81: "%1/%2",
    # achievements and statistics
    93: "%1. %2", 94: "%1", 114: "Statistics %1/%2",
    115: "Play time: %1\nGold: %2\nGuests: %3\nOrders: %4",
    116: "Levels passed: %1/%2\n3 stars: %3/%4\n4 stars: %5/%6",
    117: "Free mode\nBest gold: %1\nBest time: %2",
    118: "Rank: %1\nGames: %2\nCoins: %3",
    137: "Achievement unlocked", 139: "%1\n%2\n%3",
    # world map, levels
    141: "Level %1", 148: "Play this level again?",
    # board mini-game
    152: "Time to sort the pantry.", 153: "Your rank: %1", 154: "You reached the top rank!",
    155: "%1 %2", 156: "%1 %2", 157: "Finish anyway?", 158: "The board is full.",
    159: "A match!",
    # town and shop
    217: "Gold: %1", 218: "%1\n%2\nPrice: %3", 220: "Not enough gold.",
    221: "Not enough gold for this guard.", 222: "Welcome to town.", 223: "Build",
    224: "Upgrade", 225: "%1 %2: %3",
    226: "Tables", 227: "More seats for guests.", 228: "More tables", 229: "Even more seats.",
    230: "Kitchen", 231: "Cooks the orders.", 232: "Bell", 233: "Rings for one seated guest.",
    234: "Two bells", 235: "Rings for two seated guests.",
    # results
    304: "%1 %2", 305: "Level failed. Play it again?", 306: "Level passed! %2", 307: "Bonus round next.",
    308: "%1 %2", 309: "Bonus round next.", 310: "Well done! %1", 311: "Bonus round next.",
    312: "New rank: %1", 313: "1 star", 314: "2 stars", 315: "3 stars", 316: "Go!",
    317: "Bonus!", 318: "Time is up.", 319: "Start!", 320: "Good!", 321: "Great!",
    # mini-games (titles, then the five choices, then the result)
    323: "Pick one", 329: "You win!", 330: "Pick one", 336: "You win!", 337: "Aim",
    338: "You win!", 339: "Pick one", 345: "You win!", 346: "Turn the lock", 347: "You win!",
    348: "Slide", 349: "Slide", 350: "Unlocked!", 352: "Draw.", 353: "You lose.",
    408: "Time played: %1\nGold: %2\nGuests: %3",
}
for k in range(17):
    TEXT[47 + k] = "Achievement %d" % (k + 1)
    TEXT[95 + k] = "Earn achievement %d." % (k + 1)
    TEXT[120 + k] = "Achievement %d earned." % (k + 1)
for k in range(8):
    TEXT[69 + k] = "Rank %d" % (k + 1)
for k in range(5):
    TEXT[142 + k] = "World %d" % (k + 1)
    TEXT[324 + k] = TEXT[331 + k] = TEXT[340 + k] = "Choice %d" % (k + 1)
for k in range(6):
    TEXT[188 + k] = "Board tip %d" % (k + 1)
for k in range(20):
    TEXT[194 + k] = "Pattern %d" % (k + 1)
HINT_TEXT = 250                                     # hint id h shows string 250 + h
for h in range(45):
    TEXT[HINT_TEXT + h] = ("New guest type %d." % (h - 32)) if 33 <= h <= 44 else "Tip %d." % h
STORY_TEXT = 354                                    # 8 story entries x 3 lines = 354..377
for k in range(24):
    TEXT[STORY_TEXT + k] = "Story %d, line %d." % (k // 3 + 1, k % 3 + 1)
STRINGS = [TEXT.get(n, "T%d" % n) for n in range(422)]
GROUPS = [0, 419, 420, 421, 422]                    # string groups 0..3

strings_data, group_offset = b"", []
for n, text in enumerate(STRINGS):
    assert not set(text) & set("\x13\x19\x1b\x1c") and text.isascii()
    if n in GROUPS:
        group_offset.append(len(strings_data))
    strings_data += s16(len(text)) + text.encode("ascii")

# ---- i: header, short table, int table -------------------------------------------------------
header = [0] * 37
for s in PLAYED:
    header[4 + s] = 1                               # type 1 = audio/midi

UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK, CLEAR, NONE = 49, 48, 47, 46, 45, 44, 43, 42, 110
def digit(d): return 98 + d                         # key code + 50
KEYS = [UP, digit(2), DOWN, digit(8), LEFT, digit(4), RIGHT, digit(6), FIRE, digit(5),  # game
        UP, digit(2), DOWN, digit(8),               # menu up, down
        FIRE, digit(5), LSK,                        # select / yes / finish name
        NONE, NONE,                                 # 17, 18: not read
        FIRE, digit(5), LSK, RSK,                   # leave the splash
        RIGHT, digit(6), LEFT, digit(4),            # option +1, option -1
        CLEAR, RSK]                                 # name entry: delete
assert len(KEYS) == 29

T = [0] * 1241
T[0:29] = KEYS
T[29:34] = GROUPS
T[34] = 0
T[35:64] = [8] * 29                                 # image group 0 = slots 0..7, the rest empty
# T[64..981] = 0: every frame id is slot 0
for b, (first, count) in enumerate(BANKS):
    T[982 + b], T[985 + b] = count, first
for s in range(32):
    T[988 + s] = sound_slot(s)

# Menu m: T[1020 + m] is the index of its record (controlMode, title, page text, n, n items), as
# showMenuPage reads it. A text page is controlMode 1: showMenuPage, render and drawMenuTitle set
# up and frame the page text only for 1.
LIST, PAGE = 0, 1
MENUS = {
    0: (LIST, -1, -1, [16, 28, 29, 25, 0, 1, 2, 5]),   # main
    1: (LIST, 27, -1, [3, 4, 6, 7, 15]),               # options
    2: (LIST, 30, -1, [10, 17, 18, 0, 1, 11]),         # pause
    3: (PAGE, 28, 33, []),                             # help
    4: (PAGE, 29, 34, []),                             # about
    15: (PAGE, 32, 36, []),                            # campaign 2 locked
}
r = 1036
for m, (mode, title, text, items) in sorted(MENUS.items()):
    T[1020 + m] = r
    record = [mode, title, text, len(items)] + items
    T[r:r + len(record)] = record
    r += len(record)
assert r <= 1121

ITEMS = {  # item: (type, value, disabled, textId)
    0: (1, 1, 0, 0), 1: (1, 3, 0, 1), 2: (1, 4, 0, 2), 3: (4, 0, 0, 4), 4: (5, 1, 0, 5),
    5: (2, 1, 0, 7), 6: (4, 4, 0, 6), 7: (2, 0, 0, 8), 9: (2, 1, 0, 9), 10: (2, 0, 0, 10),
    11: (3, 1, 0, 11), 12: (2, 0, 0, 12), 13: (2, 0, 0, 13), 14: (2, 0, 0, 14),
    15: (3, 1, 0, 15), 16: (3, 0, 2, 16), 17: (3, 0, 0, 23), 18: (3, 0, 0, 24),
    25: (3, 0, 0, 17), 28: (3, 0, 0, 21),
    29: (3, 0, 0, 22),
}
for item in range(30):
    T[1121 + 4 * item:1125 + 4 * item] = ITEMS.get(item, (0, 0, 2, 19))

ints = [0] * 190
ints[0:4] = group_offset
for s in range(32):
    ints[4 + s] = sound_offset[s]
    ints[36 + s] = CLIP_MS if s in PLAYED else 0
    ints[68 + s] = len(CLIP) if s in PLAYED else 0
SCRIPT = 62                                         # the one empty draw script in b0
for k in range(30):
    ints[100 + 3 * k:103 + 3 * k] = [0, SCRIPT, 64]

index_data = u8(*header) + s16(*T) + s32(*ints)
assert len(index_data) == 3279

# ---- p and g0: one palette, one grey 16x16 frame with its 7 transformed copies (2, 3c) -----
palette_data = u8(1, 2) + u16(0x8410)            # 1 palette: colour 1 = grey
image_data = u16(16, 16) + u8(0) + u8(1) * 256 + u8(7) + u8(1, 2, 3, 4, 5, 6, 7)

# ---- b0: every fixed table at its offset ---------------------------------------------------
b0 = bytearray(20541)


def put(offset, data, size):
    assert len(data) <= size, (offset, len(data), size)
    b0[offset:offset + len(data)] = data


# T9 keypad: characters of digits 0..9, then where each digit starts (+ end)
KEYPAD = [" 0", ".,?!-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]
put(0, "".join(KEYPAD).encode("ascii"), 51)
starts = [0]
for chars in KEYPAD:
    starts.append(starts[-1] + len(chars))
put(51, u8(*starts), 11)

# draw script of every map group: 15 registers, then "end"
put(SCRIPT, s32(*([0] * 15 + [0x8000000C - (1 << 32)])), 64)

# walk-block maps @4434: all walkable (zeros)

# building layouts @5239: 5 lists of (type, x, y), each ended by -1
LAYOUT = [(13, 5, 5), (18, 10, 20), (20, 30, 25), (20, 33, 25), (23, 39, 15), (24, 39, 17),
          (26, 35, 12), (26, 37, 12), (1, 15, 10), (1, 20, 10), (2, 8, 28), (8, 25, 4)]
put(5239, (b"".join(s8(*e) for e in LAYOUT) + s8(-1)) * 5, 560)

# frame boxes @5799: 419 rows (frame, dx, dy, w, h); no frame listed
put(5799, s32(-1, 0, 0, 0, 0) * 419, 8380)

# sprite records @14179: id, variant, image group, attach dx, dy; (action, frame, count,
# attach action)...; -1.  A filler record for id 0, then ids 0..20 (action 1 = frame 0); the
# last record pads the table with spare groups to exactly 904 shorts.
records = [[i, 0, -1, 0, 0, 1, 0, 1, 0] for i in [0] + list(range(21))]
records[-1] += [99, 0, 1, 0] * 171
put(14179, b"".join(s16(*(rec + [-1])) for rec in records), 1808)
assert sum(len(rec) + 1 for rec in records) == 904

# frame cycling per action 0..9: (enable, period ms)
put(15987, s32(*([0, 600] * 10)), 80)

# customer types @16067, 12 x 19 bytes: sprite, patience units, s per unit, speed,
# tip % by patience left 0..4, unused, chance % of ordering item 5..13.  5 patience units of
# 12 s, one per tip column: a guest who pays before losing a unit pays the top tip.
put(16067, b"".join(s8(9 + t, 5, 12, 100, 5, 10, 15, 20, 25, 0, *([100] * 9))
                    for t in range(12)), 228)

# levels @16295: 8 parameter ints, customer list, -1.  Per level: 2 tables and 1 kitchen,
# 5 guests, 120 s, spawn every 5..10 s, retry 2 s, pass at 10 gold, 3 stars at 50, order
# budget 10 (one item 5), item 5 allowed, every guest of type 0.
LEVEL = [0x00000102, 0x05000000, 0x020A0578, 0x0032000A, 0x000A000A, 0, 0, 1 << 5,
         (1 << 16) | (1 << 0), -1]
# Levels 1 and 2 are short: 2 guests and 20 s. Level 2's guests order item 9, which has a puzzle;
# from level 3 on the levels take the items 5..13 in turn, so each item and its puzzle comes up.
SHORT = LEVEL[:1] + [0x02000000, 0x020A0514] + LEVEL[3:]
SECOND = SHORT[:7] + [1 << 9] + SHORT[8:]
LATER = [v for n in range(23) for v in LEVEL[:7] + [1 << 5 + n % 9] + LEVEL[8:]]
put(16295, s32(*(SHORT + SECOND + LATER + [-1] * (310 - 250))), 1240)

# order/item stats @17535, 14 x (id, building type, upgraded time, time, counter time,
# price); times in 100 ms; id 14 = payment at the gate (type 20)
put(17535, b"".join(s8(i, 20 if i == 14 else 2, 20, 30, -1, 10) for i in range(5, 19)), 84)

# colour cycle @17619: 17 HSL colours
put(17619, b"".join(u8(15 * k, 128, 128) for k in range(17)), 51)

# world map @17670: 5 page centres, 5 label points, in 1/256 of the 576x160 map
put(17670, s16(*[v for k in range(5) for v in (26 + 51 * k, 128)]) +
    s16(*[v for k in range(5) for v in (26 + 51 * k, 64)]), 40)

# story @17710: 8 entries (after stage v1; 0 = at once) of 3 lines, speaker 2 (none);
# entry 0 is the intro, entry 5 the ending (its last line is the summary, string 408)
story = []
for j, v1 in enumerate([0, 5, 10, 15, 20, 25, 1, 8]):
    lines = [STORY_TEXT + 3 * j + k for k in range(3)]
    if j == 5:
        lines[2] = 408
    story += [v1] + [v for s in lines for v in (2, s)] + [-1]
assert len(story) == 64
put(17710, s16(*story), 128)

# board mini-game: 10 rows (value, type mask) @17838, 8 rank thresholds @17858,
# 20 patterns @17890 (2 bits per type, type 3 non-zero)
put(17838, s8(*([10, 1] * 10)), 20)
put(17858, s16(*[v for t in (0, 500, 1000, 2000, 3000, 5000, 7500, 10000) for v in (t, 0)]), 32)
put(17890, u8(*([0x55] * 20)), 20)

# shop @17910: (type, levels, text id, cost per level); the chain over the 92 shorts
# must not land on index 91
SHOP = [1, 2, 226, 50, 30, 2, 1, 230, 80, 8, 2, 232, 30, 60]
assert (92 - len(SHOP)) % 3 != 1
put(17910, s16(*SHOP), 184)

# result count-ups @18094: effect id, then (step << 20 | ms) for steps 1..4, -1
COUNT = [(k << 20) | 400 for k in (1, 2, 3, 4)]
put(18094, s32(*([0x10100000] + COUNT + [-1] + [0x10200000] + COUNT + [-1] + [-1] * 6)), 72)

# hint id -> string @18166
put(18166, s32(*[HINT_TEXT + h for h in range(45)]), 180)

# splash script @18346: 31 ints, format left to the splash code: zeros

# free mode: gold events @18470 (none); served-count events @18798 (count, event, value):
# 2 tables, 1 kitchen, guest type 0, item 5, spawn every 8 s, budget 10, extra guest every 30 s
put(18798, s32(0, 0, 2, 0, 1, 1, 0, 17, 1, 0, 18, 1 << 5, 0, 19, 8, 0, 22, 10, 0, 23, 30), 456)

# soft keys @19254: 13 x (label string, icon frame or -1)
SOFT = [42, 39, 41, 39, 40, 41, 37, 12, 38, 13, 14, 44, 43]
put(19254, s32(*[v for label in SOFT for v in (label, -1)]), 104)

# building types @19358, 20 x (level-0 frame, first level frame, frames, dy-, dy+, dx-)
put(19358, s32(-1, -1, 0, 0, 0, 0) + s32(-1, 0, 1, 0, 0, 0) * 19, 480)

# RLE shapes @19838: u16 starts of shapes 0..13 (+ end), each shape u16 w, h, then runs
# (skip 0, draw w*h as a 255-escaped u16 run): solid boxes; shape 12 is 20 wide
shapes = [s16(20 if k == 12 else 16, 16) + u8(0, 255) + s16((20 if k == 12 else 16) * 16)
          for k in range(14)]
table, pos = [], 30
for shape in shapes:
    table.append(pos)
    pos += len(shape)
put(19838, s16(*(table + [pos])) + b"".join(shapes), 703)

write("i", index_data)
write("p", palette_data)
write("g0", image_data)
write("s", sound_data)
write("l", strings_data)
write("b0", b0)
