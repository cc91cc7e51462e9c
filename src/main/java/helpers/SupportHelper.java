package helpers;

import android.content.Context;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.request.RequestActivity;

/**
 * Opens the Zendesk support screens: the help centre, one help article, a support request
 * (ticket) and a new bug report.
 */
public class SupportHelper {

    /**
     * Each screen opens from the context handed to its own call.
     */
    public SupportHelper(Context context) {
    }

    public void openSupport(Context context) {
        HelpCenterActivity.builder().show(context);
    }

    /**
     * Opens the conversation of an existing request; ticketId is the request's number in the
     * notification that led here and is only used when no request id came with it.
     */
    public void openTicket(Context context, String requestId, int ticketId) {
        RequestActivity.builder()
                .withRequestId(requestId != null ? requestId : String.valueOf(ticketId))
                .show(context);
    }

    public void openArticle(Context context, long articleId) {
        ViewArticleActivity.builder(articleId).show(context);
    }

    /**
     * A new support request tagged as a bug report, with the app version in its subject.
     */
    public void showBugReport(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        RequestActivity.builder()
                .withRequestSubject("Bug report " + version)
                .withTags("bug_report")
                .show(context);
    }
}
