#!/usr/bin/env python3
"""Writes every resource the MIDlet reads into src/main/resources (the jar's root).

Run from the project's root: python3 tools/make_resources.py
The art is placeholder only: each PNG is one flat colour, of the size the code cuts it to.
The MIDI files are silent. Formats: see the readers in GameCanvas2, CampaignScreen and Main.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def pack(entries):
    """short dataOffset (= header length), short count, count x (UTF name, int offset, short size), blobs."""
    index, blobs = b"", b""
    for name, data in entries:
        index += utf(name) + struct.pack(">ih", len(blobs), len(data))
        blobs += data
    return struct.pack(">hh", 4 + len(index), len(entries)) + index + blobs


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


STRINGS = [
    "Main menu", "New game", "Help", "High scores", "Options", "About", "Exit",
    "Start new game", "Load game",
    "This slot holds a saved game. Start a new game over it?",
    "Empty slot", "This slot is empty.",
    "Controls", "-", "Pickups", "Team",
    "Do you really want to quit?",
    "Music: %U", "Sound: %U", "On", "Off",
    "Paused", "Leave game", "-", "Local scores", "Online scores",
    "Send your score to the online table?",
    "No scores yet", "Enter your name", "-", "Submit score", "The connection failed.", "Your rank: ",
    "PILOT", "Loading", "Connecting", "Press any key", "-", "-",
    "Version %U. A two-player top-down shooter for MIDP 2.0 phones.",
    "Paused. Press any key to go on.",
    "The outposts have gone silent. Pick a team of two, fight through the levels, "
    "switch off the nodes and bring down the machine that waits at the end.",
    "The machine is destroyed and the outposts are free again. Well done.",
    "Move your fighter with the direction keys and fire at everything that moves. "
    "Your partner follows you and fights on its own.\n",
    "Gold pays for the shop. Green crosses heal, stars add a special charge, "
    "hearts add a life and the arrow makes your weapon stronger.",
    "Each fighter has a special action, started with 0 for you and # for your partner. "
    "Each use costs a charge.",
    "Level complete", "Game over", "Choose your team", "Shop",
    "Victory", "Defeat", "Promotion",
    "%U has fallen. Pay 400 gold to bring your partner back?",
    "%U has fallen, and you have less than 400 gold.",
    "%U is back in the fight.",
    "Your team rises to the next rank, and health is full again.",
    "Soldier", "Scout", "Gunner", "Medic", "Engineer", "Sniper",
    "Rex", "Ada", "Bo", "Cy", "Dee", "Eli",
    "Level %U", "Get ready",
    "2 4 6 8: move\n", "1 3 7 9: move diagonally\n", "5: fire\n", "0: special\n",
    "#: partner's special\n", "Left soft key: menu\n",
    "-", "-", "Soundtrack: %U",
]
assert len(STRINGS) == 80

# Placeholder art: (name, width, height, colour).
RES0 = [("menuBorder.png", 200, 16, (40, 40, 120)), ("brand0.png", 120, 40, (200, 200, 200)),
        ("bitmap.png", 64, 32, (200, 60, 60)), ("glu.png", 64, 32, (60, 200, 60)),
        ("splash.png", 240, 200, (60, 60, 160)), ("introImg.png", 240, 80, (90, 70, 50)),
        ("menuLogo.png", 240, 80, (120, 90, 60)), ("menuArrows.png", 16, 8, (255, 255, 255)),
        ("menuSelectionArrows.png", 16, 8, (255, 200, 0)), ("selecta.png", 8, 8, (0, 220, 0)),
        ("selectaRed.png", 8, 8, (220, 0, 0)), ("tooltipBase.png", 20, 30, (70, 70, 70)),
        ("tooltips.png", 16, 8, (230, 230, 230))]
# One sheet per character (8 directions x 3 cells of 24x24) and per spawned object type.
RES1 = [("boss.png", 96, 32, (150, 0, 150)), ("grunt.png", 128, 16, (200, 120, 0)),
        ("hero.png", 576, 24, (0, 120, 255))]
RES2 = [("bigGoldFont.png", 100, 13, (255, 210, 0)), ("portraits.png", 96, 26, (180, 140, 100)),
        ("portraitsBig.png", 288, 48, (180, 140, 100)), ("tokens.png", 320, 16, (0, 200, 200)),
        ("uiScreenBorder.png", 32, 17, (60, 60, 90)), ("uiScreenCharHolder.png", 56, 80, (50, 50, 70)),
        ("uiScreenCharHolderSmall.png", 32, 40, (50, 50, 70)), ("uiScreenCharSlot.png", 20, 30, (80, 80, 100)),
        ("uiScreenIcons.png", 208, 20, (220, 220, 120)), ("uiScreenGauge.png", 64, 14, (0, 180, 0)),
        ("uiScreenGrid.png", 24, 24, (90, 90, 110)), ("uiScreenSelectorSlot.png", 16, 16, (255, 255, 0)),
        ("uiScreenWeapons.png", 432, 24, (160, 160, 160)), ("goldFont.png", 50, 6, (255, 210, 0)),
        ("uiPanel.png", 108, 32, (40, 40, 40)), ("uiNodePanel.png", 24, 32, (60, 40, 40)),
        ("world1.png", 64, 32, (110, 110, 90)), ("ammo.png", 192, 8, (255, 255, 120)),
        ("badGuyAmmo.png", 320, 16, (255, 80, 80)), ("explosion.png", 576, 32, (255, 140, 0)),
        ("node.png", 160, 48, (0, 255, 120)), ("rockPole.png", 32, 32, (120, 100, 80)),
        ("specialWeapons.png", 288, 16, (200, 200, 255)), ("outro1.png", 120, 80, (90, 60, 120))]

LEVELS = 4


def b(*values):
    return bytes(v & 0xff for v in values)


def seq(values):
    return b(len(values), *values)


def game_desc():
    out = b(1, LEVELS)
    # world 1: 4 levels, sheet world1.png with 2 columns; column 1 is free floor, column 0 wall
    out += b(1, LEVELS) + utf("world1.png") + b(2) + seq([1]) + seq([]) + seq([])
    for level in range(LEVELS):
        # local type 0 is the grunt, local type 1 the boss
        out += b(level + 1) + utf("level%d.map" % (level + 1)) + b(2, 0, 0, 1, 19)
    out += b(20)
    for t in range(20):
        if t == 19:  # the boss: 3 cells of 32x32, 100 hp
            out += b(t) + utf("boss.png") + seq([0, 1, 2]) + seq([0]) + seq([0]) + b(4, 40, 4, 4, 24, 24)
            out += b(10, 0, 5, 0, 5, 5, 32, 32)
        else:  # the grunt: 8 directions of 16x16
            out += b(t) + utf("grunt.png") + seq([0]) + seq([0]) + seq([0]) + b(4, 30, 2, 2, 12, 12)
            out += b(10, 0, 10, 0, 5, 3, 16, 16)
    out += b(6)
    for c in range(6):
        # sheet, tier (route 0), idle/attack/move, animDelay, box, 5 stat lists, special action, cell
        out += b(c) + utf("hero.png") + b(0) + seq([0]) + seq([1]) + seq([2]) + b(4, 4, 4, 16, 16)
        out += seq([1]) + seq([2, 2]) + seq([3]) + seq([3]) + seq([40, 60]) + seq([c]) + b(24, 24)
    out += utf("ammo.png")
    # route 0: four weapon steps, 1 to 4 pieces
    out += b(1, 0, 0, 4)
    for step in range(4):
        out += b(step, 5, 4, step + 1, 0)
    return out


def record(kind, oid, x, y, event_type=-1, event_a=-1, event_b=-1, v1=0, v2=0, group=-1, active=1, extra=None):
    data = struct.pack(">b11h", kind, oid, x, y, 0, group, event_a, event_b, event_type, active, v1, v2)
    if kind == 2 or 25 <= kind <= 31:
        data += extra if extra is not None else b"\0\0\0\0"
    return data


def spawner(kind, oid, x, y, local_type, count, gap, event_type=-1, event_a=-1):
    return record(kind, oid, x, y, event_type, event_a, v1=local_type, v2=count, extra=struct.pack(">hh", gap, -1))


def level(n):
    w, h = 16, 12
    grid = b""
    for x in range(w):
        for y in range(h):
            wall = x in (0, w - 1) or y in (0, h - 1) or n in (2, 3) and x == 8 and y < 6
            grid += struct.pack(">h", 0 if wall else 1)
    exit_zone = record(3, 1, 448, 320, 19, 0, v1=32, v2=32)
    recs = [record(4, -1, 80, 80)]
    if n == 1:
        # grunts keep coming every 100 ticks
        recs += [exit_zone, spawner(2, 2, 400, 96, 0, -1, 100)]
        # pickups: score token, gold and a life, two heals, checkpoint, score, charge
        recs += [record(k, 10 + i, 112 + 32 * (i % 6), 144 + 48 * (i // 6)) for i, k in
                 enumerate([0, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14])]
        # a node, switched on by the zone on the way to the exit (event 22)
        recs += [record(24, 30, 352, 208), record(3, 31, 368, 304, 22, 30, v1=32, v2=32)]
    elif n == 2:
        recs += [exit_zone, spawner(2, 2, 400, 96, 0, 4, 80)]
        # special pickups, score token, weapon up
        recs += [record(k, 10 + i, 112 + 32 * (i % 5), 144 + 48 * (i // 5)) for i, k in
                 enumerate([15, 16, 17, 18, 19, 20, 21, 22, 23])]
        # a rock pole with 3 hits; a zone that counts one step on a tile switch, which opens
        # the wall cell (8, 3) through an event relay; a box that shows hidden gold after 3 hits
        recs += [record(25, 40, 288, 240, v1=1, v2=3),
                 record(3, 41, 80, 304, 14, 42, v1=32, v2=32),
                 record(27, 42, 416, 240, 3, 43, v1=0, v2=1),
                 record(1, 43, 256, 96, v1=1, v2=0),
                 record(29, 44, 336, 144, 18, 45, v1=32, v2=32, extra=struct.pack(">hh", 3, 0)),
                 record(7, 46, 368, 192, group=45, active=0), record(7, 47, 224, 224, v1=500)]
    elif n == 3:
        recs += [exit_zone, spawner(26, 2, 400, 96, 0, 2, 60)]
        # a counter that each shot steps by 1 (event 14 to the tile switch 54, which opens the wall
        # cell (8, 3) after 3), a patrolled box, and a zone that shows the hidden pickups of group 53
        recs += [record(28, 50, 224, 64, 54, 32, 32, v1=0, v2=1),
                 record(27, 54, 416, 240, 3, 55, v1=0, v2=3),
                 record(1, 55, 256, 96, v1=1, v2=0),
                 record(30, 51, 320, 128, v1=96, v2=32),
                 record(31, 52, 336, 288, 18, 53, v1=32, v2=32),
                 record(10, 56, 400, 288, group=53, active=0), record(8, 57, 432, 288, group=53, active=0)]
    else:
        # the boss: its spawner waits for it to die, then ends the level; a zone starts its music
        recs += [spawner(26, 3, 352, 160, 1, 1, 20, 19, 0), record(3, 60, 208, 96, 24, 0, v1=32, v2=64)]
    return struct.pack(">ii", w, h) + grid + struct.pack(">ii", 0, len(recs)) + b"".join(recs)


def silent_midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    write("lang.dat", struct.pack(">i", len(STRINGS)) + b"".join(utf(s) for s in STRINGS))
    write("cmcc.png", png(120, 40, (200, 0, 0)))
    for i, entries in enumerate((RES0, RES1, RES2)):
        write("res_%d.bin" % i, pack([(name, png(w, h, rgb)) for name, w, h, rgb in entries]))
    write("game.desc", game_desc())
    for n in range(1, LEVELS + 1):
        write("level%d.map" % n, level(n))
    for name in ("theme0", "shop", "bgw1", "bgw2", "bgw3", "baron"):
        write(name + ".mid", silent_midi())


if __name__ == "__main__":
    main()
