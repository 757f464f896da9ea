#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (exec-maven-plugin).

Maven puts no AAR on a class path and makes no R, so this script:
1. unpacks each AAR's classes.jar and libs/*.jar into target/classes;
2. compiles each AAR's res/ and src/main/res with Debian's aapt2, links them against
   framework-res.apk into target/resources.apk (assets included) and writes R.java for
   com.mellelin and for every library package that has resources;
3. writes the test_config.properties that points Robolectric at that manifest and apk.
Usage: resources.py <folder of AARs> <target folder>
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aar_dir, target = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
work = os.path.join(target, "aapt")
classes = os.path.join(target, "classes")
r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(work, exist_ok=True)
os.makedirs(classes, exist_ok=True)


def unjar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class"):
                jar.extract(name, classes)


def fix_values(text):
    # Debian's framework-res.apk lacks android:lStar.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = text.replace("android:lStar=", "android_lStar=")
    return text


def compile_aar(aar, macros):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name + ".zip")
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        has_r = "R.txt" in names and z.read("R.txt").strip() != b""
        stamp = os.path.join(work, name + ".classes")
        if not os.path.exists(stamp):
            for entry in names:
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unjar(z.read(entry))
            open(stamp, "w").close()
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res and not os.path.exists(out):
            folder = os.path.join(work, name)
            shutil.rmtree(folder, ignore_errors=True)
            for entry in res:
                if re.search(r"-v3\d", entry.split("/")[1]):
                    continue
                path = os.path.join(folder, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = fix_values(data.decode("utf-8"))
                    # Material's <macro> is unknown to aapt2: its values go in place of its uses.
                    text = re.sub(r"\s*<macro name=[^>]*>[^<]*</macro>", "", text)
                    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
                    data = text.encode("utf-8")
                with open(path, "wb") as f:
                    f.write(data)
            subprocess.run(["aapt2", "compile", "--dir", os.path.join(folder, "res"), "-o", out], check=True)
    return name, package, bool(res), has_r, out


aars = sorted(glob.glob(os.path.join(aar_dir, "*.aar")))
macros = {}
for aar in aars:
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.startswith("res/values") and entry.endswith(".xml"):
                for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(entry).decode("utf-8")):
                    macros[key] = value

libraries = [compile_aar(aar, macros) for aar in aars]
# Material overrides the others, so it is linked last among the libraries.
libraries.sort(key=lambda lib: lib[0].startswith("material"))

app = os.path.join(work, "app.zip")
subprocess.run(["aapt2", "compile", "--dir", os.path.join(base, "src", "main", "res"), "-o", app], check=True)
packages = sorted({lib[1] for lib in libraries if lib[3]} - {"com.mellelin"})
shutil.rmtree(r_dir, ignore_errors=True)
apk = os.path.join(target, "resources.apk")
command = ["aapt2", "link", "-o", apk, "-I", FRAMEWORK, "--manifest",
           os.path.join(base, "src", "main", "AndroidManifest.xml"), "--auto-add-overlay",
           "--java", r_dir, "--extra-packages", ":".join(packages),
           "-A", os.path.join(base, "src", "main", "assets")]
for lib in libraries:
    if lib[2]:
        command += ["-R", lib[4]]
command += ["-R", app]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mellelin\n"
            % (os.path.join(base, "src", "main", "AndroidManifest.xml"), apk))
