/*
 * Supplies the colour sets used by the OSQ theme, one enum constant per family and mode. Each
 * constant stores an id, a dark flag and 23 ARGB fields assigned in a fixed positional order. The
 * id ties a light entry to its dark partner, which lets withTheme and of switch between them.
 * controlText picks a text colour from the mode, the control's kind and its status.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

/** One colour family in light or dark mode. Values are opaque ARGB. */
public enum OsqPalette {
    /**
     * The light constants go through the two-argument constructor, so these four families share
     * one identical colour set and differ only in id.
     */
    SEQ("seq", false), OMNI("omni", false), SING("sing", false), FAB("fab", false),
    /**
     * Dark values are given positionally in the order of the field list, from paper through dis; a
     * shifted argument silently swaps two roles.
     */
    SEQ_DARK("seq", true, -15002344, -14344670, -13555667, -15462381, -12769742, -726290, -2899255, -5729380, -9478298,
            -7505278, -13095373, -1737312, -4702874, -12966864, -2310006, -13292512, -1015209, -10696298, -12371650,
            -5753506, -924439, -15002344, -14607842),
    OMNI_DARK("omni", true, -15461860, -14804183, -14014920, -15790826, -13950128, -1119241, -3685670, -6514764,
            -10396552, -8422760, -13751747, -5794305, -9809178, -14015416, -2705801, -13686241, -1015209, -10696298,
            -12962480, -11389233, -1250825, -15461860, -14935770),
    SING_DARK("sing", true, -15591907, -15065047, -14340807, -15920873, -14865083, -1445898, -4010534, -6970444,
            -10786952, -8549991, -14011584, -6306062, -13408318, -14799550, -2442382, -13752039, -1015209, -10696298,
            -13418929, -13673035, -1642761, -15591907, -15262684),
    FAB_DARK("fab", true, -15198961, -14541290, -13752032, -15659511, -13095913, -791331, -2897742, -5792892, -9739694,
            -7437200, -13291740, -1852836, -7707885, -13424369, -2968981, -13687020, -1015209, -10696298, -12370897,
            -8759537, -857124, -15198961, -14870254);

    /**
     * Shared by a family's light and dark entries; it is the key that withTheme and of match on.
     */
    public final String id;
    public final boolean dark;
    public final int paper, card, raise, sunk, feat, ink, ink2, ink3, ink4, disT,
            hair, acc, accB, accT, gold, goldT, warn, ok, slot, blk, inv, invT, dis;

    OsqPalette(String id, boolean dark) {
        this(id, dark, -3420972, -3420972, -6643788, -4999225, -11185300, -13751232, -11711129, -10656899, -6643788,
                -12501164, -6643788, -8609582, -9867896, -2038286, -4610952, -2107192, -3250865, -10113647, -5394236,
                -11185300, -855310, -855310, -7893083);
    }

    OsqPalette(String id, boolean dark, int paper, int card, int raise, int sunk, int feat,
               int ink, int ink2, int ink3, int ink4, int disT, int hair, int acc, int accB,
               int accT, int gold, int goldT, int warn, int ok, int slot, int blk,
               int inv, int invT, int dis) {
        this.id = id; this.dark = dark; this.paper = paper; this.card = card; this.raise = raise;
        this.sunk = sunk; this.feat = feat; this.ink = ink; this.ink2 = ink2; this.ink3 = ink3;
        this.ink4 = ink4; this.disT = disT; this.hair = hair; this.acc = acc; this.accB = accB;
        this.accT = accT; this.gold = gold; this.goldT = goldT; this.warn = warn; this.ok = ok;
        this.slot = slot; this.blk = blk; this.inv = inv; this.invT = invT; this.dis = dis;
    }

    /**
     * Depends only on the dark flag, so every light family returns the same root, and so does
     * every dark family.
     */
    public String root() { return (dark ? "osq_dark" : "osq_light"); }
    /**
     * Scans the constants in declaration order for the same id with the requested mode, for
     * example SEQ.withTheme(true) gives SEQ_DARK. It returns this when nothing matches instead of
     * throwing.
     */
    public OsqPalette withTheme(boolean dark) {
        for (OsqPalette p : values()) if (p.id.equals(id) && p.dark == dark) return p;
        return this;
    }

    /**
     * Unlike withTheme, an unknown family fails with IllegalArgumentException and the family
     * string as its message.
     */
    public static OsqPalette of(String family, boolean dark) {
        for (OsqPalette p : values()) if (p.id.equals(family) && p.dark == dark) return p;
        throw new IllegalArgumentException(family);
    }

    /** Text colour for a control of the given kind and status. */
    public int controlText(String kind, String status, boolean enabled) {
        // A disabled control wins over every other status; status must be non-null, because equals
        // is called on it.
        if (!enabled || status.equals("disabled")) return disT;
        // In light mode kind is ignored: hover gets one literal and every other status gets
        // another.
        if (!dark) return status.equals("hover") ? 0xff517497 : 0xfff2f2f2;
        // Danger/confirm use a fixed light text on dark themes.
        if (status.equals("danger") || status.equals("confirm")) return 0xfff2f2f2;
        // On dark themes, active tabs and rows use the inverted text colour, while other active
        // controls get opaque white.
        if ((kind.equals("tab") || kind.equals("row")) && status.equals("active")) return invT;
        if (status.equals("active")) return 0xffffffff;
        return ink;
    }

    /** Scale an ARGB literal's alpha without rebuilding its RGB channels. */
    public static int withAlpha(int argb, float alpha) {
        // Only the top byte changes. For example, alpha 0xff scaled by 0.5 gives round(127.5) =
        // 128, so 0x80 replaces it and the low 24 bits are kept.
        return Math.round(((argb >>> 24) & 0xff) * alpha) << 24 | (argb & 0xffffff);
    }

}
