// Stand-in for the host platform: a text in the current language; the stand-in has one.
package kd.bos.dataentity.entity;

public class LocaleString {

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }
}
