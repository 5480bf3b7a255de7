"""Build step (Maven's generate-sources): puts the AARs that Maven copied into target/aars and
target/test-aars on the class paths, links the app's resources with theirs through Debian's aapt
into R.java and target/resources.ap_, and points Robolectric at the result."""
import pathlib, re, subprocess, zipfile

root = pathlib.Path(__file__).resolve().parent.parent
target = root / "target"
res_dirs, packages = [], ["com.brilavia.common"]
for folder, classes in (("aars", "classes"), ("test-aars", "test-classes")):
    for aar in sorted((target / folder).glob("*.aar")):
        if folder == "test-aars" and (target / "aars" / aar.name).exists():
            continue
        out = target / "unpacked" / aar.stem
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [out / "classes.jar", *sorted(out.glob("libs/*.jar"))]:
            if jar.exists():
                with zipfile.ZipFile(jar) as z:
                    z.extractall(target / classes, [n for n in z.namelist() if not n.startswith("META-INF")])
        if folder == "aars" and any((out / "res").glob("*/*")):
            res_dirs += ["-S", str(out / "res")]
            packages.append(re.search(r'package="([^"]+)"', (out / "AndroidManifest.xml").read_text())[1])

(target / "generated-sources" / "r").mkdir(parents=True, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", str(root / "src/main/AndroidManifest.xml"), "-S", str(root / "src/main/res"), *res_dirs,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", ":".join(packages),
                "-J", str(target / "generated-sources/r"), "-F", str(target / "resources.ap_")], check=True)

config = target / "test-classes/com/android/tools/test_config.properties"
config.parent.mkdir(parents=True, exist_ok=True)
config.write_text(f"android_resource_apk={target / 'resources.ap_'}\n"
                  f"android_merged_manifest={root / 'src/main/AndroidManifest.xml'}\n"
                  "android_custom_package=com.brilavia.awesome4k\n")
