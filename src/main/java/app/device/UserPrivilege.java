/*
 * Lists privilege ranks from none at level 0 to owner at level 4 and converts numbers or strings
 * into them. fromLevel matches the enum's own levels, whereas fromCode and fromString read an
 * inverted code where 0 means root and 3 means none; neither can yield owner.
 */
package app.device;

import app.util2.Logger;

public enum UserPrivilege
    {
    none("none", 0),
    user("user", 1),
    admin("admin", 2),
    root("root", 3),
    owner("owner", 4);

    private String name;
    private int level;

    private UserPrivilege(String name, int level)
        {
        this.name=name;
        this.level=level;
        }

    public int getLevel() { return(level); }

    public static UserPrivilege fromLevel (int level)
        {
        for (UserPrivilege p : UserPrivilege.values())
            {
            if (p.level==level) return (p);
            }
            // Unmatched levels such as 7 fall back to none.
            return (none);
        }

    public static UserPrivilege fromCode (int level)
        {
        if (level==0) return (UserPrivilege.root);
        else if (level==1) return (UserPrivilege.admin);
        else if (level==2) return (UserPrivilege.user);
        else if (level==3) return (UserPrivilege.none);
        else
            {
            Logger.error("", "BeroPrivileges: Nieznana wartość: "+level);
            return (none);
            }
        }

    /**
     * A null argument throws NullPointerException, since equals is called on it; unknown text is
     * logged and mapped to none.
     */
    public static UserPrivilege fromString (String level)
        {
        if (level.equals("0")) return (UserPrivilege.root);
        else if (level.equals("1")) return (UserPrivilege.admin);
        else if (level.equals("2")) return (UserPrivilege.user);
        else if (level.equals("3")) return (UserPrivilege.none);
        else
            {
            Logger.error("", "BeroPrivileges: Nieznana wartość: "+level);
            return(none);
            }
        }

    }
