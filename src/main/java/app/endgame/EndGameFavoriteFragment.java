/*
 * Shows the end-of-game favorites summary: how many words in allWords have become favorites since
 * the count passed as curSesFavCount, plus the total stored for gameKind. onViewCreated reads the
 * arguments, stamps the end-game time, fills both texts from FavoriteRepository and binds four
 * buttons. Close, continue and the back key all go through dismiss and continueGame, which open
 * the next screen through openNewFragment. The show-favorites button instead finishes the host
 * activity and posts a Step event after a short delay. Both exit paths can write the checkbox
 * state to AppPreferences.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.turkish.R;

import app.base.BaseQuizFragment;
import app.model.WordItem;
import app.progress2.Step;
import app.signin.BaseSignInActivity;
import app.sync2.FavoriteRepository;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;

public class EndGameFavoriteFragment extends BaseQuizFragment {



    /**
     * Read by both the show-favorites handler and continueGame; it stays null until onViewCreated
     * reaches the findViewById call.
     */
    private CheckBox favoriteCheckBox;
    /**
     * Cached for the click handlers and the repository helpers; if getContext returns null here,
     * setup stops and this field stays null.
     */
    private Context context;

    public EndGameFavoriteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_favorite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        if (context == null) return;

        // Defaults to 0 when no arguments are passed, so every favorite found counts as new.
        int sessionFavoritesCount = 0;

        if (getArguments() != null) {
            sessionFavoritesCount = getArguments().getInt("curSesFavCount", 0);
        }

        // Records the current time on every view creation, including recreations.
        AppPreferences.setEndGameRate(context, AppUtils.currentTimeMillis());

        LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout showFavBtn = view.findViewById(R.id.showFavBtn);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);
        LinearLayout dontShowBtn = view.findViewById(R.id.dontShowBtn);
        favoriteCheckBox = view.findViewById(R.id.don_tShowBox);
        TextView favoritesCountTxt = view.findViewById(R.id.favoritesCountTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);


        // The number of allWords now favorited, minus curSesFavCount from the arguments. For
        // example, 5 favorited items and a start count of 2 gives "+3".
        int newlyAdded = countNewFavorites(sessionFavoritesCount);
        favoritesCountTxt.setText("+" + newlyAdded);

        // The message counts every favorite stored for gameKind, not only this session's. gameKind 2
        // picks e_g_fa_me; any other value picks e_g_fa_me_p.
        int totalFav = getFavoriteTotal();        String message = getResources().getString((gameKind == 2 ? R.string.e_g_fa_me : R.string.e_g_fa_me_p),String.valueOf(totalFav));
        messageTxt.setText(message);

        // Always starts unchecked, so no earlier checked state carries over.
        favoriteCheckBox.setChecked(false);

        new ClickBinder(closeBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                dismiss();
                return false;
            }
        });

        new ClickBinder(dontShowBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                favoriteCheckBox.toggle();
                return false;
            }
        });

        new ClickBinder(showFavBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                // A checked box stores false and an unchecked box stores true; this path always
                // writes a value.
                if (favoriteCheckBox != null) {
                    AppPreferences.setEndGameFavorite(context, !favoriteCheckBox.isChecked());
                }
                ((BaseSignInActivity) context).finish();
                // The no-argument Handler posts to the current thread's looper, and the Step event
                // goes out 200 ms after finish is requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new Step(13, 3));
                    }
                }, 200);
                return false;
            }
        });

        new ClickBinder(continueBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                dismiss();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                    // Only the key release is handled, so one back press calls dismiss once, not
                    // on both the down and the up event.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void dismiss() {
        continueGame();
    }

    private void continueGame() {
        // Only a checked box writes anything here, and it writes false; an unchecked box leaves
        // the stored preference unchanged.
        if (favoriteCheckBox != null && favoriteCheckBox.isChecked()) {
            AppPreferences.setEndGameFavorite(context, false);
        }
        // Passes gameKind with the fixed arguments 24, -1, 1 and true; this fragment does nothing
        // further after the call.
        activityRef.get().openNewFragment(gameKind, 24, -1, 1, true);
    }

    private int countNewFavorites(int sessionStartFavorites) {
        // With no words loaded, the result is the negated start count; for example, a start count
        // of 2 returns -2.
        if (allWords == null || allWords.isEmpty()) return -sessionStartFavorites;
        int count = 0;
        // One repository instance serves the whole loop, and each word is checked by id against
        // gameKind.
        FavoriteRepository cloudRepo = new FavoriteRepository(context);
        for (WordItem wordItem : allWords) {
            if (cloudRepo.isFavorite(context, gameKind, wordItem.getId())) {
                count++;
            }
        }
        return count - sessionStartFavorites;
    }

    /**
     * Counts all favorites stored for gameKind, not only those in allWords.
     */
    private int getFavoriteTotal() {
        // A new repository is created on each call, and the result is the size of the id
        // collection it returns.
        FavoriteRepository cloudRepo = new FavoriteRepository(context);
        return cloudRepo.getFavouriteIds(gameKind).size();
    }
}
