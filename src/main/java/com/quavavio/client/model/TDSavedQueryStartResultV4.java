package com.quavavio.client.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Result of starting a saved query by the V4 API: the id of the job it started.
 */
@JsonDeserialize(as = ImmutableTDSavedQueryStartResultV4.class)
public abstract class TDSavedQueryStartResultV4
{
    public abstract String getId();
}
