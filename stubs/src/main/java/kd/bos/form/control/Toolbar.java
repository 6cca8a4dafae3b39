// Stand-in for the platform's toolbar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    /**
     * The stub only keeps the listeners, and no method here fires them, unlike the platform's
     * toolbar, which calls them when a user clicks an item.
     */
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }
}
