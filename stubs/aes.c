/*
 * Replacement for the maker's native AES, shared by both libraries: AES-256-CBC with PKCS#7
 * padding, handed on to OpenSSL's libcrypto.
 */
#include <stdlib.h>
#include <openssl/evp.h>

#include "shared.h"

jbyteArray aes_cbc(JNIEnv *env, jbyteArray data, jbyteArray key, jbyteArray iv, int encrypt)
{
    if (data == NULL || key == NULL || iv == NULL
            || (*env)->GetArrayLength(env, key) != 32 || (*env)->GetArrayLength(env, iv) != 16) {
        return NULL;
    }
    unsigned char keyBytes[32], ivBytes[16];
    (*env)->GetByteArrayRegion(env, key, 0, 32, (jbyte *) keyBytes);
    (*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *) ivBytes);

    int length = (*env)->GetArrayLength(env, data);
    unsigned char *in = malloc(length + 1);
    unsigned char *out = malloc(length + 16);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) in);

    int outLength = 0, finalLength = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx != NULL
            && EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, keyBytes, ivBytes, encrypt)
            && EVP_CipherUpdate(ctx, out, &outLength, in, length)
            && EVP_CipherFinal_ex(ctx, out + outLength, &finalLength);
    EVP_CIPHER_CTX_free(ctx);

    jbyteArray result = NULL;
    if (ok) {
        result = (*env)->NewByteArray(env, outLength + finalLength);
        (*env)->SetByteArrayRegion(env, result, 0, outLength + finalLength, (jbyte *) out);
    }
    free(in);
    free(out);
    return result;
}
