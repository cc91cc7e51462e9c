/*
 * Shows a transparent, untitled loading dialog that plays a Lottie animation, after an optional
 * delay. The dialog is built inside a Runnable posted to a Handler, so it can be withdrawn before
 * it ever appears. show calls dismiss first, so each instance keeps at most one pending task or
 * visible dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;

public class LoadingDialog
{
    /**
     * Async for dialog show
     */

    public Handler handler;
    public Runnable showTask;

    /**
     * Dialog
     */

    public Dialog dialog;


    /**
     * Removing the callback matters when dismiss runs inside the delay. For example, show(ctx,
     * 500) followed by dismiss at 200 ms leaves no dialog, because the Dialog is only created when
     * the task runs.
     */
    public void dismiss()
    {
        if(handler != null && showTask != null)
        {
            handler.removeCallbacks(showTask);
        }

        handler = null;
        showTask = null;

        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void show(final Context context)
    {
        show(context, 0);
    }

    public void show(final Context context, long delay)
    {
        dismiss();

        // The no-argument Handler binds to the calling thread's Looper, so show must be called on
        // a thread that has one.
        handler = new Handler();
        showTask = new Runnable()
        {
            @Override
            public void run()
            {
                // context must be an Activity because of this cast, and a finishing Activity gets
                // no dialog at all.
                if (!((Activity) context).isFinishing())
                {
                    dialog = new Dialog(context);
                    if (dialog.getWindow() != null)
                    {
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.progress_dialog);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setCancelable(true);

                        LottieAnimationView lottieAnimation = (LottieAnimationView) dialog.findViewById(R.id.loadingLottie);

                        if(lottieAnimation != null)
                        {
                            lottieAnimation.setAnimation("pizza_loading.json");
                            lottieAnimation.playAnimation();
                        }

                        dialog.show();
                    }
                }
            }
        };

        handler.postDelayed(showTask, delay);
    }

}
