/*
 * Removes a fixed set of outdated library jars from an installation tree. main merges
 * installation.properties and the version.properties in the directory above it into one map and
 * passes it to do_upgrade. do_upgrade resolves the install root, prints the detected version and
 * hands the relative jar paths to delete_files. delete_files reports missing jars, aborts if none
 * exist, and otherwise deletes each present one and reports the result. Any exception reaches
 * main, which prints it and exits with status -1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class LibsCleanup {

    static void do_upgrade(Map<String, String> props) throws IOException {
	// @formatter:off
	final String[] FILES_TO_DELETE = {"auth-service/WEB-INF/lib/bcprov-jdk15on-1.59.jar",
		"auth-service/WEB-INF/lib/snakeyaml-1.30.jar",
		"auth-service/WEB-INF/lib/spring-aop-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-beans-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-context-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-core-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-expression-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-jcl-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-web-5.3.31.jar",
		"auth-service/WEB-INF/lib/spring-webmvc-5.3.31.jar",
		"client/lib/commons-io-2.11.0.jar",
		"importd/lib/commons-io-2.11.0.jar",
		"released/lib/commons-io-2.11.0.jar",
		"released/lib/micrometer-commons-1.13.2.jar",
		"released/lib/micrometer-core-1.13.2.jar",
		"released/lib/micrometer-observation-1.13.2.jar",
		"released/lib/micrometer-registry-jmx-1.13.2.jar",
		"server/WEB-INF/lib/commons-io-2.11.0.jar",
		"server/WEB-INF/lib/micrometer-commons-1.13.2.jar",
		"server/WEB-INF/lib/micrometer-core-1.13.2.jar",
		"server/WEB-INF/lib/micrometer-observation-1.13.2.jar",
		"server/WEB-INF/lib/micrometer-registry-jmx-1.13.2.jar",
		"service-html/WEB-INF/lib/commons-io-2.11.0.jar",
		"service-html/WEB-INF/lib/micrometer-commons-1.13.2.jar",
		"service-html/WEB-INF/lib/micrometer-core-1.13.2.jar",
		"service-html/WEB-INF/lib/micrometer-observation-1.13.2.jar",
		"service-html/WEB-INF/lib/micrometer-registry-jmx-1.13.2.jar",
	};
	// @formatter:on
	String installPath = props.get("install.dir");
	// install.dir is optional; without it the root is the parent of the working directory.
	if (installPath == null) {
	    installPath = "../";
	}
	File instRoot = new File(installPath);
	// Checking the root first gives one clear message instead of every jar being reported as not
	// found.
	if (!instRoot.exists()) {
	    throw new RuntimeException(String.format("Installation dir %s does not exist", instRoot.getAbsolutePath()));
	}
	// String.format prints missing version keys as "null"; branding falls back to "application".
	System.out.println(
		String.format("Found %s version %s.%s.%s in \"%s\"",
			props.get("branding") != null ? props.get("branding") : "application",
			props.get("scanapp.version.major"), props.get("scanapp.version.minor"),
			props.get("scanapp.version.patch"), installPath));

	delete_files(props, installPath, FILES_TO_DELETE);
    }

    static void delete_files(Map<String, String> props, String installPath, String[] filenames) throws IOException {
	List<File> filesToDelete = new ArrayList<>();
	List<File> filesNotFound = new ArrayList<>();
	for (String name : filenames) {
	    // With the default root this yields "..//auth-service/...", and File collapses the doubled
	    // separator.
	    filesToDelete.add(new File(installPath + "/" + name));
	}
	// Paths are split into missing and present before any deletion, so the missing ones can be
	// reported first.
	filesNotFound = filesToDelete.stream().filter(file -> !file.exists()).collect(Collectors.toList());
	filesToDelete = filesToDelete.stream().filter(file -> file.exists()).collect(Collectors.toList());
	// If no jar exists, for example because the cleanup already ran, the missing list is printed
	// and the run aborts with exit status -1.
	if (filesToDelete.size() == 0) {
	    filesNotFound.forEach(
		    file -> System.out.println(String.format("\t%s ... NOT FOUND", file.getAbsolutePath())));
	    throw new RuntimeException("No files to delete, exiting.");
	}
	System.out.println("Deleting files...");
	filesNotFound.forEach(file -> System.out.println(String.format("\t%s ... NOT FOUND", file.getAbsolutePath())));

	filesToDelete.forEach(file -> {
	    // A failed delete is only reported, and the remaining files are still processed.
	    boolean success = file.delete();
	    if (success) {
		System.out.println(String.format("\t%s ... DONE", file.getAbsolutePath()));
	    } else {
		System.out.println(String.format("\tFailed to delete %s", file.getAbsolutePath()));
	    }
	});
    }

    static Map<String, String> loadProps(File f) throws IOException {
	Properties p = new Properties();
	try (InputStream is = new FileInputStream(f)) {
	    p.load(is);
	    // Copies each key with its string value; stringPropertyNames skips entries whose key or
	    // value is not a String.
	    return p.stringPropertyNames().stream().collect(Collectors.toMap(n -> n, n -> p.getProperty(n)));
	}
    }

    static Map<String, String> loadAllProperties() throws IOException {
	// find installation.properties
	File root = new File("installation.properties");
	// The first existing path wins: the working directory, then tools, then ../tools.
	if (!root.exists()) {
	    root = new File("tools" + "/" + "installation.properties");
	    if (!root.exists()) {
		root = new File("../tools" + "/" + "installation.properties");
	    }
	    if (!root.exists()) {
		throw new IOException("Cannot find \"installation.properties\" file.");
	    }
	}

	// from here load parent version.properties
	root = root.getParentFile();
	// For a bare "installation.properties", getParentFile returns null, and both lookups below
	// then resolve against the working directory.
	if (!(new File(root, "../version.properties").exists())) {
	    throw new RuntimeException("Cannot find \"version.properties\" file.");
	}

	Map<String, String> props = loadProps(new File(root, "installation.properties"));
	// putAll lets a key in version.properties override the same key from installation.properties.
	props.putAll(loadProps(new File(root, "../version.properties")));

	return props;
    }

    public static void main(String[] args) throws Exception {
	try {
	    Map<String, String> props = loadAllProperties();
	    do_upgrade(props);
	} catch (Exception e) {
	    // Exceptions without a message print a stack trace so that the cause stays visible.
	    if (e.getMessage() != null) {
		System.err.println("Execution failed: " + e.getMessage());
	    } else {
		System.err.println("Execution failed: ");
		e.printStackTrace();
	    }
	    System.exit(-1);
	}
    }
}
