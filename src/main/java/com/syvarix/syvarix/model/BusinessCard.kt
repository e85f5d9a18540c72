/*
 * Holds one business card's contact details and social-network links as a Realm-persisted object
 * that Gson also maps to and from JSON. Each property can carry two names: the SerializedName key
 * used in JSON and, where given, a RealmField column name used in storage. So the Kotlin name, the
 * JSON key and the stored column can all differ. New instances start with a random UUID primary
 * key and the URL switched on, and the explicit get/set methods are the public way to reach the
 * internal properties.
 */
package com.syvarix.syvarix.model

import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

/**
 * Realm stores this class under the schema name ProfileDTOFix rather than BusinessCard, so
 * renaming the Kotlin class keeps existing stored cards readable, while changing this name would
 * address a different stored class.
 */
@RealmClass(name = "ProfileDTOFix")
open class BusinessCard : RealmObject() {

    /**
     * Primary key, stored in the column id: Realm treats two cards with the same id as one record,
     * so ids must stay unique.
     */
    @PrimaryKey
    @RealmField(name = "id")
    internal lateinit var cardId : String

    @com.google.gson.annotations.SerializedName("company")
    internal var company : String? = null

    @com.google.gson.annotations.SerializedName("description")
    internal var description: String? = null

    @com.google.gson.annotations.SerializedName("phone")
    internal var phone: String? = null

    @com.google.gson.annotations.SerializedName("site")
    internal var site  : String? = null

    @com.google.gson.annotations.SerializedName("name")
    internal var name : String? = null

    @com.google.gson.annotations.SerializedName("whatsapp")
    internal var whatsapp : String? = null

    @com.google.gson.annotations.SerializedName("viber")
    internal var viber : String? = null

    @com.google.gson.annotations.SerializedName("url")
    internal var url : String? = null

    /**
     * Declared false, but the init block below sets it to true, so a new card starts with the URL
     * enabled until setUrlEnabled changes it.
     */
    @com.google.gson.annotations.SerializedName("url_enabled")
    internal var urlEnabled : Boolean = false

    @com.google.gson.annotations.SerializedName("email")
    internal var email : String? = null

    @com.google.gson.annotations.SerializedName("vk")
    internal var vk : String? = null

    /**
     * The JSON key facebook is stored in the column fb, and the soc_ prefixed columns below split
     * the same way; changing the JSON name breaks parsing, while changing the column name breaks
     * reading stored cards.
     */
    @com.google.gson.annotations.SerializedName("facebook")
    @RealmField(name = "fb")
    internal var facebook : String? = null

    @com.google.gson.annotations.SerializedName("instagram")
    internal var instagram : String? = null

    @com.google.gson.annotations.SerializedName("twitter")
    internal var twitter : String? = null

    @com.google.gson.annotations.SerializedName("skype")
    internal var skype : String? = null

    @com.google.gson.annotations.SerializedName("telegram")
    internal var telegram : String? = null

    @com.google.gson.annotations.SerializedName("reg_card_link")
    @RealmField(name = "regCardLink")
    internal var regCardLink : String? = null

    @com.google.gson.annotations.SerializedName("ok")
    @RealmField(name = "soc_ok")
    internal var ok : String? = null

    @com.google.gson.annotations.SerializedName("youtube")
    @RealmField(name = "soc_youtube")
    internal var youtube : String? = null

    @com.google.gson.annotations.SerializedName("appstore")
    @RealmField(name = "soc_appstore")
    internal var appstore : String? = null

    @com.google.gson.annotations.SerializedName("googleplay")
    @RealmField(name = "soc_googleplay")
    internal var googlePlay : String? = null

    @com.google.gson.annotations.SerializedName("location")
    @RealmField(name = "soc_location")
    internal var location : String? = null

    /**
     * Runs after the property initializers, so these assignments win: every constructed card gets
     * a fresh random id unless setId replaces it afterwards.
     */
    init {
        cardId = UUID.randomUUID().toString()
        urlEnabled = true
    }

    /**
     * Public accessors for the internal properties; internal members get mangled JVM names, so
     * these plain get/set names do not clash with them.
     */
    fun getId(): String = cardId

    fun setId(cardId: String) { this.cardId = cardId }

    fun getCompany(): String? = company

    fun setCompany( company: String?) { this.company = company }

    fun getDescription(): String? = description

    fun setDescription( description: String?) { this.description = description }

    fun getPhone(): String? = phone

    fun setPhone( phone: String?) { this.phone = phone }

    fun getSite(): String? = site

    fun setSite( site: String?) { this.site = site }

    fun getName(): String? = name

    fun setName( name: String?) { this.name = name }

    fun getWhatsapp(): String? = whatsapp

    fun setWhatsapp( whatsapp: String?) { this.whatsapp = whatsapp }

    fun getViber(): String? = viber

    fun setViber( viber: String?) { this.viber = viber }

    fun getUrl(): String? = url

    fun setUrl( url: String?) { this.url = url }

    fun setUrlEnabled( enabled: Boolean) { this.urlEnabled = enabled }

    fun getEmail(): String? = email

    fun setEmail( email: String?) { this.email = email }

    fun getVk(): String? = vk

    fun setVk( vk: String?) { this.vk = vk }

    fun getFacebook(): String? = facebook

    fun setFacebook( facebook: String?) { this.facebook = facebook }

    fun getInstagram(): String? = instagram

    fun setInstagram( instagram: String?) { this.instagram = instagram }

    fun getTwitter(): String? = twitter

    fun setTwitter( twitter: String?) { this.twitter = twitter }

    fun getSkype(): String? = skype

    fun setSkype( skype: String?) { this.skype = skype }

    fun getTelegram(): String? = telegram

    fun setTelegram( telegram: String?) { this.telegram = telegram }

    fun getRegCardLink(): String? = regCardLink

    fun getOk(): String? = ok

    fun setOk( ok: String?) { this.ok = ok }

    fun getYoutube(): String? = youtube

    fun setYoutube( youtube: String?) { this.youtube = youtube }

    fun getAppstore(): String? = appstore

    fun setAppstore( appstore: String?) { this.appstore = appstore }

    fun getGooglePlay(): String? = googlePlay

    fun setGooglePlay( googlePlay: String?) { this.googlePlay = googlePlay }

    fun getLocation(): String? = location

    fun setLocation( location: String?) { this.location = location }

}
