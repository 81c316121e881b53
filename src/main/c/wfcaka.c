/*
 * libwfcAka.lge: EAP-AKA key derivation (RFC 4187) for the AKAChallengeRsp classes of both
 * engines.
 *   getMasterKey(id, ik, ck)  MK = SHA-1(Identity | IK | CK), 20 bytes
 *   getExpandedMKey(mk)       the FIPS 186-2 (change notice 1) PRF of RFC 4187 section 7 keyed
 *                             with MK: 160 bytes = K_encr (16) | K_aut (16) | MSK (64) | EMSK (64)
 *   getATMAC(key, data)       HMAC-SHA1-128 of the EAP packet with K_aut, 16 bytes
 * SHA-1 and HMAC come from OpenSSL's libcrypto.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>

#define MK_LEN 20
#define EXPANDED_LEN 160
#define MAC_LEN 16

static jbyteArray to_array(JNIEnv *env, const unsigned char *bytes, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) bytes);
    return out;
}

static jbyteArray master_key(JNIEnv *env, jbyteArray id, jbyteArray ik, jbyteArray ck)
{
    jbyteArray parts[3] = { id, ik, ck };
    unsigned char mk[MK_LEN];
    SHA_CTX ctx;
    int i;

    SHA1_Init(&ctx);
    for (i = 0; i < 3; i++) {
        jsize len;
        jbyte *bytes;
        if (parts[i] == NULL)
            return NULL;
        len = (*env)->GetArrayLength(env, parts[i]);
        bytes = (*env)->GetByteArrayElements(env, parts[i], NULL);
        SHA1_Update(&ctx, bytes, (size_t) len);
        (*env)->ReleaseByteArrayElements(env, parts[i], bytes, JNI_ABORT);
    }
    SHA1_Final(mk, &ctx);
    return to_array(env, mk, MK_LEN);
}

/* G(t, c): the SHA-1 compression function on c padded with zeros to 512 bits, from SHA-1's
 * initial state t, with no length padding. */
static void prf_g(const unsigned char xval[MK_LEN], unsigned char w[MK_LEN])
{
    unsigned char block[64];
    SHA_CTX ctx;
    unsigned int h[5];
    int i;

    memset(block, 0, sizeof(block));
    memcpy(block, xval, MK_LEN);
    SHA1_Init(&ctx);
    SHA1_Transform(&ctx, block);
    h[0] = ctx.h0; h[1] = ctx.h1; h[2] = ctx.h2; h[3] = ctx.h3; h[4] = ctx.h4;
    for (i = 0; i < 5; i++) {
        w[4 * i] = (unsigned char) (h[i] >> 24);
        w[4 * i + 1] = (unsigned char) (h[i] >> 16);
        w[4 * i + 2] = (unsigned char) (h[i] >> 8);
        w[4 * i + 3] = (unsigned char) h[i];
    }
}

static jbyteArray expanded_key(JNIEnv *env, jbyteArray mk)
{
    unsigned char xkey[MK_LEN], out[EXPANDED_LEN];
    int j, i, k;

    if (mk == NULL || (*env)->GetArrayLength(env, mk) != MK_LEN)
        return NULL;
    (*env)->GetByteArrayRegion(env, mk, 0, MK_LEN, (jbyte *) xkey);

    /* XSEED is 0, so XVAL = XKEY; XKEY = (1 + XKEY + w_i) mod 2^160 */
    for (j = 0; j < EXPANDED_LEN / 40; j++) {
        for (i = 0; i < 2; i++) {
            unsigned char *w = out + 40 * j + MK_LEN * i;
            unsigned int carry = 1;
            prf_g(xkey, w);
            for (k = MK_LEN - 1; k >= 0; k--) {
                carry += (unsigned int) xkey[k] + w[k];
                xkey[k] = (unsigned char) carry;
                carry >>= 8;
            }
        }
    }
    return to_array(env, out, EXPANDED_LEN);
}

static jbyteArray at_mac(JNIEnv *env, jbyteArray key, jbyteArray data)
{
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int mac_len = 0;
    jsize key_len, data_len;
    jbyte *key_bytes, *data_bytes;

    if (key == NULL || data == NULL)
        return NULL;
    key_len = (*env)->GetArrayLength(env, key);
    data_len = (*env)->GetArrayLength(env, data);
    key_bytes = (*env)->GetByteArrayElements(env, key, NULL);
    data_bytes = (*env)->GetByteArrayElements(env, data, NULL);
    HMAC(EVP_sha1(), key_bytes, key_len, (const unsigned char *) data_bytes, (size_t) data_len,
         mac, &mac_len);
    (*env)->ReleaseByteArrayElements(env, key, key_bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, data_bytes, JNI_ABORT);
    return to_array(env, mac, MAC_LEN);
}

#define AKA_NATIVES(PKG)                                                                          \
    JNIEXPORT jbyteArray JNICALL Java_com_lge_wfcconnectivity_##PKG##_ses_AKAChallengeRsp_getMasterKey( \
            JNIEnv *env, jclass cls, jbyteArray id, jbyteArray ik, jbyteArray ck)                 \
    {                                                                                             \
        return master_key(env, id, ik, ck);                                                       \
    }                                                                                             \
    JNIEXPORT jbyteArray JNICALL Java_com_lge_wfcconnectivity_##PKG##_ses_AKAChallengeRsp_getExpandedMKey( \
            JNIEnv *env, jclass cls, jbyteArray mk)                                               \
    {                                                                                             \
        return expanded_key(env, mk);                                                             \
    }                                                                                             \
    JNIEXPORT jbyteArray JNICALL Java_com_lge_wfcconnectivity_##PKG##_ses_AKAChallengeRsp_getATMAC(    \
            JNIEnv *env, jclass cls, jbyteArray key, jbyteArray data)                             \
    {                                                                                             \
        return at_mac(env, key, data);                                                            \
    }

AKA_NATIVES(att)
AKA_NATIVES(telus)
