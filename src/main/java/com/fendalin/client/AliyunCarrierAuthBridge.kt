/*
 * Exposes a carrier one-tap phone login to Flutter over a method channel. A "getLoginToken" call
 * is checked, its result is parked in `pending`, and `start` configures the SDK helper and opens
 * its auth page. SDK callbacks come back through `handlePayload`, which completes `pending` with
 * the token or with an error code and a friendly message. Clicks on the page's switch and cancel
 * controls complete it through `finishError`. Only one request can be in flight, because `pending`
 * is cleared only when a reply is sent.
 */
package com.fendalin.client

import android.app.Activity
import android.graphics.Color
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.manager.FeatureManager
import com.mobile.auth.gatewayauth.model.TokenRet
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

internal class AliyunCarrierAuthBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    /**
     * Holds the Flutter result of the one request in flight; non-null means busy, so every
     * completion path must set it back to null or later calls get AUTH_IN_PROGRESS.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Kept so the token callbacks can hide the loading indicator and close the auth page.
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    private val channel =
        MethodChannel(messenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                if (call.method != "getLoginToken") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // A second call is refused instead of overwriting `pending`, which would leave the
                // first caller with no reply.
                if (pending != null) {
                    result.error("AUTH_IN_PROGRESS", "一键登录正在进行中", null)
                    return@setMethodCallHandler
                }

                // Missing, null or whitespace-only secrets all trim to empty and are rejected
                // before `pending` is set, so nothing is left waiting.
                val secret = call.argument<String>("sdkSecret")?.trim().orEmpty()
                if (secret.isEmpty()) {
                    result.error("SDK_SECRET_MISSING", "阿里云号码认证方案密钥未配置", null)
                    return@setMethodCallHandler
                }

                pending = result
                // Falls back to 8_000 ms when the caller passes no timeoutMs.
                start(secret, call.argument<Int>("timeoutMs") ?: 8_000)
            }
        }

    private fun start(secret: String, timeoutMs: Int) {
        val listener = object : TokenResultListener {
            override fun onTokenSuccess(payload: String) = handlePayload(payload, true)
            override fun onTokenFailed(payload: String) = handlePayload(payload, false)
        }
        val helper = PhoneNumberAuthHelper.getInstance(activity.applicationContext, listener)
        authHelper = helper

        // Ask the SDK to limit its network access.
        FeatureManager.getInstance().put("enableReduceNetworkAccess", "true")
        helper.getReporter().setLoggerEnable(false)
        helper.setAuthSDKInfo(secret)
        configureAuthPage(helper)

        // Leaves the agreement checkbox unticked, matching setPrivacyState(false) in the page
        // config.
        helper.setProtocolChecked(false)
        helper.expandAuthPageCheckedScope(true)
        helper.setAuthPageUseDayLight(true)
        helper.getLoginToken(activity, timeoutMs)
    }

    private fun handlePayload(payload: String, success: Boolean) {
        // Callbacks are moved onto the UI thread, so `pending` and the helper's page calls are
        // always touched from that one thread.
        activity.runOnUiThread {
            val data =
                try {
                    TokenRet.fromJson(payload)
                } catch (_: Throwable) {
                    null
                }
            val code = data?.code.orEmpty()
            val token = data?.token.orEmpty()

            // Only code 600000 with a non-empty token counts as a login; the page is closed before
            // the token is returned.
            if (success && code == "600000" && token.isNotEmpty()) {
                authHelper?.apply {
                    hideLoginLoading()
                    quitLoginPage()
                }
                pending?.success(token)
                pending = null
                return@runOnUiThread
            }
            // A success callback with 600001 is not final, so it returns without touching
            // `pending` and waits for a later callback.
            if (success && code == "600001") return@runOnUiThread
            if (!success) {
                authHelper?.apply {
                    hideLoginLoading()
                    quitLoginPage()
                }
                val message = data?.msg.orEmpty()
                // An empty provider code is replaced by CARRIER_AUTH_FAILED so the Dart side
                // always gets a non-empty error code.
                finishError(
                    code = code.ifEmpty { "CARRIER_AUTH_FAILED" },
                    message = friendlyErrorMessage(code, message),
                    details = null,
                )
            }
        }
    }

    /**
     * Branches are tested in order and the first match wins. For example, code 600008 with a
     * message containing "VPN" gets the VPN text, because the message is lowercased and that
     * branch comes first.
     */
    private fun friendlyErrorMessage(code: String, providerMessage: String): String {
        val trimmedCode = code.trim()
        val normalized = providerMessage.lowercase()
        return when {
            trimmedCode == "1102" ||
                normalized.contains("私网ip") ||
                normalized.contains("私网 ip") ||
                normalized.contains("源ip") ||
                normalized.contains("wap网关") ->
                "暂时无法通过移动网络识别本机号码。Wi-Fi 可以保持开启，请确认移动数据已开启并关闭 VPN；双卡手机请将要登录的号码设为当前上网卡后重试。"
            normalized.contains("vpn") || normalized.contains("代理") ->
                "当前网络可能使用了 VPN 或代理。请暂时关闭 VPN/代理并保持移动数据开启，然后重试；Wi-Fi 可以保持开启。"
            trimmedCode in listOf("10101", "410004", "600008") ||
                normalized.contains("移动数据") ||
                normalized.contains("蜂窝") ->
                "本机号码认证需要移动数据网络。请开启移动数据后重试，Wi-Fi 可以保持开启。"
            trimmedCode == "600007" || normalized.contains("无sim") || normalized.contains("未插卡") ->
                "未检测到可认证的手机卡，请确认 SIM 卡已启用后重试，或改用账号登录。"
            trimmedCode in listOf("600009", "600010") || normalized.contains("运营商不支持") ->
                "当前手机卡暂不支持一键登录，请改用账号登录。"
            trimmedCode in listOf("600015", "10103", "410000") ||
                normalized.contains("超时") ||
                normalized.contains("timeout") ->
                "运营商认证响应超时。请确认移动数据可用后重试，或改用账号登录。"
            trimmedCode in listOf("600017", "105113", "1106", "2201", "2202", "2203") ||
                normalized.contains("密钥") ||
                normalized.contains("appid") ||
                normalized.contains("secret") ->
                "一键登录服务暂时不可用，请先使用账号登录；如持续出现，请联系管理员。"
            else -> "暂时无法完成本机号码认证。请确认移动数据已开启后重试，或改用账号登录。"
        }
    }

    /**
     * Completes and clears `pending`; with nothing pending it does nothing, so a callback arriving
     * after a click has already answered sends no second reply.
     */
    private fun finishError(code: String, message: String, details: Any?) {
        pending?.error(code, message, details)
        pending = null
    }

    /**
     * The Y offsets place the logo, number, slogan, login button and switch link top to bottom:
     * 86, 250, 305, 365, 455.
     */
    private fun configureAuthPage(helper: PhoneNumberAuthHelper) {
        helper.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setPageBackgroundPath("carrier_auth_background")
                .setStatusBarColor(Color.rgb(232, 241, 242))
                .setBottomNavColor(Color.rgb(232, 241, 242))
                .setLightColor(true)
                .setNavColor(Color.rgb(232, 241, 242))
                .setNavText("")
                .setWebViewStatusBarColor(Color.rgb(232, 241, 242))
                .setWebNavColor(Color.rgb(247, 253, 253))
                .setWebNavTextColor(Color.rgb(12, 53, 64))
                .setLogoHidden(false)
                .setLogoImgPath("launch_image")
                .setLogoOffsetY(86)
                .setLogoWidth(82)
                .setLogoHeight(82)
                .setNumFieldOffsetY(250)
                .setNumberColor(Color.rgb(12, 53, 64))
                .setNumberSizeDp(30)
                .setSloganText("本机号码由运营商提供认证服务")
                .setSloganTextColor(Color.rgb(79, 107, 114))
                .setSloganTextSizeDp(13)
                .setSloganOffsetY(305)
                .setLogBtnText("一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(18)
                .setLogBtnBackgroundPath("carrier_login_button")
                .setLogBtnHeight(52)
                .setLogBtnMarginLeftAndRight(32)
                .setLogBtnOffsetY(365)
                .setSwitchAccHidden(false)
                .setSwitchAccText("其他登录方式")
                .setSwitchAccTextColor(Color.rgb(32, 124, 151))
                .setSwitchAccTextSizeDp(15)
                .setSwitchOffsetY(455)
                .setPrivacyBefore("我已阅读并同意")
                .setAppPrivacyOne("《用户协议》", "https://app.example/legal/user-agreement")
                .setAppPrivacyTwo("《隐私政策》", "https://app.example/legal/privacy-policy")
                .setPrivacyState(false)
                .setCheckboxHidden(false)
                .setPrivacyTextSize(12)
                .setPrivacyMargin(28)
                .setAppPrivacyColor(Color.rgb(79, 107, 114), Color.rgb(32, 124, 151))
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setLogBtnToastHidden(false)
                .create(),
        )

        // Click 700001 (switch) and 700000 (cancel) close the page and reject `pending` with
        // USER_SWITCH or USER_CANCEL; all other click codes are ignored.
        helper.setUIClickListener { code, _, _ ->
            when (code) {
                "700001" -> {
                    helper.quitLoginPage()
                    finishError("USER_SWITCH", "已切换到其他登录方式", null)
                }
                "700000" -> {
                    helper.quitLoginPage()
                    finishError("USER_CANCEL", "已取消本机号码登录", null)
                }
            }
        }
    }

    private companion object {
        /**
         * The Flutter side must open a channel with this exact name to reach the handler.
         */
        const val CHANNEL = "yu_jian/carrier_auth"
    }
}
