"""Menu resources of TournamentCanvas: /menu.bin, the menu font, team data, fixtures and the
menu images (formats.md §3, menus.md §6). files() -> {jar name: bytes}."""
import struct
import zlib

from png import indexed_png

# ---------------------------------------------------------------- strings (section 0)
# Ids listed in formats.md §3.1 are fixed; the others are free and used by the screens below.
S = {
    0: 'Football', 1: 'Play', 2: 'Options', 3: 'Help', 4: 'About', 5: 'More games', 6: 'Exit',
    7: 'Back', 8: 'OK', 9: 'Continue', 10: 'New tournament', 11: 'Abandon',
    12: 'Start a new tournament?', 13: 'Yes', 14: 'No', 15: 'Friendly', 16: 'Tournament',
    17: 'Penalties', 18: 'Sound', 19: 'Difficulty', 20: 'Match length', 21: 'Formation',
    22: 'Tactics', 23: 'Select', 24: 'Standings', 25: 'Resume', 26: 'Substitutions', 27: 'Quit',
    28: 'Quit match?', 29: 'Abandon tournament?', 30: 'Champions!', 31: 'v', 32: 'Substitutes',
    33: 'Tournament over', 34: 'Stage reached', 35: 'Result', 36: 'Paused', 37: 'More',
    42: 'Football for 128x128 phones: friendly matches, a 16-team tournament and penalty '
        'shoot-outs.\nVersion $VERSION$',
    43: 'Move with the arrow keys or 2, 4, 6 and 8; 1, 3, 7 and 9 move diagonally. Hold fire '
        '(5) and let go to kick: the longer you hold, the harder the kick. At a set piece left '
        'and right pick the team-mate. The left soft key pauses the match.',
    44: 'Friendly: one match between two teams of your choice.\nTournament: 16 teams in four '
        'groups, then quarter-finals, semi-finals and the final.\nPenalties: a shoot-out '
        'between two teams.',
    45: 'Each team plays the three others of its group. A win gives 3 points, a draw 1; goal '
        'difference splits teams level on points. The top two of each group reach the '
        'quarter-finals. A level knockout match goes to extra time and penalties. The '
        'tournament is saved after every match day: choose Continue to go on later.',
    46: 'The formation sets how your eleven line up. Left and right change it, the picture '
        'shows the positions and OK keeps it.',
    47: 'Select a player, then a second one to swap the two. The first eleven play, the other '
        'four wait on the bench; Locked shows that the selected player cannot move. Columns: '
        'position, name, best position and six ratings; left and right scroll them. In a '
        'match at most three substitutes come on.',
    48: 'Defensive, Balanced, Attacking, Long ball, Wide or Narrow: the tactic moves your '
        'players back, up, out or in. Left and right change it and OK keeps it.',
    49: 'The left soft key pauses the match. From the pause menu you can resume, turn the sound '
        'on or off, make substitutions, change the formation or tactics, or quit the match.',
    50: 'A shoot-out gives each team five kicks, then one each until a round is won. The marks '
        'show each kick: scored or missed.',
    51: 'Sound turns the sound on or off. Difficulty sets how well the computer side plays. '
        'Match length makes a match last 3, 5 or 7 minutes.',
    52: 'About', 53: 'Controls', 54: 'Game modes', 55: 'Tournament', 56: 'Formation',
    57: 'Line-up', 58: 'Tactics', 59: 'In the match', 60: 'Penalties', 61: 'Options',
    62: 'More games are offered by your network operator.',
    69: 'Locked', 87: 'You lost', 88: 'You won',
    100: 'Group A', 101: 'Group B', 102: 'Group C', 103: 'Group D',
    105: 'Team', 106: 'Pts', 107: 'GD', 108: 'Top two go through', 114: 'P',
    111: 'A puzzle game for your phone.', 112: 'A sports game for your phone.',
    113: 'A card game for your phone.',
}

