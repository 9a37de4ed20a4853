/*
 * Runs the notepad's page editor: a ViewPager in which each page holds an EditText backed by
 * pageStorage, together with the settings, backup, restore and promotion dialogs. Each edit raises
 * a per-page version counter, and a delayed save runs only if no newer edit has arrived; after
 * that save the page count and the undo button are refreshed. Disk work runs in AsyncTask or
 * IoAsyncTask, and every UI callback first checks destroyed. onDestroy parks editor text, backup
 * data and version counters in a retained DataFragment, and onCreate reads them back. Theme, font
 * and restore changes restart the screen through PlatformActivity.
 */
package org.belremex.simplenotepad.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.UiCallbackAdapter;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.Undo;
import org.belremex.notepad_shared.widget.MagnetScrollView;
import org.belremex.notepad_shared.widget.UndoDrawable;
import org.belremex.simplenotepad.android.R;
import org.belremex.simplenotepad.android.activity.api.SimpleNotepad;

/**
 * Members used here but not declared here, such as uiThreadProps, pageStorage, backupRestore,
 * undo, viewPager, adapter, versionCounters and destroyed, are inherited from
 * AbstractMainActivity; this class only wires them into pages and dialogs.
 */
public abstract class MainActivity extends AbstractMainActivity {
	private static final String APP_ID = "org.belremex.simplenotepad.android";
	private static final String NOTEPAD_PRO_APP_ID = "org.belremex.notepadpro.android";
	private static final Log log = LogFactory.getLog(MainActivity.class);
	public static final int FONT_SIZE_LARGE = 24;
	public static final int FONT_SIZE_MEDIUM = 18;
	public static final int FONT_SIZE_SMALL = 12;
	public static final int BACKUP_PAGE_COUNT_LIMIT = 5;
	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each id, and onPrepareDialog
	 * adjusts the settings and restore-source dialogs before they are shown.
	 */
	public static final int DIALOG_BACKUP = 5;
	public static final int DIALOG_RESTORE_DETAILS = 7;
	public static final int DIALOG_RESTORE_CONTENTS = 8;
	public static final int DIALOG_RESTORE_SOURCE = 9;
	public static final int DIALOG_SETTINGS = 4;
	public static final int DIALOG_PROMOTE = 3;
	/**
	 * Set by storagePropertiesLoaded; onStart uses it to choose between counting the start now and
	 * queuing it until the UI properties are ready.
	 */
	private boolean storagePropsLoaded = false;
	/**
	 * Carried over from the retained fragment after recreation; initViewPagerItem shows savedText
	 * for the page at savedPosition instead of loading it from storage, then clears it so this
	 * happens only once.
	 */
	private int savedPosition;
	private String savedText;
	private DataFragment dataFragment;
	/**
	 * Set to true by the first page bound and carried through DataFragment; both branches in
	 * initViewPagerItem post the same scroll to the bottom, so this flag only records that a first
	 * page was bound.
	 */
	private boolean smoothScrollShown;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Holds either the backup text just produced (for the send action) or the text chosen for
	 * restore, which proceedToRestore and the append and replace buttons read.
	 */
	private String backupData;
	/**
	 * Page texts read from a backup that is about to be restored, listed by the
	 * DIALOG_RESTORE_CONTENTS adapter.
	 */
	private List<String> restoreContents;
	/**
	 * True when there is no retained state to restore; the page-count task then jumps once to the
	 * stored CUR_PAGE and clears the flag.
	 */
	private boolean goToPage = false;
	private boolean rateButtonDisabled = false;

