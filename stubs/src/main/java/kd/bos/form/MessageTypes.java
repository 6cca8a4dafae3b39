// Stand-in for the platform's MessageTypes values.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
