/*
 * A full-screen editor that walks the user through correcting detected face landmarks one feature
 * at a time: left eye and brow, left iris, right eye and brow, right iris, outer lip, then inner
 * lip only if the user says the mouth is open. show() binds a model's bitmap and FacePoints, and
 * the back and next buttons drive goToStep through the EStep sequence. Each step change first
 * writes the DotView curves or CircleView circle back into the shared FacePoints, then loads the
 * next feature's points and zooms to it. The model, dot and circle views share one matrix through
 * a SynchMatrixListener, so the overlays stay aligned with the image. finishAdjustment hides the
 * view, returns to IDLE (saving the last step) and notifies the delegate.
 */
package com.selverel.instantlooks.base.widgets.adjustview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.instantlooks.base.R;
import com.selverel.instantlooks.base.data.FacePoints;
import com.selverel.instantlooks.base.data.ModelData;
import com.selverel.instantlooks.base.drawable.CropDrawable;
import com.selverel.instantlooks.base.utils.GeneralUtility;
import com.selverel.instantlooks.base.utils.LayoutSizes;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.helper.ScrollZoomAnimator;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.Curve;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

/**
 * Registered as the DotView delegate in init, so curveUpdated is called for the dot view's curves.
 */
public class AdjustView extends RelativeLayout implements DotView.Delegate {
	static final String TAG = AdjustView.class.getSimpleName();

	/**
	 * Called from finishAdjustment, which fires only while the view is visible.
	 */
	public interface Delegate {
		void onAdjustmentComplete(AdjustView caller);
	}

	Delegate delegate;

	/**
	 * Holds the model, dot and circle views, so a scroll or zoom on one is mirrored on the others.
	 */
	SynchMatrixListener mZoomSyncher;

	LinearLayout mImageLabelContainer;
	ImageView mImageLabel;
	TextView mTextLabel;

	BitmapView mModelView;
	DotView mDotView;
	CircleView mCircleView;

	/**
	 * Null until show(); saveCurrentAdjustment writes edits straight into this object, and
	 * goToStep reads each feature's starting points from it.
	 */
	FacePoints mFacePoints;

	Rect mRectLeftEye, mRectRightEye;

	ImageButton mBackButton, mNextButton;

	ScrollZoomAnimator mAnimator;

	/**
	 * Stops repeated Next taps on OUTER_LIP from stacking several mouth dialogs; the dismiss
	 * listener clears it.
	 */
	boolean mIsDialogShown;
	/**
	 * While false, back and next step over LEFT_IRIS and RIGHT_IRIS, so the circle editor is never
	 * shown.
	 */
	boolean mAdjustIris = false;

	static final float BRIGHTNESS_OFFSET = -0.5f, CONTRAST_OFFSET = 0.5f;

	/**
	 * The order is load-bearing: back and next move by ordinal plus or minus one, so reordering
	 * the constants changes navigation. IDLE, at ordinal 0, is the state before show and after
	 * finishing.
	 */
	enum EStep {
		IDLE,
		LEFT_EYE,
		LEFT_IRIS,
		RIGHT_EYE,
		RIGHT_IRIS,
		OUTER_LIP,
		INNER_LIP
	};

	EStep mCurrentStep;

	public AdjustView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdjustView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(R.layout.layout_adjust, this);
		int tvHeight, btnHeight, imageLabelWidth;
		float tvTextSize;
		double screenWidth, ppc;
		RelativeLayout.LayoutParams params;

		screenWidth = DeviceInfo.getScreenWidth();
		ppc = DeviceInfo.ppc();

		// set label size
		tvHeight = (int)NumberUtils.clamp(screenWidth*0.05, 0.5*ppc, 1*ppc);
		// tvHeight is screenWidth*0.05 clamped to 0.5..1 ppc; with width 1080 and ppc 160, 54 is
		// raised to 80, giving a text size of 40 px.
		tvTextSize = tvHeight*0.5f;

