/*
 * Shows a menu list and routes each tap by entry id. onViewCreated adjusts the list container's
 * margin, builds the entries with buildMenuItems, binds them to a MoreMenuAdapter and maps click
 * ids to event-bus posts, screen logging, a bug report, the app's store listing or a pushed
 * MoreDetailFragment. Ids not matched in the switch are forwarded as an ActionEvent carrying this
 * fragment's fragmentId. buildMenuItems casts its Context to BaseSignInActivity, so the fragment
 * must be hosted by such an activity.
 */
package app.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.ActionEvent;
import app.model.MenuItem2;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import app.progress2.SettingsEvent;
import app.signin.BaseSignInActivity;
import helpers.SupportHelper;
import app.util.AppUtils;
import app.util.Analytics;
import app.util.AppPreferences;
import org.greenrobot.eventbus.EventBus;
import app.progress3.SettingsStore;
import store.ui.MoreMenuAdapter;

import java.util.ArrayList;

public class MoreMenuFragment2 extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.more_menu_fragment_first, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout recycleContainer = view.findViewById(R.id.recyclerContainer);

        if(recycleContainer != null)
        {
            // The cast requires the container's parent to be a LinearLayout; a bottom margin the
            // size of the action_bar_dash_size dimension is then reserved below the list.
            LinearLayout.LayoutParams cParam = (LinearLayout.LayoutParams) recycleContainer.getLayoutParams();
            cParam.setMargins(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
            recycleContainer.setLayoutParams(cParam);
        }

        ArrayList<MenuItem2> menuItems = buildMenuItems(getContext());

        RecyclerView list = view.findViewById(R.id.recycle_view);

        if (list != null)
        {
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            // Suppresses layout and scroll calls on the list, so the entries stay fixed where they
            // are laid out.
            list.suppressLayout(true);
            MoreMenuAdapter menuAdapter = new MoreMenuAdapter(getContext(), menuItems, 0);
            list.setAdapter(menuAdapter);

            menuAdapter.setOnItemClickListener(new MoreMenuAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(View v, int id)
                {
                    // Ids 2, 3 and 5 only post a SettingsEvent with the code shown. Subscribers on
                    // the default EventBus decide what happens next.
                    switch (id)
                    {
                        case 2:
                        {
                            EventBus.getDefault().post(new SettingsEvent(4));
                        }
                        break;
                        case 3:
                        {
                            EventBus.getDefault().post(new SettingsEvent(5));
                        }
                        break;
                        case 5:
                        {
                            EventBus.getDefault().post(new SettingsEvent(1));

                            new Analytics().logScreen(getHostActivity(), "Support - More");
                        }
                        break;

                        case 89:
                        {
                            new SupportHelper(getContext()).showBugReport(getContext());
                        }
                        break;

                        case 6:
                        {
                            // The rate tap is logged only when the context is a
                            // BaseSignInActivity. The store is opened either way.
                            if(MoreMenuFragment2.this.getContext() instanceof BaseSignInActivity)
                            {
                                ((BaseSignInActivity)MoreMenuFragment2.this.getContext()).logRateApp("More tab");
                            }

                            String appPackage = MoreMenuFragment2.this.getContext().getPackageName();
                            // The market scheme is tried first. If no activity handles it,
                            // ActivityNotFoundException sends the same package id to the store's
                            // web page instead. A failure of that second intent is not caught
                            // here.
                            try
                            {
                                MoreMenuFragment2.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                            } catch (ActivityNotFoundException anfe)
                            {
                                MoreMenuFragment2.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));

                            }
                        }
                        break;
                        case 7: // about
                        case 90:
                        {
                            // Requires a host activity and casts it to MainActivity. The detail
                            // fragment is added to moreContainerFrame, not swapped in, so this
                            // fragment stays underneath it. Ids 7 and 90 share this path, but
                            // buildMenuItems adds only 7.
                            if (getHostActivity() != null)
                            {
                                ((MainActivity) getHostActivity()).hideBottomNavigation();

                                FragmentTransaction transaction = getHostActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
                                transaction.add(R.id.moreContainerFrame, new MoreDetailFragment(), null).commit();
                            }
                        }
                        break;
                        default:
                            // Every id not matched above ends here, including 1, 4, 8, 16 and 29
                            // from buildMenuItems. For id 1 the stored last store tab is set to -1
                            // before the event is posted.
                            if (id == 1)
                            {
                                AppPreferences.setStoreLastTab(getContext(), -1);
                            }
                            EventBus.getDefault().post(new ActionEvent(fragmentId, id, 1));
                    }
                }
            });

            // Runs only when the list view was found.
            setCurrentMenu(0);
        }

        new Analytics().logScreen(getHostActivity(), "Settings - More");
    }

    /**
     * Entries appear in the order they are added. Example: a premium user with no restore offer
     * and a stored language code gets 1, 2, 3, 8, 4, 5, 89, 16, 7, which is nine entries. A
     * non-premium user who has a restore offer and no language code gets 26, 1, 29, 2, 3, 8, 4, 5,
     * 89, 6, 16, 7, which is twelve entries.
     */
    public final ArrayList<MenuItem2> buildMenuItems(Context context)
    {
        ArrayList<MenuItem2> list = new ArrayList<>();

        // The premium check uses the key from AppUtils.getUserKey. Users without access get entry
        // 26 at the top.
        if(!SettingsStore.getInstance(context).hasPremiumAccess(AppUtils.getUserKey(context)))
        {
            list.add(new MenuItem2(26, 6));
        }

        list.add(new MenuItem2(1, 1, context.getResources().getString(R.string.more_menu_item_store), 2131232269));

        // Both branches add the same id 29 entry, so it appears at most once. Legacy users get it
        // only while they lack premium access.
        if(AppUtils.isRestoreAvailable(context))
        {
            list.add(new MenuItem2(29, 1,
                    context.getResources().getString(R.string.more_menu_item_restore_p),
                    2131232222));
        }
        else if(AppUtils.isLegacyUser(context) && !SettingsStore.getInstance(context).hasPremiumAccess(AppUtils.getUserKey(context)))
        {
            list.add(new MenuItem2(29, 1,
                    context.getResources().getString(R.string.more_menu_item_restore_p),
                    2131232222));
        }


        list.add(new MenuItem2(2, 1, context.getResources().getString(R.string.more_menu_item_courses), 2131231075));
        list.add(new MenuItem2(3, 1, context.getResources().getString(R.string.more_menu_item_levels), 2131231919));
        list.add(new MenuItem2(8, 1, context.getResources().getString(R.string.more_menu_item_native_lang), 2131231988));
        list.add(new MenuItem2(4, 1, context.getResources().getString(R.string.more_menu_item_settings), 2131232263));
        list.add(new MenuItem2(5, 1, context.getResources().getString(R.string.more_menu_item_support), 2131231712));

        list.add(new MenuItem2(89, 4, context.getResources().getString(R.string.instabug_bug_report_in_settings_item_name), 2131230907));

        // The rate entry is listed only when no user language code is stored.
        if (!AppPreferences.hasUserLanguageCode(context))
        {
            list.add(new MenuItem2(6, 4,
                    context.getResources().getString(R.string.more_menu_item_rate),
                    2131232139));
        }

        // Casts the context to BaseSignInActivity to choose the share label by sign-in state. Any
        // other Context type makes this cast fail.
        list.add(new MenuItem2(16, 1,
                context.getResources().getString(((BaseSignInActivity)context).isUserSignedIn() ?
                        R.string.more_menu_item_share_logined : R.string.more_menu_item_share),
                2131232264));

        list.add(new MenuItem2(7, 1, context.getResources().getString(R.string.more_menu_item_about), 2131231897));

        return list;
    }
}
