package cn.com.garrolix.corelib.diagnosis;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.TimerTask;

import backend.BackendServer;
import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiagnosticsTest extends AppTestCase {

	/** Runs the task that LoggingService's timer runs once a day. */
	private static void runDailyTask(LoggingService service) throws Exception {
		// Anonymous classes are named Outer$1, Outer$2 and so on in declaration order. This takes
		// the first one and passes the service as the enclosing instance its constructor expects.
		Constructor<?> task = Class.forName(LoggingService.class.getName() + "$1").getDeclaredConstructor(LoggingService.class);
		task.setAccessible(true);
		((TimerTask) task.newInstance(service)).run();
	}

	private static void crashOnAThread(String message) throws Exception {
		// An exception thrown on a new thread goes to the default uncaught-exception handler
		// instead of failing the test.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		// The uncaught handler runs on the dying thread, so after join its file is already
		// written.
		thread.join();
	}

	private int archived(File archive) {
		// list returns null while the archive folder does not exist yet, which counts as 0.
		String[] names = archive.list();
		return names == null ? 0 : names.length;
	}

	private boolean uploaded(String text) {
		for (BackendServer.Received log : server.logs()) {
			// Both the text and the sender must match, so the upload must have been made as the
			// signed-in user.
			if (log.body.getString("content").contains(text) && "zhangsan".equals(log.user)) return true;
		}
		return false;
	}

	@Test
	public void exceptionsAreLoggedUploadedArchivedAndOldLogsDeleted() throws Exception {
		signIn("demo", "zhangsan");
		Logger.getInstance(app).setLogFileDirPath(FileUtils.getCacheDir(app));
		File folder = new File(Logger.getInstance(app).getLogFileDirPath());
		File archive = new File(folder, "log");
		File stale = new File(folder, "crash-stale.log");
		try (FileOutputStream out = new FileOutputStream(stale)) {
			out.write("stale crash".getBytes("UTF-8"));
		}
		// The file is dated 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms in the past, so the daily
		// task sees it as old and the test expects it gone after upload.
		stale.setLastModified(System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);

		CrashHandler.reportException(new IllegalArgumentException("caught first"));
		// A null report is passed too; the count below shows what it leaves in the folder.
		CrashHandler.reportException(null);
		crashOnAThread("uncaught second");
		assertEquals(3, folder.list().length);

		// The test takes the intent that the first report started, so the service runs as the app
		// itself starts it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LoggingService.class.getName(), started.getComponent().getClassName());
		LoggingService service = Robolectric.buildService(LoggingService.class, started).create().get();
		runDailyTask(service);
		CrashHandler.reportException(new IllegalArgumentException("caught third"));
		// The upload and archiving work finishes off the main thread, so the test polls until it
		// does.
		waitFor(() -> archived(archive) == 2);
		assertFalse(stale.exists());
		assertTrue(uploaded("caught first") && uploaded("uncaught second") && uploaded("stale crash"));

		crashOnAThread("uncaught fourth");
		runDailyTask(service);
		waitFor(() -> archived(archive) == 4);
		assertTrue(uploaded("caught third") && uploaded("uncaught fourth"));
		// Five uploads means first, second, stale, third and fourth each went up exactly once, so
		// the second daily run did not send anything again.
		assertEquals(5, server.logs().size());
	}
}