# ---------------------------------------------------------------- option groups (section 1)
G = [
    ['', 'Friendly', 'Tournament', 'Penalties'],
    ['Group stage', 'Quarter-final', 'Semi-final', 'Final'],
    ['Off', 'On'],
    ['Half time', 'Full time', 'Extra time', 'Penalties', 'Extra-time break', 'Kick-off',
     'Home win', 'Away win', 'Draw'],
    ['Throw-in', 'Goal kick', 'Corner', 'Free kick', 'Penalty', 'Goal!', 'Goal!', 'Yellow card',
     'Red card'],
    ['Pos', 'Name', 'Best', 'Sp', 'Tk', 'Pw', 'Co', 'Pa', 'Sh'],
    ['GK', 'FB', 'CB', 'FB', 'WM', 'CM', 'WM', 'AM', 'WF', 'CF', 'SUB', '-', '-', '-', '-', '-'],
    ['Easy', 'Normal', 'Hard'],
    ['3 min', '5 min', '7 min'],
    [],
    ['Defensive', 'Balanced', 'Attacking', 'Long ball', 'Wide', 'Narrow'],
    ['4-4-2', '4-3-3', '3-5-2', '5-3-2', '4-5-1', '4-2-3-1', '3-4-3'],
    [],
    [],
    ['Group day 1', 'Group day 2', 'Group day 3', 'Quarter-finals', 'Semi-finals', 'Final', '',
     'Friendly match'],
    ['Puzzle game', 'Sports game', 'Card game'],
    ['Buy', 'Buy', 'Buy'],
]

# ---------------------------------------------------------------- layouts (section 4)
# area: (colour, colour selected, anchor, font, clipX, clipY, clipW, clipH); colours 0..2 pick
# the font sheet. Anchor 20 = left, 17 = centred. Font 0 rows are 10 px, font 1 items 12 px.
# Extra fields: flags (2 = no selection cursor), sub-scroll step, scrolled area (squad list).
HEAD = (2, 2, 20, 0, 0, 0, 128, 25)
LIST = (0, 0x333333, 20, 1, 8, 28, 112, 86)
FULL = (0, 0, 17, 0, 0, 0, 128, 115)
L = [
    ([HEAD, LIST],),                                                         # 0 menu
    ([(0, 0, 17, 0, 0, 36, 128, 12), (0, 0x333333, 20, 1, 8, 52, 112, 62)],),  # 1 question
    ([HEAD, (0, 0x333333, 17, 1, 0, 28, 128, 86)],),                         # 2 options
    ([FULL, (0, 0x333333, 20, 1, 8, 57, 112, 26)],),                         # 3 match hub
    ([FULL, (0, 0x333333, 20, 1, 8, 44, 112, 70)],),                         # 4 team pickers
    ([HEAD, (0, 0, 17, 0, 0, 50, 128, 40)],),                                # 5 result pages
    ([(0, 0, 20, 0, 0, 26, 128, 88)],),                                      # 6 knockout
    ([(0, 0, 20, 0, 0, 0, 128, 24), (0, 0, 20, 0, 0, 24, 128, 85)], 2, 0, 1),  # 7 squad
    ([(0, 0, 17, 0, 0, 34, 128, 70), (0, 0, 17, 0, 0, 104, 128, 10)],),      # 8 picture
    ([(0, 0, 17, 0, 0, 20, 128, 31), (0, 0, 17, 0, 0, 53, 128, 61)],),       # 9 statistics
    ([(0, 0, 20, 0, 0, 26, 128, 80), (0, 0, 17, 0, 0, 103, 128, 12)],),      # 10 tables
    ([(0, 0, 20, 0, 3, 22, 122, 80), HEAD],),                                # 11 help page
    ([(0, 0, 17, 0, 16, 30, 96, 44), (0, 0, 17, 0, 0, 30, 128, 80)],),       # 12 more games
    ([(0, 0, 20, 0, 4, 22, 120, 90)],),                                      # 13 detail page
]

# ---------------------------------------------------------------- screens (section 2)
NO = (-1, -1, 0, 0)
EMPTY = 40
SEL = (23, 8, 0, 0)
B = (7, 3, 0, 12)


def Bt(t):
    return (7, 3, t, 7)


def title(text):
    return (text, 0, 0, 2)


def rows(*draws):
    # Draw ids 32..35 and 122 also let the row text be drawn, so these rows carry the empty text.
    return [(EMPTY, 0, 0, d) for d in draws]


MAIN = [(1, 3, 4, 0), (2, 3, 5, 0), (3, 3, 29, 0), (4, 3, 30, 1), (6, 3, 0, 11)]
PAUSE = [(25, 0, 0, 65), (18, 4, 2, 66), (26, 3, 18, 0), (21, 3, 19, 0), (22, 3, 20, 0),
         (27, 3, 24, 0)]
