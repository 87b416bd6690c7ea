#!/usr/bin/env python3
"""Android build step for Maven (no Gradle, no Android SDK here).

Unpacks the AARs that maven-dependency-plugin copied (target/aars/main, target/aars/all) onto the
class paths, and runs Debian's aapt over src/main/res and the AARs' res: it writes the resource
table that Robolectric reads (target/android/resources.ap_, assets inside), the R classes of the
library packages (target/generated-sources/r) and the merged manifest. The app's own R.java is the
first commit's: aapt's ids for it are compared with it, res/values/public.xml pins them.
"""
import os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
main_dir, all_dir = os.path.join(target, 'aars', 'main'), os.path.join(target, 'aars', 'all')
android = os.path.join(target, 'android')
gen = os.path.join(target, 'generated-sources', 'r')
stamp = os.path.join(android, 'stamp')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def newest(*paths):
    t = 0.0
    for p in paths:
        if os.path.isfile(p):
            t = max(t, os.path.getmtime(p))
        for root, _, files in os.walk(p):
            for f in files:
                t = max(t, os.path.getmtime(os.path.join(root, f)))
    return t


os.makedirs(os.path.join(target, 'tmp'), exist_ok=True)

inputs = [os.path.join(base, 'src', 'main', d) for d in ('res', 'assets')] + [all_dir, os.path.abspath(__file__)]
if os.path.exists(stamp) and os.path.exists(os.path.join(target, 'classes', 'androidx')) \
        and newest(*inputs) < os.path.getmtime(stamp) \
        and os.path.getmtime(os.path.join(base, 'src', 'main', 'AndroidManifest.xml')) < os.path.getmtime(stamp):
    sys.exit(0)

shutil.rmtree(android, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(android)
main_aars = set(os.listdir(main_dir))
packages, res_dirs, activities, services = [], [], [], {}
for name in sorted(os.listdir(all_dir)):
    out = os.path.join(target, 'classes' if name in main_aars else 'test-classes')
    with zipfile.ZipFile(os.path.join(all_dir, name)) as aar:
        for entry in aar.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(android, 'jar.tmp')
                with open(jar, 'wb') as f:
                    f.write(aar.read(entry))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(out, [n for n in j.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        manifest = aar.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        activities += re.findall(r'<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>', manifest, re.S)
        # A service declared by several libraries is merged into one, with all their meta-data
        # (camera-core's MetadataHolderService gets camera-camera2's provider this way).
        for service in re.findall(r'<service\b[^>]*/>|<service\b[^>]*[^/]>.*?</service>', manifest, re.S):
            tag = re.sub(r'\s*tools:\w+="[^"]*"', '', re.match(r'<service\b[^>]*?(?=/?>)', service).group(0))
            name = re.search(r'android:name="([^"]+)"', tag).group(1)
            services.setdefault(name, [tag]).extend(re.findall(r'<meta-data\b[^>]*/>', service))
        res = [e for e in aar.namelist() if e.startswith('res/') and not e.endswith('/')]
        if not res or name not in main_aars:
            continue
        packages.append(package)
        res_dir = os.path.join(android, 'res', name[:-4])
        for entry in res:
            folder = entry.split('/')[1]
            if re.search(r'-v(\d+)\b', folder) and int(re.search(r'-v(\d+)\b', folder).group(1)) >= 30:
                continue  # aapt's framework-res is API 29: newer qualified folders are left out
            data = aar.read(entry)
            if entry.endswith('.xml') and folder.startswith('values'):
                text = data.decode()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                data = text.encode()
            path = os.path.join(res_dir, *entry.split('/')[1:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
        res_dirs.append(res_dir)

# The manifest Robolectric reads: the app's, with the libraries' activities (ui-test-manifest's
# ComponentActivity, which createComposeRule starts) and services (CameraX finds its implementation
# through the meta-data of MetadataHolderService).
with open(os.path.join(base, 'src', 'main', 'AndroidManifest.xml')) as f:
    app_manifest = f.read()
extra = re.sub(r'\s*android:theme="[^"]*"', '', '\n'.join(activities).replace('${applicationId}', 'de.valleza.app'))
extra += ''.join(f'\n{tag}>{"".join(meta)}</service>' for tag, *meta in services.values())
# aapt's framework-res (API 29) lacks android:dataExtractionRules.
merged = app_manifest.replace('</application>', extra + '\n    </application>').replace(
    'android:dataExtractionRules="@xml/data_extraction_rules"', '')
with open(os.path.join(android, 'AndroidManifest.xml'), 'w') as f:
    f.write(merged)

app_r = os.path.join(android, 'app-r')
os.makedirs(app_r)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(android, 'AndroidManifest.xml'),
       '-S', os.path.join(base, 'src', 'main', 'res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-I', FRAMEWORK, '-F', os.path.join(android, 'resources.ap_'), '-J', app_r,
        '--extra-packages', ':'.join(packages)]
if os.path.isdir(os.path.join(base, 'src', 'main', 'assets')):
    cmd += ['-A', os.path.join(base, 'src', 'main', 'assets')]
subprocess.run(cmd, check=True)

# Library R classes go to the build; the app's own R.java stays the first commit's, checked here.
for root, _, files in os.walk(app_r):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), app_r)
        if rel == os.path.join('de', 'valleza', 'app', 'R.java'):
            continue
        os.makedirs(os.path.dirname(os.path.join(gen, rel)), exist_ok=True)
        shutil.copy(os.path.join(root, f), os.path.join(gen, rel))


def ids(path):
    text, out, kind = open(path).read(), {}, None
    for line in text.splitlines():
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m:
            out[(kind, m.group(1))] = int(m.group(2), 0)
    return out


given, made = ids(os.path.join(base, 'src', 'main', 'java', 'de', 'valleza', 'app', 'R.java')), \
    ids(os.path.join(app_r, 'de', 'valleza', 'app', 'R.java'))
wrong = [k for k, v in given.items() if made.get(k) != v]
if wrong:
    sys.exit('R.java ids differ from the resource table: ' + ', '.join(f'{k}={hex(given[k])}/{made.get(k)}' for k in wrong))
open(stamp, 'w').close()
