/*
 * Builds one intro page for the startup carousel from a position stored in its arguments by
 * newInstance. onCreateView reads the position back and inflates one of four layouts for positions
 * 0 to 3. onViewCreated plays a Lottie animation on page 2, picking the short or full variant from
 * AppUtils.useShortAnimation.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;

import app.util.AppUtils;

public class StartupItemFragment extends Fragment {

    /**
     * Filled from the arguments in onCreateView and read again in onViewCreated; it stays null
     * when the argument is missing.
     */
    public Integer position;

    public static StartupItemFragment newInstance(Integer position) {
        StartupItemFragment fragment = new StartupItemFragment();
        Bundle args = new Bundle();
        // The same key is read back in onCreateView, so the position survives fragment recreation
        // through the arguments.
        args.putInt("start_up_item_fragment", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null && getArguments().containsKey("start_up_item_fragment")) {
            position = getArguments().getInt("start_up_item_fragment");
        }

        int layoutRes = 0;
        // Positions 0 to 3 map in order to startup_layout_1 through startup_layout_4.
        if (position == 0) {
            layoutRes =  R.layout.startup_layout_1;
        }  else if (position == 1) {
            layoutRes =  R.layout.startup_layout_2;
        }   else if (position == 2) {
            layoutRes =  R.layout.startup_layout_3;
        }   else if (position == 3) {
            layoutRes =  R.layout.startup_layout_4;
        }

        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the page 2 layout plays an animation; it starts as soon as the view is created.
        if (position == 2) {
            LottieAnimationView animationView = view.findViewById(R.id.animation_view);

            boolean useShortAnimation = AppUtils.useShortAnimation(getContext());
            int resId = useShortAnimation ? R.raw.sel_topic_short : R.raw.sel_topic;

            animationView.setAnimation(resId);
            animationView.playAnimation();
        }
    }
}
