#!/usr/bin/env python3
"""Writes the game's data resources (i, l, p, g0-g28, s, b0) into src/main/resources.

Texts come from tools/texts.txt and placeholder sprite sizes from tools/sprites.txt; every
other value is in the tables below. The layouts are those of the project's resource spec
(shared/resources.md); section numbers below refer to it. Run: python3 tools/resources.py
"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def be(fmt, *v):
    return struct.pack(">" + fmt, *v)


def rows(name):
    for line in open(os.path.join(HERE, name), encoding="ascii"):
        if line.strip() and not line.startswith("#"):
            yield line.split()


def span(key):  # "7" or "7-9" -> range
    a, _, b = key.partition("-")
    return range(int(a), int(b or a) + 1)


# ---- "l": 266 texts, written with writeUTF; group 0 = texts 0-264, group 3 = text 265 (3.2)
texts = ["Text %d" % i for i in range(266)]
for w in rows("texts.txt"):
    for n, i in enumerate(span(w[0]), 1):
        texts[i] = " ".join(w[1:]).replace("{n}", str(n)).encode().decode("unicode_escape")  # \n, \u0019 ... (3.4)
utf = [be("H", len(t)) + t.encode("ascii") for t in texts]
group0 = b"".join(utf[:265])
L = group0 + utf[265]

# ---- "s": one silent WAV (8 kHz, 8-bit mono, 50 ms) per sound id 0-47, all of type 3 (6)
pcm = b"\x80" * 400
WAV = (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
       + b"data" + struct.pack("<I", len(pcm)) + pcm)
S = WAV * 48

# ---- "p" and "g0"-"g28": palette 0 and flat sheets (4, 5)
colours, names = [], {}
size = {}  # sprite id -> (w, h, palette entry)
BLOCKS = ["red", "green", "blue", "yellow", "purple", "cyan"]  # board block colours
for w in rows("sprites.txt"):
    if w[0] == "colour":
        names[w[1]] = len(colours) + 1
        colours.append(int(w[2], 16))
        continue
    for i in span(w[0]):
        c = BLOCKS[(i - span(w[0])[0]) % 6] if w[3] == "blocks" else w[3]
        size[i] = (int(w[1]), int(w[2]), names[c])
P = bytes([1, len(colours) + 1]) + b"".join(
    be("H", (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)) for c in colours)
sheets = sorted(set(size.values()), key=lambda k: min(i for i in size if size[i] == k))
frame_of = {k: 8 * n for n, k in enumerate(sheets)}  # a sheet gives 8 frames: image + 7 transforms
G = [b"".join(be("HHB", w, h, 0) + bytes([c]) * (w * h) + bytes([7, 1, 2, 3, 4, 5, 6, 7]) for w, h, c in sheets)]
spare = be("HHB", 8, 8, 0) + bytes([names["grey"]]) * 64 + b"\x00"
G += [spare] * 28  # groups 1-28: one spare 8x8 frame each; no sprite id points at them yet
bounds = [0] + [8 * len(sheets) + g for g in range(29)]  # SHORTS 1362-1391, frame index space

# ---- menus (2.3.6, 2.3.7). Entry id: (kind, operand, state, label). Kinds: 1 submenu (operand =
# menu id), 2 action, 3 game command (operand 1 = ask first), 4 toggle of OPT[operand], 5 slider.
ENTRIES = {
    1: (3, 0, 0, 211),   # quest map (command 1 does what 14 does); no menu lists it
    2: (1, 1, 0, 214),   # options menu
    3: (1, 5, 0, 215),   # help text
    4: (1, 3, 0, 216),   # about text
    5: (2, 1, 0, 7),     # exit (back key on the main menu), asks first
    6: (5, 0, 0, 218),   # volume slider (OPT[1])
    7: (2, 1, 0, 219),   # sound on: the intro's "sound on?" dialog
    8: (2, 0, 0, 220),   # resume (back key on the pause menu)
    9: (3, 0, 0, 36),    # quit the game (label forced to 36)
    10: (2, 0, 0, 5),    # back
    11: (2, 0, 0, 1),    # dialog yes
    12: (2, 0, 0, 2),    # dialog no
    13: (3, 0, 0, 210),  # classic mode (command 13, then its level select)
    14: (3, 0, 0, 211),  # quest map (command 14)
    15: (1, 6, 0, 212),  # awards (menu 6 -> screen 2144)
    16: (1, 12, 0, 213),  # extras and password (menu 12 -> screen 2160)
    17: (4, 0, 0, 217),  # sound on/off (OPT[0])
    18: (4, 3, 0, 225),  # cursor box (OPT[3])
    19: (4, 4, 0, 226),  # colour repeat (OPT[4])
    20: (4, 5, 0, 227),  # row step (OPT[5])
    21: (3, 0, 0, 221),  # restart the level (command 21 -> screen 2001); the code hides it
    22: (3, 0, 0, 223),  # customise (command 22 -> screen 2069)
    23: (1, 4, 0, 214),  # options in play (menu 4)
    24: (3, 1, 0, 224),  # reset progress (command 24: any unhandled id resets), asks first
    25: (4, 2, 1, 228),  # bonus option (OPT[2]), greyed until OPT[8] is 1
}  # every other entry: (0, 0, 2, 0) = no kind, hidden
# Menu id: [view, title label, ...]; view 0 = list (children follow), 1 = text page (text kind 1,
# label), 2 = screen (menu 6 -> 2144, menu 12 -> 2160). Menu ids not listed use menu 0.
MENUS = {
    0: [0, -1, 13, 14, 15, 16, 2, 3, 4, 5],   # main menu
    1: [0, 214, 17, 6, 18, 19, 20, 25, 24, 10],  # options
    2: [0, 229, 8, 21, 22, 23, 9],            # pause menu
    3: [1, 216, 1, 231],                      # about (the code appends text 209)
    4: [0, 214, 17, 6, 18, 19, 20, 10],       # options (in play)
    5: [1, 215, 1, 230],                      # help
    6: [2, 212], 12: [2, 213],                # awards, extras
}
block, at = [], {}
for m, d in MENUS.items():
    at[m] = len(block)
    block += d if d[0] else d[:2] + [len(d) - 2] + d[2:]

# ---- keys (2.3.1): key index = MIDP key code + 10; 100 = none. MicroEmulator's default keys:
# up -1, down -2, left -3, right -4, fire -5, left soft -6, right soft -7, clear -8, '0'-'9'
# 48-57, '*' 42, '#' 35. Touch: 57 press, 68/69 scroll arrows, 70/71 slider arrows, 72/73 soft
# key strips.
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK, CLR = 9, 8, 7, 6, 5, 4, 3, 2
K2, K4, K5, K6, K8, K0, STAR, HASH = 60, 62, 63, 64, 66, 58, 52, 45
KEYS = [UP, K2, DOWN, K8, LEFT, K4, RIGHT, K6,  # 0-7 game up, down, left, right
        FIRE, K5, 100,                          # 8-10 (no reader)
        LSK, 72, RSK, 73, CLR, 100,             # 11-12 left soft, 13-16 right soft
        UP, 68, DOWN, 69,                       # 17-20 menu up, down
        FIRE, LSK, 72, RSK, 73, CLR, 100,       # 21-23 select, 24-27 back
        STAR, HASH, K0, 100,                    # 28-31 (no reader)
        FIRE, LSK, K5, 57, 72,                  # 32-36 skip the splash
        RIGHT, 71, LEFT, 70, 100, 100]          # 37-38 slider up, 39-40 slider down

# ---- "i" (2): BYTES, SHORTS, INTS
B = bytearray(3923)
H = [0] * 4157
I = [0] * 208
H[0:43] = KEYS
for f in range(5):  # bitmap fonts 3-7: 95 glyphs each (ASCII 32-126), width 7, no images
    for k in range(95):
        B[95 * f + k] = 7
        H[67 + 95 * f + k] = 32 + k
    B[3870 + f] = 12
for t in (43, 49, 55, 61, 2861):
    H[t:t + 6] = [95 * f for f in range(6)]
H[1357:1362] = [0, 265, 265, 265, 266]  # text groups
H[1362:1392] = bounds
for i in range(1203):
    H[1392 + i] = frame_of[size[i]]
for i in range(48):  # banks of 16 sounds; slots 0-15 (bank 0), 16-28 (banks 1 and 2 share)
    B[3875 + i] = 3
    H[2601 + i] = i if i < 16 else 16 + (i - 16) % 13
    I[4 + i], I[52 + i], I[100 + i] = i * len(WAV), 50, len(WAV)
H[2595:2601] = [16, 16, 16, 0, 16, 32]
assert len(block) <= 77
H[2649:2649 + len(block)] = block
H[2726:2741] = [at.get(m, 0) for m in range(15)]
for e in range(30):
    H[2741 + 4 * e:2745 + 4 * e] = ENTRIES.get(e, (0, 0, 2, 0))
I[0:4] = [0, len(group0), len(group0), len(group0)]
I[148:151] = [0, 0, 3480]  # module-0 table: b0 bytes 0-3479
IFILE = bytes(B) + be("4157h", *H) + be("208i", *I)

# ---- "b0" (7): 30160 bytes
b0 = bytearray(30160)


def ints(off, vals):
    struct.pack_into(">%di" % len(vals), b0, off, *vals)


SIZES = [8, 9, 11, 13, 13, 16, 19]  # nodes per world: 0-7, 8-16, 17-27, 28-40, 41-53, 54-69, 70-88
FIRST = [sum(SIZES[:w]) for w in range(7)]



PARAMS = [1, 1, 1, 4, 6, 10, 12, 1, 1, 5, 1, 2, 20, 1, 1]  # level parameters; 4, 5, 6, 9, 12 > 0
ints(0, PARAMS * 58)        # module-0 table (870 ints)
ints(3480, [-1] * 38)       # soft-key icons: (label, sprite) pairs; no label has one
ints(5232, PARAMS * 89)     # level parameters, one record per node
b0[3632:5232] = bytes(p for p in PARAMS + [1] for _ in range(100))  # levelParam(n): byte n * 100 + level
ints(10572, [10 * n * n for n in range(1, 51)])  # score for clearing a group of n blocks
b0[10772:10792] = bytes(range(1, 21))             # one number per classic level
ints(10792, sum([[40 + 52 * ((SIZES[w] - 1) // 2), 60 + 140 * w] for w in range(7)], []))  # world icons
# Each world is a chain of stages (types 0-6) ending in a boss (15-19; worlds 2 and 4 end on a
# stage, nodes 27 and 53). Side nodes hang above or below a chain node, reached by the up/down
# exits, and answer a tap once their chain node is open: world 0 has a gift (8) and the shop (7),
# world 1 a warp (11) back to its first node.
SIDE = {(0, 3): (8, 2, -1), (0, 4): (7, 2, 1), (1, 7): (11, 5, -1)}  # (type, chain node, up -1/down 1)
BOSS = {0: 15, 1: 16, 3: 17, 5: 18, 6: 19}
nodes, paths, ways, xy = [], [], [], {}
for w, n in enumerate(SIZES):
    chain = [k for k in range(n) if (w, k) not in SIDE]
    for j, k in enumerate(chain):
        xy[w, k] = 40 + 52 * j, 60 + 140 * w
    for k in [k for k in range(n) if (w, k) in SIDE]:
        at, dy = SIDE[w, k][1:]
        xy[w, k] = xy[w, at][0], xy[w, at][1] + 50 * dy
    for k in range(n):
        x, y = xy[w, k]
        if (w, k) in SIDE:
            kind, at, dy = SIDE[w, k]
            down = 0 if kind == 11 else at if dy < 0 else -1  # type 11 jumps to its down exit
            nodes += [x, y, kind, w % 7, at, at, -1, at if dy > 0 else -1, down, -1, -1]
            continue
        j = chain.index(k)
        prev = chain[j - 1] if j else -1
        nxt = chain[j + 1] if j + 1 < len(chain) else -1
        kind = BOSS.get(w, j % 7) if nxt < 0 else j % 7
        up = [s for s in range(n) if SIDE.get((w, s), (0, -1, 0))[1:] == (k, -1)]
        down = [s for s in range(n) if SIDE.get((w, s), (0, -1, 0))[1:] == (k, 1)]
        left = prev if j else (-2 if w else -1)
        right = nxt if nxt >= 0 else (-3 if w < 6 else -1)
        nodes += [x, y, kind, w % 7, prev, nxt, nxt, up[0] if up else -1, down[0] if down else -1, left, right]
        if nxt >= 0:
            paths.append((w, k))
            ways.append([FIRST[w] + k, FIRST[w] + nxt, x + 26, y])
    if w < 6:  # the step from a world's last node to the next world's first
        (x1, y1), (x2, y2) = xy[w, n - 1], (40, 60 + 140 * (w + 1))
        ways.append([FIRST[w] + n - 1, FIRST[w + 1], (x1 + x2) // 2, (y1 + y2) // 2])
ints(10848, nodes)
tiles = []
for r in range(59):  # hex tiles: frame | world << 8 | node << 16, each tile the nearest node's
    for c in range(49):
        w = min(6, max(0, round((r * 17 - 60) / 140)))
        k = min(range(SIZES[w]), key=lambda k: (xy[w, k][0] - c * 21) ** 2 + (xy[w, k][1] - r * 17) ** 2)
        tiles.append(2 * w | w << 8 | k << 16)
ints(14764, tiles)
rec = []
for i in range(186):  # path dots between neighbouring nodes: x << 16 | y, world << 24 | node << 16
    w, k = paths[i % len(paths)]
    x, y = xy[w, k]
    rec += [(x + 13 * (1 + i // len(paths))) << 16 | y, w << 24 | k << 16]
ints(26328, rec)
ints(27816, [-1, 0, 0, 0, 0] * 6)  # sprite size overrides: none
ints(27936, sum(ways, []) + [-1, -1, 0, 0] * (98 - len(ways)))  # waypoints (node A, node B, x, y)
ints(29504, [0, -20] * 5)       # boss marker offsets (dx, dy)
ints(29544, [1199] * 64)         # map background: 8 x 8 cells of sprite 1199 (128 x 128)
GRAD = [0x203050, 0x302050, 0x205030, 0x503020, 0x404040]
ints(29800, [c + 0x080808 * j for c in GRAD for j in range(8)])  # board gradients, 8 per direction
ints(29960, sum([[c, c >> 1 & 0x7f7f7f] for c in GRAD], []))    # background colour pairs
ints(30000, [0xffffff, 0xffd040, 0xff6060, 0x60ff60, 0x6060ff, 0xffffff] * 2)  # flash colours
ints(30048, [100 + 50 * k for k in range(11)] + [0] * 5)  # shop prices of power-ups 0-10
ints(30112, [1, 2, 4, 8, 16, 32])  # hex neighbour bits
ints(30136, [1, -49, -1, 48, 49, 50])  # hex neighbour offsets in the 49-wide tile grid

FILES = {"i": IFILE, "l": L, "p": P, "s": S, "b0": bytes(b0)}
FILES.update(("g%d" % g, d) for g, d in enumerate(G))
if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files, %d sheets, %d frames" % (len(FILES), len(sheets), bounds[-1]))
