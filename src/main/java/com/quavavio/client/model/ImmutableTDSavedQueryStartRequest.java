package com.quavavio.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Optional;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value for TDSavedQueryStartRequest. name and scheduledTime are never null, and the
 * three Optional fields are never null either: an unset optional is Optional.absent(). Every path
 * into the constructor goes through a null check in the builder or a with-method.
 */
@ParametersAreNonnullByDefault
@Immutable
final class ImmutableTDSavedQueryStartRequest
        extends TDSavedQueryStartRequest
{
    private final String name;
    private final Optional<Long> id;
    private final Date scheduledTime;
    private final Optional<Integer> num;
    private final Optional<String> domainKey;

    private ImmutableTDSavedQueryStartRequest(
            String name,
            Optional<Long> id,
            Date scheduledTime,
            Optional<Integer> num,
            Optional<String> domainKey)
    {
        this.name = name;
        this.id = id;
        // The Date is stored as the reference that was passed in. If the caller mutates it later,
        // this object's equals, hashCode and toString all change.
        this.scheduledTime = scheduledTime;
        this.num = num;
        this.domainKey = domainKey;
    }

    /**
     * @return The value of the {@code name} attribute
     */
    @JsonProperty("name")
    @Override
    public String name()
    {
        return name;
    }

    /**
     * @return The value of the {@code id} attribute
     */
    @JsonProperty("id")
    @Override
    public Optional<Long> id()
    {
        return id;
    }

    /**
     * @return The value of the {@code scheduledTime} attribute
     */
    @JsonProperty("scheduledTime")
    @Override
    public Date scheduledTime()
    {
        return scheduledTime;
    }

    /**
     * @return The value of the {@code num} attribute
     */
    @JsonProperty("num")
    @Override
    public Optional<Integer> num()
    {
        return num;
    }

    /**
     * @return The value of the {@code domainKey} attribute
     */
    @JsonProperty("domainKey")
    @Override
    public Optional<String> domainKey()
    {
        return domainKey;
    }

    /**
     * Copy the current immutable object with a value for {@link TDSavedQueryStartRequest#name() name} attribute.
     * A value of <em>name</em> (NOT null) is required, and its value will replace the old one of this object.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The value to be used in the new instance
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withName(String value)
    {
        // name is never null, so equals(null) returns false and control falls through to
        // checkNotNull. A null argument therefore still throws NullPointerException instead of
        // returning this.
        if (this.name.equals(value)) {
            return this;
        }
        final String newValue = Preconditions.checkNotNull(value, "name");
        return new ImmutableTDSavedQueryStartRequest(newValue, this.id, this.scheduledTime, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequest#id() id} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The long value for id
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withId(long value)
    {
        // Boxes the primitive so it can be compared with the stored Optional. An equal id returns
        // this with no allocation.
        Optional<Long> newValue = Optional.of(value);
        if (this.id.equals(newValue)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequest(this.name, newValue, this.scheduledTime, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequest#id() id} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param optional A value for id
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withId(Optional<Long> optional)
    {
        final Optional<Long> value = Preconditions.checkNotNull(optional, "id");
        if (this.id.equals(value)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequest(this.name, value, this.scheduledTime, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for {@link TDSavedQueryStartRequest#scheduledTime() scheduledTime} attribute.
     * A value of <em>scheduledTime</em> (NOT null) is required, and its value will replace the old one of this object.
     * A reference equality check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The value to be used in the new instance
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withScheduledTime(Date value)
    {
        // This compares references, not values. An equal but distinct Date still produces a new
        // copy. A null value is not equal to the stored non-null Date, so it reaches checkNotNull
        // and throws.
        if (this.scheduledTime == value) {
            return this;
        }
        final Date newValue = Preconditions.checkNotNull(value, "scheduledTime");
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, newValue, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequest#num() num} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The int value for num
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withNum(int value)
    {
        Optional<Integer> newValue = Optional.of(value);
        if (this.num.equals(newValue)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, newValue, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequest#num() num} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param optional A value for num
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withNum(Optional<Integer> optional)
    {
        final Optional<Integer> value = Preconditions.checkNotNull(optional, "num");
        if (this.num.equals(value)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, value, this.domainKey);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequest#domainKey() domainKey} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The String value for domainKey
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withDomainKey(String value)
    {
        // Guava Optional.of rejects null, so a null domainKey throws here. To clear the value, use
        // withDomainKey(Optional.absent()).
        Optional<String> newValue = Optional.of(value);
        if (this.domainKey.equals(newValue)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, this.num, newValue);
    }

    /**
     * Copy the current immutable object with a value for optional {@link TDSavedQueryStartRequest#domainKey() domainKey} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param optional A value for domainKey
     * @return A copied TDSavedQueryStartRequest with the new known attribute
     */
    public final ImmutableTDSavedQueryStartRequest withDomainKey(Optional<String> optional)
    {
        final Optional<String> value = Preconditions.checkNotNull(optional, "domainKey");
        if (this.domainKey.equals(value)) {
            return this;
        }
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, this.num, value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableTDSavedQueryStartRequest} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another)
    {
        if (this == another) {
            return true;
        }
        // Only this concrete class can be equal. A Json instance or another
        // TDSavedQueryStartRequest subclass with the same values is never equal to this one.
        return another instanceof ImmutableTDSavedQueryStartRequest
                && equalTo((ImmutableTDSavedQueryStartRequest) another);
    }

    private boolean equalTo(ImmutableTDSavedQueryStartRequest another)
    {
        return name.equals(another.name)
                && id.equals(another.id)
                && scheduledTime.equals(another.scheduledTime)
                && num.equals(another.num)
                && domainKey.equals(another.domainKey);
    }

    /**
     * Computes a hash code from attributes: {@code name}, {@code id}, {@code scheduledTime}, {@code num}, {@code domainKey}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode()
    {
        // Each field is folded in as h * 17 + field hash, starting from 31. Overflow wraps
        // silently. The field order must match equalTo so that equal objects hash alike.
        int h = 31;
        h = h * 17 + name.hashCode();
        h = h * 17 + id.hashCode();
        h = h * 17 + scheduledTime.hashCode();
        h = h * 17 + num.hashCode();
        h = h * 17 + domainKey.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code TDSavedQueryStartRequest} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString()
    {
        // orNull() combined with omitNullValues() means absent optionals are left out of the text
        // instead of being printed as "Optional.absent()".
        return MoreObjects.toStringHelper("TDSavedQueryStartRequest")
                .omitNullValues()
                .add("name", name)
                .add("id", id.orNull())
                .add("scheduledTime", scheduledTime)
                .add("num", num.orNull())
                .add("domainKey", domainKey.orNull())
                .toString();
    }

    /**
     * JSON-bindable data structure for TDSavedQueryStartRequest
     */
    @Deprecated
    @JsonDeserialize
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    static final class Json
            extends TDSavedQueryStartRequest
    {
        @Nullable String name;
        Optional<Long> id = Optional.absent();
        @Nullable Date scheduledTime;
        Optional<Integer> num = Optional.absent();
        Optional<String> domainKey = Optional.absent();

        @JsonProperty("name")
        public void setName(String name)
        {
            this.name = name;
        }

        @JsonProperty("id")
        public void setId(Optional<Long> id)
        {
            this.id = id;
        }

        @JsonProperty("scheduledTime")
        public void setScheduledTime(Date scheduledTime)
        {
            this.scheduledTime = scheduledTime;
        }

        @JsonProperty("num")
        public void setNum(Optional<Integer> num)
        {
            this.num = num;
        }

        @JsonProperty("domainKey")
        public void setDomainKey(Optional<String> domainKey)
        {
            this.domainKey = domainKey;
        }

        @Override
        public String name()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<Long> id()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date scheduledTime()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<Integer> num()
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
    static ImmutableTDSavedQueryStartRequest fromJson(Json json)
    {
        // Fields still null are skipped. If name or scheduledTime is missing from the JSON,
        // build() throws IllegalStateException naming the missing attributes. Optionals not
        // present in the JSON keep their absent defaults.
        Builder builder = ImmutableTDSavedQueryStartRequest.builder();
        if (json.name != null) {
            builder.name(json.name);
        }
        if (json.id != null) {
            builder.id(json.id);
        }
        if (json.scheduledTime != null) {
            builder.scheduledTime(json.scheduledTime);
        }
        if (json.num != null) {
            builder.num(json.num);
        }
        if (json.domainKey != null) {
            builder.domainKey(json.domainKey);
        }
        return builder.build();
    }

    /**
     * Creates an immutable copy of a {@link TDSavedQueryStartRequest} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     *
     * @param instance The instance to copy
     * @return A copied immutable TDSavedQueryStartRequest instance
     */
    public static ImmutableTDSavedQueryStartRequest copyOf(TDSavedQueryStartRequest instance)
    {
        // An instance that is already immutable is returned as is, not copied. Any other subclass
        // is read through its accessors.
        if (instance instanceof ImmutableTDSavedQueryStartRequest) {
            return (ImmutableTDSavedQueryStartRequest) instance;
        }
        return ImmutableTDSavedQueryStartRequest.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableTDSavedQueryStartRequest ImmutableTDSavedQueryStartRequest}.
     * <pre>
     * ImmutableTDSavedQueryStartRequest.builder()
     *    .name(String) // required {@link TDSavedQueryStartRequest#name() name}
     *    .id(Optional&lt;Long&gt;) // optional {@link TDSavedQueryStartRequest#id() id}
     *    .scheduledTime(java.util.Date) // required {@link TDSavedQueryStartRequest#scheduledTime() scheduledTime}
     *    .num(Optional&lt;Integer&gt;) // optional {@link TDSavedQueryStartRequest#num() num}
     *    .domainKey(Optional&lt;String&gt;) // optional {@link TDSavedQueryStartRequest#domainKey() domainKey}
     *    .build();
     * </pre>
     *
     * @return A new ImmutableTDSavedQueryStartRequest builder
     */
    public static ImmutableTDSavedQueryStartRequest.Builder builder()
    {
        return new ImmutableTDSavedQueryStartRequest.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableTDSavedQueryStartRequest ImmutableTDSavedQueryStartRequest}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @NotThreadSafe
    static final class Builder
            implements TDSavedQueryStartRequest.Builder
    {
        private static final long INIT_BIT_NAME = 0x1L;
        private static final long INIT_BIT_SCHEDULED_TIME = 0x2L;
        /**
         * Both required bits are set, so both required attributes start out
         * missing. Each required setter clears its own bit, and build() succeeds only when the
         * value is 0. If only name() was called, initBits is 0x2 and the error lists
         * [scheduledTime]. A new required attribute needs a new bit (0x4) and must be added to
         * this initial value.
         */
        private long initBits = INIT_BIT_NAME | INIT_BIT_SCHEDULED_TIME;

        private @Nullable String name;
        private Optional<Long> id = Optional.absent();
        private @Nullable Date scheduledTime;
        private Optional<Integer> num = Optional.absent();
        private Optional<String> domainKey = Optional.absent();

        private Builder()
        {
        }

        /**
         * Fill a builder with attribute values from the provided {@code TDSavedQueryStartRequest} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         *
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartRequest.Builder from(TDSavedQueryStartRequest instance)
        {
            // Required attributes are always overwritten. Optionals are written only when present,
            // so a value already set on this builder survives an absent one in the instance. A
            // null name or scheduledTime from the instance throws NullPointerException.
            Preconditions.checkNotNull(instance, "instance");
            name(instance.name());
            Optional<Long> idOptional = instance.id();
            if (idOptional.isPresent()) {
                id(idOptional);
            }
            scheduledTime(instance.scheduledTime());
            Optional<Integer> numOptional = instance.num();
            if (numOptional.isPresent()) {
                num(numOptional);
            }
            Optional<String> domainKeyOptional = instance.domainKey();
            if (domainKeyOptional.isPresent()) {
                domainKey(domainKeyOptional);
            }
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequest#name() name} attribute.
         *
         * @param name The value for name
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder name(String name)
        {
            this.name = Preconditions.checkNotNull(name, "name");
            initBits &= ~INIT_BIT_NAME;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#id() id} to id.
         *
         * @param id The long value for id
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder id(long id)
        {
            this.id = Optional.of(id);
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#id() id} to id.
         *
         * @param id The value for id
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartRequest.Builder id(Optional<Long> id)
        {
            this.id = Preconditions.checkNotNull(id, "id");
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequest#scheduledTime() scheduledTime} attribute.
         *
         * @param scheduledTime The value for scheduledTime
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder scheduledTime(Date scheduledTime)
        {
            this.scheduledTime = Preconditions.checkNotNull(scheduledTime, "scheduledTime");
            initBits &= ~INIT_BIT_SCHEDULED_TIME;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#num() num} to num.
         *
         * @param num The int value for num
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder num(int num)
        {
            this.num = Optional.of(num);
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#num() num} to
         * num.
         *
         * @param num The value for num
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder num(Optional<Integer> num)
        {
            this.num = Preconditions.checkNotNull(num, "num");
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#domainKey() domainKey} to domainKey.
         *
         * @param domainKey The String value for domainKey
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder domainKey(String domainKey)
        {
            // Optional.of throws on a null String. Pass Optional.absent() to the other overload
            // instead.
            this.domainKey = Optional.of(domainKey);
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#domainKey() domainKey} to
         * domainKey.
         *
         * @param domainKey The value for domainKey
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder domainKey(Optional<String> domainKey)
        {
            this.domainKey = Preconditions.checkNotNull(domainKey, "domainKey");
            return this;
        }

        /**
         * Builds a new {@link ImmutableTDSavedQueryStartRequest ImmutableTDSavedQueryStartRequest}.
         *
         * @return An immutable instance of TDSavedQueryStartRequest
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        @Override
        public ImmutableTDSavedQueryStartRequest build()
        {
            // A non-zero value means at least one required setter was never called. The message is
            // built from the remaining bits.
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableTDSavedQueryStartRequest(name, id, scheduledTime, num, domainKey);
        }

        /**
         * Bits are checked in declaration order, so the list reads in that order, for example
         * [name, scheduledTime] when nothing was set.
         */
        private String formatRequiredAttributesMessage()
        {
            List<String> attributes = Lists.newArrayList();
            if ((initBits & INIT_BIT_NAME) != 0) {
                attributes.add("name");
            }
            if ((initBits & INIT_BIT_SCHEDULED_TIME) != 0) {
                attributes.add("scheduledTime");
            }
            return "Cannot build TDSavedQueryStartRequest, some of required attributes are not set " + attributes;
        }
    }
}
