/*
 * Binds a disclaimer list and its display mode from XML with Simple XML, and turns the mode text
 * into a Constants.DisplayDisclaimer value. The root is non-strict, so unknown elements and
 * attributes in the source are ignored, while the display attribute is required by the default of
 * @Attribute.
 */
package com.ralrolor.eprint.ppl.client.data.directory.model;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Disclaimers {
    @Attribute
    private String display;

    /**
     * Inline list: the Disclaimer elements sit directly under the root with no wrapping element.
     */
    @ElementList(inline = true)
    private Vector<Disclaimer> list;

    public String getDisplay()
    {
        return display;
    }

    /**
     * Matches display against each mode's toString ignoring case, so "always" or "ALWAYS" gives
     * ALWAYS and "once" gives ONCE; any other text is logged and gives null.
     */
    public Constants.DisplayDisclaimer getDisplayDisclaimer()
    {
        Constants.DisplayDisclaimer displayDisclaimer;

        if ( this.display.equalsIgnoreCase(Constants.DisplayDisclaimer.ALWAYS.toString()) )
        {
            displayDisclaimer = Constants.DisplayDisclaimer.ALWAYS;
        }
        else if ( this.display.equalsIgnoreCase(Constants.DisplayDisclaimer.ONCE.toString()) )
        {
            displayDisclaimer = Constants.DisplayDisclaimer.ONCE;
        }
        else
        {
            Log.e(Constants.LOG_TAG, "Disclaimers::getDisplayDisclaimer display not setted");
            return null;
        }

        return displayDisclaimer;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

    public Vector<Disclaimer> getList()
    {
        return list;
    }

    public void setList(Vector<Disclaimer> list)
    {
        this.list = list;
    }
}
