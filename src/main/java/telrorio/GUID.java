/*
 * Produces a new random UUID as a lowercase string.
 */
package telrorio;

import java.util.Locale;
import java.util.UUID;

public class GUID
{
    public String guid()
    {
        return UUID.randomUUID().toString().toLowerCase(Locale.getDefault());
    }
}
