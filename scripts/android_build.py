#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and has no aapt step, so this script:
 1. unpacks each compile-scope AAR (target/aar/main) and puts its classes.jar and libs/*.jar
    classes into target/classes; test-only AARs (target/aar/all less main) go to target/test-classes;
 2. rewrites the three things in the AARs' resources that Debian's aapt (v1) rejects;
 3. makes the bundled databases in src/main/assets from their SQL text in src/main/sql;
 4. runs aapt: R for com.norvotix.turkish and for every library package with resources
    (target/generated-sources/aapt) and the resource APK Robolectric loads (target/android/resources.ap_).
Usage: android_build.py PROJECT_DIR FRAMEWORK_RES_APK
"""
import glob, os, re, shutil, sqlite3, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
unpacked = os.path.join(target, "aar-unpacked")


def unzip_jar(data_or_path, dest):
    with zipfile.ZipFile(data_or_path) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/"):
                continue
            z.extract(n, dest)


def unpack(aar, classes_dest):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    stamp = os.path.join(out, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            patch_res(res)
        open(stamp, "w").close()
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            unzip_jar(jar, classes_dest)
    return out


def patch_res(res):
    for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if "<declare-styleable" in new:
            new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def manifest_package(dir_):
    with open(os.path.join(dir_, "AndroidManifest.xml"), encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def make_databases():
    sql_dir = os.path.join(base, "src", "main", "sql")
    assets = os.path.join(base, "src", "main", "assets")
    for sql in sorted(glob.glob(os.path.join(sql_dir, "*.sql"))):
        db = os.path.join(assets, os.path.basename(sql)[:-4])
        if os.path.exists(db) and os.path.getmtime(db) >= os.path.getmtime(sql):
            continue
        os.makedirs(assets, exist_ok=True)
        if os.path.exists(db):
            os.remove(db)
        con = sqlite3.connect(db)
        with open(sql, encoding="utf-8") as f:
            con.executescript(f.read())
        con.commit()
        con.close()


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages = [], []
    for aar in main_aars:
        out = unpack(aar, classes)
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        rtxt = os.path.join(out, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = manifest_package(out)
            if pkg and pkg not in packages:
                packages.append(pkg)
    for aar in sorted(glob.glob(os.path.join(target, "aar", "all", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack(aar, test_classes)

    make_databases()

    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(target, "android"), exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(base, "src", "main", "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", framework, "-J", gen, "-F", os.path.join(target, "android", "resources.ap_")]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main()
