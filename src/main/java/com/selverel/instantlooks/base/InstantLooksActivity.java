/*
 * Runs the main screen for trying hairstyle looks on a face photo. onCreate sets up the GL view
 * and a logo splash, and the rest of the screen is built in init() once the logo has drawn, with
 * mActivityReady guarding callbacks that arrive before then. A photo or stored model comes in
 * through onBitmapSelected, which gives the model to the GL view and the before/compare view. Then
 * either face detection and the adjust view run, or stored face points are loaded and scaled. The
 * database, GL view, face detector, loading overlay and looks list call back into this class
 * through their delegate interfaces. The class keeps the before view's matrix and the GL view's
 * matrix in step.
 */
package com.selverel.instantlooks.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selverel.glView;
import com.selverel.instantlooks.base.data.DatabaseManager;
import com.selverel.instantlooks.base.data.FacePoints;
import com.selverel.instantlooks.base.data.LooksData;
import com.selverel.instantlooks.base.data.ModelData;
import com.selverel.instantlooks.base.data.ModelData.Type;
import com.selverel.instantlooks.base.data.ProductsData;
import com.selverel.instantlooks.base.drawable.CropDrawable;
import com.selverel.instantlooks.base.utils.DialogOptions;
import com.selverel.instantlooks.base.utils.FlurryTracking;
import com.selverel.instantlooks.base.utils.LayoutSizes;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.instantlooks.base.widgets.FaceDetectView;
import com.selverel.instantlooks.base.widgets.LoadingLayout;
import com.selverel.instantlooks.base.widgets.LooksScrollView;
import com.selverel.instantlooks.base.widgets.adjustview.AdjustView;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.drawable.SimpleProgressDrawable;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.helper.ScrollZoomAnimator;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.modipage.ModiPage;
import com.selverel.libs.modipage.SmartDrawerLayout;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.social.ImageSharer;
import com.selverel.libs.utils.AppRater;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.LabelledImageButton;
import com.selverel.libs.widget.PremiumPopup;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.ScrollZoomView.OnMatrixChangedListener;
import com.selverel.libs.widget.logoview.IOLogoView;
import com.selverel.math.MFRect;
import com.selverel.utils.AdmobUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.AppKeys.AppStore;
import com.selverel.utils.ChartBoostUtils;
import com.selverel.utils.CustomAmazonAds;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.Flurry;

import java.io.IOException;
import java.util.ArrayList;

import org.acra.ACRA;

/**
 * Implements every delegate its child components report to. Most view fields stay null until
 * init() has run, so any callback that can fire earlier must check mActivityReady or a null.
 */
