/*
 * Saves one bitmap as a PNG file named by a GUID in the app's private files directory and reads it
 * back. Storing null removes the file, and failures are printed instead of thrown.
 */
package telrorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import be.obravia.smstiming.system.ApplicationController;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapStorage
{
    private String _filePath = null;
    /**
     * Taken from the application singleton when the field is initialised, before the constructor
     * body runs.
     */
    private Context _ctx = ApplicationController.instance().getApplicationContext();
    
    public BitmapStorage(String aGUID)
    {
        _filePath = _ctx.getFilesDir().getAbsolutePath() + "/" + aGUID;
    }
    
    public void store(Bitmap aBitmap)
    {
        if (aBitmap == null)
        {
            delete();
        }
        else
        {
            try
            {
                FileOutputStream out = new FileOutputStream(_filePath);
                try
                {
                    aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }
                finally
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private void delete()
    {
        File f = new File(_filePath);
        f.delete();
    }
    
    /**
     * Returns null if the file is missing or cannot be decoded.
     */
    public Bitmap read()
    {
        Bitmap result = null;
        try
        {
            result = BitmapFactory.decodeFile(_filePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
