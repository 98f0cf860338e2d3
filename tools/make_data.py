#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the ten sprite sheets (sprites.bin), the six
stages (stage0.bin to stage5.bin) and the blank placeholder images. Run from the project's root:
python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Sheet formats pick the image: 6 /item.png, 7 /clx.png, 8 /alt.png.
IMAGES = {'item.png': (240, 200, 40), 'clx.png': (220, 40, 40), 'alt.png': (120, 220, 255)}
IMAGE_SIZE = 64


def png(color):
    row = b'\0' + bytes(color) * IMAGE_SIZE
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    header = struct.pack('>IIBBBBB', IMAGE_SIZE, IMAGE_SIZE, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header)
            + chunk(b'IDAT', zlib.compress(row * IMAGE_SIZE)) + chunk(b'IEND', b''))


def box(left, top, right, bottom):
    return (left, top, right, bottom)


class Sheet:
    """A sheet whose frames each draw one plain rectangle: the frame's drawn box."""

    def __init__(self, fmt):
        self.fmt = fmt
        self.tiles = []
        self.frames = []
        self.modes = []

    def frame(self, drawn, hit=None, attack=None):
        left, top, right, bottom = drawn
        size = (0, 0, right - left + 1, bottom - top + 1)
        if size not in self.tiles:
            self.tiles.append(size)
        self.frames.append((self.tiles.index(size), left, top, hit, attack))
        return len(self.frames) - 1

    def mode(self, slots, vel_x=None, vel_y=None, acc_x=None, acc_y=None):
        # Attribute bits 1, 2, 4, 8 set x velocity, y velocity, x and y acceleration (8.8 fixed point).
        values = [vel_x, vel_y, acc_x, acc_y]
        attr = sum(1 << i for i, v in enumerate(values) if v is not None)
        count = max([i + 1 for i, v in enumerate(values) if v is not None] or [0])
        self.modes.append((slots, attr, [v or 0 for v in values[:count]]))

    def data(self):
        out = struct.pack('>HH', self.fmt, len(self.tiles))
        out += b''.join(struct.pack('>BBBB', *t) for t in self.tiles)
        out += struct.pack('>H', len(self.frames))
        for tile, dx, dy, hit, attack in self.frames:
            flags = (128 if hit else 0) | (64 if attack else 0)
            out += struct.pack('>BBBBBbb', 0, flags, 1, tile, 0, dx, dy)
            for b in (hit, attack):
                if b:
                    out += struct.pack('>bbbb', *b)
        out += struct.pack('>H', len(self.modes))
        for slots, attr, values in self.modes:
            out += struct.pack('>BB', 1 + 2 * len(slots) + 1 + 2 * len(values), len(slots))
            out += b''.join(struct.pack('>BB', f, d) for f, d in slots)
            out += struct.pack('>B', attr) + b''.join(struct.pack('>h', v) for v in values)
        return out


def still(sheet, drawn, hit=None, attack=None, count=2, duration=4):
    """A mode animation of count frames drawing the same box."""
    f = sheet.frame(drawn, hit, attack)
    return [(f, duration)] * count


