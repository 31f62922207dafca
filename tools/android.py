#!/usr/bin/env python3
"""Android steps of the Maven build, run in generate-sources (prepare).

prepare: copies the compiled sources (src/main/java less the two lists of files left out of the build,
plus the engine's go.Seq stand-in in stubs/engine) to target/src-main, unpacks the AARs that
copy-dependencies put in target/aars/{main,test}, puts their
classes on the compile and test class paths, mends their resources for Debian's API-29 aapt, pins the
app's ids to the hand-written R.java through a generated public.xml, and packages the resources and
assets into target/resources.ap_ with aapt, whose library R classes go to target/generated-sources/r.
"""
import os, re, shutil, subprocess, sys, zipfile

root, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "{http://schemas.android.com/apk/res/android}"
src = os.path.join(root, "src/main/java")


def listed(name):
    with open(os.path.join(root, name)) as f:
        return {l.strip() for l in f if l.strip() and not l.startswith("#")}


def copy_sources():
    out = os.path.join(target, "src-main")
    shutil.rmtree(out, ignore_errors=True)
    skip = listed("tools/decompiled-fragments.txt") | listed("tools/out-of-build.txt")
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel not in skip and not any(rel.startswith(s.rstrip("*")) for s in skip if s.endswith("/*")):
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(d, f), os.path.join(out, rel))
    engine = os.path.join(root, "stubs/engine")  # go.Seq's stand-in, compiled with the app
    for d, _, files in os.walk(engine):
        for f in files:
            if f.endswith(".java"):
                rel = os.path.relpath(os.path.join(d, f), engine)
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(d, f), os.path.join(out, rel))


def unpack(scope, classes):
    libs = []
    folder = os.path.join(target, "aars", scope)
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        dest = os.path.join(target, "aar", name[:-4])
        if not os.path.isdir(dest):
            zipfile.ZipFile(os.path.join(folder, name)).extractall(dest)
        jars = [os.path.join(dest, "classes.jar")] + [os.path.join(dest, "libs", j) for j in
                                                       sorted(os.listdir(os.path.join(dest, "libs")))] \
            if os.path.isdir(os.path.join(dest, "libs")) else [os.path.join(dest, "classes.jar")]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith("/"):
                        continue
                    path = os.path.join(classes, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(entry)
                    if entry.startswith("META-INF/services/") and os.path.exists(path):
                        with open(path, "rb") as f:
                            old = f.read()
                        if data not in old:
                            data = old.rstrip(b"\n") + b"\n" + data
                    with open(path, "wb") as f:
                        f.write(data)
        libs.append(dest)
    return libs


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:(\w+/[\w.]+): ", out))


def mend_res(lib, known):
    """Copies an AAR's res/ into target/aar-res, leaving out what an API-29 aapt can't read."""
    res = os.path.join(lib, "res")
    out = os.path.join(target, "aar-res", os.path.basename(lib))
    if not os.path.isdir(res):
        return None
    shutil.rmtree(out, ignore_errors=True)
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) > 29:
            continue
        for f in os.listdir(os.path.join(res, folder)):
            with open(os.path.join(res, folder, f), "rb") as fh:
                data = fh.read()
            if f.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<overlayable.*?</overlayable>", "", text, flags=re.S)
                text = re.sub(r"<macro[^>]*>.*?</macro>", "", text, flags=re.S)
                text = re.sub(r"<item name=\"android:(\w+)\"[^>]*>[^<]*</item>",
                              lambda m: m.group(0) if "attr/" + m.group(1) in known else "", text)
                text = re.sub(r"<attr name=\"android:(\w+)\"[^>]*/>",
                              lambda m: m.group(0) if "attr/" + m.group(1) in known else "", text)
                text = re.sub(r"\s+android:(\w+)=\"[^\"]*\"",
                              lambda m: m.group(0) if "attr/" + m.group(1) in known else "", text)
                text = re.sub(r"\?android:attr/(\w+)",
                              lambda m: m.group(0) if "attr/" + m.group(1) in known else "@null", text)
                text = re.sub(r"@android:(\w+)/(\w+)",
                              lambda m: m.group(0) if m.group(1) + "/" + m.group(2) in known else "@null", text)
                data = text.encode("utf-8")
            os.makedirs(os.path.join(out, folder), exist_ok=True)
            with open(os.path.join(out, folder, f), "wb") as fh:
                fh.write(data)
    return out if os.path.isdir(out) else None


