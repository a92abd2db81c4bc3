#!/usr/bin/env python3
"""Builds the app's resources with Debian's aapt, for the Maven build (generate-sources).

- unpacks the AARs that Maven copied to target/aar-files and patches them where Debian's aapt cannot read them;
- pins every resource that the committed R.java names, and that src/main/res defines, to R.java's
  number (target/pinned/values/public.xml and ids.xml), so the committed R classes stay valid;
- runs aapt: target/app.ap_ for Robolectric, with src/main/assets added, and the R classes of the libraries
  (target/generated-sources/r); the committed app and fragment R classes replace their generated twins;
- unzips each AAR's classes.jar into target/classes;
- writes the test_config.properties through which Robolectric finds the manifest, resources and assets.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
ASSETS = os.path.join(ROOT, "src/main/assets")
APP_R = os.path.join(ROOT, "src/main/java/com/draterix/aixiaoling/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
FILE_TYPES = {"layout", "drawable", "mipmap", "xml", "anim", "menu", "font", "raw", "animator"}


def patch_aar_res(res):
    for dirpath, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml") or "values" not in os.path.basename(dirpath):
                continue
            path = os.path.join(dirpath, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            patched = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            patched = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', patched)
            if patched != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(patched)


def defined_resources():
    """The (type, name) pairs that src/main/res defines, and the resource name of each values name
    as R.java writes it (R.java's style names use '_' where the resource has '.')."""
    found, names = set(), {}
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        path = os.path.join(RES, folder)
        if kind in FILE_TYPES:
            found.update((kind, os.path.splitext(f)[0].split(".")[0]) for f in os.listdir(path))
        elif kind == "values":
            for f in os.listdir(path):
                for el in ET.parse(os.path.join(path, f)).getroot():
                    tag = el.get("type") if el.tag == "item" else el.tag
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                    found.add((tag, el.get("name", "").replace(".", "_")))
                    if el.get("name"):
                        names[el.get("name").replace(".", "_")] = el.get("name")
    return found, names


def pin_committed_numbers(out):
    defined, names = defined_resources()
    public, ids = ['<public type="attr" name="alpha" id="0x7f010000"/>'], []
    kind = None
    with open(APP_R, encoding="utf-8") as f:
        for line in f:
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.match(r"\s*public static int (\w+) = (\d+);", line)
            if not m or kind in (None, "styleable"):
                continue
            name, number = m.group(1), int(m.group(2))
            if kind == "id":
                ids.append(f'<item type="id" name="{name}"/>')
            elif (kind, name) not in defined:
                continue
            public.append(f'<public type="{kind}" name="{names.get(name, name)}" id="0x{number:08x}"/>')
    values = os.path.join(out, "values")
    os.makedirs(values, exist_ok=True)
    for name, items in (("public.xml", public), ("ids.xml", ids)):
        with open(os.path.join(values, name), "w", encoding="utf-8") as f:
            f.write("<resources>\n    " + "\n    ".join(items) + "\n</resources>\n")


def unpack_aars():
    files = os.path.join(TARGET, "aar-files")
    shutil.rmtree(AARS, ignore_errors=True)
    for name in sorted(os.listdir(files)):
        with zipfile.ZipFile(os.path.join(files, name)) as z:
            z.extractall(os.path.join(AARS, name[:-len(".aar")]))


def main():
    unpack_aars()
    aars = sorted(os.path.join(AARS, d) for d in os.listdir(AARS))
    packages, sources = [], []
    for aar in aars:
        res = os.path.join(aar, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch_aar_res(res)
            sources += ["-S", res]
            packages.append(ET.parse(os.path.join(aar, "AndroidManifest.xml")).getroot().get("package"))
    pinned = os.path.join(TARGET, "pinned")
    pin_committed_numbers(pinned)
    gen = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "app.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                    "-M", MANIFEST, "-S", pinned, "-S", RES, *sources, "-I", FRAMEWORK,
                    "-J", gen, "-F", apk, "--extra-packages", ":".join(packages)], check=True)
    # aapt refuses asset names outside ASCII (用户隐私协议.md), so the assets go into the package here
    with zipfile.ZipFile(apk, "a") as z:
        for dirpath, _, files in os.walk(ASSETS):
            for name in files:
                path = os.path.join(dirpath, name)
                z.write(path, "assets/" + os.path.relpath(path, ASSETS))
    for committed in ("com/draterix/aixiaoling/R.java", "androidx/fragment/R.java"):
        os.remove(os.path.join(gen, committed))
    classes = os.path.join(TARGET, "classes")
    for aar in aars:
        jar = os.path.join(aar, "classes.jar")
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\n"
                f"android_merged_assets={ASSETS}\nandroid_custom_package=com.draterix.aixiaoling\n")


if __name__ == "__main__":
    main()