def sheets():
    s = []
    # kind 0: a plain sheet, never entered by the code.
    k0 = Sheet(6)
    k0.mode(still(k0, box(-4, -8, 3, 0), count=1))
    s.append(k0)

    # kind 1: plate, up (0) and pressed (1).
    k1 = Sheet(6)
    k1.mode(still(k1, box(-8, -3, 7, 0), box(-8, -3, 7, 0), count=1))
    k1.mode(still(k1, box(-8, -1, 7, 0), box(-8, -1, 7, 0), count=1))
    s.append(k1)

    # kind 2: falling rock: shakes (0), lands (1), waits (2), falls (3). Other kinds' attack boxes
    # are doubled by Actor.getAttackBox.
    k2 = Sheet(7)
    rock = box(-8, -15, 7, 0)
    shake = [k2.frame(box(-7, -15, 8, 0), rock), k2.frame(box(-9, -15, 6, 0), rock)]
    k2.mode([(shake[0], 3), (shake[1], 3)] * 2, vel_y=0, acc_y=0)
    k2.mode(still(k2, box(-8, -9, 7, 0), rock, count=3, duration=3), 0, 0, 0, 0)
    k2.mode(still(k2, rock, rock, count=1), 0, 0, 0, 0)
    k2.mode(still(k2, rock, rock, box(-4, -7, 3, 0), count=1), vel_x=0, acc_y=256)
    s.append(k2)

    # kind 3: patrol, left (0), right (1), up (2), down (3), disappearing (4).
    k3 = Sheet(7)
    ball = still(k3, box(-7, -7, 7, 7), box(-7, -7, 7, 7), box(-3, -3, 3, 3))
    k3.mode(ball, -512, 0)
    k3.mode(ball, 512, 0)
    k3.mode(ball, 0, -512)
    k3.mode(ball, 0, 512)
    k3.mode(still(k3, box(-4, -4, 4, 4), count=3, duration=3), 0, 0)
    s.append(k3)

    # kind 4: spikes, always hurting.
    k4 = Sheet(7)
    k4.mode(still(k4, box(-8, -7, 7, 0), box(-8, -7, 7, 0), box(-4, -3, 3, 0), count=1))
    s.append(k4)

    # kind 5: walker (0 stomp, 1 chase, 2 wait, 3 walk, 4 defeated, 5 gone, 13 recover), thrower
    # (6 idle, 7 throw, 8 defeated, 9 gone, 12 recover) and its anchor (10 flying, 11 hit).
    k5 = Sheet(7)
    body = box(-12, -43, 11, 0)
    walk = [k5.frame(box(-12, -43, 11, 0), body, body), k5.frame(box(-12, -41, 11, 0), body, body)]
    stomp = [k5.frame(box(-12, -47, 11, 0), body, body), k5.frame(box(-12, -36, 14, 0), body, box(-12, -20, 30, 0))]
    k5.mode([(stomp[0], 6), (stomp[1], 4)], vel_x=0)
    k5.mode([(walk[0], 3), (walk[1], 3)], vel_x=1024)
    k5.mode([(walk[0], 6), (walk[1], 6)], vel_x=0)
    k5.mode([(walk[0], 4), (walk[1], 4)], vel_x=512)
    k5.mode(still(k5, box(-12, -30, 11, 0), body, count=4), vel_x=0)
    k5.mode(still(k5, box(-14, -12, 13, 0), count=3, duration=3), vel_x=0)
    thrower = box(-10, -29, 9, 0)
    k5.mode(still(k5, thrower, thrower, duration=5), vel_x=0)
    k5.mode([(k5.frame(box(-10, -33, 9, 0), thrower), 6), (k5.frame(box(-10, -29, 13, 0), thrower), 1)], vel_x=0)
    k5.mode(still(k5, box(-10, -20, 9, 0), thrower, count=4), vel_x=0)
    k5.mode(still(k5, box(-12, -10, 11, 0), count=3, duration=3), vel_x=0)
    anchor = box(-6, -6, 5, 5)
    k5.mode(still(k5, anchor, anchor, anchor), 1536, 0, 0, 0)
    k5.mode(still(k5, box(-3, -3, 3, 3), count=3, duration=2), 0, 0, 0, 0)
    k5.mode(still(k5, box(-10, -27, 9, 0), thrower, count=4), vel_x=0)
    k5.mode(still(k5, box(-12, -40, 11, 0), body, count=4), vel_x=-512)
    s.append(k5)

    # kind 6: the hero. The origin is at the feet; hanging (7) holds the ledge corner with the body
    # below it.
    k6 = Sheet(8)
    stand = box(-5, -27, 5, 0)
    hang = box(-12, 0, 0, 26)
    low = box(-7, -19, 7, 0)
    f_stand = k6.frame(stand, stand)
    f_step = k6.frame(box(-6, -26, 6, 0), stand)
    f_hang = k6.frame(hang, hang)
    f_lift = k6.frame(box(-10, -10, 2, 14), box(-10, -10, 2, 14))
    f_kneel = k6.frame(box(-6, -18, 4, 0), box(-6, -18, 4, 0))
    f_low = k6.frame(low, low)
    f_strike = k6.frame(box(-5, -27, 14, 0), stand, box(4, -22, 22, -6))
    k6.mode([(f_stand, 8)], vel_x=0)                                  # 0 stand
    k6.mode([(f_step, 3), (f_stand, 3)], vel_x=768)                   # 1 walk
    k6.mode([(f_stand, 4)], vel_y=-2560, acc_y=256)                   # 2 jump to a ledge
    k6.mode([(f_stand, 4)], vel_y=-2560, acc_y=256)                   # 3 jump
    k6.mode([(f_kneel, 2), (f_stand, 2)], vel_x=0)                    # 4 land
    k6.mode([(f_kneel, 2), (f_strike, 3), (f_stand, 3)], vel_x=0)     # 5 attack
    k6.mode([(f_low, 4)], vel_x=1536)                                 # 6 dash
    k6.mode([(f_hang, 8)], 0, 0, 0, 0)                                # 7 hang
    k6.mode([(f_hang, 3), (f_lift, 3), (f_kneel, 3), (f_stand, 3)], 0, 0, 0, 0)  # 8 climb up
    k6.mode([(f_stand, 4)], acc_y=256)                                # 9 fall
    k6.mode([(f_kneel, 3), (f_step, 3), (f_kneel, 3)], -512, -768, None, 256)  # 10 hurt
    k6.mode([(f_stand, 8)], vel_x=0)                                  # 11 unused
    k6.mode([(f_kneel, 4), (f_low, 4), (k6.frame(box(-12, -6, 12, 0)), 8)], vel_x=0, acc_y=256)  # 12 die
    k6.mode([(f_low, 2), (f_stand, 2), (f_low, 2)], 0, 0, 0, 0)       # 13 shield
    k6.mode([(f_kneel, 3), (f_lift, 3), (f_hang, 3)], 0, 0, 0, 0)     # 14 climb down
    k6.mode([(f_stand, 4)], vel_x=768, vel_y=-2560, acc_y=256)        # 15 shield jump
    k6.mode([(f_low, 3), (f_stand, 3)] * 2, vel_x=0)                  # 16 power-up, respawn
    s.append(k6)

    # kind 7: crate (0 rest, 1 no ground, 2 breaking). The breaking frames keep their point box far
    # above the crate, so the hero, still its partner, is not stopped by it any more.
    k7 = Sheet(6)
    crate = box(0, -31, 31, 0)
    k7.mode(still(k7, crate, crate, count=1))
    k7.mode(still(k7, crate, crate, count=1))
    k7.mode(still(k7, box(2, -20, 29, 0), box(0, -120, 0, -120), count=3, duration=3))
    s.append(k7)

    # kind 8: flying enemy: dash (0 slow, 1 fast), recoil (2), wait (3), spot (4), defeated (5),
    # fly off (6).
    k8 = Sheet(7)
    wing = box(-8, -8, 7, 7)
    bite = box(-4, -4, 3, 3)
    flap = [k8.frame(box(-8, -6, 7, 5), wing, bite), k8.frame(box(-8, -8, 7, 7), wing, bite)]
    rest = [k8.frame(box(-8, -6, 7, 5), wing), k8.frame(box(-8, -8, 7, 7), wing)]
    k8.mode([(flap[0], 3), (flap[1], 3)])
    k8.mode([(flap[0], 2), (flap[1], 2)])
    k8.mode([(rest[0], 3)] * 3)
    k8.mode([(rest[0], 6), (rest[1], 6)])
    k8.mode([(k8.frame(box(-10, -10, 9, 9), wing), 4)] * 3)
    k8.mode(still(k8, box(-4, -4, 3, 3), count=4, duration=3))
    k8.mode([(rest[0], 4), (rest[1], 4)] * 2)
    s.append(k8)

    # kind 9: pick-ups: story (0), plain (1 to 5), exit (6), extra hit (7), upgrade (8).
    k9 = Sheet(6)
    small = box(-6, -12, 5, 0)
    for _ in range(6):
        k9.mode([(k9.frame(small, small), 6), (k9.frame(box(-5, -13, 4, 0), small), 6)])
    door = box(-8, -31, 7, 0)
    k9.mode(still(k9, door, door, count=1))
    for _ in range(2):
        k9.mode([(k9.frame(small, small), 6), (k9.frame(box(-5, -13, 4, 0), small), 6)])
    s.append(k9)
    return s


