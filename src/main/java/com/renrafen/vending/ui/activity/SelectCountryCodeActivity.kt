/*
 * onCreate builds prefixByCountry once from libphonenumber, sorted by display name, and fills the
 * list from it. The search box replaces the rows shown, and a tap maps the row's position back
 * through shown to a country name and then to its prefix. shown must always match the adapter's
 * contents, because the clicked position indexes into it. select both saves the pick to shared
 * preferences and returns it in the result intent.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.renrafen.vending.R
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.singlerow.SingleRowCountryCodeType
import com.renrafen.vending.util.WidgetUtil
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

/**
 * The phone prefix picker: every region libphonenumber knows, by its name in the device's
 * language, filtered by the typed text. The pick is returned (and kept for the login screens) as
 * TMP_COUNTRY_CODE_SELECTED ("+39") and TMP_COUNTRY_NAME_SELECTED (the country's name).
 */
class SelectCountryCodeActivity : BaseActivity() {

    /**
     * Keyed by display name, so when two regions share a name, only the one later in sort order
     * keeps its prefix; the LinkedHashMap keeps the alphabetical insertion order.
     */
    private val prefixByCountry = LinkedHashMap<String, String>()
    /**
     * The rows now in the adapter, in the same order, so a clicked position picks the right
     * country.
     */
    private var shown: List<SingleRowCountryCodeType> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { finish() }

        val phoneUtil = PhoneNumberUtil.createInstance(this)
        // Each region code becomes its display name paired with a plus sign and its calling code;
        // for example, "IT" on an English device gives Italy and "+39".
        phoneUtil.supportedRegions
            .map { Locale("", it).displayCountry to "+" + phoneUtil.getCountryCodeForRegion(it) }
            .sortedBy { it.first }
            .forEach { prefixByCountry[it.first] = it.second }
        val all = prefixByCountry.keys.map { SingleRowCountryCodeType(it) }

        val list = findViewById<ListView>(R.id.countryList)!!
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        // Sets shown before refilling the adapter, so the two always hold the same rows.
        fun show(rows: List<SingleRowCountryCodeType>) {
            shown = rows
            adapter.clear()
            adapter.addAll(rows.map { "${it.country} (${prefixByCountry[it.country]})" })
        }
        list.adapter = adapter
        show(all)
        findViewById<EditText>(R.id.searchEdt)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The filter always starts from the full list, not from the rows currently shown.
                show(WidgetUtil.stringLikeOnSingleRowCountryCode(all, s.toString()))
            }
        })
        list.setOnItemClickListener { _, _, position, _ -> select(shown[position].country) }
    }

    private fun select(country: String) {
        // getValue throws for a name that is not in the map; the rows of all are built from its
        // keys.
        val prefix = prefixByCountry.getValue(country)
        // Saved before the result is set, so the pick is kept even if the caller does not read the
        // result.
        SharedPreferenceManager.get().save(TMP_COUNTRY_CODE_SELECTED, prefix)
        SharedPreferenceManager.get().save(TMP_COUNTRY_NAME_SELECTED, country)
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(TMP_COUNTRY_CODE_SELECTED, prefix)
            .putExtra(TMP_COUNTRY_NAME_SELECTED, country))
        finish()
    }

    companion object {
        const val TMP_COUNTRY_CODE_SELECTED = "TMP_COUNTRY_CODE_SELECTED"
        const val TMP_COUNTRY_NAME_SELECTED = "TMP_COUNTRY_NAME_SELECTED"
    }
}
