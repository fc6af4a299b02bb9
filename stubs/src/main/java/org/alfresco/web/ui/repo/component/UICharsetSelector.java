// Stand-in for the host's UICharsetSelector: the character sets a user can choose from.
package org.alfresco.web.ui.repo.component;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public final class UICharsetSelector
{
    private UICharsetSelector()
    {
    }

    /** The Java VM's character sets, by name. */
    public static List<SelectItem> getCharsetEncodingList()
    {
        List<SelectItem> items = new ArrayList<>();
        for (Charset charset : Charset.availableCharsets().values())
        {
            items.add(new SelectItem(charset.name(), charset.displayName()));
        }
        return items;
    }
}
