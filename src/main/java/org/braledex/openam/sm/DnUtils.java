package org.braledex.openam.sm;

import com.sun.identity.sm.SmsEntryUid;

import java.util.regex.Pattern;

/**
 * Utility class to find whether an LDAP DN represents a Realm or is otherwise within the context of a particular
 * realm.
 */
public class DnUtils {
    /**
     * Matches a whole DN that starts with "o=", has at least one character, then a comma. For
     * example "o=sub,ou=services,dc=x" matches, while "ou=services,dc=x" and "o=top" do not.
     */
    private static Pattern IS_REALM_REGEX = Pattern.compile("o=.+?,.*");

    private DnUtils(){}

    /**
     * Checks whether the given dn is for a Realm.
     *
     * @param dn a String containing an LDAP dn
     * @return a boolean indicating whether the dn presented is for a Realm
     */
    public static boolean isRealmDn(String dn) {
        return IS_REALM_REGEX.matcher(dn).matches();
    }

    /**
     * Checks whether the given dn is for a Realm.
     *
     * @param uid a SmsEntryUid containing an LDAP dn
     * @return a boolean indicating whether the dn presented is for a Realm
     */
    public static boolean isRealm(SmsEntryUid uid) {
        return isRealmDn(uid.getUid());
    }

    /**
     * Checks whether the given dn is the services entry: "ou=services," followed by the root suffix alone.
     *
     * @param dn a String containing an LDAP dn
     * @return a boolean indicating whether the dn presented is the services entry
     */
    public static boolean isServicesDn(String dn) {
        return SmsDn.create(dn).isServicesDn();
    }

    /**
     * Checks whether the given dn is within the context of the realm.
     *
     * @param dn a String containing an LDAP dn
     * @param realm a String containing the DN form of the realm
     * @return a boolean indicating whether the dn presented is within the context of the realm.
     */
    public static boolean dnContainsRealm(String dn, String realm) {
        // A case-sensitive substring test, so the realm must be passed in its DN form.
        return dn.contains("o=" + realm + ",");
    }

    /**
     * Checks whether the given dn is within the context of the service.
     *
     * @param dn a String containing an LDAP dn
     * @param service a String containing the service identifier
     * @return a boolean indicating whether the dn presented is within the context of the service.
     */
    public static boolean dnContainsService(String dn, String service) {
        // Case-insensitive. The service must sit directly under ou=services, e.g. service
        // "MyService" matches "ou=myservice,ou=services,dc=x".
        return dn.toLowerCase().contains("ou=" + service.toLowerCase() + "," + "ou=services" + ",");
    }
}
