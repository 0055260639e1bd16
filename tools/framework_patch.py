# Writes the res of a small package "android" that declares, at android-all's ids, each framework resource
# that android-all has and Debian's framework-res (API 29) lacks, for aapt's second -I (see tools/prepare.sh).
import os, re, subprocess, sys

android_all, framework, out = sys.argv[1:4]
have = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+)',
                      subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout))
values = {'attr': '<attr name="%s" format="reference|string|color|boolean|integer|float|dimension|fraction|enum|flags"/>',
          'color': '<color name="%s">#00000000</color>', 'dimen': '<dimen name="%s">0dp</dimen>',
          'string': '<string name="%s"></string>', 'integer': '<integer name="%s">0</integer>',
          'bool': '<bool name="%s">false</bool>', 'drawable': '<drawable name="%s">#00000000</drawable>',
          'id': '<item type="id" name="%s"/>'}
decl, public = [], []
for kind, form in values.items():
    javap = subprocess.run(['javap', '-constants', '-cp', android_all, 'android.R$' + kind], capture_output=True, text=True).stdout
    for name, value in re.findall(r'public static final int (\w+) = (-?\d+);', javap):
        if kind + '/' + name in have:
            continue
        decl.append(form % name)
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value) & 0xffffffff))
os.makedirs(os.path.join(out, 'res', 'values'), exist_ok=True)
with open(os.path.join(out, 'res', 'values', 'values.xml'), 'w') as f:
    f.write('<resources>\n' + '\n'.join(decl + public) + '\n</resources>\n')
with open(os.path.join(out, 'AndroidManifest.xml'), 'w') as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
