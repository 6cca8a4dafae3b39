// Stand-in for the platform's label.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {

    private String text;

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    /**
     * The stub only stores the text, unlike the platform's label, which sends it to the client for
     * display.
     */
    public void setText(String text) {
        this.text = text;
    }
}
