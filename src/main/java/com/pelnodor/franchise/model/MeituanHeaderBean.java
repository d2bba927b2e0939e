package com.pelnodor.franchise.model;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;
import com.pelnodor.franchise.bean.CityItem;

import java.util.List;

/**
 * A header of the city list (e.g. the hot cities): its own group title and index-bar letter, not
 * sorted by pinyin.
 */
public class MeituanHeaderBean extends BaseIndexPinyinBean {
    private List<CityItem> cityList;
    private final String suspensionTag;

    public MeituanHeaderBean(List<CityItem> cityList, String suspensionTag, String indexBarTag) {
        this.cityList = cityList;
        this.suspensionTag = suspensionTag;
        setBaseIndexTag(indexBarTag);
    }

    public List<CityItem> getCityList() {
        return cityList;
    }

    public void setCityList(List<CityItem> cityList) {
        this.cityList = cityList;
    }

    @Override
    public String getTarget() {
        return null;
    }

    @Override
    public boolean isNeedToPinyin() {
        return false;
    }

    @Override
    public String getSuspensionTag() {
        return suspensionTag;
    }
}
