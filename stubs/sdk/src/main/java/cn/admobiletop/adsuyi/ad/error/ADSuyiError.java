// Stand-in for the ADSuyi ads SDK (not served by any registry): why no ad was served.
package cn.admobiletop.adsuyi.ad.error;

public class ADSuyiError {

    private final int code;
    private final String error;

    public ADSuyiError(int code, String error) {
        this.code = code;
        this.error = error;
    }

    @Override
    public String toString() {
        return "ADSuyiError{code=" + code + ", error=" + error + "}";
    }
}