SQUAD = [(EMPTY, 0, 0, 37 + k) for k in range(15)] + [(EMPTY, 10, 0, 0)] * 2
DONE = (8, 3, 0, 7)
# id: (layout, focus area, rows per area, items, soft key 1, soft key 2)
SCREENS = {
    0: (0, 1, [[title(0)]], MAIN, SEL, NO),
    1: (0, 1, [[title(0)]], MAIN[:4] + [(5, 3, 33, 0)] + MAIN[4:], SEL, NO),
    2: (0, 1, [[title(16)]], [(9, 3, 8, 0), (10, 3, 3, 0), (11, 3, 25, 0)], SEL, B),
    3: (1, 1, [[(12, 0, 0, 0)]], [(13, 3, 11, 19), (14, 3, 2, 7)], SEL, Bt(2)),
    4: (0, 1, [[title(1)]], [(15, 3, 12, 0), (16, 3, 11, 0), (17, 3, 12, 0)], SEL, Bt(0)),
    5: (2, 1, [[title(2)]], [(18, 4, 2, 8), (19, 4, 7, 0), (20, 4, 8, 0)], (8, 3, 0, 0), Bt(0)),
    8: (3, 1, [rows(16, 18)], [(1, 3, 8, 14), (57, 3, 17, 0), (21, 3, 19, 0), (22, 3, 20, 0),
                               (24, 3, 28, 0)], SEL, Bt(4)),
    11: (4, 1, [rows(13)], [(EMPTY, 3, 8, 20)], (8, 3, 8, 6), B),
    12: (4, 1, [rows(13)], [(EMPTY, 3, 8, 20), (EMPTY, 3, 8, 21)], (8, 3, 8, 0), B),
    14: (5, 1, [[(30, 0, 0, 26)], [(34, 0, 0, 28)] + rows(29)], [], DONE, NO),
    15: (5, 1, [[title(33)], [(34, 0, 0, 28)] + rows(29)], [], DONE, NO),
    16: (6, 0, [rows(30, 31, 32, 33, 34, 35)], [], NO, Bt(8)),
    17: (7, 1, [[(57, 0, 0, 36)], []], SQUAD, SEL, B),
    18: (7, 1, [[(32, 0, 0, 36)], []], SQUAD, SEL, B),
    19: (8, 1, [rows(54), []], [(21, 9, 11, 53)], (8, 3, 0, 52), B),
    20: (8, 1, [rows(56), []], [(22, 9, 10, 55)], (8, 3, 0, 52), B),
    21: (9, 0, [[(31, 0, 0, 57)] + rows(69, 70), rows(59, 60, 61, 62, 63, 64)], [], (9, 3, 0, 0),
         NO),
    22: (0, 1, [[title(36)]], PAUSE, SEL, (25, 0, 0, 65)),
    24: (1, 1, [[(28, 0, 0, 0)]], [(13, 3, 0, 67), (14, 3, 0, 12)], SEL, B),
    25: (1, 1, [[(29, 0, 0, 0)]], [(13, 3, 0, 27), (14, 3, 0, 12)], SEL, B),
    26: (5, 1, [[title(35)], rows(69, 70, 68)], [], DONE, NO),
    28: (10, 0, [rows(103, 104, 105, 106, 107, 108), [(108, 0, 0, 124)]], [], NO, Bt(8)),
    29: (0, 1, [[title(3)]], [(53 + k, 3, 30, 109 + k) for k in range(9)], SEL, B),
    30: (11, 0, [[(42, 1, 0, 0)], [title(52)]], [], NO, B),
    33: (12, 0, [[(111, 1, 0, 0)], rows(121, 122, 123)], [], (37, 3, 35, 119), (7, 3, 0, 120)),
    35: (13, 0, [[(62, 1, 0, 0)]], [], NO, B),
}
SCREENS[23] = SCREENS[22]
SCREENS[27] = SCREENS[26]
SCREENS[34] = SCREENS[33]


def signed(*v):
    return bytes(x & 0xff for x in v)


def screen_record(layout, focus, areas, items, key1, key2):
    rs = [r for a in areas for r in a]
    counts = [len(a) for a in areas] + [0] * (4 - len(areas))
    return (bytes([len(rs), len(items), layout, focus, 0, 0] + counts) + signed(*key1) +
            signed(*key2) + b''.join(bytes(r) for r in rs + list(items)) + bytes(4))


