/*
 * Works out where an Activity was opened from and maps the result to the data-model Referrer.
 * getReferrer returns a Referrer passed as an intent extra unchanged; otherwise it builds one from
 * the caller's referrer URI or the browser app id, plus UTM and click-id parameters from the
 * intent's data. convertTo then copies it through a builder.
 */
package se.norsazo.datacollector.utils

import android.app.Activity
import android.net.Uri

import se.norsazo.datacollector.Referrer

class ReferrerHandler {
    fun getReferrer(activity: Activity): Referrer? {
        val intent = activity.intent;
        
        if (intent.hasExtra("se.norsazo.datacollector.Referrer")) {
            return intent?.getParcelableExtra("se.norsazo.datacollector.Referrer");
        } else {
            
            val applicationId:String = intent?.getStringExtra("com.android.browser.application_id")?:"";
            val uri:Uri? = activity.getReferrer();
            var schemeUrl = "";
            if (uri?.getScheme() != null && uri.getScheme()!!.startsWith("http")) {
                schemeUrl = uri?.getScheme() + "://" + uri?.getHost();
            }
            var referrerApplicationId = applicationId;
            if (schemeUrl.isEmpty() && applicationId.isEmpty() && uri?.getHost() != null) {
                referrerApplicationId = uri?.getHost() ?: "";
            }
            var referrerURL = schemeUrl;
            if (referrerURL.isEmpty() && referrerApplicationId.isNotEmpty()) {
                referrerURL = "android-app://${referrerApplicationId}";
            }
           
            val medium = intent?.data?.getQueryParameter("utm_medium")
            val source = intent?.data?.getQueryParameter("utm_source")
            val campaign = intent?.data?.getQueryParameter("utm_campaign")
            val term = intent?.data?.getQueryParameter("utm_term")
            val content = intent?.data?.getQueryParameter("utm_content")
            // The first of gclid, msclkid and kfx that is present wins.
            val clickid = (intent?.data?.getQueryParameter("gclid")?:intent?.data?.getQueryParameter("msclkid")?:intent?.data?.getQueryParameter("kfx"))

            // UTM values alone don't make a referrer; without a URL the result is null.
            if (referrerURL.isNotEmpty()) {
                return Referrer(referrerURL, medium ?: "", source ?: "", campaign ?: "", term ?: "", content ?: "", clickid ?: "");
            } else {
                return null;
            }
        }
    }

    /**
     * url is always copied, but other fields are set only when non-empty, so empty strings leave
     * the builder's own defaults.
     */
    fun convertTo(value:Referrer): se.norsazo.data.model.Referrer {
        val builder = se.norsazo.data.model.Referrer.Builder();
        builder.url = value.url;
        if (value.medium.isNotEmpty())
            builder.medium = value.medium;
        if (value.source.isNotEmpty())
            builder.source = value.source;
        if (value.campaign.isNotEmpty())
            builder.campaign = value.campaign;
        if (value.term.isNotEmpty())
            builder.term = value.term;
        if (value.content.isNotEmpty())
            builder.content = value.content;
        if (value.clickid.isNotEmpty())
            builder.clickid = value.clickid;
        return builder.build();
    }
}
