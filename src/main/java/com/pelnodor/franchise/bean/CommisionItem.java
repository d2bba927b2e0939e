/*
 * Monthly commission entry. Its annotations map created_time to createTime, while id, count and
 * month keep their JSON names.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class CommisionItem {
     //月度佣金
    @SerializedName("created_time")
    public String createTime;
    @SerializedName("id")
    public String id;
    @SerializedName("count")
    public String count;
    @SerializedName("month")
    public String month;
}
