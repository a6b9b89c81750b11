package app.device;

/**
 * One entry of a box or container popup menu: what it does (id; type is the same value), its label
 * and optional icon (0: none).
 */
public class FrpBoxMenuItem {
    public final int id;
    public final int type;
    public final int titleRes;
    public final int iconRes;

    public FrpBoxMenuItem(int id, int titleRes) {
        this(id, titleRes, 0);
    }

    public FrpBoxMenuItem(int id, int titleRes, int iconRes) {
        this.id = id;
        this.type = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
