package z0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/** The web fragment: creates the game's WebView and keeps it in its view holder T. */
public class c_2 extends Fragment {

    public ViewHolder T;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        T = new ViewHolder(webView);
        return webView;
    }

    public static class ViewHolder {
        public final View b;

        ViewHolder(View b) {
            this.b = b;
        }
    }
}