# Stage maps: '#' solid, '.' free; a letter places an entity in that cell (see ENTITY).
# The entity's origin is the cell's bottom centre (a crate's is its bottom left), flyers' the
# centre.
KINDS = {
    'H': dict(kind=6, mode=0, flags=8, lift=8),
    'E': dict(kind=9, mode=6, flags=8),
    '+': dict(kind=9, mode=7, flags=8),
    'P': dict(kind=3, mode=0, flags=8, args=[32, 32], centre=True, reach=64),
    'V': dict(kind=3, mode=2, flags=8, args=[56, 0], centre=True, reach=64),
    '^': dict(kind=4, mode=0, flags=8),
    'F': dict(kind=8, mode=3, flags=8, centre=True, reach=96),
    'W': dict(kind=5, mode=3, flags=8, args=[-1], reach=160),
    'T': dict(kind=5, mode=6, flags=8, args=[-1], reach=96),
    'A': dict(kind=5, mode=11, flags=4, whole=True),
    'C': dict(kind=7, mode=0, flags=8, args=[0, 1, 'hold', -1], left=True),
}


def stage(rows, extra):
    kinds = dict(KINDS)
    kinds.update(extra)
    width, height = len(rows[0]), len(rows)
    tiles = bytearray()
    placed = []
    for r, line in enumerate(rows):
        assert len(line) == width, line
        for c, ch in enumerate(line):
            tiles.append(3 if ch == '#' else 0)
            if ch not in '#.':
                placed.append((ch, c, r))
    # Pick-ups held by a crate come right after it, inactive, until the crate is broken.
    entities = []
    for ch, c, r in placed:
        spec = kinds[ch]
        x = c * 16 + (0 if spec.get('left') else 8)
        y = r * 16 + 8 if spec.get('centre') else r * 16 + 15 - spec.get('lift', 0)
        entities.append([ch, spec, x, y])
        if 'hold' in spec.get('args', []):
            entities.append([spec['holds'], kinds[spec['holds']], x + 16, y])
            entities[-1][1] = dict(entities[-1][1], flags=0)
    index = {}
    for i, e in enumerate(entities):
        index.setdefault(e[0], i)
    layer = struct.pack('>H', len(entities))
    for i, (ch, spec, x, y) in enumerate(entities):
        args = []
        for a in spec.get('args', []):
            if a == 'hold':
                a = i + 1
            elif isinstance(a, str):
                a = index[a]
            args.append(a & 255)
        reach = spec.get('reach', 48)
        if spec.get('whole') or spec['kind'] == 6:
            bounds = (0, 0, width * 16, height * 16)
        else:
            bounds = (max(0, x - reach), max(0, y - reach), x + reach, y + reach)
        record = struct.pack('>BBBBHH4H', spec['kind'], spec['mode'], spec['flags'], len(args), x, y, *bounds)
        record += bytes(args)
        layer += struct.pack('>H', len(record)) + record
    return struct.pack('>HH', width, height) + bytes(tiles) + struct.pack('>H', len(layer)) + layer


