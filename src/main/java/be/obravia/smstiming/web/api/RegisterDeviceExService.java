/*
 * Returns the device token, asking the API for a new one only when storage holds none. A
 * one-permit semaphore lets one caller at a time check and register, so a caller that waits then
 * finds the token the first caller stored and skips the API. Registration runs in a fixed order:
 * check connectivity, set the configured sender id, register with GCM, then pass the resulting
 * registration id and the selected language to RegisterDeviceService.perform, which stores the
 * token it returns.
 */
package be.obravia.smstiming.web.api;

import obravia.helper.LanguageHelper;
import obravia.helper.XMLConfigHelper;
import obravia.util.Logcat;

import be.obravia.smstiming.system.GCMHelper;

import java.util.concurrent.Semaphore;

import telrorio.services.base.ConditionalService;

public class RegisterDeviceExService extends ConditionalService<String> {

    static String x = null;
    private final Semaphore mAvailable = new Semaphore(1);
    private RegisterDeviceService mRegisterDeviceService = null;

    public RegisterDeviceExService(RegisterDeviceService aRegisterDeviceService) {
        super();
        mRegisterDeviceService = aRegisterDeviceService;
    }

    @Override
    public String perform() throws ApiException {
        try {
            Logcat.d("REGISTERDEVICE", "some method want know token");
            // The permit is taken before needPerform so that the check and the registration happen
            // as one step across threads.
            mAvailable.acquire();
            final String token;
            if (needPerform()) {
                Logcat.d("REGISTERDEVICE", "will request API for token");
                mRegisterDeviceService.checkInternetConnectionService().perform();
                GCMHelper.get().setSenderId(XMLConfigHelper.getString("obravia", "c2dmsender"));
                GCMHelper.get().register();
                token = mRegisterDeviceService.perform(GCMHelper.get().getRegistrationId(),
                        LanguageHelper.getSelectedLang());
                Logcat.d("REGISTERDEVICE", "got token from API " + token);
            } else {
                token = defaultPerformResult();
                Logcat.d("REGISTERDEVICE", "already have stored token " + token);
            }
            mAvailable.release();
            return token;
        } catch (final InterruptedException e) {
            Logcat.d("REGISTERDEVICE", "exception: interrupted ");
            e.printStackTrace();
            throw new ApiException(e, ApiExceptionType.Unknown);
        } catch (final ApiException e) {
            Logcat.d("REGISTERDEVICE", "exception: api (no internet)");
            e.printStackTrace();
            mAvailable.release();
            throw new ApiException(e, e.getExceptionType());
        } catch (final RuntimeException e) {
            mAvailable.release();
            throw e;
        }
    }

    @Override
    public Boolean needPerform() {
        final String deviceToken = DeviceTokenStorage.getDeviceToken();
        // An empty string counts as missing, so "" triggers a new registration just like null.
        return deviceToken == null || deviceToken.length() == 0;
    }

    @Override
    protected String defaultPerformResult() {
        return DeviceTokenStorage.getDeviceToken();
    }
}
