#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources), run from the project root.

- unzips each AAR that maven-dependency-plugin copied and takes its classes.jar (and libs/*.jar) into target/classes, and the test AARs' into
  target/test-classes;
- copies each AAR's res/ with the rewrites Debian's aapt (v1) needs, and the app's res/ with a public.xml
  that keeps the ids of the committed R.java;
- links them with aapt into target/resources.apk, writing an R class for every library package;
- writes com/android/tools/test_config.properties so that Robolectric finds the manifest and the apk.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, 'target')
APP_PACKAGE = 'com.example.ts2631_androidapp'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
APP_R = os.path.join(ROOT, 'src/main/java', *APP_PACKAGE.split('.'), 'R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar_files, aar_root):
    """Each AAR that maven-dependency-plugin copied is unzipped into a folder of its own."""
    for path in sorted(glob.glob(os.path.join(aar_files, '*.aar'))):
        dest = os.path.join(aar_root, os.path.basename(path)[:-4])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(path) as z:
                z.extractall(dest)


def take_classes(aar_root, dest):
    os.makedirs(dest, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(aar_root, '*'))):
        for jar in [os.path.join(aar, 'classes.jar')] + glob.glob(os.path.join(aar, 'libs', '*.jar')):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])


def resolve_macros(text, macros):
    for _ in range(5):
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    return text


def fix_styleables(text):
    def fix(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]*)"', a.group(0)).group(1)
            if not name.startswith('android:'):
                return a.group(0)
            if name in seen:
                return ''
            seen.add(name)
            if name == 'android:lStar':
                return '<attr format="float" name="android_lStar"/>'
            return re.sub(r'\s+format="[^"]*"', '', a.group(0))
        return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?>[\s\S]*?</attr>', attr, m.group(0))
    return re.sub(r'<declare-styleable[\s\S]*?</declare-styleable>', fix, text)


def copy_res(src, dst, macros):
    for folder in sorted(os.listdir(src)):
        if re.search(r'-v(\d+)', folder) and int(re.search(r'-v(\d+)', folder).group(1)) >= 31:
            continue
        for path in glob.glob(os.path.join(src, folder, '*')):
            out = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith('.xml'):
                shutil.copy(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = re.sub(r'<macro name="[^"]*">[\s\S]*?</macro>\s*', '', text)
                text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]*)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                text = fix_styleables(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(resolve_macros(text, macros))


def macros_of(res):
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]*)">([\s\S]*?)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value.strip()
    return macros


def r_fields():
    """(type, name) -> id of the committed R.java."""
    fields, kind = {}, None
    for line in open(APP_R, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m and kind:
            fields[(kind, m.group(1))] = m.group(2)
    return fields


def app_defined(res):
    """(type, R name) of each resource that the app's res defines."""
    found = set()
    for folder in os.listdir(res):
        kind = folder.split('-')[0]
        for path in glob.glob(os.path.join(res, folder, '*')):
            if kind != 'values':
                found.add((kind, os.path.splitext(os.path.basename(path).split('.9.')[0])[0]))
                continue
            for tag, attrs in re.findall(r'<(\w[\w-]*)\s+([^>]*name="[^"]*"[^>]*)>', open(path, encoding='utf-8').read()):
                name = re.search(r'\bname="([^"]*)"', attrs).group(1)
                typ = re.search(r'\btype="([^"]*)"', attrs)
                t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                if tag == 'item' and typ:
                    t = typ.group(1)
                found.add((t, name.replace('.', '_')))
    return found


def app_res_with_public(dst):
    shutil.copytree(APP_RES, dst)
    for path in glob.glob(os.path.join(dst, '*', '*.xml')):
        if not os.path.basename(os.path.dirname(path)).startswith('values'):
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(text.replace('"@id/', '"@+id/'))
    fields, defined = r_fields(), app_defined(dst)
    names = {}
    for path in glob.glob(os.path.join(dst, 'values*', '*.xml')):
        for n in re.findall(r'<style\s+name="([^"]*)"', open(path, encoding='utf-8').read()):
            names[('style', n.replace('.', '_'))] = n
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), rid in sorted(fields.items(), key=lambda f: f[1]):
        if kind == 'id':
            lines.append(f'  <item type="id" name="{name}"/>')
        elif (kind, name) not in defined:
            continue
        lines.append(f'  <public type="{kind}" name="{names.get((kind, name), name)}" id="{rid}"/>')
    lines.append('</resources>')
    os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
    open(os.path.join(dst, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    unpack(os.path.join(T, 'aars'), os.path.join(T, 'aars', 'unpacked'))
    unpack(os.path.join(T, 'test-aars'), os.path.join(T, 'test-aars', 'unpacked'))
    take_classes(os.path.join(T, 'aars', 'unpacked'), os.path.join(T, 'classes'))
    take_classes(os.path.join(T, 'test-aars', 'unpacked'), os.path.join(T, 'test-classes'))

    work = os.path.join(T, 'res-link')
    shutil.rmtree(work, ignore_errors=True)
    app_res_with_public(os.path.join(work, 'app'))
    args, packages = ['-S', os.path.join(work, 'app')], []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', 'unpacked', '*'))):
        res = os.path.join(aar, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dst = os.path.join(work, os.path.basename(aar))
        copy_res(res, dst, macros_of(res))
        args += ['-S', dst]
        package = re.search(r'package="([^"]+)"', open(os.path.join(aar, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
        if package not in packages:
            packages.append(package)

    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, 'resources.apk')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK, '-F', apk,
           '-m', '-J', gen, '--extra-packages', ':'.join(packages)] + args
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    # The app's own R is the committed one.
    os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write(f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
