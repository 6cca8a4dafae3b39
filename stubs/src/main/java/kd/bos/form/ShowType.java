// Stand-in for the platform's ShowType values.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
