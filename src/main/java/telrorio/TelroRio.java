/*
 * Manages a member card for the current user. It keeps a GUID stored in shared preferences,
 * generating one if none is stored, and a picture stored under that GUID. It also renders a QR
 * code from the user and GUID. logout() clears the picture first and then the GUID.
 */
package telrorio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class TelroRio
{
    /**
     * The QR bitmap is 256 by 256 pixels.
     */
    private static final int qrSize = 256 /* px */;
    public static final String kGUIDKey = "MemberCardGUID";
    
    /**
     * Field initialisers run before the constructor body, so settings already exists when the
     * constructor calls getGUID.
     */
    private SharedPreferences settings = ApplicationController.instance().getApplicationContext().getSharedPreferences("TelroRio", 0);
    
    private String m_GUID;
    private User m_currentUser;
    private Bitmap m_picture;
    
    public TelroRio()
    {
        m_currentUser = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
        // A missing key reads back as "", so a GUID is generated and saved on first use.
        if (getGUID() == null || getGUID().length() == 0)
        {
            setGUID(new GUID().guid());
        }
    }
    
    public String getGUID()
    {
        // The stored value is read once and cached.
        if (m_GUID == null)
        {
            m_GUID = settings.getString(kGUIDKey, "");
        }
        return m_GUID;
    }
    
    public void setGUID(String aValue)
    {
        // Only when the value changes: null removes the key, anything else overwrites it, and
        // commit writes the change synchronously.
        if (m_GUID != aValue)
        {
            m_GUID = aValue;
            SharedPreferences.Editor settingsEditor;
            if (m_GUID == null)
            {
                settingsEditor = settings.edit().remove(kGUIDKey);
            }
            else
            {
                settingsEditor = settings.edit().putString(kGUIDKey, m_GUID);
            }
            settingsEditor.commit();
        }
    }
    
    public User getCurrentUser()
    {
        return m_currentUser;
    }
    
    public boolean needOnlineRegistration()
    {
        return new UserValidator(m_currentUser).needOnlineRegistration();
        
    }
    
    public Bitmap getPicture()
    {
        // A null read is not cached, so the next call tries storage again.
        if (m_picture == null)
        {
            m_picture = new BitmapStorage(getGUID()).read();
        }
        return m_picture;
    }
    
    public void setPicture(Bitmap aPicture)
    {
        m_picture = aPicture;
        // The GUID keys the stored picture, so a picture belongs to one card.
        new BitmapStorage(getGUID()).store(m_picture);
    }
    
    public Bitmap getQRPicture() throws WriterException
    {
        return getQRCode(qrSize);
    }
    
    public void logout()
    {
        // The picture must be cleared before the GUID, because setPicture uses getGUID to find
        // where the old picture is stored.
        setPicture(null);
        setGUID(null);
    }
    
    private Bitmap getQRCode(int aDimension) throws WriterException
    {
        QRCodeWriter writer = new QRCodeWriter();
        // Encodes the registration string for the user and the current GUID into a square matrix
        // of aDimension modules per side.
        BitMatrix bitMatrix = writer.encode(new RegistrationStringComposer(m_currentUser, m_GUID).registrationString(), BarcodeFormat.QR_CODE, aDimension, aDimension);
        
        // Create a bitmap
        Bitmap bmp = Bitmap.createBitmap(aDimension, aDimension, Bitmap.Config.RGB_565);
        
        for (int x = 0; x < aDimension; x++)
        {
            for (int y = 0; y < aDimension; y++)
            {
                // Each true cell is drawn black and each false cell white, filling the RGB_565
                // bitmap one pixel at a time.
                bmp.setPixel(y, x, bitMatrix.get(y, x) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }
}
