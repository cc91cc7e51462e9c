/*
 * Builds a two-button message dialog with an optional title, question line and image. It keeps
 * every value it was shown with in public fields so the same content can be rebuilt later. Each
 * show variant funnels into showFull, which stores the content, picks a portrait or landscape
 * layout and fills the views. It then wires both buttons and the cancel action to the optional
 * ButtonListeners. recreateDialog and the reset action replace the Dialog and replay the stored
 * content through showByType.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class MessageDialog
{
    /**
     * Dialog Types
     */

    public int type = -1;

    /**
     * Dialog View
     */

    public Dialog dialog;

    /**
     * Activity
     */

    public Context context;

    /**
     * Button Listeners
     */

    public ButtonListeners callbacks;

    /**
     * Dialog data
     */

    public String title = "";
    /**
     * These are only written by showFull and are the content that showByType replays.
     */
    public String message = "";
    public String question = "";
    public String leftText = "";
    public String rightText = "";
    public boolean cancelOnLeft = true;

    /**
     * Image data
     */

    public int imageRes = -1;

    /**
     * Constructor
     */

    public MessageDialog(Context _context)
    {
        dialog = new Dialog(_context);
        context = _context;
    }

    /**
     * The returned listener closes any visible dialog and then builds a fresh Dialog before
     * replaying. A fresh one is needed because showFull calls requestWindowFeature, which must
     * come before setContentView on a Dialog. The cast requires context to be an Activity.
     */
    public DismissListener createResetAction()
    {
        return new DismissListener()
        {
            @Override
            public void onDismiss()
            {
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                if (!((Activity) context).isFinishing())
                {
                    dialog = new Dialog(context);
                    showByType();
                }
            }
        };
    }

    /**
     * Creates the holder lazily and keeps it, so repeated calls return the same instance and
     * listeners set earlier survive.
     */
    public ButtonListeners ensureCallbacks()
    {
        if(callbacks != null)
            return callbacks;

        callbacks = new ButtonListeners();

        return callbacks;
    }

    /**
     * Does nothing if no context was given. Otherwise it swaps in a new Dialog for the same reason
     * as the reset action.
     */
    public void recreateDialog()
    {
        if(dialog != null && context != null)
        {
            dialog.dismiss();
            dialog = new Dialog(context);
            showByType();
        }
    }

    /**
     * The same object serves both buttons. The left button and a left-side cancel call its
     * onLeftClick, and the right side calls its onRightClick.
     */
    public void setListeners(ButtonListener buttonListener)
    {
        ensureCallbacks().leftListener = buttonListener;
        ensureCallbacks().rightListener = buttonListener;
    }

    /**
     * Shows the dialog again with the last stored content
     */
    public final void showByType()
    {
        switch (type)
        {
            case 1:
                showSimple(title, message, leftText, rightText, cancelOnLeft);
                break;
            case 2:
                showWithImage(title, message, leftText, rightText, cancelOnLeft, imageRes);
                break;
            case 3:
                showWithQuestion(title, message, question, leftText, rightText, cancelOnLeft);
                break;
            case 4:
                showFull(title, message, question, leftText, rightText, cancelOnLeft, imageRes);
                break;
        }
    }

    public void showSimple(String title, String message, String leftText, String rightText, boolean cancelOnLeft)
    {
        type = 1;
        showWithQuestion(title, message, null, leftText, rightText, cancelOnLeft);
    }

    public void showWithImage(String title, String message, String leftText, String rightText, boolean cancelOnLeft, int imageRes)
    {
        type = 2;
        showFull(title, message, null, leftText, rightText, cancelOnLeft, imageRes);
    }

    public void showWithQuestion(String title, String message, String question, String leftText, String rightText, boolean cancelOnLeft)
    {
        type = 3;
        showFull(title, message, question, leftText, rightText, cancelOnLeft, -1);
    }

    public void showFull(final String title, final String message, final String question, final String leftText, final String rightText, final boolean cancelOnLeft, final int imageRes)
    {
        // The content is saved before the Activity check, so it is stored even when nothing is
        // shown and can be replayed later.
        type = 4;

        this.title = title;
        this.message = message;
        this.question = question;
        this.leftText = leftText;
        this.rightText = rightText;
        this.cancelOnLeft = cancelOnLeft;
        this.imageRes = imageRes;

        // Unlike the reset action, this checks instanceof first, so a non-Activity context just
        // skips showing.
        if (context instanceof Activity && !((Activity) context).isFinishing())
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int layoutID;
            // The landscape layout is used only when AppUtils.getScreenOrientation returns 2 and
            // an image is set. With imageRes -1, every orientation gets dialog_layout.
            if (AppUtils.getScreenOrientation(context) == 2 && imageRes != -1)
                layoutID = R.layout.dialog_layout_land;
            else
                layoutID = R.layout.dialog_layout;

            dialog.setContentView(layoutID);
            // Outside touches are ignored, but back still cancels and so reaches the cancel
            // listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // The priority state is cleared before any listener runs, and only on cancel,
                    // not on the button clicks below.
                    AppPreferences.setDialogPriorityState(context, false);

                    // Cancelling acts like the left or the right button
                    if (cancelOnLeft)
                    {
                        if (callbacks != null && callbacks.leftListener != null)
                        {
                            callbacks.leftListener.onLeftClick();
                        }
                    }
                    else
                    {
                        if(callbacks != null && callbacks.rightListener != null)
                        {
                            callbacks.rightListener.onRightClick();
                        }
                    }
                }
            });

            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // The image view is only looked up and made visible when an image is set, so it is
            // left untouched otherwise.
            if (imageRes != -1)
            {
                ImageView image = dialog.findViewById(R.id.dialog_layout_image);
                image.setImageResource(imageRes);
                image.setVisibility(View.VISIBLE);
            }

            TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);
            TextViewCustom messageTxt = dialog.findViewById(R.id.message_txt);
            TextViewCustom questionTxt = dialog.findViewById(R.id.question_txt);

            LinearLayout leftBtn = dialog.findViewById(R.id.left_btn);
            TextViewCustom leftTxt = dialog.findViewById(R.id.leftTxt);

            LinearLayout rightBtn = dialog.findViewById(R.id.right_btn);
            TextViewCustom rightTxt = dialog.findViewById(R.id.okBtn_txt);

            // A null or empty title hides the title view rather than showing blank text.
            if (title != null && !title.isEmpty())
                titleTxt.setText(title);
            else
                titleTxt.setVisibility(View.GONE);

            // The message goes through setTextHtml with no null check, unlike the other texts.
            messageTxt.setTextHtml(message);

            // A null question leaves the question view as the layout defines it. showSimple and
            // showWithImage pass null here.
            if (question != null)
            {
                questionTxt.setVisibility(View.VISIBLE);
                questionTxt.setText(question);
            }

            // Null button texts keep whatever text the layout already holds.
            if (leftText != null)
                leftTxt.setText(leftText);
            if (rightText != null)
                rightTxt.setText(rightText);

            // Each button first passes false and the dialog to DialogVisibility.show, then calls
            // its listener. The listener's boolean result is ignored.
            new ClickBinder(leftBtn, true).bind(new ClickBinder.ClickCallback()
            {
                @Override
                public boolean onClick(View v)
                {
                    new DialogVisibility().show(false, dialog);
                    if (callbacks != null && callbacks.leftListener != null)
                    {
                        callbacks.leftListener.onLeftClick();
                    }
                    return false;
                }
            });

            new ClickBinder(rightBtn, true).bind(new ClickBinder.ClickCallback()
            {
                @Override
                public boolean onClick(View v)
                {
                    new DialogVisibility().show(false, dialog);
                    if (callbacks != null && callbacks.rightListener != null)
                    {
                        callbacks.rightListener.onRightClick();
                    }
                    return false;
                }
            });

            new DialogVisibility().show(true, dialog);
        }
    }

    /**
     * Either field may stay null, and every caller checks both the holder and the field before
     * use.
     */
    public static class ButtonListeners
    {
        public ButtonListener leftListener;
        public ButtonListener rightListener;

        public ButtonListeners()
        {

        }
    }

    /**
     * Both methods sit on one interface, so a single implementation can serve both buttons through
     * setListeners.
     */
    public interface ButtonListener
    {
        boolean onLeftClick();
        boolean onRightClick();
    }
}
