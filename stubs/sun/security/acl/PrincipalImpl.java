/*
 * Stand-in for sun.security.acl.PrincipalImpl, which the JDK no longer has:
 * a Principal that carries a user name. HttpServletRequest_Impl makes one of
 * the authenticated user.
 */
package sun.security.acl;

import java.security.Principal;

public class PrincipalImpl implements Principal {

    private String strName;

    public PrincipalImpl(String strName) {
        this.strName = strName;
    }

    public String getName() {
        return strName;
    }

    public boolean equals(Object obj) {
        return (obj instanceof PrincipalImpl) && strName.equals(((PrincipalImpl) obj).strName);
    }

    public int hashCode() {
        return strName.hashCode();
    }

    public String toString() {
        return strName;
    }
}
