// Runs in phase "initialize" through gmavenplus (bound: project, session, log).
// 1. Unpacks every resolved AAR (main + test scope) into target/aars/, and puts its classes.jar
//    on Maven's class paths in place of the .aar (Maven itself never adds an AAR to a class path).
// 2. Runs Debian's aapt over the app's res + every library's res: writes target/android/resources.ap_
//    (binary resource table + binary manifest) and R.java for the app package AND every library
//    package (--extra-packages), so library R classes have the ids of the packaged table.
// 3. Writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion


// ---- 0. resolve the graphs of dependencies marked with <exclusion>*:*</exclusion> ----
// androidx POMs (generated from Gradle metadata) refer to AAR-only artifacts without <type>aar</type>;
// Maven would then fail on a missing .jar. Collect their graph with Maven's own resolver (same
// session, repositories and dependencyManagement), then fetch each node as .jar, or as .aar when
// no .jar exists, and add the result to the project's resolved artifacts.

def repoSystem = session.container.lookup(RepositorySystem)
def handlerManager = session.container.lookup(ArtifactHandlerManager)
def repoSession = session.repositorySession
def toAether = { d, withExclusions ->
    def ext = (d.type == null || d.type == 'jar' || d.type == 'test-jar') ? 'jar' : d.type
    def art = new org.eclipse.aether.artifact.DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '', ext, d.version)
    def ex = withExclusions ? (d.exclusions ?: []).collect { new org.eclipse.aether.graph.Exclusion(it.groupId, it.artifactId, '*', '*') } : []
    new org.eclipse.aether.graph.Dependency(art, d.scope ?: 'compile', d.optional as boolean, ex)
}
def isMarked = { d -> d.exclusions?.any { it.groupId == '*' && it.artifactId == '*' } }
def marked = project.dependencies.findAll(isMarked)
def present = project.artifacts.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it] }
def collect = new CollectRequest()
marked.each { collect.addDependency(toAether(it, false)) }
(project.dependencyManagement?.dependencies ?: []).each { collect.addManagedDependency(toAether(it, true)) }
collect.repositories = project.remoteProjectRepositories
def root = repoSystem.collectDependencies(repoSession, collect).root
def chosen = [:]   // g:a -> [artifact, scope]
def walk
walk = { node ->
    node.children.each { c ->
        def a = c.artifact
        def key = "${a.groupId}:${a.artifactId}".toString()
        def prev = chosen[key]
        def scope = c.dependency.scope
        if (prev == null || new ComparableVersion(a.version) > new ComparableVersion(prev[0].version)) {
            chosen[key] = [a, (prev && prev[1] != 'test' && scope == 'test') ? prev[1] : scope]
        } else if (prev[1] == 'test' && scope != 'test') { prev[1] = scope }
        walk(c)
    }
}
walk(root)
def fetch = { a ->
    try { return repoSystem.resolveArtifact(repoSession, new ArtifactRequest(a, project.remoteProjectRepositories, null)).artifact }
    catch (ArtifactResolutionException e) {
        if (a.extension != 'jar') throw e
        def aar = new org.eclipse.aether.artifact.DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'aar', a.version)
        return repoSystem.resolveArtifact(repoSession, new ArtifactRequest(aar, project.remoteProjectRepositories, null)).artifact
    }
}
def hasClasses = { File f -> new ZipFile(f).withCloseable { z -> z.entries().any { it.name.endsWith('.class') } } }
def added = new LinkedHashSet(project.resolvedArtifacts)
int n = 0
// groupId:artifactId pairs never to add (pom property android.prep.exclude, comma separated)
def dropped = (project.properties.getProperty('android.prep.exclude') ?: '').split(',')*.trim().findAll { it } as Set
chosen.each { key, v ->
    if (dropped.contains(key)) return
    def p = present[key]                          // also in Maven's own graph (e.g. robolectric's)?
    if (p != null) {
        if (p.scope == 'test' && v[1] != 'test') p.scope = 'compile'   // widen if main code needs it
        if (new ComparableVersion(p.version) >= new ComparableVersion(v[0].version)) return  // highest wins
        added.remove(p)
        if (p.scope != 'test') v[1] = 'compile'
    }
    def r = fetch(v[0])
    def type = r.extension == 'aar' ? 'aar' : 'jar'
    if (type == 'jar' && !hasClasses(r.file)) return   // Kotlin-multiplatform root: metadata only
    // 'runtime' (Gradle implementation) deps go on the compile class path too: kotlinc needs their
    // types when app code touches them through the public API of another library.
    def scope = v[1] == 'runtime' ? 'compile' : v[1]
    def ma = new org.apache.maven.artifact.DefaultArtifact(r.groupId, r.artifactId, r.version, scope,
            type, r.classifier ?: null, handlerManager.getArtifactHandler(type))
    ma.file = r.file
    added << ma; n++
}
project.resolvedArtifacts = added   // Maven re-filters artifacts per mojo from resolvedArtifacts
log.info("android-prep: added ${n} artifacts from the graphs of ${marked.size()} AAR-aware dependencies")

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def androidOut = new File(target, 'android')
def rOut = new File(target, 'generated-sources/r')
[aarRoot, androidOut, rOut].each { it.mkdirs() }