def defined(res):
    """Resource names the app's res/ defines, as type/name."""
    names = set()
    for folder in os.listdir(res) if os.path.isdir(res) else []:
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(res, folder)):
            if kind == "values":
                with open(os.path.join(res, folder, f), encoding="utf-8") as fh:
                    for tag, attrs, name, rest in re.findall(r"<(\w+(?:-\w+)?)([^>]*)\sname=\"([^\"]+)\"([^>]*)", fh.read()):
                        if tag == "item":
                            tag = (re.findall(r"type=\"(\w+)\"", attrs + rest) or ["skip"])[0]
                        if tag in ("declare-styleable", "attr", "public", "skip"):
                            continue
                        names.add(("string" if tag == "string-array" else tag) + "/" + name)
                        if tag == "string-array":
                            names.add("array/" + name)
            else:
                names.add(kind + "/" + f.split(".")[0])
            if kind in ("layout",):
                with open(os.path.join(res, folder, f), encoding="utf-8") as fh:
                    names.update("id/" + n for n in re.findall(r"@\+id/(\w+)", fh.read()))
    return names


def public_xml(res):
    """Pins every resource of the hand-written R.java that res/ defines to its id."""
    have = defined(res)
    with open(os.path.join(src, "com/bratevel/app/R.java")) as f:
        text = f.read()
    rows = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            rname = name.replace("_", ".") if kind == "style" else name
            if kind + "/" + rname in have or kind + "/" + name in have:
                rows.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, rname, int(value)))
    out = os.path.join(target, "app-res")
    shutil.rmtree(out, ignore_errors=True)
    if os.path.isdir(res):
        shutil.copytree(res, out)
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values/public.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(rows) + "\n</resources>\n")
    return out


def merged_manifest(test_libs):
    """The app's manifest plus the activities that test AARs declare (ui-test-manifest's ComponentActivity)."""
    with open(os.path.join(root, "src/main/AndroidManifest.xml"), encoding="utf-8") as f:
        text = f.read()
    extra = ""
    for lib in test_libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                extra += "".join(re.findall(r"<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>", f.read(), re.S))
    text = text.replace("</application>", extra + "\n    </application>", 1)
    out = os.path.join(target, "AndroidManifest.xml")
    with open(out, "w", encoding="utf-8") as f:
        f.write(text)
    return out


def packages(libs):
    names = []
    for lib in libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if os.path.exists(path) and os.path.isdir(os.path.join(lib, "res")):
            with open(path, encoding="utf-8") as f:
                m = re.search(r"package=\"([^\"]+)\"", f.read())
            if m:
                names.append(m.group(1))
    return names


def prepare():
    copy_sources()
    main_libs = unpack("main", os.path.join(target, "classes"))
    test_libs = unpack("test", os.path.join(target, "test-classes"))
    known = framework_names()
    libs = main_libs + test_libs
    res_dirs = [d for d in (mend_res(lib, known) for lib in libs) if d]
    app_res = os.path.join(root, "src/main/res")
    gen = os.path.join(target, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-M", merged_manifest(test_libs), "-I", FRAMEWORK,
           "-S", public_xml(app_res), "--auto-add-overlay", "--no-version-vectors",
           "-m", "-J", gen, "-F", os.path.join(target, "resources.ap_"),
           "--extra-packages", ":".join(packages(libs))]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(root, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    if os.path.exists(os.path.join(gen, "com/bratevel/app/R.java")):
        os.remove(os.path.join(gen, "com/bratevel/app/R.java"))
    config = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(target, "resources.ap_")))


if __name__ == "__main__":
    prepare()
