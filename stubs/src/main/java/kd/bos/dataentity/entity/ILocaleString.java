// Stand-in for the platform's multilingual text: the text of the current language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
