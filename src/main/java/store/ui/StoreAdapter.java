/*
 * Binds a RecyclerView of store rows. Each StoreItem becomes one of two kinds of row. The first is
 * a pack row with a one-language/all-languages switcher, a product purchase card and a list of
 * subscription packs. The second is a single subscription card built from a PurchaseItem.
 * onCreateViewHolder picks the row layout from the item's type code; onBindViewHolder sends types
 * 1 and 5 through bindStaticLayout and bindItemContent, and every other type through
 * bindSubscriptionItem. All rows share one display mode (1 for one language, 2 for all languages),
 * held in displayMode. Cards are inflated afresh into the holder's containers on every bind, and
 * user choices leave through the StoreActions listener, EventBus events, dialogs or ACTION_VIEW
 * intents.
 */
package store.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import app.adapter.holder.PremiumOptionHolder;
import app.animation.SpringInterpolator;
import app.events.ActionEvent;
import app.billing.ProductInfo;
import app.model.store.PurchaseItem;
import app.model.store.StoreItem;
import app.model.store.StoreOffer;
import app.progress2.Product;
import app.progress3.SettingsStore;
import helpers.SupportHelper;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.CountdownTimer;
import app.util.LayoutColor;
import dialogs.InfoDialog;
import notifications.RegionDetector;

/**
 * Holds the item list, two inflaters and the shared display mode; the RecyclerView callbacks below
 * do all the binding, with several steps recording their state as Firebase Crashlytics custom
 * keys.
 */
public class StoreAdapter extends RecyclerView.Adapter<PremiumOptionHolder> {
    /**
     * Receives pack, product, subscribe and hot-offer-expiry events. It may stay null, and every
     * click handler checks it before calling.
     */
    public StoreActions listener;

    public Context context;
    /**
     * Backing list. It must not be null, because getItemCount and the bind methods use it without
     * a check; updateItem is the only method here that replaces entries.
     */
    public ArrayList<StoreItem> items;
    public LayoutInflater inflater;
    /**
     * Supplies the remote-configured position of the product card (top or bottom). It is asked
     * again on each bind rather than cached, so a changed setting shows up on the next bind.
     */
    public RemoteConfigHelper layoutHelper;

    /**
     * Second inflater from the same context. It builds the cards added into containers, while
     * inflater builds the row roots.
     */
    public LayoutInflater itemInflater;
    /**
     * Current tab for switcher rows: 1 binds the one-language product and offer, 2 the
     * all-languages ones. It starts from the saved last tab. A value of -1 lets computeDisplayMode
     * derive it from ownership on first use, and that value is then kept for every row.
     */
    public int displayMode;
    /**
     * Current course id, read once. It is used for the one-language active-subscription lookup and
     * for the premium checks in bindItemContent.
     */
    public int languageId;

    /**
     * Keeps the context for resources, preferences and starting activities. The tab and course id
     * are read once here and are not refreshed while the adapter lives.
     */
    public StoreAdapter(Context context, ArrayList<StoreItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.layoutHelper = new RemoteConfigHelper();

        itemInflater = LayoutInflater.from(context);

        languageId = AppUtils.getCurrentCourseId(context);

        // A tab saved by an earlier switcher click wins over the ownership-based choice, since
        // computeDisplayMode only computes while this is -1.
        displayMode = AppPreferences.getStoreLastTab(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so onCreateViewHolder gets the position and can read
        // that item's type code. A holder is therefore only recycled for the same position.
        return position;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null here; an empty list gives an empty store.
        return items.size();
    }

    /**
     * Swaps in a new item and redraws only that row. A null list, or a position at or past the
     * end, is ignored.
     */
    public void updateItem(StoreItem item, int position) {
        if (items != null && position < items.size()) {
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    /**
     * Builds the row root for the item at position viewType and passes that item's type code to
     * the holder.
     */
    @Override
    public PremiumOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a position (see getItemViewType), so this reads the store item's own type
        // code.
        int t = items.get(viewType).getType();

        new StringBuilder()
                .append("onCreateViewHolder viewType: ")
                .append(t);

        // Records the chosen type as a Crashlytics custom key. onBindViewHolder writes the same
        // key later, so a report shows only the latest value.
        FirebaseCrashlytics.getInstance().setCustomKey("voevnroevmre", "onCreateViewHolder viewType: " + t);

        PremiumOptionHolder holder;
        // Types 2 and 3 get the free-type layout. Types 4 and 7 get the promo layout with the
        // switcher hidden. Every other type, including 1 and 5, gets the premium pack layout with
        // the switcher shown.
        if (t == 2 || t == 3) {
            View viewItem = inflater.inflate(R.layout.more_store_item_free_type, parent, false);
            holder = new PremiumOptionHolder(viewItem, t);
        } else if (t == 4 || t == 7) {
            View viewItem = inflater.inflate(R.layout.more_store_item_subscribed_promo_all, parent, false);

            // findViewById returns null when the inflated layout has no such container, hence the
            // null checks.
            RelativeLayout container = viewItem.findViewById(R.id.switcherContainer);
            if (container != null) {
                container.setVisibility(View.GONE);
            }

            holder = new PremiumOptionHolder(viewItem, t);
        } else {
            View viewItem = inflater.inflate(R.layout.more_store_item_premium_pack, parent, false);

            RelativeLayout container = viewItem.findViewById(R.id.switcherContainer);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }

            holder = new PremiumOptionHolder(viewItem, t);
        }

        return holder;
    }

    /**
     * Returns 0 when the row needs the one/all-languages switcher, 1 when only the one-language
     * button stays (one-language product owned), and 2 when the all-languages side stands alone. A
     * null item gives 0. Example: an all-languages offer with no packs gives 2; packs present,
     * nothing owned, and not all-languages-only gives 0. The item's two Product objects are read
     * without null checks, so both must be set.
     */
    public final int computeLayoutType(StoreItem item) {
        if (item == null) {
            return 0;
        }

        // A missing, pack-less or empty all-languages offer, an owned all-languages product, or a
        // subscribed all-languages offer ends the choice at 2 before the one-language side is
        // looked at.
        if (item.getAllLanguagesOffer() == null || item.getAllLanguagesOffer().getPacks() == null ||
                (item.getAllLanguagesOffer().getPacks() != null && item.getAllLanguagesOffer().getPacks().isEmpty()) ||
                item.getAllLanguagesProduct().isOwned() || (item.getAllLanguagesOffer().getPacks() != null && item.getAllLanguagesOffer().isSubscribed())) {

            return 2;
        } else if (item.getOneLanguageProduct().isOwned()) {
            return 1;
        } else if (SettingsStore.getInstance(context).isAllLanguagesOnly()) {
            if (!item.getOneLanguageProduct().isOwned() && (item.getOneLanguageOffer() != null && !item.getOneLanguageOffer().isSubscribed())) {
                return 2;
            }
        }

        return 0; // SHOW SWITCHER
    }

    /**
     * Returns the shared displayMode, computing it only while it is -1 and an item is given.
     * Checks run in order: owned or subscribed all-languages gives 2; otherwise an owned
     * one-language product gives 1; otherwise a subscribed one-language offer gives 1; anything
     * else gives 2. Example: nothing owned and no one-language offer gives 2. Once set, every
     * later row gets this mode whatever it owns.
     */
    public final int computeDisplayMode(StoreItem item) {
        if (displayMode == -1 && item != null) {
            boolean hasLf = item.getAllLanguagesProduct().isOwned() || (item.getAllLanguagesOffer() != null && item.getAllLanguagesOffer().isSubscribed());

            if (hasLf) {
                displayMode = 2;
            } else {
                if (item.getOneLanguageProduct().isOwned()) {
                    displayMode = 1;
                } else {
                    if (item.getOneLanguageOffer() != null) {
                        if (item.getOneLanguageOffer().isSubscribed()) {
                            displayMode = 1;
                        } else {
                            displayMode = 2;
                        }
                    } else {
                        displayMode = 2;
                    }
                }
            }
        }

        return displayMode;
    }

    /**
     * Animates the tab indicator's layout weight over 450 ms with a spring interpolator. A target
     * of 1 runs 0→1; any other target starts from 1, so a target of 0 runs 1→0. The view's params
     * must be LinearLayout.LayoutParams, or the cast in the update listener fails.
     */
    public final void animateWeight(LinearLayout target, float endWeight) {
        float startWeight = 0;
        if (endWeight == 1) {
            startWeight = 0;
        } else {
            startWeight = 1;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(startWeight, endWeight);
        animator.setDuration(450);
        animator.setInterpolator(new SpringInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                // Each frame writes the weight back through setLayoutParams, which makes the
                // LinearLayout parent lay out again; changing the params object alone would not.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
                params.weight = v;

                target.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Sets up a pack row. It fills the course-count label, builds either the switcher or a fixed
     * layout from computeLayoutType, then binds the content for the current mode through
     * bindItemContent.
     */
    public final void bindStaticLayout(final PremiumOptionHolder holder, final StoreItem item) {
        // Fills the all-languages label with the course count stored under the "courses" resource
        // key. A layout without that label skips it.
        TextView greedText = holder.itemView.findViewById(R.id.allLanguagesTxt);
        if (greedText != null) {
            greedText.setText(context.getResources().getString(R.string.store_all_lang, String.valueOf(AppPreferences.getAvailableResource(context, "courses"))));
        }

        // The mode picks which tab's product and offer are shown; the type picks whether a
        // switcher exists. Both feed the layout below and the Crashlytics key at the end.
        int mode = computeDisplayMode(item);
        int type = computeLayoutType(item);
        if (type == 0) {
            LinearLayout moveLayout = holder.getMoveView();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) moveLayout.getLayoutParams();
            // Places the indicator without animation: weight 0 for the one-language tab and 1 for
            // all languages. These match the targets the click handlers pass to animateWeight.
            params.weight = (mode == 1) ? 0 : 1;
            holder.getMoveView().setLayoutParams(params);

            // Each tab click slides the indicator, rebinds the row for that tab with a fade-in,
            // and saves the tab in preferences so the next adapter built opens on it.
            new ClickBinder(holder.getOneLanguageButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    animateWeight(holder.getMoveView(), 0);
                    bindItemContent(holder, item, 1, true);

                    AppPreferences.setStoreLastTab(context, 1);

                    return false;
                }
            });

            new ClickBinder(holder.getAllLanguageButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    animateWeight(holder.getMoveView(), 1);
                    bindItemContent(holder, item, 2, true);

                    AppPreferences.setStoreLastTab(context, 2);

                    return false;
                }
            });
        } else {
            // With no switcher, the moving indicator collapses to weight 0 and the static part
            // takes weight 2. These views are looked up by id and may be absent from the layout.
            LinearLayout moveLayout = holder.itemView.findViewById(R.id.moveView);
            if (moveLayout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) moveLayout.getLayoutParams();
                params.weight = 0;
                moveLayout.setLayoutParams(params);
            }

