/*
 * User profile record where only id is a constructor parameter, so the generated equals, hashCode
 * and copy see id alone. All other fields are body properties with empty-string or zero defaults.
 */
package com.torbevo.bl.beans

data class User(
        val id: String? = "") {
    //手机号
    val telephoneNumber: String = ""
    //密码
    val password: String = ""
    //昵称
    val alias: String = ""
    //性别
    val gender: String = ""
    //生日
    val birthday: String = ""
    //头像
    val headPic: String = ""
    //用户等级
    val userLevel: String = ""
    //是否为VIP会员
    val isVIP: String = ""
    //是否已经设置密码
    val isSetPwd: String = ""
    //收藏个数
    val collectionNumber: String = ""
    //消息通知个数
    var noticeNumber: Int? = 0
    /**
     * Mutable and nullable like noticeNumber, so the count can change after the object is built.
     */
    var activityNumber: Int? = 0
    //是否已经授权
    val isAuthorization: String = ""
    //开通时间
    val vipStartTime: String = ""
    //结束时间
    val vipEndTime: String = ""
    //第三方微信头像
    val headPicWachat: String = ""
    //第三方微信昵称
    val aliasWachat: String = ""
    //即时通讯Token
    val IMToken: String = ""

    /**
     * Lists every body field, which the generated toString would leave out, and prints password
     * and IMToken as asterisks.
     */
    override fun toString(): String {
        return "User(id=$id, telephoneNumber=$telephoneNumber, password=****, alias=$alias, gender=$gender, birthday=$birthday, headPic=$headPic, userLevel=$userLevel, isVIP=$isVIP, isSetPwd=$isSetPwd, collectionNumber=$collectionNumber, noticeNumber=$noticeNumber, activityNumber=$activityNumber, isAuthorization=$isAuthorization, vipStartTime=$vipStartTime, vipEndTime=$vipEndTime, headPicWachat=$headPicWachat, aliasWachat=$aliasWachat, IMToken=****)"
    }
}
