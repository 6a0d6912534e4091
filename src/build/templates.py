#!/usr/bin/env python3
"""Build step: zips each project template of src/main/templates into target/generated-res/raw/<name>.zip
(R.raw.<name>, unpacked by NewProjectDialog). Directory entries come before the files in them."""
import os, zipfile

src, out = "src/main/templates", "target/generated-res/raw"
os.makedirs(out, exist_ok=True)
for name in sorted(os.listdir(src)):
    with zipfile.ZipFile(os.path.join(out, name + ".zip"), "w", zipfile.ZIP_DEFLATED) as z:
        for root, dirs, files in os.walk(os.path.join(src, name)):
            dirs.sort()
            rel = os.path.relpath(root, os.path.join(src, name))
            if rel != ".":
                z.writestr(rel.replace(os.sep, "/") + "/", b"")
            for f in sorted(files):
                z.write(os.path.join(root, f), f if rel == "." else rel.replace(os.sep, "/") + "/" + f)
