/*
 * Holds string tag constants in a companion object, plus alias getters that return the same values
 * under other names.
 */
package com.syvarix.syvarix.utils

class TestTags {
    companion object {
        val delAllReplyVariantTag = "TAG_DEL_ALL_RPL_VRNT"
        val limitTestTag = "TAG_LIMIT_TEST"
        val checkNumberTag = "TAG_CHECK_NUMBER"
        val vnclTest = "VNCL_TEST"
        val qrCodeGenerationTag = "TAG_QR_CODE_GENERATION"
        val deviceIdTag = "TAG_GET_SET_DEVICE_ID"
        val addContactForViberTag = "TAG_ADD_CONTACT_FOR_VIBER"
        val testSetReplyCompany = "TEST_SET_REPLY_COMPANY"
        val tag get() = delAllReplyVariantTag
        fun tag() = tag
        @JvmName("tagFun") fun getTag() = tag
        val autoReplyQr get() = qrCodeGenerationTag
        val ReplyLogTag get() = testSetReplyCompany
        val autoReplyTag get() = ReplyLogTag
        fun getTagWhatsPush() = vnclTest
        @JvmName("checkNumberTagFun") fun getCheckNumberTag() = checkNumberTag
        @JvmName("qrCodeGenerationTagFun") fun getQrCodeGenerationTag() = qrCodeGenerationTag
    }
}
