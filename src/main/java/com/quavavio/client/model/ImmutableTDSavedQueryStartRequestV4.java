package com.quavavio.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Optional;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value for TDSavedQueryStartRequestV4. scheduledTime is a String here, not a Date, and
 * it is never null. domainKey is absent rather than null when it is unset.
 */
@ParametersAreNonnullByDefault
@Immutable
final class ImmutableTDSavedQueryStartRequestV4
        extends TDSavedQueryStartRequestV4
{
    private final String scheduledTime;
    private final Optional<String> domainKey;

    private ImmutableTDSavedQueryStartRequestV4(String scheduledTime, Optional<String> domainKey)
    {
        this.scheduledTime = scheduledTime;
        this.domainKey = domainKey;
    }

    /**
     * @return The value of the {@code scheduledTime} attribute
     */
    @JsonProperty("scheduled_time")
    @Override
    public String scheduledTime()
    {
        return scheduledTime;
    }

    /**
     * @return The value of the {@code domainKey} attribute
     */
    @JsonProperty("domain_key")
    @Override
    public Optional<String> domainKey()
    {
        return domainKey;
    }

    /**
     * Copy the current immutable object with a value for {@link TDSavedQueryStartRequestV4#scheduledTime() scheduledTime} attribute.
     * A value of <em>scheduledTime</em> (NOT null) is required, and its value will replace the old one of this object.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The value to be used in the new instance
     * @return A copied TDSavedQueryStartRequestV4 with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequestV4 withScheduledTime(String value)
    {
        // The stored value is never null, so a null argument fails this equals check and then
        // throws at checkNotNull. Strings are compared by value, so an equal String returns this.
        if (this.scheduledTime.equals(value)) {
            return this;
        }
        final String newValue = Preconditions.checkNotNull(value, "scheduledTime");
        return new ImmutableTDSavedQueryStartRequestV4(newValue, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequestV4#domainKey() domainKey} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The String value for domainKey
     * @return A copied TDSavedQueryStartRequestV4 with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequestV4 withDomainKey(String value)
    {
        // Optional.of throws on a null String. Use the Optional overload with absent() to clear
        // domainKey.
        Optional<String> newValue = Optional.of(value);
        if (this.domainKey.equals(newValue)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequestV4(this.scheduledTime, newValue);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequestV4#domainKey() domainKey} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param optional A value for domainKey
     * @return A copied TDSavedQueryStartRequestV4 with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequestV4 withDomainKey(Optional<String> optional)
    {
        final Optional<String> value = Preconditions.checkNotNull(optional, "domainKey");
        if (this.domainKey.equals(value)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequestV4(this.scheduledTime, value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableTDSavedQueryStartRequestV4} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another)
    {
        if (this == another) {
            return true;
        }
        // Only ImmutableTDSavedQueryStartRequestV4 instances can be equal. Json and other
        // subclasses never are, even when their values match.
        return another instanceof ImmutableTDSavedQueryStartRequestV4
                && equalTo((ImmutableTDSavedQueryStartRequestV4) another);
    }

    private boolean equalTo(ImmutableTDSavedQueryStartRequestV4 another)
    {
        return scheduledTime.equals(another.scheduledTime)
                && domainKey.equals(another.domainKey);
    }

    /**
     * Computes a hash code from attributes: {@code scheduledTime}, {@code domainKey}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode()
    {
        // h = (31 * 17 + scheduledTime hash) * 17 + domainKey hash, with int overflow wrapping.
        // Keep the fields in the same set as equalTo.
        int h = 31;
        h = h * 17 + scheduledTime.hashCode();
        h = h * 17 + domainKey.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code TDSavedQueryStartRequestV4} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString()
    {
        // An absent domainKey turns into null through orNull() and is omitted by omitNullValues().
        return MoreObjects.toStringHelper("TDSavedQueryStartRequestV4")
                .omitNullValues()
                .add("scheduledTime", scheduledTime)
                .add("domainKey", domainKey.orNull())
                .toString();
    }

    /**
     * JSON-bindable data structure for TDSavedQueryStartRequestV4
     */
    @Deprecated
    @JsonDeserialize
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    static final class Json
            extends TDSavedQueryStartRequestV4
    {
        @Nullable String scheduledTime;
        Optional<String> domainKey = Optional.absent();

        @JsonProperty("scheduled_time")
        public void setScheduledTime(String scheduledTime)
        {
            this.scheduledTime = scheduledTime;
        }

        @JsonProperty("domain_key")
        public void setDomainKey(Optional<String> domainKey)
        {
            this.domainKey = domainKey;
        }

        @Override
        public String scheduledTime()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<String> domainKey()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * @param json A JSON-bindable data structure
     * @return An immutable value type
     * @deprecated Do not use this method, for use by JSON framework only
     */
    @Deprecated
    @JsonCreator
    static ImmutableTDSavedQueryStartRequestV4 fromJson(Json json)
    {
        // A missing scheduled_time leaves the builder's bit set, so build() throws
        // IllegalStateException listing scheduledTime.
        Builder builder = ImmutableTDSavedQueryStartRequestV4.builder();
        if (json.scheduledTime != null) {
            builder.scheduledTime(json.scheduledTime);
        }
        if (json.domainKey != null) {
            builder.domainKey(json.domainKey);
        }
        return builder.build();
    }

    /**
     * Creates an immutable copy of a {@link TDSavedQueryStartRequestV4} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     *
     * @param instance The instance to copy
     * @return A copied immutable TDSavedQueryStartRequestV4 instance
     */
    public static ImmutableTDSavedQueryStartRequestV4 copyOf(TDSavedQueryStartRequestV4 instance)
    {
        // An instance that is already immutable is returned as is. Anything else is rebuilt from
        // its accessors.
        if (instance instanceof ImmutableTDSavedQueryStartRequestV4) {
            return (ImmutableTDSavedQueryStartRequestV4) instance;
        }
        return ImmutableTDSavedQueryStartRequestV4.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableTDSavedQueryStartRequestV4 ImmutableTDSavedQueryStartRequestV4}.
     * <pre>
     * ImmutableTDSavedQueryStartRequestV4.builder()
     *    .scheduledTime(String) // required {@link TDSavedQueryStartRequestV4#scheduledTime() scheduledTime}
     *    .domainKey(Optional&lt;String&gt;) // optional {@link TDSavedQueryStartRequestV4#domainKey() domainKey}
     *    .build();
     * </pre>
     *
     * @return A new ImmutableTDSavedQueryStartRequestV4 builder
     */
    public static ImmutableTDSavedQueryStartRequestV4.Builder builder()
    {
        return new ImmutableTDSavedQueryStartRequestV4.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableTDSavedQueryStartRequestV4 ImmutableTDSavedQueryStartRequestV4}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @NotThreadSafe
    static final class Builder
            implements TDSavedQueryStartRequestV4.Builder
    {
        private static final long INIT_BIT_SCHEDULED_TIME = 0x1L;
        /**
         * One required attribute, so only bit 0x1 is set initially. scheduledTime() clears it, and
         * build() requires 0.
         */
        private long initBits = INIT_BIT_SCHEDULED_TIME;

        private @Nullable String scheduledTime;
        private Optional<String> domainKey = Optional.absent();

        private Builder()
        {
        }

        /**
         * Fill a builder with attribute values from the provided {@code TDSavedQueryStartRequestV4} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         *
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartRequestV4.Builder from(TDSavedQueryStartRequestV4 instance)
        {
            // scheduledTime is always replaced. domainKey is replaced only when present, so an
            // absent value never erases one already set on this builder.
            Preconditions.checkNotNull(instance, "instance");
            scheduledTime(instance.scheduledTime());
            Optional<String> domainKeyOptional = instance.domainKey();
            if (domainKeyOptional.isPresent()) {
                domainKey(domainKeyOptional);
            }
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequestV4#scheduledTime() scheduledTime} attribute.
         *
         * @param scheduledTime The value for scheduledTime
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequestV4.Builder scheduledTime(String scheduledTime)
        {
            this.scheduledTime = Preconditions.checkNotNull(scheduledTime, "scheduledTime");
            initBits &= ~INIT_BIT_SCHEDULED_TIME;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequestV4#domainKey() domainKey} to domainKey.
         *
         * @param domainKey The String value for domainKey
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequestV4.Builder domainKey(String domainKey)
        {
            this.domainKey = Optional.of(domainKey);
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequestV4#domainKey() domainKey} to
         * domainKey.
         *
         * @param domainKey The value for domainKey
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequestV4.Builder domainKey(Optional<String> domainKey)
        {
            this.domainKey = Preconditions.checkNotNull(domainKey, "domainKey");
            return this;
        }

        /**
         * Builds a new {@link ImmutableTDSavedQueryStartRequestV4 ImmutableTDSavedQueryStartRequestV4}.
         *
         * @return An immutable instance of TDSavedQueryStartRequestV4
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        @Override
        public ImmutableTDSavedQueryStartRequestV4 build()
        {
            // The only way to reach a non-zero value is never having called scheduledTime().
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableTDSavedQueryStartRequestV4(scheduledTime, domainKey);
        }

        private String formatRequiredAttributesMessage()
        {
            List<String> attributes = Lists.newArrayList();
            if ((initBits & INIT_BIT_SCHEDULED_TIME) != 0) {
                attributes.add("scheduledTime");
            }
            return "Cannot build TDSavedQueryStartRequestV4, some of required attributes are not set " + attributes;
        }
    }
}
