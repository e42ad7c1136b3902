"""Match resources (GameCanvas): tables, formations, player state machine and placeholder art.
Layouts: /work/shared/notes/formats.md sections 2 and 4."""
import math
import string
import struct

from png import indexed_png

CLEAR = (0, 128, 0)  # colour behind the transparent index


def sin_bin():
    return b''.join(struct.pack('<H', round(65536 * math.sin(2 * math.pi * k / 256))) for k in range(64))


def ab():
    f = lambda t: round(math.atan(t / 64) * 128 / math.pi)
    mask = sum(1 << 63 - k for k in range(64) if f(k + 1) > f(k))
    rows = (0, 1, 64, -1, 128, -1, 64, 1, 0, -1, 192, 1, 128, 1, 192, -1)
    return bytes(v & 255 for v in rows) + mask.to_bytes(8, 'big') + bytes((32, 0, 96, 0, 224, 0, 160, 0))


# Formations 0..6: rows 0 (own goal line) .. 4 (attack); each token = slot (hex) + position code.
# Codes: 1..3 defence, 4..6 midfield, 5 centre, 7 attacking midfield, 8 wide forward, 9 centre
# forward; a row lists its players from x small to x large as seen by the side defending y 0.
FORMS = ('23 32 42 51||66 75 85 94||A9 B9',  # 4-4-2
         '23 32 42 51||66 75 84||98 A9 B8',  # 4-3-3
         '22 32 42||56 65 75 85 94||A9 B9',  # 3-5-2
         '23 32 42 52 61||76 85 94||A9 B9',  # 5-3-2
         '23 32 42 51||66 75 A7 85 94||B9',  # 4-5-1
         '23 32 42 51|65 75||86 A7 94|B9',  # 4-2-3-1
         '22 32 42||56 65 75 84||98 A9 B8')  # 3-4-3


def forms():
    out = b''
    for f in FORMS:
        for row in f.split('|'):
            t = row.split()
            out += bytes([len(t)] + [int(c, 16) for s in t for c in s]).ljust(11, b'\0')
    return out


# /pstate.bin: action -> (animation code [17], busy [16], next action [11], flags).
# Flags: 1 move to (x, y), 2 stop, 4 ready count, 8 face by half, 16 face by direction, 32 stun.
STAND = (30, 0, -1, 2)
PSTATE = {0: (6, 1, 1, 0), 1: (6, 1, 4, 0), 2: (30, 1, 4, 18), 4: (30, 0, -1, 4), 5: (6, 0, 4, 1),
          9: (30, 1, -1, 2), 10: (6, 1, -1, 0), 12: (6, 1, 12, 0), 13: (6, 1, 12, 0),
          14: (6, 1, 15, 1), 15: (6, 1, 4, 10), 16: (6, 1, 17, 1), 17: (6, 1, 18, 2),
          18: (6, 1, 19, 0), 19: (6, 1, 4, 2), 20: (6, 1, 20, 0), 21: (6, 1, 21, 0),
          23: (30, 1, 4, 34), 24: (6, 1, 4, 1), 25: (6, 1, 26, 1), 26: (6, 1, 4, 10),
          27: (6, 1, 28, 1), 28: (6, 1, 19, 2), 29: (6, 1, 30, 1), 30: (6, 1, 4, 18),
          31: (6, 1, 32, 1), 32: (6, 1, 4, 22), 33: (32, 1, 4, 0), 34: (4, 1, 4, 34),
          35: (6, 1, 36, 1), 36: (30, 1, 4, 18), 39: (0, 1, 41, 0), 40: (0, 1, 42, 0),
          41: (0, 1, 4, 34), 42: (0, 1, 4, 34), 43: (30, 1, 4, 2), 44: (6, 1, 9, 0),
          45: (6, 1, 9, 0), 47: (6, 1, 4, 2), 48: (6, 1, 4, 2), 49: (0, 1, 4, 34)}

# 65 kit colours, 13 classes of 5: white, black, red, claret, orange, yellow, green, dark green,
# sky blue, blue, navy, purple, pink.
COLOURS = ('ffffff eeeedd d8d8d8 c0c0c0 f5f0c8 101010 303030 505050 202838 383020 '
           'e00000 ff3333 b00000 d81e28 f03c14 800020 701030 902040 600018 a02848 '
           'ff8000 ff9a20 e06000 ffa040 f07010 ffe000 fff040 e0c000 ffd040 f0e070 '
           '00c040 20e060 00a030 40d040 10b850 006020 105030 007840 004818 206838 '
           '60b0ff 80c8ff 4098e0 70c0f0 50a8e8 0040e0 2050ff 0030b0 1848d0 3060f0 '
           '001060 102070 000840 182868 081850 7020b0 8830c8 581890 9040d0 6828a0 '
           'ff60b0 ff80c0 e04090 f070a0 ff50d0').split()