		// Button side is screenWidth*0.175 clamped to 1..2 ppc, e.g. 1080*0.175 = 189 with ppc 160
		// stays 189.
		btnHeight = (int)NumberUtils.clamp(screenWidth*0.175, 1*ppc, 2*ppc);

		// Width in ppc units picks the example image size: 1080/160 = 6.75 is below 8, so the
		// image gets 40% of the width (432 px); wider screens use 30%.
		if((screenWidth/ppc) < 8.0) {
			imageLabelWidth = (int)(screenWidth * 0.4);
		} else {
			imageLabelWidth = (int)(screenWidth * 0.3);
		}

		// set text size for top label
		mTextLabel = (TextView)findViewById(R.id.adjust_tv_label);
		mTextLabel.getLayoutParams().height = tvHeight;
		mTextLabel.setTypeface(FontUtils.getRobotoBlackTypeFace());
		mTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);

		// set size for the image label
		mImageLabelContainer = (LinearLayout)findViewById(R.id.adjust_container_image);

		// set size for the image label
		mImageLabel = (ImageView)findViewById(R.id.adjust_iv_image);
		mImageLabel.getLayoutParams().width = imageLabelWidth;

		// set text size for the image label
		TextView imageTextLabel = (TextView)findViewById(R.id.adjust_tv_image);
		// The caption shares the image's width so the two line up; setupTopLabel derives the image
		// height from this same width.
		imageTextLabel.getLayoutParams().width = imageLabelWidth;
		imageTextLabel.getLayoutParams().height = tvHeight;
		imageTextLabel.setTypeface(FontUtils.getRobotoBlackTypeFace());
		imageTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
		imageTextLabel.setText(this.getResources().getString(R.string.adjust_example));

		// initialize back button
		mBackButton = (ImageButton)findViewById(R.id.adjust_btn_back);
		mBackButton.getLayoutParams().height = btnHeight;
		mBackButton.getLayoutParams().width = btnHeight;
		params = (RelativeLayout.LayoutParams)mBackButton.getLayoutParams();
		// Lifts the button by the main menu height so it is not covered by that menu.
		params.bottomMargin = LayoutSizes.mainMenuHeight;
		ReloadableBitmapDrawable backDr = new ReloadableBitmapDrawable("asset://Layout/buttonBack.png");
		backDr.maxPixelCount = -1;
		backDr.setHasState(true);
		// SRC_ATOP paints the highlight colour only over the icon's existing pixels, tinting the
		// pressed state without filling its transparent area.
		backDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.highlight_light), PorterDuff.Mode.SRC_ATOP));
		mBackButton.setImageDrawable(backDr);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EStep nextStep;
				// Ends any drag in progress before goToStep saves the dot view's points.
				mDotView.performTouchCancel();

				// LEFT_EYE is the first step, so Back does nothing there (goToStep also hides the
				// button on that step).
				if(!mCurrentStep.equals(EStep.LEFT_EYE)) {
					// From RIGHT_EYE (ordinal 3) this gives LEFT_IRIS (2), which becomes LEFT_EYE
					// when irises are skipped; from OUTER_LIP (5) it gives RIGHT_IRIS, which
					// becomes RIGHT_EYE.
					nextStep = EStep.values()[mCurrentStep.ordinal() - 1];

					if(!mAdjustIris) {
						if(nextStep == EStep.LEFT_IRIS) {
							nextStep = EStep.LEFT_EYE;
						} else if(nextStep == EStep.RIGHT_IRIS) {
							nextStep = EStep.RIGHT_EYE;
						}
					}

					goToStep(nextStep);
				}
			}
		});

		// initialize next button
		mNextButton = (ImageButton)findViewById(R.id.adjust_btn_next);
		mNextButton.getLayoutParams().height = btnHeight;
		mNextButton.getLayoutParams().width = btnHeight;
		params = (RelativeLayout.LayoutParams)mNextButton.getLayoutParams();
		params.bottomMargin = LayoutSizes.mainMenuHeight;
		ReloadableBitmapDrawable nextDr = new ReloadableBitmapDrawable("asset://Layout/buttonNext.png");
		nextDr.maxPixelCount = -1;
		nextDr.setHasState(true);
		nextDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.highlight_light), PorterDuff.Mode.SRC_ATOP));
		mNextButton.setImageDrawable(nextDr);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EStep nextStep;

				mDotView.performTouchCancel();

				// OUTER_LIP does not advance directly: the dialog decides between INNER_LIP and
				// finishing, and INNER_LIP is always last.
				if(mCurrentStep.equals(EStep.OUTER_LIP)) {
					askIsMouthOpen();
				} else if(mCurrentStep.equals(EStep.INNER_LIP)) {
					finishAdjustment();
				} else {
					// From LEFT_EYE (1) this gives LEFT_IRIS (2), replaced by RIGHT_EYE when
					// irises are skipped; from RIGHT_EYE it gives RIGHT_IRIS, replaced by
					// OUTER_LIP.
					nextStep = EStep.values()[mCurrentStep.ordinal() + 1];

					if(!mAdjustIris) {
						if(nextStep == EStep.LEFT_IRIS) {
							nextStep = EStep.RIGHT_EYE;
						} else if(nextStep == EStep.RIGHT_IRIS) {
							nextStep = EStep.OUTER_LIP;
						}
					}

					goToStep(nextStep);
				}
			}
		});

		// initialize model and view
		mModelView = (BitmapView)findViewById(R.id.adjust_bv_model);

		// initialize circle view
		mCircleView = (CircleView)findViewById(R.id.adjust_cv_eye);
		mCircleView.setVisibility(View.INVISIBLE);
		mCircleView.allowTouch(false);

		// initialize dot view
		mDotView = (DotView)findViewById(R.id.adjust_dv_dots);
		mDotView.easyTouch = true;
		mDotView.drawMoveLine = true;
		mDotView.scaleOpenCurve = true;
		mDotView.delegate = this;

		setupCustomPaintsForDotView();

		mAnimator = new ScrollZoomAnimator(mModelView);

		// All three views are added, so the overlays zoom and pan with the photo and their points
		// stay over the matching pixels.
		mZoomSyncher = new SynchMatrixListener();
		mZoomSyncher.add(mModelView);
		mZoomSyncher.add(mDotView);
		mCircleView.addToSynchMatrixListener(mZoomSyncher);

		// Starting at IDLE makes show's goToStep(LEFT_EYE) count as a change, and
		// saveCurrentAdjustment has nothing to save for IDLE.
		mCurrentStep = EStep.IDLE;

		// Starts hidden; finishAdjustment acts only while the view is visible.
		this.setVisibility(View.INVISIBLE);
	}

	//region public methods
	public void setDelegate(Delegate del) {
		delegate = del;
	}

	/**
     * Method used to scroll-zoom to the relevant facial bits
     */
    void animateTransition(EStep step)
    {
        // Without face points there are no feature boxes, so no zoom is attempted before show().
        if(mFacePoints==null)
        {
            Log.e(TAG, "Cannot animate transition because mFacePoints is null");
            return;
        }

		RectF dstRect = new RectF();

        switch(step)
        {
            case LEFT_EYE:
            case LEFT_IRIS:
				// Both the eye step and its iris step zoom to the same eye-and-brow box, so the
				// view does not move when the iris circle appears.
				mFacePoints.getEyeAndBrowBox(dstRect, true);
                break;
            case RIGHT_EYE:
            case RIGHT_IRIS:
				mFacePoints.getEyeAndBrowBox(dstRect, false);
                break;
            case OUTER_LIP:
				mFacePoints.getOuterLipBox(dstRect);
                break;
            case INNER_LIP:
				mFacePoints.getInnerLipBox(dstRect);
                break;
        }

		// The box passes through expandRectF with factor 1.5 before zoomTo, so the zoom target
		// differs from the bare feature box.
		GeneralUtility.expandRectF(dstRect, 1.5f);
		mAnimator.zoomTo(dstRect, 500);
    }

	void askIsMouthOpen() {
		AlertDialog dialog;
		AlertDialog.Builder builder;

		// Yes records an open mouth and moves to INNER_LIP; No records a closed mouth and
		// finishes, so the inner lip is never edited.
		if(!mIsDialogShown) {
			builder = new AlertDialog.Builder(this.getContext());
			builder.setTitle(this.getResources().getString(R.string.adjust_dialog_title)).setMessage(this.getResources().getString(R.string.adjust_dialog_message)).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				updateIsMouthOpen(true);
				goToStep(EStep.INNER_LIP);
				}
			}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateIsMouthOpen(false);
					finishAdjustment();
				}
			});

			dialog = builder.show();
			// The listener is attached after show and clears the flag on any dismissal, including
			// after either button.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mIsDialogShown = false;
				}
			});

			mIsDialogShown = true;
		}
	}

	public void finishAdjustment() {
		// The visibility check makes repeated calls no-ops, so the delegate is notified once per
		// show().
		if(this.getVisibility() == View.VISIBLE) {
			this.setVisibility(View.GONE);

            // Leaving the last step here saves it, e.g. the outer lip when the user answers No,
            // before the overlays are cleared.
            goToStep(EStep.IDLE);
			// Drops the model drawable once editing ends.
			mModelView.setDrawable(null);

			// callback
			if(delegate != null) {
				delegate.onAdjustmentComplete(this);
			}
		}
	}

	void goToStep(EStep nextStep) {
		// Asking for the current step does nothing: no save, no reload, no zoom.
		if(mCurrentStep != nextStep) {
			// Must run before the clear() calls and before mCurrentStep changes, because it reads
			// the overlays and switches on the old step.
			saveCurrentAdjustment();

            mBackButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);

			mCircleView.setVisibility(View.INVISIBLE);
			mCircleView.allowTouch(false);
			mCircleView.clear();
            mDotView.clear();
			mCurrentStep = nextStep;
			RectF eyeBox = new RectF();
			int refMaxRadius;

			switch(nextStep) {
			case LEFT_EYE:
				setupTopLabel(R.string.adjust_left_eye);
                // The first step has nothing before it, so its Back button is hidden.
                mBackButton.setVisibility(View.GONE);
				// The eye is added before the brow so they become curves 0 and 1, the indices
				// saveCurrentAdjustment reads for eye and brow.
				mDotView.addCurve(mFacePoints.getLeftEye(), true);
				mDotView.addCurve(mFacePoints.getLeftBrow(), false);
				break;
			case LEFT_IRIS:
				setupTopLabel(R.string.adjust_left_pupil);
				mFacePoints.getEyeBox(eyeBox, true);
				// Half the larger side of the eye box, cast before dividing: an 81.6 x 40 box
				// gives 81/2 = 40.
				refMaxRadius = (int)Math.max(eyeBox.width(), eyeBox.height())/2;
				mCircleView.setVisibility(View.VISIBLE);
				mCircleView.allowTouch(true);
				mCircleView.setCircle(mFacePoints.getIrisRadius(true), mFacePoints.getIrisCenter(true), refMaxRadius);
				break;
			case RIGHT_EYE:
				setupTopLabel(R.string.adjust_right_eye);
				mDotView.addCurve(mFacePoints.getRightEye(), true);
				mDotView.addCurve(mFacePoints.getRightBrow(), false);
				break;
			case RIGHT_IRIS:
				setupTopLabel(R.string.adjust_right_pupil);
				mFacePoints.getEyeBox(eyeBox, false);
				refMaxRadius = (int)Math.max(eyeBox.width(), eyeBox.height())/2;
				mCircleView.setVisibility(View.VISIBLE);
				mCircleView.allowTouch(true);
				mCircleView.setCircle(mFacePoints.getIrisRadius(false), mFacePoints.getIrisCenter(false), refMaxRadius);
				break;
			case OUTER_LIP:
				setupTopLabel(R.string.adjust_outer_lip);
				mDotView.addCurve(mFacePoints.getOuterLip(), true);
				break;
			case INNER_LIP:
				setupTopLabel(R.string.adjust_inner_lip);
				mDotView.addCurve(mFacePoints.getInnerLip(), true);
				break;
			}

			mCircleView.invalidate();
			mDotView.invalidate();

			animateTransition(nextStep);
		}
	}
	//endregion

	//region private methods
	void saveCurrentAdjustment() {
		Vector2D[] points;
		int radius;
		Vector2D origin;

		switch(mCurrentStep) {
		case LEFT_EYE:
			points = Vector2D.toVector2Ds(mDotView.getPoints(0));
			mFacePoints.setFacePoints(points, FacePoints.LEFT_EYE, 4);
			points = Vector2D.toVector2Ds(mDotView.getPoints(1));
			mFacePoints.setFacePoints(points, FacePoints.LEFT_BROW, 3);
			break;
		case LEFT_IRIS:
			// The iris comes from the circle view's current radius and the centre at index 0.
			radius = mCircleView.getCurrentRadius();
			origin = mCircleView.getCenter(0);
			mFacePoints.setIris(origin, radius, true);
			break;
		case RIGHT_EYE:
			points = Vector2D.toVector2Ds(mDotView.getPoints(0));
			mFacePoints.setFacePoints(points, FacePoints.RIGHT_EYE, 4);
			points = Vector2D.toVector2Ds(mDotView.getPoints(1));
			mFacePoints.setFacePoints(points, FacePoints.RIGHT_BROW, 3);
			break;
		case RIGHT_IRIS:
			radius = mCircleView.getCurrentRadius();
			origin = mCircleView.getCenter(0);
			mFacePoints.setIris(origin, radius, false);
			break;
		case OUTER_LIP:
			points = Vector2D.toVector2Ds(mDotView.getPoints(0));
			mFacePoints.setFacePoints(points, FacePoints.OUTER_LIP, 7);
			break;
		case INNER_LIP:
			points = Vector2D.toVector2Ds(mDotView.getPoints(0));
			mFacePoints.setFacePoints(points, FacePoints.INNER_LIP, 4);
			break;
		}
	}

    /**
     * Gives the image and both overlays the same zoom limits so the synced views stop at the same
     * scale.
     */
    public void setZoomRange(float min, float max)
    {
        mModelView.setMinZoom(min);
        mModelView.setMaxZoom(max);

        mDotView.setMinZoom(min);
        mDotView.setMaxZoom(max);

        mCircleView.setMinZoom(min);
        mCircleView.setMaxZoom(max);
    }

    private void setupCustomPaintsForDotView() {
		Paint buttonStroke, buttonStrokeHighlight, buttonFill, buttonFillHighlight, lineStroke, lineStrokeHighlight, moveLine;
		float strokeWidth = DeviceInfo.dpToPixels(2);

		buttonStroke = new Paint();
		buttonStroke.setAntiAlias(true);
		buttonStroke.setStyle(Paint.Style.STROKE);
		buttonStroke.setColor(getResources().getColor(R.color.background_white));
		buttonStroke.setStrokeWidth(strokeWidth);

		// The copy keeps antialiasing, style and width; highlight variants swap the colours, white
		// stroke to dark gray and dark gray fill to white.
		buttonStrokeHighlight = new Paint(buttonStroke);
		buttonStrokeHighlight.setColor(getResources().getColor(R.color.background_dark_gray));

		buttonFill = new Paint();
		buttonFill.setAntiAlias(true);
		buttonFill.setStyle(Paint.Style.FILL);
		buttonFill.setColor(getResources().getColor(R.color.background_dark_gray));

		buttonFillHighlight = new Paint(buttonFill);
		buttonFillHighlight.setColor(getResources().getColor(R.color.background_white));

		lineStroke = new Paint();
		lineStroke.setAntiAlias(true);
		lineStroke.setStyle(Paint.Style.STROKE);
		lineStroke.setColor(getResources().getColor(R.color.background_white));
		lineStroke.setStrokeWidth(strokeWidth);

		lineStrokeHighlight = new Paint();
		lineStrokeHighlight.setAntiAlias(true);
		lineStrokeHighlight.setStyle(Paint.Style.STROKE);
		lineStrokeHighlight.setColor(getResources().getColor(R.color.background_white));
		lineStrokeHighlight.setStrokeWidth(strokeWidth);
		lineStrokeHighlight.setStrokeCap(Paint.Cap.ROUND);

		moveLine = new Paint();
		moveLine.setAntiAlias(true);
		moveLine.setStyle(Paint.Style.FILL);
		moveLine.setStrokeCap(Paint.Cap.ROUND);
		moveLine.setColor(getResources().getColor(R.color.background_white_faint));

		mDotView.setCustomPaints(buttonStroke, buttonStrokeHighlight, buttonFill, buttonFillHighlight, lineStroke, null, lineStrokeHighlight, moveLine);
	}

	/**
	 * Text-only label: the example image container is hidden.
	 */
	private void setupTopLabel(int resourceID) {
		mTextLabel.setText(resourceID);
		mImageLabelContainer.setVisibility(View.GONE);
	}

	private void setupTopLabel(String assetName, String label) {
		Bitmap bmp = null;

		try {
			// Decoded as RGB_565 with a pixel cap from MemoryManager; an IOException or
			// OutOfMemoryError leaves bmp null, and the image container is then hidden.
			bmp = BitmapUtils.decode(assetName, Bitmap.Config.RGB_565, false, MemoryManager.getPixelCountForLargeIcon());
		} catch (IOException e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e) {
			MemoryManager.onOutOfMemoryDetected(true);
		}

		Log.d(TAG, "bitmap null? " + bmp);

		if(bmp == null) {
			mImageLabelContainer.setVisibility(View.GONE);
		} else {
			// Height follows the bitmap's aspect ratio at the label's width, computed in double:
			// width 432 with a 300x200 bitmap gives 288.
			mImageLabel.getLayoutParams().height = (int)((double)mImageLabel.getLayoutParams().width*bmp.getHeight()/bmp.getWidth());
			mImageLabel.setImageBitmap(bmp);
			// Sets the top label's text, not the caption under the image.
			mTextLabel.setText(label);
			mImageLabelContainer.setVisibility(View.VISIBLE);
		}
	}
	//endregion

	//region public methods 
	public void show(ModelData modelData) {
		// Every later edit is written into the FacePoints object returned here.
		mFacePoints = modelData.getFacePoints();

		Bitmap bmp = modelData.getOriginalBitmap();
		CropDrawable dr = new CropDrawable(bmp);
		mModelView.setDrawable(dr);

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Both overlays get the bitmap's pixel size, matching the CropDrawable shown in the model
		// view.
		mDotView.setContentSize(width, height);
		mCircleView.setContentSize(width, height);

		this.setVisibility(View.VISIBLE);
		mModelView.fitContents();

		// If the view is already on LEFT_EYE, goToStep ignores this and nothing is reloaded.
		goToStep(EStep.LEFT_EYE);
	}

	void updateIsMouthOpen(boolean isOpen) {
		if(mFacePoints == null) {
			Log.d(TAG, "Cannot update IsMouthOpen because mFacePoint is null");
			return;
		}

		mFacePoints.setIsMouthOpen(isOpen);
	}
	//endregion 

	@Override
	public boolean curveUpdated(DotView dotview, int index, Curve curve, Path path) { 
		// Eye and lip curves get xAvgControls and return true; IDLE and the iris steps match no
		// case and return false.
		boolean ret = false;

		switch(mCurrentStep)
		{
			case LEFT_EYE:
			case RIGHT_EYE:
				curve.xAvgControls();
				ret = true;
				break;
			case OUTER_LIP:
				curve.xAvgControls();
				ret = true;
				break;
			case INNER_LIP:
				curve.xAvgControls();
				ret = true;
				break;
		}

		return ret;
	}
}
