#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), before kotlinc and javac.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and libs/*.jar
   go to target/classes (Maven puts no AAR on a class path).
2. Packages src/main/res with the libraries' resources through Debian's aapt into target/resources.ap_,
   after a pass over each library's res that rewrites the forms aapt 10 can't read. Every id that a
   project R class gives is pinned through a generated public.xml, so R.java stays the compiled R.
   The libraries' R classes go to target/aapt-r.
3. Writes com/android/tools/test_config.properties for Robolectric.
4. Assembles target/build-src: src/main/java less the files named in build/not-yet-built.txt, the
   libraries' R classes and the stand-ins of stubs/src.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RES = os.path.join(ROOT, 'src', 'main', 'res')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'de.belmeza.yellowfleetapp.activities'
# the project's own R classes: each id they give keeps its value in the packaged resources
PROJECT_R = ['de/belmeza/yellowfleetapp/activities/R.java', 'de/belmeza/lib/common/yfui/R.java',
             'de/belmeza/lib/inventory/R.java', 'de/velravik/android/mti/R.java',
             'de/belmeza/lib/common/virtual/R.java', 'de/belmeza/lib/apicache/R.java',
             'de/belmeza/app/libyfapl/R.java']


def unpack_aars():
    libs = []
    classes = os.path.join(T, 'classes')
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, 'aar', name)
        stamp = os.path.join(out, '.unpacked')
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            open(stamp, 'w').close()
        cstamp = os.path.join(classes, '.aar-' + name)
        if not os.path.exists(cstamp):
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if not n.startswith('META-INF/') or n.endswith('.kotlin_module'):
                                z.extract(n, classes)
            open(cstamp, 'w').close()
        m = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        pkg = re.search(r'package="([^"]+)"', m).group(1)
        libs.append((name, pkg, out))
    return libs


# ---- aapt 10 compatibility pass over a library's res ----------------------------------------------
def expand_macros(text, macros):
    while '@macro/' in text:
        text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
    return text


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = expand_macros(text, macros)
    text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(m):
        body = re.sub(r'<attr\s+(?:format="[^"]*"\s+)?name="(android:[^"]+)"(?:\s+format="[^"]*")?\s*/>', r'<attr name="\1"/>', m.group(0))
        body = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', body)
        return body
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    return text


