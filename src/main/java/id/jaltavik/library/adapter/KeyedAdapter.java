/*
 * Backs an Android list with string keys and values kept in two parallel lists that share indices,
 * so position i pairs keys[i] with values[i]. getView inflates or reuses a row view and records,
 * in two weak maps, which key each view currently shows. An optional ViewBinder then fills the row
 * from key, value and position.
 */
package id.jaltavik.library.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

public class KeyedAdapter extends BaseAdapter {

    /**
     * Kept in step with values: put and remove change both lists at the same index.
     */
    private LinkedList<String> keys = new LinkedList<>();
    private LinkedList<Object> values = new LinkedList<>();
    private LayoutInflater inflater;
    private int layoutId;
    private ViewBinder binder;
    /**
     * Weak keys let discarded row views drop out of the map without explicit cleanup.
     */
    private Map<View, String> viewToKey = Collections.synchronizedMap(new WeakHashMap<View, String>());
    private Map<String, View> keyToView = Collections.synchronizedMap(new WeakHashMap<String, View>());

    public KeyedAdapter(LayoutInflater inflater, int layoutId, ViewBinder binder) {
        this.inflater = inflater;
        this.layoutId = layoutId;
        this.binder = binder;
    }

    public String getKey(int position) {
        return position > -1 && position < getCount() ? keys.get(position) : null;
    }

    /**
     * An existing key keeps its position and only has its value replaced, while a new key is
     * appended at the end; the lookup is linear.
     */
    public void put(String key, Object value) {
        int index = keys.indexOf(key);
        if (index == -1) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(index, value);
        }
    }

    /**
     * Later items shift down one position, and since ids are positions, their ids change too.
     */
    public boolean remove(String key) {
        int index = keys.indexOf(key);
        if (index == -1) {
            return false;
        } else {
            keys.remove(index);
            values.remove(index);
            return true;
        }
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int i) {
        return i > -1 && i < getCount() ? values.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String key = keys.get(i);
        if (view == null) {
            view = inflater.inflate(layoutId, null);
        } else {
            // A recycled view that last showed another key is unlinked from that key, so keyToView
            // stops pointing that key at a row it no longer displays.
            String oldKey = viewToKey.get(view);
            if (oldKey != null && !oldKey.equals(key)) {
                keyToView.put(oldKey, null);
            }
        }
        viewToKey.put(view, key);
        keyToView.put(key, view);
        // Without a binder, the inflated or recycled view is returned unfilled.
        return binder != null ? binder.bind(view, key, values.get(i), i) : view;
    }

    public interface ViewBinder {
        View bind(View view, String key, Object value, int index);
    }
}
