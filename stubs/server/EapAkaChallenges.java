/*
 * Part of the entitlement-server stand-ins (see AttEntitlementServer, TelusEntitlementServer): it
 * issues EAP-Request/AKA-Challenge packets (RFC 4187: AT_RAND and AT_AUTN, fresh random values)
 * and accepts an EAP-Response/AKA-Challenge as the answer to the last challenge issued under a
 * key when it is well formed: same identifier, consistent length, AT_RES and a 16-byte AT_MAC.
 * The stand-in holds no subscriber keys, so it does not verify RES or the MAC value.
 */
package server;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EapAkaChallenges {
    private static final int EAP_AKA = 23, SUBTYPE_CHALLENGE = 1;
    private static final int AT_RAND = 1, AT_AUTN = 2, AT_RES = 3, AT_MAC = 11;

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Integer> mPending = new ConcurrentHashMap<>();

    /** A new Base64 EAP-Request/AKA-Challenge for key; it replaces the key's earlier challenge. */
    public String issue(String key) {
        int identifier = mRandom.nextInt(256);
        byte[] packet = new byte[48];
        packet[0] = 1;
        packet[1] = (byte) identifier;
        packet[3] = (byte) packet.length;
        packet[4] = EAP_AKA;
        packet[5] = SUBTYPE_CHALLENGE;
        byte[] value = new byte[16];
        for (int at = 0; at < 2; at++) {
            int offset = 8 + 20 * at;
            packet[offset] = (byte) (at == 0 ? AT_RAND : AT_AUTN);
            packet[offset + 1] = 5;
            mRandom.nextBytes(value);
            System.arraycopy(value, 0, packet, offset + 4, 16);
        }
        mPending.put(key, identifier);
        return Base64.getEncoder().encodeToString(packet);
    }

    /** True, once, for a well-formed answer to key's pending challenge. */
    public boolean accept(String key, String answer) {
        Integer identifier = mPending.get(key);
        if (identifier == null || answer == null || !isAnswer(answer, identifier)) {
            return false;
        }
        return mPending.remove(key, identifier);
    }

    private static boolean isAnswer(String answer, int identifier) {
        byte[] p;
        try {
            p = Base64.getDecoder().decode(answer);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (p.length < 8 || p[0] != 2 || (p[1] & 0xff) != identifier
                || (((p[2] & 0xff) << 8) | (p[3] & 0xff)) != p.length
                || p[4] != EAP_AKA || p[5] != SUBTYPE_CHALLENGE) {
            return false;
        }
        boolean res = false, mac = false;
        for (int offset = 8; offset < p.length; ) {
            int length = offset + 1 < p.length ? (p[offset + 1] & 0xff) * 4 : 0;
            if (length == 0 || offset + length > p.length) {
                return false;
            }
            res |= p[offset] == AT_RES && length >= 8;
            mac |= p[offset] == AT_MAC && length == 20;
            offset += length;
        }
        return res && mac;
    }
}
