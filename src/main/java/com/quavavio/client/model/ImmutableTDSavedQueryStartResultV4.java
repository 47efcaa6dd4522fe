package com.quavavio.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable result holding a single non-null String id.
 */
@ParametersAreNonnullByDefault
@Immutable
final class ImmutableTDSavedQueryStartResultV4
        extends TDSavedQueryStartResultV4
{
    private final String id;

    private ImmutableTDSavedQueryStartResultV4(String id)
    {
        this.id = id;
    }

    /**
     * @return The value of the {@code id} attribute
     */
    @JsonProperty("id")
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Copy the current immutable object with a value for {@link TDSavedQueryStartResultV4#getId() id} attribute.
     * A value of <em>id</em> (NOT null) is required, and its value will replace the old one of this object.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     *
     * @param value The value to be used in the new instance
     * @return A copied TDSavedQueryStartResultV4 with the new known attribute
     */
    public final ImmutableTDSavedQueryStartResultV4 withId(String value)
    {
        // A null value fails this equals check because id is never null, then throws at
        // checkNotNull.
        if (this.id.equals(value)) {
            return this;
        }
        final String newValue = Preconditions.checkNotNull(value, "id");
        return new ImmutableTDSavedQueryStartResultV4(newValue);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableTDSavedQueryStartResultV4} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another)
    {
        if (this == another) {
            return true;
        }
        // Only this concrete class can be equal, so Json instances never are.
        return another instanceof ImmutableTDSavedQueryStartResultV4
                && equalTo((ImmutableTDSavedQueryStartResultV4) another);
    }

    private boolean equalTo(ImmutableTDSavedQueryStartResultV4 another)
    {
        return id.equals(another.id);
    }

    /**
     * Computes a hash code from attributes: {@code id}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode()
    {
        // For one field the result is 31 * 17 + id.hashCode() = 527 + id.hashCode(), with int
        // overflow wrapping.
        int h = 31;
        h = h * 17 + id.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code TDSavedQueryStartResultV4} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper("TDSavedQueryStartResultV4")
                .omitNullValues()
                .add("id", id)
                .toString();
    }

    /**
     * JSON-bindable data structure for TDSavedQueryStartResultV4
     */
    @Deprecated
    @JsonDeserialize
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    static final class Json
            extends TDSavedQueryStartResultV4
    {
        @Nullable String id;

        @JsonProperty("id")
        public void setId(String id)
        {
            this.id = id;
        }

        @Override
        public String getId()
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
    static ImmutableTDSavedQueryStartResultV4 fromJson(Json json)
    {
        // A response without id leaves the required bit set, so build() throws
        // IllegalStateException with [id].
        Builder builder = ImmutableTDSavedQueryStartResultV4.builder();
        if (json.id != null) {
            builder.id(json.id);
        }
        return builder.build();
    }

    /**
     * Creates an immutable copy of a {@link TDSavedQueryStartResultV4} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     *
     * @param instance The instance to copy
     * @return A copied immutable TDSavedQueryStartResultV4 instance
     */
    public static ImmutableTDSavedQueryStartResultV4 copyOf(TDSavedQueryStartResultV4 instance)
    {
        // An instance that is already immutable is returned unchanged rather than copied.
        if (instance instanceof ImmutableTDSavedQueryStartResultV4) {
            return (ImmutableTDSavedQueryStartResultV4) instance;
        }
        return ImmutableTDSavedQueryStartResultV4.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableTDSavedQueryStartResultV4 ImmutableTDSavedQueryStartResultV4}.
     * <pre>
     * ImmutableTDSavedQueryStartResultV4.builder()
     *    .id(String) // required {@link TDSavedQueryStartResultV4#getId() id}
     *    .build();
     * </pre>
     *
     * @return A new ImmutableTDSavedQueryStartResultV4 builder
     */
    public static ImmutableTDSavedQueryStartResultV4.Builder builder()
    {
        return new ImmutableTDSavedQueryStartResultV4.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableTDSavedQueryStartResultV4 ImmutableTDSavedQueryStartResultV4}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @NotThreadSafe
    static final class Builder
    {
        private static final long INIT_BIT_ID = 0x1L;
        /**
         * Starts with INIT_BIT_ID set. Calling id() clears it, and build() succeeds only at 0.
         */
        private long initBits = INIT_BIT_ID;

        private @Nullable String id;

        private Builder()
        {
        }

        /**
         * Fill a builder with attribute values from the provided {@code TDSavedQueryStartResultV4} instance.
         * Regular attribute values will be replaced with those from the given instance.
         *
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartResultV4.Builder from(TDSavedQueryStartResultV4 instance)
        {
            // A null getId() from the instance throws NullPointerException inside id().
            Preconditions.checkNotNull(instance, "instance");
            id(instance.getId());
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartResultV4#getId() id} attribute.
         *
         * @param id The value for id
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartResultV4.Builder id(String id)
        {
            this.id = Preconditions.checkNotNull(id, "id");
            initBits &= ~INIT_BIT_ID;
            return this;
        }

        /**
         * Builds a new {@link ImmutableTDSavedQueryStartResultV4 ImmutableTDSavedQueryStartResultV4}.
         *
         * @return An immutable instance of TDSavedQueryStartResultV4
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public ImmutableTDSavedQueryStartResultV4 build()
        {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableTDSavedQueryStartResultV4(id);
        }

        private String formatRequiredAttributesMessage()
        {
            // Lists each required attribute whose bit is still set. Here that can only be [id].
            List<String> attributes = Lists.newArrayList();
            if ((initBits & INIT_BIT_ID) != 0) {
                attributes.add("id");
            }
            return "Cannot build TDSavedQueryStartResultV4, some of required attributes are not set " + attributes;
        }
    }
}
