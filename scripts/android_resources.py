#!/usr/bin/env python3
"""Build step (Maven's generate-sources): unpacks the AARs that Maven copied into target/aar,
puts their classes on the class path (target/classes, and target/test-classes for the test ones),
makes R for the app and each library with Debian's aapt, and writes the resources file and the
config that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
GEN = os.path.join(T, 'generated-sources/r')
UNPACKED = os.path.join(T, 'aar/unpacked')


def unpack(kind, classes):
    os.makedirs(classes, exist_ok=True)
    out = []
    for aar in sorted(glob.glob(os.path.join(T, 'aar', kind, '*.aar'))):
        d = os.path.join(UNPACKED, kind, os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(d)
        for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs/*.jar')):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(classes)
        out.append(d)
    return out


def inline_macros(res_dirs):
    macros = {}
    for rd in res_dirs:
        for f in glob.glob(os.path.join(rd, 'values*/*.xml')):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
                macros[name] = value.strip()
    return macros


def patch_res(rd, macros):
    for d in glob.glob(os.path.join(rd, '*')):
        if re.search(r'-v3\d$', d):
            shutil.rmtree(d)
    for f in glob.glob(os.path.join(rd, '*/*.xml')):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                     r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if '/layout' in f:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def lstar_apk():
    """A resource package that declares only android:lStar, which framework API 29 lacks."""
    d = os.path.join(T, 'lstar')
    os.makedirs(os.path.join(d, 'res/values'), exist_ok=True)
    open(os.path.join(d, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, 'res/values/values.xml'), 'w').write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x0101063a"/></resources>\n')
    apk = os.path.join(d, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
                    '-S', os.path.join(d, 'res'), '-I', FRAMEWORK, '-F', apk], check=True)
    return apk


def main():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libs = unpack('main', os.path.join(T, 'classes'))
    unpack('test', os.path.join(T, 'test-classes'))
    res_dirs = [os.path.join(d, 'res') for d in libs if os.path.isdir(os.path.join(d, 'res'))]
    macros = inline_macros(res_dirs)
    for rd in res_dirs:
        patch_res(rd, macros)
    packages = []
    for d in libs:
        rtxt = os.path.join(d, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-I', FRAMEWORK, '-I', lstar_apk(), '-S', os.path.join(ROOT, 'src/main/res')]
    for rd in res_dirs:
        cmd += ['-S', rd]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    apk = os.path.join(T, 'resources.ap_')
    cmd += ['--extra-packages', ':'.join(packages), '-J', GEN, '-F', apk]
    subprocess.run(cmd, check=True)
    cfg = os.path.join(T, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    open(cfg, 'w').write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                         % (apk, MANIFEST, 'kr.co.lanleto.companity'))


if __name__ == '__main__':
    sys.exit(main())
