/*
 * Maps single-letter access symbols to modes, and picks from a permission string the character
 * that applies to a given privilege level; parseForLevel passes that character to fromSymbol.
 */
package app.device;

public enum AccessMode {
    none(""),
    read("r"),
    write("w"),
    execute("x");

    private String symbol;

    AccessMode(String accessSymbol) {
        symbol = accessSymbol;
    }

    /**
     * A null or unrecognised symbol yields none, so callers never receive null.
     */
    public static AccessMode fromSymbol(String symbol) {
        if (symbol == null)
            return none;

        for (AccessMode p : values()) {
            if (p.symbol.equals(symbol))
                return p;
        }

        return none;
    }

    /**
     * s needs at least three characters: root and owner share the first, admin uses the second and
     * user the third. Example: "rw-" for admin gives "w", which is write.
     */
    public static AccessMode parseForLevel(String s, UserPrivilege privilege) {
        if (privilege == UserPrivilege.none)
            return AccessMode.none;
        String symbol = "";
        switch (privilege) {
            case root:
            case owner: symbol = s.substring(0, 1); break;
            case admin: symbol = s.substring(1, 2); break;
            case user: symbol = s.substring(2, 3); break;
            case none: symbol = s.substring(3, 4); break;
        }

        return AccessMode.fromSymbol(symbol);
    }
}
