/*
 * Shows one tooth of the current child: whether it has erupted or been lost, the child's age at
 * each event, notes, money and an arch picture with the tooth boxed. The factory methods put a
 * tooth id or a serialized Tooth in the arguments, and onCreate reads them. onViewCreated binds
 * the views and asks SyncManager for the tooth. Its callback is posted to the main thread, stores
 * the result, rebuilds the options menu and then fills the views through showTooth, which ends
 * with updateArchImage. The edit buttons forward to the host activity through
 * OnToothDetailFragmentListener, and onStart plays a check animation chosen by setAnimationState.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.MenuItemCompat;

import app.fragments.BaseFragment;

import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import app.manager.UIManager;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.ui.custom.CustomShareActionProvider;

import app.fairy.db.SyncManager;
import app.fairy.db.ToothResultCallback;

public class ToothDetailFragment extends BaseFragment
{
	/**
	 * Set in onAttach from the host activity and cleared in onDetach; the click handlers depend on
	 * it being set in between.
	 */
	private OnToothDetailFragmentListener listener;
	/**
	 * The view fields below are bound in onViewCreated and set to null in onDestroyView, so they
	 * are only usable while the view exists.
	 */
	private androidx.constraintlayout.widget.ConstraintLayout
										headerEruptLayout = null;
	private TextView					eruptAtLabel = null,
										eruptAtMonths = null,
										eruptAtNote = null;
	private ImageView					eruptDateButton = null;
	private androidx.constraintlayout.widget.ConstraintLayout
										notEruptedLayout = null, eruptedLayout = null,
										headerLossLayout = null;
	private TextView					toothEventLabel = null,
										toothEventTime = null,
										lossAtNote = null,
										lossMoney = null,
										lossCurrency = null;
	private ImageView					lossDateButton = null;
	private androidx.constraintlayout.widget.ConstraintLayout
										notLostLayout = null, lostLayout = null;
	private ImageView					archImage = null;
	private TextView					archName = null,
										toothNameView = null,
										toothPositionView = null;
	/**
	 * Comes from the "toothid" argument, or from tooth.id in onViewCreated when only a Tooth was
	 * passed; while it is 0, no fetch is made.
	 */
	private long						toothId = 0;
	/**
	 * Starts as the serialized "tooth" argument, if any, and is replaced by the fetched tooth in
	 * setToothAndRefresh.
	 */
	private Tooth						tooth = null;
	private CustomShareActionProvider	shareProvider = null;
	/**
	 * updateShareType changes this only when tooth is non-null, so a fragment made from an id
	 * alone keeps 1 until its fetch completes.
	 */
	private int							shareType = 1;
	private Animation					checkAnimation = null;
	/**
	 * Bound to the main looper, so posting the fetch result here runs the view updates on the UI
	 * thread.
	 */
	private Handler						mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * 0 means no animation. 1 and 2 animate the eruption check and 3 and 4 the loss check; 2 and 4
	 * use the "off" animation.
	 */
	private int							animationState = 0;
	
	/**
	 * Builds the arch picture for the current tooth, with its box and outline. tooth must be
	 * non-null, because isLost() and isErupted() are called without a check. It returns quietly
	 * once archImage has been cleared by onDestroyView.
	 */
	private void updateArchImage()
	{
		if (archImage == null)
			return;
		
		Child						child = UIManager.getInstance().getCurrentChild();
		int							arch = ChartUtils.toothQuadrant(toothId);
		
		// 1, 2: upper arch; 3, 4: lower arch
		if (arch == 1 || arch == 2)
		{
			archName.setText(R.string.arch_upper);
		} else if (arch == 3 || arch == 4)
		{
			archName.setText(R.string.arch_lower);
		} else
			archName.setVisibility(View.GONE);
		
		// Without a current child, the tooth drawable is chosen as not male and the full-teeth
		// picture is used.
		boolean						male = false;
		
		if (child != null)
			male = child.isMale();

		boolean						teethErupted = false;
		
		if (child != null)
			teethErupted = child.isTeethEruptedToShow();
		
		DisplayMetrics				metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int							width = metrics.widthPixels;
		int							height = metrics.heightPixels;
		// Decoded at about screen size; the picture holds both arches, with the upper arch in its
		// top half and the lower arch in its bottom half.
		Bitmap						teethMain = ChartUtils.decodeSampledBitmap(getResources(),
						teethErupted ? R.drawable.teeth_noerupt : R.drawable.teeth, width, height);
		Bitmap						teethBitmap = null,
									part = null;
		Canvas						canvas = null;
		Paint						paint = null;
		
		// teethBitmap is one arch high. For example, a 1000x800 decode gives a 1000x400 canvas,
		// and for arch 3 or 4 part is cut from y = 400; any other value cuts the top half.
		teethBitmap = Bitmap.createBitmap(teethMain.getWidth(),
								teethMain.getHeight()/2, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(teethBitmap);
		part = Bitmap.createBitmap(teethMain, 0,
								arch == 3 ||
								arch == 4 ? teethBitmap.getHeight() : 0,
								teethBitmap.getWidth(), teethBitmap.getHeight());
		teethMain.recycle();
		paint = new Paint();
		// The whole arch is first drawn at alpha 100 of 255, so it looks faded; the boxed area is
		// later redrawn at full opacity on top.
		paint.setAlpha(100);
		canvas.drawBitmap(part, 0.0f, 0.0f, paint);

		int							w = teethBitmap.getWidth(),
									h = teethBitmap.getHeight();
		Bitmap						boundedTooth = ChartUtils.decodeSampledBitmap(getResources(),
						ChartUtils.getToothDrawable(male, (int)(tooth.isLost() ? toothId : -toothId)), w/2, h);
		// The box starts inverted (min at the far edges, max at 0), so the first transitions found
		// in the scan set it.
		int							pixels[] = new int[(w / 2) * h],
									minx = w / 2,
									miny = h,
									maxx = 0,
									maxy = 0,
									pixel = 0,
									lastPixel = 0;
		
		boundedTooth.getPixels(pixels, 0, w / 2,
															0, 0, w / 2, h);
		// The scan goes row by row, and lastPixel carries over from the end of one row to the
		// next. A change from 0 to non-zero moves the min corner and a change from non-zero to 0
		// moves the max corner. The box therefore covers the non-transparent pixels, and maxx/maxy
		// land on the first zero pixel after a run.
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w / 2; x++)
			{
				pixel = pixels[(y * (w / 2)) + x];
				
				if (lastPixel == 0 && lastPixel != pixel)
				{
					if (y < miny)
						miny = y;
					if (x < minx)
						minx = x;
				} if (pixel == 0 && pixel != lastPixel)
				{
					if (x > maxx)
						maxx = x;
					if (y > maxy)
						maxy = y;
				}
				lastPixel = pixel;
			}
		}

		// The box is made square. The shorter side grows to the longer one, split evenly, with any
		// odd pixel added on the min side. For example, width 30 and height 37 give a difference
		// of 7: minx moves by 3 + 1 and maxx by 3, so the width becomes 37.
		int							toothWidth = maxx - minx,
									toothHeight = maxy - miny,
									limit = Math.max(toothWidth, toothHeight),
									difference = 0;

		if ((difference = Math.abs(limit - toothWidth)) > 0)
		{
			minx -= difference / 2;
			maxx += difference / 2;
			if ((difference % 2) != 0)
				minx -= difference % 2;
		}
		if ((difference = Math.abs(limit - toothHeight)) > 0)
		{
			miny -= difference / 2;
			maxy += difference / 2;
			if ((difference % 2) != 0)
				miny -= difference % 2;
		}

		// Teeth 1, 11, 6 and 16 get a 14 px margin and all others get 20 px. The box is still in
		// the coordinates of its half (w / 2 wide). Each side is clamped to the bitmap: the
		// horizontal ones only where they meet the outer edge for that arch value, since the inner
		// side may run into the other half; the vertical ones always, since the bitmap is one arch
		// high.
		int							extraPad = (toothId == 1 || toothId == 11 || toothId == 6 || toothId == 16) ? 14 : 20;
		// Horizontal offset at which the tooth drawable is drawn: 0 for the left half and w/2 for
		// the right half.
		int							xdelta = 0;
		
		minx -= extraPad;
		if (minx < 0 && (arch == 1 || arch == 3))
			minx = 0;

		maxx += extraPad;
		if (maxx > w / 2 && (arch == 2 || arch == 4))
			maxx = w / 2;

		miny -= extraPad;
		if (miny < 0)
			miny = 0;

		maxy += extraPad;
		if (maxy > teethBitmap.getHeight())
			maxy = teethBitmap.getHeight();
		
		// quadrants 2 and 4 are drawn in the right half of the arch image
		if ((arch == 1 || arch == 2) &&
			arch == 2)
		{
			xdelta = w / 2;
			minx += w / 2;
			maxx += w / 2;
		} if ((arch == 3 || arch == 4) &&
			  arch == 4)
		{
			xdelta += w / 2;
			minx += w / 2;
			maxx += w / 2;
		}

		// The boxed area is cut from the unfaded part and drawn over the faded copy at the same
		// place, so only the selected tooth's area appears at full strength.
		canvas.drawBitmap(Bitmap.createBitmap(part, minx,
										miny, maxx - minx, maxy - miny), minx, miny, null);
		part.recycle();

		// The tooth drawable is overlaid only once the tooth has erupted or been lost; otherwise
		// only the highlighted region of the arch is shown.
		if (tooth.isLost() || tooth.isErupted())
			canvas.drawBitmap(boundedTooth, xdelta, 0, null);
		
		// The frame is four bars 4 px thick, drawn inside the box edges so that the corners do not
		// overlap.
		paint.setColor(getResources().getColor(R.color.AppMainColorDark));
		// top
		canvas.drawRect(new Rect(minx, miny, maxx, miny + 4), paint);
		// left
		canvas.drawRect(new Rect(minx, miny + 4, minx + 4, maxy - 4), paint);
		// right
		canvas.drawRect(new Rect(maxx - 4, miny + 4, maxx, maxy - 4), paint);
		// bottom
		canvas.drawRect(new Rect(minx, maxy - 4, maxx, maxy), paint);

		boundedTooth.recycle();
		archImage.setImageBitmap(teethBitmap);
	}

	public static ToothDetailFragment
							newInstanceById(long toothid)
	{
		Bundle					args = new Bundle();

		// onCreate reads this key; a tooth passed only by id is shown once SyncManager returns it.
		args.putLong("toothid", toothid);

		ToothDetailFragment		fragment = new ToothDetailFragment();

		fragment.setArguments(args);

		return fragment;
	}

	public static ToothDetailFragment
							newInstance(Tooth tooth)
	{
		Bundle					args = new Bundle();

		// The Tooth is carried serialized; onViewCreated takes toothId from it and still fetches a
		// current copy.
		args.putSerializable("tooth", tooth);

		ToothDetailFragment		fragment = new ToothDetailFragment();

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The "erupted" and "update" buttons both send the same request; the host decides what to do
	 * with the tooth.
	 */
	private void			onEruptedClick(View view)
	{
		listener.onEruptionRequested(tooth);
	}

	private void			onEruptedUpdateClick(View view)
	{
		listener.onEruptionRequested(tooth);
	}
	
	private void			onLostClick(View view)
	{
		listener.onLossRequested(tooth);
	}

	private void			onLostUpdateClick(View view)
	{
		listener.onLossRequested(tooth);
	}
	
	/**
	 * Stores the fetched tooth and recomputes the share type before supportInvalidateOptionsMenu is called, so a menu
	 * rebuilt from there sees the new state.
	 */
	private void			setToothAndRefresh(Tooth newTooth)
	{
		// Called on the main thread from the fetch callback, before showTooth fills the views.
		tooth = newTooth;
		updateShareType();
		
		androidx.appcompat.app.AppCompatActivity	a = (androidx.appcompat.app.AppCompatActivity)getActivity();
		
		if (a != null)
			a.supportInvalidateOptionsMenu();
	}
	
	/**
	 * Share type is 3 for an erupted tooth and 0 otherwise. Loss overrides both and sets 1. A
	 * value of 0 hides the share item in onCreateOptionsMenu.
	 */
	private void			updateShareType()
	{
		if (tooth != null)
		{
			shareType = tooth.isErupted() ?
							3 : 0;
			if (tooth.isLost())
				shareType = 1;
		}
	}
	
	/**
	 * Returns without changes if there is no tooth, no current child or no view yet; the last case
	 * covers a fetch result that arrives after onDestroyView.
	 */
	private void			showTooth()
	{
		if (tooth == null)
			return;
		
		Child					child = UIManager.getInstance().getCurrentChild();

		if (child == null)
		{
			AppLog.warn("ToothDetailFragment", "null child in showTooth");

			return;
		}

		View					v = getView();

		if (v == null)
			return;

		// Records this tooth as the selected one in UIManager each time it is shown.
		UIManager.getInstance().setSelectedTooth(tooth);

		String					childBirthdate = child.birthDate;

		UIManager.getInstance().isCurrentChildMale();
		UIManager.getInstance().isCurrentChildFemale();

		Context					context = getActivity();

		toothNameView.setText(tooth.name);
		toothPositionView.setText(tooth.description);

		ImageView				imageView = v.findViewById(R.id.eruptCheck);

		// The header, check icon and info icon are reset to the neutral resources every time,
		// before the erupted or not-erupted state is applied.
		headerEruptLayout.setBackgroundResource(R.drawable.box_readonly_none);
		imageView.setImageResource(R.drawable.ic_check_circle_none_24dp);
		eruptDateButton.setImageResource(R.drawable.ic_info_none_24dp);

		if (!tooth.isErupted())
		{
			LinearLayout		checkLayout = v.findViewById(R.id.eruptCheckContainer);

			// INVISIBLE hides the check mark but keeps its space, so the layout does not shift
			// when it is shown later.
			checkLayout.setVisibility(View.INVISIBLE);
			notEruptedLayout.setVisibility(View.VISIBLE);
			eruptedLayout.setVisibility(View.GONE);
		} else
		{
			notEruptedLayout.setVisibility(View.GONE);
			eruptedLayout.setVisibility(View.VISIBLE);
		}

		TextView				eruptMonthsTime = v.findViewById(R.id.eruptMonths);

		eruptMonthsTime.setText(tooth.eruptionTime);

		final String			eruptDate = ChartUtils.formatDate(tooth.eruptedDate,
																			context.getString(R.string.date_format));

		// An empty formatted date is treated as no eruption date, so the label, the age and the
		// info button are hidden. Otherwise the age at eruption is computed from the birth date,
		// and the button shows the full date as a tooltip.
		if (eruptDate.equals(""))
		{
			eruptAtLabel.setVisibility(View.GONE);
			eruptAtMonths.setVisibility(View.GONE);
			eruptDateButton.setVisibility(View.GONE);
		} else
		{
			final String		eruptAt = ChartUtils.formatAgeMonthsDays(getContext(),
														childBirthdate, tooth.eruptedDate);

			eruptAtMonths.setText(eruptAt);

			eruptDateButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ChartUtils.showTopTooltip(ToothDetailFragment.this, eruptDateButton,
									R.color.GenderNoneLight, eruptDate);
				}
			});
		} if (!eruptDate.equals("") && !TextUtils.isEmpty(tooth.eruptedComment))
			eruptAtNote.setText(tooth.eruptedComment);
		else
			eruptAtNote.setVisibility(View.GONE);

		imageView = v.findViewById(R.id.lostCheck);

		headerLossLayout.setBackgroundResource(R.drawable.box_readonly_none);
		imageView.setImageResource(R.drawable.ic_check_circle_none_24dp);
		lossDateButton.setImageResource(R.drawable.ic_info_none_24dp);

		if (!tooth.isLost())
		{
			LinearLayout		checkLayout = v.findViewById(R.id.lostCheckContainer);

			checkLayout.setVisibility(View.INVISIBLE);
			notLostLayout.setVisibility(View.VISIBLE);
			lostLayout.setVisibility(View.GONE);
		} else
		{
			notLostLayout.setVisibility(View.GONE);
			lostLayout.setVisibility(View.VISIBLE);
		}

		TextView				lossMonthsTime = v.findViewById(R.id.lossMonths);

		lossMonthsTime.setText(tooth.lossTime);

		final String			lostDate = ChartUtils.formatDate(tooth.lostDate,
																			context.getString(R.string.date_format));

		// As with eruption, the loss note needs both a loss date and a non-empty comment.
		if (!lostDate.isEmpty() &&
			!TextUtils.isEmpty(tooth.lostComment))
			lossAtNote.setText(tooth.lostComment);
		else
			lossAtNote.setVisibility(View.GONE);

		// Without a loss date, the age, the info button and the money fields are all hidden.
		if (lostDate.isEmpty())
		{
			toothEventLabel.setVisibility(View.GONE);
			toothEventTime.setVisibility(View.GONE);
			lossDateButton.setVisibility(View.GONE);
			lossMoney.setVisibility(View.GONE);
			lossCurrency.setVisibility(View.GONE);
		} else
		{
			// The loss age is formatted in years, months and days, while the eruption age uses
			// months and days only.
			String				lostAt = ChartUtils.formatAgeYearsMonthsDays(getContext(),
														childBirthdate, tooth.lostDate);

			toothEventTime.setText(lostAt);
			lossDateButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ChartUtils.showTopTooltip(ToothDetailFragment.this, lossDateButton,
									R.color.GenderNoneLight, lostDate);
				}
			});
			// tooth.money is read without a null check. An empty value or "0" hides both the
			// amount and the currency label.
			if (!tooth.money.isEmpty() && !tooth.money.equals("0"))
				lossMoney.setText(tooth.money);
			else
			{
				lossMoney.setVisibility(View.GONE);
				lossCurrency.setVisibility(View.GONE);
			}
		}

		// The arch image is drawn last, and only after the tooth is known and the view exists,
		// because it reads the tooth's state and the archImage field.
		updateArchImage();
	}

	@Override
	public void				onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		View					v = getView();

		if (v == null)
			return;

		Child					child = UIManager.getInstance().getCurrentChild();

		if (child != null)
			child.isTeethEruptedToShow();

		boolean					readonly = false;

		// The editing buttons are hidden only when a current child exists and is not the user's
		// own; without a child they stay visible.
		if (child != null &&
			!child.isMine())
			readonly = true;

		AppCompatButton			btn = v.findViewById(R.id.btn_erupted);

		btn.setOnClickListener((final View view) ->
		{
			onEruptedClick(view);
		});
		btn.setVisibility(readonly ? View.GONE : View.VISIBLE);

		btn = v.findViewById(R.id.btn_erupted_update);
		btn.setOnClickListener((final View view) ->
		{
			onEruptedUpdateClick(view);
		});
		btn.setVisibility(readonly ? View.GONE : View.VISIBLE);

		btn = v.findViewById(R.id.btn_lost);
		btn.setOnClickListener((final View view) ->
		{
			onLostClick(view);
		});
		btn.setVisibility(readonly ? View.GONE : View.VISIBLE);

		btn = v.findViewById(R.id.btn_lost_update);
		btn.setOnClickListener((final View view) ->
		{
			onLostUpdateClick(view);
		});
		btn.setVisibility(readonly ? View.GONE : View.VISIBLE);
	}

	/**
	 * The host activity must implement OnToothDetailFragmentListener. The cast failure is rethrown
	 * with a readable message. The button handlers call listener without a null check.
	 */
	@Override
	public void				onAttach(Activity a)
	{
		super.onAttach(a);
		try
		{
			listener = (OnToothDetailFragmentListener)a;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(a.toString() + " must implement OnToothDetailFragmentListener");
		}
	}

	@Override
	public void				onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
		// fragment.
		setHasOptionsMenu(true);

		Bundle					args = getArguments();

		if (args != null)
		{
			// Bundle.getLong gives 0 when the key is missing, and getSerializable gives null, so
			// either factory leaves the other field at its default.
			toothId = args.getLong("toothid");
			tooth = (Tooth)args.getSerializable("tooth");

			updateShareType();
		}
	}

	public void				setAnimationState(int which)
	{
		animationState = which;
	}

	@Override
	public void				onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.tooth_detail, menu);

		MenuItem				menuItem = menu.findItem(R.id.action_share);

		// Share is shown only if UIManager has share packages and a share type other than
		// 0 was set.
		if (!UIManager.getInstance().hasSharePackages() || shareType == 0)
			menuItem.setVisible(false);
		else
		{
			// Kept so that the provider receives the current shareType; it is set again each time
			// the menu is rebuilt after a fetch.
			shareProvider = (CustomShareActionProvider)MenuItemCompat.getActionProvider(menuItem);

			if (shareProvider != null)
				shareProvider.setShareType(shareType);
		}
	}

	@Override
	public View				onCreateView(LayoutInflater inflater,
						ViewGroup container,
						Bundle savedInstanceState)
	{
		AppLog.verbose("ToothDetailFragment", this + " onCreateView [" + getFragmentName() + "]");

		View					v = inflater.inflate(R.layout.fragment_tooth_detail, container, false);
		Child					child = UIManager.getInstance().getCurrentChild();

		// The background and the action bar title are set only when a current child exists.
		if (child != null)
		{
			setDefaultBackground(v);
			setActionBarTitleAndSubtitle(UIManager.getInstance().getChildName(child, true), R.string.title_tooth_detail);
		}
		return v;
	}

	@Override
	public void				onDestroyView()
	{
		super.onDestroyView();
		// After this, updateArchImage returns at its archImage check, and showTooth returns
		// because getView() is null.
		toothPositionView = null;
		toothNameView = null;
		eruptAtMonths = null;
		eruptAtNote = null;
		eruptDateButton = null;
		eruptAtLabel = null;
		headerEruptLayout = null;
		notEruptedLayout = null;
		eruptedLayout = null;
		toothEventLabel = null;
		toothEventTime = null;
		lossDateButton = null;
		lossAtNote = null;
		lossMoney = null;
		lossCurrency = null;
		headerLossLayout = null;
		notLostLayout = null;
		lostLayout = null;
		archImage = null;
		archName = null;
	}

	@Override
	public void				onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void				onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// These items are hidden while this fragment shows; findItem is expected to find each one
		// in the menu.
		MenuItem				menuItem = menu.findItem(R.id.action_person);

		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_animations);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_timeline);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_list_dentists);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_account);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_add_person);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_privacy_policy);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_store);
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.action_settings);
		menuItem.setVisible(false);
	}

	@Override
	public void				onStart()
	{
		super.onStart();

		if (animationState != 0)
		{
			// States 2 and 4 play the "off" animation, and any other non-zero state plays the "on"
			// animation.
			int					res = animationState != 2 && animationState != 4 ?
									R.anim.tooth_check_anim_on : R.anim.tooth_check_anim_off;

			checkAnimation = AnimationUtils.loadAnimation(getActivity(), res);
			checkAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation anim)
				{
				}

				@Override
				public void onAnimationRepeat(Animation anim)
				{
				}

				@Override
				public void onAnimationEnd(Animation anim)
				{
					// Reset so the animation does not play again the next time onStart runs.
					animationState = 0;
				}
			});

			View					view = getView();

			// If there is no view, the animation is never started, so animationState stays set and
			// it is tried again on the next onStart.
			if (view == null)
				return;

			// States 1 and 2 target the eruption check container; any other non-zero state targets
			// the loss check container.
			LinearLayout			layout = (LinearLayout)(animationState == 1 ||
												animationState == 2 ? view.findViewById(R.id.eruptCheckContainer) :
																			view.findViewById(R.id.lostCheckContainer));

			if (layout != null)
				layout.startAnimation(checkAnimation);
		}
	}

	@Override
	public void				onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		headerEruptLayout = view.findViewById(R.id.detail_header_erupt);
		eruptAtLabel = view.findViewById(R.id.eruptAtLabel);
		eruptAtMonths = view.findViewById(R.id.eruptAtMonths);
		eruptAtNote = view.findViewById(R.id.eruptAtNote);
		eruptDateButton = view.findViewById(R.id.eruptDate);
		notEruptedLayout = view.findViewById(R.id.action_not_erupted);
		eruptedLayout = view.findViewById(R.id.action_erupted);
		headerLossLayout = view.findViewById(R.id.detail_header_loss);
		toothEventLabel = view.findViewById(R.id.toothEventLabel);
		toothEventTime = view.findViewById(R.id.toothEventTime);
		lossAtNote = view.findViewById(R.id.lossAtNote);
		lossDateButton = view.findViewById(R.id.lossDate);
		lossMoney = view.findViewById(R.id.lossMoney);
		lossCurrency = view.findViewById(R.id.lossCurrency);
		notLostLayout = view.findViewById(R.id.action_not_lost);
		lostLayout = view.findViewById(R.id.action_lost);
		toothNameView = view.findViewById(R.id.tv_tooth);
		toothPositionView = view.findViewById(R.id.tv_tooth_position);
		archImage = view.findViewById(R.id.arch);
		archName = view.findViewById(R.id.arch_name);
		// A fragment made from a Tooth has no "toothid" argument, so the id comes from the tooth
		// itself.
		if (toothId == 0 && tooth != null)
			toothId = tooth.id;
		if (toothId != 0)
		{
			final ToothResultCallback	callback = new ToothResultCallback()
			{
				private void		applyTooth(Tooth _tooth)
				{
					setToothAndRefresh(_tooth);
					showTooth();
				}

				@Override
				public void			onToothResult(boolean ok, Tooth _tooth)
				{
					// A failed fetch (ok false) is ignored, so the views keep their layout
					// defaults. A success is posted to the main thread before any state or view is
					// touched.
					if (ok)
						mainHandler.post(() -> applyTooth(_tooth));
				}
			};

			SyncManager.getInstance().getTooth(UIManager.getInstance().getCurrentChild(),
																			toothId, callback);
		}
	}

	@Override
	public String			getFragmentName()
	{
		return "ToothDetailFragment";
	}

	/**
	 * The host activity must implement this; it receives the tooth whose eruption or loss should
	 * be recorded or changed.
	 */
	public interface OnToothDetailFragmentListener
	{
		public void onEruptionRequested(Tooth t);
		public void onLossRequested(Tooth t);
	}
}
