/*
 * Registers the device for push messages on a background thread and then sends the resulting
 * registration id to the API service. m_thread blocks a second registration while one is under
 * way.
 */
package telrorio;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.system.GCMHelper;
import be.obravia.smstiming.web.api.ApiException;

public class GCMService
{
    Thread m_thread = null;
    
    public void registerAsync()
    {
        if (m_thread == null)
        {
            m_thread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // Registration must finish before its id is read, which is why these two
                        // calls run in this order.
                        GCMHelper.get().register();
                        ApplicationController.instance().getApiService().updatePushId(GCMHelper.get().getRegistrationId());
                    }
                    catch (ApiException e)
                    {
                        // An API failure is only printed, and the thread still clears m_thread
                        // below.
                        e.printStackTrace();
                    }
                    
                    // Cleared at the end so that a later registerAsync call can register again.
                    m_thread = null;
                }
            };
            
            m_thread.start();
        }
    }
}
