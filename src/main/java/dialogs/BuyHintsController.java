/*
 * Builds and shows the hint-purchase dialogs from a list of store SKU details. The constructor
 * turns each recognised SKU into a HintPackage with a formatted price and two counts from the
 * remote config, and both dialogs read that shared items list. The offer dialog's adapter tracks
 * which row is selected, and its buy button passes that package's SkuDetails to the first
 * registered PurchaseListener. dialogState records which dialog is on screen (1 register prompt, 2
 * short list, 3 full list) and goes back to 1 on close or buy. showDialogForState is the entry
 * point, and offerOnly makes it skip the register prompt.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.progress2.Thresholds;
import app.progress2.Step;
import app.util.AppUtils;
import app.util.ClickBinder;
import compat.DrawableLoader;
import store.model.HintPackage;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import base.BaseActivity;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class BuyHintsController {
    /**
     * Both dialog builders cast this to Activity, and the register button casts it to
     * BaseActivity, so a plain Context throws ClassCastException.
     */
    public final Context context;
    /**
     * Read through getDialogState, so a caller can reopen the same step later with
     * showDialogForState(getDialogState()).
     */
    public int dialogState = 1;
    /**
     * Read by prepareData when the object is built; its order becomes the order of items.
     */
    public ArrayList<SkuDetails> skus;


    /**
     * When true, a request for state 1 is redirected to the short offer list.
     */
    public boolean offerOnly = false;

    /**
     * Holds one entry per recognised SKU in SKU order; the adapter and the buy handler index into
     * it by row position.
     */
    public ArrayList<HintPackage> items;
    /**
     * Null until ensureListeners runs, which is why every reader checks it before use.
     */
    public ListenerHolder listeners;

    /**
     * prepareData runs here so items is filled before any dialog can be shown; a null skus makes
     * the for-each loop throw.
     */
    public BuyHintsController(Context context, ArrayList<SkuDetails> skus, boolean offerOnly)  {
        this.context = context;
        this.skus = skus;
        this.offerOnly = offerOnly;

        prepareData();
    }

    /**
     * Rebuilds items from scratch on each call, reading the remote hint thresholds once and
     * reusing them for every SKU.
     */
    public final void prepareData() {

        RemoteConfigHelper prices = new RemoteConfigHelper();

        Thresholds hints = prices.getHintPrices(context);

        items = new ArrayList<>();

        String priceText;

        // Rows follow the order of skus, not the package number, so the collapsed list shows
        // whichever three recognised SKUs come first.
        for (SkuDetails item : skus) {

            String price = item.getPriceCurrencyCode();

            // The amount is in micros (millionths of the currency unit), so a price of 1.99
            // arrives here as 1990000.
            priceText = AppUtils.formatPrice(context, price, item.getPriceAmountMicros());

            // each known package id takes its pair of counts from the remote config; other ids are skipped
            switch (item.getSku()) {
                case "com.fel.all.gamepackage1":
                    HintPackage pack1 = new HintPackage(item, priceText, hints.minSteps[0], hints.minSteps[1]);
                    items.add(pack1);
                    break;

                case "com.fel.all.gamepackage2":
                    HintPackage pack2 = new HintPackage(item, priceText, hints.smallRange[0], hints.smallRange[1]);
                    items.add(pack2);
                    break;

                case "com.fel.all.gamepackage3":
                    HintPackage pack3 = new HintPackage(item, priceText, hints.mediumRange[0], hints.mediumRange[1]);
                    items.add(pack3);
                    break;

                case "com.fel.all.gamepackage4":
                    HintPackage pack4 = new HintPackage(item, priceText, hints.largeRange[0], hints.largeRange[1]);
                    items.add(pack4);
                    break;

                // The id without a number suffix gets the maxRange counts.
                case "com.fel.all.gamepackage":
                    HintPackage pack5 = new HintPackage(item, priceText, hints.maxRange[0], hints.maxRange[1]);
                    items.add(pack5);
                    break;

            }
        }
    }

    /**
     * Creates the holder lazily; later calls return the same instance.
     */
    public ListenerHolder ensureListeners() {
        if (listeners != null) {
            return listeners;
        }
        listeners = new ListenerHolder();
        return listeners;
    }

    public int getDialogState() {
        return dialogState;
    }

    /**
     * The same listener goes into both slots of the one shared holder.
     */
    public void setListener(PurchaseListener one) {
        ensureListeners().firstListener = one;
        ensureListeners().secondListener = one;
    }

    // 1: register prompt, 2: short offer list, 3: full offer list
    public void showDialogForState(int dialogState1) {

        // With offerOnly set, state 1 becomes state 2, so the register prompt is never shown.
        if (dialogState1 == 1 && offerOnly) {
            dialogState1 = 2;
        }

        // A value outside 1 to 3 matches no case and nothing is shown.
        switch (dialogState1) {

            case 1:
                showRegisterDialog();
                break;

            case 2:
                showOfferDialog(false);
                break;

            case 3:
                showOfferDialog(true);
                break;

        }
    }

    /**
     * Called by the close button and by the back-key cancel listener of both dialogs. Resetting to
     * 1 makes the next showDialogForState(getDialogState()) start from the register prompt. The
     * listener's onClose runs after that reset.
     */
    public final void onHintsClosed() {
        dialogState = 1;
        if (listeners != null && listeners.firstListener != null) {
            listeners.firstListener.onClose();
        }
    }


    public final void showRegisterDialog() {
        // If the Activity is finishing, nothing is shown and dialogState keeps its old value.
        if (((Activity) context).isFinishing()) {
            return;
        }

        dialogState = 1;

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_hint_new_layout_1);
        // Taps outside the dialog do nothing, but the back key cancels it, and that goes through
        // the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show; the dialog is full
            // width and only as tall as its content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View close = dialog.findViewById(R.id.hints_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the OnCancelListener, so onHintsClosed must be called
                // here explicitly.
                dialog.dismiss();
                onHintsClosed();
            }
        });

        TextView registerButton = dialog.findViewById(R.id.register_now);
        TextView buyHintsButton = dialog.findViewById(R.id.buy_hints);
        TextView buyHintsMessage = dialog.findViewById(R.id.buy_hints_message_1);

        RemoteConfigHelper helper = new RemoteConfigHelper();

        int[] newUser = helper.getNewUserHintCounts(context);

        // The first two entries of the remote new-user counts fill the two placeholders of the
        // message.
        buyHintsMessage.setText(context.getResources().getString(R.string.s_b_h_t,
                String.valueOf(newUser[0]),
                String.valueOf(newUser[1])));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onHintsClosed();
            }
        });

        ClickBinder handleRegister = new ClickBinder(registerButton, true);
        handleRegister.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // This path finishes the activity without calling onHintsClosed, so the listener
                // gets no onClose and dialogState stays 1.
                EventBus.getDefault().post(new Step(18));
                ((BaseActivity) context).finish();
                dialog.dismiss();
                return false;
            }
        });

        ClickBinder handleBuyHints = new ClickBinder(buyHintsButton, true);
        handleBuyHints.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // Switches straight to the short offer list without onHintsClosed, so the listener
                // sees no close between the two dialogs.
                dialog.dismiss();
                showOfferDialog(false);
                return false;
            }
        });

        DialogShower shower = new DialogShower();
        shower.show(true,dialog);
    }

    /**
     * fullList true opens state 3 with every row; false opens state 2 with three rows and the
     * other-offers link.
     */
    public final void showOfferDialog(boolean fullList) {
        if (((Activity) context).isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_hint_new_layout_2);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // The adapter is created before the buy handler because the handler reads
        // adapter.selectedIndex when it is clicked.
        final HintsAdapter adapter = new HintsAdapter(context);

        View close = dialog.findViewById(R.id.hint_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onHintsClosed();
            }
        });

        TextView procceed = dialog.findViewById(R.id.hints_buy);

        ClickBinder handleBuy = new ClickBinder(procceed, true);
        handleBuy.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {

                // A purchase counts as leaving the flow: state goes back to 1 and no onClose is
                // sent. selectedIndex starts at 0, so if the user never taps a row, the first
                // package is bought.
                dialogState = 1;
                dialog.dismiss();

                if (listeners != null && listeners.firstListener != null) {
                    listeners.firstListener.onBuy(items.get(adapter.selectedIndex).getDetails());
                }

                return false;
            }
        });

        RecyclerView list = dialog.findViewById(R.id.hintsRecycler);
        list.setLayoutManager(new LinearLayoutManager(context));

        final TextView others = dialog.findViewById(R.id.hints_other_offer);

        if (fullList) {

            // In the full list the other-offers link is hidden, because there is nothing more to
            // reveal.
            dialogState = 3;

            adapter.expandAll();
            others.setVisibility(View.GONE);
        } else {

            dialogState = 2;

            // Expanding happens in place: the same dialog moves to state 3, and the adapter
            // rebinds to show all rows.
            others.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogState = 3;
                    others.setVisibility(View.GONE);

                    adapter.expandAll();
                }
            });
        }

        list.setAdapter(adapter);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The back key lands here, so cancelling the offer dialog also resets the state and
        // notifies the listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onHintsClosed();
            }
        });

        DialogShower shower = new DialogShower();
        shower.show(true,dialog);

    }

    /**
     * The boolean results of both methods are not read by this class.
     */
    public interface PurchaseListener {
        boolean onBuy(SkuDetails priceInfo);
        boolean onClose();
    }

    public static class ListenerHolder {
        public PurchaseListener firstListener;
        public PurchaseListener secondListener;
    }

    /**
     * A non-static inner class, so it reads the controller's items and context directly.
     */
    public class HintsAdapter extends RecyclerView.Adapter<HintViewHolder> {

        public LayoutInflater inflater;
        /**
         * While false, getItemCount reports three rows.
         */
        public boolean expanded = false;
        /**
         * Position of the highlighted row, defaulting to 0; the buy handler uses it to pick the
         * SKU.
         */
        public int selectedIndex = 0;

        public HintsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // the collapsed list shows only the first three packages
        @Override
        public int getItemCount() {
            // Gives 0 for a null or empty list, every item once expanded, and otherwise a fixed 3.
            // For example, five items give 3 collapsed and 5 after expandAll.
            if (items == null || items.size() == 0) {
                return 0;
            } else if (expanded) {
                return items.size();
            }
            return 3;
        }

        @NonNull
        @Override
        public HintViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // and leaves attaching it to the RecyclerView.
            return new HintViewHolder(inflater.inflate(R.layout.hint_new_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HintViewHolder holder, final int position) {

            // Only the row at selectedIndex gets the selected background and the blue check; all
            // other rows are reset, because recycled holders may still carry an old highlight.
            if (position == selectedIndex) {
                holder.rowBackground.setBackground(DrawableLoader.getDrawable(context, R.drawable.backgrount_hints_selected));
                holder.checkView.setImageResource(R.drawable.blue_check);
            } else {
                holder.rowBackground.setBackground(null);
                holder.checkView.setImageResource(R.drawable.check_unselected);
            }

            // The view named subtitleView (easyTxt) shows the hint count, and titleView (smartTxt)
            // shows the easy count.
            holder.subtitleView.setText(String.valueOf(items.get(position).getHintCount()));
            holder.titleView.setText(String.valueOf(items.get(position).getEasyCount()));
            holder.priceView.setText(items.get(position).getPriceText());

            // The divider is hidden on the last visible row. Collapsed with five items, that is
            // position 2; after expanding, it is position 4.
            if (position == getItemCount() - 1) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // The captured position becomes the selection; notifyDataSetChanged rebinds every row
            // so the previous highlight clears.
            holder.rowBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });

        }

        /**
         * Rebinds the whole list so the extra rows appear and the last-row divider moves.
         */
        public void expandAll() {
            expanded = true;
            notifyDataSetChanged();
        }
    }

    public static class HintViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout rowBackground;
        public TextView titleView;
        public TextView priceView;
        public TextView subtitleView;
        public ImageView checkView;
        public View dividerView;

        /**
         * Looks up each child view once per holder so binding does no searching.
         */
        public HintViewHolder(View itemView) {
            super(itemView);

            rowBackground = itemView.findViewById(R.id.hint_backgr);
            titleView = itemView.findViewById(R.id.smartTxt);
            subtitleView = itemView.findViewById(R.id.easyTxt);
            priceView = itemView.findViewById(R.id.hints_priceTxt);
            checkView = itemView.findViewById(R.id.hints_check);
            dividerView = itemView.findViewById(R.id.hint_line);
        }
    }
}
