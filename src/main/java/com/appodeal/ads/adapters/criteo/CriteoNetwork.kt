/*
 * Adapts the Criteo SDK to the AdNetwork mediation contract. getInitializeParams reads the
 * publisher id and ad units from the server JSON. initialize checks both, then starts the Criteo
 * SDK with the privacy flags and with the debug-log flag stored by setLogging. setLogging must run
 * before initialize to have any effect on the SDK. isInitialized asks the SDK for its global
 * instance.
 */
package com.appodeal.ads.adapters.criteo

import android.app.Application
import com.appodeal.ads.AdNetwork
import com.appodeal.ads.AdNetworkBuilder
import com.appodeal.ads.AdNetworkInitializationListener
import com.appodeal.ads.AdNetworkMediationParams
import com.appodeal.ads.AdUnit
import com.appodeal.ads.RestrictedData
import com.appodeal.ads.ext.logInternal
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.networking.LoadingError
import com.criteo.publisher.Criteo
import org.json.JSONObject

class CriteoNetwork private constructor(
    builder: AdNetworkBuilder
) : AdNetwork<CriteoInitParams, CriteoAdUnitParams>(builder) {
    override val version: String = Criteo.getVersion()
    override val recommendedVersion: String = "4.9.2"
    private var isDebugLogsEnabled = false
    override fun getInitializeParams(jsonObject: JSONObject?): CriteoInitParams? {
        // Any exception while parsing turns into a null result instead of propagating.
        return kotlin.runCatching {
            CriteoInitParams(
                publisherId = jsonObject?.optString("publisher_id").orEmpty(),
                adUnits = parseAdUnits(jsonObject?.optJSONArray("ad_units"))
            )
        }.getOrElse {
            null
        }
    }

    override fun getAdUnitParams(
        contextProvider: ContextProvider,
        adUnit: AdUnit,
        mediationParams: AdNetworkMediationParams
    ) = CriteoAdUnitParams()

    override fun initialize(
        contextProvider: ContextProvider,
        initParams: CriteoInitParams,
        mediationParams: AdNetworkMediationParams,
        listener: AdNetworkInitializationListener
    ) {
        // An empty publisher id or an empty ad-unit list fails with IncorrectAdunit and returns
        // before the SDK is touched.
        val (publisherId, adUnits) = initParams
        if (publisherId.isEmpty()) {
            logInternal("Criteo Init", "publisherId was not provided")
            listener.onInitializationFailed(LoadingError.IncorrectAdunit)
            return
        }
        if (adUnits.isEmpty()) {
            logInternal("Criteo Init", "adUnits was not provided")
            listener.onInitializationFailed(LoadingError.IncorrectAdunit)
            return
        }
        Criteo.Builder(contextProvider.applicationContext as Application, publisherId)
            .setUpRegulationData(mediationParams.restrictedData)
            .debugLogsEnabled(isDebugLogsEnabled)
            .adUnits(adUnits)
            .init()
        // Success is reported as soon as init() returns, without waiting for any SDK callback.
        listener.onInitializationFinished()
    }

    /**
     * The state comes from the SDK's global instance, not from anything this adapter stores.
     */
    override fun isInitialized() = Criteo.getInstance() != null

    override fun setLogging(isDebugLogsEnabled: Boolean) {
        this.isDebugLogsEnabled = isDebugLogsEnabled
    }

    private fun Criteo.Builder.setUpRegulationData(restrictedData: RestrictedData): Criteo.Builder {
        return this
            .apply {
                // The opt-out is set only for users in CCPA scope, as the inverse of consent:
                // consent true gives opt-out false. Child-directed tagging is applied to every
                // user.
                if (restrictedData.isUserInCcpaScope) {
                    usPrivacyOptOut(!restrictedData.isUserHasConsent)
                }
            }
            .tagForChildDirectedTreatment(restrictedData.isUserAgeRestricted)
    }

    /**
     * build() is the only way to get an instance, since the constructor is private.
     */
    class builder : AdNetworkBuilder(
        "criteo", "0"
    ) {
        private val adActivities = listOf(
            "com.criteo.publisher.CriteoInterstitialActivity"
        )
        override fun getAdActivities() = adActivities

        override fun build() = CriteoNetwork(this)
    }
}
