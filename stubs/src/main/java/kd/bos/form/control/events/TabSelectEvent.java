// Stand-in for the platform's event of a user switching tabs.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {

    public TabSelectEvent(Object source) {
        super(source);
    }
}
