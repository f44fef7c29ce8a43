/*
 * JUnit rule that copies the stubs/server tree into a temporary directory, serves it with Python's
 * http.server on loopback, and points the app's list-server preference and updater polling address
 * at it. Code under test then fetches files that the test can read and rewrite. before must run
 * first, since read, write and runStartedServices resolve against its root; after stops the server
 * and deletes the copy. runStartedServices keeps a count of handled started-service intents that
 * persists across its calls.
 */
package com.pelvitec.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.client.core.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list and update servers for a test: a copy of stubs/server, which the test may change,
 * served by Python's http.server on 127.0.0.1 at a port the system picks, with the app's server
 * settings pointed at it. Also runs the services the code starts, as the host would.
 */
public class StandInServer extends ExternalResource {
	/**
	 * Temporary copy of the stubs: the server serves it, and read and write resolve their paths
	 * against it.
	 */
	private Path root;
	private Process process;
	/**
	 * Index of the next recorded service start to handle; it only grows, so each start is handled
	 * at most once per rule instance.
	 */
	private int servicesRun;

	@Override
	protected void before() throws Throwable {
		root = Files.createTempDirectory("server");
		Path stubs = Paths.get("stubs/server");
		try (Stream<Path> files = Files.walk(stubs)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file)) {
					// Directories are skipped by the check above, so each file's parent directory
					// is created here before the copy.
					Files.createDirectories(root.resolve(stubs.relativize(file)).getParent());
					Files.copy(file, root.resolve(stubs.relativize(file)));
				}
			}
		}
		// Port 0 lets the system choose a free port, and -u keeps Python's output unbuffered so
		// the startup line naming the port can be read at once; stderr goes to server.log inside
		// the served root.
		process = new ProcessBuilder("python3", "-u", "-m", "http.server", "--bind", "127.0.0.1", "0", "--directory", root.toString())
				.redirectError(root.resolve("server.log").toFile()).start();
		// readLine blocks until the first output line. A line containing "port 45123" gives group
		// 45123; if no match is found, group throws.
		Matcher port = Pattern.compile("port (\\d+)").matcher(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
		port.find();
		String base = "http://127.0.0.1:" + port.group(1) + "/";
		Prefs.putString(EasyListSyncService.KEY_SERVER_URL, base);
		RuntimeEnvironment.getApplication().getSharedPreferences("oc.config.updater", 0).edit()
				.putString("polling_uri", base + "upgrade/version.properties").commit();
	}

	@Override
	protected void after() {
		// waitFor runs inside the try so the process has exited before its served files are
		// deleted.
		process.destroy();
		try (Stream<Path> files = Files.walk(root)) {
			process.waitFor();
			// Reverse path order puts children before their parents, so each directory is already
			// empty when its delete runs.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Paths are relative to the copied root, such as upgrade/version.properties.
	 */
	public String read(String path) throws IOException {
		return new String(Files.readAllBytes(root.resolve(path)), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces the whole file, so the next request the server answers returns the new text.
	 */
	public void write(String path, String text) throws IOException {
		Files.write(root.resolve(path), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Hands each service start of the given classes recorded since the last call to a new
	 * instance, and waits for its worker; repeats for the starts those make.
	 */
	@SafeVarargs
	public final void runStartedServices(Class<? extends Service>... serviceClasses) {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> started;
		// The started list is fetched again on every pass, so starts made by the services run here
		// are handled in the same call.
		while (servicesRun < (started = shadowOf(app).getAllStartedServices()).size()) {
			Intent intent = started.get(servicesRun++);
			for (Class<? extends Service> serviceClass : serviceClasses) {
				// Starts with no component, or for classes not passed in, still count as handled
				// and are never revisited.
				if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(serviceClass.getName())) {
					continue;
				}
				// The count has already been incremented, so it doubles as the start id: the first
				// handled start gets id 1.
				ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, servicesRun);
				// The service's mServiceLooper field is read by reflection and idled, so its
				// queued work finishes before the service is destroyed.
				shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
				controller.destroy();
			}
		}
	}
}
