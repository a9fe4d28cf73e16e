/*
 * Shows a child's tooth chart and turns taps on it into tooth events for the host activity, which
 * must implement OnMainFragmentListener. On a background thread it decodes the base teeth image,
 * and that decode fixes bitmapWidth and bitmapHeight, the size of every overlay and animation
 * layer drawn later. A tap is resolved by reading the pixel color under the finger from a
 * color-coded hotspot image and matching it against twenty tooth colors. onCoreTeethIDs splits
 * signed tooth ids into lower and upper drawable lists. A worker thread then draws them onto the
 * shared overlayBitmap and posts the results, plus an optional single-tooth animation, to the
 * handler. Lifecycle order matters: onAttach sets the listener, onCreate picks the image and reads
 * the screen size, and onCreateView inflates and draws the chart. onActivityCreated then wires the
 * click handlers and reports onViewReady.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import comics.ComicsPreferences;
import comics.ComicsMessage;
import comics.ChildComicsMessage;
import app.fragments.BaseFragment;
import app.manager.UIManager;
import app.fairy.db.SyncManager;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.LFApplication;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.TeethList;
import net.soltarel.littlefairy.core.data.Tooth;

@SuppressWarnings("unused")
public class MainFragment extends BaseFragment
{
	/**
	 * Besides tagging log lines, this is the fragment name returned by getFragmentName and the key
	 * passed to isTopFragment when deciding whether async overlays may still be shown.
	 */
	private static final String TAG =  "MainFragment";

	/**
	 * onAttach casts the attaching activity to this interface, so any host that does not implement
	 * it fails at attach time.
	 */
	public interface OnMainFragmentListener
	{
		void onViewReady();
		/**
		 * false is sent when the background decode returns null or the view is gone by the time it
		 * finishes. true is sent after the image is set, and again from notifyGuiReady.
		 */
		void onTeethBitmapReady(boolean ready);
		void onToothSelected();
		void onNoToothSelected();
		/**
		 * Receives the nonzero index that ChartUtils.getLostToothIndex derives from the matched
		 * hotspot color, never a drawable id.
		 */
		void showToothDetail(int toothId);
		/**
		 * Called from ToothAnimationRunnable's end listener with the same signed tooth id that was
		 * animated.
		 */
		void onToothAnimationEnd(Child updatedChild, int toothId);
		/**
		 * Receives 1 to 4 from quadrantOf, sent only after three missed taps in a row.
		 */
		void showQuadrantHint(int quadrant);
		void onAnimationsRequested();
		void onFabClicked();
		void openInfo();
		void openChildInfo(Child child);
	}

	/**
	 * Set in onAttach and cleared in onDetach, so every call site checks it for null first,
	 * because async work can finish after detach.
	 */
	private OnMainFragmentListener listener;

	/**
	 * Non-null only between onCreateView and onDestroyView. Async entry points such as
	 * animateTeethChange and onCoreChildrenUpdate return early when it is null.
	 */
	private View rootView = null;

	private UIManager uiManager = null;
	/**
	 * A cached rendering of the hotspot view, used for color lookups. getHotspotPixel rebuilds it
	 * whenever the view's size no longer matches.
	 */
	private Bitmap hotspotsBitmap = null;
	/**
	 * Chosen by updateTeethResource. The touch listener also uses it as a no-match sentinel,
	 * because a tapped tooth always yields a lost_* drawable id, which differs from this value.
	 */
	private int teethResource = R.drawable.teeth;
	/**
	 * Counts consecutive taps that matched no tooth. A hit resets it, and reaching 3 shows a
	 * quadrant hint and resets it again.
	 */
	private int failCount = 0;
	/**
	 * Zero until the background decode succeeds. Overlay and animation methods create bitmaps of
	 * this size, and Bitmap.createBitmap rejects a zero width or height, so those methods depend
	 * on the decode having finished.
	 */
	private int bitmapWidth, bitmapHeight;
	private int resourceWidth, resourceHeight;
	/**
	 * The full display size read in onCreate. It serves as the target size for the sampled decode
	 * and as the split point in quadrantOf.
	 */
	private int screenWidth = 0, screenHeight = 0;
	/**
	 * Holds the last decoded base image, which showMainView reuses when refresh is false. It is
	 * written from the decode thread.
	 */
	private Bitmap teethBitmap = null;
	/**
	 * overlayBitmap is the single canvas that every non-animation drawOverlay call draws into, so
	 * the overlays accumulate. onCoreTeethIDs resets it to null to start over. animationBitmap
	 * receives the mutable copy made when drawOverlay runs with animation true.
	 */
	private Bitmap overlayBitmap = null, animationBitmap = null;
	/**
	 * When true, the next showMainView decodes the teeth image again on a new thread. It is
	 * cleared before that thread starts, so a second call during the decode reuses the cached
	 * bitmaps instead of starting another decode.
	 */
	private boolean refresh = true;
	/**
	 * While true, the touch listener returns false and ignores taps on the chart.
	 */
	private boolean comicsVisible = false;
	/**
	 * At most one status tooltip is kept. It is dismissed before a new one is shown and in
	 * onPause.
	 */
	private android.widget.PopupWindow statusTooltip;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 * Views are updated through it, including the results that worker threads post back.
	 */
	private Handler handler = new Handler();

	public boolean isComicsVisible() { return comicsVisible; }
	public void setComicsVisible(boolean visible) { comicsVisible = visible; }

	/**
	 * Called from onCreateView and onCoreChildrenUpdate, both with rootView set. It configures the
	 * action bar, the sync progress, the title, the background and the logo, then either starts a
	 * decode of teethResource or reapplies the cached bitmaps.
	 */
	private void showMainView()
	{
		AppLog.info(TAG, "setAndShowMainView (female = " + uiManager.isCurrentChildFemale()+") (refresh = " + refresh+")");

		ActionBar actionbar = ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionbar == null)
		{
			AppLog.error(TAG, "actionbar null");
			return;
		}
		if (uiManager == null)
		{
			AppLog.error(TAG, "uimanager null");
			return;
		}

		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);

		// The spinner stays visible while uiManager reports a pending sync.
		RelativeLayout progress = rootView.findViewById(R.id.progress);
		if (progress != null)
		{
			progress.setVisibility(
				uiManager.hasPendingSync ? View.VISIBLE : View.GONE
			);
		}

		// With no current child, the action bar is configured but the teeth image is left as it
		// was.
		Child child = uiManager.getCurrentChild();
		if (child == null)
		{
			AppLog.warn(TAG, "null child in setAndShowMainView");
			return;
		}

		actionbar.setTitle(uiManager.getChildName(child, true));
		actionbar.setSubtitle(R.string.title_main);
		setFragmentBackgroundForChild(rootView, child);
		styleTimelineButton(getResources(), rootView.findViewById(R.id.fab), child);

		TextView advice = rootView.findViewById(R.id.following);
		advice.setTextColor(getActivity().getResources().getColor(R.color.AppMainColorDark));
		// The advice text appears only for children whose isMine() is false.
		advice.setVisibility(child.isMine() ? View.GONE : View.VISIBLE);

		showAppLogo();

		ImageView teethView = rootView.findViewById(R.id.teeth);

		if (teethView != null)
		{
			if (refresh)
			{
				refresh = false;
				Runnable teethSetter = new Runnable()
				{
					// A weak reference keeps the decode thread from holding the ImageView alive if
					// the view is destroyed while decoding runs.
					@SuppressWarnings("ReplaceNullCheck")
					private final WeakReference teethRef = new WeakReference <>(teethView);

					@Override
					public void run()
					{
						// The decode is sampled toward the screen size. Its actual result size,
						// not screenWidth, becomes bitmapWidth and bitmapHeight for all later
						// overlays.
						final Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
							getResources(), teethResource, screenWidth, screenHeight
						);

						if (tmpbitmap == null)
						{
							if (listener != null) listener.onTeethBitmapReady(false);
							return;
						}

						// These fields are written on the worker thread, before the UI post, so a
						// later notifyGuiReady can see a nonzero size.
						teethBitmap = tmpbitmap;

						bitmapWidth = tmpbitmap.getWidth();
						bitmapHeight = tmpbitmap.getHeight();

						AppLog.info(TAG, "setAndShowMainView: teeth real image size (" + bitmapWidth + " x " + bitmapHeight + ")");

						final ImageView teethView = (ImageView) teethRef.get();

						if (teethView == null)
						{
							if (listener != null) listener.onTeethBitmapReady(false);
							return;
						}

						// Only the setImageBitmap call and the ready notification go to the
						// handler, because views must be touched on the UI thread.
						Runnable updaterView = new Runnable()
						{
							@Override
							public void run()
							{
								teethView.setImageBitmap(tmpbitmap);
								if (listener != null) listener.onTeethBitmapReady(true);
							}
						};

						handler.post(updaterView);
					}
				};

				Thread updaterThread = new Thread(teethSetter);
				updaterThread.start();
			}
			else
			{
				// Without a refresh, the cached base image and accumulated overlay are reapplied.
				// Either one is skipped while it is still null.
				if (teethBitmap != null) teethView.setImageBitmap(teethBitmap);
				if (overlayBitmap != null)
				{
					ImageView overlay = rootView.findViewById(R.id.overlay);
					overlay.setImageBitmap(overlayBitmap);
				}
			}
		}
	}

	/**
	 * Every overlay bitmap is set through this method: the three posted wrappers from
	 * runTeethAnimation, and EndAnimationListener after a tooth animation.
	 */
	private void showOverlay(Child child, Bitmap bitmap)
	{
		// Results arrive asynchronously. They are dropped when the chart is not the top screen or when the
		// child is no longer current.
		if (!UIManager.getInstance().isTopFragment(TAG)) return;
		if (!UIManager.getInstance().isCurrentChild(child.id)) return;

		// getView() is null once the view is destroyed, and the late result is then discarded.
		View fragView = getView();

		if (fragView == null)
		{
			return;
		}

		ImageView overlay = fragView.findViewById(R.id.overlay);
		if (overlay == null)
		{
			return;
		}

		overlay.setImageBitmap(bitmap);
		overlay.setVisibility(View.VISIBLE);
	}

	/**
	 * The logo always shows the applogo_undefined drawable, whatever the current child.
	 */
	private void showAppLogo()
	{
		ImageView applogo = rootView.findViewById(R.id.applogo);
		if (applogo != null)
		{
			applogo.setImageResource(R.drawable.applogo_undefined);
			applogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must run before a decode reads teethResource: in onCreate, and in onCoreChildrenUpdate when
	 * refresh is true. A null child, or one where isTeethEruptedToShow is false, gets
	 * R.drawable.teeth. isMale is computed only for the log line.
	 */
	private void updateTeethResource()
	{
		Child child = UIManager.getInstance().getCurrentChild();

		boolean isMale = child != null && child.isMale();
		boolean showErupted = child != null && child.isTeethEruptedToShow();

		AppLog.debug(TAG, "doSetGenderResource: (isMale = " + isMale+") (showErupted = " +  showErupted+")");

		teethResource = showErupted ? R.drawable.teeth_noerupt : R.drawable.teeth;
	}

	/**
	 * The current child is captured on the calling thread. runTeethAnimation then draws on a new
	 * thread and posts each finished bitmap back through the handler.
	 */
	private void startTeethAnimation(final int[] lowerIds, final int[] upperIds, final int selectedTooth)
	{
		final Child child = UIManager.getInstance().getCurrentChild();
		if (child == null)
		{
			AppLog.warn(TAG, "null child in showCurrentChildTeethAnimation");
			return;
		}

		Runnable animationSetter = () -> runTeethAnimation(lowerIds, upperIds, child, selectedTooth);

		Thread animationThread = new Thread(animationSetter);
		animationThread.start();
	}

	/**
	 * Composes every tooth of one timeline step onto a new transparent bitmap of the given size.
	 * Each tooth drawable is decoded toward half that size and placed at the offset that
	 * ChartUtils.getOverlayOffset gives for that drawable. Ids are used with their positive sign.
	 */
	private Bitmap drawTeeth(int width, int height, Tooth[] teeth, boolean isMale, boolean eruptedInLeftTooltip)
	{
		Bitmap teethBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(teethBitmap);

		for (Tooth tooth : teeth)
		{
			int imageOverlay = ChartUtils.getToothDrawable(isMale, (int) tooth.toothID);

			Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
				getResources(), imageOverlay, width / 2, height / 2
			);

			Point cornerPoint = ChartUtils.getOverlayOffset(imageOverlay, width, height);
			canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);
			tmpbitmap.recycle();
		}

		return teethBitmap;
	}

	/**
	 * A visible animDescription means a timeline sequence is running. showAnimationsDialog checks
	 * this to refuse starting another.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isAnimDescriptionVisible()
	{
		LinearLayout animDescription = rootView.findViewById(R.id.animDescription);
		return animDescription != null && animDescription.getVisibility() == View.VISIBLE;
	}

	public static MainFragment newInstance()
	{
		return new MainFragment();
	}

	/**
	 * Handles only ACTION_DOWN and ACTION_UP. Consuming the down event is what makes Android
	 * deliver the matching up event, and the tooth lookup happens on the up event.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Returning false lets the touch reach other views while comics are shown.
			if (isComicsVisible())
			{
				AppLog.warn(TAG, "disable touch for comics visible");
				return false;
			}

			boolean consumed = false;

			int action = motionEvent.getAction();
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			int toothId = -1;
			int pixelColor;

			// The listener is attached to the R.id.teeth view, and View.findViewById matches the
			// view itself, so this returns the touched view.
			ImageView imageView = view.findViewById(R.id.teeth);
			if (imageView == null) return false;

			switch (action)
			{
				case (MotionEvent.ACTION_DOWN):
				{
					consumed = true;
					break;
				}
				case (MotionEvent.ACTION_UP):
				{
					UIManager.getInstance().isCurrentChildFemale();

					final int eventX = x;
					final int eventY = y;

					// Reads the hotspot image at the touch coordinates, so the hotspot view is
					// expected to line up with the teeth view. Missing views or bitmaps give 0,
					// and out-of-range coordinates give -1.
					pixelColor = getHotspotPixel(R.id.hotspot, eventX, eventY);
					AppLog.debug(TAG, "touch color = " + pixelColor + " R = " + Color.red(pixelColor) + " G = " + Color.green(pixelColor) + " B = " + Color.blue(pixelColor));

					// Starts as the sentinel. If no color below matches, toothId keeps this value
					// and the tap counts as a miss.
					toothId = getTeethResource();

					// Each color is parsed from a string resource and compared in this order, and
					// the first similar color wins. If two entries were close enough to both
					// match, the earlier one would be picked. All twenty checks map to a lost_*
					// drawable id.
					if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_sx_central_incisor)), pixelColor))
						toothId = R.drawable.lost_upper_sx_central_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_sx_lateral_incisor)), pixelColor))
						toothId = R.drawable.lost_upper_sx_lateral_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_sx_canine)), pixelColor))
						toothId = R.drawable.lost_upper_sx_canine;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_sx_1mol)), pixelColor))
						toothId = R.drawable.lost_upper_sx_1mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_sx_2mol)), pixelColor))
						toothId = R.drawable.lost_upper_sx_2mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_dx_central_incisor)), pixelColor))
						toothId = R.drawable.lost_upper_dx_central_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_dx_lateral_incisor)), pixelColor))
						toothId = R.drawable.lost_upper_dx_lateral_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_dx_canine)), pixelColor))
						toothId = R.drawable.lost_upper_dx_canine;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_dx_1mol)), pixelColor))
						toothId = R.drawable.lost_upper_dx_1mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.upper_dx_2mol)), pixelColor))
						toothId = R.drawable.lost_upper_dx_2mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_sx_central_incisor)), pixelColor))
						toothId = R.drawable.lost_lower_sx_central_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_sx_lateral_incisor)), pixelColor))
						toothId = R.drawable.lost_lower_sx_lateral_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_sx_canine)), pixelColor))
						toothId = R.drawable.lost_lower_sx_canine;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_sx_1mol)), pixelColor))
						toothId = R.drawable.lost_lower_sx_1mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_sx_2mol)), pixelColor))
						toothId = R.drawable.lost_lower_sx_2mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_dx_central_incisor)), pixelColor))
						toothId = R.drawable.lost_lower_dx_central_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_dx_lateral_incisor)), pixelColor))
						toothId = R.drawable.lost_lower_dx_lateral_incisor;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_dx_canine)), pixelColor))
						toothId = R.drawable.lost_lower_dx_canine;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_dx_1mol)), pixelColor))
						toothId = R.drawable.lost_lower_dx_1mol;
					else if (ChartUtils.colorsSimilar(Color.parseColor(getString(R.string.lower_dx_2mol)), pixelColor))
						toothId = R.drawable.lost_lower_dx_2mol;

					consumed = true;
					break;
				}
			}

			if (consumed)
			{
				// A consumed event with no listener attached is still reported as consumed, so the
				// touch stream continues.
				if (listener == null)
				{
					AppLog.error(TAG, "onTouch .. listener null");
					return consumed;
				}

				if (action == MotionEvent.ACTION_UP)
				{
					// Resource ids are positive, so a positive value that differs from the
					// sentinel means a color matched.
					if (toothId > 0 && toothId != getTeethResource())
					{
						failCount = 0;

						int toothIndex = ChartUtils.getLostToothIndex(toothId);

						AppLog.debug(TAG, "Cliccato sul dente: " + toothIndex);

						// An index of 0 from getLostToothIndex is treated as no tooth, even though
						// a color matched.
						if (toothIndex != 0)
						{
							listener.onToothSelected();
							listener.showToothDetail(toothIndex);
						}
						else
						{
							listener.onNoToothSelected();
						}
					}
					else
					{
						listener.onNoToothSelected();
						// For example, three misses in a row log main_touch_tooth_fail once, reset
						// the count to 0 and show a hint. A hit after two misses resets the count,
						// so the hint then needs three more misses.
						failCount++;

						if (failCount == 3)
						{
							if (LFApplication.firebaseAnalytics != null)
							{
								Bundle params = new Bundle();
								LFApplication.firebaseAnalytics.logEvent("main_touch_tooth_fail", params);
							}

							failCount = 0;

							// Uses the touch coordinates from the chart view, compared against
							// half the full screen size.
							int quadrant = quadrantOf(x, y);
							listener.showQuadrantHint(quadrant);
						}
					}
				}
			}

			return consumed;
		}

		// Returns 1 for top-left, 2 for top-right, 3 for bottom-left and 4 for bottom-right. For
		// example, on a 1080 by 1920 screen, the point (600, 500) lies right of 540 and above 960,
		// which gives 2. A point exactly on a half line counts as right or bottom.
		private int quadrantOf(int x, int y)
		{
			int halfW = screenWidth / 2;
			int halfH = screenHeight / 2;

			boolean leftSide = x < halfW;
			boolean topSide = y < halfH;

			if (leftSide && topSide) return 1;
			if (!leftSide && topSide) return 2;
			if (leftSide) return 3;
			return 4;
		}
	};

	private int getTeethResource() { return teethResource; }

	/**
	 * Looks the hotspot view up in the activity, renders it into the cached bitmap and returns the
	 * ARGB pixel at (x, y). Returns 0 when the view or the bitmap is missing, and -1 when getPixel
	 * rejects the coordinates as outside the bitmap.
	 */
	private int getHotspotPixel(int resId, int x, int y)
	{
		ImageView v = getActivity().findViewById(resId);

		if (v == null)
		{
			AppLog.error(TAG, "hotspots image not found");
			return 0;
		}

		// A resized hotspot view invalidates the cache, so pixel coordinates always match the
		// view's current size. The old bitmap is recycled before it is replaced.
		if (hotspotsBitmap == null || v.getWidth() != hotspotsBitmap.getWidth() || v.getHeight() != hotspotsBitmap.getHeight())
		{
			AppLog.debug(TAG, "create hotspots image");
			if (hotspotsBitmap != null) hotspotsBitmap.recycle();

			hotspotsBitmap = captureViewBitmap(v);
		}

		if (hotspotsBitmap == null)
		{
			AppLog.error(TAG, "hotspots bitmap was not created");
			return 0;
		}

		try
		{
			return hotspotsBitmap.getPixel(x, y);
		}
		catch (IllegalArgumentException e) // out of range
		{
			return -1;
		}
	}

	/**
	 * Does nothing while detached or while UIManager has no first message.
	 */
	private void onInfoClick(View view)
	{
		if (listener != null)
		{
			ComicsMessage v = UIManager.getInstance().firstMessage();

			if (v == null) return;

			// The info-opened preference is recorded before the host opens anything.
			ComicsPreferences.getInstance().notifyInfoOpened();

			// A ChildComicsMessage opens info for the current child, and any other message opens
			// general info. Without a message nothing opens and nothing is recorded.
			if (v instanceof ChildComicsMessage)
			{
				Child child = UIManager.getInstance().getCurrentChild();
				listener.openChildInfo(child);
			}
			else
			{
				listener.openInfo();
			}
		}
	}

	/**
	 * Only forwards the click. Whatever the fab does is decided by the host.
	 */
	@SuppressWarnings("EmptyMethod")
	private void onFabClick(View view)
	{
		if (listener != null)
		{
			listener.onFabClicked();
		}
	}

	private void onFabAnimationsClick(View view)
	{
		if (listener != null)
		{
			listener.onAnimationsRequested();
		}
	}

	/**
	 * Passing dir 2 to showAnimationsDialog marks the logo as the source for its analytics event.
	 */
	private void onLogoClick(View view)
	{
		if (LFApplication.firebaseAnalytics != null)
		{
			Bundle params = new Bundle();
			LFApplication.firebaseAnalytics.logEvent("main_animations_logo", params);
		}

		showAnimationsDialog(2);
	}

	/**
	 * Re-reads the current child at every step of an eruption sequence. If there is no current
	 * child, animateToothSequence returns and the sequence stops.
	 */
	private void continueToothAnimation(final TeethList[] teethList, final boolean eruptedToShow, final int index)
	{
		Child child = UIManager.getInstance().getCurrentChild();
		animateToothSequence(child, teethList, eruptedToShow, index);
	}

	/**
	 * Wires the click handlers after the view exists. Fabs hidden by preferences are set INVISIBLE
	 * rather than GONE, so they keep their layout space. The host hears onViewReady last, once
	 * everything is wired.
	 */
	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);

		ImageView mainDiagram = rootView.findViewById(R.id.teeth);
		if (mainDiagram != null) mainDiagram.setOnTouchListener(touchListener);

		Button info = rootView.findViewById(R.id.info);
		if (info != null)
			info.setOnClickListener(this::onInfoClick);

		FloatingActionButton fab = rootView.findViewById(R.id.fab);
		if (fab != null)
		{
			fab.setOnClickListener(this::onFabClick);
			fab.setVisibility(ComicsPreferences.getInstance().isFabEnabled() ? View.VISIBLE : View.INVISIBLE);
		}

		fab = rootView.findViewById(R.id.fabAnimations);
		if (fab != null)
		{
			fab.setOnClickListener(this::onFabAnimationsClick);
			fab.setVisibility(ComicsPreferences.getInstance().isAnimationsFabEnabled() ? View.VISIBLE : View.INVISIBLE);
		}

		ImageView logo = rootView.findViewById(R.id.applogo);
		if (logo != null)
			logo.setOnClickListener(this::onLogoClick);

		if (listener != null) listener.onViewReady();
	}

	/**
	 * Runs on the UI thread through postStatusTooltip. The tooltip is anchored below infoBox.
	 */
	private void showStatusTooltip(LinearLayout infoBox, int status)
	{
		// One tooltip at a time, and none once the chart has left the screen. A status below 39
		// selects the eruption tooltip text, and any other value selects the loss text.
		if (statusTooltip != null) statusTooltip.dismiss();
		if (!isResumed()) return;
		statusTooltip = ChartUtils.showBottomTooltip(MainFragment.this, infoBox,getString(status < 39 ? R.string.status_tooltip_eruption : R.string.status_tooltip_loss));
	}

	private void postStatusTooltip(LinearLayout infoBox, int status)
	{
		// The status callback hands the result to the UI thread before views are touched. Once
		// the chart has left its activity there is nothing to show.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(() -> showStatusTooltip(infoBox, status));
	}

	/**
	 * Shows or hides the info box. INVISIBLE keeps its layout space. When shown, a tooltip is
	 * requested asynchronously, unless noTooltip is true, the preference disables it or there is
	 * no current child.
	 */
	public void showInfoBox(boolean visible, boolean noTooltip)
	{
		View fragView = getView();

		if (fragView == null) return;

		LinearLayout infoBox = fragView.findViewById(R.id.infoBox);
		if (infoBox != null)
		{
			infoBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

			if (visible && !noTooltip && !ComicsPreferences.getInstance().isStatusTooltipDisabled())
			{
				Child child = UIManager.getInstance().getCurrentChild();
				if (child != null)
				{
					// The value the callback receives from SyncManager is the status that
					// showStatusTooltip compares with 39. The callback may arrive off the UI
					// thread, which is why it goes through postStatusTooltip.
					SyncManager.getInstance().requestMonthsSince(child.birthDate, status -> postStatusTooltip(infoBox, status));
				}
			}
		}
	}

	/**
	 * Rethrows a failed cast as a ClassCastException that names the host activity, so a host
	 * missing the interface fails here rather than later.
	 */
	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
		try
		{
			this.listener = (OnMainFragmentListener) a;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(a.toString() + " must implement OnMainFragmentListener");
		}
	}

	/**
	 * Runs after onAttach, so getActivity() is available. It fixes teethResource and the screen
	 * size that the first decode in showMainView will use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		uiManager = UIManager.getInstance();
		AppLog.debug(TAG, "onCreate (isFemale = " + uiManager.isCurrentChildFemale() +")");

		updateTeethResource();

		BitmapFactory.Options testOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource allocates no pixels. It only fills outWidth
		// and outHeight.
		testOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(getResources(), teethResource, testOptions);
		resourceWidth = testOptions.outWidth;
		resourceHeight = testOptions.outHeight;

		AppLog.info(TAG, "onCreate main TeethResource (size = " + resourceWidth + " x " + resourceHeight + ")");

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		AppLog.info(TAG, "onCreate main View (size = " + screenWidth + " x " + screenHeight + ")");
	}

	/**
	 * rootView must be assigned before showMainView, which reads it throughout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLog.verbose(TAG, this + " onCreateView [" + getFragmentName() + "]");
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		showMainView();
		return rootView;
	}

	/**
	 * Clearing rootView makes late async callbacks return early instead of touching a destroyed
	 * view tree.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	/**
	 * Re-sends the ready signal only after a decode has succeeded, because only a successful
	 * decode sets a nonzero bitmap size. Before that, or when there is no listener, nothing is
	 * sent.
	 */
	public void notifyGuiReady()
	{
		if (bitmapWidth == 0 || bitmapHeight == 0 || listener == null) return;

		AppLog.info(TAG, "onGUIReady .. forzo guiReady ... refresh =" + refresh);

		listener.onTeethBitmapReady(true);
	}

	/**
	 * Animates a set of teeth appearing (show true) or being lost (show false). An optional base
	 * layer with the positive-id drawables is shown under an animated layer drawn with negated
	 * ids, and both layers are cleared when the animation ends.
	 */
	public void animateTeethChange(Child child, int[] teethOverlay, boolean show)
	{
		if (child == null) return;
		if (rootView == null) return;

		boolean hasBase = false;
		ImageView toothAnimationBase = null;

		long heapSize = ChartUtils.availableMemory();
		// The bitmap is allocated first so that its byte count can drive the memory check. It is
		// recycled at once when no base layer is drawn.
		Bitmap teethBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		long bitmapSize = androidx.core.graphics.BitmapCompat.getAllocationByteCount(teethBitmap);

		// The base layer is drawn only when hiding teeth and when free memory is over three
		// bitmaps' worth. For example, 1000 by 800 pixels in ARGB_8888 take 3,200,000 bytes, so
		// more than 9,600,000 bytes must be available.
		if (!show
			&& (heapSize > (bitmapSize * 3)))
			hasBase = true;

		if (hasBase)
		{
			Canvas canvas = new Canvas(teethBitmap);

			for (int toothId : teethOverlay)
			{
				int imageOverlay = ChartUtils.getToothDrawable(child.isMale(), toothId);

				Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
					getResources(), imageOverlay, bitmapWidth / 2, bitmapHeight / 2
				);

				Point cornerPoint = ChartUtils.getOverlayOffset(imageOverlay, bitmapWidth, bitmapHeight);
				canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);
				tmpbitmap.recycle();
			}

			toothAnimationBase = rootView.findViewById(R.id.toothAnimationBase);
			toothAnimationBase.setImageBitmap(teethBitmap);
			toothAnimationBase.setVisibility(View.VISIBLE);
		}
		else
		{
			teethBitmap.recycle();
		}

		teethBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(teethBitmap);

		for (int toothId : teethOverlay)
		{
			// The animated layer uses the drawable that getToothDrawable returns for the negated
			// id, while the base layer used the positive id.
			int imageOverlay = ChartUtils.getToothDrawable(child.isMale(), -toothId);

			Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
				getResources(), imageOverlay, bitmapWidth / 2, bitmapHeight / 2
			);

			Point innerOffset = ChartUtils.getOverlayOffset(imageOverlay, bitmapWidth, bitmapHeight);
			canvas.drawBitmap(tmpbitmap, innerOffset.x, innerOffset.y, null);
			tmpbitmap.recycle();
		}

		final boolean finalHasBase = hasBase;
		final ImageView finalToothAnimationBase = toothAnimationBase;
		ImageView toothAnimation = rootView.findViewById(R.id.toothAnimation);

		toothAnimation.setImageBitmap(teethBitmap);
		toothAnimation.setVisibility(View.VISIBLE);

		int idAnimation = show ? R.anim.tooth_erupt_state : R.anim.tooth_lost;

		Animation animation = AnimationUtils.loadAnimation(getContext(), idAnimation);

		// At the end the animated layer is hidden and its bitmap reference dropped. The base layer
		// is cleared only if one was created.
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation)
			{
				toothAnimation.setVisibility(View.INVISIBLE);
				toothAnimation.setImageBitmap(null);

				if (finalHasBase)
				{
					finalToothAnimationBase.setImageBitmap(null);
					finalToothAnimationBase.setVisibility(View.INVISIBLE);
				}
			}

			@Override public void onAnimationRepeat(Animation animation) { }
		});

		toothAnimation.startAnimation(animation);
	}

	/**
	 * Plays one step of a timeline and schedules the next, so a sequence runs from index 0 through
	 * teethList.length. index must lie in that range, and each step needs at least one tooth,
	 * because teeth[0] supplies the time label. Eruption steps advance on a 2000 ms timer, and
	 * loss steps advance when their animation ends.
	 */
	public void animateToothSequence(final Child child, final TeethList[] teethList, final boolean show, int index)
	{
		if (child == null) return;
		if (rootView == null) return;

		ImageView toothAnimationBase = rootView.findViewById(R.id.toothAnimationBase);
		ImageView toothAnimation = rootView.findViewById(R.id.toothAnimation);

		// Past the last step both layers are cleared and hideTimelineTitle restores the logo,
		// which lets showAnimationsDialog accept a new request.
		if (index == teethList.length) // fine della sequenza
		{
			toothAnimation.setVisibility(View.INVISIBLE);
			toothAnimation.setImageBitmap(null);

			toothAnimationBase.setVisibility(View.INVISIBLE);
			toothAnimationBase.setImageBitmap(null);

			hideTimelineTitle();

			return;
		}

		Bitmap baseBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		long heapSize = ChartUtils.availableMemory();
		long bitmapSize = androidx.core.graphics.BitmapCompat.getAllocationByteCount(baseBitmap);

		// The base layer needs more than two bitmaps' worth of free memory. Without it only the
		// current step's layer is shown.
		if (heapSize > 2 * bitmapSize)
		{
			Bitmap teethBitmap = ChartUtils.decodeSampledBitmap(
				getResources(),
				show ? R.drawable.teeth_noerupt : R.drawable.teeth,
				bitmapWidth, bitmapHeight
			);

			Canvas canvas = new Canvas(baseBitmap);
			canvas.drawBitmap(teethBitmap, 0, 0, null);
			teethBitmap.recycle();

			if (show)
			{
				// Eruption draws the steps before index, using i < index. The current step is
				// excluded because the animated layer shows it.
				for (int i = 0; i < index; i++)
				{
					for (Tooth tooth : teethList[i].teeth)
					{
						int imageOverlay = ChartUtils.getToothDrawable(child.isMale(), (int) tooth.toothID);

						Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
							getResources(), imageOverlay, bitmapWidth / 2, bitmapHeight / 2
						);

						Point cornerPoint = ChartUtils.getOverlayOffset(imageOverlay, bitmapWidth, bitmapHeight);
						canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);
						tmpbitmap.recycle();
					}
				}
			}
			else
			{
				// Loss includes the current step (i <= index) and uses negated ids.
				for (int i = 0; i <= index; i++)
				{
					for (Tooth tooth : teethList[i].teeth)
					{
						int imageOverlay = ChartUtils.getToothDrawable(child.isMale(), -(int) tooth.toothID);

						Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
							getResources(), imageOverlay, bitmapWidth / 2, bitmapHeight / 2
						);

						Point cornerPoint = ChartUtils.getOverlayOffset(imageOverlay, bitmapWidth, bitmapHeight);
						canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);
						tmpbitmap.recycle();
					}
				}
			}

			toothAnimationBase.setImageBitmap(baseBitmap);
			toothAnimationBase.setVisibility(View.VISIBLE);
		}
		else
			baseBitmap.recycle();

		Bitmap actualMove = drawTeeth(bitmapWidth, bitmapHeight, teethList[index].teeth, child.isMale(), show);

		toothAnimation.setImageBitmap(actualMove);
		toothAnimation.setVisibility(View.VISIBLE);

		final TextView toothName = rootView.findViewById(R.id.animToothName);
		final TextView toothArch = rootView.findViewById(R.id.animToothArch);

		Tooth teeth[] = teethList[index].teeth;

		String archName = "";
		String toothNames = "";
		final int nextIndex = index + 1;

		// Joins the distinct names with " / ". The check uses contains, so a name that is a
		// substring of text already collected is skipped. For example, descriptions "Upper",
		// "Upper" and "Lower" give "Upper / Lower".
		for (Tooth tooth : teeth)
		{
			if (!archName.contains(tooth.description))
			{
				if (!archName.equals("")) archName += " / ";
				archName += tooth.description;
			}

			if (!toothNames.contains(tooth.name))
			{
				if (!toothNames.equals("")) toothNames += " / ";
				toothNames += tooth.name;
			}
		}

		final TextView toothTime = rootView.findViewById(R.id.animToothTime);
		// The time label comes from the step's first tooth, eruptionTime for eruption and lossTime
		// for loss.
		final String finalTime = show ? teethList[index].teeth[0].eruptionTime : teethList[index].teeth[0].lossTime;
		final String finalToothNames = toothNames;
		final String finalArchName = archName;

		toothName.setText(toothNames);
		toothArch.setText(archName);
		toothTime.setText(finalTime);

		// Eruption steps run no Animation. They only show the frame and post the next step after
		// 2000 ms through continueToothAnimation.
		if (show) // recursion for Runnable: handler.post calls inside
		{
			handler.postDelayed(
				() -> continueToothAnimation(teethList, show, nextIndex),
				2000
			);
		}
		else
		{
			// show is false in this branch, so idAnimation is always tooth_lost here.
			int idAnimation = show ? R.anim.tooth_erupt : R.anim.tooth_lost;
			Animation animation = AnimationUtils.loadAnimation(getContext(), idAnimation);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					// The labels are set again when the animation starts, with the same text as
					// above.
					toothName.setText(finalToothNames);
					toothArch.setText(finalArchName);
					toothTime.setText(finalTime);
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					animateToothSequence(child, teethList, show, nextIndex);
				}

				@Override public void onAnimationRepeat(Animation animation) { }
			});
			toothAnimation.startAnimation(animation);
		}
	}

	/**
	 * Stores the refresh flag and picks a new teeth image when refresh is true. showMainView then
	 * decodes that image again or reuses the cached bitmaps. Ignored while the view does not
	 * exist.
	 */
	public void onCoreChildrenUpdate(boolean refresh)
	{
		if (rootView == null)
		{
			AppLog.error(TAG, "MF.onCoreChildrenInit  NOT CURRENT FRAG!!  myView null");
			return;
		}

		this.refresh = refresh;
		AppLog.debug(TAG, "onCoreChildrenUpdate (refresh = " + refresh+") (female = " + UIManager.getInstance().isCurrentChildFemale()+")");

		if (refresh) updateTeethResource();
		showMainView();
	}

	/**
	 * Receives signed tooth ids: ids with magnitude above 10 belong to the lower side and the rest
	 * to the upper side, and the sign splits them into toLost and toErupt. eventToothId names the
	 * tooth to animate, with 0 meaning none. The kept ids become drawable ids in lowerIds and
	 * upperIds for startTeethAnimation.
	 */
	@SuppressWarnings("unused")
	public void onCoreTeethIDs(final int[] idlist, final int eventToothId)
	{
		final Child child = UIManager.getInstance().getCurrentChild();
		if (child == null)
		{
			AppLog.warn(TAG, "null child in onCoreTeethIDs");
			return;
		}

		int nLowers, nUppers, lowerIdx, upperIdx, id, imageOverlay, eventNeg = eventToothId;

		AppLog.info(TAG, "onCoreTeethIDs (child = " + child.id+")");

		if (child.showLostTeethOnly()) for (int i = 0; i < idlist.length; i++)
		{
			id = idlist[i];
		}

		ArrayList<Integer> toLost = new ArrayList<>(),
							toErupt = new ArrayList<>();

		// Id 0, being non-negative, is counted in toErupt.
		for (int toothId : idlist)
		{
			if (toothId < 0) toLost.add(toothId);
			else toErupt.add(toothId);
		}

		// A negative event id whose positive twin is also in the list is cleared to 0, so no
		// animation runs. For example, eventToothId -5 with 5 in idlist gives eventNeg 0.
		if (eventNeg < 0 && toErupt.contains(-(eventNeg))) eventNeg = 0;

		nLowers = 0;
		nUppers = 0;

		for (int toothId : idlist)
		{
			// When the child shows lost teeth only, negative ids are left out of the counts.
			if (child.showLostTeethOnly() && toothId < 0) continue;

			// A positive id is dropped when its negative twin is present and the child's
			// isTeethEruptedToShow is true.
			if (toothId > 0 && toLost.contains(-toothId) && child.isTeethEruptedToShow())
				continue; // discard pos ids if same neg is in list

			if (Math.abs(toothId) > 10) nLowers++;
			else nUppers++;
		}

		AppLog.debug(TAG, "onCoreTeethIDs  nLowers = " + nLowers + " nUppers = " + nUppers);

		// The event tooth is drawn by the animation rather than the overlay, so it is removed from
		// the count for its side, where the loop above counted it.
		if (eventNeg != 0 && !(child.showLostTeethOnly() && eventNeg < 0))
		{
			if (Math.abs(eventNeg) > 10) nLowers--;
			else nUppers--;
		}

		AppLog.debug(TAG, "onCoreTeethIDs  nLowers = " + nLowers + " nUppers = " + nUppers);

		// The sizes come from the counting loop above, and the loop below writes one entry per id
		// it keeps. Both loops must therefore keep the same ids. Ids with magnitude above 10 go
		// into lowerIds. Worked example, with showLostTeethOnly false: idlist {3, -12, 14} and
		// eventToothId -12 give counts 1 and 2, and the event decrement brings them to 1 and 1.
		// Then 14 fills lowerIds[0], 3 fills upperIds[0], and -12 is skipped as the event tooth.
		final int[] lowerIds = new int[nLowers];
		final int[] upperIds = new int[nUppers];

		lowerIdx = 0;
		upperIdx = 0;

		for (int toothId : idlist)
		{
			if (child.showLostTeethOnly() && toothId < 0) continue;

			// A negative id is dropped when its positive twin is in toErupt.
			if (toothId < 0 && toErupt.contains(Math.abs(toothId))) continue;

			// The event tooth never gets an overlay entry. A negative one is skipped here, and a
			// positive one gets imageOverlay 0 and is skipped by the check below.
			if (toothId == eventNeg)
			{
				if (eventNeg < 0) continue;
				else imageOverlay = 0;
			}
			else
			{
				// The arrays hold drawable resource ids, not tooth ids, and runTeethAnimation
				// passes them straight to drawOverlay.
				imageOverlay = ChartUtils.getToothDrawable(child.isMale(), toothId);
			}

			// Ids without a drawable are skipped, which leaves their slots in the presized arrays
			// at 0.
			if (imageOverlay == 0) continue;

			if (Math.abs(toothId) > 10)
				lowerIds[lowerIdx++] = imageOverlay;
			else
				upperIds[upperIdx++] = imageOverlay;
		}

		// Dropping the shared overlay makes the next drawOverlay start from a blank bitmap, so
		// overlays from the previous id list do not carry over.
		overlayBitmap = null;

		View fragView = getView();

		// Without a view or an overlay ImageView, no worker thread is started.
		if (fragView == null) return;

		ImageView overlay = fragView.findViewById(R.id.overlay);
		if (overlay == null) return;

		// ---------------------------------------------------- async overlay setting ----------------------------------------------------------------------

		startTeethAnimation(lowerIds, upperIds, eventNeg);
	}

	/**
	 * Runs on the worker thread. Lower, upper and empty overlays all go through drawOverlay with
	 * animation false, so they draw onto the same overlayBitmap, and the later post shows the
	 * combined image. Posts run in the order they are queued, so the tooth animation follows the
	 * overlays.
	 */
	private void runTeethAnimation(final int[] lowerIds, final int[] upperIds, final Child child, final int toothId)
	{
		if (lowerIds.length == 0 && upperIds.length == 0)
		{
			// With no teeth on either side, four corner drawables make up the empty-chart overlay.
			int[] overlayIds = new int[4];

			overlayIds[0] = R.drawable.overlay_empty_tl;
			overlayIds[1] = R.drawable.overlay_empty_tr;
			overlayIds[2] = R.drawable.overlay_empty_bl;
			overlayIds[3] = R.drawable.overlay_empty_br;

			Bitmap overlayEmpty = drawOverlay(getResources(), overlayIds, false);

			handler.post(() -> showEmptyOverlay(child, overlayEmpty));
		}

		if (toothId != 0 && Math.abs(toothId) > 10)
		{
		}

		if (lowerIds.length > 0)
		{
			Bitmap overlayBR = drawOverlay(getResources(), lowerIds, false);

			handler.post(() -> showLowerOverlay(child, overlayBR));
		}

		// The upper overlay is posted 300 ms after the lower one only when both exist, which
		// staggers the two reveals.
		if (lowerIds.length > 0 && upperIds.length > 0)
		{
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (upperIds.length > 0)
		{
			Bitmap overlayTR = drawOverlay(getResources(), upperIds, false);

			handler.post(() -> showUpperOverlay(child, overlayTR));
		}

		// An event id of 0 means no animation, so any pending tooth-event message is removed
		// before returning.
		if (toothId == 0 && UIManager.getInstance().findMessageById(ComicsMessage.toothEventId) != null)
		{
			UIManager.getInstance().removeMessagesById(ComicsMessage.toothEventId);
		}

		if (toothId == 0) return; // there is no animation

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// The animation layer covers the full chart size, and its tooth drawable is placed at the
		// offset returned for that drawable.
		Bitmap teethAnimation = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);

		// The negated magnitude is used whatever the event id's sign, so the sliding tooth image
		// is the same for eruption and loss.
		int imageOverlay = ChartUtils.getToothDrawable(child.isMale(), -Math.abs(toothId));

		Canvas canvas = new Canvas(teethAnimation);

		Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
			getResources(), imageOverlay, bitmapWidth / 2, bitmapHeight / 2
		);

		Point cornerPoint = ChartUtils.getOverlayOffset(imageOverlay, bitmapWidth, bitmapHeight);

		canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);
		tmpbitmap.recycle();

		handler.post(new ToothAnimationRunnable(this, teethAnimation, toothId, config, child, lowerIds, upperIds));
	}

	/**
	 * The three show*Overlay wrappers differ only in name. Each passes its bitmap to showOverlay,
	 * which performs the top-screen and current-child checks.
	 */
	private void showEmptyOverlay(Child child, Bitmap overlayEmpty)
	{
		showOverlay(child, overlayEmpty);
	}

	private void showLowerOverlay(Child child, Bitmap overlayBR)
	{
		showOverlay(child, overlayBR);
	}

	private void showUpperOverlay(Child child, Bitmap overlayTR)
	{
		showOverlay(child, overlayTR);
	}

	/**
	 * Returning TAG keeps this name equal to the key used in isTopFragment(TAG).
	 */
	@Override
	public String getFragmentName()
	{
		return TAG;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppLog.info(TAG, "onResume (bitmap size = " + bitmapWidth + " x " + bitmapHeight + ")");
	}

	/**
	 * Dismissing here keeps the tooltip from outliving the visible screen.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (statusTooltip != null) statusTooltip.dismiss();
	}

	/**
	 * Synchronized because it is called from the worker thread and from the UI thread in
	 * EndAnimationListener. The overlay is created lazily at the decoded size. With animation
	 * false the returned object is overlayBitmap itself, so later calls also change an image
	 * already on screen. With animation true it draws onto a mutable copy, leaving overlayBitmap
	 * untouched.
	 */
	public synchronized Bitmap drawOverlay(Resources resources, int[] teethDrawables, boolean animation)
	{
		AppLog.info(TAG, "overlay (bitmap size = " + bitmapWidth + " x " + bitmapHeight+") (animation = " + animation+")");

		Bitmap mainBitmap;

		if (overlayBitmap == null)
		{
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			overlayBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);
		}

		mainBitmap = overlayBitmap;

		if (animation)
		{
			mainBitmap = mainBitmap.copy(mainBitmap.getConfig(), true);
			animationBitmap = mainBitmap;
		}

		Canvas canvas = new Canvas(mainBitmap);

		for (int i = 0; i < teethDrawables.length; i++)
		{
			Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
				resources, teethDrawables[i], bitmapWidth / 2, bitmapHeight / 2
			);

			// Drawables that fail to decode, and the 0 slots left by onCoreTeethIDs if they decode
			// to null, are skipped without drawing.
			if (tmpbitmap != null)
			{
				Point cornerPoint = ChartUtils.getOverlayOffset(teethDrawables[i], bitmapWidth, bitmapHeight);
				canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);

				tmpbitmap.recycle();
			}
		}

		return mainBitmap;
	}

	/**
	 * Renders the view at its current size. The view must already be laid out, because
	 * Bitmap.createBitmap rejects a zero width or height.
	 */
	@SuppressWarnings("GrazieInspection")
	Bitmap captureViewBitmap(View v)
	{
		int w = v.getWidth(), h = v.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		v.draw(c);
		return bitmap;
	}

	/**
	 * 0 selects the eruption title, 1 the loss title and any other value the second loss title.
	 * Callers pass the dialog item index. Showing animDescription is also what makes
	 * isAnimDescriptionVisible block a new dialog until hideTimelineTitle runs.
	 */
	private void showTimelineTitle(int dir)
	{
		String title = dir == 0
			? getString(R.string.eruption_timeline_title)
			: dir == 1
			? getString(R.string.loss_timeline_title)
			: getString(R.string.loss_timeline_2_title)
		;

		rootView.findViewById(R.id.applogo).setVisibility(View.INVISIBLE);
		((TextView)rootView.findViewById(R.id.animName)).setText(title);
		rootView.findViewById(R.id.animDescription).setVisibility(View.VISIBLE);
	}

	private void hideTimelineTitle()
	{
		rootView.findViewById(R.id.animDescription).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.applogo).setVisibility(View.VISIBLE);
	}

	/** {@code dir} tells where the request comes from: 0 fab, 1 action bar, 2 logo */
	public void showAnimationsDialog(int dir)
	{
		// A running timeline blocks a second request, and the user gets a please-wait toast
		// instead.
		if (isAnimDescriptionVisible()) // already starting
		{
			Toast.makeText(requireContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
			return;
		}

		if (LFApplication.firebaseAnalytics != null)
		{
			Bundle params = new Bundle();
			// 0 logs the fab event, 1 the action-bar event and any other value the logo event.
			String item = dir == 0 ? "main_animations_fab" : dir == 1 ? "main_animations_action" : "main_animations_logo";

			LFApplication.firebaseAnalytics.logEvent(item, params);
		}

		Resources resources = getResources();

		// A boolean resource chooses between the two item arrays for the dialog.
		final boolean isItalian = resources.getBoolean(R.bool.is_italian);

		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

		builder
			.setTitle(resources.getString(R.string.action_animations))
			.setItems(
				isItalian ? R.array.main_animations_it : R.array.main_animations,
				new DialogInterface.OnClickListener()
				{
					// The dir parameter is the chosen item index. Nothing happens unless the fetch
					// reports eruptedToShow. The sequence is started on the handler, which puts
					// the title and animation updates on the UI thread, and it begins at step 0
					// with show true.
					private void handleEruptResponse(int dir, boolean eruptedToShow, final TeethList[] teethList)
					{
						if (eruptedToShow)
						{
							handler.post(() ->
							{
								showTimelineTitle(dir);

								animateToothSequence(
									UIManager.getInstance().getCurrentChild(),
									teethList,
									true,
									0
								);
							});
						}
					}

					// Mirrors handleEruptResponse with show false. This branch also needs
					// eruptedToShow to be true before anything runs.
					private void handleLostResponse(int dir, boolean eruptedToShow, final TeethList[] teethList)
					{
						if (eruptedToShow)
						{
							handler.post(() ->
							{
								showTimelineTitle(dir);

								animateToothSequence(
									UIManager.getInstance().getCurrentChild(),
									teethList,
									false,
									0
								);
							});
						}
					}

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Child child = UIManager.getInstance().getCurrentChild();
						if (child == null) return;

						// Item 0 requests eruption lists. Items 1 and 2 request loss lists and
						// pass the item index to the fetch, and any other item does nothing.
						if (which == 0)
						{
							if (LFApplication.firebaseAnalytics != null)
							{
								Bundle params = new Bundle();
								LFApplication.firebaseAnalytics.logEvent("main_anim_0", params);
							}

							SyncManager.getInstance().fetchTeethLists(child, true, which, (eruptedToShow, teethList) -> handleEruptResponse(which, eruptedToShow, teethList));
						}
						else if (which == 1 || which == 2)
						{
							if (LFApplication.firebaseAnalytics != null)
							{
								Bundle params = new Bundle();
								LFApplication.firebaseAnalytics.logEvent(which == 1 ? "main_anim_1" : "main_anim_2", params);
							}

							SyncManager.getInstance().fetchTeethLists(child, false, which, (eruptedToShow, teethList) -> handleLostResponse(which, eruptedToShow, teethList));
						}
					}
				});

		builder.show();
	}

	/**
	 * Posted by runTeethAnimation to run on the handler thread. It holds the fragment and the id
	 * arrays explicitly because it is a static class. It shows the prepared tooth layer, adds a
	 * base layer with the positive-id drawable when toothId is positive, and starts tooth_erupt
	 * for negative ids or tooth_lost for positive ones. EndAnimationListener completes the work.
	 */
	static class ToothAnimationRunnable implements Runnable
	{
		final MainFragment fragment;
		final Bitmap bitmap;
		final int toothId;
		final Bitmap.Config config;
		final Child child;
		final int[] lowerIds;
		final int[] upperIds;

		ToothAnimationRunnable(MainFragment fragment, Bitmap bitmap, int toothId, Bitmap.Config config, Child child, int[] lowerIds, int[] upperIds)
		{
			this.fragment = fragment;
			this.bitmap = bitmap;
			this.toothId = toothId;
			this.config = config;
			this.child = child;
			this.lowerIds = lowerIds;
			this.upperIds = upperIds;
		}

		@Override
		public void run()
		{
			// If the view is already gone, nothing is shown and the host never receives
			// onToothAnimationEnd.
			View f = fragment.getView();
			if (f == null) return;

			final ImageView toothAnimation = f.findViewById(R.id.toothAnimation);
			toothAnimation.setImageBitmap(bitmap);
			toothAnimation.setVisibility(View.VISIBLE);

			if (toothId > 0)
			{
				// The base layer uses the fragment's decoded size and the config passed in from
				// runTeethAnimation.
				Bitmap teethBitmap = Bitmap.createBitmap(fragment.bitmapWidth, fragment.bitmapHeight, config);

				int imageOverlay = ChartUtils.getToothDrawable(child.isMale(), Math.abs(toothId));

				Canvas canvas = new Canvas(teethBitmap);

				Bitmap tmpbitmap = ChartUtils.decodeSampledBitmap(
					fragment.getResources(), imageOverlay, fragment.bitmapWidth / 2, fragment.bitmapHeight / 2
				);

				Point cornerPoint = ChartUtils.getOverlayOffset(imageOverlay, fragment.bitmapWidth, fragment.bitmapHeight);
				canvas.drawBitmap(tmpbitmap, cornerPoint.x, cornerPoint.y, null);
				tmpbitmap.recycle();

				ImageView toothAnimationBase = f.findViewById(R.id.toothAnimationBase);
				toothAnimationBase.setImageBitmap(teethBitmap);
				toothAnimationBase.setVisibility(View.VISIBLE);
			}

			int idAnimation = toothId < 0 ? R.anim.tooth_erupt : R.anim.tooth_lost;

			final Animation animation = AnimationUtils.loadAnimation(fragment.getContext(), idAnimation);
			animation.setAnimationListener(new EndAnimationListener(this, f));
			toothAnimation.startAnimation(animation);
		}

		/**
		 * Keeps the runnable for its ids and child, and the view captured when the animation
		 * started.
		 */
		static class EndAnimationListener implements Animation.AnimationListener
		{
			final ToothAnimationRunnable runnable;
			final View fragView;

			EndAnimationListener(ToothAnimationRunnable runnable, View f)
			{
				this.runnable = runnable;
				this.fragView = f;
			}

			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The overlay is redrawn with this side's ids plus the animated tooth appended
				// last. For example, lowerIds of length 2 and toothId 14 give drawId [l0, l1,
				// drawable(14)].
				if (runnable.toothId > 0)
				{
					int newlength;
					// This uses the same split as onCoreTeethIDs: magnitude above 10 selects
					// lowerIds.
					if (Math.abs(runnable.toothId) > 10)
						newlength = runnable.lowerIds.length + 1;
					else newlength = runnable.upperIds.length + 1;

					int[] drawId = new int[newlength];

					if (Math.abs(runnable.toothId) > 10)
						System.arraycopy(runnable.lowerIds, 0, drawId, 0, runnable.lowerIds.length);
					else System.arraycopy(runnable.upperIds, 0, drawId, 0, runnable.upperIds.length);

					drawId[drawId.length - 1] = ChartUtils.getToothDrawable(runnable.child.isMale(), Math.abs(runnable.toothId));
					Bitmap overlay = runnable.fragment.drawOverlay(runnable.fragment.getResources(), drawId, false);
					runnable.fragment.showOverlay(runnable.child, overlay);

					ImageView toothAnimationBase = fragView.findViewById(R.id.toothAnimationBase);
					toothAnimationBase.setImageDrawable(null);
					toothAnimationBase.setVisibility(View.INVISIBLE);
				}

				// Sent after any overlay redraw and for both signs of toothId, as long as the
				// fragment is still attached.
				if (runnable.fragment.listener != null)
				{
					runnable.fragment.listener.onToothAnimationEnd(runnable.child, runnable.toothId);
				}
			}
		}
	}
}