def tcol():
    return b''.join(bytes.fromhex(c)[::-1] + b'\0' for c in COLOURS) + bytes(k // 5 for k in range(65))


def pack(frames, width):
    """Shelf-packs row-string frames into one sheet: (rows of the sheet, [(x, y)])."""
    x = y = rh = 0
    pos = []
    for f in frames:
        if x + len(f[0]) > width:
            x, y, rh = 0, y + rh, 0
        pos.append((x, y))
        x += len(f[0])
        rh = max(rh, len(f))
    sheet = [['.'] * width for _ in range(y + rh)]
    for f, (fx, fy) in zip(frames, pos):
        for j, row in enumerate(f):
            sheet[fy + j][fx:fx + len(row)] = row
    return sheet, pos


def png(rows, palette, chars, pad=None):
    """rows of characters; chars[i] is the character of palette entry i; '.' is transparent."""
    t = chars.index('.')
    return indexed_png(len(rows[0]), len(rows), palette, lambda x, y: chars.index(rows[y][x]),
                       pad_to=pad, trns=[255] * t + [0])


def sheet_png(frames, width, palette, chars, origin=None, four=False, pad=None):
    sheet, pos = pack(frames, width)
    recs = b''
    for f, (x, y) in zip(frames, pos):
        o = origin(f) if origin else (len(f[0]) // 2, len(f) - 1)
        recs += bytes([len(f[0]), len(f), x, y] + ([] if four else [o[0] & 255, o[1] & 255]))
    return png(sheet, palette, chars, pad), recs


def mirror(f):
    return [r[::-1] for r in f]


def rotate(f):  # head to the right
    return [''.join(f[len(f) - 1 - i][j] for i in range(len(f))) for j in range(len(f[0]))]


def figure(face, step=1, up=False):
    """7x12 player facing r(ight), f(ront) or b(ack); l is the mirror of r."""
    if face == 'l':
        return mirror(figure('r', step, up))
    head = {'r': '..hhh.. ..hss.. ..sss..', 'f': '..hhh.. ..sss.. ..sss..',
            'b': '..hhh.. ..hhh.. ..sss..'}[face].split()
    torso = ['.baaab.', '.baaab.', '.saaas.', '..aca..']
    if up:  # arms raised beside the head
        head, torso = ['.b' + r[2:5] + 'b.' for r in head], ['..aaa..'] * 3 + torso[3:]
    legs = [''.join(c if i in ((1, 4), (2, 4), (2, 5))[step] else '.' for i in range(7)) for c in 'pwwk']
    return head + torso + ['..ppp..'] + legs


def player_frames():
    dirs = 'rrrflllb'  # headings 0, 4, ... 28 -> screen facing
    lie, dive = rotate(figure('r')), rotate(figure('r', up=True))
    f = [figure('r', up=True), figure('l', up=True), dive, mirror(dive), lie, mirror(lie)]
    f += [figure(d, s) for d in dirs for s in range(3)]
    f += [figure('r'), figure('l')]
    f += [mirror(lie) if d in 'rf' else lie for d in dirs]  # slides, feet first
    return f


P_PAL = [(220, 0, 0), (180, 0, 0), (160, 0, 0), (255, 255, 255), (215, 215, 215), (195, 195, 195),
         CLEAR, (240, 190, 150), (70, 40, 20), (20, 20, 20), (240, 240, 240)]
MARK = {'v': ['#####', '.###.', '..#..'], '<': ['..#', '.##', '###', '.##', '..#'],
        '^': ['..#..', '.###.', '#####'], '>': ['#..', '##.', '###', '##.', '#..']}


def markers():
    frames = [[r.replace('#', c) for r in MARK[k]] for c in '12' for k in 'v<^>']
    frames += [[r.replace('#', '3') for r in MARK['v']]] + frames[:3]
    org = lambda f: (0 if f[0][0] == '.' else 2, 2) if len(f) == 5 else (2, 0 if f[0][0] == '.' else 2)
    return sheet_png(frames, 64, [CLEAR, (255, 255, 0), (0, 255, 255), (255, 255, 255)], '.123', org)


def draw(points):
    """Row strings with '#' at the given (x, y) points; points left of or above the sheet drop."""
    pts = {(x, y) for x, y in points if x >= 0 and y >= 0}
    w, h = max(x for x, y in pts) + 1, max(y for x, y in pts) + 1
    return [''.join('#' if (x, y) in pts else '.' for x in range(w)) for y in range(h)]


def line(a, b):
    n = max(abs(b[0] - a[0]), abs(b[1] - a[1]), 1)
    return [(round(a[0] + (b[0] - a[0]) * i / n), round(a[1] + (b[1] - a[1]) * i / n)) for i in range(n + 1)]


def screen(x, y):  # pitch position -> pitch map pixel
    return 4 * (x + y) + 64, x - y + 176


def goal():
    frames = []
    for gy, at in ((0, ((213, 197), (212, 195))), (160, ((867, 27), (867, 26)))):
        (ax, ay), (bx, by) = screen(40, gy), screen(56, gy)
        top_a, top_b = (ax, ay - 18), (bx, by - 18)
        for segs, (fx, fy) in zip(([((ax, ay), top_a)], [(top_a, top_b), ((bx, by), top_b)]), at):
            frames.append(draw([(max(0, x - fx), y - fy) for a, b in segs for x, y in line(a, b)]))
    return sheet_png(frames, 160, [CLEAR, (255, 255, 255)], '.#', four=True)


def arc(spot, side, at):
    pts = set()
    for i in range(1440):
        x, y = 48 + 12 * math.sin(i * math.pi / 720), spot + 12 * math.cos(i * math.pi / 720)
        if side * (y - spot) >= 8:
            sx, sy = screen(x, y)
            pts.add((round(sx) - at[0], round(sy) - at[1]))
    return png(draw(pts), [CLEAR, (255, 255, 255)], '.#')


def font():
    """Match HUD font: glyph 0 space, 1 the zero terminator, digits, letters, '-', 5 accents."""
    glyphs = [(3, 0, 0), (0, 0, 0)] + [(4, 7, 7)] * 10
    glyphs += [(2 if c == 'I' else 6 if c in 'MW' else 5, 7, 7) for c in string.ascii_uppercase]
    glyphs += [(2 if c in 'ijl' else 6 if c in 'mw' else 4, 7 if c in 'bdfhkltgjpqy' else 5,
                7 if c in 'bdfhklt' else 5) for c in string.ascii_lowercase]
    glyphs += [(3, 1, 4)] + [(3, 2, 9)] * 5
    cmap = bytearray([255] * 256)
    for i, c in enumerate(' \0' + string.digits + string.ascii_uppercase + string.ascii_lowercase):
        cmap[ord(c)] = i
    for c in "-.,:;!?'/":
        cmap[ord(c)] = 64
    cells, recs = pack([['1' * w] * h if w and h else ['1'] for w, h, r in glyphs], 64)
    data = bytes(cmap) + b''.join(bytes([w, h, x, y, 0, r]) for (w, h, r), (x, y) in zip(glyphs, recs))
    sheet = indexed_png(64, len(cells), [(0, 0, 0), (255, 255, 255), (128, 128, 128), (64, 64, 64)], pad_to=624)
    return data, sheet


def files():
    p, pb = sheet_png(player_frames(), 128, P_PAL, 'abcpqr.shkw', pad=2934)
    m, mb = markers()
    g, gb = goal()
    symbols = [[r.replace('#', c) for r in ('.###.', '#####', '#####', '#####', '.###.')] for c in '123']
    pens, pens_bin = sheet_png(symbols * 2, 15, [CLEAR, (128, 128, 128), (230, 0, 0), (0, 220, 0)],
                               '.123', four=True)
    font_bin, font_png = font()
    return {
        'sin.bin': sin_bin(), 'ab': ab(), 'forms.bin': forms(), 'tcol.bin': tcol(),
        'pstate.bin': b''.join(bytes(v & 255 for v in PSTATE.get(a, STAND)) for a in range(50)),
        'p': p, 'pb': pb, 'm': m, 'mb': mb, 'g': g, 'gb': gb,
        'b': png(['.www.', 'wwkww', 'wkkkw', 'wwkww', '.www.'], [CLEAR, (255, 255, 255), (0, 0, 0)], '.wk'),
        'penalties.png': pens, 'penalties.bin': pens_bin, 'font.bin': font_bin, 'font.png': font_png,
        'lparc.png': arc(16, 1, (292, 182)), 'hparc.png': arc(144, -1, (764, 81)),
        'tp': png(['#...#', '.#.#.', '..#..', '.#.#.', '#...#'], [CLEAR, (255, 40, 40)], '.#'),
    }
