package com.fenrorex.universal.location

import java.util.Locale

object CountryHelper {

    /**
     * The device's country, as its default locale gives it; null when the locale names none.
     */
    fun getCountry(): String? = Locale.getDefault().country.ifEmpty { null }
}