def frameworkRes = System.getProperty('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
def aaptExe = System.getProperty('android.aapt', 'aapt')
if (!new File(frameworkRes).isFile()) throw new RuntimeException("missing ${frameworkRes}: apt-get install -y aapt android-framework-res")

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.isDirectory()) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { o -> o << ins } }
            }
        }
    }
}

def manifestPackage = { File f ->
    javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).documentElement.getAttribute('package')
}
def copyTree = { File from, File to ->
    java.nio.file.Files.walk(from.toPath()).forEach { p ->
        def t = to.toPath().resolve(from.toPath().relativize(p).toString())
        if (java.nio.file.Files.isDirectory(p)) java.nio.file.Files.createDirectories(t)
        else java.nio.file.Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }
}

def classpathHandler = new DefaultArtifactHandler('aar')
classpathHandler.addedToClasspath = true
classpathHandler.extension = 'aar'
classpathHandler.language = 'java'

def libs = []   // [pkg, resDir, scope]
def libJars = []
project.resolvedArtifacts.each { a ->
    if (a.type != 'aar' || a.file == null) return
    def dest = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dest, '.unpacked')
    if (!stamp.isFile() || stamp.lastModified() < a.file.lastModified()) {
        dest.deleteDir(); dest.mkdirs(); unzip(a.file, dest); stamp.text = a.file.path
    }
    def classesJar = new File(dest, 'classes.jar')
    if (classesJar.isFile()) {
        a.file = classesJar
        a.artifactHandler = classpathHandler
    }
    def extraJars = new File(dest, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    extraJars.each { j ->   // e.g. emoji2's libs/repackaged.jar
        def x = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name.replace('.jar', ''),
                a.version, a.scope, 'jar', null, handlerManager.getArtifactHandler('jar'))
        x.file = j
        libJars << x
    }
    def manifest = new File(dest, 'AndroidManifest.xml')
    def pkg = manifest.isFile() ? manifestPackage(manifest) : null
    def res = new File(dest, 'res')
    def hasRes = res.isDirectory() && res.listFiles().any { it.isDirectory() && it.list().length > 0 }
    if (pkg) libs << [pkg: pkg, res: hasRes ? res : null, scope: a.scope, id: a.toString()]
}

if (libJars) { def all = new LinkedHashSet(project.resolvedArtifacts); all.addAll(libJars); project.resolvedArtifacts = all }

// ---- aapt ----
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def appPkg = manifestPackage(manifest)
def libPkgs = libs.collect { it.pkg }.unique() - [appPkg]
def resDirs = [appRes] + libs.findAll { it.res }.collect { it.res }

