#!/usr/bin/env python3
"""Dev-time helper (not part of the build): turns android-deps.txt (g:a:v per line) into a
flat, non-transitive <dependency> list between the LOCK markers of pom.xml.

Why: AndroidX/Material POMs (written by Gradle) declare AAR deps without <type>aar</type>
(Maven then wants a .jar that does not exist) and use strict ranges like [1.7.1] that
Maven refuses to mediate. So Maven only *collects* the graph here (dependency:tree, POMs
only); every module is pinned to the highest version seen (Gradle semantics) until a
fixpoint, also honouring the alignment constraints that AndroidX POMs list in
<dependencyManagement>; the type comes from the module's POM <packaging>."""
import os, re, shutil, subprocess, sys, tempfile
HERE = os.path.dirname(os.path.abspath(__file__)); ROOT = os.path.dirname(HERE)
M2 = os.path.expanduser('~/.m2/repository')
SKIP = {'org.jetbrains.kotlin:kotlin-stdlib', 'org.jetbrains.kotlin:kotlin-stdlib-jdk7',
        'org.jetbrains.kotlin:kotlin-stdlib-jdk8', 'org.jetbrains.kotlin:kotlin-stdlib-common'}  # pom declares kotlin-stdlib itself

def vkey(v):
    return [(0, int(x)) if x.isdigit() else (1, x) for x in re.split(r'[.\-]', v)]

def packaging(g, a, v):
    pom = os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')
    m = re.search(r'<packaging>\s*([^<\s]+)', open(pom).read()) if os.path.exists(pom) else None
    return m.group(1) if m else 'jar'

def dep(g, a, v, t, extra=''):
    return (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            + (f'<type>{t}</type>' if t != 'jar' else '') + extra + '</dependency>')

roots = [l.split('#')[0].strip().split(':') for l in open(os.path.join(ROOT, 'android-deps.txt'))]
roots = [r for r in roots if len(r) == 3]
pins = {}
work = tempfile.mkdtemp()
for it in range(40):
    dm = ''.join(dep(g, a, v, t) for (g, a), v in pins.items() for t in ('jar', 'aar'))
    deps = ''.join(dep(g, a, v, packaging(g, a, v) if os.path.exists(os.path.join(M2, *g.split('.'), a, v)) else 'aar')
                   for g, a, v in roots)
    open(os.path.join(work, 'pom.xml'), 'w').write(
        '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>lock</artifactId><version>0</version>'
        f'<dependencyManagement><dependencies>{dm}</dependencies></dependencyManagement><dependencies>{deps}</dependencies></project>')
    r = subprocess.run(['mvn', '-B', '-q', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree',
                        '-Dverbose=true', '-DoutputFile=' + os.path.join(work, 'tree.txt')],
                       cwd=work, capture_output=True, text=True)
    out = r.stdout + r.stderr
    m = re.search(r'version conflict among \[(.*?)\] ->', out)
    if m:   # strict ranges that do not intersect: pin the GA to the highest version named
        ends = [p.split(' -> ')[-1].split(':') for p in re.split(r', (?=[\w.\-]+:)', m.group(1))]
        g, a = ends[0][0], ends[0][1]
        pins[(g, a)] = max((e[3].strip('[]()').split(',')[0] for e in ends if e[:2] == [g, a]), key=vkey)
        print('pin (range)', g, a, pins[(g, a)], file=sys.stderr); continue
    m = re.search(r'No versions available for ([\w.\-]+):([\w.\-]+):\w+:\[([^\],]+)', out)
    if m:   # a strict range on a module the roots name in another version: take the roots' version of that group
        g, a = m.group(1), m.group(2)
        pins[(g, a)] = max([v for rg, ra, v in roots if rg == g] or [m.group(3)], key=vkey)
        print('pin (range)', g, a, pins[(g, a)], file=sys.stderr); continue
    if r.returncode:
        sys.exit(out)
    seen = {}
    for line in open(os.path.join(work, 'tree.txt')):
        m = re.search(r'([\w.\-]+):([\w.\-]+):(?:jar|aar|pom|bundle):([^:\s()]+)', line)
        if not m:
            continue
        vs = [m.group(3)] + re.findall(r'(?:managed from|conflict with) \[?([\w.\-]+)', line)
        seen.setdefault((m.group(1), m.group(2)), set()).update(vs)
    seen.pop(('x', 'lock'), None)
    # AndroidX POMs carry Gradle's alignment constraints in <dependencyManagement>
    # (e.g. fragment 1.8.9 -> fragment-ktx 1.8.9): apply those to modules in the graph.
    for (g, a), vs in list(seen.items()):
        v = max(vs, key=vkey)
        pom = os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')
        dm = re.search(r'<dependencyManagement>(.*?)</dependencyManagement>', open(pom).read(), re.S) if os.path.exists(pom) else None
        for g2, a2, v2 in re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*<version>\[?([^<\],]+)', dm.group(1) if dm else ''):
            if (g2, a2) in seen:
                seen[(g2, a2)].add(v2)
    best = {ga: max(vs, key=vkey) for ga, vs in seen.items()}
    if all(pins.get(ga) == v for ga, v in best.items()):
        break
    pins.update(best)
else:
    sys.exit('no fixpoint')
excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
served = lambda g, a, v: os.path.exists(os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom'))
for (g, a), v in sorted(best.items()):
    if not served(g, a, v):   # e.g. Braintree's 3-D Secure vendor SDK (private repository)
        print('not served, left out:', g, a, v, file=sys.stderr)
lines = ['    ' + dep(g, a, v, 'aar' if packaging(g, a, v) == 'aar' else 'jar', excl)
         for (g, a), v in sorted(best.items()) if f'{g}:{a}' not in SKIP and served(g, a, v)]
pom = open(os.path.join(ROOT, 'pom.xml')).read()
new = re.sub(r'(<!-- LOCK:BEGIN[^\n]*\n).*?(\s*<!-- LOCK:END)', lambda m: m.group(1) + '\n'.join(lines) + '\n    ' + m.group(2).lstrip(), pom, flags=re.S)
open(os.path.join(ROOT, 'pom.xml'), 'w').write(new)
shutil.rmtree(work)
print(f'{len(lines)} locked dependencies written to pom.xml', file=sys.stderr)
