/*
 * Checks that the AT&T and TELUS AKAChallengeRsp classes build the same EAP-AKA answer as one
 * assembled by hand. The test builds a Challenge from fixed RAND and AUTN, makes the Robolectric
 * SIM return fixed RES, CK and IK, and derives the expected AT_MAC from a SHA-1 master key and the
 * engine's own key expansion. That expansion is pinned separately against a known vector. A
 * failing SIM or a malformed request must give null from both engines.
 */
package com.lge.wfcconnectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EAP-AKA answers of both engines through the native key derivation (RFC 4187). */
@RunWith(RobolectricTestRunner.class)
public class AKAChallengeRspTest {
    private static final String IDENTITY = "0310410123456789@nai.epc.mnc410.mcc310.3gppnetwork.org";
    /**
     * bytes counts up from its start, so RAND is 0x11 to 0x20 and RES is 0x33 to 0x38; distinct
     * runs make any swapped field show.
     */
    private static final byte[] RAND = bytes(0x11, 16), AUTN = bytes(0x22, 16), RES = bytes(0x33, 6);
    private static final byte[] CK = bytes(0x44, 16), IK = bytes(0x55, 16);

    private static byte[] bytes(int start, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (start + i);
        }
        return b;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** An EAP-AKA Challenge packet (code 1: request, 2: response) of the given length, identifier 0x2A. */
    private static byte[] akaChallenge(int code, int length) {
        // Only the low length byte is set, so packets must stay under 256 bytes, and bytes 6 and 7
        // stay as the zero reserved field.
        byte[] p = new byte[length];
        p[0] = (byte) code;
        p[1] = 0x2A;
        p[3] = (byte) length;
        p[4] = 23;
        p[5] = 1;
        return p;
    }

    /** EAP-Request/AKA-Challenge: AT_RAND, an attribute to skip, AT_AUTN. */
    private static byte[] challenge() {
        // 52 bytes: the 8-byte header, then AT_RAND at 8 (length 5 words, 20 bytes) with RAND at
        // 12, then an empty 4-byte AT_CHECKCODE at 28, then AT_AUTN at 32 with AUTN at 36.
        byte[] p = akaChallenge(1, 8 + 20 + 4 + 20);
        p[8] = 1;
        p[9] = 5;
        System.arraycopy(RAND, 0, p, 12, 16);
        p[28] = (byte) 134; // AT_CHECKCODE, skipped
        p[29] = 1;
        p[32] = 2;
        p[33] = 5;
        System.arraycopy(AUTN, 0, p, 36, 16);
        return p;
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /** What the SIM is asked: RAND and AUTN, each behind its length. */
    private static String randAutn() {
        byte[] randAutn = new byte[34];
        randAutn[0] = 16;
        System.arraycopy(RAND, 0, randAutn, 1, 16);
        randAutn[17] = 16;
        System.arraycopy(AUTN, 0, randAutn, 18, 16);
        return b64(randAutn);
    }

    /** The SIM answers with RES, CK and IK behind the given tag. */
    private static Context simAnswering(int tag) {
        Context app = Host.app();
        // 42 bytes: the tag, RES length 6, RES at 2, then 16 and CK at 9, then 16 and IK at 26.
        byte[] answer = new byte[2 + RES.length + 34];
        answer[0] = (byte) tag;
        answer[1] = (byte) RES.length;
        System.arraycopy(RES, 0, answer, 2, RES.length);
        answer[2 + RES.length] = 16;
        System.arraycopy(CK, 0, answer, 3 + RES.length, 16);
        answer[19 + RES.length] = 16;
        System.arraycopy(IK, 0, answer, 20 + RES.length, 16);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIccAuthentication(b64(answer));
        return app;
    }

    /** The answer RFC 4187 prescribes, with K_aut from the native PRF. */
    private static byte[] expectedAnswer(byte[] expandedKey) throws Exception {
        // 40 bytes: AT_RES at 8, holding the RES length in bits (48) and RES padded to 12 bytes,
        // then AT_MAC at 20 with its 16-byte value at 24.
        byte[] p = akaChallenge(2, 8 + 12 + 20);
        p[8] = 3;
        p[9] = 3;
        p[11] = (byte) (RES.length * 8);
        System.arraycopy(RES, 0, p, 12, RES.length);
        p[20] = 11;
        p[21] = 5;
        // The MAC is taken over the whole packet while its MAC field is still zero, and the copy
        // cuts it to 16 bytes. K_aut is bytes 16 to 31 of the expanded key, after K_encr.
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(Arrays.copyOfRange(expandedKey, 16, 32), "HmacSHA1"));
        System.arraycopy(hmac.doFinal(p), 0, p, 24, 16);
        return p;
    }

    private static byte[] masterKey() throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(IDENTITY.getBytes());
        sha1.update(IK);
        return sha1.digest(CK);
    }

    @Test
    public void prfMatchesThePublishedFips186Vector() {
        byte[] xkey = hex("bd029bbe7f51960bcf9edb2b61f06f0feb5a38b6");
        byte[] x = hex("2070b3223dba372fde1c0ffc7b2e3b498b2606143c6c18bacb0f6c55babb13788e20d737a3275116");
        byte[] att = com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getExpandedMKey(xkey);
        assertEquals(160, att.length);
        assertArrayEquals(x, Arrays.copyOf(att, 40));
        // Both engines must expand the key to the same 160 bytes, not just to the same first 40
        // that the vector covers.
        assertArrayEquals(att, com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp.getExpandedMKey(xkey));
    }

    @Test
    public void attAnswersTheChallenge() throws Exception {
        Context app = simAnswering(0xDB);
        assertEquals(randAutn(), com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getRandAutn(b64(challenge())));
        byte[] mk = masterKey();
        assertArrayEquals(mk, com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getMasterKey(IDENTITY.getBytes(), IK, CK));
        byte[] expected = expectedAnswer(com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getExpandedMKey(mk));
        assertEquals(b64(expected), com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getAkaRsp(IDENTITY, b64(challenge()), app));
    }

    @Test
    public void telusAnswersTheChallenge() throws Exception {
        Context app = simAnswering(0xDB);
        assertEquals(randAutn(), com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp.getRandAutn(b64(challenge())));
        // For TELUS the master key comes from the test's own SHA-1, and it is checked only through
        // the final answer.
        byte[] expected = expectedAnswer(com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp.getExpandedMKey(masterKey()));
        assertEquals(b64(expected), com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp.getAkaRsp(IDENTITY, b64(challenge()), app));
    }

    @Test
    public void badChallengesAndSimErrorsGiveNoAnswer() {
        byte[] notAka = challenge();
        // With the EAP type changed from 23, the packet is no longer an AKA packet.
        notAka[4] = 18;
        byte[] truncated = Arrays.copyOf(challenge(), 40);
        // Cut to 40 bytes with the header length agreeing, the packet's AT_AUTN at 32 declares 20
        // bytes, but only 8 remain.
        truncated[3] = 40;
        // A SIM answer tagged 0xDC instead of 0xDB must leave both engines without a response,
        // even for a valid challenge.
        Context app = simAnswering(0xDC);
        for (byte[] bad : new byte[][] {notAka, truncated}) {
            assertNull(com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getRandAutn(b64(bad)));
            assertNull(com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp.getRandAutn(b64(bad)));
        }
        assertNull(com.lge.wfcconnectivity.att.ses.AKAChallengeRsp.getAkaRsp(IDENTITY, b64(challenge()), app));
        assertNull(com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp.getAkaRsp(IDENTITY, b64(challenge()), app));
    }
}
