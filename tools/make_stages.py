#!/usr/bin/env python3
# Writes the eight stage maps (<name>.lvl, read by GameScene.loadLevel) and the plain
# one-colour stage images into src/main/resources. Run: python3 tools/make_stages.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ROWS, G = 15, 14  # 15 rows of 16 px; row 14 is the ground (loadLevel sets bit 0x8000 on it)


def png(name, w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w) * h
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# Actor entry (col, kind, row, item, group, size): spawns at the right screen edge once the
# column scrolls into view. Kinds 5, 15, 16, 23 and 26 are placed two rows below the stored row.
# item: what a prisoner (17) or a destroyed vehicle hands out. group 1..7 locks the scroll until
# the group is dead; size caps the actors alive while the rest of the group waits (127: none).
def lvl(name, cols, back, ground, actors, props):
    d = struct.pack('>bhh', 1, cols, ROWS)
    d += b''.join(struct.pack('>h', 1 if r == G else 0) for r in range(ROWS) for c in range(cols))
    d += struct.pack('>iihhBBB', back, ground, 0, 0, 0x80 | 16, 0x80, len(actors))
    for col, kind, row, item, group, size in actors:
        timing = 0 if size == 127 else 16 | size
        d += struct.pack('>I', kind << 27 | col << 19 | row << 14 | 1 << 13 | group << 10 | timing << 5 | item)
    # Prop entry (sprite 30 + id, col, row, flags 1 wall, 2 ceiling, 4 platform, 8 destructible)
    d += struct.pack('>B', len(props))
    d += b''.join(struct.pack('>I', i << 27 | col << 19 | row << 14 | fl << 10) for i, col, row, fl in props)
    with open(os.path.join(OUT, name + '.lvl'), 'wb') as f:
        f.write(d)


def a(col, kind, row=G, item=0, group=0, size=127):
    return (col, kind, row, item, group, size)


os.makedirs(OUT, exist_ok=True)
lvl('town_1', 128, 0x6080c0, 0x705838,
    [a(12, 0), a(20, 0), a(26, 17, item=1), a(34, 1), a(42, 10), a(50, 2), a(58, 17, item=5), a(66, 3),
     a(74, 0), a(82, 6, item=8), a(94, 0), a(100, 17, item=10), a(108, 1), a(116, 0)],
    [(0, 18, 12, 0), (1, 64, 12, 8)])
lvl('pier_1', 144, 0x70a0d0, 0x2050a0,
    [a(12, 0), a(20, 2), a(26, 17, item=2), a(34, 5, 2, 9), a(46, 0), a(54, 1), a(60, 17, item=6),
     a(70, 7, item=11), a(82, 0), a(90, 0, group=1, size=3), a(91, 1, group=1, size=3),
     a(92, 2, group=1, size=3), a(104, 17, item=5), a(112, 5, 2, 12), a(122, 3), a(130, 0)],
    [(0, 16, 12, 0), (1, 40, 12, 8), (4, 76, 12, 0)])
lvl('bosssub', 64, 0x70a0d0, 0x2050a0,
    [a(10, 0), a(18, 17, item=1), a(24, 1), a(30, 0), a(48, 25, group=1)],
    [(0, 14, 12, 0)])
lvl('canyon_1', 144, 0xd0a060, 0x905030,
    [a(12, 0), a(20, 0), a(28, 17, item=3), a(36, 15, 2, 13), a(46, 1), a(54, 10), a(62, 17, item=5),
     a(70, 2), a(80, 6, item=14), a(92, 0), a(100, 15, 2, 15), a(110, 17, item=4), a(118, 3), a(128, 0)],
    [])
lvl('pier_2', 160, 0x70a0d0, 0x2050a0,
    [a(12, 0), a(20, 1), a(28, 17, item=1), a(36, 5, 2, 16), a(46, 0), a(56, 7, item=17),
     a(64, 17, item=5), a(74, 2), a(84, 0), a(92, 5, 2, 18), a(100, 0, group=1, size=3),
     a(101, 1, group=1, size=3), a(102, 3, group=1, size=3), a(114, 17, item=6), a(122, 7, item=19),
     a(134, 0), a(142, 1)],
    [(0, 18, 12, 0), (1, 50, 12, 8), (5, 88, 12, 0)])
lvl('town_2', 160, 0x6080c0, 0x705838,
    [a(12, 0), a(20, 2), a(28, 17, item=2), a(36, 10), a(46, 6, item=20), a(56, 0), a(64, 15, 2, 21),
     a(72, 17, item=5), a(82, 1), a(92, 3), a(100, 6, item=22), a(110, 17, item=3), a(120, 10),
     a(130, 0), a(140, 2)],
    [(0, 22, 12, 0), (1, 90, 12, 8)])
lvl('canyon_2', 144, 0xd0a060, 0x905030,
    [a(12, 0), a(20, 1), a(28, 17, item=4), a(36, 5, 2, 23), a(46, 0), a(56, 6, item=24),
     a(64, 17, item=5), a(74, 2), a(84, 15, 2, 25), a(94, 0), a(104, 17, item=1), a(112, 3),
     a(126, 26, 2, group=1)],
    [])
lvl('ufoboss', 80, 0x301040, 0x200820,
    [a(10, 14), a(18, 14), a(24, 16, 1, 26), a(32, 14), a(40, 16, 1, 7), a(60, 23, 0, group=1)],
    [])

# Tile sheets (tile 1 at the top of a 16 px wide column), top strips, bottom strips.
for n, c in (('town', 0x806040), ('pier', 0x8b5a2b), ('canyon', 0xb07040), ('ufotiles', 0x606070)):
    png(n, 16, 16, c)
for n, c in (('btown', 0x505060), ('stage5-bg01', 0x305080), ('bcanyon1', 0xa06030), ('bvortex', 0x602080)):
    png(n, 32, 64, c)
for n, c in (('bcanyon2', 0x804020), ('bhelltown', 0x402030)):
    png(n, 32, 16, c)
