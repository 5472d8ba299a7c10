/*
 * Tests LibsCleanup end to end. Each test builds a small installation tree in a JUnit temporary
 * folder and launches the class in a separate JVM, using this test's classpath and a chosen
 * working directory. It then checks the exit code, stdout, stderr and which jar files remain on
 * disk. install writes the two properties files, and write creates any file along with its parent
 * folders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs LibsCleanup in a child JVM from a temporary installation, as users start it.
 */
public class LibsCleanupTest {

    /**
     * Paths are relative to an installation root. OTHER is the same library as IO at another
     * version, so the tests can show that only the exact listed file names are removed.
     */
    static final String CORE = "server/WEB-INF/lib/micrometer-core-1.13.2.jar";
    static final String IO = "client/lib/commons-io-2.11.0.jar";
    static final String OTHER = "client/lib/commons-io-2.16.1.jar";

    record Result(int code, String out, String err) {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File write(File dir, String name, String text) throws Exception {
	File f = new File(dir, name);
	f.getParentFile().mkdirs();
	Files.writeString(f.toPath(), text);
	return f;
    }

    static Result run(File dir) throws Exception {
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
		System.getProperty("java.class.path"), "LibsCleanup").directory(dir).start();
	// Both streams are read to the end before waitFor, so the exit code is taken after the child
	// has closed its output.
	String out = new String(p.getInputStream().readAllBytes());
	String err = new String(p.getErrorStream().readAllBytes());
	return new Result(p.waitFor(), out, err);
    }

    static void assertFails(File dir, String message) throws Exception {
	Result r = run(dir);
	assertNotEquals(0, r.code());
	// The child's stderr is the assertion message, so a failed check shows what the child printed.
	assertTrue(r.err(), r.err().contains("Execution failed: " + message));
    }

    /** An installation with tools/installation.properties and version.properties. */
    File install(String installProps) throws Exception {
	File root = tmp.newFolder();
	write(root, "tools/installation.properties", installProps);
	write(root, "version.properties", "scanapp.version.major=7\nscanapp.version.minor=1\nscanapp.version.patch=4\n");
	return root;
    }

    @Test
    public void deletesListedJarsThatExist() throws Exception {
	File root = install("branding=Acme\n");
	File core = write(root, CORE, "jar"), io = write(root, IO, "jar"), other = write(root, OTHER, "jar");

	// The run starts from tools, where installation.properties lives.
	Result r = run(new File(root, "tools"));

	assertEquals(r.err(), 0, r.code());
	assertTrue(r.out(), r.out().contains("Found Acme version 7.1.4"));
	assertTrue(r.out(), r.out().contains(core.getName() + " ... DONE"));
	assertTrue(r.out(), r.out().contains(io.getName() + " ... DONE"));
	// No snakeyaml jar was created, so this listed entry must be reported as missing rather than
	// failing the run.
	assertTrue(r.out(), r.out().contains("snakeyaml-1.30.jar ... NOT FOUND"));
	assertFalse(core.exists() || io.exists());
	assertTrue(other.exists());
    }

    @Test
    public void installDirDuplicateKeysAndToolsOneLevelUp() throws Exception {
	File target = tmp.newFolder();
	File root = install("branding=Acme\ninstall.dir=" + target.getAbsolutePath() + "\n");
	// This overwrites version.properties with a branding of its own. The expected "Found Beta"
	// shows that this file's branding wins over the Acme value in installation.properties.
	write(root, "version.properties", "branding=Beta\nscanapp.version.major=8\nscanapp.version.minor=0\nscanapp.version.patch=2\n");
	File inTarget = write(target, CORE, "jar"), inRoot = write(root, CORE, "jar");
	File bin = new File(root, "bin");
	bin.mkdir();

	// Starting from bin checks that the tools folder is found one level up. The surviving inRoot
	// copy shows that install.dir, not the root, is where files get deleted.
	Result r = run(bin);

	assertEquals(r.err(), 0, r.code());
	assertTrue(r.out(), r.out().contains("Found Beta version 8.0.2"));
	assertFalse(inTarget.exists());
	assertTrue(inRoot.exists());
    }

    @Test
    public void failuresExitNonZeroWithMessage() throws Exception {
	assertFails(tmp.newFolder(), "Cannot find \"installation.properties\" file.");

	File noVersion = tmp.newFolder();
	write(noVersion, "tools/installation.properties", "branding=Acme\n");
	assertFails(new File(noVersion, "tools"), "Cannot find \"version.properties\" file.");

	// The gone folder is never created, so install.dir points at a missing path.
	File gone = new File(tmp.getRoot(), "gone");
	File missingDir = install("install.dir=" + gone.getAbsolutePath() + "\n");
	assertFails(new File(missingDir, "tools"), "Installation dir " + gone.getAbsolutePath() + " does not exist");

	// Only an unlisted jar exists here, so the run must fail and leave that jar in place.
	File nothingListed = install("branding=Acme\n");
	File other = write(nothingListed, OTHER, "jar");
	assertFails(new File(nothingListed, "tools"), "No files to delete, exiting.");
	assertTrue(other.exists());
    }
}
