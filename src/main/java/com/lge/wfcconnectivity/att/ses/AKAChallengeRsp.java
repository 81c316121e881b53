/*
 * Turns a base64 EAP-AKA challenge into a base64 EAP-AKA response. getRandAutn parses the
 * challenge's attributes into the RAND/AUTN block the SIM takes and saves the packet identifier in
 * a static field. getAkaRsp sends that block to the USIM and splits the result into RES, CK and
 * IK. It then derives keys through the three native methods and assembles the response around the
 * saved identifier. Because the identifier is static, it belongs to whichever challenge was parsed
 * last.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;

public class AKAChallengeRsp {

    private static boolean sDEBUG = CommonConfig.sDEBUG;

    static {
        // A load failure is only logged, so the class still loads but each native method fails
        // when it is first called.
        try{
            System.loadLibrary("wfcAka.lge");
        }catch(UnsatisfiedLinkError e){
            e.printStackTrace();
            WfcLog.e("loadLibrary failed");
        }catch(Exception e){
            e.printStackTrace();
            WfcLog.e("loadLibrary failed");
        }
    }

    private static byte identifier = 0;

    public static String getAkaRsp(String imsirealm, String mAkachallenge, Context mContext){

        if(TextUtils.isEmpty(imsirealm) == true || TextUtils.isEmpty(mAkachallenge) == true){
            WfcLog.d("IMSI EAP or AKAChallenge param is error");
            return null;
        }

        // The identity bytes use the platform default charset and feed the master-key derivation
        // together with IK and CK.
        byte[] id = imsirealm.getBytes();

        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String randautn = getRandAutn(mAkachallenge);

        if(randautn == null){
            WfcLog.e("GetRandAUTN error");
            return null;
        }

        String res = tm.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
                                             TelephonyManager.AUTHTYPE_EAP_AKA,
                                             randautn);

        if(res == null) {
            WfcLog.e("SIM Calculation error");
            return null;
        }

        byte[] resByte = Base64.decode(res, Base64.NO_WRAP);

        // The SIM result is read as a tag byte and the RES length, then RES, then a length byte
        // and 16 CK bytes, then a length byte and 16 IK bytes. That needs 36 plus the RES length
        // in total.
        if(resByte.length < 2) {
            WfcLog.e("3gpp authentication response is too short");
            return null;
        }

        if(resByte[0] != (byte) 0xDB) {
            WfcLog.d("3gpp authentication error response tag : " +
                     String.format("%02X", resByte[0]));
            return null;
        }

        int res_len = 0xff&resByte[1];
        WfcLog.d("RES len : " + res_len);

        if(resByte.length < 36 + res_len) {
            WfcLog.e("3gpp authentication response is too short");
            return null;
        }

        // Rounds RES up to whole 4-byte words for the AT_RES attribute, e.g. 6 becomes 8 and 8
        // stays 8.
        int res_len_full = (res_len % 4 == 0) ? res_len : (res_len + (4 - (res_len % 4)));

        if(res_len_full % 4 != 0){
            WfcLog.e("res len is not a multiple 4byte, res_len_full : " + res_len_full);
            return null;
        }

        byte[] ck = new byte[16];

        // CK starts after the tag, the length byte, RES and CK's own length byte, at offset 3 plus
        // the RES length.
        for(int i=0; i<16; i++){
            ck[i] = resByte[i+3+res_len];
        }

        byte[] ik = new byte[ 16 ];

        for(int i=0; i<16; i++){
            ik[i] = resByte[i+20+res_len];
        }

        byte[] mk = getMasterKey(id, ik, ck);

        byte[] wholeKey =  getExpandedMKey(mk);
        byte[] k_aut = new byte[16];

        // Bytes 16 to 31 of the expanded key serve as the key for the MAC below.
        for(int i=0; i<16; i++){
            k_aut[i] = wholeKey[i+16];
        }

        // The packet holds eight header bytes, a 4-byte AT_RES header plus the padded RES, and 20
        // bytes of AT_MAC; with an 8-byte RES that is 40 bytes.
        byte[] akaRSP = new byte[res_len_full + 32];

        akaRSP[0] = 2;
        akaRSP[1] = identifier;
        akaRSP[2] = 0;
        akaRSP[3] = (byte)(akaRSP.length & 0xff);
        akaRSP[4] = 23;
        akaRSP[5] = 1;
        akaRSP[6] = 0;
        akaRSP[7] = 0;

        //AT_RES
        akaRSP[8] = 3;
        // Attribute lengths count 4-byte words, so an 8-byte RES gives 3 words, while byte 11
        // holds the RES length in bits.
        akaRSP[9] = (byte) (res_len_full / 4 + 1);
        akaRSP[10] = 0;
        akaRSP[11] = (byte) (res_len * 8);

        for(int i = 12; i < 12 + res_len; i++){
            // RES starts at offset 2 of the SIM result, hence the shift by 10.
            akaRSP[i] = resByte[i - 10];
        }

        for(int i = 12 + res_len; i < 12 + res_len_full; i++){
            akaRSP[i] = 0;
        }

        //AT_MAC
        akaRSP[ 12 + res_len_full ] = 11;
        akaRSP[ 13 + res_len_full ] = 5;
        akaRSP[ 14 + res_len_full ] = 0;
        akaRSP[ 15 + res_len_full ] = 0;
        // The MAC field is zeroed first, because the MAC is computed over the whole packet and
        // only then written into that field.
        for(int i = 16 + res_len_full; i < akaRSP.length; i++){
            akaRSP[i] = 0;
        }

        byte[] macval = getATMAC(k_aut, akaRSP);

        for(int i = 16 + res_len_full; i < akaRSP.length; i++){
            akaRSP[i] = macval[i - (16 + res_len_full)];
        }

        String akaRSPStr = new String(Base64.encode(akaRSP, Base64.NO_WRAP));

        return akaRSPStr.trim();
    }

    public static String getRandAutn(String akaChallenge){

        if(akaChallenge == null){
            WfcLog.d("akaChallenge is null");
            return null;
        }

        byte[] result;
        try {
            result = Base64.decode(akaChallenge, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            WfcLog.d("akaChallenge is not valid base64");
            return null;
        }

        // The header needs 8 bytes: byte 4 must be 23, bytes 2 and 3 give the big-endian packet
        // length, and attributes begin at offset 8.
        if(result.length < 8){
            WfcLog.d("akaChallenge is too short");
            return null;
        }

        if((result[4]&0xff) != 23){
             WfcLog.d("This is not EAP-AKA data");
             return null;
        }

        int dataLen = ((result[2]&0xff)<<8) | (result[3]&0xff);
        WfcLog.d("RandAndAutn len : " + dataLen);

        // Parsing stops at the declared length or the decoded length, whichever is smaller, so a
        // bad length byte cannot cause reads past the array.
        int limit = Math.min(dataLen, result.length);

        int cnt = 8;
        // The block is a length byte 16 and 16 RAND bytes, then a length byte 16 and 16 AUTN
        // bytes; a missing attribute leaves its half zero.
        byte[] randautn = new byte[34];

        identifier = result[1];

        if(sDEBUG) WfcLog.d("Identifier " + String.format("%02X", identifier));

        while(true){
            if(cnt >= limit){
               break;
            }

            if(cnt + 1 >= limit){
                WfcLog.d("EAP-AKA attribute is truncated");
                return null;
            }

            int attrLen = (result[cnt+1]&0xff)*4;

            // A zero length would never advance the loop and an oversized one would run past the
            // limit, so either aborts the parse.
            if(attrLen == 0 || cnt + attrLen > limit){
                WfcLog.d("EAP-AKA attribute length is invalid");
                return null;
            }

            if((result[cnt] == 1 || result[cnt] == 2) && attrLen < 20){
                WfcLog.d("EAP-AKA RAND/AUTN attribute is too short");
                return null;
            }

            if(result[cnt] == 1){

                randautn[0] = 16;

                if(sDEBUG) WfcLog.d("parsing RAND at : " + cnt);

                for(int i=0; i<16; i++){
                    randautn[i+1] = result[cnt+4+i];
                }

            }else if(result[cnt] == 2){

                randautn[17] = 16;

                if(sDEBUG) WfcLog.d("parsing AUTN at : " + cnt);

                for(int i=0; i<16; i++){
                    randautn[i+18] = result[cnt+4+i];
                }

            }else{

                if(sDEBUG) WfcLog.d("parsing else.... result[cnt] : " + String.format("%2x", result[cnt]));

            }

            cnt = cnt + attrLen; //next attribute
        }

        String strRandAutn = new String(Base64.encode(randautn, Base64.NO_WRAP));

        return strRandAutn.trim();
    }

    public static native byte[] getMasterKey(byte[] id, byte[] ik, byte[] ck);
    public static native byte[] getExpandedMKey(byte[] masterKey);
    public static native byte[] getATMAC(byte[] key, byte[] data);
}
