/*
 * Integral product detail: integral cost, media, share text, and a list of spec entries in the
 * non-static inner SizeItem. is_clt is an int, while integral and the counts are strings.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IntegralGoodDetail {
   public String id;
   public String name;
   public String sub_name;
   public String cover;
   public String integral;
   public int is_clt;
   public String images;
   public String detail_url;
   public String detail;
   public String video;
   /**
    * new is reserved in Java, so the annotation maps that key to isnew.
    */
   @SerializedName("new")
   public String isnew;
   public String hot;
   public String eval_count;
   public List<SizeItem> item;
   public String share_url; //分享链接
   public String share_desc; //分享内容

   /**
    * A separate type from GoodDetail.SizeItem, with a single price field and no vip pricing.
    */
   public class SizeItem{
      public String id;
      public String spec;
      public String icon;
      public String price;
      public String stock;
      public String sale_price;
      public String sale_number;


   }
}
