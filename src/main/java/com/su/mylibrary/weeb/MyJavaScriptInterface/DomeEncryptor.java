/*
 * Wraps a JSON payload in a hybrid envelope before sending it, and unwraps replies. get_msg calls
 * return_data, which draws a random 32-character master key and a key slot from 1 to 5. It
 * RSA-encrypts the master with that slot's public key, hashes the master plus the slot suffix into
 * an AES key, IV and HMAC key, and adds msg, device, ip and sign fields. It then AES-encrypts the
 * JSON and packs the fields a, b and c into Base64. de_json runs the same steps in reverse.
 * Failures come back as fixed marker strings instead of exceptions, and callers compare against
 * them.
 */
package com.su.mylibrary.weeb.MyJavaScriptInterface;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DomeEncryptor {
    /**
     * Picks 32 characters from a 62-symbol ASCII alphabet using SecureRandom, so the key is always
     * 32 bytes when encoded.
     */
    private static String randomKey() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(32);
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 32; i++) {
            int randomIndex = random.nextInt(characters.length());
            sb.append(characters.charAt(randomIndex));
        }
        return sb.toString();
    }

    /**
     * An immutable holder for the three hex substrings that deriveKeys cuts from one SHA-256
     * digest.
     */
    private static class DerivedKeys {
        private final String aesKey;
        private final String hmacKey;
        private final String iv;

        public DerivedKeys(String aesKey, String hmacKey, String iv) {
            this.aesKey = aesKey;
            this.hmacKey = hmacKey;
            this.iv = iv;
        }

        public String getAesKey() {
            return aesKey;
        }

        public String getHmacKey() {
            return hmacKey;
        }

        public String getIv() {
            return iv;
        }
    }

    private static String getHmacSHA256(String data, String secret) {
        // Uses the platform-default bytes of both strings and returns the 32-byte MAC as 64 hex
        // characters.
        HMac hmacSha256 = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes());
        byte[] hmacBytes = hmacSha256.digest(data.getBytes());
        return HexUtil.encodeHexStr(hmacBytes);
    }


    private static String rsaEncrypt(String data, String publicKeyPEM) {
        try {
            // Only a public key is given; on any error the method prints the trace and returns the
            // marker "加密失败" instead of throwing.
            RSA rsa = new RSA(null, publicKeyPEM);
            byte[] encryptedData = rsa.encrypt(data.getBytes(), KeyType.PublicKey);
            return Base64.encode(encryptedData);
        } catch (Exception e) {
            System.err.println("RSA加密失败");
            e.printStackTrace();
            return "加密失败";
        }
    }

    private static String rsaDecrypt(String data, String publicKeyPEM) {
        try {
            RSA rsa = new RSA(null, publicKeyPEM);
            // Decryption also uses the public key, so field b must have been encrypted with the
            // matching private key; de_json checks for the "解密失败" marker.
            byte[] decryptedData = rsa.decrypt(Base64.decode(data), KeyType.PublicKey);
            return new String(decryptedData);
        } catch (Exception e) {
            System.err.println("RSA解密失败");
            e.printStackTrace();
            return "解密失败";
        }
    }

    /**
     * Maps slot 1 to 5 onto a Base64 public key; any other value returns null.
     */
    private static String getPublicKey(int c){
        String PublicKey = null;
        if (c == 1) {
            PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNRMkj7AM+wrVWrNnAztZX6fKzYZnphJhnOTGh9Ff4U+02kT/cMLUJMvuMZ4x3ZSVR1Sua9Z2HFjdGVUOGIuuYoR3Vf3MMoxDXKH+AOhynVpBhhDkmMsSnj63F5lTCeTlf/gEmmxGhHSXjXe5fnrzfPzv+5yWL9oKAmdNigXGcxwIDAQAB";
        } else if (c == 2) {
            PublicKey = "MIGeMA0GCSqGSIb3DQEBAQUAA4GMADCBiAKBgGqHcPIBWz7xyttSavsqz8LeVrzA+SdELtkFiU2+FqPZGzECYVeEsRm7FNtjKFBXJk2zK3r22n+woGqrMqzGWAbheXMc/GhncTzN3bNthCpWkP7F3Amht3C+1J0+e0AnJHkXIyZHP1JmmEXg1lGgTFkPpMdpPI+CTKQEhc3sYQyxAgMBAAE=";
        } else if (c == 3) {
            PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDH0D1XNXdGL21+nZaVOT/YIV6QGIAVOSdHMxU/TzO/4gTBqVMdwSWVz5Z63PpSGEaSDTA2utg+qVyvg++PACQ7pBasOT4wHIQtgbYqEMiS/gx8nxNNB6fHHk61gumGd8zx39eRL0I+5vuX9YE1njvRrZdCrcHIB43Lj08+VyL7jwIDAQAB";
        } else if (c == 4) {
            PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDk/vxTX55N5kIzvtZ9y1zbjUbh3qydkXu4+8/Ra1ACeenfqR1i6BI+b6xaMM2eW/kKLosYfLYaHaVX3zS5KMhUvIA89tiuq74mk51LywJqzNf6SURkwTVMCKiGmA7Q4vIFSsxryr1OKgQHrqR2S9P5SegSw3yFx6znCPDIvpDLWQIDAQAB";
        } else if (c == 5) {
            PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCsRdBtiSAwf28hTddHt/XrjPBZzfze1s4Bl+d95HFvbgTigu0S/T8N72lCvnWYEUAiKkU/kbFqmOo3Bo3rTflmqmnJ5xtncx+28rmEDJDVqcWueD8Ue00fSG4nof2GQkjVPHJKwiQ1qE2MAfzox6BYQ8sBvnCR5vjnaB0hRfIejQIDAQAB";
        }
        return PublicKey;
    }

    /**
     * The suffix for a slot is appended to the master key before hashing, so both sides must share
     * this table; an unknown slot gives null, which string concatenation turns into the text
     * "null".
     */
    private static String getKeySuffix(int c){
        String key = null;
        if (c == 1) {
            key = "<KEY_SUFFIX_1>";
        } else if (c == 2) {
            key = "<KEY_SUFFIX_2>";
        } else if (c == 3) {
            key = "<KEY_SUFFIX_3>";
        } else if (c == 4) {
            key = "<KEY_SUFFIX_4>";
        } else if (c == 5) {
            key = "<KEY_SUFFIX_5>";
        }
        return key;
    }

    private static int randomKeyType(){
        int min = 1;
        int max = 5;
        // Math.random() is in [0,1), times 5 gives [0,5), the cast gives 0 to 4, and adding 1
        // gives 1 to 5, e.g. 0.73 → 3.65 → 3 → 4.
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    private static String data_encrypt(String data, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key string's UTF-8 length sets the AES size: deriveKeys yields 16 hex
            // characters, so 16 bytes, which gives AES-128.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            // The IV from deriveKeys is also 16 hex characters, which is the 16-byte block CBC
            // requires.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] encryptedBytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encode(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "加密失败";
        }
    }

    private static String data_decrypt(String encryptedData, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] decodedEncryptedBytes = Base64.decode(encryptedData);
            // A wrong key, wrong IV or corrupted input usually throws a padding error here, which
            // gives the "解密失败" marker.
            byte[] decryptedBytes = cipher.doFinal(decodedEncryptedBytes);
            return new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "解密失败";
        }
    }



    private static Map<String, String> getHeaders() {
        // Each call builds a new map. The Accept-Language value is sent with its leading space as
        // written.
        Map<String, String> headers = new HashMap<>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Accept", "*/*");
        headers.put("Content-Type", "application/json");
        headers.put("Accept-Language", " zh-CN,zh-Hans;q=0.9");
        return headers;
    }

    private static String Post(String appurl, String json_data, Map<String, String> headers) throws Exception {
        HttpRequest request;

        // 无请求体时发送GET请求
        if (Objects.equals(json_data, "")) {
            request = HttpUtil.createGet(appurl);
        } else {
            request = HttpUtil.createPost(appurl).body(json_data);
        }

        headers.forEach(request::header);

        // 发送请求并获取响应
        return request.execute().body();
    }

    private static String get_ip() {
        try {
            String ip4url = "https://api.ipify.org/?format=text";
            // The response body is used as the ip field as-is; on failure the marker "网络请求失败"
            // becomes the ip value.
            return Post(ip4url, "", getHeaders());
        } catch (Exception e) {
            e.printStackTrace();
            return "网络请求失败";
        }
    }

    static String get_msg(String appurl, String json_data) {
        try {
            String payload = return_data(json_data);
            // A payload that failed to build returns the marker at once, with no request sent.
            if (Objects.equals(payload, "参数异常")) {
                return payload;
            }
            return Post(appurl, payload, getHeaders());
        } catch (Exception e) {
            e.printStackTrace();
            return "网络请求失败";
        }
    }

    private static long get_time() {
        // Whole seconds since the Unix epoch.
        return System.currentTimeMillis() / 1000L;
    }

    private static DerivedKeys deriveKeys(String master) {
        // A hex SHA-256 digest is always 64 characters, so every fixed offset below is in range.
        String hash1 = DigestUtil.sha256Hex(master);
        // Takes 2+4+2+4+4 = 16 hex characters from fixed offsets. Because the derivation is
        // deterministic, both sides get the same keys from the same master and suffix.
        String aesKey = hash1.substring(2, 4) + hash1.substring(16, 20) +
                hash1.substring(32, 34) + hash1.substring(46, 50) +
                hash1.substring(54, 58);
        // The last 32 hex characters, positions 32 to 63, which overlap parts of both the AES key
        // and the IV.
        String hmacKey = hash1.substring(32);
        String iv = hash1.substring(0, 2) + hash1.substring(12, 16) +
                hash1.substring(20, 22) + hash1.substring(32, 36) +
                hash1.substring(59, 63);

        return new DerivedKeys(aesKey, hmacKey, iv);
    }



    // "c" 携带偏移后的密钥编号
    private static String return_JSON(String aes_data, String rsa_data, int c) {
        JSONObject json = new JSONObject();
        json.set("a", aes_data);
        json.set("b", rsa_data);
        // The slot is stored with a constant offset, e.g. slot 3 is written as 657284; de_json
        // subtracts the same constant.
        json.set("c", 657281 + c);
        return json.toString();
    }

    static String de_json(String base64_str) {
        try {
            String envelope = Base64.decodeStr(base64_str);
            System.out.println("解密" + envelope);

            JSONObject json = JSONUtil.parseObj(envelope);
            // A missing c makes getInt return null, and unboxing it throws, which gives "参数异常". A
            // slot outside 1 to 5 gives a null public key, so decryption fails and returns "解密失败".
            int c = json.getInt("c") - 657281;
            System.out.println("AAAAAAAAAAAAAAAA" + c);
            String key = rsaDecrypt(json.getStr("b"), getPublicKey(c));
            if (Objects.equals(key, "解密失败")) {
                return key;
            }
            // Must match return_data exactly: the decrypted master plus the same slot's suffix.
            DerivedKeys subkeys = deriveKeys(key + getKeySuffix(c));
            // Returns the decrypted JSON text as-is, or "解密失败" if AES decryption fails.
            String aes_data = data_decrypt(json.getStr("a"), subkeys.getAesKey(), subkeys.getIv());
            System.out.println("aes_data: " + aes_data);
            return aes_data;


        } catch (Exception e) {
            e.printStackTrace();
            return "参数异常";
        }
    }
    private static String return_data(String data) {
        try {
            String key = randomKey();
            int c = randomKeyType();
            String rsa_keys = rsaEncrypt(key, getPublicKey(c));
            DerivedKeys subkeys = deriveKeys(key + getKeySuffix(c));
            // This blocking network call runs on every payload, before the payload JSON is even
            // parsed.
            String ip = get_ip();
            JSONObject json = JSONUtil.parseObj(data);
            // The input must be a JSON object with an integer code; a missing code unboxes null
            // and throws, which gives "参数异常".
            if (json.getInt("code") == 200) {
                json.set("msg", "success");
            } else {
                json.set("msg", "error");
            }
            json.set("device", "android");
            json.set("ip", ip);
            // The signature covers the URL-encoded JSON as it stands before sign is added. A
            // verifier has to rebuild that same text without the sign field.
            String sign = getHmacSHA256(URLUtil.encodeAll(json.toString()), subkeys.getHmacKey());
            json.set("sign", sign);
            // The encrypted body includes the sign field added just above.
            String aes_json = data_encrypt(json.toString(), subkeys.getAesKey(), subkeys.getIv());
            String envelope = return_JSON(aes_json, rsa_keys, c);
            // The whole envelope is Base64-encoded once more, which de_json undoes first.
            return Base64.encode(envelope);
        } catch (Exception e) {
            e.printStackTrace();
            return "参数异常";
        }
    }


}
