/*
 * Shows one after-sales service order and lets the user cancel it or submit and edit its shipping
 * details. The order id comes from the launching intent, and loadDetail fetches the record into
 * mDetail. Network callbacks never touch views themselves: they post numbered messages to
 * MyHandler, which runs the matching UI method on the looper the handler was created on.
 * Cancelling and submitting shipping details both end by calling loadDetail again, so refreshUi
 * rebuilds every section from fresh server data. mDetail is the shared state: the load callback
 * writes it, and refreshUi and the edit dialog read it.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.ImageAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.ServiceOrderDetail
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.NumberUtil
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_service_detail.*
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import android.content.DialogInterface

class ServiceDetailActivity : SuperBaseActivity() {
    private val TAG = ServiceDetailActivity::class.java.simpleName
    /**
     * Set in onCreate. Every network callback sends its outcome through this handler and checks it
     * for null first, so a result that arrives while it is null is dropped.
     */
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * The service order id taken from the "id" intent extra. Both parameter builders dereference
     * it with !!, so it must be non-null before any request is built.
     */
    private var mId: String? = null

    /**
     * The payload of the last successful detail load. It stays null until the first load succeeds,
     * and refreshUi does nothing while it is null.
     */
    private var mDetail: ServiceOrderDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_detail)

        mId = intent.getStringExtra("id")
        // The HTTP helper and the handler must exist before loadDetail runs. Otherwise loadDetail
        // does nothing, or its callback has nowhere to post the result.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        loadDetail()
    }

    /**
     * Holds the activity through a weak reference, so a queued message does not keep a destroyed
     * activity in memory. A message that arrives after the activity has been collected is ignored.
     */
    private class MyHandler(activity: ServiceDetailActivity) : Handler() {
        internal var mActivity: WeakReference<ServiceDetailActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity!!.get() == null) return
            // Message codes: 1 closes with RESULT_OK, 2 shows a toast, 3 redraws from mDetail, 4
            // shows the error view, 5 follows a cancel and 6 follows an express update. For codes
            // 2 and 4, obj is cast to String.
            when (msg.what) {
                1 -> mActivity!!.get()!!.uploadSuccess()
                2 -> mActivity!!.get()!!.showErrorMsg(msg.obj as String)
                3 -> mActivity!!.get()!!.refreshUi()
                4 -> mActivity!!.get()!!.loadFail(msg.obj as String)
                5 -> mActivity!!.get()!!.cancelSuccess()
                6 -> mActivity!!.get()!!.refreshExpress()
            }
        }
    }

    /**
     * Posts user_id and id to the detail endpoint. A response with error code 0 stores its data
     * and sends message 3. A server error code, or a body the parser cannot read, sends message 4
     * with a text for loadFail.
     */
    private fun loadDetail() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getDetailParams(), "https://mall.example/index.php/Api/FranchiseOrder/get_service_detail", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                    message?.what = 4
                    message?.obj = errorStr
                    if (mHandler != null) {
                        mHandler!!.sendMessage(message)
                    }
                }

                override fun onResponse(responseStr: String?) {
                    // The TypeToken carries the generic type Result<ServiceOrderDetail> to the
                    // parser. A null result is treated as an unknown error below.
                    val tmp = JsonParser.jsonToList<Result<ServiceOrderDetail>>(responseStr, object : TypeToken<Result<ServiceOrderDetail>>() {}.type)
                    if (tmp != null) {
                        if (tmp.errorCode == 0) {
                            // mDetail is assigned before message 3 is sent, so refreshUi reads the
                            // new data.
                            mDetail = tmp.data
                            mHandler?.sendEmptyMessage(3)
                        } else {
                            val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                            message?.what = 4
                            message?.obj = tmp.errorMessage
                            if (mHandler != null) {
                                mHandler!!.sendMessage(message)
                            }
                        }
                    } else {
                        val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                        message?.what = 4
                        // This unknown_error text does not start with the UnknownHostException
                        // prefix, so loadFail shows the timeout text and image for it.
                        message?.obj = resources.getString(R.string.unknown_error)
                        if (mHandler != null) {
                            mHandler!!.sendMessage(message)
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the request body from the logged-in user's id and the order id. The user id falls
     * back to an empty string when there is no login info or its id is null.
     */
    private fun getDetailParams(): Map<String, String> {
        val map = HashMap<String, String>()
        var userId = ""
        if (mApplication != null && mApplication!!.getLoginInfo() != null) {
            userId = mApplication!!.getLoginInfo()!!.id ?: ""
        }
        map.put("user_id", userId)
        map.put("id", mId!!)
        return map
    }

    /**
     * Chooses the error view content by the prefix of the text. For example,
     * "java.net.UnknownHostException: ..." gets the no-network image. Any other text, including a
     * server's error message, gets the timeout image.
     */
    private fun loadFail(errorStr:String) {
        if(errorStr.startsWith("java.net.UnknownHostException")) {
            act_error_view.setErrorText(resources.getString(R.string.load_error_unknown_host))
            act_error_view.setErrorImg(R.drawable.icon_nonet)
        }else {
            act_error_view.setErrorText(resources.getString(R.string.load_error_timeout))
            act_error_view.setErrorImg(R.drawable.icon_outime)
        }
        act_error_view.visibility = View.VISIBLE
    }

    /**
     * Redraws the whole screen from mDetail. The numeric state picks which progress markers are
     * lit, whether cancelling is offered, how the shipping fields behave and whether the result
     * section is shown.
     */
    private fun refreshUi() {
        if(mDetail != null) {
            tv_state_name.text = mDetail!!.data?.state_name
            // The state string is parsed with toInt. A missing state counts as 0.
            var step = 0
            if(mDetail!!.data?.state != null) {
                step = mDetail!!.data!!.state!!.toInt()
            }
            // State 5 hides the progress bar. Otherwise the markers light up cumulatively. For
            // example, state 2 lights markers one to three and leaves four and five grey.
            if (step == 5) {
                view_step1.visibility = View.GONE
                view_step2.visibility = View.GONE
            } else {
                view_step1.visibility = View.VISIBLE
                view_step2.visibility = View.VISIBLE
                if (step >= 0) {
                    img_step1.setImageResource(R.drawable.icon_done)
                    tv_step1.setTextColor(Color.parseColor("#ffffff"))
                    line_step1.setBackgroundColor(Color.parseColor("#ffffff"))
                } else {
                    img_step1.setImageResource(R.drawable.icon_no_done)
                    tv_step1.setTextColor(Color.parseColor("#dadada"))
                    line_step1.setBackgroundColor(Color.parseColor("#dadada"))
                }
                if (step >= 1) {
                    img_step2.setImageResource(R.drawable.icon_done)
                    tv_step2.setTextColor(Color.parseColor("#ffffff"))
                    line_step2.setBackgroundColor(Color.parseColor("#ffffff"))
                } else {
                    img_step2.setImageResource(R.drawable.icon_no_done)
                    tv_step2.setTextColor(Color.parseColor("#dadada"))
                    line_step2.setBackgroundColor(Color.parseColor("#dadada"))
                }
                if (step >= 2) {
                    img_step3.setImageResource(R.drawable.icon_done)
                    tv_step3.setTextColor(Color.parseColor("#ffffff"))
                    line_step3.setBackgroundColor(Color.parseColor("#ffffff"))
                } else {
                    img_step3.setImageResource(R.drawable.icon_no_done)
                    tv_step3.setTextColor(Color.parseColor("#dadada"))
                    line_step3.setBackgroundColor(Color.parseColor("#dadada"))
                }
                if (step >= 3) {
                    img_step4.setImageResource(R.drawable.icon_done)
                    tv_step4.setTextColor(Color.parseColor("#ffffff"))
                    line_step4.setBackgroundColor(Color.parseColor("#ffffff"))
                } else {
                    img_step4.setImageResource(R.drawable.icon_no_done)
                    tv_step4.setTextColor(Color.parseColor("#dadada"))
                    line_step4.setBackgroundColor(Color.parseColor("#dadada"))
                }
                // This uses equality rather than >=, so inside this branch only state 4 lights the
                // last marker.
                if (step == 4) {
                    img_step5.setImageResource(R.drawable.icon_done)
                    tv_step5.setTextColor(Color.parseColor("#ffffff"))
                } else {
                    img_step5.setImageResource(R.drawable.icon_no_done)
                    tv_step5.setTextColor(Color.parseColor("#dadada"))
                }
            }

            //商品
            Glide.with(this).load(mDetail!!.good?.cover).into(img_good)
            tv_good_name.text = mDetail!!.good?.good_name
            tv_spec.text = mDetail!!.good?.good_spec_name
            // The unit price is formatted through NumberUtil.numberDeal2, and the requested
            // quantity comes from the order data.
            tv_number.text = "单价: ¥${NumberUtil.numberDeal2(mDetail!!.good?.final_price)} 申请数量: ${mDetail!!.data?.good_number}"

            //详情
            tv_request_date.text = mDetail!!.data?.create_time
            // Type "1" shows the exchange label. Any other value, including null, shows the return
            // label.
            tv_type_name.text = if (mDetail!!.data?.type == "1") "换货" else "退货"
            tv_reason.text = mDetail!!.data?.cause
            tv_reason_desc.text = mDetail!!.data?.desc
            // The image grid appears only when the list has entries. It is laid out in three
            // columns, and tapping an image opens the photo pager at that position.
            if (mDetail!!.data?.images.isNullOrEmpty()) {
                view_image.visibility = View.GONE
            } else {
                view_image.visibility = View.VISIBLE
                rv_img.layoutManager = GridLayoutManager(this, 3)
                // The adapter and the photo pager share this single copied list, so a position
                // from the grid indexes the same image in the pager.
                val imgDatas: MutableList<String> = mutableListOf()
                if (mDetail?.data?.images != null) {
                    imgDatas.addAll(mDetail!!.data!!.images!!)
                }
                val adapter = ImageAdapter(imgDatas)
                rv_img.adapter = adapter
                adapter.setOnItemClickListener({ adapter, view, position ->
                    CommonUtil.showPhotoViewPager(this, position, imgDatas)
                })
            }
            tv_check_date.text = mDetail!!.data?.check_time
            tv_check_result.text = mDetail!!.data?.check_result
            // Cancelling is offered only before state 3, which includes state 0.
            if (step < 3) {
                tv_cancel.visibility = View.VISIBLE
            } else {
                tv_cancel.visibility = View.GONE
            }
            // The listener is set again on every redraw. Tapping cancel first asks for
            // confirmation, and only the positive button calls cancelOrder.
            tv_cancel.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            AlertDialog.Builder(this@ServiceDetailActivity)
                                    .setTitle("确定")
                                    .setMessage("确定取消订单?")
                                    .setPositiveButton("确定",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                                    cancelOrder()
                                                }
                                            }).show()
                        }
                    })
            // The shipping section is hidden at states 0 and 5. At state 1 it shows editable
            // fields and a submit button, at state 2 it shows read-only values with edit icons,
            // and at states 3 and 4 it shows read-only values only.
            if (step == 0 || step == 5) {
                view_company_name.visibility = View.GONE
                view_express_no.visibility = View.GONE
            } else {
                view_company_name.visibility = View.VISIBLE
                view_express_no.visibility = View.VISIBLE
                // Every shipping widget is hidden first, because this method runs again after each
                // submit. Without the reset, widgets shown for an earlier state would stay
                // visible.
                etv_company_name.visibility = View.GONE
                tv_company_name.visibility = View.GONE
                img_edit_company.visibility = View.GONE
                etv_express_no.visibility = View.GONE
                tv_express_no.visibility = View.GONE
                img_edit_express_no.visibility = View.GONE
                tv_confirm_express_info.visibility = View.GONE
                if (step == 1) {
                    etv_company_name.visibility = View.VISIBLE
                    etv_express_no.visibility = View.VISIBLE
                    tv_confirm_express_info.visibility = View.VISIBLE
                    tv_confirm_express_info.setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val company = etv_company_name.text.toString()
                                    val no = etv_express_no.text.toString()
                                    // Both the company and the tracking number must be non-empty
                                    // before the first submission, which is sent as type 1.
                                    if(company.isEmpty()) {
                                        showToast("请填写物流公司")
                                        return
                                    }

                                    if(no.isEmpty()) {
                                        showToast("请填写物流单号")
                                        return
                                    }

                                    setServiceExpress(1, company, no)
                                }
                            })
                } else if (step == 2) {
                    tv_company_name.visibility = View.VISIBLE
                    tv_company_name.text = mDetail!!.data?.express_name
                    tv_express_no.visibility = View.VISIBLE
                    tv_express_no.text = mDetail!!.data?.express_no
                    img_edit_company.visibility = View.VISIBLE
                    img_edit_express_no.visibility = View.VISIBLE
                    img_edit_company.setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // Argument 1 edits the courier company and argument 2 edits
                                    // the tracking number.
                                    showConfirmDialog(1)
                                }
                            }
                    )
                    img_edit_express_no.setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    showConfirmDialog(2)
                                }
                            }
                    )
                } else {
                    tv_company_name.visibility = View.VISIBLE
                    tv_company_name.text = mDetail!!.data?.express_name
                    tv_express_no.visibility = View.VISIBLE
                    tv_express_no.text = mDetail!!.data?.express_no
                }
            }

            //售后处理结果
            if(step == 4) {
                view_bottom.visibility  = View.VISIBLE
                if(mDetail!!.data?.type == "0") {
                    view_change.visibility = View.GONE
                    if(mDetail!!.good?.is_integral == "1") {
                        view_integral.visibility = View.VISIBLE
                        view_refund.visibility = View.GONE
                        tv_refund_interal.text = mDetail!!.action?.integral
                        tv_integral_refund_time.text = mDetail!!.action?.create_time
                    }else {
                        view_integral.visibility = View.GONE
                        view_refund.visibility = View.VISIBLE
                        tv_refund_sn.text = mDetail!!.action?.refund_sn
                        tv_refund_amount.text = "¥${mDetail!!.action?.amount}"
                        tv_refund_type.text = mDetail!!.action?.pay_name
                        tv_refund_time.text = mDetail!!.action?.create_time
                    }
                }else {
                    view_refund.visibility = View.GONE
                    view_integral.visibility = View.GONE
                    view_change.visibility = View.VISIBLE
                    tv_change_sn.text = mDetail!!.action?.order_sn
                    tv_change_time.text = mDetail!!.action?.shipping_time?: "待发货"
                }
            }else {
                view_bottom.visibility  = View.GONE
            }
        }
    }

    /**
     * Sends the same user_id and id parameters to the cancel endpoint. Error code 0 sends message
     * 5. A server error sends the server's error_message as a toast. A network failure sends the
     * generic unknown_error toast.
     */
    fun cancelOrder() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getDetailParams(), "https://mall.example/index.php/Api/FranchiseOrder/cancel_service", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    if (mHandler != null) {
                        mHandler!!.sendMessage(message)
                    }
                }

                override fun onResponse(responseStr: String?) {
                    // A null or non-JSON body, or a missing key, throws JSONException, which is
                    // reported as a failure.
                    try {
                        val jsonObj = JSONObject(responseStr ?: "")
                        val code = jsonObj.getInt("error_code")
                        val msg = jsonObj.getString("error_message")
                        if (code == 0) {
                            mHandler?.sendEmptyMessage(5)
                        } else {
                            val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                            message?.what = 2
                            message?.obj = msg
                            if (mHandler != null) {
                                mHandler!!.sendMessage(message)
                            }
                        }
                    } catch (e: JSONException) {
                        // onFail ignores its argument, so a parse failure also shows the generic
                        // unknown_error text rather than the exception message.
                        onFail(e.message)
                    }
                }
            })
        }
    }

    /**
     * Reloads after cancelling, so the state, the step markers and the cancel button reflect what
     * the server now reports.
     */
    private fun cancelSuccess() {
        showToast("取消成功")
        loadDetail()
    }

    //更新快递单号类型(1:提交 2:修改)
    private fun setServiceExpress(type: Int, name: String?, no: String?) {
        // Follows the same flow as cancelOrder against the express endpoint, with message 6 on
        // success. Type 1 is the first submission from the state 1 form, and type 2 is an edit
        // from showConfirmDialog.
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getExpressParams(type, name, no), "https://mall.example/index.php/Api/FranchiseOrder/set_service_express", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    if (mHandler != null) {
                        mHandler!!.sendMessage(message)
                    }
                }

                override fun onResponse(responseStr: String?) {
                    try {
                        val jsonObj = JSONObject(responseStr ?: "")
                        val code = jsonObj.getInt("error_code")
                        val msg = jsonObj.getString("error_message")
                        if (code == 0) {
                            mHandler?.sendEmptyMessage(6)
                        } else {
                            val message = if (mHandler != null) mHandler!!.obtainMessage() else null
                            message?.what = 2
                            message?.obj = msg
                            if (mHandler != null) {
                                mHandler!!.sendMessage(message)
                            }
                        }
                    } catch (e: JSONException) {
                        onFail(e.message)
                    }
                }
            })
        }
    }

    /**
     * Adds courier fields to the base parameters. For type 1, both fields are always sent, and
     * string concatenation turns a null into the text "null". For other types, each field is sent
     * only when it is non-null.
     */
    private fun getExpressParams(type: Int, name: String?, no: String?): Map<String, String> {
        val map = HashMap<String, String>()
        var userId = ""
        if (mApplication != null && mApplication!!.getLoginInfo() != null) {
            userId = mApplication!!.getLoginInfo()!!.id ?: ""
        }
        map.put("user_id", userId)
        map.put("id", mId!!)
        if (type == 1) {
            map.put("name", name + "")
            map.put("no", no + "")
        } else {
            if (name != null) {
                map.put("name", name)
            }
            if (no != null) {
                map.put("no", no)
            }
        }
        return map
    }

    /**
     * Reloads after a successful submit, so the state 1 form is replaced by whatever the server's
     * new state calls for.
     */
    private fun refreshExpress() {
        showToast("提交成功")
        loadDetail()
    }

    private fun showErrorMsg(errorMsg: String) {
        showToast(errorMsg)
    }

    /**
     * Reports RESULT_OK to the calling activity and closes this screen.
     */
    private fun uploadSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Opens an input dialog for one courier field, prefilled from mDetail. Confirming sends a type
     * 2 update with the edited value. The other value is read from the on-screen read-only text,
     * which at state 2 holds the server's values.
     */
    private fun showConfirmDialog(type: Int) {
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_input, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val etv = view.findViewById<EditText>(R.id.etv)
        val tvConfirm = view.findViewById<View>(R.id.tv_confirm)

        //编辑物流公司
        if (type == 1) {
            etv.hint = "请输入物流公司名称"
            etv.setText(mDetail?.data?.express_name)
        } else {//修改物流单号
            etv.hint = "请输入物流单号"
            etv.setText(mDetail?.data?.express_no)
        }

        tvConfirm.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val text = etv.text.toString()
                        // Empty input only shows a toast, and the dialog stays open.
                        if (text.isEmpty()) {
                            showToast("请输入信息")
                        } else {
                            // The dialog closes before the request starts. The screen refreshes
                            // only when message 6 arrives.
                            dialog.dismiss()
                            if (type == 1) {
                                setServiceExpress(2, text, tv_express_no.text.toString())
                            } else {
                                setServiceExpress(2, tv_company_name.text.toString(), text)
                            }
                        }
                    }
                }
        )
        dialog.setView(view)
        dialog.show()
    }
}
