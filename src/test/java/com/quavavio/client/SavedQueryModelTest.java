/*
 * Checks the saved-query start models: builders give values whose equals and hashCode match for
 * equal attributes, optional attributes come back as Guava Optionals, and build() fails when a
 * required attribute is missing. Requests are written to JSON and read back through a Jackson
 * mapper with the Guava module registered, and a result is read from JSON and refused when id is
 * absent.
 */
package com.quavavio.client;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavavio.client.model.TDSavedQueryStartRequest;
import com.quavavio.client.model.TDSavedQueryStartRequestV4;
import com.quavavio.client.model.TDSavedQueryStartResultV4;
import com.quavavio.spark.thirdparty.com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.quavavio.spark.thirdparty.com.google.common.base.Optional;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SavedQueryModelTest
{
    /**
     * The Guava module lets Jackson write and read the Guava Optional attributes these models
     * return.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());

    /**
     * Each call builds a new instance with the same attributes, which the equality and hash checks
     * below compare.
     */
    private static TDSavedQueryStartRequest request()
    {
        return TDSavedQueryStartRequest.builder().name("daily").scheduledTime(new Date(1_700_000_000_000L)).id(42).num(3).domainKey("dk").build();
    }

    @Test
    public void buildersMakeEqualValuesAndCheckRequiredAttributes()
    {
        TDSavedQueryStartRequest request = request();
        assertEquals("daily", request.name());
        // id(42) comes back as a Long, so the expected value must be Optional.of(42L);
        // Optional.of(42) holds an Integer and would not be equal.
        assertEquals(Optional.of(42L), request.id());
        assertEquals(Optional.of(3), request.num());
        assertEquals(Optional.of("dk"), request.domainKey());
        assertEquals(request, request());
        assertEquals(request.hashCode(), request().hashCode());

        TDSavedQueryStartRequestV4 v4 = TDSavedQueryStartRequestV4.builder().scheduledTime("2024-01-02T03:04:05Z").build();
        assertEquals(Optional.absent(), v4.domainKey());
        assertEquals(v4, TDSavedQueryStartRequestV4.builder().scheduledTime("2024-01-02T03:04:05Z").build());
        // Only the attributes that are set appear in toString(); the absent domainKey is left out.
        assertEquals("TDSavedQueryStartRequestV4{scheduledTime=2024-01-02T03:04:05Z}", v4.toString());

        // Only name is set, so build() fails and its message names the missing scheduledTime in
        // brackets.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> TDSavedQueryStartRequest.builder().name("daily").build());
        assertTrue(e.getMessage().contains("[scheduledTime]"), e.getMessage());
    }

    @Test
    public void requestsRoundTripThroughJson()
            throws Exception
    {
        TDSavedQueryStartRequestV4 v4 = TDSavedQueryStartRequestV4.builder().scheduledTime("2024-01-02T03:04:05Z").domainKey("dk").build();
        String json = mapper.writeValueAsString(v4);
        // Compared as trees so key order does not matter; the JSON field names are snake_case
        // while the accessors are camelCase.
        assertEquals(mapper.readTree("{\"scheduled_time\":\"2024-01-02T03:04:05Z\",\"domain_key\":\"dk\"}"), mapper.readTree(json));
        assertEquals(v4, mapper.readValue(json, TDSavedQueryStartRequestV4.class));

        TDSavedQueryStartRequest request = request();
        assertEquals(request, mapper.readValue(mapper.writeValueAsString(request), TDSavedQueryStartRequest.class));
    }

    @Test
    public void resultIsReadFromJson()
            throws Exception
    {
        assertEquals("123", mapper.readValue("{\"id\":\"123\"}", TDSavedQueryStartResultV4.class).getId());
        // An empty object fails because id is required, and the message names it in brackets.
        JsonMappingException e = assertThrows(JsonMappingException.class, () -> mapper.readValue("{}", TDSavedQueryStartResultV4.class));
        assertTrue(e.getMessage().contains("[id]"), e.getMessage());
    }
}
