/*
 * Builds the platform ArrayAdapter from a context and list with resource 0, so rows come only from
 * an overriding getView.
 */
package zaldefen.wifitool.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of the fragments' lists; subclasses make each row in getView. A null list means an
 * empty one.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
    public ArrayAdapter(Context context, List<T> objects) {
        super(context, 0, objects == null ? new ArrayList<T>() : objects);
    }
}
