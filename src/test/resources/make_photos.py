#!/usr/bin/env python3
"""Makes test data for stubs/photo_server.py.

Usage: /usr/bin/python3 make_photos.py <dir>

Writes four small JPEGs (two landscape 320x240, two portrait 240x320, each a different main
colour with a soft gradient) with EXIF DateTimeOriginal on distinct days. Two of them also get
EXIF GPS latitude/longitude. It also writes clip.mp4, a few KB of stand-in bytes that are only
listed and range-served, not played.
"""
import os
import sys

from PIL import Image

# name, size, main colour, DateTimeOriginal, GPS (lat, lon) or None
PHOTOS = [
    ("sky.jpg", (320, 240), (40, 80, 210), "2021:05:03 10:15:00", (55.753611, 37.62)),
    ("sea.jpg", (240, 320), (30, 90, 200), "2021:07:14 12:30:00", (43.585278, 39.723056)),
    ("sunset.jpg", (320, 240), (230, 120, 30), "2022:08:21 20:45:00", None),
    ("forest.jpg", (240, 320), (50, 160, 60), "2023:01:09 09:00:00", None),
]


def dms(value):
    """Decimal degrees as (degrees, minutes, seconds) rationals."""
    value = abs(value)
    d = int(value)
    m = int((value - d) * 60)
    return (float(d), float(m), round((value - d - m / 60) * 3600, 2))


def make_photo(path, size, colour, taken, gps):
    w, h = size
    im = Image.new("RGB", size)
    # Soft vertical gradient around the main colour, so the picture is not one flat colour.
    im.putdata([tuple(max(0, min(255, c + (y * 40 // h) - 20)) for c in colour)
                for y in range(h) for _ in range(w)])
    exif = Image.Exif()
    exif[0x0132] = taken                     # DateTime
    exif[0x8769] = {0x9003: taken}           # Exif IFD: DateTimeOriginal
    if gps:
        lat, lon = gps
        exif[0x8825] = {1: "N" if lat >= 0 else "S", 2: dms(lat),
                        3: "E" if lon >= 0 else "W", 4: dms(lon)}
    im.save(path, "JPEG", quality=90, exif=exif)


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: make_photos.py <dir>")
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for name, size, colour, taken, gps in PHOTOS:
        make_photo(os.path.join(out, name), size, colour, taken, gps)
    # Fake MP4: an ftyp box followed by filler bytes (4 KB in all).
    head = b"\x00\x00\x00\x18ftypmp42\x00\x00\x00\x00mp42isom"
    with open(os.path.join(out, "clip.mp4"), "wb") as f:
        f.write(head + bytes(i % 251 for i in range(4096 - len(head))))
    print(f"wrote {len(PHOTOS)} photos and clip.mp4 to {out}")


if __name__ == "__main__":
    main()
