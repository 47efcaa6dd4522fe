package com.quavavio.client.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.Optional;

/**
 * Request to start a saved query by the V4 API: the time it is scheduled for and optionally a
 * domain key.
 */
@JsonDeserialize(as = ImmutableTDSavedQueryStartRequestV4.class)
public abstract class TDSavedQueryStartRequestV4
{
    public abstract String scheduledTime();

    public abstract Optional<String> domainKey();

    public static Builder builder()
    {
        return ImmutableTDSavedQueryStartRequestV4.builder();
    }

    public interface Builder
    {
        Builder scheduledTime(String scheduledTime);

        Builder domainKey(String domainKey);

        Builder domainKey(Optional<String> domainKey);

        TDSavedQueryStartRequestV4 build();
    }
}
