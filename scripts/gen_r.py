#!/usr/bin/env python3
"""Library R classes as Gradle makes them: an AAR's R.txt names its symbols, the app's linked R.txt gives the values.
(aapt2 --extra-packages would write every symbol into every package: 40 x 2 MB of R.java for javac.)
usage: gen_r.py APP_R_TXT OUT_DIR SKIP AAR_DIR...   (SKIP: packages whose R is given, comma-separated;
       AAR_DIR holds R.txt and AndroidManifest.xml)"""
import collections, os, re, sys
final = {}
for line in open(sys.argv[1]):
    t, cls, name, val = line.rstrip("\n").split(" ", 3)
    final[(cls, name)] = (t, val)
pkgs = collections.defaultdict(set)
for d in sys.argv[4:]:
    pkg = re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml").read()).group(1)
    if pkg in sys.argv[3].split(","): continue
    pkgs[pkg] |= {tuple(l.split(" ", 3)[1:3]) for l in open(f"{d}/R.txt") if tuple(l.split(" ", 3)[1:3]) in final}
for pkg, syms in pkgs.items():
    by = collections.defaultdict(list)
    for cls, name in sorted(syms): by[cls].append(f"    public static final {final[(cls, name)][0]} {name} = {final[(cls, name)][1]};")
    body = "".join(f"  public static final class {c} {{\n" + "\n".join(v) + "\n  }\n" for c, v in by.items())
    os.makedirs(f"{sys.argv[2]}/{pkg.replace('.', '/')}", exist_ok=True)
    open(f"{sys.argv[2]}/{pkg.replace('.', '/')}/R.java", "w").write(f"package {pkg};\n\npublic final class R {{\n{body}}}\n")