def fix_library_res(name, src, dst, r_txt):
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(f, encoding='utf-8').read(), re.S):
            macros[m.group(1)] = m.group(2).strip()
    for d in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)(-|$)', d)
        if v and int(v.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            p = os.path.join(src, d, f)
            out = os.path.join(dst, d, f)
            if not f.endswith('.xml'):
                shutil.copy(p, out)
                continue
            text = open(p, encoding='utf-8').read()
            if d.startswith('values'):
                text = fix_values(text, macros)
            else:
                text = expand_macros(text, macros)
            if 'android:lStar=' in text:
                text = text.replace('android:lStar=', 'app:lStar=')
                if 'xmlns:app=' not in text:
                    text = re.sub(r'(<selector|<[a-zA-Z.]+)\s', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto" ',
                                  text, count=1)
            open(out, 'w', encoding='utf-8').write(text)
    # aapt 10 rejects forward @id references: declare every id of R.txt
    ids = []
    if os.path.exists(r_txt):
        ids = sorted({l.split()[2] for l in open(r_txt) if l.startswith('int id ')})
    os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
    with open(os.path.join(dst, 'values', 'aapt10_ids.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in ids:
            f.write('    <item type="id" name="%s"/>\n' % i)
        f.write('</resources>\n')


# ---- public.xml from the project's R classes --------------------------------------------------------
def project_ids():
    """(type, name) -> id of every id field that a project R class gives."""
    out = {}
    for rel in PROJECT_R:
        path = os.path.join(SRC, rel)
        if not os.path.exists(path):
            continue
        text = open(path, encoding='utf-8').read()
        for cm in re.finditer(r'static final class (\w+)\s*\{(.*?)\n\s*\}', text, re.S):
            rtype = cm.group(1)
            if rtype == 'styleable':
                # the attrs of a styleable keep the ids its array gives
                body = cm.group(2)
                for am in re.finditer(r'int\[\]\s+(\w+)\s*=\s*\{([^}]*)\}', body):
                    array = [int(x, 0) for x in am.group(2).replace(' ', '').split(',') if x]
                    for im in re.finditer(r'int\s+' + am.group(1) + r'_(\w+)\s*=\s*(\d+)\s*;', body):
                        value = array[int(im.group(2))]
                        if not im.group(1).startswith('android_') and value >= 0x7f000000:
                            out[('attr', im.group(1))] = value
                continue
            for fm in re.finditer(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', cm.group(2)):
                value = int(fm.group(2), 0)
                if value:
                    if out.get((rtype, fm.group(1)), value) != value:
                        sys.exit('prepare: %s/%s has two ids in the project R classes' % (rtype, fm.group(1)))
                    out[(rtype, fm.group(1))] = value
    return out


def defined_resources(res_dirs):
    """(type, R name) -> name of every resource the res folders define."""
    found = {}
    for res in res_dirs:
        for d in os.listdir(res):
            rtype = d.split('-')[0]
            for f in os.listdir(os.path.join(res, d)):
                if rtype != 'values':
                    n = os.path.splitext(f.split('.9.')[0])[0]
                    found[(rtype, n)] = n
                    if f.endswith('.xml'):
                        for m in re.finditer(r'@\+id/(\w+)', open(os.path.join(res, d, f), encoding='utf-8').read()):
                            found[('id', m.group(1))] = m.group(1)
                    continue
                text = open(os.path.join(res, d, f), encoding='utf-8').read()
                for m in re.finditer(r'<(string-array|integer-array|string|color|dimen|integer|bool|plurals|attr|style|array|fraction|drawable|item|declare-styleable)\b([^>]*)>', text):
                    attrs = m.group(2)
                    n = re.search(r'name="([^"]+)"', attrs)
                    if not n:
                        continue
                    tag = m.group(1)
                    if tag == 'item':
                        t = re.search(r'type="([^"]+)"', attrs)
                        if not t:
                            continue
                        tag = t.group(1)
                    tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                    if tag == 'declare-styleable':
                        continue
                    found[(tag, n.group(1).replace('.', '_'))] = n.group(1)
    return found


# type ids for the types that no project R class pins (0x01 stays empty: see write_public); new ids
# that a project R class gives for these types take entry indices from 0x0100 up (0x00xx: pins of the build)
TYPE_IDS = {'animator': 0x02, 'array': 0x03, 'attr': 0x04, 'bool': 0x05, 'color': 0x06, 'dimen': 0x07,
            'drawable': 0x08, 'font': 0x09, 'id': 0x0a, 'integer': 0x0b, 'interpolator': 0x0c, 'layout': 0x0d,
            'menu': 0x0e, 'mipmap': 0x0f, 'plurals': 0x10, 'raw': 0x11, 'anim': 0x12, 'string': 0x13,
            'style': 0x14, 'transition': 0x15, 'xml': 0x16, 'fraction': 0x17}


def write_public(gen_res, res_dirs):
    ids = project_ids()
    defined = defined_resources(res_dirs)
    values = os.path.join(gen_res, 'values')
    os.makedirs(values, exist_ok=True)
    seen = {}
    with open(os.path.join(values, 'ids.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (rtype, name) in sorted(ids):
            if rtype == 'id':
                f.write('    <item type="id" name="%s"/>\n' % name)
        f.write('</resources>\n')
    pinned = {k: v for k, v in ids.items() if k[0] == 'id' or k in defined}
    # aapt 10 wants attr as the first type unless every type has a pinned id and none takes 0x01:
    # the attrs keep the ids the project gives (type 0x04), so each other type gets one pin
    type_ids = {rtype: (value >> 16) & 0xff for (rtype, _), value in pinned.items()}
    for rtype in sorted({k[0] for k in defined}):
        if rtype in type_ids:
            continue
        tid = TYPE_IDS.get(rtype)
        while tid is None or tid in type_ids.values():
            tid = max(list(type_ids.values()) + [0x16]) + 1
        type_ids[rtype] = tid
        name = sorted(n for (r, n) in defined if r == rtype)[0]
        pinned[(rtype, name)] = 0x7f000000 | (tid << 16)
    with open(os.path.join(values, 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (rtype, name), value in sorted(pinned.items()):
            if value in seen and seen[value] != (rtype, name):
                sys.exit('prepare: id 0x%08x given to both %s and %s' % (value, seen[value], (rtype, name)))
            seen[value] = (rtype, name)
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (rtype, defined.get((rtype, name), name), value))
        f.write('</resources>\n')


def digest(paths):
    h = hashlib.sha1()
    for p in paths:
        for dirpath, _, files in sorted(os.walk(p)) if os.path.isdir(p) else [(os.path.dirname(p), None, [os.path.basename(p)])]:
            for f in sorted(files):
                fp = os.path.join(dirpath, f)
                st = os.stat(fp)
                h.update(('%s %d %d\n' % (fp, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


def package_resources(libs):
    gen_java = os.path.join(T, 'aapt-r')
    apk = os.path.join(T, 'resources.ap_')
    stamp = os.path.join(T, 'aapt.stamp')
    inputs = [RES, MANIFEST] + [os.path.join(SRC, r) for r in PROJECT_R if os.path.exists(os.path.join(SRC, r))] \
        + [os.path.join(T, 'aars'), os.path.abspath(__file__)]
    key = digest(inputs)
    if os.path.exists(stamp) and open(stamp).read() == key and os.path.exists(apk):
        return
    lib_res_root = os.path.join(T, 'lib-res')
    shutil.rmtree(lib_res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for name, pkg, out in libs:
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            dst = os.path.join(lib_res_root, name)
            fix_library_res(name, os.path.join(out, 'res'), dst, os.path.join(out, 'R.txt'))
            res_dirs.append(dst)
        if os.path.exists(os.path.join(out, 'R.txt')) and os.path.getsize(os.path.join(out, 'R.txt')) and pkg not in packages:
            packages.append(pkg)
    gen_res = os.path.join(T, 'gen-res')
    shutil.rmtree(gen_res, ignore_errors=True)
    write_public(gen_res, ([RES] if os.path.isdir(RES) else []) + res_dirs)
    aapt_java = os.path.join(T, 'aapt-java')
    shutil.rmtree(aapt_java, ignore_errors=True)
    os.makedirs(aapt_java)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', MANIFEST]
    if os.path.isdir(RES):
        cmd += ['-S', RES]
    cmd += ['-S', gen_res]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', aapt_java, '--extra-packages', ':'.join(packages), '-F', apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('prepare: aapt failed')
    # the libraries' R classes; the app's own R stays src/main/java's R.java
    shutil.rmtree(gen_java, ignore_errors=True)
    app_dir = APP_PACKAGE.replace('.', '/')
    for dirpath, _, files in os.walk(aapt_java):
        rel = os.path.relpath(dirpath, aapt_java)
        if rel == app_dir or not files:
            continue
        os.makedirs(os.path.join(gen_java, rel), exist_ok=True)
        for f in files:
            text = open(os.path.join(dirpath, f), encoding='utf-8').read()
            # android:lStar left the styleable (aapt 10 can't compile it): the library code reads it as this
            m = re.search(r'public static int ColorStateListItem_lStar\s*=\s*(\d+);', text)
            if m and 'ColorStateListItem_android_lStar' not in text:
                text = text.replace(m.group(0), m.group(0) + '\n    public static int ColorStateListItem_android_lStar=%s;' % m.group(1))
            open(os.path.join(gen_java, rel, f), 'w', encoding='utf-8').write(text)
    open(stamp, 'w').write(key)


def write_test_config():
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def assemble_sources():
    listed = os.path.join(ROOT, 'build', 'not-yet-built.txt')
    out = {l.strip() for l in open(listed) if l.strip() and not l.startswith('#')} if os.path.exists(listed) else set()
    dst = os.path.join(T, 'build-src')
    shutil.rmtree(dst, ignore_errors=True)
    for dirpath, _, files in os.walk(SRC):
        rel_dir = os.path.relpath(dirpath, SRC)
        for f in files:
            rel = os.path.normpath(os.path.join(rel_dir, f))
            if rel in out:
                continue
            os.makedirs(os.path.join(dst, rel_dir), exist_ok=True)
            os.link(os.path.join(dirpath, f), os.path.join(dst, rel))
    shutil.copytree(os.path.join(T, 'aapt-r'), dst, dirs_exist_ok=True)
    # stand-ins for outside code that no registry serves (stubs/src; stubs/README.md names them)
    stubs = os.path.join(ROOT, 'stubs', 'src')
    if os.path.isdir(stubs):
        shutil.copytree(stubs, dst, dirs_exist_ok=True, copy_function=os.link)


if __name__ == '__main__':
    libs = unpack_aars()
    package_resources(libs)
    write_test_config()
    assemble_sources()
