package app.settings;

import android.content.Context;

import com.google.common.base.Strings;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Checks the display's licence. The remote check asks the licence server; the local check
 * applies the trial the server granted. Neither stores whether the display is licensed: the
 * callers do that with AppStatus.storeLicence.
 */
public final class LicenceChecker {
    /** The licence server the check asks, unless the "licenceServer" setting (AppSettings.licenceServer) names another. */
    public static final String LICENCE_SERVER = "https://licence.player-codes.example/check";

    /**
     * Asks the licence server about the licence code (AppSettings.emailAddress) and hardware key.
     * The server answers JSON: "licensed", "type", "trialDays", "leaseDays" and "status"; the
     * terms are stored and whether the display is licensed is returned. No answer, or a refusal,
     * throws.
     */
    public static boolean checkRemoteLicence(Context context) throws Exception {
        if (Strings.isNullOrEmpty(AppSettings.emailAddress)) {
            throw new Exception("No licence code");
        }
        FormBody body = new FormBody.Builder()
                .add("licenceCode", AppSettings.emailAddress)
                .add("hardwareKey", Strings.nullToEmpty(AppSettings.hardwareKey))
                .add("version", AppStatus.getVersionName(context))
                .build();
        Request request = new Request.Builder().url(AppSettings.licenceServer).post(body).build();
        try (Response response = AppStatus.newHttpClientBuilder().build().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("Licence server refused the check: HTTP " + response.code());
            }
            JSONObject answer = new JSONObject(response.body().string());
            AppStatus.storeLicenceTerms(context, answer.optString("type"), answer.optInt("trialDays"),
                    answer.optInt("leaseDays"), answer.optInt("status"));
            return answer.getBoolean("licensed");
        }
    }

    /** Licensed while a trial granted by the licence server has days left. */
    public static boolean checkLocalLicence(Context context) {
        // Reading the days left also reads the licence type.
        return AppStatus.getTrialDaysRemaining(context) > 0 && AppStatus.licenceType.equals("trial");
    }
}
