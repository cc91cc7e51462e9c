/*
 * Shows a share sheet over a fading background: the background fades in while the main container
 * slides up from below, and three buttons offer a text message, a share or cancel. When AppUtils
 * reports referrals enabled, both share buttons go through ReferralHelper with the signed-in
 * user's uid as code; otherwise they build a plain SMS or chooser intent carrying a Play Store
 * link for the app's package. hide() reverses the entry animations and removes the fragment 310 ms
 * later, whether started from cancel or from the back key registered on resume. onDestroy reports
 * the dismissal to the callback, if one is set.
 */
package app.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ReferralHelper;

public class ShareAndEarnFragment extends Fragment
{
	private View backgroundContainer = null;
	private View mainContainer = null;
	/**
	 * Called from onDestroy, so it fires whenever the fragment is destroyed, not only after
	 * hide().
	 */
	private GoalPickerFragment.DismissListener dismissCallback = null;
	/**
	 * Read only by the entry animations in onViewCreated; false makes them take 0 ms, while hide()
	 * always animates for 310 ms.
	 */
	private boolean animationsEnabled = true;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate (R.layout.share_and_earn_options, container, false);

		return v;
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();

		if (dismissCallback != null)
		{
			dismissCallback.onDismiss ();
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
		listenForBackKey ();
	}

	@Override
	public void onViewCreated (View v, Bundle savedInstanceState)
	{
		super.onViewCreated (v, savedInstanceState);
		backgroundContainer = v.findViewById (R.id.share_option_background_container);
		// Alpha is reset to 0 first so the fade always starts from transparent.
		backgroundContainer.setAlpha (0f);
		backgroundContainer.animate ().alpha (1f).setDuration (animationsEnabled ? 310 : 0).start ();

		mainContainer = v.findViewById (R.id.share_option_main_container);
		// The offset is read in a runnable posted 10 ms later instead of here, where getHeight()
		// is still 0 before the first layout.
		Handler handler1 = new Handler ();
		handler1.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				// Pushing the container down by its own height and animating translationY back to
				// 0 slides it up into place; e.g. top at 800 and height 600 start it at 1400.
				mainContainer.setY (mainContainer.getY () + mainContainer.getHeight ());
				mainContainer.animate ().translationY (0f).setDuration (animationsEnabled ? 300 : 0).start ();
				mainContainer.setVisibility (View.VISIBLE);
			}
		}, 10);

		v.findViewById (R.id.share_text_button).setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				// Nothing happens when getActivity() is null.
				if (getActivity () != null)
				{
					if (AppUtils.isReferralEnabled (getActivity ()))
					{
						ReferralHelper rh = new ReferralHelper ();
						// The uid cast assumes the host is a BaseSignInActivity; the code is then
						// sent by SMS through ReferralHelper and the share is logged as "Share and
						// Earn".
						String referralCode = ((BaseSignInActivity) getActivity ()).getCurrentUser ().getUid ();
						rh.sendReferralSms (getActivity (), referralCode);

						if (getActivity () instanceof BaseSignInActivity)
						{
							((BaseSignInActivity)getActivity ()).logShare ("Share and Earn");
						}
					}
					else
					{
						try
						{
							// ACTION_VIEW on an sms: URI opens a messaging app with the message
							// prefilled; if no app handles it, ActivityNotFoundException is
							// swallowed and the tap does nothing.
							Intent sendIntent = new Intent("android.intent.action.VIEW");

							sendIntent.setData(Uri.parse("sms:"));
							sendIntent.putExtra("sms_body", getActivity().getResources().getString(R.string.share_app_message, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
							getActivity().startActivity(sendIntent);
						}
						catch (ActivityNotFoundException ignored)
						{
						}
					}
				}
			}
		});


		v.findViewById (R.id.share_option_button).setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				// Same referral check as the text button; here ReferralHelper shares the referral
				// link, with false as its third argument.
				if (AppUtils.isReferralEnabled (getActivity ()))
				{
					ReferralHelper rh = new ReferralHelper ();
					String referralCode = ((BaseSignInActivity) getActivity ()).getCurrentUser ().getUid ();
					rh.shareReferralLink (getActivity (), referralCode, false);

					if (getActivity () instanceof BaseSignInActivity)
					{
						((BaseSignInActivity)getActivity ()).logShare ("Share and Earn");
					}
				}
				else
				{
					// opening default share in mobile
					String package_id = getActivity ().getPackageName ();

					try
					{
						Intent shareIntent = new Intent ("android.intent.action.SEND");

						shareIntent.setType ("text/plain");
						String title = getActivity ().getResources ().getString (R.string.share_app_title);
						String message = getActivity ().getResources ().getString (R.string.share_app_message, "https://play.google.com/store/apps/details?id=" + package_id);
						shareIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, title);
						shareIntent.putExtra (android.content.Intent.EXTRA_TEXT, message);
						// Any exception from building or starting the chooser is ignored, and the
						// share is still logged as "Share App" below.
						startActivity (Intent.createChooser (shareIntent, getActivity ().getResources ().getString (R.string.more_menu_item_share)));
					}
					catch (Exception ignored)
					{
					}

					if (getActivity () instanceof BaseSignInActivity)
					{
						((BaseSignInActivity)getActivity ()).logShare ("Share App");
					}
				}
			}
		});

		v.findViewById (R.id.share_cancel_button).setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				hide ();
			}
		});
	}

	/**
	 * Plays the exit animations at a fixed 310 ms, regardless of animationsEnabled, then removes
	 * the fragment.
	 */
	private void hide ()
	{
		backgroundContainer.animate ().alpha (0f).setDuration (310).start ();
		mainContainer.animate ().translationY (mainContainer.getY () + mainContainer.getHeight ()).setDuration (310).start ();
		Handler handler1 = new Handler ();
		// Removal waits the same 310 ms so both exit animations finish first. It is skipped when
		// getActivity() is null by then.
		handler1.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				if (getActivity () != null)
				{
					AppUtils.removeFragment (getActivity (), ShareAndEarnFragment.this, false);
				}
			}
		}, 310);
	}

	/**
	 * Must be called before the view is created to take effect, since only onViewCreated reads the
	 * flag.
	 */
	public void setAnimationsEnabled (boolean animationsEnabled)
	{
		this.animationsEnabled = animationsEnabled;
	}

	/**
	 * Called on each resume; consumes the back key's release and runs hide(), leaving other keys
	 * unhandled.
	 */
	private void listenForBackKey ()
	{
		if (getView () != null)
		{
			getView ().setFocusableInTouchMode (true);
			getView ().requestFocus ();
			getView ().setOnKeyListener (new View.OnKeyListener ()
			{
				@Override
				public boolean onKey (View v, int keyCode, KeyEvent event)
				{
					if(event.getAction () == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
					{
						hide ();

						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Invoked once from onDestroy; when it is null, no one is told of the dismissal.
	 */
	public void setDismissCallback (GoalPickerFragment.DismissListener dismissCallback)
	{
		this.dismissCallback = dismissCallback;
	}
}
