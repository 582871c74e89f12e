package com.ralrolor.mobileprint.utils;

import android.text.TextUtils;

import com.ralrolor.mobileprint.data.network.response.MyOrganization;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats money in the currency of the user's organization. Until an organization with a currency
 * has been set, the currency of the device locale is used.
 */
public class LocaleUtils {
    private static LocaleUtils instance;
    /**
     * Null while no organization currency is known.
     */
    private Currency currency;

    public static LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /**
     * Takes the organization's ISO 4217 code, for example "EUR". An organization without one
     * brings back the device locale's currency.
     */
    public void setOrganization(MyOrganization organization) {
        String currencyCode = organization.getCurrency();
        currency = TextUtils.isEmpty(currencyCode) ? null : Currency.getInstance(currencyCode);
    }

    private Currency getCurrency() {
        return currency != null ? currency : Currency.getInstance(Locale.getDefault());
    }

    /**
     * Number style of the device locale, symbol of the current currency: 12.5 in EUR on a US
     * device gives "€12.50".
     */
    public String formatCurrency(double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(getCurrency());
        return format.format(amount);
    }

    public String getCurrencySymbol() {
        return getCurrency().getSymbol();
    }
}
