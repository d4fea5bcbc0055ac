#!/usr/bin/env python3
"""Unpacks the aar libraries in target/aar for javac and Robolectric, mends what Debian's aapt
rejects in their resources, and makes R for the app and every library with one aapt call."""
import glob, os, re, subprocess, sys, zipfile

TARGET = sys.argv[1] if len(sys.argv) > 1 else 'target'
CLASSES = os.path.join(TARGET, 'classes')
LIBS = os.path.join(TARGET, 'aar-res')
os.makedirs(CLASSES, exist_ok=True)


def mend(path, layout):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    fixed = re.sub(r'(<attr\b[^>]*?name="android:[^"]+")([^>]*?)\s+format="[^"]*"', r'\1\2', fixed)
    fixed = re.sub(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]+")', r'\1\2', fixed)
    if layout:
        fixed = fixed.replace('"@id/', '"@+id/')
    if fixed != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(fixed)


packages, res_dirs = [], []
for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(LIBS, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        res = os.path.join(out, 'res')
        for xml in glob.glob(os.path.join(res, '*', '*.xml')):
            mend(xml, os.path.basename(os.path.dirname(xml)).startswith('layout'))
    jar = os.path.join(out, 'classes.jar')
    if os.path.exists(jar):
        with zipfile.ZipFile(jar) as z:
            z.extractall(CLASSES)
    with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if os.path.isdir(os.path.join(out, 'res')):
        res_dirs += ['-S', os.path.join(out, 'res')]

os.makedirs(os.path.join(TARGET, 'generated-sources', 'r'), exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '-J', os.path.join(TARGET, 'generated-sources', 'r'),
                '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res'] + res_dirs +
               (['-A', 'src/main/assets'] if os.path.isdir('src/main/assets') else []) +
               ['--auto-add-overlay', '--extra-packages', ':'.join(packages),
                '-I', '/usr/share/android-framework-res/framework-res.apk',
                '-F', os.path.join(TARGET, 'resources.ap_')], check=True)