def layout_record(areas, flags=0, step=0, scroll=-1):
    out = struct.pack('<I', len(areas)) + signed(flags, step, scroll, 0)
    for colour, selected, anchor, font, x, y, w, h in areas:
        out += bytes(4) + struct.pack('<ii', colour, selected) + bytes([anchor, font, x, y, w, h])
    return out


def menu_bin():
    out = bytearray(4 + 8 * 4)
    pool = {}

    def put(data):
        out.extend(data)
        return len(out) - len(data)

    def text(s):
        if s not in pool:
            raw = s.encode('latin-1')
            pool[s] = put(struct.pack('<H', len(raw)) + raw)
        return pool[s]

    def table(offsets):
        return put(struct.pack('<%dI' % (len(offsets) + 1), len(offsets), *offsets))

    strings = [text(S.get(i, '')) for i in range(115)]
    groups = [table([text(s) for s in g]) for g in G]
    screens = [put(screen_record(*SCREENS.get(i, SCREENS[0]))) for i in range(36)]
    layouts = [put(layout_record(*a)) for a in L]
    tables = [table(strings), table(groups), table(screens), table(layouts)]
    out[:36] = struct.pack('<9I', 4, 0, tables[0], 1, tables[1], 2, tables[2], 4, tables[3])
    return bytes(out)


# ---------------------------------------------------------------- font /mfb, sheet, palettes
# Glyph i is character CHARS[i]: the space, '!'..'3', the zero-width character 0 as glyph 20
# (its height 9 is the line height read at byte 377), '4'..'~', then the 5 accent marks.
CHARS = [32] + list(range(33, 52)) + [0] + list(range(52, 127))


def glyph(c):
    """[advance, height, srcX, srcY, unused, rise]; the glyph top is drawn at y + 11 - rise, so
    rise = height + 1 puts every glyph on the baseline y + 10."""
    ch = chr(c)
    w = 3 if ch in ".,:;'!|`ijl" else 7 if ch in 'mwMW' else 6 if ch.isupper() else 5
    h, rise = 7, 8
    if ch in 'acemnorsuvwxz':
        h, rise = 5, 6
    elif ch in 'gjpqy':
        rise = 6
    elif ch in '.,':
        h, rise = 2, 3
    elif ch == '-':
        h, rise = 1, 5
    if c == 0:
        w, h = 0, 9
    if c == 32:
        w, h, rise = 3, 0, 0
    return [w, h, 0, 0, 0, rise]


def mfb():
    table = bytearray([255] * 256)
    for i, c in enumerate(CHARS):
        table[c] = i
    records = [glyph(c) for c in CHARS] + [[3, 2, 0, 0, 0, 11]] * 5
    return bytes(table) + b''.join(bytes(r) for r in records)


# Palette blocks (entry 1 is the ink): 0 normal text, 1 values and rows, 2 titles and soft keys,
# 3 match HUD, 4 dark text on light, 5 selected value.
INKS = [(255, 255, 255), (255, 238, 150), (255, 255, 255), (255, 255, 255), (0, 0, 0), (0, 68, 0)]


def mfpal():
    out = struct.pack('<4H', 41, 0, 16, 0)
    for ink in INKS:
        pal = bytes((0, 0, 0) + ink + (0, 0, 0) * 2)
        out += pal + struct.pack('>I', zlib.crc32(b'PLTE' + pal) & 0xffffffff)
    return out


# ---------------------------------------------------------------- /accents.bin
# Codes 192..252 as (base letter, accent): 0 grave, 1 acute, 2 circumflex (also the ring),
# 3 tilde, 4 diaeresis; '??' marks the codes drawn without decomposition.
ACCENTS = ('A0A1A2A3A4A2????E0E1E2E4I0I1I2I4D1N3O0O1O2O3O4x1O1U0U1U2U4Y1P1??'
           'a0a1a2a3a4a2????e0e1e2e4i0i1i2i4d1n3o0o1o2o3o4-1o1u0u1u2u4')


def accents():
    pairs = [ACCENTS[k:k + 2] for k in range(0, 122, 2)]
    return b''.join(bytes([0, 0] if b == '?' else [ord(b), int(m)]) for b, m in pairs)


