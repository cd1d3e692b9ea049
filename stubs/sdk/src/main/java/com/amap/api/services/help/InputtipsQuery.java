// Stand-in for the AMap search SDK (a web service; answers are computed from the request): a place-name query.
package com.amap.api.services.help;

public class InputtipsQuery {

    final String keyword;
    final String city;
    private boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public boolean getCityLimit() {
        return cityLimit;
    }

    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }
}
