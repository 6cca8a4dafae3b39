// Stand-in for the platform's tab listener.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
