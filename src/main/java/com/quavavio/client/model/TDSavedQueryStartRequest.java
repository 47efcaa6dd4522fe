package com.quavavio.client.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.Optional;

import java.util.Date;

/**
 * Request to start a saved query: its name, the time it is scheduled for, and optionally an id,
 * a count and a domain key.
 */
@JsonDeserialize(as = ImmutableTDSavedQueryStartRequest.class)
public abstract class TDSavedQueryStartRequest
{
    public abstract String name();

    public abstract Optional<Long> id();

    public abstract Date scheduledTime();

    public abstract Optional<Integer> num();

    public abstract Optional<String> domainKey();

    public static Builder builder()
    {
        return ImmutableTDSavedQueryStartRequest.builder();
    }

    public interface Builder
    {
        Builder name(String name);

        Builder id(long id);

        Builder scheduledTime(Date scheduledTime);

        Builder num(int num);

        Builder num(Optional<Integer> num);

        Builder domainKey(String domainKey);

        Builder domainKey(Optional<String> domainKey);

        TDSavedQueryStartRequest build();
    }
}
