/*
 * Uploads the held bitmap as the user picture. It converts the bitmap to bytes with
 * UserImageHelper and sends them with the image/jpeg media type, returning true afterwards. A null
 * picture makes no API call and returns false.
 */
package telrorio.services;

import android.graphics.Bitmap;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.registration.util.UserImageHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.IApiService;

import telrorio.services.base.UnconditionalService;

public class UserPictureUploadService extends UnconditionalService<Boolean> {
	
	private Bitmap m_picture;
	
	public UserPictureUploadService(Bitmap aPicture) {
		m_picture = aPicture;
	}
	
	@Override
	public Boolean perform() throws ApiException {		
		if (m_picture != null) {
			IApiService apiService = ApplicationController.instance().getApiService();
			String mediaType = "image/jpeg";
			byte[] data = UserImageHelper.convert(m_picture);
			apiService.uploadUserPicture(data, mediaType);
			
			return true;
		}
		// No picture is not an error; OnlineRegistrationProcess checks only the error, so this
		// false still counts as success there.
		return false;
	}
}
