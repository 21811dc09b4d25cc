#!/usr/bin/env python3
"""Build step: the Android resources for Maven (see README, "Build").

Usage: android_resources.py <project dir> <build dir> <app package>

- unpacks each AAR (target/aar-files/*.aar) and adapts its res/ for Debian's aapt 1,
- runs aapt over the app's res and the AARs' res, generating one R class per package,
- unpacks each AAR's classes.jar into target/classes so the AAR classes reach the class path,
- writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
# The first commit holds this package's R with numeric ids: it stays the one R of that package.
OWN_R_PACKAGES = {"androidx.viewpager"}
# The project's R packages besides the app package.
PROJECT_R_PACKAGES = ["com.solvelin.appsupport", "com.solvelin.fileeditor", "com.zalvotec.ads",
                      "com.zalvotec.debug", "com.solvelin.ads_admob"]
MISSING_FRAMEWORK_ATTRS = ["lStar"]


def api_level_too_high(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return m is not None and int(m.group(1)) >= 30


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if not folder.startswith("values"):
                continue
            for name in os.listdir(os.path.join(res, folder)):
                with open(os.path.join(res, folder, name), encoding="utf-8") as f:
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                        macros[m.group(1)] = m.group(2).strip()
    return macros


def adapt_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    for attr in MISSING_FRAMEWORK_ATTRS:
        text = re.sub(r'<attr name="android:%s"\s*/>' % attr, "", text)
        text = re.sub(r'<item name="android:%s">[^<]*</item>' % attr, "", text)

    def styleable(m):
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", m.group(0))
        return re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def adapt_res(src, dst, macros):
    os.makedirs(dst, exist_ok=True)
    for folder in sorted(os.listdir(src)):
        if api_level_too_high(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            target = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, target)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = adapt_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            for macro, value in macros.items():
                text = text.replace("@macro/" + macro, value)
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)


def manifest_package(manifest):
    with open(manifest, encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def main():
    project, build, app_package = sys.argv[1:4]
    aars = os.path.join(build, "aars")
    shutil.rmtree(aars, ignore_errors=True)
    files = os.path.join(build, "aar-files")
    for name in sorted(os.listdir(files)) if os.path.isdir(files) else []:
        with zipfile.ZipFile(os.path.join(files, name)) as z:
            z.extractall(os.path.join(aars, name[:-len(".aar")]))
    adapted = os.path.join(build, "aar-res")
    gen = os.path.join(build, "generated-sources", "r")
    classes = os.path.join(build, "classes")
    shutil.rmtree(adapted, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(classes, exist_ok=True)

    lib_dirs = sorted(os.path.join(aars, d) for d in os.listdir(aars)) if os.path.isdir(aars) else []
    lib_res = [os.path.join(d, "res") for d in lib_dirs if os.path.isdir(os.path.join(d, "res"))]
    macros = collect_macros(lib_res)
    packages = list(PROJECT_R_PACKAGES)
    res_args = ["-S", os.path.join(project, "src", "main", "res")]
    for lib in lib_dirs:
        jar = os.path.join(lib, "classes.jar")
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        package = manifest_package(os.path.join(lib, "AndroidManifest.xml"))
        if os.path.isdir(os.path.join(lib, "res")):
            dst = os.path.join(adapted, os.path.basename(lib))
            adapt_res(os.path.join(lib, "res"), dst, macros)
            res_args += ["-S", dst]
        if package and package not in OWN_R_PACKAGES and os.path.isfile(os.path.join(lib, "R.txt")) \
                and package not in packages and package != app_package:
            packages.append(package)

    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(project, "src", "main", "assets")
    apk = os.path.join(build, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                    "-M", manifest, *res_args, "-A", assets, "-I", FRAMEWORK_RES, "-J", gen, "-F", apk,
                    "--extra-packages", ":".join(packages)], check=True)

    # core reads R.styleable.ColorStateListItem_android_lStar; core declares an lStar attr of its own.
    for root, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(root, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"(\n(\s*)public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                          r"\1\n\2public static int ColorStateListItem_android_lStar=\3;", text)
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)

    config_dir = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath(manifest))
        f.write("android_merged_assets=%s\n" % os.path.abspath(assets))
        f.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        f.write("android_custom_package=%s\n" % app_package)


if __name__ == "__main__":
    main()