def upgrade(kind_type, event):
    return dict(kind=9, mode=8, flags=8, args=[kind_type, event])


def story(event):
    return dict(kind=9, mode=0, flags=8, args=[0, event])


def room(width, height, lines):
    """A map of the given size walled all round, with lines = {row: text from column 1}."""
    rows = []
    for r in range(height):
        text = lines.get(r, '')
        if r == 0 or r >= height - 1:
            fill = '#'
        else:
            fill = '.'
        rows.append('#' + (text + fill * width)[:width - 2] + '#')
    return rows


STAGES = [
    # 0: the moves. A story, then upgrades 1 (attack), 4 (dash), 3 (shield), 2 (bars); a low
    # wall, ledges of 3 and 4 tiles, an edge to climb down, a pit of spikes, a patrol. The left
    # wall is high enough to spring off.
    (room(48, 20, {
        14: '......................####',
        15: '...............####...####',
        16: '.........###...####...####',
        17: 'HSabcd...###...####...####...........P...E',
        18: '##############################^^^###############',
    }), {'S': story(0), 'a': upgrade(1, 1), 'b': upgrade(4, 2), 'c': upgrade(3, 3), 'd': upgrade(2, 4)}),
    # 1: a plate that re-arms a falling rock, a crate holding an upgrade, a vertical patrol,
    # spikes, an extra hit and the health upgrade.
    (room(50, 24, {
        14: '............R',
        21: 'H..S......p.........C...........V...+..5.......E',
        22: '##########################^^^#####################',
    }), {'S': story(5), 'C': dict(KINDS['C'], holds='g'), 'g': upgrade(6, 6), '5': upgrade(5, 7),
         'R': dict(kind=2, mode=0, flags=8, args=[1], reach=96), 'p': dict(kind=1, mode=0, flags=8, args=['R'])}),
    # 2: flying enemies, a rock that falls once, a walker between a wall and a pit, upgrade 0.
    (room(60, 20, {
        8: '......................r',
        13: '.............F...................................F',
        15: '...........................###',
        16: '...........................###',
        17: 'H....0.....................###.....W...................E',
        18: '#' * 42 + '...' + '#' * 13,
    }), {'0': upgrade(0, 8), 'r': dict(kind=2, mode=0, flags=8, args=[0], reach=96),
         'W': dict(KINDS['W'], args=[9])}),
    # 3: a walker of 6 hits that chases, a crate with an extra hit, and a thrower with its anchor
    # on a raised floor four tiles up.
    (room(60, 24, {
        17: '..............................................T.........E',
        18: '.......................................##################',
        19: '.......................................##################',
        20: '................##.....................##################',
        21: 'H...C...........##.W...........A.......##################',
        22: '#' * 58,
    }), {'C': dict(KINDS['C'], holds='+'), 'T': dict(KINDS['T'], args=[10]), 'W': dict(KINDS['W'], mode=1, args=[-1])}),
    # 4: patrols both ways, flying enemies, a crate, a plate under a rock, spikes.
    (room(64, 20, {
        9: '..........................R',
        13: '.........F......................................F',
        16: '....................V...........................V',
        17: 'H.......P.......C......p..................^^.........P......E',
        18: '#' * 62,
    }), {'C': dict(KINDS['C'], holds='+'), 'R': dict(kind=2, mode=0, flags=8, args=[1], reach=96),
         'p': dict(kind=1, mode=0, flags=8, args=['R'])}),
    # 5: the last stage: a walker, a thrower and flying enemies before the exit.
    (room(64, 20, {
        13: '.............F........................F',
        15: '..........................###......................####',
        16: '..........................###......................####',
        17: 'H..S......................###....W.........T..A....####.....E',
        18: '#' * 62,
    }), {'S': story(11), 'W': dict(KINDS['W'], args=[-1]), 'T': dict(KINDS['T'], args=[10])}),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, color in IMAGES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(png(color))
    all_sheets = sheets()
    with open(os.path.join(OUT, 'sprites.bin'), 'wb') as f:
        f.write(struct.pack('>H', len(all_sheets)) + b''.join(s.data() for s in all_sheets))
    for i, (rows, extra) in enumerate(STAGES):
        with open(os.path.join(OUT, 'stage%d.bin' % i), 'wb') as f:
            f.write(stage(rows, extra))


if __name__ == '__main__':
    main()
