/*
 * Signs each outgoing request with an HMAC-SHA1 signature and adds it as an Authorization header
 * of the form "AWS accessKey:base64Signature". filter first makes sure a Date header exists, then
 * builds the string to sign with canonicalize, which reads that Date header back, so the date step
 * has to come first. Both keys are fixed at construction and shared by every call.
 */
package com.quavavio.partition.io.auth;

import com.quavavio.partition.io.IORequest;
import com.quavavio.partition.io.IORequestFilter;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.base.Strings;
import com.quavavio.spark.thirdparty.com.google.common.base.Throwables;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AwsAuthentication implements IORequestFilter
{
    private static final String HMAC_SHA1 = "HmacSHA1";
    private static final char NEWLINE = '\n';
    private final String accessKey;
    private final String secretKey;

    public AwsAuthentication(String accessKeyValue, String secretKeyValue)
    {
        // Strings.emptyToNull makes an empty key fail the same null check as a missing one, so a
        // filter never holds a blank key.
        accessKey = Preconditions.checkNotNull(Strings.emptyToNull(accessKeyValue), "access Key is null");
        secretKey = Preconditions.checkNotNull(Strings.emptyToNull(secretKeyValue), "secret Key is null");
    }

    @Override
    public IORequest filter(IORequest request)
    {
        // A caller-supplied Date is kept so that it and the signed string match; only when absent
        // is the current time used, as an RFC 1123 date.
        if (request.getHeader("Date") == null) {
            request = request.addHeader("Date", new DateTime(DateTimeZone.UTC).toString("E, dd MMM YYYY HH:mm:ss 'GMT'", Locale.ENGLISH));
        }

        // The secret's UTF-8 bytes form the HMAC key; the access key is not part of the signature,
        // only of the header.
        final SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA1);
        final byte[] signature;
        try {
            // A new Mac is made per call, since a Mac keeps state between init and doFinal and is
            // not safe to share across threads.
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            signature = mac.doFinal(canonicalize(request).getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw Throwables.propagate(e);
        }

        // A 20-byte SHA-1 MAC encodes to 28 Base64 characters after the colon.
        return request.addHeader("Authorization", String.format("AWS %s:%s", accessKey, Base64.getEncoder().encodeToString(signature)));
    }

    /**
     * Builds the string to sign: method, Content-MD5, Content-Type, Date and raw path, joined by
     * newlines. Missing MD5 or type become empty lines but keep their newline, so the line count
     * is fixed.
     */
    private String canonicalize(IORequest request)
    {
        final StringBuilder buffer = new StringBuilder(256);
        final String contentMd5 = request.getHeader("Content-MD5");
        final String contentType = request.getHeader("Content-Type");
        final String dateValue = request.getHeader("Date");

        // dateValue is not null here because filter adds Date before calling; only the raw path is
        // signed, so the query string does not affect the signature.
        buffer.append(request.getMethod())
                .append(NEWLINE)
                .append(contentMd5 == null ? "" : contentMd5)
                .append(NEWLINE)
                .append(contentType == null ? "" : contentType)
                .append(NEWLINE)
                .append(dateValue)
                .append(NEWLINE)
                .append(request.getUri().getRawPath());

        return buffer.toString();
    }
}