// Library res written for newer platforms can name attributes that Android 10's framework-res
// does not define (android:lStar, API 31). Patch copies of such res dirs (see README).
def patchedRoot = new File(target, 'aars-res-patched')
def newerAttrs = (System.getProperty('android.aapt.dropAttrs', 'lStar')).split(',') as List
resDirs = resDirs.collect { dir ->
    if (dir == appRes) return dir
    def hits = []
    dir.eachFileRecurse { f -> if (f.name.endsWith('.xml') && (f.text.contains('<id ') || newerAttrs.any { f.text.contains("android:${it}") })) hits << f }
    if (!hits) return dir
    def copy = new File(patchedRoot, dir.parentFile.name + '/res')
    copy.deleteDir(); copy.mkdirs()
    copyTree(dir, copy)
    hits.each { f ->
        def cf = new File(copy, dir.toPath().relativize(f.toPath()).toString())
        def t = cf.text
        newerAttrs.each { attrName ->
            t = t.replaceAll(/\s*<attr name="android:${attrName}"\s*\/>/, '')          // declare-styleable refs
            t = t.replaceAll(/\s+android:${attrName}="[^"]*"/, '')                      // attribute uses
            t = t.replaceAll(/\s*<item name="android:${attrName}">[^<]*<\/item>/, '')  // style items
        }
        // aapt2-only syntax <id name="x"/> -> aapt1 <item type="id" name="x"/>
        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        cf.text = t
        log.info("patched ${cf}")
    }
    copy
}

def apk = new File(androidOut, 'resources.ap_')
def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-F', apk.path, '-J', rOut.path]
resDirs.each { cmd += ['-S', it.path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
if (libPkgs) cmd += ['--extra-packages', libPkgs.join(':')]
log.info("aapt: " + cmd.join(' '))
def proc = cmd.execute()
def sout = new StringBuffer(), serr = new StringBuffer()
proc.waitForProcessOutput(sout, serr)
if (sout) log.info(sout.toString())
if (proc.exitValue() != 0) {
    new File(androidOut, 'aapt-errors.txt').text = serr.toString()
    throw new RuntimeException("aapt failed (${proc.exitValue()}):\n" + serr.toString().readLines().take(60).join('\n'))
}
if (serr) log.debug(serr.toString())

// ---- Robolectric test_config.properties (keys read by org.robolectric DefaultManifestFactory) ----
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
def props = new Properties()
props.setProperty('android_merged_manifest', manifest.absolutePath)
props.setProperty('android_resource_apk', apk.absolutePath)
if (assets.isDirectory()) props.setProperty('android_merged_assets', assets.absolutePath)
props.setProperty('android_custom_package', appPkg)
tc.withOutputStream { props.store(it, 'generated by tools/android-prep.groovy') }
log.info("AARs: ${libs.size()}, library R packages: ${libPkgs.size()}, test config: ${tc}")

// ---- kapt input: the Kotlin sources only ----
// The Kotlin files live in src/main/java beside the committed NotificationLogDao_Impl.java, which kapt
// must not see; kapt gets a copy of the .kt files in target/kapt-sources instead. kotlin-maven-plugin
// adds the project's compile source roots to every execution's sourceDirs, so src/main/java leaves that
// list (the compile executions name it themselves).
project.compileSourceRoots.remove(new File(base, 'src/main/java').path)
def kaptSrc = new File(target, 'kapt-sources')
kaptSrc.deleteDir()
def javaSrc = new File(base, 'src/main/java')
javaSrc.eachFileRecurse { f ->
    if (!f.name.endsWith('.kt')) return
    def out = new File(kaptSrc, javaSrc.toPath().relativize(f.toPath()).toString())
    out.parentFile.mkdirs()
    java.nio.file.Files.copy(f.toPath(), out.toPath())
}