# ---------------------------------------------------------------- /teamdata.bin
TEAMS = [('Aldoria', 'ADR'), ('Belvania', 'BVN'), ('Carmesia', 'CMS'), ('Dravonia', 'DRV'),
         ('Estmark', 'ESK'), ('Fjordhaven', 'FJH'), ('Galdora', 'GLD'), ('Hestria', 'HST'),
         ('Istovia', 'ISV'), ('Jorvala', 'JRV'), ('Kestria', 'KST'), ('Lundora', 'LND'),
         ('Marvosa', 'MRV'), ('Nordesia', 'NDS'), ('Pellaria', 'PLR'), ('Quarnia', 'QRN')]
PRE = 'Bral Cend Dum Fasc Gilv Hesk Jorv Klem Lomb Marv Nesk Orv Pald Quen Rusk Stav'.split()
SUF = 'ane etti ors ijn ado usk elm ari ond ix emo avo ult erin ask'.split()
# Member 0 keeper, 1..4 defence, 5..8 midfield, 9..10 attack, 11..14 bench (group 6 labels).
POSITIONS = [0, 1, 2, 2, 3, 4, 5, 5, 6, 8, 9, 0, 2, 5, 9]


def teamdata():
    out = bytearray(24)
    out[17] = len(TEAMS)
    for t, (name, code) in enumerate(TEAMS):
        # Kits: colour k has /tcol.bin class k // 5; the first kit's body colours (byte 17) use
        # 13 classes, and each second kit has another class than the first.
        rec = name.encode().ljust(16, b'\0') + bytes([
            5 * ((t + 5) % 13) + 3, 5 * (t % 13) + 2 * (t // 13),
            5 * ((t + 2) % 13) + 4, 5 * ((t + 6) % 13) + 1,
            t % 7, t % 6] + [6 + (t * 3 + z * 2) % 7 + t % 3 for z in range(5)]) + code.encode()
        for p in range(15):
            stats = [3 + (t * 5 + p * 7 + k * 3 + t * p % 5) % 10 for k in range(6)]
            rec += (PRE[(t + p) % 16] + SUF[p]).encode().ljust(17, b'\0') + bytes(
                [POSITIONS[p]] + [stats[k] << 4 | stats[k + 1] for k in (0, 2, 4)] + [0])
        out += rec
    return bytes(out)


# ---------------------------------------------------------------- /fix.bin
def fixtures():
    days = [((0, 1), (2, 3)), ((0, 2), (1, 3)), ((0, 3), (1, 2))]
    out = bytearray()
    for d, pairs in enumerate(days):
        out += bytes([d, 8] + [4 * g + j for g in range(4) for pair in pairs for j in pair])
    return bytes(out + bytes([3, 4] + [0] * 8 + [4, 2] + [0] * 4 + [5, 1, 0, 0] + [6, 0, 0, 0]))


# ---------------------------------------------------------------- images
def flat(w, h, rgb):
    return indexed_png(w, h, [(0, 0, 0), rgb])


def files():
    return {
        'menu.bin': menu_bin(),
        'mfb': mfb(),
        'mfpal.bin': mfpal(),
        'mf.png': indexed_png(8, 10, [(0, 0, 0), (255, 255, 255), (0, 0, 0), (0, 0, 0)],
                              pad_to=940),
        'accents.bin': accents(),
        'teamdata.bin': teamdata(),
        'fix.bin': fixtures(),
        'bg.png': flat(128, 90, (34, 102, 51)),
        # arrows: 0 left, 1 right (4x7), 2 up, 3 down (7x4) as [w, h, srcX, srcY]
        'arrows.png': flat(22, 7, (255, 255, 255)),
        'arrows.bin': bytes([4, 7, 0, 0, 4, 7, 4, 0, 7, 4, 8, 0, 7, 4, 15, 0]),
        'sp': flat(44, 56, (40, 140, 60)),
        'selector.png': flat(48, 13, (238, 238, 238)),
        'u.png': flat(24, 8, (255, 255, 255)),
        'mea.png': flat(20, 12, (255, 204, 0)),
        # the two start-up logos, centred on the 128x128 screen (GameCanvas)
        'logo0.png': flat(96, 48, (0, 60, 140)),
        'logo1.png': flat(96, 48, (200, 30, 30)),
    }
