/*
 * Builds a fixed list of selectable countries once, at construction, and shows their localized
 * names; tapping a row passes the country's ISO code to the presenter. The list is the
 * intersection of the JVM's ISO country codes with a hard-coded set of codes. Entries are named
 * for the default locale and sorted by that name, and the list never changes afterward.
 */
package com.syvarix.syvarix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.country.NamedCode
import com.syvarix.syvarix.ui.fragment.country.CountryPresenter
import com.syvarix.syvarix.utils.AppLog
import java.util.Locale

class CountryAdapter(val listener: CountryPresenter?) : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {
    private val countries: MutableList<NamedCode>
    private val popularCountryCodes: ArrayList<String>

    init {
        countries = mutableListOf()
        // Only membership in this list matters; the display order comes from the name sort below.
        popularCountryCodes =
            arrayListOf("RU", "CN", "UA", "KZ", "BY", "AU", "IN", "US", "DE", "KR", "ID", "EG", "BR", "FR", "NG", "CA",
                "GE", "JP", "PK", "BD", "PH", "MX", "IR", "IT", "GB", "VN", "TR", "ES", "PT", "SE", "BE", "BG",
                "IL", "FI", "AZ", "DK", "SG", "MD", "KG", "UZ", "TM", "TJ", "AM", "PL", "LV")

        val countryCodes = Locale.getISOCountries()
        var filteredCountryF = mutableListOf<String>()
        // Walking getISOCountries instead of the hard-coded list drops any code the platform does
        // not recognise.
        for (code in countryCodes) {
            if (popularCountryCodes.contains(code)) {
                filteredCountryF.add(code)
            }
        }

        for (code in filteredCountryF) {
            countries.add(NamedCode().apply {
                // A locale with an empty language and only a country makes displayName the
                // country's name in the default locale.
                this.name = Locale("", code).displayName
                this.code = code
            })
        }

        if (countries.size > 1) {
            countries.sortWith(CountryNameComparator())
        }
        countries.forEach {
            AppLog.e("TestErrorNewCountryChect",
                     " - it.code = " + it.code + " -  it.name = " + it.name + " - ")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countries[position])
    }

    override fun getItemCount(): Int {
        return countries.size
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(countryItem: NamedCode) {
            itemView.findViewById<TextView>(R.id.country_name)?.text = countryItem.name
            itemView.setOnClickListener {
                AppLog.e("TestErrorNewCountryChect",
                         " - countryItem.code = " + countryItem.code + " -  it.name = " + countryItem.name + " - ")
                // When the listener is null, a tap only writes the log line.
                listener?.selectCountry(countryItem.code!!)
            }
        }
    }
}
