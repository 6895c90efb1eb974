/*
 * Collects a star rating, free text and optional tags for an order, then posts them to the
 * "user/commentRecord/add" endpoint. When the user moves the rating bar, the tag grid appears and
 * the shared evaluateTags list is refilled with one of two fixed tag sets. Tapping a tag flips its
 * selection in that same list. Submitting checks the score and the text, builds the request from
 * the selected tags, and on success returns RESULT_OK and closes.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.adapters.EvaluateTagAdapter
import com.torbevo.bl.beans.EvaluateTag
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_evaluate.*

class EvaluateActivity : TitleActivity() {

    // Read lazily from the launching intent; if the extra is absent this is null and goes into the
    // request map as a null value.
    private val helperId by lazy {
        intent.getStringExtra("helperId")
    }

    private val id by lazy {
        intent.getStringExtra("id")
    }

    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    // Built over evaluateTags; the code changes that list in place and then notifies this adapter
    // instead of handing it a new list.
    private val evaluateTagAdapter by lazy {
        EvaluateTagAdapter(evaluateTags, 1)
    }
    private val evaluateTags = ArrayList<EvaluateTag>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluate)
        setTitle("立即评价")

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(this, 3)
        mRecyclerView.adapter = evaluateTagAdapter

        // Toggles selection in place, so a tag can be picked and unpicked repeatedly; all
        // selections are discarded whenever the rating bar refills the list.
        evaluateTagAdapter.setOnItemClickListener { _, _, position ->
            evaluateTags[position].isSelected = !evaluateTags[position].isSelected
            evaluateTagAdapter.notifyDataSetChanged()
        }

        // Only user-driven changes refill the tags: a rating above 3 (4 or 5) loads the five-tag
        // set, and 3 or below loads the four-tag set.
        rbScore.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (fromUser) {
                mRecyclerView.visible()
                if (rating > 3) {
                    highEvalTags()
                } else {
                    lowEvalTags()
                }
            }


        }

        tvSubmit.setOnClickListener {
            // toInt truncates, so a rating of 2.5 is sent as 2, and any rating below 1 is caught
            // by the zero check.
            val score = rbScore.rating.toInt()
            if (score == 0) {
                Toast.makeText(this, "请选择评分", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val content=etContent.text.toString().trim()
            if(content.isEmpty()){
                Toast.makeText(this, "请输入评价内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submit(content,score.toString())
        }


    }

    private fun lowEvalTags() {
        evaluateTags.clear()
        evaluateTags.add(EvaluateTag("仪表不整"))
        evaluateTags.add(EvaluateTag("送达超时"))
        evaluateTags.add(EvaluateTag("态度不好"))
        evaluateTags.add(EvaluateTag("送错"))
        evaluateTagAdapter.notifyDataSetChanged()
    }

    private fun highEvalTags() {
        evaluateTags.clear()
        evaluateTags.add(EvaluateTag("货品完好"))
        evaluateTags.add(EvaluateTag("风雨无阻"))
        evaluateTags.add(EvaluateTag("仪表整洁"))
        evaluateTags.add(EvaluateTag("礼貌热情"))
        evaluateTags.add(EvaluateTag("快速准时"))
        evaluateTagAdapter.notifyDataSetChanged()
    }

    private fun submit(content: String, score: String) {
        val map = mutableMapOf<String, String?>()
        map["comtent"] = content
        map["helperId"] = helperId
        map["orderRecordId"] = id
        map["score"] = score
        map["userId"] = userId

        val evaluated = evaluateTags.filter {
            it.isSelected
        }

        // Selected names are joined with commas, with a null name becoming empty; two selected
        // tags "A" and "B" give "A,B", and the label key is added only when this string is
        // non-empty.
        val labels = evaluated.joinToString(separator = ",") {
            it.name ?: ""
        }
        if(labels.isNotEmpty()){
            map["commentLable"]=labels
        }

        showDialog(canCancel = false)
        defaultScheduler(Api.get().post("user/commentRecord/add", map))
            .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                override fun onSuccess(t: JsonPrimitive, code: String?) {
                    Toast.makeText(this@EvaluateActivity, "评价成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }



                override fun showToast(): Boolean {
                    return true
                }
            })
    }
}
