/*
 * Gson model of the donation page response. getInfo fills the nested private classes by matching
 * field names to JSON keys exactly, so renaming a field breaks mapping. The getters read straight
 * through that tree.
 */
package com.zenvatix.vkkast.donations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonDAUserInfo {

    public String status;
    private Data data;

    public String getDonationUrl() {
        // Throws NullPointerException if the response had no "data" object.
        return data.url;
    }

    public int getMinDonationAmount() {
        // Each minimum is rounded up before comparing. Example: RUB 10.2 and min_amount 15.0 give
        // max(11, 15) = 15.
        return Math.max((int) Math.ceil(data.user_data.donation_mins.RUB), (int) Math.ceil(data.payin_currencies.MOBILE_FAKE.min_amount));
    }

    public int getMaxMessageLength() {
        return data.user_data.max_comment_length;
    }

    private class Data {
        String url;
        String form_api_url;
        String form_api_ssl_url;
        PayingCurrencies payin_currencies;
        UserData user_data;
    }

    private class UserData {
        int max_comment_length;
        DonationMins donation_mins;
    }

    private class DonationMins {
        float RUB;
    }

    private class PayingCurrencies {
        PaymentSystemData MOBILE_FAKE;
    }

    private class PaymentSystemData {
        float min_amount;
    }

    public static JsonDAUserInfo getInfo(String body) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // The whole response is parsed again here; the status check in onPostExecute already ran
        // on the same text.
        return gson.fromJson(body, JsonDAUserInfo.class);
    }
}
