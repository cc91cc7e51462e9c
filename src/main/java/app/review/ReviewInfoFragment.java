/*
 * Shows an HTML info page for a review subtopic in a WebView, fetched from Firebase Storage.
 * onViewCreated starts a Lottie loader, maps the subtopic id to a file name with subtopicKey and
 * asks for the download URL of info/<course id>/review/<name>.html; on success the WebView loads
 * that URL and the loader is hidden. The back button removes the fragment through closeFragment.
 */
package app.review;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;

import app.util.AppUtils;
import app.util.ClickBinder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
public class ReviewInfoFragment extends Fragment {

    /**
     * Read from the "subtopicID" argument; it stays 0 when there are no arguments, which
     * subtopicKey maps to "null".
     */
    private int subtopicId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_info_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context nothing is set up and the layout stays as inflated.
        if (getContext() != null) {
            if (getArguments() != null) {
                subtopicId = getArguments().getInt("subtopicID");
            }

            // The loader plays "pizza_loading.json" until a download URL arrives or both lookups
            // fail.
            LottieAnimationView loader = view.findViewById(R.id.progressLottie);
            loader.setVisibility(View.VISIBLE);
            loader.setAnimation("pizza_loading.json");
            loader.playAnimation();

            RelativeLayout backButton = view.findViewById(R.id.backBtn);
            ClickBinder clickBinder = new ClickBinder(backButton, true);
            clickBinder.bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    closeFragment();
                    return false;
                }
            });

            com.google.firebase.storage.StorageReference rootReference = com.google.firebase.storage.FirebaseStorage.getInstance("gs://your-storage-bucket").getReference();
            // Example: subtopic 5 gives info/<course id>/review/mistakes.html.
            com.google.firebase.storage.StorageReference htmlRef = rootReference.child("info/" + AppUtils.getCurrentCourseId(getContext()) + "/review/" + subtopicKey(subtopicId) + ".html");

            WebView webView = view.findViewById(R.id.dialog_web_view);

            // Setting a client keeps page loads inside this WebView; both overrides call through
            // to the superclass.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    new StringBuilder().append("onPageFinished ").append(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    new StringBuilder().append("onPageStarted web ").append(url);
                }
            });

            // getDownloadUrl resolves asynchronously; on success the page is loaded from the
            // returned URL and the loader is stopped, hidden and faded out.
            htmlRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    webView.loadUrl(uri.toString());

                    loader.cancelAnimation();
                    loader.setVisibility(View.INVISIBLE);
                    loader.animate().alpha(0f).setDuration(350).start();
                }
            });

            // On failure, the same subtopic is tried under folder 16. If that also fails, the loader
            // is stopped and hidden and a message is shown.
            htmlRef.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    new StringBuilder().append("onFailure").append(e.getMessage());

                    // Fall back to the pages in folder 16
                    com.google.firebase.storage.StorageReference val16 = rootReference.child("info/16/review/" + subtopicKey(subtopicId) + ".html");
                    val16.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            webView.loadUrl(uri.toString());

                            loader.cancelAnimation();
                            loader.setVisibility(View.INVISIBLE);
                            loader.animate().alpha(0f).setDuration(350).start();
                        }
                    });

                    val16.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception val16E) {
                            new StringBuilder().append("onFailure 16 ").append(val16E.getMessage());

                            loader.cancelAnimation();
                            loader.setVisibility(View.INVISIBLE);
                            // The fragment may be detached by the time the second lookup fails, so
                            // the toast checks the context again.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }


            });
        }
    }

    /**
     * Maps ids 1 to 8 to the file names used in storage paths; any other id gives the literal
     * string "null".
     */
    private String subtopicKey(int subtopicId) {
        String subtopic;

        switch (subtopicId) {
            case 1:
                subtopic = "alphabet";
                break;
            case 2:
                subtopic = "alphabet_rules";
                break;
            case 3:
                subtopic = "time";
                break;
            case 4:
                subtopic = "learning_now";
                break;
            case 5:
                subtopic = "mistakes";
                break;
            case 6:
                subtopic = "learned";
                break;
            case 7:
                subtopic = "forgotten";
                break;
            case 8:
                subtopic = "articles";
                break;
            default:
                subtopic = "null";
                break;
        }

        return subtopic;
    }

    /**
     * Only removes the fragment through AppUtils; this class has no close listener.
     */
    public void closeFragment() {
        AppUtils.removeFragment(getActivity(), this);
    }
}
