#!/usr/bin/env python3
"""Android build steps that Maven lacks, run at generate-sources (see pom.xml):
1. each AAR that Maven copied to target/aars: its classes unpacked into target/classes, its res/
   rewritten for Debian's aapt (Android 10) into target/aar-res;
2. aapt: R for the app and every library package, and target/resources.ap_ for Robolectric;
3. the view-binding classes of the layouts that have no committed binding class;
4. Robolectric's test_config.properties.
"""
import hashlib, os, re, shutil, subprocess, zipfile, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
GEN = os.path.join(T, 'generated-sources', 'android')
R_DIR = os.path.join(T, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src', 'main', 'res')
PKG = 'com.galralia.meituhai'
ANDROID = '{http://schemas.android.com/apk/res/android}'


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r' android:attr/([\w.]+)', out))


def unpack_aars():
    """Unzips each AAR; puts its jars' classes into target/classes; returns [(package, res dir)]."""
    classes = os.path.join(T, 'classes')
    libs = []
    for name in sorted(os.listdir(os.path.join(T, 'aars'))):
        out = os.path.join(T, 'aar', name[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(os.path.join(T, 'aars', name)).extractall(out)
            jars = [os.path.join(out, 'classes.jar')]
            if os.path.isdir(os.path.join(out, 'libs')):
                jars += [os.path.join(out, 'libs', j) for j in os.listdir(os.path.join(out, 'libs'))]
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n.endswith(('.class', '.kotlin_module')) and 'module-info' not in n])
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            libs.append((package, res))
    return libs


def too_new(folder):
    return any(q.startswith('v') and q[1:].isdigit() and int(q[1:]) >= 30 for q in folder.split('-')[1:])


def rewrite_res(libs, known):
    """Copies each library's res/ under target/aar-res with what Android 10's aapt cannot read rewritten."""
    out_root = os.path.join(T, 'aar-res')
    shutil.rmtree(out_root, ignore_errors=True)
    local_attrs = set()
    dirs = []
    for package, res in libs:
        macros = {}
        for folder in os.listdir(res):
            for f in os.listdir(os.path.join(res, folder)) if folder.startswith('values') else []:
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(res, folder, f), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2)
        out = os.path.join(out_root, package)
        dirs.append(out)
        for folder in os.listdir(res):
            if too_new(folder):
                continue
            os.makedirs(os.path.join(out, folder), exist_ok=True)
            for f in os.listdir(os.path.join(res, folder)):
                src, dst = os.path.join(res, folder, f), os.path.join(out, folder, f)
                if not f.endswith('.xml'):
                    shutil.copy(src, dst)
                    continue
                text = open(src, encoding='utf-8').read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:\w+)"', r'<attr name="\1"', text)
                text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)

                def styleable_attr(m):
                    if m.group(1) in known:
                        return m.group(0)
                    local_attrs.add(m.group(1))  # keeps R.styleable.X_android_name, which library code reads
                    return '<attr name="android_%s"/>' % m.group(1)
                text = re.sub(r'<attr name="android:(\w+)"\s*/>', styleable_attr, text)
                text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else '', text)
                text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else '', text)
                open(dst, 'w', encoding='utf-8').write(text)
    os.makedirs(os.path.join(out_root, 'local', 'values'))
    with open(os.path.join(out_root, 'local', 'values', 'attrs.xml'), 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join('  <attr name="android_%s" format="string"/>\n' % a for a in sorted(local_attrs)))
    return [os.path.join(out_root, 'local')] + dirs


def run_aapt(libs, res_dirs):
    """Writes the R classes and compiles them straight into target/classes: as sources they would be
    about 100 MB for kotlinc to read."""
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', MANIFEST,
           '-I', FRAMEWORK, '-S', APP_RES]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', R_DIR, '-F', os.path.join(T, 'resources.ap_'),
            '--extra-packages', ':'.join(sorted({p for p, _ in libs}))]
    subprocess.run(cmd, check=True)
    sources = [os.path.join(d, f) for d, _, fs in os.walk(R_DIR) for f in fs]
    subprocess.run(['javac', '-nowarn', '--release', '17', '-d', os.path.join(T, 'classes')] + sources, check=True)


def camel(name):
    parts = name.split('_')
    return parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])


