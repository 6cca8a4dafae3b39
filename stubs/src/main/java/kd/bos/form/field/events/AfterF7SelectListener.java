// Stand-in for the platform's listener called after records are picked in a base-data selector.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
