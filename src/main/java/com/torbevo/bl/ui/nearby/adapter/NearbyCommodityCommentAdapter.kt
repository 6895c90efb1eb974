/*
 * Binds one product review row: the reviewer's star score, text, date, avatar, a merchant reply
 * and up to three photos. The photos come from a single comma-separated image string. The click
 * handlers split that string again so that each thumbnail opens its own photo in a full-screen
 * viewer. Every view is set or reset on each bind, because the adapter reuses rows.
 */
package com.torbevo.bl.ui.nearby.adapter

import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.nearby.NearbyCommodityCommentBean
import com.torbevo.bl.utils.GlideUtils
import com.wanglu.photoviewerlibrary.PhotoViewer

import org.jetbrains.anko.imageResource

class NearbyCommodityCommentAdapter(context: AppCompatActivity, data: List<NearbyCommodityCommentBean.DataBean.UserRecordListBean>) : BaseAdapter<NearbyCommodityCommentBean.DataBean.UserRecordListBean>(context, data) {

    override fun initLayout(viewType: Int)= R.layout.nearby_commodity_comment_item

    /**
     * The item is force-unwrapped, so a null item throws rather than leaving the row blank.
     */
    override fun convert(holder: BaseHolder?, item: NearbyCommodityCommentBean.DataBean.UserRecordListBean?, position: Int) {
        holder?.run {
            val tvCommentReply = getView<TextView>(R.id.tv_commentReply)//商家回复
            val ivCommentStar1 = getView<ImageView>(R.id.iv_commentStar1)
            val ivCommentStar2 = getView<ImageView>(R.id.iv_commentStar2)
            val ivCommentStar3 = getView<ImageView>(R.id.iv_commentStar3)
            val ivCommentStar4 = getView<ImageView>(R.id.iv_commentStar4)
            val ivCommentStar5 = getView<ImageView>(R.id.iv_commentStar5)

            // Each star lights when the score is above its position, so a score of 3 lights stars
            // 1 to 3 and leaves 4 and 5 off. A score of 0 or less lights none, and anything of 5
            // or more lights all five.
            ivCommentStar1.imageResource = if (item!!.score > 0) R.mipmap.mine_star_on else R.mipmap.mine_star_un
            ivCommentStar2.imageResource = if (item.score > 1) R.mipmap.mine_star_on else R.mipmap.mine_star_un
            ivCommentStar3.imageResource = if (item.score > 2) R.mipmap.mine_star_on else R.mipmap.mine_star_un
            ivCommentStar4.imageResource = if (item.score > 3) R.mipmap.mine_star_on else R.mipmap.mine_star_un
            ivCommentStar5.imageResource = if (item.score > 4) R.mipmap.mine_star_on else R.mipmap.mine_star_un

            // The tv_concernCount view is shown only when isVIP equals 0 and is hidden for any
            // other value.
            setText(R.id.tv_commentContent, item.comtent)
                    .setText(R.id.tv_commentDate, item.createTime)
                    .setVisibility(R.id.tv_concernCount, if (item.isVIP == 0) View.VISIBLE else View.GONE)
            // The avatar is loaded only when headPic is non-null.
            if (item.headPic != null) GlideUtils.showImageViewToCircle5(mContext, item.headPic, getView<ImageView>(R.id.iv_commentHead))//头像

            val ivImg1 = getView<ImageView>(R.id.iv_img1)
            val ivImg2 = getView<ImageView>(R.id.iv_img2)
            val ivImg3 = getView<ImageView>(R.id.iv_img3)

            // Only the first merchant record is shown as the reply. With no records, the text is
            // cleared and the view is gone, so a reused row does not keep an earlier reply.
            if (item.merchantRecord.size > 0) {
                tvCommentReply.visible()//商家回复
                tvCommentReply.text = item.merchantRecord[0].comtent
            } else {
                tvCommentReply.gone()//商家回复
                tvCommentReply.text = ""
            }

            // All three thumbnails are hidden first, so a reused row that showed more photos
            // before drops the extra ones. Only the branches below make them visible again.
            ivImg1.gone()
            ivImg2.gone()
            ivImg3.gone()

            if (!TextUtils.isEmpty(item.images)) {//多张图片以逗号分隔
                val imgs = item.images
                // "a,b" shows two thumbnails and "a,b,c" shows three. A fourth or later entry is
                // never shown. A string with no comma fills only the first thumbnail.
                if (imgs.contains(",")) {
                    val imgsList = imgs.split(",")
                    ivImg1.visible()
                    ivImg2.visible()
                    GlideUtils.showImageViewToRound5(mContext, imgsList[0], ivImg1)
                    GlideUtils.showImageViewToRound5(mContext, imgsList[1], ivImg2)
                    if (imgsList.size > 2) {
                        ivImg3.visible()
                        GlideUtils.showImageViewToRound5(mContext, imgsList[2], ivImg3)
                    }
                } else {
                    ivImg1.visible()
                    GlideUtils.showImageViewToRound5(mContext, item.images, ivImg1)
                }
            }

            // The listener splits item.images again on each tap, instead of keeping the list built
            // above. It picks the same index the thumbnail was loaded from, or the whole string
            // when there is no comma.
            ivImg1.setOnClickListener {
                var url = item.images
                if (url.contains(",")) {
                    val imgs = item.images.split(",")
                    url = imgs[0]
                }
                // The viewer starts from the tapped thumbnail with a single URL. The callback
                // loads that URL into the viewer's own ImageView with the same rounded Glide style
                // as the thumbnail.
                val viewer = PhotoViewer.setClickSingleImg(url, ivImg1)
                        .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                            override fun show(iv: ImageView, url: String) {
                                GlideUtils.showImageViewToRound5(mContext, url, iv)
                            }
                        })
                // mContext is cast to AppCompatActivity, which holds because the constructor only
                // accepts an AppCompatActivity.
                viewer.start(mContext as AppCompatActivity)
            }

            // Same as the first thumbnail, but with index 1. The second thumbnail is only visible
            // when the string contains a comma, so a tap always goes through the split branch.
            ivImg2.setOnClickListener {
                var url = item.images
                if (url.contains(",")) {
                    val imgs = item.images.split(",")
                    url = imgs[1]
                }
                val viewer = PhotoViewer.setClickSingleImg(url, ivImg2)
                        .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                            override fun show(iv: ImageView, url: String) {
                                GlideUtils.showImageViewToRound5(mContext, url, iv)
                            }
                        })
                viewer.start(mContext as AppCompatActivity)
            }

            // Index 2 is used here. The third thumbnail is only made visible when the split
            // produced more than two entries.
            ivImg3.setOnClickListener {
                var url = item.images
                if (url.contains(",")) {
                    val imgs = item.images.split(",")
                    url = imgs[2]
                }
                val viewer = PhotoViewer.setClickSingleImg(url, ivImg3)
                        .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                            override fun show(iv: ImageView, url: String) {
                                GlideUtils.showImageViewToRound5(mContext, url, iv)
                            }
                        })
                viewer.start(mContext as AppCompatActivity)
            }
        }
    }
}
