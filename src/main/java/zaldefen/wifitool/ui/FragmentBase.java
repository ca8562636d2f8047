/*
 * Makes its whole view one plain ListView in onCreateView and keeps it in mListView, so subclasses
 * can set its adapter and listeners only once that view exists.
 */
package zaldefen.wifitool.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A fragment that shows a list, mListView, which subclasses fill.
 */
public class FragmentBase extends Fragment {
    protected ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        return mListView;
    }
}