def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewStub'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def binding_class(layout, root, committed):
    """A binding class in the form of the committed ones; an <include> gets its layout's binding."""
    cls = ''.join(p[:1].upper() + p[1:] for p in layout.split('_')) + 'Binding'
    root_type = view_class(root.tag)
    fields = []
    for el in root.iter():
        vid = el.get(ANDROID + 'id')
        if not vid or not vid.startswith('@+id/') or el.tag in ('fragment', 'requestFocus'):
            continue
        name = vid[5:]
        if any(f[1] == name for f in fields):
            continue
        if el.tag == 'include':
            inc = el.get('layout')[len('@layout/'):]
            ftype = ''.join(p[:1].upper() + p[1:] for p in inc.split('_')) + 'Binding'
        else:
            ftype = view_class(el.tag)
        fields.append((camel(name), name, ftype, el is root, el.tag == 'include'))
    decl = ''.join('  @NonNull\n  public final %s %s;\n\n' % (t, f) for f, _, t, _, _ in fields)
    params = ''.join(', @NonNull %s %s' % (t, f) for f, _, t, _, _ in fields)
    assign = ''.join('    this.%s = %s;\n' % (f, f) for f, _, _, _, _ in fields)
    finds = ''
    for f, name, t, is_root, inc in fields:
        if is_root:
            finds += '      %s %s = (%s) rootView;\n\n' % (t, f, t)
        elif inc:
            finds += ('      id = R.id.%s;\n      View %s = ViewBindings.findChildViewById(rootView, id);\n'
                      '      if (%s == null) {\n        break missingId;\n      }\n'
                      '      %s binding_%s = %s.bind(%s);\n\n') % (name, f, f, t, f, t, f)
        else:
            finds += ('      id = R.id.%s;\n      %s %s = ViewBindings.findChildViewById(rootView, id);\n'
                      '      if (%s == null) {\n        break missingId;\n      }\n\n') % (name, t, f, f)
    args = ''.join(', ' + ('binding_' + f if inc else f) for f, _, _, _, inc in fields)
    ret = '    return new %s((%s) rootView%s);\n' % (cls, root_type, args)
    body = finds.replace('      ', '    ') + ret
    if any(not is_root for _, _, _, is_root, _ in fields):
        body = ('    int id;\n    missingId: {\n%s  %s    }\n    String missingId = rootView.getResources().getResourceName(id);\n'
                '    throw new NullPointerException("Missing required view with ID: ".concat(missingId));\n') % (finds, ret)
    return '''package %(pkg)s.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import %(pkg)s.R;

public final class %(cls)s implements ViewBinding {
  @NonNull
  private final %(root)s rootView;

%(decl)s  private %(cls)s(@NonNull %(root)s rootView%(params)s) {
    this.rootView = rootView;
%(assign)s  }

  @Override
  @NonNull
  public %(root)s getRoot() {
    return rootView;
  }

  @NonNull
  public static %(cls)s inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static %(cls)s inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.%(layout)s, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static %(cls)s bind(@NonNull View rootView) {
%(body)s  }
}
''' % dict(pkg=PKG, cls=cls, root=root_type, decl=decl, params=params, assign=assign, layout=layout,
           body=body)


def generate_bindings():
    committed = os.path.join(ROOT, 'src', 'main', 'java', *PKG.split('.'), 'databinding')
    out = os.path.join(GEN, *PKG.split('.'), 'databinding')
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(out)
    layouts = os.path.join(APP_RES, 'layout')
    for f in sorted(os.listdir(layouts)):
        layout = f[:-4]
        cls = ''.join(p[:1].upper() + p[1:] for p in layout.split('_')) + 'Binding'
        if os.path.exists(os.path.join(committed, cls + '.java')):
            continue
        root = ET.parse(os.path.join(layouts, f)).getroot()
        if root.tag == 'merge':
            continue
        open(os.path.join(out, cls + '.java'), 'w', encoding='utf-8').write(binding_class(layout, root, committed))


def test_config():
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, os.path.join(T, 'resources.ap_'), PKG))


def res_hash():
    h = hashlib.sha1()
    for top in (APP_RES, os.path.join(ROOT, 'src', 'main', 'assets'), MANIFEST):
        for d, _, fs in sorted(os.walk(top)) if os.path.isdir(top) else [('', [], [top])]:
            for f in sorted(fs):
                h.update(f.encode())
                h.update(open(os.path.join(d, f), 'rb').read())
    return h.hexdigest()


if __name__ == '__main__':
    libs = unpack_aars()
    stamp, digest = os.path.join(T, 'res.sha1'), res_hash()
    if not os.path.exists(stamp) or open(stamp).read() != digest:  # aapt and javac only when resources changed
        run_aapt(libs, rewrite_res(libs, framework_attrs()))
        open(stamp, 'w').write(digest)
    generate_bindings()
    test_config()
