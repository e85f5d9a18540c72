/*
 * Maps between messenger package names, numeric messenger ids and display labels, and checks
 * whether a package is installed. Two nested objects hold the fixed tables: MessengerPackage keeps
 * the package strings and MessengerPack keeps the ids. The resolver's methods translate between
 * these tables with when-expressions. The default and preferred lookups read stored preferences to
 * pick an id, then turn it back into a package string through getMessengerName.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import android.content.pm.PackageManager
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SendMessengerUtils

class ContactNameResolver {

    /**
     * Inverse of getMessengerName for the four known packages; any other package string, including
     * an empty one, falls to the id -1.
     */
    fun getMessengerId(packageName: String): Int {
        val packageW = MessengerPackage

        return when (packageName) {
            packageW.getWhatsAppPackage() -> MessengerPack.getWhatsAppId()
            packageW.getOwnAppPackage() -> MessengerPack.getOwnAppId()
            packageW.getWhatsAppBusinessPackage() -> MessengerPack.getWhatsAppBusinessId()
            packageW.getViberPackage() -> MessengerPack.getViberId()
            else -> MessengerPack.getOtherId()
        }
    }

    /**
     * Returns a package string, not a display label; unknown ids such as -1 or 4 give an empty
     * string, so a round trip through getMessengerId keeps only the known packages.
     */
    fun getMessengerName(id: Int) : String {
        val pack = MessengerPack
        return when (id) {
            pack.getWhatsAppId() -> MessengerPackage.getWhatsAppPackage()
            pack.getOwnAppId() -> MessengerPackage.getOwnAppPackage()
            pack.getWhatsAppBusinessId() -> MessengerPackage.getWhatsAppBusinessPackage()
            pack.getViberId() -> MessengerPackage.getViberPackage()
            else -> ""
        }
    }

    /**
     * Преобразует наименование пакетов в наименование мессенджера
     */
    fun getMessengerNameForPackage(packageName: String): String{
        val packageW = MessengerPackage
        return when (packageName) {
            packageW.getWhatsAppPackage() -> "WhatsApp"
            packageW.getOwnAppPackage() -> "CallCard"
            packageW.getWhatsAppBusinessPackage() -> "WhatsApp Business"
            packageW.getViberPackage() -> "Viber"
            else -> "Other"
        }
    }

    fun getDefaultMessengerName() : String {
        // Id 1 is chosen only when the stored package equals the one SendMessengerUtils reports;
        // any other stored value yields id 2 and so the business package string.
        return if (PrefHelper.getInstance().defaultWhatsappPackage == SendMessengerUtils.getWhatsAppPackage()) getMessengerName(1) else getMessengerName(2)
    }

    fun getPreferredMessengerName() : String{
        // defMessenger is compared as the string "1"; any other value, including an empty one,
        // selects id 3 and so the package from getViberPackage.
        return if (PrefHelper.getInstance().defMessenger == "1") {
            if (PrefHelper.getInstance().defaultWhatsappPackage == SendMessengerUtils.getWhatsAppPackage()) {
                getMessengerName(1)
            } else {
                getMessengerName(2)
            }
        } else {
            getMessengerName(3)
        }
    }

    /**
     * getPackageInfo with flag 0 is used only to probe existence; NameNotFoundException is the one
     * signal of absence, and any other exception propagates to the caller.
     */
    private fun packageExists(targetPackage: String, pm: PackageManager): Boolean {
        try {
            pm.getPackageInfo(targetPackage, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        return true
    }
    fun isPackageInstalled(context: Context, packName : String) : Boolean {
        val pm = context.packageManager
        return packageExists(packName, pm)
    }


    /**
     * Имена пакетов мессенджеров
     */
    private object MessengerPackage {
        private val whatsAppPackage = "com.whatsapp"
        private val whatsAppBusinessPackage  = "com.whatsapp.w4b"
        private val ownAppPackage = "com.syvarix.syvarix.dev"
        private val viberPackage = "com.viber.voip"

        fun getOwnAppPackage(): String {
            return ownAppPackage
        }

        fun getViberPackage(): String {
            return viberPackage
        }

        fun getWhatsAppPackage(): String {
            return whatsAppPackage
        }

        fun getWhatsAppBusinessPackage(): String {
            return whatsAppBusinessPackage
        }
    }

    /**
     * Ids are private constants reached only through getters; the values have a gap at 4, and -1
     * marks an unrecognised package.
     */
    object MessengerPack {
        private val WHATSAPP = 1
        private val WHATSAPP_BUSINESS = 2
        private val VIBER = 3
        private val OWN_APP = 5
        private val OTHER = -1

        fun getWhatsAppBusinessId(): Int {
            return WHATSAPP_BUSINESS
        }

        fun getOtherId(): Int {
            return OTHER
        }

        fun getOwnAppId(): Int {
            return OWN_APP
        }

        fun getViberId(): Int {
            return VIBER
        }

        fun getWhatsAppId(): Int {
            return WHATSAPP
        }
    }
}
