"""Plain indexed PNG placeholders for the resource generator (tools/make_resources.py)."""
import struct
import zlib


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def indexed_png(width, height, palette, pixels=None, pad_to=None, trns=None):
    """Colour type 3, 8 bits, PLTE right after IHDR. palette: list of (r, g, b);
    pixels: function (x, y) -> palette index (default 1, the ink); pad_to: exact file size,
    reached with a tEXt chunk before IEND; trns: list of alpha values for the first entries."""
    if pixels is None:
        pixels = lambda x, y: 1
    raw = b''.join(b'\0' + bytes(pixels(x, y) for x in range(width)) for y in range(height))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    if trns:
        out += chunk(b'tRNS', bytes(trns))
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    end = chunk(b'IEND', b'')
    if pad_to is not None:
        room = pad_to - len(out) - len(end) - 12 - 4
        if room < 0:
            raise ValueError('image too large for %d bytes' % pad_to)
        out += chunk(b'tEXt', b'pad\0' + b' ' * room)
    return out + end