            LinearLayout staticLayout = holder.itemView.findViewById(R.id.staticView);
            if (staticLayout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) staticLayout.getLayoutParams();
                params.weight = 2;
                staticLayout.setLayoutParams(params);
            }

            LinearLayout oneLanguageLayout = holder.itemView.findViewById(R.id.oneLanguageBtn);
            if (oneLanguageLayout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) oneLanguageLayout.getLayoutParams();
                // Type 1 keeps the one-language button at weight 2; type 2 drops it to weight 0.
                params.weight = type == 1 ? 2 : 0;
                oneLanguageLayout.setLayoutParams(params);
                // At weight 0 its padding would still stand as a narrow column, its words wrapped
                // down it.
                oneLanguageLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
            }
        }

        // First content for the current mode, bound without the fade-in that tab clicks use.
        bindItemContent(holder, item, mode, false);

        new StringBuilder()
                .append(type)
                .append(" ")
                .append(mode)
                .append(" ")
                .append(item.getOneLanguageOffer() == null)
                .append(" ")
                .append(item.getAllLanguagesOffer() != null && item.getAllLanguagesOffer().isSubscribed());

        // Stores type, mode, whether the one-language offer is null and whether the all-languages
        // offer is subscribed as a Crashlytics key, e.g. "0 2 false false".
        FirebaseCrashlytics.getInstance().setCustomKey("mvrkenrlkerv", new StringBuilder()
                .append(type)
                .append(" ")
                .append(mode)
                .append(" ")
                .append(item.getOneLanguageOffer() == null)
                .append(" ")
                .append(item.getAllLanguagesOffer() != null && item.getAllLanguagesOffer().isSubscribed()).toString());
    }

    @Override
    public void onBindViewHolder(final PremiumOptionHolder holder, int position) {
        // The holder's current adapter position is used instead of the position argument to index
        // items.
        int adapterPosition = holder.getAdapterPosition();
        final StoreItem item = items.get(adapterPosition);

        // Types 1 and 5 are pack rows with a switcher. Every other type is a single subscription
        // card built from the item's PurchaseItem, which must be non-null because its status is
        // read before binding.
        if (item.getType() == 1 || item.getType() == 5) {
            new StringBuilder()
                    .append("position: ")
                    .append(adapterPosition)
                    .append(" ")
                    .append(item.getType())
                    .append(" ");

            FirebaseCrashlytics.getInstance().setCustomKey("voevnroevmre", "position: " + adapterPosition + " " + item.getType() + " ");

            bindStaticLayout(holder, item);
        } else {
            new StringBuilder()
                    .append("position: ")
                    .append(adapterPosition)
                    .append(" ")
                    .append(item.getType())
                    .append(" ")
                    .append(item.getPurchaseItem().getStatus())
                    .append(" ")
            ;

            FirebaseCrashlytics.getInstance().setCustomKey("voevnroevmre", "position: " + adapterPosition + " " + item.getType() + " " + item.getPurchaseItem().getStatus() + " ");

            bindSubscriptionItem(holder, item.getPurchaseItem());
        }
    }

    /**
     * Information dialog used when a pack cannot be handled on this screen, such as a running pack
     * with no purchase token, or a status card without a token.
     */
    public final void showManageDialog() {
        InfoDialog dialog = new InfoDialog();
        dialog.showInfo(context, context.getString(R.string.dialog_store_manage_title), context.getString(R.string.dialog_store_manage_message));
    }

    /**
     * Opens the store's subscription page for this SKU and this app's package through ACTION_VIEW.
     * If no app handles the intent, the exception is swallowed and the click has no effect.
     */
    public final void openSubscriptionManage(String skuId) {
        String url = "https://play.google.com/store/account/subscriptions?sku=" + skuId + "&package=" + context.getApplicationContext().getPackageName();

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException anfe) {

        }
    }

    /**
     * Opens the app's website in a browser. As with the other link openers, a missing handler
     * leaves the click without effect.
     */
    public final void openAppWebsite() {
        String url = "https://app.language-courses.example/";

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException anfe) {

        }
    }

    /**
     * Routes a pack click. A pack with a non-zero payment status, an expiry still in the future
     * and no purchase token gets the manage dialog; every other pack goes to
     * listener.onPackSelected. Example: status 1, expiry tomorrow, token null → dialog; status 0 →
     * listener.
     */
    public final void handlePackClick(ArrayList<ProductInfo> packs, ProductInfo product) {
        if (product.getPaymentStatus() != 0 && product.getExpiryTime() > AppUtils.currentTimeMillis() && product.getPurchaseToken() == null) {
            showManageDialog();
        } else {
            if (listener != null) {
                listener.onPackSelected(product);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null turns all callbacks off.
     */
    public void setListener(StoreActions listener) {
        this.listener = listener;
    }

    /**
     * Binds a single subscription row. Types 4 and 7 get only the promo header and the until date.
     * Other types need a colour pair for the item's language, and without one nothing is bound.
     * Type 3 gets the promo card. The remaining types choose a card by status: 5 unsubscribed, 6
     * active, 7 no flowers. Any other status inflates nothing, leaves the container as it was, and
     * skips the button and header binding below.
     */
    public final void bindSubscriptionItem(PremiumOptionHolder holder, final PurchaseItem item) {
        if (holder == null || item == null) {
            return;
        }

        new StringBuilder()
                .append(item.getType())
                .append(" ")
                .append(item.getStatus())
                .append(" ")
                .append(item.getUntilDate());

        // Records type, status and until date as a Crashlytics key.
        FirebaseCrashlytics.getInstance().setCustomKey("vnfoknrelrvev", item.getType() + " " + item.getStatus() + " " + item.getUntilDate());

        if (item.getType() == 4 || item.getType() == 7) {
            // The promo header is bound with fixed arguments for these types; the holder must
            // provide an until text view.
            AppUtils.bindStoreHeader(context, holder.itemView, false, false, 5, true, false);

            // The until date is shown as its plain string value, with no date formatting.
            holder.getUntilText().setText(String.valueOf(item.getUntilDate()));
        } else {
            LayoutColor colorHelper = new LayoutColor();
            // Colours are chosen by language id. Both colour strings later go to Color.parseColor,
            // which throws on a string it cannot parse.
            LayoutColor.ColorPair colorPair = colorHelper.getColors(item.getLanguageId());
            if (colorPair != null) {
                View view = null;
                if (item.getType() == 3) {
                    // Type 3 uses the same header call with its last flag set, then shows the
                    // promo card in the free container.
                    AppUtils.bindStoreHeader(context, holder.itemView, false, false, 5, true, true);

                    view = itemInflater.inflate(R.layout.more_store_item_subscribed_promo, null, false);
                    // Every card here empties the free container before adding its new card, so
                    // rebinding a recycled holder does not stack cards. removeAllViewsInLayout
                    // skips the layout request, and the following addView makes one.
                    holder.getFreeContainer().removeAllViewsInLayout();
                    holder.getFreeContainer().addView(view);

                    TextView dataText = view.findViewById(R.id.until_txt);
                    dataText.setText(String.valueOf(item.getUntilDate()));

                } else {
                    switch (item.getStatus()) {
                        case 5:
                            // UNSUBSCRIBED
                            view = itemInflater.inflate(R.layout.more_store_item_unsubscribed, null, false);
                            holder.getFreeContainer().removeAllViewsInLayout();
                            holder.getFreeContainer().addView(view);

                            TextView descText = view.findViewById(R.id.description_txt);
                            TextView flowerMonthText = view.findViewById(R.id.flower_per_month_txt);
                            TextView perMonthText = view.findViewById(R.id.per_month_txt);
                            LinearLayout trsView = view.findViewById(R.id.subscribe_triangle);

                            descText.setText(item.getDescription());
                            // Flowers per month are shown with space grouping, e.g. 12000 → "12
                            // 000".
                            flowerMonthText.setText(formatNumber(item.getFlowersPerMonth()));
                            perMonthText.setText("/" + context.getResources().getString(R.string.month_text_singular));
                            // The zero check runs after the texts are set, so the hidden views
                            // still hold "0" and the month label.
                            if (item.getFlowersPerMonth() == 0) {
                                // Nothing given per month: the price (description) stands alone.
                                flowerMonthText.setVisibility(View.GONE);
                                perMonthText.setVisibility(View.GONE);
                            }

                            // The triangle takes the language pair's top colour, the same colour
                            // the top background gets below.
                            trsView.setBackgroundColor(Color.parseColor(colorPair.getTopColor()));


                            break;
                        case 6:
                            // ACTIVE (Renewal)
                            view = itemInflater.inflate(R.layout.more_store_item_subscribed, null, false);
                            holder.getFreeContainer().removeAllViewsInLayout();
                            holder.getFreeContainer().addView(view);

                            TextView renewText = view.findViewById(R.id.renew_date_txt);
                            LinearLayout dartView = view.findViewById(R.id.subscribe_triangle);

                            // The renewal date is likewise the until date's plain string value.
                            renewText.setText(String.valueOf(item.getUntilDate()));

                            dartView.setBackgroundColor(Color.parseColor(colorPair.getTopColor()));

                            break;
                        case 7:
                            // NO FLOWERS
                            view = itemInflater.inflate(R.layout.more_store_item_subscribed_no_flowers, null, false);
                            holder.getFreeContainer().removeAllViewsInLayout();
                            holder.getFreeContainer().addView(view);

                            TextView noFlowersFlowerMonthText = view.findViewById(R.id.flower_per_month_txt);
                            TextView noFlowersUntilText = view.findViewById(R.id.until_txt);
                            TextView noFlowersPerMonthText = view.findViewById(R.id.per_month_txt);
                            LinearLayout noFlowersTriangle = view.findViewById(R.id.subscribe_triangle);

                            // Unlike the unsubscribed card, this card keeps the per-month figure
                            // visible even when it is 0.
                            noFlowersFlowerMonthText.setText(formatNumber(item.getFlowersPerMonth()));
                            noFlowersUntilText.setText(String.valueOf(item.getUntilDate()));
                            noFlowersPerMonthText.setText("/" + context.getResources().getString(R.string.month_text_singular));

                            noFlowersTriangle.setBackgroundColor(Color.parseColor(colorPair.getTopColor()));

                            break;
                    }

                    // Only the status cards get a subscribe handler; the type 3 promo card does
                    // not. The handler reports the holder's adapter position at click time rather
                    // than at bind time, so it stays right after rows move.
                    if (view != null) {
                        LinearLayout subscribeBtn = view.findViewById(R.id.subscribe_btn);
                        if (subscribeBtn != null) {
                            new ClickBinder(subscribeBtn, true).bind(new ClickBinder.ClickCallback() {
                                @Override
                                public boolean onClick(View view) {
                                    if (listener != null) {
                                        listener.onSubscribeClick(holder.getAdapterPosition(), item);
                                    }

                                    return false;
                                }
                            });
                        }
                    }
                }

                if (view != null) {
                    // Flag and course images are looked up by drawable names built from the
                    // language id, e.g. id 5 gives "flag_5" and "course_5". Every card above must
                    // contain these image and title views, since they are used without null
                    // checks.
                    int flagRes = AppUtils.getDrawableId(context, "flag_" + item.getLanguageId());
                    int courseRes = AppUtils.getDrawableId(context, "course_" + item.getLanguageId());

                    ImageView topBg = view.findViewById(R.id.course_bg_top);
                    ImageView bottomBg = view.findViewById(R.id.course_bg_bottom);
                    ImageView flagImage = view.findViewById(R.id.flag_img);
                    TextView courseNameText = view.findViewById(R.id.language_title_txt);
                    ImageView courseImage = view.findViewById(R.id.subscripe_laguage_image);

                    topBg.setBackgroundColor(Color.parseColor(colorPair.getTopColor()));
                    bottomBg.setBackgroundColor(Color.parseColor(colorPair.getBottomColor()));
                    flagImage.setImageResource(flagRes);
                    courseNameText.setText(item.getTitle());
                    courseImage.setImageResource(courseRes);
                }
            }
        }
    }

    /**
     * Formats an integer with a space between each group of three digits, e.g. 1234567 → "1 234
     * 567". The other symbols come from the default locale, and the pattern prints no decimals.
     */
    public final String formatNumber(int number) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();

        otherSymbols.setGroupingSeparator(' ');

        DecimalFormat decimalFormat = new DecimalFormat("#,###", otherSymbols);

        return decimalFormat.format(number);
    }

    /**
     * Adds the product's purchase card for the given mode, and returns at once when the product or
     * its SkuDetails are missing. With the top setting the card goes into the in-app container.
     * Otherwise it is appended to the subscription container, after whatever bindItemContent has
     * already put there.
     */
    public final void bindInAppPurchase(final PremiumOptionHolder holder, final Product product, int type) {
        if (product == null || product.getDetails() == null) {
            return;
        }

        new StringBuilder()
                .append(product.getType())
                .append(" ")
                .append(layoutHelper.getStoreLifetimePosition(context));

        FirebaseCrashlytics.getInstance().setCustomKey("oenrvjkenvr", product.getType() + " " + layoutHelper.getStoreLifetimePosition(context));

        // A discount card is only possible on the all-languages tab (type 2), and only when the
        // region reports an offer.
        boolean isOffer = (type == 2 && new RegionDetector(context).isOfferAvailable());

        View inApp;
        LinearLayout containerView;
        if (layoutHelper.getStoreLifetimePosition(context) == RemoteConfigHelper.StoreLifetimePosition.STORE_LF_TOP) {
            containerView = holder.getInAppPurchaseContainer();
        } else {
            containerView = holder.getSubsContainer();
        }

        // The in-app container is cleared whichever container is chosen, so each call removes an
        // older card placed there.
        if (holder.getInAppPurchaseContainer() != null) {
            holder.getInAppPurchaseContainer().removeAllViewsInLayout();
        }

        if (containerView != null) {
            containerView.setVisibility(View.VISIBLE);

            // Inflated without a parent and then added, so the card takes the container's default
            // layout params.
            inApp = itemInflater.inflate(isOffer ? R.layout.more_store_item_premium_pack_type_in_app_offer : R.layout.more_store_item_premium_pack_type_in_app, null, false);

            containerView.addView(inApp);

            inApp.setVisibility(View.VISIBLE);

            TextView priceText = inApp.findViewById(R.id.priceTxt);
            LinearLayout purchaseBtn = inApp.findViewById(R.id.purchase_btn);

            String offerId = new RegionDetector(context).getOfferId();
            // The offer product is the given product's child when the region's offer id equals one
            // specific SKU string, and its parent otherwise. With no offer id the offer is null,
            // and the plain price binding below runs even if the offer layout was inflated.
            final Product offer = offerId != null ? (offerId.equalsIgnoreCase("com.fel.premium.lifetime.30off") ? product.getChild() : product.getParent()) : null;

            if (isOffer && offer != null) {
                TextView bestSellerDiscount = inApp.findViewById(R.id.bestseller_discount);

                // -1 means no discount is known. It stays -1 when reading either price throws, and
                // the discount label then keeps its layout text.
                int percentageDiscount = -1;
                try {
                    // Prices come from micros, e.g. 9,990,000 micros → 9.99.
                    float price = offer.getDetails().getPriceAmountMicros() / 1000000f;
                    float originalPrice = product.getDetails().getPriceAmountMicros() / 1000000f;

                    // The offer-to-full price ratio in percent is rounded to the nearest multiple
                    // of 5, then turned into the discount. Example: 6.99 against 9.99 gives 69.97
                    // → 69.97/5 = 13.99 → 14 → 70, so 30% off.
                    int per = Math.round((price / originalPrice) * 100 / 5f) * 5;
                    percentageDiscount = 100 - per;
                } catch (Exception e) {

                }

                // The label is only rewritten when a value was computed and the layout has the
                // label.
                if (percentageDiscount != -1 && bestSellerDiscount != null) {
                    bestSellerDiscount.setText(context.getResources().getString(
                            R.string.store_courses_bestseller_discount,
                            percentageDiscount + "%"
                    ));
                }

                // The offer's formatted price goes into the new-price field when both the field
                // and the offer's details exist.
                TextView newPriceText = inApp.findViewById(R.id.offerPriceTxt);
                if (newPriceText != null && offer.getDetails() != null) {
                    newPriceText.setText(offer.getDetails().getPrice());
                }

                if (priceText != null) {
                    // The full price is struck through over its whole length, to stand beside the
                    // offer price.
                    SpannableString spannableString = new SpannableString(product.getDetails().getPrice());
                    spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    priceText.setText(spannableString);

                    boolean purchased = offer.isOwned();
                    String productId = offer.getSku();
                    final SkuDetails sku = offer.getDetails();

                    // Buying from the offer card sends the offer's SkuDetails, not the full-price
                    // product's. The button is only wired when the price view exists.
                    new ClickBinder(purchaseBtn, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            if (listener != null) {
                                listener.onProductSelected(sku);
                            }

                            return false;
                        }
                    });
                }
            } else {
                if (priceText != null) {
                    priceText.setText(product.getDetails().getPrice());

                    // Plain card: both the price and the purchase use the product's own
                    // SkuDetails.
                    new ClickBinder(purchaseBtn, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            if (listener != null) {
                                listener.onProductSelected(product.getDetails());
                            }

                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds a pack row's content for one mode. An owned product gets the purchased card, plus
     * the first active pack when the offer is also subscribed. Otherwise the offer's packs are
     * listed in order until one that cannot be bought; that one gets a manage button after it. The
     * product card goes at the top or bottom by remote config, and redeem and legal blocks follow.
     * animate adds a fade-in, and only tab clicks pass true.
     */
    public final void bindItemContent(final PremiumOptionHolder holder, final StoreItem storeItem, int mode, boolean animate) {
        if (holder != null && storeItem != null) {
            // Mode 1 reads the one-language product and offer; any other mode reads the
            // all-languages ones. The product must be non-null, while the offer may be null.
            Product product = mode == 1 ? storeItem.getOneLanguageProduct() : storeItem.getAllLanguagesProduct();
            StoreOffer offer = mode == 1 ? storeItem.getOneLanguageOffer() : storeItem.getAllLanguagesOffer();

            boolean lf_bought = product.isOwned();
            boolean subscribtion_bought = offer != null && offer.isSubscribed();

            // Mode 1 asks for the current course's active subscription, any other mode for id 0.
            // The result must not be null, because its duration is read straight away.
            ProductInfo currentInfo = SettingsStore.getInstance(context).getActiveSubscription(mode == 1 ? languageId : 0);

            AppUtils.bindStoreHeader(context, holder.itemView, lf_bought, subscribtion_bought, currentInfo.getDuration(), false, mode == 1);

            new StringBuilder()
                    .append("type: ")
                    .append(mode)
                    .append(", ")
                    .append(product.isOwned() ? "lifeTime: " + product.getPurchaseTime() + ", " : "")
                    .append(lf_bought)
                    .append(", ")
                    .append(subscribtion_bought);

            // Records mode, the purchase time when owned, and both flags as a Crashlytics key,
            // e.g. "type: 2, false, true" for a subscribed but unowned all-languages offer.
            FirebaseCrashlytics.getInstance().setCustomKey("orneoirneorvke", new StringBuilder()
                    .append("type: ")
                    .append(mode)
                    .append(", ")
                    .append(product.isOwned() ? "lifeTime: " + product.getPurchaseTime() + ", " : "")
                    .append(lf_bought)
                    .append(", ")
                    .append(subscribtion_bought).toString());

            // EU users who own or subscribe to the all-languages side see an extra container,
            // whatever the current mode; its button opens a support article by numeric id. The
            // container is used without a null check, so the row layout must include it.
            if (AppUtils.isEuUser(context) && (storeItem.getAllLanguagesProduct().isOwned() || storeItem.getAllLanguagesOffer() != null && storeItem.getAllLanguagesOffer().isSubscribed())) {
                LinearLayout containerView = holder.itemView.findViewById(R.id.findOutContainer);
                containerView.setVisibility(View.VISIBLE);

                LinearLayout findOutBtn = containerView.findViewById(R.id.findOutBtn);
                new ClickBinder(findOutBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View view) {
                        new SupportHelper(context).openArticle(context, 360013566258L);

                        return false;
                    }
                });
            }

            // The subscription container is emptied on every bind, so a tab switch or a recycled
            // holder rebuilds it from scratch. The later addView(view, i) calls rely on it
            // starting empty.
            holder.getSubsContainer().removeAllViews();

            if (lf_bought) {
                // An owned product needs no purchase card, so the in-app container is hidden.
                holder.getInAppPurchaseContainer().setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(context);

                View view = inflater.inflate(R.layout.more_store_item_premium_pack_type_purchased, null, false);
                holder.getSubsContainer().addView(view);

                // If a subscription is bought then show its details
                if (offer != null && offer.isSubscribed()) {
                    ArrayList<ProductInfo> packs = offer.getPacks();
                    if (packs != null) {
                        // Only the first pack with payment status 1 is shown, whatever its expiry,
                        // and the loop stops there.
                        for (ProductInfo pack : packs) {
                            if (pack != null && pack.getPaymentStatus() == 1) {
                                long writeData = pack.getExpiryTime();
                                // The expiry in milliseconds is formatted as day.month.year.
                                String dateString =  AppUtils.formatDate(writeData, "dd.MM.yyyy");

                                // The active-pack card is added after the purchased card.
                                view = inflater.inflate(R.layout.more_store_item_premium_pack_type_9, null, false);
                                holder.getSubsContainer().addView(view);

                                TextViewCustom monthsCountText = view.findViewById(R.id.pack_subscribed_months_txt);
                                TextViewCustom monthsTitleText = view.findViewById(R.id.months_title_txt);
                                TextViewCustom nextDateText = view.findViewById(R.id.renewal_date_txt);

                                int months = pack.getMonths();

                                monthsCountText.setText(String.valueOf(months));

                                // More than one month uses the plural label; 1 or fewer uses the
                                // singular.
                                if (months > 1) {
                                    monthsTitleText.setText(context.getResources().getString(R.string.month_text_plural));
                                } else {
                                    monthsTitleText.setText(context.getResources().getString(R.string.month_text_singular));
                                }

                                nextDateText.setText(dateString);
                                break;
                            }
                        }
                    }
                }
            } else {
                View view;

                // With the top setting the product card is bound before the packs. With the bottom
                // setting it is bound after them, further down.
                if (layoutHelper.getStoreLifetimePosition(context) == RemoteConfigHelper.StoreLifetimePosition.STORE_LF_TOP) {
                    bindInAppPurchase(holder, product, mode);
                }

                new StringBuilder()
                        .append(SettingsStore.getInstance(context).getStoreStatus())
                        .append("");

                // Records the store status as a Crashlytics key.
                FirebaseCrashlytics.getInstance().setCustomKey("oenrioefdsfve", SettingsStore.getInstance(context).getStoreStatus() + "");

                if (offer != null) {
                    ArrayList<ProductInfo> packs = offer.getPacks();
                    if (packs != null && !packs.isEmpty()) {
                        // The support line needs the first pack's SkuDetails. Without them it
                        // keeps its layout text, while the pack listing below still runs.
                        if (packs.get(0).getSkuDetails() != null) {
                            TextViewCustom supportTxtView = holder.itemView.findViewById(R.id.supportTxt);
                            // Not subscribed: the support line shows the first pack's price
                            // formatted by AppUtils with a count of 12. Pack types 2 and 4 use the
                            // full price from AppUtils; other types use the SKU's own micros.
                            // Tapping the line posts ActionEvent(7, 1), but only when the context
                            // is MainActivity.
                            if (!offer.isSubscribed()) {
                                int type = offer.getPackType();
                                if (type != 2 && type != 4) {
                                    String currency = packs.get(0).getSkuDetails().getPriceCurrencyCode();
                                    long price = packs.get(0).getSkuDetails().getPriceAmountMicros();
                                    int count = 12;

                                    String text = context.getResources().getString(R.string.store_courses_unlock_support_levels, AppUtils.formatPrice(context, currency, price, count));

                                    supportTxtView.setText(text);
                                } else {
                                    String currency = packs.get(0).getSkuDetails().getPriceCurrencyCode();
                                    long price = AppUtils.getFullPriceMicros(context, packs.get(0).getSkuDetails());
                                    int count = 12;

                                    String text = context.getResources().getString(R.string.store_courses_unlock_support_levels,
                                            AppUtils.formatPrice(context, currency, price, count));
                                    supportTxtView.setText(text);
                                }

                                new ClickBinder(supportTxtView, true).bind(new ClickBinder.ClickCallback() {
                                    @Override
                                    public boolean onClick(View view) {
                                        if (context instanceof MainActivity) {
                                            EventBus.getDefault().post(new ActionEvent(7, 1));
                                        }

                                        return false;
                                    }
                                });
                            } else {
                                // Subscribed: a fixed support message, with no click handler bound
                                // here.
                                supportTxtView.setText(context.getResources().getString(R.string.store_courses_unlock_support_levels_subs));
                            }
                        }


                        // After the loop, optionProduct is null if every pack was purchasable, or
                        // holds the pack that stopped the listing.
                        ProductInfo optionProduct = null;
                        for (int i = 0; i < packs.size(); i++) {
                            optionProduct = packs.get(i);

                            new StringBuilder()
                                    .append(optionProduct.getSku())
                                    .append(" ")
                                    .append(optionProduct.getPaymentStatus());

                            FirebaseCrashlytics.getInstance().setCustomKey("rjkehnireref", optionProduct.getSku() + " " + optionProduct.getPaymentStatus());

                            // A pack is purchasable when its payment status is 0, or 1 with an
                            // expiry at or before now. Each turn adds exactly one view at index i
                            // to the emptied container, so i always equals the child count.
                            // Example: statuses 0, 1 (active), 0 give a large card and a
                            // subscribed card; the third pack is never shown.
                            if (optionProduct.getPaymentStatus() == 0 || (optionProduct.getPaymentStatus() == 1 && optionProduct.getExpiryTime() <= AppUtils.currentTimeMillis())) {
                                final int index = i;
                                // The first pack gets the large card, chosen by pack type: types 2
                                // and 4 each have their own layout, and every other type shares
                                // one. Later packs get the compact card.
                                if (i == 0) {
                                    if (offer.getPackType() == 2) {
                                        view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_4, null, false);
                                    } else if (offer.getPackType() == 4) {
                                        view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_5, null, false);
                                    } else {
                                        view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_1, null, false);
                                    }

                                    holder.getSubsContainer().addView(view, i);

                                    LinearLayout bgView = view.findViewById(R.id.bestseller_bg);
                                    TextViewCustom titleText = view.findViewById(R.id.bestseller_title);
                                    TextViewCustom discountText = view.findViewById(R.id.bestseller_discount);

                                    TextViewCustom monthCountText = view.findViewById(R.id.months_txt);
                                    TextViewCustom monthTitleText = view.findViewById(R.id.months_title_txt);
                                    TextViewCustom priceTotalText = view.findViewById(R.id.price_total_txt);
                                    TextViewCustom priceText = view.findViewById(R.id.price_txt);
                                    TextViewCustom perMonthText = view.findViewById(R.id.per_month_txt);
                                    TextViewCustom subscribeText = view.findViewById(R.id.subscribe_button_txt);
                                    TextViewCustom infoText = view.findViewById(R.id.bottom_info_txt);

                                    LinearLayout clickView = view.findViewById(R.id.purchase_btn);

                                    // The large card's title and discount come from the offer, not
                                    // from the pack.
                                    titleText.setText(offer.getTitle());
                                    discountText.setText(offer.getDiscount());

                                    int months = optionProduct.getMonths();
                                    monthCountText.setText(String.valueOf(months));

                                    if (months > 1) {
                                        monthTitleText.setText(context.getResources().getString(R.string.month_text_plural));
                                    } else {
                                        monthTitleText.setText(context.getResources().getString(R.string.month_text_singular));
                                    }

                                    perMonthText.setText("/" + context.getResources().getString(R.string.month_text_singular));
                                    // Button label: upgrade when the offer is already subscribed,
                                    // free trial for pack type 3, subscribe otherwise.
                                    subscribeText.setText(offer.isSubscribed() ? context.getResources().getString(R.string.store_courses_upgrade_title) : context.getResources().getString(offer.getPackType() == 3 ? R.string.store_courses_free_trial_title : R.string.store_courses_subscribe_title));

                                    // Types 1 and 3 show the SKU's own micros formatted by months,
                                    // plus the SKU's total price string. Types 2 and 4 use the
                                    // AppUtils full-price values. Any other type leaves the price
                                    // fields as inflated.
                                    switch (offer.getPackType()) {
                                        case 1: {
                                            String currency = optionProduct.getSkuDetails().getPriceCurrencyCode();
                                            long price = optionProduct.getSkuDetails().getPriceAmountMicros();
                                            priceText.setText(AppUtils.formatPrice(context, currency, price, months));
                                            bgView.setBackgroundColor(context.getResources().getColor(R.color.store_card_offer_bg_1_color));

                                            priceTotalText.setText(optionProduct.getSkuDetails().getPrice());

                                            break;
                                        }
                                        case 2: {
                                            String currency = optionProduct.getSkuDetails().getPriceCurrencyCode();
                                            long price = AppUtils.getFullPriceMicros(context, optionProduct.getSkuDetails());

                                            new StringBuilder()
                                                    .append(currency)
                                                    .append(" ")
                                                    .append(price)
                                                    .append(" ")
                                                    .append(months);

                                            // Records currency, full-price micros and months as a
                                            // Crashlytics key, e.g. "EUR 59990000 6".
                                            FirebaseCrashlytics.getInstance().setCustomKey("euhruievr", currency + " " + price + " " + months);

                                            priceText.setText(AppUtils.formatPrice(context, currency, price, months));
                                            priceText.setTextColor(context.getResources().getColor(R.color.store_best_seller_top_bg_color));
                                            bgView.setBackgroundColor(context.getResources().getColor(R.color.store_best_seller_top_bg_color));

                                            String bottomText = null;
                                            // One specific six-month SKU formats its bottom-line
                                            // prices with a count of 6; every other type-2 pack
                                            // uses 12. Both strings put the full price before the
                                            // SKU's own price.
                                            if (optionProduct.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off")) {
                                                bottomText = context.getResources().getString(R.string.store_courses_6_months_hot_offer_bottom_info,
                                                        AppUtils.formatPrice(context, packs.get(i).getSkuDetails().getPriceCurrencyCode(), AppUtils.getFullPriceMicros(context, packs.get(i).getSkuDetails()), 6),
                                                        AppUtils.formatPrice(context, packs.get(i).getSkuDetails().getPriceCurrencyCode(), packs.get(i).getSkuDetails().getPriceAmountMicros(), 6));
                                            } else {
                                                bottomText = context.getResources().getString(R.string.store_courses_hot_offer_bottom_info,
                                                        AppUtils.formatPrice(context, packs.get(i).getSkuDetails().getPriceCurrencyCode(), AppUtils.getFullPriceMicros(context, packs.get(i).getSkuDetails()), 12),
                                                        AppUtils.formatPrice(context, packs.get(i).getSkuDetails().getPriceCurrencyCode(), packs.get(i).getSkuDetails().getPriceAmountMicros(), 12));
                                            }

                                            // On this type both the bottom line and the total come
                                            // from AppUtils full-price values.
                                            infoText.setText(bottomText);
                                            priceTotalText.setText(AppUtils.getFullPriceText(context, optionProduct.getSkuDetails()));

                                            break;
                                        }
                                        case 3: {
                                            String currency = optionProduct.getSkuDetails().getPriceCurrencyCode();
                                            long price = optionProduct.getSkuDetails().getPriceAmountMicros();
                                            priceText.setText(AppUtils.formatPrice(context, currency, price, months));
                                            bgView.setBackgroundColor(context.getResources().getColor(R.color.store_card_offer_bg_1_color));

                                            priceTotalText.setText(optionProduct.getSkuDetails().getPrice());

                                            break;
                                        }
                                        // Type 4 shows the full price over months, plus a
                                        // countdown in the card's availability view.
                                        case 4: {
                                            String currency = optionProduct.getSkuDetails().getPriceCurrencyCode();
                                            long price = AppUtils.getFullPriceMicros(context, optionProduct.getSkuDetails());
                                            priceText.setText(AppUtils.formatPrice(context, currency, price, months));

                                            priceTotalText.setText(AppUtils.getFullPriceText(context, optionProduct.getSkuDetails()));

                                            TextViewCustom availableTextView = view.findViewById(R.id.available_txt);

                                            // The countdown runs 24 hours (24 × 60 × 60 × 1000 =
                                            // 86,400,000 ms) from the stored hot-offer time. When
                                            // it ends, the listener is told the hot offer expired.
                                            // Each bind of this card starts a new timer.
                                            long t = AppPreferences.getHotOffer(context);
                                            CountdownTimer countdownTimer = new CountdownTimer(context, availableTextView, t, t + 24 * 60 * 60 * 1000);
                                            countdownTimer.setListener(new CountdownTimer.CountdownListener() {
                                                @Override
                                                public void onFinish() {
                                                    if (listener != null) {
                                                        listener.onHotOfferExpired();
                                                    }
                                                }
                                            });
                                            countdownTimer.start();

                                            break;
                                        }
                                    }

                                    // On click, the pack is looked up again in the offer's list by
                                    // the index captured at bind time and handed to
                                    // handlePackClick.
                                    final StoreOffer o = offer;
                                    new ClickBinder(clickView, true).bind(new ClickBinder.ClickCallback() {
                                        @Override
                                        public boolean onClick(View view) {
                                            if (o.getPacks().size() >= 1) {
                                                handlePackClick(packs, o.getPacks().get(index));
                                            }

                                            return false;
                                        }
                                    });
                                } else {
                                    // Later purchasable packs get the compact card, priced from
                                    // the SKU's own micros whatever the pack type.
                                    view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_2, null, false);
                                    holder.getSubsContainer().addView(view, i);

                                    TextViewCustom monthCountText = view.findViewById(R.id.months_txt);
                                    TextViewCustom monthTitleText = view.findViewById(R.id.months_title_txt);
                                    TextViewCustom priceTotalText = view.findViewById(R.id.price_total_txt);
                                    TextViewCustom priceText = view.findViewById(R.id.price_txt);
                                    TextViewCustom perMonthText = view.findViewById(R.id.per_month_txt);
                                    TextViewCustom subscribeText = view.findViewById(R.id.subscribe_button_txt);
                                    LinearLayout clickView = view.findViewById(R.id.purchase_btn);

                                    int months = optionProduct.getMonths();
                                    monthCountText.setText(String.valueOf(months));

                                    if (months > 1) {
                                        monthTitleText.setText(context.getResources().getString(R.string.month_text_plural));
                                    } else {
                                        monthTitleText.setText(context.getResources().getString(R.string.month_text_singular));
                                    }

                                    priceText.setText(AppUtils.formatPrice(context, optionProduct.getSkuDetails().getPriceCurrencyCode(), optionProduct.getSkuDetails().getPriceAmountMicros(), months));
                                    perMonthText.setText("/" + context.getResources().getString(R.string.month_text_singular));
                                    priceTotalText.setText(optionProduct.getSkuDetails().getPrice());
                                    subscribeText.setText(offer.isSubscribed() ? context.getResources().getString(R.string.store_courses_upgrade_title) : context.getResources().getString(R.string.store_courses_subscribe_title));

                                    final StoreOffer o = offer;
                                    new ClickBinder(clickView, true).bind(new ClickBinder.ClickCallback() {
                                        @Override
                                        public boolean onClick(View view) {
                                            if (o.getPacks().size() >= 1) {
                                                handlePackClick(packs, o.getPacks().get(index));
                                            }

                                            return false;
                                        }
                                    });

                                }

                                // Only a pack that cannot be bought anymore ends the list
                                optionProduct = null;
                            } else if (optionProduct.getPaymentStatus() == 1) {
                                // An active, unexpired pack (status 1) gets the subscribed card
                                // with its renewal date. optionProduct stays set, so the loop
                                // stops after this turn.
                                view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_3, null, false);
                                holder.getSubsContainer().addView(view, i);

                                TextViewCustom monthCountText = view.findViewById(R.id.pack_subscribed_months_txt);
                                TextViewCustom monthTitleText = view.findViewById(R.id.months_title_txt);
                                TextViewCustom nextDateText = view.findViewById(R.id.renewal_date_txt);

                                int months = optionProduct.getMonths();
                                monthCountText.setText(String.valueOf(months));

                                if (months > 1) {
                                    monthTitleText.setText(context.getResources().getString(R.string.month_text_plural));
                                } else {
                                    monthTitleText.setText(context.getResources().getString(R.string.month_text_singular));
                                }

                                // The renewal date is the pack's expiry, formatted as
                                // day.month.year.
                                String dateString = AppUtils.formatDate(optionProduct.getExpiryTime(), "dd.MM.yyyy");
                                nextDateText.setText(dateString);
                            } else {
                                // Any status other than 0 and 1 gets a status card: status 2 its
                                // own layout, every other status a second one. An expiry of 0
                                // leaves the date empty.
                                String nextPayDate = "";
                                if (optionProduct.getExpiryTime() != 0) {
                                    long writeData = optionProduct.getExpiryTime();
                                    nextPayDate =  AppUtils.formatDate(writeData, "dd.MM.yyyy");
                                }

                                view = itemInflater.inflate(optionProduct.getPaymentStatus() == 2 ? R.layout.more_store_item_premium_pack_type_7 : R.layout.more_store_item_premium_pack_type_8, null, false);
                                holder.getSubsContainer().addView(view, i);

                                // Statuses 3 and 4 show the warning container and status 5 hides
                                // it. Some views may be missing from the layout, hence the null
                                // checks.
                                LinearLayout messageContainer = view.findViewById(R.id.messageContainer);

                                TextViewCustom subscribeButtonText = view.findViewById(R.id.subscribe_button_txt);
                                TextViewCustom messageWarningTxt = view.findViewById(R.id.messageWarningTxt);
                                TextViewCustom renewDateTxt = view.findViewById(R.id.renewal_date_txt);
                                LinearLayout goToGooglePlayBtn = view.findViewById(R.id.goToGooglePlayBtn);

                                // Status 2 offers resubscribing; 3 and 4 ask to fix the payment
                                // and show AppUtils' message for that status; 5 is a pause. Other
                                // statuses keep the layout's texts.
                                switch (optionProduct.getPaymentStatus()) {
                                    case 2:
                                        subscribeButtonText.setText(context.getResources().getString(R.string.store_courses_resubscribe_title));

                                        renewDateTxt.setText(nextPayDate);

                                        break;
                                    case 3:
                                    case 4: {
                                        subscribeButtonText.setText(context.getResources().getString(R.string.store_courses_fix_subscribe_title));

                                        if (messageContainer != null) {
                                            messageContainer.setVisibility(View.VISIBLE);
                                        }

                                        if (messageWarningTxt != null) {
                                            messageWarningTxt.setText(AppUtils.getPaymentStatusMessage(context, optionProduct.getPaymentStatus(), null));
                                        }

                                        renewDateTxt.setText(nextPayDate);

                                        break;
                                    }
                                    case 5: {
                                        subscribeButtonText.setText(context.getResources().getString(R.string.store_courses_subscribe_button_resume_text));

                                        if (messageContainer != null) {
                                            messageContainer.setVisibility(View.GONE);
                                        }

                                        // An auto-resume time of 0 picks the "start on" texts and
                                        // shows the expiry date. Any other value picks the "end
                                        // on" texts and shows the auto-resume date.
                                        boolean isPaused = optionProduct.getAutoResumeTime() == 0;

                                        TextView statusText = view.findViewById(R.id.subscribeStatusTxt);
                                        if (statusText != null) {
                                            statusText.setText(context.getResources().getString(isPaused ? R.string.store_courses_subscribe_title_pause_start_on : R.string.store_courses_subscribe_title_pause_end_on));
                                        }

                                        TextView infoText = view.findViewById(R.id.expireOnTxt);
                                        if (infoText != null) {
                                            infoText.setText(context.getResources().getString(isPaused ? R.string.store_courses_subscribe_message_pause_start_on : R.string.store_courses_subscribe_message_pause_end_on));
                                        }

                                        subscribeButtonText.setText(context.getResources().getString(R.string.store_courses_subscribe_button_resume_text));

                                        long writeData = isPaused ? optionProduct.getExpiryTime() : optionProduct.getAutoResumeTime();
                                        String time = AppUtils.formatDate(writeData, "dd.MM.yyyy");

                                        renewDateTxt.setText(time);

                                        break;
                                    }
                                }

                                // The pack, its status and whether it has a token are captured
                                // now, so the click uses values from bind time.
                                final ProductInfo f_optionProduct = optionProduct;
                                final int f_paymentStatus = optionProduct.getPaymentStatus();
                                final boolean hasToken = AppUtils.isNotEmpty(optionProduct.getPurchaseToken());
                                new ClickBinder(goToGooglePlayBtn, true).bind(new ClickBinder.ClickCallback() {
                                    @Override
                                    public boolean onClick(View view) {
                                        // With a purchase token, the store's subscription page
                                        // opens for the SKU. Without one, SKU "3" opens the
                                        // website, status 2 shows the resubscribe dialog, and
                                        // anything else shows the manage dialog.
                                        if (!hasToken) {
                                            if (f_optionProduct.getSku().equalsIgnoreCase(String.valueOf(3))) {
                                                openAppWebsite();
                                            } else {
                                                if (f_paymentStatus == 2) {
                                                    InfoDialog dialog = new InfoDialog();
                                                    dialog.showInfo(context, context.getString(R.string.dialog_store_resubscribe_title), context.getString(R.string.dialog_store_resubscribe_message));
                                                } else {
                                                    showManageDialog();
                                                }
                                            }
                                        } else {
                                            openSubscriptionManage(f_optionProduct.getSku());
                                        }

                                        return false;
                                    }
                                });
                            }

                            if (optionProduct != null) {
                                break;
                            }
                        }

                        // Reached only when the listing stopped on a non-purchasable pack. Whether
                        // its token is null is recorded as a Crashlytics key, and a manage button
                        // is added.
                        if (optionProduct != null) {
                            String purchaseToken = optionProduct.getPurchaseToken();
                            FirebaseCrashlytics.getInstance().setCustomKey("fenrklevrev", purchaseToken == null ? "null..." : "present");

                            optionProduct.getSkuDetails();
                            final String skuId = optionProduct.getSku();

                            // Added at the current child count, so it follows every pack card.
                            view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_6, null, false);
                            holder.getSubsContainer().addView(view, holder.getSubsContainer().getChildCount());

                            LinearLayout btn = view.findViewById(R.id.manageSubBtn);
                            // Checked in order: a token and a SKU open the subscription page; SKU
                            // "3" opens the website; otherwise the manage dialog is shown.
                            new ClickBinder(btn, true).bind(new ClickBinder.ClickCallback() {
                                @Override
                                public boolean onClick(View view) {
                                    if (AppUtils.isNotEmpty(purchaseToken)) {
                                        if (skuId != null) {
                                            openSubscriptionManage(skuId);

                                            return false;
                                        }
                                    }

                                    if (skuId != null) {
                                        if (skuId.equalsIgnoreCase(String.valueOf(3))) {
                                            openAppWebsite();

                                            return false;
                                        }
                                    }

                                    showManageDialog();

                                    return false;
                                }
                            });
                        }
                    } else {
                        // An offer with a null or empty pack list hides the support container and
                        // shows a card whose button opens the website. A null offer skips this
                        // block entirely.
                        LinearLayout pregnancyMessageContainer = holder.itemView.findViewById(R.id.supportCoffeeContainer);
                        if (pregnancyMessageContainer != null) {
                            pregnancyMessageContainer.setVisibility(View.GONE);
                        }

                        view = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_11, null, false);
                        holder.getSubsContainer().addView(view);

                        LinearLayout goToFelBtn = view.findViewById(R.id.subscribeFelBtn);
                        if (goToFelBtn != null) {
                            new ClickBinder(goToFelBtn, true).bind(new ClickBinder.ClickCallback() {
                                @Override
                                public boolean onClick(View view) {
                                    openAppWebsite();

                                    return false;
                                }
                            });
                        }
                    }
                }


                // Only tab switches animate: the pack list starts fully transparent and fades in
                // over 250 ms.
                if (animate) {
                    holder.getSubsContainer().setAlpha(0);
                    holder.getSubsContainer().animate()
                            .alpha(1f)
                            .setDuration(250)
                            .start();
                }

                // Bottom setting: the product card is appended after the packs and the manage
                // button, but before the redeem and legal blocks added next.
                if (layoutHelper.getStoreLifetimePosition(context) == RemoteConfigHelper.StoreLifetimePosition.STORE_LF_BOTTOM) {
                    bindInAppPurchase(holder, product, mode);
                }

                if (storeItem.getAllLanguagesOffer() != null && storeItem.getAllLanguagesOffer().getPacks() != null && !storeItem.getAllLanguagesOffer().getPacks().isEmpty()) {
                    // The redeem entry shows when redeem is enabled, or for EU users without
                    // premium in the current course. Either way, the all-languages offer must have
                    // packs, whatever the current mode.
                    boolean showManage = AppUtils.isRedeemEnabled(context) || (AppUtils.isEuUser(context) && !SettingsStore.getInstance(context).isPremium(languageId));

                    if (showManage) {
                        View promoPackView = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_6, null, false);
                        holder.getSubsContainer().addView(promoPackView, holder.getSubsContainer().getChildCount());

                        TextView manageSubText = promoPackView.findViewById(R.id.manageSubscriptionTxt);
                        // The manage layout is reused with its text swapped for a different string
                        // resource; its button posts ActionEvent(29, 1).
                        manageSubText.setText(context.getResources().getString(R.string.r_p_bt_t));

                        LinearLayout btn = promoPackView.findViewById(R.id.manageSubBtn);
                        new ClickBinder(btn, true).bind(new ClickBinder.ClickCallback() {
                            @Override
                            public boolean onClick(View view) {
                                EventBus.getDefault().post(new ActionEvent(29, 1));

                                return false;
                            }
                        });
                    }
                }

                // Users without premium in the current course get a footer with terms and privacy
                // links. It is the last view this method adds to the container.
                if (!SettingsStore.getInstance(context).isPremium(languageId)) {
                    View footerBlock = itemInflater.inflate(R.layout.more_store_item_premium_pack_type_10, null, false);

                    TextView termsLink = footerBlock.findViewById(R.id.termsTxt);
                    TextView privacyLink = footerBlock.findViewById(R.id.privacyTxt);

                    new ClickBinder(termsLink, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            try {
                                // Opens the terms page in a browser; a missing handler is ignored.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.language-courses.example/terms")));
                            } catch (android.content.ActivityNotFoundException anfe) {

                            }

                            return false;
                        }
                    });

                    new ClickBinder(privacyLink, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            try {
                                // Opens the privacy page the same way.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.language-courses.example/privacy")));
                            } catch (android.content.ActivityNotFoundException anfe) {

                            }

                            return false;
                        }
                    });

                    holder.getSubsContainer().addView(footerBlock, holder.getSubsContainer().getChildCount());
                }
            }
        }
    }

    /**
     * Callbacks out of the store list. The adapter calls them only while a listener is set.
     */
    public interface StoreActions {
        /**
         * Called when the 24-hour countdown on a type-4 first pack finishes.
         */
        void onHotOfferExpired();
        /**
         * Receives the clicked pack from handlePackClick whenever the manage dialog is not shown
         * instead.
         */
        void onPackSelected(ProductInfo product);
        /**
         * Receives the SkuDetails to buy from a product card: the offer's on a discount card, the
         * product's own otherwise.
         */
        void onProductSelected(SkuDetails sku);
        /**
         * Receives the subscription row's adapter position at click time, together with its
         * PurchaseItem.
         */
        void onSubscribeClick(int position, PurchaseItem purchaseItem);
    }
}
