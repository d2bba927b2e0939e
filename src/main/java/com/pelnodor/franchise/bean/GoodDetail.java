/*
 * Full product detail as Gson builds it: prices, specs, reviews, media, share text, integral
 * payment rules, purchase state and supplier, with an inner class for each sub-object. The inner
 * classes are non-static, so each one built by hand needs an enclosing GoodDetail. Most money
 * values arrive as strings, while got_yang, is_clt, integral, integral_rate and sample_times are
 * ints.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GoodDetail {
    public String id;
    public String name;
    public String sub_name;
    public String cover;
    public int got_yang;
    public String sale_price;   //市场价
    public String vip_price;    //会员价
    public String postage;
    public VipInfo vip_info;
    public List<SizeItem> item;
    public List<CommentItem> eval_list;//商品评论
    public String eval_count;
    public String detail_url;
    public Give give;
    public String detail;
    public String images;   //轮播图片
    public String video;    //视频
    public String share_url; //分享链接
    public String share_desc; //分享内容
    public String wechat_share_text; //微信分享内容
    public String wechat_share_pic; //微信分享图片
    public String is_integral; //"是否允许积分支付"为0或1
    public int integral;       //抵扣积分
    public int integral_rate;   //最大抵扣比率（%）
    public String integral_text; //返利数量
    public PurchaseInfo purchase_info; //购买信息
    public int sample_times; //采样次数
    public int is_clt; //是否收藏1为收藏 0为取消收藏
    public String is_experience; //是否免费试用（0为不试用，1为试用）
    public UserFinance role_info;
    /**
     * new is a Java keyword and cannot be a field name, so the annotation maps the JSON key new
     * onto isnew.
     */
    @SerializedName("new")
    public String isnew;//1新增商品
    public supplierInfo supplier_info;  //供应商信息
    public Limit limit;
    public String activity_detail_icon;
    public String hot;
    public List<Advertise> advertisement;

    public class supplierInfo{
        public String image;
        public String name;
        public String id;
    }

    public class Give{
        public GiveActivity activity;
        public GiveProduct product;

        public class GiveProduct{
            public String cover;
            public String spec;
            public String name;
        }
        public class GiveActivity{
            public String title;
        }
    }

    /**
     * Carries only an end time and is reached through SizeItem.seckill.
     */
    public class SecKill{
        public String end_time;
    }

    /**
     * Same shape as CartItem.Limit but a separate type, so one cannot be assigned to the other
     * without copying the fields.
     */
    public class Limit{
        public int buy_count;
        public int min_number;
        public int max_number;
        public String content;

    }

    public class History{
        public String nickname;
    }

    /**
     * Price entry for one spec. Prices, stock and rates are all strings, and history holds a list
     * of History nicknames.
     */
    public class SizeItem{
        public String id;
        public String icon;
        public String spec;
        public String original_price;   //吊牌价
        public String sale_price;   //市场价
        public String vip_price;
        public String avg_vip_price;
        public String avg_old_vip_price;
        public List<History> history;
        public SecKill seckill;
        public String old_vip_price;
        public String sale_number;
        public String stock;
        public String is_integral;
        public String integral;
        public String unit;
        public String base_rate;
        public String base_unit;
    }

    /**
     * Ad entry from the advertisement list. Here link keeps its JSON name, whereas
     * AdvertiseDetialItem renames it to url.
     */
    public class Advertise{
        public String type;
        public String image;
        public String link;

    }
    public class VipInfo {
        public String growth;
        public String medal;
        public String name;
        public String id;
        public String type;//1为升级用户，2为续费用户
        public String remark;
        public String discount;//会员折扣
    }

    public class PurchaseInfo{
        public int state;//1为可购买，2为取货
        public String url;//购买跳转链接
        public String text;//按钮显示文字


    }
}
