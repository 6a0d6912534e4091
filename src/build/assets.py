#!/usr/bin/env python3
"""Build step: merges src/main/assets into target/assets and adds the assets made from machine files:
the editor font (a copy of DejaVu Sans Mono), android.jar (the android-4.0.1.2 stubs plus the Java 8
API of the JDK's ct.sym, for ecj's -bootclasspath and aapt's -I), the toolchain stand-in, the support jars, the samples and js-beautify for the prettifier."""
import glob, os, shutil, subprocess, sys, zipfile

java_home, android_jar = sys.argv[1], sys.argv[2]
out = "target/assets"
shutil.copytree("src/main/assets", out, dirs_exist_ok=True)
os.makedirs(out + "/fonts", exist_ok=True)
shutil.copy("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf", out + "/fonts/DejaVuSansMono.ttf")

if not os.path.exists(out + "/android.jar"):
    names = set()
    with zipfile.ZipFile(out + "/android.jar.part", "w", zipfile.ZIP_DEFLATED) as jar:
        with zipfile.ZipFile(android_jar) as src:
            for n in src.namelist():
                if not n.endswith("/"):
                    jar.writestr(n, src.read(n))
                    names.add(n)
        with zipfile.ZipFile(glob.glob(java_home + "/lib/ct.sym")[0]) as ct:
            for n in ct.namelist():
                release, _, rest = n.partition("/")
                if "8" not in release or not rest.startswith("java.base/") or not n.endswith(".sig"):
                    continue
                cls = rest[len("java.base/"):-4] + ".class"
                if cls.split("/")[0] in ("java", "javax") and cls not in names:
                    jar.writestr(cls, ct.read(n))
                    names.add(cls)
    os.replace(out + "/android.jar.part", out + "/android.jar")

# the C/C++ toolchain stand-in: stubs/toolchain/tool.sh under each tool's name
base = "arm-linux-androideabi-4.6/prebuilt/linux-arm/"
folders = ["bin/", "arm-linux-androideabi/", "arm-linux-androideabi/bin/", "libexec/", "libexec/gcc/",
           "libexec/gcc/arm-linux-androideabi/", "libexec/gcc/arm-linux-androideabi/4.6/", "lib/", "lib/gcc/",
           "lib/gcc/arm-linux-androideabi/", "lib/gcc/arm-linux-androideabi/4.6/", "sysroot/", "sysroot/usr/",
           "sysroot/usr/include/", "sysroot/usr/lib/"]
with zipfile.ZipFile(out + "/arm-linux-androideabi-4.6.zip", "w", zipfile.ZIP_DEFLATED) as tc:
    path = ""
    for part in base.split("/")[:-1]:
        path += part + "/"
        tc.writestr(path, "")
    for folder in folders:
        tc.writestr(base + folder, "")
    script = open("stubs/toolchain/tool.sh").read()
    for tool in ("g++", "gcc", "cc", "c++", "make", "as", "ld"):
        tc.writestr(base + "arm-linux-androideabi/bin/" + tool, script)

# the support library for new Android projects, and its dexed copy for bin/dexlibs
shutil.copy("target/aar/android-support-v4.jar", out + "/android-support-v4.jar")
os.makedirs(out + "/support_lib_dex", exist_ok=True)
if not os.path.exists(out + "/support_lib_dex/android-support-v4.jar"):
    subprocess.run(["java", "-cp", "target/aar/dx.jar", "com.android.dx.command.Main", "--dex", "--core-library",
                    "--output=" + out + "/support_lib_dex/android-support-v4.jar", "target/aar/android-support-v4.jar"],
                   check=True)

# the samples: each folder of src/main/samples zipped into samples/<folder>.zip, folders before their files
os.makedirs(out + "/samples", exist_ok=True)
for sample in sorted(os.listdir("src/main/samples")):
    top = "src/main/samples/" + sample
    with zipfile.ZipFile(out + "/samples/" + sample + ".zip", "w", zipfile.ZIP_DEFLATED) as z:
        for folder, dirs, files in sorted(os.walk(top)):
            dirs.sort()
            rel = os.path.relpath(folder, top)
            if rel != ".":
                z.writestr(rel + "/", "")
            for f in sorted(files):
                z.write(folder + "/" + f, os.path.normpath(rel + "/" + f))

# js-beautify's browser builds for the prettifier page (npm ci puts them in node_modules)
for lib in ("beautify.js", "beautify-css.js", "beautify-html.js"):
    shutil.copy("node_modules/js-beautify/js/lib/" + lib, out + "/prettifier/" + lib)