public class InstantLooksActivity extends SignalActivity implements
	AdjustView.Delegate, DatabaseManager.Delegate, ImageSharer.Delegate, FaceDetectView.Delegate,
	glView.Delegate, InstantLooksGLView.Delegate, LoadingLayout.Delegate, LooksScrollView.Delegate,
	ModiPage.Delegate, NewPhotoManager.Delegate
{
	final String TAG = InstantLooksActivity.class.getSimpleName();
	
	/**
	 * False from onCreate until the end of init(). onActivityResult, onSaveInstanceState and
	 * onBackPressed read it, because before then the views and managers they touch do not exist.
	 */
	boolean mActivityReady;
	IOLogoView mLogoView;
	ViewGroup mRootView;
	LinearLayout mMenuMain;
	LinearLayout mMenuTop;
	BitmapView mBeforeView;
	InstantLooksGLView mGLView;
	AdjustView mAdjustView;
	LooksScrollView mLooksScrollView;
	ImageSharer mImageSharer;
	DatabaseManager mDatabase;
	FaceDetectView mFaceDetectView;
	AdmobUtils.AdViewWrapper mAdmobView;
	NewPhotoManager mNewPhotoManager;
	TextView mCelebrityLabel;
	Animation mCelebrityLabelFadeIn;
	Animation mCelebrityLabelFadeOut;
	/**
	 * Created in doBeforeLogoScreen, before init(). The before view is added to it in
	 * setupBeforeView, and onRender pushes the GL view's current matrix through it.
	 */
	SynchMatrixListener mSynchMatrixListener;
	ScrollZoomAnimator mZoomAnimator;
	LoadingLayout mLoadingView;
	PremiumPopup mPremiumPopup;
	ModiPage mModiPage;
	SmartDrawerLayout mModiPageDrawer;
	AppRater mAppRater;
	JNIHelper mJNIHelper;
	ProgressBar mUpdateProgress;
	/**
	 * Index 0 holds the gallery location that askShare passes to ChartBoostUtils.showAd;
	 * setupChartBoost fills and registers the list.
	 */
	ArrayList<String> mChartBoostLocations;
	
	/**
	 * Set to null by resetForNewPhoto and replaced in onBitmapSelected. getFinalBitmap,
	 * showAdjustView, zoomToFace and onAdjustmentComplete use it without a null check.
	 */
	ModelData mCurrentModel;
	
	/**
	 * Set when a custom photo goes through face detection. onAdjustmentComplete consumes it to fit
	 * the GL contents once and then clears it.
	 */
	boolean mNeedToFitContents;
	/**
	 * Set when a hairstyle finishes applying while the loading view still reports loading.
	 * onLoadingFinished then runs the delayed zoomToFace.
	 */
	boolean mNeedToZoomToFace;
	
	/**
	 * Becomes true in onLoadFinished. Until then filterLooks returns at once and does nothing.
	 */
	boolean mDatabaseReady;
	
	// result backup & getting photo
	static final int GETTING_PHOTO_NEW = 0;
	/**
	 * onCreate tests for a value greater than this, so any non-negative state counts as a photo
	 * being fetched.
	 */
	static final int GETTING_PHOTO_NONE = -1;
	static final String INSTANCE_STATE_GETTING_PHOTO = "getting_photo";
	
	/**
	 * Holds an activity result that arrives before init() has finished. init() replays it once
	 * through onActivityResult and then drops it.
	 */
	static class ActivityResultBackup {
		int requestCode;
		int resultCode;
		Intent data;
	}
	
	/**
	 * Restored from the saved bundle. It picks the loading splash instead of the logo, and it
	 * decides whether init() replays a backed-up result or loads the default model.
	 */
	int mGettingPhotoState;
	ActivityResultBackup mActivityResultBackup;
	
	// progress
	static final String INSTANCE_STATE_PROGRESS_SAVED = "progress_saved";
	static final String INSTANCE_STATE_PROGRESS_TIMESTAMP = "progress_timestamp";
	/**
	 * The window is 24 * 3600 * 1000 * days milliseconds, computed in int: 86,400,000 for 1. It
	 * must stay below 25, because 25 days is 2,160,000,000, which is more than Integer.MAX_VALUE.
	 */
	static final int PROGRESS_CACHE_DURATION = 1; // in days
	static final String PROGRESS_DIRECTORY = "user_progress";
	/**
	 * True only when the saved bundle has the progress flag and a timestamp inside the cache
	 * window. In this class it only selects the splash image.
	 */
	boolean mLoadProgress;
	
	// flurry
	Flurry mFlurry;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityReady = false;
		// Must come before mAppRater.appLaunched() below, because this is where mAppRater is
		// created. It also sets the content view and attaches the GL view.
		doBeforeLogoScreen();
		if (savedInstanceState == null) {
			// A launch is counted only on a fresh start, not when the activity is recreated from
			// saved state.
			mAppRater.appLaunched();
			mGettingPhotoState = GETTING_PHOTO_NONE;
			mLoadProgress = false;
		} else {
			mGettingPhotoState = savedInstanceState.getInt(INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_NONE);
			// try to load progress if less than 1 day old
			boolean progress_exists = savedInstanceState.getBoolean(INSTANCE_STATE_PROGRESS_SAVED, false);
			if (progress_exists) {
				long curTime = System.currentTimeMillis();
				// The default is -1. A missing timestamp makes curTime - saveTime equal to curTime
				// + 1, which is far outside the window, so progress is not loaded.
				long saveTime = savedInstanceState.getLong(INSTANCE_STATE_PROGRESS_TIMESTAMP, -1);
				// Example: a save 2 hours ago gives 7,200,000 ms, which is below 86,400,000, so
				// mLoadProgress becomes true. A save 25 hours ago gives 90,000,000, and it stays
				// false.
				if (curTime - saveTime < 24 * 3600 * 1000 * PROGRESS_CACHE_DURATION) {
					mLoadProgress = true;
				}
			}
		}
		// When recreated mid-fetch or with recent progress, a loading image is shown instead of
		// the launch logo.
		if (mGettingPhotoState > GETTING_PHOTO_NONE || mLoadProgress) {
			mLogoView = new IOLogoView(this, findViewById(android.R.id.content), "asset://libs/Others/loading.png");	
		} else {
			mLogoView = new IOLogoView(this, findViewById(android.R.id.content), "asset://libs/Others/logo.png");
		}
		mLogoView.delegate = new IOLogoView.Delegate() {
			
			@Override
			public void onFirstDraw(IOLogoView ioLogo) {
				// initialize shortly after the logo is first drawn
				mLogoView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// keep the logo above the GL view while initializing
						mLogoView.forceFront();
						mLogoView.bringToFront();
						init();
						// Called only after init() returns, so the splash waits for the whole
						// setup before it goes.
						mLogoView.doneIniting();
					}
				}, 50);
			}
			
			@Override
			public void onFadeOutStart(IOLogoView ioLogo) {
				// mAdmobView stays null for premium builds because setupAdmob skips it, so both
				// checks are needed here.
				if (mAdmobView != null && !isPremium()) {
					mAdmobView.refreshAd();
				}
			}
			
			@Override
			public void onFadeOutDone(IOLogoView ioLogo) {
				
			}
		};
	}
	
	/**
	 * Order matters here. setContentViewContinued inflates the views that the setup methods look
	 * up. setupLoadingView must come before setupDatabase, which calls mLoadingView.show.
	 * mNewPhotoManager must exist before loadDefaultModel or a replayed result uses it.
	 */
	void init() {
		setContentViewContinued();
		setupAdmob();
		mGLView.setBackgroundGLColor(getResources().getColor(R.color.background_default));
		setupLoadingView();
		setupDatabase();
		setupMenuMain();
		setupMenuLooks();
		setupMenuTop();
		setupBeforeView();
		setupAdjustView();
		setupFaceDetectView();
		setupPremiumPopup();
		setupCelebrityLabel();
		setupModiPage();
		mNewPhotoManager = new NewPhotoManager(this, this);
		mImageSharer = new ImageSharer(getAppName(), this, this);
		mImageSharer.setAllowMultipleAttachments(allowMutlipleAttachments());
		mNeedToFitContents = false;
		mNeedToZoomToFace = false;
		// Set before the replay below; otherwise onActivityResult would back up the result again
		// instead of handling it.
		mActivityReady = true;
		// A backed-up result is replayed only if it succeeded and the saved state says a new photo
		// was being fetched. In every other case the default model is loaded.
		if (mActivityResultBackup != null && 
				mActivityResultBackup.resultCode == RESULT_OK &&
				mGettingPhotoState == GETTING_PHOTO_NEW) {
			Log.d(TAG, "Re-run onActivityResult for new photo");
			onActivityResult(mActivityResultBackup.requestCode, mActivityResultBackup.resultCode, mActivityResultBackup.data);
		} else {
			loadDefaultModel();
		}
		// Cleared so a later init path never replays the same result twice.
		mActivityResultBackup = null; // don't reuse
	}
	
	void addToRootView(View v) {
		ViewGroup root = getRootLayout();
		// Inserts just below the current last child, so that child stays on top. With an empty
		// root the index is -1, which ViewGroup.addView treats as appending.
		root.addView(v, root.getChildCount() - 1);
	}
	
	void askCelebName() {
		// The array is final so the click handler can index it with the tapped position.
		final String[] names = mDatabase.getCelebNames();
		// No dialog is shown when the database gives no names; only an error is logged.
		if (names == null || names.length == 0) {
			Log.e(TAG, "Did not find any celebrity name... why!?");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_search_title)
			.setItems(names, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					filterLooks(names[which]);
				}
			});
		builder.show();
	}
	
	/**
	 * The dialog does not block. Yes marks the model USER, so onAdjustmentComplete saves it
	 * through NewPhotoManager.saveUserModel. No marks it NONE, so nothing is saved.
	 */
	void askSaveNewModel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_savephoto_title)
			.setMessage(R.string.dialog_savephoto_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCurrentModel.setModelType(Type.USER);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCurrentModel.setModelType(Type.NONE);
				}
			})
			.show();
	}
	
	/**
	 * The option list changes per store, so the click handler matches the tapped label text
	 * instead of a fixed index. Cancel matches no branch, but it is still reported to
	 * FlurryTracking.
	 */
	void askShare() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		ArrayList<String> arrayBuilder = new ArrayList<String>();
		arrayBuilder.add(DialogOptions.gallery());
		// Samsung store builds leave out the Facebook option, which shifts the later items up by
		// one.
		if (AppKeys.getShared().appStore != AppStore.Samsung) {
			arrayBuilder.add(DialogOptions.facebook());
		}
		arrayBuilder.add(DialogOptions.email());
		arrayBuilder.add(DialogOptions.other());
		arrayBuilder.add(DialogOptions.cancel());
		
		final String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);
		builder.setTitle(R.string.dialog_share_title)
			.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs before every choice, Cancel included, so each share starts from fresh
					// save state in the sharer.
					mImageSharer.resetSaves();
					String whichStr = items[which];
					if (whichStr.equals(DialogOptions.gallery())) {
						// Save and copy to gallery
						mImageSharer.save();
						// Index 0 is the only location added in setupChartBoost.
						ChartBoostUtils.showAd(mChartBoostLocations.get(0));
					} else if (whichStr.equals(DialogOptions.facebook())) {
						// Upload to facebook
						mImageSharer.facebook(null);
					} else if (whichStr.equals(DialogOptions.email())) {
						// Send in email
						mImageSharer.email(getAppName(), getEmailBody());
					} else if (whichStr.equals(DialogOptions.other())) {
						// Other sharing option
						mImageSharer.share();
					}
					FlurryTracking.shareOptionSelected(whichStr);
				}
			});
		builder.show();
	}
	
	/**
	 * Each main menu button runs this first. When true, a toast is shown and the tap is ignored.
	 */
	boolean checkIsLoading() {
		if (mLoadingView.isLoading()) {
			DialogUtils.makeToast(R.string.toast_loading_message);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs before the splash. It sets the main layout, computes LayoutSizes that setupGLView needs
	 * for its zoom range, and attaches the GL view into container_glview so it exists under the
	 * splash.
	 */
	void doBeforeLogoScreen() {
		setContentView(R.layout.main);
		LayoutSizes.calculateSizes();
		MemoryManager.loadMemoryMultiplier();
		mSynchMatrixListener = new SynchMatrixListener();
		mJNIHelper = JNIHelper.init(this);
		mAppRater = new AppRater(this);
		RequestCodes.registerWith(this);
		setupGLView();
		mFlurry = new Flurry(this);
		setupChartBoost();
	}
	
	/**
	 * A null, empty or case-insensitive "all" name loads every look and clears the search label.
	 * Example: "ALL" shows all looks with an empty label, while any other name shows only that
	 * celebrity's looks and that name as the label.
	 */
	void filterLooks(String celebName) {
		// A call made before onLoadFinished is dropped, not queued. onLoadFinished calls
		// filterLooks(null) itself.
		if (!mDatabaseReady) {
			return; // not done loading yet!
		}
		final ArrayList<LooksData> dataArray;
		if (TextUtils.isEmpty(celebName) || celebName.equalsIgnoreCase("all")) {
			dataArray = mDatabase.getLooksData();
			celebName = "";
		} else {
			dataArray = mDatabase.getLooksData(celebName);
		}
		mLooksScrollView.setLooksData(mDatabase.getCurrentHairstylesDir(), dataArray, isPremium());
		TextView searchLabel = (TextView)mMenuTop.findViewById(R.id.search_label);
		searchLabel.setText(celebName);
	}
	
	/**
	 * Width 0 with weight 1 gives the buttons equal shares of the menu row. With the four main
	 * buttons, each gets a quarter of the width.
	 */
	LabelledImageButton getMenuButton(String imagePath, String label, int pad, OnClickListener clickListener) {
		LabelledImageButton button = new LabelledImageButton(this);
		
		// layout
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		
		// image
		button.setImage(imagePath, MemoryManager.getPixelCountForMediumIcon(),
				getResources().getColor(R.color.highlight_light),
				getResources().getColor(R.color.highlight_light));
		button.setImagePadding(pad, pad, pad, pad);
		
		// text
		button.setText(label, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		button.setTextColors(
				getResources().getColor(R.color.text_black), 
				getResources().getColor(R.color.highlight_light), 
				getResources().getColor(R.color.highlight_light)
				);
		
		// event
		button.setOnClickListener(clickListener);
		
		return button;
	}
	
	ViewGroup getRootLayout() {
		// Looked up once and cached. The root exists from setContentView in doBeforeLogoScreen.
		if (mRootView == null) {
			mRootView = (ViewGroup)findViewById(R.id.root_layout);
		}
		return mRootView;
	}
	
	/**
	 * Same size as the original image
	 */
	public Bitmap getFinalBitmap() {
		Bitmap finalBitmap;
		try {
			finalBitmap = BitmapUtils.createBitmap(mCurrentModel.getOriginalBitmap().getWidth(),
					mCurrentModel.getOriginalBitmap().getHeight(), Config.ARGB_8888);
			mGLView.drawFinalBitmap(finalBitmap);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			finalBitmap = null;
			System.gc();
		}
		return finalBitmap;
	}
	
	void hideAdjustView() {
		mAdjustView.finishAdjustment();
	}
	
	void hideBeforeView() {
		// Child 2 is the compare button, from the order photo, adjust, compare, share in
		// setupMenuMain. Clearing its selection keeps the compare tap toggling correctly.
		mMenuMain.getChildAt(2).setSelected(false);
		mBeforeView.setVisibility(View.INVISIBLE);
	}
	
	void hideHair() {
		// The top menu child at index 2 is marked selected while the hair is hidden; showHair
		// clears it. Hair movement is switched off together with visibility.
		mMenuTop.getChildAt(2).setSelected(true);
		mGLView.showHair(false);
		mGLView.setHairMoveEnabled(false);
	}
	
	void loadDefaultModel() {
		mNewPhotoManager.startDefaultModel();
	}
	
	void reportActivityFinishBadPhoto(int bmpW, int bmpH) {
		// The custom keys are attached only for this one silent report and are removed straight
		// after, so later reports do not carry them.
		ACRA.getErrorReporter().putCustomData("file_size", bmpW + " x " + bmpH);
		ACRA.getErrorReporter().putCustomData("memory", DeviceInfo.getMemoryClass() + " / " + DeviceInfo.getMaxMemory());
		ACRA.getErrorReporter().putCustomData("memory_multiplier", "" + MemoryManager.getMemoryMultiplier());
		ACRA.getErrorReporter().handleSilentException(new OutOfMemoryError("Failed to load photo"));
		ACRA.getErrorReporter().removeCustomData("memory_multiplier");
		ACRA.getErrorReporter().removeCustomData("memory");
		ACRA.getErrorReporter().removeCustomData("file_size");
	}
	
	/**
	 * Clears everything tied to the old photo before a new model is built. filterLooks(null)
	 * resets the list and label only once the database is ready.
	 */
	void resetForNewPhoto() {
		mCurrentModel = null;
		filterLooks(null);
		hideBeforeView();
		mBeforeView.setDrawable(null);
		mGLView.resetForNewPhoto();
		System.gc();
	}
	
	void setContentViewContinued() {
		ViewGroup root = getRootLayout();
		LayoutInflater inflater = getLayoutInflater();
		// Inflated straight into the root layout, which adds main_continued's views so the setup
		// methods in init() can find them by id.
		inflater.inflate(R.layout.main_continued, root);
	}
	
	void setupAdmob() {
		// initialize ad banner
		if (!isPremium()) {
			AdmobUtils.disableTesting = true;
			mAdmobView = AdmobUtils.createAd(this, R.id.admob_sandwich_banner);
			CustomAmazonAds.enableLog = false;
			CustomAmazonAds.enableTest = false;
		}
	}
	
	void setupAdjustView() {
		mAdjustView = (AdjustView)findViewById(R.id.adjust_view);
		mAdjustView.setDelegate(this);
		// Uses the same zoom range as the GL view and the before view, so their synced matrices
		// stay within the same limits.
		mAdjustView.setZoomRange(LayoutSizes.minZoom, LayoutSizes.maxZoom);
	}
	
	void setupBeforeView() {
		mBeforeView = (BitmapView)findViewById(R.id.before_view);
		mBeforeView.setMaxZoom(LayoutSizes.maxZoom);
		mBeforeView.setMinZoom(LayoutSizes.minZoom);
		mBeforeView.autoFitMethod = ScrollZoomView.FIT_ON_CONTENT_CHANGE | ScrollZoomView.FIT_ON_SIZE_CHANGE;
		mBeforeView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false does not consume the event, so the view's own scroll and zoom
				// handling still runs.
				return false;
			}
		});
		mBeforeView.setOnMatrixChangedListener(new OnMatrixChangedListener() {
			
			@Override
			public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {
				// onRender clears canUpdateMatrix while it pushes the GL matrix to the synced
				// views. This stops the before view's echo of that matrix from being written back
				// into the GL view.
				if (mGLView.canUpdateMatrix) {
					mGLView.setInnerMatrix(matrix);
				}
			}
		});
		mSynchMatrixListener.add(mBeforeView);
		mZoomAnimator = new ScrollZoomAnimator(mBeforeView);
	}
	
	void setupCelebrityLabel() {
		mCelebrityLabel = (TextView)findViewById(R.id.celebrity_label);
		MarginLayoutParams celebrityLp = (MarginLayoutParams)mCelebrityLabel.getLayoutParams();
		celebrityLp.topMargin = LayoutSizes.topMenuHeight;
		mCelebrityLabel.setPadding(LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding);
		double screenWidth = DeviceInfo.getScreenWidth();
		double ppc = DeviceInfo.ppc();
		// The text size is the smaller of 3.5% of the screen width and 0.4 of ppc. Example: a 1080
		// px width gives 37.8, and a ppc of 200 gives 80, so the size is 37.8 px with a shadow
		// radius of 9.45.
		float textSize = (float)Math.min(0.035 * screenWidth, 0.4 * ppc);
		float shadowLayer = 0.25f * textSize;
		mCelebrityLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mCelebrityLabel.setShadowLayer(shadowLayer, 0, 0, getResources().getColor(R.color.background_dark_gray));
		mCelebrityLabelFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mCelebrityLabelFadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mCelebrityLabel.setVisibility(View.VISIBLE);
				// start fadeout
				mCelebrityLabel.startAnimation(mCelebrityLabelFadeOut);
			}
		});
		mCelebrityLabelFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mCelebrityLabelFadeOut.setStartOffset(1000);
		mCelebrityLabelFadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mCelebrityLabel.setVisibility(View.INVISIBLE);
				mCelebrityLabel.setText("");
			}
		});
	}
	
	void setupChartBoost() {
		ChartBoostUtils.setupAd(this);
		mChartBoostLocations = new ArrayList<String>();
		// This one location is registered here and used by askShare through index 0.
		mChartBoostLocations.add("Save to Gallery Clicked");
		for (String location : mChartBoostLocations) {
			ChartBoostUtils.registerLocation(location);
		}
	}
	
	void setupDatabase() {
		mDatabase = new DatabaseManager();
		mDatabase.setDelegate(this);
		getSignals().registerAll(mDatabase);
		// Reset before loadData so filterLooks stays a no-op until onLoadFinished sets it.
		mDatabaseReady = false;
		mDatabase.loadData();
		
		mUpdateProgress = (ProgressBar)findViewById(R.id.update_progress_bar);
		SimpleProgressDrawable pdrawable = new SimpleProgressDrawable();
		pdrawable.setBackgroundColor(getResources().getColor(R.color.background_black));
		pdrawable.setFgColor(getResources().getColor(R.color.background_white));
		mUpdateProgress.setProgressDrawable(pdrawable);
		mUpdateProgress.setBackgroundDrawable(null);
		// The range is 0 to 100, matching onUpdateProgressChanged, which hides the bar at exactly
		// 100.
		mUpdateProgress.setMax(100);
		mUpdateProgress.setProgress(0);
		mUpdateProgress.setMinimumHeight(0);
		
		// Stays up until onLoadFinished calls mLoadingView.hide().
		mLoadingView.show(R.string.loading_prepare);
	}
	
	void setupFaceDetectView() {
		mFaceDetectView = (FaceDetectView)findViewById(R.id.face_detect_view);
		mFaceDetectView.setDelegate(this);
	}
	
	void setupGLView() {
		mGLView = new InstantLooksGLView(this);
		mGLView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mGLView.setZoomRange(LayoutSizes.minZoom, LayoutSizes.maxZoom);
		FrameLayout container = (FrameLayout)findViewById(R.id.container_glview);
		container.addView(mGLView);
		mGLView.setDelegate(this);
		mGLView.setglViewDelegate(this);
		// Registered with the activity's signals, the same way as the database and ModiPage.
		getSignals().registerAll(mGLView);
	}
	
	void setupLoadingView() {
		mLoadingView = (LoadingLayout)findViewById(R.id.loading_layout);
		mLoadingView.setDelegate(this);
	}
	
	void setupMenuLooks() {
		mLooksScrollView = (LooksScrollView)findViewById(R.id.looks_scroll_view);
		mLooksScrollView.setDelegate(this);
		mLooksScrollView.setBackgroundColor(this.getResources().getColor(R.color.background_black_faint));
	}
	
	void setupMenuMain() {
		// Buttons are added in a fixed order, photo, adjust, compare and share, because other
		// methods reach them by child index 1 and 2.
		mMenuMain = (LinearLayout)findViewById(R.id.container_main_menu);
		mMenuMain.getLayoutParams().height = LayoutSizes.mainMenuHeight;
		mMenuMain.setPadding(LayoutSizes.mainMenuPadding, LayoutSizes.mainMenuPadding, LayoutSizes.mainMenuPadding, LayoutSizes.mainMenuPadding);
		LabelledImageButton photo = getMenuButton("asset://Layout/photo.svg", getString(R.string.menu_photo),
				LayoutSizes.mainMenuPadding, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkIsLoading()) {
							// While the adjust view is open, every main button except Adjust only
							// closes it.
							if (mAdjustView.isShown()) {
								hideAdjustView();
							} else {
								mNewPhotoManager.askNewPhotoOption();
								FlurryTracking.menuSelected("main", "New Photo");
							}
						}
					}
				});
		LabelledImageButton adjust = getMenuButton("asset://Layout/adjust.svg", getString(R.string.menu_adjust),
				LayoutSizes.mainMenuPadding, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkIsLoading()) {
							// Read before hideAdjustView. Tapping Adjust while it is open only
							// closes it, and tapping while it is closed opens it.
							boolean wasSelected = v.isSelected();
							hideAdjustView();
							if (!wasSelected) {
								showAdjustView();
								FlurryTracking.menuSelected("main", "Adjust");
							}
						}
					}
				});
		LabelledImageButton compare = getMenuButton("asset://Layout/compare.svg", getString(R.string.menu_compare),
				LayoutSizes.mainMenuPadding, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkIsLoading()) {
							if (mAdjustView.isShown()) {
								hideAdjustView();
							} else {
								// The selected state of the compare button tells whether the
								// before image is currently showing.
								if (v.isSelected()) {
									hideBeforeView();
								} else {
									showBeforeImage();
								}
								FlurryTracking.menuSelected("main", "Compare");
							}
						}
					}
				});
		LabelledImageButton share = getMenuButton("asset://Layout/share.svg", getString(R.string.menu_share),
				LayoutSizes.mainMenuPadding, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkIsLoading()) {
							if (mAdjustView.isShown()) {
								hideAdjustView();
							} else {
								askShare();
								FlurryTracking.menuSelected("summary", "Share");
							}
						}
					}
				});
		mMenuMain.addView(photo);
		mMenuMain.addView(adjust);
		mMenuMain.addView(compare);
		mMenuMain.addView(share);
	}
	
	void setupMenuTop() {
		mMenuTop = (LinearLayout)findViewById(R.id.container_top_menu);
		mMenuTop.getLayoutParams().height = LayoutSizes.topMenuHeight;
		mMenuTop.setPadding(LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding);
		
		ImageButton premium = (ImageButton)mMenuTop.findViewById(R.id.premium_button);
		ReloadableBitmapDrawable premiumDr = new ReloadableBitmapDrawable("asset://Layout/star.svg");
		premiumDr.maxPixelCount = MemoryManager.getPixelCountForMediumIcon();
		premiumDr.setHasState(true);
		premiumDr.getPressPaint().setColorFilter(
				new PorterDuffColorFilter(getResources().getColor(R.color.highlight_light), PorterDuff.Mode.SRC_ATOP));
		premium.setImageDrawable(premiumDr);
		premium.setPadding(LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding);
		premium.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPremiumPopup();
			}
		});
		
		// For premium builds the star button is removed. The left padding is tripled to fill the
		// space it leaves.
		if (isPremium()) {
			premium.setVisibility(View.GONE);
			int topPad = mMenuTop.getPaddingTop();
			int rightPad = mMenuTop.getPaddingRight();
			int bottomPad = mMenuTop.getPaddingBottom();
			mMenuTop.setPadding(LayoutSizes.topMenuPadding * 3, topPad, rightPad, bottomPad);
		}
		
		ImageButton searchButton = (ImageButton)mMenuTop.findViewById(R.id.search_button);
		ReloadableBitmapDrawable searchDr = new ReloadableBitmapDrawable("asset://Layout/searchBar.png");
		searchDr.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();
		searchDr.setHasState(true);
		searchDr.getPressPaint().setColorFilter(
				new PorterDuffColorFilter(getResources().getColor(R.color.background_light_gray_faint), PorterDuff.Mode.SRC_ATOP));
		searchButton.setImageDrawable(searchDr);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askCelebName();
			}
		});
		
		TextView searchLabel = (TextView)mMenuTop.findViewById(R.id.search_label);
		// The label is sized to 30% of the top menu height, so a 100 px menu gives 30 px text.
		searchLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.topMenuHeight * 0.3f);
		
		ImageButton toggle = (ImageButton)mMenuTop.findViewById(R.id.hair_toggle_button);
		ReloadableBitmapDrawable toggleDr = new ReloadableBitmapDrawable("asset://Layout/hair.svg");
		toggleDr.maxPixelCount = MemoryManager.getPixelCountForMediumIcon();
		toggleDr.setHasState(true);
		toggleDr.getPressPaint().setColorFilter(
				new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
		toggleDr.getSelectPaint().setColorFilter(
				new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
		toggle.setImageDrawable(toggleDr);
		toggle.setPadding(LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding, LayoutSizes.topMenuPadding);
		toggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any hair toggle also closes the compare view. A selected toggle means the hair
				// is hidden, so the tap shows it again.
				hideBeforeView();
				if (v.isSelected()) {
					showHair();
				} else {
					hideHair();
				}
			}
		});
	}

	void setupModiPage() {
		// side panel
		double screenWidth = DeviceInfo.getScreenWidth();
		double ppc = DeviceInfo.ppc();
		// The panel width is the smaller of 75% of the screen width and 7 ppc. Example: a width of
		// 1080 and ppc of 200 give min(810, 1400) = 810 px, and the padding is (int)121.5 = 121.
		int modipageWidth = (int)Math.min(0.75 * screenWidth, 7 * ppc);
		int modipagePadding = (int)(modipageWidth * 0.15);
		mModiPageDrawer = (SmartDrawerLayout)findViewById(R.id.modipage_drawer_layout);
		mModiPageDrawer.setSmartDrawerListener(new SmartDrawerLayout.SmartDrawerListener() {
			
			@Override
			public void onDrawerStateChanged(SmartDrawerLayout caller, int newState) {
				
			}
			
			@Override
			public void onDrawerSlide(SmartDrawerLayout caller, View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerOpened(SmartDrawerLayout caller, View drawerView) {
				ModiPage.flurryTrackingOfModiPageOpened();
			}
			
			@Override
			public void onDrawerClosed(SmartDrawerLayout caller, View drawerView) {
			}
		});
		try {
			Bitmap handleBmp = BitmapUtils.decode("asset://libs/ModiPage/lefthandle.png",
					Config.ARGB_8888, false, MemoryManager.getPixelCountForLargeIcon());
			int handleWidth = (int)(modipageWidth * 0.1);
			// Keeps the handle's aspect ratio, with the multiply done before the integer divide.
			// Example: an 81 px width and a 40 x 120 bitmap give a height of 120 * 81 / 40 = 243.
			int handleHeight = handleBmp.getHeight() * handleWidth / handleBmp.getWidth();
			ImageView leftHandle = (ImageView)findViewById(R.id.modipage_handle);
			leftHandle.getLayoutParams().width = handleWidth;
			leftHandle.getLayoutParams().height = handleHeight;
			leftHandle.setImageBitmap(handleBmp);
			mModiPageDrawer.setLeftHandle(leftHandle);
			mModiPageDrawer.setEnableHandleFadeOut(true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// set up modipage
		mModiPage = (ModiPage)findViewById(R.id.modipage);
		mModiPage.getLayoutParams().width = modipageWidth;
		mModiPage.setPadding(modipagePadding, modipagePadding, modipagePadding, modipagePadding);
		mModiPage.setAppName(getAppName());
		if (!isPremium()) {
			mModiPage.setPremiumPackageName(getPremiumPackageName());
		}
		mModiPage.setSuggestionURL("http://suggestions.example/mobile/android/instantlooks/suggestion.json");
		mModiPage.setDelegate(this);
		mModiPage.setHighlightColor(getResources().getColor(R.color.highlight_light));
		mModiPage.setup();
		getSignals().registerAll(mModiPage);
	}
	
	void setupPremiumPopup() {
		mPremiumPopup = (PremiumPopup)findViewById(R.id.premium_popup);
		if (!isPremium()) {
			mPremiumPopup.setPremiumPackageName(getPremiumPackageName());
		}
	}
	
	void showAdjustView() {
		// Closes the compare view first and marks the Adjust button (child 1) selected.
		// mCurrentModel must be non-null.
		hideBeforeView();
		mMenuMain.getChildAt(1).setSelected(true);
		mAdjustView.show(mCurrentModel);
	}
	
	void showBeforeImage() {
		mMenuMain.getChildAt(2).setSelected(true);
		mBeforeView.setVisibility(View.VISIBLE);
	}
	
	void showCelebrityLabel(final String text) {
		// Posted to the render thread so it runs after the GL work already queued. If it lands off
		// the UI thread, it reposts itself with runOnUiThread, and the UI branch then updates the
		// label.
		mGLView.postOnRenderThread(new Runnable() {
			
			@Override
			public void run() {
				if (ThreadUtils.isUIThread()) {
					mCelebrityLabel.setText(text);
					mCelebrityLabel.startAnimation(mCelebrityLabelFadeIn);
				} else {
					runOnUiThread(this);
				}
			}
		});
	}
	
	void showHair() {
		mMenuTop.getChildAt(2).setSelected(false);
		mGLView.showHair(true);
		mGLView.setHairMoveEnabled(true);
	}
	
	void showPremiumPopup() {
		mPremiumPopup.show();
	}
	
	void zoomToFace () {
		// Cleared first so a pending zoom requested through onLoadingFinished runs only once.
		mNeedToZoomToFace = false;
		
		// Starts from the rectangle around all face points, in original-bitmap coordinates. It is
		// stretched by the given factors, with the bitmap size passed along, and then animated
		// with the 500 argument.
		MFRect mfRect = new MFRect(mCurrentModel.getFacePoints().getAllFacePoints());
		mfRect.stretchBy(0.75f, 1.5f, 0.75f, 1.5f,
				mCurrentModel.getOriginalBitmap().getWidth(),
				mCurrentModel.getOriginalBitmap().getHeight());
		
		RectF dst = new RectF();
		mfRect.convertTo(dst);
		
		Log.d(TAG, "Zoom to face, " + dst.left + " " + dst.top + " " + dst.right + " " + dst.bottom);
		
		mZoomAnimator.zoomTo(dst, 500);
	}
	
	/**
	 * These methods return fixed values here. isPremium returning false turns on ads, the premium
	 * button and the locked-look popup path.
	 */
	public boolean allowMutlipleAttachments() {
		return true;
	}
	
	public boolean includeEmailExtras() {
		return true;
	}
	
	public boolean isPremium() {
		return false;
	}
	
	public String getAppName() {
		return getString(R.string.app_name);
	}
	
	public String getPremiumPackageName() {
		return null;
	}
	
	/**
	 * Builds an HTML body that uses br tags for line breaks. When extras are included, it adds one
	 * line per GL product. Example: a name X, shade Red and a vendor URL become an anchor around
	 * "X in Red"; without a URL it is plain text, and an empty shade adds nothing.
	 */
	public String getEmailBody() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.share_email_body_part1));
		sb.append(" ");
		sb.append(getAppName());
		sb.append(". ");
		sb.append("<br />");
		sb.append("<br />");
		if (includeEmailExtras()) {
			sb.append(getString(R.string.share_email_body_part2));
			sb.append("<br />");
			sb.append("<br />");
			ArrayList<ProductsData> productList = mGLView.getProductList();
			for (ProductsData product : productList) {
				String urlStr = product.vendorUrl;
				String productStr = product.name;
				if (product.shade != null && product.shade.length() > 0) {
					productStr += " in " + product.shade;
				}
				if (urlStr == null || urlStr.length() == 0) {
					sb.append(productStr);
					sb.append("<br />");
				} else {
					sb.append("<a href=\"");
					sb.append(urlStr);
					sb.append("\">");
					sb.append(productStr);
					sb.append("</a>");
					sb.append("<br />");
				}
			}
		}
		return sb.toString();
	}
	
	// Overridden framework methods
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once the drawer exists, the menu key down is consumed so onKeyUp can open the drawer.
		// Before init() both are null and the key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU && mModiPageDrawer != null && mModiPage != null) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && mModiPageDrawer != null && mModiPage != null) {
			mModiPageDrawer.openDrawer(mModiPage);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Each handler gets its turn in order, and the first one that consumes the press stops the
		// chain. Before init() the press is ignored entirely, as it is while loading. Otherwise it
		// closes the adjust view, then the compare view, and only then asks whether to exit.
		if (mActivityReady && !ChartBoostUtils.tryOnBackPressed() && 
				!mModiPageDrawer.onBackPressed() &&
				!(mPremiumPopup != null && mPremiumPopup.onBackPressed()) && 
				!mFaceDetectView.cancel() &&
				!mLoadingView.isLoading()) {
			if (mAdjustView.isShown()) {
				hideAdjustView();
			} else if (mBeforeView.getVisibility() == View.VISIBLE) {
				hideBeforeView();
			} else {
				DialogUtils.askExit(this);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult Called! request code: " + requestCode);
		// Before init() only the latest result is kept; a second early result overwrites the
		// first.
		if (!mActivityReady) {
			// keep the result until init() has run
			mActivityResultBackup = new ActivityResultBackup();
			mActivityResultBackup.requestCode = requestCode;
			mActivityResultBackup.resultCode = resultCode;
			mActivityResultBackup.data = data;
		} else if (FacebookHelper.onActivityResult(this, requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by FacebookHelper");
		} else {
			Log.d(TAG, "Propagating activity result to subscribed classes!");
			// Results not handled by FacebookHelper go to the superclass for the other listeners.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// Save
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the getting-photo flag is written. On recreation, it selects the loading splash and
		// lets init() replay the backed-up photo result.
		if (mActivityReady && mNewPhotoManager.isGettingPhoto()) {
			outState.putInt(INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_NEW);
		}
	}
	
	// Interface method overrides
	
	@Override
	public Bitmap getShareBitmap(ImageSharer caller) {
		// Returns null with a no-memory toast when getFinalBitmap runs out of memory.
		Bitmap finalBitmap = getFinalBitmap();
		if (finalBitmap == null) {
			DialogUtils.makeToast(R.string.toast_nomem_message);
		}
		return finalBitmap;
	}
	
	@Override
	public ArrayList<Bitmap> getShareBitmaps(ImageSharer caller) {
		Bitmap finalBitmap = getFinalBitmap();
		ArrayList<Bitmap> images;
		if (finalBitmap == null) {
			DialogUtils.makeToast(R.string.toast_nomem_message);
			images = null;
		} else {
			// The list holds the original photo first and the rendered result second.
			images = new ArrayList<Bitmap>();
			images.add(mCurrentModel.getOriginalBitmap());
			images.add(finalBitmap);
		}
		return images;
	}
	
	@Override
	public void onBadPhotoSelected(NewPhotoManager caller) {
		// A bad pick falls back to the default model only if the GL view has no image yet;
		// otherwise the current photo stays.
		if (!mGLView.isImageSet()) {
			loadDefaultModel();
		}
	}
	
	@Override
	public void onBitmapSelected(NewPhotoManager caller, Bitmap bmp, String bmpFilePath, Type type) {
		// A null bitmap is a caller error and throws before any state is reset.
		if (bmp == null) {
			throw new NullPointerException("Input bitmap must not be null.");
		}
		
		MemoryManager.printBitmapInfo(bmp, "New Photo");
		
		// reset state
		resetForNewPhoto();
		
		// create new model
		mCurrentModel = new ModelData();
		mCurrentModel.setBitmapPath(bmpFilePath);
		mCurrentModel.setModelType(type);
		
		// A failed SELVEREL model is fatal. Any other type falls back to the default model.
		if (!mCurrentModel.setBitmap(bmp)) {
			if (type == Type.SELVEREL) {
				throw new RuntimeException("Failed to load selverel model");
			} else {
				loadDefaultModel();
				return;
			}
		}
		
		mGLView.setModel(mCurrentModel);
		CropDrawable dr = new CropDrawable(bmp);
		dr.setBackgroundColor(getResources().getColor(R.color.background_default));
		mBeforeView.setDrawable(dr);
		
		FacePoints facepoints = mCurrentModel.getFacePoints();
		// A NONE photo has no stored points, so detection runs and the contents are fitted after
		// adjustment. SELVEREL and USER load stored points from the bitmap path instead.
		if (type == Type.NONE) { // custom photo
			mFaceDetectView.detect(bmp, facepoints);
			mNeedToFitContents = true;
		} else { // previous user model
			String bmpPath = mCurrentModel.getBitmapPath();
			boolean faceFound;
			if (type == Type.SELVEREL) {
				faceFound = facepoints.loadSelverelModel(bmpPath);
				if (!faceFound) {
					throw new RuntimeException("Failed to load selverel model.  This should not fail");
				}
			} else if (type == Type.USER) {
				faceFound = facepoints.loadUserModel(bmpPath);
				if (!faceFound) {
					Log.e(TAG, "Failed to load user model");
					loadDefaultModel();
					return;
				}
			} else {
				throw new RuntimeException("Unsupported model data type: " + type);
			}
			// support loading of images detected at a certain size but later loaded in
			// a smaller size
			BitmapFactory.Options options = BitmapUtils.decodeBounds(bmpPath);
			// The stored points match the image file's full size. Example: a 2000 px file decoded
			// at 1000 px gives a scale of 0.5, so every point is halved before the native points
			// update.
			float scale = (float)bmp.getWidth() / (float)options.outWidth;
			mCurrentModel.setScale(scale);
			facepoints.scalePoints(scale);
			mGLView.updateJNIFacepoints();
			mGLView.redraw();
			mGLView.fitContents();
		}
	}
	
	@Override
	public void onRender(glView view) {
		// Cleared around the sync so the before view's matrix listener does not write the same
		// matrix back into the GL view.
		mGLView.canUpdateMatrix = false;
		mSynchMatrixListener.setMatrix(mGLView.getCurrentMatrix());
		mGLView.canUpdateMatrix = true;
	}

	@Override
	public void onRenderBegan(glView view) {
		
	}

	@Override
	public void onFaceDetectionStarted(FaceDetectView caller) {
		mLoadingView.showFull(R.string.loading_detect);
	}
	
	@Override
	public void onFacePointsDetected(FaceDetectView caller) {
		// The save dialog does not block, so the adjust view opens behind it at once.
		mLoadingView.hideFull();
		askSaveNewModel();
		showAdjustView();
	}
	
	@Override
	public void onAdjustmentComplete(AdjustView caller) {
		// Clears the Adjust button (child 1). A model is saved only if the user chose to keep it,
		// and the native points are refreshed before the redraw.
		mMenuMain.getChildAt(1).setSelected(false);
		if (mCurrentModel.getModelType() == Type.USER) {
			NewPhotoManager.saveUserModel(mCurrentModel);
		}
		mGLView.updateJNIFacepoints();
		mGLView.redraw();
		if (mNeedToFitContents) {
			mGLView.fitContents();
			mNeedToFitContents = false;
		}
	}
	
	@Override
	public void onAskUserForUpdate(DatabaseManager caller, int numChanges) {
		String messagePart1 = getString(R.string.dialog_update_ask_message1);
		String messagePart2 = getString(R.string.dialog_update_ask_message2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_update_title)
			.setMessage(messagePart1 + " " + numChanges + " " + messagePart2)
			.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDatabase.updateData();
					DialogUtils.makeToast(R.string.toast_update_message);
					FlurryTracking.updateOptionSelected("Yes");
				}
			})
			.setNegativeButton(R.string.dialog_later, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDatabase.postponeUpdate();
					FlurryTracking.updateOptionSelected("Later");
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					FlurryTracking.updateOptionSelected("Cancel");
				}
			})
			.show();
	}

	@Override
	public void onLoadFinished(DatabaseManager caller, String hairstylesDir) {
		Log.d(TAG, "hairstyleDir: " + hairstylesDir);
		// Set at once so filterLooks works. The UI work is queued behind the render thread and
		// then moved to the UI thread.
		mDatabaseReady = true;
		mGLView.postOnRenderThread(new Runnable() {
			
			@Override
			public void run() {
				if (ThreadUtils.isUIThread()) {
					filterLooks(null);
					mLoadingView.hide();
					mLooksScrollView.collapse();
				} else {
					runOnUiThread(this);
				}
			}
		});
	}

	@Override
	public void onUpdateFinished(DatabaseManager caller, boolean success) {
		if (success) {
			DialogUtils.showOk(this, R.string.dialog_update_title, R.string.dialog_update_success_message);
		} else {
			DialogUtils.showOk(this, R.string.dialog_update_title, R.string.dialog_update_failure_message);
		}
	}

	@Override
	public void onUpdateProgressChanged(DatabaseManager caller, int progress) {
		Log.d(TAG, "Update progress: " + progress);
		mUpdateProgress.setProgress(progress);
		// Only exactly 100 hides the bar; any other value, 0 included, shows it.
		if (progress == 100) {
			mUpdateProgress.setVisibility(View.GONE);
		} else {
			mUpdateProgress.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onLoadingFinished(LoadingLayout caller) {
		// Runs the zoom that onApplyHairstyleFinished delayed while loading was still showing.
		if (mNeedToZoomToFace) {
			zoomToFace();
		}
	}
	
	@Override
	public void onRateSelected(ModiPage caller) {
		mAppRater.disableReminder();
	}

	@Override
	public void onRedrawStarted(InstantLooksGLView caller) {
		mLoadingView.show(R.string.loading_default);
	}
	
	@Override
	public void onRedrawFinished(InstantLooksGLView caller) {
		mLoadingView.hide();
	}

	@Override
	public void onApplyHairstyleStarted(InstantLooksGLView caller) {
		mLoadingView.show(R.string.loading_default);
	}
	
	@Override
	public void onApplyHairstyleFinished(InstantLooksGLView caller) {
		mLoadingView.hide();
		// If the loading view still reports loading after hide, the zoom waits for
		// onLoadingFinished through mNeedToZoomToFace.
		if (mLoadingView.isLoading()) {
			mNeedToZoomToFace = true;
			Log.d(TAG, "hair finish, but is loading");
		}
		else {
			Log.d(TAG, "hair finish, and not loading");
			zoomToFace();
		}
	}

	@Override
	public void onHairStateSaved(InstantLooksGLView caller) {
	}

	@Override
	public void onLastHairStateRemoved(InstantLooksGLView caller) {
	}

	@Override
	public void onLooksSelected(LooksScrollView caller, LooksData data, boolean locked) {
		// A locked look only opens the premium popup and is not applied.
		if (locked) {
			showPremiumPopup();
		} else {
			hideBeforeView();
			showHair();
			mGLView.setLook(mDatabase.getCurrentHairstylesDir(), data);
			// The celebrity label appears only when the hair data names a non-empty owner.
			String celebName = data.hairData.owner;
			if (!TextUtils.isEmpty(celebName)) {
				showCelebrityLabel(celebName);
			}
			FlurryTracking.looksSelected(data.LookId);
		}
	}
}
