/*
 * An activity that pages through a fixed list of bundled image assets, one PhotoViewerFragment per
 * entry of a string-array resource, shown in a PhotoViewPager. One activity-wide captionVisible
 * flag controls captions: the options menu toggles it, the instance-state bundle saves it, and it
 * is pushed into fragments as pages scroll or are selected. Share intents carry a content-provider
 * URI built from the asset path, and the action-bar share provider's intent is refreshed on each
 * page selection. Setting a wallpaper either streams the asset into WallpaperManager, or copies it
 * to external storage, registers it with MediaStore and offers an ATTACH_DATA chooser. A
 * WALLPAPER_CHANGED receiver, registered in onCreate and removed in onDestroy, shows a success
 * toast when a request is pending, and ad calls are forwarded from start, stop, pause, resume,
 * back and destroy.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery71864 extends SherlockFragmentActivity  implements ViewPager.OnPageChangeListener{
	int selectedIndex = -1;
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	private boolean restoreIndex = false;
	/**
	 * Computed once when the activity is constructed, then used to hide the wallpaper menu item,
	 * skip the context-menu entry and guard setAsWallpaper.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isUnsupported();
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	/**
	 * Kept in a final field so onDestroy can unregister the same instance that onCreate
	 * registered.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private  ShareActionProvider shareProvider = null;
	private ShareHelper shareHelper = null;
	/**
	 * Set just before a direct WallpaperManager.setStream call and cleared by the receiver after
	 * its toast, so each pending request shows one toast; an IOException clears it with no toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Field initializers run in order, so captionsEnabled already holds true here; onCreate then
	 * overwrites this from the saved bundle when there is one.
	 */
	private boolean captionVisible = captionsEnabled;
	
	private CaptionLoader captionLoader = null;
	
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Wallpaper changes made while no request from this activity is pending are ignored.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
			MenuHelper.setTitle(actionBar, "Pig");
		}

		if (savedInstanceState != null) {
			// A saved state wins over the default; a bundle without the key gives true.
			captionVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else {
			captionVisible = captionsEnabled;
		}
		
		// Must be assigned before the adapter is attached, because getItem hands this loader to
		// every new fragment.
		captionLoader = CaptionLoader.getInstance(this);
		
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, filter);
		
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// 20 dp converted to pixels for the gap between pages, e.g. a display density of 2.0 gives
		// 40 px.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		
		pager.setOnPageChangeListener(this);

		// The intent's index_position extra is applied only when restoreIndex is true; -1, or no
		// extras, keeps the pager on its first page.
		if (restoreIndex) {
			// Start at the index position passed with the intent, if any
			int indexPosition = -1;
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				indexPosition = extras.getInt("index_position", -1);
			}
			if(indexPosition != -1) {
				pager.setCurrentItem(indexPosition);
			}
		}
		
		// Ad Support
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.photoAdHolder), AdLayout.AdPosition.UP);

		AdInitializer.initialize(this);
	}

	@Override
	public void onDestroy() {
		AdManager.onDestroy(this);
		super.onDestroy();
		this.unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Returns null when sharing is off or the index has no photo path, so callers must handle a
	 * null intent.
	 */
	private Intent createShareIntent(final int position) {
		Intent imageShareIntent = null;
		if(shareEnabled) {
			imageShareIntent = new Intent(Intent.ACTION_SEND);
			imageShareIntent.setType("image/jpeg");
			// Set the resource URI
			String assetName = getPhotoPath(position);

			if (assetName != "") {
				Uri fileUri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + assetName);
				// Add the URI to the Intent.
				imageShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			}
			else {
				imageShareIntent = null;
			}
		}
		return imageShareIntent;
	}

	/**
	 * Wraps the share intent in a system chooser titled with share_using; null whenever
	 * createShareIntent is null.
	 */
	private Intent createShareChooser(final int position) {
		Intent shareChooserIntent = null;
		if(shareEnabled) {
			Intent shareIntent = createShareIntent(position);
			if (shareIntent != null) {
				shareChooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareChooserIntent;
	}

	private String getPhotoPath(int index) {
		String path = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery71864_photo_files);
		// Out-of-range indices, such as -1 or the array length, and empty entries all yield the
		// empty default.
		if (index >=0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
			path = "Gallery71864/gallery_523835_421413_71864/" + photoFiles[index];
		}
		return path;
	}
	
	/**
	 * Goes through instantiateItem, so the fragment for that position is fetched or created and
	 * its weak reference is refreshed; out-of-range indices, such as position + 1 on the last
	 * page, are ignored.
	 */
	private void updateFragmentCaption(final int index, final boolean visible, final boolean animate) {
		if(index >= 0 && index < adapter.getCount()) {
			PhotoViewerFragment photoFrag = (PhotoViewerFragment) adapter.instantiateItem(pager, index);
			if (photoFrag != null) {
				photoFrag.setCaptionVisible(visible, animate);
			}
		}
	}
	
	@Override
	public final void onPageScrollStateChanged(int arg0) {
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, the page at position and the one to its right can both be on screen, so
		// both get the current caption state without animation.
		updateFragmentCaption(position, captionVisible, false);
		updateFragmentCaption(position + 1, captionVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.resetPageStates();
		updateFragmentCaption(position, captionVisible, false);
		// shareProvider stays null until onCreateOptionsMenu runs, so before that page changes
		// skip the update.
		if (shareProvider != null) {
			shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
		}
	}

	/**
	 * Id handed to showDialog by the about menu item and matched in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ABOUT:
			dialog = AboutDialog.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items are removed according to the feature flags before the common items are
			// appended.
			if(!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!shareEnabled) {
				menu.removeItem(R.id.share);
			}
			if(!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
			MenuHelper.addCommonItems(inflater, menu);
		}
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			// The provider is kept so onPageSelected can point it at whichever photo becomes
			// current.
			shareProvider =  (ShareActionProvider) shareItem.getActionProvider();
			if (shareProvider != null) {
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			startActivity(createShareChooser(pager.getCurrentItem()));
			handled = true;
			break;
		case R.id.about:
			showDialog(DIALOG_ABOUT);
			handled = true;
			break;
		case R.id.captions:
			{
				// The flag is flipped first, so fragments created later by getItem start with the
				// new state.
				captionVisible = !captionVisible;
				int currentItem = pager.getCurrentItem();
				// Only the visible page gets animate true; the others are updated without it.
				updateFragmentCaption(currentItem, captionVisible, true);
				// Only fragments still reachable through the weak map are updated here; cleared
				// ones read captionVisible again when getItem recreates them.
				for(int i=0;i < adapter.getCount();i++) {
					PhotoViewerFragment photoFrag = (PhotoViewerFragment)adapter.getExistingFragment(i);
					if (i != currentItem && photoFrag != null) {
						photoFrag.setCaptionVisible(captionVisible, false);
					}
				}
				handled = true;
			}
			break;
		case R.id.set_as_wallpaper:
			setAsWallpaper(pager.getCurrentItem());
			handled = true;
			break;
		default:	
			// Unhandled items go first to MenuHelper, and only if it declines are they passed to
			// the superclass.
			if (!MenuHelper.handleItemSelected(this, item)) {
				handled = super.onOptionsItemSelected(item);
			}
			else {
				handled = true;
			}
			break;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperSupported) {
			menu.add(Menu.FIRST, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(Menu.FIRST + 2, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = pager.getCurrentItem();
		boolean processed = false;
		// A position of -1 falls back to the superclass without acting on any group.
		if (position != -1) {
			switch(item.getGroupId()) {
			case Menu.FIRST:
				if (wallpaperSupported) {
					setAsWallpaper(position);
				}
				processed = true;
				break;
			// No entry in this group is added by onCreateContextMenu, but the item is still
			// reported as consumed.
			case Menu.FIRST + 1:
				// nothing to do for this group
				processed = true;
				break;
			case Menu.FIRST + 2:
				if (shareEnabled) {
					Intent shareChooserIntent = createShareChooser(position);
					if (shareChooserIntent != null) {
						startActivity(shareChooserIntent);
					}
				}
				processed = true;
				break;
			default:
				processed = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	private void setAsWallpaper(final int position) {
		if (wallpaperSupported) {
			// Before Gingerbread, unless WallpaperFallback.prefersChooser(), the asset is streamed straight
			// into WallpaperManager. wallpaperPending is set first so the WALLPAPER_CHANGED
			// broadcast shows the success toast, and it is cleared again on IOException.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.prefersChooser()) {
				String assetName = getPhotoPath(position);
				if (assetName != "") {
					try {
						wallpaperPending = true;
						InputStream wallpaperIS = getResources().getAssets().open(assetName);
						try {
							WallpaperManager.getInstance(this).setStream(wallpaperIS);
						} finally {
							wallpaperIS.close();
						}
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (wallpaperSupported) {
				String assetName = getPhotoPath(position);
				if (assetName != "") {
					Uri fileUri = null;
					Uri uri = exportPhotoUri(position, wallpaperSupported);
					File file = new File(uri.getPath());

					final String absolutePath = file.getAbsolutePath();

					// Looks for an existing MediaStore row whose DATA column equals the exported
					// file's path; a hit with _ID 42 gives EXTERNAL_CONTENT_URI/42.
					final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",  new String[] { absolutePath }, null);
					if (cursor != null && cursor.moveToFirst()) {
						final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ id);
					}
					else if (file.exists()) {
						// With no existing row, the exported file is registered by inserting its
						// path, and the returned URI is used.
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, absolutePath);

						fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
					if (fileUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(fileUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						final Intent wpChooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
						// NEW_TASK lets the chooser and the app picked from it run in their own
						// task.
						wpChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);							
						try {
							startActivity(wpChooserIntent);
						}
						catch (ActivityNotFoundException anfe) {
							if (WallpaperFallback.isAvailable()) {
								WallpaperFallback.start(this);
							}
							else {
								try {
									if (assetName != "") {
										try {
											wallpaperPending = true;
											InputStream wallpaperIS = getResources().getAssets().open(assetName);
											try {
												WallpaperManager.getInstance(this).setStream(wallpaperIS);
											} finally {
												wallpaperIS.close();
											}
										} catch (IOException e) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (NullPointerException npe) {
									// ignored
								}
							}
						}
					}
				}
			}
		}
	}
	
	private Uri exportPhotoUri(final int index, final boolean imageAsWallpaper) {
		Uri exportFileUri = null;
		String assetName = getPhotoPath(index);
		if (assetName != "") {
			Uri assetUri = Uri.parse(assetName);
			if (assetUri != null) {
				String outputName;
				String outputExt;
				String fileName = assetUri.getLastPathSegment();
				String extension = fileName.substring(fileName.lastIndexOf("."));
				if (imageAsWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						outputExt = fileName.substring(fileName.lastIndexOf("."));
						outputName = new String("wallpaper");
					}
					else {
						outputName = new String("wallpaper");
						outputExt = new String(".jpg");
					}
				}
				else if (fileName != null && !"".equals(fileName)) {
					outputName = fileName;
					outputExt = extension;
				}
				else {
					outputName = new String("image");
					outputExt = new String(".jpg");
				}

				File fileOutputDir;
				// From Froyo on, the public Pictures directory comes from the API; older builds
				// assemble the same Pictures path under external storage by hand.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					fileOutputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
				}
				else {
					fileOutputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"+ File.separator +  "How to Draw Minecraft");
				}

				if (!fileOutputDir.exists()) {
					fileOutputDir.mkdirs();
				}

				String uniqueFileName = fileOutputDir.getAbsolutePath();;
				if (uniqueFileName != null) {
					uniqueFileName = uniqueFilePath(uniqueFileName, outputName, outputExt);
				}

				Uri filePath = null;
				if (uniqueFileName != null) {
					filePath = Uri.parse(uniqueFileName);
					if (filePath != null) {
						File newFile = new File(filePath.getPath());
						exportFileUri = filePath;

						if (newFile != null) {
							try {
								// openFd works only for assets stored uncompressed in the package;
								// otherwise it throws IOException, which lands in the handler
								// below.
								copyAssetToFile(getResources().getAssets().openFd(assetName), newFile);
								
								// notify media scanner about new file
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePath));
							} catch (IOException e) {
								// A failed copy removes the partial file and shows the failure
								// toast.
								e.printStackTrace();
								newFile.delete();
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
		return exportFileUri;
	}

	private static String uniqueFilePath(String filePath, String fileName, String extension) {
		int i = 0;
		String uniqueFileName = fileName + extension;
		File prospective = new File(filePath, uniqueFileName);
		while (prospective.exists()) {
			i ++;
			uniqueFileName = fileName + i + extension;
			prospective = new File(filePath, uniqueFileName);
		}
		return "file://"+filePath + File.separator + uniqueFileName;
	}

	
	/**
	 * Streams the asset into outputFile through an 8 KiB buffer and closes both streams in
	 * finally. Read or write errors are logged and rethrown, so the caller can delete the partial
	 * file.
	 */
	private final static void copyAssetToFile(final AssetFileDescriptor assetFd, final File outputFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte buffer[] = new byte[8 * 1024];
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(outputFile));

		    while (true)  {
		        int n = is.read(buffer);
		    	// read returns -1 only at end of stream; any other count, including a short read,
		    	// is written as is.
		    	if (n == -1)
		    		break;
				os.write(buffer, 0, n);
		    }
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Read back under the same key both in onCreate and in onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		if (inState != null) {
			// Uses the same key and the same true default as onCreate.
			captionVisible = inState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(inState);
	}
	
	/**
	 * Builds one PhotoViewerFragment per photo entry and keeps a position-to-fragment map of weak
	 * references, so the activity can reach live fragments without keeping them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		private Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			// The count is read from the resource on every call, so it always matches the array
			// that getPhotoPath and getItem index.
			return getResources().getStringArray(R.array.Gallery71864_photo_files).length;
		}
	
		public final Fragment getExistingFragment(final int index) {
			Fragment existingFragment = null;
			final WeakReference<Fragment> ref = fragments.get(index);
			if (ref != null) {
				existingFragment = ref.get();
			}
			return existingFragment;
		}
		
		@Override
		public final Fragment getItem(final int index) {
			Fragment fragment = null;
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery71864_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery71864_photo_titles);
				String[] photoDescs = res.getStringArray(R.array.Gallery71864_photo_captions);
				if (photoFiles != null && photoTitles != null && photoDescs != null) {
					// The title and caption arrays are indexed by the same position, so each must
					// be at least as long as the photo file array.
					fragment = PhotoViewerFragment.newInstance("Gallery71864/gallery_523835_421413_71864/" + photoFiles[index], photoTitles[index], photoDescs[index], captionVisible, captionLoader);
				}
			}
			return fragment;
		}
		

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The reference is cleared but its key stays in the map, so getExistingFragment
			// returns null for this position until it is instantiated again.
			final WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns a restored or newly created fragment; any older reference for
			// this position is cleared and replaced with one to it.
			final Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				WeakReference<Fragment> ref =  fragments.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdManager.onStop(this);
	}

	@Override
	protected void onPause() {
		// Ads are paused before the superclass pause and resumed after the superclass resume.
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
		// AdManager sees the back press before the superclass finishes the activity.
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}
}
