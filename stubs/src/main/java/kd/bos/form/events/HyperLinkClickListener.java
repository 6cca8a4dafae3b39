// Stand-in for the platform's grid hyperlink listener.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
