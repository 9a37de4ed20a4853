/*
 * Keeps a notepad's pages as numbered text files under one root directory, together with a page
 * count file, a contents file that holds each page's title (its first non-empty line) one per
 * line, and a properties file of settings. An in-memory map from 1-based page number to title
 * mirrors the contents file. The constructor starts a background task that fills this map, and
 * getContents waits on a latch until that task ends. Every file access runs under a reentrant lock
 * per index obtained from Sync, and negative indices stand for the contents, page count and backup
 * files. Saving, moving and removing pages update page files, the title map and the page count
 * together. Backup and restore pack all of these files into a gzipped, Base64 text block framed by
 * marker lines.
 */
package org.belremex.notepad_shared.storage;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Base64;
import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.SmartMap;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class PageStorage implements PageAccessor {

	private static final Log log = LogFactory.getLog(PageStorage.class);

	/**
	 * Marker lines that frame a backup. Every reader searches for both and requires BEGIN to
	 * appear no later than END.
	 */
	public static final String BEGIN_NOTEPAD_BACKUP = "-----BEGIN NOTEPAD BACKUP-----";
	public static final String END_NOTEPAD_BACKUP = "-----END NOTEPAD BACKUP-----";
	public static final String UTF_8 = "UTF-8";

	public static final String NOTEPAD_CONFIGURATION = "Simple notepad configuration";

	/**
	 * First byte of the decompressed backup stream. Readers refuse any other value with
	 * bad_backup_version.
	 */
	public static final byte NOTEPAD_VERSION_MARKER = 0;
	/**
	 * Cap on one length-prefixed blob read back from a backup: 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static final int MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024;

	// ---------- common props -----------
	public static final String PROP_RATE_COUNT = "RATE_COUNT";
	public static final String PROP_START_COUNT = "START_COUNT";
	public static final String PROP_INITIAL_VERSION = "INITIAL_VERSION";
	public static final String PROP_INSTALL_DATE = "INSTALL_DATE";
	public static final String PROP_CUR_PAGE = "CUR_PAGE";
	public static final String PROP_SELF_TEST = "PROP_SELF_TEST";
	public static final String PROP_THEME = "PROP_THEME";
	public static final String PROP_FONT_SIZE = "PROP_FONT_SIZE";

	/**
	 * Callbacks waiting for uiThreadProps. addOnUiPropsReadyHandler appends to this while the
	 * properties are still null.
	 */
	private final Collection<Runnable> onThreadPropsLoadedHandlers = new ArrayList<Runnable>();

	/**
	 * One permit, shared by readInfoFile and the background writer in setUiThreadProperty, so
	 * these two never read and write the info file at the same time.
	 */
	private final Semaphore propsSemaphore = new Semaphore(1);

	// idx = -1 for contents file
	// idx = -2 for page count file
	private final ConcurrentMap<Integer, ReentrantLock> pageLocks = new ConcurrentHashMap<Integer, ReentrantLock>();
	/**
	 * Counted down once by the constructor's background task, whatever its outcome. getContents
	 * waits on it so it never reads the title map before loading ends.
	 */
	private final CountDownLatch contentsLatch = new CountDownLatch(1);

	public static final String PAGE_FILE_PREFIX = "page_";
	public static final String PAGE_FILE_SUFFIX = ".txt";
	public static final String FILE_NOTEPAD_CONTENTS = "notepad_contents.txt";
	public static final String FILE_NOTEPAD_INFO_DAT = "notepad_info.dat";
	public static final String FILE_PAGE_COUNT = "page_count.txt";
	public static final String FILE_SELF_TEST = "self_test.txt";
	public static final String FILE_LAST_BACKUP = "last_backup.txt";
	/**
	 * Lock indices for files that are not pages. They are negative so they cannot collide with
	 * page numbers, which start at 1.
	 */
	public static final int PAGE_CONTENTS = -1;
	public static final int PAGE_PAGE_COUNT = -2;
	public static final int PAGE_LAST_BACKUP = -3;

	private final AppData appData;
	private final Sync sync;
	private final Undo undo;
	private final File filesRoot;
	final File contentsFile;
	final File infoFile;
	private final File pageCountFile;
	private final String versionName;
	private volatile Properties uiThreadProps;
	/**
	 * Title per 1-based page number. It is volatile because the constructor's background task
	 * replaces the whole map, while other methods change entries of whichever map is current.
	 */
	private volatile ConcurrentMap<Integer, String> contents = new ConcurrentHashMap<Integer, String>();
	/**
	 * Result of the write-then-read check in selfTest, recorded by init.
	 */
	private volatile boolean selfTestResult;

	@Inject
	public PageStorage(AppData appData, Sync sync, Undo undo) {
		this.appData = appData;
		this.sync = sync;
		this.undo = undo;
		this.filesRoot = appData.filesRoot;
		contentsFile = new File(filesRoot, FILE_NOTEPAD_CONTENTS);
		infoFile = new File(filesRoot, FILE_NOTEPAD_INFO_DAT);
		pageCountFile = new File(filesRoot, FILE_PAGE_COUNT);
		// Falls back to "1.0" so init never stores null, which Properties, being a Hashtable,
		// would reject.
		this.versionName = appData.appVersion == null ? "1.0" : appData.appVersion;

		// UiThreadProps owns notepad_info.dat, so no settings task is started here: these
		// properties stay null and their handlers are only queued.
		uiThreadProps = null;

		// Loading runs off the calling thread. Titles come from the contents file when it exists
		// and its line count equals the page count; otherwise they are rebuilt from the page
		// files.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					List<String> pages = null;
					try {
						if (contentsFile.exists()) {
							// Read under the contents lock so it cannot overlap a rewrite of the
							// same file.
							pages = execPageSynchronousAction(PAGE_CONTENTS, new IOCallable<List<String>>() {
								@Override
								public List<String> call() throws IOException, NonSerialAccessException {
									return loadContentsFile(contentsFile);
								}
							});
						}
						boolean contentsGenerated = false;
						// A null result covers three cases: a missing contents file, an unreadable
						// one, and one whose line count no longer matches getPageCount.
						if (pages == null) {
							pages = generateContents(); // this call will fill in
														// the page list
							contentsGenerated = true;
						}
						// Built as a fresh map and published in one assignment, so readers of the
						// field see either the old map or the complete new one, never a partly
						// filled one.
						ConcurrentMap<Integer, String> contents = new ConcurrentHashMap<Integer, String>();
						for (int i = 0; i < pages.size(); i++) {
							contents.put(i + 1, pages.get(i));
						}
						PageStorage.this.contents = contents;
						// generateContents already rewrote the contents file, but it did so from
						// the map that was current before the assignment above. Writing again
						// stores the generated titles.
						if (contentsGenerated) {
							execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
								@Override
								public void run() throws IOException, NonSerialAccessException {
									updateContentsFile();
								}
							});
						}

					} catch (IOException e) {
						log.error("Failed ro load contents file");
						// An empty map still lets getContents return one empty title per page.
						PageStorage.this.contents = new ConcurrentHashMap<Integer, String>();
					}
					return null;
				} finally {
					// Done in finally so getContents cannot block forever when loading throws an
					// unchecked exception.
					contentsLatch.countDown();
				}
			}
		}.execute();
	}

	/**
	 * Runs the file self test, then returns the settings. When the info file exists they are read
	 * from it. Otherwise a new file is written with an initial version and the install time in
	 * milliseconds since the epoch. An existing page count file without an info file makes the
	 * initial version "1.0"; otherwise versionName is stored. Returns null when the root directory
	 * is missing or the new file cannot be written.
	 */
	private Properties init() {
		try {
			selfTestResult = selfTest();
		} catch (IOException e) {
			// ignore
		}
		if (!filesRoot.exists()) {
			return null;
		}
		if (!infoFile.exists()) {
			Properties props = new Properties();
			if (pageCountFile.exists()) {
				props.put(PROP_INITIAL_VERSION, "1.0");
				props.put(PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
			} else {
				props.put(PROP_INITIAL_VERSION, versionName);
				props.put(PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
			}
			OutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(infoFile));
				props.store(out, NOTEPAD_CONFIGURATION);
				return props;
			} catch (IOException e) {
				log.error("Failed to write properties file", e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
			return null;
		} else {
			return readInfoFile();
		}
	}

	/**
	 * Gives null for every name while uiThreadProps is unset.
	 */
	public String getUiThreadProperty(String name) {
		return uiThreadProps == null ? null : uiThreadProps.getProperty(name);
	}

	public String getUiThreadProperty(String name, String def) {
		String result = getUiThreadProperty(name);
		return result != null ? result : def;
	}

	/**
	 * While uiThreadProps is null the change is not dropped. It is queued as a handler that
	 * repeats this call with the same name and value once the properties are ready.
	 */
	public void setUiThreadProperty(final String name, final String value) {
		if (uiThreadProps == null) {
			addOnUiPropsReadyHandler(new Runnable() {
				@Override
				public void run() {
					setUiThreadProperty(name, value);
				}
			});
		} else {
			uiThreadProps.setProperty(name, value);

			// The snapshot is taken on the calling thread, so the background write stores the
			// state as of this call and later changes do not reach it. The loop copies every entry
			// into the snapshot's own table, not only the defaults link.
			final Properties props = new Properties(uiThreadProps);
			for (Map.Entry<Object, Object> entry : uiThreadProps.entrySet()) {
				props.put(entry.getKey(), entry.getValue());
			}

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// If the wait is interrupted, the write is dropped. The return comes
						// before the try, so a permit that was never taken is not released.
						propsSemaphore.acquire();
					} catch (InterruptedException e1) {
						return null;
					}
					try {
						OutputStream out = null;
						try {
							out = new BufferedOutputStream(new FileOutputStream(infoFile));
							props.store(out, NOTEPAD_CONFIGURATION);
						} catch (Exception e) {
							log.error("Failed to write properties file", e);
						} finally {
							try {
								if (out != null) {
									out.close();
								}
							} catch (Exception e) {
								// ignore
							}
						}
						return null;

					} finally {
						propsSemaphore.release();
					}
				}
			}.execute();
		}
	}

	/**
	 * Runs r at once on the calling thread when the properties are loaded; otherwise r stays
	 * queued.
	 */
	public void addOnUiPropsReadyHandler(Runnable r) {
		if (uiThreadProps != null) {
			r.run();
		} else {
			onThreadPropsLoadedHandlers.add(r);
		}
	}

	/**
	 * Returns null on a read failure and when the number of lines differs from getPageCount, which
	 * sends the constructor to generateContents. Example: three lines against a page count of four
	 * gives null.
	 */
	private List<String> loadContentsFile(File contentsFile) throws NonSerialAccessException {
		List<String> pages;
		try {
			pages = loadContentsFromStream(new FileInputStream(contentsFile));
			if (pages != null && pages.size() != getPageCount()) {
				pages = null;
			}
		} catch (IOException e) {
			log.warn("Failed to read contents file", e); // non critical
			pages = null;
		}
		return pages;
	}

	/**
	 * Writes a random UUID string to self_test.txt and reads it back; the test passes only when
	 * both strings are equal. Any exception is logged and counts as a failure, so the declared
	 * IOException never leaves this method.
	 */
	private boolean selfTest() throws IOException {
		try {
			File selfTest = new File(filesRoot, FILE_SELF_TEST);
			String testOut = UUID.randomUUID().toString();
			Utils.writeFromString(selfTest, testOut);
			String testIn = Utils.readIntoString(selfTest);
			boolean res = testOut.equals(testIn);
			if (!res) {
				log.error(String.format("Self test failed: written '%s', read '%s'", testOut, testIn));
			}
			return res;
		} catch (Exception e) {
			log.error("Self test failed", e);
			return false;
		}
	}

	/**
	 * Reads one title per line as UTF-8 and closes the stream in every case. A read that fails
	 * partway returns null, while an empty stream gives an empty list.
	 */
	List<String> loadContentsFromStream(InputStream is) throws IOException {
		List<String> pages;
		pages = new ArrayList<String>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is, UTF_8));
			for (String s = in.readLine(); s != null; s = in.readLine()) {
				pages.add(s);
			}
		} catch (IOException e) {
			pages = null;
			log.warn("Failed to read contents file", e); // non critical
		} finally {
			Utils.closeQuietly(in);
		}
		return pages;
	}

	/**
	 * Rebuilds the titles by reading pages 1..getPageCount in turn, each under its own lock. Each
	 * title is the page's first non-empty line, or "" for a missing, blank or unreadable page.
	 * readLine splits the lines here, so "\r\n" counts as a single break.
	 */
	private List<String> generateContents() {
		int pageCount = getPageCount();
		List<String> contents = new ArrayList<String>();
		for (int i = 1; i <= pageCount; i++) {
			final int idx = i;
			try {
				contents.add(execPageSynchronousAction(i, new IOCallable<String>() {
					@Override
					public String call() throws IOException, NonSerialAccessException {
						File pageFile = getPageFile(idx);
						if (!pageFile.exists()) {
							return "";
						} else {
							BufferedReader lineReader = null;
							try {
								lineReader = new BufferedReader(new InputStreamReader(new FileInputStream(pageFile),
										UTF_8));
								String line = "";
								for (line = lineReader.readLine(); line != null; line = lineReader.readLine()) {
									if (line.length() != 0) {
										return line;
									}
								}
								return "";
							} catch (IOException e) {
								log.error("Failed to read page");
								return "";
							} finally {
								Utils.closeQuietly(lineReader);
							}
						}
					}
				}));
			} catch (IOException e) {
				log.error("Failed to read page " + i);
				contents.add("");
			}
		}
		try {
			execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
				@Override
				public void run() throws IOException, NonSerialAccessException {
					updateContentsFile();
				}
			});
		} catch (IOException e) {
			log.error("Failed to update contents file", e);
		}
		return contents;
	}

	/**
	 * Returns the first non-empty segment between '\n' or '\r' breaks, or "" when there is none.
	 * Example for "\r\nTitle\nBody": at p=0 the '\r' at 0 gives an empty segment, at p=1 the '\n'
	 * at 1 gives another empty one, and at p=2 the '\n' at 7 ends "Title", which is returned.
	 */
	private String getContentsLine(String pageText) {
		int p = 0;
		while (p < pageText.length()) {
			int idx1 = pageText.indexOf('\n', p);
			int idx2 = pageText.indexOf('\r', p);
			if (idx1 < 0) {
				idx1 = pageText.length();
			}
			if (idx2 < 0) {
				idx2 = pageText.length();
			}
			// Whichever break comes first ends the segment; a missing break counts as the end of
			// the text.
			int idx = Math.min(idx1, idx2);
			String cl = pageText.substring(p, idx);
			if (cl.length() > 0) {
				return cl;
			}
			p = idx + 1;
		}
		return "";
	}

	/**
	 * Rewrites the contents file with exactly getPageCount lines from the title map, using an
	 * empty line for a page without an entry, so the line count matches what loadContentsFile
	 * checks. Most callers hold the PAGE_CONTENTS lock around it. A write error stops the loop and
	 * leaves a shorter file, which the next start rejects and rebuilds.
	 */
	void updateContentsFile() throws NonSerialAccessException {
		BufferedWriter lineWriter = null;
		try {
			lineWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(contentsFile), UTF_8));
			int pageCount = getPageCount();
			for (int i = 1; i <= pageCount; i++) {
				try {
					String cl = contents.get(i);
					if (cl == null) {
						cl = "";
					}
					lineWriter.write(cl);
					lineWriter.newLine();
				} catch (IOException e) {
					log.error("Failed to write contents file", e);
					break;
				}
			}
		} catch (Exception e) {
			log.error("Failed to write contents file", e);
		} finally {
			Utils.closeQuietly(lineWriter);
		}
	}

	/**
	 * Restorers call this after writing the contents file of a replacing restore.
	 */
	void replaceContentItems(List<String> items) {
		// Cleared first so titles of pages past the end of items do not stay in the map.
		contents.clear();
		for (int i = 0; i < items.size(); i++) {
			contents.put(i + 1, items.get(i));
		}
	}

	/**
	 * Titles of pages appended from firstPageNo on. The contents file is written again by the next
	 * title change, or rebuilt at the next start, as its line count no longer matches the page count.
	 */
	void appendContentItems(int firstPageNo, List<String> items) {
		for (int i = 0; i < items.size(); i++) {
			contents.put(firstPageNo + i, items.get(i));
		}
	}

	/**
	 * Waits for the background load, then lists the titles of pages 1..getPageCount, with "" for
	 * pages that have none, plus one extra empty entry at the end. With three pages the list has
	 * four items. An interrupted wait returns an empty list.
	 */
	public List<String> getContents() {
		try {
			contentsLatch.await();
		} catch (InterruptedException e) {
			return Collections.emptyList();
		}
		int pageCount = getPageCount();
		List<String> result = new ArrayList<String>(pageCount + 1);
		for (int i = 1; i <= pageCount; i++) {
			String cl = contents.get(i);
			if (cl == null) {
				cl = "";
			}
			result.add(cl);
		}
		result.add("");
		return result;
	}

	/**
	 * The text the debug dump mails: AppData, the page count and every file under filesRoot with
	 * its size in bytes.
	 */
	public String dumpDebugInfo() {
		// listFiles gives null when filesRoot is missing or cannot be listed; then only the
		// AppData text and the page count appear.
		StringBuilder sb = new StringBuilder(appData.toString());
		sb.append("Page count: ").append(getPageCount()).append('\n');
		File[] files = filesRoot.listFiles();
		if (files != null) {
			for (File file : files) {
				sb.append(file.getName()).append(": ").append(file.length()).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * The page count file is read under PAGE_PAGE_COUNT and used when present. A missing file, or
	 * any read or parse failure, falls back to scanning file names, which also rewrites the file.
	 */
	public int getPageCount() {
		if (!pageCountFile.exists()) {
			return scanPageCount();
		} else {
			try {
				String pageCountString = execPageSynchronousAction(PAGE_PAGE_COUNT, new IOCallable<String>() {
					@Override
					public String call() throws IOException, NonSerialAccessException {
						return Utils.readIntoString(pageCountFile);
					}
				});
				return Integer.parseInt(pageCountString);
			} catch (Exception e) {
				return scanPageCount();
			}
		}
	}

	/**
	 * Takes the highest N among files named page_N.txt, so gaps do not lower the count: page_1.txt
	 * and page_3.txt give 3. Names whose middle part does not parse are skipped. When the root
	 * directory is missing it is created and 0 is returned without writing the page count file.
	 */
	private int scanPageCount() {
		int result = 0;
		if (!filesRoot.exists()) {
			if (!filesRoot.mkdirs()) {
				log.error(String.format("Failed to create directory %s", filesRoot.getAbsolutePath()));
			}
		} else {
			File[] files = filesRoot.listFiles();
			if (files != null) {
				for (File file : files) {
					String fileName = file.getName();
					if (fileName.startsWith(PAGE_FILE_PREFIX) && fileName.endsWith(PAGE_FILE_SUFFIX)) {
						String pageNoStr = extractPageNumber(fileName);
						try {
							int pageNo = Integer.parseInt(pageNoStr);
							if (pageNo > result) {
								result = pageNo;
							}
						} catch (Exception ex) {
							// ignore
						}
					}
				}
			}
			setPageCount(result);
		}
		return result;
	}

	public boolean setPageCount(final int pageCount) {
		try {
			execPageSynchronousAction(PAGE_PAGE_COUNT, new IORunnable() {
				@Override
				public void run() throws IOException, NonSerialAccessException {
					Utils.writeFromString(pageCountFile, Integer.toString(pageCount));
				}
			});
			return true;
		} catch (IOException e) {
			log.error("Failed to save page count file", e);
			return false;
		}
	}

	/**
	 * A page with no file reads as "". Read errors are logged and also give "", so callers cannot
	 * tell an empty page from a failed read.
	 */
	public String loadPageText(final int pageNo) {
		try {
			return execPageSynchronousAction(pageNo, new IOCallable<String>() {
				@Override
				public String call() throws IOException, NonSerialAccessException {
					File pageFile = getPageFile(pageNo);
					if (!pageFile.exists()) {
						return "";
					} else {
						return Utils.readIntoString(pageFile);
					}
				}
			});
		} catch (IOException e) {
			log.error("Failed to read page file for page " + pageNo, e);
			return "";
		}
	}

	/**
	 * The map is empty unless both the page file and its metadata file exist. Every result passes
	 * through SmartMap.wrap.
	 */
	public Map<String, String> loadPageMetadata(final int pageNo) {
		try {
			return execPageSynchronousAction(pageNo, new IOCallable<Map<String, String>>() {
				@Override
				public Map<String, String> call() throws IOException, NonSerialAccessException {
					File pageFile = getPageFile(pageNo);
					File metadataFile = getMetadataFile(pageNo);
					if (!pageFile.exists() || !metadataFile.exists()) {
						return SmartMap.wrap(new HashMap<String, String>());
					} else {
						Map<String, String> metadata = new HashMap<String, String>();
						Utils.readIntoMap(metadata, metadataFile);
						return SmartMap.wrap(metadata);
					}
				}
			});
		} catch (IOException e) {
			log.error("Failed to read page file metadata", e);
			return SmartMap.wrap(new HashMap<String, String>());
		}
	}

	/**
	 * Strips the prefix and suffix: "page_12.txt" gives "12". The caller checks both affixes
	 * first, so the substring bounds are valid.
	 */
	private String extractPageNumber(String fileName) {
		return fileName.substring(PAGE_FILE_PREFIX.length(), fileName.length() - PAGE_FILE_SUFFIX.length());
	}

	/**
	 * Page 12 maps to page_12.txt directly under filesRoot.
	 */
	private File getPageFile(int pageNo) {
		return new File(filesRoot, String.format("%s%d%s", PAGE_FILE_PREFIX, pageNo, PAGE_FILE_SUFFIX));
	}

	public static final String METADATA_FILE_PREFIX = "metadata_";
	public static final String METADATA_FILE_SUFFIX = ".dat";

	/**
	 * Page 12 maps to metadata_12.dat next to its page file.
	 */
	private File getMetadataFile(int pageNo) {
		return new File(filesRoot, String.format("%s%d%s", METADATA_FILE_PREFIX, pageNo, METADATA_FILE_SUFFIX));
	}

	/**
	 * Saves with no metadata and allows the contents file to be updated.
	 */
	public Boolean savePage(final int pageNo, final String pageText) {
		return savePage(pageNo, pageText, null, true);
	}

	/**
	 * The contents entry is updated first, and the contents file is rewritten only when the title
	 * actually changed, since put returns the previous title.
	 * The page's previous text goes to Undo when the text changes; metadata, when given, is
	 * written next to the page. Returns null when saving fails.
	 */
	@Override
	public Boolean savePage(final int pageNo, final String pageText, final Map<String, String> metadata,
			boolean allowModifyContentsFile) {

		log.error(String.format("Saving page %d", pageNo));
		// The title is worked out before any lock is taken, and the contents lock is released
		// before the page lock is taken.
		final String title = getContentsLine(pageText);
		try {
			if (!title.equals(contents.put(pageNo, title)) && allowModifyContentsFile) {
				execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
					@Override
					public void run() throws IOException, NonSerialAccessException {
						updateContentsFile();

					}
				});
			}
			return execPageSynchronousAction(pageNo, new IOCallable<Boolean>() {
				@Override
				public Boolean call() throws IOException, NonSerialAccessException {
					File pageFile = getPageFile(pageNo);
					// An empty previous text is not recorded in Undo.
					String previousText = Utils.readIntoString(pageFile);
					if (previousText.length() != 0 && !previousText.equals(pageText)) {
						undo.writeUndoFile(pageNo, previousText.getBytes(UTF_8));
					}
					int pageCount = getPageCount();
					// Clearing the last page, or one past it, shrinks the notepad instead of
					// writing an empty file. Example: the count is 5 and page 4 is already empty.
					// Saving page 5 as "" deletes page_5.txt and sets the count to 4. The loop
					// then finds page 4 empty, deletes it and sets the count to 3, stopping at the
					// first page that has text.
					if (pageNo >= pageCount && pageText.length() == 0) {
						// Nothing on disk to remove, so the save succeeds without any change.
						if (!pageFile.exists() && pageText.equals("")) {
							return true;
						} else {
							if (pageFile.delete()) {
								pageCount--;
								setPageCount(pageCount);
								contents.remove(pageNo);
								// A failed deletion returns false with the count already lowered
								// for the pages deleted so far.
								while (pageCount > 0 && loadPageText(pageCount).length() == 0) {
									File f = getPageFile(pageCount);
									if (f.delete()) {
										contents.remove(pageCount);
										pageCount--;
										setPageCount(pageCount);
									} else {
										log.error(String.format("Failed to delete file: %s", f.getAbsolutePath()));
										return false;
									}
								}
								// The contents lock is taken while the page lock is still held,
								// and the rewrite drops the removed titles from the file.
								execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
									@Override
									public void run() throws IOException, NonSerialAccessException {
										updateContentsFile();
									}
								});
								return true;
							} else {
								log.error(String.format("Failed to delete file: %s", pageFile.getAbsolutePath()));
								return false;
							}
						}
					} else {
						// Reached for any non-empty text, and for empty text on a page below the
						// count, which is written as an empty file.
						Utils.writeFromString(pageFile, pageText);
						if (metadata != null) {
							Utils.writeFromMap(getMetadataFile(pageNo), metadata);
						}
						// Saving page 7 with a count of 5 sets the count to 7 and leaves page 6
						// without a file, so it reads as empty.
						if (pageNo > pageCount) {
							setPageCount(pageNo);
						}
						return true;
					}
				}
			});
		} catch (Exception e) {
			// Any failure, including unchecked ones rethrown by execPageSynchronousAction, yields
			// null rather than false.
			log.error("Failed to save page " + pageNo, e);
			return null;
		}
	}

	/**
	 * Moves page from to position to and shifts the pages between them by one slot, keeping the
	 * titles in step with the files. synchronized makes this and removePage run one at a time on
	 * this instance, and every page in the range stays locked for the whole move.
	 */
	public synchronized void movePage(int from, int to) {
		if (from == to) {
			return;
		}
		if (from < to) {
			// all pages between 'from' and 'to' including are moved up
			ReentrantLock[] locks = new ReentrantLock[to - from + 1];
			for (int p = from; p <= to; p++) {
				locks[p - from] = lockPage(p);
			}
			try {
				// The moving page is parked under a random temporary name, which frees its slot
				// for the shift. Example for 2 to 4: page 2 goes to the temporary file, 3 becomes
				// 2, 4 becomes 3, and the temporary file becomes 4.
				PageFileSet movedPage = new PageFileSet(appData, from);
				PageFileSet tempFile = new PageFileSet(filesRoot);
				// Deletes any file already sitting under the temporary name before renaming onto
				// it.
				tempFile.delete();
				String tempString = contents.remove(from);
				if (movedPage.renameTo(tempFile)) {
					for (int p = from + 1; p <= to; p++) {
						PageFileSet above = new PageFileSet(appData, p - 1);
						PageFileSet below = new PageFileSet(appData, p);
						// Each rename gets a second attempt before the move is abandoned.
						if (below.renameTo(above) || below.renameTo(above)) {
							contents.put(p - 1, contents.remove(p));
						} else {
							// When a shift fails, the parked page goes into the slot just emptied,
							// p - 1, so no page file is lost, though the order is only partly
							// changed. Returning here also skips the contents file rewrite at the
							// end.
							if (tempFile.renameTo(above)) {
								contents.put(p - 1, tempString);

								log.error("Failed to rename page file but the data is recovered");
							} else {
								log.error("Failed to rename page and data is lost :-(");
							}
							return;
						}
					}
					PageFileSet targetPage = new PageFileSet(appData, to);
					if (!tempFile.renameTo(targetPage) && !tempFile.renameTo(targetPage)) {
						log.error("Failed to rename page and data is lost :-(");
					}
					contents.put(to, tempString);
				} else {
					// The first rename failed, so nothing moved on disk and the title goes back to
					// its slot.
					contents.put(from, tempString);
					return;
				}
			} finally {
				for (int p = from; p <= to; p++) {
					unlockPage(locks[p - from]);
				}
			}

		} else {
			// Mirrors the branch above, with pages to..from-1 each moving down one slot. Example
			// for 4 to 2: page 4 is parked, 3 becomes 4, 2 becomes 3, and the parked file becomes
			// 2. Locks are stored at index p - to.
			ReentrantLock[] locks = new ReentrantLock[from - to + 1];
			for (int p = from; p >= to; p--) {
				locks[p - to] = lockPage(p);
			}
			try {
				PageFileSet movedPage = new PageFileSet(appData, from);
				PageFileSet tempFile = new PageFileSet(filesRoot);
				tempFile.delete();
				String tempString = contents.remove(from);
				if (movedPage.renameTo(tempFile)) {
					for (int p = from - 1; p >= to; p--) {
						PageFileSet below = new PageFileSet(appData, p + 1);
						PageFileSet above = new PageFileSet(appData, p);
						if (above.renameTo(below) || above.renameTo(below)) {
							contents.put(p + 1, contents.remove(p));
						} else {
							if (tempFile.renameTo(below)) {
								contents.put(p + 1, tempString);

								log.error("Failed to rename page file but the data is recovered");
							} else {
								log.error("Failed to rename page and data is lost :-(");
							}
							return;
						}
					}
					PageFileSet targetPage = new PageFileSet(appData, to);
					if (!tempFile.renameTo(targetPage) && !tempFile.renameTo(targetPage)) {
						log.error("Failed to rename page and data is lost :-(");
					}
					contents.put(to, tempString);
				} else {
					contents.put(from, tempString);
					return;
				}
			} finally {
				for (int p = from; p >= to; p--) {
					unlockPage(locks[p - to]);
				}
			}
		}
		// Reached only when neither branch returned early. The contents file is rewritten from the
		// updated title map.
		try {
			execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
				@Override
				public void run() throws IOException, NonSerialAccessException {
					updateContentsFile();
				}
			});
		} catch (IOException e) {
			log.error("Failed to update contents file", e);
		}

	}

	/**
	 * Removes page by shifting every later page up one slot, then dropping the last slot and
	 * lowering the count. Example with 4 pages, removing page 2: 3 becomes 2, 4 becomes 3,
	 * page_4.txt is already gone after its rename, and the count becomes 3. Every page from page
	 * to the count stays locked throughout.
	 */
	public synchronized void removePage(int page) {
		int pageCount = getPageCount();
		ReentrantLock[] locks = new ReentrantLock[pageCount - page + 1];
		for (int p = page; p <= pageCount; p++) {
			locks[p - page] = lockPage(p);
		}
		try {
			contents.remove(page);
			for (int p = page + 1; p <= pageCount; p++) {
				PageFileSet above = new PageFileSet(appData, p - 1);
				PageFileSet below = new PageFileSet(appData, p);
				if (below.renameTo(above)) {
					contents.put(p - 1, contents.remove(p));
				} else {
					// Returning here leaves the page count unchanged and skips the contents file
					// rewrite.
					log.error("Failed to rename page file but the data is corrupted but not lost");
					return;
				}
			}
			contents.remove(pageCount);
			PageFileSet lastPage = new PageFileSet(appData, pageCount);
			// After a full shift, the last slot's file has been renamed away. The check matters
			// when page is the last page, whose file is deleted here.
			if (lastPage.exists()) {
				lastPage.delete();
			}
			setPageCount(pageCount - 1);
		} finally {
			for (int p = page; p <= pageCount; p++) {
				unlockPage(locks[p - page]);
			}
		}
		try {
			execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
				@Override
				public void run() throws IOException, NonSerialAccessException {
					updateContentsFile();

				}
			});
		} catch (IOException e) {
			log.error("Failed to update contents file", e);
		}

	}

	/**
	 * A group of files that make up one page and move together through renameTo. Each instance
	 * holds one file: page_N.txt for a page, or a random UUID name ending in .txt for a temporary
	 * slot. Files in two sets are paired by position.
	 */
	static class PageFileSet {
		final List<File> files = new ArrayList<File>();

		PageFileSet(AppData appData, int pageNo) {
			files.add(new File(appData.filesRoot, String.format("%s%d%s", PAGE_FILE_PREFIX, pageNo, PAGE_FILE_SUFFIX)));
		}

		private PageFileSet(File location) {
			String namePart = UUID.randomUUID().toString();
			files.add(new File(location, String.format("%s.txt", namePart)));
		}

		private void delete() {
			for (File file : files) {
				if (file.exists()) {
					// One retry before the failure is logged.
					if (!file.delete() && !file.delete()) {
						log.error(String.format("Failed to delete file '%s'", file.getAbsolutePath()));
					}
				}
			}
		}

		/**
		 * Renames each file onto the file at the same position in target. On the first failure,
		 * the renames already done are undone in reverse order from the stack, and false is
		 * returned; a failed undo is only logged.
		 */
		private boolean renameTo(PageFileSet target) {
			Stack<Pair<File, File>> rollbackData = new Stack<Pair<File, File>>();
			for (int idx = 0; idx < files.size(); idx++) {
				File newFile = target.files.get(idx);
				File oldFile = files.get(idx);
				if (!oldFile.renameTo(newFile)) {
					while (!rollbackData.empty()) {
						Pair<File, File> rd = rollbackData.pop();
						if (!rd.second.renameTo(rd.first)) {
							log.error("Failed to rename " + rd.second.getAbsolutePath() + " to "
									+ rd.first.getAbsolutePath() + ". Data lost!");
						}
					}
					return false;
				}
				rollbackData.push(Pair.create(oldFile, newFile));
			}
			return true;
		}

		/**
		 * Checks the first file only.
		 */
		private boolean exists() {
			return files.get(0).exists();
		}
	}

	/**
	 * Runs callable while holding the lock for pageNo and releases the lock in finally, even when
	 * callable throws. IOException passes through and runtime exceptions are rethrown as they are.
	 * Any other exception is wrapped in a RuntimeException, so callers only need to handle
	 * IOException.
	 */
	private <V> V execPageSynchronousAction(int pageNo, IOCallable<V> callable) throws IOException {
		ReentrantLock lock = lockPage(pageNo);
		try {
			return callable.call();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		} finally {
			unlockPage(lock);
		}

	}

	/**
	 * Adapts an IORunnable to the callable form with the same exception handling; the result is
	 * always null.
	 */
	private void execPageSynchronousAction(int pageNo, final IORunnable r) throws IOException {
		execPageSynchronousAction(pageNo, new IOCallable<Object>() {
			@Override
			public Object call() throws IOException {
				try {
					r.run();
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					} else {
						throw new RuntimeException(e);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Hands the lock back to Sync, which issued it through lockPage.
	 */
	private void unlockPage(ReentrantLock lock) {
		sync.unlockPage(lock);
	}

	/**
	 * The locks are Sync's, shared with BackupRestore and Undo. Every caller of one index shares
	 * a single lock. Because they are reentrant, a thread that already holds an index may lock it
	 * again from nested calls.
	 */
	private ReentrantLock lockPage(int pageNo) {
		return sync.lockPage(pageNo);
	}

	/**
	 * Only checks that the file exists. Nothing is read, so no lock is taken.
	 */
	public boolean isLastBackupAvailable() throws IOException {
		final File backupFile = new File(filesRoot, FILE_LAST_BACKUP);
		return backupFile.exists();
	}

	/**
	 * Returns "" when no backup has been saved. The read runs under PAGE_LAST_BACKUP, so it cannot
	 * overlap the write in backup.
	 */
	public String getLastBackup() throws IOException {
		final File backupFile = new File(filesRoot, FILE_LAST_BACKUP);
		if (!backupFile.exists()) {
			return "";
		}
		return execPageSynchronousAction(PAGE_LAST_BACKUP, new IOCallable<String>() {
			@Override
			public String call() throws IOException, NonSerialAccessException {
				return Utils.readIntoString(backupFile);
			}
		});
	}

	/**
	 * Builds the backup text first, under prepareBackup's own locks, then stores it in
	 * last_backup.txt and returns the same text.
	 */
	public String backup() throws IOException {
		final String backup = prepareBackup();
		final File backupFile = new File(filesRoot, FILE_LAST_BACKUP);
		execPageSynchronousAction(PAGE_LAST_BACKUP, new IORunnable() {
			@Override
			public void run() throws IOException, NonSerialAccessException {
				Utils.writeFromString(backupFile, backup);

			}
		});
		return backup;
	}

	/**
	 * The decompressed stream holds one version byte, then the page count as a 4-byte
	 * little-endian int. After that come length-prefixed blobs in a fixed order: the page count
	 * file, the contents file, the info file, and each page's files from 1 to N. The bytes are
	 * gzipped, Base64-encoded and wrapped in the BEGIN and END lines.
	 * validateAndReadBackupContents and restore read them back in the same order.
	 */
	public String prepareBackup() throws IOException {
		int pageCount = getPageCount();
		List<ReentrantLock> locks = new ArrayList<ReentrantLock>(pageCount + 3);
		// Locks every page 1..N, then indices 0, -1 (contents) and -2 (page count), so nothing
		// changes while the snapshot is taken. The pages come first, as savePage and removePage lock
		// the page count while they hold a page. The capacity of N + 3 covers 0, -1 and -2.
		for (int i = 1; i <= pageCount; i++) {
			locks.add(lockPage(i));
		}
		for (int i = 0; i >= PAGE_PAGE_COUNT; i--) {
			locks.add(lockPage(i));
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream os = null;
		try {
			os = new GZIPOutputStream(baos);

			os.write(NOTEPAD_VERSION_MARKER);
			writeInt(os, pageCount);
			// page count file
			appendFile(os, pageCountFile);
			// contents
			updateContentsFile();
			// The contents file was just rewritten from the title map, so this blob holds exactly
			// one line per page.
			appendFile(os, contentsFile);
			// info file
			appendFile(os, infoFile);
			// pages
			for (int pageNo = 1; pageNo <= pageCount; pageNo++) {
				PageFileSet ps = new PageFileSet(appData, pageNo);
				for (File file : ps.files) {
					appendFile(os, file);
				}
			}
			// Closing the gzip stream writes its trailer into baos. toByteArray below must run
			// after this, or the data would be an incomplete gzip stream.
			os.close();
		} catch (NonSerialAccessException e) {
			// A backup cut short could not be restored, so it is not returned.
			throw new IOException(e);
		} finally {
			for (ReentrantLock lock : locks) {
				lock.unlock();
			}
			Utils.closeQuietly(os);
			Utils.closeQuietly(baos);
		}
		return BEGIN_NOTEPAD_BACKUP + '\n' + Base64.encodeToString(baos.toByteArray(), true) + '\n'
				+ END_NOTEPAD_BACKUP;
	}

	/**
	 * Checks a backup without changing anything: the markers, the Base64, the version byte, then
	 * the whole blob layout, including that nothing follows the last page. Returns an error string
	 * resource id paired with null, or null paired with the backup's titles. Any exception while
	 * reading, such as a truncated or oversized blob, is reported as bad_backup_format.
	 */
	public Pair<Integer, List<String>> validateAndReadBackupContents(String backup) throws IOException {
		InputStream is = null;
		try {
			int marker;
			try {
				int beginPos = backup.indexOf(BEGIN_NOTEPAD_BACKUP);
				int endPos = backup.indexOf(END_NOTEPAD_BACKUP);
				if (beginPos < 0 || endPos < 0 || beginPos > endPos) {
					return Pair.create(R.string.bad_backup_markers, null);
				}

				// Only the text between the markers is decoded; anything before BEGIN or after END
				// is ignored.
				byte[] decodedBytes = Base64.decode(backup.substring(beginPos + BEGIN_NOTEPAD_BACKUP.length(), endPos));
				if (decodedBytes == null) {
					return Pair.create(R.string.bad_backup_format, null);
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
				is = new GZIPInputStream(bais);
				marker = is.read();
				if (marker == -1) {
					return Pair.create(R.string.bad_backup_format, null);
				} else if (marker != NOTEPAD_VERSION_MARKER) {
					return Pair.create(R.string.bad_backup_version, null);
				}
				int pageCount = readInt(is); // page count
				skipFile(is); // page count file
				byte[] contentsBytes = readFile(is); // contents
				List<String> contents = loadContentsFromStream(new ByteArrayInputStream(contentsBytes));
				// The title count must equal the stored page count, the same rule loadContentsFile
				// applies at start.
				if (contents.size() != pageCount) {
					return Pair.create(R.string.bad_backup_format, null);
				}
				skipFile(is); // info file
				// Page 0 only tells how many files a page has, so one blob is skipped per file for
				// each page.
				PageFileSet dummyPageFileSet = new PageFileSet(appData, 0);
				for (int p = 0; p < pageCount; p++) {
					for (File file : dummyPageFileSet.files) {
						skipFile(is);
					}
				}
				// Data after the last page marks the backup as malformed.
				if (is.read() != -1) {
					return Pair.create(R.string.bad_backup_format, null);
				}
				return Pair.create(null, contents);
			} catch (Exception e) {
				return Pair.create(R.string.bad_backup_format, null);
			}

		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * The same marker test as the readers, without decoding.
	 */
	public boolean checkSentinels(String backup) {
		int beginPos = backup.indexOf(BEGIN_NOTEPAD_BACKUP);
		int endPos = backup.indexOf(END_NOTEPAD_BACKUP);
		return beginPos >= 0 && endPos >= 0 && beginPos <= endPos;
	}

	/**
	 * Applies a backup and returns 0, or a string resource id saying why it was refused. The
	 * header and all metadata blobs are read and checked before any file is written. With
	 * replaceAll, the backup's pages become pages 1..N and its files and settings replace the
	 * current ones. Otherwise its pages are appended. Example: with 3 pages and a 2-page backup,
	 * appending writes pages 4 and 5 and sets the count to 5.
	 */
	public int restore(String backup, boolean replaceAll) throws IOException {
		int beginPos = backup.indexOf(BEGIN_NOTEPAD_BACKUP);
		int endPos = backup.indexOf(END_NOTEPAD_BACKUP);
		if (beginPos < 0 || endPos < 0 || beginPos > endPos) {
			return R.string.bad_backup_markers;
		}
		byte[] decodedBytes = Base64.decode(backup.substring(beginPos + BEGIN_NOTEPAD_BACKUP.length(), endPos));
		if (decodedBytes == null) {
			return R.string.bad_backup_format;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
		// The gzip header is read here, outside the inner try, so a malformed header reaches the
		// caller as an IOException rather than as bad_backup_format.
		InputStream is = new GZIPInputStream(bais);
		try {

			int marker;
			try {
				marker = is.read();
				if (marker == -1) {
					return R.string.bad_backup_format;
				} else if (marker != NOTEPAD_VERSION_MARKER) {
					return R.string.bad_backup_version;
				}
				int pageCount = readInt(is); // page count
				byte[] pageCountBytes = readFile(is); // page count file
				byte[] contentsBytes = readFile(is); // contents
				byte[] infoBytes = readFile(is);
				// A negative count is refused before anything is written.
				if (pageCount < 0) {
					return R.string.bad_backup_format;
				}
				List<String> backupContents = loadContentsFromStream(new ByteArrayInputStream(contentsBytes));
				if (backupContents == null || backupContents.size() != pageCount) {
					return R.string.bad_backup_format;
				}
				// ONLY NOW WE START CHANGING STUFF
				int origPageCount = getPageCount();
				// Page blobs go straight to disk as they are read. A failure partway leaves the
				// pages written so far in place and returns bad_backup_format.
				for (int i = 0; i < pageCount; i++) {// pages
					int pageNo;
					if (replaceAll) {
						pageNo = i + 1;
					} else {
						pageNo = origPageCount + i + 1;
					}
					for (File file : new PageFileSet(appData, pageNo).files) {
						byte[] fileBytes = readFile(is);
						Utils.writeFromBytes(file, fileBytes);
					}
				}
				// Replacement writes the stored contents, page count and info files byte for byte
				// and reloads the title map and settings from them. It then deletes page files
				// beyond the backup's count: restoring a 3-page backup over 5 pages removes
				// page_4.txt and page_5.txt.
				if (replaceAll) {
					Utils.writeFromBytes(contentsFile, contentsBytes);
					contents.clear();
					for (int i = 0; i < backupContents.size(); i++) {
						contents.put(i + 1, backupContents.get(i));
					}
					Utils.writeFromBytes(pageCountFile, pageCountBytes);
					// info file
					Utils.writeFromBytes(infoFile, infoBytes);
					// uiThreadProps takes whatever readInfoFile returns, which is null when the
					// written file cannot be loaded.
					uiThreadProps = readInfoFile();

					for (int i = pageCount; i < origPageCount; i++) {
						for (File file : new PageFileSet(appData, i + 1).files) {
							if (!file.delete()) {
								log.warn("Failed to delete file " + file.getAbsolutePath());
							}
						}
					}
				} else {
					// Appending keeps the current contents and info files. Titles are added at the
					// new page numbers, and the contents file is rewritten to cover the new count.
					for (int i = 0; i < pageCount; i++) {
						contents.put(origPageCount + i + 1, backupContents.get(i));
					}
					setPageCount(origPageCount + pageCount);
					updateContentsFile();
				}
			} catch (Exception e) {
				return R.string.bad_backup_format;
			}
		} finally {
			is.close();
		}
		// 0 signals success; every refusal returns a string resource id instead.
		return 0;
	}

	/**
	 * Writes one blob: the file's text encoded as UTF-8, preceded by its byte length.
	 */
	private void appendFile(OutputStream stream, File file) throws IOException, NonSerialAccessException {
		String str = Utils.readIntoString(file);
		byte[] bytes = str.getBytes(UTF_8);
		writeInt(stream, bytes.length);
		stream.write(bytes);
	}

	/**
	 * Little-endian: 300 (0x12C) is written as the bytes 0x2C, 0x01, 0x00, 0x00.
	 */
	private void writeInt(OutputStream stream, int value) throws IOException {
		stream.write((byte) (value & 0xFF));
		stream.write((byte) ((value >> 8) & 0xFF));
		stream.write((byte) ((value >> 16) & 0xFF));
		stream.write((byte) ((value >> 24) & 0xFF));
	}

	/**
	 * Skips one blob using its length prefix. A skip that makes no progress is tried once more,
	 * then treated as the end of the data.
	 */
	private void skipFile(InputStream stream) throws IOException {
		int len = readInt(stream);
		while (len > 0) {
			long skipped = stream.skip(len);
			len -= skipped;
			if (skipped == 0) {
				skipped = stream.skip(len);
				len -= skipped;
				if (skipped == 0) {
					throw new EOFException();
				}
			}
		}
	}

	/**
	 * The inverse of writeInt: the bytes 0x2C, 0x01, 0x00, 0x00 give 0x2C | 0x01 << 8 = 300.
	 * Running out of bytes partway through throws EOFException.
	 */
	private int readInt(InputStream stream) throws IOException {
		int res = 0;
		for (int i = 0; i < 4; i++) {
			int b = stream.read();
			if (b < 0) {
				throw new EOFException();
			}
			res |= b << (i * 8);
		}
		return res;
	}

	/**
	 * Lengths above MAX_FILE_SIZE_BYTES are refused before any buffer is allocated, and a negative
	 * length fails at the allocation, so a damaged prefix cannot request a huge array.
	 */
	byte[] readFile(InputStream stream) throws IOException {
		int len = readInt(stream);
		if (len > MAX_FILE_SIZE_BYTES) {
			throw new IllegalArgumentException("Too large file length. Assuming broken data.");
		}
		byte[] bytes = new byte[len];
		Utils.readFully(stream, bytes);
		return bytes;
	}

	/**
	 * Loads the info file while holding propsSemaphore, so the read cannot interleave with a
	 * background write from setUiThreadProperty. An interrupted wait gives empty Properties, while
	 * a missing or unreadable file gives null.
	 */
	private Properties readInfoFile() {
		try {
			propsSemaphore.acquire();
		} catch (InterruptedException e1) {
			return new Properties();
		}
		try {
			Properties props = new Properties();
			InputStream stream = null;
			try {
				stream = new BufferedInputStream(new FileInputStream(infoFile));
				props.load(stream);
			} catch (Exception ex) {
				// Returning inside the try still runs both finally blocks, which close the stream
				// and release the permit.
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception exx) {
						// ignore
					}
				}
			}
			return props;

		} finally {
			propsSemaphore.release();
		}
	}
}
