package com.pelnodor.franchise.model;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;
import com.pelnodor.franchise.bean.CityItem;

/**
 * A row of the city list, sorted and grouped by the pinyin of the city name.
 */
public class MeiTuanBean extends BaseIndexPinyinBean {
    private CityItem city;

    public CityItem getCity() {
        return city;
    }

    public void setCity(CityItem city) {
        this.city = city;
    }

    @Override
    public String getTarget() {
        return city.city;
    }
}
