/*
 * Shows a bottom dialog for editing a fapiao choice and hands the edited values back through
 * Listener. The constructor copies six starting values into private fields. showFapiaoDialog
 * inflates the layout and wires the switch, the two type2 options and three text fields, each
 * writing its change back into those fields. Every way out of the dialog calls onClose with the
 * current fields. setType2 reads view fields that only showFapiaoDialog assigns, so it must not
 * run before them.
 */
package com.pelnodor.franchise

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.pelnodor.franchise.view.BottomDialog

class FaPiaoDialog(isSelect: Boolean, type1: Int,
                   type2: Int, personName: String,
                   companyName: String, no: String) {
    /**
     * These defaults are overwritten in init; turning the switch off restores them (false, 1, 0,
     * empty strings).
     */
    private var mIsFapiaoSelect = false
    private var mPersonName = ""
    private var mCompanyName = ""
    private var mNo = ""
    private var mFaPiaoType1 = 1
    private var mFaPiaoType2 = 0
    /**
     * lateinit: reading any of these before showFapiaoDialog assigns them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvType12: TextView
    lateinit var tvType21: TextView
    lateinit var tvType22: TextView
    lateinit var viewPerson: View
    lateinit var viewCompany: View

    init {
        mIsFapiaoSelect = isSelect
        mFaPiaoType1 = type1
        mFaPiaoType2 = type2
        mPersonName = personName
        mCompanyName = companyName
        mNo = no
    }


    /**
     * Each call builds a new dialog and rebinds the lateinit views to its layout, while the state
     * fields carry over from any earlier call.
     */
    fun showFapiaoDialog(context: Context, listener: FaPiaoDialog.Listener) {
        val bottomDialog = BottomDialog(context, true, true)
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_fapiao, null)
        bottomDialog.setView(view)

        val ivClose = view.findViewById<ImageView>(R.id.img_close)
        val mSwitch = view.findViewById<Switch>(R.id.mSwitch)
        val mViewContent = view.findViewById<View>(R.id.mViewContent)
        val mViewEmpty = view.findViewById<View>(R.id.view_empty)
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener.onClose(mIsFapiaoSelect, mFaPiaoType1,
                        mFaPiaoType2, mPersonName, mCompanyName, mNo)
                // The dismiss listener is cleared first so that dismiss() does not call onClose a
                // second time.
                bottomDialog.setOnDismissListener(null)
                bottomDialog.dismiss()
            }
        })

        // Set before the change listener is attached, so restoring the starting state does not
        // close the dialog or report.
        mSwitch.isChecked = mIsFapiaoSelect
        mSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Turning the switch off discards anything typed, restores the defaults, reports
                // them and closes the dialog.
                if (!isChecked) {
                    mIsFapiaoSelect = false
                    mFaPiaoType1 = 1
                    mFaPiaoType2 = 0
                    mPersonName = ""
                    mCompanyName = ""
                    mNo = ""
                    listener.onClose(mIsFapiaoSelect, mFaPiaoType1,
                            mFaPiaoType2, mPersonName, mCompanyName, mNo)
                    bottomDialog.setOnDismissListener(null)
                    bottomDialog.dismiss()
                } else {
                    // Turning the switch on only reveals the form; nothing is reported until the
                    // dialog closes.
                    mIsFapiaoSelect = true

                    mViewContent.visibility = View.VISIBLE
                    mViewEmpty.visibility = View.GONE
                }
            }
        })

        // Match the form's visibility to the starting switch state, as the switch listener does on
        // later changes.
        if (!mIsFapiaoSelect) {
            mViewContent.visibility = View.GONE
            mViewEmpty.visibility = View.VISIBLE
        } else {
            mViewContent.visibility = View.VISIBLE
            mViewEmpty.visibility = View.GONE
        }

        tvType12 = view.findViewById<TextView>(R.id.tv_type1_2)
        // 类型
         tvType21 = view.findViewById<TextView>(R.id.tv_type2_1)
         tvType22 = view.findViewById<TextView>(R.id.tv_type2_2)

        // 个人内容
        val etvPerson = view.findViewById<EditText>(R.id.mEtvPerson)
        // 公司内容
        val etvCompany = view.findViewById<EditText>(R.id.mEtvCompany)
        // 公司税号
        val etvNo = view.findViewById<EditText>(R.id.mEtvNo)
        viewPerson = view.findViewById<View>(R.id.mViewPerson)
        viewCompany = view.findViewById<View>(R.id.mViewCompany)

        // Runs only after viewPerson and viewCompany are assigned above, since setType2 touches
        // them.
        setType2()

        // 0 selects the person form and 1 the company form; setType2 redraws both options and
        // swaps the forms.
        tvType21.setOnClickListener {
            mFaPiaoType2 = 0
            setType2()
        }
        tvType22.setOnClickListener {
            mFaPiaoType2 = 1
            setType2()
        }
        // Prefilled before the watchers are added, so filling the fields does not pass through
        // them.
        etvPerson.setText(mPersonName)
        etvCompany.setText(mCompanyName)
        etvNo.setText(mNo)
        etvPerson.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the whole field text on every edit, so the field always holds what is on
                // screen.
                mPersonName = etvPerson.text.toString()
            }

        })
        etvCompany.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                mCompanyName = etvCompany.text.toString()
            }

        })
        etvNo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                mNo = etvNo.text.toString()
            }

        })

        // Attached last, after all views and listeners are ready, and cleared again by the close
        // button and switch-off paths.
        bottomDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                // Back or a tap outside reports the current state here; the close button and the
                // switch report before they dismiss.
                listener.onClose(mIsFapiaoSelect, mFaPiaoType1,
                        mFaPiaoType2, mPersonName, mCompanyName, mNo)
            }

        })
        bottomDialog.show()
    }

    private fun setType2(){
        // Only 0 counts as the first option; any other value, for example 2, shows the company
        // form.
        if (mFaPiaoType2 == 0) {
            tvType21.setBackgroundResource(R.drawable.bg_fapiao_select)
            tvType22.setBackgroundResource(R.drawable.bg_fapiao_select_no)
            tvType21.setTextColor(Color.parseColor("#b21e1b"))
            tvType22.setTextColor(Color.parseColor("#999999"))

            viewPerson.visibility = View.VISIBLE
            viewCompany.visibility = View.GONE
        } else {
            tvType21.setBackgroundResource(R.drawable.bg_fapiao_select_no)
            tvType22.setBackgroundResource(R.drawable.bg_fapiao_select)
            tvType21.setTextColor(Color.parseColor("#999999"))
            tvType22.setTextColor(Color.parseColor("#b21e1b"))

            viewPerson.visibility = View.GONE
            viewCompany.visibility = View.VISIBLE
        }

    }

    /**
     * Receives the six values in the same order as the constructor, so a caller can pass them
     * straight into a new FaPiaoDialog to reopen it.
     */
    interface Listener {
        fun onClose(isSelect: Boolean,
                    type1: Int, type2: Int,
                    personName: String, companyName: String,
                    no: String)

    }
}
