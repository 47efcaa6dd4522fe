/*
 * Signs requests with the AWS Signature Version 4 scheme, using an unsigned payload. filter first
 * makes sure the X-Amz-Date, Host and X-Amz-Content-Sha256 headers are set. It then builds the
 * canonical request from them and wraps its SHA-256 hash in a string to sign under the
 * date/region/service scope. A signing key is derived by chaining HMAC-SHA256 over the same scope
 * parts, and the hex HMAC goes into the Authorization header. The static helpers keep no state;
 * the five configuration strings are fixed at construction.
 */
package com.quavavio.partition.io.auth;

import com.quavavio.partition.io.IORequest;
import com.quavavio.partition.io.IORequestFilter;
import com.quavavio.spark.thirdparty.com.google.common.base.Strings;
import com.quavavio.spark.thirdparty.com.google.common.base.Throwables;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AwsV4Authentication
        implements IORequestFilter
{
    private static final String HMAC_SHA256 = "HmacSHA256";
    private static final String X_AMZ_DATE = "X-Amz-Date";
    private static final String X_AMZ_CONTENT_SHA256 = "X-Amz-Content-Sha256";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
    private static final char NEWLINE = '\n';
    private final String endpoint;
    private final String region;
    private final String service;
    private final String accessKey;
    private final String secretKey;

    public AwsV4Authentication(String endpointValue, String regionValue, String serviceValue, String accessKeyValue, String secretKeyValue)
    {
        endpoint = Objects.requireNonNull(Strings.emptyToNull(endpointValue), "endpoint is null");
        region = Objects.requireNonNull(Strings.emptyToNull(regionValue), "region is null");
        service = Objects.requireNonNull(Strings.emptyToNull(serviceValue), "service is null");
        accessKey = Objects.requireNonNull(Strings.emptyToNull(accessKeyValue), "access Key is null");
        secretKey = Objects.requireNonNull(Strings.emptyToNull(secretKeyValue), "secret Key is null");
    }

    @Override
    public IORequest filter(IORequest request)
    {
        // This list both selects the header lines of the canonical request and forms the
        // SignedHeaders value, so the two agree in content and order; each header must be on the
        // request before canonicalize runs.
        final List<String> signedHeaders = Arrays.asList("Host", X_AMZ_CONTENT_SHA256, X_AMZ_DATE);

        // A caller-supplied X-Amz-Date is kept and signed as is; it needs at least eight
        // characters, because scope and getSignatureKey take substring(0, 8) as the date stamp.
        String amzDate = request.getHeader(X_AMZ_DATE);
        if (amzDate == null) {
            // Basic ISO 8601 UTC form: date, 'T', time, 'Z'; its first eight characters are that
            // date stamp.
            amzDate = new DateTime(DateTimeZone.UTC).toString("YYYYMMdd'T'HHmmss'Z'");
            request = request.addHeader(X_AMZ_DATE, amzDate);
        }

        if (request.getHeader("Host") == null) {
            // Host defaults to the configured endpoint; without a value, canonicalize would call
            // trim on a null header.
            request = request.addHeader("Host", endpoint);
        }

        // The body is not hashed: the same UNSIGNED-PAYLOAD marker is sent in this header and used
        // as the payload hash line of the canonical request.
        request = request.addHeader(X_AMZ_CONTENT_SHA256, UNSIGNED_PAYLOAD);

        final String canonicalRequest = canonicalize(request, signedHeaders, UNSIGNED_PAYLOAD);
        final String scope = scope(amzDate, region, service);
        final String stringToSign = stringToSign(amzDate, scope, canonicalRequest);
        // The signing key depends only on secret, date stamp, region and service, so it is the
        // same for every request with the same date stamp.
        final byte[] signingKey = getSignatureKey(secretKey, amzDate, region, service);
        final byte[] hash = HmacSHA256(stringToSign, signingKey);
        final String signature = toHex(hash);

        // For the fixed header list this yields
        // "SignedHeaders=host;x-amz-content-sha256;x-amz-date", and Credential is the access key
        // followed by the scope.
        final String authorizeHeader = String.format(ALGORITHM + " Credential=%s, SignedHeaders=%s, Signature=%s", credential(scope), signedHeader(signedHeaders), signature);

        return request.addHeader("Authorization", authorizeHeader);
    }

    private static byte[] HmacSHA256(String data, byte[] key)
    {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key, HMAC_SHA256));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Throwables.propagate rethrows the checked exceptions wrapped in a RuntimeException,
            // so callers need no throws clause.
            throw Throwables.propagate(e);
        }
    }

    private static byte[] hash(String text)
    {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return messageDigest.digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Credential value is accessKey/date/region/service/aws4_request.
     */
    private String credential(String scopeValue)
    {
        return accessKey + '/' + scopeValue;
    }

    private static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName)
    {
        // Key derivation chain: HMAC of the date stamp keyed by "AWS4" plus the secret; each
        // result then keys the HMAC of the region, the service and finally the literal
        // "aws4_request".
        byte[] kDate = HmacSHA256(dateStamp.substring(0, 8), ("AWS4" + key).getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        return HmacSHA256("aws4_request", kService);
    }

    private static String scope(String amzDate, String region, String service)
    {
        // Gives date/region/service/aws4_request, built from the same parts that getSignatureKey
        // feeds into its HMAC chain.
        return amzDate.substring(0, 8) + '/' + region + '/' + service + "/aws4_request";
    }

    private static String stringToSign(String amzDate, String scope, String canonicalRequest)
    {
        StringBuilder buffer = new StringBuilder(128);
        // Four lines: algorithm name, full timestamp, scope, and the lowercase hex SHA-256 of the
        // canonical request (64 characters).
        buffer.append(ALGORITHM)
                .append(NEWLINE)
                .append(amzDate)
                .append(NEWLINE)
                .append(scope)
                .append(NEWLINE)
                .append(toHex(hash(canonicalRequest)));
        return buffer.toString();
    }

    /**
     * Canonical request: method, raw path, raw query, one lowercase name:value line per signed header,
     * a blank line, the signed header list, then the payload hash.
     */
    private static String canonicalize(IORequest request, List<String> signedHeaders, String payloadHash)
    {
        StringBuilder buffer = new StringBuilder(1024);
        final String query = request.getUri().getRawQuery();
        buffer.append(request.getMethod())
                .append(NEWLINE)
                .append(request.getUri().getRawPath())
                .append(NEWLINE)
                .append(query == null ? "" : query)
                .append(NEWLINE);

        // Names are lowercased with a fixed locale so the result does not depend on the default
        // one; values are trimmed and inner whitespace runs collapsed, so "  a   b " becomes "a
        // b".
        for (String headerName : signedHeaders) {
            buffer.append(headerName.toLowerCase(Locale.ENGLISH))
                    .append(':')
                    .append(request.getHeader(headerName).trim().replaceAll("\\s+", " "))
                    .append(NEWLINE);
        }
        // The last header line already ends in a newline, so this adds the blank line between the
        // headers and the signed header list.
        buffer.append(NEWLINE);
        buffer.append(signedHeader(signedHeaders)).append(NEWLINE);
        buffer.append(payloadHash);
        return buffer.toString();
    }

    private static String signedHeader(List<String> headers)
    {
        return headers.stream()
                .map(name -> name.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.joining(";"));
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private static String toHex(byte[] bytes)
    {
        char[] chars = new char[2 * bytes.length];
        for (int j = 0; j < bytes.length; j++) {
            // Masking before the unsigned shift keeps a negative byte from sign-extending: byte -1
            // (0xFF) gives index 15 for both nibbles, so "ff".
            chars[2 * j] = HEX_CHARS[((bytes[j] & 0xF0) >>> 4)];
            chars[2 * j + 1] = HEX_CHARS[(bytes[j] & 0x0F)];
        }
        return new String(chars);
    }
}
