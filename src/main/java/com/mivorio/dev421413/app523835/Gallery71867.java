/*
 * Shows a swipeable gallery of bundled asset photos and lets the user toggle captions, share the
 * current photo or set it as wallpaper. Each page is a fragment built from three parallel
 * string-array resources: file names, titles and captions. The pager adapter keeps weak references
 * to live page fragments so a caption toggle can reach pages that already exist, while pages built
 * later read the activity's mCaptionVisible flag. Sharing hands other apps a content URI under the
 * app's asset provider authority. Setting a wallpaper either streams the asset straight into
 * WallpaperManager, or exports a copy to public Pictures storage, registers it in MediaStore and
 * offers an attach-data chooser. A receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast only when a direct stream attempt set pendingWallpaperLoad.
 */
package com.mivorio.dev421413.app523835;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery71867 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {

	/**
	 * The page count comes from the file-name array alone, so the titles and captions arrays must
	 * hold at least as many entries, or getItem indexes past their end.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a pager position to a weak fragment reference, so the map never keeps a destroyed
		 * page alive; a cleared or missing entry makes getFragmentAt return null.
		 */
		private Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery71867_photo_files).length;
		}

		/*
		 * Return an existing instance of fragment
		 */
		public final Fragment getFragmentAt(int pos) {
			// Null here means either the position was never instantiated or its reference has been
			// cleared or collected, and callers must handle both cases.
			WeakReference<Fragment> fr = fragments.get(pos);
			return fr != null ? fr.get() : null;
		}

		@Override
		public final Fragment getItem(int pos) {
			PhotoViewerFragment frag = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] filenames = resources.getStringArray(R.array.Gallery71867_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery71867_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery71867_photo_captions);
				if (filenames != null && titles != null && captions != null) {
					// This prefix must match the one in getPhotoAssetPath, so the shown, shared
					// and exported photos all name the same asset.
					String photo_asset = "Gallery71867/gallery_523835_421413_71867/" + filenames[pos];
					// The caption flag is read when the page is built, so a page created after a
					// toggle already starts in the current caption state.
					frag = PhotoViewerFragment.newInstance(photo_asset, titles[pos], captions[pos], mCaptionVisible, captionLoader);
                }
			}
			// Stays null when resources or any of the three arrays is unavailable.
			return frag;
		}

		@Override
		public final void destroyItem(ViewGroup container, int pos, Object object) {
			super.destroyItem(container, pos, object);
			WeakReference<Fragment> fr = fragments.get(pos);
			if (fr != null) {
				// The reference is cleared but the key stays in the map until instantiateItem
				// replaces it for the same position.
				fr.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int pos) {
			// The superclass hands back the fragment it already holds for this position when one
			// exists, which is why updateCaptionVisibility can call this to fetch a live page
			// instead of building a new one.
			Object obj = super.instantiateItem(container, pos);
			if (obj != null) {
				// The cast holds because getItem only ever builds PhotoViewerFragment instances.
				PhotoViewerFragment frag = (PhotoViewerFragment) obj;
				WeakReference<Fragment> fr = fragments.get(pos);
				if (fr != null) {
					fr.clear();
				}
				// Any older reference for the position was cleared above before this new one
				// replaces it.
				fragments.put(pos, new WeakReference<Fragment>(frag));
			}
			return obj;
		}
	}

	int currentPosition = -1;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	// Whether to start at the position passed in the intent extras
	private boolean restoreIndexFromIntent = false;

	/**
	 * Decided once, when the activity is constructed; it gates the options menu item, the context
	 * menu entry and setAsWallpaper.
	 */
	private boolean isWallpaperSupported = !WallpaperSupport.isUnsupported();
	private boolean isShareSupported = true;
	private boolean isCaptionsSupported = true;

	private final BroadcastReceiver mWallpaperReceiver = new WallpaperReceiver();
	private ShareActionProvider mShareActionProvider = null;
	private ShareHelper shareHelper = null;

	/**
	 * Set just before a direct setStream, and reset on IOException or when the wallpaper-changed
	 * receiver reports success.
	 */
	private boolean pendingWallpaperLoad = false;

	/**
	 * Only an initial value; onCreate overwrites it from the saved state or from
	 * isCaptionsSupported.
	 */
	private boolean mCaptionVisible = isCaptionsSupported;
	private CaptionLoader captionLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);

		// Set up the ActionBar and its menu
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
			MenuHelper.setTitle(actionBar, "Herobrine");
		}

		// restore caption visibility state
		if (savedInstanceState != null) {
			// A missing key defaults to showing captions.
			mCaptionVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			mCaptionVisible = isCaptionsSupported;
		}

		// Initialize caption loader
		captionLoader = CaptionLoader.getInstance(this);

		// Wallpaper change
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the pair must stay balanced, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(mWallpaperReceiver, wallpaperFilter);

		// Set up the ViewPager instance
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 20dp to pixels for the gap between pages, for example 30 pixels on a display
		// with density 1.5.
		int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		pager.setPageMargin(marginPixels);
		// The adapter must be set before setCurrentItem is called below, and the listener is
		// attached so the first selection and scroll events reach this activity.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// Restore current item position
		if (restoreIndexFromIntent) {
			Bundle extras = getIntent().getExtras();
			int item_position = -1;
			if (extras != null) {
				item_position = extras.getInt("index_position", -1);
			}
			// A missing extras bundle and a missing key both give -1, which leaves the pager on
			// its first page.
			if (item_position != -1) {
				pager.setCurrentItem(item_position);
			}
		}

        // Set up banner ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.photoAdHolder);
        AdManager.setupAds(this, adLayout, AdLayout.AdPosition.UP);

        // Ads initializer class
        AdInitializer.initialize(this);
	}

	@Override
	public void onDestroy() {
		// The ad teardown runs before super, and the receiver is unregistered after it.
		AdManager.onDestroy(this);
		super.onDestroy();
		unregisterReceiver(mWallpaperReceiver);
	}

	/*
	 * Generic way to create a share file intent
	 */
	private Intent createShareIntent(int item_index) {
		// Returns null when sharing is off or the position has no asset path. For a file entry
		// "a.jpg" the stream URI is the provider authority followed by the full asset path. The
		// MIME type is always image/jpeg, whatever the file extension.
		Intent shareIntent = null;

		if (isShareSupported) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String photo_asset = getPhotoAssetPath(item_index);
			if (photo_asset != "") {
				Uri photoUri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + photo_asset);
				shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
			} else {
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	/*
	 * Wraps the share intent in an intent chooser
	 */
	private Intent createShareChooser(int item_index) {
		Intent chooserIntent = null;
		if (isShareSupported) {
			Intent shareIntent = createShareIntent(item_index);
			if (shareIntent != null) {
				// Wraps the send intent so the user picks the target app, titled with the
				// share_using string.
				chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return chooserIntent;
	}

	/*
	 * Get the asset path for a given item (photo)
	 */
	private String getPhotoAssetPath(int item_position) {
		String[] photos = getResources().getStringArray(R.array.Gallery71867_photo_files);
		String photo_asset = "";
		int num_items = photos.length;
		// Gives "" for an out-of-range position or an empty array entry; callers test for ""
		// before building URIs or opening assets.
		if (item_position >= 0 && item_position < num_items) {
			if (!"".equals(photos[item_position])) {
				photo_asset = "Gallery71867/gallery_523835_421413_71867/" + photos[item_position];
			}
		}
		return photo_asset;
	}

	/**
	 * Change caption visibility for a particular item
	 */
	private void updateCaptionVisibility(int position, boolean visible, boolean animate) {
		// The range check makes the position + 1 call from onPageScrolled on the last page do
		// nothing.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// Set caption visibility for given item
			PhotoViewerFragment photoFrag =
				(PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (photoFrag != null) {
				// Null only if the adapter returned no fragment for the position.
				photoFrag.setCaptionVisible(visible, animate);
			}
		}
	}

	/**
	 * Adjust caption display as item is scrolled
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Update the captions of the current and the next item
		updateCaptionVisibility(position, mCaptionVisible, false);
		// The neighbour coming into view during a swipe gets the current state too; scroll
		// callbacks fire many times per swipe, so these updates are never animated.
		updateCaptionVisibility(position + 1, mCaptionVisible, false);
	}

	/**
	 * Ignore changes in page scroll state
	 */
	@Override
	public final void onPageScrollStateChanged(int scrollState) {
	}

	/**
	 * Take appropriate action as a new item is shown
	 */
	@Override
	public final void onPageSelected(int position) {
		pager.resetPageStates();
		updateCaptionVisibility(position, mCaptionVisible, false);
		if (mShareActionProvider != null) {
			// Points the action-bar share provider at the newly shown photo, since it was last set
			// for the previous page.
			Intent shareIntent = createShareIntent(pager.getCurrentItem());
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 0 is the about dialog, matching showDialog(0) in onOptionsItemSelected.
		case 0:
			dialog = AboutDialog.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Remove items according to configuration capabilities
			if (!isCaptionsSupported) {
				// Items are removed by the capability flags before the common items are added, so
				// disabled features never show up in the menu.
				menu.removeItem(R.id.captions);
			}

			if (!isShareSupported) {
				menu.removeItem(R.id.share);
			}

			if (!isWallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}

			// Inflate custom menu items
			MenuHelper.addCommonItems(inflater, menu);
		}

		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			// The provider exists only once the menu is created, which is why onPageSelected
			// checks it for null.
			mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();

			if (mShareActionProvider != null) {
				// The provider keeps its ranking of chosen share targets in this history file.
				mShareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent(pager.getCurrentItem());
				// The intent is seeded with the current page here, because no onPageSelected call
				// may follow before the user shares.
				mShareActionProvider.setShareIntent(shareIntent);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.about:
			handled = true;
			showDialog(0);
			break;
		case R.id.captions:
			{
				// The flag flips before any page is updated, so every page below, and every page
				// built later by getItem, sees the new value.
				mCaptionVisible = !mCaptionVisible;
				int current_pos = pager.getCurrentItem();
				// Only the current page is animated. Other live pages are updated without animation.
				// Pages not yet created read mCaptionVisible when getItem builds them.
				updateCaptionVisibility(current_pos, mCaptionVisible, true);
				// Fragments that are not alive return null from getFragmentAt and are skipped;
				// they pick up the flag when getItem rebuilds them.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					PhotoViewerFragment photoFrag = (PhotoViewerFragment) pagerAdapter.getFragmentAt(i);
					if (i != current_pos && photoFrag != null) {
						photoFrag.setCaptionVisible(mCaptionVisible, false);
					}
				}
			}
			handled = true;
			break;
		case R.id.share:
			// The chooser is built for whichever page is current when the item is tapped.
			startActivity(createShareChooser(pager.getCurrentItem()));
			handled = true;
			break;
		case R.id.set_as_wallpaper:
			setAsWallpaper(pager.getCurrentItem());
			handled = true;
			break;
		default:
			// MenuHelper gets the first chance at unknown items; super runs only when MenuHelper
			// does not handle them.
			handled = MenuHelper.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Context menu implementation
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (isWallpaperSupported) {
			// Group ids carry the action: 1 is wallpaper and 3 is share. Every item id is 0, so
			// onContextItemSelected switches on the group instead.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (isShareSupported) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/*
	 * Context menu implementation
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int item_position = pager.getCurrentItem();
		// Only a valid current page leads to a wallpaper or share action; otherwise the superclass
		// handles the item.
		if (item_position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (isWallpaperSupported) {
					setAsWallpaper(item_position);
				}
				break;
			case 2:
				// Group 2 is never added above; an item in it is consumed without any action.
				break;
			case 3:
				if (isShareSupported) {
					Intent intent = createShareChooser(item_position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Uses one of two paths. Before Gingerbread, unless WallpaperFallback prefers a chooser, the
	 * asset is streamed straight into WallpaperManager. Otherwise a copy is exported, resolved to
	 * a MediaStore URI and offered through an ACTION_ATTACH_DATA chooser, with WallpaperFallback
	 * or a direct stream used when no activity handles the chooser.
	 */
	private void setAsWallpaper(int item_position) {
		if (isWallpaperSupported) {
			Uri fullExportedPhotoUri = null;
			// On old versions without the fallback, set the wallpaper directly
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.prefersChooser()) {
				String photo_asset = getPhotoAssetPath(item_position);
				if (photo_asset != "") {
					try {
						// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast finds it
						// set and shows the success toast.
						pendingWallpaperLoad = true;
						InputStream is = getResources().getAssets().open(photo_asset);
						try {
							WallpaperManager.getInstance(this).setStream(is);
						} finally {
							// Closed in finally so the asset stream is released even when
							// setStream throws.
							is.close();
						}
					} catch (IOException e) {
						pendingWallpaperLoad = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (isWallpaperSupported) {
					String photo_asset = getPhotoAssetPath(item_position);
					// The asset is exported for the wallpaper, so the copy is named after
					// "wallpaper" instead of the asset. The copy is then looked up or registered
					// in MediaStore, because the ACTION_ATTACH_DATA chooser is given a MediaStore
					// content URI, not a file URI.
					if (photo_asset != "") {
						// First export the asset into the public external file store
						Uri exportedPhotoUri = exportPhotoToPictures(item_position, isWallpaperSupported);
						File exportedPhotoFile = new File(exportedPhotoUri.getPath());
						String exportedPhotoFileAbsolutePath = exportedPhotoFile.getAbsolutePath();
						// Look up the photo in MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						// or insert it there, to get a content URI for it
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
							new String[] { exportedPhotoFileAbsolutePath }, null);
						// The query matches the DATA column exactly against that path; a first row
						// with id 42 yields the images media content URI ending in /42.
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							fullExportedPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
						} else if (exportedPhotoFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, exportedPhotoFileAbsolutePath);
							fullExportedPhotoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							// Closed whichever branch ran, once the id has been read.
							cursor.close();
						}
						if (fullExportedPhotoUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(fullExportedPhotoUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// NEW_TASK starts the chooser in a task of its own.
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException anfe) {
								// No activity handles the chooser: use the WallpaperFallback class
								// if available, otherwise use the WallpaperManager directly.
								if (WallpaperFallback.isAvailable()) {
									// The fallback receives this activity and handles the
									// wallpaper itself.
									WallpaperFallback.start(this);
								} else {
									try {
										if (photo_asset != "") {
											try {
												// This repeats the direct-stream path, with the same
												// flag handling as the pre-Gingerbread branch.
												pendingWallpaperLoad = true;
												InputStream is = getResources().getAssets().open(photo_asset);
												try {
													WallpaperManager.getInstance(this).setStream(is);
												} finally {
													is.close();
												}
											} catch (IOException e) {
												pendingWallpaperLoad = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e) { 
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exports the selected photo to the public Pictures directory on the device
	 * and returns the file URI of the exported copy
	 */
	private Uri exportPhotoToPictures(int item_index, boolean forWallpaper) {
		Uri exportPhotoUri = null;
		String photo_asset = getPhotoAssetPath(item_index);
		if (photo_asset != "") {
			// Parsing the relative asset path makes its last segment the bare file name, for
			// example "a.jpg".
			Uri photoUri = Uri.parse(photo_asset);
			if (photoUri != null) {
				String uri_filename = photoUri.getLastPathSegment();
				// The suffix keeps its dot, as in ".jpg"; the wallpaper case below then keeps only
				// that suffix, so "a.png" is exported under the prefix "wallpaper" as
				// "wallpaper.png".
				String file_suffix = uri_filename.substring(uri_filename.lastIndexOf("."));
				if (forWallpaper) {
					if (uri_filename == null || "".equals(uri_filename)) {
						uri_filename = "wallpaper";
						file_suffix = ".jpg";
					} else {
						file_suffix = uri_filename.substring(uri_filename.lastIndexOf("."));
						uri_filename = "wallpaper"; // Force wallpaper prefix here
					}
				} else {
					if (uri_filename == null || "".equals(uri_filename)) {
						uri_filename = "image";
						file_suffix = ".jpg";
					}
				}

				File picturesDir = null;
				// Froyo and later ask the platform for the public Pictures directory; older
				// versions build the same folder under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
				} else {
					// Publicly accessible Pictures directory was added in 
					// API Level 8 (Android 2.2) so fall back to hardcoded 
					// path if we're on an older device
					picturesDir = new File(Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures"
							+ File.separator + "How to Draw Minecraft");
				}

				if (!picturesDir.exists()) {
					// The folder is created on first export, together with any missing parents.
					picturesDir.mkdirs();
				}

				// Picks a name that does not clash with an earlier export, so repeated wallpaper
				// exports do not overwrite each other.
				String uniqueIndexableUri = buildUniqueFileUri(picturesDir.getAbsolutePath(), uri_filename, file_suffix);
				if (uniqueIndexableUri != null) {
					exportPhotoUri = Uri.parse(uniqueIndexableUri);
					File targetExportFile;
					if (exportPhotoUri != null) {
						targetExportFile = new File(exportPhotoUri.getPath());
					} else {
						targetExportFile = null;
					}

					if (targetExportFile != null) {
						try {
							copyAssetToFile(getResources().getAssets().openFd(photo_asset),	targetExportFile);
							// Asks the media scanner to index the new file, so gallery apps can
							// see it.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportPhotoUri));
						} catch (IOException e) {
							e.printStackTrace();
							// A failed copy removes the partial file before the failure toast is
							// shown.
							targetExportFile.delete();
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		return exportPhotoUri;
	}

	private static String buildUniqueFileUri(String dirPath, String filePrefix, String fileSuffix) {
		String uniqueUri = null;
		String fileName = (filePrefix + fileSuffix);
	    File file = new File(dirPath, fileName);
	    for (int i = 1; file.exists(); i++) {
	      fileName = (filePrefix + i + fileSuffix);
	      file = new File(dirPath, fileName);
	    }

	    uniqueUri = "file://" + dirPath + File.separator + fileName;
	    return uniqueUri;
	}

	private static void copyAssetToFile(AssetFileDescriptor asset, File target) throws IOException {
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			// Copies in 8 KB chunks.
			byte[] buff = new byte[8192];
			inputStream = new BufferedInputStream(asset.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(target));
			int read;
			// The loop stops when read returns -1, and only the bytes actually read are written
			// from the buffer.
			while ((read = inputStream.read(buff)) != -1) {
				outputStream.write(buff, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging, so exportPhotoToPictures can delete the target file.
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					// Closing the output stream flushes the buffered bytes into the file.
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save caption visibility state
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Written under the same key that onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", mCaptionVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The default of true matches the one in onCreate, and the flag is set before super
			// restores the rest of the state.
			mCaptionVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Ad activity lifecycle methods
	 */
	@Override
    protected void onStart() {
		super.onStart();
		// Each ad lifecycle hook runs after super on start and resume, and before super on pause,
		// destroy and back press.
		AdManager.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AdManager.onStop(this);
	}
	
	@Override
	protected void onPause() {
		AdManager.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdManager.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * A single static helper shared by every instance, used in onCreate to fetch the action-bar
	 * icon.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Any wallpaper change arriving while the flag is false, such as one made through the
			// chooser path or by another app, is ignored.
			if (pendingWallpaperLoad) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				pendingWallpaperLoad = false;
			}
		}
	}
}
