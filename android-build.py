#!/usr/bin/env python3
"""The Android steps Maven can't do by itself; pom.xml runs it in generate-sources.

1. unpacks every AAR Maven copied to target/aar/ (classes into target/classes, or target/test-classes
   for test-only AARs);
2. rewrites the AARs' res/ into what Debian's aapt v1 reads;
3. merges the app manifest with the AAR manifests;
4. runs aapt over src/main/res and the AARs' res: the app's R.java, R.txt and resources.ap_;
5. writes one small R per AAR package (field names from the AAR's R.txt, values from the app's)
   into target/generated-sources/r-lib;
6. links every source file under src/main/java except the left-out list (pom property app.leftout)
   into target/generated-sources/app, the tree both compilers build;
7. writes Robolectric's test_config.properties.

Usage: android-build.py <project dir> <left-out list>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"

base = os.path.abspath(sys.argv[1])
leftout = set(p.strip() for p in sys.argv[2].split() if p.strip()) if len(sys.argv) > 2 else set()
target = os.path.join(base, "target")
work = os.path.join(target, "android")
src_main = os.path.join(base, "src", "main")


def reset(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                z.extract(name, dest)


def max_api(qualifiers):
    return max([int(q[1:]) for q in qualifiers.split("-") if re.fullmatch(r"v\d+", q)] or [0])


def rewrite_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        if max_api(folder) >= 30:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r"<macro\s+name=\"[^\"]*\">[^<]*</macro>", "", text)
                text = re.sub(r"<id\s+name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
                text = re.sub(r"<dimen\s+name=(\"[^\"]*\")>([^<]*%)</dimen>",
                              r'<item type="dimen" format="fraction" name=\1>\2</item>', text)
                text = re.sub(r"(<attr\s+name=\"android:[^\"]*\")\s+format=\"[^\"]*\"", r"\1", text)
                text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:[^\"]*\")", r"<attr \1", text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if folder.startswith("layout"):
                text = re.sub(r"\"@id/", '"@+id/', text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = text.replace("android:lStar=", "app:android_lStar=")
            if "app:android_lStar" in text and "xmlns:app=" not in text:
                text = re.sub(r"(<[A-Za-z-]+)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            open(out, "w", encoding="utf-8").write(text)


def collect_macros(res):
    macros = {}
    for folder in os.listdir(res):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(res, folder)):
                text = open(os.path.join(res, folder, name), encoding="utf-8").read()
                for m in re.finditer(r"<macro\s+name=\"([^\"]*)\">([^<]*)</macro>", text):
                    macros[m.group(1)] = m.group(2).strip()
    return macros


def manifest_parts(text, package):
    """Permissions and application children of one AAR manifest, with tools:* removed."""
    text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
    text = text.replace("${applicationId}", APP_PACKAGE)
    text = re.sub(r"\s+tools:[A-Za-z]+=\"[^\"]*\"", "", text)
    text = re.sub(r"android:name=\"\.", 'android:name="' + package + ".", text)
    perms = re.findall(r"<uses-permission[^>]*/>|<permission[^>]*/>|<queries>.*?</queries>", text, flags=re.S)
    app = re.search(r"<application[^>]*?>(.*)</application>", text, flags=re.S)
    return perms, (app.group(1) if app else "")


APP_PACKAGE = re.search(r"package=\"([^\"]+)\"", open(os.path.join(src_main, "AndroidManifest.xml")).read()).group(1)


def main():
    reset(work)
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = set(os.listdir(os.path.join(target, "aar", "main")))
    all_dir = os.path.join(target, "aar", "all")
    libs = []
    for aar in sorted(os.listdir(all_dir)):
        lib = os.path.join(work, "aar", aar[:-4])
        with zipfile.ZipFile(os.path.join(all_dir, aar)) as z:
            z.extractall(lib)
        dest = classes if aar in main_aars else test_classes
        jars = [os.path.join(lib, "classes.jar")]
        if os.path.isdir(os.path.join(lib, "libs")):
            jars += [os.path.join(lib, "libs", j) for j in sorted(os.listdir(os.path.join(lib, "libs")))]
        for jar in jars:
            if os.path.exists(jar):
                unpack_jar(jar, dest)
        if aar in main_aars:
            libs.append(lib)

    # resources of the AARs, rewritten for aapt v1
    macros = {}
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            macros.update(collect_macros(os.path.join(lib, "res")))
    res_dirs = []
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res")):
            out = os.path.join(lib, "res-aapt")
            rewrite_res(os.path.join(lib, "res"), out, macros)
            res_dirs.append(out)

    # manifest merge: the app's manifest plus every AAR's permissions and application children
    app_manifest = open(os.path.join(src_main, "AndroidManifest.xml"), encoding="utf-8").read()
    packages, perms, children = [], [], []
    for lib in libs:
        text = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r"package=\"([^\"]+)\"", text).group(1)
        packages.append((package, lib))
        p, c = manifest_parts(text, package)
        perms += [x for x in p if x not in perms and x not in app_manifest]
        if c.strip():
            children.append(c)
    merged = app_manifest.replace("${applicationId}", APP_PACKAGE)
    merged = merged.replace("<application", "\n".join(perms) + "\n    <application", 1)
    merged = merged.replace("</application>", "\n".join(children) + "\n    </application>", 1)
    manifest = os.path.join(work, "AndroidManifest.xml")
    open(manifest, "w", encoding="utf-8").write(merged)

    # aapt: the app's R and the resource package
    gen = reset(os.path.join(target, "generated-sources", "r"))
    symbols = reset(os.path.join(work, "symbols"))
    apk = os.path.join(work, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", os.path.join(src_main, "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(src_main, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets, "-0", "bin"]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", symbols, "-F", apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit("aapt failed")

    # one small R per library package (a source root of their own: only javac needs them)
    lib_gen = reset(os.path.join(target, "generated-sources", "r-lib"))
    values = {}
    for line in open(os.path.join(symbols, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        values[(rtype, name)] = (kind, value)
    for package, lib in packages:
        r_txt = os.path.join(lib, "R.txt")
        if package == APP_PACKAGE or not os.path.exists(r_txt):
            continue
        types = {}
        for line in open(r_txt):
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4:
                types.setdefault(parts[1], []).append((parts[0], parts[2]))
        body = ["package %s;\n\npublic final class R {" % package]
        for rtype, fields in sorted(types.items()):
            body.append("    public static final class %s {" % rtype)
            for kind, name in fields:
                value = values.get((rtype, name), (kind, None))[1]
                if value is None:
                    value = "{}" if kind == "int[]" else "0"
                body.append("        public static final %s %s = %s;" % (kind, name, value))
            body.append("    }")
        body.append("}\n")
        path = os.path.join(lib_gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write("\n".join(body))

    # the source tree both compilers build: src/main/java without the left-out files
    tree = reset(os.path.join(target, "generated-sources", "app"))
    java = os.path.join(src_main, "java")
    for root, _, files in os.walk(java):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), java)
            if rel not in leftout:
                os.makedirs(os.path.join(tree, os.path.dirname(rel)), exist_ok=True)
                os.symlink(os.path.join(root, name), os.path.join(tree, rel))

    # Robolectric's view of the app
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=%s\n" % (manifest, apk, assets, APP_PACKAGE))


main()