	@Override @SuppressLint("StaticFieldLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String themePref = uiThreadProps.getUiThreadProperty("PROP_THEME");
		// PROP_THEME stores a style resource id as decimal text; an empty or missing value means
		// the light theme, and normalizeThemeId maps any id that is not one of the three styles to
		// light. setTheme must come before setContentView so the inflated layout picks up the
		// theme.
		int theme = normalizeThemeId((themePref != null && themePref.length() != 0) ? Integer.parseInt(themePref) : R.style.notepad_light);
		setTheme(theme);
		setContentView(R.layout.main);
		viewPager = findViewById(R.id.main_pager);
		adapter = new MainPagerAdapter();
		viewPager.setAdapter(adapter);
		smoothScrollShown = false;
		FragmentManager fm = getFragmentManager();
		// The retained fragment outlives recreation of the activity, so finding it by tag means a
		// previous instance existed.
		dataFragment = (MainActivity.DataFragment) fm.findFragmentByTag("main_activity_data");
		if (dataFragment == null) {
			dataFragment = new DataFragment();
			fm.beginTransaction().add(dataFragment, "main_activity_data").commit();
			goToPage = true;
		} else {
			// trueInstance is set only at the end of onDestroy's hand-off, so a fragment that
			// exists but was never filled is treated like a fresh start.
			if (dataFragment.trueInstance) {
				restoreInstanceState();
			} else {
				goToPage = true;
			}
		}
		// The page count is loaded off the UI thread, and the pager is sized only when it arrives,
		// which is why the jump to the saved page happens here and not earlier.
		new IoAsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground2(Void... voids) throws IOException {
				return pageStorage.getPageCount();
			}

			@Override
			protected void onPostExecute2(Integer count) {
				if (destroyed) {
					return;
				}
				adapter.setPageCount(count);
				if (goToPage) {
					goToPage = false;
					String curPage = uiThreadProps.getUiThreadProperty("CUR_PAGE");
					try {
						// A missing CUR_PAGE becomes "", which parseInt rejects, so the catch
						// simply skips the jump. For example, with CUR_PAGE "2" and count 3 the
						// pager goes to index 2. Index count itself is accepted because pages are
						// numbered up to pageCount + 1, as setPageHint shows.
						int savedPage = Integer.parseInt((curPage == null) ? "" : curPage);
						if (savedPage <= count) {
							viewPager.setCurrentItem(savedPage);
						}
					} catch (Exception e) {
						// safe to ignore
					}
				}
			}
		}.execute();
		// Runs once the shared UI properties are ready, for the self-test check and the
		// rate-button limit.
		uiThreadProps.addOnUiPropsReadyHandler(new Runnable() {
			@Override
			public void run() {
				storagePropertiesLoaded();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// CUR_PAGE keeps the 0-based pager index, which the page-count task above reads
				// back.
				uiThreadProps.setUiThreadProperty("CUR_PAGE", Integer.toString(position));
			}
		});
		// Reacts to the PAGES_REORDERED broadcast; the receiver stays registered until onDestroy
		// unregisters it.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (SimpleNotepad.PAGES_REORDERED.equals(intent.getAction())) {
					onPagesReordered();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(SimpleNotepad.PAGES_REORDERED);
		registerReceiver(broadcastReceiver, intentFilter);
		// SETTINGS_OPEN is put on the restart intent by setAppTheme and setFontSize, so the
		// settings dialog comes back after a theme or font change.
		if (intent != null) {
			if (intent.getBooleanExtra("SETTINGS_OPEN", false)) {
				showSettingsDialog();
			}
		}
	}

	/**
	 * Copies the retained fragment's fields back into the activity; restoreContents is replaced
	 * only when the fragment has a list, so an existing one is not cleared to null.
	 */
	protected void restoreInstanceState() {
		savedText = dataFragment.savedText;
		backupData = dataFragment.backupData;
		if (dataFragment.restoreContents != null) {
			restoreContents = dataFragment.restoreContents;
		}
		versionCounters = dataFragment.versionCounters;
		savedPosition = dataFragment.position;
		smoothScrollShown = dataFragment.smoothScrollDown;
	}

	/**
	 * Kept across activity recreation by setRetainInstance(true); its fields are written only in
	 * onDestroy and read only in restoreInstanceState.
	 */
	public static class DataFragment extends Fragment {
		private String savedText;
		private int position;
		private String backupData;
		private List<String> restoreContents;
		private SparseIntArray versionCounters;
		private boolean smoothScrollDown;
		private boolean trueInstance;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			log.error("Data fragment create");
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}

	@Override @SuppressLint("StaticFieldLeak")
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		if (adapter.getPrimaryItem() != null) {
			// Page views are tagged with their 1-based page number, so subtracting one gives the
			// pager position that initViewPagerItem compares with savedPosition.
			dataFragment.position = (Integer) adapter.getPrimaryItem().getTag() - 1;
			EditText editText = adapter.getPrimaryItem().findViewById(R.id.edit_text);
			if (editText != null) {
				dataFragment.savedText = editText.getText().toString();
			}
		}
		dataFragment.backupData = backupData;
		dataFragment.restoreContents = restoreContents;
		dataFragment.versionCounters = versionCounters;
		dataFragment.smoothScrollDown = smoothScrollShown;
		dataFragment.trueInstance = true;
		// Only a real finish triggers this last save of the visible page; a configuration change
		// keeps the text in the fragment instead, and a restart through finishButDontSave is meant
		// to skip it.
		if (isFinishing() && !skipSaveOnDestroy) {
			final View bestView = adapter.getPrimaryItem();
			if (bestView != null) {
				// The text and page number are read on the UI thread now, because the view may be
				// gone when the background task runs.
				final String text = ((EditText) bestView.findViewById(R.id.edit_text)).getText().toString();
				final int pageNo = (Integer) bestView.getTag();
				new IoAsyncTask<Void, Void, Void>() {
					protected Void doInBackground2(Void... voids) {
						pageStorage.savePage(pageNo, text);
						return null;
					}
				}.execute();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (storagePropsLoaded) {
			// A missing or unreadable START_COUNT counts as 0, so the first start stores "1". Once
			// the properties are loaded, storagePropertiesLoaded is run again to re-check the
			// self-test flag.
			uiThreadProps.setUiThreadProperty("START_COUNT", Integer.toString(Utils.StrToIntDef(uiThreadProps.getUiThreadProperty("START_COUNT"), 0) + 1));
			storagePropertiesLoaded();
		} else {
			uiThreadProps.addOnUiPropsReadyHandler(new Runnable() {
				@Override
				public void run() {
					uiThreadProps.setUiThreadProperty("START_COUNT", Integer.toString(Utils.StrToIntDef(uiThreadProps.getUiThreadProperty("START_COUNT"), 0) + 1));
				}
			});
		}
	}

	@Override
	protected void restoreBackup(String backup) {
		backupData = backup;
		proceedToRestore();
	}

	@SuppressLint("StaticFieldLeak")
	private void proceedToRestore() {
		// The result pairs the backup's page list, or null, with a pair of (restored already,
		// error string resource id or 0), and onPostExecute acts on these in that order.
		new AsyncTask<String, Void, Pair<List<String>, Pair<Boolean, Integer>>>() {
			@Override
			protected Pair<List<String>, Pair<Boolean, Integer>> doInBackground(String... strings) {
				try {
					Pair<Integer, List<String>> validateResult = backupRestore.validateAndReadBackupContents(strings[0]);
					// A non-null first value from validation is an error message resource id,
					// reported without touching storage.
					if (validateResult.first != null) {
						return Pair.create(null, Pair.create(false, validateResult.first));
					}
					// With no pages stored there is nothing to lose, so the backup replaces
					// storage at once without asking. For example, with an empty notepad and
					// restore returning 0, the result is (null, (true, 0)) and the screen is
					// refreshed.
					if (pageStorage.getPageCount() == 0) {
						int backupError = backupRestore.restore(strings[0], true);
						if (backupError != 0) {
							return Pair.create(null, Pair.create(false, backupError));
						}
						return Pair.create(null, Pair.create(true, 0));
					}
					// Existing pages lead to the confirmation dialog; the list lets the user view
					// the backup before choosing append or replace.
					return Pair.create(validateResult.second, Pair.create(false, 0));
				} catch (IOException e) {
					log.error("Restore failed", e);
					return Pair.create(null, Pair.create(false, R.string.bad_backup_format));
				}
			}

			@Override
			protected void onPostExecute(Pair<List<String>, Pair<Boolean, Integer>> contentsNResult) {
				if (destroyed) {
					return;
				}
				// Any non-zero error id is shown as a toast and stops here, whether it came from
				// validation, restore or an IOException.
				if (contentsNResult.second.second != 0) {
					Toast.makeText(MainActivity.this, contentsNResult.second.second, Toast.LENGTH_LONG).show();
					return;
				}
				if (contentsNResult.first == null) {
					if (contentsNResult.second.first) {
						refreshAfterRestore();
					}
				} else {
					restoreContents = contentsNResult.first;
					showDialog(DIALOG_RESTORE_DETAILS);
				}
			}
		}.execute(backupData);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each managed dialog is built once per id here and then reused; per-show state belongs in
		// onPrepareDialog.
		switch (id) {
			case DIALOG_SETTINGS:
				final Dialog settingsDialog = new Dialog(this);
				Window dialogWindow = settingsDialog.getWindow();
				if (dialogWindow != null) {
					dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
					dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				settingsDialog.setContentView(R.layout.settings);
				String themePref = uiThreadProps.getUiThreadProperty("PROP_THEME");
				// The current theme's button gets the btn_black background and the others get
				// btn_blue; the font buttons below use the same scheme for PROP_FONT_SIZE, which
				// defaults to medium.
				int theme = (themePref != null && themePref.length() != 0) ? Integer.parseInt(themePref) : R.style.notepad_light;
				View lightTheme = settingsDialog.findViewById(R.id.theme_light);
				lightTheme.setBackgroundDrawable(getResources().getDrawable((theme == R.style.notepad_light) ? R.drawable.btn_black : R.drawable.btn_blue));
				lightTheme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setAppTheme(R.style.notepad_light);
					}
				});
				View grayTheme = settingsDialog.findViewById(R.id.theme_gray);
				grayTheme.setBackgroundDrawable(getResources().getDrawable((theme == R.style.notepad_gray) ? R.drawable.btn_black : R.drawable.btn_blue));
				grayTheme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setAppTheme(R.style.notepad_gray);
					}
				});
				View darkTheme = settingsDialog.findViewById(R.id.theme_dark);
				darkTheme.setBackgroundDrawable(getResources().getDrawable((theme == R.style.notepad_dark) ? R.drawable.btn_black : R.drawable.btn_blue));
				darkTheme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setAppTheme(R.style.notepad_dark);
					}
				});
				String savedFontSize = uiThreadProps.getUiThreadProperty("PROP_FONT_SIZE");
				int savedFontSizeVal = (savedFontSize != null && savedFontSize.length() != 0) ? Integer.parseInt(savedFontSize) : FONT_SIZE_MEDIUM;
				View smallFont = settingsDialog.findViewById(R.id.font_small);
				smallFont.setBackgroundDrawable(getResources().getDrawable((savedFontSizeVal == FONT_SIZE_SMALL) ? R.drawable.btn_black : R.drawable.btn_blue));
				smallFont.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setFontSize(FONT_SIZE_SMALL);
					}
				});
				View mediumFont = settingsDialog.findViewById(R.id.font_medium);
				mediumFont.setBackgroundDrawable(getResources().getDrawable((savedFontSizeVal == FONT_SIZE_MEDIUM) ? R.drawable.btn_black : R.drawable.btn_blue));
				mediumFont.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setFontSize(FONT_SIZE_MEDIUM);
					}
				});
				View largeFont = settingsDialog.findViewById(R.id.font_large);
				largeFont.setBackgroundDrawable(getResources().getDrawable((savedFontSizeVal == FONT_SIZE_LARGE) ? R.drawable.btn_black : R.drawable.btn_blue));
				largeFont.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setFontSize(FONT_SIZE_LARGE);
					}
				});
				settingsDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						settingsDialog.dismiss();
					}
				});
				settingsDialog.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						rateApp();
					}
				});
				settingsDialog.findViewById(R.id.btn_backup).setOnClickListener(new View.OnClickListener() {
					@Override @SuppressLint("StaticFieldLeak")
					public void onClick(View view) {
						settingsDialog.dismiss();
						// When the pager holds more than six items, the promote dialog is shown
						// instead of making a backup.
						if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 6) {
							showDialog(DIALOG_PROMOTE);
						} else {
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... voids) {
									try {
										// Runs on a background thread because backup reads every
										// page from storage.
										return backupRestore.backup();
									} catch (IOException e) {
										log.error("Failed to make backup", e);
										return null;
									}
								}

								@Override
								protected void onPostExecute(String result) {
									if (destroyed) {
										return;
									}
									// A backup that failed with IOException comes back as null;
									// it is logged and nothing is shown. A successful backup is kept for
									// sending and also copied to the clipboard.
									if (result != null) {
										backupData = result;
										setClipboardText(result);
										showDialog(DIALOG_BACKUP);
									}
								}
							}.execute();
						}
					}
				});
				settingsDialog.findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						settingsDialog.dismiss();
						CharSequence backupSource = getClipboardText();
						// The source-choice dialog is offered only when there is a stored last
						// backup or the clipboard text passes the sentinel check; otherwise the
						// document picker opens directly.
						if (backupRestore.isLastBackupAvailable() || (backupSource != null && BackupRestore.checkSentinels(backupSource.toString()))) {
							showDialog(DIALOG_RESTORE_SOURCE);
						} else {
							kickOffRestorePicker();
						}
					}
				});
				settingsDialog.findViewById(R.id.get_notepad_pro).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						settingsDialog.dismiss();
						getNotepadPro();
					}
				});
				settingsDialog.setCancelable(true);
				return settingsDialog;
			case DIALOG_PROMOTE:
				final Dialog promoteDialog = new Dialog(this);
				Window promoteWindow = promoteDialog.getWindow();
				if (promoteWindow != null) {
					promoteWindow.requestFeature(Window.FEATURE_NO_TITLE);
					promoteWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				promoteDialog.setContentView(R.layout.promote);
				promoteDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoteDialog.dismiss();
					}
				});
				promoteDialog.findViewById(R.id.get_np_pro).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoteDialog.dismiss();
						getNotepadPro();
					}
				});
				return promoteDialog;
			case DIALOG_BACKUP:
				final Dialog backupDialog = new Dialog(this);
				Window backupWindow = backupDialog.getWindow();
				if (backupWindow != null) {
					backupWindow.requestFeature(Window.FEATURE_NO_TITLE);
					backupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				backupDialog.setContentView(R.layout.backup);
				backupDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						backupDialog.dismiss();
					}
				});
				backupDialog.findViewById(R.id.send_email).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// The share URI names the backup after the current time formatted with DT,
						// under the backup content authority, and read permission on it is granted
						// to the receiving app.
						String uriText = "content://org.belremex.simplenotepad.android.backup/" + DT.format(new Date()) + ".simplenotepadbackup";
						try {
							intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriText));
							intent.setType("application/octet-stream");
							startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
						} catch (Exception e) {
						}
					}
				});
				return backupDialog;
			case DIALOG_RESTORE_DETAILS:
				final Dialog restoreDialog = new Dialog(this);
				Window restoreWindow = restoreDialog.getWindow();
				if (restoreWindow != null) {
					restoreWindow.requestFeature(Window.FEATURE_NO_TITLE);
					restoreWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				restoreDialog.setContentView(R.layout.restore_confirmation);
				restoreDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						restoreDialog.dismiss();
					}
				});
				final View appendBtn = restoreDialog.findViewById(R.id.append);
				final View replaceBtn = restoreDialog.findViewById(R.id.replace);
				appendBtn.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("StaticFieldLeak")
					@Override
					public void onClick(View view) {
						// Both buttons stay disabled while a restore runs, so a second tap cannot
						// start another restore; onPostExecute turns them back on.
						replaceBtn.setEnabled(false);
						appendBtn.setEnabled(false);
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... voids) {
								try {
									// false asks restore to add the backup's pages to the existing
									// ones; the replace button below passes true.
									return backupRestore.restore(backupData, false);
								} catch (IOException e) {
									return R.string.bad_backup_format;
								}
							}

							@Override
							protected void onPostExecute(Integer result) {
								if (destroyed) {
									return;
								}
								replaceBtn.setEnabled(true);
								appendBtn.setEnabled(true);
								// A result of 0 means success and restarts the screen; anything
								// else is a string resource id shown as a toast, and this dialog
								// stays open.
								if (result == 0) {
									refreshAfterRestore();
								} else {
									Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
								}
							}
						}.execute();
					}
				});
				replaceBtn.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("StaticFieldLeak")
					@Override
					public void onClick(View view) {
						replaceBtn.setEnabled(false);
						appendBtn.setEnabled(false);
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... voids) {
								try {
									return backupRestore.restore(backupData, true);
								} catch (IOException e) {
									return R.string.bad_backup_format;
								}
							}

							@Override
							protected void onPostExecute(Integer result) {
								if (destroyed) {
									return;
								}
								replaceBtn.setEnabled(true);
								appendBtn.setEnabled(true);
								// Unlike append, replace closes the confirmation dialog before
								// reporting the result.
								restoreDialog.dismiss();
								if (result == 0) {
									refreshAfterRestore();
								} else {
									Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
								}
							}
						}.execute();
					}
				});
				restoreDialog.findViewById(R.id.view_backup).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showDialog(DIALOG_RESTORE_CONTENTS);
					}
				});
				return restoreDialog;
			case DIALOG_RESTORE_CONTENTS:
				final Dialog contentsDialog = new Dialog(this);
				// Window features must be requested before setContentView, which is why the
				// background and full-screen size are set only after the content, in a second
				// null-checked block.
				final Window contentsWindow = contentsDialog.getWindow();
				if (contentsWindow != null) {
					contentsWindow.requestFeature(Window.FEATURE_NO_TITLE);
				}
				contentsDialog.setContentView(R.layout.restore_contents);
				if (contentsWindow != null) {
					contentsWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					contentsWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				contentsDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						contentsDialog.dismiss();
					}
				});
				final ListView listView = contentsDialog.findViewById(R.id.restore_contents_list);
				TypedValue evenColorValue = new TypedValue();
				// Row colors come from theme attributes, so the list matches whichever of the
				// three themes is active.
				getTheme().resolveAttribute(R.attr.backup_contents_bg_even, evenColorValue, true);
				final int evenColor = getResources().getColor(evenColorValue.resourceId);
				TypedValue oddColorValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.backup_contents_bg_odd, oddColorValue, true);
				final int oddColor = getResources().getColor(oddColorValue.resourceId);
				TypedValue foregroundValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.backup_contents_item, foregroundValue, true);
				final int foreground = getResources().getColor(foregroundValue.resourceId);
				listView.setAdapter(new ListAdapter() {
					@Override
					public boolean areAllItemsEnabled() {
						// Every row is disabled, so the list is read-only and rows cannot be
						// selected.
						return false;
					}

					@Override
					public boolean isEnabled(int i) {
						return false;
					}

					@Override
					public void registerDataSetObserver(DataSetObserver dataSetObserver) {
					}

					@Override
					public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
					}

					@Override
					public int getCount() {
						return restoreContents.size();
					}

					@Override
					public String getItem(int i) {
						return restoreContents.get(i);
					}

					@Override
					public long getItemId(int i) {
						return i;
					}

					@Override
					public boolean hasStableIds() {
						return true;
					}

					@Override
					public View getView(int i, View view, ViewGroup viewGroup) {
						TextView tv;
						// A recycled row keeps the background it was given when it was created;
						// this stays correct because getItemViewType hands out rows by index
						// parity, so an even row is only reused for another even row.
						if (view != null) {
							tv = (TextView) view;
						} else {
							tv = new TextView(listView.getContext());
							tv.setSingleLine(true);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							tv.setPadding(
									(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()),
									(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()),
									(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()),
									(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())
							);
							if ((i & 1) == 0) { // even
								tv.setBackgroundColor(oddColor);
							} else {
								tv.setBackgroundColor(evenColor);
							}
							tv.setTextColor(foreground);
						}
						tv.setText(getItem(i));
						// Clears any compound drawables a reused TextView may carry.
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						return tv;
					}

					@Override
					public int getItemViewType(int i) {
						// Two view types, even and odd indices, keep the alternating row colors
						// intact when rows are reused.
						return i & 1;
					}

					@Override
					public int getViewTypeCount() {
						return 2;
					}

					@Override
					public boolean isEmpty() {
						return restoreContents.size() == 0;
					}
				});
				return contentsDialog;
			case DIALOG_RESTORE_SOURCE:
				final Dialog sourcePick = new Dialog(this);
				Window sourceWindow = sourcePick.getWindow();
				if (sourceWindow != null) {
					sourceWindow.requestFeature(Window.FEATURE_NO_TITLE);
					sourceWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				sourcePick.setContentView(R.layout.restore_source);
				sourcePick.findViewById(R.id.use_clipboard).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sourcePick.dismiss();
						// The clipboard text itself becomes the backup to restore; this button is
						// visible only when onPrepareDialog found the sentinels in it.
						backupData = getClipboardText("");
						proceedToRestore();
					}
				});
				sourcePick.findViewById(R.id.use_last).setOnClickListener(new View.OnClickListener() {
					@SuppressLint("StaticFieldLeak")
					@Override
					public void onClick(View view) {
						sourcePick.dismiss();
						new IoAsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground2(Void[] params) throws IOException {
								// Reads the stored last backup off the UI thread, then follows the
								// same restore path as any other source.
								return backupRestore.getLastBackup();
							}

							@Override
							protected void onPostExecute2(String result) {
								if (destroyed) {
									return;
								}
								backupData = result;
								proceedToRestore();
							}
						}.execute();
					}
				});
				sourcePick.findViewById(R.id.select_backup).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sourcePick.dismiss();
						kickOffRestorePicker();
					}
				});
				sourcePick.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sourcePick.dismiss();
					}
				});
				sourcePick.setCancelable(true);
				return sourcePick;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Yields "" when the clipboard service is unavailable; callers still check for null because
	 * the clipboard itself may hold no text.
	 */
	private CharSequence getClipboardText() {
		final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		//noinspection deprecation
		return (clipboardManager != null) ? clipboardManager.getText() : "";
	}

	/**
	 * REQUEST_CODE_OPEN is handled in onActivityResult. ACTION_OPEN_DOCUMENT exists from KitKat on.
	 * Before KitKat, or if starting it throws, ACTION_GET_CONTENT limited to local files is tried,
	 * and if that also fails both errors are logged.
	 */
	private void kickOffRestorePicker() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_CODE_OPEN);
			} else {
				throw new ActivityNotFoundException(Intent.ACTION_OPEN_DOCUMENT);
			}
		} catch (Exception e) {
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			try {
				startActivityForResult(intent, REQUEST_CODE_OPEN);
			} catch (Exception e2) {
				log.error("Failed to start open dialog (1 of 2)", e);
				log.error("Failed to start open dialog (2 of 2)", e2);
			}
		}
	}
	/**
	 * The visible editor still holds text from before the restore; onDestroy writes that text back
	 * on finish unless skipSaveOnDestroy is set, which is why the restart goes through
	 * finishButDontSave.
	 */
	private void refreshAfterRestore() {
		Intent intent = new Intent(MainActivity.this, PlatformActivity.class);
		finishButDontSave();
		startActivity(intent);

	}
	@Override @SuppressLint("StaticFieldLeak")
	protected void appendPage(final String contents) {
		new IoAsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground2(String... strings) throws IOException {
				String text = strings[0];
				// Pages are numbered from 1, so the new page number is one past the current count.
				int nextPageNo = pageStorage.getPageCount() + 1;
				if (pageStorage.savePage(nextPageNo, text, null, true) != null) {
					return pageStorage.getPageCount();
				} else {
					log.error("Failed to save page.");
					return -1;
				}
			}

			@Override
			protected void onPostExecute2(Integer count) {
				if (destroyed) {
					return;
				}
				// A count of -1 marks a failed save, and then the pager is left unchanged.
				if (count >= 0) {
					adapter.setPageCount(count);
					// The new page is number count, which is pager index count - 1.
					viewPager.setCurrentItem(count - 1);
					View bestView = adapter.getPrimaryItem();
					if (bestView != null) {
						EditText editText = bestView.findViewById(R.id.edit_text);
						if (editText != null) {
							EditorTag tag = getEditorTag(editText);
							// The loading flag is cleared in finally, whatever setText does, so
							// the watcher saves this page's later edits.
							try {
								editText.setText(contents);
							} finally {
								tag.setLoading(false);
							}
						}
					}
				}
			}
		}.execute(contents);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_SETTINGS:
				// Runs before every showing, so the rate and promotion rows reflect the current
				// page count and rating history each time.
				dialog.findViewById(R.id.rate_layout).setVisibility(isRateButtonAvailable() ? View.VISIBLE : View.GONE);
				dialog.findViewById(R.id.get_np_layout).setVisibility(isSettingsPromotionVisible() ? View.VISIBLE : View.GONE);
				break;
			case DIALOG_RESTORE_SOURCE:
				Button useClipboardBtn = dialog.findViewById(R.id.use_clipboard);
				String clipTest = getClipboardText("");
				// The clipboard is re-checked on every showing because its contents may have
				// changed since the dialog was built.
				useClipboardBtn.setVisibility((clipTest != null && BackupRestore.checkSentinels(clipTest)) ? View.VISIBLE : View.GONE);
				Button useLastBtn = dialog.findViewById(R.id.use_last);
				useLastBtn.setVisibility(backupRestore.isLastBackupAvailable() ? View.VISIBLE : View.GONE);
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	/**
	 * The new theme is saved to PROP_THEME and the screen is rebuilt through PlatformActivity,
	 * because an inflated layout keeps the theme it was created with.
	 */
	private void setAppTheme(int theme) {
		setTheme(theme);
		final Intent intent = new Intent(this, PlatformActivity.class);
		uiThreadProps.setUiThreadProperty("PROP_THEME", Integer.toString(theme));
		intent.putExtra("SETTINGS_OPEN", true);
		finishButDontSave();
		startActivity(intent);
	}

	/**
	 * PROP_FONT_SIZE is read in initViewPagerItem when a page is bound, so the screen is restarted
	 * to apply the new size to every page.
	 */
	private void setFontSize(int fontSize) {
		final Intent intent = new Intent(this, PlatformActivity.class);
		uiThreadProps.setUiThreadProperty("PROP_FONT_SIZE", Integer.toString(fontSize));
		intent.putExtra("SETTINGS_OPEN", true);
		finishButDontSave();
		startActivity(intent);
	}

	private void storagePropertiesLoaded() {
		storagePropsLoaded = true;
		// A missing PROP_SELF_TEST counts as passed; an explicit false replaces this screen with
		// SelfTestFailedActivity and stops any further setup.
		boolean selfTestOk = Boolean.valueOf(uiThreadProps.getUiThreadProperty("PROP_SELF_TEST", Boolean.TRUE.toString()));
		if (!selfTestOk) {
			finishButDontSave();
			final Intent intent = new Intent(this, SelfTestFailedActivity.class);
			startActivity(intent);
			return;
		}
		// After three ratings, recorded by rateApp in RATE_COUNT, the settings rate button is
		// hidden for good.
		this.rateButtonDisabled = Utils.StrToIntDef(uiThreadProps.getUiThreadProperty("RATE_COUNT"), 0) >= 3;
	}

	/**
	 * Empty hooks called for each page; a subclass can override them to adjust the editor or react
	 * to scroll-view resizing.
	 */
	protected void preparePageEditText(EditText editText) { }

	protected void setScrollViewResizeHook(View scrollView, EditText editText) { }

	/**
	 * Only empty editors get a hint: it is blank while the keyboard is open and shows start_typing
	 * otherwise. setHint is skipped when the hint is already right, so repeated calls do nothing.
	 */
	protected void updateHintColors(EditText editText) {
		if (editText.getText().length() > 0) {
			return;
		}
		String desiredHint;
		int color;
		if (isKeyboardOpen()) {
			desiredHint = "";
			TypedValue value = new TypedValue();
			getTheme().resolveAttribute(R.attr.page_fg, value, true);
			color = value.data;
		} else {
			desiredHint = getResources().getString(R.string.start_typing);
			TypedValue value = new TypedValue();
			getTheme().resolveAttribute(R.attr.page_hint_fg, value, true);
			color = value.data;
		}
		if (!desiredHint.equals(editText.getHint())) {
			editText.setHint(desiredHint);
			editText.setHintTextColor(color);
		}
	}

	/**
	 * The pager is taken to be squeezed by the keyboard when it is shorter than three quarters of
	 * the screen. For example, on a 1920-pixel screen the threshold is 1440, so a pager 1000
	 * pixels high means the keyboard is open.
	 */
	private boolean isKeyboardOpen() {
		double hiddenheight = getScreenHeight() * 0.75;
		return hiddenheight > viewPager.getHeight();
	}

	/**
	 * The rating time is recorded first, so the on-page rate prompt disappears, and
	 * storagePropertiesLoaded then recomputes whether the settings button stays. If no app handles
	 * the market: link, the web store page is offered through a chooser.
	 */
	protected void rateApp() {
		uiThreadProps.setUiThreadProperty("RATE_COMPLETE", Long.toString(System.currentTimeMillis()));
		uiThreadProps.setUiThreadProperty("RATE_COUNT", Integer.toString(Utils.StrToIntDef(uiThreadProps.getUiThreadProperty("RATE_COUNT"), 0) + 1));
		storagePropertiesLoaded();
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + APP_ID));
		try {
			startActivity(intent);
		} catch (Exception e) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + APP_ID));
			startActivity(Intent.createChooser(intent, getString(R.string.rate_app)));
		}
	}

	protected void getNotepadPro() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + NOTEPAD_PRO_APP_ID));
		try {
			startActivity(intent);
		} catch (Exception e) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + NOTEPAD_PRO_APP_ID));
			startActivity(Intent.createChooser(intent, getString(R.string.get_notepad_pro)));
		}
	}

	/**
	 * Needs at least three pages and fewer than three past ratings; it is also hidden whenever the
	 * settings promotion is shown, which here is never.
	 */
	protected boolean isRateButtonAvailable() {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return false;
		}
		int pageCount = ((MainPagerAdapter) adapter).getPageCount();
		return !rateButtonDisabled && !isSettingsPromotionVisible() && pageCount >= 3;
	}

	public boolean isSettingsPromotionVisible() {
		return false;
	}

	/**
	 * Needs five or more pages and no past rating. Once dismissed, it returns 30 days later. A
	 * get-pro dismissal within the last 7 days blocks it. Otherwise it waits 7 to 14 days after
	 * install, spread by the instance hash; a missing INSTALL_DATE reads as 0, so that wait counts
	 * as over.
	 */
	public boolean isRatePromotionVisible() {
		int pageCount = adapter.getPageCount();
		if (pageCount < 5) {
			return false;
		}
		// rateApp stores the time of rating here.
		String rateComplete = uiThreadProps.getUiThreadProperty("RATE_COMPLETE");
		if (rateComplete != null) {
			return false;
		}
		String rateHidden = uiThreadProps.getUiThreadProperty("RATE_HIDDEN");
		if (rateHidden != null) {
			long hiddenTime = Utils.StrToLongDef(rateHidden, 0L);
			return System.currentTimeMillis() - hiddenTime > TimeUnit.DAYS.toMillis(30);
		}
		String getNpHidden = uiThreadProps.getUiThreadProperty("GETNP_HIDDEN");
		if (getNpHidden != null) {
			long hiddenTime = Utils.StrToLongDef(getNpHidden, 0L);
			if (System.currentTimeMillis() - hiddenTime < TimeUnit.DAYS.toMillis(7)) {
				return false;
			}
		}
		long installTime = Utils.StrToLongDef(uiThreadProps.getUiThreadProperty("INSTALL_DATE"), 0L);
		// For example, a hash of 32767 gives 7 + 229369 / 65535 = 7 + 3 = 10 days in integer
		// arithmetic.
		return System.currentTimeMillis() - installTime > TimeUnit.DAYS.toMillis(7 + getInstanceHashCode() * 7 / 65535);
	}

	/**
	 * Same scheme as isRatePromotionVisible with the roles swapped: 30 days after its own
	 * dismissal, blocked for 7 days after a rate dismissal, and otherwise 30 to 60 days after
	 * install according to the instance hash.
	 */
	public boolean isGetNotepadProPromotionVisible() {
		int pageCount = adapter.getPageCount();
		if (pageCount < 5) {
			return false;
		}
		String getNpHidden = uiThreadProps.getUiThreadProperty("GETNP_HIDDEN");
		if (getNpHidden != null) {
			long hiddenTime = Utils.StrToLongDef(getNpHidden, 0L);
			return System.currentTimeMillis() - hiddenTime > TimeUnit.DAYS.toMillis(30);
		}
		String rateHidden = uiThreadProps.getUiThreadProperty("RATE_HIDDEN");
		if (rateHidden != null) {
			long hiddenTime = Utils.StrToLongDef(rateHidden, 0L);
			if (System.currentTimeMillis() - hiddenTime < TimeUnit.DAYS.toMillis(7)) {
				return false;
			}
		}
		long installTime = Utils.StrToLongDef(uiThreadProps.getUiThreadProperty("INSTALL_DATE"), 0L);
		return System.currentTimeMillis() - installTime > TimeUnit.DAYS.toMillis(30 + getInstanceHashCode() * 30 / 65535);
	}

	/**
	 * Folds the instance UUID into a number from 0 to 65535 that stays the same for this install,
	 * so promotion waits differ between installs but not between runs. Without INSTANCE_ID the
	 * value is 0, which gives the shortest waits.
	 */
	private int getInstanceHashCode() {
		String instanceIdStr = uiThreadProps.getUiThreadProperty("INSTANCE_ID");
		if (instanceIdStr == null) {
			return 0;
		}
		UUID uuid = UUID.fromString(instanceIdStr);
		final long hilo = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
		// The 128 bits are XORed down to 64, then to 32 by combining the low int with the high
		// half, then to 16 by combining the two 16-bit halves; >> binds tighter than &, so the
		// high half is shifted before masking.
		final int hilo2 = (int) (hilo & 0xFFFFFFFF) ^ (int) (hilo >> 32);
		return (hilo2 >> 16 & 0xFFFF) ^ (hilo2 & 0xFFFF);
	}

	protected void showSettingsDialog() {
		showDialog(DIALOG_SETTINGS);
	}

	private class MainPagerAdapter extends ParentPagerAdapter {
		/**
		 * Reuses a page view from the recycle pool when one exists, and otherwise inflates a new
		 * one; either way initViewPagerItem rebinds it fully for this position.
		 */
		public View instantiateItem(ViewGroup container, int position) {
			View v = getRecyclable();
			if (v == null) {
				v = inflater.inflate(R.layout.page, null);
			}
			initViewPagerItem(position, v);
			// The current page goes in at child index 1 when the container has children, pages
			// after it go to the end and earlier ones to the front, so child order roughly follows
			// page order.
			if (viewPager.getCurrentItem() == position) {
				if (container.getChildCount() > 0) {
					container.addView(v, 1);
				} else {
					container.addView(v, 0);
				}
			} else if (viewPager.getCurrentItem() < position) {
				container.addView(v, container.getChildCount());
			} else {
				container.addView(v, 0);
			}
			return v;
		}

		@Override
		public void setPageCount(final int count) {
			// An unchanged count returns early, so repeated saves of the same page do not reset
			// the pager.
			if (count == pageCount) {
				return;
			}
			int oldPageCount = pageCount;
			pageCount = count;
			notifyDataSetChanged();
			// When pages were removed, re-setting the adapter forces every page to be rebuilt; the
			// current index is restored without animation so the view does not jump.
			if (count < oldPageCount) {
				int currentItem = viewPager.getCurrentItem();
				viewPager.setAdapter(this);
				viewPager.setCurrentItem(currentItem, false);
			} else {
				notifyDataSetChanged();
				// After growth the last-page numbers change, and every live page's hint and
				// promotions are recomputed because they depend on pageCount.
				for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
					View page = viewPager.getChildAt(i);
					setPageHint(page);
				}
			}
		}

		@SuppressLint("StaticFieldLeak")
		public void initViewPagerItem(int position, final View view) {
			// Pager positions are 0-based and stored pages 1-based; the tag keeps the page number
			// for savePage, setPageHint and onDestroy.
			final int pageNo = position + 1;
			view.setTag(pageNo);
			final EditText editText = view.findViewById(R.id.edit_text);

			String fontSizePref = uiThreadProps.getUiThreadProperty("PROP_FONT_SIZE");
			int fontSize = (fontSizePref != null && fontSizePref.length() != 0) ? Integer.parseInt(fontSizePref) : FONT_SIZE_MEDIUM;
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			preparePageEditText(editText);

			// After recreation the page that was being edited gets its unsaved text back, used
			// once.
			if (position == savedPosition && savedText != null) {
				editText.setText(savedText);
				savedText = null;
			} else {
				final EditorTag editorTag = getEditorTag(editText);
				// The loading flag makes the watcher skip saving when setText fills in the stored
				// text, so loading a page never writes it back.
				editorTag.setLoading(true);
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... voids) {
						return pageStorage.loadPageText(pageNo);
					}

					@Override
					protected void onPostExecute(String text) {
						if (destroyed) {
							return;
						}
						try {
							editText.setText(text);
						} finally {
							editorTag.setLoading(false);
						}
					}
				}.execute();
			}
			setPageHint(view);

			final View contentsBtn = view.findViewById(R.id.btn_contents);
			contentsBtn.setOnClickListener(onContentsButtonClickListener);
			final View menuButton = view.findViewById(R.id.btn_menu);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenuButtonClicked(menuButton);
				}
			});
			final MagnetScrollView scrollView = view.findViewById(R.id.scroll_view);
			setScrollViewResizeHook(scrollView, editText);
			// Scrolling is posted so it runs after layout, when getHeightOverflow reflects the
			// text's real height.
			if (!smoothScrollShown) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						// scroll the page to the bottom by default on every page
						scrollView.scrollTo(0, scrollView.getHeightOverflow());
					}
				});
				smoothScrollShown = true;
			} else {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, scrollView.getHeightOverflow());
					}
				});
			}
			// A recycled view keeps its editor, so the watcher from its earlier page goes first.
			editText.removeTextChangedListener(getEditorTag(editText).watcher);
			editText.addTextChangedListener(getEditorTag(editText).watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					EditorTag tag = getEditorTag(editText);
					// Edits made while the page is loading are not saved; every other change
					// schedules a debounced savePage.
					if (!tag.isLoading()) {
						savePage(view);
					}
					// lineCount starts at -1 in EditorTag, so the first change always requests a
					// layout; after that the scroll view is re-laid out only when the number of
					// lines changes.
					if (editText.getLineCount() != tag.lineCount) {
						tag.lineCount = editText.getLineCount();
						scrollView.requestLayout();
					}
				}
			});
			final ImageButton btnUndo = view.findViewById(R.id.btn_undo);
			// The drawable is built with the undo lifetime in seconds, so that checkUndoState can
			// show the remaining seconds as progress.
			btnUndo.setImageDrawable(new UndoDrawable(MainActivity.this, (int) TimeUnit.MILLISECONDS.toSeconds(Undo.UNDO_TTL_MILLIS)));
			btnUndo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AsyncTask<Integer, Void, String>() {
						@Override
						protected String doInBackground(Integer... integers) {
							try {
								// Undo looks up this page's entry on a background thread; null
								// means nothing was restored or the read failed.
								return undo.undo(integers[0]);
							} catch (IOException e) {
								log.error("Failed to undo", e);
								return null;
							}
						}

						@Override
						protected void onPostExecute(String result) {
							if (destroyed) {
								return;
							}
							if (result != null) {
								// The editor is not loading here, so setting the undone text also
								// saves it through the watcher; the undo entry is then deleted so
								// the same undo cannot be applied twice.
								editText.setText(result);
								log.error("Undo page {}. Hiding undo button.", pageNo);
								setUndoVisibility(btnUndo, View.INVISIBLE);
								new DeleteUndoTask(undo).execute(pageNo);
							}
						}
					}.execute(pageNo);
				}
			});
			// Polls the undo state once a second. The runnable stops when the button's tag no
			// longer points to it, which happens once the view is rebound with a new refresher or
			// destroyItem removes it.
			Runnable undoRefresher = new Runnable() {
				public void run() {
					if (btnUndo.getTag() != this) {
						return;
					}
					checkUndoState(pageNo, btnUndo);
					btnUndo.postDelayed(this, 1000);
				}
			};
			btnUndo.post(undoRefresher);
			btnUndo.setTag(undoRefresher);

			view.findViewById(R.id.get_notepad_pro).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getNotepadPro();
				}
			});
			view.findViewById(R.id.hide_get_np).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dismissal time is stored so both promotion checks can count days from
					// it.
					uiThreadProps.setUiThreadProperty("GETNP_HIDDEN", Long.toString(System.currentTimeMillis()));
					view.findViewById(R.id.get_np_page_layout).setVisibility(View.GONE);
				}
			});

			view.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rateApp();
				}
			});
			view.findViewById(R.id.hide_rate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uiThreadProps.setUiThreadProperty("RATE_HIDDEN", Long.toString(System.currentTimeMillis()));
					view.findViewById(R.id.rate_layout).setVisibility(View.GONE);
				}
			});
		}

		private void setPageHint(View page) {
			TextView tv = page.findViewById(R.id.page_hint);
			// The hint shows the page number out of pageCount + 1, the extra page after the last
			// stored one. The first page gets the swipe-left arrow, the last the swipe-right one,
			// and the rest the two-way arrow.
			tv.setText(getString(R.string.page_hint, (Integer) page.getTag(), pageCount + 1));
			TypedValue typedValue = new TypedValue();
			int pageNo = (Integer) page.getTag();
			if (pageNo == 1) {
				getTheme().resolveAttribute(R.attr.swipe_left_drawable, typedValue, true);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(typedValue.resourceId), null);
			} else if (pageNo == pageCount + 1) {
				getTheme().resolveAttribute(R.attr.swipe_right_drawable, typedValue, true);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(typedValue.resourceId), null);
			} else {
				getTheme().resolveAttribute(R.attr.swipe_drawable, typedValue, true);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(typedValue.resourceId), null);
			}
			// Promotions appear only on the last page, and the get-pro promotion takes precedence
			// over the rate promotion when both qualify.
			page.findViewById(R.id.get_np_page_layout).setVisibility(isGetNotepadProPromotionVisible() && (pageNo == pageCount + 1) ? View.VISIBLE : View.GONE);
			page.findViewById(R.id.rate_layout).setVisibility(isRatePromotionVisible() && !isGetNotepadProPromotionVisible() && (pageNo == pageCount + 1) ? View.VISIBLE : View.GONE);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			log.debug("Destroy item: {} {} {}", container, position, object);
			View view = (View) object;
			container.removeView(view);
			View btnUndo = view.findViewById(R.id.btn_undo);
			// Stops this page's undo polling before the view goes back to the recycle pool.
			btnUndo.removeCallbacks((Runnable) btnUndo.getTag());
			addRecyclable(view);
		}

		private View.OnClickListener onContentsButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, ContentsActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CONTENTS);
			}
		};
	}

	/**
	 * A static class, so the task keeps only the Undo reference and no link to the activity; an
	 * IOException while deleting is only logged.
	 */
	private static class DeleteUndoTask extends AsyncTask<Integer, Void, Void> {
		private final Undo undo;

		private DeleteUndoTask(Undo undo) {
			this.undo = undo;
		}

		@Override
		protected Void doInBackground(Integer... integers) {
			try {
				undo.deleteUndoEntry(integers[0]);
			} catch (IOException e) {
				log.error("Failed to delete undo page", e);
			}
			return null;
		}
	}

	/**
	 * Fetches the undo catalog and shows the button only while this page's entry is newer than the
	 * undo lifetime, with its remaining seconds as progress. Expired entries are deleted and the
	 * button hidden. A missing entry or a failed lookup also hides it, and a button already
	 * detached from the window is left alone.
	 */
	private void checkUndoState(final int pageNo, final ImageButton btnUndo) {
		undo.getUndoCatalog(new UiCallbackAdapter<Map<Integer, Long>>(this) {
			@Override
			public void onSuccess2(Map<Integer, Long> result) {
				if (!Utils.isViewAttached(btnUndo)) {
					return;
				}
				Long ts = result.get(pageNo);
				if (ts != null) {
					// Remaining seconds are the lifetime minus the time since the entry was
					// stored. For example, with a 60-second lifetime and an entry 45 seconds old
					// this gives 15. toSeconds truncates toward zero, so the button hides only
					// once the entry is a full second past the lifetime.
					long seconds = TimeUnit.MILLISECONDS.toSeconds(Undo.UNDO_TTL_MILLIS - (System.currentTimeMillis() - ts));
					if (seconds < 0) {
						new DeleteUndoTask(undo).execute(pageNo);
						if (btnUndo.getVisibility() != View.INVISIBLE) {
							log.error("CheckUndoState seconds {}. Hiding undo button at page {}.", seconds, pageNo);
						}
						setUndoVisibility(btnUndo, View.INVISIBLE);
					} else {
						log.error("CheckUndoState seconds {}. Showing undo button at page {}.", seconds, pageNo);
						setUndoVisibility(btnUndo, View.VISIBLE);
						((UndoDrawable) btnUndo.getDrawable()).setProgress((int) seconds);
						btnUndo.invalidate();
					}
				} else {
					if (btnUndo.getVisibility() != View.INVISIBLE) {
						log.error("No timestamp for undo. Hiding undo button at page {}.", pageNo);
					}
					setUndoVisibility(btnUndo, View.INVISIBLE);
				}
			}

			@Override
			public void onFailure2(Throwable e) {
				log.error("Failed to get undo catalog. Hiding undo button at page {}.", pageNo);
				setUndoVisibility(btnUndo, View.INVISIBLE);
			}
		});
	}

	protected void setUndoVisibility(View btnUndo, int visibility) {
		if (btnUndo.getVisibility() == visibility) {
			return;
		}
		btnUndo.setVisibility(visibility);
	}

	protected int getScreenHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_CONTENTS:
				// ContentsActivity's result code is the 1-based page number; RESULT_OK (-1) and
				// RESULT_CANCELED (0) are ignored.
				if (resultCode > 0) {
					viewPager.setCurrentItem(resultCode - 1, true);
				}
				break;
			case REQUEST_CODE_OPEN:
				// Pickers may return the chosen backup either as the intent data or as an
				// EXTRA_STREAM extra, so both are tried.
				if (data != null) {
					Uri backupUri = data.getData();
					if (backupUri == null) {
						backupUri = data.getParcelableExtra(Intent.EXTRA_STREAM);
					}
					if (backupUri != null) {
						restoreFromUri(backupUri);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Debounces saving: each call bumps the page's version and schedules a check after
	 * SAVE_DELAY_MILLIS, and only the check holding the latest version writes. The text is
	 * captured now, so the value saved is the one from the newest change.
	 */
	private void savePage(final View view) {
		final EditText editText = view.findViewById(R.id.edit_text);
		final ImageButton btnUndo = view.findViewById(R.id.btn_undo);
		final String text = editText.getText().toString();
		final int pageNo = (Integer) view.getTag();
		// SparseIntArray gives 0 for a page with no entry, so the first edit of a page becomes
		// version 1.
		final int currentVersion = versionCounters.get(pageNo) + 1;
		versionCounters.put(pageNo, currentVersion);
		view.postDelayed(new Runnable() {
			@SuppressLint("StaticFieldLeak")
			@Override
			public void run() {
				// A newer edit has replaced this one. For example, three quick keystrokes set
				// versions 1, 2 and 3, and only the third check goes on to save.
				if (versionCounters.get(pageNo) != currentVersion) {
					return;
				}
				final boolean emptyPage = text.length() == 0;
				// When the page is visible, is the last stored page and is now empty, the soft
				// keyboard is hidden.
				if (emptyPage && view.equals(adapter.getPrimaryItem()) && pageNo == adapter.getPageCount()) {
					if (adapter.getPageCount() > 0) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						}
					}
				}
				new IoAsyncTask<Void, Void, Pair<Integer, Boolean>>() {
					@Override
					protected Pair<Integer, Boolean> doInBackground2(Void... voids) throws IOException {
						// Typing exactly DUMP_CODE on a page that did not already hold it
						// requests a debug dump after the save. The stored text is read before it
						// is overwritten, so saving the same text again does not trigger it a
						// second time.
						boolean dumpRequested = DUMP_CODE.equals(text) && !DUMP_CODE.equals(pageStorage.loadPageText(pageNo));
						if (pageStorage.savePage(pageNo, text) != null) {
							return Pair.create(pageStorage.getPageCount(), dumpRequested);
						} else {
							log.error("Failed to save page.");
							return Pair.create(-1, false);
						}
					}

					@Override
					protected void onPostExecute2(Pair<Integer, Boolean> count) {
						if (destroyed) {
							return;
						}
						checkUndoState(pageNo, btnUndo);
						// After a save the pager size follows storage, and -1 marks a failed save
						// whose count is not applied.
						if (count.first >= 0) {
							adapter.setPageCount(count.first);
						}
						if (count.second) {
							dumpAndSendDebugInfo();
						}
					}
				}.execute();
			}
		}, SAVE_DELAY_MILLIS);
	}

	void onMenuButtonClicked(View btnMenu) {
		openOptionsMenu();
	}

	/**
	 * Per-editor state kept in the EditText's tag: whether text is being loaded, the last line
	 * count, and the watcher now attached. Because a recycled page keeps its editor, this state
	 * carries across rebinding.
	 */
	public static class EditorTag {
		private int lineCount;
		private boolean loading;
		private TextWatcher watcher;

		EditorTag(boolean val) {
			this.loading = val;
			lineCount = -1;
		}

		boolean isLoading() {
			return loading;
		}

		void setLoading(boolean loading) {
			this.loading = loading;
		}
	}

	/**
	 * Creates the tag on first use with loading off; any other object in the editor's tag is
	 * replaced.
	 */
	public EditorTag getEditorTag(EditText editText) {
		Object tag = editText.getTag();
		if (!(tag instanceof EditorTag)) {
			tag = new EditorTag(false);
			editText.setTag(tag);
		}
		return (EditorTag) tag;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_send_mail:
				sendPageAsEmail();
				return true;
			case R.id.menu_item_send_sms:
				sendPageAsTextMessage();
				return true;
			case R.id.menu_item_share:
				sharePage();
				return true;
			case R.id.menu_item_settings:
				showSettingsDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only the three notepad styles are accepted; any other stored id falls back to the light
	 * theme.
	 */
	private int normalizeThemeId(int theme) {
		switch (theme) {
			case R.style.notepad_dark:
			case R.style.notepad_gray:
			case R.style.notepad_light:
				return theme;
			default:
				return R.style.notepad_light;
		}
	}
}
