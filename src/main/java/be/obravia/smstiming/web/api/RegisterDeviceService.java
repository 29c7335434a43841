/*
 * Registers the device with the API and stores the returned token. perform checks connectivity,
 * reads the platform and web-client ids from config, and sends them with the push registration id
 * and locale. It then reads "Token" from the JSON reply and saves it in DeviceTokenStorage. If
 * GCMHelper now reports a different registration id than the one sent, that id is pushed to the
 * server under the new token. mRegisteringDevice is true only while perform runs and is reset in
 * finally, even on failure.
 */
package be.obravia.smstiming.web.api;

import obravia.helper.XMLConfigHelper;
import obravia.util.Logcat;

import be.obravia.smstiming.system.GCMHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceService {

    private CheckInternetConnectionService mCheckInternetConnectionService = null;
    private boolean mRegisteringDevice;

    public RegisterDeviceService(CheckInternetConnectionService aService) {
        super();

        mCheckInternetConnectionService = aService;
    }

    public boolean registeringDevice() {
        return mRegisteringDevice;
    }

    public CheckInternetConnectionService checkInternetConnectionService() {
        return mCheckInternetConnectionService;
    }

    /**
     * An ApiException from the connectivity check or ApiHandler propagates unchanged. Malformed
     * JSON or a missing "Token" becomes UnexpectedServerResponse, and nothing is stored in that
     * case.
     */
    public String perform(String registrationId, String currentLocale) throws ApiException {
        mRegisteringDevice = true;
        String rawToken = null;
        String deviceToken;
        try {
            mCheckInternetConnectionService.perform();

            final String platform = XMLConfigHelper.getString("app", "platformid");
            final String webClient = XMLConfigHelper.getString("app", "webclientid");
            rawToken = ApiHandler.registerDevice(registrationId, platform, webClient, currentLocale);
            JSONObject tokenJSON = new JSONObject(rawToken);
            deviceToken = tokenJSON.getString("Token");
            // This must happen before updatePushId, which reads the token back from storage to
            // authorize the update.
            DeviceTokenStorage.setDeviceToken(deviceToken);
            // if push id is changed, also update it on the server
            String existingPushId = GCMHelper.get().getRegistrationId();
            // For example, if "A" was sent but GCMHelper now reports "B", the server is updated
            // with "B". A null current id skips the update.
            if (existingPushId != null && !existingPushId.equals(registrationId)) {
                updatePushId(existingPushId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logcat.d("REGISTERDEVICE", "register device: server response: " + rawToken);
            throw new ApiException(e, ApiExceptionType.UnexpectedServerResponse);
        } finally {
            mRegisteringDevice = false;
        }

        return deviceToken;
    }

    private void updatePushId(String pushId) throws ApiException {
        // A null or empty id is ignored, with no connectivity check and no request.
        if (pushId == null || pushId.length() <= 0) {
            return;
        }
        mCheckInternetConnectionService.perform();
        try {
            ApiHandler.updatePushId(pushId, DeviceTokenStorage.getDeviceToken());
        } catch (ApiException e) {
            throw ApiException.checkNotAuthorizedException(e);
        }
    }
}
