/*
 * Computes the EAP-AKA Challenge response from a Base64 EAP-Request and the USIM. getRandAutn
 * walks the request's attributes to extract RAND and AUTN, and keeps the EAP identifier in a
 * static field. getAkaRsp has the USIM run the AKA algorithm and splits RES, CK and IK from its
 * answer. It then derives K_aut through the native key functions and assembles an EAP-Response
 * carrying AT_RES and AT_MAC.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;

public class AKAChallengeRsp {
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    /**
     * Evaluated once at class load; a failed load leaves it false for the life of the process.
     */
    private static final boolean LOADED = loadLibrary();
    public static native byte[] getMasterKey(byte[] id, byte[] ik, byte[] ck);
    public static native byte[] getExpandedMKey(byte[] mk);
    public static native byte[] getATMAC(byte[] k_aut, byte[] aka_rsp);

    /**
     * Identifier of the last challenge parsed by getRandAutn; it is copied into the response
     * header. It is static and shared by all callers.
     */
    private static byte identifier = 0;

    public static boolean loadLibrary() {
        try {
            WfcLog.d("loadLibrary");
            System.loadLibrary("wfcAka.lge");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            WfcLog.e("loadLibrary failed");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.e("loadLibrary failed");
            return false;
        }

        return true;
    }

    /**
     * Returns "" when the native library is missing. Returns null on empty input, an unparsable
     * challenge, no USIM answer or an error tag. Callers that test with TextUtils.isEmpty treat
     * both as failure.
     */
    public static String getAkaRsp(String imsirealm, String akaChallenge, Context mContext) {
        if (LOADED == false) {
            WfcLog.e("loadLibrary failed");
            return "";
        }

        if (TextUtils.isEmpty(imsirealm) || TextUtils.isEmpty(akaChallenge)) {
            WfcLog.d("IMSI EAP or AKAChallenge param is error");
            return null;
        }

        byte[] ik;
        byte[] ck;

        byte[] mk;
        byte[] k_aut;

        byte[] akaRSP;

        byte[] macval;

        byte[] id = imsirealm.getBytes();
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String randautn = getRandAutn(akaChallenge);

        if (randautn == null) {
            WfcLog.e("GetRandAUTN error");
            return null;
        }

        String res = tm.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
                TelephonyManager.AUTHTYPE_EAP_AKA, randautn);
        byte[] resByte;

        if (res == null) {
            WfcLog.e("SIM Calculation error");
            return null;
        }
        resByte = Base64.decode(res, Base64.NO_WRAP);

        /*
            1             Response 단계
            2             RESLEN   = RES의길이
            x             RES      = 인증결과(UMTS alg = RES)
            2             CKLEN    = CK의길이
            16            CK       = Cipher Key
            2             IKLEN    = IK의길이
            16            IK       = Integrity Key
         */
        if (resByte[0] != (byte) 0xDB) {//3gpp authentication response error tag
            WfcLog.d("3gpp authentication error response tag : " + String.format("%02X",
                    resByte[0]));
            return null;
        }

        int res_len = resByte[1] & 0xFF;
        WfcLog.d("RES len : " + res_len);

        //repack consider 4 byte
        int res_len_full = res_len;
        // RES is padded up to the next multiple of 4 bytes for AT_RES: a 6-byte RES becomes 8, and
        // an 8-byte RES stays 8.
        int check_res_len = res_len % 4;
        if (check_res_len != 0) {
            res_len_full += (4 - check_res_len);
        }

        if (res_len_full % 4 != 0) {
            WfcLog.e("res len is not a multiple 4byte, res_len_full : " + res_len_full);
            return null;
        }

        // CK follows the tag, the RES length byte, RES itself and the CK length byte, so it starts
        // at offset 3 + res_len. For an 8-byte RES it fills bytes 11 to 26.
        ck = new byte[16];
        for (int i = 0; i < 16; i++) {
            ck[i] = resByte[(i + 2 + 1 + res_len)];
        }

        // IK follows CK and the IK length byte, at offset 20 + res_len; for an 8-byte RES that is
        // bytes 28 to 43.
        ik = new byte[16];
        for (int i = 0; i < 16; i++) {
            ik[i] = resByte[(i + 2 + 1 + 16 + 1 + res_len)];
        }

        mk = getMasterKey(id, ik, ck);
        byte[] wholeKey = getExpandedMKey(mk);

        // K_aut is the second 16-byte block of the expanded key, bytes 16 to 31.
        k_aut = new byte[16];
        for (int i = 0; i < 16; i++) {
            k_aut[i] = wholeKey[i + 16];
        }

        /*
          4             Code                     = Response, Request 1 byte
          1             Identifier               = Challenge Request
          2             Length                   = packet length
          1             Type                     = EAP-AKA TYPE
          1             Subtype                  = Challenge
          2             Reserved
          4(4n+Res_len) AT_RES                   = attribute type(AT_RES), length

              23            3          res len
              res data      0
              or zero padding

          4+16          AT_MAC                   = attribute type(AT_MAC), length, reserved, MAC

          Res data len is smaller than 4byte boundary, it is need zero padding tempolary
         */

        akaRSP = new byte[32 + res_len_full];
        // Code 2 marks a Response, and it echoes the challenge's identifier. The total length is 8
        // header bytes, 4 AT_RES header bytes, the padded RES and 20 bytes of AT_MAC, which is 32
        // + res_len_full. For an 8-byte RES that is 40, and only the low length byte is written.
        akaRSP[0] = (byte) 0x02;
        akaRSP[1] = identifier;
        akaRSP[2] = (byte) 0x00;
        akaRSP[3] = (byte) (32 + res_len_full);

        // EAP-AKA type value 23
        akaRSP[4] = (byte) 0x17;

        akaRSP[5] = (byte) 0x01;
        akaRSP[6] = (byte) 0x00;
        akaRSP[7] = (byte) 0x00;

        // AT_RES is type 3. Its length counts 4-byte words: one for its header plus the padded
        // RES. Bytes 10 and 11 carry the RES length in bits, so an 8-byte RES gives length 3 and
        // 64 bits.
        akaRSP[8] = (byte) 0x03;
        akaRSP[9] = (byte) ((res_len_full / 4) + 1);
        akaRSP[10] = (byte) 0x00;
        akaRSP[11] = (byte) (res_len * 8);

        // AT_RES data starts at offset 12, so AT_MAC begins right after the padded RES, at offset
        // 20 for an 8-byte RES.
        int macIndex = 12 + res_len_full;
        int resValueLen = 12 + res_len;
        // parsing Result values
        for (int i = macIndex - res_len_full; i < resValueLen; i++) {
            akaRSP[i] = resByte[i - 10];
        }

        //For Zero Padding
        for (int i = resValueLen; i < macIndex; i++) {
            akaRSP[i] = (byte) 0x00;
        }

        // AT_MAC is type 11 with a length of 5 words (20 bytes): type, length, two reserved bytes
        // and a 16-byte MAC.
        akaRSP[macIndex + 0] = (byte) 0x0B;
        akaRSP[macIndex + 1] = (byte) 0x05;
        akaRSP[macIndex + 2] = (byte) 0x00;
        akaRSP[macIndex + 3] = (byte) 0x00;

        // The MAC field is zeroed first, because the MAC is computed with K_aut over the whole
        // packet. The result then overwrites those 16 bytes, so getATMAC must return at least 16
        // bytes.
        for (int i = macIndex + 4; i < akaRSP.length; i++) {
            akaRSP[i] = (byte) 0x00;
        }

        macval = getATMAC(k_aut, akaRSP);

        for (int i = macIndex + 4; i < akaRSP.length; i++) {
            akaRSP[i] = macval[i - (macIndex + 4)];
        }

        String akaRSPStr = new String(Base64.encode(akaRSP, Base64.NO_WRAP));

        return akaRSPStr.trim();
    }

    /**
     * Returns "" when the native library is missing and null on any malformed input. On success it
     * returns Base64 of 34 bytes: length 16, RAND, length 16, AUTN. A request lacking RAND or AUTN
     * leaves that half as zeros.
     */
    public static String getRandAutn(String akaChallenge) {
        if (LOADED == false) {
            WfcLog.e("loadLibrary failed");
            return "";
        }

        if (akaChallenge == null) {
            WfcLog.d("akaChallenge is null");
            return null;
        }
        byte[] result;
        try {
            result = Base64.decode(akaChallenge, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            WfcLog.d("akaChallenge is not valid Base64");
            return null;
        }

        /*
        4 byte : Base64 decoded data is
        Code       :== request("01") 1byte
        Identifier :== challenge Identifier 1byte
        Length     :== packet size(Big endian) 2byte

        EAP-AKA 4byte
        Type       :== EAP-AKA type 1byte
        Subtype    :== subtype 1byte
        Reserved   :== 2byte
         */

        if (result == null || result.length < 8) {
            WfcLog.d("akaChallenge is too short");
            return null;
        }

        if ((result[4] & 0xff) != 23) {
            WfcLog.d("This is not EAP-AKA data");
            return null;
        }

        // The length is the big-endian 16-bit EAP length. Bytes past it are ignored, and a length
        // larger than the received data is rejected.
        int dataLen = ((result[2] & 0xff) << 8) | (result[3] & 0xff);
        if (dataLen > result.length) {
            WfcLog.d("EAP-AKA length exceeds received data");
            return null;
        }

        WfcLog.d("RandAndAutn len : " + dataLen);

        identifier = result[1];
        byte[] randautn = new byte[(1 + 16) + (1 + 16)];

        if (sDEBUG) {
            WfcLog.d("Identifier " + String.format("%02X", identifier));
        }

        // Attributes start after the 8-byte header. Each is a type byte, a length byte counting
        // 4-byte words, and a payload. RAND and AUTN values begin 4 bytes in, after two reserved
        // bytes.
        int cnt = 8;
        int i = 0;
        while (cnt < dataLen) {
            if (cnt + 1 >= dataLen) {
                WfcLog.d("EAP-AKA attribute header is truncated");
                return null;
            }
            // Attribute length is given in units of 4 bytes
            int attrLen = (result[cnt + 1] & 0xff) * 4;
            // A zero length would never advance cnt, and a length past dataLen would read beyond
            // the packet.
            if (attrLen == 0 || cnt + attrLen > dataLen) {
                WfcLog.d("EAP-AKA attribute length is invalid at : " + cnt);
                return null;
            }
            if ((result[cnt] == (byte) 0x01 || result[cnt] == (byte) 0x02)
                    && attrLen < 4 + 16) {
                WfcLog.d("EAP-AKA RAND/AUTN attribute is too short at : " + cnt);
                return null;
            }

            if (result[cnt] == (byte) 0x01) { // AT type - RAND
                randautn[0] = (byte) 16;

                if (sDEBUG) {
                    WfcLog.d("parsing RAND at : " + cnt);
                }

                for (i = 0; i < 16; i++) {
                    randautn[1 + i] = result[cnt + 4 + i];
                }
            } else if (result[cnt] == (byte) 0x02) { // AT type - AUTN
                randautn[17] = (byte) 16;

                if (sDEBUG) {
                    WfcLog.d("parsing AUTN at : " + cnt);
                }

                for (i = 0; i < 16; i++) {
                    randautn[18 + i] = result[cnt + 4 + i];
                }
            } else {
                if (sDEBUG) {
                    WfcLog.d("parsing else.... result[cnt] : " + String.format("%2x", result[cnt]));
                }
            }

            cnt += attrLen;
        }

        String strRandAutn = new String(Base64.encode(randautn, Base64.NO_WRAP));
        return strRandAutn.trim();
    }
}
