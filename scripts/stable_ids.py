#!/usr/bin/env python3
"""aapt2 --stable-ids file from the R.java files the sources give (app, coordinatorlayout, accompanist, ...), so that
the linked resource table holds each of those resources at the numeric id its given R class names.
usage: stable_ids.py APP_PACKAGE R_JAVA...   (prints the mapping; a style's dots are the R field's underscores)"""
import re, sys
ids = {}
for f in sys.argv[2:]:
    t = None
    for line in open(f, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m: t = m.group(1); continue
        m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
        if m and t != "styleable":
            name = m.group(1).replace("_", ".") if t == "style" else m.group(1)
            ids[f"{sys.argv[1]}:{t}/{name}"] = int(m.group(2), 0)
for k, v in sorted(ids.items()): print(f"{k} = 0x{v:08x}")
