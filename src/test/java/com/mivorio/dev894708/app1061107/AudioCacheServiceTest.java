/*
 * Runs AudioCacheService under Robolectric against a local HttpServer that serves a small MP3
 * body, an HTML page, and two responses the test can hold mid-way with latches. The cache service
 * only asks for its helper services, FileDownloader, AudioCacheLoader and AudioCacheSaver. run()
 * or a ServiceController takes each request from the started-services list and starts it with an
 * explicit startId. The helpers answer with local broadcasts, which the recorder collects. await()
 * takes them one at a time while idling the main looper, so work on the services' own threads can
 * finish. tearDown undoes what outlives a test: services, the static map registry, the receiver,
 * the latches and the server.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix of every action and extra name used below.
	 */
	private static final String P = "com.mivorio.dev894708.app1061107.";
	private static final String FROM_URI = P + "extra.FROM_URI";

	/**
	 * 10000 bytes set to i cast to byte, a repeating 0 to 255 run, so a byte-for-byte comparison
	 * shows the whole file arrived in order.
	 */
	private final byte[] body = new byte[10000];
	/**
	 * Counted down once the first megabyte of /slow.mp3 has been flushed, telling the test a
	 * download is under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the last 2 MB of /slow.mp3 until the test, or tearDown, releases it.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Holds /gated.mp3 before it sends any header, so that download stays in progress until the
	 * test opens the gate.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Filled by the recorder on the main looper; await() removes each broadcast it returns.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Every cache service built here, so tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Accept header of the latest /a.mp3 request, written on a server thread.
	 */
	private String acceptSeen;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// With external storage mounted, downloads land under the external storage directory, as
		// the first test checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte)i;
		}
		// Port 0 lets the system pick a free port; base is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per request, so a handler blocked on a latch does not keep the other paths from
		// answering.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/a.mp3", ex -> {
			acceptSeen = ex.getRequestHeaders().getFirst("Accept");
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/page", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// Content length 6 matches the six bytes of "<html>".
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("<html>".getBytes());
			ex.close();
		});
		// 1 MB, then waits for the test, then 2 MB more
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares 3 << 20 bytes (3,145,728): 1 << 20 sent first, 2 << 20 after the release.
			ex.sendResponseHeaders(200, 3 << 20);
			OutputStream out = ex.getResponseBody();
			try {
				out.write(new byte[1 << 20]);
				out.flush();
				slowStarted.countDown();
				// The 10-second limit lets the handler finish even if no one releases it.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(new byte[2 << 20]);
				out.close();
			} catch (IOException | InterruptedException e) {
				// the client stopped reading
			}
		});
		// answers once the test opens the gate
		server.createContext("/gated.mp3", ex -> {
			try {
				// Waits at most 10 seconds, then answers anyway.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answers now
			}
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// The nine actions the cache and downloader broadcast, all under the package prefix.
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.ERROR"}) {
			filter.addAction(P + action);
		}
		// An intent matches a filter only if the filter lists every category the intent has, so
		// this admits broadcasts that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/**
	 * LocalBroadcastManager and the map registry outlive a test, so what a test put in them is
	 * taken out.
	 */
	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		// Clears the registry entry so the next test does not start with this test's map.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Releasing both latches lets blocked handlers return before stop(0) shuts the server
		// without waiting.
		slowRelease.countDown();
		gate.countDown();
		server.stop(0);
	}

	@Test
	public void downloadsIntoTheCacheKeepsTheIndexAndDeletes() throws Exception {
		ServiceController<AudioCacheService> controller = cacheService();
		AudioCacheService service = controller.get();
		// The loader is asked for on setCurrentFile, and with no index file written yet it reports
		// ERROR.
		service.setCurrentFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.ERROR"); // no index on disk yet

		String uri = base + "/a.mp3";
		// Called directly with startId 2; the download it asks for is then run as a
		// FileDownloader.
		service.onStartCommand(download(uri), 0, 2);
		run(FileDownloader.class);
		assertEquals(uri, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(FROM_URI));
		// For this 10000-byte body, the first progress broadcast already reports all 10000 bytes.
		assertEquals(body.length, await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// The downloader asks the server for audio only.
		assertEquals("audio/*", acceptSeen);
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));

		// the index is saved once the downloads are done, and read back after a restart
		run(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		// Destroying the service and emptying the registry forces the index to come back from
		// disk. Clearing the started services makes the next run() find the loader.
		controller.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		shadowOf(app).clearStartedServices();
		service = cacheService().get();
		service.setCurrentFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED");
		// The item read back keeps its pin, its DOWNLOADED state and its file path.
		CacheItem item = service.getItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(file.getPath(), item.fileName);

		// asked again: found in the cache, and the service doesn't go to the foreground for it
		service.onStartCommand(download(uri), 0, 2);
		await("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		// No foreground notification: a hit in the cache starts no download.
		assertNull(shadowOf(service).getLastForegroundNotification());

		// OVERWRITE fetches it again over the file there
		Files.write(file.toPath(), new byte[] {1});
		service.onStartCommand(download(uri).putExtra(P + "extra.OVERWRITE", true), 0, 3);
		run(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED");
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));

		// DELETE removes the file and unpins the URI. The item itself stays, so getItem still
		// returns it.
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 4);
		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.getItem(uri).pinned);
	}

	@Test
	public void cancelledDownloadEndsWithNoFileAndTheQueueGoesOn() throws Exception {
		AudioCacheService service = cacheService().get();
		String slowUri = base + "/slow.mp3";
		String uri = base + "/a.mp3";
		// Afterwards the slow download is mid-transfer and /a.mp3 is queued behind it, with
		// startIds 1 and 2 used.
		ServiceController<FileDownloader> downloader = downloadSlowThen(service, uri);
		// one more queued behind it, cancelled before it starts
		String queuedUri = base + "/a.mp3?queued";
		// Each request to the cache service starts one FileDownloader intent. The test hands each
		// to the same downloader with the next startId, 3, 4 and 5, as the system would.
		service.onStartCommand(download(queuedUri), 0, 3);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		service.cancelDownload(queuedUri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);

		service.cancelDownload(slowUri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
		// The cancel alone does not stop the downloader while /a.mp3 still waits.
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
		// Released, the server writes the rest of /slow.mp3, which the cancelled download no
		// longer takes.
		slowRelease.countDown();

		// the next download is not reported cancelled, and the cancel intent is not taken for one
		assertEquals(uri, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
		// Stopping with startId 5, the last one given, shows that every intent was handled.
		waitUntil(() -> shadowOf(downloader.get()).getStopSelfId() == 5);
		// Both the running download and the one cancelled while queued end CANCELLED, with neither
		// the file nor its ".part" file left.
		for (String cancelled : new String[] {slowUri, queuedUri}) {
			assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(cancelled).state);
			String path = service.getFilePath(cancelled);
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".part").exists());
		}
	}

	/** A cancel ends one download: the service stays in the foreground while the next one runs. */
	@Test
	public void aCancelledDownloadIsCountedOnce() throws Exception {
		AudioCacheService service = cacheService().get();
		String slowUri = base + "/slow.mp3";
		String gatedUri = base + "/gated.mp3";
		// The slow download runs and /gated.mp3 is queued behind it.
		ServiceController<FileDownloader> downloader = downloadSlowThen(service, gatedUri);
		service.cancelDownload(slowUri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		slowRelease.countDown();

		// Once the gated download has begun, the cancel is over, yet one download still runs, so
		// the foreground must stay.
		waitUntil(() -> service.getItem(gatedUri).state == CacheItem.CacheState.DOWNLOADING);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slowUri).state);
		assertFalse(shadowOf(service).isForegroundStopped());
		// Opening the gate lets the last download finish; only then may the service leave the
		// foreground.
		gate.countDown();
		assertEquals(gatedUri, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerAndRequestWithoutExtrasEndInError() throws Exception {
		// An intent without extras is handled directly on the calling thread and must end in an
		// error with no URI.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent());
		assertNull(await("FileDownloader.broadcast.ERROR").getStringExtra(FROM_URI));

		AudioCacheService service = cacheService().get();
		String uri = base + "/page";
		// /page answers text/html, which the downloader rejects. The error names the URI and the
		// content type, and no file is kept.
		service.onStartCommand(download(uri), 0, 1);
		run(FileDownloader.class);
		Intent error = await("AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** A change made after the saver wrote the index, before its SAVED arrives, is saved by the next save. */
	@Test
	public void aChangeWhileASaveIsInFlightIsSavedAfterIt() throws Exception {
		AudioCacheService service = cacheService().get();
		// Saves go through a started AudioCacheSaver named by this intent; the FILENAME extra says
		// where the index goes.
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat");
		service.setPinned("u1", true);
		service.onStartCommand(save, 0, 1);
		// Built by hand, not through run(), so the main looper is not idled and SAVED stays
		// undelivered.
		AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// Not waitUntil: it idles the main looper, which would deliver SAVED before the change.
		for (int i = 0; i < 1000 && shadowOf(saver).getStopSelfId() != 1; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(10); // the change comes later than the save's start
		service.setPinned("u2", true);
		await("AudioCache.broadcast.SAVED");

		// ONLY_IF_CHANGED starts a saver only if something changed since the last save. One is
		// expected, because u2 was pinned after the earlier save was written.
		service.onStartCommand(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNotNull(shadowOf(app).peekNextStartedService());
		run(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		// Reads the index back from disk to show u2's pin reached the file.
		assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).get("u2").pinned);
	}

	@Test
	public void oldIndexIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
		AudioCacheService service = cacheService().get();
		service.setCurrentFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		// No current index on disk yet, so the first load reports ERROR and the map starts empty.
		await("AudioCache.broadcast.ERROR");
		File oldCopy = new File(app.getFilesDir(), "old.mp3");
		File newCopy = new File(app.getFilesDir(), "new.mp3");
		Files.write(oldCopy.toPath(), body);
		Files.write(newCopy.toPath(), body);
		// The old index holds a pinned u1 at oldCopy and a queued u2. The current map holds u1 at
		// newCopy.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("u1", oldCopy.getPath());
		old.setPinned("u1", true);
		old.setState("u2", CacheItem.CacheState.QUEUED);
		old.save(app.getFileStreamPath("Audio616562_cache.dat"));
		service.cacheMap.setPath("u1", newCopy.getPath());
		service.setPinned("u1", true);

		// The old index file exists and has not been merged yet, so a loader is asked for.
		service.loadIfMissing("Audio616562_cache.dat");
		run(AudioCacheLoader.class);
		// the current map's copy of u1 stays, the old one is deleted
		assertEquals(oldCopy.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		await("AudioCache.broadcast.LOADED");
		assertFalse(oldCopy.exists());
		assertEquals(newCopy.getPath(), service.getFilePath("u1"));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("u2").state);
		// Polls until the merged old index file has been deleted.
		waitUntil(() -> !app.getFileStreamPath("Audio616562_cache.dat").exists());
		// With the old file gone, loadIfMissing asks for no loader.
		service.loadIfMissing("Audio616562_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Builds and creates the cache service, and records it for tearDown.
	 */
	private ServiceController<AudioCacheService> cacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller;
	}

	/** Starts the slow download, and once it runs, queues the next one behind it; returns the downloader. */
	private ServiceController<FileDownloader> downloadSlowThen(AudioCacheService service, String next) throws InterruptedException {
		service.onStartCommand(download(base + "/slow.mp3"), 0, 1);
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		service.onStartCommand(download(next), 0, 2);
		return downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	private static Intent download(String uri) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri);
	}

	/**
	 * Starts the service that was asked for last, as the system would.
	 */
	private void run(Class<? extends Service> type) {
		// Fails if the next started service is not of the expected class, so an unexpected request
		// shows up here. Every service is started with startId 1.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/**
	 * Takes the first local broadcast of the action, delivering the main looper's messages while
	 * the services' threads work.
	 */
	private Intent await(String action) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			for (Intent b : broadcasts) {
				if (b.getAction().equals(P + action)) {
					broadcasts.remove(b);
					found[0] = b;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Tries up to 1000 times with 10 ms sleeps, about 10 seconds, then fails.
	 * LocalBroadcastManager delivers through the main looper, so it is idled on every try and once
	 * more after success to flush anything posted meanwhile.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
