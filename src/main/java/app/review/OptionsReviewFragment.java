/*
 * Shows a review options sheet with a fading backdrop and three actions. The review action hands
 * AppID and subtopicID arguments to the single ItemsPerReviewFragment2 this sheet owns and adds it
 * to popup_menu_container. The info action adds a new ReviewInfoFragment there with only
 * subtopicID. Cancel and a tap on the backdrop close the sheet. Each action calls closeOptions
 * before opening anything, so removing the sheet and adding the next screen run as two separate
 * transactions.
 */
package app.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.ClickBinder;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

public class OptionsReviewFragment extends Fragment {
    /**
     * One instance is created with the sheet and reused by the review action. Its arguments are
     * replaced with setArguments before it is added.
     */
    public final ItemsPerReviewFragment2 itemsPerReviewFragment = new ItemsPerReviewFragment2();
    public View background_image;
    public int appId, subtopicId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_options_review_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getContext() == null)
            return;

        if(getArguments() != null)
        {
            // A missing "AppID" falls back to 2 and a missing "subtopicID" to 0. Both are passed
            // on unchanged to the screens opened from here.
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("subtopicID");
        }

        background_image = view.findViewById(R.id.backgroundImage);

        TextView itemsTitleTxt = view.findViewById(R.id.itemsTitleTxt);
        TextView itemsDescTxt = view.findViewById(R.id.itemsDescTxt);
        View reviewBtn = view.findViewById(R.id.reviewBtn);
        View infoBtn = view.findViewById(R.id.infoBtn);
        View cancelBtn = view.findViewById(R.id.cancelBtn);

        if(background_image != null) {
            background_image.setAlpha(0f);
            // The backdrop starts transparent and fades in after the sheet's 350 ms delay. Tapping
            // it dismisses the sheet like cancel does.
            background_image.animate().alpha(1f).setDuration(200).setStartDelay(350).start();
            background_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOptions();
                }
            });
        }

        // These texts always use the "_w" strings, whatever appId is.
        itemsTitleTxt.setText(getResources().getString(R.string.rev_op_re_t_w));
        itemsDescTxt.setText(getResources().getString(R.string.rev_op_re_m_w));

        new ClickBinder(reviewBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v)
            {
                // The check skips the action when the fragment is no longer attached. The cast
                // assumes the host is a MainActivity.
                if(getContext() != null) {
                    closeOptions();
                    Bundle rData_arg = new Bundle();
                    rData_arg.putInt("AppID", appId);
                    rData_arg.putInt("subtopicID", subtopicId);

                    getItemsPerReviewFragment().setArguments(rData_arg);

                    FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
                    // The tag "ItemsPerReview" is the name the fragment manager can find this
                    // screen by.
                    transaction.add(R.id.popup_menu_container, getItemsPerReviewFragment(), "ItemsPerReview");
                    transaction.commit();
                }
                return false;
            }
        });

        new ClickBinder(infoBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v)
            {
                if(getContext() != null) {
                    closeOptions();
                    Fragment fr = new ReviewInfoFragment();
                    Bundle args = new Bundle();
                    // Only subtopicID is forwarded. ReviewInfoFragment gets no AppID.
                    args.putInt("subtopicID", subtopicId);
                    fr.setArguments(args);

                    FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
                    transaction.add(R.id.popup_menu_container, fr, "InfoReview");
                    transaction.commit();
                }
                return false;
            }
        });

        new ClickBinder(cancelBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v)
            {
                closeOptions();
                return false;
            }
        });
    }

    public ItemsPerReviewFragment2 getItemsPerReviewFragment() {
        return itemsPerReviewFragment;
    }

    /**
     * Removes this sheet with a slide-out-to-bottom animation, but only when the host is a
     * MainActivity. The backdrop is hidden at once rather than faded. Any exception thrown while
     * building or committing the transaction is caught and discarded.
     */
    public void closeOptions()
    {
        try {
            if (getContext() instanceof MainActivity) {
                if(background_image != null) {
                    background_image.setAlpha(0f);
                    background_image.animate().alpha(0f).setDuration(100).start();
                }

                FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                transaction.remove(this);
                transaction.commit();
            }
        } catch (Exception e) {
        }
    }
}
