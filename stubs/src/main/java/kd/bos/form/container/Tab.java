// Stand-in for the platform's tab container; selecting from code tells no listener.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** User action: switch to a tab. */
    public void switchTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this);
        tabSelectListeners.forEach(l -> l.tabSelected(e));
    }
}
