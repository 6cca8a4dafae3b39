// Stand-in for the platform's toolbar item listener.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent e) {
    }
}
