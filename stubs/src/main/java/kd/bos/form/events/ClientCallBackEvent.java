// Stand-in for the platform's client callback event.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    public ClientCallBackEvent(Object source) {
        super(source);
    }
}
