package app.cloud;

import app.device.FrpBoxMenuItem;

/**
 * One entry of the NPS window group menu; title is the label's string resource.
 */
public class TopMenuItem extends FrpBoxMenuItem {
    public final int title;

    public TopMenuItem(int id, int titleRes) {
        super(id, titleRes);
        this.title = titleRes;
    }
}
